/*
 * Stand-in for the ksoap2 library's SoapEnvelope (org.ksoap2 is not served by any registry), written for this app:
 * the version constant and the header field the app sets; SoapSerializationEnvelope writes and reads the envelope.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {
    /** SOAP 1.1, the only version the app uses. */
    public static final int VER11 = 110;

    /** Header elements; the app only ever sets an empty array, so no soap:Header is written. */
    public Element[] headerOut;

    public SoapEnvelope(int version) {
    }
}
