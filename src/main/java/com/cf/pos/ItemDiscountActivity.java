/*
 * Lists, adds, edits and deletes discount offers or discount coupons, depending on the label
 * passed in the starting intent; onCreate normalizes that label, and it then selects service
 * method names, JSON field names and icons throughout. LoadData fetches rows through a SOAP call
 * or from a local table on a background task, then hands them to the main thread, which refills
 * mylist and hsItems and refreshes the list. The form above the list feeds the save button
 * listener: with _mode empty it inserts a row, and with _mode "edit" it rewrites the row whose old
 * name a row's edit icon stored in txtName's tag. hsItems maps each offer or coupon name to its
 * item or customer selection string, which the row's selection icon sends to OfferItemActivity and
 * onActivityResult stores and posts back. onCreate binds the list adapter before calling LoadData,
 * because onPostExecute notifies that adapter.
 */
package com.cf.pos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ItemDiscountActivity extends AppCompatActivity {

    /**
     * "edit" while a row loaded by its edit icon is being changed; the save listener sets it back
     * to "". Any other value makes a save insert a new row.
     */
    String _mode = "";
    String _type = "";
    /**
     * After onCreate this holds "Item Discount", "Discount Coupon", "Bulk Offer" or the raw intent
     * text; checks against the first two choose service methods, JSON keys and icons across the
     * class.
     */
    String label = "";
    LinearLayout btnSave;
    EditText txtName;
    EditText txtDisc;
    EditText txtFromDate;
    EditText txtToDate;
    ListView list;
    Context ctx;
    CheckBox ckActive;
    SimpleAdapter mSchedule=null;
    /**
     * Backing list of the adapter; each row is a map with keys id, offername, disc, fromdt, todt
     * and status. onCreate replaces this instance before building the adapter, so later code
     * changes it in place rather than reassigning it.
     */
    ArrayList<HashMap<String, String>> mylist=new ArrayList<HashMap<String, String>>();
    /**
     * Keyed by offer or coupon name, not by id, so a rename must move the entry to the new key;
     * the value is the selection string sent as "items".
     */
    HashMap<String, String> hsItems = new HashMap<>();
    /**
     * Created in code in onCreate and not placed in the layout here; it only holds the items text
     * of a row picked for editing.
     */
    TextView txtItems;
    /**
     * Request code for OfferItemActivity; onActivityResult does not compare it and branches on the
     * "Method" extra instead.
     */
    int returnSearch = 9999;
    /**
     * Shared by LoadData and onStop; onStop dismisses it and sets it to null.
     */
    ProgressDialog pd = null;
    TextView txtBtnText;

    Menu mnu;

    /**
     * Loads the list for the current label. Each entry of hm becomes a SOAP property, with key and
     * value taken via toString; onCreate passes an empty map, so the request carries only the
     * method name. The adapter must already be set, since onPostExecute casts list.getAdapter().
     */
    private final void LoadData(final String methodName, final HashMap hm) {

        ArrayList<String> myStringArray1 = new ArrayList<String>();

        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading data, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // The handler belongs to the calling thread, the main thread when called from onCreate;
        // the task starts 100 ms after the progress dialog is shown.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The background work writes only to the task's own fields; onPostExecute, on the
                // main thread, copies them into mylist and hsItems, so the adapter's list is never
                // changed off the main thread.
                new AsyncTask<Integer, Void, Void>(){
                    ArrayList<HashMap<String, String>> loadedRows = null;
                    HashMap<String, String> loadedItems = null;
                    // Set only by the outer catch; an empty result or a JSON parse error leaves it
                    // false, so no toast is shown for those.
                    boolean loadFailed = false;

                    @Override
                    protected Void doInBackground(Integer... params) {

                        try {
                            JSONArray jAry = new JSONArray();

                            if(!Helper.useLocalDb) {
                                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                                Iterator iterator = hm.entrySet().iterator();
                                while(iterator.hasNext()) {
                                    Map.Entry<String, String> pair = (Map.Entry) iterator.next();
                                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // Tells ksoap2 to build the request in the form .NET web services
                                // expect.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                HttpTransportSE transportSE = new HttpTransportSE(Helper.getServiceUrl());
                                transportSE.call(SOAP_ACTION, envelope);
                                // The primitive reply is wrapped in brackets, so a reply holding
                                // one JSON object becomes a one-element array whose "jsondata"
                                // string is parsed again below.
                                jAry = new JSONArray("[" + ((SoapPrimitive)envelope.getResponse()).toString() + "]");
                            }else{
                                // On the local path, labels other than these two leave jAry empty,
                                // so the method returns before parsing.
                                if(label.equals("Item Discount")) {
                                    jAry = Helper.getLocalTable("TblItemDiscount");
                                } else if(label.equals("Discount Coupon")) {
                                    jAry = Helper.getLocalTable("TblDiscountCoupon");
                                }
                            }

                            // An empty result returns with loadedRows still null; onPostExecute
                            // then keeps the current list and only refreshes it.
                            if(jAry.length() == 0){ return null; }

                            // Remote rows arrive as JSON text inside the "jsondata" field of the
                            // first element; local rows are already the array, so they are turned
                            // back into text and both paths parse the same way.
                            String jsonData = Helper.useLocalDb ? jAry.toString() : jAry.getJSONObject(0).getString("jsondata");
                            try{
                                JSONArray jsonArray = new JSONArray(jsonData);
                                loadedItems = new HashMap<>();
                                loadedRows = new ArrayList<HashMap<String, String>>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("id", jsonArray.getJSONObject(i).getString("id"));

                                    // The name key differs per label, offer_name or coupon_name,
                                    // but both are stored under "offername", so the rest of the
                                    // class reads one key.
                                    if(label.equals("Item Discount")) {
                                        map.put("offername", jsonArray.getJSONObject(i).getString("offer_name"));
                                    } else if(label.equals("Discount Coupon")) {
                                        map.put("offername", jsonArray.getJSONObject(i).getString("coupon_name"));
                                    }

                                    map.put("disc", jsonArray.getJSONObject(i).getString("disc"));
                                    map.put("todt", Helper.formatDate(jsonArray.getJSONObject(i).getString("end_dt")));
                                    map.put("fromdt", Helper.formatDate(jsonArray.getJSONObject(i).getString("start_dt")));
                                    // Only the exact string "1" counts as active; "0", "true" or
                                    // anything else shows "Inactive".
                                    map.put("status", jsonArray.getJSONObject(i).getString("active").equals("1") ? "Active" : "Inactive");

                                    if(label.equals("Item Discount")) {
                                        // The selection string (item_data or customer_data) is
                                        // kept apart from the rows and read when saving or opening
                                        // OfferItemActivity; if two rows share a name, only the
                                        // later row's string is kept.
                                        loadedItems.put(jsonArray.getJSONObject(i).getString("offer_name"), jsonArray.getJSONObject(i).getString("item_data"));
                                    }else if(label.equals("Discount Coupon")) {
                                        loadedItems.put(jsonArray.getJSONObject(i).getString("coupon_name"), jsonArray.getJSONObject(i).getString("customer_data"));
                                    }

                                    // Inserting at index 0 reverses the source order: rows A, B, C
                                    // are listed C, B, A.
                                    loadedRows.add(0, map);
                                }
                            } catch (JSONException e) {
                                Log.d("JSON error: ","Error in item discount parser.");
                            }
                        } catch (Exception ex) {
                            loadFailed = true;
                            Log.e("JSON Error", Log.getStackTraceString(ex));
                        }

                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // pd is null here if onStop ran while the task was working.
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // hsItems and mylist are replaced together so each listed name has its
                        // selection entry; mylist is cleared and refilled in place because the
                        // adapter holds this same list instance.
                        if (loadedRows != null) {
                            hsItems = loadedItems;
                            mylist.clear();
                            mylist.addAll(loadedRows);
                        }
                        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
                        if (loadFailed) {
                            Toast.makeText(ctx, "Data not loaded.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        },100);
    }

    /**
     * Resets the form to an empty name, a 0.00 discount and today's date in both date fields, and
     * empties the list until the load fills it.
     */
    private void initData() {
        txtName.setText("");
        txtDisc.setText("0.00");
        txtFromDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
        txtToDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
        mylist.clear();
    }

    /**
     * The menu Save: after validate() shows its field errors, saves the form as the save button
     * does (cf_insertitemdisc / cf_insertdisccoupon, old_offername telling an edit).
     */
    void SaveData() {

        if (!validate()) { return;  }

        // performClick runs the save listener at once on this thread; that listener repeats the
        // non-empty check and does nothing when it fails.
        btnSave.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK with data is handled; the "Method" extra, "Items" or "Customers", decides
        // which update method runs.
        if(resultCode == Activity.RESULT_OK && intent != null){

            if(intent.getExtras().get("Method").equals("Items")){

                try {
                    // The untrimmed returned string goes into hsItems, so a later save from the
                    // form sends it too; only the posted copy is trimmed.
                    hsItems.put(intent.getExtras().get("offername").toString(), intent.getExtras().get("items").toString());

                    HashMap<String, String> map = new HashMap<>();
                    map.put("offername", intent.getExtras().get("offername").toString());
                    // Trimming example: "I1,I2," becomes "I1,I2", since one trailing comma is
                    // removed, and every "[]" is removed, so "[]" alone becomes "".
                    map.put("items", intent.getExtras().get("items").toString().replaceAll(",$", "").replace("[]", ""));
                    // The reply of callService is not checked; an exception is only printed, and
                    // hsItems has already been updated.
                    Helper.callService(ctx, "cf_updateitemdisc", map);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(intent.getExtras().get("Method").equals("Customers")){

                try {
                    // Same steps as the items branch, for a coupon's customer selection, posted to
                    // the coupon update method.
                    hsItems.put(intent.getExtras().get("offername").toString(), intent.getExtras().get("items").toString());

                    HashMap<String, String> map = new HashMap<>();
                    map.put("offername", intent.getExtras().get("offername").toString());
                    map.put("items", intent.getExtras().get("items").toString().replaceAll(",$", "").replace("[]", ""));
                    Helper.callService(ctx, "cf_updatedisccoupon", map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemdiscount);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;

        Helper.setupActivity(this);

        TextInputLayout txtName1 = (TextInputLayout) findViewById(R.id.txtNameLayout);

        txtBtnText = findViewById(R.id.txtBtnText);

        // With no extras or no "label" extra, label stays "" and the defaults of the layout
        // remain.
        Bundle myBundle = getIntent().getExtras();
        if (myBundle != null) {
            if (myBundle.getString("label") != null) {
                label = myBundle.getString("label");
                // Intent labels may contain a line break, as in "Item \nDiscount"; the match
                // ignores case, so "ITEM \nDISCOUNT" also matches, and label becomes a single-line
                // name used by every later check.
                if(label.toLowerCase().equals("Item \nDiscount".toLowerCase())) {
                    label = "Item Discount";
                    setTitle("Item Discount");
                    TextView textView = (TextView) findViewById(R.id.colEdit);
                    // The column header is "Item" or "Cust", matching the icon getView sets on
                    // each row.
                    textView.setText("Item");

                    txtName1.setHint("Offer Name");
                    txtBtnText.setText("Save Offer");

                } else if(label.toLowerCase().equals("Discount \nCoupon".toLowerCase())) {
                    label = "Discount Coupon";
                    setTitle("Discount Coupon");
                    TextView textView = (TextView) findViewById(R.id.colEdit);
                    textView.setText("Cust");

                    txtName1.setHint("Coupon Name");
                    txtBtnText.setText("Save Coupon");

                } else if(label.toLowerCase().equals("Bulk Offer".toLowerCase())) {
                    // For "Bulk Offer" only the title and the name hint change here; the column
                    // header and button text are left as they are.
                    label = "Bulk Offer";
                    setTitle("Bulk Offer");
                    txtName1.setHint("Offer Name");
                }
            }
        }

        txtItems = new TextView(ctx);

        txtName = (EditText) findViewById(R.id.txtName);
        // The tag holds a row's name before editing; "" marks add mode, and the tag is sent as
        // old_offername.
        txtName.setTag("");
        txtDisc = (EditText) findViewById(R.id.txtDisc);
        txtFromDate = (EditText) findViewById(R.id.txtFromDate);
        txtToDate = (EditText) findViewById(R.id.txtToDate);
        ckActive = (CheckBox) findViewById(R.id.ckActive);

        btnSave = (LinearLayout) findViewById(R.id.btnSave);

        // Saves the form; the click does nothing unless both the name and the discount are
        // non-empty.
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!txtName.getText().toString().equals("") && !txtDisc.getText().toString().equals("")){
                    boolean code_exists = false;
                    // In add mode any row whose name matches case-insensitively, e.g. "Summer"
                    // against "SUMMER", blocks the save; in edit mode this loop never flags.
                    for (HashMap<String, String> map : mylist) {
                        if (map.get("offername").toLowerCase().equals(txtName.getText().toString().toLowerCase()) && !_mode.equals("edit")) {
                            code_exists = true;
                        }
                    }
                    if (!code_exists) {

                        HashMap<String, String> newRow = null;
                        if(_mode.equals("edit")) {

                            // Finds the row whose name equals the tag, the name before editing,
                            // ignoring case.
                            for (HashMap<String, String> map : mylist) {
                                if (map.get("offername").toLowerCase().equals(txtName.getTag().toString().toLowerCase())) {
                                    HashMap<String, String> mapData = new HashMap<String, String>();
                                    mapData.put("offername", txtName.getText().toString());
                                    mapData.put("disc", txtDisc.getText().toString());
                                    mapData.put("todt", txtToDate.getText().toString());
                                    mapData.put("fromdt", txtFromDate.getText().toString());
                                    mapData.put("status", ckActive.isChecked() ? "Active" : "Inactive");

                                    // The new name is compared with every other row by index, so
                                    // keeping the edited row's own name passes while taking
                                    // another row's name is refused.
                                    for (HashMap<String, String> mapU : mylist) {
                                        if (mapU.get("offername").toLowerCase().equals(txtName.getText().toString().toLowerCase()) && mylist.indexOf(mapU) != mylist.indexOf(map)) {
                                            code_exists = true;
                                        }
                                    }
                                    if (code_exists) {
                                        Toast t = Toast.makeText(ctx, "Offer name already exists. ", Toast.LENGTH_SHORT);
                                        t.show();
                                        return;
                                    }

                                    // set() replaces an element without a structural change, so
                                    // the enclosing for-each over mylist goes on without a
                                    // ConcurrentModificationException. The list and hsItems change
                                    // here, before the service replies.
                                    mylist.set(mylist.indexOf(map), mapData);

                                    // Moves the selection string from the old name to the new one
                                    // so the items lookup below finds it; with no rename, remove
                                    // then put leaves it unchanged.
                                    String hsItemsChild = hsItems.get(txtName.getTag().toString());
                                    hsItems.remove(txtName.getTag().toString());
                                    hsItems.put(txtName.getText().toString(), hsItemsChild);
                                }
                            }

                            // Cleared right after the edit branch, whatever the service later
                            // replies.
                            _mode = "";
                        } else {
                            HashMap<String, String> map = new HashMap<String, String>();
                            // New rows get a random UUID as their local id.
                            map.put("id",  UUID.randomUUID().toString());
                            map.put("offername", txtName.getText().toString());
                            map.put("disc", txtDisc.getText().toString());
                            map.put("todt", txtToDate.getText().toString());
                            map.put("fromdt", txtFromDate.getText().toString());
                            map.put("status", ckActive.isChecked() ? "Active" : "Inactive");
                            // The row is added to the list only once the service reports success.
                            newRow = map;
                        }

                        String msg = "";
                        String result = "";
                        HashMap<String, String> mapS = new HashMap<String, String>();
                        // old_offername is "" for a new record and the previous name for an edit:
                        // editing "Promo" to "Promo2" sends old "Promo" and new "Promo2".
                        mapS.put("old_offername", txtName.getTag().toString());
                        mapS.put("offername", txtName.getText().toString());
                        mapS.put("disc", txtDisc.getText().toString());
                        mapS.put("todt", txtToDate.getText().toString());
                        mapS.put("fromdt", txtFromDate.getText().toString());
                        // Sends the current name's selection with the same trimming as
                        // onActivityResult; a name without an entry sends "".
                        mapS.put("items", hsItems.get(txtName.getText().toString()) != null ? hsItems.get(txtName.getText().toString()).replaceAll(",$", "").replace("[]", "") : "");
                        mapS.put("status", ckActive.isChecked() ? "Active" : "Inactive");

                        // Only these two labels map to a service. For any other label result stays
                        // empty, parsing it throws, and the catch below shows "Record not saved.".
                        if(label.equals("Item Discount")) {
                            result = Helper.callService(ctx, "cf_insertitemdisc", mapS);
                        } else if(label.equals("Discount Coupon")) {
                            result = Helper.callService(ctx, "cf_insertdisccoupon", mapS);
                        }

                        try {
                            // The reply is read as a JSON array whose first object holds method
                            // and success; success "1" accepts, "0" shows the server's msg, and
                            // any other value shows nothing.
                            JSONArray jAry = new JSONArray(result);
                            String method = jAry.getJSONObject(0).getString("method");
                            String success = jAry.getJSONObject(0).getString("success");

                            if ((method.equals("cf_insertitemdisc") || method.equals("cf_insertdisccoupon")) && success.equals("1")) {
                                Toast.makeText(ctx, "Record saved.", Toast.LENGTH_SHORT).show();

                                if (newRow != null) {
                                    // Index 0 keeps new rows at the top, matching the newest-first
                                    // order LoadData builds.
                                    mylist.add(0, newRow);
                                }

                                ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();

                                txtItems.setText("");
                                // Clearing the tag returns the form to add mode; the active check
                                // box keeps its state.
                                txtName.setTag("");
                                txtName.setText("");
                                txtDisc.setText("0.00");
                                txtFromDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
                                txtToDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
                            }

                            if ((method.equals("cf_insertitemdisc") || method.equals("cf_insertdisccoupon")) && success.equals("0")) {
                                msg = jAry.getJSONObject(0).getString("msg");
                                Toast.makeText(ctx, "Record not saved. " + msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, "Record not saved.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast t = Toast.makeText(ctx, "Offer name already exists. ", Toast.LENGTH_SHORT);
                        t.show();
                    }
                }
            }
        });

        list = (ListView) findViewById(R.id.lvItem);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemsCanFocus(true);

        // This list replaces the field's first instance; the adapter, LoadData and every listener
        // use this one.
        mylist = new ArrayList<HashMap<String, String>>();
        // The from and to arrays name the row fields, but the getView override below inflates and
        // fills each row itself.
        mSchedule = new SimpleAdapter(this,mylist, R.layout.item_disc_row,
                new String[] {"offername","disc","fromdt", "todt", "status", "items"}, new int[]{R.id.offername, R.id.disc,R.id.fromdt,R.id.todt,R.id.status, R.id.items}) {
            // Reuses convertView through ViewHolder. The row icon depends on label and is set only
            // when a row is first inflated; click listeners are set again on every bind so they
            // act on the row now at this position.
            public View getView(int position, View convertView, ViewGroup parent) {
                final ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_disc_row, null, true);

                    holder.id = (TextView) convertView.findViewById(R.id.id);

                    holder.offername=(TextView)convertView.findViewById(R.id.offername);
                    holder.disc=(TextView)convertView.findViewById(R.id.disc);
                    holder.todt=(TextView)convertView.findViewById(R.id.todt);
                    holder.fromdt=(TextView)convertView.findViewById(R.id.fromdt);
                    holder.status=(TextView)convertView.findViewById(R.id.status);
                    holder.items=(TextView)convertView.findViewById(R.id.items);

                    holder.btnItemEdit=(ImageView)convertView.findViewById(R.id.btnItemEdit);

                    if(label.equals("Item Discount")) {
                        holder.btnItemEdit.setImageResource(R.drawable.g_item_edit_24);
                    } else if(label.equals("Discount Coupon")) {
                        holder.btnItemEdit.setImageResource(R.drawable.g_customer_edit_24);
                    }

                    holder.btnEdit=(ImageView)convertView.findViewById(R.id.btnEdit);
                    holder.btnDelete=(ImageView)convertView.findViewById(R.id.btnDelete);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // item is the row map from mylist itself, so the delete below removes it by
                // equals.
                final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
                holder.id.setText(item.get("id"));
                holder.offername.setText(item.get("offername"));
                holder.disc.setText(item.get("disc"));
                holder.todt.setText(item.get("todt"));
                holder.fromdt.setText(item.get("fromdt"));
                holder.status.setText(item.get("status"));
                holder.items.setText(item.get("items"));

                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(ctx);

                        alert.setMessage("This record will be deleted.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {

                                // The row and its selection entry are removed locally before the
                                // service call, and Helper.deleteRecords receives the adapter; for
                                // labels other than these two no delete method is called.
                                hsItems.remove(item.get("offername"));
                                mylist.remove(item);

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("offername", item.get("offername"));

                                if(label.equals("Item Discount")) {
                                    Helper.deleteRecords(ctx, "cf_deleteitemdiscount", map, "Deleting item discount, Please wait...", list.getAdapter());
                                } else if(label.equals("Discount Coupon")) {
                                    Helper.deleteRecords(ctx, "cf_deletediscountcoupon", map, "Deleting coupon discount, Please wait...", list.getAdapter());
                                }

                                dlg.cancel();
                            }
                        });
                        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.cancel();
                            }
                        });
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.show();
                    }
                });

                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Copies the shown texts into the form, stores the current name as the tag
                        // the save listener uses to find the row and to send as old_offername,
                        // then switches to edit mode.
                        txtName.setText(holder.offername.getText().toString());
                        txtName.setTag(holder.offername.getText().toString());

                        txtDisc.setText(holder.disc.getText().toString());
                        txtFromDate.setText(holder.fromdt.getText().toString());
                        txtToDate.setText(holder.todt.getText().toString());

                        // The status text, "Active" or "Inactive", goes through Helper.toBool to
                        // set the check box.
                        ckActive.setChecked(Helper.toBool(holder.status.getText().toString()));
                        txtItems.setText(holder.items.getText().toString());

                        _mode = "edit";
                    }
                });

                holder.btnItemEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {

                        // An empty entry is created first, so the "hs" extra is "" rather than
                        // null for a name loaded without selection data.
                        if(hsItems.get(holder.offername.getText().toString()) == null) {
                            hsItems.put(holder.offername.getText().toString(), "");
                        }

                        Intent intent = new Intent(ctx, OfferItemActivity.class);
                        intent.putExtra("parent", "itemdiscount");
                        intent.putExtra("hs", hsItems.get(holder.offername.getText().toString()));
                        intent.putExtra("offername", holder.offername.getText().toString());

                        if(label.equals("Item Discount")) {
                            intent.putExtra("display", "item");
                        } else if(label.equals("Discount Coupon")) {
                            intent.putExtra("display", "customer");
                        }

                        // The result comes back in onActivityResult, keyed by the "offername"
                        // extra.
                        startActivityForResult(intent, returnSearch);
                    }
                });

                return convertView;
            }
            class ViewHolder{
                TextView id;
                TextView offername;
                TextView disc;
                TextView todt;
                TextView fromdt;
                TextView status;
                TextView items;
                ImageView btnItemEdit;
                ImageView btnEdit;
                ImageView btnDelete;
            }
        };

        list.setAdapter(mSchedule);

        final Button btnFromDt = (Button) findViewById(R.id.btnFromDt);
        final Button btnToDt = (Button) findViewById(R.id.btnToDt);

        // The pickers always open at the date captured here when the activity was created, not at
        // the date in the field.
        Calendar c = Calendar.getInstance();
        final int mYear = c.get(Calendar.YEAR);
        final int mMonth = c.get(Calendar.MONTH);
        final int mDay = c.get(Calendar.DAY_OF_MONTH);

        btnFromDt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(ctx, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // DatePickerDialog gives monthOfYear zero-based, January being 0, and it
                        // is passed to Helper.formatPickedDate unchanged.
                        txtFromDate.setText(Helper.formatPickedDate(year, monthOfYear, dayOfMonth));
                    }

                }, mYear, mMonth, mDay);
                fromDatePickerDialog.show();
            }
        });
        btnToDt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                DatePickerDialog toDatePickerDialog = new DatePickerDialog(ctx, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        txtToDate.setText(Helper.formatPickedDate(year, monthOfYear, dayOfMonth));
                    }

                }, mYear, mMonth, mDay);
                toDatePickerDialog.show();
            }
        });

        // Runs before the load so the form holds defaults and the list starts empty.
        initData();

        HashMap postData = new HashMap();
        // Only "Discount Coupon" selects cf_discountcoupon; every other label, "Bulk Offer"
        // included, loads cf_itemdiscount.
        LoadData(label.equals("Discount Coupon") ? "cf_discountcoupon" : "cf_itemdiscount", postData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Helper.handleMenuItem sees every item id first; home then finishes the activity and save
        // runs SaveData.
        Helper.handleMenuItem(ctx, id);

        if (id == android.R.id.home){
            this.finish();
            return true;

        } else if(id == R.id.save) {
            SaveData();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the dialog if a load is still running at stop; nulling it makes onPostExecute
        // skip its own dismiss.
        if(pd !=null)
        {
            pd.dismiss();
            pd=null;
        }
    }

    /**
     * Checks both fields and sets or clears each error, so both messages can show at once; only
     * emptiness is tested, not the number format.
     */
    public boolean validate() {
        boolean valid = true;

        String disc = txtDisc.getText().toString();
        String code = txtName.getText().toString();

        if (disc.equals("")) {
            txtDisc.setError("enter discount");
            valid = false;
        } else {
            txtDisc.setError(null);
        }

        if (code.equals("")) {
            txtName.setError("enter name");
            valid = false;
        } else {
            txtName.setError(null);
        }

        return valid;
    }

}
