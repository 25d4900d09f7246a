/*
 * Runs the app's settings screen. On creation it loads the preference XML, pulls configuration
 * through Helper, and fills the server URL, version and store summaries. It then sets which
 * dependent preferences are enabled from their toggles, writes a summary for each field from its
 * stored value or a prompt, and removes preferences a non-administrator may not change. While the
 * activity is resumed, every shared-preference change sets Helper.settingsChanged, syncs enabled
 * states and summaries again, and calls Helper.refreshSettings. Choosing a Bluetooth printer asks
 * the system to turn Bluetooth on if it is off, then lists bonded devices, and commits the picked
 * name, which fires the change listener again.
 */
package com.cf.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own change listener, so the same instance registers in onResume and unregisters in
 * onPause.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set in onCreate once the XML is loaded; it is cast to EditTextPreference so its edit box and
	 * text can be reached.
	 */
	EditTextPreference serverurl;
	private String pass = "";
	/**
	 * Holds this activity, used by OpenBT for the shared preferences, the toast and the dialog
	 * builder.
	 */
	Context ctx;
	/**
	 * Runs once for each changed key. The printer, commission and printer-name branches act only
	 * on their own key. The email enabled block and every summary below are recomputed on each
	 * call, whatever the key.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, String key) {
		// Set for every key, including keys whose summary does not change, so Helper sees any edit
		// made on this screen.
		Helper.settingsChanged=true;

		// The printer picker is usable only while the "allowprint" toggle is on; a missing stored
		// value counts as off.
		if(key.equals("allowprint"))
		{
			if(prefs.getBoolean("allowprint", false)==true) {
				Preference pref = getPreferenceScreen().findPreference("bluetoothprinter");
				if(pref!=null) {
				pref.setEnabled(true);
				}
			} else {
				Preference pref = getPreferenceScreen().findPreference("bluetoothprinter");
				if(pref!=null) {
				pref.setEnabled(false);
				}
			}
		}

		// Same pattern for employee commission: "empcom" follows the "allowempcom" toggle, which
		// defaults to off.
		if(key.equals("allowempcom"))
		{
			if(prefs.getBoolean("allowempcom", false)==true) {
				Preference pref = getPreferenceScreen().findPreference("empcom");
				if(pref!=null) {
				pref.setEnabled(true);
				}
			} else {
				Preference pref = getPreferenceScreen().findPreference("empcom");
				if(pref!=null) {
				pref.setEnabled(false);
				}
			}
		}

		// The newly stored name (the summary is only refreshed further down).
		if(key.equals("bluetoothprinter"))
		{

			Preference pref = getPreferenceScreen().findPreference("bluetoothprinter");
			if(pref!=null) {
			// Passes the stored name to Helper, or an empty string when the key has no value; this
			// branch also runs when OpenBT commits a pick.
			Helper.setPrinterName(prefs.getString("bluetoothprinter", ""));
			}
		}

	  // Runs on every change, not just when "allowemail" flips. The five SMTP fields always match
	  // the toggle after any edit, and each lookup is null-checked so a removed preference is
	  // skipped.
	  if(prefs.getBoolean("allowemail", false)==true) {
		  if (getPreferenceScreen().findPreference("emailsmtp")!=null) {
			  getPreferenceScreen().findPreference("emailsmtp").setEnabled(true);
		  }
		  if(getPreferenceScreen().findPreference("emailsmtpport")!=null) {
			  getPreferenceScreen().findPreference("emailsmtpport").setEnabled(true);
		  }
		  if (getPreferenceScreen().findPreference("emailusername")!=null) {
			  getPreferenceScreen().findPreference("emailusername").setEnabled(true);
		  }
		  if (getPreferenceScreen().findPreference("emailpass") !=null){
			  getPreferenceScreen().findPreference("emailpass").setEnabled(true);
		  }
		  if (getPreferenceScreen().findPreference("emailfrom")!=null){
			  getPreferenceScreen().findPreference("emailfrom").setEnabled(true);
		  }
	  } else {
		  if (getPreferenceScreen().findPreference("emailsmtp")!=null) {
			  getPreferenceScreen().findPreference("emailsmtp").setEnabled(false);
		  }
		  if(getPreferenceScreen().findPreference("emailsmtpport")!=null) {
			  getPreferenceScreen().findPreference("emailsmtpport").setEnabled(false);
		  }
		  if (getPreferenceScreen().findPreference("emailusername")!=null) {
			  getPreferenceScreen().findPreference("emailusername").setEnabled(false);
		  }
		  if (getPreferenceScreen().findPreference("emailpass") !=null){
			  getPreferenceScreen().findPreference("emailpass").setEnabled(false);
		  }
		  if (getPreferenceScreen().findPreference("emailfrom")!=null){
			  getPreferenceScreen().findPreference("emailfrom").setEnabled(false);
		  }
	  }

		// Summary rule used from here down: show the stored value if it is non-empty, otherwise a
		// prompt. For example, serverurl "" gives "Please provide pos server url.", while "abc"
		// gives "abc".
		Preference pref = getPreferenceScreen().findPreference("serverurl");
		if (pref!=null) {
			pref.setSummary((!prefs.getString("serverurl", "").equals("")) ? prefs.getString("serverurl", "") : "Please provide pos server url.");
		}
		Preference pref0 = getPreferenceScreen().findPreference("emailsmtp");
		if (pref0!=null) {
			pref0.setSummary((!prefs.getString("emailsmtp", "").equals("")) ? prefs.getString("emailsmtp", "") : "Please provide SMTP server address. \ne.g. smtp.servername.com");
		}
		Preference pref0a = getPreferenceScreen().findPreference("emailsmtpport");
		if (pref0a!=null) {
			pref0a.setSummary((!prefs.getString("emailsmtpport", "").equals("")) ? prefs.getString("emailsmtpport", "") : "Please provide SMTP port number. e.g. 587");
		}
		Preference pref0b = getPreferenceScreen().findPreference("emailusername");
		if (pref0b!=null) {
			pref0b.setSummary((!prefs.getString("emailusername", "").equals("")) ? prefs.getString("emailusername", "") : "Please provide SMTP server user name. \ne.g. you@emailserver.com");
		}
		Preference pref0c = getPreferenceScreen().findPreference("emailfrom");
		if (pref0c!=null) {
			pref0c.setSummary((!prefs.getString("emailfrom", "").equals("")) ? prefs.getString("emailfrom", "") : "Please provide from email address. \n e.g. you@emailserver.com");
		}
		Preference pref0d = getPreferenceScreen().findPreference("emailpass");
		if (pref0d!=null) {
			pref0d.setSummary((!prefs.getString("emailpass", "").equals("")) ? prefs.getString("emailpass", "") : "Please provide SMTP user password.");
		}
		Preference pref0e = getPreferenceScreen().findPreference("bluetoothprinter");
		if (pref0e!=null) {
			pref0e.setSummary((!prefs.getString("bluetoothprinter", "").equals("")) ? prefs.getString("bluetoothprinter", "") : "Please provide bluetooth printer.");
		}
		Preference pref1 = getPreferenceScreen().findPreference("salesorderprefix");
		if (pref1!=null) {
			pref1.setSummary((!prefs.getString("salesorderprefix", "").equals("")) ? prefs.getString("salesorderprefix", "") : "Please provide sale invoice prefix e.g. SLS");
		}
		Preference pref12 = getPreferenceScreen().findPreference("tokenpadding");
		if (pref12!=null) {
			pref12.setSummary((!prefs.getString("tokenpadding", "").equals("")) ? prefs.getString("tokenpadding", "") : "Please provide token padding e.g. 0000");
		}
		Preference pref12a = getPreferenceScreen().findPreference("autosync");
		if (pref12a!=null)
		{
			// The default "15" means an absent key shows "15"; the prompt appears only when an
			// empty string was actually stored.
			pref12a.setSummary((!prefs.getString("autosync", "15").equals("")) ? prefs.getString("autosync", "15") : "Please provide a number in minutes, minimum 5");
		}
		Preference pref11 = getPreferenceScreen().findPreference("salereceiptprefix");
		if (pref11!=null) {
			pref11.setSummary((!prefs.getString("salereceiptprefix", "").equals("")) ? prefs.getString("salereceiptprefix", "") : "Please provide sale invoice prefix e.g. SLS");
		}
		Preference pref12b = getPreferenceScreen().findPreference("salereturnprefix");
		if (pref12b!=null) {
			pref12b.setSummary((!prefs.getString("salereturnprefix", "").equals("")) ? prefs.getString("salereturnprefix", "") : "Please provide sale return prefix e.g. SLR");
		}
		Preference pref13 = getPreferenceScreen().findPreference("voucherprefix");
		if (pref13!=null) {
			pref13.setSummary((!prefs.getString("voucherprefix", "").equals("")) ? prefs.getString("voucherprefix", "") : "Please provide receiving voucher prefix e.g. PRV");
		}
		Preference pref13a = getPreferenceScreen().findPreference("payprefix");
		if (pref13a!=null) {
			pref13a.setSummary((!prefs.getString("payprefix", "").equals("")) ? prefs.getString("payprefix", "") : "Please provide customer payment receive prefix e.g. PMT");
		}
		Preference pref13b = getPreferenceScreen().findPreference("trprefix");
		if (pref13b!=null) {
			pref13b.setSummary((!prefs.getString("trprefix", "").equals("")) ? prefs.getString("trprefix", "") : "Please provide transfer slip prefix e.g. TRS");
		}
		Preference pref13c = getPreferenceScreen().findPreference("dmprefix");
		if (pref13c!=null) {
			pref13c.setSummary((!prefs.getString("dmprefix", "").equals("")) ? prefs.getString("dmprefix", "") : "Please provide damage lost prefix e.g. DMG");
		}
		Preference pref14 = getPreferenceScreen().findPreference("poprefix");
		if (pref14!=null) {
			pref14.setSummary((!prefs.getString("poprefix", "").equals("")) ? prefs.getString("poprefix", "") : "Please provide purchase order prefix e.g. PO");
		}
		Preference pref15 = getPreferenceScreen().findPreference("cusprefix");
		if (pref15!=null) {
			pref15.setSummary((!prefs.getString("cusprefix", "").equals("")) ? prefs.getString("cusprefix", "") : "Please provide customer prefix e.g. CS");
		}
		Preference pref15aa = getPreferenceScreen().findPreference("empprefix");
		if (pref15aa!=null) {
			pref15aa.setSummary((!prefs.getString("empprefix", "").equals("")) ? prefs.getString("empprefix", "") : "Please provide employee prefix e.g. EM");
		}
		Preference pref16 = getPreferenceScreen().findPreference("venprefix");
		if (pref16!=null) {
			// toString on a String returns the same value, so this branch behaves like the others.
			pref16.setSummary((!prefs.getString("venprefix", "").equals("")) ? prefs.getString("venprefix", "").toString() : "Please provide vendor prefix e.g. VN");
		}
		
		Preference pref19 = getPreferenceScreen().findPreference("BarcodeCompanyName");
		if (pref19!=null) {
			pref19.setSummary((!prefs.getString("BarcodeCompanyName", "").equals("")) ? prefs.getString("BarcodeCompanyName", "") : "Please provide barcode company name e.g. CODE FINIX POS");
		}
		
		Preference pref20 = getPreferenceScreen().findPreference("PriceCurrencyPrefix");
		if (pref20!=null) {
			pref20.setSummary((!prefs.getString("PriceCurrencyPrefix", "").equals("")) ? prefs.getString("PriceCurrencyPrefix", "") : "Please provide barcode price currency prefix e.g. €");
		}
		
		Preference pref21 = getPreferenceScreen().findPreference("PriceCurrency");
		if (pref21!=null) {
			pref21.setSummary((!prefs.getString("PriceCurrency", "").equals("")) ? prefs.getString("PriceCurrency", "") : "Please provide barcode price currency suffix e.g. Only");
		}

		Preference pref22 = getPreferenceScreen().findPreference("vattaxamt");
		if (pref22!=null) {
			// Here the test is length()>0 with default "0.00": an absent key shows "0.00", and
			// only a stored "" shows the prompt.
			pref22.setSummary((prefs.getString("vattaxamt", "0.00").length()>0) ? prefs.getString("vattaxamt", "0.00") : "Please provide sales Vat/Tax amount.");
		}
		
		Preference pref23 = getPreferenceScreen().findPreference("empcom");
		if (pref23!=null) {
			pref23.setSummary((prefs.getString("empcom", "0.00").length()>0) ? prefs.getString("empcom", "0.00") : "Please provide employee commission.");
		}

		// Called after the enabled states and summaries are set, so Helper picks up the values
		// just written.
		Helper.refreshSettings(this);
		
		
	}


	
	

	/**
	 * Builds the screen once. The preference XML must be loaded before any findPreference call,
	 * because the lookups below dereference their results without null checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Helper setup runs before preferences are read, and loadConfig runs before the Helper
		// fields used for the server URL, version and store info.
		Helper.setupActivity(this);
		SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
		ctx = this;
		Helper.loadConfig(ctx);
		serverurl = (EditTextPreference)findPreference("serverurl");
		// When the URL is editable, its edit box is shown and preloaded with Helper.serverUrl, or
		// the fixed host if that is empty; otherwise the fixed host is always written. setText
		// persists the value, and because the listener is only registered in onResume, this write
		// does not trigger onSharedPreferenceChanged.
		if (Helper.serverUrlEditable) {
			serverurl.getEditText().setVisibility(View.VISIBLE);
			serverurl.setText((!Helper.serverUrl.equals("")) ? Helper.serverUrl : "www.codefinix.com" );
		} else {
			serverurl.setText("www.codefinix.com");
		}
		

		Helper.refreshSettings(this);
		Preference version = (Preference)findPreference("version");
		// Appends the days-left count to the summary already given in the XML, e.g. "1.0" becomes
		// "1.0  (30 days left)".
		version.setSummary(version.getSummary()+ "  ("+Helper.daysLeft+" days left)");
		// Both DEMO and FREE editions get the FREE title; any other edition string gets the plain
		// title.
		version.setTitle((Helper.edition.equals("DEMO") || Helper.edition.equals("FREE")) ?"Code Finix POS FREE" : "Code Finix POS");
		Preference storeinfo = (Preference)findPreference("storeinfo");

		// Three store fields share one line, then contact and the Retail/Restaurant kind, each on
		// its own line.
		storeinfo.setSummary(Helper.storeName+", " + Helper.storeAddress+", "+Helper.storeLocation+"\n" + Helper.storeContact+"\n"+(Helper.isRetail?"Retail":"Restaurant"));
		Preference bp = (Preference)findPreference("bluetoothprinter");

		// Clicking the printer entry opens the picker directly if Bluetooth is on. Otherwise it
		// asks the system to enable Bluetooth with request code 1 and returns false, and
		// onActivityResult opens the picker once the user responds.
		bp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Stores the adapter in the field so OpenBT, including the call from
				// onActivityResult, can list bonded devices through it.
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (!bluetoothAdapter.isEnabled()){
					Intent btintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(btintent, 1);
					return false;
				}
				else {
					OpenBT();
					return true;
				}
			}
		});

		// Sets the starting enabled states with the same toggles the listener uses, since the
		// listener only reacts to later changes.
		if(sp.getBoolean("allowprint", false)==true) {
			
			getPreferenceScreen().findPreference("bluetoothprinter").setEnabled(true);
		}else {
			getPreferenceScreen().findPreference("bluetoothprinter").setEnabled(false);
		}

		if(sp.getBoolean("allowemail", false)==true) {

			getPreferenceScreen().findPreference("emailsmtp").setEnabled(true);
			getPreferenceScreen().findPreference("emailsmtpport").setEnabled(true);
			getPreferenceScreen().findPreference("emailusername").setEnabled(true);
			getPreferenceScreen().findPreference("emailpass").setEnabled(true);
			getPreferenceScreen().findPreference("emailfrom").setEnabled(true);
		}else {
			getPreferenceScreen().findPreference("emailsmtp").setEnabled(false);
			getPreferenceScreen().findPreference("emailsmtpport").setEnabled(false);
			getPreferenceScreen().findPreference("emailusername").setEnabled(false);
			getPreferenceScreen().findPreference("emailpass").setEnabled(false);
			getPreferenceScreen().findPreference("emailfrom").setEnabled(false);
		}
		
		if(sp.getBoolean("allowempcom", false)==true) {
			
			getPreferenceScreen().findPreference("empcom").setEnabled(true);
		}else {
			getPreferenceScreen().findPreference("empcom").setEnabled(false);
		}

		// Starting summaries follow the same stored-value-or-prompt rule as the listener, because
		// the listener does not fire for values already saved.
		getPreferenceScreen().findPreference("serverurl")
				.setSummary((!sp.getString("serverurl", "").equals(""))
						? sp.getString("serverurl", "") : "Please provide pos server url.");
		
		
		
		getPreferenceScreen().findPreference("emailsmtp")
		.setSummary((!sp.getString("emailsmtp", "").equals("")) ?
 sp.getString("emailsmtp", "") : "Please provide SMTP server address. \ne.g. smtp.servername.com");

		getPreferenceScreen().findPreference("emailsmtpport")
				.setSummary((!sp.getString("emailsmtpport", "").equals("")
						) ?
						sp.getString("emailsmtpport", "") : "Please provide SMTP port number. e.g. 587");



		getPreferenceScreen().findPreference("emailusername")
		.setSummary((!sp.getString("emailusername", "").equals("")) ?
 sp.getString("emailusername", "") : "Please provide SMTP server user name. \ne.g. you@emailserver.com");

		getPreferenceScreen().findPreference("emailfrom")
		.setSummary((!sp.getString("emailfrom", "").equals("")) ?
 sp.getString("emailfrom", "") : "Please provide from email address. \n e.g. you@emailserver.com");


		getPreferenceScreen().findPreference("emailpass")
		.setSummary((!sp.getString("emailpass", "").equals("")) ?
 sp.getString("emailpass", "") : "Please provide SMTP user password.");


		getPreferenceScreen().findPreference("bluetoothprinter")
		.setSummary((!sp.getString("bluetoothprinter", "").equals("")) ?
 sp.getString("bluetoothprinter", "") : "Please provide bluetooth printer.");


		getPreferenceScreen().findPreference("salesorderprefix")
		.setSummary((!sp.getString("salesorderprefix", "").equals("")) ?
 sp.getString("salesorderprefix", "") : "Please provide sales order prefix e.g. ORD");


		getPreferenceScreen().findPreference("tokenpadding")
		.setSummary((!sp.getString("tokenpadding", "").equals("")) ?
 sp.getString("tokenpadding", "") : "Please provide token padding e.g. 0000");

		// Same default-"15" rule as in the listener: the prompt shows only for a stored empty
		// string.
		getPreferenceScreen().findPreference("autosync")
				.setSummary((!sp.getString("autosync", "15").equals("")) ?
						sp.getString("autosync", "15") : "Please provide a number in minutes, minimum 5");

		getPreferenceScreen().findPreference("salereceiptprefix")
		.setSummary((!sp.getString("salereceiptprefix", "").equals("")) ?
 sp.getString("salereceiptprefix", "") : "Please provide sales receipt prefix e.g. SLS");
		
		
		getPreferenceScreen().findPreference("salereturnprefix")
		.setSummary((!sp.getString("salereturnprefix", "").equals("")) ?
 sp.getString("salereturnprefix", "") : "Please provide sales return prefix e.g. SLR");

		
		getPreferenceScreen().findPreference("voucherprefix")
		.setSummary((!sp.getString("voucherprefix", "").equals("")) ?
 sp.getString("voucherprefix", "") : "Please provide receiving voucher prefix e.g. PRV");


		getPreferenceScreen().findPreference("payprefix")
		.setSummary((!sp.getString("payprefix", "").equals("")) ?
 sp.getString("payprefix", "") : "Please provide customer payment receive prefix e.g. PMT");


		getPreferenceScreen().findPreference("trprefix")
		.setSummary((!sp.getString("trprefix", "").equals("")) ?
 sp.getString("trprefix", "") : "Please provide transfer slip prefix e.g. TRS");


		getPreferenceScreen().findPreference("dmprefix")
		.setSummary((!sp.getString("dmprefix", "").equals("")) ?
 sp.getString("dmprefix", "") : "Please provide damage lost prefix e.g. DMG");


		getPreferenceScreen().findPreference("poprefix")
		.setSummary((!sp.getString("poprefix", "").equals("")) ?
 sp.getString("poprefix", "") : "Please provide purchase order prefix e.g. PO");
		

		getPreferenceScreen().findPreference("cusprefix")
		.setSummary((!sp.getString("cusprefix", "").equals("")) ?
 sp.getString("cusprefix", "") : "Please provide customer prefix e.g. CS");

		getPreferenceScreen().findPreference("empprefix")
		.setSummary((!sp.getString("empprefix", "").equals("")) ?
 sp.getString("empprefix", "") : "Please provide employee prefix e.g. EM");

		getPreferenceScreen().findPreference("venprefix")
		.setSummary((!sp.getString("venprefix", "").equals("")) ?
 sp.getString("venprefix", "") : "Please provide vendor prefix e.g. VN");


		getPreferenceScreen().findPreference("BarcodeCompanyName")
		.setSummary((!sp.getString("BarcodeCompanyName", "").equals("")) ?
 sp.getString("BarcodeCompanyName", "") : "Please provide barcode company name e.g. CODE FINIX POS");
	
		
		getPreferenceScreen().findPreference("PriceCurrencyPrefix")
		.setSummary((!sp.getString("PriceCurrencyPrefix", "").equals("")) ?
 sp.getString("PriceCurrencyPrefix", "") : "Please provide barcode price currency prefix e.g. €");
		
		getPreferenceScreen().findPreference("PriceCurrency")
		.setSummary((!sp.getString("PriceCurrency", "").equals("")) ?
 sp.getString("PriceCurrency", "") : "Please provide barcode price currency suffix e.g. Only");

		
		// Same length check with default "0.00" as the listener, for both VAT/tax and commission.
		getPreferenceScreen().findPreference("vattaxamt")
		.setSummary((sp.getString("vattaxamt", "0.00").length()>0) ?
 sp.getString("vattaxamt", "0.00") : "Please provide sales Vat/Tax amount.");
		
		getPreferenceScreen().findPreference("empcom")
		.setSummary((sp.getString("empcom", "0.00").length()>0) ?
 sp.getString("empcom", "0.00") : "Please provide employee commission.");

		// Non-administrators only see a limited set of preferences
		for (String key : getPreferenceScreen().getSharedPreferences().getAll().keySet()) {
			// Only keys that already have a stored value are visited, so a preference never saved
			// is never removed here. A key with no matching preference is skipped.
			Preference pref = findPreference(key);
			if(pref!=null) {
			// The role check is a case-insensitive substring match, so a role string such as
			// "Store Administrator" keeps every preference.
			if(!Helper.userRoles.toLowerCase().contains("administrator")) {

				// Allowlist for non-administrators: any visited preference whose key is not listed
				// here is removed from the screen.
				if(!pref.getKey().equals("tokenpadding") &&
					!pref.getKey().equals("salereturnprefix") &&
					!pref.getKey().equals("payprefix") &&
					!pref.getKey().equals("trprefix") &&
						!pref.getKey().equals("dmprefix") &&

					!pref.getKey().equals("salereceiptprefix") &&
					!pref.getKey().equals("salesorderprefix") &&
					!pref.getKey().equals("PriceCurrency") &&
					!pref.getKey().equals("PriceCurrencyPrefix") &&
					!pref.getKey().equals("PriceCurrencyPrefix") &&
					!pref.getKey().equals("allowprint") &&
					!pref.getKey().equals("bluetoothprinter") &&
					!pref.getKey().equals("BarcodeCompanyName") && !pref.getKey().equals("cusprefix") &&
						!pref.getKey().equals("empprefix")
						&&
						!pref.getKey().equals("showimage")
						&&
						!pref.getKey().equals("autosync")
				&&
						!pref.getKey().equals("serverurl")
				){

					// Removal goes through the root screen, so it affects preferences that are its
					// direct children.
					getPreferenceScreen().removePreference(pref);
				}
				// Customer and employee prefixes pass the allowlist but are still removed when
				// Helper does not allow creating customers or employees.
				if(!Helper.allowCreateCustomer &&
						pref.getKey().equals("cusprefix") ) {

					getPreferenceScreen().removePreference(pref);
				}
				if(!Helper.allowCreateEmployee &&
						pref.getKey().equals("empprefix") ) {

					getPreferenceScreen().removePreference(pref);
				}
			}
			}
		}

	}
	/**
	 * Unregisters in step with the registration in onResume, so edits made while the screen is
	 * paused do not run the listener.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here, after onCreate has written the server URL, keeps that startup write
		// from running the listener.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);;
		
	}

	/**
	 * Set by the printer click handler before OpenBT runs.
	 */
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Refreshed on every OpenBT call from the adapter's bonded devices.
	 */
	Set<BluetoothDevice> pairedDevices;

	/**
	 * Lists bonded device names in a dialog and saves the chosen one under "bluetoothprinter". It
	 * needs bluetoothAdapter set and Bluetooth on.
	 */
	void OpenBT()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		List<String> s = new ArrayList<String>();

		pairedDevices = bluetoothAdapter.getBondedDevices();
		for(BluetoothDevice bt : pairedDevices)
			s.add(bt.getName());

		// With no bonded devices a toast is shown, and the dialog still opens with an empty list.
		if(pairedDevices.isEmpty())
			Toast.makeText(ctx, "No bluetooth found", Toast.LENGTH_SHORT).show();


		// Dialog positions match list order, so items[item] is the name of the device at that
		// position.
		final CharSequence[] items = s.toArray(new CharSequence[s.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Select Bluetooth Printer");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			// Stores the chosen printer name
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// commit writes synchronously. Because the screen is resumed, the listener then
				// runs, passes the name to Helper.setPrinterName and shows it as the summary.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("bluetoothprinter", items[item].toString());
				editor.commit();
				Log.d("blp click",items[item].toString());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the request sent by the printer click handler when Bluetooth was off.
		if (requestCode == 1){
			// Any result but RESULT_CANCELED opens the picker.
			if (resultCode != RESULT_CANCELED)
			{
				OpenBT();
			}
		}

	}
}
