/*
 * Registration screen of a point-of-sale app. On start it either forwards an already set-up device
 * to the dashboard or login, or lets a new user create or join a company through a SOAP web
 * service. Submitting the form starts a chain of web calls: a lookup of the company code, then
 * SetGuid, SetDemoKey and finally cf_create_company. If the company already exists, a code mailed
 * to its address must be entered before SetGuid is called. Each call runs off the main thread and
 * reports back through a main-looper Handler, which reads the shared methodReq field to know which
 * reply it holds and to choose the next call. The last reply fills the static Helper settings,
 * inserts user, group, company, store and counter rows into the local database, saves the settings
 * as preferences and opens the dashboard.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

/**
 * Activity for the registration form; its fields carry state from one web call of the chain to the
 * next.
 */
public class RegisterActivity extends Activity {
	// set in onCreate from the settings "licenseurl" and "countryurl"
	private String _demoUrl = "";
	private String _demoCountryUrl = "";

	/**
	 * _emailText holds the company code: it is used in the lookup query, as the mail recipient and
	 * as the stored CompanyCode.
	 */
	EditText _usernameText;
	EditText _emailText;
	EditText _storeText;
	EditText _counterText;
	EditText _serverText;
	Button _submitButton;
	
	/**
	 * Any entry whose lower-case text contains "rest" marks the store as a restaurant; every other
	 * entry marks it as retail.
	 */
	Spinner _spStoreType;
	
	/**
	 * Gets a fresh random UUID on each submit and again in readyToCreateCompany; the later value
	 * is the one sent to SetGuid and SetDemoKey.
	 */
	String guid = "";
	/**
	 * Name of the web method whose reply the handler expects next. Each step overwrites it before
	 * making its call, so it acts as the state of the registration sequence.
	 */
	String methodReq = "";	
	/**
	 * Replaced by callWebMethod on every call and dismissed on each failure path before
	 * onRegFailed.
	 */
	ProgressDialog pd;

	TextView _status;		

	/**
	 * Activity context captured in onCreate for use inside listeners, threads, the handler and the
	 * AsyncTask.
	 */
	Context pbcon;	
	/**
	 * Written by the getPublicCountry thread: "NoCountry" if the fetch fails, still "" if the
	 * fetch has not finished when SetGuid replies.
	 */
	String retCountry = "";	
	
	/**
	 * Only set to true when the code matches, and afterwards only logged.
	 */
	Boolean companyFound = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DBManager db = new DBManager(this);		
		db.openDatabase();
		db.closeDatabase();
		
		setContentView(R.layout.activity_register);		
		setTitle("CF POS : User Registration");

		pbcon = this;
		_demoUrl = Helper.getLicenseUrl(this);
		_demoCountryUrl = Helper.readPref(this, "countryurl");
		_serverText = (EditText) findViewById(R.id.input_server);
		// The server field is shown only when a custom server is allowed; on submit or restore, a
		// non-empty value is saved as the service URL.
		if (!Helper.useCustomServer) _serverText.setVisibility(View.GONE);	
		
		Helper.loadLanguage(pbcon);
    	Helper.isActivated(pbcon);
		Helper.loadTheme(pbcon);
		Helper.activate(this);

		Helper.validator = Helper.readPref(this,"validator");		
		
