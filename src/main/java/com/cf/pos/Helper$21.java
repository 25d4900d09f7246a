package com.cf.pos;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Gets the next auto number, from the service or computed locally when offline, and stores it in
 * ed[0].
 */
class Helper$21 implements Runnable
{
	final HashMap<?, ?> val$hm;
	final String val$prefix;
	final String val$tname;
	final String val$cname;
	final String val$corder;
	final String[] val$ed;
	
	Helper$21(final HashMap val$hm, final String val$prefix, final String val$tname, final String val$cname, final String val$corder, final String[] val$ed) {
		this.val$hm = val$hm;
		this.val$prefix = val$prefix;
		this.val$tname = val$tname;
		this.val$cname = val$cname;
		this.val$corder = val$corder;
		this.val$ed = val$ed;
	}
	
	@Override
	public void run() {
		// AsyncTask must be created and executed on the main thread, so run() has to be called
		// there.
		new AsyncTask<String, Void, String>() {
			String ret;
			
			@Override
			protected String doInBackground(final String... array) {
				final String s = "http://tempuri.org/" + "getautonumberex";
				final SoapObject soapObject = new SoapObject("http://tempuri.org/", "getautonumberex");
				for (final Map.Entry<?, ?> entry : Helper$21.this.val$hm.entrySet()) {
					soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
				}
				final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
				soapSerializationEnvelope.dotNet = true;
				soapSerializationEnvelope.setOutputSoapObject(soapObject);
				final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
				try {
					String ret;
					if (!Helper.offlineMode) {
						httpTransportSE.call(s, soapSerializationEnvelope);
						ret = String.valueOf(((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString());
					}
					else {
						// Offline: compute the number locally and wrap it like the service reply
						final Helper$21 outer = Helper$21.this;
						// prefix, tname, cname and corder are used only here; online, the map
						// alone is sent.
						this.ret = Helper.localAutoNumber(outer.val$prefix, outer.val$tname, outer.val$cname, outer.val$corder);
						// Wrapping the local value as {success:...} lets the online and offline
						// results share the parsing below. org.json accepts the unquoted key.
						ret = "{success:" + this.ret + "}";
					}
					this.ret = ret;
					try {
						// {success:"A12"} becomes [{success:"A12"}], and "A12" is returned. If
						// parsing fails, ret keeps the unparsed text.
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
			protected void onPostExecute(final String s) {
				// ed is a one-element array used as the result slot. It is filled only after the
				// background work finishes.
				Helper$21.this.val$ed[0] = s;
			}
			
			@Override
			protected void onPreExecute() {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}
}
