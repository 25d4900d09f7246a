/*
 * Builds a checklist of either customers (contacts of type 1) or items, ticks the ids already
 * chosen and hands the ticked ids back to the caller. onCreate reads the extras and starts
 * LoadData, which queries the rows on a pool thread, fills the shared items list and only
 * afterwards binds it to the ListView. The save menu action walks that same list to build the
 * result.
 */
package com.cf.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of an item discount (display "item") or the customers of a discount coupon (display
 * "customer"): every item or customer with a check box, those in "hs" (comma list of ids) checked.
 * Save returns {Method "Items"/"Customers", offername, items = the checked ids as a comma list}.
 */
public class OfferItemActivity extends AppCompatActivity {
    Context ctx;
    String _display = "";
    String _offername = "";
    ListView list;
    /**
     * Shared by the loader, the adapter and the save action; each CheckItemObject keeps its own
     * checked state, which save reads back.
     */
    List<Helper.CheckItemObject> items = new ArrayList<Helper.CheckItemObject>();

    private void LoadData(final String hs) {
        final HashMap<String, String> hm = new HashMap<String, String>();
        // Both queries alias their columns to id, code, name and other so one parser serves both;
        // items get an empty other column.
        hm.put("sql", _display.equals("customer")
                ? "select ContactID as id, ContactCode as code, FirstName as name, LastName as other from TblContact where ContactType = 1 order by FirstName"
                : "select ItemID as id, ItemCode as code, ItemName as name, '' as other from TblItem order by ItemName");
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                JSONArray rows = Helper.fetchRows("cf_ex_sql", hm);
                // Only the literal "[]" and spaces are removed before splitting, so "3, 7" becomes
                // ["3","7"], while "[]" becomes [""], which matches no id; matching is an exact
                // string compare with each row's id.
                List<String> checked = Arrays.asList(hs.replace("[]", "").replace(" ", "").split(","));
                try {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        String id = row.getString("id");
                        // Example: code "A1", name "Ann", other "" gives "A1 - Ann", since the
                        // trim drops the trailing space.
                        Helper.CheckItemObject item = new Helper.CheckItemObject(id, row.getString("code") + " - "
                                + (Helper.cleanText(row.getString("name")) + " " + Helper.cleanText(row.getString("other"))).trim());
                        item.setChecked(checked.contains(id));
                        items.add(item);
                    }
                } catch (JSONException e) {
                    Log.d("JSON offer item: ", "Error in offer item parser.");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread once the whole list is built, so the adapter is set a
                // single time.
                list.setAdapter(new Helper.CustomListView(ctx, items));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);

        Bundle extras = getIntent().getExtras();
        // Only the exact value "customer" selects customers; any other value shows items, both
        // here and in the returned Method.
        _display = extras.getString("display");
        _offername = extras.getString("offername");
        setTitle(_offername);

        list = (ListView) findViewById(R.id.lvItem);
        LoadData(extras.getString("hs"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu id, including home and save, goes through Helper.handleMenuItem before being
        // handled here.
        Helper.handleMenuItem(ctx, id);
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.save) {
            // Example: checked ids 3 and 7 give "3,7," with a trailing comma; nothing checked
            // gives "".
            String ids = "";
            for (Helper.CheckItemObject check : items)
                if (check.getChecked()) ids += check.getId() + ",";
            Intent intent = new Intent();
            intent.putExtra("Method", _display.equals("customer") ? "Customers" : "Items");
            intent.putExtra("offername", _offername);
            intent.putExtra("items", ids);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
