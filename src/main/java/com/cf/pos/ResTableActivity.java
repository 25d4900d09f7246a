/*
 * Shows a form for adding or editing a restaurant table: a name, a chair count, and a counter
 * picked from suggestions loaded from the counter table. The extras set the mode, and in edit mode
 * the table's JSON fills the form first; the counter ID is held separately from the visible
 * counter text. Saving checks the name and counter, then builds a one-row JSON detail. It sends
 * this as an insert, or in edit mode as an update with the table ID, to the remote service or the
 * local database depending on Helper.useLocalDb.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ResTableActivity extends AppCompatActivity {
    EditText txtName,txtChair;
    AutoCompleteTextView txtCounter;
    Context ctx;
    /**
     * _mode is empty for a new table or "edit" for an existing one; _type "restable" makes the Up
     * button return to the table search. TableID and CounterID stay empty until filled from
     * extras, the edit JSON or a counter pick.
     */
    String _mode="", _type="",TableID="",CounterID="";
    Menu mnu;
    private void BindData(final Context ctx, String contact) {
        try {
            // The string is wrapped in brackets so it parses as a one-element array, and the first
            // element supplies the fields. A JSON error is only logged, and fields set before the
            // failing key keep their values.
            JSONArray ar = new JSONArray("[" + contact + "]");
            TableID = ar.getJSONObject(0).getString("TableID");
            txtName.setText(ar.getJSONObject(0).getString("TableName"));
            txtChair.setText(ar.getJSONObject(0).getString("NumberOfChair"));
            txtCounter.setText(ar.getJSONObject(0).getString("CounterName"));
            CounterID=ar.getJSONObject(0).getString("CounterID");
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    private void initData() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx=this;
        Helper.setupActivity(this);
        txtName=(EditText)findViewById(R.id.txtName);
        txtChair=(EditText)findViewById(R.id.txtChair);
        txtCounter=(AutoCompleteTextView)findViewById(R.id.txtCounter);
        final ArrayList<Helper.GenericData> gdCounter = new ArrayList<Helper.GenericData>();
        final Helper.ObjectAdapter CounterAdapter = new Helper.ObjectAdapter(ResTableActivity.this, gdCounter);
        txtCounter.setAdapter(CounterAdapter);
        // The query aliases the counter columns to id, code and name for the generic loader.
        Helper.loadGenericData(ResTableActivity.this, "select counterid as id, countercode as code, countername as name from tblcounter", gdCounter, CounterAdapter);
        txtCounter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // CounterID changes only when a suggestion is picked; typing without picking
                // leaves it at its last value, which is why validate checks CounterID rather than
                // the text.
                CounterID = CounterAdapter.getItemId(i)+"";
                Log.d("POS CatTypeID ", CounterID);
            }
        });

        initData();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.getString("type") != null)
                _type = b.getString("type").toString();
            if (b.getString("mode") != null) {
                _mode = b.getString("mode").toString();
                // Edit mode needs a "restable" extra; without it getString returns null and the
                // toString call throws.
                if (_mode.equals("edit"))
                    BindData(ctx, b.getString("restable").toString());
            }
            // Read after BindData, so a TableID extra overrides the ID parsed from the edit JSON.
            if (b.getString("TableID") != null)
                TableID = b.getString("TableID").toString();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu=menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Helper.handleMenuItem sees every selected item before the switch, including home and
        // save.
        Helper.handleMenuItem(ctx,id);
        switch (id) {
            case android.R.id.home:
            {
                // The search screen is started only when type is "restable", but the form closes
                // either way.
                if (_type.equals("restable")) {
                    Intent retintent = new Intent(getBaseContext(), SearchResTable.class);
                    retintent.putExtra("type", "restable");
                    retintent.putExtra("parent", "dashboard");
                    startActivity(retintent);
                }
                finish();
                return true;
            }
            case R.id.save:
            {
                SaveData();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    void SaveData()
    {
        if (!validate()) {
            return;
        }
        Log.d("POS Contact ", _type);
        // A mode other than empty or "edit" saves nothing. Both branches send the same one-row
        // detail array, and the update also carries table_id.
        if (_mode.equals("")) {
            java.util.HashMap<String, String> hm=new java.util.HashMap<String, String>();
            hm.put("TableName",txtName.getText().toString());
            hm.put("NumberOfChair",txtChair.getText().toString());
            hm.put("CounterID",CounterID);

            java.util.ArrayList<java.util.HashMap<String, String>> arrhm=new java.util.ArrayList<java.util.HashMap<String, String>>();
            arrhm.add(hm);
            String detail=Helper.toJson(arrhm);

            java.util.HashMap<String, String> hm2=new java.util.HashMap<String, String>();
            hm2.put("detail",detail);
            // Remote saves go through Helper.callService with a progress title, while local saves
            // pass the same action name to Helper.executeLocal; neither path closes the activity
            // here.
            if(!Helper.useLocalDb) {
                String act="cf_inserttable";
                Helper.callService(ctx, act, hm2, "Adding Table");
                return;
            }
            else
                Helper.executeLocal(ctx,"cf_inserttable",hm2);

        }
        else if (_mode.equals("edit")) {
            java.util.HashMap<String, String> hm=new java.util.HashMap<String, String>();
            hm.put("TableName",txtName.getText().toString());
            hm.put("NumberOfChair",txtChair.getText().toString());
            hm.put("CounterID",CounterID);

            java.util.ArrayList<java.util.HashMap<String, String>> arrhm=new java.util.ArrayList<java.util.HashMap<String, String>>();
            arrhm.add(hm);
            String detail=Helper.toJson(arrhm);

            java.util.HashMap<String, String> hm2=new java.util.HashMap<String, String>();
            hm2.put("table_id",TableID);
            hm2.put("detail",detail);
            if(!Helper.useLocalDb) {
                String act="cf_updatetable";
                Helper.callService(ctx, act, hm2, "Updating Table");
                return;
            }
            else
                Helper.executeLocal(ctx,"cf_updatetable",hm2);
        }
    }

    public boolean validate() {
        boolean valid = true;
        java.lang.String Name = txtName.getText().toString();
        // Both checks always run, so both errors can show at once; the chair count is not checked
        // and is sent as typed.
        if (CounterID.equals("")) {
            txtCounter.setError("enter code");
            valid = false;
        } else {
            txtCounter.setError(null);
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
