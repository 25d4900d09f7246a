/*
 * Provides a form for adding or editing a user: text fields, an active checkbox, and two checkable
 * lists (counters, and groups from Security_Groups). onCreate reads the intent extras and, in edit
 * mode, fills the fields and the comma-separated counterIDS/memberIDS strings through BindData. It
 * also starts LoadCounter and LoadMember, which fetch list items in the background from a SOAP
 * service or the local database, install adapters, and in edit mode tick the stored IDs. The save
 * menu item runs SaveData, which validates, packs the fields and checked IDs into a one-record
 * JSON array, and sends it through Helper as an insert or an update.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UserActivity extends AppCompatActivity {

    EditText txtUser, txtPassword, txtFName, txtLName, txtAddress, txtPhone, txtFax;
    Context ctx;
    /**
     * _mode "" means a new user and "edit" means an update. _type "user" changes where the home
     * button goes. counterIDS and memberIDS hold the user's comma-separated IDs, used to pre-check
     * the lists and as the fallback on save.
     */
    String _mode = "", _type = "", UserID = "", counterIDS = "", memberIDS = "";
    Menu mnu;
    CheckBox ckActive;
    ListView lvCounter, lvMember;
    ListAdapter cAdapter;
    /**
     * Set to true only when the background parse succeeds; SaveData uses them to decide between
     * reading ticks from the lists and keeping the original ID strings.
     */
    boolean counterLoaded = false, memberLoaded = false;
    /**
     * Each load replaces its list on a background thread; the list is then read in onPostExecute
     * on the UI thread.
     */
    List<Helper.CheckItemObject> counterItems = new ArrayList<Helper.CheckItemObject>(), memberItems = new ArrayList<Helper.CheckItemObject>();

    /**
     * Trims each comma-separated ID and scans every adapter item for an equal getId, checking each
     * match; for "3, 7", items "3" and "7" are ticked. IDs with no matching item are ignored, and
     * an empty counterIDS yields one empty ID that matches nothing unless an item has an empty id.
     * This needs an adapter already set, so it is called only from onPostExecute.
     */
    private void BindCounter() {
        String[] legalCounters = counterIDS.split(",");
        for (String cntr : legalCounters) {
            for (int i = 0; i < lvCounter.getAdapter().getCount(); i++) {
                if (((Helper.CheckItemObject) lvCounter.getAdapter().getItem(i)).getId().equals(cntr.trim())) {
                    ((Helper.CheckItemObject) lvCounter.getAdapter().getItem(i)).setChecked(true);
                }
            }
        }
        ((Helper.CustomListView) lvCounter.getAdapter()).updateReceiptsList();
    }

    /**
     * Wraps the string in brackets so that a single JSON object parses as a one-element array,
     * then reads every value from element 0. A missing key throws JSONException, which is logged;
     * fields after that key keep their earlier values, so counterIDS and memberIDS can stay "".
     */
    private void BindData(Context ctx, String jsondata) {
        try {
            JSONArray jsonArray = new JSONArray("[" + jsondata + "]");
            UserID = jsonArray.getJSONObject(0).getString("UserID");
            txtUser.setText(jsonArray.getJSONObject(0).getString("UserName"));
            txtPassword.setText(jsonArray.getJSONObject(0).getString("Password"));
            txtFName.setText(jsonArray.getJSONObject(0).getString("FirstName"));
            txtLName.setText(jsonArray.getJSONObject(0).getString("LastName"));
            txtAddress.setText(jsonArray.getJSONObject(0).getString("Address"));
            txtPhone.setText(jsonArray.getJSONObject(0).getString("Phone"));
            txtFax.setText(jsonArray.getJSONObject(0).getString("FAX"));
            // Active is lowercased and passed through Helper.toFlag; only the result "1" ticks the
            // box.
            if (Helper.toFlag(jsonArray.getJSONObject(0).getString("Active").toLowerCase()).equals("1")) {
                ckActive.setChecked(true);
            } else {
                ckActive.setChecked(false);
            }
            // Kept for BindCounter and BindMember, which run after the lists load, and for
            // SaveData's fallback.
            counterIDS = jsonArray.getJSONObject(0).getString("CounterIDS");
            memberIDS = jsonArray.getJSONObject(0).getString("MemberIDS");
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    private void BindMember() {
        String[] legalCounters = memberIDS.split(",");
        for (String dept : legalCounters) {
            for (int i = 0; i < lvMember.getAdapter().getCount(); i++) {
                if (((Helper.CheckItemObject) lvMember.getAdapter().getItem(i)).getId().equals(dept.trim())) {
                    ((Helper.CheckItemObject) lvMember.getAdapter().getItem(i)).setChecked(true);
                }
            }
        }
        ((Helper.CustomListView) lvMember.getAdapter()).updateReceiptsList();
    }

    /**
     * The Handler is created on the main thread in onCreate, so run fires on the main looper 100
     * ms later, after onCreate has returned. executeOnExecutor with THREAD_POOL_EXECUTOR lets this
     * load and LoadMember run in parallel instead of queuing on AsyncTask's default serial
     * executor.
     */
    private void LoadCounter(final String methodName, final HashMap hm) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>() {
                    protected void onPreExecute() {

                    }

                    public String TAG_METHOD = "method";
                    public String TAG_SUCCESS = "success";
                    public String TAG_JSON_DATA = "jsondata";

                    // Both sources must yield an array whose element 0 has "method" and "success".
                    // The online payload is a string under "jsondata" that is parsed a second
                    // time. The offline array from queryLocalDb is re-serialized whole and parsed
                    // as the item list.
                    protected Void doInBackground(Integer... params) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            // Online: call the web service; offline: query the local database
                            if (Helper.useLocalDb == false) {
                                final String METHOD_NAME = methodName;
                                final String NAMESPACE = "http://tempuri.org/";
                                final String URL = Helper.getServiceUrl();
                                final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

                                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                                // Each map entry becomes a SOAP property through toString;
                                // onCreate passes an empty map, so no parameters are sent.
                                for (Object o : hm.entrySet()) {
                                    Map.Entry pair = (Map.Entry) o;
                                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // dotNet makes ksoap2 format the envelope the way .NET SOAP
                                // services expect.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                                androidHttpTransport.call(SOAP_ACTION, envelope);

                                // If the response is not a SoapPrimitive, the cast throws and the
                                // outer catch logs it.
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                String jsonString = String.valueOf(response.toString());
                                jsonArray = new JSONArray("[" + jsonString + "]");
                            } else {
                                String query = "SELECT TblCounter.CounterID, TblCounter.CounterCode, TblCounter.CounterName, " +
                                        "TblCounter.LocationID, TblCounter.OpeningBalance, TblCounter.StoreID, tblStore.StoreCode, " +
                                        "tblStore.StoreName  FROM TblCounter LEFT OUTER JOIN tblStore ON TblCounter.StoreID = tblStore.StoreID ORDER BY tblStore.StoreName, TblCounter.CounterName ";

                                jsonArray = Helper.queryLocalDb(methodName, query, null);
                            }

                            String sp_method = jsonArray.getJSONObject(0).getString(TAG_METHOD);
                            String sp_success = jsonArray.getJSONObject(0).getString(TAG_SUCCESS);
                            // Proceeds only when the response echoes "cf_counter" with success
                            // "1"; otherwise counterItems keeps its previous contents (initially
                            // empty) and counterLoaded stays false.
                            if (sp_method.equals("cf_counter") && sp_success.equals("1")) {
                                String json_data = "";
                                if (Helper.useLocalDb == false) {
                                    json_data = jsonArray.getJSONObject(0).getString(TAG_JSON_DATA);
                                } else {
                                    json_data = jsonArray.toString();
                                }
                                try {
                                    jsonArray = new JSONArray(json_data);
                                    // The new list is assigned before the loop, so a parse error
                                    // partway through leaves a partial list with counterLoaded
                                    // still false.
                                    counterItems = new ArrayList<Helper.CheckItemObject>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String key = jsonArray.getJSONObject(i).getString("CounterID");
                                        String val = jsonArray.getJSONObject(i).getString("CounterName");
                                        counterItems.add(new Helper.CheckItemObject((key.trim()), val.trim()));
                                    }
                                    counterLoaded = true;
                                } catch (JSONException e) {
                                    Log.d("JSON counter: ", "Error in counter parser.");
                                }
                            } else {
                                Log.d("counter : ", "counter not found.");
                            }
                        } catch (Exception e) {
                            // Network, cast and JSON failures all end here; onPostExecute still
                            // runs with whatever counterItems holds.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    // Runs on the UI thread and builds the adapter even from an empty list.
                    // BindData has already run by now, so in edit mode the stored IDs can be
                    // ticked, though after a failed load none match.
                    protected void onPostExecute(Void result) {
                        lvCounter.setAdapter(new Helper.CustomListView(ctx, counterItems));
                        lvCounter.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                Object o = lvCounter.getItemAtPosition(i);
                                Log.d("list item",o.toString());
                            }

                        });
                        if (_mode.equals("edit")) {
                            BindCounter();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Same flow as LoadCounter, with the Security_Groups query, the "cf_member" marker, GroupID as
     * the id and Name as the label.
     */
    private void LoadMember(final String methodName, final HashMap hm) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>() {
                    protected void onPreExecute() {

                    }

                    public String TAG_METHOD = "method";
                    public String TAG_SUCCESS = "success";
                    public String TAG_JSON_DATA = "jsondata";

                    protected Void doInBackground(Integer... params) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            // Online: call the web service; offline: query the local database
                            if (Helper.useLocalDb == false) {
                                final String METHOD_NAME = methodName;
                                final String NAMESPACE = "http://tempuri.org/";
                                final String URL = Helper.getServiceUrl();
                                final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

                                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                                for (Object o : hm.entrySet()) {
                                    Map.Entry pair = (Map.Entry) o;
                                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                                androidHttpTransport.call(SOAP_ACTION, envelope);

                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                String jsonString = String.valueOf(response.toString());
                                jsonArray = new JSONArray("[" + jsonString + "]");
                            } else {
                                String query = "SELECT GroupID, Name, Description, CreatedBy, CreationDate FROM Security_Groups order by Name asc";
                                jsonArray = Helper.queryLocalDb(methodName, query, null);
                            }

                            String sp_method = jsonArray.getJSONObject(0).getString(TAG_METHOD);
                            String sp_success = jsonArray.getJSONObject(0).getString(TAG_SUCCESS);
                            // A response without marker "cf_member" and success "1" leaves
                            // memberItems unchanged and memberLoaded false.
                            if (sp_method.equals("cf_member") && sp_success.equals("1")) {
                                String json_data = "";
                                if (Helper.useLocalDb == false) {
                                    json_data = jsonArray.getJSONObject(0).getString(TAG_JSON_DATA);
                                } else {
                                    json_data = jsonArray.toString();
                                }
                                try {
                                    jsonArray = new JSONArray(json_data);
                                    memberItems = new ArrayList<Helper.CheckItemObject>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String key = jsonArray.getJSONObject(i).getString("GroupID");
                                        String val = jsonArray.getJSONObject(i).getString("Name");
                                        memberItems.add(new Helper.CheckItemObject((key.trim()), val.trim()));
                                    }
                                    memberLoaded = true;
                                } catch (JSONException e) {
                                    Log.d("JSON counter: ", "Error in counter parser.");
                                }
                            } else {
                                Log.d("member : ", "member not found.");
                            }
                        } catch (Exception e) {
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    // As with counters, BindMember runs in edit mode whether or not the load
                    // succeeded.
                    protected void onPostExecute(Void result) {
                        lvMember.setAdapter(new Helper.CustomListView(ctx, memberItems));
                        lvMember.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                Object o = lvMember.getItemAtPosition(i);
                                Log.d("list item", o.toString());
                            }

                        });
                        if (_mode.equals("edit")) {
                            BindMember();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * The default for a new user is active; onCreate calls this before BindData, so in edit mode
     * the stored flag overrides it.
     */
    private void initData() {
        ckActive.setChecked(true);
    }

    /**
     * Stops silently after validate marks the field errors. The username and password are sent as
     * typed, with no trimming.
     */
    void SaveData() {
        if (!validate()) {
            return;
        }
        Log.d("POS Type ", _type);
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("UserName", txtUser.getText().toString());
        p.put("Password", txtPassword.getText().toString());
        p.put("FirstName", txtFName.getText().toString());
        p.put("LastName", txtLName.getText().toString());
        p.put("Address", txtAddress.getText().toString());
        p.put("Phone", txtPhone.getText().toString());
        p.put("FAX", txtFax.getText().toString());
        p.put("Active", (ckActive.isChecked()) ? "1" : "0");
        String slct = "";
        // Reads ticks only when the load succeeded and an adapter exists. Otherwise it falls back
        // to the original counterIDS, so a failed or still-pending load does not clear the user's
        // saved counters.
        boolean counterReady = counterLoaded && lvCounter.getAdapter() != null;
        for (int i = 0; counterReady && i < lvCounter.getAdapter().getCount(); i++) {
            if (((Helper.CheckItemObject) lvCounter.getAdapter().getItem(i)).getChecked()) {
                // Each ticked ID is prefixed with a comma, so ticking "3" and "7" builds ",3,7".
                slct += "," + ((Helper.CheckItemObject) lvCounter.getAdapter().getItem(i)).getId();
            }
        }
        // Trims and strips one leading comma: ",3,7" becomes "3,7", and no ticks gives "". A
        // fallback value such as "3, 7" passes through unchanged.
        p.put("CounterIDS", (counterReady ? slct : counterIDS).trim().replaceFirst("^,", ""));
        slct = "";
        boolean memberReady = memberLoaded && lvMember.getAdapter() != null;
        for (int i = 0; memberReady && i < lvMember.getAdapter().getCount(); i++) {
            if (((Helper.CheckItemObject) lvMember.getAdapter().getItem(i)).getChecked()) {
                slct += "," + ((Helper.CheckItemObject) lvMember.getAdapter().getItem(i)).getId();
            }
        }
        // Same rule for groups: ticked IDs when memberReady, otherwise the original memberIDS
        // string.
        p.put("MemberIDS", (memberReady ? slct : memberIDS).trim().replaceFirst("^,", ""));
        // The single record is wrapped in a list before Helper.toJson, so "detail" carries an
        // array of one record.
        ArrayList<HashMap<String, String>> al = new ArrayList<>();
        al.add(p);
        String jArray = Helper.toJson(al);
        // Mode "" inserts; "edit" updates and also sends user_id. Any other mode value does
        // nothing after validation.
        if (_mode.equals("")) {
            HashMap<String, String> rp = new HashMap<String, String>();
            rp.put("detail", jArray);
            if (!Helper.useLocalDb) {
                Helper.callService(ctx, "cf_insertuser", rp, "Adding User");
            } else {
                Helper.executeLocal(ctx, "cf_insertuser", rp);
            }
        } else if (_mode.equals("edit")) {
            HashMap<String, String> rp = new HashMap<String, String>();
            // UserID comes from the "user" JSON, unless a separate "UserID" extra replaced it in
            // onCreate.
            rp.put("user_id", UserID);
            rp.put("detail", jArray);
            if (!Helper.useLocalDb) {
                Helper.callService(ctx, "cf_updateuser", rp, "Updating User");
            } else {
                Helper.executeLocal(ctx, "cf_updateuser", rp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // getSupportActionBar is called without a null check, so the activity theme must provide
        // an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);

        txtUser = (EditText) findViewById(R.id.txtUser);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtFName = (EditText) findViewById(R.id.txtFName);
        txtLName = (EditText) findViewById(R.id.txtLName);
        txtAddress = (EditText) findViewById(R.id.txtAddress);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtFax = (EditText) findViewById(R.id.txtFax);
        ckActive = (CheckBox) findViewById(R.id.ckActive);
        lvMember = (ListView) findViewById(R.id.lvMember);
        lvCounter = (ListView) findViewById(R.id.lvCounter);

        // The loads are only scheduled here; their callbacks run after this method finishes, so
        // _mode and counterIDS/memberIDS set below are already in place when BindCounter and
        // BindMember read them.
        LoadCounter("cf_counter", new HashMap<String, String>());
        LoadMember("cf_member", new HashMap<String, String>());

        // Sets the default before the extras are read, so edit-mode data can override it.
        initData();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("type") != null) {
                _type = extras.getString("type").toString();
            }
            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();
                if (_mode.equals("edit")) {
                    // In edit mode the "user" extra must be present; its toString is called
                    // without a null check.
                    BindData(this, extras.getString("user").toString());
                }
            }
            // A non-null UserID extra overrides any ID read by BindData and locks the username
            // field.
            if (extras.getString("UserID") != null) {
                UserID = extras.getString("UserID").toString();
                txtUser.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in mnu; after Helper.setupMenu, the save item is forced visible on this
        // screen.
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itmID = item.getItemId();
        // Helper.handleMenuItem sees every selected item before this activity's own handling,
        // including home and save.
        Helper.handleMenuItem(ctx, itmID);
        if (itmID == android.R.id.home) {
            // With type "user", home reopens SearchUser with type and parent extras before
            // finishing; with any other type, it only finishes.
            if (_type.equals("user")) {
                Intent i = new Intent(getBaseContext(), SearchUser.class);
                i.putExtra("type", "user");
                i.putExtra("parent", "dashboard");
                startActivity(i);
            }
            finish();
            return true;
        } else if (itmID == R.id.save) {
            SaveData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Username and password must each be at least 4 characters: "abc" fails and "abcd" passes, and
     * the equals("") check is already covered by the length test. Both fields are checked every
     * time, so both errors can show at once, and setError(null) clears an earlier error once a
     * field passes.
     */
    public boolean validate() {
        boolean valid = true;
        String userName = txtUser.getText().toString();
        String password = txtPassword.getText().toString();

        if (userName.equals("") || userName.length() < 4) {
            txtUser.setError("enter username");
            valid = false;
        } else {
            txtUser.setError(null);
        }
        if (password.equals("") || password.length() < 4) {
            txtPassword.setError("enter password");
            valid = false;
        } else {
            txtPassword.setError(null);
        }

        return valid;
    }
}
