/*
 * Posts a request body to the URL in a RequestParameterObject and returns the raw response bytes.
 * sendHost checks the URL, replaces a null or empty body with "", and dispatches on the protocol
 * string to the HTTPS or the HTTP sender. Both senders set POST, headers and timeouts, write the
 * body in the request charset, read the whole response, then close the streams and disconnect. The
 * HTTPS path can route through a "host:port" proxy and installs a socket factory and hostname
 * verifier chosen by the verify flag. Every failure is logged and rethrown.
 */
package com.melvitix.payment.client.http;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.entity.RequestParameterObject;
import com.melvitix.payment.client.key.KeyManager;
import com.melvitix.payment.client.util.Log;
import com.melvitix.payment.client.util.Util;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {
	private static Log log = new Log(HttpUtil.class);

	public static byte[] sendHost(RequestParameterObject requestParam) throws Exception {
		try {
			// The random prefix is put on both the request and response log lines, so the two
			// entries of one call can be paired.
			String uuid = new StringBuffer().append("【").append(Util.getUUID()).append("】   ").toString();
			log.info(new StringBuffer(uuid).append(requestParam));
			checkParam(requestParam);
			// An empty body is still posted; without this the getBytes call in either sender would
			// be made on null.
			if (Util.isNullOrEmpty(requestParam.getRequestData())) {
				requestParam.setRequestData("");
			}
			if ("https".equalsIgnoreCase(requestParam.getProtocal())) {
				byte[] result = innerSendHostUseHTTPS(requestParam);
				// The response is decoded with the response charset only for the log; the caller
				// receives the unchanged bytes.
				log.info(new StringBuffer(uuid).append("返回响应：\r\n").append(new String(result, requestParam.getResponseCharset())));
				return result;
			}
			if ("http".equalsIgnoreCase(requestParam.getProtocal())) {
				byte[] result = innerSendHostUseHTTP(requestParam);
				log.info(new StringBuffer(uuid).append("返回响应：\r\n").append(new String(result, requestParam.getResponseCharset())));
				return result;
			}
			// Reached for any protocol other than http or https in any letter case, including
			// null, because equalsIgnoreCase(null) returns false.
			throw new Exception(new StringBuilder().append("暂不支持的通讯协议【").append(requestParam.getProtocal()).append("】！").toString());
		}
		catch (Exception e) {
			// The exception is logged here and then rethrown unchanged, so callers still see the
			// failure.
			log.error("", e);
			throw e;
		}
	}

	private static byte[] innerSendHostUseHTTPS(RequestParameterObject requestParam) throws Exception {
		HttpsURLConnection urlConn = null;
		 
		if (Util.isNullOrEmpty(requestParam.getProxy()))
			urlConn = (HttpsURLConnection) requestParam.getUrl().openConnection();
		else {
			// proxy is given as "host:port"
			String hostname = requestParam.getProxy().split(":")[0];
			String port = requestParam.getProxy().split(":")[1];
			urlConn = (HttpsURLConnection) requestParam.getUrl().openConnection(Util.getProxy(hostname, port));
		}
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);

		// Both the socket factory and the hostname verifier depend on the same verify flag; the
		// TLS version comes from CebMerchantProperties.
		urlConn.setSSLSocketFactory(KeyManager.getSSLSocketFactory(requestParam.isVerifyFlag(), CebMerchantProperties.getSSLVersion()));
		urlConn.setHostnameVerifier(KeyManager.getHostnameVerifier(requestParam.isVerifyFlag(), requestParam.getRequestURL(), requestParam.getDomain()));
		
		urlConn.setRequestMethod("POST");
		setHeader(urlConn, requestParam.getRequestHeaderMap());
		setTimeout(urlConn, requestParam);

		// Headers and timeouts must be set before this call, because a URLConnection rejects
		// request properties once it is connected.
		urlConn.connect();
		OutputStream os = null;
		BufferedInputStream bis = null;
		try {
			os = urlConn.getOutputStream();
			os.write(requestParam.getRequestData().getBytes(requestParam.getRequestCharset()));
			os.flush();
			// Closing the stream ends the request body before the response is read; the finally
			// block closes it again only as cleanup on failure paths.
			os.close();

			bis = new BufferedInputStream(urlConn.getInputStream());
			// The whole response is held in memory. HttpURLConnection throws an IOException from
			// getInputStream for error statuses such as 404 or 500.
			return Util.convertInputStreamToByteArray(bis);
		}finally {
			 Util.closeStream(os);
			 Util.closeStream(bis);
			
			if (urlConn != null) {
				urlConn.disconnect();
			}
		
		}
	}

	private static byte[] innerSendHostUseHTTP(RequestParameterObject requestParam) throws Exception {
		HttpURLConnection urlConn = null;
 
		// No proxy or TLS settings are applied on this path, even when a proxy is given.
		urlConn = (HttpURLConnection) requestParam.getUrl().openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setRequestMethod("POST");
		setHeader(urlConn, requestParam.getRequestHeaderMap());
		setTimeout(urlConn, requestParam);
		urlConn.connect();
		OutputStream os = null;
		BufferedInputStream bis = null;
		try {
			os = urlConn.getOutputStream();
			os.write(requestParam.getRequestData().getBytes(requestParam.getRequestCharset()));
			os.flush();
			os.close();

			bis = new BufferedInputStream(urlConn.getInputStream());
			return Util.convertInputStreamToByteArray(bis);
		}finally {
			 Util.closeStream(os);
			 Util.closeStream(bis);
			
			if (urlConn != null) {
				urlConn.disconnect();
			}
		
		}
	}

	/**
	 * The map is raw: keys and values are cast to String, so other types raise ClassCastException.
	 * addRequestProperty appends values rather than replacing them.
	 */
	private static void setHeader(HttpURLConnection urlConn, Map requestHeaderMap) {
		if (!Util.isNullOrEmpty(requestHeaderMap)) {
			Iterator it = requestHeaderMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				urlConn.addRequestProperty(key, (String) requestHeaderMap.get(key));
			}
		}
	}

	/**
	 * Timeouts are strings in milliseconds, so "30000" gives 30 seconds; "0" means no limit in
	 * URLConnection, and non-numeric text throws NumberFormatException.
	 */
	private static void setTimeout(URLConnection urlConn, RequestParameterObject requestParam) {
		if (!Util.isNullOrEmpty(requestParam.getConnectTimeout()))
			urlConn.setConnectTimeout(Integer.parseInt(requestParam.getConnectTimeout()));
		else {
			urlConn.setConnectTimeout(Constants.DEFAULTCONNECTIONTIMEOUT);
		}

		if (!Util.isNullOrEmpty(requestParam.getSocketTimeout()))
			urlConn.setReadTimeout(Integer.parseInt(requestParam.getSocketTimeout()));
		else
			urlConn.setReadTimeout(Constants.DEFAULTREADTIMEOUT);
	}

	/**
	 * Only the URL string is checked; a bad protocol is rejected later, in sendHost.
	 */
	private static void checkParam(RequestParameterObject requestParam) throws Exception {
		if (Util.isNullOrEmpty(requestParam.getRequestURL()))
			throw new Exception("请求地址不能为空！");
	}
}
