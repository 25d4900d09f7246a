/*
 * Edits one item size record. onCreate reads the "type" and "mode" extras, plus "itemsize" and
 * "ItemSizeID" when present, and in edit mode fills the three text fields from a JSON object
 * string. The save menu item runs SaveData, which checks validate() first and then sends the form
 * to the remote service or to the local executor. The up button finishes the screen; when type is
 * "itemsize" it first reopens SearchItemSize. The _mode and ItemSizeID fields carry state from
 * onCreate to SaveData.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemSizeActivity extends AppCompatActivity {

    String _mode = "", _type = "", ItemSizeID = "";
    Context ctx;
    EditText txtCode, txtDesc,txtUnitQty;
    Menu mnu;

    /**
     * The single JSON object is wrapped in brackets so it parses as a one-element array, and every
     * value is read from index 0. A JSONException (malformed text or a missing key) is only
     * logged, and fields set before the failing key keep their values. For example, if
     * "Description" is absent, the code and quantity are already filled in.
     */
    private void BindData(final Context context, String result) {
        try {
            JSONArray records = new JSONArray("[" + result + "]");
            ItemSizeID = records.getJSONObject(0).getString("ItemSizeID");
            txtCode.setText(records.getJSONObject(0).getString("ItemSizeCode"));
            // ItemUnitQty is shown through Helper.formatAmount, so the edit field holds the
            // formatted text. SaveData later sends that text unchanged.
            txtUnitQty.setText(Helper.formatAmount(records.getJSONObject(0).getString("ItemUnitQty")));
            txtDesc.setText(records.getJSONObject(0).getString("Description"));
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    private void initData() {
    }

    /**
     * The form is sent as a one-entry list of maps, serialized by Helper.toJson. An empty mode
     * inserts and "edit" updates by ItemSizeID. Any other mode sends nothing.
     */
    void SaveData() {
        // validate has already put error messages on the empty fields, so returning here leaves
        // them visible.
        if (!validate()) {
            return;
        }

        Log.d("POS Size ", _type);

        Map<String, String> detailItem = new HashMap<String, String>();
        detailItem.put("ItemSizeCode", txtCode.getText().toString());
        // The keys written here are ItemSizeUnitQty and ItemSizeDesc. BindData reads different
        // names, ItemUnitQty and Description.
        detailItem.put("ItemSizeUnitQty",txtUnitQty.getText().toString());
        detailItem.put("ItemSizeDesc", txtDesc.getText().toString());

        ArrayList detailList = new ArrayList();
        detailList.add(detailItem);

        String detail = Helper.toJson(detailList);

        if (_mode.equals("")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("detail", detail);
            // With Helper.useLocalDb on, the same procedure runs without the progress dialog.
            if (!Helper.useLocalDb)
                Helper.callService(ctx, "cf_insertitemsize", params, "Adding Item Size");
            else
                Helper.executeLocal(ctx, "cf_insertitemsize", params);
        } else if (_mode.equals("edit")) {
            Map<String, String> params = new HashMap<String, String>();
            // ItemSizeID comes from BindData, or from the "ItemSizeID" extra when present.
            // onCreate reads that extra after binding, so it takes precedence.
            params.put("itemsize_id", ItemSizeID);
            params.put("detail", detail);
            if (!Helper.useLocalDb)
                Helper.callService(ctx, "cf_updateitemsize", params, "Updating Item Size");
            else
                Helper.executeLocal(ctx, "cf_updateitemsize", params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemsize);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;

        Helper.setupActivity(this);
        txtCode = (EditText) findViewById(R.id.txtCode);
        txtUnitQty = (EditText) findViewById(R.id.txtUnitQty);
        txtDesc = (EditText) findViewById(R.id.txtDesc);

        initData();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // "itemsize" is read only when mode is "edit", so edit mode needs that extra. getString
        // returns null when it is absent, and calling toString on null throws.
        if (extras != null) {

            if (extras.getString("type") != null)
                _type = extras.getString("type").toString();
            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();

                if (_mode.equals("edit")) {
                    BindData(this, extras.getString("itemsize").toString());
                }
            }
            if (extras.getString("ItemSizeID") != null) {
                ItemSizeID = extras.getString("ItemSizeID").toString();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, mnu);
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();

        // Helper.handleMenuItem sees every selection, including home and save, before the checks
        // below.
        Helper.handleMenuItem(ctx, item.getItemId());

        if (i == android.R.id.home) {
            // Only a screen opened with type "itemsize" reopens the search list; with any other
            // type, up simply finishes.
            if (_type.equals("itemsize")) {
                Intent intent = new Intent(getBaseContext(), SearchItemSize.class);
                intent.putExtra("type", "itemsize");
                intent.putExtra("parent", "dashboard");
                startActivity(intent);
            }
            finish();
            return true;
        }

        if (i == R.id.save) {
            SaveData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fields are checked before returning, so both errors can show at once. The unit quantity
     * is not checked, and a single space counts as non-empty. Example: code "S" with an empty
     * description returns false and marks only txtDesc.
     */
    public boolean validate() {
        boolean valid = true;

        String desc = txtDesc.getText().toString();
        String code = txtCode.getText().toString();

        if (code.equals("")) {
            txtCode.setError("enter code");
            valid = false;
        } else {
            txtCode.setError(null);
        }

        if (desc.equals("")) {
            txtDesc.setError("enter description");
            valid = false;
        } else {
            txtDesc.setError(null);
        }
        return valid;
    }
}
