/*
 * Screen for adding or editing one category: a form for code, name, description, two amounts and a
 * category type picked from a list loaded from tblcategorytype. onCreate binds the fields, sets
 * the amounts to 0.00 and reads the intent extras; in edit mode it fills the form from a category
 * JSON string. The Save menu item runs validate, packs the form into a one-element JSON detail
 * list and sends it to the insert or update procedure through Helper.callService or
 * Helper.executeLocal, depending on Helper.useLocalDb.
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

public class CategoryActivity extends AppCompatActivity {
    EditText txtCode;
    EditText txtName;
    EditText txtDesc;
    EditText txtMrg;
    EditText txtMup;
    AutoCompleteTextView txtType;
    Menu mnu;

    /**
     * Empty for a new category and edit for an update; with any other value, SaveData does nothing
     * after validation.
     */
    String _mode = "";
    /**
     * When this is category, pressing Up reopens the category search before finishing.
     */
    String _type = "";
    /**
     * Identifies the record to update; it is set from the bound JSON and replaced by a CategoryID
     * extra if one is present.
     */
    String CategoryID = "";
    /**
     * Type id sent with the detail; it comes from the edited record or from a list pick, and stays
     * empty until one of those happens.
     */
    String CatTypeID = "";

    Context ctx;

    /**
     * The string is wrapped in brackets so a single JSON object parses as a one-element array,
     * read at index 0; the keys match those Category.toJSON writes. A missing key throws, gets
     * logged, and leaves the fields set so far in place.
     */
    private void BindData(Context context, String categorystring) {
        try {
            JSONArray menuitemsJson = new JSONArray("[" + categorystring + "]");
            CategoryID = menuitemsJson.getJSONObject(0).getString(
                    "CategoryID");
            txtCode.setText(menuitemsJson.getJSONObject(0).getString("CategoryCode"));
            txtName.setText(menuitemsJson.getJSONObject(0).getString("CategoryName"));
            txtDesc.setText(menuitemsJson.getJSONObject(0).getString("Description"));
            txtMrg.setText(Helper.formatAmount(menuitemsJson.getJSONObject(0).getString("Mrg")));
            txtMup.setText(Helper.formatAmount(menuitemsJson.getJSONObject(0).getString("Mup")));
            txtType.setText(menuitemsJson.getJSONObject(0).getString("CategoryTypeName"));
            CatTypeID = menuitemsJson.getJSONObject(0).getString(
                "CategoryTypeID");
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    /**
     * Default amounts for a new record; onCreate calls this before binding, so an edit overwrites
     * them.
     */
    private void initData()
	{
    	txtMrg.setText("0.00");
		txtMup.setText("0.00");
	}

    /**
     * Only code and name are checked before sending. The detail map is wrapped in a list so
     * Helper.toJson yields an array with one row; an update also carries category_id.
     */
    void SaveData() {
        if(!validate()) return;

        Log.d("POS Contact ", _type);
        HashMap<String, String> detail = new HashMap<>();
        detail.put("CategoryCode", txtCode.getText().toString());
        detail.put("CategoryName", txtName.getText().toString());
        detail.put("Description", txtDesc.getText().toString());
        detail.put("MRG", txtMrg.getText().toString());
        detail.put("MUP", txtMup.getText().toString());
        detail.put("CategoryTypeID", CatTypeID);

        ArrayList<HashMap<String, String>> dtl = new ArrayList<>();
        dtl.add(detail);
        String jsonstring = Helper.toJson(dtl);

        if (_mode.equals("")) {
		    HashMap<String, String> data = new HashMap<>();
			data.put("detail", jsonstring);
			if(!Helper.useLocalDb)
	            Helper.callService(ctx, "cf_insertcategory",
		            data, "Adding Category");
			else
				Helper.executeLocal(ctx, "cf_insertcategory",
					data);
        } else if (_mode.equals("edit")) {
			HashMap<String, String> data = new HashMap<>();
			data.put("category_id", this.CategoryID);
			data.put("detail", jsonstring);
			if(!Helper.useLocalDb)
	            Helper.callService(ctx, "cf_updatecategory",
		            data, "Updating Category");
			else
				Helper.executeLocal(ctx, "cf_updatecategory",
					data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);

        txtCode = (EditText) findViewById(R.id.txtCode);
        txtName = (EditText) findViewById(R.id.txtName);
        txtDesc = (EditText) findViewById(R.id.txtDesc);
		txtMrg = (EditText) findViewById(R.id.txtMrg);
		txtMup = (EditText) findViewById(R.id.txtMup);
        txtType = (AutoCompleteTextView) findViewById(R.id.txtType);

        // The list starts empty and is passed, together with its adapter, to loadGenericData along
        // with a query selecting id, code and name from tblcategorytype.
        final ArrayList<Helper.GenericData> CatTypes = new ArrayList<>();
        final Helper.ObjectAdapter CatTypeAdapter = new Helper.ObjectAdapter(this, CatTypes);

        txtType.setAdapter(CatTypeAdapter);
        Helper.loadGenericData(this, "select categorytypeid as id, categorytypecode as code, categorytypename as name from tblcategorytype",
	        CatTypes, CatTypeAdapter);
        txtType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // The adapter's item id for the picked row becomes the type id, converted to a
                // string.
                CatTypeID = CatTypeAdapter.getItemId(position)+"";
                Log.d("POS CatTypeID ", CatTypeID);
            }
        });

        // Must run before BindData so edit values replace the 0.00 defaults.
        initData();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("type") != null) {
                _type = extras.getString("type").toString();
            }
            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();

                if (_mode.equals("edit")) {
                    // The category extra is read only in edit mode.
                    BindData(this, extras.getString("category").toString());
                }
            }
            // Read after BindData, so this extra takes precedence over the id from the JSON.
            if (extras.getString("CategoryID") != null) {
                CategoryID = extras.getString("CategoryID").toString();
            }
        }

		// When an amount field loses focus its text is reformatted with Helper.formatAmount, the
		// same formatting applied to bound values.
		txtMrg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					String str = Helper.formatAmount(txtMrg.getText().toString());
					txtMrg.setText(str);
				}
			}
		});

		txtMup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					String str = Helper.formatAmount(txtMup.getText().toString());
					txtMup.setText(str);
				}
			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mnu = menu;
		getMenuInflater().inflate(R.menu.menu_pos, menu);
		Helper.setupMenu(mnu);
		// Helper.setupMenu prepares the shared menu, then Save is made visible for this screen.
		mnu.findItem(R.id.save).setVisible(true);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		// Every selected item goes to Helper.handleMenuItem first, before the Up and Save checks
		// below.
		Helper.handleMenuItem(ctx, id);

        if (id == android.R.id.home) {
            if(_type.equals("category")) {
                Intent t;
                t = new Intent(getBaseContext(), SearchCategory.class);
                t.putExtra("type", "category");
                t.putExtra("parent", "dashboard");
                startActivity(t);
            }
            finish();
            return true;
        }

        if (id == R.id.save) {
            SaveData();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

    /**
     * Both fields are checked before returning, so both errors can show at once, and an error is
     * cleared once its field is filled; only zero-length text fails, so spaces pass.
     */
    public boolean validate() {
        String code = txtCode.getText().toString();
        String name = txtName.getText().toString();

        boolean valid = true;
        if(code.equals(""))
        {
            valid = false;
            txtCode.setError("enter code");
        }
        else txtCode.setError(null);
        if(name.equals(""))
        {
            valid = false;
            txtName.setError("enter name");
        }
        else txtName.setError(null);
        return valid;
    }
}
