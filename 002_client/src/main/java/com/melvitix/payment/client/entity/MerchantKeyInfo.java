/*
 * Adds a merchant entry's private key and certificate chain to the certificate fields it inherits,
 * so one object carries both the signing material and the verifying material.
 */
package com.melvitix.payment.client.entity;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * 商户密钥信息：证书信息加上私钥与证书链
 */
public class MerchantKeyInfo extends CertificateInfo {

	private PrivateKey privateKey;            	// 私钥
	private Certificate[] certificateChain;   	// 证书链

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setCertificateChain(Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}
}
