/*
 * Shows a paged, searchable list of transfer slips in a RecyclerView and passes a chosen slip on
 * to TransferSlipActivity. LoadTransferSlip fetches the first page, builds the adapter and wires
 * its click and load-more listeners. LoadMore fetches each later page, and the search submit and
 * collapse handlers call it for page 1 with a new filter. Both fetchers either call a SOAP service
 * or, when Helper.useLocalDb is set, run a local SQL query through Helper.queryPage, and both
 * parse the same row fields. The fields transferslip, filterData, currentPage and totalPage are
 * shared by all these paths, and search and load-more results are dropped if filterData changed
 * while they ran.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Which screen opened this activity, held in _parent, decides what a click does. "dashboard" opens
 * the slip for editing, and "ix" returns it to the caller as an activity result.
 */
public class SearchTransferSlip extends AppCompatActivity {
    Context ctx;


    RecyclerView recyclerView;

    private List<TransferSlip> transferslip;

    private TransferSlipAdapter transferslipAdapter;

    /**
     * Stays "" when no extras arrive, so neither the "dashboard" nor the "ix" branch of the click
     * and home handlers runs.
     */
    String _parent = "";
    /**
     * Shown only during the first-page load; onStop dismisses it and sets it to null, and
     * onPostExecute checks for null before dismissing.
     */
    ProgressDialog pd = null;
    /**
     * Holds the latest raw SOAP reply string and is written by both LoadMore and LoadTransferSlip.
     */
    String resp;
    /**
     * Kept from onCreateOptionsMenu so the item click listener can later show or hide the
     * select-all item with a count badge.
     */
    Menu mnu;
    /**
     * Page size sent as rowsPerPage on every request.
     */
    int maxRow = 20;
    /**
     * Pages are counted from 1. Search and collapse reset it to 1, and load-more increments it
     * before each fetch.
     */
    int currentPage = 1;
    /**
     * Stays 0 until a page is parsed, then becomes pagingCountPage + 1 from the last row read;
     * load-more stops once currentPage reaches it.
     */
    int totalPage = 0;
    /**
     * Either passed in by the caller or built from the search text as a WHERE clause. It is sent
     * unchanged as the filterData request value, and "" means no filter.
     */
    String filterData = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_transferslip);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // ctx is the activity itself; the progress dialog and the badge icon builder use it.
        ctx = SearchTransferSlip.this;
        Helper.setupActivity(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _parent = extras.getString("parent").toString();

            // Only a non-null filterData extra replaces the default "" filter.
            if (extras.getString("filterData") != null) {
                filterData = extras.getString("filterData");
            }
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setClickable(true);

        // First request: page 1, maxRow rows, and whatever filter came from the intent.
        final HashMap pairs = new HashMap();
        pairs.put("pageNum", currentPage);
        pairs.put("rowsPerPage", maxRow);
        pairs.put("filterData", filterData);

        // An empty adapter is set at once so the list has one before the first page arrives;
        // LoadTransferSlip replaces it when the fetch finishes.
        recyclerView.setAdapter(new TransferSlipAdapter(recyclerView, new ArrayList(), SearchTransferSlip.this));

        // load the first page of transfer slips
        LoadTransferSlip("cf_transferslip_page", pairs);

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        // Kept so the item click listener can reach the select-all item after the menu exists.
        mnu = menu;


        Helper.setupMenu(menu);

        // On this screen the add item is shown and the category item is hidden.
        menu.findItem(R.id.category).setVisible(false);
        menu.findItem(R.id.add).setVisible(true);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Collapsing the search box clears the filter and reloads page 1 unfiltered. Expanding it
        // only hides the up button so the search field has room.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // Before the first page has loaded there is no list to reset, so the view
                // collapses and filterData is left unchanged.
                if (transferslip == null) return true;
                filterData = "";
                if (transferslip == null) return false;
                if (transferslipAdapter == null) return false;

                // Load-more is turned back on for the fresh list that is about to be loaded.
                transferslipAdapter.allowLoadMore(true);

                if (!transferslip.isEmpty()) {
                    transferslip.clear();
                    transferslipAdapter.notifyDataSetChanged();
                }

                // add null , so the adapter will check view_type and show progress bar at bottom
                transferslip.add(null);

                // The fetch starts 100 ms later on a pool thread, so the collapse itself is not
                // held up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The empty filter is captured here. If a search is submitted before this
                        // result arrives, filterData no longer matches and the result is thrown
                        // away.
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<TransferSlip>>() {
                            protected List<TransferSlip> doInBackground(Integer... params) {

                                final HashMap pairs = new HashMap();
                                pairs.put("pageNum", 1);
                                pairs.put("rowsPerPage", maxRow);
                                pairs.put("filterData", searchFilter);

                                return LoadMore("cf_transferslip_page", pairs);
                            }

                            // Runs on the UI thread before the fetch, so later load-more calls
                            // count from page 1 again.
                            protected void onPreExecute() {
                                currentPage = 1;
                            }

                            protected void onPostExecute(List<TransferSlip> result) {
                                // A stale result from an older filter is ignored. This keeps an
                                // earlier search from overwriting a newer one.
                                if (!searchFilter.equals(filterData)) return;

                                // Clears the null progress row that was added before the fetch.
                                if (!transferslip.isEmpty()) {
                                    transferslip.clear();
                                    transferslipAdapter.notifyDataSetChanged();
                                }

                                // LoadMore returns null on an empty reply or an error, and here
                                // that becomes an empty list.
                                if (result == null) {
                                    result = new ArrayList<TransferSlip>();
                                }

                                transferslip.addAll(result);
                                transferslipAdapter.notifyDataSetChanged();
                                // Tells the adapter the load is finished so onLoadMore can run
                                // again.
                                transferslipAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, 100);

                return true; // true lets the action view collapse
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true; // true lets the action view expand
            }
        });

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Returning false leaves the SearchView's default close handling in place.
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

                // escape quotes so the search text stays inside the SQL literals
                String safeTxt = sTxt == null ? null : sTxt.replace("'", "''");
                // The same text is matched with LIKE against the transfer code and both store
                // names. For example, "A1" gives WHERE TransferCode LIKE '%A1%' OR FromStoreName
                // LIKE '%A1%' OR ToStoreName LIKE '%A1%'.
                filterData = "WHERE TransferCode LIKE '%" + safeTxt + "%' OR FromStoreName LIKE '%" + safeTxt + "%' OR ToStoreName LIKE '%" + safeTxt + "%'";
                // filterData is set even when no list exists yet, so a later first load would not
                // pick it up; LoadTransferSlip only reads the filter from its own map.
                if (transferslip == null) return false;
                if (transferslipAdapter == null) return false;

                transferslipAdapter.allowLoadMore(true);

                if (!transferslip.isEmpty()) {
                    transferslip.clear();
                    transferslipAdapter.notifyDataSetChanged();
                }

                // add null , so the adapter will check view_type and show progress bar at bottom
                transferslip.add(null);

                // Captured so the result can be matched against filterData when it comes back; a
                // newer submit or a collapse in between makes this result stale.
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<TransferSlip>>() {
                    protected List<TransferSlip> doInBackground(Integer... params) {

                        final HashMap pairs = new HashMap();
                        pairs.put("pageNum", 1);
                        pairs.put("rowsPerPage", maxRow);
                        pairs.put("filterData", searchFilter);

                        Log.d("Searching", sTxt);

                        return LoadMore("cf_transferslip_page", pairs);
                    }

                    protected void onPreExecute() {
                        // A new search always starts from page 1, and the reset happens on the UI
                        // thread before the fetch.
                        currentPage = 1;
                    }

                    protected void onPostExecute(List<TransferSlip> result) {
                        // Drops results for a filter that has since been replaced.
                        if (!searchFilter.equals(filterData)) return;

                        Log.d("Search finished", sTxt);
                        // Removes the null progress row along with any earlier rows before the new
                        // page is added.
                        if (!transferslip.isEmpty()) {
                            transferslip.clear();
                            transferslipAdapter.notifyDataSetChanged();
                        }

                        if (result == null) {
                            result = new ArrayList<TransferSlip>();
                        }

                        transferslip.addAll(result);
                        transferslipAdapter.notifyDataSetChanged();
                        transferslipAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false leaves the SearchView's default submit action in place after the
                // list reload has started.
                return false;
            }
        });

        return true;
    }

    /**
     * Runs on a worker thread and fetches one page for the method and parameters in m, which must
     * hold pageNum, rowsPerPage and filterData. It returns the parsed slips. A reply with a
     * different method name or a success value other than "1" gives an empty list. A JSON error
     * partway through gives the rows read before it. An empty reply or any other exception gives
     * null, which callers turn into an empty list.
     */
    private final List<TransferSlip> LoadMore(String method, HashMap m) {

        List result = new ArrayList<TransferSlip>();

        JSONArray ja = new JSONArray();

        try {

            if (!Helper.useLocalDb) {

                // The SOAP action is the tempuri namespace followed by the method name, and the
                // request element uses the same method name and namespace.
                String SOAP_ACTION = "http://tempuri.org/" + method;

                SoapObject request = new SoapObject("http://tempuri.org/", method);

                Set mSet = m.entrySet();
                Iterator iterator = mSet.iterator();

                // Each map entry becomes one string property on the request; for example, pageNum
                // 2 is sent as "2".
                while (iterator.hasNext()) {
                    Map.Entry mentry = (Map.Entry) iterator.next();
                    request.addProperty(mentry.getKey().toString(), mentry.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet = true makes ksoap2 write the request in the form a .NET web service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();

                resp = String.valueOf(sa.toString());
                // The reply is one JSON object, so wrapping it in brackets makes a one-element
                // array whose first element carries method, success and jsondata.
                ja = new JSONArray("[" + resp + "]");

            } else {

                // TransferDate is rebuilt as a date from its year, month abbreviation and day
                // parts. The month number is the abbreviation's position in the month string
                // divided by 3, plus 1; for example, "Mar" is at position 7, 7/3 is 2, plus 1 is
                // 3, padded to "03". Rows are grouped by TransferCode, so each slip shows once
                // with its item quantities summed and the newest dates first.
                String sqlPage = "SELECT * FROM (\n" +
                        " SELECT (select group_concat ( DISTINCT TS.StoreName)) as ToStoreName, (select group_concat ( DISTINCT TS.StoreCode)) as ToStoreCode, SUM(TblTransferSlip.ItemQty) ItemQty, TblTransferSlip.TransferCode,\n" +
                        " Date(substr(TransferDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(TransferDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(TransferDate,10,3) ) \n" +
                        " as TransferDate, TblTransferSlip.Remarks, FS.StoreCode as FromStoreCode, FS.StoreName as FromStoreName from TblTransferSlip\n" +
                        " Left Join TblItem ON TblItem.ItemID = TblTransferSlip.ItemID Left Join TblStore FS ON FS.StoreID = TblTransferSlip.FromStoreID Left Join TblStore TS ON TS.StoreID = TblTransferSlip.ToStoreID \n" +
                        " GROUP BY TblTransferSlip.TransferCode ORDER BY  TransferDate DESC) AS T";
                // Paging and filtering for the local query are handled by Helper.queryPage, using
                // the page number, rows per page and filter from the map.
                ja = Helper.queryPage(method, sqlPage, m.get("pageNum").toString(), m.get("rowsPerPage").toString(), m.get("filterData").toString());
            }


            // An empty array means nothing was found, and the null return tells callers to add no
            // rows.
            if (ja.length() == 0) {

                return null;
            }

            // In local mode ja holds the rows themselves, so the first row must carry method and
            // success fields; if it lacks them, getString throws and the outer catch returns null.
            String method_name = ja.getJSONObject(0).getString("method");
            String success = ja.getJSONObject(0).getString("success");

            //Parsing data
            if (method_name.equals("cf_transferslip_page") && success.equals("1")) {
                String jsonData = "";
                if (!Helper.useLocalDb) {
                    jsonData = ja.getJSONObject(0).getString("jsondata");
                } else {
                    // Local rows are already the data array, so they are written back to a string
                    // and parsed again below along the same path as the service's jsondata.
                    jsonData = ja.toString();
                }

                JSONArray response = null;
                try {
                    response = new JSONArray(jsonData);
                    for (int i = 0; i < response.length(); i++) {

                        String TransferCode = response.getJSONObject(i).getString("TransferCode");
                        String TransferDate = response.getJSONObject(i).getString("TransferDate");
                        String FromStoreCode = response.getJSONObject(i).getString("FromStoreCode");
                        String FromStoreName = response.getJSONObject(i).getString("FromStoreName");
                        String ToStoreCode = response.getJSONObject(i).getString("ToStoreCode");
                        String ToStoreName = response.getJSONObject(i).getString("ToStoreName");
                        String ItemQty = response.getJSONObject(i).getString("ItemQty");
                        String Remarks = response.getJSONObject(i).getString("Remarks");

                        // With Helper.showStoreNames set, the code fields hold the store names, so
                        // the list shows names in place of codes.
                        if (Helper.showStoreNames) {
                            FromStoreCode = FromStoreName;
                            ToStoreCode = ToStoreName;
                        }

                        // Every row carries the page count, and the last row read sets totalPage.
                        // For example, pagingCountPage "2" gives totalPage 3.
                        totalPage = Helper.toInt(response.getJSONObject(i).getString("pagingCountPage")) + 1;

                        result.add(new TransferSlip(TransferCode, TransferDate, FromStoreCode, ToStoreCode, ItemQty, Remarks));
                    }

                } catch (JSONException e) {
                    // parse errors keep the rows read so far
                }
            }

            return result;

        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Loads the first page and then builds the real adapter and its listeners. It must run before
     * search, collapse or load-more can work, because they all need transferslip and
     * transferslipAdapter. The map must contain filterData, pageNum and rowsPerPage.
     */
    private final void LoadTransferSlip(String method, HashMap hm) {
        if ((hm != null && hm.size() >= 1)) {
            // The filter in the request map becomes the current filter, so later load-more calls
            // use it.
            filterData = hm.get("filterData").toString();
        }

        List result = new ArrayList<TransferSlip>();

        pd = new ProgressDialog(this.ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading transfer slip, Please wait...");
        // The dialog can be cancelled with back, but that does not stop the fetch; the adapter is
        // still built when the fetch ends.
        pd.setCancelable(true);
        pd.setIndeterminate(true);

        pd.show();
        // The fetch is delayed 100 ms after the dialog is shown and then runs on the thread pool.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>() {

                    protected Void doInBackground(Integer... params) {
                        JSONArray ja = new JSONArray();

                        try {
                            if (!Helper.useLocalDb) {
                                String SOAP_ACTION = "http://tempuri.org/" + method;
                                SoapObject request = new SoapObject("http://tempuri.org/", method);
                                Set mSet = hm.entrySet();
                                Iterator iterator = mSet.iterator();

                                while (iterator.hasNext()) {
                                    Map.Entry mentry = (Map.Entry) iterator.next();
                                    request.addProperty(mentry.getKey().toString(), mentry.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                                        SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);

                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                // Wraps the single reply object in an array, as LoadMore does, so
                                // element 0 holds method, success and jsondata.
                                ja = new JSONArray("[" + resp + "]");

                            } else {

                                String sqlPage = "SELECT * FROM (\n" +
                                        " SELECT (select group_concat ( DISTINCT TS.StoreName)) as ToStoreName, (select group_concat ( DISTINCT TS.StoreCode)) as ToStoreCode, SUM(TblTransferSlip.ItemQty) ItemQty, TblTransferSlip.TransferCode,\n" +
                                        " Date(substr(TransferDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(TransferDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(TransferDate,10,3) ) \n" +
                                        " as TransferDate, TblTransferSlip.Remarks, FS.StoreCode as FromStoreCode, FS.StoreName as FromStoreName from TblTransferSlip\n" +
                                        " Left Join TblItem ON TblItem.ItemID = TblTransferSlip.ItemID Left Join TblStore FS ON FS.StoreID = TblTransferSlip.FromStoreID Left Join TblStore TS ON TS.StoreID = TblTransferSlip.ToStoreID \n" +
                                        " GROUP BY TblTransferSlip.TransferCode ORDER BY  TransferDate DESC) AS T";

                                ja = Helper.queryPage(method, sqlPage, hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());

                            }

                            // On an empty reply transferslip is not replaced, so on the first load
                            // it is still null when the adapter is built.
                            if (ja.length() == 0) {

                                return null;
                            }

                            String method_name = ja.getJSONObject(0).getString("method");
                            String success = ja.getJSONObject(0).getString("success");

                            //Parsing data
                            if (method_name.equals("cf_transferslip_page") && success.equals("1")) {
                                String jsonData = "";
                                if (!Helper.useLocalDb) {
                                    jsonData = ja.getJSONObject(0).getString("jsondata");
                                } else {
                                    jsonData = ja.toString();
                                }

                                JSONArray response = null;
                                try {
                                    response = new JSONArray(jsonData);
                                    // A fresh list is made only once the data array parses, and it
                                    // replaces any earlier list before the rows are added.
                                    transferslip = new ArrayList<>();

                                    for (int i = 0; i < response.length(); i++) {
                                        String TransferCode = response.getJSONObject(i).getString("TransferCode");
                                        String TransferDate = response.getJSONObject(i).getString("TransferDate");
                                        String FromStoreCode = response.getJSONObject(i).getString("FromStoreCode");
                                        String FromStoreName = response.getJSONObject(i).getString("FromStoreName");
                                        String ToStoreCode = response.getJSONObject(i).getString("ToStoreCode");
                                        String ToStoreName = response.getJSONObject(i).getString("ToStoreName");

                                        if (Helper.showStoreNames) {
                                            FromStoreCode = FromStoreName;
                                            ToStoreCode = ToStoreName;
                                        }

                                        // Unlike LoadMore, the store-name swap happens before
                                        // quantity and remarks are read; the result is the same.
                                        String ItemQty = response.getJSONObject(i).getString("ItemQty");
                                        String Remarks = response.getJSONObject(i).getString("Remarks");

                                        // The last row's pagingCountPage + 1 becomes totalPage, as
                                        // in LoadMore.
                                        totalPage = Helper.toInt(response.getJSONObject(i).getString("pagingCountPage")) + 1;

                                        transferslip.add(new TransferSlip(TransferCode, TransferDate, FromStoreCode, ToStoreCode, ItemQty, Remarks));
                                    }
                                } catch (JSONException e) {
                                    //Error in parser
                                    Log.d("JSON transferslip: ", "Error in transferslip parser.");
                                }
                            } else {
                                Log.d("transferslip : ", "transferslip not found.");
                            }
                            return null;
                        } catch (Exception e) {
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    protected void onPreExecute() {
                    }

                    protected void onPostExecute(Void result) {
                        if (pd != null) pd.dismiss();

                        // Built on the UI thread over whatever list the fetch left in
                        // transferslip, so the adapter and this activity share one list that later
                        // loads change in place.
                        transferslipAdapter = new TransferSlipAdapter(recyclerView, transferslip, SearchTransferSlip.this);
                        transferslipAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String msg, int pos, Map<String, String> mapSelection) {

                                // The adapter reports "selected", "deselected" or "click" together
                                // with the current selection map; only a click navigates.
                                switch (msg) {
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;

                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;

                                    case "click":

                                        // A negative position means the click has no row, so
                                        // nothing is opened.
                                        if (pos > -1) {
                                            // get item by its index position
                                            TransferSlip t = transferslip.get(pos);

                                            String TransferCode = t.getTransferSlipCode();

                                            // From the dashboard, the slip opens in edit mode as
                                            // JSON built with Gson, and this list closes.
                                            if (_parent.equals("dashboard")) {
                                                Intent intent = new Intent(getBaseContext(), TransferSlipActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                intent.putExtra("mode", "edit");
                                                intent.putExtra("type", "transferslip");
                                                intent.putExtra("TransferCode", TransferCode);

                                                String obj = new Gson().toJson(transferslip.get(pos));
                                                intent.putExtra("transferslip", obj);

                                                startActivity(intent);
                                                finish();
                                            }

                                            // Opened from "ix", the chosen slip goes back to the
                                            // caller as the result, with Method "TransferSlip".
                                            if (_parent.equals("ix")) {
                                                Intent intent = new Intent(getBaseContext(), TransferSlipActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                intent.putExtra("Method", "TransferSlip");
                                                intent.putExtra("TransferCode", TransferCode);

                                                String obj = new Gson().toJson(transferslip.get(pos));
                                                intent.putExtra("transferslip", obj);

                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }

                                            Log.d("TransferSlip Click", "onTransferSlipClick position: " + transferslip.get(pos).toString());
                                        }
                                        break;

                                }

                                // Runs for every message. When "ix" has any rows selected, the
                                // select-all item shows a badge with the count, and with no
                                // selection it is hidden.
                                if (mapSelection.size() > 0) {
                                    if (_parent.equals("ix")) {
                                        MenuItem item3 = mnu.findItem(R.id.selectall);
                                        item3.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(mapSelection.size()), R.drawable.select_all_24, true));
                                        item3.setVisible(true);
                                    }
                                } else {
                                    mnu.findItem(R.id.selectall).setVisible(false);
                                }
                            }
                        });

                        recyclerView.setAdapter(transferslipAdapter);


                        // Load More
                        transferslipAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // Returns early while getLoadedSatatus reports true, so only one
                                // page request is made at a time.
                                if (transferslipAdapter.getLoadedSatatus()) return;

                                Log.d("Load more", "" + currentPage);

                                // An empty list has nothing to append to, so load-more does
                                // nothing until a search or reload fills it.
                                if (transferslip.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Stops at the last page. For example, with totalPage 3, scrolling
                                // while currentPage is 3 fetches nothing.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // A trailing null is added so the adapter shows a progress row at
                                // the bottom.
                                transferslip.add(null);

                                // The insert notification is posted to run after the current
                                // RecyclerView pass, not during the callback that fired load-more.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        transferslipAdapter.notifyItemInserted(transferslip.size() - 1);
                                    }
                                });

                                int delay = 300;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After 300 ms the progress row is taken off again, so the
                                        // new page is added without a trailing null.
                                        if (transferslip.size() > 0) {
                                            transferslip.remove(transferslip.size() - 1);
                                            transferslipAdapter.notifyItemRemoved(transferslip.size());
                                        }

                                        // The filter is captured so a result that arrives after a
                                        // new search or a collapse is dropped.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<TransferSlip>>() {
                                            // Each task keeps its own page number, so a later
                                            // load-more that bumps currentPage cannot change which
                                            // page this task asks for.
                                            int page;

                                            protected List<TransferSlip> doInBackground(Integer... params) {

                                                final HashMap pairs = new HashMap();
                                                pairs.put("pageNum", page);
                                                pairs.put("rowsPerPage", maxRow);
                                                pairs.put("filterData", searchFilter);

                                                Log.d("currentPage", String.valueOf(page));

                                                return LoadMore("cf_transferslip_page", pairs);
                                            }

                                            protected void onPreExecute() {
                                                // Runs on the UI thread before the fetch. For
                                                // example, currentPage 2 becomes 3 and this task
                                                // requests page 3.
                                                page = ++currentPage;
                                            }

                                            protected void onPostExecute(List<TransferSlip> result) {
                                                if (!searchFilter.equals(filterData)) return;
                                                if (result == null) {
                                                    // A failed page is handed back, but only if no later
                                                    // request has moved currentPage on. For example,
                                                    // page 3 fails, currentPage returns to 2, and the
                                                    // next scroll asks for page 3 again.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<TransferSlip>();
                                                }

                                                transferslip.addAll(result);
                                                transferslipAdapter.notifyDataSetChanged();
                                                // Marks loading as finished, so the next scroll can
                                                // start another page.
                                                transferslipAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                }, delay);

                            }
                        });

                        // The dialog is dismissed once more after the listeners are set; the null
                        // check covers the case where onStop already cleared it.
                        if (pd != null) pd.dismiss();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up from the dashboard starts the dashboard again; from any other parent it only
            // closes this screen.
            if (_parent.equals("dashboard")) {
                Intent intent = new Intent(this.getBaseContext(), DashboardActivity.class);
                startActivity(intent);
            }
            finish();

            return true;
        }

        // Add starts TransferSlipActivity without a mode or code and closes this list.
        if (id == R.id.add) {
            Intent intent = new Intent(this.getBaseContext(), TransferSlipActivity.class);
            intent.putExtra("type", "transferslip");
            startActivity(intent);
            finish();
            return true;
        }

        // Select-all returns the adapter's selection map as the result, with an empty
        // TransferCode, and closes the list. After that the item is still passed on to the
        // superclass.
        if (id == R.id.selectall) {

            final Map<String, String> mapSelectedGson = transferslipAdapter.mapSelectedGson;

            Intent intent = new Intent(getBaseContext(), TransferSlipActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("Method", "TransferSlip");
            intent.putExtra("TransferCode", "");

            // The cast to Serializable lets the map go into the intent extras; the map's runtime
            // type must support it or putExtra fails.
            intent.putExtra("transferslip", (Serializable) mapSelectedGson);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing and clearing the dialog here stops a later onPostExecute from dismissing a
        // dialog that has already gone.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Removes the child and re-adds it at index 0, the front of its parent's child list, which is
     * drawn first under the other children by default. A view with no parent is left as it is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }


}
