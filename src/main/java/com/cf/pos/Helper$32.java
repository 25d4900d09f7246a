package com.cf.pos;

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
 * Fetches rows either from the service or, offline, from the local database using the map's "sql"
 * entry.
 */
class Helper$32 implements Runnable
{
	final String val$methodName;
	final HashMap<?, ?> val$hm;
	
	Helper$32(final String val$methodName, final HashMap val$hm) {
		this.val$methodName = val$methodName;
		this.val$hm = val$hm;
	}
	
	@Override
	public void run() {
		try {
			JSONArray jsonArray = new JSONArray();
			if (!Helper.offlineMode) {
				final String s = "http://tempuri.org/" + this.val$methodName;
				final SoapObject soapObject = new SoapObject("http://tempuri.org/", this.val$methodName);
				for (final Map.Entry<?, ?> entry : this.val$hm.entrySet()) {
					soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
				}
				final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(110);
				soapSerializationEnvelope.dotNet = true;
				soapSerializationEnvelope.setOutputSoapObject(soapObject);
				new HttpTransportSE(Helper.getServiceUrl()).call(s, soapSerializationEnvelope);
				Helper.lastResponse = String.valueOf(((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString());
				jsonArray = new JSONArray("[" + Helper.lastResponse + "]");
			}
			else {
				// Offline: run the given SQL locally instead of calling the service
				jsonArray = Helper.queryLocalDb(this.val$methodName, this.val$hm.get("sql").toString(), null);
			}
			try {
				String string;
				// This branch is taken when offline: the local result is already the row array.
				if (!(!Helper.offlineMode)) {
					string = jsonArray.toString();
				}
				else {
					// Online, the reply's first object carries the row array as text in
					// "jsondata".
					string = jsonArray.getJSONObject(0).getString("jsondata");
				}
				try {
					new JSONArray(string);
				}
				catch (JSONException ex3) {
					Log.d("CFSOAP JSON ERROR", "Generic Data");
				}
			}
			catch (JSONException ex2) {
				Log.d("CFSOAP JSON ERROR", "Generic Data");
			}
			// Offline runs never update lastResponse, so this logs the previous online reply.
			Log.d("POS CatID ", Helper.lastResponse);
		}
		catch (Exception ex) {
			Log.d("CFSOAP ERROR", "Network error.");
		}
	}
}
