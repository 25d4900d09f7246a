/*
 * Handles license activation for the POS app. The user types or scans a key, and a chain of SOAP
 * calls validates it, decodes it and, when a company and store are set, records its expiry on the
 * service before the login screen opens. callWebMethod runs each call on a worker thread and posts
 * the method name and response to handler. On the main thread, handler picks the next call from
 * that name, so each step starts only after the previous one answers. Fields filled by background
 * threads at creation, and base64EncodedKey set during decoding, carry data between steps.
 */
package com.cf.pos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LicenseActivity extends Activity {

    // set in onCreate from the settings "countryurl" and "licenseurl"
    private String _demoCountryUrl="";
    /**
     * Endpoint for every SOAP call except cf_update_license, read in onCreate from
     * Helper.getLicenseUrl.
     */
    private String _demoUrl = "";
    /**
     * Sent as user_guid in the SetDemoKey request; nothing shown assigns it past this empty
     * initial value.
     */
    String guid="";
    Button _submitButton;
    Button _scanButton;
    TextView _status;
    EditText _licenseText;
    ProgressDialog pd;
    String methodReq = "";
    /**
     * Written by the worker thread in callWebMethod with the raw response text.
     */
    private String resp;
    /**
     * Filled by getPublicCountry's thread and sent as user_pc in SetDemoKey; it is "NoCountry"
     * when the lookup fails.
     */
    String retCountry="";
    /**
     * Filled by getInfo's thread and sent as location with UpdateValidator; until that thread
     * finishes it is still empty.
     */
    String retCPU="";
    Activity act;
    Context pbcon;
    /**
     * Shared between handler steps: set from the DecKey response and saved through Helper.K1
     * either right away or after cf_update_license reports success.
     */
    String base64EncodedKey="";

    /**
     * Shows a cancelable progress dialog, then builds and sends the SOAP request off the UI
     * thread. Its result always returns through handler as a Message with "method" and "resp"
     * entries, so callers chain steps there rather than on a return value.
     */
    private final void callWebMethod(final String methodName, final HashMap params, final String requestTag) {
        pd = new ProgressDialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Working, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        Thread networkThread = new Thread() {
            public void run() {
                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                String NAMESPACE = "http://tempuri.org/";
                String URL = _demoUrl;
                // cf_update_license goes to the service URL from Helper; every other method uses
                // the license URL.
                if(methodName.equals("cf_update_license")){
                    URL = Helper.getServiceUrl();
                }else{
                    URL = _demoUrl;
                }

                SoapObject rpc = new SoapObject(NAMESPACE, methodName);
                Set s = params.entrySet();
                Iterator it = s.iterator();
                // Each map entry becomes one request property, with key and value turned into
                // strings via toString.
                while (it.hasNext()) {
                    Map.Entry m = (Map.Entry) it.next();
                    String key = m.getKey().toString();
                    String value = m.getValue().toString();
                    rpc.addProperty(key, value);
                }
                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet mode makes ksoap2 use the qualified element style a .NET web service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(rpc);
                HttpTransportSE transport = new HttpTransportSE(URL);
                SoapPrimitive response = null;
                String responseString = "";
                // Any failure, including a network error or a result that is not a SoapPrimitive,
                // leaves responseString empty, which handler treats as a failed registration.
                try {

                    transport.call(SOAP_ACTION, envelope);
                    response = (SoapPrimitive) envelope.getResponse();
                    resp = String.valueOf(response.toString());
                    responseString = String.valueOf(response.toString());
                } catch (Exception e) {
                    Log.d("CFSOAP ERROR", "Network error.");
                }
                Message msg = new Message();
                Bundle bun = new Bundle();

                bun.putString("method", methodName);
                bun.putString("resp", responseString);
                msg.setData(bun);
                // A new Message keeps what at 0, which is the only case handler processes.
                handler.sendMessage(msg);
            }
        };
        networkThread.start();
    }

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so
     * callbacks run there and may touch views. The response decides the next step: UpdateValidator
     * leads to DecKey, DecKey leads to cf_update_license or to saving the key directly, SetGuid
     * leads to SetDemoKey, and the final steps open LoginActivity.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 0) {
                try {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    if (data.get("resp") != null) {
                        // The strings "null", "false" and the empty string all count as failure
                        // and go to onRegFailed("resp"), so a network error ends here too.
                        if (!data.get("resp").toString().equals("null") && !data.get("resp").toString().equals("false") && !data.get("resp").toString().equals("")) {
                            if (data.get("method").toString().equals("SetDemoKey")) {
                                if (data.get("resp").toString().equals("true")) {
                                    if (pd != null) {
                                        pd.dismiss();
                                    }
                                    // With a custom server configured, the stored server URL is
                                    // left unchanged.
                                    if(Helper.useCustomServer) {
                                    }else{
                                        Helper.saveServerUrl(pbcon, "www.vendor.example");

                                    }
                                    Helper.m1(pbcon);
                                    Intent intent = new Intent(pbcon, LoginActivity.class);
                                    startActivity(intent);
                                    ((Activity)pbcon).finish();
                                }
                            }

                            // On success, this step registers a demo key with the name typed in
                            // the license field, the guid field and the country found at startup.
                            if (data.get("method").toString().equals("SetGuid")) {

                                if (data.get("resp").toString().equals("true")) {
                                    if (pd != null) {
                                        pd.dismiss();
                                    }
                                    HashMap hs = new HashMap();
                                    hs.put("app_name", "POS DEMO ANDROID");
                                    hs.put("user_name", _licenseText.getText().toString());
                                    hs.put("user_guid", guid);
                                    hs.put("user_pc", retCountry);
                                    String functionName = "SetDemoKey";
                                    callWebMethod(functionName, hs, "POS Reg");
                                }
                            }

                            if (data.get("method").toString().equals("UpdateValidator")) {
                                if (pd != null) {
                                    pd.dismiss();
                                }

                                // Any non-empty reply other than "true" or "false" reaches this
                                // else branch; "false" is already rejected above.
                                if (data.get("resp").toString().equals("true")) {
                                    HashMap hs = new HashMap();

                                    // The decoding step sends the typed license text as strEnc,
                                    // along with a fixed key value.
                                    hs.put("key", "YOUR_DECRYPTION_KEY");
                                    hs.put("strEnc", _licenseText.getText().toString());

                                    String functionName = "DecKey";
                                    callWebMethod(functionName, hs, "POS Parse Key");
                                }else{
                                    onRegFailed("UpdateValidator");
                                }
                            }

                            if (data.get("method").toString().equals("DecKey")) {

                                // Replies of 14 characters or fewer are ignored without a message;
                                // the buttons are still re-enabled below.
                                if(data.get("resp").toString().length()>14){
                                    byte[] data2 = data.get("resp").toString().getBytes("UTF-8");
                                    base64EncodedKey = Base64.encodeToString(data2, Base64.DEFAULT);
                                    // With both company and store ids set, the expiry is sent to
                                    // the service before the key is saved; otherwise the key is
                                    // saved at once.
                                    if(!Helper.companyId.equals("") && !Helper.storeId.equals("")) {
                                        // key format: start date, days to add, count
                                        try {
                                            String factoryKey = new String(data2, "UTF-8");
                                            String[] fk = factoryKey.split(",");
                                            // Only a three-field key is used, and the third field
                                            // is not read. Any other field count stops here
                                            // without a message.
                                            if (fk.length == 3) {
                                                String startDate = fk[0];
                                                String addDays = fk[1];

                                                DateFormat dfm = new SimpleDateFormat("yyyy-MMM-dd");
                                                Calendar c = Calendar.getInstance();
                                                try {
                                                    c.setTime(dfm.parse(startDate));
                                                    int d = Integer.valueOf(addDays);

                                                    // Expiry is the start date plus the day count plus
                                                    // one. For a start of day X and a count of 30,
                                                    // validity is day X plus 31, formatted back as
                                                    // yyyy-MMM-dd.
                                                    c.add(Calendar.DATE, d+1);
                                                    String newdate = dfm.format(c.getTime());

                                                    HashMap hs = new HashMap();
                                                    hs.put("company_id", Helper.companyId);
                                                    hs.put("store_id", Helper.storeId);
                                                    hs.put("validity", newdate);
                                                    hs.put("licensetype", "1");

                                                    String functionName = "cf_update_license";
                                                    callWebMethod(functionName, hs, "POS Update License");

                                                } catch (Exception e) {
                                                    Log.d("LicenseKey", "" + e.getMessage());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.d("LicenseKey", "" + e.getMessage());
                                        }

                                    }else{
                                        Helper.K1(pbcon, base64EncodedKey);
                                        // DEMO and FREE editions skip Helper.d1; every other
                                        // edition calls it before login.
                                        if(Helper.edition.equals("DEMO") || Helper.edition.equals("FREE")){

                                        }else{
                                            Helper.d1(pbcon);
                                        }
                                        Intent intent = new Intent(pbcon, LoginActivity.class);
                                        startActivity(intent);

                                        ((Activity)pbcon).finish();
                                    }


                                }

                            }

                            if (data.get("method").toString().equals("cf_update_license")) {
                                if (pd != null) {
                                    pd.dismiss();
                                }

                                try{
                                    Log.d("update license resp", data.get("resp").toString()    );
                                    // The reply must be JSON with a "success" member; only the
                                    // value 1 saves the key and opens login. Other values, or a
                                    // parse error, only log.
                                    JSONObject jObj = new JSONObject(data.get("resp").toString());
                                    String success = jObj.get("success").toString();

                                    Log.d("update license success", success);

                                    if(success.equals("1")){

                                        Helper.K1(pbcon, base64EncodedKey);
                                        if(Helper.edition.equals("DEMO") || Helper.edition.equals("FREE")){

                                        }else{
                                            Helper.d1(pbcon);
                                        }
                                        Log.d("launching login", "ok");
                                        Intent intent = new Intent(pbcon, LoginActivity.class);
                                        startActivity(intent);
                                        ((Activity)pbcon).finish();

                                    }

                                }catch (Exception e){
                                    Log.d("update license return",e.getMessage());
                                }


                            }




                        }else{

                            onRegFailed("resp");

                        }
                    }else{
                        onRegFailed("resp");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onRegFailed("msg exception:"+e.getMessage());
                }
            }
            // Runs after every message, so both buttons become usable again whether the step
            // failed, finished or started another call.
            _submitButton.setEnabled(true);
            _scanButton.setEnabled(true);

            // check again
            if (pd != null) {
                pd.dismiss();
            }
            return false;
        }
    });

    /**
     * Builds a text with the CPU ABI, then every line of /proc/cpuinfo ended by a semicolon, on a
     * background thread. It stores the text in retCPU without signaling, so a read made before the
     * thread ends sees the previous value.
     */
    private void getInfo() {

        Thread networkThread = new Thread() {
            public void run() {
                StringBuffer sb = new StringBuffer();
                sb.append("abi: ").append(Build.CPU_ABI).append("n");
                if (new File("/proc/cpuinfo").exists()) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                        String aLine;
                        while ((aLine = br.readLine()) != null) {
                            sb.append(aLine + ";");
                        }
                        br.close();
                    } catch (IOException e) {
                        retCPU = "CPU Not Found";
                    }
                }
                retCPU = sb.toString();
            }
        };
        networkThread.start();

    }

    /**
     * Fetches JSON from the configured country URL and keeps its "country" member. A bad URL,
     * network error or missing member sets "NoCountry" instead.
     */
    public void getPublicCountry() {
        Thread networkCountry = new Thread() {
            @Override
            public void run() {
                try {
                    URL oracle = new URL(_demoCountryUrl); // URL to Parse
                    String res = IOUtils.toString(oracle);
                    JSONObject jObj = new JSONObject(res);
                    String ret = jObj.getString("country");
                    retCountry = ret;
                } catch (Exception e) {
                    retCountry = "NoCountry";
                }
            }
        };
        networkCountry.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result is null when this activity result did not come from the barcode scan, so
        // other results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String result = null;
            int duration = Toast.LENGTH_SHORT;
            if (scanResult.getContents() == null) {
                result = "Cancelled";
                duration = Toast.LENGTH_SHORT;
            } else {
                // Only QR codes are taken: surrounding whitespace and line separators are removed,
                // the text goes into the field, and submit is clicked. That click still passes
                // through validate.
                if (scanResult.getFormatName().equals("QR_CODE")) {
                     result = scanResult.getContents()
                            .trim()
                            .replace(System.getProperty("line.separator")
                                    .toString(), "");

                        _licenseText.setText(result);
                        _submitButton.performClick();
                        return;
                } else {
                    result = "Incorrect Barcode " + scanResult.getContents();
                    duration = Toast.LENGTH_LONG;
                }
            }
            Toast toast = Toast.makeText(this, result, duration);
            toast.show();
        }
    }

    /**
     * pbcon and act are set before any listener or thread can use them as the context for dialogs,
     * toasts and intents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        this.setTitle("CF POS : License");
        pbcon = this;
        act = this;
        Helper.setupActivity(this);
        _demoUrl = Helper.getLicenseUrl(this);
        _demoCountryUrl = Helper.readPref(this, "countryurl");

        // Helper.d is a one-shot flag: it changes the prompt text for this launch and is then
        // cleared.
        if(Helper.d){
            TextView tv=(TextView) findViewById(R.id.textView2);
            tv.setText("Enter Your License Key");
            Helper.d = false;
        }
        _licenseText = (EditText) findViewById(R.id.input_license);
        _submitButton = (Button) findViewById(R.id.btn_submit);
        _scanButton = (Button) findViewById(R.id.btnScan);

        _scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(act);
                integrator.setCaptureActivity(ToolbarCaptureActivity.class);
                integrator.initiateScan();
            }
        });

        _submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!validate()) {
                    onRegFailed("validate key length");
                    return;
                }

                // Both buttons stay disabled while the request chain runs; handler or onRegFailed
                // turns them back on.
                _submitButton.setEnabled(false);
                _scanButton.setEnabled(false);

                HashMap hs = new HashMap();
                hs.put("key", _licenseText.getText().toString().trim());
                hs.put("app", "Android Key");
                hs.put("location", retCPU.trim());
                hs.put("days", "");
                methodReq = "UpdateValidator";
                String functionName = "UpdateValidator";
                callWebMethod(functionName, hs, "POS Key");

            }
        });

        // Both lookups start only after the listeners are set and run at the same time as user
        // input.
        getPublicCountry();
        getInfo();

    }

    /**
     * Shows a long toast naming the failing step and re-enables only the submit button; the scan
     * button is re-enabled by handler after each response.
     */
    public void onRegFailed(String from) {
        Log.d("License", "Failed");
        Toast.makeText(act, "Invalid license key. Please try again and make sure you have internet connection. On ("+from+")", Toast.LENGTH_LONG).show();
        _submitButton.setEnabled(true);
    }

    public void onRegSuccess() {
        _submitButton.setEnabled(true);
    }

    /**
     * Accepts a trimmed key of at least 8 characters, so a 7-character entry such as "ABC1234"
     * fails. It also sets or clears the field's error hint to match.
     */
    public boolean validate() {
        boolean valid = true;

        String name = _licenseText.getText().toString().trim();

        if (name.isEmpty() || name.length() < 8) {
            _licenseText.setError("enter a valid license");
            valid = false;
        } else {
            _licenseText.setError(null);
        }

        return valid;
    }

}
