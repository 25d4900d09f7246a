/*
 * Lists kitchen orders one page at a time, first from onCreate and again on each search submit,
 * loading each page on a worker thread through LoadMore, which reads either the SOAP service or
 * the local database. The page-1 result replaces the list, and showList then builds a new adapter
 * over it. Scrolling to the end appends the next page to that same list. The activity's fields are
 * shared between the callbacks and the workers: filterData is the query, and currentPage and
 * totalPage do the paging. A reply whose captured filter no longer matches filterData is
 * discarded, so a late reply to an older search can't overwrite a newer one.
 */
package com.cf.pos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The kitchen orders (newest first) with their token, table, invoice and who ordered them, a page at
 * a time: the dashboard's Kitchen Order list. For the export screen (parent "ix") a tap, or Select
 * all on the long-pressed rows, returns Method "KitchenOrder" with KitchenOrderID and kitchenorder
 * (the row's Gson JSON, or a map of them by id with an empty id).
 */
public class SearchKitchenOrder extends AppCompatActivity {

    Context ctx;
    List<KitchenOrder> kitchenorders;
    RecyclerView recyclerView;
    KitchenOrderAdapter kitchenorderAdapter;
    Menu mnu;
    /**
     * "ix" enables returning rows to the caller, and "dashboard" changes what Home does; any other
     * value, including the empty default, gets only the cancel path.
     */
    String _parent = "";
    ProgressDialog pd = null;
    /**
     * Rows per page, sent as rowsPerPage to the service or to Helper.queryPage.
     */
    int maxRow = 15;
    /**
     * The last page successfully appended; it only advances in a load-more onPostExecute that got
     * rows.
     */
    int currentPage = 1;
    /**
     * Written by LoadMore on the worker thread as pagingCountPage + 1, and read by onLoadMore to
     * stop paging.
     */
    int totalPage = 0;
    /**
     * Either a SQL WHERE clause built by onQueryTextSubmit or the intent's filterData, passed
     * through unchanged; it also serves as the token that marks a reply as stale.
     */
    String filterData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_kitchenorder);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;

        Helper.setupActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("parent") != null)
                _parent = extras.getString("parent");
            if (extras.getString("filterData") != null)
                filterData = extras.getString("filterData");
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);
        // An empty adapter so the RecyclerView has one before page 1 arrives and showList replaces
        // it.
        recyclerView.setAdapter(new KitchenOrderAdapter(recyclerView, new ArrayList<KitchenOrder>(), SearchKitchenOrder.this));

        LoadKitchenOrder();
    }

    /** Loads page 1 of the current filter and builds the list on it. */
    private void LoadKitchenOrder() {
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading kitchen orders, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // The load is posted 100 ms later on the main thread, after the progress dialog has been
        // shown.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Captured before the worker starts; onPostExecute compares it with the current
                // filterData.
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<KitchenOrder>>() {
                    @Override
                    protected List<KitchenOrder> doInBackground(Integer... params) {
                        return LoadMore(1);
                    }

                    @Override
                    protected void onPostExecute(List<KitchenOrder> rows) {
                        // A stale reply returns before touching pd or the list, and the newer load
                        // dismisses the dialog that pd now holds.
                        if (!searchFilter.equals(filterData)) return;
                        if (pd != null) {
                            pd.dismiss();
                        }
                        currentPage = 1;
                        // Replaces the list wholesale; this is null when LoadMore found no rows or
                        // failed.
                        kitchenorders = rows;
                        showList();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Each call makes a new adapter over kitchenorders, so rows that load-more appends to that
     * list show up after notifyDataSetChanged.
     */
    private void showList() {
        kitchenorderAdapter = new KitchenOrderAdapter(recyclerView, kitchenorders, SearchKitchenOrder.this);
        kitchenorderAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
            @Override
            public void onItemClicked(String message, int position, Map<String, String> messageObj) {
                // A "click" with a valid position returns that row only when the parent is "ix";
                // for other parents the tap does nothing.
                if (message.equals("click") && position > -1) {
                    if (_parent.equals("ix")) {
                        Intent myIntent = new Intent();
                        myIntent.putExtra("Method", "KitchenOrder");
                        myIntent.putExtra("KitchenOrderID", kitchenorders.get(position).getKitchenOrderID());
                        myIntent.putExtra("kitchenorder", new Gson().toJson(kitchenorders.get(position)));
                        setResult(RESULT_OK, myIntent);
                        finish();
                    }
                    return;
                }

                // Selected rows show their count on Select all (export).
                MenuItem selectall = mnu.findItem(R.id.selectall);
                selectall.setVisible(messageObj.size() > 0 && _parent.equals("ix"));
                if (messageObj.size() > 0)
                    selectall.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(messageObj.size()), R.drawable.select_all_24, true));
            }
        });
        recyclerView.setAdapter(kitchenorderAdapter);

        kitchenorderAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Stops when getLoadedSatatus() is true, when nothing is loaded, or on the last
                // page; for example, with totalPage 3 and currentPage 3 no request is sent.
                if (kitchenorderAdapter.getLoadedSatatus() || kitchenorders == null || kitchenorders.size() < 1 || currentPage >= totalPage) {
                    return;
                }
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<KitchenOrder>>() {
                    @Override
                    protected List<KitchenOrder> doInBackground(Integer... params) {
                        // Reads currentPage on the worker thread; it is incremented only
                        // afterwards, on the main thread.
                        return LoadMore(currentPage + 1);
                    }

                    @Override
                    protected void onPostExecute(List<KitchenOrder> rows) {
                        if (!searchFilter.equals(filterData)) return;
                        // A null page (empty or failed) leaves currentPage unchanged, so the next
                        // scroll asks for the same page again; setLoaded runs in every case.
                        if (rows != null) {
                            currentPage++;
                            kitchenorders.addAll(rows);
                        }
                        kitchenorderAdapter.notifyDataSetChanged();
                        kitchenorderAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * One page of cf_kitchenorder_page (service or local database); null when it has no rows.
     * TableID may list several tables ("3,5"), whose names are joined ("T1,T2").
     */
    final List<KitchenOrder> LoadMore(int page) {
        List<KitchenOrder> rows = new ArrayList<>();
        try {
            JSONArray jsonArray;
            if (!Helper.useLocalDb) {
                // A .NET-style SOAP 1.1 call to cf_kitchenorder_page with the page number, page
                // size and filter, all sent as strings.
                SoapObject request = new SoapObject("http://tempuri.org/", "cf_kitchenorder_page");
                request.addProperty("pageNum", String.valueOf(page));
                request.addProperty("rowsPerPage", String.valueOf(maxRow));
                request.addProperty("filterData", filterData);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                new HttpTransportSE(Helper.getServiceUrl()).call("http://tempuri.org/cf_kitchenorder_page", envelope);
                String resp = String.valueOf(((SoapPrimitive) envelope.getResponse()).toString());
                // The reply string is wrapped in brackets to parse it as an array whose first
                // object carries method, success and jsondata.
                jsonArray = new JSONArray("[" + resp + "]");
            } else {
                // The inner select orders newest first and is wrapped as T, so that filterData's
                // WHERE can use the aliased columns TableName and Token. TableName wraps both
                // lists in commas: a TableID of "3,5" becomes ",3,5,", which matches '%,3,%' and
                // '%,5,%' but not table 13.
                String query = "SELECT * FROM (\n" +
                        "SELECT K.KitchenOrderID, K.KitchenOrderCode, K.OrderDate, K.ServedBy, K.OrderedBy, K.OrderStatus, K.Status,\n" +
                        " (SELECT group_concat(TableName, ',') FROM TblTable WHERE (',' || K.TableID || ',') LIKE '%,' || TableID || ',%') AS TableName,\n" +
                        " K.SalesInvoiceNo, K.SaleID, K.CustomerID, K.TableID, Cs.CompanyName AS CustomerDetail, U.UserName,\n" +
                        " Em.ContactCode, Em.Titel, Em.FirstName, Em.LastName, Cs.ContactCode AS CustomerCode, Cs.Titel AS CustomerTitel,\n" +
                        " Cs.FirstName AS CustomerFirstName, Cs.LastName AS CustomerLastName, Cn.CounterCode, Cn.CounterName,\n" +
                        " St.StoreCode, St.StoreName, K.StoreID, K.Synced, K.Token\n" +
                        "FROM TblKitchenOrder AS K\n" +
                        "LEFT JOIN Security_Users AS U ON U.UserID = K.OrderedBy\n" +
                        "LEFT JOIN TblContact AS Em ON Em.ContactID = K.ServedBy\n" +
                        "LEFT JOIN TblContact AS Cs ON Cs.ContactID = K.CustomerID\n" +
                        "LEFT JOIN TblCounter AS Cn ON Cn.CounterID = K.CounterID\n" +
                        "LEFT JOIN TblStore AS St ON St.StoreID = K.StoreID\n" +
                        "ORDER BY K.KitchenOrderID DESC) AS T";
                // The local rows are used directly as data below, so their first object must carry
                // method and success as well.
                jsonArray = Helper.queryPage("cf_kitchenorder_page", query, String.valueOf(page), String.valueOf(maxRow), filterData);
            }

            // An empty array, another method name, or success other than "1" means no page, and
            // null is returned.
            if (jsonArray.length() == 0 || !jsonArray.getJSONObject(0).getString("method").equals("cf_kitchenorder_page")
                    || !jsonArray.getJSONObject(0).getString("success").equals("1")) {
                return null;
            }
            // Server rows sit inside the jsondata string; local rows are the array itself.
            JSONArray jsonRows = Helper.useLocalDb ? jsonArray : new JSONArray(jsonArray.getJSONObject(0).getString("jsondata"));
            for (int i = 0; i < jsonRows.length(); i++) {
                JSONObject row = jsonRows.getJSONObject(i);
                // Every row carries the same paging count, and the last one read wins; for
                // example, a pagingCountPage of "2" gives totalPage 3.
                totalPage = Helper.toInt(row.getString("pagingCountPage")) + 1;
                rows.add(new KitchenOrder(row.getString("KitchenOrderID"), row.getString("KitchenOrderCode"), row.getString("OrderDate"),
                        row.getString("ServedBy"), row.getString("OrderedBy"), row.getString("OrderStatus"), row.getString("Status"),
                        row.getString("TableName"), row.getString("SalesInvoiceNo"), row.getString("SaleID"), row.getString("CustomerID"),
                        row.getString("TableID"), row.getString("CustomerDetail"), row.getString("UserName"), row.getString("ContactCode"),
                        row.getString("Titel"), row.getString("FirstName"), row.getString("LastName"), row.getString("CustomerCode"),
                        row.getString("CustomerTitel"), row.getString("CustomerFirstName"), row.getString("CustomerLastName"),
                        row.getString("CounterCode"), row.getString("CounterName"), row.getString("StoreCode"), row.getString("StoreName"),
                        row.getString("StoreID"), row.getString("Synced"), row.getString("Token")));
            }
        } catch (Exception e) {
            // A network, parse or missing-key error is only logged, and rows built before the
            // failure are still returned.
            Log.e("JSON Error", Log.getStackTraceString(e));
        }
        // Callers test for null rather than for an empty list.
        return rows.size() == 0 ? null : rows;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        mnu = menu;
        Helper.setupMenu(menu);

        // This screen only lists and searches, so category and add are hidden.
        menu.findItem(R.id.category).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Typing does nothing; only submitting searches.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Quotes are doubled so the search text stays inside the SQL string literal
                String escaped = query.replace("'", "''");
                // For the query T1 the filter becomes " WHERE KitchenOrderCode LIKE '%T1%' OR
                // Token LIKE '%T1%' …", replacing any filter passed in by the intent, after which
                // page 1 is reloaded.
                filterData = " WHERE KitchenOrderCode LIKE '%" + escaped + "%' OR Token LIKE '%" + escaped + "%' OR TableName LIKE '%"
                        + escaped + "%' OR SalesInvoiceNo LIKE '%" + escaped + "%'";
                LoadKitchenOrder();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // From the dashboard, CLEAR_TOP with SINGLE_TOP brings the existing dashboard forward
            // instead of stacking a new one; other callers receive RESULT_CANCELED.
            if (_parent.equals("dashboard")) {
                Intent myIntent = new Intent(getBaseContext(), DashboardActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;
        }

        if (id == R.id.selectall) {
            Intent myIntent = new Intent();
            myIntent.putExtra("Method", "KitchenOrder");
            myIntent.putExtra("KitchenOrderID", "");
            // The cast only satisfies putExtra; the map object itself must be serializable at run
            // time.
            myIntent.putExtra("kitchenorder", (Serializable) kitchenorderAdapter.mapSelectedGson);
            setResult(RESULT_OK, myIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Setting pd to null makes a load finishing after onStop skip its dismiss, since
        // onPostExecute checks pd.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
