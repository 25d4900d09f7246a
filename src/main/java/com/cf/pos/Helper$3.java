package com.cf.pos;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls methodName, leaves the reply in Helper.soapResponse, and then notifies responseHandler.
 */
class Helper$3 implements Runnable
{
	final String val$methodName;
	final HashMap<?, ?> val$hm;
	
	Helper$3(final String val$methodName, final HashMap val$hm) {
		this.val$methodName = val$methodName;
		this.val$hm = val$hm;
	}
	
	@Override
	public void run() {
		final String s = "http://tempuri.org/" + this.val$methodName;
		final SoapObject soapObject = new SoapObject("http://tempuri.org/", this.val$methodName);
		for (final Map.Entry<?, ?> entry : this.val$hm.entrySet()) {
			soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
		}
		final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
		soapSerializationEnvelope.dotNet = true;
		soapSerializationEnvelope.setOutputSoapObject(soapObject);
		final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
		try {
			httpTransportSE.call(s, soapSerializationEnvelope);
			// On failure this is not assigned, so soapResponse keeps the previous call's reply.
			Helper.soapResponse = String.valueOf(((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString());
		}
		catch (Exception ex) {
			Log.d("CFSOAP ERROR", "Network error. " + ex.getMessage());
		}
		// Message 0 is sent whether or not the call succeeded, so the receiver cannot tell failure
		// from the reply alone.
		Helper.responseHandler.sendEmptyMessage(0);
	}
}
