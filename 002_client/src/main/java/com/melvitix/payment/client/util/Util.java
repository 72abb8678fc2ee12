/*
 * Stateless static helpers shared across the client. They cover null and empty checks, stream
 * copying and quiet closing, class-path and key-store loading, and CN lookup. They also handle
 * charset repair of property values, byte-width padding, hex coding, and XML parsing and
 * reformatting.
 */
package com.melvitix.payment.client.util;

import com.melvitix.payment.client.constant.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 工具类。Log的静态初始化会调用本类，所以本类不能使用Log。
 */
public class Util {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNullOrEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNullOrEmpty(String[] values) {
		return values == null || values.length == 0;
	}

	public static String getUUID() {
		// Returns 32 hex characters: a random UUID with its four dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 网络代理
	 */
	public static Proxy getProxy(String host, String port) {
		// The port is trimmed before parsing, so " 8080 " works; a null or non-numeric port
		// throws.
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port.trim())));
	}

	public static byte[] convertInputStreamToByteArray(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyInputStreamToOutStream(is, bos);
		return bos.toByteArray();
	}

	public static void copyInputStreamToOutStream(InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[4096];
		int length;
		// Copies in 4096-byte chunks until read returns -1; neither stream is closed here, so the
		// caller still owns both.
		while ((length = is.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}
		os.flush();
	}

	/**
	 * 关闭流，可以为空，关闭时的异常忽略
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (Exception e) {
				// 忽略
			}
		}
	}

	/**
	 * 类路径的根目录，商户配置文件与日志配置文件默认在此目录中查找
	 */
	public static String getClassPath() {
		try {
			// A null resource URL falls back to the working directory instead of failing.
			URL url = Thread.currentThread().getContextClassLoader().getResource("");
			if (url == null) {
				return new File(System.getProperty("user.dir")).getAbsolutePath();
			}
			// URL paths percent-encode characters such as spaces, so the path is decoded before it
			// becomes a File; for example, %20 turns back into a space.
			return new File(URLDecoder.decode(url.getPath(), Constants.CHARSET_UTF8)).getAbsolutePath();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static KeyStore getKeyStore(String type, String path, String password) throws Exception {
		FileInputStream fis = new FileInputStream(path);
		try {
			KeyStore keyStore = KeyStore.getInstance(type);
			// A null password loads the store without an integrity check, and finally closes the
			// file whether loading succeeds or fails.
			keyStore.load(fis, password == null ? null : password.toCharArray());
			return keyStore;
		}
		finally {
			closeStream(fis);
		}
	}

	/**
	 * 证书主题中的CN
	 */
	public static String getCNFromCertificate(X509Certificate certificate) {
		try {
			// Returns the first CN in LdapName's RDN order, which starts at the right end of the
			// name string, or null when there is none.
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
			return null;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String formatDate(Date date, String pattern) {
		// A new formatter is made for each call, so concurrent callers never share one.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String toUpperCase(String value) {
		return value == null ? null : value.toUpperCase();
	}

	/**
	 * Properties按ISO-8859-1读入，商户配置文件为GBK，转回GBK并去掉首尾空白
	 */
	public static String covertPropertiesValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Properties maps each file byte to one char, so re-encoding as ISO-8859-1 gives back
			// the raw bytes; a 2-byte GBK character read as two chars thus becomes one char again.
			return new String(value.getBytes("ISO-8859-1"), Constants.MERCHANTSETFILECHARSET).trim();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 用pad补齐到width，宽度按charset编码后的字节数计算
	 */
	public static String formatCharsequence(String text, String charset, int width, String pad) throws Exception {
		StringBuffer sb = new StringBuffer(text == null ? "" : text);
		// Width counts encoded bytes, not chars: in GBK "商户" is 4 bytes, so padding it with " " to
		// width 6 adds two spaces. The loop stops at the first length at or over width, so a
		// multi-byte pad can overshoot.
		while (sb.toString().getBytes(charset).length < width) {
			sb.append(pad);
		}
		return sb.toString();
	}

	public static String getSignType(int type) {
		// Unknown codes still return text rather than throwing; for example, 5 gives "5-不存在的签名类型",
		// the message NewFormatTest expects.
		switch(type) {
		case Constants.SIGNTYPE_COMMON:
			return type + "-普通签名";
		case Constants.SIGNTYPE_XML_USEJDK:
			return type + "-XML签名使用JDK方式";
		case Constants.SIGNTYPE_XML_USEAPACHE:
			return type + "-XML签名使用Apache方式";
		case Constants.SIGNTYPE_FILE:
			return type + "-文件签名";
		case Constants.SIGNTYPE_URL:
			return type + "-URL签名";
		default:
			return type + "-不存在的签名类型";
		}
	}

	public static String byteToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Writes two lowercase digits per byte, high nibble first; the mask removes sign
			// extension from the shift, so (byte)0xA5 gives "a5" and not a negative digit.
			sb.append(Character.forDigit((bytes[i] >> 4) & 0x0F, 16)).append(Character.forDigit(bytes[i] & 0x0F, 16));
		}
		return sb.toString();
	}

	public static byte[] hexToByte(String hex) {
		// Input is trimmed, an odd length is refused before any parsing, and each pair is parsed
		// in base 16; the byte cast maps "ff" (255) to -1.
		hex = hex.trim();
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("十六进制字符串长度必须为偶数");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * 格式化XML：Constants.XMLFORMATTYPE_INDENT缩进，Constants.XMLFORMATTYPE_COMPACT紧凑
	 */
	public static String formatXML(String xml, String charset, int type) throws Exception {
		Document doc = parseDom(xml, charset);
		// Whitespace-only text is removed first so that only the indent setting decides the
		// layout; any type other than INDENT gives compact output.
		removeBlankText(doc);
		return transform(doc, charset, type == Constants.XMLFORMATTYPE_INDENT);
	}

	public static Document parseDom(String xml, String charset) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps prefixed names bound to their namespace URIs in the parsed
		// document.
		factory.setNamespaceAware(true);
		InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes(charset)));
		// The string is encoded with charset, and the parser is told the same charset for those
		// bytes.
		source.setEncoding(charset);
		return factory.newDocumentBuilder().parse(source);
	}

	public static String domConvertToXML(Document document) throws Exception {
		// Uses the document's declared encoding, or Constants.XMLCHARSET when it declares none;
		// the output is never indented.
		String charset = document.getXmlEncoding() == null ? Constants.XMLCHARSET : document.getXmlEncoding();
		return transform(document, charset, false);
	}

	private static String transform(Document document, String charset, boolean indent) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, charset);
		if (indent) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The Xalan-specific property sets the indent to two spaces per level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * 去掉元素之间只有空白的文本节点
	 */
	private static void removeBlankText(Node node) {
		NodeList children = node.getChildNodes();
		// Children are walked backwards so that removing one does not shift the indices still to
		// be visited; other nodes are recursed into, so blank text at any depth goes too.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			// Only plain text nodes are tested, so CDATA and comments stay, and text with any
			// visible character is kept whole.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			}
			else {
				removeBlankText(child);
			}
		}
	}
}
