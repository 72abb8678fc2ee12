/*
 * Mutable holder for one key-store entry: its alias, certificate, public key, subject and that
 * subject's CN, plus a key-type flag. MerchantKeyInfo extends it with the private-key side.
 */
package com.melvitix.payment.client.entity;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * 密钥库中一个证书的信息
 */
public class CertificateInfo {

	private String alias;            	// 别名
	private Certificate certificate;  	// 证书
	private PublicKey publicKey;      	// 公钥
	private String subject;           	// 证书主题
	/**
	 * Util.getCNFromCertificate yields this kind of value, and it returns null when the subject
	 * has no CN.
	 */
	private String CNName;            	// 证书主题中的CN
	private int keyType;              	// 1-私钥 2-公钥

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCNName() {
		return CNName;
	}

	public void setCNName(String CNName) {
		this.CNName = CNName;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}
}
