/*
 * Stand-in for the ksoap2 library's SOAP fault (org.ksoap2 is not served by any registry), written for this app:
 * thrown by SoapSerializationEnvelope.getResponse() when the server answered with a SOAP 1.1 Fault.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
