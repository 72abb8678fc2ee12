package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the JSSE provider class of JDK 8 and earlier, which JDK 9 and later no longer
 * have. It bears the built-in JSSE provider's name, SunJSSE, so adding it to the security
 * providers changes nothing, as adding the real one changed nothing where JSSE was installed.
 */
public final class Provider extends java.security.Provider
{
	private static final long serialVersionUID = 1L;

	public Provider()
	{
		super("SunJSSE", 1.0, "Stand-in for the JDK 8 JSSE provider class");
	}
}
