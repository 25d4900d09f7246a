/*
 * Shows a paged, searchable list of counters with their stores in a RecyclerView. Tapping a row
 * opens CounterActivity for editing, and selecting rows drives a badged delete action. onCreate
 * requests page 1 through LoadCounter, which fetches the rows either with a SOAP call to Helper's
 * service URL or with Helper.queryPage on the local database, parses them into Counter objects,
 * and then builds the CounterAdapter and its listeners. Later pages, search submits and search
 * collapses all call LoadMore from background AsyncTasks. These tasks share counters, currentPage,
 * totalPage and filterData, and each one copies filterData first and drops its result if the
 * filter has changed by the time it finishes.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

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

public class SearchCounter extends AppCompatActivity {

    /**
     * Gets a placeholder adapter in onCreate, which is replaced once the first page has loaded.
     */
    RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter. It stays null until the first load finishes, and a
     * trailing null entry stands for a loading row while a page request is in flight.
     */
    private List<Counter> counters;
    /**
     * Built in LoadCounter's onPostExecute and null before that, so the search handlers return
     * early until it exists.
     */
    private CounterAdapter counterAdapter;
    /**
     * Saved in onCreateOptionsMenu so that selection changes can show, badge or hide the delete
     * item.
     */
    Menu mnu;
    /**
     * Set to this activity in onCreate. It is used for dialogs and is cast to Activity for the
     * adapter.
     */
    Context ctx;
    /**
     * Holds the last raw SOAP reply text and is written from background threads.
     */
    String resp;
    /**
     * Filled from the "parent" extra. The value "dashboard" makes Up navigation return to
     * DashboardActivity.
     */
    String _parent= "";
    /**
     * Kept as a field so that onStop can dismiss the dialog if the activity stops during the first
     * load.
     */
    ProgressDialog pd = null;
    /**
     * Page size, sent as rowsPerPage with every request.
     */
    int maxRow = 15;
    /**
     * One-based number of the last page requested. Load more increments it before each request,
     * and search or collapse resets it to 1.
     */
    int currentPage = 1;
    /**
     * Taken from pagingCountPage plus one, so a value of 3 gives 4. While it is still 0, load more
     * never fires a request.
     */
    int totalPage = 0;
    /**
     * WHERE clause text sent as the filter, where an empty string means no filter. Tasks compare
     * their own copy with this field to detect a stale result.
     */
    String filterData = "";


    /**
     * Runs only for the first page. It shows a progress dialog, waits 100 ms on a main-thread
     * Handler, fetches on the thread pool, and after the fetch creates the adapter with the click,
     * selection and load-more listeners.
     */
    private void LoadCounter(String mName, HashMap hm) {

        // A non-empty map must carry a "filterData" key, or get returns null and toString throws.
        // The value is copied to the field so that later pages reuse it.
        if(hm != null)
            if(hm.size() > 0)
                filterData = hm.get("filterData").toString();

        final List<Counter> itms = new ArrayList<Counter>();

        // The dialog can be cancelled by the user, but the fetch keeps running either way.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading counter, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        //delayed executed
        final Handler handler = new Handler();
        // Both the delay and the task start are posted from the UI thread, so onPostExecute later
        // runs there as well.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>(){
                    @Override
                    protected Void doInBackground(Integer... params) {
                        // Writes the counters field directly and returns nothing, and
                        // onPostExecute reads the field afterwards.
                        String ret = "";
                        JSONArray jArray;
                        try {
                            JSONArray result = new JSONArray();
                            if (!Helper.useLocalDb) {
                                // The SOAP action is the namespace followed by the method name.
                                // Each map entry becomes a string property, so pageNum 1 is sent
                                // as "1".
                                String SOAP_ACTION = "http://tempuri.org/" + mName;
                                String METHOD_NAME = mName;
                                String NAMESPACE = "http://tempuri.org/";
                                SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
                                for(Object h: hm.entrySet()){
                                    Map.Entry pairs = (Map.Entry) h;
                                    rpc.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // With dotNet set, ksoap2 encodes the request in the style that
                                // .NET SOAP services expect.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(rpc);

                                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());
                                ht.call(SOAP_ACTION, envelope);
                                // A response that is not a SoapPrimitive throws
                                // ClassCastException. The outer catch logs it and counters stays
                                // untouched.
                                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(sp.toString());

                                // The reply is one JSON object in text. Wrapping it in brackets
                                // gives a one-element array, so both branches can be read through
                                // getJSONObject(0).
                                result = new JSONArray( "[" + resp + "]");
                            } else {
                                // The local path passes the inner query, ordered by CounterName,
                                // along with the page number, page size and filter as strings. The
                                // rows it returns are the data themselves.
                                result = Helper.queryPage(mName,
                                        "SELECT * FROM ( " +
                                                " SELECT TblCounter.CounterID, TblCounter.CounterCode, TblCounter.CounterName, TblCounter.LocationID, TblCounter.OpeningBalance," +
                                                " TblCounter.StoreID, tblStore.StoreCode, tblStore.StoreName " +
                                                " FROM TblCounter LEFT OUTER JOIN" +
                                                " tblStore ON TblCounter.StoreID = tblStore.StoreID Order By CounterName " +
                                                ") AS T", hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
                            }

                            // An empty result returns early. On the first load counters is still
                            // null then, and onPostExecute turns it into an empty list.
                            if (result.length() == 0) return null;

                            // The first element must carry "method" and "success". On the local
                            // path these fields are read from the first data row.
                            String method = result.getJSONObject(0).getString("method");
                            String success = result.getJSONObject(0).getString("success");

                            // Only a cf_counter_page reply with success "1" is parsed. Anything
                            // else is logged and leaves counters as it was.
                            if (method.equals("cf_counter_page") && success.equals("1")) {
                                if (!Helper.useLocalDb) {
                                    // Remote replies nest the rows as a JSON string under
                                    // "jsondata". The local array is serialised and parsed again
                                    // so that both paths share the same loop.
                                    ret = result.getJSONObject(0).getString("jsondata");
                                } else {
                                    ret = result.toString();
                                }

                                try {
                                    jArray = new JSONArray(ret);

                                    // The list is replaced only after the rows parse as an array.
                                    // A JSONException part way through keeps the rows parsed
                                    // before it.
                                    counters = new ArrayList<>();

                                    for (int q = 0; q < jArray.length(); q++) {

                                        String CounterID = jArray.getJSONObject(q).getString("CounterID");
                                        String CounterCode = jArray.getJSONObject(q).getString("CounterCode");
                                        String CounterName = jArray.getJSONObject(q).getString("CounterName");
                                        String OpeningBalance = jArray.getJSONObject(q).getString("OpeningBalance");
                                        String StoreID = jArray.getJSONObject(q).getString("StoreID");
                                        String StoreCode = jArray.getJSONObject(q).getString("StoreCode");
                                        String StoreName = jArray.getJSONObject(q).getString("StoreName");
                                        // Every row carries pagingCountPage, and the last row's
                                        // value wins. For example, "2" gives totalPage 3.
                                        totalPage = Helper.toInt(jArray.getJSONObject(q).getString("pagingCountPage")) + 1;

                                        // The fourth constructor argument is always passed as an
                                        // empty string here.
                                        counters.add(new Counter(CounterID, CounterCode, CounterName, "", OpeningBalance, StoreID, StoreCode, StoreName));

                                    }

                                } catch (JSONException e) {
                                    Log.d("JSON counter: ", "Error in counter parser.");
                                }
                            } else {
                                Log.d("counter : ", "counter not found.");
                            }
                        }catch(Exception e){
                            // Network, cast and JSON errors are logged and swallowed, so
                            // onPostExecute still runs and shows whatever counters holds.
                            Log.e("JSON Error",Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the UI thread after doInBackground, so it is safe to build views
                        // and adapters here.
                        if(pd!=null) pd.dismiss();

                        // An empty or failed first load still gets an empty list, so the adapter
                        // and the load-more listener can be attached.
                        if(counters==null) counters = new ArrayList<>();
                        // Replaces the placeholder adapter and shares the counters list, so every
                        // later add or remove on counters is followed by a notify call.
                        counterAdapter = new CounterAdapter(recyclerView, counters, (Activity) ctx);
                        // The callback receives the action, the row position and the current
                        // selection map after each change.
                        counterAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String action, int index, Map<String, String> mapSelected) {

                                switch(action){
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                    // Opens CounterActivity in edit mode with the ID and the whole
                                    // Counter as Gson JSON, then finishes this list.
                                    case "click":

                                        // handle click
                                        if(index>-1){

                                            // A negative index skips navigation, but the menu
                                            // update below still runs.
                                            String sCounterId = counters.get(index).getCounterID();
                                            String sCounterCode = counters.get(index).getCounterCode();

                                            // open detail view
                                            Intent puffyIntent    = new Intent(getBaseContext(), CounterActivity.class);
                                            // CLEAR_TOP with SINGLE_TOP reuses an existing
                                            // CounterActivity on the back stack and clears the
                                            // activities above it.
                                            puffyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            puffyIntent.putExtra("mode", "edit");
                                            puffyIntent.putExtra("type", "counter");
                                            puffyIntent.putExtra("CounterID", sCounterId);
                                            puffyIntent.putExtra("counter", new Gson().toJson(counters.get(index)));
                                            startActivity(puffyIntent);
                                            finish();

                                            Log.d("Counter Click", "onCounterClick position: " + counters.get(index).toString());
                                        }

                                        break;
                                }

                                // Runs after every action. With three rows selected, the delete
                                // item shows a "3" badge, and an empty selection hides it. This
                                // needs mnu to have been set.
                                if(mapSelected.size()>0){
                                    MenuItem _deleteMenu = mnu.findItem(R.id.delete);
                                    Drawable newIcon = Helper.createBadgeIcon(ctx, "Delete",  String.valueOf(mapSelected.size()),R.drawable.g_trash_24_menu, true);
                                    _deleteMenu.setIcon(newIcon);
                                    _deleteMenu.setVisible(true);
                                } else {
                                    mnu.findItem(R.id.delete).setVisible(false);
                                }
                            }
                        });

                        // Attaching the new adapter here means clicks and paging only start once
                        // the first page is in.
                        recyclerView.setAdapter(counterAdapter);

                        // Each trigger checks, in order, whether a load is already busy, whether
                        // the list is empty and whether the last page is reached. It then shows a
                        // loading row and fetches the next page after 300 ms.
                        counterAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // Nothing happens while the adapter's getLoadedSatatus returns
                                // true. setLoaded is called when a page request ends with the
                                // current filter.
                                if(counterAdapter.getLoadedSatatus()) return;

                                Log.d("Load more", currentPage+"");

                                // check if loaded is enough...
                                if(counters.size() < 1){
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // With currentPage 4 and totalPage 4 it stops. It also stops while
                                // totalPage is still 0.
                                if(currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // The null entry is drawn as the loading row.
                                counters.add(null);

                                // Posting the insert notice defers it until RecyclerView has
                                // finished the scroll or layout pass that fired this callback.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        counterAdapter.notifyItemInserted(counters.size() - 1);
                                    }
                                });

                                final Handler handler = new Handler();
                                // After 300 ms the loading row is removed. notifyItemRemoved uses
                                // the new size, which equals the old last index.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(counters.size()>0){
                                            counters.remove(counters.size() - 1);
                                            counterAdapter.notifyItemRemoved(counters.size());
                                        }

                                        // execute task
                                        final String searchFilter = filterData;
                                        // page is this task's own copy. onPreExecute runs on the
                                        // UI thread before doInBackground, so with currentPage at
                                        // 1 the task requests page 2 and currentPage becomes 2.
                                        new AsyncTask<Integer, Void, List<Counter>>(){
                                            int page;
                                            @Override
                                            protected List<Counter> doInBackground(Integer... params) {

                                                HashMap hm = new HashMap<>();
                                                // Integer values are sent as strings by LoadMore.
                                                hm.put("pageNum", page);
                                                hm.put("rowsPerPage", maxRow);
                                                hm.put("filterData", searchFilter);

                                                Log.d("currentPage", String.valueOf(page));

                                                return LoadMore ("cf_counter_page", hm);
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                page = ++currentPage;
                                            }

                                            @Override
                                            protected void onPostExecute(List<Counter> result) {
                                                // If a search changed filterData while this page
                                                // loaded, the result is dropped without calling
                                                // setLoaded.
                                                if (!searchFilter.equals(filterData)) return;

                                                // A null result means an error or an empty reply.
                                                // currentPage steps back only if no later request
                                                // has moved it, so if page 3 fails while currentPage
                                                // is 3, it returns to 2 and the next scroll retries
                                                // page 3.
                                                if(result==null) {
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<>();
                                                }
                                                counters.addAll(result);
                                                // setLoaded runs after the rows are appended, which
                                                // lets load more fire again.
                                                counterAdapter.notifyDataSetChanged();
                                                counterAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, 300);
                            }
                        });

                        // dismiss progress bar
                        if (pd != null) pd.dismiss();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);

    }

    /**
     * Loads one further page of counters.
     */
    private List<Counter> LoadMore(String mName, HashMap hm) {

        // Synchronous and meant for background threads. It sends the same request and parses the
        // same way as LoadCounter, but returns a new list instead of touching counters, and it
        // writes only totalPage and resp.
        String ret = "";
        JSONArray jArray;

        final List<Counter> itms = new ArrayList<Counter>();

        try{
            JSONArray result = new JSONArray();
            if (!Helper.useLocalDb) {
                String SOAP_ACTION = "http://tempuri.org/" + mName;
                String METHOD_NAME = mName;
                String NAMESPACE = "http://tempuri.org/";
                SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
                for(Object h: hm.entrySet()){
                    Map.Entry pairs = (Map.Entry) h;
                    rpc.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(rpc);

                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());
                ht.call(SOAP_ACTION, envelope);
                SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(sp.toString());

                result = new JSONArray( "[" + resp + "]");
            } else {
                result = Helper.queryPage(mName,
                        "SELECT * FROM ( " +
                                " SELECT TblCounter.CounterID, TblCounter.CounterCode, TblCounter.CounterName, TblCounter.LocationID, TblCounter.OpeningBalance," +
                                " TblCounter.StoreID, tblStore.StoreCode, tblStore.StoreName " +
                                " FROM TblCounter LEFT OUTER JOIN" +
                                " tblStore ON TblCounter.StoreID = tblStore.StoreID Order By CounterName " +
                                ") AS T", hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
            }

            // An empty result returns null, which every caller treats as a failure.
            if (result.length() == 0) return null;

            String method = result.getJSONObject(0).getString("method");
            String success = result.getJSONObject(0).getString("success");

            // A reply that is not a successful cf_counter_page gives an empty list, not null.
            if (method.equals("cf_counter_page") && success.equals("1")) {
                if (!Helper.useLocalDb) {
                    ret = result.getJSONObject(0).getString("jsondata");
                } else {
                    ret = result.toString();
                }

                try {
                    jArray = new JSONArray(ret);

                    for (int q = 0; q < jArray.length(); q++) {

                        String CounterID = jArray.getJSONObject(q).getString("CounterID");
                        String CounterCode = jArray.getJSONObject(q).getString("CounterCode");
                        String CounterName = jArray.getJSONObject(q).getString("CounterName");
                        String OpeningBalance = jArray.getJSONObject(q).getString("OpeningBalance");
                        String StoreID = jArray.getJSONObject(q).getString("StoreID");
                        String StoreCode = jArray.getJSONObject(q).getString("StoreCode");
                        String StoreName = jArray.getJSONObject(q).getString("StoreName");
                        // Follows the same totalPage rule as the first load, so each fetched page
                        // can update the page count.
                        totalPage = Helper.toInt(jArray.getJSONObject(q).getString("pagingCountPage")) + 1;

                        itms.add(new Counter(CounterID, CounterCode, CounterName, "", OpeningBalance, StoreID, StoreCode, StoreName));

                    }

                } catch (JSONException e) {
                    // A parse error returns the rows parsed before it, not null.
                    Log.e("JSON counter: ", Log.getStackTraceString(e));
                }
            }
        }catch(Exception e){
            Log.e("JSON Error",Log.getStackTraceString(e));
            // Network, cast and other failures return null, and callers replace that with an empty
            // list.
            return null;
        }

        return itms;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_search_counter);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must be set before LoadCounter, because both the progress dialog and the adapter use
        // ctx.
        this.ctx = this;

        Helper.setupActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A launch that carries extras must include "parent", or toString on the missing value
            // throws.
            _parent = extras.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // The first request asks for page 1 of 15 rows with no filter. The values stay Integers
        // until LoadCounter turns them into strings.
        HashMap hm = new HashMap<>();
        hm.put("pageNum", currentPage);
        hm.put("rowsPerPage", maxRow);
        hm.put("filterData", filterData);

        // A placeholder adapter over an empty list gives the RecyclerView an adapter while the
        // first load is pending.
        recyclerView.setAdapter(new CounterAdapter(recyclerView, new ArrayList<Counter>(), this));

        LoadCounter("cf_counter_page", hm);

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Stays null until the menu is created, and the selection callback depends on it.
        this.mnu = menu;

        Helper.setupMenu(menu);

        // The category item from the shared search menu is hidden on this screen.
        MenuItem mChk = menu.findItem(R.id.category);
        mChk.setVisible(false);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.search);

        // The menu resource must declare the appcompat SearchView as this item's action view, or
        // the cast fails.
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search),
                new MenuItemCompat.OnActionExpandListener() {
                    // Hides the Up arrow while the search field is open, and collapse restores it.
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Do something when expanded
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                        return true;
                    }

                    // Besides restoring Up, collapsing clears the filter and reloads page 1
                    // without a filter.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Do something when collapsed

                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);

                        // Before the first load finishes there is no list to reload, so collapse
                        // just proceeds.
                        if (counters == null) return true;

                        filterData = "";

                        if (counters == null) return false;

                        if (counterAdapter == null) return false;

                        // Re-enables paging in the adapter before the unfiltered reload.
                        counterAdapter.allowLoadMore(true);

                        if(!counters.isEmpty()) {
                            counters.clear();
                            counterAdapter.notifyDataSetChanged();
                        }

                        // Acts as the loading row until onPostExecute clears the list.
                        counters.add(null);

                        final Handler handler = new Handler();
                        // The reload starts 100 ms after the collapse.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final String searchFilter = filterData;
                                // Reads page 1 with the cleared filter. onPreExecute resets
                                // currentPage so that paging restarts from 1.
                                new AsyncTask<Integer, Void, List<Counter>>() {
                                    @Override
                                    protected List<Counter> doInBackground(Integer... params) {

                                        HashMap hm = new HashMap<>();
                                        hm.put("pageNum", 1);
                                        hm.put("rowsPerPage", maxRow);
                                        hm.put("filterData", searchFilter);

                                        return LoadMore ("cf_counter_page", hm);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        currentPage = 1;
                                    }

                                    @Override
                                    protected void onPostExecute(List<Counter> result) {
                                        // If a search was submitted during the reload, filterData
                                        // no longer matches and this unfiltered result is dropped.
                                        if (!searchFilter.equals(filterData)) return;

                                        // Clearing here also removes the null loading row added
                                        // before the task.
                                        if(!counters.isEmpty()) {
                                            counters.clear();
                                            counterAdapter.notifyDataSetChanged();
                                        }

                                        if(result==null) result = new ArrayList<>();
                                        counters.addAll(result);
                                        counterAdapter.notifyDataSetChanged();
                                        counterAdapter.setLoaded();
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }, 100);

                        return true;
                    }
                });

        // Ties the SearchView to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Returning false keeps SearchView's default close handling.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String searchText) {

                // Double single quotes so the search text stays a literal in the filter
                String safeText = searchText.replace("'", "''");

                // For the text ab, every field test becomes LIKE '%ab%', so a counter or store
                // whose code or name contains the text matches.
                filterData = "WHERE CounterCode LIKE '%" + safeText + "%' OR CounterName LIKE '%"+ safeText+ "%' OR StoreCode LIKE '%" + safeText + "%' OR StoreName LIKE '%" + safeText + "%'";

                // These checks run after filterData is set, so a submit before the first load
                // finishes only changes the field.
                if (counters == null) return false;

                if (counterAdapter == null) return false;

                // Re-enables paging in the adapter, since the new filter starts a fresh set of
                // pages.
                counterAdapter.allowLoadMore(true);

                if(!counters.isEmpty()) {
                    counters.clear();
                    counterAdapter.notifyDataSetChanged();
                }

                // Acts as the loading row until the search result replaces the list.
                counters.add(null);

                final String searchFilter = filterData;
                // Unlike the collapse reload, this task starts at once without a delay.
                new AsyncTask<Integer, Void, List<Counter>>() {
                    @Override
                    protected List<Counter> doInBackground(Integer... params) {

                        HashMap hm = new HashMap<>();
                        hm.put("pageNum", 1);
                        hm.put("rowsPerPage", maxRow);
                        hm.put("filterData", searchFilter);

                        Log.d("Searching", searchText);

                        return LoadMore ("cf_counter_page", hm);
                    }

                    @Override
                    protected void onPreExecute() {
                        // Resets paging so that a later load more asks for page 2 of the new
                        // filter.
                        currentPage = 1;
                    }

                    @Override
                    protected void onPostExecute(List<Counter> result) {
                        // A later submit or a collapse has replaced filterData, so this result is
                        // dropped.
                        if (!searchFilter.equals(filterData)) return;

                        Log.d("Search finished", searchText);

                        if(!counters.isEmpty()) {
                            counters.clear();
                            counterAdapter.notifyDataSetChanged();
                        }

                        // A failed search still clears the list and calls setLoaded, which leaves
                        // an empty list with paging enabled.
                        if(result==null) result = new ArrayList<>();
                        counters.addAll(result);
                        counterAdapter.notifyDataSetChanged();
                        counterAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false lets SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone changes nothing, and only a submit reloads the list.
                return false;
            }
        });

        return true;
    }


    /**
     * Moves the child to index 0 of its parent, so it is drawn first beneath its siblings. A view
     * with no parent is left alone.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int  itemId = item.getItemId();

        // Up always finishes this list. With parent "dashboard" it also starts DashboardActivity
        // with CLEAR_TOP and SINGLE_TOP.
        if (itemId == android.R.id.home) {

            if(_parent.equals("dashboard")) {
                Intent puffyIntent = new Intent(getBaseContext(), DashboardActivity.class);
                puffyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(puffyIntent);
            }

            finish();
            return true;

        } else if (itemId == R.id.add) {

            // open detail view
            Intent puffyIntent    = new Intent(getBaseContext(), CounterActivity.class);
            // Opens CounterActivity with only "type" set, with no mode and no ID, then finishes
            // this list.
            puffyIntent.putExtra("type", "counter");
            startActivity(puffyIntent);
            finish();
            return true;

        } else if(item.getItemId() == R.id.delete){

            // delete record
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            // Asks for confirmation first, and nothing is sent unless OK is pressed.
            builder.setMessage("This record will be deleted.");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Calls next once per entry in the adapter's mapSelected to join the keys with
                    // commas. Keys 5 and 9 give "5,9", in the map's iteration order.
                    Iterator keyValuePairs = counterAdapter.mapSelected.entrySet().iterator();

                    String sIdx = "";

                    for (int i = 0; i < counterAdapter.mapSelected.size(); i++) {
                        Map.Entry mapping = (Map.Entry) keyValuePairs.next();
                        sIdx += mapping.getKey() + ",";
                    }

                    // Drops the single trailing comma left by the loop.
                    if(sIdx.endsWith(",")) sIdx = sIdx.substring(0, sIdx.length() -1);

                    Log.d("delete keys", sIdx);

                    // An empty selection sends nothing. Otherwise Helper.deleteRecords receives
                    // the ids under "counter_ids", together with the adapter.
                    if(sIdx.length() > 0) {
                        HashMap hm = new HashMap<>();
                        hm.put("counter_ids", sIdx.trim());

                        Helper.deleteRecords(ctx, "cf_deletecounters", hm, "Deleting counter, Please wait...", counterAdapter);
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }

        // Reached by delete and any other item, because home and add have already returned.
        Helper.handleMenuItem(ctx, itemId);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Nulling pd also makes the later checks in onPostExecute skip the dismissal.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }


    }
}
