/*
 * Tests that the client, configured by an old-format merchant properties file on the class path,
 * finds its keys by alias and signs plain and XML data with the merchant's key. Each signing test
 * checks the result against the merchant certificate read straight from merchant.jks. It then
 * confirms that gateway verification rejects that same signature, since gateway verification uses
 * the gateway's key.
 */
package com.melvitix.payment.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.core.CebMerchantSignVerify;
import com.melvitix.payment.client.core.MerchantXmlSignVerify;
import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.key.KeyManager;
import com.melvitix.payment.client.util.Util;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;

import org.apache.log4j.Logger;
import org.apache.xml.security.signature.XMLSignature;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The old format of ceb_merchant.properties: one keystore, keys by alias, no merchant id.
 */
public class OldFormatTest {

	static {
		// The static initializer runs when the class is initialized, before any test method, so
		// the client is pointed at the old-format file before any test calls into it.
		System.setProperty(Constants.MERCHANTPROPERTIESPATH, "classPath:old/ceb_merchant.properties");
	}

	/**
	 * Loads the merchant public key apart from the client's own key loading, so the tests check
	 * the client's output against an independent source.
	 */
	private static PublicKey merchantPublicKey() throws Exception {
		KeyStore store = Util.getKeyStore("JKS", Util.getClassPath() + "/merchant.jks", "123456");
		return store.getCertificate("merchant").getPublicKey();
	}

	@Test
	public void oldFormatSettingsFindKeysByAlias() throws Exception {
		assertFalse(CebMerchantProperties.isNewMerchantPropertiesFile());
		assertEquals("merchant", CebMerchantProperties.getKeyAlias());
		// Only the algorithms are compared, because a private key cannot be matched to a
		// certificate by equality.
		assertEquals(merchantPublicKey().getAlgorithm(), KeyManager.getPrivateKey().getAlgorithm());
		KeyStore store = Util.getKeyStore("JKS", CebMerchantProperties.getCafile(), "123456");
		// The gateway key must come from the cafile keystore under the alias paygate_cert.
		assertEquals(store.getCertificate("paygate_cert").getPublicKey(), KeyManager.getPublicKey());
		// no log4jFilePath: <class path>/log4jMerchant.properties configured the console appender
		assertNotNull(Logger.getRootLogger().getAppender("console"));
	}

	@Test
	public void cebMerchantSignWithoutMerchantId() throws Exception {
		String plain = "MerId=M0001~|~Amount=1.00";
		String sign = CebMerchantSignVerify.merchantSignData_ABA(plain);
		// Verification passes only if the signer used MD5withRSA over the GBK bytes and
		// hex-encoded the result.
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initVerify(merchantPublicKey());
		signature.update(plain.getBytes(Constants.CHARSET_GBK));
		assertTrue(signature.verify(Util.hexToByte(sign)));
		// the merchant's own signature is not the gateway's
		assertFalse(CebMerchantSignVerify.merchantVerifyPayGate_ABA(sign, plain));
	}

	@Test
	public void merchantXmlSignWithoutMerchantId() throws Exception {
		String signed = MerchantXmlSignVerify.merchantSignXmlData_ABA(NewFormatTest.XML, "B2CPay");
		Document doc = Util.parseDom(signed, Constants.CHARSET_UTF8);
		Element plain = (Element)doc.getElementsByTagName("Plain").item(0);
		// Marking id as an ID attribute lets the signature's reference to #B2CPay resolve to this
		// element.
		plain.setIdAttributeNode(plain.getAttributeNode("id"), true);
		XMLSignature signature = new XMLSignature((Element)doc.getElementsByTagNameNS(Constants.NAMESPACE, "Signature").item(0), "");
		assertTrue(signature.checkSignatureValue(merchantPublicKey()));
		assertFalse(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(signed));
	}
}
