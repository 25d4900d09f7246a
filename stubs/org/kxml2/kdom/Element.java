/*
 * Stand-in for org.kxml2.kdom.Element of the kXML 2 library (not served by any registry), written for this app.
 * The app only makes an empty array of it for SoapEnvelope.headerOut (RegisterActivity), so the class is just the type.
 */
package org.kxml2.kdom;

public class Element {
}
