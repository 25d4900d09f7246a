/*
 * Shows a paged, searchable list of tables, each with its chair count, counter and store, and
 * returns or opens the table the user taps. onCreate builds a page-1 request and hands it to
 * LoadResTable. LoadResTable fetches rows in the background, either through a SOAP call or through
 * a local query passed to Helper.queryPage, then fills the shared restables list and installs an
 * adapter with click and load-more listeners. Load-more, search submit and search collapse all
 * call LoadMore on a thread pool and merge its result on the UI thread. They share currentPage,
 * totalPage and filterData, and each one checks a snapshot of filterData so it can discard results
 * from a superseded search.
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

public class SearchResTable extends AppCompatActivity {

	/**
	 * The activity itself, kept for building dialogs, adapters and badge icons from inside the
	 * anonymous listeners.
	 */
	Context ctx;
	/**
	 * Backing list shared with the adapter once the first load finishes, and null until then. A
	 * null element acts as the bottom loading placeholder. Background loads replace or append to
	 * this list, and all click positions index into it.
	 */
	List<ResTable> restables;
	RecyclerView recyclerView;
	ResTableAdapter restableAdapter;
    /**
     * Set in onCreateOptionsMenu. The selection listener reads it to show or hide the delete and
     * select-all items, so the menu must exist before any selection changes.
     */
    Menu mnu;
    /**
     * Raw text of the last SOAP response, written from background threads by both loaders.
     */
    String resp;
    /**
     * Chooses what a tap does. Only "", "dashboard" and "ix" are acted on, and it stays "" when no
     * extras arrive.
     */
    String _parent = "";
    /**
     * The loading dialog of the first fetch. onStop and onPostExecute both dismiss it, and onStop
     * nulls it.
     */
    ProgressDialog pd = null;
    /**
     * Sent as rowsPerPage on every request, so each page holds at most 15 rows.
     */
    int maxRow = 15;
    /**
     * Page number, starting at 1. Load-more increments it before requesting, a failed load-more
     * rolls it back, and each new search or collapse resets it to 1.
     */
    int currentPage = 1;
    /**
     * Set from pagingCountPage plus one on every parsed row, so the last row of the newest
     * response decides it. Load-more stops once currentPage reaches it.
     */
    int totalPage = 0;
    /**
     * WHERE clause text sent as filterData, empty for no filter. Because it is replaced on each
     * search, loaders compare it to their own snapshot to detect stale results.
     */
    String filterData = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Base setup must run before the layout is inflated and the action bar is used.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_restable);

		// Shows the up arrow; onOptionsItemSelected handles it as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		ctx = this;
		
		Helper.setupActivity(this);
		
        // "parent" is read whenever any extras exist, while filterData is overwritten only when
        // that extra is present, so an initial filter can be passed in.
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_parent = extras.getString("parent").toString();
            if (extras.getString("filterData") != null) {
                filterData = extras.getString("filterData");
            }

		}

        // A vertical list with default animations.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // Request for page 1 with 15 rows and the current filter. LoadResTable copies filterData
        // back out of this map.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("pageNum", currentPage);
        data.put("rowsPerPage", maxRow);
        data.put("filterData", filterData);
        // An empty adapter is attached at once. onPostExecute replaces it after the first fetch
        // completes.
        recyclerView.setAdapter(new ResTableAdapter(recyclerView, new ArrayList<ResTable>(), SearchResTable.this));

        // The method name is also checked against the "method" field of the response.
        LoadResTable("cf_restable_page", data);
	}

    /**
     * Runs the first fetch. It shows a cancelable progress dialog, waits 100 ms, and then fetches
     * on the thread pool. On the UI thread it builds a new adapter over restables and wires the
     * click and selection listener plus the load-more listener. The listeners capture this
     * activity's fields, so later searches and page loads mutate the same restables list this
     * adapter shows.
     */
    private void LoadResTable(String methodName, HashMap<String, Object> map) {
        if(map != null) {
            if(map.size() > 0) {
                // A non-empty map must contain a "filterData" key, otherwise toString throws here
                // on the UI thread.
                filterData = map.get("filterData").toString();
            }
        }

        // Final copies are needed for capture by the anonymous Runnable and AsyncTask.
        final String methodName_ = methodName;
        final HashMap<String, Object> map_ = map;

        pd = new ProgressDialog(ctx,R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading categories, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // Created on the calling (main) thread, so the delayed Runnable and the AsyncTask start
        // from the main thread after 100 ms.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                        	JSONArray jsonArray = new JSONArray();
                            // Picks the data source: a remote SOAP service when useLocalDb is
                            // false, otherwise the local query below.
                            if(!Helper.useLocalDb) {
                                String appname = methodName_;

                                String URL = "http://tempuri.org/";
                                String NAMESPACE = URL;
                                String METHOD_NAME = appname;
                                String SOAP_ACTION = URL + appname;

                                // The method name is the SOAP operation. Each map entry becomes a
                                // string property, so pageNum 1 is sent as "1".
                                SoapObject request = new SoapObject(NAMESPACE,
                                        METHOD_NAME);
                                @SuppressWarnings("rawtypes")
                                Iterator i = map_.entrySet().iterator();
                                while (i.hasNext()) {
                                    @SuppressWarnings("rawtypes")
                                    Map.Entry pair = (Map.Entry) i.next();
                                    request.addProperty(pair.getKey().toString(),
                                            pair.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                                        SoapEnvelope.VER11);
                                // Makes ksoap2 encode the request in the style .NET services
                                // expect.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);

                                SoapPrimitive sa = (SoapPrimitive) envelope
                                        .getResponse();

                                resp = String.valueOf(sa.toString());
                                // The response is one JSON object. Wrapping it in brackets gives a
                                // one-element array whose element 0 carries method, success and
                                // jsondata.
                                jsonArray = new JSONArray("[" + resp + "]");
                            }else{
                                // Left joins keep tables that have no counter or store. The whole
                                // select is aliased T, and the search filter's TableName and
                                // NumberOfChair refer to T's columns. The page, size and filter
                                // strings are passed alongside it to Helper.queryPage.
                                String query = "SELECT * FROM ( SELECT TblTable.TableID, TblTable.TableName, TblTable.NumberOfChair,TblTable.VisualLocation, \n" +
                                        "TblCounter.CounterID, TblCounter.CounterCode, TblCounter.CounterName, TblStore.StoreID, TblStore.StoreCode, TblStore.StoreName FROM TblTable\n" +
                                        "Left Join TblCounter on TblCounter.CounterID = TblTable.LocationID\n" +
                                        "Left Join TblStore on TblStore.StoreID = TblCounter.StoreID ORDER BY TblTable.TableName" +
                                        ") AS T";

                                jsonArray = Helper.queryPage(methodName_,query,map_.get("pageNum").toString(),map_.get("rowsPerPage").toString(),map_.get("filterData").toString());
                            }

                            // An empty response leaves restables as it was, which is null on a
                            // first load, and onPostExecute still builds the adapter.
                            if (jsonArray.length() == 0) {
                                return null;
                            }
                            // In both modes element 0 must carry "method" and "success", or
                            // getString throws and the outer catch logs it.
                            String methodname = jsonArray.getJSONObject(0).getString("method");
                            String success = jsonArray.getJSONObject(0).getString("success");

                            if (methodname
                                    .equals("cf_restable_page")
                                    && success.equals("1")) {
                                // In local mode the array itself holds the rows. In SOAP mode the
                                // rows are a JSON string inside element 0's jsondata.
                                String j = Helper.useLocalDb ? jsonArray.toString(): jsonArray.getJSONObject(0).getString("jsondata");
                                try {
                                    JSONArray jsonRows = new JSONArray(j);
                                    // A fresh list replaces the field, so the adapter built in
                                    // onPostExecute gets exactly this page.
                                    restables = new ArrayList<>();
                                    for (int i = 0; i < jsonRows.length(); i++) {
                                        String TableID = jsonRows.getJSONObject(i).getString("TableID");
                                        String TableName = jsonRows.getJSONObject(i).getString("TableName");
                                        String NumberOfChair = jsonRows.getJSONObject(i).getString("NumberOfChair");
                                        String VisualLocation = jsonRows.getJSONObject(i).getString("VisualLocation");
                                        String CounterID = jsonRows.getJSONObject(i).getString("CounterID");
                                        String CounterCode = jsonRows.getJSONObject(i).getString("CounterCode");
                                        String CounterName = jsonRows.getJSONObject(i).getString("CounterName");
                                        String StoreID = jsonRows.getJSONObject(i).getString("StoreID");
                                        String StoreCode = jsonRows.getJSONObject(i).getString("StoreCode");
                                        String StoreName = jsonRows.getJSONObject(i).getString("StoreName");

                                        // Overwritten on every row, so the last row wins. For
                                        // example, pagingCountPage "3" gives totalPage 4.
                                        totalPage = Helper.toInt(jsonRows.getJSONObject(i).getString("pagingCountPage")) + 1;
                                        ResTable t = new ResTable(TableID
                                                , TableName
                                                , NumberOfChair
                                                , VisualLocation
                                                , CounterID
                                                , CounterCode
                                                , CounterName
                                                , StoreID
                                                , StoreCode
                                                , StoreName);
                                        restables.add(t);
                                    }
                                    // Success returns early. A parse error below leaves restables
                                    // holding only the rows parsed before the failure.
                                    return null;
                                } catch (JSONException e) {
                                    Log.d("JSON restable: ", "Error in restable parser.");
                                }
                            } else {
                                Log.d("restable : ", "restable not found.");
                            }
                        } catch (Exception e) {
                            // Any network or JSON failure is only logged, and onPostExecute still
                            // runs with whatever restables holds.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void params) {
                        // Dismissed here and again after the listeners are set. The null check
                        // covers onStop having cleared pd first.
                        if (pd != null) {
                            pd.dismiss();
                        }

                        // Cast back to Activity because the adapter constructor takes one and ctx
                        // is typed as Context.
                        restableAdapter = new ResTableAdapter(recyclerView, restables, (Activity) ctx);
                        restableAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String message, int position, Map<String, String> messageObj) {
                                // The adapter reports "click", "selected" or "deselected".
                                // messageObj holds the current selection and is handled after the
                                // switch for every message.
                                switch (message) {
                                    case "click":
                                        // Position -1 means no row; any other value indexes
                                        // restables.
                                        if (position > -1) {
                                            String tableId = restables.get(position).getTableID();
                                            String name = restables.get(position).getTableName();

                                            // The three _parent checks are separate ifs, not
                                            // else-ifs. With "dashboard" and a non-admin user, no
                                            // branch runs and only the log line executes.
                                            if (_parent.equals("")) {
                                                Intent myIntent = new Intent(getBaseContext(), SalesReceiptResActivity.class);
                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                myIntent.putExtra("Method", "ResTable");
                                                myIntent.putExtra("TableName", name);
                                                // Returns the table name as the result to the
                                                // calling activity. The intent's target class is
                                                // carried but not started.
                                                setResult(RESULT_OK, myIntent);
                                                finish();
                                            }

                                            // Admin is detected by a case-insensitive substring,
                                            // so any role text containing "admin" passes.
                                            if (_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin")) {
                                                Intent myIntent = new Intent(getBaseContext(), ResTableActivity.class);
                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                myIntent.putExtra("mode", "edit");
                                                myIntent.putExtra("type", "restable");
                                                myIntent.putExtra("TableID", tableId);
                                                // The whole row is serialized with Gson so the
                                                // editor receives every field, not just the id.
                                                myIntent.putExtra("restable", new Gson().toJson(restables.get(position)));
                                                startActivity(myIntent);
                                                finish();
                                            }

                                            if (_parent.equals("ix")) {
                                                Intent myIntent = new Intent(getBaseContext(), MainMenuActivity.class);
                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                myIntent.putExtra("Method", "Table");
                                                myIntent.putExtra("TableID", tableId);
                                                myIntent.putExtra("TableName", name);
                                                // Returns both id and name plus the Gson form of the
                                                // row for the caller to read.
                                                myIntent.putExtra("table", new Gson().toJson(restables.get(position)));
                                                setResult(RESULT_OK, myIntent);
                                                finish();
                                            }

                                            // Runs after whichever branch fired, since finish()
                                            // does not end this method.
                                            Log.d("ResTable Click", "onResTableClick position: " + restables.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                }

                                // The selection count becomes a badge on the delete item
                                // (dashboard admins) or the select-all item ("ix"). For example, 3
                                // selected rows show a "3" badge. An empty selection hides both
                                // items.
                                if(messageObj.size() > 0) {
                                    if(Helper.userRoles.toLowerCase().contains("admin") && _parent.equals("dashboard")) {
                                        MenuItem menuitem = mnu.findItem(R.id.delete);

                                        menuitem.setIcon(
                                                Helper.createBadgeIcon(ctx,"Delete",String.valueOf(messageObj.size()),R.drawable.g_trash_24_menu,true)
                                        );
                                        menuitem.setVisible(true);
                                    }

                                    if(_parent.equals("ix")) {
                                        MenuItem menuitem = mnu.findItem(R.id.selectall);
                                        menuitem.setIcon(Helper.createBadgeIcon(ctx,"Select All",String.valueOf(messageObj.size()),R.drawable.select_all_24,true));
                                        menuitem.setVisible(true);
                                    }
                                } else {
                                    // findItem assumes both ids exist in menu_search and that mnu
                                    // is already set.
                                    MenuItem menuitem = mnu.findItem(R.id.delete);
                                    menuitem.setVisible(false);

                                    menuitem = mnu.findItem(R.id.selectall);
                                    menuitem.setVisible(false);
                                }
                            }
                        });

                        recyclerView.setAdapter(restableAdapter);

                        // Fired by the adapter when scrolling nears the end. It appends a
                        // placeholder, waits 300 ms, removes it, and fetches the next page.
                        restableAdapter
                                .setOnLoadMoreListener(new OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {

                                        // Returns early while getLoadedSatatus reports true. Each
                                        // successful merge calls setLoaded on the adapter.
                                        if(!restableAdapter.getLoadedSatatus()) {
                                            Log.d("Load more",String.valueOf(currentPage));
                                        } else {
                                            return;
                                        }

                                        // Requires at least one loaded row and another page. For
                                        // example, with currentPage 1 and totalPage 4 a
                                        // placeholder is added, but with 4 and 4 nothing happens.
                                        if(restables.size() >= 1) {
                                            if(currentPage < totalPage) {
                                                // The null row is what the adapter renders as the
                                                // bottom loading item.
                                                restables.add(null);
                                                // Posting defers the insert notification to the
                                                // RecyclerView's queue, outside the current scroll
                                                // callback, where RecyclerView does not allow
                                                // adapter changes.
                                                recyclerView.post(new Runnable() {
                                                    public void run() {
                                                        restableAdapter.notifyItemInserted(restables.size() - 1);
                                                    }
                                                });
                                            } else {
                                                Log.d("No more page", currentPage + " of " + totalPage);
                                                return;
                                            }
                                        } else {
                                            Log.d("No more page", currentPage + " of " + totalPage);
                                            return;
                                        }

                                        Handler h = new Handler();
                                        // The 300 ms delay keeps the placeholder visible before
                                        // the fetch starts.
                                        h.postDelayed(new Runnable() {
                                            public void run() {
                                                if(restables.size() >= 1) {
                                                    // Removes the progress placeholder at the bottom of the list
                                                    restables.remove(restables.size() - 1);
                                                    // After removal, size equals the old last index, so
                                                    // this notifies the exact removed position.
                                                    restableAdapter.notifyItemRemoved(restables.size());
                                                }

                                                // Snapshot of the filter this page belongs to,
                                                // compared again when the result arrives.
                                                final String searchFilter = filterData;
                                                new AsyncTask<Integer, Void, List<ResTable>>() {
                                                    int page;
                                                    @Override
                                                    protected void onPreExecute() {
                                                        // Incremented on the UI thread before the background
                                                        // call, so currentPage 1 requests page 2 and
                                                        // overlapping loads get distinct numbers.
                                                        page = ++currentPage;
                                                    }

                                                    @Override
                                                    protected List<ResTable> doInBackground(Integer... params) {

                                                        HashMap<String, Object> data = new HashMap<String, Object>();
                                                        data.put("pageNum", page);
                                                        data.put("rowsPerPage", maxRow);
                                                        data.put("filterData", searchFilter);
                                                        Log.d("currentPage", String.valueOf(page));
                                                        return LoadMore("cf_restable_page", data);
                                                    }

                                                    @Override
                                                    protected void onPostExecute(List<ResTable> result) {
                                                        // Drops the page if a search or collapse changed the
                                                        // filter while this request was running.
                                                        if (!searchFilter.equals(filterData)) return;
                                                        if (result == null) {
                                                            // On failure, rolls back only if no later load has
                                                            // moved currentPage. For example, if page 3 fails
                                                            // while currentPage is still 3, it goes back to 2.
                                                            if (currentPage == page) { currentPage--; }
                                                            result = new ArrayList<ResTable>();
                                                        }

                                                        // Appends the page after the existing rows and
                                                        // re-enables load-more through setLoaded.
                                                        restables.addAll(result);
                                                        restableAdapter.notifyDataSetChanged();
                                                        restableAdapter.setLoaded();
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
     * Synchronous fetch of one page, so it must run off the main thread because it does network or
     * database work. It returns a new list, independent of the field it shadows. It returns null
     * on an empty response or any exception, an empty list when method or success do not match,
     * and a partial list after a JSON parse error. As side effects it updates totalPage and resp.
     */
    final List<ResTable> LoadMore(String methodName, HashMap<String, Object> map) {
        final String methodName_ = methodName;
        final HashMap<String, Object> map_ = map;
        final List<ResTable> restables = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray();
            // Same two sources and request building as the first load.
            if(!Helper.useLocalDb) {
                String appname = methodName_;

                String URL = "http://tempuri.org/";
                String NAMESPACE = URL;
                String METHOD_NAME = appname;
                String SOAP_ACTION = URL + appname;

                SoapObject request = new SoapObject(NAMESPACE,
                        METHOD_NAME);
                @SuppressWarnings("rawtypes")
                Iterator i = map_.entrySet().iterator();
                while (i.hasNext()) {
                    @SuppressWarnings("rawtypes")
                    Map.Entry pair = (Map.Entry) i.next();
                    request.addProperty(pair.getKey().toString(),
                            pair.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive sa = (SoapPrimitive) envelope
                        .getResponse();

                resp = String.valueOf(sa.toString());
                // One JSON object wrapped into a one-element array, as in the first load.
                jsonArray = new JSONArray("[" + resp + "]");
            } else {
                String query = "SELECT * FROM ( SELECT TblTable.TableID, TblTable.TableName, TblTable.NumberOfChair,TblTable.VisualLocation, \n" +
                        "TblCounter.CounterID, TblCounter.CounterCode, TblCounter.CounterName, TblStore.StoreID, TblStore.StoreCode, TblStore.StoreName FROM TblTable\n" +
                        "Left Join TblCounter on TblCounter.CounterID = TblTable.LocationID\n" +
                        "Left Join TblStore on TblStore.StoreID = TblCounter.StoreID ORDER BY TblTable.TableName" +
                        ") AS T";

                // The map must carry pageNum, rowsPerPage and filterData, or toString throws and
                // null is returned.
                jsonArray = Helper.queryPage(methodName,query,map.get("pageNum").toString(),map.get("rowsPerPage").toString(),map.get("filterData").toString());
            }

            if (jsonArray.length() == 0) {
                // Null here makes a caller treat the page as failed; load-more then rolls back
                // currentPage.
                return null;
            }

            String methodname = jsonArray.getJSONObject(0).getString("method");
            String success = jsonArray.getJSONObject(0).getString("success");

            // A mismatch falls through and returns the empty list, which callers merge as no rows.
            if (methodname
                    .equals("cf_restable_page")
                    && success.equals("1")) {
                // Local rows are the array itself, while SOAP rows come from element 0's jsondata.
                String j = Helper.useLocalDb ? jsonArray.toString(): jsonArray.getJSONObject(0).getString("jsondata");
                try {
                    JSONArray jsonRows = new JSONArray(j);
                    for (int i = 0; i < jsonRows.length(); i++) {
                            String TableID = jsonRows.getJSONObject(i).getString("TableID");
                            String TableName = jsonRows.getJSONObject(i).getString("TableName");
                            String NumberOfChair = jsonRows.getJSONObject(i).getString("NumberOfChair");
                            String VisualLocation = jsonRows.getJSONObject(i).getString("VisualLocation");
                            String CounterID = jsonRows.getJSONObject(i).getString("CounterID");
                            String CounterCode = jsonRows.getJSONObject(i).getString("CounterCode");
                            String CounterName = jsonRows.getJSONObject(i).getString("CounterName");
                            String StoreID = jsonRows.getJSONObject(i).getString("StoreID");
                            String StoreCode = jsonRows.getJSONObject(i).getString("StoreCode");
                            String StoreName = jsonRows.getJSONObject(i).getString("StoreName");

                        // Updated per row, so the page's last row sets the total. Pages with no
                        // rows leave it unchanged.
                        totalPage = Helper.toInt(jsonRows.getJSONObject(i).getString("pagingCountPage")) + 1;
                        ResTable t = new ResTable(TableID
                                , TableName
                                , NumberOfChair
                                , VisualLocation
                                , CounterID
                                , CounterCode
                                , CounterName
                                , StoreID
                                , StoreCode
                                , StoreName);
                        restables.add(t);
                    }
                } catch (JSONException e) {
                    // Parse errors keep the rows already added and still return the list.
                    Log.e("JSON restable: ", "Error in restable parser.", e);
                }
            }

        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
            // Any other failure returns null rather than a partial list.
            return null;
        }
        return restables;
    }

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the search menu, which also holds the category, delete, select-all and add
        // items used here.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Stored for the adapter's selection listener, which changes item icons and visibility
        // later.
        mnu = menu;
        Helper.setupMenu(menu);

        // The category item is not used on this screen.
        menu.findItem(R.id.category).setVisible(false);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The action view is the support SearchView, matching the import.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Hides the up arrow while search is expanded. On collapse it restores the arrow and
        // reloads page 1 without a filter.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // Before the first load finishes there is nothing to reset, so the view just
                // collapses.
                if (restables == null) {
                    return true;
                }

                // Clearing the filter first lets any in-flight filtered load-more or search see
                // the change and drop its result.
                filterData = "";
                if (restables == null) return false;
                if (restableAdapter == null) return false;

                // Re-enables paging, which the adapter may have turned off.
                restableAdapter.allowLoadMore(true);
                if(!restables.isEmpty()){
                    restables.clear();
                    restableAdapter.notifyDataSetChanged();
                }

                // The placeholder shows a loading row until the result clears the list.
                restables.add(null);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {

                        // Snapshot of the now empty filter, so a search submitted during this
                        // reload wins.
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<ResTable>>() {
                            @Override
                            protected void onPreExecute() {
                                // Page numbering restarts because page 1 is fetched next.
                                currentPage = 1;
                            }

                            @Override
                            protected List<ResTable> doInBackground(Integer... params) {
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("pageNum", 1);
                                data.put("rowsPerPage", maxRow);
                                data.put("filterData", searchFilter);
                                return LoadMore("cf_restable_page", data);
                            }

                            @Override
                            protected void onPostExecute(List<ResTable> result) {
                                // A newer search has replaced the filter, so this unfiltered
                                // result is discarded.
                                if (!searchFilter.equals(filterData)) return;
                                // Removes the placeholder and any rows a concurrent load-more
                                // appended.
                                if(!restables.isEmpty()){
                                    restables.clear();
                                    restableAdapter.notifyDataSetChanged();
                                }

                                // A failed load shows an empty list instead of leaving the
                                // placeholder.
                                if (result == null) {
                                    result = new ArrayList<ResTable>();
                                }

                                restables.addAll(result);
                                restableAdapter.notifyDataSetChanged();
                                restableAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);
                return true;  // Return true to collapse action view
            }
        });

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Returning false keeps the SearchView's default close behavior.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String arg0) {
                // Typing does not search; only submit does.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Quotes are doubled so the search text stays inside the SQL string literal
                String escaped = query.replace("'", "''");
                // For example, the query "5" gives "WHERE TableName LIKE '%5%' OR NumberOfChair
                // LIKE '%5%'", which is sent as filterData with every request until the search
                // collapses.
                filterData = "WHERE TableName LIKE '%" + escaped + "%' OR NumberOfChair LIKE '%" + escaped + "%'";

                // Before the first load there is no list or adapter to refill.
                if (restables == null) return false;
                if (restableAdapter == null) return false;

                restableAdapter.allowLoadMore(true);
                if(!restables.isEmpty()){
                    restables.clear();
                    restableAdapter.notifyDataSetChanged();
                }

                // The loading placeholder is replaced when the result arrives.
                restables.add(null);

                // Later submits overwrite filterData, so an older search's result fails the check
                // and is dropped.
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<ResTable>>() {
                    @Override
                    protected void onPreExecute() {
                        // Each search starts again from page 1.
                        currentPage = 1;
                    }

                    @Override
                    protected List<ResTable> doInBackground(Integer... params) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("pageNum", 1);
                        data.put("rowsPerPage", maxRow);
                        data.put("filterData", searchFilter);
                        Log.d("Searching",query);
                        return LoadMore("cf_restable_page", data);
                    }

                    @Override
                    protected void onPostExecute(List<ResTable> result) {
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished",query);
                        // Clears the placeholder before adding the new rows.
                        if(!restables.isEmpty()){
                            restables.clear();
                            restableAdapter.notifyDataSetChanged();
                        }

                        if (result == null) {
                            result = new ArrayList<ResTable>();
                        }

                        restables.addAll(result);
                        restableAdapter.notifyDataSetChanged();
                        restableAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }
        });

        // True makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Up: back to the dashboard when opened from there. Otherwise it reports
            // RESULT_CANCELED to the caller, and both paths finish.
            case android.R.id.home:
                if (_parent.equals("dashboard")) {
                    Intent myIntent = new Intent(getBaseContext(), DashboardActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myIntent);
                } else {
                    new Intent(getBaseContext(), SalesReceiptActivity.class);
                    setResult(RESULT_CANCELED);
                }

                finish();
                return true;
            // Opens the editor with only the type extra; the edit path also sends "mode" "edit"
            // and a TableID.
            case R.id.add:
                Intent myIntent2 = new Intent(getBaseContext(), ResTableActivity.class);
                myIntent2.putExtra("type", "restable");
                startActivity(myIntent2);
                finish();
                return true;
            // Confirms, then deletes every selected row in one request.
            case R.id.delete:
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setMessage("This record will be deleted.");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Joins the selection's keys with commas. For example, keys 3 and 7 give "3,7,"
                // before the trailing comma is trimmed.
                Iterator it = restableAdapter.mapSelected.entrySet().iterator();
                String Ids="";
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    Ids += pair.getKey() + ",";
                }

                if(Ids.endsWith(",")) {
                    Ids = Ids.substring(0,Ids.length() - 1);
                }

                Log.d("delete keys", Ids);

                // With no selection nothing is sent.
                if(Ids.length() > 0) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("table_ids", Ids.trim());
                    // Passes the adapter so Helper.deleteRecords can act on the list after the
                    // delete.
                    Helper.deleteRecords(ctx,"cf_deletetables",data,"Deleting table, Please wait...",restableAdapter);
                }

                dialog.cancel();

            }
        });

        alert.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
                // Breaks to the final super call instead of returning true.
                break;
            // Returns every selected table to the caller. The map must be Serializable for the
            // cast to succeed. As the last case it falls out of the switch.
            case R.id.selectall:
                Map<String, String> tables = restableAdapter.mapSelectedGson;
                Intent myIntent = new Intent(getBaseContext(), TableActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                myIntent.putExtra("Method", "Table");
                myIntent.putExtra("TableName", "");
                myIntent.putExtra("TableID", "");
                myIntent.putExtra("table", (Serializable) tables);
                setResult(RESULT_OK, myIntent);
                finish();
        }
        // Reached by the delete and select-all cases and by ids not handled here.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Dismissing and clearing pd keeps the dialog from outliving the visible activity; the loaders
	 * check pd for null before dismissing.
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
	 * Moves a view to index 0 of its parent, which draws it first and therefore beneath its
	 * siblings under the default drawing order. A view with no parent is left untouched.
	 */
	public void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup)child.getParent();
		if (null != parent) {
		    parent.removeView(child);
		    parent.addView(child, 0);
		}
	}
}
