/*
 * Stand-in for the ksoap2 library's SoapPrimitive (org.ksoap2 is not served by any registry), written for this app:
 * a simple value of a reply; toString() gives its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
