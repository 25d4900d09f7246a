/*
 * Runs the point-of-sale login screen, then the step where the user picks a counter before the
 * dashboard opens. onCreate sends the user to registration when no server URL is stored, and
 * otherwise wires two login modes: username and password, or a password typed on an on-screen
 * keypad. Login runs a background task that calls a SOAP web service or queries the local
 * database, then reads the "method" and "success" fields of the first result row. A successful
 * cf_auth result leads to onLoginSuccess, which starts a second cf_user_counter call. A successful
 * counter result shows a dialog listing the counters, and choosing one stores it in Helper and
 * opens DashboardActivity.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginActivity extends Activity {

    /**
     * Appends a keypad digit to the keypad password field by rewriting the field with its current
     * text plus the new character.
     */
    void addText(String addText) {

        String s = _passwordTextN.getText().toString();
        _passwordTextN.setText(s+addText);
    }

    /**
     * Deletes the last character of the keypad password field, so "123" becomes "12"; an empty
     * field is left unchanged.
     */
    void remText() {

        String s = _passwordTextN.getText().toString();
        if(s.length()>0){
            _passwordTextN.setText(s.substring(0,s.length()-1));
        }
    }

    /**
     * Changes the hint text only in the DEMO edition, picking the message for the current mode
     * from _isSwitchOld; other editions leave the view as it is.
     */
    void demoText(TextView _demoText){
        if(Helper.edition.equals("DEMO")) {
            String text = "";
            if (_isSwitchOld) {
                text = "DEMO username and password are \n admin/admin | sales/sales";
            }
            else {
                text = "DEMO password is 1234";
            }
            _demoText.setText( text);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DBManager o_DBMgr = new DBManager(this);
        o_DBMgr.openDatabase();
        o_DBMgr.closeDatabase();

        Helper.setupActivity(this);

        setContentView(R.layout.activity_login_ex);
        setTitle("CF POS : User Login");

        // Clears any earlier counter choice, so a counter has to be picked again after each login.
        Helper.counterSelected=false;
        pbcon = this;

        final Context context = pbcon;
        Helper.initContext(context);

        String ss="";

        boolean boo=true;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String url = pref.getString("serverurl", null);

        // The "isretail" preference is read as a string first; if that throws and the message
        // mentions boolean, it is read again as a boolean and turned into "true" or "false".
        try{
            ss = (pref.getString("isretail", "retail"));
        }
        catch(Exception ex){
            // the preference may have been stored as a boolean
            if(ex.getMessage().toLowerCase().contains("boolean")){

                boo=(pref.getBoolean("isretail",true));
                ss=String.valueOf(boo);
            }
        }

        if(ss.toLowerCase().contains("retail") || ss.toLowerCase().contains("true") || ss.contains("1") ){
        }

        // May be null when the preference was never saved.
        Helper.validator = pref.getString("validator", null);
        boolean b_iss=(pref.getBoolean("hidesettings", false));

        // The "hidesettings" preference hides the settings view on this screen.
        if (b_iss==true){
            TextView _month = (TextView) findViewById(R.id.settings);
            _month.setVisibility(View.GONE);
        }

        // With no stored server URL the user is sent to RegisterActivity, and this activity
        // finishes and returns before any view is wired.
        if (url==null){
            final Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        else {
            // On first launch, and only if Helper asks for it, a non-cancelable dialog asks for
            // the business type: item 0 saves "retail" and sets isRetail to true, item 1 saves
            // "restaurant". Either choice then starts the product image download, and Cancel
            // closes this activity.
            if(Helper.firstLaunch && Helper.askBusinessType){
                String[] items = new String[]{"Retail","Restaurant with Retail"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select your Business Type");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Helper.saveBusinessType(pbcon,i==0 ? "retail" : "restaurant");
                        Helper.isRetail = i==0;
                        Helper.downloadProductImages(pbcon, "Downloading product image for first time only, Please wait...");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.getListView().setPadding(Helper.dpToPx(pbcon,30), Helper.dpToPx(pbcon,15), Helper.dpToPx(pbcon,30), Helper.dpToPx(pbcon,0));
                alert.setCancelable(false);
                alert.show();
            }
        }

        // The license check runs for every edition except DEMO and FREE.
        if(!Helper.edition.equals("DEMO") && !Helper.edition.equals("FREE")) {
            Helper.checkLicense(this);
        }

        _usernameText = (EditText) findViewById(R.id.input_username);
        _passwordText = (EditText) findViewById(R.id.input_password);
        _passwordTextN = (EditText) findViewById(R.id.input_passwordN);
        _loginButton = (Button) findViewById(R.id.btn_login);
        _loginButtonN = (Button) findViewById(R.id.btn_loginN);
        _switchO = (Button) findViewById(R.id.switchO);
        _switchN = (Button) findViewById(R.id.switchN);
        _status = (TextView) findViewById(R.id.status);
        _demoText = (TextView) findViewById(R.id.textView33);

        // Outside DEMO the demo hint is cleared. In DEMO the fields are filled in ahead, and the
        // null checks let the screen work with a layout that lacks some of these fields.
        if(!Helper.edition.equals("DEMO")) {
            _demoText.setText("");
            setTitle("CF POS");
        }else {
            if(_usernameText!=null)
                _usernameText.setText("admin");
            if(_passwordText!=null)
                _passwordText.setText("admin");
            if(_passwordTextN!=null)
                _passwordTextN.setText("12345");
            setTitle("CF POS DEMO");
            demoText(_demoText);
        }

        // Text-mode login: after validate passes, the button is disabled until the task ends.
        // Username and password are passed as the field contents and turned into strings inside
        // Login.
        _loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!validate()) {
                    onLoginFailed();
                    return;
                }
                _loginButton.setEnabled(false);

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("username", _usernameText.getText());
                params.put("pass", _passwordText.getText());
                Login( "cf_auth", params, "POS Login");
            }
        });

        // Keypad login sends an empty username, so on the local database path the user is found by
        // password alone.
        _loginButtonN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!validate()) {
                    onLoginFailed();
                    return;
                }
                _loginButtonN.setEnabled(false);

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("username", "");
                params.put("pass", _passwordTextN.getText());
                Login( "cf_auth", params, "POS Login");
            }
        });

        // Switches to text mode: _isSwitchOld becomes true, the text fields and status are
        // cleared, and the text layout replaces the keypad layout.
        _switchN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _status.setText("");
                _isSwitchOld = true;
                _passwordText.setText("");
                _usernameText.setText("");
                demoText(_demoText);
                findViewById(R.id.numericStyle).setVisibility(View.GONE);
                findViewById(R.id.textStyle).setVisibility(View.VISIBLE);
            }
        });

        // Switches back to keypad mode, the starting mode since _isSwitchOld starts false, and
        // clears only the keypad field.
        _switchO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _status.setText("");
                _passwordTextN.setText("");
                _isSwitchOld = false;

                demoText(_demoText);
                findViewById(R.id.numericStyle).setVisibility(View.VISIBLE);
                findViewById(R.id.textStyle).setVisibility(View.GONE);
            }
        });

        // Each keypad button appends its digit through addText, and the back button removes one
        // digit through remText.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remText();
            }
        });
        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("1");
            }
        });
        findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("2");
            }
        });
        findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("3");
            }
        });
        findViewById(R.id.btn4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("4");
            }
        });
        findViewById(R.id.btn5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("5");
            }
        });
        findViewById(R.id.btn6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("6");
            }
        });
        findViewById(R.id.btn7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("7");
            }
        });
        findViewById(R.id.btn8).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("8");
            }
        });
        findViewById(R.id.btn9).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("9");
            }
        });
        findViewById(R.id.btn0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addText("0");
            }
        });
        Helper.setupActivity(this);
    }

    /**
     * Shows a toast and re-enables the login button of the mode in use, which is the button the
     * click handler disabled.
     */
    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_SHORT).show();
        if(_isSwitchOld)
            _loginButton.setEnabled(true);
        else
            _loginButtonN.setEnabled(true);
    }

    /**
     * Checks the fields of the current mode and returns false if any fails, setting an error
     * message on each field that fails. Text mode needs a username of 4 to 20 characters; both
     * modes need a password of 4 to 10 characters. For example, "abc" fails and "abcd" passes.
     */
    public boolean validate() {
        boolean valid = true;
        EditText edit = _passwordTextN;
        String username = "";
        if(_isSwitchOld)
        {edit = _passwordText;
            username = _usernameText.getText().toString();}

        String password = edit.getText().toString();

        if(_isSwitchOld) {
            if (username.isEmpty() || username.length() < 4 || username.length() > 20) {
                _usernameText.setError("enter a valid user name");
                valid = false;
            } else {
                _usernameText.setError(null);
            }
        }

        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            edit.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            edit.setError(null);
        }
        return valid;
    }

    /**
     * Raw SOAP response string from the latest remote call.
     */
    private String resp;
    /**
     * Runs after a successful cf_auth result. It re-enables the login button and requests the
     * counters of the Helper.userId that the auth step just stored.
     */
    public void onLoginSuccess() {
        _status.setText("");
        if(_isSwitchOld)
            _loginButton.setEnabled(true);
        else
            _loginButtonN.setEnabled(true);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", Helper.userId);

        Login("cf_user_counter",params, "POS Loading Counter");
    }

    /**
     * Opens SettingsActivity; called from the layout with the clicked view.
     */
    public void onSettings(View v) {
        Intent intentService = new Intent(pbcon, SettingsActivity.class);
        startActivity(intentService);
    }

    /**
     * Result code shared between each background task and its onPostExecute: "failed",
     * "auth_succeed" or "login_succeed". It is reset to "failed" at the start of each run.
     */
    String ret="failed";
    /**
     * Runs one request on the thread pool: onPreExecute shows a progress dialog, doInBackground
     * gets and reads the result rows, and onPostExecute acts on the returned code. The intent
     * argument is not read here.
     */
    private final void Login(final String methodName, final HashMap<String, Object> params, final String intent){
        new AsyncTask<Integer, Void, String>() {
            @Override
            @SuppressLint("StaticFieldLeak")
            protected String doInBackground(Integer... n) {
                ret = "failed";
                String method = methodName;
                String status = "0";

                try {

                    JSONArray jsonArr = new JSONArray();
                    // Remote path: each parameter becomes a string property of a SOAP 1.1 request
                    // named after the method, sent to Helper.getServiceUrl(). The single returned
                    // value is wrapped in brackets, so a response object like
                    // {"method":"cf_auth","success":"1",...} becomes a one-element array read the
                    // same way as local rows.
                    if(Helper.useLocalDb == false) {
                        // remote web service call
                        String SOAP_ACTION = "http://tempuri.org/" + method;
                        SoapObject request = new SoapObject("http://tempuri.org/", method);

                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            request.addProperty(entry.getKey().toString(), entry.getValue().toString());
                        }

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                        androidHttpTransport.call(SOAP_ACTION, envelope);

                        SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                        resp = String.valueOf(sa.toString());

                        jsonArr = new JSONArray("[" + resp + "]");

                    }
                else {
                        // local database query
                        if(methodName.equals("cf_auth")){
                            // Text mode matches both username and password. Keypad mode matches
                            // the password alone and keeps the first matching user through LIMIT
                            // 1. Each query adds the user's group names as a comma-joined roles
                            // column and the company discount settings as 'True' or 'False'.
                            if (_isSwitchOld)
                                jsonArr = Helper.queryLocalDb(methodName, "SELECT T.userid as userid, T.username as username,T.Password as pass,T.firstname as firstname,T.lastname as lastname,T.address as address,T.phone as phone,T.fax as fax,  T.active as active,T.lastname as lastname, "
                                                + "(SELECT GROUP_CONCAT(Security_Groups.Name) FROM Security_UserGroups left outer join Security_Groups on Security_Groups.GroupID = Security_UserGroups.GroupID  WHERE Security_UserGroups.UserID = T.UserID ) as roles ,  "
                                                + "(SELECT case AllowItemDisc when 1 then 'True' else 'False' end FROM TblCompany Limit 1) as allow_itemdisc,  "
                                                + "(SELECT case AllowDiscCoupon when 1 then 'True' else 'False' end FROM TblCompany Limit 1) as allow_coupondisc  "

                                                + "FROM Security_Users T WHERE T.UserName = ? And T.Password = ? ",
                                        new String[] {params.get("username").toString(), params.get("pass").toString()});

                            else
                                jsonArr = Helper.queryLocalDb(methodName,
                                                "SELECT T.userid as userid, T.username as username,T.Password as pass,T.firstname as firstname,T.lastname as lastname,T.address as address,T.phone as phone,T.fax as fax,  T.active as active,T.lastname as lastname, "
                                                + "(SELECT GROUP_CONCAT(Security_Groups.Name) FROM Security_UserGroups left outer join Security_Groups on Security_Groups.GroupID = Security_UserGroups.GroupID  WHERE Security_UserGroups.UserID = T.UserID ) as roles ,  "
                                                + "(SELECT case AllowItemDisc when 1 then 'True' else 'False' end FROM TblCompany Limit 1) as allow_itemdisc,  "
                                                + "(SELECT case AllowDiscCoupon when 1 then 'True' else 'False' end FROM TblCompany Limit 1) as allow_coupondisc  "


                                                + "FROM Security_Users T WHERE T.Password = ? LIMIT 1",
                                        new String[]{params.get("pass").toString()});
                        }

                        // The recursive split turns the user's CounterIDS into one row per ID. For
                        // "3,7" the seed string is "3,7,", which gives the words '', '3' and '7'
                        // until the remaining string is empty. The empty word is dropped by
                        // word!='' and the rest are joined to TblCounter with each counter's
                        // StoreCode.
                        if(methodName.equals("cf_user_counter")){
                            // splits the user's comma-separated CounterIDS into rows
                                jsonArr = Helper.queryLocalDb(methodName,
                                        "WITH split(word, str) AS ( " +
                                                "    SELECT '', CounterIDS || ',' FROM Security_Users where UserID = ? " +
                                                "    UNION ALL " +
                                                "SELECT substr(str, 0, instr(str, ',')), " +
                                                "substr(str, instr(str, ',')+1) " +
                                                "FROM split WHERE str!='' ) " +
                                                "SELECT TblCounter.*, TblStore.StoreCode " +
                                                "from TblCounter " +
                                                "Left Outer Join TblStore on TblCounter.StoreID = TblStore.StoreID " +
                                                " Inner Join split on split.word = TblCounter.CounterID and  word!='' ",
                                        new String[] {Helper.userId});
                        }
                        Log.d("Users", "rows: " + jsonArr.length());
                    }
                    // With no rows, method stays the requested name and status stays "0", so the
                    // call ends as a failure. With rows, both are taken from the first row, and a
                    // row missing either key throws into the outer catch.
                    method = methodName;
                    if (jsonArr.length() > 0) {
                        method = jsonArr.getJSONObject(0).getString("method");
                        status = jsonArr.getJSONObject(0).getString("success");
                    }

                    // The counter list comes from the "jsondata" string of the first remote row,
                    // or from all local rows. Each entry is put at index 0, so rows A, B, C appear
                    // in the dialog as C, B, A. ret becomes "login_succeed" only if every row has
                    // all four keys.
                    if(method.equals("cf_user_counter")  && status.equals("1")) {
                        JSONArray nArr;
                        String resp = Helper.useLocalDb == false ? jsonArr.getJSONObject(0).getString("jsondata") : jsonArr.toString();
                        try{
                            nArr = new JSONArray(resp);
                            ArrayList<HashMap<String, String>> counterList = new ArrayList<HashMap<String, String>>();
                            for (int i = 0; i < nArr.length(); i++) {
                                String counterid = nArr.getJSONObject(i).getString("CounterID");
                                String countername = nArr.getJSONObject(i).getString("CounterName");
                                String storeid = nArr.getJSONObject(i).getString("StoreID");
                                String storecode = nArr.getJSONObject(i).getString("StoreCode");
                                HashMap<String, String> counter = new HashMap<String,String>();

                                counter.put("CounterID", counterid);
                                counter.put("CounterName", countername);
                                counter.put("StoreID", storeid);
                                counter.put("StoreCode", storecode);

                                counterList.add(0, counter);
                            }

                            counterAdapter = new SimpleAdapter(
                                    LoginActivity.this.pbcon, counterList,
                                    R.layout.counter_row,
                                    new String[] {
                                            "CounterID",
                                            "CounterName"
                                    },
                                    new int[] {
                                            R.id.counterid,
                                            R.id.countername
                                    }
                            );
                            ret = "login_succeed";
                        } catch (final JSONException e) {
                            Log.d("JSON Counter: ", "Error in Counter parser.");
                        }
                }

                    // On success, the user's ID, name and roles are stored in Helper. Each
                    // discount flag is true when its column contains "True".
                    if(method.equals("cf_auth") ) {
                        if (status.equals("1")) {
                            Helper.userId = jsonArr.getJSONObject(0).getString("userid");
                            Helper.userName = jsonArr.getJSONObject(0).getString("username");
                            String pass = jsonArr.getJSONObject(0).getString("pass");
                            Helper.userRoles = jsonArr.getJSONObject(0).getString("roles");

                            Helper.allowItemDiscount = jsonArr.getJSONObject(0).getString("allow_itemdisc").contains("True") ? true : false;
                            Helper.allowCouponDiscount = jsonArr.getJSONObject(0).getString("allow_coupondisc").contains("True") ? true : false;

                            String active = jsonArr.getJSONObject(0).getString("active");
                            ret = "auth_succeed";
                        } else {
                            ret = "failed";
                        }
                    }
                } catch (Exception re) {
                    Log.e("JSON Error", Log.getStackTraceString(re));
                }
                return ret;
            }

            // "auth_succeed" starts the counter request through onLoginSuccess. "login_succeed"
            // opens the counter dialog, and any other result shows a retry message.
            @Override
            protected void onPostExecute(String result) {
                _status.setText("");
                if(result.equals("auth_succeed")) {
                    onLoginSuccess();
                } else if(result.equals("login_succeed")) {
                } else {
                    _status.setText("Please try again.");
                }

                if(result.equals("login_succeed") && null != counterAdapter) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(pbcon);
                    builder.setTitle("Select Counter");
                    // Picking a counter stores its counter, store and store code in Helper and
                    // marks it selected. It then opens the dashboard with CLEAR_TOP and SINGLE_TOP
                    // and finishes this activity, so the user cannot go back to the login screen.
                    builder.setAdapter(counterAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HashMap<String,String> item = (HashMap<String, String>) counterAdapter.getItem(which);

                            Helper.setCounterId(item.get("CounterID"));
                            Helper.setStoreId(item.get("StoreID"));
                            Helper.setStoreCode(item.get("StoreCode"));
                            Helper.counterSelected = true;

                            Intent dashboard = new Intent(pbcon, DashboardActivity.class);
                            dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(dashboard);
                            finish();
                        }
                    } );
                    // The dialog cannot be cancelled by other means, so Cancel is the only way to
                    // close it without a choice; the user stays on the login screen.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    if(null!=pd){
                        pd.dismiss();
                    }
                    final AlertDialog alert = builder.create();
                    alert.getListView().setPadding(Helper.dpToPx(pbcon,30), Helper.dpToPx(pbcon,15), Helper.dpToPx(pbcon,30), 0);
                    alert.setCancelable(false);
                    alert.show();
                }

                // After a successful auth the button and progress dialog are left alone, because
                // onLoginSuccess re-enables the button and the next task's onPreExecute dismisses
                // this dialog.
                if(result.equals("auth_succeed"))
                    return;
                if(_isSwitchOld)
                    _loginButton.setEnabled(true);
                else
                    _loginButtonN.setEnabled(true);
                if(null!=pd){
                    pd.dismiss();
                }
            }

            @Override
            protected void onPreExecute() {
                // Any dialog still open from an earlier task is dismissed first, so only one
                // progress dialog is shown at a time.
                if(null!=pd){
                    pd.dismiss();
                }
                pd = new ProgressDialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
                pd.setMessage("Working, Please wait...");
                pd.setCancelable(true);
                pd.setIndeterminate(false);
                pd.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
    }

    /**
     * The activity itself, used as the context for dialogs, intents and Helper calls, including
     * from the anonymous listeners and tasks.
     */
    Context pbcon;
    EditText _usernameText;
    EditText _passwordText;
    EditText _passwordTextN;
    Button _loginButton, _loginButtonN;
    TextView _status, _demoText;
    Button _switchO, _switchN;
    /**
     * Built by the counter branch of the background task and read when the counter dialog is shown
     * and an item is picked.
     */
    SimpleAdapter counterAdapter;
    /**
     * The progress dialog of the latest task; each onPreExecute replaces it.
     */
    ProgressDialog pd;
    /**
     * True in text mode (username and password), false in keypad mode. It chooses which fields
     * validate reads, which login button is re-enabled and which local auth query runs.
     */
    Boolean _isSwitchOld = false;
}
