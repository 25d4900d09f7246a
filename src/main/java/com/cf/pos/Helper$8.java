package com.cf.pos;

import android.util.Log;
import android.widget.ArrayAdapter;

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
 * Loads id/code/name rows into items for an adapter, either from the service or from local SQL
 * when offline.
 */
class Helper$8 implements Runnable
{
	final String val$methodName;
	final HashMap<?, ?> val$hm;
	final ArrayList val$items;
	final ArrayAdapter val$adp;
	
	Helper$8(final String val$methodName, final HashMap val$hm, final ArrayList val$items, final ArrayAdapter val$adp) {
		this.val$methodName = val$methodName;
		this.val$hm = val$hm;
		this.val$items = val$items;
		this.val$adp = val$adp;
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
			JSONArray jsonArray = new JSONArray();
			if (!Helper.offlineMode) {
				httpTransportSE.call(s, soapSerializationEnvelope);
				Helper.lastResponse = String.valueOf(((SoapPrimitive)soapSerializationEnvelope.getResponse()).toString());
				jsonArray = new JSONArray("[" + Helper.lastResponse + "]");
			}
			else {
				// Offline: run the given SQL locally instead of calling the service
				jsonArray = Helper.queryLocalDb(this.val$methodName, this.val$hm.get("sql").toString(), null);
			}
			try {
				String string;
				// True only when offline: the local query result is already the row list.
				if (!(!Helper.offlineMode)) {
					string = jsonArray.toString();
				}
				else {
					// Online, the reply's first object holds the row array as JSON text under
					// "jsondata".
					string = jsonArray.getJSONObject(0).getString("jsondata");
				}
				try {
					final JSONArray jsonArray2 = new JSONArray(string);
					// Cleared before refilling. A bad row stops the loop with a partial list, no
					// placeholder and no adapter refresh.
					this.val$items.clear();
					for (int i = 0; i < jsonArray2.length(); ++i) {
						final String string2 = jsonArray2.getJSONObject(i).getString("id");
						final String string3 = jsonArray2.getJSONObject(i).getString("code");
						final String string4 = jsonArray2.getJSONObject(i).getString("name");
						this.val$items.add(new Helper.GenericData(string2, string3, string4));
					}
					// The placeholder always sits at position 0, so real rows start at 1. An empty
					// result leaves only the placeholder.
					this.val$items.add(0, new Helper.GenericData("-1", "...", "..."));
					this.val$adp.notifyDataSetChanged();
				}
				catch (JSONException ex) {
					Log.d("CFSOAP JSON ERROR", "Generic Data");
				}
			}
			catch (JSONException ex2) {
				Log.d("CFSOAP JSON ERROR", "Generic Data");
			}
			Log.d("POS CatID ", Helper.lastResponse);
		}
		catch (Exception ex3) {
			Log.d("CFSOAP ERROR", "Network error.");
		}
	}
}
