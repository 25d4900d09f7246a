/*
 * Android screen for adding or editing one contact of type customer, vendor or employee, chosen by
 * the intent's "type" extra. onCreate binds the views, reads the "type" and "mode" extras, and
 * starts LoadStore. LoadStore fetches the store list over SOAP or from the local database into the
 * store spinner's list. Its onPostExecute then, in edit mode, calls BindData with the "contact"
 * extra, so fields are filled only after the stores exist to select from. The save menu item calls
 * SaveData, which runs validate, packs the fields into JSON and sends cf_insertcontact or
 * cf_updatecontact. _type, _mode, ContactID, StoreID, mnu and pd are shared across these steps.
 */
package com.cf.pos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ContactActivity  extends AppCompatActivity {
    Context ctx;
    /**
     * tvCode's hint is set per contact type in onCreate and reused by validate to word the
     * missing-code error.
     */
    EditText txtCode;TextInputLayout tvCode;
    EditText txtCompany;
    Spinner spTitle;
    EditText txtName1;
    EditText txtName2;
    EditText txtStreet1;
    EditText txtStreet2;
    EditText txtCity;
    EditText txtZip;
    EditText txtRegion;
    EditText txtNotes;
    EditText txtPhone;
    EditText txtMobile;
    EditText txtFax;
    EditText txtEmail;
    EditText txtWeb;
    EditText txtBank;
    EditText txtAC;
    CheckBox ckInactive;
    Spinner spStore;
    Boolean isLoading=false;

    /**
     * Empty means create; "edit" means update. SaveData sends nothing for any other value.
     */
    String _mode="";
    /**
     * Compared lower-cased against "customer", "vendor" and "employee" almost everywhere; an empty
     * value falls into the vendor-prefix branch of the code watcher and the nextNumber call.
     */
    String _type="";
    /**
     * Sent as contact_id on update; set from the "ContactID" extra in onCreate and later
     * overwritten by BindData from the contact JSON.
     */
    String ContactID="";

    /**
     * Holds the spinner row's id as text, for example "7", or "-1" when the placeholder row is
     * selected; validate rejects "-1" for admins.
     */
    String StoreID="";
    /**
     * Captured in onCreateOptionsMenu so BindData can hide the save item for locked stores.
     */
    Menu mnu;
    /**
     * At most one progress dialog is tracked; LoadStore dismisses the previous one before creating
     * a new one.
     */
    ProgressDialog pd;
    /**
     * Fills every form field from one contact JSON object and selects its title and store; called
     * only from LoadStore's onPostExecute in edit mode, after the store list is in the adapter.
     */
    private void BindData(Context ctx,String data) {
        JSONArray ja = null;
        try {
            // Wrapping the object in brackets lets it be parsed as a one-element array, so every
            // field below is read from index 0.
            String s = "[" + data + "]";
            ja = new JSONArray(s);
            // getString throws on a missing key, which jumps to the catch; fields already set
            // above that key stay filled and the rest keep their old values.
            ContactID=ja.getJSONObject(0).getString("ContactID").toString();
            txtCode.setText(ja.getJSONObject(0).getString("ContactCode").toString());
            txtCompany.setText(ja.getJSONObject(0).getString("Company").toString());
            // The title text is looked up in the spinner's own adapter to find its row position.
            spTitle.setSelection(((ArrayAdapter<String>)spTitle.getAdapter()).getPosition(ja.getJSONObject(0).getString("Title").toString()));
            txtName1.setText(ja.getJSONObject(0).getString("Name1").toString());
            txtName2.setText(ja.getJSONObject(0).getString("Name2").toString());
            txtStreet1.setText(ja.getJSONObject(0).getString("Street1").toString());
            txtStreet2.setText(ja.getJSONObject(0).getString("Street2").toString());
            txtCity.setText(ja.getJSONObject(0).getString("City").toString());
            txtZip.setText(ja.getJSONObject(0).getString("Zip").toString());
            txtRegion.setText(ja.getJSONObject(0).getString("Region").toString());
            txtNotes.setText(ja.getJSONObject(0).getString("Notes").toString());

            txtPhone.setText(ja.getJSONObject(0).getString("Phone").toString());
            txtMobile.setText(ja.getJSONObject(0).getString("Mobile").toString());
            txtFax.setText(ja.getJSONObject(0).getString("Fax").toString());
            txtEmail.setText(ja.getJSONObject(0).getString("Email").toString());
            txtWeb.setText(ja.getJSONObject(0).getString("Web").toString());
            txtBank.setText(ja.getJSONObject(0).getString("Bank").toString());
            txtAC.setText(ja.getJSONObject(0).getString("AC").toString());
            // Helper.toFlag normalises the stored value; only the result "1" ticks the box,
            // anything else clears it.
            if(Helper.toFlag( ja.getJSONObject(0).getString("Inactive").toString()).equals("1")){
                ckInactive.setChecked(true);
            }else{
                ckInactive.setChecked(false);
            }

            StoreID = ja.getJSONObject(0).getString("StoreID").toString();
            // For admins, a contact whose store is locked for its type is shown read-only by
            // hiding save; this happens only if the menu has already been created, because mnu is
            // still null before that.
            if(Helper.isAdmin && _type.toLowerCase().equals("customer")) {
                if(Helper.isCustomerStoreLocked(StoreID)) {
                    if (mnu != null) {
                        MenuItem mnuItem = mnu.findItem(R.id.save);
                        mnuItem.setVisible(false);
                    }
                }
            }else if(Helper.isAdmin && _type.toLowerCase().equals("employee")) {
                if(Helper.isEmployeeStoreLocked(StoreID)) {
                    if (mnu != null) {
                        MenuItem mnuItem = mnu.findItem(R.id.save);
                        mnuItem.setVisible(false);
                    }
                }
            }
            // falls back to the first entry when the store is not in the list
            int i=0;
            // Searches the store adapter for the contact's store. Example: rows with ids "-1",
            // "5", "7" and StoreID "7" give position 2; StoreID "9" keeps position 0, the "-1"
            // placeholder.
            for(int position=0;position<spStore.getAdapter().getCount();position++){
                Helper.GenericData gd=(Helper.GenericData)spStore.getAdapter().getItem(position);
                if(gd.getGenericDataID().equals(StoreID)){
                    i=position;
                    break;
                }
            }
            // Selecting a row fires the spinner listener set in onCreate, which rewrites StoreID
            // from that row, so an unknown store ends up as "-1".
            spStore.setSelection(i);
        }catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }
    /**
     * Loads stores for the spinner by running sqlQuery through the named service method, or
     * through the local database when Helper.useLocalDb is set. genericData must be the list the
     * adapter was built on, because rows are swapped into it in place.
     */
    private final void LoadStore(final String methodName, final String sqlQuery, final ArrayList<Helper.GenericData> genericData, final ArrayAdapter<Helper.GenericData> adapter) {
        final String NAMESPACE = "http://tempuri.org/";
        final String METHOD_NAME = methodName;
        final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
        final HashMap<String, String> hm = new HashMap<>();
        hm.put("sql", sqlQuery);
        if (pd != null) {
            pd.dismiss();
        }
        // The Handler is created on the calling UI thread, so the 100 ms delayed runnable and the
        // task it starts are launched from there, after the dialog is shown.
        final Handler handler = new Handler();
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading data, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Network or database work runs in doInBackground; all view changes are kept to
                // onPostExecute on the UI thread.
                class loadTask extends AsyncTask<Integer, Void, Void> {
                    /**
                     * Stays null unless parsing fully succeeds, which tells onPostExecute to leave
                     * the current list untouched.
                     */
                    ArrayList<Helper.GenericData> loaded;

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... integers) {
                        try {
                            String s = "";
                            JSONArray ja = new JSONArray();
                            if (!Helper.useLocalDb) {
                                SoapObject soapRequest = new SoapObject(NAMESPACE, METHOD_NAME);
                                // Each map entry becomes a SOAP property of the same name; here
                                // that is only "sql".
                                Iterator it = hm.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry pair = (Map.Entry) it.next();
                                    soapRequest.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }

                                // creating new object
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // The dotNet flag and the tempuri.org namespace and action format
                                // the request for a .NET SOAP service.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(soapRequest);
                                HttpTransportSE soapTransport = new HttpTransportSE(Helper.getServiceUrl());
                                soapTransport.call(SOAP_ACTION, envelope);
                                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                                s = String.valueOf(result.toString());
                                // The response text is bracket-wrapped and parsed as an array, and
                                // the row list is read from the "jsondata" field of its first
                                // object.
                                ja = new JSONArray("[" + s + "]");
                            } else {
                                // The local query already returns the row array, so its text is
                                // used directly as the row JSON below.
                                ja = Helper.queryLocalDb(methodName, hm.get("sql").toString(), null);
                            }
                            String jf = "jsondata";
                            String json = "";
                            String id = "";
                            String code = "";
                            String name = "";
                            try {
                                if (!Helper.useLocalDb) {
                                    jf = "jsondata";
                                    json = ja.getJSONObject(0).getString(jf);
                                } else {
                                    json = ja.toString();
                                }

                                try {
                                    // Each row must carry id, code and name; one bad row fails the
                                    // whole parse and leaves loaded null.
                                    JSONArray jaData = new JSONArray(json);
                                    ArrayList<Helper.GenericData> rows = new ArrayList<Helper.GenericData>();
                                    for (int i = 0; i < jaData.length(); i++) {
                                        id = jaData.getJSONObject(i).getString("id").toString();
                                        code = jaData.getJSONObject(i).getString("code").toString();
                                        name = jaData.getJSONObject(i).getString("name").toString();
                                        rows.add(new Helper.GenericData(id, code, name));
                                    }
                                    // A placeholder row with id "-1" is put at position 0, so the
                                    // spinner always starts on a "..." entry that validate rejects
                                    // for admins.
                                    rows.add(0, new Helper.GenericData("-1", "...", "..."));
                                    loaded = rows;
                                } catch (JSONException e) {
                                    Log.d("CFSOAP JSON ERROR", "Generic Data");
                                }
                            } catch (JSONException e) {
                                Log.d("CFSOAP JSON ERROR", "Generic Data");
                            }

                            Log.d("POS Store ", s);
                        } catch (Exception ex) {
                            Log.d("CFSOAP ERROR", "Network error.");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void params) {
                        // The list is refilled in place rather than replaced, because the adapter
                        // from onCreate holds this same list object.
                        if (loaded != null) {
                            genericData.clear();
                            genericData.addAll(loaded);
                        }
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // Non-admins are pinned to their own store, Helper.storeId. The spinner is
                        // selected, locked and hidden, so the user cannot change it.
                        if(!Helper.isAdmin){
                            StoreID = Helper.storeId;
                            // falls back to the first entry when the store is not in the list
                            int i=0;
                            // The adapter reads the refilled list directly, so getCount already
                            // includes the new rows here, before notifyDataSetChanged.
                            for(int position=0;position<spStore.getAdapter().getCount();position++){
                                Helper.GenericData gd=(Helper.GenericData)spStore.getAdapter().getItem(position);
                                if(gd.getGenericDataID().equals(StoreID)){
                                    i=position;
                                    break;
                                }
                            }
                            spStore.setSelection(i);
                            spStore.setEnabled(false);
                            findViewById(R.id.storecontainer).setVisibility(View.GONE);
                        }
                        // Edit-mode binding waits for this point so BindData can match the
                        // contact's store against the freshly loaded rows.
                        Bundle extras = getIntent().getExtras();
                        if (extras != null) {
                            if(extras.getString("mode") !=null) {
                                _mode=extras.getString("mode").toString();
                                if(_mode.equals("edit")){
                                    BindData(ctx, extras.getString("contact").toString());
                                }
                            }
                        }
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // Redraws the spinner with the rows swapped in above.
                        adapter.notifyDataSetChanged();
                    }
                }
                loadTask ld = new loadTask();
                ld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        },100);
    }
    /**
     * Stops at validate, then builds a single field map for the current type and sends it as an
     * insert when _mode is empty or as an update when _mode is "edit". A type other than the three
     * known ones sends nothing.
     */
    void SaveData(){
        if(!validate()){
            return;
        }
        Log.d("POS Contact ",_type);
        if(_type.toLowerCase().equals("customer")){
            HashMap<String, String> contacts= new HashMap<>();
            // The ContactType codes 1 for customer, 0 for vendor and 2 for employee match the last
            // argument passed to Helper.nextNumber in onCreate.
            contacts.put("ContactType","1");
            contacts.put("ContactCode",txtCode.getText().toString());
            contacts.put("CompanyName",txtCompany.getText().toString());
            // Keys such as Titel and VendorNotes are sent exactly as written; the receiving side
            // matches these names.
            contacts.put("Titel",spTitle.getSelectedItem().toString());
            contacts.put("FirstName",txtName1.getText().toString());
            contacts.put("LastName",txtName2.getText().toString());
            contacts.put("Street1",txtStreet1.getText().toString());
            contacts.put("Street2",txtStreet2.getText().toString());
            contacts.put("City",txtCity.getText().toString());
            contacts.put("Zip",txtZip.getText().toString());
            contacts.put("Region",txtRegion.getText().toString());
            contacts.put("VendorNotes",txtNotes.getText().toString());
            contacts.put("Phone",txtPhone.getText().toString());
            contacts.put("Mobile",txtMobile.getText().toString());
            contacts.put("Fax",txtFax.getText().toString());
            contacts.put("Bank",txtBank.getText().toString());
            contacts.put("AccountNo",txtAC.getText().toString());
            contacts.put("Email",txtEmail.getText().toString());
            contacts.put("Url",txtWeb.getText().toString());
            contacts.put("Inactive",ckInactive.isChecked() ? "1" : "0");
            // StoreID is the spinner selection, or Helper.storeId for non-admins as set in
            // LoadStore.
            contacts.put("StoreID",StoreID);
            ArrayList<HashMap<String, String>> sitems = new ArrayList<HashMap<String, String>>();
            sitems.add(contacts);
            // The map goes in a one-element list, so detail is a JSON array holding one contact.
            String detail = Helper.toJson(sitems);
            if(_mode.equals("")){
                HashMap<String, String> prop= new HashMap<>();
                prop.put("detail",detail);
                if(!Helper.useLocalDb) {
                    Helper.callService(ctx, "cf_insertcontact", prop, "Adding Customer");
                }else{
                    Helper.executeLocal(ctx, "cf_insertcontact", prop);
                }
            }else if(_mode.equals("edit")){
                HashMap<String, String> contacts1= new HashMap<>();
                contacts1.put("contact_id",ContactID);
                contacts1.put("detail",detail);
                if(!Helper.useLocalDb) {
                    Helper.callService(ctx, "cf_updatecontact", contacts1, "Updating Customer");
                }else{
                    Helper.executeLocal(ctx, "cf_updatecontact", contacts1);
                }
            }
        }
        // The vendor branch builds the same map with ContactType "0" but no StoreID key, matching
        // the hidden store container for vendors.
        if(_type.toLowerCase().equals("vendor")){
            HashMap<String, String> contacts= new HashMap<>();
            contacts.put("ContactType","0");
            contacts.put("ContactCode",txtCode.getText().toString());
            contacts.put("CompanyName",txtCompany.getText().toString());
            contacts.put("Titel",spTitle.getSelectedItem().toString());
            contacts.put("FirstName",txtName1.getText().toString());
            contacts.put("LastName",txtName2.getText().toString());
            contacts.put("Street1",txtStreet1.getText().toString());
            contacts.put("Street2",txtStreet2.getText().toString());
            contacts.put("City",txtCity.getText().toString());
            contacts.put("Zip",txtZip.getText().toString());
            contacts.put("Region",txtRegion.getText().toString());
            contacts.put("VendorNotes",txtNotes.getText().toString());
            contacts.put("Phone",txtPhone.getText().toString());
            contacts.put("Mobile",txtMobile.getText().toString());
            contacts.put("Fax",txtFax.getText().toString());
            contacts.put("Bank",txtBank.getText().toString());
            contacts.put("AccountNo",txtAC.getText().toString());
            contacts.put("Email",txtEmail.getText().toString());
            contacts.put("Url",txtWeb.getText().toString());
            contacts.put("Inactive",ckInactive.isChecked() ? "1" : "0");
            ArrayList<HashMap<String, String>> sitems = new ArrayList<HashMap<String, String>>();
            sitems.add(contacts);
            String detail = Helper.toJson(sitems);
            if(_mode.equals("")){
                HashMap<String, String> prop= new HashMap<>();
                prop.put("detail",detail);
                if(!Helper.useLocalDb){
                    Helper.callService(ctx, "cf_insertcontact", prop,"Adding Vendor");
                }else{
                    Helper.executeLocal(ctx, "cf_insertcontact", prop);
                }
            }else if(_mode.equals("edit")){
                HashMap<String, String> contacts1= new HashMap<>();
                contacts1.put("contact_id",ContactID);
                contacts1.put("detail",detail);
                if(!Helper.useLocalDb){
                    Helper.callService(ctx, "cf_updatecontact", contacts1,"Updating Vendor");
                }else{
                    Helper.executeLocal(ctx, "cf_updatecontact", contacts1);
                }
            }
        }
        // The employee branch matches the customer one except ContactType "2" and the progress
        // message.
        if(_type.toLowerCase().equals("employee")){
            HashMap<String, String> contacts= new HashMap<>();
            contacts.put("ContactType","2");
            contacts.put("ContactCode",txtCode.getText().toString());
            contacts.put("CompanyName",txtCompany.getText().toString());
            contacts.put("Titel",spTitle.getSelectedItem().toString());
            contacts.put("FirstName",txtName1.getText().toString());
            contacts.put("LastName",txtName2.getText().toString());
            contacts.put("Street1",txtStreet1.getText().toString());
            contacts.put("Street2",txtStreet2.getText().toString());
            contacts.put("City",txtCity.getText().toString());
            contacts.put("Zip",txtZip.getText().toString());
            contacts.put("Region",txtRegion.getText().toString());
            contacts.put("VendorNotes",txtNotes.getText().toString());
            contacts.put("Phone",txtPhone.getText().toString());
            contacts.put("Mobile",txtMobile.getText().toString());
            contacts.put("Fax",txtFax.getText().toString());
            contacts.put("Bank",txtBank.getText().toString());
            contacts.put("AccountNo",txtAC.getText().toString());
            contacts.put("Email",txtEmail.getText().toString());
            contacts.put("Url",txtWeb.getText().toString());
            contacts.put("Inactive",ckInactive.isChecked() ? "1" : "0");
            contacts.put("StoreID",StoreID);
            ArrayList<HashMap<String, String>> sitems = new ArrayList<HashMap<String, String>>();
            sitems.add(contacts);
            String detail = Helper.toJson(sitems);
            if(_mode.equals("")){
                HashMap<String, String> prop= new HashMap<>();
                prop.put("detail",detail);
                if(!Helper.useLocalDb){
                    Helper.callService(ctx, "cf_insertcontact", prop,"Adding Employee");
                }else{
                    Helper.executeLocal(ctx, "cf_insertcontact", prop);
                }
            }else if(_mode.equals("edit")){
                HashMap<String, String> contacts1= new HashMap<>();
                contacts1.put("contact_id",ContactID);
                contacts1.put("detail",detail);
                if(!Helper.useLocalDb){
                    Helper.callService(ctx, "cf_updatecontact", contacts1,"Updating Employee");
                }else{
                    Helper.executeLocal(ctx, "cf_updatecontact", contacts1);
                }
            }
        }
    }
    /**
     * Sets up the form for the intent's type and mode. The store list is then loaded either
     * unfiltered or, for admins creating customers or employees, filtered by the store's create
     * flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx=ContactActivity.this;
        // Runs before the views are looked up, so any screen-wide setup it applies is in place
        // first.
        Helper.setupActivity(this);
        tvCode=(TextInputLayout) findViewById(R.id.tvCode);
        txtCode =(EditText)findViewById(R.id.txtCode);
        if(!Helper.isAdmin) {
            // keeps the code prefix from being deleted
            txtCode.addTextChangedListener(new TextWatcher() {
                // Non-admin codes must keep their type prefix; if an edit leaves the text shorter
                // than the prefix, the whole prefix is restored.
                @Override
                public void afterTextChanged(Editable s) {
                    // The type is read when each change happens, so the watcher uses _type as set
                    // later in onCreate.
                    int tl = 0;
                    if (s != null) {
                        tl = s.toString().length();
                    }
                    if (_type.toLowerCase().equals("customer")) {
                        // Example with a three-character prefix: deleting down to two characters
                        // gives tl 2, so the text becomes the prefix and the cursor goes to 3, its
                        // end. Because tl is below the prefix length, tl + 1 never passes the end.
                        // The reset text is as long as the prefix, so the watcher's second call
                        // does nothing.
                        if (tl < Helper.cusPrefix.length()) {
                            txtCode.setText(Helper.cusPrefix);
                            txtCode.setSelection(tl + 1);
                        }
                    } else if (_type.toLowerCase().equals("employee")) {
                        if (tl < Helper.empPrefix.length()) {
                            txtCode.setText(Helper.empPrefix);
                            txtCode.setSelection(tl + 1);
                        }
                    } else {
                        if (tl < Helper.venPrefix.length()) {
                            txtCode.setText(Helper.venPrefix);
                            txtCode.setSelection(tl + 1);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        txtCompany =(EditText)findViewById(R.id.txtCompany);
        spTitle =(Spinner)findViewById(R.id.spTitle);
        txtName1 =(EditText)findViewById(R.id.txtName1);
        txtName2 =(EditText)findViewById(R.id.txtName2);
        txtStreet1 =(EditText)findViewById(R.id.txtStreet1);
        txtStreet2 =(EditText)findViewById(R.id.txtStreet2);
        txtCity =(EditText)findViewById(R.id.txtCity);
        txtZip =(EditText)findViewById(R.id.txtZip);
        txtRegion =(EditText)findViewById(R.id.txtRegion);
        txtNotes =(EditText)findViewById(R.id.txtNotes);
        txtPhone =(EditText)findViewById(R.id.txtPhone);
        txtMobile =(EditText)findViewById(R.id.txtMobile);
        txtFax =(EditText)findViewById(R.id.txtFax);
        txtEmail =(EditText)findViewById(R.id.txtEmail);
        txtWeb =(EditText)findViewById(R.id.txtWeb);
        txtBank =(EditText)findViewById(R.id.txtBank);
        txtAC =(EditText)findViewById(R.id.txtAC);
        ckInactive =(CheckBox) findViewById(R.id.ckInactive);

        spStore =(Spinner)findViewById(R.id.spStore);
        // StoreData is the list object that LoadStore refills, and SA wraps that same list.
        final ArrayList<Helper.GenericData> StoreData = new ArrayList<Helper.GenericData>();
        final ArrayAdapter<Helper.GenericData> SA = new ArrayAdapter<Helper.GenericData>(this, android.R.layout.simple_spinner_item, StoreData);
        SA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStore.setAdapter(SA);
        // Head office files a new customer or employee only under a store that doesn't create its own (loaded below).
        boolean allowCreateFilter = Helper.isAdmin && getIntent().getStringExtra("mode") == null
                && String.valueOf(getIntent().getStringExtra("type")).toLowerCase().matches("customer|employee");
        // For an admin creating a customer or employee, this unfiltered load is skipped and the
        // type branch below runs the filtered query instead. String.valueOf turns a missing type
        // into "null", which does not match, so those cases load all stores.
        if (!allowCreateFilter)
            LoadStore("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore", StoreData, SA);
        spStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen row's id as text, so the placeholder row yields "-1".
                StoreID = ""+SA.getItem(position).id;

                Log.d("POS StoreID ", StoreID);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.getString("type") !=null)
            _type=extras.getString("type").toString();
            if(extras.getString("mode") !=null) {
                _mode=extras.getString("mode").toString();
                // On edit, the store cannot be changed for customers or employees; vendors have no
                // store section at all.
                if(_mode.equals("edit")){
                    if(_type.toLowerCase().equals("customer")){
                        this.setTitle("Add/Edit Customer");
                        tvCode.setHint("Customer Code");
                        spStore.setEnabled(false);
                    }
                    if(_type.toLowerCase().equals("vendor")){
                        this.setTitle("Add/Edit Vendor");
                        tvCode.setHint("Vendor Code");
                        findViewById(R.id.storecontainer).setVisibility(View.GONE);
                    }
                    if(_type.toLowerCase().equals("employee")){
                        this.setTitle("Add/Edit Employee");
                        tvCode.setHint("Employee Code");
                        spStore.setEnabled(false);
                    }
                }
            }else{
                if(_type.toLowerCase().equals("customer")){
                    this.setTitle("Add/Edit Customer");
                    tvCode.setHint("Customer Code");
                    // Empties the list before the filtered load fills it. When allowCreateFilter
                    // is false, the unfiltered load started above keeps running.
                    StoreData.clear();
                    if (allowCreateFilter)
                        LoadStore("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore where AllowCreateCustomer <> 1 ", StoreData, SA);
                }
                if(_type.toLowerCase().equals("vendor")){
                    this.setTitle("Add/Edit Vendor");
                    tvCode.setHint("Vendor Code");
                    findViewById(R.id.storecontainer).setVisibility(View.GONE);
                }
                if(_type.toLowerCase().equals("employee")){
                    this.setTitle("Add/Edit Employee");
                    tvCode.setHint("Employee Code");
                    // New employees have no company field on screen.
                    findViewById(R.id.lyCompany).setVisibility(View.GONE);
                    StoreData.clear();
                    if (allowCreateFilter)
                        LoadStore("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore where AllowCreateEmployee <> 1 ", StoreData, SA);
                }
            }
            // New contacts get their code from Helper.nextNumber, using the type's prefix, the
            // contact table's code and id columns and the same type code as SaveData.
            if(!_mode.equals("edit")) {
                if (_type.toLowerCase().equals("customer")){
                    Helper.nextNumber(txtCode, Helper.cusPrefix, "tblcontact", "ContactCode", "ContactID", "1");
                }
                else if (_type.toLowerCase().equals("employee")){
                    Helper.nextNumber(txtCode, Helper.empPrefix, "tblcontact", "ContactCode", "ContactID", "2");
                }
                else{
                    Helper.nextNumber(txtCode, Helper.venPrefix, "tblcontact", "ContactCode", "ContactID", "0");
                }
            }
            // In edit mode this value is replaced once BindData reads ContactID from the contact
            // JSON, which happens after the store load finishes.
            if(extras.getString("ContactID") !=null)
            ContactID = extras.getString("ContactID").toString();

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu from the xml file
        mnu=menu;
        // The inflated menu is shared with Helper.setupMenu. Save is shown every time the menu is
        // built, and BindData may hide it afterwards.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        MenuItem mnuItem = menu.findItem(R.id.save);
        mnuItem.setVisible(true);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Helper.handleMenuItem sees every selection first, including home and save.
        Helper.handleMenuItem(ctx,id);
        // Up navigation opens the search screen for the current type, with parent "dashboard",
        // then closes this screen even when no type matched.
        if(id==android.R.id.home){
            Intent i;
            if(_type.equals("customer")){
                i=new Intent(getBaseContext(),SearchCustomer.class);
                i.putExtra("type","customer");
                i.putExtra("parent","dashboard");
                startActivity(i);
            }else if(_type.equals("vendor")){
                i=new Intent(getBaseContext(),SearchVendor.class);
                i.putExtra("type","vendor");
                i.putExtra("parent","dashboard");
                startActivity(i);
            }else if(_type.equals("employee")){
                i=new Intent(getBaseContext(),SearchEmployee.class);
                i.putExtra("type","employee");
                i.putExtra("parent","dashboard");
                startActivity(i);
            }

            finish();
            return true;
        }else if(id == R.id.save){
            SaveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs every check instead of stopping at the first failure, so all errors show at once. Each
     * field's error is cleared when it passes.
     */
    public boolean validate() {
        String code = txtCode.getText().toString();
        String company = txtCompany.getText().toString();
        String name1 = txtName1.getText().toString();
        boolean valid = true;
        if (code.equals("")) {
           // Builds the message from the type's hint, for example "enter customer code".
           txtCode.setError("enter "+tvCode.getHint().toString().toLowerCase());
            valid = false;
        } else {
            txtCode.setError(null);
        }
        // Vendors must have a company name and skip the store check. For other types only admins
        // are checked for a store.
        if (_type.toLowerCase().equals("vendor")){
            if (company.equals("")) {
                txtCompany.setError("enter company name");
                valid = false;
            } else {
                txtCompany.setError(null);
            }
        }else if(Helper.isAdmin && spStore.getSelectedView()!=null){

            // The placeholder row's id "-1" means no store was picked; the error is shown on the
            // spinner's selected row text.
            if (StoreID.equals("-1")) {
                ((TextView)spStore.getSelectedView()).setError("select store");
                valid = false;
            } else {
                ((TextView)spStore.getSelectedView()).setError(null);
            }
        }else if(Helper.isAdmin && StoreID.equals("")){
            // When the spinner has no selected view, an admin with no StoreID at all gets a toast
            // instead.
            Toast.makeText(ctx, "select store", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        // Every type needs Name1, whatever else failed.
        if (name1.equals("")) {
            txtName1.setError("enter name 1");
            valid = false;
        } else {
            txtName1.setError(null);
        }
        return valid;
    }
}
