package com.cf.pos;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Same auto-number request as Helper$18, but as its own AsyncTask that returns the number.
 */
class Helper$22 extends AsyncTask<String, Void, String>
{
	final HashMap<?, ?> val$hm;
	final ArrayList val$vRet;
	String ret;
	
	Helper$22(final HashMap val$hm, final ArrayList val$vRet) {
		this.val$hm = val$hm;
		this.val$vRet = val$vRet;
		// Starting from "" means a failed call or a bad reply returns an empty string, not null.
		this.ret = "";
	}
	
	@Override
	protected String doInBackground(final String... array) {
		final String s = "http://tempuri.org/" + "getautonumber";
		final SoapObject soapObject = new SoapObject("http://tempuri.org/", "getautonumber");
		for (final Map.Entry<?, ?> entry : this.val$hm.entrySet()) {
			soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
		}
		final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
		soapSerializationEnvelope.dotNet = true;
		soapSerializationEnvelope.setOutputSoapObject(soapObject);
		final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
		try {
			httpTransportSE.call(s, soapSerializationEnvelope);
			// This local shadows the field, so the field changes only when JSON parsing succeeds.
			final String ret = String.valueOf(((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString());
			try {
				// The reply is one JSON object. Wrapping it in brackets lets JSONArray parse it,
				// so {success:"7"} yields "7".
				this.ret = new JSONArray("[" + ret + "]").getJSONObject(0).getString("success");
			}
			catch (JSONException ex2) {
				Log.d("CFSOAP JSON ERROR", "Generic Data");
			}
		}
		catch (Exception ex) {
			Log.d("CFSOAP ERROR", "Network error.");
		}
		return this.ret;
	}
	
	@Override
	protected void onPostExecute(final String s) {
		// Runs on the main thread after doInBackground. s is the number or "".
		super.onPostExecute(s);
		this.val$vRet.get(0);
	}
	
	@Override
	protected void onPreExecute() {
	}
}
