/*
 * Form screen that creates or edits one counter: code, name, opening balance and a store picked
 * from an autocomplete list. Store choices come from a tblstore query through
 * Helper.loadGenericData, and picking one sets StoreID, which validate requires. In edit mode the
 * intent's counter JSON fills the form and locks code, name and store. Saving validates, wraps the
 * fields in a one-element JSON array and runs cf_insertcounter or cf_updatecounter through
 * Helper.callService or Helper.executeLocal, depending on Helper.useLocalDb.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CounterActivity extends AppCompatActivity {
    Context ctx;
    EditText txtCode, txtName, txtOpeningBalance;
    AutoCompleteTextView txtStore;
    Menu mnu;

    String _mode = "", _type = "";
    String  CounterID = "", StoreID = "";

    /**
     * The string is wrapped in brackets and parsed as a one-element array; it expects a single
     * object such as Counter.toJSON produces. getString throws on a missing key, so binding stops
     * at the first absent field and the error is only logged.
     */
    private void BindData(Context context, String jsonString) {
        try {
            JSONArray json = new JSONArray("[" + jsonString + "]");
            CounterID = json.getJSONObject(0).getString("CounterID");
            txtCode.setText(json.getJSONObject(0).getString("CounterCode"));
            txtName.setText(json.getJSONObject(0).getString("CounterName"));
            txtOpeningBalance.setText(Helper.formatAmount(json.getJSONObject(0).getString("OpeningBalance")));

            StoreID = json.getJSONObject(0).getString("StoreID");
            txtStore.setText(json.getJSONObject(0).getString("StoreName"));
        } catch (JSONException je) {
            Log.d("POS JSON Error ", je.getMessage());
        }
    }

    private void initData() {
        // Resets only the balance field; code and name are left as they are.
        txtOpeningBalance.setText("0.00");
    }

    void SaveData() {
        // validate also fills an empty balance with "0.00" before it is read below.
        if (!validate()) {
            return;
        }

        Log.d("POS Type ", _type);

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("CounterCode", txtCode.getText().toString());
        hashMap.put("CounterName", txtName.getText().toString());
        hashMap.put("OpeningBalance", txtOpeningBalance.getText().toString());

        hashMap.put("StoreID", StoreID);

        hashMap.put("CompanyID", Helper.companyId);

        ArrayList<HashMap<String, String>> arrayList = new ArrayList();
        arrayList.add(hashMap);
        String jsonData = Helper.toJson(arrayList);
        HashMap<String, String> params;

        // Runs after the payload is built, so the balance sent is what was typed, not the reset
        // value.
        initData();

        // An empty mode inserts, "edit" updates by CounterID, and any other mode sends nothing.
        if (this._mode.equals("")) {
            params = new HashMap();
            params.put("detail", jsonData);
            if (!Helper.useLocalDb) {
                Helper.callService(this.ctx, "cf_insertcounter", params, "Adding Counter");
            } else {
                Helper.executeLocal(this.ctx, "cf_insertcounter", params);
            }
        } else if (this._mode.equals("edit")) {
            params = new HashMap();
            params.put("counter_id", CounterID);
            params.put("detail", jsonData);
            if (!Helper.useLocalDb) {
                Helper.callService(this.ctx, "cf_updatecounter", params, "Updating Counter");
            } else {
                Helper.executeLocal(this.ctx, "cf_updatecounter", params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;

        Helper.setupActivity(this);

        txtCode = (EditText) findViewById(R.id.txtCode);
        txtName = (EditText) findViewById(R.id.txtName);

        txtOpeningBalance = (EditText) findViewById((R.id.txtOpeningBalance));
        txtStore = (AutoCompleteTextView) findViewById((R.id.txtStore));
        ArrayList<Helper.GenericData> arrayList = new ArrayList<Helper.GenericData>();
        final Helper.ObjectAdapter StoreAdapter = new Helper.ObjectAdapter(this, arrayList);

        txtStore.setAdapter(StoreAdapter);
        Helper.loadGenericData(this, "select storeid as id, storecode as code, storename as name from tblstore", arrayList, StoreAdapter);

        txtStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // StoreID changes only when a suggestion is picked; typed text alone leaves the
                // previous id, which validate then accepts.
                StoreID = "" + StoreAdapter.getItemId(position);
                Log.d("POS StoreID ", StoreID);
            }
        });

        // Runs before the extras are read, so BindData can overwrite the balance in edit mode.
        initData();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("type") != null) {
                _type = extras.getString("type").toString();
            }

            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();
                if (_mode.equals("edit")) {
                    BindData(this, extras.getString("counter").toString());

                    txtCode.setEnabled(false);
                    txtName.setEnabled(false);
                    txtStore.setEnabled(false);
                }
            }
            
            // Read after BindData, so a CounterID extra overrides the ID taken from the counter
            // JSON.
            if (extras.getString("CounterID") != null) {
                CounterID = extras.getString("CounterID").toString();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemid = item.getItemId();

        // Every menu choice goes to Helper.handleMenuItem first, before the checks below.
        Helper.handleMenuItem(ctx, menuItemid);

        if (menuItemid == android.R.id.home) {        // back arrow in the action bar

            // Only when the screen was opened with type "counter" does the back arrow reopen the
            // counter search; the screen always finishes.
            if (_type.equals("counter")) {
                Intent intent = new Intent(getBaseContext(), SearchCounter.class);
                intent.putExtra("type", "counter");
                intent.putExtra("parent", "dashboard");
                startActivity(intent);
            }
            finish();
            return true;
        } else if (menuItemid == R.id.save) {
            SaveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All three checks run so each empty field shows its own error; any one missing makes the
     * result false.
     */
    public boolean validate() {
        boolean valid = true;

        if (txtOpeningBalance.getText().toString().equals("")) {
            txtOpeningBalance.setText("0.00");
        }

        String Code = txtCode.getText().toString();
        String Name = txtName.getText().toString();

        if (Code.equals("")) {
            txtCode.setError("enter code");
            valid = false;
        } else {
            txtCode.setError(null);
        }

        if (Name.equals("")) {
            txtName.setError("enter name");
            valid = false;
        } else {
            txtName.setError(null);
        }

        // Checks the picked store id, not the text in the store box.
        if (StoreID.equals("")) {
            txtStore.setError("enter store");
            valid = false;
        } else {
            txtStore.setError(null);
        }

        return valid;
    }
}
