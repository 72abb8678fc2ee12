/*
 * Holds the shared constants of the merchant signing client: property keys for the merchant
 * configuration, signature type codes, W3C XML Signature identifiers, charsets, protocol and HTTP
 * method names, log levels and timeout defaults. Every member is a public static final value that
 * the sign and verify helpers pass into their parameter objects, so callers should compare against
 * these fields rather than retyping the literals. A static initializer also publishes the jar
 * version as a system property.
 */
package com.melvitix.payment.client.constant;

/**
 * 全局静态常量类 
 */
public class Constants
{

	/**
	 * 商户配置文件配置项类路径前缀
	 */
	public static final String CLASSPATHPREFIX = "classPath:";

	/**
	 * Name of the merchant configuration file, paired with the GBK charset constant that follows;
	 * XML text uses the separate UTF-8 constant.
	 */
	public static final String MERCHANTSETFILENAME = "ceb_merchant.properties";

	public static final String MERCHANTSETFILECHARSET = "GBK";

	public static final String XMLCHARSET = "UTF-8";

	/**
	 * 证书的类型
	 */
	public static final String CERTTYPE_X509 = "X.509";

	/**
	 * 签名类型普通
	 */
	public final static int SIGNTYPE_COMMON = 0;

	/**
	 * 签名类型XML使用jdk封装的
	 */
	public final static int SIGNTYPE_XML_USEJDK = 1;

	/**
	 * 签名类型XML使用org.apache封装的
	 */
	public final static int SIGNTYPE_XML_USEAPACHE = 2;

	/**
	 * 签名类型给某个文件签名
	 */
	public final static int SIGNTYPE_FILE = 3;

	/**
	 * 签名类型给URL地址请求参数加签
	 */
	public final static int SIGNTYPE_URL = 4;

	/**
	 * 全局配置文件商户配置属性
	 */
	public final static String DEVELOPMENT = "development";

	/**
	 * The keys from here to SSLVersion are property names looked up in the merchant configuration,
	 * not the configured values themselves.
	 */
	public final static String CAFILE = "cafile";

	public final static String TRUSTKEYSTORE = "trustKeyStore";

	public final static String STOREPASSWORD = "store_password";

	public final static String MERCHANTPRIVATEKEYALAIS = "key_alias";
	
	public final static String MERCHANTPRIVATEKEYCNNAME = "merchantPrivateKeyCNName";
	
	public final static String MERCHANTIDCNNAME = "merchantIdCNName";

	public final static String MERCHANTPRIVATEKEYPASSWORD = "key_password";

	public final static String PAYGATEPUBLICKEYALAIS = "alias_paygate";

	public final static String PAYGATEPUBLICKEYCNNAME = "paygatePublicKeyCNName";

	public final static String PROVIDER = "provider";

	public final static String LOG4JFILEPATH = "log4jFilePath";

	public static final String SSLVERSION = "SSLVersion";

	/* 日志级别 */
	public static final String LOGLEVEL_OFF = "OFF";

	public static final String LOGLEVEL_FATAL = "FATAL";

	public static final String LOGLEVEL_ERROR = "ERROR";

	public static final String LOGLEVEL_WARN = "WARN";

	public static final String LOGLEVEL_INFO = "INFO";

	public static final String LOGLEVEL_DEBUG = "DEBUG";

	public static final String LOGLEVEL_ALL = "ALL";

	/**
	 * XML签名类别
	 */
	public final static String ENVELOPTYPE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

	/**
	 * Together with the enveloped-signature transform above, these are W3C XML Signature
	 * identifiers: the SHA-1 digest method URI, the signature namespace, and the conventional ds
	 * prefix for that namespace.
	 */
	public final static String DEGISTMETHOD = "http://www.w3.org/2000/09/xmldsig#sha1";

	public final static String NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	public final static String NAMESPACEXMLNS = "ds";

	/**
	 * BC is the provider name under which the Bouncy Castle security provider registers.
	 */
	public final static String ALGORITHMPROVIDER_BC = "BC";

	/**
	 * 输出的XML格式
	 */
	public final static int XMLFORMATTYPE_INDENT = 0;

	public final static int XMLFORMATTYPE_COMPACT = 1;

	/**
	 * 发送请求类别
	 */
	public static final String PROTOCAL_HTTP = "http";

	public static final String PROTOCAL_HTTPS = "https";

	/**
	 * SSL协议类别
	 */
	public static final String SSLPROTOCAL_TSLv1 = "TSLv1";

	public static final String SSLPROTOCAL_SSL = "SSL";

	/**
	 * HTTP请求方式
	 */
	public static final String POST = "POST";

	public static final String GET = "GET";

	/**
	 * 商户配置文件路径的系统属性名
	 */
	public final static String MERCHANTPROPERTIESPATH = "guangda.merchant.parameter.file.path";

	public final static String CHARSET_GBK = "GBK";

	public final static String CHARSET_UTF8 = "UTF-8";

	/**
	 * Qualified name formed from the ds prefix and the Signature element; MerchantXmlSignVerify
	 * passes the same text as a literal.
	 */
	public final static String SIGNATURELABLE = "ds:Signature";

	public final static String DEVELOPMENT_YES = "yes";

	public final static String DEVELOPMENT_NO = "no";

	/**
	 * 约定的分割交易码与明文的分割符
	 */
	public final static String SPLITSYMBOL = "[~][|][~]";

	public final static String CONTAINTYPE_JKS = "JKS";

	/**
	 * Key type codes 1 and 2 overlap in value with the signature type codes 0 to 4, so the two
	 * sets must not be mixed in one parameter.
	 */
	public final static int KEYTYPE_PRIVATEKEY = 1;

	public final static int KEYTYPE_PUBLICKEY = 2;

	public final static String DEFAULTLOG4JFILEPATH = "log4jMerchant.properties";
	
	public final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	//http默认连接和读取超时时间
	public final static int DEFAULTCONNECTIONTIMEOUT=30000;
	
	/**
	 * The read timeout uses the same 30000 default as the connection timeout above.
	 */
	public final static int DEFAULTREADTIMEOUT=30000;

	// XML明文标签的名字
	public final static String PLAINELEMENTNAME = "Plain";

	// XML明文标签的属性名字
	public final static String PLAINELEMENTATTRNAME = "id";

	// 设置jar包版本号系统属性
	static
	{
		// The block runs once when the class is initialized; reading the compile-time constants
		// above is inlined by the compiler and does not initialize the class, so the property is
		// set only when something else, such as reflection, loads it.
		String version = "v1.1.2.20161011_release";
		System.setProperty("guangda.sign.merchant.jar.version", version);
	}
}
