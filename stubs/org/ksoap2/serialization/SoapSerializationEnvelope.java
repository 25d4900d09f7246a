/*
 * Stand-in for the ksoap2 library's SoapSerializationEnvelope (org.ksoap2 is not served by any registry), written
 * for this app: writes the SoapObject call into the SOAP 1.1 Body and reads the reply's result (the first child of
 * the response element in the Body, e.g. <cf_authResult>) as a SoapPrimitive, or a Fault as a SoapFault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the method element carries the default namespace and its parameters inherit it. */
    public boolean dotNet;
    private SoapObject bodyOut;
    private Object response;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The reply's result; throws the SoapFault when the server answered with a Fault. */
    public Object getResponse() throws SoapFault {
        if (fault != null) throw fault;
        return response;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        if (bodyOut == null) return;
        String ns = escape(bodyOut.namespace == null ? "" : bodyOut.namespace);
        if (dotNet) sb.append('<').append(bodyOut.name).append(" xmlns=\"").append(ns).append("\">");
        else sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(ns).append("\">");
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
        sb.append(dotNet ? "</" : "</n0:").append(bodyOut.name).append('>');
    }

    @Override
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
        if ("Fault".equals(localName(reply))) {
            Node code = firstChild(reply, "faultcode"), text = firstChild(reply, "faultstring");
            fault = new SoapFault(code == null ? "" : code.getTextContent(), text == null ? "" : text.getTextContent());
            return;
        }
        Node result = firstChild(reply, null);
        if (result != null) response = new SoapPrimitive(result.getTextContent());
    }

    private static Node firstChild(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(localName(n)))) return n;
        return null;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
