/*
 * Signs and verifies every sign type through MerchantSignTool under the new-format settings, and
 * also through the ABA entry points of CebMerchantSignVerify and MerchantXmlSignVerify.
 * Verification uses KeyManager's public key, so signatures made as GW0001 verify and those made as
 * M0001 must not. The helpers build parameter objects with GBK charset and transaction B2CPay, and
 * they set checkFilePath to the plain so that the file type takes its path from there. Other tests
 * check how merchants map to keys, that the merchant id appears in the plain, and the refusal of
 * bad input.
 */
package com.melvitix.payment.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.payment.client.constant.AlgorithmConstants;
import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.core.CebMerchantSignVerify;
import com.melvitix.payment.client.core.MerchantSignTool;
import com.melvitix.payment.client.core.MerchantXmlSignVerify;
import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.entity.SignParameterObject;
import com.melvitix.payment.client.entity.VerifyParameterObject;
import com.melvitix.payment.client.key.KeyManager;
import com.melvitix.payment.client.util.Util;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Signs and verifies every type under the new-format settings. The stand-in gateway's key is the
 * second merchant there (GW0001), so what it signs is what the gateway signed.
 */
public class NewFormatTest {

	static {
		System.setProperty(Constants.MERCHANTPROPERTIESPATH, "classPath:new/ceb_merchant.properties");
	}

	static final String GATEWAY = "GW0001";
	static final String MERCHANT = "M0001";
	/**
	 * Both the Message id and MerId hold GW0001, so replacing it with M0001 gives a consistent
	 * plain for the merchant's signature.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MessageSuit>\n  <Message id=\"GW0001\">\n"
			+ "    <Plain id=\"B2CPay\"><MerId>GW0001</MerId><Amount>1.00</Amount></Plain>\n  </Message>\n</MessageSuit>";

	static SignParameterObject signParam(int type, String merchantId, String plain, String algorithm) {
		SignParameterObject param = new SignParameterObject();
		param.setType(type);
		param.setMerchantId(merchantId);
		param.setPlain(plain);
		param.setCharset(Constants.CHARSET_GBK);
		param.setTransId("B2CPay");
		param.setAlgorithm(algorithm);
		// The same value goes to plain and checkFilePath; for the file type it is a path.
		param.setCheckFilePath(plain);
		return param;
	}

	static boolean verify(int type, String plain, String sign, String algorithm) throws Exception {
		VerifyParameterObject param = new VerifyParameterObject();
		param.setType(type);
		param.setPlain(plain);
		param.setPlainCharset(Constants.CHARSET_GBK);
		param.setSign(sign);
		param.setSignCharset(Constants.CHARSET_GBK);
		param.setAlgorithm(algorithm);
		param.setCheckFilePath(plain);
		return MerchantSignTool.verify(param);
	}

	/** Signs with the gateway's and the merchant's key; only the gateway's signature verifies. */
	private void assertGatewaySignatureOnly(int type, String plain, String algorithm) throws Exception {
		String byGateway = MerchantSignTool.sign(signParam(type, GATEWAY, plain, algorithm));
		// Substituting the merchant's own id in the plain lets the merchant-id check pass, so the
		// merchant's signing succeeds.
		String byMerchant = MerchantSignTool.sign(signParam(type, MERCHANT, plain.replace(GATEWAY, MERCHANT), algorithm));
		assertTrue(verify(type, plain, byGateway, algorithm));
		// This must fail because verification uses the gateway's public key, not the merchant's.
		assertFalse(verify(type, plain.replace(GATEWAY, MERCHANT), byMerchant, algorithm));
		// A changed amount must break verification; the file type is skipped because its plain is
		// a path, and fileSignature changes the file itself instead.
		if (type != Constants.SIGNTYPE_FILE) {
			// Common and URL signatures are separate from the plain, so the unchanged signature is
			// reused; the XML types carry the plain inside their output, so the amount is changed
			// there too.
			String changed = type == Constants.SIGNTYPE_COMMON || type == Constants.SIGNTYPE_URL ? byGateway : byGateway.replace("1.00", "9.00");
			assertFalse(verify(type, plain.replace("1.00", "9.00"), changed, algorithm));
		}
	}

