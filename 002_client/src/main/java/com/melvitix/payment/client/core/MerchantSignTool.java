/*
 * Signs and verifies merchant data in five modes chosen by the parameter object's type. The modes
 * are raw text with a hex result, enveloped XML signatures through either the JDK XML-DSig API or
 * Apache Santuario, whole-file contents with a hex result, and URL form, where the signature is
 * Base64-encoded and then URL-encoded. Each public entry point builds a UUID log prefix, runs the
 * type's check method, then dispatches on the same type. Raw byte signing and verifying go through
 * innerSign and innerVerify, which use the configured JCA provider when there is one. Signing uses
 * the merchant's private key, and every verify path uses the single key returned by
 * KeyManager.getPublicKey().
 */
package com.melvitix.payment.client.core;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.entity.SignParameterObject;
import com.melvitix.payment.client.entity.VerifyParameterObject;
import com.melvitix.payment.client.key.KeyManager;
import com.melvitix.payment.client.util.Log;
import com.melvitix.payment.client.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.security.Init;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 客户端签名与验签类
 */
public class MerchantSignTool {

	private static Log log = new Log(MerchantSignTool.class);

	static {
		// Initialises Apache XML Security in the static block, so it has run before
		// signXMLUseApache or verifyXMLUseApache build any Santuario object.
		Init.init();
		// Called at class load only for its side effects; the returned value is discarded.
		CebMerchantProperties.getCafile();
	}

	/**
	 * 商户上送参数实体: SignParameterObject signParam = new SignParameterObject();
	 * signParam.setMerchantId(); signParam.setType(); signParam.setCharset();
	 * signParam.setAlgorithm(); signParam.setPlain();
	 * 签名数据xml类型，需要设置交易码字段 signParam.setTransId();
	 * 签名数据file类型，需要设置签名的文件路径 signParam.setCheckFilePath();
	 * 
	 * 返回结果：签名结果字符串（编码与输入的字符集一致）
	 */
	public static String sign(SignParameterObject signParam) throws Exception {
		try {
			// The conversion is computed from the caller's original algorithm name before
			// validation, so the log shows both the name as sent and the converted form.
			String tempAlgorithm = convertAlgorithm(signParam.getType(), signParam.getAlgorithm());
			// Every log line of one call starts with this prefix, for example "【<uuid>】   ", so
			// the lines of one request can be grouped.
			String uuid = new StringBuffer("【").append(Util.getUUID()).append("】   ").toString();

			log.info(new StringBuffer(uuid).append("商户上送数据：").append("\r\n").append("【--------签名--------】").append("\r\n")
					.append(signParam).append("xml报文算法转换：").append(tempAlgorithm).append("\r\n"));

			// Validation sees the original algorithm name. The converted value is written back
			// into signParam only after this, so the caller's object holds the converted name once
			// sign returns.
			checkSignParam(signParam, uuid);
			/**
			 * 转换算法
			 */
			signParam.setAlgorithm(tempAlgorithm);

			String result = "";
			switch(signParam.getType()) {
			case Constants.SIGNTYPE_COMMON:
				// Common mode returns the raw signature bytes as hex, which is the form
				// verifyCommon expects to decode.
				result = Util.byteToHex(innerSign(signParam, uuid));
				break;
			case Constants.SIGNTYPE_XML_USEJDK:
				// The JDK path encoded its XML with the caller's charset, so the bytes are decoded
				// with that same charset.
				result = new String(signXMLUseJDK(signParam, uuid), signParam.getCharset());
				break;
			case Constants.SIGNTYPE_XML_USEAPACHE:
				// Bytes from XMLUtils.outputDOM are decoded as UTF-8, whatever charset signParam
				// names.
				result = new String(signXMLUseApache(signParam, uuid), "UTF-8");
				break;
			case Constants.SIGNTYPE_FILE:
				result = Util.byteToHex(signFile(signParam, uuid));
				break;
			case Constants.SIGNTYPE_URL:
				// URL mode already returns a finished string that is Base64-encoded and
				// URL-encoded.
				result = signURL(signParam, uuid);
				break;
			default:
				// checkSignParam has already thrown for any unknown type, so this branch is
				// reached only if the two switches list different types.
				throw new Exception("不存在的签名类型！上送的类型为：" + signParam.getType());
			}

			log.info(new StringBuffer(uuid).append("签名结果为：\r\n").append(result).append("\r\n"));
			// Only the XML modes get a second, indented log copy, and it is parsed with
			// signParam's charset.
			if (signParam.getType() == Constants.SIGNTYPE_XML_USEJDK || signParam.getType() == Constants.SIGNTYPE_XML_USEAPACHE) {
				log.info(new StringBuffer(uuid).append("对XML签名串进行格式化输出：\r\n").append(Util.formatXML(result, signParam.getCharset(), Constants.XMLFORMATTYPE_INDENT))
						.append("\r\n"));
			}
			return result;
		}
		catch (Exception e) {
			// Every failure is logged with its stack trace, then rethrown unchanged to the caller.
			log.error("", e);
			throw e;
		}
	}

