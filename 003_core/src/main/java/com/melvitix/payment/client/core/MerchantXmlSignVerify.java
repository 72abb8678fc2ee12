/*
 * Loads a JKS key store once, when the class initializes, using a file path and password from the
 * "ceb_merchant" resource bundle. It then signs outgoing XML with a configured private key and
 * verifies incoming XML against the certificate stored under "paygate_cert". Both static methods
 * rely on the static block having run, but that block only prints its failures, so keyStore can
 * end up null or empty. The actual signing and checking are done by XmlSignatureHelper.
 */
package com.melvitix.payment.client.core;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.util.ResourceBundle;

public class MerchantXmlSignVerify {

	private static KeyStore keyStore;

	private static ResourceBundle properties;

	static {
		System.err.println("Debug==> begin");
		// The provider is registered before any key store work so that it is available for the
		// load below.
		Security.addProvider(new Provider());
		System.err.println("Debug==> get ceb_merchant.properties");

		properties = ResourceBundle.getBundle("ceb_merchant");
		System.err.println("Debug==> get cafile");
		String cafile = properties.getString("cafile");
		String storePassword = properties.getString("store_password");
		System.err.println("Debug==> cafile=" + cafile);

		InputStream inputStream = null;
		try {
			// If the file is missing, inputStream stays null; KeyStore.load with a null stream
			// yields an empty store, so later alias lookups find nothing.
			inputStream = new FileInputStream(cafile);
		} catch (FileNotFoundException e) {
			System.err.println("Error in MerchantXmlSignVerify CA File Not Found");
			e.printStackTrace();
			System.err.println("Debug==> file not found exception");
		}
		System.err.println("Debug==> end");

		char[] pass = null;
		if (storePassword != null) {
			pass = storePassword.toCharArray();
		}
		try {
			keyStore = KeyStore.getInstance("JKS");
			keyStore.load(inputStream, pass);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 商家对XML数据签名,使用属性文件中配置的私钥
	 * @param data 待签名的XML报文
	 * @param plainTagId 需要签名的XML标识
	 * @return 签名后的报文,失败时返回null
	 */
	public static String merchantSignXmlData_ABA(String data, String plainTagId) {
		// These lookups sit outside the try, so a missing key throws rather than returning null.
		String password = properties.getString("key_password");
		String keyName = properties.getString("key_alias");
		
		KeyStoreUtil_ABA ks = null;
		PrivateKey privateKey  = null;
		try {
			ks = new KeyStoreUtil_ABA(keyStore);

			// A null alias, password or data returns null without attempting to sign.
			if (keyName != null && password != null && data != null) {
				privateKey = (PrivateKey) ks.getKeyStore().getKey(keyName, password.toCharArray());
				if (privateKey == null) {
					System.err.println("The alias or password is wrong");
					return null;
				}
				// A non-RSA key only triggers a warning; signing still goes ahead with it.
				if (!(privateKey instanceof RSAPrivateKey)) {
					System.err.println("The key is not RSAPrivateKey");
					System.err.println("The class should Run under ABA");
				}
				XmlSignatureHelper xmlsig = new XmlSignatureHelper();
				return xmlsig.sign(data,plainTagId, privateKey);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 商家验证返回数据的签名,使用paygate_cert证书的公钥
	 * @param signData 带签名的XML报文
	 * @return 验签是否通过
	 */
	public static boolean merchantVerifyXmlData_ABA(String signData) {
		if (signData == null) {
			System.err.println("Error:in " + "MerchantXmlSignVerify" + "." + "merchantVerifyXmlData_ABA" + "() . " + "signData"
					+ " is null");
			System.err.println(signData);
			return false;
		}

		try {
			// getCertificate returns null for an unknown alias, so the chained call throws and the
			// catch returns false; a null or unloaded keyStore ends the same way.
			final PublicKey publicKey = keyStore.getCertificate("paygate_cert").getPublicKey();

			if (publicKey == null) {
				System.err.println("Error:in " + "merchantVerifyXmlData_ABA" + "." + "merchantVerifyXmlData_ABA" + "() . "
						+ "publicKey" + " is null");
				return false;
			}
			XmlSignatureHelper xmlsig = new XmlSignatureHelper();
			return xmlsig.verify(signData,publicKey);
		} catch (Exception e) {
			// Every failure, including a verification error, collapses to false with no trace
			// printed.
			return false;
		}
	}
	
	
	public static void main(String[] arg)throws Exception{
	}
}