	@Test
	public void plainTextSignatureIsHex() throws Exception {
		String plain = "MerId=GW0001~|~Amount=1.00";
		// 512 lowercase hex digits make a 256-byte signature, the size RSA produces with a
		// 2048-bit key.
		assertTrue(MerchantSignTool.sign(signParam(0, GATEWAY, plain, AlgorithmConstants.MD5withRSA)).matches("[0-9a-f]{512}"));
		assertGatewaySignatureOnly(Constants.SIGNTYPE_COMMON, plain, AlgorithmConstants.MD5withRSA);
	}

	@Test
	public void xmlSignatureThroughTheJdk() throws Exception {
		assertGatewaySignatureOnly(Constants.SIGNTYPE_XML_USEJDK, XML, AlgorithmConstants.RSAwithSHA1);
	}

	@Test
	public void xmlSignatureThroughApache() throws Exception {
		assertGatewaySignatureOnly(Constants.SIGNTYPE_XML_USEAPACHE, XML, AlgorithmConstants.RSAwithSHA1);
		String chinese = XML.replace("<Amount>", "<Name>商户</Name><Amount>");
		// Apache XML signing must keep the Chinese text as it is in the output rather than
		// escaping it.
		assertTrue(MerchantSignTool.sign(signParam(Constants.SIGNTYPE_XML_USEAPACHE, GATEWAY, chinese, AlgorithmConstants.RSAwithSHA1))
				.contains("<Name>商户</Name>"));
	}