	/**
	 * 商户上送参数实体: VerifyParameterObject verifyParam = new
	 * VerifyParameterObject(); verifyParam.setType(); verifyParam.setSign();
	 * verifyParam.setPlain(); verifyParam.setPlainCharset();
	 * verifyParam.setAlgorithm();
	 * 签名数据xml类型，需要设置签名标签字段 verifyParam.setSignatureLable();
	 * 签名数据file类型，需要设置签名的文件路径 verifyParam.setCheckFilePath();
	 * 签名数据URL类型，需要设置签名串使用的字符集 verifyParam.setSignCharset();
	 * 
	 * 返回结果：成功返回true,失败返回false,系统异常时抛出异常
	 */
	public static boolean verify(VerifyParameterObject verifyParam) throws Exception {
		try {
			String uuid = new StringBuffer("【").append(Util.getUUID()).append("】   ").toString();
			boolean flag = false;

			log.info(new StringBuffer(uuid).append("商户上送数据：").append("\r\n").append("【--------验签--------】").append("\r\n")
					.append(verifyParam).append("\r\n"));

			// Unknown types throw inside checkVerifyParam, so the default branch below, which
			// returns false, is not reached for them.
			checkVerifyParam(verifyParam, uuid);

			switch(verifyParam.getType()) {
			case Constants.SIGNTYPE_COMMON:
				flag = verifyCommon(verifyParam);
				break;
			case Constants.SIGNTYPE_XML_USEJDK:
				flag = verifyXMLUseJDK(verifyParam);
				break;
			case Constants.SIGNTYPE_XML_USEAPACHE:
				flag = verifyXMLUseApache(verifyParam);
				break;
			case Constants.SIGNTYPE_FILE:
				flag = verifyFile(verifyParam);
				break;
			case Constants.SIGNTYPE_URL:
				flag = verifyURL(verifyParam, uuid);
				break;
			default:
				flag = false;
			}

			log.info(new StringBuffer(uuid).append("验签结果：【").append(flag).append("】\r\n"));
			return flag;
		}
		catch (Exception e) {
			log.error("", e);
			throw e;
		}
	}

	private static boolean verifyURL(VerifyParameterObject verifyParam, String uuid) throws Exception {
		// The signature string is URL-decoded first, so escapes made by signURL turn back into
		// Base64 characters; for example "%2B" becomes "+" and "%3D" becomes "=".
		String sign = URLDecoder.decode(verifyParam.getSign(), verifyParam.getSignCharset());
		log.info(new StringBuffer(uuid).append("URL解码后：").append(sign).append("\r\n"));

		// Plain text and signature string use separate charsets here: plainCharset for the data
		// and signCharset for the signature text. The algorithm is used as sent, with no
		// conversion.
		byte[] plain = verifyParam.getPlain().getBytes(verifyParam.getPlainCharset());
		byte[] signBytes = Base64.decodeBase64(sign.getBytes(verifyParam.getSignCharset()));
		return innerVerify(plain, signBytes, KeyManager.getPublicKey(), verifyParam.getAlgorithm());
	}

	private static byte[] innerSign(SignParameterObject signParam, String tranCode) throws Exception {
		String plain = signParam.getPlain();
		String charset = signParam.getCharset();
		// The private key is looked up per merchant ID, unlike verification, which uses one public
		// key.
		PrivateKey prik = KeyManager.getPrivateKey(signParam.getMerchantId());
		String algorithm = signParam.getAlgorithm();

		return innerSign(plain.getBytes(charset), prik, algorithm);
	}

