/*
 * Accepts every certificate chain: both check methods return without throwing, and the list of
 * accepted issuers it reports is empty.
 */
package com.melvitix.payment.client.key;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 不验证服务器端证书时所使用的信任管理器，信任所有证书
 */
public class MyX509TrustManagerWithoutVerify implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
