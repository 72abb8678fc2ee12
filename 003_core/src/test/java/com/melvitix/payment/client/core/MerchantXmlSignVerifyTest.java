/*
 * Tests the merchant-side XML signing and gateway verification. A merchant signature must verify
 * with the merchant certificate from the cafile keystore, but not as a gateway signature. A
 * gateway-signed reply must verify only while it is unaltered.
 */
package com.melvitix.payment.client.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.util.ResourceBundle;

import org.junit.Test;

public class MerchantXmlSignVerifyTest {

	@Test
	public void signsThePlainElementWithTheMerchantKey() throws Exception {
		String signed = MerchantXmlSignVerify.merchantSignXmlData_ABA(XmlSignExample.XML, "B2CPay");
		assertTrue(signed.contains("<Reference URI=\"#B2CPay\">"));
		KeyStore store = KeyStore.getInstance("JKS");
		// The keystore path comes from the cafile key of the ceb_merchant resource bundle.
		store.load(new java.io.FileInputStream(ResourceBundle.getBundle("ceb_merchant").getString("cafile")), "123456".toCharArray());
		assertTrue(new XmlSignatureHelper().verify(signed, store.getCertificate("merchant").getPublicKey()));
		// the merchant's signature is not the gateway's
		assertFalse(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(signed));
		assertNull(MerchantXmlSignVerify.merchantSignXmlData_ABA(null, "B2CPay"));
	}

	@Test
	public void verifiesWhatTheGatewaySigned() throws Exception {
		String reply = XmlSignExample.gatewaySign(XmlSignExample.XML, "B2CPay");
		assertTrue(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(reply));
		// Changing the signed Amount from 1.00 to 9.00 changes the digest, so verification must
		// fail.
		assertFalse(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(reply.replace("1.00", "9.00")));
		assertFalse(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(null));
		// Unsigned XML has no Signature element and must be rejected.
		assertFalse(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(XmlSignExample.XML));
	}
}
