/*
 * Screen for adding or editing one product color, given a code and a name. onCreate reads the
 * intent extras: mode "edit" fills the fields from a JSON color passed as productcolor, and type
 * "productcolor" makes the Up button return to SearchProductColor. The color button opens a picker
 * that writes the chosen color as a hex code into the code field. Saving validates both fields and
 * packs them as JSON. Depending on Helper.useLocalDb, it then sends an insert or an update request
 * to either the remote service or the local database.
 */
package com.cf.pos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.skydoves.colorpickerview.listeners.ColorListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductColorActivity extends AppCompatActivity {

    EditText txtCode,txtName;
    Menu mnu;
    /**
     * An empty value means a new color. In edit mode it is filled from the color's JSON or from
     * the ProductColorID extra.
     */
    String ProductColorID="";
    Context ctx;
    /**
     * An empty value means insert and "edit" means update. For any other value, SaveData does
     * nothing beyond validation.
     */
    String _mode="";
    String _type = "";

    private void initData() {
    }

    /**
     * The detail parameter is a JSON list holding a single map of code and name. The ID is sent
     * separately as productcolor_id, and only in edit mode.
     */
    void SaveData() {
        if (!validate()) {
            return;
        }
        Log.d("POS Color ",_type);
        HashMap<String,String> map=new HashMap<>();
        map.put("ProductColorCode",txtCode.getText().toString());
        map.put("ProductColorName",txtName.getText().toString());
        ArrayList<HashMap<String,String>> list=new ArrayList<>();
        list.add(map);
        String string= Helper.toJson(list);
        if (_mode.equals("")) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("detail", string);
            if (!Helper.useLocalDb) {
                Helper.callService(ctx, "cf_insertproductcolor", params, "Adding Item Color");
            } else {
                Helper.executeLocal(ctx,"cf_insertproductcolor", params);
            }
        } else if (_mode.equals("edit")) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("productcolor_id",ProductColorID);
            params.put("detail",string);
            if (!Helper.useLocalDb) {
                Helper.callService(ctx, "cf_updateproductcolor", params, "Updating Item Color");
            } else {
                Helper.executeLocal(ctx,"cf_updateproductcolor", params);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productcolor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx=this;
        Helper.setupActivity(this);

        txtCode = (EditText) findViewById(R.id.txtCode);
        txtName = (EditText) findViewById(R.id.txtName);
        Button btnColor = (Button)findViewById(R.id.btnColor);
        btnColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                com.skydoves.colorpickerview.ColorPickerDialog.Builder dialog=new com.skydoves.colorpickerview.ColorPickerDialog.Builder(ctx, 4);
                dialog.setTitle("Select Color");

                //Creating color picker dialog with the help of color picker library
                dialog.setPreferenceName("MyColorPickerDialog");
                dialog.setPositiveButton("OK", new ColorListener() {
                            @Override
                            public void onColorSelected(int color, boolean fromUser) {
                                // Masking with 0xFFFFFF drops the alpha byte, and %06X pads the
                                // result to six upper-case hex digits; for example, the opaque
                                // color 0xFF0A0B0C becomes "#0A0B0C".
                                String hexcode=String.format("#%06X", (0xFFFFFF & color));
                                txtCode.setText(hexcode);
                            }
                        });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        });
        initData();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("type") != null) {
                _type = extras.getString("type").toString();
            }
            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();
                if (_mode.equals("edit")) {
                    // BindData runs before the ProductColorID extra is read, so that extra, when
                    // supplied, takes precedence over the ID inside the JSON.
                    BindData(this,extras.getString("productcolor").toString());
                }
            }
            if (extras.getString("ProductColorID") != null) {
                ProductColorID = extras.getString("ProductColorID").toString();
            }
        }
    }

    /**
     * Both fields must be non-empty. Each empty field gets an inline error and each filled field
     * has its error cleared, so every problem is shown at once rather than stopping at the first.
     */
    public boolean validate() {
        boolean valid = true;

        String code = txtCode.getText().toString();
        String name = txtName.getText().toString();

        if (code.equals(""))
        {
            txtCode.setError("enter code");
            valid = false;
        }
        else
        {
            txtCode.setError(null);
        }

        if (name.equals(""))
        {
            txtName.setError("enter name");
            valid = false;
        }
        else
        {
            txtName.setError(null);
        }

        return valid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu=menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        // The save item is made visible after Helper.setupMenu runs, so it shows regardless of
        // what setupMenu set for it.
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }

    private void BindData(Context ctx,String jsonstring) {
        try {
            // Wrapping the object in brackets lets it be parsed as a one-element array, which is
            // then read at index 0. If a key is missing, fields assigned before it keep their new
            // values and the error is only logged.
            jsonstring="["+jsonstring+"]";
            JSONArray jArray = new JSONArray(jsonstring);
            ProductColorID=jArray.getJSONObject(0).getString("ProductColorID");
            txtCode.setText(jArray.getJSONObject(0).getString("ProductColorCode"));
            txtName.setText(jArray.getJSONObject(0).getString("ProductColorName"));
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        int id = item.getItemId();

        // Every selected item, including home and save, is passed to Helper first, before the
        // local handling below.
        Helper.handleMenuItem(ctx, id);

        if (id == android.R.id.home) {
            // Up starts SearchProductColor, with parent set to dashboard, only when the screen was
            // opened with type "productcolor". In every case the screen then finishes.
            if (_type.equals("productcolor")) {
                Intent intent = new Intent(getBaseContext(), SearchProductColor.class);
                intent.putExtra("type", "productcolor");
                intent.putExtra("parent", "dashboard");
                startActivity(intent);
            }
            finish();
            return true;
        } else if(id == R.id.save) {
            SaveData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
