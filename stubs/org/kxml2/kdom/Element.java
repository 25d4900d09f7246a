/*
 * Stand-in for org.kxml2.kdom.Element of the kXML 2 library (not served by any registry), written for this app.
 * The app only makes arrays of it for SoapEnvelope.headerOut (RegisterActivity); an element is a name in a
 * namespace with an optional text, and toString() gives its XML, which the envelope writes into its Header.
 */
package org.kxml2.kdom;

public class Element {
    private final String namespace;
    private final String name;
    private final String text;

    public Element(String namespace, String name, String text) {
        this.namespace = namespace;
        this.name = name;
        this.text = text;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        if (namespace != null && namespace.length() > 0) sb.append(" xmlns=\"").append(escape(namespace)).append('"');
        if (text == null) return sb.append("/>").toString();
        return sb.append('>').append(escape(text)).append("</").append(name).append('>').toString();
    }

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
}