	/**
	 * JDK格式的XML签名
	 */
	private static byte[] signXMLUseJDK(SignParameterObject signParam, String uuid) throws Exception {
		// The XML is compacted and written back into signParam, so the signature covers the
		// compact form and the caller's plain field is replaced by it.
		String xml = Util.formatXML(signParam.getPlain(), signParam.getCharset(), Constants.XMLFORMATTYPE_COMPACT);
		signParam.setPlain(xml);
		log.info(new StringBuffer(uuid).append("转换为紧凑型XML进行签名：").append("\r\n").append(signParam.getPlain()).append("\r\n"));
		PrivateKey prik = KeyManager.getPrivateKey(signParam.getMerchantId());
		String algorithm = signParam.getAlgorithm();

		// The signature is built with a SHA-1 digest, an enveloped-signature transform and
		// inclusive canonicalisation. Its single Reference points at "#" + transId, so the Plain
		// element's id attribute must equal the transaction ID.
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DigestMethod dm = fac.newDigestMethod(DigestMethod.SHA1, null);
		Transform tf = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null);
		Reference ref = fac.newReference("#" + signParam.getTransId(), dm, Collections.singletonList(tf), null, null);

		CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
				(C14NMethodParameterSpec)null);
		// For XML modes the algorithm is the XML-DSig identifier produced by convertAlgorithm, not
		// a JCA name.
		SignatureMethod sm = fac.newSignatureMethod(algorithm, null);
		SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));
		// No KeyInfo is attached, so a verifier must supply the public key itself, as both XML
		// verify methods do.
		XMLSignature xmlSig = fac.newXMLSignature(si, null);
		Document doc = Util.parseDom(signParam.getPlain(), signParam.getCharset());

		/**
		 * 指定ID，不然签名不对
		 */
		Element element = (Element)doc.getElementsByTagName("Plain").item(0);
		// DOM only resolves "#id" references to attributes marked as ID. The document must have a
		// Plain element with an id attribute, or element is null and this line throws
		// NullPointerException.
		element.setIdAttributeNode(element.getAttributeNode("id"), true);

		// The Signature element is appended as the last child of the document root.
		DOMSignContext dsc = new DOMSignContext(prik, doc.getDocumentElement());
		xmlSig.sign(dsc);
		String outresult = Util.domConvertToXML(doc);
		return outresult.getBytes(signParam.getCharset());

	}

	/**
	 * Apache格式的XML签名
	 */
	private static byte[] signXMLUseApache(SignParameterObject signParam, String uuid) throws Exception {
		String xml = Util.formatXML(signParam.getPlain(), signParam.getCharset(), Constants.XMLFORMATTYPE_COMPACT);
		signParam.setPlain(xml);
		log.info(new StringBuffer(uuid).append("转换为紧凑型XML进行签名：").append("\r\n").append(signParam.getPlain()).append("\r\n"));
		PrivateKey prik = KeyManager.getPrivateKey(signParam.getMerchantId());

		Document doc = Util.parseDom(signParam.getPlain(), signParam.getCharset());

		/**
		 * 指定ID，不然签名不对
		 */
		Element element = (Element)doc.getElementsByTagName("Plain").item(0);
		element.setIdAttributeNode(element.getAttributeNode("id"), true);

		// The empty base URI means the reference is resolved only as a same-document fragment.
		org.apache.xml.security.signature.XMLSignature sig = new org.apache.xml.security.signature.XMLSignature(doc, "",
				signParam.getAlgorithm());
		sig.getSignedInfo().addResourceResolver(new OfflineResolver());
		// Unlike the JDK path, the signature goes under the first Message element, not the root.
		// If no Message exists, message is null and the append after signing throws.
		Node message = doc.getElementsByTagName("Message").item(0);
		Transforms transforms = new Transforms(doc);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		sig.addDocument("#" + signParam.getTransId(), transforms, org.apache.xml.security.utils.Constants.ALGO_ID_DIGEST_SHA1);
		// The signature is computed before its element is inserted into the document; the append
		// comes only after sign.
		sig.sign(prik);
		message.appendChild(sig.getElement());

		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		try {
			XMLUtils.outputDOM(doc, byteOutputStream);
			return byteOutputStream.toByteArray();
		}
		finally {
			Util.closeStream(byteOutputStream);
		}
	}

	/**
	 * The whole file is read into memory before signing, so memory use grows with file size.
	 */
	private static byte[] signFile(SignParameterObject signParam, String uuid) throws Exception {
		PrivateKey prik = KeyManager.getPrivateKey(signParam.getMerchantId());

		FileInputStream fis = new FileInputStream(signParam.getCheckFilePath());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Util.copyInputStreamToOutStream(fis, bos);
			return innerSign(bos.toByteArray(), prik, signParam.getAlgorithm());
		}
		catch (Exception e) {
			// The exception is rethrown as is; the finally block closes both streams on every
			// path.
			throw e;
		}
		finally {
			Util.closeStream(fis);
			Util.closeStream(bos);
		}
	}

	private static String signURL(SignParameterObject signParam, String uuid) throws Exception {
		byte[] tmpSignURL = MerchantSignTool.innerSign(signParam, uuid);
		// Base64 is produced unchunked, with no line breaks. URL encoding then escapes "+", "/"
		// and "=" as "%2B", "%2F" and "%3D", so the value survives as a query parameter.
		String tmpResult = new String(Base64.encodeBase64(tmpSignURL, false), signParam.getCharset());
		return URLEncoder.encode(tmpResult, signParam.getCharset());
	}

	private static boolean verifyCommon(VerifyParameterObject verifyParam) throws Exception {
		String plain = verifyParam.getPlain();
		String charset = verifyParam.getPlainCharset();
		String sign = verifyParam.getSign();
		String algorithm = verifyParam.getAlgorithm();

		// The signature is hex-decoded, matching the hex output of common-mode signing. The
		// algorithm must be a JCA name, because no conversion happens on verify.
		return innerVerify(plain.getBytes(charset), Util.hexToByte(sign), KeyManager.getPublicKey(), algorithm);
	}

	/**
	 * JDK格式的XML签名验证 verifyParam.setSignatureLable();
	 */
	private static boolean verifyXMLUseJDK(VerifyParameterObject verifyParam) throws Exception {
		// The signed XML is always parsed as UTF-8; no charset from verifyParam is used.
		Document doc = Util.parseDom(verifyParam.getSign(), "UTF-8");

		/**
		 * 指定ID，不然验签不对
		 */
		Element element = (Element)doc.getElementsByTagName("Plain").item(0);
		// The id must be re-registered as an ID attribute after parsing, or the Reference "#id" in
		// SignedInfo cannot be dereferenced during validation.
		element.setIdAttributeNode(element.getAttributeNode("id"), true);

		String lable = verifyParam.getSignatureLable();
		// Only the local part of the label is used, and the namespace is fixed to XML-DSig.
		// "ds:Signature" becomes "Signature"; a label with no colon gives indexOf of -1, plus 1 is
		// 0, so the whole label is kept.
		NodeList nl = doc.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, lable.substring(lable.indexOf(':') + 1));
		if (nl.getLength() == 0) {
			log.error("待验签的签名串中不含有签名信息！\r\n");
			throw new Exception("待验签的签名串中不含有签名信息！");
		}
		// Only the first matching signature element is checked, and the key comes from
		// configuration, not from the XML.
		DOMValidateContext valContext = new DOMValidateContext(KeyManager.getPublicKey(), nl.item(0));
		// JDK 17默认的安全验证禁止rsa-sha1、dsa-sha1，XML签名使用的正是这两种算法
		valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		javax.xml.crypto.dsig.XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		// validate performs core validation, checking both the reference digests and the
		// SignedInfo signature value.
		return signature.validate(valContext);
	}

	/**
	 * Apache格式的XML签名验证 verifyParam.setSignatureLable();
	 */
	private static boolean verifyXMLUseApache(VerifyParameterObject verifyParam) throws Exception {
		Document doc = Util.parseDom(verifyParam.getSign(), "UTF-8");

		/**
		 * 指定ID，不然验签不对
		 */
		Element element = (Element)doc.getElementsByTagName("Plain").item(0);
		element.setIdAttributeNode(element.getAttributeNode("id"), true);

		// The namespace context binds the prefix "ds" to the XML-DSig namespace, so a label such
		// as "ds:Signature" resolves in the XPath below.
		Element nscontext = XMLUtils.createDSctx(doc, "ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
		// The label is placed raw into the expression; "ds:Signature" gives "//ds:Signature[1]",
		// and selectSingleNode returns the first match in document order.
		Element signElement = (Element)XPathAPI.selectSingleNode(doc, "//" + verifyParam.getSignatureLable() + "" + "[1]",
				nscontext);
		// A missing signature element returns false here, while the JDK path throws in the same
		// case.
		if (signElement == null) {
			return false;
		}
		org.apache.xml.security.signature.XMLSignature signner = new org.apache.xml.security.signature.XMLSignature(
				signElement, "");
		return signner.checkSignatureValue(KeyManager.getPublicKey());
	}

	private static boolean verifyFile(VerifyParameterObject verifyParam) throws Exception {
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {
			// Streams are declared outside the try so the finally block can close them; a failed
			// open leaves them null.
			fis = new FileInputStream(verifyParam.getCheckFilePath());
			bos = new ByteArrayOutputStream();
			Util.copyInputStreamToOutStream(fis, bos);
			// File contents are the plain data, and the signature is hex, matching signFile's
			// output.
			return innerVerify(bos.toByteArray(), Util.hexToByte(verifyParam.getSign()), KeyManager.getPublicKey(),
					verifyParam.getAlgorithm());
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			Util.closeStream(fis);
			Util.closeStream(bos);
		}
	}

	private static byte[] innerSign(byte[] plain, PrivateKey prik, String algorithm) throws Exception {
		Signature sig = null;
		// With no provider configured, the default JCA lookup by algorithm name is used; otherwise
		// the named provider must supply the algorithm.
		if (Util.isNullOrEmpty(CebMerchantProperties.getProvider())) {
			sig = Signature.getInstance(algorithm);
		}
		else {
			sig = Signature.getInstance(algorithm, CebMerchantProperties.getProvider());
		}
		sig.initSign(prik);
		sig.update(plain);
		return sig.sign();
	}

	/**
	 * This mirrors innerSign's provider choice, so sign and verify use the same provider. A
	 * mismatched signature returns false rather than throwing.
	 */
	private static boolean innerVerify(byte[] plain, byte[] sign, PublicKey pubKey, String algorithm) throws Exception {
		Signature sig = null;
		if (Util.isNullOrEmpty(CebMerchantProperties.getProvider())) {
			sig = Signature.getInstance(algorithm);
		}
		else {
			sig = Signature.getInstance(algorithm, CebMerchantProperties.getProvider());
		}

		sig.initVerify(pubKey);
		sig.update(plain);
		return sig.verify(sign);

	}

	private static void checkSignParam(SignParameterObject signParam, String uuid) throws Exception {
		// Merchant ID and private key are required only when the new-format properties file is in
		// use. With the older format, this part is skipped entirely.
		if (CebMerchantProperties.isNewMerchantPropertiesFile()) {
			if (Util.isNullOrEmpty(signParam.getMerchantId())) {
				log.error(new StringBuffer(uuid).append("商户号不能为空").append("\r\n"));
				throw new Exception("商户号不能为空");
			}
			PrivateKey privateKey = KeyManager.getPrivateKey(signParam.getMerchantId());
			if (privateKey == null) {
				log.error(new StringBuffer(uuid).append("该商户号【").append(signParam.getMerchantId())
						.append("】在配置文件中没有维护私钥").append("\r\n"));
				throw new Exception("该商户号在配置文件中没有维护私钥，商户号为：" + signParam.getMerchantId());
			}
		}

		// An algorithm is required for every type, and it is checked before the type is examined.
		if (Util.isNullOrEmpty(signParam.getAlgorithm())) {
			log.error(new StringBuffer(uuid).append("算法不能为空").append("\r\n"));
			throw new Exception("算法不能为空");
		}
		// The XML checks build on the common checks, which build on the URL checks. File mode
		// checks only the path, not plain or charset.
		switch(signParam.getType()) {
		case Constants.SIGNTYPE_COMMON:
			checkSignParamCommon(signParam, uuid);
			break;
		case Constants.SIGNTYPE_XML_USEJDK:
			checkSignParamXML(signParam, uuid);
			break;
		case Constants.SIGNTYPE_XML_USEAPACHE:
			checkSignParamXML(signParam, uuid);
			break;
		case Constants.SIGNTYPE_FILE:
			checkSignParamFile(signParam, uuid);
			break;
		case Constants.SIGNTYPE_URL:
			checkSignParamURL(signParam, uuid);
			break;
		default:
			throw new Exception("不存在的签名类型！上送的类型为：" + signParam.getType());
		}
	}

	/**
	 * These checks are the shared base for plain text and charset, reused by the common and XML
	 * checks.
	 */
	private static void checkSignParamURL(SignParameterObject signParam, String uuid) throws Exception {
		if (Util.isNullOrEmpty(signParam.getPlain())) {
			log.error(new StringBuffer(uuid).append("明文不能为空").append("\r\n"));
			throw new Exception("明文不能为空");
		}

		if (Util.isNullOrEmpty(signParam.getCharset())) {
			log.error(new StringBuffer(uuid).append("字符集不能为空").append("\r\n"));
			throw new Exception("字符集不能为空");
		}
		try {
			// Only UnsupportedCharsetException is caught and logged here. An illegal charset name
			// propagates without this log line.
			Charset.forName(signParam.getCharset());
		}
		catch (UnsupportedCharsetException e) {
			log.error(new StringBuffer(uuid).append("不支持的字符集").append("\r\n"));
			throw e;
		}
	}

	private static void checkSignParamCommon(SignParameterObject signParam, String uuid) throws Exception {
		checkSignParamURL(signParam, uuid);

		// This is a substring test: the plain text only has to contain the merchant ID somewhere,
		// and the test runs only when the caller enables it.
		if (CebMerchantProperties.isNewMerchantPropertiesFile() && signParam.isVerifyMerchantId()) {
			if (signParam.getPlain().indexOf(signParam.getMerchantId()) < 0) {
				log.error(new StringBuffer().append("请求数据中的商户号与签名对象中的商户号不一致,签名对象中使用的商户号为：【")
						.append(signParam.getMerchantId()).append("】\r\n"));
				throw new Exception("请求数据中的商户号与签名对象中设置的商户号不一致");
			}
		}
	}

	private static void checkSignParamXML(SignParameterObject signParam, String uuid) throws Exception {
		// XML mode also needs the transaction ID, because it becomes the Reference URI fragment in
		// both XML signing paths.
		checkSignParamCommon(signParam, uuid);
		if (Util.isNullOrEmpty(signParam.getTransId())) {
			log.error(new StringBuffer(uuid).append("交易码不能为空").append("\r\n"));
			throw new Exception("交易码不能为空");
		}

		try {
			/**
			 * 格式化XML输出
			 */
			String xmlMessage = Util.formatXML(signParam.getPlain(), signParam.getCharset(), Constants.XMLFORMATTYPE_INDENT);
			// Indenting the XML doubles as a well-formedness check. On failure the cause is
			// logged, but the thrown exception carries only the message.
			log.info(new StringBuffer(uuid).append("商户上送XML报文进行格式化输出：").append("\r\n").append(xmlMessage)
					.append("\r\n"));
		}
		catch (Exception e) {
			log.error(new StringBuffer(uuid).append("上送XML报文格式不正确，请检查！").append("\r\n"), e);
			throw new Exception("上送XML报文格式不正确，请检查！");
		}
	}

	private static void checkSignParamFile(SignParameterObject signParam, String uuid) throws Exception {
		// Only existence is checked. A directory passes this test, and opening it fails later in
		// signFile.
		if (Util.isNullOrEmpty(signParam.getCheckFilePath())) {
			log.error(new StringBuffer(uuid).append("文件路径不能为空").append("\r\n"));
			throw new Exception("文件路径不能为空");
		}
		File realfile = new File(signParam.getCheckFilePath());
		if (!realfile.exists()) {
			log.error(new StringBuffer(uuid).append("文件不存在，文件路径为：").append(signParam.getCheckFilePath()).append("\r\n"));
			throw new Exception("文件不存在！" + signParam.getCheckFilePath());
		}
	}

	private static void checkVerifyParam(VerifyParameterObject verifyParam, String uuid) throws Exception {
		// A signature string is required for every type, before any type-specific check runs.
		if (Util.isNullOrEmpty(verifyParam.getSign())) {
			log.error(new StringBuffer(uuid).append("签名串不能为空").append("\r\n"));
			throw new Exception("签名串不能为空");
		}
		switch(verifyParam.getType()) {
		case Constants.SIGNTYPE_COMMON:
			checkVerifyParamCommon(verifyParam, uuid);
			break;
		case Constants.SIGNTYPE_XML_USEJDK:
			checkVerifyParamXML(verifyParam, uuid);
			break;
		case Constants.SIGNTYPE_XML_USEAPACHE:
			checkVerifyParamXML(verifyParam, uuid);
			break;
		case Constants.SIGNTYPE_FILE:
			checkVerifyParamFile(verifyParam, uuid);
			break;
		case Constants.SIGNTYPE_URL:
			checkVerifyParamURL(verifyParam, uuid);
			break;
		default:
			throw new Exception("不存在的签名类型！上送的类型为：" + verifyParam.getType());
		}
	}

	private static void checkVerifyParamCommon(VerifyParameterObject verifyParam, String uuid) throws Exception {
		if (Util.isNullOrEmpty(verifyParam.getPlain())) {
			log.error(new StringBuffer(uuid).append("明文为空！").append("\r\n"));
			throw new Exception("明文为空！");
		}
		if (Util.isNullOrEmpty(verifyParam.getPlainCharset())) {
			log.error(new StringBuffer(uuid).append("明文所使用字符集为空").append("\r\n"));
			throw new Exception("明文所使用字符集为空");
		}
		// Any exception, including an illegal charset name, is rewrapped with the charset in the
		// message.
		try {
			Charset.forName(verifyParam.getPlainCharset());
		}
		catch (Exception e) {
			log.error(new StringBuffer(uuid).append("明文所使用字符集(").append(verifyParam.getPlainCharset())
					.append(") 不支持！").append("\r\n"), e);
			throw new Exception(new StringBuilder("明文所使用字符集(").append(verifyParam.getPlainCharset())
					.append(") 不支持！").toString());
		}

		// The algorithm is needed because common and URL verification pass it straight to
		// Signature.getInstance.
		if (Util.isNullOrEmpty(verifyParam.getAlgorithm())) {
			log.error(new StringBuffer(uuid).append("算法不能为空").append("\r\n"));
			throw new Exception("算法不能为空");
		}
	}

	private static void checkVerifyParamXML(VerifyParameterObject verifyParam, String uuid) throws Exception {
		// Only the label is required, because the XML carries its own SignatureMethod and digest;
		// plain and algorithm are not read.
		if (Util.isNullOrEmpty(verifyParam.getSignatureLable())) {
			log.error(new StringBuffer(uuid).append("XML签名串的签名标签不能为空").append("\r\n"));
			throw new Exception("XML签名串的签名标签不能为空");
		}
	}

	private static void checkVerifyParamFile(VerifyParameterObject verifyParam, String uuid) throws Exception {
		// No plain text is needed here, since the file's bytes are the signed data.
		if (Util.isNullOrEmpty(verifyParam.getCheckFilePath())) {
			log.error(new StringBuffer(uuid).append("文件路径不能为空").append("\r\n"));
			throw new Exception("文件路径不能为空");
		}
		File realfile = new File(verifyParam.getCheckFilePath());
		if (!realfile.exists()) {
			log.error(new StringBuffer(uuid).append("文件不存在，文件路径为：").append(verifyParam.getCheckFilePath()).append("\r\n"));
			throw new Exception("文件不存在");
		}
		if (Util.isNullOrEmpty(verifyParam.getAlgorithm())) {
			log.error(new StringBuffer(uuid).append("签名算法不能为空").append("\r\n"));
			throw new Exception("签名算法不能为空");
		}
	}

	private static void checkVerifyParamURL(VerifyParameterObject verifyParam, String uuid) throws Exception {
		// URL verification needs everything common verification does, plus the charset used to
		// URL-decode the signature and turn it into Base64 bytes.
		checkVerifyParamCommon(verifyParam, uuid);

		if (Util.isNullOrEmpty(verifyParam.getSignCharset())) {
			log.error(new StringBuffer(uuid).append("签名串使用的字符集不能为空").append("\r\n"));
			throw new Exception("签名串使用的字符集不能为空");
		}
	}

	private static String convertAlgorithm(int type, String algorithm) {
		// Only the two XML types are mapped: the three listed names become XML-DSig algorithm
		// identifiers. Any other name, or any other type, is returned unchanged, so "RSAwithSHA1"
		// with the common type stays "RSAwithSHA1".
		if (type == Constants.SIGNTYPE_XML_USEJDK || type == Constants.SIGNTYPE_XML_USEAPACHE) {
			if ("DSAwithSHA1".equals(algorithm)) {
				return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			}
			if ("RSAwithSHA1".equals(algorithm)) {
				return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			}
			if ("HMAC-SHA1".equals(algorithm)) {
				return "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
			}
		}
		return algorithm;
	}
}
