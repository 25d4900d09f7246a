/*
 * Shows product colors a page at a time from the SOAP service or the local database. An
 * administrator arriving from the dashboard can open a color for editing, and long-pressed rows
 * can be deleted. LoadProductColor runs once from onCreate: it fetches page 1 into productcolors
 * and then creates the adapter with its click and load-more listeners. Later pages, a submitted
 * search and collapsing the search all go through LoadMore and change productcolors in place, so
 * the adapter keeps the same list object. currentPage, totalPage and filterData are shared by
 * these paths, and each later request keeps the filter it was sent with and drops its result if
 * filterData has changed since.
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
 * Unlike the offer and main-menu pickers, a tap here never returns a result to the caller; the
 * screen only edits, adds and deletes colors.
 */
public class SearchProductColor extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Rows shown by the adapter in page order; a trailing null entry stands for the loading row
     * while a page is fetched. It is null until the first load completes.
     */
    private List<ProductColor> productcolors;
    private ProductColorAdapter productcolorAdapter;
    Menu mnu;

    Context ctx;
    /**
     * Caller extra "parent": "dashboard" turns on editing for administrators and makes Up return
     * to the dashboard.
     */
    String _parent = "";
    ProgressDialog pd = null;

    /**
     * Raw text of the last SOAP reply, written by whichever request finished last.
     */
    String resp;
    int maxRow = 15;
    /**
     * 1-based number of the last page requested. Load-more advances it before fetching and moves
     * it back if that page fails.
     */
    int currentPage = 1;
    /**
     * pagingCountPage of the last parsed row plus one; it is 0 until a page arrives.
     */
    int totalPage = 0;
    /**
     * SQL WHERE clause of the current search; an empty value lists all colors.
     */
    String filterData = "";

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_productcolor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;
        Helper.setupActivity(this);

        // When any extras are passed they have to include "parent", since toString is called on
        // its value; with no extras the parent stays empty.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            _parent = extras.getString("parent").toString();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // Page 1 request. The values are boxed here and turned into strings when they are sent or
        // queried.
        HashMap hm = new HashMap();
        hm.put("pageNum", currentPage);
        hm.put("rowsPerPage", maxRow);
        hm.put("filterData", filterData);

        // An empty adapter holds the list until LoadProductColor replaces it.
        recyclerView.setAdapter(new ProductColorAdapter(recyclerView, new ArrayList<ProductColor>(), SearchProductColor.this));
        LoadProductColor("cf_productcolor_page", hm);

    }

    /**
     * Fetches one page for the request map and returns its rows. It returns null when the reply is
     * empty or any call throws. It returns an empty list when the reply is not a successful
     * cf_productcolor_page (the check ignores methodName) or has no rows. Load-more moves
     * currentPage back only on null.
     */
    private List<ProductColor> LoadMore(final String methodName, HashMap<String, Object> hm) {
        List<ProductColor> productcolorsLocal = new ArrayList<>();
        try {
            JSONArray jArr = new JSONArray();
            // Online mode calls the SOAP web service, otherwise the page is read from the local database
            if (!Helper.useLocalDb) {
                final String SOAP_ACTION = "http://tempuri.org/" + methodName;

                final SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                String key;
                String value;

                // Every map entry becomes a string SOAP property; for example, pageNum 2 is sent
                // as "2".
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
                // The single reply object is wrapped into a one-element array so the checks below
                // read element 0 in both modes.
                jArr = new JSONArray("["+resp+"]");

            } else {
                // Local mode wraps the ordered color query as the derived table T and pages it
                // with Helper.queryPage, using the map's page, size and filter.
                jArr = Helper.queryPage(methodName, "SELECT * FROM ( SELECT [ColorID], [ColorCode], [ColorName] FROM [TblColor] ORDER BY ColorName ) AS T", hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
            }

            if (jArr.length() == 0) {
                productcolorsLocal = null;
            } else {
                String method = jArr.getJSONObject(0).getString("method");
                String success = jArr.getJSONObject(0).getString("success");

                // In local mode element 0 is the first row, so that row has to carry method and
                // success as well.
                if (method.equals("cf_productcolor_page") && success.equals("1")) {

                    String jsondata;
                    if (!Helper.useLocalDb) {
                    jsondata = jArr.getJSONObject(0).getString("jsondata");
                } else {
                    // Local rows already form the array. Serialising and reparsing it lets both
                    // modes share the loop below.
                    jsondata = jArr.toString();
                }

                    try {
                        JSONArray responseArray = new JSONArray(jsondata);
                        for (int i = 0; i < responseArray.length(); i++) {
                            String id = responseArray.getJSONObject(i).getString("ColorID");
                            String code = responseArray.getJSONObject(i).getString("ColorCode");
                            String name = responseArray.getJSONObject(i).getString("ColorName");

                            // The count repeats on every row, so the last row sets it; for
                            // example, pagingCountPage "4" gives totalPage 5.
                            totalPage = Helper.toInt(responseArray.getJSONObject(i).getString("pagingCountPage").toString()) + 1;

                            productcolorsLocal.add(new ProductColor(id, code, name));

                        }
                    } catch (JSONException e) {
                        // A bad row ends the loop but keeps the rows parsed before it.
                        Log.e("JSON productcolor: ", Log.getStackTraceString(e));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
            return null;
        }

        return productcolorsLocal;
    }

    /**
     * Loads the first page and builds the list; only onCreate calls it. hm has to hold pageNum,
     * rowsPerPage and filterData, and its filter is copied into filterData before anything runs.
     */
    private void LoadProductColor(final String methodName,final HashMap<String, Object> hm) {

        if (hm !=null && hm.size() > 0) {
            filterData = hm.get("filterData").toString();
        }

        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading colors, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // Started 100 ms later and run on the thread pool. The work below repeats LoadMore's fetch
        // but fills the productcolors field directly.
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
                                jArr = Helper.queryPage(methodName, "SELECT * FROM ( SELECT [ColorID], [ColorCode], [ColorName] FROM [TblColor] ORDER BY ColorName ) AS T", hm.get("pageNum").toString(), hm.get("rowsPerPage").toString(), hm.get("filterData").toString());
                            }

                            // An empty reply leaves productcolors as it was, which is null on the
                            // first load.
                            if(jArr.length() == 0) {
                            } else {
                                String method = jArr.getJSONObject(0).getString("method");
                                String success = jArr.getJSONObject(0).getString("success");

                                if (method.equals("cf_productcolor_page") && success.equals("1")) {

                                    String jsondata;
                                    if (!Helper.useLocalDb) {
                                        jsondata = jArr.getJSONObject(0).getString("jsondata");
                                    } else {
                                        jsondata = jArr.toString();
                                    }

                                    try {
                                        JSONArray responseArray = new JSONArray(jsondata);
                                        // A new list is created only after a successful reply, so
                                        // a failed fetch does not replace the current one.
                                        productcolors = new ArrayList<ProductColor>();
                                        for (int i = 0; i < responseArray.length(); i++) {
                                            String id = responseArray.getJSONObject(i).getString("ColorID");
                                            String code = responseArray.getJSONObject(i).getString("ColorCode");
                                            String name = responseArray.getJSONObject(i).getString("ColorName");

                                            totalPage = Helper.toInt(responseArray.getJSONObject(i).getString("pagingCountPage").toString()) + 1;

                                            productcolors.add(new ProductColor(id, code, name));

                                        }
                                    } catch (JSONException e) {
                                        Log.d("JSON productcolor: ", "Error in productcolor parser.");
                                    }
                                } else {
                                    Log.d("productcolor : ", "productcolor not found.");
                                }
                            }
                        } catch (Exception e ) {
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {

                        if (pd != null) {
                            pd.dismiss();
                        }

                        // A failed first load still gets an adapter over an empty list, so a later
                        // search has a list to refill.
                        if (productcolors == null) {
                            productcolors = new ArrayList<ProductColor>();
                        }

                        productcolorAdapter = new ProductColorAdapter(recyclerView, productcolors, (Activity) ctx);


                        productcolorAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String action, int position, Map<String, String> seletedItems) {

                                String ProductColorID;
                                switch (action) {
                                    case "click":
                                        if (position > -1) {

                                            ProductColorID = productcolors.get(position).getProductColorID();

                                            // Only an administrator arriving from the dashboard
                                            // opens the edit screen; for anyone else the tap is
                                            // just logged.
                                            if (_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin")) {

                                                Intent iProductColor = new Intent(getBaseContext(), ProductColorActivity.class);
                                                // SINGLE_TOP with CLEAR_TOP reuses an edit screen
                                                // already on the back stack and closes whatever is
                                                // above it.
                                                iProductColor.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                iProductColor.putExtra("mode", "edit");
                                                iProductColor.putExtra("type", "productcolor");

                                                iProductColor.putExtra("ProductColorID", ProductColorID);

                                                iProductColor.putExtra("productcolor", new Gson().toJson(productcolors.get(position)));
                                                startActivity(iProductColor);
                                                finish();

                                            }
                                            Log.d("ProductColor Click", "onProductColorClick position: " + productcolors.get(position).toString());
                                        }
                                        break;
                                    // Selection changes need no work here beyond the badge update
                                    // below, which checks the role but not the parent.
                                    case "selected":
                                        Log.d("Selected", "handled");

                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;

                                }

                                // Admins get a delete action showing the number of selected rows
                                if (Helper.userRoles.toLowerCase().contains("admin")) {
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

                        recyclerView.setAdapter(productcolorAdapter);

                        // Appends the next page when the list is scrolled to its end.
                        productcolorAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // Ignored while the adapter reports a page already loading.
                                if (productcolorAdapter.getLoadedSatatus()) {
                                    return;
                                }

                                Log.d("Load more", "" + currentPage);

                                if (productcolors.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Stops at the last page. Example: with totalPage 3, pages 2 and 3
                                // load, and then currentPage 3 ends it.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // A null entry shows the loading row until the next page arrives
                                productcolors.add(null);
                                // Posted to the RecyclerView so the insertion is announced after
                                // the current scroll callback rather than during it.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        productcolorAdapter.notifyItemInserted(productcolors.size() - 1);
                                    }
                                });

                                // After 300 ms the last entry, the placeholder, is removed, and
                                // only then are the real rows requested.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (productcolors.size() > 0) {
                                            productcolors.remove(productcolors.size() - 1);
                                            productcolorAdapter.notifyItemRemoved(productcolors.size());
                                        }

                                        new AsyncTask<Integer, Void, List<ProductColor>>() {
                                            final HashMap hm = new HashMap();
                                            int page;
                                            @Override
                                            protected void onPreExecute() {
                                                // The page number is taken and currentPage is
                                                // advanced on the main thread before the fetch, so a
                                                // second scroll sees the new page.
                                                page = ++currentPage;
                                                hm.put("pageNum", page);
                                                hm.put("rowsPerPage", maxRow);
                                                hm.put("filterData", filterData);

                                                Log.d("currentPage", String.valueOf(currentPage));
                                            }

                                            @Override
                                            protected List<ProductColor> doInBackground(Integer... params) {
                                                return LoadMore("cf_productcolor_page", hm);
                                            }

                                            @Override
                                            protected void onPostExecute(List<ProductColor> pageRows) {
                                                // A page fetched for an older search is discarded.
                                                if (!hm.get("filterData").equals(filterData)) return;
                                                if (pageRows == null) {
                                                    // A failed page moves currentPage back, but only if
                                                    // no newer request has moved it. Example: page 3
                                                    // fails while currentPage is still 3, so it returns
                                                    // to 2 and the next scroll retries page 3.
                                                    if (currentPage == page) { currentPage--; }
                                                    pageRows = new ArrayList<ProductColor>();
                                                }

                                                // Rows are appended to the list the adapter holds,
                                                // and setLoaded then ends the loading state.
                                                productcolors.addAll(pageRows);
                                                productcolorAdapter.notifyDataSetChanged();
                                                productcolorAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                }, 300);
                            }
                        });
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        mnu = menu;
        Helper.setupMenu(mnu);
        mnu.findItem(R.id.category).setVisible(false);
        // Supplies this activity's searchable configuration to the SearchView further down.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Expanding the search hides the Up and home buttons. Collapsing shows them again, clears
        // the filter and reloads page 1.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse( MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // Before the first load finishes there is nothing to reset, and the search simply
                // collapses.
                if (productcolors == null) {
                    return true;
                }

                filterData = "";

                // Returning false keeps the search expanded while no adapter exists yet, even
                // though the filter is already cleared.
                if (productcolorAdapter == null) {
                    return false;
                }

                // Load-more is switched back on for the rebuilt list.
                productcolorAdapter.allowLoadMore(true);

                if (!productcolors.isEmpty()) {
                    productcolors.clear();
                    productcolorAdapter.notifyDataSetChanged();
                }

                // The placeholder goes into the emptied list at once and stays until the reload's
                // onPostExecute clears the list.
                productcolors.add(null);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<Integer, Void, List<ProductColor>>() {
                            final HashMap hm = new HashMap();
                            @Override
                            protected void onPreExecute() {
                                // Paging restarts at page 1 under the now empty filter.
                                currentPage = 1;
                                hm.put("pageNum", currentPage);
                                hm.put("rowsPerPage", maxRow);
                                hm.put("filterData", filterData);
                            }

                            @Override
                            protected List<ProductColor> doInBackground(Integer... params) {
                                return LoadMore("cf_productcolor_page", hm);
                            }

                            @Override
                            protected void onPostExecute(List<ProductColor> pageRows) {
                                // If a search was submitted in the meantime, this unfiltered
                                // result is dropped.
                                if (!hm.get("filterData").equals(filterData)) return;
                                // Clearing here also removes the loading placeholder before the
                                // rows are added.
                                if (!productcolors.isEmpty()) {
                                    productcolors.clear();
                                    productcolorAdapter.notifyDataSetChanged();
                                }

                                if (pageRows == null) {
                                    pageRows = new ArrayList<ProductColor>();
                                }

                                productcolors.addAll(pageRows);
                                productcolorAdapter.notifyDataSetChanged();
                                productcolorAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, 100);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand( MenuItem item) {

                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);

                return true;
            }
        });

        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning false lets the SearchView close as usual; the list reset happens in
                // the collapse listener.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit( final String sTxt) {

                // Double single quotes so the search text stays inside the SQL string literal
                String escaped = sTxt.replace("'", "''");
                // Codes and names are both searched. The filter is stored before the checks below,
                // so later pages use it even when no reload starts here.
                filterData = "WHERE ColorCode LIKE '%" + escaped + "%' OR ColorName LIKE '%" + escaped + "%'";

                // There is nothing to reload until the first page has been shown.
                if (productcolors == null) {
                return false;
                }

                if (productcolorAdapter == null) {
                    return false;
                }

                productcolorAdapter.allowLoadMore(true);

                if (!productcolors.isEmpty()) {
                    productcolors.clear();
                    productcolorAdapter.notifyDataSetChanged();
                }

                // The list is emptied and shows only the loading row while the search runs.
                productcolors.add(null);
                new AsyncTask<Integer, Void, List<ProductColor>>() {
                    final HashMap hm = new HashMap();
                    @Override
                    protected void onPreExecute() {
                        // currentPage is reset on the main thread before the fetch, so the
                        // load-more guards see page 1 at once.
                        currentPage = 1;
                        hm.put("pageNum", currentPage);
                        hm.put("rowsPerPage", maxRow);
                        hm.put("filterData", filterData);
                    }

                    @Override
                    protected List<ProductColor> doInBackground(Integer... params) {
                        Log.d("Searching", sTxt);

                        return LoadMore("cf_productcolor_page", hm);
                    }

                    @Override
                    protected void onPostExecute(List<ProductColor> pageRows) {
                        // A newer search or a collapse replaces filterData and makes this result
                        // stale.
                        if (!hm.get("filterData").equals(filterData)) return;
                        Log.d("Search finished", sTxt);

                        if (!productcolors.isEmpty()) {
                            productcolors.clear();
                            productcolorAdapter.notifyDataSetChanged();
                        }

                        if (pageRows == null) {
                            pageRows = new ArrayList<ProductColor>();
                        }

                        productcolors.addAll(pageRows);
                        productcolorAdapter.notifyDataSetChanged();
                        productcolorAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false also lets the SearchView run its default submit, which uses the
                // searchable configuration set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange( String sTxt) {
                // No filtering happens while typing; only submit and collapse reload.
                return false;
            }

        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Up returns to the dashboard only when the dashboard opened this screen; otherwise
            // the screen just closes.
            if (_parent.equals("dashboard")) {

                Intent iDashboard = new Intent(getBaseContext(), DashboardActivity.class);
                iDashboard.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iDashboard);
            }

            finish();
            return true;
        } else if (item.getItemId() == R.id.add) {
            // The add screen receives only the type, without a mode or ID.
            Intent iLogin = new Intent(getBaseContext(), ProductColorActivity.class);
            iLogin.putExtra("type", "productcolor");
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
                            for (Iterator k = productcolorAdapter.mapSelected.entrySet().iterator(); k.hasNext();  ) {
                                pairs = (Map.Entry) k.next();
                                keys = keys + (String) pairs.getKey() + ",";
                            }

                            // Drops the trailing comma: ids 3 and 7 give "3,7," and then "3,7".
                            if (keys.endsWith(",")) {
                                keys = keys.substring(0, keys.length() - 1);
                            }

                            Log.d("delete keys", keys);
                            // With nothing selected, no delete request is sent.
                            if (keys.length() > 0) {
                                HashMap<String, Object> hm = new HashMap<>();
                                hm.put("productcolor_ids", keys.trim());
                                Helper.deleteRecords(ctx, "cf_deleteproductcolors", hm, "Deleting color, Please wait...", productcolorAdapter);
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

        // The delete branch also ends here after showing the dialog, returning the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissed so the dialog does not outlive the stopped activity.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
