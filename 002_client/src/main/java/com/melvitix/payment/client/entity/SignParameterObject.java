/*
 * Carries the inputs of one signing or verification call: the text and its charset, the signature
 * type, transaction code, algorithm, reconciliation file path and merchant id, and a flag for
 * checking the merchant id during verification. It is a plain holder with no validation, and
 * toString renders every field for logging.
 */
package com.melvitix.payment.client.entity;

import com.melvitix.payment.client.util.Util;

import java.io.Serializable;

/** 
 * <li>详细说明：签名的参数</li>
 */
public class SignParameterObject implements Serializable{

	private static final long serialVersionUID = -8417647149972336378L;
	
	private String plain;            	// 签名内容
	private String charset;          	// 签名内容的字符集
	/**
	 * An int code that is 0 until set; toString turns it into text through Util.getSignType.
	 */
	private int type;             	// 签名类型
	private String transId;          	// 交易码
	private String algorithm;    		// 指定签名算法
	private String checkFilePath;		// 对账文件路径
	private String merchantId;       	// 商户号
	/**
	 * Defaults to true, so the merchant id is checked during verification unless a caller turns it
	 * off.
	 */
	private boolean verifyMerchantId = true; 	// 验签时，是否校验商户号

	public String getPlain() {
		return plain;
	}

	public void setPlain(String plain) {
		this.plain = plain;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getCheckFilePath() {
		return checkFilePath;
	}

	public void setCheckFilePath(String checkFilePath) {
		this.checkFilePath = checkFilePath;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public boolean isVerifyMerchantId() {
		return verifyMerchantId;
	}

	public void setVerifyMerchantId(boolean verifyMerchantId) {
		this.verifyMerchantId = verifyMerchantId;
	}

	@Override
	public String toString() {
		// Every field is printed, with unset references shown as null by StringBuffer.append.
		return new StringBuffer()
			.append("商户号【merchantId】：")
			.append(merchantId).append("\r\n")
			.append("明文【plain】：")
			.append(plain).append("\r\n")
			.append("对账文件【checkFilePath】：")
			.append(checkFilePath).append("\r\n")
			.append("明文字符集【charset】：")
			.append(charset).append("\r\n")
			.append("签名类型【type】：")
			.append(Util.getSignType(type)).append("\r\n")
			.append("交易码【transId】：")
			.append(transId).append("\r\n")
			.append("签名算法【algorithm】：")
			.append(algorithm).append("\r\n")
			.append("检验报文中商户号【verifyMerchantId】：")
			.append(verifyMerchantId).append("\r\n")
		.toString();
	}
}
