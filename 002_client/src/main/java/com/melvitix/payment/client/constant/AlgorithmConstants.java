package com.melvitix.payment.client.constant;

/**
 * 算法常量类
 * 统一签名算法的名称
 */
public class AlgorithmConstants
{

	/**
	 * 对普通明文字符串签名时采用的算法
	 */
	public final static String DSAwithSHA1 = "DSAwithSHA1";

	/**
	 * 对普通明文字符串签名时采用的算法
	 */
	public final static String RSAwithSHA1 = "RSAwithSHA1";
	
	/**
	 * 对普通明文字符串签名时采用的算法
	 */
	public final static String HMACSHA1 = "HMAC-SHA1";
	
	/**
	 * 对普通明文字符串签名时采用的算法
	 */
	public final static String SHA1WithRSA = "SHA1WithRSA";

	/**
	 * 对普通明文字符串签名时采用的算法
	 */
	public final static String MD5withRSA = "MD5withRSA";

}
