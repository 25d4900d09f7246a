/*
 * Shows item sizes (rows of the measure table) as a paged, searchable list and either returns the
 * tapped row to the caller or opens it for editing. Rows come from a SOAP call or from
 * Helper.queryPage, depending on Helper.useLocalDb. onCreate loads page 1 through LoadItemSize,
 * which builds the adapter and attaches the click and load-more listeners. Later pages, searches
 * and search resets call LoadMore on background AsyncTasks and write into the shared itemsizes
 * list. currentPage, totalPage and filterData are shared by all these paths, and each task keeps
 * its own copy of filterData so it can drop a result that a newer search has made stale.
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

public class SearchItemSize extends AppCompatActivity {

    /**
     * Its adapter is replaced once the first page arrives, so other code must reach the current
     * adapter through itemsizeAdapter.
     */
    RecyclerView recyclerView;
    /**
     * List behind the adapter. It stays null until the first load succeeds. A null entry stands
     * for the loading row.
     */
    private List<ItemSize> itemsizes;
    /**
     * Built in LoadItemSize's onPostExecute. The search, reset and delete paths check for null or
     * depend on it being set.
     */
    private ItemSizeAdapter itemsizeAdapter;
    /**
     * Set in onCreateOptionsMenu. The click listener reads it to show or hide the delete item, so
     * the menu must exist before an admin clicks a row.
     */
    Menu mnu;

    Context ctx;
    /**
     * Value of the "parent" extra. "" means the picked row is sent back with setResult, and
     * "dashboard" means admins open the editor and Up returns to the dashboard.
     */
    String _parent = "";
    /**
     * Shared by LoadItemSize and onStop. onStop sets it to null, so the later null checks skip
     * dismissing a dialog that is already gone.
     */
    ProgressDialog pd = null;

    /**
     * Raw text of the last SOAP response. It is kept only so it can be wrapped into a JSONArray.
     */
    String resp;
    /**
     * Page size, sent as rowsPerPage with every request.
     */
    int maxRow = 20;
    /**
     * Page number, counted from 1, of the last page requested. Load-more raises it, and a search
     * or a search reset sets it back to 1.
     */
    int currentPage = 1;
    /**
     * Page count plus one, taken from pagingCountPage of the last parsed row. Load-more stops once
     * currentPage reaches it.
     */
    int totalPage = 0;
    /**
     * SQL WHERE clause sent as filterData, or "" for no filter. Tasks compare their own copy
     * against it to spot stale results.
     */
    String filterData = "";

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_itemsize);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;
        Helper.setupActivity(this);

        // The extras are read only to decide where a selected row goes, through _parent.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            _parent = extras.getString("parent").toString();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // Raw map holding the page 1 request. Every value is later sent as a string.
        HashMap hm = new HashMap();
        hm.put("pageNum", currentPage);
        hm.put("rowsPerPage", maxRow);
        hm.put("filterData", filterData);

        // An empty adapter is attached first, so the list has an adapter while the delayed first
        // load runs.
        recyclerView.setAdapter(new ItemSizeAdapter(recyclerView, new ArrayList<ItemSize>(), SearchItemSize.this));
        LoadItemSize("cf_itemsize_page", hm);

    }

    /**
     * Runs on a background thread and returns the parsed rows of one page. It returns null when
     * the response array is empty or on any exception. It returns an empty list when the method or
     * success check fails. As side effects it overwrites resp and totalPage.
     */
    private List<ItemSize> LoadMore(final String methodName, HashMap<String, Object> hm) {
        List<ItemSize> itemsizesLocal = new ArrayList<>();
        try {
            JSONArray jArr = new JSONArray();
            // Online mode calls the SOAP web service, otherwise the page is read from the local database
            if (!Helper.useLocalDb) {
                // The SOAP action is the tempuri namespace joined with the method name, matching
                // the request's namespace.
                final String SOAP_ACTION = "http://tempuri.org/" + methodName;

                final SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                String key;
                String value;

                // Each map entry becomes a string property of the request, so the integer page 2
                // is sent as "2".
                for ( Map.Entry<String, Object> e : hm.entrySet()) {
                    key = e.getKey().toString();
                    value = e.getValue().toString();
                    request.addProperty(key, value);
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet switches ksoap2 to the serialization that .NET services expect.
                envelope.dotNet = true;

                envelope.setOutputSoapObject(request);

                HttpTransportSE transport = new HttpTransportSE(Helper.getServiceUrl());

                transport.call(SOAP_ACTION, envelope);
                // A response that is not a SoapPrimitive throws ClassCastException, which the
                // outer catch turns into a null result.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                resp = String.valueOf(response.toString());
                // The service returns one JSON object. The brackets make it a one-element array,
                // so both modes read method and success from element 0.
                jArr = new JSONArray("["+resp+"]");

            } else {
                // In local mode the SQL, page, row count and filter go to Helper.queryPage. The
                // array it returns is used both for the status fields and as the row data.
                jArr = Helper.queryPage(methodName, "SELECT * FROM ( SELECT [MeasureID], [MeasureCode], [MeasureDesc], [UniteQuantity], [Inactive] FROM [TblMeasure] ORDER BY MeasureDesc ) AS T", hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
            }

            if (jArr.length() == 0) {
                // A null result tells the load-more caller to undo its page increment.
                itemsizesLocal = null;
            } else {
                String method = jArr.getJSONObject(0).getString("method");
                String success = jArr.getJSONObject(0).getString("success");

                // Rows are parsed only when the response names cf_itemsize_page and success is
                // "1". Otherwise the empty list is returned.
                if (method.equals("cf_itemsize_page") && success.equals("1")) {

                    String jsondata;
                    if (!Helper.useLocalDb) {
                    jsondata = jArr.getJSONObject(0).getString("jsondata");
                } else {
                    // In local mode the whole result array is parsed again as the row data.
                    jsondata = jArr.toString();
                }

                    try {
                        JSONArray responseArray = new JSONArray(jsondata);
                        for (int i = 0; i < responseArray.length(); i++) {
                            String id = responseArray.getJSONObject(i).getString("MeasureID");
                            String code = responseArray.getJSONObject(i).getString("MeasureCode");
                            String desc = responseArray.getJSONObject(i).getString("MeasureDesc");
                            String gst = responseArray.getJSONObject(i).getString("UniteQuantity");

                            // Each row overwrites totalPage, so the last row's value wins. For
                            // example, pagingCountPage "3" gives totalPage 4.
                            totalPage = Helper.toInt(responseArray.getJSONObject(i).getString("pagingCountPage").toString()) + 1;

                            // The quantity is passed third and the description fourth, which is
                            // the order ItemSize's constructor receives here.
                            itemsizesLocal.add(new ItemSize(id, code, gst, desc));

                        }
                    } catch (JSONException e) {
                        // A parse error keeps the rows already added, so a partial page can be
                        // returned.
                        Log.e("JSON itemsize: ", Log.getStackTraceString(e));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("JSON Error", android.util.Log.getStackTraceString(e));
            return null;
        }

        return itemsizesLocal;
    }

    /**
     * Loads the first page and builds the adapter. It shows a progress dialog, waits 100 ms on the
     * main thread, then fetches in an AsyncTask. onPostExecute creates a new adapter over
     * itemsizes and wires the listeners. The fetch and parse repeat LoadMore's logic but fill the
     * itemsizes field directly.
     */
    private void LoadItemSize(final String methodName,final HashMap<String, Object> hm) {

        // The filter is saved so later load-more requests reuse it.
        if (hm !=null && hm.size() > 0) {
            filterData = hm.get("filterData").toString();
        }

        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading item sizes, Please wait...");
        // Cancelling only closes the dialog. The task still runs and replaces the adapter when it
        // finishes.
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // The Handler is bound to the main thread, so the AsyncTask is started from the main
        // thread 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                            JSONArray jArr = new JSONArray();

                            if (!Helper.useLocalDb) {
                                final String SOAP_ACTION = "http://tempuri.org/" + methodName;

                                final SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                                String key;
                                String value;

                                for ( Map.Entry<String, Object> e : hm.entrySet()) {
                                    key = e.getKey().toString();
                                    value = e.getValue().toString();
                                    request.addProperty(key, value);
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;

                                envelope.setOutputSoapObject(request);

                                HttpTransportSE transport = new HttpTransportSE(Helper.getServiceUrl());

                                transport.call(SOAP_ACTION, envelope);
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                                resp = String.valueOf(response.toString());
                                jArr = new JSONArray("["+resp+"]");
                            } else {
                                jArr = Helper.queryPage(methodName, "SELECT * FROM ( SELECT [MeasureID], [MeasureCode], [MeasureDesc], [UniteQuantity], [Inactive] FROM [TblMeasure] ORDER BY MeasureDesc ) AS T", hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
                            }

                            // An empty response leaves itemsizes untouched. On the first load it
                            // stays null and onPostExecute replaces it with an empty list.
                            if(jArr.length() == 0) {
                            } else {
                                String method = jArr.getJSONObject(0).getString("method");
                                String success = jArr.getJSONObject(0).getString("success");

                                if (method.equals("cf_itemsize_page") && success.equals("1")) {

                                    String jsondata;
                                    if (!Helper.useLocalDb) {
                                        jsondata = jArr.getJSONObject(0).getString("jsondata");
                                    } else {
                                        jsondata = jArr.toString();
                                    }

                                    try {
                                        JSONArray responseArray = new JSONArray(jsondata);
                                        // A new list is made only for a matching, successful
                                        // response. A parse error midway leaves the rows read so
                                        // far.
                                        itemsizes = new ArrayList<ItemSize>();
                                        for (int i = 0; i < responseArray.length(); i++) {
                                            String id = responseArray.getJSONObject(i).getString("MeasureID");
                                            String code = responseArray.getJSONObject(i).getString("MeasureCode");
                                            String desc = responseArray.getJSONObject(i).getString("MeasureDesc");
                                            String gst = responseArray.getJSONObject(i).getString("UniteQuantity");

                                            totalPage = Helper.toInt(responseArray.getJSONObject(i).getString("pagingCountPage").toString()) + 1;

                                            itemsizes.add(new ItemSize(id, code, gst, desc));

                                        }
                                    } catch (JSONException e) {
                                        Log.d("JSON itemsize: ", "Error in itemsize parser.");
                                    }
                                } else {
                                    // Reached when the method name or success flag does not match.
                                    // itemsizes is not changed.
                                    Log.d("itemsize : ", "itemsize not found.");
                                }
                            }
                        } catch (Exception e ) {
                            Log.e("JSON Error", android.util.Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {

                        if (pd != null) {
                            pd.dismiss();
                        }

                        // Makes sure the adapter and listeners always get a list, even after a
                        // failed load.
                        if (itemsizes == null) {
                            itemsizes = new ArrayList<ItemSize>();
                        }

                        // ctx is this activity, so the cast to Activity holds.
                        itemsizeAdapter = new ItemSizeAdapter(recyclerView, itemsizes, (Activity) ctx);


                        // The adapter reports "click", "selected" and "deselected" actions, each
                        // with the current map of selected rows.
                        itemsizeAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String action, int position, Map<String, String> seletedItems) {

                                String ItemSizeID, ItemSizeCode;
                                switch (action) {
                                    case "click":
                                        // A negative position means no row is behind the click, so
                                        // nothing happens.
                                        if (position > -1) {

                                            ItemSizeID = itemsizes.get(position).getItemSizeID();
                                            ItemSizeCode = itemsizes.get(position).getItemSizeCode();

                                            // With no parent, the row's code goes back as result
                                            // data with Method "ItemSize", and the activity
                                            // finishes.
                                            if (_parent.equals("")) {

                                                Intent iItemSize = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                                iItemSize.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                iItemSize.putExtra("Method", "ItemSize");
                                                iItemSize.putExtra("ItemSizeCode", ItemSizeCode);

                                                setResult(RESULT_OK, iItemSize);
                                                finish();
                                            }

                                            // A dashboard admin gets the editor in edit mode,
                                            // passing the ID and the whole ItemSize serialized
                                            // with Gson.
                                            if (_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin")) {

                                                Intent iItemSize = new Intent(getBaseContext(), ItemSizeActivity.class);
                                                iItemSize.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                iItemSize.putExtra("mode", "edit");
                                                iItemSize.putExtra("type", "itemsize");

                                                iItemSize.putExtra("ItemSizeID", ItemSizeID);

                                                iItemSize.putExtra("itemsize", new Gson().toJson(itemsizes.get(position)));
                                                startActivity(iItemSize);
                                                finish();

                                            }
                                            // Runs even after finish() above, because finish only
                                            // schedules the activity's end.
                                            Log.d("ItemSize Click", "onItemSizeClick position: " + itemsizes.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected", "handled");

                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;

                                }

                                // Admins get a delete action showing the number of selected rows
                                if (Helper.userRoles.toLowerCase().contains("admin")) {
                                    // Runs after every action, so the delete badge always matches
                                    // the number of selected rows, and hides when it drops to 0.
                                    if (seletedItems.size() > 0) {
                                        MenuItem mDelete = mnu.findItem(R.id.delete);
                                        mDelete.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(seletedItems.size()), R.drawable.g_trash_24_menu, true));
                                        mDelete.setVisible(true);
                                    } else {
                                        mnu.findItem(R.id.delete).setVisible(false);
                                    }
                                }

                            }
                        });

                        recyclerView.setAdapter(itemsizeAdapter);

                        // Called when the list scrolls near its end. It appends the next page
                        // unless a load is pending or paging is done.
                        itemsizeAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // setLoaded is called at the end of every load path. While the
                                // adapter's status flag is true, no new request starts.
                                if (itemsizeAdapter.getLoadedSatatus()) {
                                    return;
                                }

                                Log.d("Load more", "" + currentPage);

                                // An empty list has no next page to ask for.
                                if (itemsizes.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // With 3 pages reported, totalPage is 4. The check lets pages 2, 3
                                // and 4 be requested and stops once currentPage reaches 4.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // A null entry shows the loading row until the next page arrives
                                itemsizes.add(null);
                                // The insert notice is posted because this callback can run during
                                // a scroll or layout pass, when the adapter cannot be changed
                                // directly.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        itemsizeAdapter.notifyItemInserted(itemsizes.size() - 1);
                                    }
                                });

                                // After 300 ms the loading row is removed and the request starts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // This removes the last entry, which is the null
                                        // placeholder added above.
                                        if (itemsizes.size() > 0) {
                                            itemsizes.remove(itemsizes.size() - 1);
                                            itemsizeAdapter.notifyItemRemoved(itemsizes.size());
                                        }

                                        // The filter is copied now so the result can be checked
                                        // against whatever filter is current when it returns.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<ItemSize>>() {
                                            int page;
                                            @Override
                                            protected void onPreExecute() {
                                                // Increments on the main thread before the
                                                // background work starts, so currentPage 1 becomes 2
                                                // and this task asks for page 2.
                                                page = ++currentPage;
                                            }

                                            @Override
                                            protected List<ItemSize> doInBackground(Integer... params) {
                                                HashMap hm = new HashMap();
                                                hm.put("pageNum", page);
                                                hm.put("rowsPerPage", maxRow);
                                                hm.put("filterData", searchFilter);

                                                Log.d("currentPage", String.valueOf(page));
                                                return LoadMore("cf_itemsize_page", hm);
                                            }

                                            @Override
                                            protected void onPostExecute(List<ItemSize> result) {
                                                // A search or reset happened meanwhile, so these
                                                // rows belong to an old filter and are dropped.
                                                if (!searchFilter.equals(filterData)) return;
                                                if (result == null) {
                                                    // The page is rolled back only if no later request
                                                    // has already moved currentPage.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<ItemSize>();
                                                }

                                                itemsizes.addAll(result);
                                                itemsizeAdapter.notifyDataSetChanged();
                                                // Clears the adapter's status flag so the next
                                                // load-more can run.
                                                itemsizeAdapter.setLoaded();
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
     * Inflates the search menu, keeps it in mnu for the delete badge, and wires search expand,
     * collapse and submit. Searches reload page 1 through LoadMore.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        mnu = menu;
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.category).setVisible(false);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            // Collapsing the search clears the filter and reloads page 1 unfiltered, after
            // restoring the Up button.
            public boolean onMenuItemActionCollapse( MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // Before the first load finishes there is no list to reset, and true still lets
                // the view collapse.
                if (itemsizes == null) {
                    return true;
                }

                filterData = "";

                if (itemsizes == null) {
                return false;
                }

                if (itemsizeAdapter == null) {
                    return false;
                }

                // Lets the adapter page again after a search or reset.
                itemsizeAdapter.allowLoadMore(true);

                if (!itemsizes.isEmpty()) {
                    itemsizes.clear();
                    itemsizeAdapter.notifyDataSetChanged();
                }

                // The null entry shows a loading row while page 1 is fetched. onPostExecute clears
                // it.
                itemsizes.add(null);
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<ItemSize>>() {
                            @Override
                            protected void onPreExecute() {
                                // The page is set on the main thread before the request, so a late
                                // load-more result sees a different page and does not roll it
                                // back.
                                currentPage = 1;
                            }

                            @Override
                            protected List<ItemSize> doInBackground(Integer... params) {
                                HashMap hm = new HashMap();
                                hm.put("pageNum", 1);
                                hm.put("rowsPerPage", maxRow);
                                hm.put("filterData", searchFilter);

                                return LoadMore("cf_itemsize_page", hm);
                            }

                            @Override
                            protected void onPostExecute(List<ItemSize> result) {
                                if (!searchFilter.equals(filterData)) return;
                                // The clear also removes the placeholder added before the request.
                                if (!itemsizes.isEmpty()) {
                                    itemsizes.clear();
                                    itemsizeAdapter.notifyDataSetChanged();
                                }

                                if (result == null) {
                                    result = new ArrayList<ItemSize>();
                                }

                                itemsizes.addAll(result);
                                itemsizeAdapter.notifyDataSetChanged();
                                itemsizeAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, 100);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand( MenuItem item) {

                // The Up button is hidden while the search field is expanded. Collapse shows it
                // again.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);

                return true;
            }
        });

        // Connects the SearchView to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // false lets the SearchView run its default close handling.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit( final String sTxt) {

                // Double single quotes so the search text stays inside the SQL string literal
                String escaped = sTxt.replace("'", "''");
                // The filter goes to the service or to queryPage. For the text kg it becomes WHERE
                // MeasureCode LIKE '%kg%' OR MeasureDesc LIKE '%kg%'.
                filterData = "WHERE MeasureCode LIKE '%" + escaped + "%' OR MeasureDesc LIKE '%" + escaped + "%'";

                // filterData is already set, but with no list or adapter there is nothing to
                // reload yet.
                if (itemsizes == null) {
                return false;
                }

                if (itemsizeAdapter == null) {
                    return false;
                }

                itemsizeAdapter.allowLoadMore(true);

                if (!itemsizes.isEmpty()) {
                    itemsizes.clear();
                    itemsizeAdapter.notifyDataSetChanged();
                }

                itemsizes.add(null);
                final String searchFilter = filterData;
                // Unlike the collapse path, this search starts at once, with no delay.
                new AsyncTask<Integer, Void, List<ItemSize>>() {
                    @Override
                    protected void onPreExecute() {
                        currentPage = 1;
                    }

                    @Override
                    protected List<ItemSize> doInBackground(Integer... params) {
                        HashMap hm = new HashMap();
                        hm.put("pageNum", 1);
                        hm.put("rowsPerPage", maxRow);
                        hm.put("filterData", searchFilter);

                        Log.d("Searching", sTxt);

                        return LoadMore("cf_itemsize_page", hm);
                    }

                    @Override
                    protected void onPostExecute(List<ItemSize> result) {
                        // A newer submit or a collapse changed the filter, so this result is
                        // dropped.
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished", sTxt);

                        if (!itemsizes.isEmpty()) {
                            itemsizes.clear();
                            itemsizeAdapter.notifyDataSetChanged();
                        }

                        if (result == null) {
                            result = new ArrayList<ItemSize>();
                        }

                        itemsizes.addAll(result);
                        itemsizeAdapter.notifyDataSetChanged();
                        itemsizeAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // false lets the SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange( String sTxt) {
                // Typing does not filter. Only a submitted query reloads the list.
                return false;
            }

        });
        return true;
    }

    /**
     * Up finishes this screen, first reopening the dashboard when that was the parent. Add opens
     * an empty item size editor. Delete asks for confirmation, then deletes the selected rows by
     * ID.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Clear-top with single-top brings an existing dashboard instance forward instead of
            // stacking a new one.
            if (_parent.equals("dashboard")) {

                Intent iDashboard = new Intent(getBaseContext(), DashboardActivity.class);
                iDashboard.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iDashboard);
            }

            finish();
            return true;
        } else if (item.getItemId() == R.id.add) {
            // No "mode" extra is sent, unlike the edit path.
            Intent iLogin = new Intent(getBaseContext(), ItemSizeActivity.class);
            iLogin.putExtra("type", "itemsize");
            startActivity(iLogin);
            finish();
            return true;
        } else if (item.getItemId() == R.id.delete) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
            alertDialogBuilder.setMessage("This record will be deleted.");
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id) {
                            Map.Entry pairs;
                            String keys = "";

                            // Join the selected IDs into a comma separated list
                            for (Iterator k = itemsizeAdapter.mapSelected.entrySet().iterator(); k.hasNext();  ) {
                                pairs = (Map.Entry) k.next();
                                // Each key of the adapter's selection map is treated as an ID. For
                                // IDs 3 and 7 this builds "3,7,", in the map's iteration order.
                                keys = keys + (String) pairs.getKey() + ",";
                            }

                            if (keys.endsWith(",")) {
                                keys = keys.substring(0, keys.length() - 1);
                            }

                            Log.d("delete keys", keys);
                            // With nothing selected, no delete request is sent.
                            if (keys.length() > 0) {
                                HashMap<String, Object> hm = new HashMap<>();
                                hm.put("itemsize_ids", keys.trim());
                                // Helper.deleteRecords gets the adapter along with the parameters
                                // and progress message.
                                Helper.deleteRecords(ctx, "cf_deleteitemsizes", hm, "Deleting item size, Please wait...", itemsizeAdapter);
                            }

                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.show();
        }

        // Delete and any other item fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Prevents a dialog left open by an unfinished load from outliving the visible activity.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves the child to index 0 of its parent, so it is drawn first, beneath its siblings. A view
     * with no parent is left as it is.
     */
    public void sendViewToBack( View child) {
        ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
