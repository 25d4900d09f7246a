/*
 * Maintains a list of loyalty reward offers: rows show in a ListView, a form above it edits them,
 * and saves and deletes go to a service. LoadData fetches rows on a background task and copies
 * them into mylist, the list object the SimpleAdapter holds. Every later change must act on that
 * same object and then notify the adapter. The save button checks the form, rejects duplicate
 * names, changes mylist at once, calls the service, and puts the earlier rows back unless the
 * reply confirms the save. A row's edit button fills the form and sets _mode to "edit"; a row's
 * delete button removes the row and calls the delete service.
 */
package com.cf.pos;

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
import android.view.MenuInflater;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoyaltyRewardActivity extends AppCompatActivity
{
    /**
     * Form fields. The save handler reads their text directly; initData, a row's edit button and
     * the reset after a confirmed save write to them.
     */
    EditText txtName, txtATarget;
    EditText txtCRate,txtARate,txtFromDate,txtToDate;
    CheckBox ckActive;
    /**
     * The save logic lives in this view's click listener; SaveData reaches it through
     * performClick, so both paths share one set of checks.
     */
    LinearLayout btnSave;

    ListView list;
    Context ctx;
    Menu mnu;

    /**
     * Either empty or "edit". A row's edit button sets it and the save handler resets it. It
     * decides whether a save replaces the row under edit or adds a new row at the top.
     */
    String _mode="";
    SimpleAdapter mSchedule;
    /**
     * Rows shown by the list, each a map of string fields. onCreate replaces this instance before
     * it builds the adapter. Later code only clears, adds to, sets or removes from it, so the
     * adapter keeps seeing the same object.
     */
    ArrayList<HashMap<String, String>> mylist =new ArrayList<HashMap<String, String>>();
    HashMap<String, String> hsItems = new HashMap<String, String>();
    /**
     * Progress dialog of the latest load. onStop dismisses it and sets it to null, so a load that
     * finishes later skips the dismiss.
     */
    ProgressDialog pd=null;

    /**
     * Starts an asynchronous load. It shows the progress dialog on the calling thread, waits 100
     * ms through a Handler, then runs an AsyncTask on the thread pool executor. methodName names
     * the SOAP operation and each entry of hm becomes a request property; both are used only when
     * Helper.useLocalDb is false. onCreate passes "cf_reward" with an empty map.
     */
    private void LoadData(final String methodName, final HashMap hm)
    {
        // Filled on the worker thread and copied into mylist only in onPostExecute, so this method
        // does not touch the adapter's list off the UI thread.
        final ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();

        //  Display progress dialog
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading data, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                new AsyncTask<Integer, Void, Void>()
                {
                    // loaded means the row text parsed as an array and myList now holds its rows.
                    // failed means an exception reached the outer handler, which triggers the
                    // failure toast.
                    boolean loaded = false, failed = false;

                    @Override
                    protected Void doInBackground(Integer... params)
                    {
                        JSONArray jsonArray = new JSONArray();
                        try
                        {

                            if (!Helper.useLocalDb)
                            {
                                // The action is the namespace followed by the method name, and the
                                // request object uses the same namespace.
                                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                                SoapObject request = new SoapObject("http://tempuri.org/",methodName);
                                Iterator it = hm.entrySet().iterator();
                                while (it.hasNext())
                                {
                                    // Keys and values are sent as their toString text, so hm must
                                    // hold no null keys or values.
                                    HashMap.Entry pair = (HashMap.Entry)it.next();
                                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // Uses .NET-style serialization of the SOAP 1.1 envelope built
                                // from the request above.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);
                                // The reply is read as the text of one JSON object. Wrapping it in
                                // brackets makes a one-element array: {"jsondata":"[...]"} becomes
                                // [{"jsondata":"[...]"}], which is then read through element 0.
                                jsonArray = new JSONArray("[" + ((SoapPrimitive) envelope.getResponse()).toString() + "]");
                            }  else {
                                jsonArray = Helper.getLocalTable("TblReward");
                            }
                            // An empty fetch leaves loaded false, so onPostExecute keeps the
                            // current rows and only notifies the adapter.
                            if(jsonArray.length()==0) {
                                return null;
                            }
                            // With Helper.useLocalDb false the rows arrive as a JSON string in the
                            // "jsondata" field of the first element; otherwise the fetched array
                            // is itself the row set and is re-parsed from its text.
                            String all = !Helper.useLocalDb ? jsonArray.getJSONObject(0).getString("jsondata") : jsonArray.toString();
                            try
                            {
                                // If this parse fails, loaded stays false and the shown rows are
                                // kept. A failure inside the loop comes after loaded is set, so
                                // the rows parsed before it replace the list.
                                jsonArray = new JSONArray(all);
                                hsItems = new HashMap<String, String>();
                                // Rows are collected here and replace the list's rows on the UI
                                // thread, so a repeated load does not append duplicates.
                                myList.clear();
                                loaded = true;

                                // Each row must have id, offer_name, end_dt, start_dt, active,
                                // a_rate, c_rate and a_target. A missing key throws JSONException
                                // into the handler below.
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    HashMap<String, String> itemdiscount = new HashMap<String, String>();
                                    itemdiscount.put("id", jsonArray.getJSONObject(i).getString("id"));
                                    itemdiscount.put("offername", jsonArray.getJSONObject(i).getString("offer_name"));
                                    itemdiscount.put("todt", Helper.formatDate(jsonArray.getJSONObject(i).getString("end_dt")));
                                    itemdiscount.put("fromdt", Helper.formatDate(jsonArray.getJSONObject(i).getString("start_dt")));
                                    // Only the text "1" counts as active; any other value shows as
                                    // Inactive.
                                    itemdiscount.put("status", jsonArray.getJSONObject(i).getString("active").equals("1") ? "Active" : "Inactive");
                                    itemdiscount.put("arate", Helper.formatAmount(jsonArray.getJSONObject(i).getString("a_rate")));
                                    itemdiscount.put("crate", Helper.formatAmount(jsonArray.getJSONObject(i).getString("c_rate")));
                                    itemdiscount.put("atarget", Helper.formatWhole(jsonArray.getJSONObject(i).getString("a_target")));

                                    // Inserting at index 0 reverses the source order: source rows
                                    // A, B, C show as C, B, A.
                                    myList.add(0, itemdiscount);
                                }
                            }
                            catch (JSONException e)
                            {
                                Log.d("JSON error: ", "Error in item discount parser.");
                            }
                        }
                        catch (Exception e)
                        {

                            // Covers transport and SOAP errors and the outer JSON errors,
                            // including a missing jsondata field. Rows stay unchanged and a toast
                            // reports the failure.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                            failed = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute()
                    {
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        // pd is null here if onStop ran before the load finished.
                        if (pd != null)
                        {
                            pd.dismiss();
                        }
                        if (loaded)
                        {
                            // Clears and refills the same list object rather than assigning a new
                            // one, so the adapter sees the new rows.
                            mylist.clear();
                            mylist.addAll(myList);
                        }
                        if (failed)
                        {
                            Toast.makeText(ctx, "Loading data failed.", Toast.LENGTH_SHORT).show();
                        }
                        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Resets the form: no name and no edit tag, today's date in both date fields, zero rates and a
     * zero target. It also empties mylist. ckActive is left unchanged.
     */
    private void initData()
    {
        txtName.setTag("");
        txtName.setText("");

        // The reset after a confirmed save uses this same pattern; dates chosen in a picker go
        // through Helper.formatPickedDate instead.
        txtFromDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
        txtToDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
        txtARate.setText("0.00");
        txtCRate.setText("0.00");
        txtATarget.setText("0");

mylist.clear();
    }

    /**
     * Used by the menu Save item. validate marks an empty name or ARate field with an error. Only
     * when both are filled does the click run the save listener, which then applies its own
     * stricter checks.
     */
    void SaveData()
    {
    if (validate()) btnSave.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyaltyreward);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // ctx must be set before any listener or LoadData runs, because they all use it for
        // toasts, dialogs and the inflater.
        ctx=this;

        Helper.setupActivity(this);

        TextInputLayout til1=findViewById(R.id.txtNameLayout);

        txtName=findViewById(R.id.txtName);
        // The tag carries the name of the row under edit. It starts empty and is read with
        // toString, so it must not be null.
        txtName.setTag("");
        txtFromDate=findViewById(R.id.txtFromDate);
        txtToDate=findViewById(R.id.txtToDate);
        ckActive=findViewById(R.id.ckActive);

        btnSave=findViewById(R.id.btnSave);
        
        txtCRate=findViewById(R.id.txtCRate);
        // On losing focus the field is rewritten through Helper.formatAmount, the same call LoadData applies
        // to loaded rates, so typed and loaded values take one form.
        txtCRate.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                // Formatting runs only when focus leaves, so the text is not rewritten while the
                // user is typing.
                if (!hasFocus) {
                    txtCRate.setText(Helper.formatAmount(txtCRate.getText().toString()));
                }
            }
        });

        txtARate=findViewById(R.id.txtARate);
        txtARate.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                if (!hasFocus) {
                    txtARate.setText(Helper.formatAmount(txtARate.getText().toString()));
                }
            }
        });
        // The target field goes through Helper.formatWhole, matching how LoadData treats "a_target".
        txtATarget=findViewById(R.id.txtATarget);
        txtATarget.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                if (!hasFocus) {
                    txtATarget.setText(Helper.formatWhole(txtATarget.getText().toString()));
                }
            }
        });

        // Saves the form as one offer. After the silent checks it rejects a new name already in
        // mylist, then changes mylist: in edit mode it replaces the row, otherwise it adds a new
        // row at the top. It then sends the form to cf_insertloyaltyreward and keeps the change
        // only when the reply confirms it.
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Invalid input returns with no message: an empty name, a rate whose Helper.toAmount
                // value is not above zero, or a target whose Helper.toInt value is zero or less.
                if(txtName.getText().toString().equals("")) return;
                // A field that Helper.toAmount reads as 0 fails this check, so the "0.00" set by a
                // reset must be changed before a save can go through.
                if(!(Helper.toAmount(txtCRate.getText().toString()) > 0)) return;
                if(!(Helper.toAmount(txtARate.getText().toString()) > 0)) return;
                if(Helper.toInt(txtATarget.getText().toString()) <=0) return;

                // Names are compared without regard to case. In edit mode this loop never sets
                // dup; the edit branch checks the edited row against the other rows instead.
                boolean dup=false;
                for (HashMap<String, String> map : mylist)
                {
                    if(map.get("offername").toLowerCase().equals(txtName.getText().toString().toLowerCase()))
                    {
                        if(!_mode.equals("edit"))
                        {
                            dup=true;
                        }
                    }
                }
                if (!dup) {
                    // Shallow copy of the rows taken before the change. Restoring it puts back the
                    // same row map objects if the save is not confirmed.
                    ArrayList<HashMap<String, String>> previous = new ArrayList<HashMap<String, String>>(mylist);
                    if (_mode.equals("edit")) {
                        for (HashMap<String, String> map : mylist) {
                            // The tag holds the name the edit button loaded, so this finds the row
                            // being edited even after the name field has changed. If no row
                            // matches, mylist is left as it is but the service is still called.
                            if (map.get("offername").toLowerCase().equals(txtName.getTag().toString().toLowerCase())) {
                                HashMap<String, String> itemdiscount = new HashMap<String, String>();
                                itemdiscount.put("id", map.get("id"));
                                itemdiscount.put("offername", txtName.getText().toString());
                                itemdiscount.put("todt", txtToDate.getText().toString());
                                itemdiscount.put("fromdt", txtFromDate.getText().toString());
                                itemdiscount.put("status", (ckActive.isChecked() ? "Active" : "Inactive"));
                                itemdiscount.put("arate", txtARate.getText().toString());
                                itemdiscount.put("crate", txtCRate.getText().toString());
                                itemdiscount.put("atarget", txtATarget.getText().toString());

                                for (HashMap<String, String> mm : mylist) {
                                    // Example: Gold is at index 0 and Silver at index 1. Renaming
                                    // Gold to "silver" matches Silver at index 1, not 0, so dup is
                                    // set. Renaming Gold to "GOLD" matches only its own row and
                                    // passes.
                                    if (mm.get("offername").toLowerCase().equals(txtName.getText().toString().toLowerCase()) && (mylist.indexOf(mm)) != (mylist.indexOf(map))) {
                                        dup = true;
                                    }
                                }
                                if (dup) {
                                    Toast t = Toast.makeText(ctx, "Offer name already exists. ", Toast.LENGTH_SHORT);
                                    t.show();
                                    // This return comes before any change to mylist and before
                                    // _mode is reset, so the form stays in edit mode for another
                                    // try.
                                    return;
                                }
                                // set replaces the element without changing the list's size, so it
                                // can run inside the for-each over the same list without a
                                // ConcurrentModificationException.
                                mylist.set(mylist.indexOf(map), itemdiscount);
                            }
                        }
                        // _mode is cleared whether or not the service then confirms the save.
                        _mode="";
                    } else {
                        HashMap<String, String> itemdiscount = new HashMap<String, String>();
                        // The random UUID is stored only in the local row; the request built below
                        // carries no id.
                        itemdiscount.put("id", java.util.UUID.randomUUID().toString());
                        itemdiscount.put("offername", txtName.getText().toString());
                        itemdiscount.put("todt", txtToDate.getText().toString());
                        itemdiscount.put("fromdt", txtFromDate.getText().toString());
                        itemdiscount.put("status", (ckActive.isChecked() ? "Active" : "Inactive"));
                        itemdiscount.put("arate", txtARate.getText().toString());
                        itemdiscount.put("crate", txtCRate.getText().toString());
                        itemdiscount.put("atarget", txtATarget.getText().toString());
                        mylist.add(0, itemdiscount);
                    }

                    // mylist is already changed at this point; if the server does not confirm the
                    // save, the earlier rows are restored.
                    boolean saved = false;
                    HashMap<String, String> hm = new HashMap<String, String>();
                    // old_offername is the tag: the name the edit button loaded, or the reset
                    // value for a new offer.
                    hm.put("old_offername", txtName.getTag().toString());
                    hm.put("offername", txtName.getText().toString());
                    hm.put("todt", txtToDate.getText().toString());
                    hm.put("fromdt", txtFromDate.getText().toString());
                    hm.put("arate", txtARate.getText().toString());
                    hm.put("crate", txtCRate.getText().toString());
                    hm.put("atarget", txtATarget.getText().toString());
                    hm.put("status", ckActive.isChecked() ? "Active" : "Inactive");

                    // The reply text is expected to be a JSON array whose first object holds
                    // method and success, plus msg when the save fails.
                    String arData = Helper.callService(ctx, "cf_insertloyaltyreward", hm);
                    try {
                        JSONArray cc = new JSONArray(arData);
                        String method = cc.getJSONObject(0).getString("method");
                        String success = cc.getJSONObject(0).getString("success");

                        // On confirmation the form is reset the same way initData does it, except
                        // that ckActive and mylist are left as they are.
                        if (method.equals("cf_insertloyaltyreward") && success.equals("1")) {
                            saved = true;
                            Toast.makeText(ctx, "Record saved.", Toast.LENGTH_SHORT).show();
                            ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
                            txtName.setTag("");
                            txtName.setText("");

                            txtFromDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
                            txtToDate.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
                            txtARate.setText("0.00");
                            txtCRate.setText("0.00");
                            txtATarget.setText("0");
                        }
                        // The server's msg text is appended to the toast so the user sees why the
                        // save was refused.
                        if (method.equals("cf_insertloyaltyreward") && success.equals("0")) {
                            String err = cc.getJSONObject(0).getString("msg");

                            Toast.makeText(ctx, "Record not saved. " + err, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        // Reply text that is not valid JSON, or that lacks these keys, leaves
                        // saved false.
                        ex.printStackTrace();
                    }
                    // Covers every outcome without confirmation: success "0", any other success
                    // value, or unparsable reply text. mylist is refilled in place so the adapter
                    // keeps its list.
                    if (!saved) {
                        mylist.clear();
                        mylist.addAll(previous);
                        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
                    }
                }
                else
                    {
                    // Reached only for a new offer whose name matches an existing row; mylist is
                    // left untouched.
                    Toast t= Toast.makeText(ctx, "Program name already exists. ", Toast.LENGTH_SHORT);
                    t.show(); return;
                }
            }
        });

        // list must be assigned before LoadData runs, because onPostExecute and the save handler
        // reach the adapter through list.getAdapter().
        list=findViewById(R.id.lvItem);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemsCanFocus(true);

        // This new instance is the one handed to the adapter below, replacing the one made when
        // the field was declared.
        mylist=new ArrayList<HashMap<String, String>>();

            // getView is overridden to inflate each row and bind every field by hand, so it does
            // not use the from and to arrays passed here.
            mSchedule = new SimpleAdapter(this, mylist, R.layout.item_reward_row,
                    new String[]{"offername", "fromdt", "todt", "status", "arate", "crate", "atarget"},
                    new int[]{R.id.offername, R.id.disc, R.id.fromdt, R.id.todt, R.id.status, R.id.arate, R.id.crate,R.id.atarget})
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // A new view gets a holder that looks up each child view once and is stored as
                    // the view's tag. A recycled view reuses the holder from its tag.
                    if (convertView == null)
                    {

                        ViewHolder holder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_reward_row, null, true);

                        holder.id = (TextView) convertView.findViewById(R.id.id);
                        holder.offername = (TextView) convertView.findViewById(R.id.offername);
                        holder.todt = (TextView) convertView.findViewById(R.id.todt);
                        holder.fromdt = (TextView) convertView.findViewById(R.id.fromdt);
                        holder.status = (TextView) convertView.findViewById(R.id.status);
                        holder.arate = (TextView) convertView.findViewById(R.id.arate);
                        holder.crate = (TextView) convertView.findViewById(R.id.crate);
                        holder.atarget = (TextView) convertView.findViewById(R.id.atarget);
                        holder.btnEdit = (ImageView) convertView.findViewById(R.id.btnEdit);
                        holder.btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);

                        convertView.setTag(holder);
                    }
                    else
                    {
                        // view already defined, retrieve view holder
                        ViewHolder cached = (ViewHolder) convertView.getTag();
                    }
                    final ViewHolder holder = (ViewHolder) convertView.getTag();
                    // getItem returns the map at this position in mylist.
                    final HashMap<String, String> item = (HashMap<String, String>) getItem(position);

                    holder.id.setText(item.get("id"));
                    holder.offername.setText(item.get("offername"));
                    holder.todt.setText(item.get("todt"));
                    holder.fromdt.setText(item.get("fromdt"));
                    holder.status.setText(item.get("status"));
                    holder.arate.setText(item.get("arate"));
                    holder.crate.setText(item.get("crate"));
                    holder.atarget.setText(item.get("atarget"));

                    // Listeners are set again on every bind, so a recycled view's buttons act on
                    // the row that view currently shows.
                    holder.btnDelete.setOnClickListener(v ->
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage("This record will be deleted.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The row leaves the local list before the service call. The
                                // service is sent only the offer name, and Helper.deleteRecords
                                // receives the adapter.
                                hsItems.remove(item.get("offername"));
                                // remove(Object) compares by map equality, so it drops the first
                                // row whose fields all equal this one.
                                mylist.remove(item);

                                HashMap<String, String> hm = new HashMap<String, String>();
                                hm.put("offername", item.get("offername"));

                                Helper.deleteRecords(ctx, "cf_deleteloyaltyreward", hm, "Deleting loyalty reward, Please wait...", list.getAdapter());

                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                    });
                    // Loads the row's displayed text into the form. The tag keeps the original
                    // name so the save handler can still find the row after the name field
                    // changes, and sends that name as old_offername.
                    holder.btnEdit.setOnClickListener(v -> {
                        txtName.setText(holder.offername.getText().toString());
                        txtName.setTag(holder.offername.getText().toString());
                        txtFromDate.setText(holder.fromdt.getText().toString());
                        txtToDate.setText(holder.todt.getText().toString());

                        // The status text is "Active" or "Inactive"; Helper.toBool decides the
                        // check state from it.
                        ckActive.setChecked(Helper.toBool(holder.status.getText().toString()));

                        txtARate.setText(holder.arate.getText().toString());
                        txtCRate.setText(holder.crate.getText().toString());
                        txtATarget.setText(holder.atarget.getText().toString());
                        _mode="edit";
                    });
                    return convertView;
                }

                // Child views of one row, cached in the row view's tag by getView.
                class ViewHolder
                {
                    TextView id;
                    TextView offername, todt, fromdt, status, arate, crate, atarget;
                    ImageView btnEdit, btnDelete;
                }
            };

        list.setAdapter(mSchedule);

        Button btnFromDt = (Button) findViewById(R.id.btnFromDt);
        Button btnToDt = (Button) findViewById(R.id.btnToDt);

        // get the current date
        final Calendar c = Calendar.getInstance();
        // Both date pickers open on the date captured here when the activity was created, not on
        // the date already in the field.
        final int mYear = c.get(Calendar.YEAR); // current year
        final int mMonth = c.get(Calendar.MONTH); // current month
        final int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        btnFromDt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // DatePickerDialog's monthOfYear is zero-based and is passed to
                        // Helper.formatPickedDate unchanged.
                        txtFromDate.setText(Helper.formatPickedDate(year, monthOfYear, dayOfMonth));
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        btnToDt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        txtToDate.setText(Helper.formatPickedDate(year, monthOfYear, dayOfMonth));
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // initData empties mylist before LoadData fills it. Both run after the adapter is
        // attached, because the load's onPostExecute notifies the list's adapter.
        initData();
        LoadData("cf_reward", new HashMap());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in a field after inflation and then passed to Helper.setupMenu.
        mnu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Every selected item id, home included, goes to Helper.handleMenuItem before the checks below.
        Helper.handleMenuItem(ctx,id);
        // Home closes the activity and Save runs SaveData. Other ids fall through to the
        // superclass after Helper.handleMenuItem has already received them.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        if (id == R.id.save)
        {
            SaveData();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismissing pd and setting it to null means a load that finishes after this skips
        // dismissing a dialog that is no longer shown.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Sets an error on the name and ARate fields when empty and clears it otherwise; returns false
     * if either is empty. Nothing is saved here; the menu Save then saves as btnSave does.
     */
    public boolean validate()
    {
            // Both fields are checked without stopping at the first failure, so each one shows its
            // own error. The ARate error text reads "enter item".
            boolean valid = true;
        
        String Lbl = txtARate.getText().toString();
        String Name = txtName.getText().toString();

        if (Lbl.equals("")) {
            txtARate.setError("enter item");
            valid = false;
        } else {
            txtARate.setError(null);
        }

        if (Name.equals("")) {
            txtName.setError("enter name");
            valid = false;
        } else {
            txtName.setError(null);
        }

        return valid;
        }
    }
