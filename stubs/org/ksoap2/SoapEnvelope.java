/*
 * Stand-in for the ksoap2 library's SoapEnvelope (org.ksoap2 is not served by any registry), written for this app:
 * a SOAP 1.1 envelope with optional header elements (headerOut) and a body written by the subclass.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    /** SOAP 1.1, the only version the app uses. */
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** Header elements written into soap:Header (none when null or empty). */
    public Element[] headerOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request envelope as XML text (used by the transport). */
    public String writeEnvelope() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
          .append("\" xmlns:xsd=\"").append(XSD).append("\">");
        if (headerOut != null && headerOut.length > 0) {
            sb.append("<soap:Header>");
            for (Element e : headerOut) sb.append(e);
            sb.append("</soap:Header>");
        }
        sb.append("<soap:Body>");
        writeBody(sb);
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    protected abstract void writeBody(StringBuilder sb);

    /** XML text escaping. */
    protected static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads a reply envelope (used by the transport); an unreadable reply is an XmlPullParserException. */
    public abstract void readEnvelope(InputStream in) throws IOException, XmlPullParserException;
}
