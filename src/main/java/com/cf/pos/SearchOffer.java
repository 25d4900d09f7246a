/*
 * Lists every offer of one kind, chosen by the "table" extra and loaded in a single background
 * query, and lets the export screen pick one offer or several. LoadOffer runs once from onCreate.
 * It fetches all rows and turns each into a ProductOffer with a date-range and status line, then
 * builds the adapter and its click listener on the main thread. Search text filters the loaded
 * list inside the adapter on every keystroke; no new query is sent.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks item discounts, discount coupons, bulk offers or loyalty programmes (extra "table") for
 * the export screen (parent "ix"). A tap returns that offer, "Select all" the long-pressed ones.
 */
public class SearchOffer extends AppCompatActivity {
    Context ctx;
    /**
     * Offer kind from the "table" extra. It has to be a key of TABLES, because LoadOffer indexes
     * the array it looks up directly.
     */
    String _table = "";
    private List<ProductOffer> productoffers;
    private ProductOfferAdapter productofferAdapter;
    RecyclerView recyclerView;
    Menu mnu;

    /** {list method, local table, name column} of each offer kind. */
    private static final Map<String, String[]> TABLES = new HashMap<String, String[]>();
    static {
        TABLES.put("itemdiscount", new String[]{"cf_itemdiscount", "TblItemDiscount", "offer_name"});
        TABLES.put("discountcoupon", new String[]{"cf_discountcoupon", "TblDiscountCoupon", "coupon_name"});
        TABLES.put("bulkoffer", new String[]{"cf_bulkoffer", "TblBulkOffer", "offer_name"});
        // Loyalty programmes are read through the reward method and table.
        TABLES.put("loyalty", new String[]{"cf_reward", "TblReward", "offer_name"});
    }

    private void LoadOffer() {
        final String[] t = TABLES.get(_table);
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                HashMap<String, String> hm = new HashMap<String, String>();
                // All rows of the table, ordered by the name column, with no paging.
                hm.put("sql", "SELECT * FROM " + t[1] + " ORDER BY " + t[2]);
                JSONArray rows = Helper.fetchRows(t[0], hm);
                // The list is built off the main thread and only read in onPostExecute, which
                // AsyncTask runs after this method returns.
                productoffers = new ArrayList<>();
                try {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // An active offer reads "<start> to <end>, Active"; any active value other
                        // than "1" shows Inactive.
                        String detail = Helper.formatDate(row.getString("start_dt")) + " to " + Helper.formatDate(row.getString("end_dt"))
                                + (row.getString("active").equals("1") ? ", Active" : ", Inactive");
                        productoffers.add(new ProductOffer(row.getString("id"), row.getString(t[2]), detail));
                    }
                } catch (JSONException e) {
                    // A malformed row stops parsing, but the offers before it are still shown.
                    Log.d("JSON offer: ", "Error in offer parser.");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void item) {
                productofferAdapter = new ProductOfferAdapter(recyclerView, productoffers, (Activity) ctx);
                productofferAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                    @Override
                    public void onItemClicked(String event, int position, Map<String, String> mapSelected) {
                        // A tap returns that single offer and finishes, and the badge update below
                        // still runs for the same call.
                        if (event.equals("click") && position > -1) {
                            Intent mainIntent = new Intent();
                            mainIntent.putExtra("Method", "ProductOffer");
                            mainIntent.putExtra("ID", productoffers.get(position).getOfferID());
                            mainIntent.putExtra("productoffer", new Gson().toJson(productoffers.get(position)));
                            setResult(Activity.RESULT_OK, mainIntent);
                            finish();
                        }
                        // Select all is visible only while rows are selected, with its badge
                        // showing how many.
                        MenuItem mItem = mnu.findItem(R.id.selectall);
                        if (mapSelected.size() > 0)
                            mItem.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(mapSelected.size()), R.drawable.select_all_24, true));
                        mItem.setVisible(mapSelected.size() > 0);
                    }
                });
                recyclerView.setAdapter(productofferAdapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_productoffer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);
        _table = getIntent().getStringExtra("table");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LoadOffer();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu mn) {
        getMenuInflater().inflate(R.menu.menu_search, mn);
        mnu = mn;
        Helper.setupMenu(mn);
        mn.findItem(R.id.category).setVisible(false);
        mn.findItem(R.id.add).setVisible(false);
        final SearchView searchView = (SearchView) mn.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the load finishes there is no adapter, and the text is ignored.
                if (productofferAdapter != null) {
                    productofferAdapter.filter(newText);
                    productofferAdapter.notifyDataSetChanged();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String sTxt) {
                // Submitting applies the same local filter as typing.
                return onQueryTextChange(sTxt);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing without setResult leaves the activity's default RESULT_CANCELED.
            finish();
            return true;
        }
        if (id == R.id.selectall) {
            Intent mainIntent = new Intent();
            mainIntent.putExtra("Method", "ProductOffer");
            mainIntent.putExtra("ID", "");
            // Returns the adapter's selected offers as Gson JSON with an empty ID.
            mainIntent.putExtra("productoffer", (Serializable) productofferAdapter.mapSelectedGson);
            setResult(Activity.RESULT_OK, mainIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
