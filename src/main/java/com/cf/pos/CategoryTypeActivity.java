/*
 * An add/edit screen for a single category type. onCreate reads the type and mode extras; in edit
 * mode it also fills the form from the categorytype JSON string and takes the ID from it. The save
 * menu item runs validate, then sends the code, name and description as a JSON detail string to
 * cf_insertcategorytype or cf_updatecategorytype. Helper.useLocalDb decides whether that goes
 * through Helper.callService or Helper.executeLocal. The Up button returns to SearchCategoryType
 * only when the type extra is "categorytype".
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

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryTypeActivity extends AppCompatActivity {
    Context ctx;
    Menu mnu;
    EditText txtCode, txtName, txtDesc;
    /**
     * "" means add and "edit" means update. Any other value makes SaveData send nothing.
     */
    String _mode = "";
    String _type = "";
    String CategoryTypeID = "";

    /**
     * The string is wrapped in brackets so that a single JSON object parses as a one-element
     * array, read at index 0. If a key is missing, the JSONException is logged and any fields
     * already set keep their values.
     */
    private void BindData(Context ctx, String categorytypeString) {
        JSONArray data = null;
        try {
            data = new JSONArray("[" + categorytypeString + "]");
            CategoryTypeID = data.getJSONObject(0).getString("CategoryTypeID");
            txtCode.setText(data.getJSONObject(0).getString("CategoryTypeCode"));
            txtName.setText(data.getJSONObject(0).getString("CategoryTypeName"));
            txtDesc.setText(data.getJSONObject(0).getString("Description"));
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    private void initData() {
    }

    /**
     * Each field goes into a one-element list of maps, which Helper.toJson turns into the detail
     * parameter. Both the remote and the local path receive the same procedure name and params.
     */
    void SaveData() {
        if (!validate())
            return;
        Log.d("POS Type ", _type);
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, String> params = null;
        map.put("CategoryTypeCode", txtCode.getText().toString());
        map.put("CategoryTypeName", txtName.getText().toString());
        map.put("Description", txtDesc.getText().toString());
        ArrayList<HashMap<String, String>> arlDetail = new ArrayList();
        arlDetail.add(map);
        String detail = Helper.toJson(arlDetail);
        if (_mode.equals("")) {
            params = new HashMap<String, String>();
            params.put("detail", detail);
            if (!Helper.useLocalDb) {
                Helper.callService(ctx, "cf_insertcategorytype", params, "Adding Category Type");
            } else {
                Helper.executeLocal(ctx, "cf_insertcategorytype", params);
            }
        } else if (_mode.equals("edit")) {
            params = new HashMap<String, String>();
            // The ID comes from the bound JSON or from the CategoryTypeID extra.
            params.put("categorytype_id", CategoryTypeID);
            params.put("detail", detail);
            if (!Helper.useLocalDb) {
                Helper.callService(ctx, "cf_updatecategorytype", params, "Updating Category Type");
            } else {
                Helper.executeLocal(ctx, "cf_updatecategorytype", params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorytype);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.ctx = CategoryTypeActivity.this;
        setTitle("Add/Edit Category Type");
        Helper.setupActivity(this);
        txtCode = (EditText) findViewById(R.id.txtCode);
        txtName = (EditText) findViewById(R.id.txtName);
        txtDesc = (EditText) findViewById(R.id.txtDesc);
        initData();
        // The CategoryTypeID extra is read after BindData, so when both are present the extra
        // replaces the ID from the JSON.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("type") != null) {
                _type = extras.getString("type").toString();
            }
            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();
                if (_mode.equals("edit")) {
                    BindData(CategoryTypeActivity.this, extras.getString("categorytype").toString());
                }
            }
            if (extras.getString("CategoryTypeID") != null)
                CategoryTypeID = extras.getString("CategoryTypeID").toString();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos,menu);
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items
        int id = item.getItemId();
        // Helper.handleMenuItem receives every item, including home and save, before the checks
        // below run.
        Helper.handleMenuItem(ctx, id);
        if (id == android.R.id.home) {
            // The activity finishes in either case; SearchCategoryType is started first only for
            // this type.
            if (_type.equals("categorytype")) {
                Intent i = new Intent(getBaseContext(), SearchCategoryType.class);
                i.putExtra("type", "categorytype");
                i.putExtra("parent", "dashboard");
                startActivity(i);
            }
            this.finish();
            return true;
        }
        if (id == R.id.save) {
            SaveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fields are checked so that both errors can show at once. setError(null) clears an error
     * left over from an earlier attempt.
     */
    public boolean validate() {
        boolean valid = true;
        String code = txtCode.getText().toString();
        String name = txtName.getText().toString();
        if (code.equals("")) {
            txtCode.setError("enter code");
            valid = false;
        } else {
            txtCode.setError(null);
        }
        if (name.equals("")) {
            txtName.setError("enter name");
            valid = false;
        } else {
            txtName.setError(null);
        }
        return valid;
    }
}