	@Test
	public void fileSignature() throws Exception {
		File file = File.createTempFile("check", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("GW0001|1.00\r\n".getBytes(Constants.CHARSET_GBK));
		out.close();
		// This signature is taken before the file changes and is checked again after the append
		// below.
		String byGateway = MerchantSignTool.sign(signParam(Constants.SIGNTYPE_FILE, GATEWAY, file.getPath(), AlgorithmConstants.SHA1WithRSA));
		assertGatewaySignatureOnly(Constants.SIGNTYPE_FILE, file.getPath(), AlgorithmConstants.SHA1WithRSA);
		out = new FileOutputStream(file, true);
		// Appending a single byte after signing must make the earlier signature fail.
		out.write('x');
		out.close();
		assertFalse(verify(Constants.SIGNTYPE_FILE, file.getPath(), byGateway, AlgorithmConstants.SHA1WithRSA));
	}

	@Test
	public void urlSignatureIsUrlEncodedBase64() throws Exception {
		String plain = "merId=GW0001&amount=1.00";
		String sign = MerchantSignTool.sign(signParam(Constants.SIGNTYPE_URL, GATEWAY, plain, AlgorithmConstants.SHA1WithRSA));
		// The URL type is percent-encoded Base64: only letters, digits and % remain, and the '='
		// padding of a 256-byte signature shows up as %3D.
		assertTrue(sign.matches("[A-Za-z0-9%]+") && sign.contains("%3D"));
		assertGatewaySignatureOnly(Constants.SIGNTYPE_URL, plain, AlgorithmConstants.SHA1WithRSA);
	}

	@Test
	public void cebMerchantSignVerifyWithMerchantId() {
		String plain = "MerId=GW0001~|~Amount=1.00";
		// The ABA calls take the merchant id directly; the gateway key must reject both an
		// appended character and the merchant's own signature.
		String sign = CebMerchantSignVerify.merchantSignData_ABA(plain, GATEWAY);
		assertTrue(CebMerchantSignVerify.merchantVerifyPayGate_ABA(sign, plain));
		assertFalse(CebMerchantSignVerify.merchantVerifyPayGate_ABA(sign, plain + "0"));
		assertFalse(CebMerchantSignVerify.merchantVerifyPayGate_ABA(
				CebMerchantSignVerify.merchantSignData_ABA("MerId=M0001", MERCHANT), "MerId=M0001"));
	}

	@Test
	public void merchantXmlSignVerifyWithMerchantId() {
		String signed = MerchantXmlSignVerify.merchantSignXmlData_ABA(XML, "B2CPay", GATEWAY);
		// Signing adds a ds:SignatureValue element; changing the amount afterwards must break
		// verification.
		assertTrue(signed.contains("ds:SignatureValue"));
		assertTrue(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(signed));
		assertFalse(MerchantXmlSignVerify.merchantVerifyXmlData_ABA(signed.replace("1.00", "9.00")));
	}

	@Test
	public void newFormatSettingsMapMerchantsToKeys() throws Exception {
		assertTrue(CebMerchantProperties.isNewMerchantPropertiesFile());
		// Merchant ids map to certificate CNs, and M0001 maps to the CN merchant.
		assertEquals("merchant", CebMerchantProperties.getMerchantIdAndCNNameMap().get(MERCHANT));
		// The settings configure three key-store paths.
		assertEquals(3, CebMerchantProperties.getCafiles().length);
		assertEquals("TLS", CebMerchantProperties.getSSLVersion());
		assertNotNull(KeyManager.getPrivateKey(MERCHANT));
		// merchants.jks: one store, two key passwords
		assertNotNull(KeyManager.getPrivateKey("M0002"));
		assertNotNull(KeyManager.getPrivateKey("M0003"));
		assertEquals(Util.getKeyStore("JKS", Util.getClassPath() + "/paygate.jks", "123456").getCertificate("paygate").getPublicKey(),
				KeyManager.getPublicKey());
		// log4jFilePath=classPath:/log4jMerchant.properties configured the console appender
		assertNotNull(Logger.getRootLogger().getAppender("console"));
	}

	@Test
	public void merchantIdMustAppearInThePlainText() throws Exception {
		// Signing refuses a merchant id that does not match the plain (不一致), a null id, and an id
		// with no configured key (the message names M9999); setVerifyMerchantId(false) skips only
		// the first check.
		assertSignFails(signParam(0, MERCHANT, "MerId=GW0001", AlgorithmConstants.MD5withRSA), "不一致");
		assertSignFails(signParam(0, null, "MerId=GW0001", AlgorithmConstants.MD5withRSA), "商户号不能为空");
		assertSignFails(signParam(0, "M9999", "MerId=M9999", AlgorithmConstants.MD5withRSA), "M9999");
		SignParameterObject unchecked = signParam(0, MERCHANT, "MerId=GW0001", AlgorithmConstants.MD5withRSA);
		unchecked.setVerifyMerchantId(false);
		assertNotNull(MerchantSignTool.sign(unchecked));
	}

	@Test
	public void badTypeEmptySignatureAndMissingFileAreRefused() throws Exception {
		// Type 5 is outside the defined sign types, so the same fallback text as in
		// Util.getSignType appears.
		assertSignFails(signParam(5, GATEWAY, "MerId=GW0001", AlgorithmConstants.MD5withRSA), "不存在的签名类型");
		assertSignFails(signParam(Constants.SIGNTYPE_FILE, GATEWAY, "/no/such/file", AlgorithmConstants.MD5withRSA), "文件不存在");
		assertVerifyFails(5, "MerId=GW0001", "00", "不存在的签名类型");
		assertVerifyFails(0, "MerId=GW0001", "", "签名串不能为空");
		assertVerifyFails(Constants.SIGNTYPE_FILE, "/no/such/file", "00", "文件不存在");
		// Unsigned XML throws for the JDK type, but the Apache type only returns false, even with
		// a null algorithm.
		assertVerifyFails(Constants.SIGNTYPE_XML_USEJDK, XML, XML, "不含有签名信息");
		assertFalse(verify(Constants.SIGNTYPE_XML_USEAPACHE, XML, XML, null));
	}

	private void assertSignFails(SignParameterObject param, String message) {
		try {
			MerchantSignTool.sign(param);
			fail("signed: " + param);
		}
		catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private void assertVerifyFails(int type, String plain, String sign, String message) {
		try {
			verify(type, plain, sign, AlgorithmConstants.MD5withRSA);
			fail("verified: " + sign);
		}
		catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
