/*
 * Lists stores in a paged, searchable RecyclerView and lets the user open, add or delete them.
 * onCreate attaches an empty adapter and calls LoadStore, which fetches page 1 behind a progress
 * dialog, parses the rows into the shared stores list, and then builds the real StoreAdapter with
 * its click and load-more listeners. Later pages, search submits and search collapse all call
 * LoadMore on a background thread, then append or replace rows in that same list on the UI thread.
 * The filterData field holds the current SQL filter, and each async result is dropped when
 * filterData has changed since its request was made.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Fields are shared between the UI thread and background tasks: LoadStore and LoadMore write
 * stores, resp and totalPage from doInBackground, while the menu, search and paging handlers read
 * them on the UI thread.
 */
public class SearchStore extends AppCompatActivity {
    /**
     * Backing list for storeAdapter, where null entries stand for progress rows. LoadStore
     * replaces it only when the first reply succeeds, so it stays null until then, and the search
     * handlers return early while it is null.
     */
    List<Store> stores;
    RecyclerView recyclerView;
    StoreAdapter storeAdapter;
    /**
     * Menu captured in onCreateOptionsMenu; the adapter's selection listener uses it to show or
     * hide the delete item.
     */
    Menu mnu;
    /**
     * Caller tag from the "parent" extra; the value "dashboard" makes the home button return to
     * DashboardActivity.
     */
    String _parent = "";
    /**
     * Raw text of the last SOAP reply, written by whichever fetch finished last.
     */
    String resp;
    /**
     * Progress dialog for the first load. onStop dismisses it and sets it to null, so LoadStore's
     * completion skips dismissing it again.
     */
    ProgressDialog pd = null;
    Context ctx;
    /**
     * Paging state: 15 rows per request and a 1-based current page. totalPage stays 0 until a
     * reply is parsed, and then equals the last row's pagingCountPage plus one.
     */
    int maxRow=15, currentPage=1, totalPage =0;
    /**
     * SQL WHERE clause for the active search, or empty for no filter. Each async task compares its
     * captured copy with this field to drop stale results.
     */
    String filterData = "";