		TextView textView3 = (TextView) findViewById(R.id.textView3);
        if (!Helper.edition.equals("DEMO") && !Helper.edition.equals("FREE")) 
        {
        	textView3.setText("");
    		Helper.loadDefaultLanguage(pbcon);
        }
		// jump to login if already exists
		if (Helper.storeId.length()>0 && Helper.counterId.length()>0 && Helper.companyId.length()>0)
		{
			Intent intent;
			// A device that already has store, counter and company ids skips registration. If
			// activated, it goes to the dashboard with activities above it cleared; otherwise it
			// goes to login.
			if (Helper.isActivated(this))
			{
					intent = new Intent(pbcon,DashboardActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			else
			{
				intent = new Intent(this,LoginActivity.class);
			}
			startActivity(intent); 
	    	// finish keeps Back from returning to this form once the next screen is open.
	    	finish();
		}		
		
		_usernameText = (EditText) findViewById(R.id.input_username);
		_emailText = (EditText) findViewById(R.id.input_email);		
		_storeText = (EditText) findViewById(R.id.input_store);
		_counterText = (EditText) findViewById(R.id.input_counter);
		_submitButton = (Button) findViewById(R.id.btn_submit);
		_spStoreType = (Spinner) findViewById(R.id.spStoreType);
		
		ArrayList<String> privilegeList = new ArrayList<String>();		
		
		String[] stringArray = getResources().getStringArray(R.array.store_type);		
		// Copying into a new ArrayList makes the list resizable; a bare Arrays.asList list would
		// throw UnsupportedOperationException on the remove below.
		List<String> list = new ArrayList<String>(Arrays.asList(stringArray));
		
		// Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        _spStoreType.setAdapter(dataAdapter);
        
        //hide retail restaurant if lite
        if (Helper.isLite)
        {        	
        	//hide store type
        	View layStoreType = (View) findViewById(R.id.layStoreType);
        	// In the lite build the store type row is hidden, and the combined option is removed
        	// from the list. setSelection(0) then picks the first remaining entry. INVISIBLE keeps
        	// the row's space in the layout.
        	layStoreType.setVisibility(View.INVISIBLE);
        	//remove list
        	list.remove("Retail & Restaurant");
        	_spStoreType.setSelection(0);
        }      
        
        // The adapter holds the same list object, so this redraws the spinner after the removal
        // above.
        dataAdapter.notifyDataSetChanged();       
		
		// Submit saves a custom server URL if one is given, requires a connection and valid input,
		// and then asks the service whether a company with the entered code exists.
		_submitButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	//set webservice url to all the way
	    			if (Helper.useCustomServer)
	    			{	
		    			if (!_serverText.getText().toString().equals("")) {
		    				Helper.saveServerUrl(pbcon, _serverText.getText().toString());
		    			}
	    			}
	    			//check if we have internet connection
	            	if (!Helper.isOnline(pbcon))
		            {
		            	// Connectivity is checked before validate, so when offline no field errors
		            	// are shown.
		            	Toast.makeText(pbcon, "Registration failed. Make sure you have internet connection.", Toast.LENGTH_SHORT).show();
		            	return;
		            }
	            	if (!validate()) {
	                    onRegFailed();
	                    return;
	                }	               
	                // Stays disabled until a failure path re-enables it, so a second chain cannot
	                // start while one is running.
	                _submitButton.setEnabled(false);	
	        		
	        		HashMap<String, String> hm = new HashMap<String,String>();
	        		        		
	        		guid = UUID.randomUUID().toString();	
	        		        		
	        		// escapeSql keeps a quote in the entered code inside the string literal; for
	        		// example, it's becomes it''s.
	        		hm.put("sql",  "select * from tblcompany where companycode='"+escapeSql(_emailText.getText().toString())+"'");
	        		//check if company exists on server
	        		methodReq = "cf_ex_sql";
	        		// methodReq is set before the call so the handler reads the reply as the
	        		// company lookup.
	        		callWebMethod("cf_ex_sql",hm, "POS Check Company");
	            }
	        });
		//get country info
		getPublicCountry();
		//EXTRA SETTING FOR DEMO
		if (Helper.edition.equals("DEMO")) {
		// DEMO builds prefill both fields with values that already pass validate.
		_usernameText.setText("Demo Store");
		_emailText.setText("demo.user@mail.example");
		}
		
		TextView btnRestore = (TextView) findViewById(R.id.btnRestore);
        // Restore saves the custom server URL in the same way as submit. It then opens
        // RestoreActivity with the "parent" extra set to "register".
        btnRestore.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (Helper.useCustomServer)
	    			{	
		    			if (!_serverText.getText().toString().equals("")) {
		    				Helper.saveServerUrl(pbcon, _serverText.getText().toString());
		    			}
	    			}
	            	Intent rsi = new Intent(RegisterActivity.this, RestoreActivity.class);
	            	rsi.putExtra("parent", "register");
    				startActivity(rsi);
	            }
        });  
		
	}	
	
	/**
	 * Common failure exit: shows a short toast and re-enables submit. Callers dismiss pd
	 * themselves before calling it.
	 */
	public void onRegFailed() {
        Toast.makeText(getBaseContext(), "Registration failed", Toast.LENGTH_SHORT).show();

        _submitButton.setEnabled(true);
    }

    public void onRegSuccess() {
        _submitButton.setEnabled(true);
    }
    
    /**
     * Both fields are checked before returning, so each invalid field shows its own error at once.
     * The name must be 4 to 20 characters: "Bob" fails and "Demo Store" passes. The company code
     * needs at least 4 characters, with no upper limit. Setting the error to null clears a message
     * left from an earlier attempt.
     */
    public boolean validate() {
        boolean valid = true;

        String name = _usernameText.getText().toString();
        String company = _emailText.getText().toString();

        if (name.isEmpty() || name.length() < 4 || name.length() > 20) {
            _usernameText.setError("enter a valid name");
            valid = false;
        } else {
            _usernameText.setError(null);
        }

        if (company.isEmpty() || company.length() < 4) {
            _emailText.setError("enter a valid email");
            valid = false;
        } else {
            _emailText.setError(null);
        }

        return valid;
    }
    /**
     * Runs on the main thread, so it may touch views and dialogs; every reply posted by
     * callWebMethod arrives here. A null or empty reply, which callWebMethod posts after a network
     * error, ends the chain as a failure.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        
        @Override
        public void handleMessage(Message msg) 
        {
        	if (msg.obj==null)
        	{
        		_submitButton.setEnabled(true);
                if (pd != null) pd.dismiss();
                onRegFailed();
                return;
        	}
        	if (msg.obj.equals(""))
        	{
        		_submitButton.setEnabled(true);
                if (pd != null) pd.dismiss();
                onRegFailed();
                return;
        	}        		
        	
        	String myresult = (String) msg.obj;
        	
        	// Any parse or lookup exception below is caught at the end, logged as an install
        	// event, and ends the chain as a failure.
        	try{
        		// Company lookup reply. "null", "" and "true" carry no row set and count as
        		// failure. Any other reply is wrapped in brackets so it parses as a JSON array.
        		if (methodReq.equals("cf_ex_sql"))
            	{        		
        			if (myresult.equals("null") || myresult.equals("") || myresult.equals("true")) {
        				if (pd != null) {pd.dismiss();}

            			onRegFailed();
            		} else 
            		{        				
            			// For example, {"success":"1",...} becomes [{"success":"1",...}], whose
            			// element 0 is the reply object.
            			myresult = "[" + myresult + "]";
            			JSONArray jsonArray = new JSONArray(myresult);
            			if (jsonArray.length()>0)
            			{
            				// A true "success" means a company with this code already exists. The
            				// device then joins it after the user enters a code mailed to that
            				// address. Otherwise a new company is created straight away in the
            				// else branch.
            				if (Helper.toBool(jsonArray.getJSONObject(0).getString("success"))) {            					
            					
            					// Eight-character code that is mailed to the company address and
            					// compared in the dialog below.
            					final String passkey = Helper.randomCode(8);           					
            					
            					HashMap<String,String> mp = new HashMap<String,String>();
            					mp.put("key", "YOUR_SERVICE_KEY");            			     
    				    	    mp.put("from", "no-reply@pos.example");
    				    	    mp.put("to", _emailText.getText().toString());
    				    	    mp.put("subj", "Verification Code For New Store");

    				    	    mp.put("body","<br/><h2>Your verification code is : "+passkey+"</h2><br/><br/>" +
    				    	    		"You are seeing this email because someone requested to create a STORE using your email.<br/>" +
    				    	    		"If it is you, use this verification code for add another STORE on other device.<br/>");
            				    	
            					//check info is valid or not
        				    	if (_storeText.getText().toString().trim().equals("") || _counterText.getText().toString().trim().equals("")) {
        				    		// Joining an existing company needs explicit store and counter
        				    		// names. Empty fields are rejected here, before any mail is
        				    		// sent; the S001 and C1 defaults apply only on the creation
        				    		// path.
        				    		Toast.makeText(pbcon, "For multi-store, Store name and Counter name can not be empty. Please try again.", Toast.LENGTH_LONG).show();
        				    		if (pd != null) pd.dismiss();
        				    		_submitButton.setEnabled(true);
        				    		return;
        				    	}
        				    	        			    	    
            					// DEMO builds send no mail; instead the code is written into the
            					// field below, so the user only has to press OK.
            					if (!Helper.edition.equals("DEMO")) Helper.callService("SendMail",mp);  
            					        				
            					final EditText taskEditText = new EditText(pbcon);
            					
            					if (Helper.edition.equals("DEMO")) taskEditText.setText(passkey);
            					
            		            taskEditText.setSingleLine();            					
            					
            		            FrameLayout container = new FrameLayout(pbcon);
            		            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margins inset
            		            // the field inside the dialog.
            		            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(-1, -2);
            		            params.setMargins(30, 30, 30, 30);
            		            taskEditText.setLayoutParams(params);
            		            // Numeric keyboard, with input capped at 8 characters to match the
            		            // length of the generated code.
            		            taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            		            InputFilter[] FilterArray = new InputFilter[1];
            		            FilterArray[0] = new InputFilter.LengthFilter(8);
            		            taskEditText.setFilters(FilterArray);
            									            
            		            container.addView(taskEditText);            					
            					
            		            // Not cancelable, so the dialog closes only through its buttons;
            		            // Cancel ends the chain as a failure.
            		            final AlertDialog dialog = new AlertDialog.Builder(pbcon)
            			            .setTitle("Add Another Store")
            			            .setMessage("Please input verification code that we sent to your email.")      

            			            .setCancelable(false) 		         
            			            .setView(container)
            			            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            			                // This empty listener only makes the builder create the OK
            			                // button; the real check is attached after show.
            			                @Override  
            			                public void onClick(DialogInterface dialogInterface, int i) {
            			                }
            			            })
            			            .setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            			                @Override  
            			                public void onClick(DialogInterface dialogInterface, int i) {
            			                		if (pd != null) pd.dismiss();
												onRegFailed();
            			                }
            			            })
            			            .create();
            		            dialog.show();	
            		            
            		            // The buttons exist only after show. Setting the click listener on
            		            // the button itself stops the dialog from closing on its own, so a
            		            // wrong code leaves it open for another try.
            		            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            		            theButton.setOnClickListener(new View.OnClickListener() {
            		                @Override
            		                public void onClick(View view) {
            		                    // The comparison ignores case. A match dismisses the
            		                    // dialog and starts the SetGuid step.
            		                    if (String.valueOf(taskEditText.getText().toString()).toLowerCase().equals(passkey.toLowerCase())) {
                		                		companyFound = true;
                		                		dialog.dismiss();
                		                		readyToCreateCompany();
                		                		Log.d("Company check end2",companyFound+"");
                		            		} else
                		            			Toast.makeText(pbcon,"Verification code not matched. Please try again.",
                				                		 Toast.LENGTH_SHORT).show();     		                	
            		                }
            		            });            		            	
            					
            				} else 
            				{
            					// No company has this code yet, so the SetGuid step starts
            					// directly to create one.
            					readyToCreateCompany();
            					Log.d("Company check end1",companyFound+"");
            				}        					
            			}
            			else
            			{
            				// An empty array means the lookup returned nothing usable.
            				if (pd != null) {pd.dismiss();}
            				onRegFailed(); 
            			}
            		}
            	}
        		
        		
        		
        		// The checks are plain ifs in the order cf_ex_sql, SetDemoKey, SetGuid, so a
        		// branch that changes methodReq must not satisfy a later check in the same pass.
        		// SetGuid sets "SetDemoKey" only after that check has run. The lookup reply was
        		// rewrapped in brackets, so it never equals "true". If the last two checks were
        		// swapped, company creation would run right after SetGuid without SetDemoKey being
        		// called.
        		if (methodReq.equals("SetDemoKey") && myresult.equals("true"))
            	{
        			//go to server and insert new company
        			final HashMap<String, String> hm = new HashMap<String,String>();
        			
        			String companyname = _usernameText.getText().toString(); 
            		String email = _emailText.getText().toString();
            		// Empty store or counter fields fall back to S001 and C1 for the new company.
            		String storecode = _storeText.getText().toString().equals("")?"S001":_storeText.getText().toString();
            		String countercode = _counterText.getText().toString().equals("")?"C1":_counterText.getText().toString();
            		
            		hm.put("company", companyname);
            		hm.put("email", email);
            		hm.put("store_code", storecode);
            		hm.put("counter_code", countercode);  
                    // "Restaurant" and "Retail & Restaurant" both contain "rest" in lower case, so
                    // both set isRetail to false.
                    Helper.isRetail = !_spStoreType.getSelectedItem().toString().toLowerCase().contains("rest");
            		hm.put("storetype", _spStoreType.getSelectedItem().toString().toLowerCase());            		
            		// "0" for the DEMO and FREE editions, "1" for all others.
            		hm.put("licensetype", Helper.edition.equals("DEMO") || Helper.edition.equals("FREE")?"0":"1");
            		// validity is sent empty when Helper reports no expiry date.
            		if (Helper.getExpiryDate()==null) {
            			hm.put("validity", "");
            		} else {
            			hm.put("validity", Helper.getValidity(pbcon));
            		}
            		            		            		
            		// Must be set before the task is constructed, because METHOD_NAME below is a
            		// field initializer that reads methodReq at that moment.
            		methodReq = "cf_create_company";
            		
            		// Local AsyncTask: the SOAP call runs in doInBackground, while parsing and
            		// local database writes run in onPostExecute on the main thread. It captures
            		// hm and the activity.
            		class FetchFromSOAP extends AsyncTask<Void, Void, String> {
            	        @Override
            	        protected void onPreExecute() {}

            	        String NAMESPACE = "http://tempuri.org/";
            	        String METHOD_NAME = methodReq;
            	        String SOAP_ACTION = NAMESPACE + METHOD_NAME;
            	        String response = "";
            	        
						@Override
            	        protected String doInBackground(Void... params) {

            	        	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            	            for (Entry<String, String> entry : hm.entrySet()) {
            	                request.addProperty(entry.getKey().toString(), entry.getValue().toString());
            	            }

            	            //SOAP ENVELOPE
            	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            	            // Makes ksoap2 write the request in the form expected by .NET web
            	            // services.
            	            envelope.dotNet = true;
            	            Element[] header = new Element[0];
            	            envelope.headerOut = header;            	            
            	            
            	            envelope.setOutputSoapObject(request);  
            	            
            	            HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
            	            
            	            try {
            		            androidHttpTransport.call(SOAP_ACTION, envelope);
            	                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            	                Thread.sleep(500);
            	                response = resultsRequestSOAP.toString();
            	                Log.d("CFSOAP Company", response);
            	                
            	            } catch (Exception e) {
            	                Log.d("CFSOAP ERROR SOAP", e.getMessage() + response);
            	            }
            	            return response;
            	        }
            	        @SuppressLint("StaticFieldLeak")
						@Override
            	        public void onPostExecute(String result) {
            	        	
            	        	Log.d("Step", "1");
            				//handle error
            				if (result.equalsIgnoreCase("")) {
            					Helper.logInstall(pbcon, _emailText.getText().toString(),"install soap error");	
            				}
            					
            				if (result.equalsIgnoreCase("")) {
            					if (pd != null) {pd.dismiss();}
            					onRegFailed();
            					return;
            				}
            				
            				// A text check before parsing: a reply that nowhere contains "success"
            				// cannot be a valid result.
            				if (!result.contains("success"))
            				{
            					if (pd != null) {pd.dismiss();}
            					onRegFailed();
            					Log.d("Step", "0 " + result);
            					return;
            				}
            				Log.d("Step", "2");
            				try{
            					// Wrapped in brackets like the lookup reply, so element 0 is the
            					// reply object.
            					JSONArray jres = new JSONArray("[" + result + "]");
            					
            					// Here "success" must be exactly the string "1", whereas the
            					// lookup passes its value through Helper.toBool.
            					if (!jres.getJSONObject(0).getString("success").equals("1")) {
                					if (pd != null) {pd.dismiss();}
                					onRegFailed();
                					Log.d("Step", "6 " + result);
                					Log.d("Step", "0 " + result);
                					return;
                				} 
            					
            					// A reply with userdata, counterdata and storedata means the
            					// device joined an existing company: settings come from the
            					// server's store row and the user is a salesman. Otherwise the
            					// reply carries a single jsondata row for a newly created company.
            					// companydata is not part of this test; if it is missing,
            					// getString throws and the catch below ends as failure.
            					if (result.contains("userdata") && result.contains("counterdata") && result.contains("storedata")) {
            					
            						// Each field is a JSON array encoded as a string, so it is
            						// parsed a second time; only element 0 of each is used.
            						JSONArray jresuserdata = new JSONArray(jres.getJSONObject(0).getString("userdata"));
            						JSONArray jrescounterdata = new JSONArray(jres.getJSONObject(0).getString("counterdata"));
            						JSONArray jresstoredata = new JSONArray(jres.getJSONObject(0).getString("storedata"));
            						JSONArray jrescompanydata = new JSONArray(jres.getJSONObject(0).getString("companydata"));
                					
                					Helper.companyId = jrescompanydata.getJSONObject(0).getString("CompanyID");
                					Helper.storeIdMain = jrescompanydata.getJSONObject(0).getString("StoreIDMain");
                					Helper.companyName = jrescompanydata.getJSONObject(0).getString("CompanyName");
                					
                					//tax
                					Helper.showVatTax = Helper.toBool(jresstoredata.getJSONObject(0).getString("TaxVisible"));
                					Helper.allowCustomerDiscount = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowCustomerDisc"));
                					Helper.allowItemDiscount = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowItemDisc"));
                					Helper.allowCouponDiscount = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowDiscCoupon"));
                					Helper.allowEmpCom = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowEmpCom"));
                					Helper.empCom = jresstoredata.getJSONObject(0).getString("EmpCom");
                					Helper.allowVatTax = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowTaxChange"));
                					Helper.taxInclusive = Helper.toBool(jresstoredata.getJSONObject(0).getString("TaxInclusive"));
                					Helper.vatTaxAmount = jresstoredata.getJSONObject(0).getString("StoreTax");
                					Helper.allowRounding = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowRounding"));
                					//allow create new customer and employee
                					Helper.allowCreateCustomer = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowCreateCustomer"));
                					Helper.allowCreateEmployee = Helper.toBool(jresstoredata.getJSONObject(0).getString("AllowCreateEmployee"));
                					//store prefixes
                					Helper.salesOrderPrefix = jresstoredata.getJSONObject(0).getString("SalesOrderPrefix");
                					Helper.saleReceiptPrefix = jresstoredata.getJSONObject(0).getString("SaleReceiptPrefix");
                					Helper.saleReturnPrefix = jresstoredata.getJSONObject(0).getString("SaleReturnPrefix");
                					Helper.poPrefix = jresstoredata.getJSONObject(0).getString("POPrefix");
                					Helper.voucherPrefix = jresstoredata.getJSONObject(0).getString("VoucherPrefix");
                					Helper.payPrefix = jresstoredata.getJSONObject(0).getString("PayPrefix");
                					Helper.dmPrefix = jresstoredata.getJSONObject(0).getString("DMPrefix");
                					Helper.trPrefix = jresstoredata.getJSONObject(0).getString("TRPrefix");
                					Helper.cusPrefix = jresstoredata.getJSONObject(0).getString("CusPrefix");
                					Helper.empPrefix = jresstoredata.getJSONObject(0).getString("EmpPrefix");
                					
                					// The company code from the form is kept as the email setting
                					// and stored as CompanyCode.
                					Helper.email = _emailText.getText().toString();
                					Helper.storeId = jresstoredata.getJSONObject(0).getString("StoreID");
                					Helper.storeCode = jresstoredata.getJSONObject(0).getString("StoreCode");
                					Helper.counterId = jrescounterdata.getJSONObject(0).getString("CounterID");
                					Helper.counterCode = jrescounterdata.getJSONObject(0).getString("CounterCode");
                					
                					// A device joining an existing company always gets the
                					// salesman role and is never the main store.
                					Helper.userRoles = "salesman";
                					Helper.isMain = false;
                					//store type                        		
    	                        	Helper.isRetail = !_spStoreType.getSelectedItem().toString().toLowerCase().contains("rest");
    	                        	
    	                        	Helper.showImage = true;    	                        	
                                    // Composite items are allowed only for restaurant stores.
                                    Helper.allowCompositeItem = Helper.isRetail?false:true;
    	                        	Helper.allowItemCustomize = true; //get customize
    	                        	                    	                        	
            	        			Helper.userId = jresuserdata.getJSONObject(0).getString("UserID");
            	        			Helper.userName = jresuserdata.getJSONObject(0).getString("UserName");
            	        			
            	        			// Restaurant stores get the token padding "0000"; retail
            	        			// stores keep whatever Helper already held.
            	        			if (!Helper.isRetail) Helper.tokenPadding = "0000";
            	        			
            	        			Helper.autoSync = "15"; //autosync default
                        			
            	        			// Local copy of the server's user row, marked active and
            	        			// synced. Text fields go through escapeSql so quotes in them
            	        			// keep the statement valid.
            	        			String sql = "INSERT INTO [Security_Users] " + 
										" (" +      
			 							" [UserID],[UserName],[Password],[FirstName],[LastName],[Address],[Phone],[FAX],[Active],[CounterIDS],[CompanyID],Synced" +
			 							")" +
			 							" VALUES" +
			 							" ( " +
										" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("UserID")) +"'," +
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("UserName")) +"'," +			 					
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("Password")) +"'," +
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("FirstName")) +"'," +
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("LastName")) +"'," +
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("Address")) +"'," +			 					
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("Phone")) +"'," +
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("FAX")) +"'," +
			 							" "+ 1 +"," +
			 							" '"+ escapeSql(jresuserdata.getJSONObject(0).getString("CounterIDS")) +"'," +   
			 							" '"+ jresuserdata.getJSONObject(0).getString("CompanyID") +"'," +
			 							" "+ 1 +"" +
			 							" )";
			 							
			 							// rawQuery only prepares the statement; SQLite runs it
			 							// when the cursor is first moved. So moveToFirst performs
			 							// the insert, and close releases the cursor.
			 							final android.database.Cursor cu2 = Helper.dbManager.getDatabase().rawQuery(sql, null);
			 							cu2.moveToFirst();
			 							cu2.close();
			 							
			 							// Group 7 for a joining user. The creation path uses 5 for
			 							// the main store's user and 7 otherwise.
			 							sql = "INSERT INTO [Security_UserGroups] " + 
			 										" (UserID,GroupID,CompanyID)" +
			 										" VALUES" +
			 										" ('"+Helper.userId +"','7','"+ Helper.companyId+"')";
			 										
			 							final android.database.Cursor cu3 = Helper.dbManager.getDatabase().rawQuery(sql, null);
										cu3.moveToFirst();
										cu3.close();
										
			 							// The company row copies the store's tax, discount,
			 							// commission and rounding settings, with each boolean
			 							// converted by Helper.toFlag. StoreName holds the store
			 							// code and Misc2 is left empty.
			 							sql = "INSERT INTO [TblCompany] " + 
												" (" +      
					 							" CompanyID,CompanyCode,CompanyName,StoreName,Misc2,TaxVisible,AllowTaxChange,TaxInclusive,SalesTax," +
					 							" AllowItemDisc,AllowDiscCoupon,AllowEmpCom,EmpCom,AllowRounding,Synced" +
					 							")" +
												" VALUES" +
												" ( " +
												" '"+ Helper.companyId +"'," +
												" '"+ escapeSql(Helper.email) +"'," +			 					
												" '"+ escapeSql(Helper.companyName) +"'," +
												" '"+ escapeSql(Helper.storeCode) +"'," +
												" '',"+												
												" '"+ Helper.toFlag(String.valueOf(Helper.showVatTax)) +"'," +
												" '"+ Helper.toFlag(String.valueOf(Helper.allowVatTax)) +"'," +
												" '"+ Helper.toFlag(String.valueOf(Helper.taxInclusive)) +"'," +
												" '"+ Helper.vatTaxAmount +"'," +
												" '"+ Helper.toFlag(String.valueOf(Helper.allowItemDiscount)) +"'," +
												" '"+ Helper.toFlag(String.valueOf(Helper.allowCouponDiscount)) +"'," +
												" '"+ Helper.toFlag(String.valueOf(Helper.allowEmpCom)) +"'," +
												" '"+ Helper.empCom +"'," +
												" '"+ Helper.toFlag(String.valueOf(Helper.allowRounding)) +"' " +										
												" ,"+ 1 +"" +
												" )";
			 							
			 							final android.database.Cursor cu4 = Helper.dbManager.getDatabase().rawQuery(sql, null);
			 							cu4.moveToFirst();
			 							cu4.close();
            						} 
            					else 
		                			{
		                				Log.d("Step", "3");
		                				// Creation reply: one row describing the company, store,
		                				// counter and user made on the server.
		                				JSONArray jres0 = new JSONArray(jres.getJSONObject(0).getString("jsondata"));
		            					
		            					Helper.companyId = jres0.getJSONObject(0).getString("CompanyID");
		            					// The company name comes from the form here, not from the
		            					// server reply.
		            					Helper.companyName = _usernameText.getText().toString();
		            					Helper.email = _emailText.getText().toString();
		            					// The first store of a new company is both its main store
		            					// and this device's store.
		            					Helper.storeIdMain = Helper.storeId = jres0.getJSONObject(0).getString("StoreID");		            				
		            					Helper.storeCode = jres0.getJSONObject(0).getString("StoreCode");		            					
		            					Helper.counterId = jres0.getJSONObject(0).getString("CounterID");
		            					Helper.counterCode = jres0.getJSONObject(0).getString("CounterCode");
		            					
		            					final String isMain = jres0.getJSONObject(0).getString("isMain");
		            					
		            					// isMain "1" makes this user the administrator of the main
		            					// store; any other value makes a salesman.
		            					Helper.isMain = isMain.equals("1")?true:false; //assign main store user 
		            					Helper.userRoles = isMain.equals("1")?"administrator":"salesman";
		            					 
		            					//store type                        		
		                        		Helper.isRetail = !_spStoreType.getSelectedItem().toString().toLowerCase().contains("rest");
		                        		Helper.showImage = true;    	                        	
	                                    Helper.allowCompositeItem = Helper.isRetail?false:true;
		                        		Helper.allowItemCustomize = true; //get customize
		                        		
		                				Helper.userId = jres0.getJSONObject(0).getString("UserID");
		                				Helper.userName = jres0.getJSONObject(0).getString("UserName");
		                				
		                				if (!Helper.isRetail) Helper.tokenPadding = "0000";
		                				
		                				Helper.autoSync = "15"; //autosync default
		                				
        		            			// Tips are turned on only for the main store's user.
        		            			if (Helper.isMain) {
        		            				Helper.showTips = true; //show tips
        		            			}
        		            			
		                				String sql = "INSERT INTO [Security_Users] " + 
												" (" +      
			 									" [UserID],[UserName],[Password],[FirstName],[LastName],[Address],[Phone],[FAX],[Active],[CounterIDS],[CompanyID],Synced" +
			 									")" +
												" VALUES" +
												" ( " +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("UserID")) +"'," +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("UserName")) +"'," +			 					
												" '"+ escapeSql(jres0.getJSONObject(0).getString("Password")) +"'," +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("FirstName")) +"'," +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("LastName")) +"'," +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("Address")) +"'," +			 					
												" '"+ escapeSql(jres0.getJSONObject(0).getString("Phone")) +"'," +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("FAX")) +"'," +
												" "+ 1 +"," +
												" '"+ escapeSql(jres0.getJSONObject(0).getString("CounterIDS")) +"'," +   
												" '"+ jres0.getJSONObject(0).getString("CompanyID") +"'," +
												" "+ 1 +"" +
												" )";
			 									
												
			 									final android.database.Cursor cu2 = Helper.dbManager.getDatabase().rawQuery(sql, null);
			 									cu2.moveToFirst();
												
			 									cu2.close();
												// Group 5 for the main store's administrator, 7 for
												// a salesman.
												final String groupId = isMain.equals("1")?"5":"7";
			 									sql = "INSERT INTO [Security_UserGroups] " + 
												" (UserID,GroupID,CompanyID)" +
												" VALUES" +
												" ('" + Helper.userId + "','" + groupId + "','"+ Helper.companyId+"')";
			 										
						 						final android.database.Cursor cu3 = Helper.dbManager.getDatabase().rawQuery(sql, null);
												cu3.moveToFirst();
												cu3.close();
												
						 						// Only identity columns are filled here; Misc2 holds
						 						// the counter code.
						 						sql = "INSERT INTO [TblCompany] " + 
														" (" +      
							 							" CompanyID,CompanyCode,CompanyName,StoreName,Misc2,Synced" +
							 							")" +
														" VALUES" +
														" ( " +
														" '"+ Helper.companyId +"'," +
														" '"+ escapeSql(Helper.email) +"'," +			 					
														" '"+ escapeSql(Helper.companyName) +"'," +
														" '"+ escapeSql(Helper.storeCode) +"'," +
														" '"+ escapeSql(Helper.counterCode) +"', "+ 1 +" " +
														" )";
					 							
						 						final android.database.Cursor cu4 = Helper.dbManager.getDatabase().rawQuery(sql, null);
						 						cu4.moveToFirst();
						 						cu4.close();
		                			}
            					
            					// Both branches continue here with the Helper fields filled. The
            					// creation branch leaves the tax, discount and prefix settings
            					// untouched, so whatever Helper already held for them is what gets
            					// saved.
            					Helper.savePrefString(pbcon, "company_id", Helper.companyId);
                				Helper.savePrefString(pbcon, "store_id_main", Helper.storeIdMain);
                				Helper.savePrefString(pbcon, "company_name", Helper.companyName);
                				Helper.savePrefString(pbcon, "email", Helper.email);
                				Helper.savePrefString(pbcon, "store_id", Helper.storeId);
                				Helper.savePrefString(pbcon, "store_code", Helper.storeCode);
                				Helper.savePrefString(pbcon, "counter_id", Helper.counterId);
                				Helper.savePrefString(pbcon, "counter_code", Helper.counterCode);

                				Helper.savePrefString(pbcon, "role", Helper.userRoles);
                				Helper.savePrefBoolean(pbcon, "ismain", Helper.isMain); //set user main
                				
                				Helper.savePrefString(pbcon, "user_id", Helper.userId);
                				Helper.savePrefString(pbcon, "user", Helper.userName);
                				Helper.savePrefBoolean(pbcon, "isretail", Helper.isRetail);
                				Helper.savePrefBoolean(pbcon, "showvattax", Helper.showVatTax);
                				Helper.savePrefBoolean(pbcon, "allowvattax", Helper.allowVatTax);
                				Helper.savePrefBoolean(pbcon, "vattax", Helper.taxInclusive);
                				Helper.savePrefString(pbcon, "vattaxamt", Helper.vatTaxAmount);
                				Helper.savePrefBoolean(pbcon, "allowitemdiscount", Helper.allowItemDiscount);
                				Helper.savePrefBoolean(pbcon, "allowcoupondiscount", Helper.allowCouponDiscount);
                				Helper.savePrefBoolean(pbcon, "allowempcom", Helper.allowEmpCom);
                				Helper.savePrefBoolean(pbcon, "allowcreatecus", Helper.allowCreateCustomer);
                				Helper.savePrefBoolean(pbcon, "allowcreateemp", Helper.allowCreateEmployee);
                				Helper.savePrefString(pbcon, "salesorderprefix", Helper.salesOrderPrefix);
                				Helper.savePrefString(pbcon, "salereceiptprefix", Helper.saleReceiptPrefix);
                				Helper.savePrefString(pbcon, "salereturnprefix", Helper.saleReturnPrefix);
                				Helper.savePrefString(pbcon, "poprefix", Helper.poPrefix);
                				Helper.savePrefString(pbcon, "voucherprefix", Helper.voucherPrefix);
                				Helper.savePrefString(pbcon, "payprefix", Helper.payPrefix);
                				Helper.savePrefString(pbcon, "dmprefix", Helper.dmPrefix);
                				Helper.savePrefString(pbcon, "trprefix", Helper.trPrefix);
                				Helper.savePrefString(pbcon, "cusprefix", Helper.cusPrefix);
                				Helper.savePrefString(pbcon, "empprefix", Helper.empPrefix);
                				Helper.savePrefString(pbcon, "venprefix", Helper.venPrefix);

                				Helper.savePrefString(pbcon, "empcom", Helper.empCom);
                				Helper.savePrefBoolean(pbcon, "allowrounding", Helper.allowRounding);
                				Helper.savePrefBoolean(pbcon, "showimage", Helper.showImage);
                				Helper.savePrefBoolean(pbcon, "allowitemcustomize", Helper.allowItemCustomize);
                				Helper.savePrefBoolean(pbcon, "allowcompositeitem", Helper.allowCompositeItem);			
                				Helper.savePrefString(pbcon, "tokenpadding", Helper.tokenPadding);			
                				Helper.savePrefString(pbcon, "autosync", Helper.autoSync);
                				
                				Helper.savePrefBoolean(pbcon, "showtips", Helper.showTips);
                				
            					// The store row takes the company name as its name. The counter
            					// row is named "storeCode counterCode"; for example, S001 and C1
            					// give "S001 C1".
            					String sql = "INSERT INTO [TblStore] " + 
										" (StoreID, StoreCode," +			 
										"StoreName,CompanyID,Synced" +
										")" +
										" VALUES" +
										" ( " +
										" '"+ Helper.storeId +"'," +
										" '"+ escapeSql(Helper.storeCode) +"'," +								
										" '"+ escapeSql(Helper.companyName) +"'," +								
										" '"+ Helper.companyId +"', "+ 1 +" " +
										" )";
										
										final android.database.Cursor cu2 = Helper.dbManager.getDatabase().rawQuery(sql, null);
										cu2.moveToFirst();
										cu2.close();
										
										// 0.00 is a double concatenated into the text, so the
										// statement receives 0.0 as the opening balance.
										sql = "INSERT INTO [TblCounter] " +
											" (CounterID, [CounterCode],[CounterName],[OpeningBalance],[StoreID],CompanyID,Synced)" +
											" VALUES" +
											" ( " +
											" '"+ Helper.counterId +"'," +
											" '"+ escapeSql(Helper.counterCode) +"'," +
											" '"+ escapeSql(Helper.storeCode) +" "+ escapeSql(Helper.counterCode) +"'," +
											" "+ 0.00 +"," +
											" '"+ Helper.storeId +"'," +
											" '"+ Helper.companyId +"', "+ 1 +")";
										
										final android.database.Cursor cu3 = Helper.dbManager.getDatabase().rawQuery(sql, null);
										cu3.moveToFirst();
										cu3.close();	
										
										// Without a custom server, a fixed default server URL is
										// saved.
										if (!Helper.useCustomServer) Helper.saveServerUrl(pbcon, "www.pos.example");
										Helper.loadTheme(pbcon);
										
										// The welcome mail is sent on its own thread so
										// callService does not block the main thread. It goes out
										// only for the main store's user, and any exception is
										// only logged.
										if (!Helper.edition.equals("DEMO")) {
											final Thread thread = new Thread(new Runnable() {                        	   
									               @Override                       
									               public void run() {
									            	   if (Helper.isMain) {
											            	 try {
											            		Log.d("sending email", "");
											            		HashMap<String,String> mp = new HashMap<String,String>(); 
											 				    mp.put("key", "YOUR_SERVICE_KEY");            			     
										 				    mp.put("from", "no-reply@pos.example");
										 				    mp.put("to", _emailText.getText().toString());
										 				    mp.put("subj", "Welcome to Sample POS!");                   			    

										 				    mp.put("body","<br/>Dear valued customers,<br/><br/>Thank you for installing Sample POS. " +
										 				    		"Here is your security info.<br/>" +
										 				    		"<strong>Business name "+Helper.companyName.trim()+"</strong><br/>"
										 				    		+"<strong>username : "+ Helper.userName +"</strong><br/>"+
										 				    		"<strong>password : 1234</strong><br/><br/>" +
										 				    		"To access Back Office Report.<br/>" +
										 				    		"<strong>Web URL : www.pos.example/posreport</strong><br/>" +
										 				    		"<strong>user : "+ Helper.userName +"</strong><br/>" +
										 				    		"<strong>password : 1234</strong><br/>" +
										 				    		"<strong>company : "+ Helper.userName +"</strong><br/>" +
										 				    		"<br/>Thanking you again.<br/>Sample POS, Support Team<br/>Web URL : www.pos.example/pos.html " +
										 				    		"<br/> ");
										            			
										            	        Helper.callService("SendMail",mp);       					
										            	        Log.d("Store email", "Sent");
										            	        } catch (Exception ex) { Log.d("Mail", "Error"); }
											            	 }
									               }
									            });
									            thread.start(); //start thread
										}
										
										// Both branches log a successful install and open the
										// dashboard with the activities above it cleared. Only the
										// non-DEMO, non-FREE branch also sets Helper.licensed.
										if (Helper.edition.equals("DEMO") || Helper.edition.equals("FREE")) {
											Helper.logInstall(pbcon, "", "install success");
							                Intent db = new Intent(pbcon,DashboardActivity.class);
											db.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(db);
											Log.d("Step", "4");
										} else
										{
											Helper.licensed = true;
											Helper.logInstall(pbcon, "", "install success");
											Intent db = new Intent(pbcon,DashboardActivity.class);
											db.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(db);
										}					                			 
									
            					// The registration screen closes once the dashboard has been
            					// started.
            					RegisterActivity.this.finish();
            					
            					Log.d("Step", "5");
                			
                		} catch (final Exception ex) {
                                // Any JSON or database error is logged as a failed install and
                                // re-enables submit. Rows inserted before the error stay in the
                                // local database.
                                ex.printStackTrace();	
                                if (pd != null) {pd.dismiss();}
                                	Helper.logInstall(pbcon, _emailText.getText().toString(),"install failed. " + ex.getMessage());                                
                                onRegFailed();
                                Log.d("Step", "7 " + result);
                        }
            				// Reached after success or after the catch; the early returns above
            				// dismiss the dialog themselves.
            				Log.d("Step", "0 " + result);
            				if (pd != null) {pd.dismiss();}
								
            	        }
            	    }
            		FetchFromSOAP fetchFromWeb = new FetchFromSOAP();
            		// Runs on the thread pool rather than the default serial executor, so it does
            		// not wait behind other AsyncTasks.
            		fetchFromWeb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            		Log.d("Step", "7");
            	}
        		
        		// SetGuid succeeded, so the user is registered with SetDemoKey. Country, store,
        		// counter and store type are packed into a single user_pc string.
        		if (methodReq.equals("SetGuid") && myresult.equals("true"))
            	{            			
        			HashMap<String, String> hm = new HashMap<String,String>();
        			
        			// app_name separates the free editions (DEMO, FREE) from licensed ones.
        			hm.put("app_name", Helper.edition.equals("DEMO") || Helper.edition.equals("FREE")?"POS FREE ANDROID":"POS ANDROID");
        			hm.put("user_name", _usernameText.getText().toString());
        			hm.put("user_email", _emailText.getText().toString());
        			hm.put("user_guid", guid);
        			
        			HashMap<String, String> hm2 = new HashMap<String,String>();
        			hm2.put("country", retCountry);
        			hm2.put("store_code", _storeText.getText().toString().equals("")?"S001":_storeText.getText().toString());
        			hm2.put("counter_code", _counterText.getText().toString().equals("")?"C1":_counterText.getText().toString());
    				hm2.put("store_type", _spStoreType.getSelectedItem().toString().toLowerCase().contains("rest")?"Restaurant":"Retail");    				
        			
        			// HashMap.toString gives text like {country=X, store_code=S001, ...}; the key
        			// order is unspecified.
        			hm.put("user_pc", hm2.toString());
        			
        			methodReq = "SetDemoKey";
        			
        			// The next reply is read as SetDemoKey, and "true" starts company creation.
        			callWebMethod("SetDemoKey",hm, "POS Reg");
            	}        		
        		
        		// Every reply reaches this line. A SetGuid or SetDemoKey reply other than "true"
        		// matches no branch and is only printed here.
        		System.out.println(myresult);//in android LogCat
        		
        	} catch (final Exception ex) {
        		ex.printStackTrace();
        		_submitButton.setEnabled(true);
        		if (pd != null) {pd.dismiss();}
        		Helper.logInstall(pbcon, _emailText.getText().toString(),"Register handler failed. " + ex.getMessage());
        		onRegFailed();
        	}      	     
        }
    };
    
    /**
     * Shows a new progress dialog, then on a new thread sends each entry of hm as a SOAP property
     * and posts the reply text to handler. The reply is always posted, as "" after an error, so
     * the handler alone decides between success and failure.
     */
    private final void callWebMethod(final String methodName, final HashMap hm, final String message) {
    	// Dismisses the previous step's dialog before the reference is replaced.
    	if (pd != null) {pd.dismiss();}
    	pd = new ProgressDialog(pbcon,R.style.Progress_Dialog_Theme_Custom);
    	pd.setMessage("Working, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);        
        pd.show();        

		final Thread thread = new Thread(new Runnable() {                        	   
               @Override                       
               public void run() {
            	   
            	        String NAMESPACE = "http://tempuri.org/";
            	        String METHOD_NAME = methodName;
            	        String SOAP_ACTION = NAMESPACE + METHOD_NAME;
            	        String response = "";

            	        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            	        // hm is a raw HashMap, so its entries are cast; every key and value must
            	        // be a String, or the cast fails when the entry is used.
            	        for (Entry<String, String> entry : (Set<Entry<String, String>>)hm.entrySet()) {
            	            request.addProperty(entry.getKey().toString(), entry.getValue().toString());
            	        }

            	        //SOAP ENVELOPE
            	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            	        envelope.dotNet = true;
            	        envelope.setOutputSoapObject(request);           	        	
            	        
            	        final HttpTransportSE androidHttpTransport;
            	        // Only the company lookup goes to the main service; SetGuid and SetDemoKey
            	        // go to the license URL read in onCreate.
            	        if (methodName.equals("cf_ex_sql")) {
            	        	androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
            	        } else 
            	        androidHttpTransport = new HttpTransportSE(_demoUrl);
            	        
            	        try {
            		            androidHttpTransport.call(SOAP_ACTION, envelope);
            	                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            	                response = resultsRequestSOAP.toString();
            	                Log.d("CFSOAP", response);
            	                
            	            } catch (Exception e) {
            	                Log.d("CFSOAP ERROR", "Network error.");
						        if (pd != null) {pd.dismiss();}
            	            }
            	            
            	      // Message.obtain takes a message from the pool; obj carries the reply text.
            	      final Message m = Message.obtain();
            	      m.obj = response;
            	      handler.sendMessage(m);
               }
        });
		thread.start(); //start thread
    }
    
    /**
     * Fetches JSON from the country URL on a background thread and keeps its "country" field. Any
     * failure, such as a bad URL or a missing field, gives "NoCountry". Nothing waits for this
     * thread, so SetGuid's follow-up may send an empty country if the fetch is slow.
     */
    public void getPublicCountry()
    {
    	
    	final Thread thread = new Thread(new Runnable() {
            
		      @Override  
		      public void run() {
		    	  
			  	  try {
			  		
			  		java.net.URL url = new URL(_demoCountryUrl);
		    		String json = IOUtils.toString(url);		
		    		JSONObject result = new JSONObject(json);
		    		
		    		retCountry = result.getString("country");
		    		               
		    	  } catch (Exception e) {            		  
		    		  retCountry = "NoCountry";
		    	  }                       		
               }
        });
		thread.start(); //start thread
    }
    
    /**
     * Starts the creation chain: a new guid is sent to SetGuid and later sent again as user_guid
     * in SetDemoKey. It is called from inside the handler, so methodReq is already "SetGuid" when
     * the handler's later checks run.
     */
    void readyToCreateCompany() {
		HashMap<String, String> hm = new HashMap<String,String>();			
		guid = UUID.randomUUID().toString();
		
		hm.put("guid", guid);
		hm.put("pass", "YOUR_SERVICE_KEY");
		methodReq = "SetGuid";
		
		callWebMethod("SetGuid",hm, "POS Guid");
    }

    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
    	// A null value is returned as null. For example, it's becomes it''s, which SQL reads back
    	// as it's inside the quotes.
    	return value == null ? null : value.replace("'", "''");
    }
}
