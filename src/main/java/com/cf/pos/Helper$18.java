package com.cf.pos;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Asks the service for the next auto number and shows it in the given EditText.
 */
class Helper$18 implements Runnable
{
	final HashMap<?, ?> val$hm;
	final EditText val$et;
	
	Helper$18(final HashMap val$hm, final EditText val$et) {
		this.val$hm = val$hm;
		this.val$et = val$et;
	}
	
	@Override
	public void run() {
		// AsyncTask must be created and executed on the main thread, so run() has to be called
		// there.
		new AsyncTask<String, Void, String>() {
			String ret;
			
			@Override
			protected String doInBackground(final String... array) {
				final String s = "http://tempuri.org/" + "getautonumber";
				final SoapObject soapObject = new SoapObject("http://tempuri.org/", "getautonumber");
				for (final Map.Entry<?, ?> entry : Helper$18.this.val$hm.entrySet()) {
					soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
				}
				final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
				soapSerializationEnvelope.dotNet = true;
				soapSerializationEnvelope.setOutputSoapObject(soapObject);
				final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
				try {
					httpTransportSE.call(s, soapSerializationEnvelope);
					// ret stays null if the call fails before this line, and null is then shown.
					this.ret = String.valueOf(((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString());
					try {
						// The reply is one JSON object. Wrapping it in brackets lets JSONArray
						// parse it, so {success:"A12"} yields "A12". If parsing fails, ret keeps
						// the raw reply.
						this.ret = new JSONArray("[" + this.ret + "]").getJSONObject(0).getString("success");
					}
					catch (JSONException ex2) {
						Log.d("CFSOAP JSON ERROR", "Generic Data");
					}
					Log.d("POS Store ", this.ret);
				}
				catch (Exception ex) {
					Log.d("CFSOAP ERROR", "Network error.");
				}
				return this.ret;
			}
			
			@Override
			protected void onPostExecute(final String text) {
				// Runs on the main thread, where views may be updated.
				Helper$18.this.val$et.setText(text);
			}
			
			@Override
			protected void onPreExecute() {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}
}