    /**
     * Sets up the list and starts the first load. An empty StoreAdapter is attached first so the
     * RecyclerView has an adapter while LoadStore fetches; LoadStore later swaps in the real one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_store);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;
        Helper.setupActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When any extras are present, a "parent" string is expected because toString is
            // called on it. Without extras, _parent stays empty and the home button only finishes.
            _parent = extras.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // First request: page 1, maxRow rows and an empty filter. LoadStore copies filterData from
        // this map back into the field.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pageNum", currentPage);
        params.put("rowsPerPage", maxRow);
        params.put("filterData", filterData);

        // for first loading
        recyclerView.setAdapter(new StoreAdapter(recyclerView, new ArrayList<Store>(), this));
        LoadStore("cf_store_page", params);
    }

    /**
     * Inflates the search menu, keeps it in mnu, and wires the SearchView. A submit runs a
     * filtered page-1 query, a collapse clears the filter and reloads page 1, and typing alone
     * does nothing. Returns true so the menu is shown.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        mnu = menu;
        Helper.setupMenu(menu);
        // not using category
        menu.findItem(R.id.category).setVisible(false);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // While the search field is expanded the home button is hidden, and it is restored on
        // collapse.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            // Called when SearchView is collapsing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // show all items again on closing current search view
                if(stores== null) return true;

                // queries search criteria
                filterData = "";

                // Clearing filterData first means any search still in flight fails its stale check
                // and leaves the list alone.
                if(stores == null) return false;
                if(storeAdapter== null) return false;

                storeAdapter.allowLoadMore(true);

                // Existing rows are cleared and the adapter is told, so the old results vanish
                // while page 1 loads.
                if(!stores.isEmpty()){
                    stores.clear();
                    storeAdapter.notifyDataSetChanged();
                }
                // add null as a progress placeholder
                stores.add(null);
                // After a 100 ms delay, page 1 is fetched without a filter on the thread pool.
                // executeOnExecutor lets this run alongside other fetches, which is why the result
                // is checked against filterData.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<Store>>() {

                            @Override
                            protected void onPreExecute() {
                                // currentPage is reset on the UI thread before the fetch, so later
                                // load-more calls continue from page 2.
                                currentPage = 1;
                            }

                            protected List<Store> doInBackground(Integer... integers) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("pageNum", 1);
                                params.put("rowsPerPage", maxRow);
                                params.put("filterData", searchFilter);
                                return LoadMore("cf_store_page", params);
                            }

                            protected void onPostExecute(List<Store> result) {
                                // Drops the result if another search or collapse has changed
                                // filterData meanwhile. For example, a collapse captures "", but
                                // if a new submit sets a WHERE clause before this returns, the
                                // submit's results win.
                                if (!searchFilter.equals(filterData)) return;
                                // Clearing here also removes the null progress row added before
                                // the request.
                                if(!stores.isEmpty()){
                                    stores.clear();
                                    storeAdapter.notifyDataSetChanged();
                                }
                                // A null result from LoadMore, from an empty reply or an
                                // exception, leaves an empty list instead of failing in addAll.
                                if(result == null){
                                    result = new ArrayList<>();
                                }
                                stores.addAll(result);
                                storeAdapter.notifyDataSetChanged();
                                // setLoaded is called after the rows are in place, matching the
                                // load-more path.
                                storeAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, 100);

                // Returning true lets the action view collapse.
                return true;
            }

            // Called when SearchView is expanding
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search field expand.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true;
            }
        });
        // Assumes current activity is the searchable activity

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Returning false from onClose keeps the SearchView's default close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Runs only on submit. The typed text becomes a LIKE pattern matched against
            // StoreCode, StoreName and StoreStreet. For the input O'Hara the clause starts WHERE
            // StoreCode LIKE '%O''Hara%' OR, and repeats the same pattern for the other two
            // columns.
            @Override
            public boolean onQueryTextSubmit(final String sTxt) {

                // queries search criteria; quotes are doubled so the text stays inside the SQL literal
                String safeTxt = sTxt == null ? null : sTxt.replace("'", "''");
                filterData = "WHERE StoreCode LIKE '%" + safeTxt + "%' OR StoreName LIKE '%" + safeTxt + "%' OR StoreStreet LIKE '%" + safeTxt + "%'";

                // The handler needs the list and adapter built by LoadStore; before the first load
                // finishes both are null and the submit is ignored.
                if(stores == null) return false;
                if(storeAdapter== null) return false;

                storeAdapter.allowLoadMore(true);

                if(!stores.isEmpty()){
                    stores.clear();
                    storeAdapter.notifyDataSetChanged();
                }
                // add null as a progress placeholder
                stores.add(null);

                // The filter is captured so the result can be matched to this submit. A newer
                // submit or a collapse changes filterData and makes this result stale.
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<Store>>() {

                    @Override
                    protected void onPreExecute() {
                        // Resetting on the UI thread before the fetch makes paging resume from
                        // page 2 of the new search.
                        currentPage = 1;
                    }

                    protected List<Store> doInBackground(Integer... integers) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("pageNum", 1);
                        params.put("rowsPerPage", maxRow);
                        params.put("filterData", searchFilter);

                        Log.d("Searching", sTxt);

                        return LoadMore("cf_store_page", params);
                    }

                    protected void onPostExecute(List<Store> result) {
                        // A result for an older query is discarded so it cannot overwrite the
                        // newer list.
                        if (!searchFilter.equals(filterData)) return;

                        Log.d("Search finished", sTxt);

                        // Clearing here also removes the null progress row added before the
                        // request.
                        if(!stores.isEmpty()){
                            stores.clear();
                            storeAdapter.notifyDataSetChanged();
                        }
                        if(result == null){
                            result = new ArrayList<>();
                        }
                        stores.addAll(result);
                        storeAdapter.notifyDataSetChanged();
                        storeAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false lets the SearchView carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchTxt) {
                // Returning false without any other work means typing neither filters nor reloads.
                return false;
            }
        });


        return true;
    }

    /**
     * Handles home, add and delete. Home and add both finish this activity. Delete shows a
     * confirmation dialog and does not consume the event, so it falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With parent "dashboard", DashboardActivity is started with CLEAR_TOP and SINGLE_TOP, so
        // an existing instance in the task is brought to the front instead of a new one being
        // stacked. Any other parent just finishes.
        if (item.getItemId() == android.R.id.home ) {
            //finish intend to go parent activity properly
            if(_parent.equals("dashboard")){
                Intent homeIntent = new Intent(getBaseContext(), DashboardActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.add) {
            // Opens StoreActivity with type "store" and no mode extra, unlike the edit path, then
            // finishes this list.
            Intent i = new Intent(getBaseContext(), StoreActivity.class);
            i.putExtra("type", "store");
            startActivity(i);
            finish();
            return true;
        }
        if(item.getItemId() == R.id.delete){
            final AlertDialog.Builder alert = new AlertDialog.Builder(this.ctx);
            alert.setMessage("This record will be deleted.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int whichButton) {
                    // delete stores
                    Map<String, String> hashMap = storeAdapter.mapSelected;
                    // Selected keys from the adapter are joined with commas. Selecting keys 4 and
                    // 9 yields "4,9," and the trailing comma is cut to give "4,9". HashMap
                    // iteration order is not fixed, so the key order may vary.
                    String keys = "";

                    // iterator
                    Iterator itr = hashMap.entrySet().iterator();
                    while(itr.hasNext())
                    {
                        Map.Entry me2 = (Map.Entry)itr.next();
                        keys += me2.getKey() + ",";
                    }
                    if(keys.endsWith(",")){
                        keys = keys.substring(0, keys.length()-1);
                    }
                    Log.d("delete keys", keys);

                    // With nothing selected no request is sent. Otherwise Helper.deleteRecords
                    // gets the ids under store_ids, together with the adapter.
                    if(keys.length() > 0) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("store_ids", keys.trim());
                        Helper.deleteRecords(ctx, "cf_deletestores", params, "Deleting store, Please wait...", storeAdapter);
                    };
                    // The dialog closes right after the request is handed off, whether or not one
                    // was sent.
                    dialog.cancel();
                }
            });
            alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing the dialog here keeps it from outliving the visible activity. Setting it to null
     * makes the load's completion skip its own dismiss.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves a view to index 0 of its parent, so it is drawn first and sits beneath its siblings. A
     * view without a parent is left alone.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * First-page loader. It shows a progress dialog, waits 100 ms, then fetches and parses on the
     * thread pool into a fresh stores list. Back on the UI thread it builds the StoreAdapter and
     * wires item clicks, selection badges and load-more paging. When params is non-empty it must
     * contain filterData, which is copied into the field.
     */
    private final void LoadStore(final String methodName, final HashMap params) {

        if(params!= null && params.size() > 0 ){
            filterData = params.get("filterData").toString();
        }

        final List<Store> store = new ArrayList<Store>();
        // The dialog is cancellable and indeterminate; cancelling it only closes the dialog, since
        // nothing here stops the fetch.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading store, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // delayed time
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // do background work here
                new AsyncTask<Integer, Void, Void>() {
                    // Reply rows as a JSON array, filled by either the SOAP path or the
                    // local-database path.
                    JSONArray jArray;

                    @Override
                    protected void onPreExecute() {

                    }

                    protected Void doInBackground(Integer... integers){
                        try{
                            //call server for cloud stores
                            if (!Helper.useLocalDb.booleanValue()) {

                                // Remote path: each param becomes a string SOAP property, sent in
                                // a SOAP 1.1 envelope with .NET encoding to
                                // Helper.getServiceUrl().
                                final String SOAP_ACTION = "http://tempuri.org/" + methodName;
                                SoapObject rpc = new SoapObject("http://tempuri.org/", methodName);

                                for (Object o : params.entrySet()) {
                                    Map.Entry entry = (Map.Entry) o;
                                    rpc.addProperty(entry.getKey().toString(), entry.getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(rpc);
                                new HttpTransportSE(Helper.getServiceUrl()).call(SOAP_ACTION, envelope);
                                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(result.toString());
                                // The primitive reply is wrapped in brackets, so a single object
                                // {...} parses as a one-element array.
                                jArray = new JSONArray("[" + resp + "]");
                            }else{
                                // Local path: Helper.queryPage gets the base query over TblStore,
                                // ordered by StoreName, plus the page number, row count and filter
                                // as strings.
                                jArray = Helper.queryPage(methodName,
                                        "SELECT * FROM ( " +
                                                "SELECT * " +
                                                "FROM TblStore Order By StoreName " +
                                                " ) AS T",
                                        params.get("pageNum").toString(),
                                        params.get("rowsPerPage").toString(),
                                        params.get("filterData").toString());
                            }

                            // An empty reply ends the task and leaves stores unchanged.
                            if(jArray.length() == 0) {
                                return null;
                            }

                            // Both paths need method and success on the first element. A missing
                            // key throws and is logged by the outer catch.
                            String method = jArray.getJSONObject(0).getString("method");
                            String success = jArray.getJSONObject(0).getString("success");

                            if(method.equals("cf_store_page") && success.equals("1")){
                                String jbody = "";
                                // Remote replies carry the rows as a JSON string under jsondata of
                                // the first element, while local replies are the row array itself.
                                if (!Helper.useLocalDb.booleanValue())
                                {
                                    jbody = jArray.getJSONObject(0).getString("jsondata");
                                } else{
                                    jbody = jArray.toString();
                                }

                                try {
                                    JSONArray jsonarray = new JSONArray(jbody);
                                    // stores is replaced only here, so on any failure it keeps its
                                    // previous value.
                                    stores = new ArrayList<>();

                                    // Every row must carry all of these keys. A missing one
                                    // throws, and the rows parsed before it stay in the list.
                                    for (int i = 0; i < jsonarray.length(); i++) {
                                        String storeID = jsonarray.getJSONObject(i).getString("StoreID");
                                        String storeCode = jsonarray.getJSONObject(i).getString("StoreCode");
                                        String storeName = jsonarray.getJSONObject(i).getString("StoreName");
                                        String storeStreet = jsonarray.getJSONObject(i).getString("StoreStreet");
                                        String storeTax = jsonarray.getJSONObject(i).getString("StoreTax");
                                        String inactive = jsonarray.getJSONObject(i).getString("Inactive");
                                        String _storeCom = jsonarray.getJSONObject(i).getString("EmpCom");
                                        String _storeShowTA = jsonarray.getJSONObject(i).getString("TaxVisible");
                                        String _isCustomerDiscount= jsonarray.getJSONObject(i).getString("AllowCustomerDisc");
                                        String _isProductDiscount = jsonarray.getJSONObject(i).getString("AllowItemDisc");
                                        String _allowDiscountCoupon = jsonarray.getJSONObject(i).getString("AllowDiscCoupon");
                                        String _isEmployeeCommission= jsonarray.getJSONObject(i).getString("AllowEmpCom");
                                        String _isAllowTaxChange= jsonarray.getJSONObject(i).getString("AllowTaxChange");
                                        String _TaxInclusive= jsonarray.getJSONObject(i).getString("TaxInclusive");
                                        String _sale_price_allow= jsonarray.getJSONObject(i).getString("AllowRounding");
                                        String _customer_add_allow= jsonarray.getJSONObject(i).getString("AllowCreateCustomer");
                                        String _emp_add_allow= jsonarray.getJSONObject(i).getString("AllowCreateEmployee");
                                        String _so_prefix = jsonarray.getJSONObject(i).getString("SalesOrderPrefix");
                                        String _sp_prefix = jsonarray.getJSONObject(i).getString("SaleReceiptPrefix");
                                        String _sr_prefix = jsonarray.getJSONObject(i).getString("SaleReturnPrefix");
                                        String _po_prefix = jsonarray.getJSONObject(i).getString("POPrefix");
                                        String _pay_prefix = jsonarray.getJSONObject(i).getString("PayPrefix");
                                        String _tr_prefix=jsonarray.getJSONObject(i).getString("TRPrefix");
                                        String _vo_prefix=jsonarray.getJSONObject(i).getString("VoucherPrefix");
                                        String _dm_prefix=jsonarray.getJSONObject(i).getString("DMPrefix");
                                        String _cus_prefix =jsonarray.getJSONObject(i).getString("CusPrefix");
                                        String _emp_prefix=jsonarray.getJSONObject(i).getString("EmpPrefix");

                                        // totalPage is overwritten for each row, so the last row's
                                        // pagingCountPage wins; a value of 3 gives totalPage 4.
                                        totalPage = Helper.toInt(jsonarray.getJSONObject(i).getString("pagingCountPage"));
                                        totalPage +=1;

                                        // The argument order differs from the order the fields are
                                        // read, for example _storeCom comes after
                                        // _isEmployeeCommission; it must match the Store
                                        // constructor.
                                        stores.add(new Store(
                                                // store details
                                                storeID, storeCode, storeName,
                                                storeStreet, storeTax, inactive, _storeShowTA,
                                                // store properties
                                                _isCustomerDiscount, _isProductDiscount,
                                                _allowDiscountCoupon, _isEmployeeCommission,
                                                _storeCom, _isAllowTaxChange,  _TaxInclusive,
                                                _sale_price_allow,  _customer_add_allow,
                                                _emp_add_allow, _so_prefix, _sp_prefix, _sr_prefix,
                                                _po_prefix,  _vo_prefix,  _pay_prefix,
                                                _dm_prefix,  _tr_prefix, _cus_prefix,  _emp_prefix
                                        ));
                                    }
                                } catch (JSONException e) {
                                    // JSON parsing exception
                                    Log.d("JSON store: ", "Error in store parser.");
                                }
                            }
                            else{
                                Log.d("store : ", "store not found.");
                            }
                        } catch (Exception e) {
                            // Network, SOAP and JSON failures all land here and are only logged;
                            // onPostExecute still runs afterwards.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    // Runs on the UI thread after the fetch and replaces the placeholder adapter
                    // with one over stores.
                    @Override
                    protected void onPostExecute(Void v) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        storeAdapter = new StoreAdapter(recyclerView, stores, (Activity) ctx);

                        // pass message to parent,
                        storeAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String message, int position, Map<String, String> selectedList) {
                                switch (message){
                                    case "click":
                                        // item click ...
                                        if(position > -1) {
                                            // A click opens StoreActivity in edit mode with the
                                            // StoreID and the whole Store serialized by Gson, then
                                            // finishes this list.
                                            String storeID = stores.get(position).getStoreID();
                                            String storeCode = stores.get(position).getStoreCode();

                                            Intent i = new Intent(getBaseContext(), StoreActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            i.putExtra("mode", "edit");
                                            i.putExtra("type", "store");
                                            i.putExtra("StoreID", storeID);
                                            String storeStr = new Gson().toJson(stores.get(position));
                                            i.putExtra("store", storeStr);
                                            startActivity(i);
                                            finish();

                                            Log.d("Store Click","onStoreClick position: " + stores.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                    default:
                                }

                                // The delete item shows a badge with the selected count, so 2
                                // selected rows give a badge of "2". With none selected it is
                                // hidden.
                                if(selectedList.size()>0){
                                    MenuItem mi = mnu.findItem(R.id.delete);
                                    mi.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(selectedList.size()), R.drawable.g_trash_24_menu, true));
                                    mi.setVisible(true);
                                }else{
                                    mnu.findItem(R.id.delete).setVisible(false);
                                }
                            }
                        });

                        recyclerView.setAdapter(storeAdapter);
                        // Paging: when the list end is reached, the next page is fetched and
                        // appended to stores.
                        storeAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Returns early when the adapter's getLoadedSatatus reports true;
                                // setLoaded is called after each page is appended.
                                if(storeAdapter.getLoadedSatatus()) return;
                                Log.d("Load more", "" + currentPage);

                                // There is nothing to page from when the list is empty.
                                if(stores.size() < 1){
                                    Log.d("No more page", "" + currentPage + " of " + totalPage);
                                    return;
                                }

                                // Stops at the last page. With totalPage 4, pages 2, 3 and 4 load,
                                // and the call made at currentPage 4 returns here.
                                if(currentPage >=  totalPage){
                                    Log.d("No more page", "" + currentPage + " of " + totalPage);
                                    return;
                                }

                                //add progress item
                                stores.add(null);
                                // notifyItemInserted is posted because onLoadMore can run inside a
                                // scroll callback, where RecyclerView does not allow adapter
                                // updates.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        storeAdapter.notifyItemInserted(stores.size() -1);
                                    }
                                });
                                // After 300 ms the progress row, assumed to be the last item, is
                                // removed and the fetch starts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() { //remove progress item
                                        if(stores.size()>0){
                                            stores.remove(stores.size()-1);
                                            storeAdapter.notifyItemRemoved(stores.size());
                                        }
                                        // do background work here
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<Store>>() {
                                            int page;

                                            @Override
                                            protected void onPreExecute() {
                                                // Incrementing on the UI thread before the fetch
                                                // gives each overlapping request its own page
                                                // number.
                                                page = ++currentPage;
                                            }

                                            protected List<Store> doInBackground(Integer... integers) {
                                                HashMap<String, Object> params = new HashMap<String, Object>();
                                                params.put("pageNum", page);
                                                params.put("rowsPerPage", maxRow);
                                                params.put("filterData", searchFilter);
                                                Log.d("currentPage", String.valueOf(page));
                                                return LoadMore("cf_store_page", params);
                                            }

                                            protected void onPostExecute(List<Store> result){
                                                // A page fetched under an older filter is dropped
                                                // instead of being appended to the new list.
                                                if (!searchFilter.equals(filterData)) return;
                                                if(result == null){
                                                    // On failure the page counter is rolled back only if
                                                    // no newer request has moved it. For example,
                                                    // currentPage 2 becomes page 3, the fetch fails, and
                                                    // currentPage returns to 2, so the next scroll
                                                    // retries page 3.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<>();
                                                }
                                                // Rows are appended after the existing ones; an
                                                // empty result adds nothing.
                                                stores.addAll(result);
                                                storeAdapter.notifyDataSetChanged();
                                                storeAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                }, 300);
                            }
                        });

                        if (pd != null) {
                            pd.dismiss();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, 100);
    }

    /**
     * Synchronous page fetch used by search, collapse and paging on background threads; it does
     * network or database work, so it stays off the UI thread. Returns null when the reply is
     * empty or any exception occurs, an empty list when the reply is not a cf_store_page success,
     * and the parsed rows otherwise. It also overwrites resp and totalPage.
     */
    final List<Store> LoadMore(final String methodName, final HashMap params) {

        final List<Store> store = new ArrayList<Store>();
        try{
            JSONArray jArray = new JSONArray();
            if (!Helper.useLocalDb.booleanValue()) {
                final String SOAP_ACTION = "http://tempuri.org/" + methodName;
                SoapObject rpc = new SoapObject("http://tempuri.org/", methodName);

                for (Object o : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    rpc.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(rpc);
                new HttpTransportSE(Helper.getServiceUrl()).call(SOAP_ACTION, envelope);
                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(result.toString());
                // Bracket wrapping turns a single reply object into a one-element array, as in
                // LoadStore.
                jArray = new JSONArray("["+resp+"]");
            }else
            {
                jArray = Helper.queryPage(methodName,
                        "SELECT * FROM ( " +
                                "SELECT * " +
                                "FROM TblStore Order By StoreName " +
                                " ) AS T",
                        params.get("pageNum").toString(),
                        params.get("rowsPerPage").toString(),
                        params.get("filterData").toString());
            }

            // Returns null here rather than an empty list, so callers treat it as a failure.
            if(jArray.length() == 0) {
                return null;
            }

            String method = jArray.getJSONObject(0).getString("method");
            String success = jArray.getJSONObject(0).getString("success");

            // A reply for another method, or with a success value other than "1", returns the
            // empty list.
            if(method.equals("cf_store_page") && success.equals("1")){

                String jbody = "";
                if (!Helper.useLocalDb.booleanValue())
                {
                    jbody = jArray.getJSONObject(0).getString("jsondata");
                } else{
                    jbody =jArray.toString();
                }

                // A parse error keeps the rows read before it and returns them without logging.
                try {
                    JSONArray jsonarray = new JSONArray(jbody);

                    for (int i = 0; i < jsonarray.length(); i++) {
                        String storeID = jsonarray.getJSONObject(i).getString("StoreID");
                        String storeCode = jsonarray.getJSONObject(i).getString("StoreCode");
                        String storeName = jsonarray.getJSONObject(i).getString("StoreName");
                        String storeStreet = jsonarray.getJSONObject(i).getString("StoreStreet");

                        String storeTax = jsonarray.getJSONObject(i).getString("StoreTax");
                        String inactive = jsonarray.getJSONObject(i).getString("Inactive");

                        String _storeCom = jsonarray.getJSONObject(i).getString("EmpCom");
                        String _storeShowTA = jsonarray.getJSONObject(i).getString("TaxVisible");

                        String _isCustomerDiscount= jsonarray.getJSONObject(i).getString("AllowCustomerDisc");
                        String _isProductDiscount = jsonarray.getJSONObject(i).getString("AllowItemDisc");

                        String _allowDiscountCoupon = jsonarray.getJSONObject(i).getString("AllowDiscCoupon");
                        String _isEmployeeCommission= jsonarray.getJSONObject(i).getString("AllowEmpCom");

                        String _isAllowTaxChange= jsonarray.getJSONObject(i).getString("AllowTaxChange");
                        String _TaxInclusive= jsonarray.getJSONObject(i).getString("TaxInclusive");
                        String _sale_price_allow= jsonarray.getJSONObject(i).getString("AllowRounding");
                        String _customer_add_allow= jsonarray.getJSONObject(i).getString("AllowCreateCustomer");
                        String _emp_add_allow= jsonarray.getJSONObject(i).getString("AllowCreateEmployee");

                        String _so_prefix = jsonarray.getJSONObject(i).getString("SalesOrderPrefix");
                        String _sp_prefix = jsonarray.getJSONObject(i).getString("SaleReceiptPrefix");
                        String _sr_prefix = jsonarray.getJSONObject(i).getString("SaleReturnPrefix");
                        String _po_prefix = jsonarray.getJSONObject(i).getString("POPrefix");
                        String _vo_prefix = jsonarray.getJSONObject(i).getString("VoucherPrefix");

                        String _pay_prefix = jsonarray.getJSONObject(i).getString("PayPrefix");
                        String _dm_prefix = jsonarray.getJSONObject(i).getString("DMPrefix");
                        String _tr_prefix = jsonarray.getJSONObject(i).getString("TRPrefix");

                        String _cus_prefix =jsonarray.getJSONObject(i).getString("CusPrefix");
                        String _emp_prefix=jsonarray.getJSONObject(i).getString("EmpPrefix");

                        // The last row's pagingCountPage plus one becomes totalPage, which bounds
                        // further paging.
                        totalPage = Helper.toInt(jsonarray.getJSONObject(i).getString("pagingCountPage"));
                        totalPage += 1;

                        store.add(new Store(
                                // store details
                                storeID, storeCode, storeName,
                                storeStreet, storeTax, inactive, _storeShowTA,
                                // store properties
                                _isCustomerDiscount, _isProductDiscount,
                                _allowDiscountCoupon, _isEmployeeCommission,
                                _storeCom, _isAllowTaxChange,  _TaxInclusive,
                                _sale_price_allow,  _customer_add_allow,
                                _emp_add_allow, _so_prefix, _sp_prefix, _sr_prefix,
                                _po_prefix,  _vo_prefix,  _pay_prefix,
                                _dm_prefix,  _tr_prefix, _cus_prefix,  _emp_prefix
                        ));
                    }
                } catch (JSONException e) {
                    // JSON parsing exception
                }
            }
        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
            // Exceptions yield null, which makes the paging path roll back its page counter.
            return null;
        }
        return store;
    }
}
