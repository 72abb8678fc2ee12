package com.melvitix.payment.client.core;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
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
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enveloped XML signatures (rsa-sha1, SHA-1 digest) over the element whose "id" attribute is
 * named by the reference, through the JDK's javax.xml.crypto.
 */
public class XmlSignatureHelper {

	private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

	/**
	 * Signs the element whose id is plainTagId and returns the XML with the signature appended
	 * to the root element.
	 */
	public String sign(String xml, String plainTagId, PrivateKey privateKey) throws Exception {
		Document doc = parse(xml);
		Reference ref = factory.newReference("#" + plainTagId, factory.newDigestMethod(DigestMethod.SHA1, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		factory.newXMLSignature(si, null).sign(new DOMSignContext(privateKey, doc.getDocumentElement()));
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Whether the first signature in the XML holds for the public key.
	 */
	public boolean verify(String signedXml, PublicKey publicKey) throws Exception {
		NodeList signatures = parse(signedXml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			return false;
		}
		DOMValidateContext context = new DOMValidateContext(publicKey, signatures.item(0));
		// rsa-sha1 is refused while secure validation is on (the default from JDK 17)
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return factory.unmarshalXMLSignature(context).validate(context);
	}

	/**
	 * Parses namespace-aware and registers every "id" attribute as an ID, so that references
	 * can find their element.
	 */
	private Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("id")) {
				element.setIdAttribute("id", true);
			}
		}
		return doc;
	}
}
