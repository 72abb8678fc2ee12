/*
 * Carries the inputs of a signature check: a plaintext, a URL-form plaintext or a check-file path,
 * their charsets, the signature string, a numeric signature type and an algorithm name. Every
 * field is set and read through plain accessors. toString writes one labelled, CRLF-terminated
 * line per field, converting the type through Util.getSignType, and adds the signature-label line
 * only for the two XML signature types.
 */
package com.melvitix.payment.client.entity;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.util.Util;

import java.io.Serializable;

public class VerifyParameterObject implements Serializable {
	private static final long serialVersionUID = -7236575748087228835L;

	private String plain;

	private String urlPlain;

	private String checkFilePath;

	private String plainCharset;

	private String sign;

	private String signCharset;

	/**
	 * Defaults to 0 when never set; toString compares it against Constants.SIGNTYPE_XML_USEAPACHE
	 * and Constants.SIGNTYPE_XML_USEJDK.
	 */
	private int type;

	private String algorithm;

	/**
	 * Defaults to "ds:Signature"; toString prints it only when type is one of the two XML types.
	 */
	private String signatureLable = "ds:Signature";

	public String getPlain() {
		return this.plain;
	}

	public void setPlain(String plain) {
		this.plain = plain;
	}

	public String getUrlPlain() {
		return this.urlPlain;
	}

	public void setUrlPlain(String urlPlain) {
		this.urlPlain = urlPlain;
	}

	public String getCheckFilePath() {
		return this.checkFilePath;
	}

	public void setCheckFilePath(String checkFilePath) {
		this.checkFilePath = checkFilePath;
	}

	public String getPlainCharset() {
		return this.plainCharset;
	}

	public void setPlainCharset(String plainCharset) {
		this.plainCharset = plainCharset;
	}

	public String getSign() {
		return this.sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSignCharset() {
		return this.signCharset;
	}

	public void setSignCharset(String signCharset) {
		this.signCharset = signCharset;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAlgorithm() {
		return this.algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getSignatureLable() {
		return this.signatureLable;
	}

	public void setSignatureLable(String signatureLable) {
		this.signatureLable = signatureLable;
	}

	/**
	 * Fields that were never set are appended as the text "null", not skipped, so the output
	 * always has the same set of base lines.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer().append("明文【plain】：").append(this.plain).append("\r\n").append("明文字符集【plainCharset】：").append(this.plainCharset).append("\r\n").append("url明文【urlPlain】：")
				.append(this.urlPlain).append("\r\n").append("对账文件【checkFilePath】：").append(this.checkFilePath).append("\r\n").append("签名串【sign】：").append(this.sign).append("\r\n")
				.append("签名串字符集【signCharset】：").append(this.signCharset).append("\r\n").append("签名类型【type】：").append(Util.getSignType(this.type)).append("\r\n").append("签名算法【algorithm】：")
				.append(this.algorithm).append("\r\n");

		// Only the two XML signature types get the label line; for any other type value the output
		// ends after the algorithm line.
		if ((this.type == Constants.SIGNTYPE_XML_USEAPACHE) || (this.type == Constants.SIGNTYPE_XML_USEJDK)) {
			sb.append("签名串数字签名标签【signatureLable】：").append(this.signatureLable).append("\r\n");
		}
		return sb.toString();
	}
}
