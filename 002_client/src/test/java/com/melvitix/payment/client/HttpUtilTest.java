/*
 * Runs one plain HTTP echo server and one HTTPS echo server on loopback for the whole class. Each
 * test posts to them through HttpUtil.sendHost and checks the method, the X-Trans header and the
 * GBK body. It also checks the client certificate the server saw, hostname verification, the read
 * timeout and the refusal of other protocols. The merchant settings path is set in a static block
 * so that it is in place before any client class reads it.
 */
package com.melvitix.payment.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.RequestParameterObject;
import com.melvitix.payment.client.http.HttpUtil;
import com.melvitix.payment.client.util.Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts to servers on localhost. The HTTPS one presents the stand-in gateway's certificate
 * (CN=localhost) and names the client certificate it was shown, if any.
 */
public class HttpUtilTest {

	static {
		System.setProperty(Constants.MERCHANTPROPERTIESPATH, "classPath:new/ceb_merchant.properties");
	}

	private static HttpServer http;
	private static HttpsServer https;

	@BeforeClass
	public static void startServers() throws Exception {
		HttpHandler echo = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// This default is kept for plain HTTP and for HTTPS sessions where
				// getPeerCertificates throws.
				String client = "none";
				try {
					if (exchange.getRequestURI().getPath().equals("/slow")) {
						// Sleeps for 2 s, longer than the 500 ms socket timeout that post sets, so
						// a request to /slow times out on the client.
						Thread.sleep(2000);
					}
					if (exchange instanceof HttpsExchange) {
						client = ((X509Certificate)((HttpsExchange)exchange).getSSLSession().getPeerCertificates()[0])
								.getSubjectX500Principal().getName();
					}
				}
				catch (Exception e) {
					// no client certificate
				}
				byte[] body;
				try {
					// The reply joins method, X-Trans, GBK body and client subject with spaces;
					// for example, "POST B2CPay 交易=1 none".
					body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Trans") + " "
							+ new String(Util.convertInputStreamToByteArray(exchange.getRequestBody()), "GBK") + " " + client).getBytes("GBK");
				}
				catch (Exception e) {
					throw new IOException(e);
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		http = HttpServer.create(loopback, 0);
		http.createContext("/", echo);
		// A thread pool lets the sleeping /slow handler run without holding up requests from later
		// tests.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(Util.getKeyStore("JKS", Util.getClassPath() + "/paygate.jks", "123456"), "123456".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the merchant keystore lets a client that presents the merchant certificate
		// finish the handshake, so the server can echo that certificate's subject.
		tmf.init(Util.getKeyStore("JKS", Util.getClassPath() + "/merchant.jks", "123456"));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		https = HttpsServer.create(loopback, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				// Want, not need: clients without a certificate still connect, which the
				// no-verification test relies on when it expects "none".
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		https.createContext("/", echo);
		https.start();
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		https.stop(0);
	}

	private static String post(String url, boolean verifyFlag, String domain) throws Exception {
		RequestParameterObject request = new RequestParameterObject();
		request.setRequestURL(url);
		request.setRequestData("交易=1");
		request.addRequestProperties("X-Trans", "B2CPay");
		request.setVerifyFlag(verifyFlag);
		request.setDomain(domain);
		request.setSocketTimeout("500");
		// The reply is decoded as GBK, matching how the echo encoded it.
		return new String(HttpUtil.sendHost(request), "GBK");
	}

	@Test
	public void postOverHttpSendsHeadersAndBody() throws Exception {
		assertEquals("POST B2CPay 交易=1 none", post("http://localhost:" + http.getAddress().getPort() + "/pay", true, null));
	}

	@Test
	public void postOverHttpsWithVerificationShowsTheMerchantCertificate() throws Exception {
		String reply = post("https://localhost:" + https.getAddress().getPort() + "/pay", true, null);
		assertTrue(reply, reply.startsWith("POST B2CPay 交易=1 CN=merchant"));
	}

	@Test
	public void postOverHttpsWithoutVerificationAcceptsAnyHost() throws Exception {
		assertEquals("POST B2CPay 交易=1 none", post("https://127.0.0.1:" + https.getAddress().getPort() + "/pay", false, null));
	}

	@Test
	public void verifiedHostnameMustMatchTheCertificateAndTheDomain() throws Exception {
		// Connecting by IP must fail the hostname check both with no domain and with the IP as
		// domain; only localhost in both the URL and the domain succeeds.
		for (String domain : new String[] {null, "127.0.0.1"}) {
			try {
				post("https://127.0.0.1:" + https.getAddress().getPort() + "/pay", true, domain);
				fail("127.0.0.1 accepted for a certificate of localhost, domain " + domain);
			}
			catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("hostname"));
			}
		}
		assertTrue(post("https://localhost:" + https.getAddress().getPort() + "/pay", true, "localhost").startsWith("POST B2CPay"));
	}

	/**
	 * Passes only if sendHost lets the SocketTimeoutException through unchanged.
	 */
	@Test(expected = SocketTimeoutException.class)
	public void readTimeoutIsSent() throws Exception {
		post("http://localhost:" + http.getAddress().getPort() + "/slow", true, null);
	}

	@Test
	public void unsupportedProtocolThrows() throws Exception {
		try {
			post("ftp://localhost/pay", true, null);
			fail("posted over ftp");
		}
		catch (Exception e) {
			// An ftp URL is refused with the unsupported-protocol message rather than attempted.
			assertTrue(e.getMessage(), e.getMessage().contains("暂不支持的通讯协议"));
		}
	}
}
