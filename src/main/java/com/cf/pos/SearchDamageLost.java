/*
 * Lists damage, loss, withdrawal and repairable stock records in pages of 20, and lets the user
 * open, pick or search them. Rows come either from a SOAP web service or from a local SQL query
 * run through Helper, chosen by Helper.useLocalDb, and both sources are parsed into DamageLost
 * objects. LoadDamageLost loads the first page once from onCreate, then builds the adapter and
 * wires its click and load-more listeners. Later pages, searches and search-collapse reloads all
 * call LoadMore on a background task and change the shared damagelost list. currentPage, totalPage
 * and filterData are the shared paging state, and an async result is dropped when filterData has
 * changed since that request started.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SearchDamageLost extends AppCompatActivity {
    Context ctx;
    String _parent = "";
    /**
     * Progress dialog for the first load. onStop dismisses it and sets it to null, so later
     * callbacks check for null before dismissing it.
     */
    ProgressDialog pd = null;
    /**
     * Backing list for the adapter. It is created when the first page parses, and later loads
     * change this same list in place. A null entry is a loading placeholder row.
     */
    private List<DamageLost> damagelost;
    private DamageLostAdapter damagelostAdapter;
    RecyclerView recyclerView;
    /**
     * Rows asked for per page, sent as rowsPerPage with every request.
     */
    int maxRow = 20;
    /**
     * One-based number of the page last requested. Load-more raises it before fetching and lowers
     * it again on failure; a new search or a collapse resets it to 1.
     */
    int currentPage = 1;
    /**
     * Set from the last parsed row's pagingCountPage plus one. It stays 0 until a page with rows
     * is parsed, and while it is 0 the check currentPage >= totalPage stops load-more.
     */
    int totalPage = 0;
    /**
     * resp keeps the raw text of the last SOAP reply. filterData is the SQL WHERE clause sent with
     * each request; an empty string means no filter.
     */
    String resp, filterData = "";
    /**
     * Menu saved by onCreateOptionsMenu so the item listener can show or hide the select-all
     * action.
     */
    Menu mnu;

    /**
     * Fetches page one and then binds a new adapter to it. When hm has entries it must contain
     * filterData, which is copied into the field first so that later load-more requests keep the
     * same filter.
     */
    private void LoadDamageLost(final String methodName, final HashMap hm) {
        if (hm != null && hm.size() > 0) {
            filterData = hm.get("filterData").toString();
        }
        List<String> cats = new ArrayList<String>();

        // The dialog can be cancelled with back, but that only closes the dialog; the fetch still
        // runs and binds its result.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading purchase order, Please wait...");
        pd.setCancelable(true);

        pd.setIndeterminate(true);
        pd.show();
        // The fetch starts 100 ms after the dialog appears. The handler runs on the main thread,
        // and the network or database work is moved onto the thread pool.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                            JSONArray j = new JSONArray();
                            if (Helper.useLocalDb.equals(false)) {
                                String URL = methodName, NAMESPACE = "http://tempuri.org/";
                                String SOAP_ACTION = NAMESPACE + URL;
                                SoapObject request = new SoapObject(NAMESPACE, URL);
                                // Each map entry becomes a SOAP property in its string form, so an
                                // Integer pageNum of 1 is sent as "1".
                                Iterator it = hm.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry pairs = (Map.Entry) it.next();
                                    request.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // The service is called as a .NET-style SOAP 1.1 endpoint under
                                // the tempuri.org namespace, with the SOAPAction set to the
                                // namespace plus the method name.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE androidHttpTransporte = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransporte.call(SOAP_ACTION, envelope);
                                // The service replies with one JSON object as a string. Wrapping
                                // it in brackets makes a one-element array, so both branches can
                                // be read through j.getJSONObject(0).
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                j = new JSONArray("[" + resp + "]");
                            } else {
                                // The inner query groups records by DamageCode and sums
                                // ItemQuantity. It maps DamageOrLost 0, 1 and 2 to Damage, Lost
                                // and Withdraw, and any other value to Repairable. It rebuilds
                                // DamageDate as year-month-day from characters 1–4, the three
                                // letters from position 6 and the characters from position 10. The
                                // month is found in the month string: Mar is at position 7, 7/3+1
                                // = 3, padded to "03".
                                String qry = "SELECT * FROM (\n" +
                                        " SELECT  SUM(tblDamageAndLostStock.ItemQuantity) ItemQuantity, tblDamageAndLostStock.DamageCode, Date(substr(DamageDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(DamageDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(DamageDate,10,3) ) as DamageDate, tblDamageAndLostStock.Description, tblDamageAndLostStock.Affected,\n" +
                                        " Case tblDamageAndLostStock.DamageOrLost When 0 Then \"Damage\" When 1 Then \"Lost\"  When 2 Then \"Withdraw\" ELSE \"Repairable\"\n" +
                                        " END DamageOrLost, TblReason.Reason, TblReason.ReasonID from tblDamageAndLostStock Left Join TblItem ON TblItem.ItemID = tblDamageAndLostStock.ItemID  Left Join TblReason ON TblReason.ReasonID = tblDamageAndLostStock.ReasonID\n" +
                                        " GROUP BY tblDamageAndLostStock.DamageCode  ORDER BY DamageDate DESC) AS T";

                                // In the local branch hm must hold pageNum, rowsPerPage and
                                // filterData; Helper.queryPage receives all three along with the
                                // query.
                                j = Helper.queryPage(methodName, qry, hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
                            }

                            // An empty result ends the task without touching damagelost, so
                            // onPostExecute shows whatever that list holds, or an empty one.
                            if (j.length() == 0)
                                return null;


                            // Element 0 must report method cf_damagelost_page and success "1", so
                            // the local rows from queryPage must carry those fields as well.
                            // Remote rows arrive as a JSON string under jsondata; local rows are
                            // the array itself.
                            if (j.getJSONObject(0).getString("method").equals("cf_damagelost_page") && j.getJSONObject(0).getString("success").equals("1")) {
                                String jsonData = (Helper.useLocalDb.equals(false)) ? j.getJSONObject(0).getString("jsondata") : j.toString();
                                try {
                                    JSONArray jsonarray = new JSONArray(jsonData);
                                    // damagelost is replaced only after the envelope check passes.
                                    // If a row fails to parse, the rows read before it are kept.
                                    damagelost = new ArrayList<>();
                                    for (int i = 0; i < jsonarray.length(); i++) {
                                        String DamageCode = jsonarray.getJSONObject(i).getString("DamageCode");
                                        String DamageDate = jsonarray.getJSONObject(i).getString("DamageDate");
                                        String DamageOrLost = jsonarray.getJSONObject(i).getString("DamageOrLost");
                                        String Reason = jsonarray.getJSONObject(i).getString("Reason");
                                        String ItemQuantity = jsonarray.getJSONObject(i).getString("ItemQuantity");
                                        String Description = jsonarray.getJSONObject(i).getString("Description");
                                        String Affected = jsonarray.getJSONObject(i).getString("Affected");
                                        String ReasonID = jsonarray.getJSONObject(i).getString("ReasonID");
                                        // Every row carries pagingCountPage and each one
                                        // overwrites totalPage, so the last row decides it; a
                                        // value of 4 gives totalPage 5.
                                        totalPage = Helper.toInt(jsonarray.getJSONObject(i).getString("pagingCountPage")) + 1;
                                        damagelost.add(new DamageLost(DamageCode, DamageOrLost, DamageDate, ReasonID, Reason, ItemQuantity, Description, Affected));
                                    }
                                } catch (JSONException e) {
                                    Log.d("JSON damagelost: ", "Error in damagelost parser.");
                                }
                            } else {
                                Log.d("damagelost : ", "damagelost not found.");
                            }
                        } catch (Exception e) {
                            // Any network, cast or parse failure is only logged, and the task
                            // still finishes normally.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void item) {
                        // Runs on the main thread when the fetch ends, whether it worked or not.
                        if (pd != null)
                            pd.dismiss();
                        // Still null when the fetch failed or returned nothing, so an empty list
                        // is bound in its place.
                        if (damagelost == null)
                            damagelost = new ArrayList<>();
                        // This adapter replaces the empty one set in onCreate, and the click and
                        // load-more listeners below attach to it.
                        damagelostAdapter = new DamageLostAdapter(recyclerView, damagelost, (Activity) ctx);
                        damagelostAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String event, int position, Map<String, String> mapSelected) {
                                switch (event) {
                                    case "click":
                                        if (position > -1) {
                                            String damagecode = damagelost.get(position).getDamageCode();
                                            // From the dashboard, the tapped record opens in
                                            // DamageLostActivity in edit mode. It is passed both
                                            // as its code and as Gson JSON, and this list closes.
                                            if (_parent.equals("dashboard")) {
                                                Intent mainIntent = new Intent(getBaseContext(), DamageLostActivity.class);
                                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                mainIntent.putExtra("mode", "edit");
                                                mainIntent.putExtra("type", "damagelost");
                                                mainIntent.putExtra("DamageCode", damagecode);

                                                Gson gsonDamageLost = new Gson();
                                                String GsonDamageLost = gsonDamageLost.toJson(damagelost.get(position));
                                                mainIntent.putExtra("damagelost", GsonDamageLost);

                                                startActivity(mainIntent);
                                                finish();
                                            }
                                            // With parent ix, the same record goes back to the
                                            // caller as this activity's result instead of opening
                                            // a new screen.
                                            if (_parent.equals("ix")) {
                                                Intent mainIntent = new Intent(getBaseContext(), DamageLostActivity.class);
                                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                mainIntent.putExtra("Method", "DamageLost");
                                                mainIntent.putExtra("DamageCode", damagecode);

                                                Gson gsonDamageLost = new Gson();
                                                String GsonDamageLost = gsonDamageLost.toJson(damagelost.get(position));
                                                mainIntent.putExtra("damagelost", GsonDamageLost);

                                                setResult(Activity.RESULT_OK, mainIntent);
                                                finish();
                                            }
                                            // Reached for any parent, including after finish();
                                            // with no known parent a tap only logs here.
                                            Log.d("DamageLost Click", "onDamageLostClick position: " + damagelost.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                }
                                // After every event the select-all action follows the adapter's
                                // selection map. With parent ix its icon shows the selected count
                                // as a badge; with nothing selected it is hidden for any parent.
                                if (mapSelected.size() > 0) {
                                    if (_parent.equals("ix")) {
                                        MenuItem mItem = mnu.findItem(R.id.selectall);
                                        mItem.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(mapSelected.size()), R.drawable.select_all_24, true));
                                        mItem.setVisible(true);
                                    }
                                } else {
                                    MenuItem mItem = mnu.findItem(R.id.selectall);
                                    mItem.setVisible(false);
                                }
                            }
                        });
                        recyclerView.setAdapter(damagelostAdapter);

                        damagelostAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Returns at once while the adapter's getLoadedSatatus is true.
                                // setLoaded is called at the end of each page fetch below.
                                if (damagelostAdapter.getLoadedSatatus())
                                    return;
                                else
                                    Log.d("Load more", "" + currentPage);
                                // Stops when the list is empty or the last known page is reached.
                                // With totalPage 3, pages 2 and 3 load, and the request after page
                                // 3 does nothing.
                                if (damagelost.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                } else if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                } else {
                                    // placeholder row while the next page loads
                                    damagelost.add(null);
                                    // The insert notice is posted to the RecyclerView's queue, so
                                    // it reaches the adapter after the current callback returns.
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            damagelostAdapter.notifyItemInserted(damagelost.size() - 1);
                                        }
                                    });
                                    // After 300 ms the placeholder is removed again, before the
                                    // next page is fetched.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (damagelost.size() > 0) {
                                                //remove progress item
                                                damagelost.remove(damagelost.size() - 1);
                                                // notifyItemRemoved gets the old last index, which
                                                // now equals the list size.
                                                damagelostAdapter.notifyItemRemoved(damagelost.size());
                                            }

                                            // The filter is captured when the request is made. It
                                            // is compared with filterData on return, so a page
                                            // fetched for an older search is not added to a newer
                                            // one.
                                            final String searchFilter = filterData;
                                            AsyncTask<Integer, Void, List<DamageLost>> asyncTask = new AsyncTask<Integer, Void, List<DamageLost>>() {
                                                int page;
                                                @Override
                                                protected void onPreExecute() {
                                                    // The page number is claimed on the main thread
                                                    // before the background call, so the counter goes up
                                                    // once for each request.
                                                    page = ++currentPage;
                                                }

                                                @Override
                                                protected List<DamageLost> doInBackground(Integer... params) {
                                                    HashMap<String, Object> postData = new HashMap<String, Object>();
                                                    postData.put("pageNum", page);
                                                    postData.put("rowsPerPage", maxRow);
                                                    postData.put("filterData", searchFilter);
                                                    Log.d("currentPage", String.valueOf(page));
                                                    return LoadMore("cf_damagelost_page", postData);
                                                }

                                                @Override
                                                protected void onPostExecute(List<DamageLost> result) {
                                                    if (!searchFilter.equals(filterData)) return;
                                                    if (result == null) {
                                                        // On failure the counter goes back one so the same
                                                        // page is asked for next time. This happens only if
                                                        // no other request has moved it meanwhile.
                                                        if (currentPage == page) { currentPage--; }
                                                        result = new ArrayList<>();
                                                    }
                                                    // Rows are added to the shared list in place; an
                                                    // empty page leaves it unchanged.
                                                    damagelost.addAll(result);

                                                    damagelostAdapter.notifyDataSetChanged();
                                                    damagelostAdapter.setLoaded();
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{});
                                        }
                                    }, 300);
                                }
                            }
                        });
                        if (pd != null)
                            pd.dismiss();
                    }

                };
                // On the thread-pool executor this task runs beside the load-more and search tasks
                // instead of waiting behind them.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{});

            }
        }, 100);
    }

    /**
     * Blocking fetch used by background tasks. It builds the same request as LoadDamageLost and
     * parses the rows into a new list without touching damagelost. It returns null for an empty
     * reply or an exception outside the parser, and an empty list when the envelope check fails.
     * If a row fails to parse, it returns the rows read before it. It does network or database
     * work and so must run off the main thread.
     */
    private List<DamageLost> LoadMore(final String methodName, final HashMap hm) {
        List<DamageLost> categories = new ArrayList<>();
        try {
            JSONArray j = new JSONArray();
            if (Helper.useLocalDb.equals(false)) {
                String URL = methodName, NAMESPACE = "http://tempuri.org/";
                String SOAP_ACTION = NAMESPACE + URL;
                SoapObject request = new SoapObject(NAMESPACE, URL);
                Iterator it = hm.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    request.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransporte = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransporte.call(SOAP_ACTION, envelope);

                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(response.toString());
                j = new JSONArray("[" + resp + "]");
            } else {
                String qry = "SELECT * FROM (\n" +
                        " SELECT  SUM(tblDamageAndLostStock.ItemQuantity) ItemQuantity, tblDamageAndLostStock.DamageCode, Date(substr(DamageDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(DamageDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(DamageDate,10,3) ) as DamageDate, tblDamageAndLostStock.Description, tblDamageAndLostStock.Affected,\n" +
                        " Case tblDamageAndLostStock.DamageOrLost When 0 Then \"Damage\" When 1 Then \"Lost\"  When 2 Then \"Withdraw\" ELSE \"Repairable\"\n" +
                        " END DamageOrLost, TblReason.Reason, TblReason.ReasonID from tblDamageAndLostStock Left Join TblItem ON TblItem.ItemID = tblDamageAndLostStock.ItemID  Left Join TblReason ON TblReason.ReasonID = tblDamageAndLostStock.ReasonID\n" +
                        " GROUP BY tblDamageAndLostStock.DamageCode  ORDER BY DamageDate DESC) AS T";

                j = Helper.queryPage(methodName, qry, hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
            }

            if (j.length() == 0)
                return null;

            if (j.getJSONObject(0).getString("method").equals("cf_damagelost_page") && j.getJSONObject(0).getString("success").equals("1")) {
                String jsonData = (Helper.useLocalDb.equals(false)) ? j.getJSONObject(0).getString("jsondata") : j.toString();
                try {
                    JSONArray jsonarray = new JSONArray(jsonData);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        String DamageCode = jsonarray.getJSONObject(i).getString("DamageCode");
                        String DamageDate = jsonarray.getJSONObject(i).getString("DamageDate");
                        String DamageOrLost = jsonarray.getJSONObject(i).getString("DamageOrLost");
                        String Reason = jsonarray.getJSONObject(i).getString("Reason");
                        String ItemQuantity = jsonarray.getJSONObject(i).getString("ItemQuantity");
                        String Description = jsonarray.getJSONObject(i).getString("Description");
                        String Affected = jsonarray.getJSONObject(i).getString("Affected");
                        String ReasonID = jsonarray.getJSONObject(i).getString("ReasonID");
                        // This also writes the shared totalPage field from the background thread.
                        totalPage = Helper.toInt(jsonarray.getJSONObject(i).getString("pagingCountPage")) + 1;
                        categories.add(new DamageLost(DamageCode, DamageOrLost, DamageDate, ReasonID, Reason, ItemQuantity, Description, Affected));
                    }
                } catch (JSONException e) {
                    Log.e("JSON damagelost: ", Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
            // null tells callers the fetch failed, as opposed to an empty list for a page with no
            // rows.
            return null;
        }
        return categories;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_damagelost);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // ctx must be set before any load, because the dialog and the adapter are built from it.
        ctx = this;
        Helper.setupActivity(this);
        Bundle extras = getIntent().getExtras();
        // The parent extra decides what a tap does. Without extras it stays "" and a tap only
        // logs.
        if (extras != null) {
            _parent = extras.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("pageNum", currentPage);
        postData.put("rowsPerPage", maxRow);
        postData.put("filterData", filterData);
        // An empty adapter is attached at once so the RecyclerView has one before the first page
        // arrives.
        recyclerView.setAdapter(new DamageLostAdapter(recyclerView, new ArrayList<DamageLost>(), this));
        // Starts with page 1, maxRow rows and the empty filter.
        LoadDamageLost("cf_damagelost_page", postData);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(final Menu mn) {
        getMenuInflater().inflate(R.menu.menu_search, mn);
        mnu = mn;
        Helper.setupMenu(mn);
        // The category item from the shared search menu is hidden here and the add item is shown.
        mn.findItem(R.id.category).setVisible(false);
        mn.findItem(R.id.add).setVisible(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) mn.findItem(R.id.search).getActionView();

        // Collapsing the search view shows the up button again, which was hidden on expand, and
        // reloads the unfiltered first page.
        MenuItemCompat.setOnActionExpandListener(mn.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Before the first page has been bound there is nothing to reset, so the view
                // collapses without a reload.
                if (damagelost == null) {
                    return true;
                }
                // The filter is cleared first, so any search still in flight fails its filter
                // check and drops its result.
                filterData = "";
                if (damagelost == null) {
                    return false;
                }
                if (damagelostAdapter == null) {
                    return false;
                }
                damagelostAdapter.allowLoadMore(true);
                if (!damagelost.isEmpty()) {
                    damagelost.clear();
                    damagelostAdapter.notifyDataSetChanged();
                }
                // A null row stands in as a loading placeholder until the result replaces the
                // whole list.
                damagelost.add(null);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The captured empty filter keeps this reload's result only if no search
                        // was submitted while it ran.
                        final String searchFilter = filterData;
                        AsyncTask<Integer, Void, List<DamageLost>> asyncTask = new AsyncTask<Integer, Void, List<DamageLost>>() {
                            @Override
                            protected void onPreExecute() {
                                // Page numbering restarts, so load-more continues from page 2 of
                                // the unfiltered list.
                                currentPage = 1;
                            }

                            @Override
                            protected List<DamageLost> doInBackground(Integer... params) {
                                HashMap<String, Object> postData = new HashMap<String, Object>();
                                postData.put("pageNum", 1);
                                postData.put("rowsPerPage", maxRow);
                                postData.put("filterData", searchFilter);
                                return LoadMore("cf_damagelost_page", postData);
                            }

                            @Override
                            protected void onPostExecute(List<DamageLost> result) {
                                if (!searchFilter.equals(filterData)) return;
                                // The placeholder, and anything added meanwhile, is removed before
                                // the first page goes in.
                                if (!damagelost.isEmpty()) {
                                    damagelost.clear();
                                    damagelostAdapter.notifyDataSetChanged();
                                }
                                if (result == null)
                                    result = new ArrayList<>();
                                damagelost.addAll(result);

                                damagelostAdapter.notifyDataSetChanged();
                                damagelostAdapter.setLoaded();
                            }
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{});
                    }
                }, 100);
                // The reload is only scheduled here and its result arrives later.
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The up button is hidden while the search field is open and comes back on
                // collapse.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true;  // Return true to expand action view
            }
        });

        // Ties the search view to this activity's searchable configuration from the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(final String sTxt) {
                // quotes are doubled so the search text stays a literal in the SQL filter
                String safeTxt = sTxt == null ? null : sTxt.replace("'", "''");
                // The same text is matched anywhere inside DamageCode, Reason or DamageOrLost. For
                // input ab the clause starts WHERE DamageCode LIKE '%ab%', and input it's becomes
                // '%it''s%'.
                filterData = "WHERE DamageCode LIKE '%" + safeTxt + "%' OR Reason LIKE '%" + safeTxt + "%' OR DamageOrLost LIKE '%" + safeTxt + "%'";
                // With no bound list or adapter there is nothing to refresh, so the search stops
                // here while keeping the new filterData.
                if (damagelost == null) {
                    return false;
                }
                if (damagelostAdapter == null) {
                    return false;
                }
                damagelostAdapter.allowLoadMore(true);
                if (!damagelost.isEmpty()) {
                    damagelost.clear();
                    damagelostAdapter.notifyDataSetChanged();
                }
                // A null row stands in as a loading placeholder until the search result replaces
                // the list.
                damagelost.add(null);

                // A newer submit or a collapse changes filterData, and then this result is
                // dropped.
                final String searchFilter = filterData;
                AsyncTask<Integer, Void, List<DamageLost>> asyncTask = new AsyncTask<Integer, Void, List<DamageLost>>() {
                    @Override
                    protected void onPreExecute() {
                        // A new search always starts from page 1, and load-more continues from
                        // there with the same filter.
                        currentPage = 1;
                    }

                    @Override
                    protected List<DamageLost> doInBackground(Integer... params) {
                        HashMap<String, Object> postData = new HashMap<String, Object>();
                        postData.put("pageNum", 1);
                        postData.put("rowsPerPage", maxRow);
                        postData.put("filterData", searchFilter);
                        Log.d("Searching", sTxt);
                        return LoadMore("cf_damagelost_page", postData);
                    }

                    @Override
                    protected void onPostExecute(List<DamageLost> result) {
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished", sTxt);
                        if (!damagelost.isEmpty()) {
                            damagelost.clear();
                            damagelostAdapter.notifyDataSetChanged();
                        }
                        if (result == null)
                            result = new ArrayList<>();
                        damagelost.addAll(result);
                        damagelostAdapter.notifyDataSetChanged();
                        damagelostAdapter.setLoaded();
                    }
                };
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{});

                // Returning false lets the SearchView also carry out its default action for the
                // submitted query.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // When opened from the dashboard, up brings the dashboard back to the top before this
        // activity closes; otherwise it only closes.
        if (id == android.R.id.home) {
            if (_parent.equals("dashboard")) {
                Intent mainIntent = new Intent(getBaseContext(), DashboardActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
            }
            finish();
            return true;
        }
        // Opens a blank DamageLostActivity with only the type extra, no mode or code, and closes
        // this list.
        if (id == R.id.add) {
            Intent mainIntent = new Intent(getBaseContext(), DamageLostActivity.class);
            mainIntent.putExtra("type", "damagelost");
            startActivity(mainIntent);
            finish();
            return true;
        }
        // Returns the adapter's map of selected records to the caller as the result, with an empty
        // DamageCode, and closes. It then falls through to the superclass handler below.
        if (id == R.id.selectall) {
            Map<String, String> maps = damagelostAdapter.mapSelectedGson;
            Intent mainIntent = new Intent(getBaseContext(), DamageLostActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.putExtra("Method", "DamageLost");
            mainIntent.putExtra("DamageCode", "");
            mainIntent.putExtra("damagelost", (Serializable) maps);
            setResult(Activity.RESULT_OK, mainIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed and set to null when the activity stops, so the null checks in later callbacks
        // skip it.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Removes the child and adds it back at index 0, so with default drawing order it is drawn
     * first, beneath its siblings. A view without a parent is left as it is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
