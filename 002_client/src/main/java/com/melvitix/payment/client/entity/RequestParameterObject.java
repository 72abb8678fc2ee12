/*
 * Holds the settings of one HTTP or HTTPS request: the address, body, charsets, headers, proxy,
 * verification flag, trusted domain and timeouts. Callers fill it through setters, and
 * setRequestURL also derives the parsed URL and the protocol. Those two exist only after
 * setRequestURL has succeeded, and toString renders the values for logging.
 */
package com.melvitix.payment.client.entity;

import com.melvitix.payment.client.util.Util;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** 
 * <li>详细说明：http、https请求时，需要传入的参数</li>
 */
public class RequestParameterObject implements Serializable{

	private static final long serialVersionUID = 4895583433329998695L;
	
	private String requestURL;                	// 请求地址
	private String requestData;               	// 请求数据
	private String requestCharset = "GBK";    	// 请求字符集
	/**
	 * Headers from addRequestProperties go into this map, and replacing it with
	 * setRequestHeaderMap drops the earlier entries.
	 */
	private Map requestHeaderMap = new HashMap(); 	// 请求头数据
	private String proxy;                     	// 网络代理
	private boolean verifyFlag = true;			// https验证标志	
	private String domain;             		// 受信任的域名
	
	// 内部变量
	private URL url;                   		// 请求URL对象化
	private String protocal;                  	// 网络传输协议
	/**
	 * Kept as text; toString prints both timeouts labelled in milliseconds, and only when they are
	 * non-empty.
	 */
	private String connectTimeout;    			// 通讯连接超时时间
	private String socketTimeout;    			// 数据传输超时时间
	private String responseCharset = "GBK"; 	// 返回数据字符集

	public String getRequestURL() {
		return requestURL;
	}

	/**
	 * 
	 * <li>函数描述：设置请求地址</li>
	 *
	 * @param requestURL                
	 */
	public void setRequestURL(String requestURL) {
		// The address is stored before it is parsed, so after a malformed address requestURL holds
		// that address while url and protocal keep their previous values.
		this.requestURL = requestURL;
		
		try{
			url = new URL(requestURL);
		} catch(MalformedURLException e){
			// Thrown unchecked, with the rejected address in the message.
			throw new RuntimeException("请求地址【" + requestURL + "】格式不正确!");
		}
		this.protocal = url.getProtocol();
	}

	public String getRequestData() {
		return requestData;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	public String getRequestCharset() {
		return requestCharset;
	}

	/**
	 * 
	 * <li>函数描述：设置请求字符集，不能为空</li>
	 *
	 * @param requestCharset                
	 */
	public void setRequestCharset(String requestCharset) {
		// Null or empty resets the charset to GBK, so this setter never leaves it empty.
		if(!Util.isNullOrEmpty(requestCharset)){
			this.requestCharset = requestCharset;
		} else{
			this.requestCharset = "GBK";
		}
	}

	public Map getRequestHeaderMap() {
		return requestHeaderMap;
	}

	public void setRequestHeaderMap(Map requestHeaderMap) {
		this.requestHeaderMap = requestHeaderMap;
	}
	
	public void addRequestProperties(String key, String value) {
		// Requires a non-null header map; a key that is already present gets its value
		// overwritten.
		this.requestHeaderMap.put(key, value);
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public boolean isVerifyFlag() {
		return verifyFlag;
	}

	public void setVerifyFlag(boolean verifyFlag) {
		this.verifyFlag = verifyFlag;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public URL getUrl() {
		return url;
	}

	public String getProtocal() {
		return protocal;
	}

	public String getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(String connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(String socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public String getResponseCharset() {
		return responseCharset;
	}

	public void setResponseCharset(String responseCharset) {
		// Unlike setRequestCharset, this setter has no fallback, so null or empty is stored as
		// given.
		this.responseCharset = responseCharset;
	}

	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer()
				.append("\r\n")
				.append("请求地址:")
				.append(requestURL).append("\r\n")
				.append("请求数据:")
				.append(requestData).append("\r\n")
				.append("请求字符集:")
				.append(requestCharset).append("\r\n")
				.append("请求头数据:")
				.append(requestHeaderMap).append("\r\n")
				.append("网络代理:")
				.append(proxy).append("\r\n")
				.append("https验证标志:")
				.append(verifyFlag).append("\r\n")
				.append("受信任的域名:")
				.append(domain).append("\r\n");
				// The timeout lines are added only for non-empty values, so an unset timeout
				// leaves no line.
				if(!Util.isNullOrEmpty(connectTimeout)){
					sb.append("通讯连接超时时间:")
					.append(connectTimeout).append(" 毫秒")
					.append("\r\n");
				}
				if(!Util.isNullOrEmpty(socketTimeout)){
					sb.append("数据传输超时时间:")
					.append(socketTimeout).append(" 毫秒")
					.append("\r\n");
				}
		return sb.toString();
	}
}
