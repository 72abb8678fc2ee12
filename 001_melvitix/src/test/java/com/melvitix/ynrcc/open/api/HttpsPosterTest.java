/*
 * Starts a loopback HTTPS server that presents the key from paygate.jks and replies with the
 * request method followed by the body. It then checks that HttpsPoster sends its Properties as a
 * form-encoded POST. Port 0 lets the system choose a free port, which is read back from the server
 * address to build the URL. The server is stopped in finally even when the assertion fails.
 */
package com.melvitix.ynrcc.open.api;

import static org.junit.Assert.assertEquals;

import cn.hutool.core.io.IoUtil;

import com.melvitix.payment.client.key.KeyManager;
import com.melvitix.payment.client.util.HttpsPoster;
import com.melvitix.payment.client.util.Util;
import com.melvitix.ynrcc.example.OpenApiExample;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class HttpsPosterTest {

    @Test
    public void postsFormEncodedParamsOverHttps() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(Util.getKeyStore("JKS", OpenApiExample.STUBS + "/paygate.jks", "123456"), "123456".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // The reply is the method, a space and the raw body read as UTF-8, so the expected
            // line shows the encoding exactly as it was sent.
            byte[] body = (exchange.getRequestMethod() + " " + IoUtil.readUtf8(exchange.getRequestBody()))
                    .getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Properties params = new Properties();
            // The space and the ampersand test both escapes: the space becomes + and & becomes
            // %26, which gives orderId=a+b%26c.
            params.setProperty("orderId", "a b&c");
            // The host is written as localhost so that it matches the name in the server
            // certificate.
            HttpsPoster poster = new HttpsPoster("https://localhost:" + server.getAddress().getPort() + "/", params);
            // the gateway's certificate (CN=localhost) is trusted through the merchant keystore
            poster.setSslSocketFactory(KeyManager.getSSLSocketFactory(true, "TLS"));
            BufferedReader reader = poster.getReader();
            assertEquals("POST orderId=a+b%26c", reader.readLine());
            reader.close();
        } finally {
            server.stop(0);
        }
    }
}
