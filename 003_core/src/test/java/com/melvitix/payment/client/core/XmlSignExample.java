package com.melvitix.payment.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ResourceBundle;

/**
 * Signs an XML message as the merchant, then verifies a reply that the stand-in gateway signed
 * with its key from stubs/paygate.jks.
 */
public class XmlSignExample {

	public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MessageSuit><Message id=\"M0001\">"
			+ "<Plain id=\"B2CPay\"><MerId>M0001</MerId><Amount>1.00</Amount></Plain></Message></MessageSuit>";

	/**
	 * What the gateway does: signs the element plainTagId with its own key.
	 */
	public static String gatewaySign(String xml, String plainTagId) throws Exception {
		File stubs = new File(ResourceBundle.getBundle("ceb_merchant").getString("cafile")).getParentFile();
		KeyStore store = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(new File(stubs, "paygate.jks"));
		store.load(in, "123456".toCharArray());
		in.close();
		return new XmlSignatureHelper().sign(xml, plainTagId, (PrivateKey) store.getKey("paygate", "123456".toCharArray()));
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Signed by the merchant:");
		System.out.println(MerchantXmlSignVerify.merchantSignXmlData_ABA(XML, "B2CPay"));
		String reply = gatewaySign(XML.replace("B2CPay", "B2CPayReply"), "B2CPayReply");
		System.out.println("Gateway reply:");
		System.out.println(reply);
		System.out.println("Gateway reply verified: " + MerchantXmlSignVerify.merchantVerifyXmlData_ABA(reply));
	}
}
