/*
 * Stand-in for the ksoap2 library's SoapSerializationEnvelope (org.ksoap2 is not served by any registry), written
 * for this app: writes the SoapObject call into a SOAP 1.1 envelope's Body, .NET style (the method element carries
 * the default namespace and its parameters inherit it; the app always sets dotNet), and reads the reply's result
 * (the first child of the response element in the Body, e.g. <cf_authResult>) as a SoapPrimitive, or a Fault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject bodyOut;
    private Object response;
    private IOException fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The reply's result; throws "faultcode: faultstring" when the server answered with a Fault. */
    public Object getResponse() throws IOException {
        if (fault != null) throw fault;
        return response;
    }

    /** The whole request envelope as XML text (used by the transport). */
    public String writeEnvelope() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"")
          .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        sb.append("<soap:Body><").append(bodyOut.name).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.names.size(); i++) {
            String name = bodyOut.names.get(i);
            Object value = bodyOut.values.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else if (value instanceof byte[]) {
                sb.append('<').append(name).append(" xsi:type=\"xsd:base64Binary\">")
                  .append(Base64.getEncoder().encodeToString((byte[]) value)).append("</").append(name).append('>');
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString()))
                  .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(bodyOut.name).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** XML text escaping. */
    private static String escape(String s) {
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
    public void readEnvelope(InputStream in) throws IOException, XmlPullParserException {
        response = null;
        fault = null;
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlPullParserException("Bad SOAP reply: " + e.getMessage());
        }
        Node body = firstChild(doc.getDocumentElement(), "Body");
        if (body == null) throw new XmlPullParserException("Bad SOAP reply: no Body");
        Node reply = firstChild(body, null);
        if (reply == null) return;
        if ("Fault".equals(reply.getLocalName())) {
            Node code = firstChild(reply, "faultcode"), text = firstChild(reply, "faultstring");
            fault = new IOException((code == null ? "" : code.getTextContent()) + ": " + (text == null ? "" : text.getTextContent()));
            return;
        }
        Node result = firstChild(reply, null);
        if (result != null) response = new SoapPrimitive(result.getTextContent());
    }

    private static Node firstChild(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) return n;
        return null;
    }
}
