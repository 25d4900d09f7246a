/*
 * Stand-in for the ksoap2 library's HttpTransportSE (org.ksoap2 is not served by any registry), written for this
 * app: POSTs the SOAP 1.1 envelope to the service URL with HttpURLConnection and hands the reply to the envelope.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private static final int TIMEOUT = 20000;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the envelope. HTTP and connection errors are IOExceptions, an unreadable reply an
     * XmlPullParserException; a SOAP Fault is kept for getResponse().
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.writeEnvelope().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            int status = con.getResponseCode();
            // SOAP 1.1 sends a Fault with status 500; any other failure is an HTTP error.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
                throw new IOException("HTTP request failed, HTTP status: " + status);
            InputStream in = status == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
            if (in == null) throw new IOException("HTTP request failed, HTTP status: " + status);
            try (InputStream body = in) {
                envelope.readEnvelope(body);
            } catch (XmlPullParserException e) {
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP request failed, HTTP status: " + status, e);
                throw e;
            }
        } finally {
            con.disconnect();
        }
    }
}
