/*
 * Checks the host name of an HTTPS connection when verification is enabled, and returns true at
 * once otherwise. A non-empty configured domain must equal the host name exactly, and then the
 * host name must equal the CN of the server's leaf certificate.
 */
package com.melvitix.payment.client.key;

import com.melvitix.payment.client.util.Log;
import com.melvitix.payment.client.util.Util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * 此类主要用于https连接时用户主机名验证
 */
public class MyHostnameVerifier implements HostnameVerifier {

	private Log log = new Log(MyHostnameVerifier.class);
	boolean verifyFlag = false;
	String domain = "";
	String url = "";

	/**
	 * 构造函数
	 * @param verifyFlag 验证标识 true-进行验证 false-不进行验证
	 * @param url 请求地址
	 * @param domain url中的主机
	 */
	public MyHostnameVerifier(boolean verifyFlag,String url,String domain) {
		this.verifyFlag = verifyFlag;
		this.domain = domain;
		this.url = url;
	}
	
	@Override
	public boolean verify(String hostName, SSLSession sslSession) {
		// 不验证主机名时直接通过
		if (!verifyFlag) {
			return true;
		}
		
		//如果用户设置了domain则hostName须与它相同，并且都要用服务器证书的主题CN来比较hostName
		if(!Util.isNullOrEmpty(domain) && !hostName.equals(domain)){
			// A null or empty domain skips this check. equals is case-sensitive, so letter case
			// must match too.
			return false;
		}
		
		try {
			// Index 0 of the peer chain is the server's own certificate, not an issuer.
			X509Certificate cert = (X509Certificate)sslSession.getPeerCertificates()[0];
			String certCN = Util.getCNFromCertificate(cert);
			// The comparison is exact against the CN only, with no wildcard or alternative-name
			// matching.
			if(hostName.equals(certCN)){
				return true;
			}
			
			log.error(new StringBuffer().append("请求地址【").append(this.url).append("】 ")
					.append("的主机名为：【").append(hostName).append("】 ")
					.append("与服务器证书的主题【").append(certCN).append("】的CN不相同").toString());
			return false;
			
		} catch (SSLPeerUnverifiedException e) {
			log.error("",e);
			return false;
		}
	}
}
