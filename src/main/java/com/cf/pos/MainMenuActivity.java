/*
 * Lets the user build a main menu: a name, a counter chosen from a suggestion list, and a list of
 * menu categories, each paired with an item category. In edit mode the form is filled from the
 * JSON passed in the Intent, and the list comes from a query of the menu's stored categories.
 * menuCats is the data behind the ListView through catAdapter, so each change to it is followed by
 * notifyDataSetChanged. Save checks the form, then sends it and the list to an insert or update
 * service chosen by the mode.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Add / edit one main menu: its name, its counter and its menu categories. Each menu category is
 * filled with the items of an item category ("Drinks" from category "Beverage"); saving writes one
 * TblMenuCategory row per item, and the menu's MenuCategories list holds the category names.
 */
public class MainMenuActivity extends AppCompatActivity {
    EditText txtMenuName, txtMenuCat;
    AutoCompleteTextView txtCounter, txtCategory;
    Context ctx;
    /**
     * _mode and _type come from the Intent extras. The ID fields hold ids as strings, and an empty
     * string means nothing has been picked yet, which validate and the add button test for.
     */
    String _mode = "", _type = "", MainMenuID = "", CounterID = "", CategoryID = "";
    /**
     * Each row holds the keys MenuCategory, CategoryID and CategoryName. This same list object is
     * the SimpleAdapter's data, so it must be changed in place, never replaced.
     */
    ArrayList<HashMap<String, String>> menuCats = new ArrayList<>();
    SimpleAdapter catAdapter;
    Menu mnu;

    /** Fills the form from the "mainmenu" JSON, then lists the menu's categories. */
    private void BindData(String mainmenu) {
        try {
            // The object string is wrapped in brackets and parsed as a one-element array, so
            // element 0 is the menu. A missing MainMenuID or MainMenuName throws and skips the
            // lines after it. A missing CounterName or CounterID gives an empty string through
            // optString, which validate later rejects.
            JSONArray ar = new JSONArray("[" + mainmenu + "]");
            MainMenuID = ar.getJSONObject(0).getString("MainMenuID");
            txtMenuName.setText(ar.getJSONObject(0).getString("MainMenuName"));
            txtCounter.setText(ar.getJSONObject(0).optString("CounterName"));
            CounterID = ar.getJSONObject(0).optString("CounterID");
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }

        HashMap<String, String> hm = new HashMap<String, String>();
        // distinct turns the per-item TblMenuCategory rows back into one row per menu category and
        // item category pair. For example, three Beverage items under Drinks give a single
        // Drinks/Beverage row.
        hm.put("sql", "select distinct TblMenuCategory.MenuCategory, TblCategory.CategoryID, TblCategory.CategoryName from TblMenuCategory"
                + " inner join TblItem on TblItem.ItemID = TblMenuCategory.ItemID inner join TblCategory on TblCategory.CategoryID = TblItem.CategoryID"
                + " where TblMenuCategory.MainMenuID = " + Helper.toInt(MainMenuID) + " order by TblMenuCategory.MenuCategory");
        JSONArray rows = Helper.fetchRows("cf_ex_sql", hm);
        try {
            // A JSONException on any row ends the loop, so earlier rows stay listed and later ones
            // are dropped.
            for (int i = 0; i < rows.length(); i++)
                addMenuCat(rows.getJSONObject(i).getString("MenuCategory"), rows.getJSONObject(i).getString("CategoryID"),
                        rows.getJSONObject(i).getString("CategoryName"));
        } catch (JSONException e) {
            Log.d("POS JSON Error ", e.getMessage());
        }
    }

