package com.cf.pos;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls the SOAP method named by methodName, sending each map entry as a string parameter.
 */
class Helper$12 implements Runnable
{
	Helper this$0;
	final String val$methodName;
	final HashMap<?, ?> val$hm;
	
	Helper$12(final Helper this$0, final String val$methodName, final HashMap val$hm) {
		this.val$methodName = val$methodName;
		this.val$hm = val$hm;
	}
	
	@Override
	public void run() {
		final String s = "http://tempuri.org/" + this.val$methodName;
		final SoapObject soapObject = new SoapObject("http://tempuri.org/", this.val$methodName);
		// Every key and value goes through toString(), so a null in the map throws before any
		// request is sent.
		for (final Map.Entry<?, ?> entry : this.val$hm.entrySet()) {
			soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
		}
		final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
		// The .NET flag makes ksoap2 encode parameters the way ASMX services read them.
		soapSerializationEnvelope.dotNet = true;
		soapSerializationEnvelope.setOutputSoapObject(soapObject);
		final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
		try {
			httpTransportSE.call(s, soapSerializationEnvelope);
			((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString();
			throw null;
		}
		catch (Exception ex) {
			Log.d("CFSOAP ERROR", "Network error.");
			throw null;
		}
	}
}
