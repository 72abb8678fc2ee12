/*
 * Sends form-encoded parameters by HTTPS POST and returns a reader over the response body. The
 * URL, parameters and socket factory come from constructors or setters and are used only when
 * getReader runs, which calls buildQuery to write the body.
 */
package com.melvitix.payment.client.util;

import javax.net.ssl.HttpsURLConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class HttpsPoster {
    private URL url;

    private Properties params;

    private SSLSocketFactory sslSocketFactory; //如果是采用SSL网络传输方式，需要提供此驱动

    /**
     * Leaves url null, so setUrl must be called before getReader.
     */
    public HttpsPoster() {
    }

    public HttpsPoster(String strUrl) throws MalformedURLException {
        url = new URL(strUrl);
    }

    public HttpsPoster(URL url) {
        this.url = url;
    }

    public HttpsPoster(String strUrl, Properties params) throws MalformedURLException {
        url = new URL(strUrl);
        setParams(params);
    }

    public HttpsPoster(URL Url, Properties params) {
        setUrl(Url);
        setParams(params);
    }

    public Properties getParams() {
        return params;
    }

    public BufferedReader getReader() throws IOException {
        // Each call opens a new connection and sends the request again; closing the returned
        // reader is left to the caller.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(sslSocketFactory);

        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        conn.setDoOutput(true);
        conn.setDoInput(true);

        PrintWriter out = new PrintWriter(conn.getOutputStream());
        out.print(buildQuery());
        // Closing the writer flushes the body before getInputStream reads the response, which
        // throws IOException on an error status.
        out.close();

        return new BufferedReader(new InputStreamReader(conn.getInputStream()));
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public URL getUrl() {
        return url;
    }

    public void setParams(Properties params) {
        this.params = params;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    private String buildQuery() {
        StringBuffer send = new StringBuffer();

        // A null parameter set is replaced by an empty Properties kept in the field, which gives
        // an empty body.
        if (params == null)
            params = new Properties();

        Enumeration keys = params.keys();

        int i = 0;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) params.get(key);

            // Pair order follows the Hashtable and is not fixed, and '&' goes only between pairs,
            // so {a="x y", b="1"} gives "a=x+y&b=1" or "b=1&a=x+y".
            if (i > 0)
                send.append('&');

            send.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(value));

            i++;
        }

        return send.toString();
    }
}