    /**
     * Appends one row and refreshes the list. Nothing checks for duplicates, so the same pair can
     * appear twice.
     */
    private void addMenuCat(String menuCat, String categoryId, String categoryName) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("MenuCategory", menuCat);
        row.put("CategoryID", categoryId);
        row.put("CategoryName", categoryName);
        menuCats.add(row);
        catAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);
        txtMenuName = (EditText) findViewById(R.id.txtMenuName);
        txtMenuCat = (EditText) findViewById(R.id.txtMenuCat);
        txtCounter = (AutoCompleteTextView) findViewById(R.id.txtCounter);
        txtCategory = (AutoCompleteTextView) findViewById(R.id.txtCategory);

        // Only a tap on a suggestion sets CounterID. Typing a counter name without picking one
        // keeps the earlier id.
        final ArrayList<Helper.GenericData> gdCounter = new ArrayList<Helper.GenericData>();
        final Helper.ObjectAdapter counterAdapter = new Helper.ObjectAdapter(this, gdCounter);
        txtCounter.setAdapter(counterAdapter);
        Helper.loadGenericData(this, "select counterid as id, countercode as code, countername as name from tblcounter", gdCounter, counterAdapter);
        txtCounter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CounterID = counterAdapter.getItemId(i) + "";
            }
        });

        final ArrayList<Helper.GenericData> gdCategory = new ArrayList<Helper.GenericData>();
        final Helper.ObjectAdapter categoryAdapter = new Helper.ObjectAdapter(this, gdCategory);
        txtCategory.setAdapter(categoryAdapter);
        Helper.loadGenericData(this, "select categoryid as id, categorycode as code, categoryname as name from tblcategory", gdCategory, categoryAdapter);
        txtCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CategoryID = categoryAdapter.getItemId(i) + "";
            }
        });

        ListView lvMenuCat = (ListView) findViewById(R.id.lvMenuCat);
        // Each row shows MenuCategory in mnutxt and CategoryName in itemcat. CategoryID stays in
        // the row without being displayed.
        catAdapter = new SimpleAdapter(this, menuCats, R.layout.item_menu_row,
                new String[]{"MenuCategory", "CategoryName"}, new int[]{R.id.mnutxt, R.id.itemcat});
        lvMenuCat.setAdapter(catAdapter);
        // A tap takes the category off the menu.
        lvMenuCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the tapped position, which matches the menuCats index because the adapter
                // shows the list in order.
                menuCats.remove(i);
                catAdapter.notifyDataSetChanged();
            }
        });

        // Adds the typed menu category with the picked item category.
        findViewById(R.id.btnAddMenuCat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu category is trimmed both for the empty check and when stored, so "
                // Drinks " is saved as "Drinks". The category text is stored as typed.
                if (txtMenuCat.getText().toString().trim().equals("")) {
                    txtMenuCat.setError("enter menu category");
                    return;
                }
                if (CategoryID.equals("")) {
                    txtCategory.setError("select category");
                    return;
                }
                addMenuCat(txtMenuCat.getText().toString().trim(), CategoryID, txtCategory.getText().toString());
                txtMenuCat.setText("");
                txtCategory.setText("");
                // Clearing CategoryID means the next add needs a fresh pick from the category
                // suggestions.
                CategoryID = "";
            }
        });

        // BindData runs only in "edit" mode. It must run after catAdapter is created, because
        // addMenuCat calls notifyDataSetChanged on it.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.getString("type") != null)
                _type = b.getString("type");
            if (b.getString("mode") != null) {
                _mode = b.getString("mode");
                if (_mode.equals("edit"))
                    BindData(b.getString("mainmenu"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        // The save item is made visible after setupMenu. A tap on it reaches SaveData through
        // onOptionsItemSelected.
        mnu.findItem(R.id.save).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // handleMenuItem runs for every selected id, before the checks below.
        Helper.handleMenuItem(ctx, id);
        if (id == android.R.id.home) {
            // When the screen was opened with type "mainmenu", Up first starts SearchMainMenu with
            // "dashboard" as the parent. In both cases this screen then finishes.
            if (_type.equals("mainmenu")) {
                Intent retintent = new Intent(getBaseContext(), SearchMainMenu.class);
                retintent.putExtra("type", "mainmenu");
                retintent.putExtra("parent", "dashboard");
                startActivity(retintent);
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
     * cf_insertmainmenu (or cf_updatemainmenu with mainmenu_id) with one detail row: MainMenuName,
     * CounterID, MenuCategories (the names, comma separated) and MenuCategory (JSON list of
     * MenuCategory and CategoryID).
     */
    void SaveData() {
        if (!validate()) {
            return;
        }
        // The LinkedHashSet drops repeated names and keeps them in first-seen order. For example,
        // the rows Drinks/Beverage, Drinks/Juice and Snacks/Food give "Drinks,Snacks".
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (HashMap<String, String> row : menuCats)
            names.add(row.get("MenuCategory"));

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("MainMenuName", txtMenuName.getText().toString());
        hm.put("CounterID", CounterID);
        hm.put("MenuCategories", TextUtils.join(",", names));
        // Every row goes to Helper.toJson, including repeated names, so a name linked to two item
        // categories appears once in MenuCategories but twice here.
        hm.put("MenuCategory", Helper.toJson(menuCats));
        ArrayList<HashMap<String, String>> arrhm = new ArrayList<HashMap<String, String>>();
        arrhm.add(hm);

        HashMap<String, String> hm2 = new HashMap<String, String>();
        // The one-element detail list is converted by Helper.toJson and sent as the detail
        // parameter.
        hm2.put("detail", Helper.toJson(arrhm));
        String method = "cf_insertmainmenu";
        // _mode alone decides between insert and update. In edit mode the MainMenuID read by
        // BindData is sent as mainmenu_id.
        if (_mode.equals("edit")) {
            method = "cf_updatemainmenu";
            hm2.put("mainmenu_id", MainMenuID);
        }
        Helper.callService(ctx, method, hm2, "Saving Main Menu");
    }

    /**
     * Both fields are checked every time instead of stopping at the first failure, so all errors
     * show together and a corrected field has its error cleared. The name is tested untrimmed, and
     * the category list may be empty.
     */
    public boolean validate() {
        boolean valid = true;
        if (CounterID.equals("")) {
            txtCounter.setError("select counter");
            valid = false;
        } else {
            txtCounter.setError(null);
        }
        if (txtMenuName.getText().toString().equals("")) {
            txtMenuName.setError("enter name");
            valid = false;
        } else {
            txtMenuName.setError(null);
        }
        return valid;
    }
}
