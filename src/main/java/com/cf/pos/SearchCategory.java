/*
 * Shows a pageable, searchable list of product categories and hands the chosen one back to the
 * caller, or opens it for editing when launched from the dashboard. Rows come either from a SOAP
 * service or, when Helper.useLocalDb is set, from a paged local query, always through the method
 * name cf_category_page. LoadCategory does the first fetch and builds the adapter; LoadMore is the
 * shared synchronous fetch behind the scroll-to-load, search-submit and search-collapse reloads.
 * All of these share the categorys list, the page counters and filterData, which doubles as a
 * token to drop results from a search that has since been replaced. The options menu must exist
 * before row selection updates the delete badge, since that code reads mnu.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity state is kept in plain fields rather than saved instance state, so paging position and
 * the search filter start over whenever the activity is recreated.
 */
public class SearchCategory extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; used for the progress dialog, the adapter, badge icons and
     * the delete confirmation.
     */
    Context ctx;
    /**
     * Assigned in onCreateOptionsMenu and read by the item-click listener to show or hide the
     * delete action, so selection handling depends on the menu having been created.
     */
    Menu mnu;
    /**
     * Launch mode taken from the "parent" extra: empty means pick-and-return to the caller,
     * "dashboard" means open the tapped category for editing.
     */
    String _parent = "";
    ProgressDialog pd = null;
    RecyclerView recyclerView;
    CategoryAdapter categoryAdapter;

    /**
     * Last raw SOAP response text; written by both LoadCategory's background task and LoadMore.
     */
    String resp = null;

    /**
     * Shared backing list for the adapter. It is replaced wholesale by the first load, then
     * cleared and appended to on the UI thread; a null entry is temporarily added as a loading
     * placeholder row.
     */
    List<Category> categorys ;
    /**
     * maxRow is the page size sent as rowsPerPage; currentPage is the last page requested;
     * totalPage is derived from the pagingCountPage field of the most recently parsed row.
     */
    int maxRow = 15, currentPage = 1, totalPage = 0;
    /**
     * Current search condition as a SQL WHERE clause, or empty for no filter. Async callbacks
     * compare their captured copy with this field and discard their result when it differs.
     */
    String filterData = "";

    /**
     * Sets up the list with an empty adapter, then starts the first page load with page 1, 15 rows
     * and no filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx=SearchCategory.this;

        Helper.setupActivity(SearchCategory.this);

        // The extra is read only when some extras are present; with none, _parent stays empty and
        // the activity runs in pick-and-return mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _parent = extras.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("pageNum", currentPage);
        map.put("rowsPerPage", maxRow);
        map.put("filterData", filterData);

        // An empty adapter is attached at once so the RecyclerView has an adapter while the first
        // page loads; LoadCategory later swaps in a new one.
        recyclerView.setAdapter(new CategoryAdapter(recyclerView, new ArrayList<Category>(), this));
        LoadCategory("cf_category_page",map);

    }

    /**
     * Loads the first page and builds the working adapter with its click and load-more listeners.
     * The fetch is posted 100 ms later and runs on the thread pool executor, and the adapter is
     * created only in onPostExecute on the UI thread. Unlike LoadMore, this method stores the
     * parsed rows directly in categorys instead of returning them.
     */
    private void LoadCategory(final String methodName, final HashMap map) {

        // filterData is overwritten from the map, so a call with a non-empty map must carry a
        // filterData entry.
        if (map != null && map.size() > 0) {
            filterData  = map.get("filterData").toString();
        }

        final List<Category> items = new ArrayList<>();

        // The dialog is cancelable, so the user can dismiss it while the fetch keeps running in
        // the background.
        pd = new ProgressDialog(ctx,R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading categories, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected Void doInBackground(Integer... params) {try {
                        JSONArray jsonArray = new JSONArray();
                        // Remote mode: each map entry becomes a SOAP property of the same name,
                        // with every value sent as its toString text, for example pageNum "1",
                        // rowsPerPage "15", filterData "".
                        if (!Helper.useLocalDb) {
                            String methodNamePage = methodName;
                            String SOAP_ACTION = "http://tempuri.org/" + methodNamePage;
                            SoapObject soapObject = new SoapObject("http://tempuri.org/", methodNamePage);
                            for (Object object : map.entrySet()) {
                                Map.Entry pairs = (Map.Entry) object;
                                soapObject.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
                            }

                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            // dotNet mode makes ksoap2 serialize the request in the style expected
                            // by a .NET ASMX service.
                            envelope.dotNet = true;
                            envelope.setOutputSoapObject(soapObject);
                            HttpTransportSE httpTransport = new HttpTransportSE(Helper.getServiceUrl());
                            httpTransport.call(SOAP_ACTION, envelope);
                            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                            resp = String.valueOf(response.toString());
                            // The service returns a single JSON object as a string; wrapping it in
                            // brackets gives a one-element array, so both modes can read the
                            // status from element 0.
                            jsonArray = new JSONArray("[" + resp + "]");
                        } else {
                            // Local mode: the inner query already names the columns the search
                            // WHERE clause refers to (CategoryCode, CategoryTypeName, MRG and so
                            // on), so filterData is passed alongside the page number and page
                            // size.
                            jsonArray = Helper.queryPage(methodName
                                    , "SELECT * FROM ( SELECT TblCategory.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblCategory.Description [Description], TblCategory.TaxCode, TblCategory.MRG, TblCategory.MUP, TblCategory.Inactive, TblCategory.CategoryTypeID, TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName FROM TblCategory LEFT JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID ORDER BY TblCategory.CategoryName ) AS T"
                                    ,map.get("pageNum").toString()
                                    ,map.get("rowsPerPage").toString()
                                    ,map.get("filterData").toString());
                        }

                        // An empty result leaves categorys unchanged, which is null when nothing
                        // has loaded yet.
                        if (jsonArray.length()==0) {
                            return  null;
                        }
                        String TAG = "category : ";
                        // Element 0 must carry "method" and "success" fields; a missing field
                        // throws a JSONException that the outer catch only logs.
                        String method = jsonArray.getJSONObject(0).getString("method");
                        String success = jsonArray.getJSONObject(0).getString("success");
                        if (method.equals("cf_category_page") && success.equals("1")) {
                            String _jsondata = "";
                            // In remote mode the rows are a JSON array encoded as text in
                            // "jsondata"; in local mode the returned array itself is the row list.
                            if (!Helper.useLocalDb) {
                                _jsondata =jsonArray.getJSONObject(0).getString("jsondata");
                            } else {
                                _jsondata = jsonArray.toString();
                            }
                            TAG = "JSON category: ";
                            String _errorMessage = "Error in category parser.";
                            JSONArray states = null;

                            try {
                                states = new JSONArray(_jsondata);

                                // A fresh list is created before parsing, so a parse error
                                // part-way through keeps only the rows added before the failure.
                                categorys = new ArrayList<>();
                                for (int i = 0; i < states.length(); i++) {
                                    String categoryID = states.getJSONObject(i).getString("CategoryID");
                                    String categoryCode = states.getJSONObject(i).getString("CategoryCode");
                                    String categoryName = states.getJSONObject(i).getString("CategoryName");
                                    String description = states.getJSONObject(i).getString("Description");
                                    String mrg = states.getJSONObject(i).getString("MRG");
                                    String mup = states.getJSONObject(i).getString("MUP");
                                    String categoryTypeID = states.getJSONObject(i).getString("CategoryTypeID");
                                    String categoryTypeCode = states.getJSONObject(i).getString("CategoryTypeCode");
                                    String categoryTypeName = states.getJSONObject(i).getString("CategoryTypeName");
                                    // The role check is a case-insensitive substring test, so any
                                    // role text containing "admin" keeps the real MRG and MUP; all
                                    // others see "0.00".
                                    if (!Helper.userRoles.toLowerCase().contains("admin")) {
                                        mrg = "0.00";
                                        mup = "0.00";
                                    }
                                    // Every row overwrites totalPage, so the last row wins. If
                                    // Helper.toInt turns pagingCountPage "2" into 2, totalPage
                                    // becomes 3, and load-more requests pages until currentPage
                                    // reaches 3.
                                    totalPage = Helper.toInt(states.getJSONObject(i).getString("pagingCountPage"))+1;
                                    categorys.add(new Category(categoryID, categoryCode, categoryName, description, mrg, mup,categoryTypeID,categoryTypeCode,categoryTypeName));
                                }
                            } catch (JSONException e1) {
                                Log.d(TAG, _errorMessage);
                            }

                        } else {
                            TAG = "category : ";
                            String _errorMessage = "category not found.";
                            Log.d(TAG, _errorMessage);
                        }

                    } catch (Exception ex) {
                        Log.e("JSON Error",Log.getStackTraceString(ex));
                    }
                        return null;
                    }
                    @Override
                    protected void onPreExecute() {
                    }
                    @Override
                    protected void onPostExecute(Void result) {

                        // The progress dialog is dismissed only if onStop has not already
                        // dismissed it and set the field to null.
                        if (pd != null) {pd.dismiss();}

                        // Built from whatever categorys holds after the background task, replacing
                        // the empty placeholder adapter set in onCreate.
                        categoryAdapter = new CategoryAdapter(recyclerView, categorys, (Activity) ctx);
                        // The adapter reports "click", "selected" or "deselected" together with
                        // its current selection map; the delete-badge update after the switch runs
                        // for every message.
                        categoryAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String message, int position, Map<String, String> mapSelected) {

                                switch (message) {
                                    case "click":
                                        // A position of -1 means the event has no row to act on.
                                        if (position > -1) {
                                            String categoryId = categorys.get(position).getCategoryID();
                                            String categoryCode = categorys.get(position).getCategoryCode();
                                            // Pick mode returns the category code to the caller
                                            // with Method "Category" and closes this screen.
                                            if (_parent.equals("")) {
                                                Intent resultIntent = new Intent(getBaseContext(),SalesReceiptActivity.class);
                                                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                resultIntent.putExtra("Method", "Category");
                                                resultIntent.putExtra("CategoryCode", categoryCode);
                                                setResult(RESULT_OK, resultIntent);
                                                finish();
                                            }
                                            // Dashboard mode opens the editor only for admin
                                            // roles, passing the ID and the whole Category as Gson
                                            // JSON; non-admin taps just log.
                                            if (_parent.equals("dashboard")) {
                                                if (Helper.userRoles.toLowerCase().contains("admin")) {
                                                    Intent i = new Intent(getBaseContext(), CategoryActivity.class);
                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                    i.putExtra("mode", "edit");
                                                    i.putExtra("type", "category");
                                                    i.putExtra("CategoryID", categoryId);
                                                    Gson _objectAsJson = new Gson();
                                                    i.putExtra("category", _objectAsJson.toJson(categorys.get(position)));

                                                    startActivity(i);
                                                    finish();
                                                }
                                            }
                                            Log.d("Category Click", "onCategoryClick position: " + categorys.get(position).toString());
                                        }

                                        break;

                                    case "selected":
                                        Log.d("Selected","handled");
                                        break;

                                    case "deselected":
                                        Log.d("Deselected","handled");
                                        break;

                                    default:
                                        break;
                                }

                                // For admins, the delete action shows a badge with the selection
                                // count, e.g. 3 selected rows give a "3" badge; with no selection
                                // it is hidden.
                                if (Helper.userRoles.toLowerCase().contains("admin")) {
                                    if (mapSelected.size() > 0) {

                                        MenuItem item = mnu.findItem(R.id.delete);
                                        item.setIcon(Helper.createBadgeIcon(ctx,"Delete",String.valueOf(mapSelected.size()),R.drawable.g_trash_24_menu, true));
                                        item.setVisible(true);
                                    } else {
                                        mnu.findItem(R.id.delete).setVisible(false);
                                    }
                                }
                            }

                        });
                        recyclerView.setAdapter(categoryAdapter);
                        // Triggered by the adapter when more rows are needed; the request is
                        // refused while getLoadedSatatus() is true, when the list is empty, or
                        // when the last page has been reached.
                        categoryAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                if (categoryAdapter.getLoadedSatatus()) {
                                    return;
                                }

                                Log.d("Load more", currentPage + "");
                                if (categorys.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // Example: after the first load with currentPage 1 and totalPage
                                // 3, pages 2 and 3 are fetched; at currentPage 3 no further
                                // request is made.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // A null row is appended as a loading placeholder; the insert
                                // notification is posted so it runs after the current scroll
                                // callback instead of inside it.
                                categorys.add(null);
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        categoryAdapter.notifyItemInserted(categorys.size() - 1);
                                    }
                                });

                                // After 300 ms the placeholder is removed again before the fetch
                                // starts, so it is visible only for that delay.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (categorys.size() > 0) {
                                            categorys.remove(categorys.size() - 1);
                                            categoryAdapter.notifyItemRemoved(categorys.size());
                                        }
                                        // The filter is captured before the fetch so the result
                                        // can be matched against the search that requested it.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<Category>>() {
                                            int page;
                                            @Override
                                            protected List<Category> doInBackground(Integer... params) {
                                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                                map1.put("pageNum", page);
                                                map1.put("rowsPerPage", maxRow);
                                                map1.put("filterData", searchFilter);
                                                Log.d("currentPage", String.valueOf(page));
                                                return LoadMore("cf_category_page",map1);
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                // currentPage is advanced on the UI thread before
                                                // the background work starts, and the task keeps its
                                                // own copy in page.
                                                page = ++currentPage;
                                            }

                                            @Override
                                            protected void onPostExecute(List<Category> result) {
                                                // A result from an outdated search is dropped
                                                // entirely, and currentPage is not rolled back.
                                                if (!searchFilter.equals(filterData)) return;
                                                // A null result means an exception or an empty
                                                // response; the page counter is rolled back only if
                                                // no later request has moved it, so the same page
                                                // can be requested again.
                                                if (result==null) {
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<Category>();
                                                }
                                                categorys.addAll(result);
                                                categoryAdapter.notifyDataSetChanged();
                                                categoryAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, 300);

                            }
                        });

                        if (pd != null) {pd.dismiss();}
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, 100);


    }

    /**
     * Synchronous fetch of one page, run only from background tasks, that returns the rows instead
     * of storing them. It returns null on any exception or an empty response, an empty list when
     * the method or success flag does not match, and a partial list if row parsing fails midway.
     * Like LoadCategory it also updates resp and totalPage as side effects.
     */
    final List<Category> LoadMore(final String methodName, final HashMap map) {

        List<Category> items = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray();
            if (!Helper.useLocalDb) {
                String methodNamePage = methodName;
                String SOAP_ACTION = "http://tempuri.org/" + methodNamePage;
                SoapObject soapObject = new SoapObject("http://tempuri.org/", methodNamePage);
                for (Object object : map.entrySet()) {
                    Map.Entry pairs = (Map.Entry) object;
                    soapObject.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(soapObject);
                HttpTransportSE httpTransport = new HttpTransportSE(Helper.getServiceUrl());
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(response.toString());
                // Same bracket wrapping as in LoadCategory, so element 0 holds the status fields
                // in both modes.
                jsonArray = new JSONArray("[" + resp + "]");
            } else {
                jsonArray = Helper.queryPage(methodName
                        , "SELECT * FROM ( SELECT TblCategory.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblCategory.Description [Description], TblCategory.TaxCode, TblCategory.MRG, TblCategory.MUP, TblCategory.Inactive, TblCategory.CategoryTypeID, TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName FROM TblCategory LEFT JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID ORDER BY TblCategory.CategoryName ) AS T"
                        ,map.get("pageNum").toString()
                        ,map.get("rowsPerPage").toString()
                        ,map.get("filterData").toString());
            }

            if (jsonArray.length()==0) {
                return  null;
            }

            String method = jsonArray.getJSONObject(0).getString("method");
            String success = jsonArray.getJSONObject(0).getString("success");
            // A mismatched method or a success value other than "1" falls through and returns the
            // empty items list, not null.
            if (method.equals("cf_category_page") && success.equals("1")) {
                String _jsondata = "";
                if (!Helper.useLocalDb) {
                    _jsondata =jsonArray.getJSONObject(0).getString("jsondata");
                } else {
                    _jsondata = jsonArray.toString();
                }
                JSONArray states = null;

                try {
                    states = new JSONArray(_jsondata);

                    // Same field mapping and non-admin MRG/MUP masking as the first load, so rows
                    // loaded later look the same as the first page.
                    for (int i = 0; i < states.length(); i++) {
                        String categoryID = states.getJSONObject(i).getString("CategoryID");
                        String categoryCode = states.getJSONObject(i).getString("CategoryCode");
                        String categoryName = states.getJSONObject(i).getString("CategoryName");
                        String description = states.getJSONObject(i).getString("Description");
                        String mrg = states.getJSONObject(i).getString("MRG");
                        String mup = states.getJSONObject(i).getString("MUP");
                        String categoryTypeID = states.getJSONObject(i).getString("CategoryTypeID");
                        String categoryTypeCode = states.getJSONObject(i).getString("CategoryTypeCode");
                        String categoryTypeName = states.getJSONObject(i).getString("CategoryTypeName");
                        if (!Helper.userRoles.toLowerCase().contains("admin")) {
                            mrg = "0.00";
                            mup = "0.00";
                        }
                        // totalPage is refreshed on every page, so a change in the server's page
                        // count takes effect from the latest fetch.
                        totalPage = Helper.toInt(states.getJSONObject(i).getString("pagingCountPage"))+1;
                        items.add(new Category(categoryID, categoryCode, categoryName, description, mrg, mup,categoryTypeID,categoryTypeCode,categoryTypeName));
                    }
                } catch (JSONException e1) {
                    Log.e("JSON category: ", Log.getStackTraceString(e1));
                }

            }

        } catch (Exception ex) {
            // Returning null lets the load-more callback roll back currentPage; the search and
            // collapse callbacks treat it as an empty list.
            Log.e("JSON Error",Log.getStackTraceString(ex));
            return null;
        }
        return  items;

    }

    /**
     * Builds the search menu and wires the search box: submitting text builds a WHERE clause and
     * reloads page 1, and collapsing the search clears the filter and reloads page 1.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        mnu = menu;

        Helper.setupMenu(mnu);
        MenuItem categoryItem = menu.findItem(R.id.category);
        // The category menu item from the shared search menu is hidden because this screen is the
        // category list itself.
        categoryItem.setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Expanding the search hides the up button to make room for the search field; collapsing
        // restores it.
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
                // Before the first load has produced a list, collapsing is allowed and the filter
                // is left as it was.
                if (categorys==null) {
                    return true;
                }
                filterData = "";
                // Returning false here keeps the search view expanded, since no adapter exists yet
                // to reload.
                if (categoryAdapter==null) {
                    return false;
                }
                if (categorys == null) {
                    return false;
                }

                categoryAdapter.allowLoadMore(true); // allow load more after closed the search section
                // Old rows are cleared and a null placeholder row is shown until the unfiltered
                // page 1 arrives.
                if (!categorys.isEmpty()) {
                    categorys.clear();
                    categoryAdapter.notifyDataSetChanged();
                }

                categorys.add(null);
                final Handler handler = new Handler();
                // The reload starts after 100 ms and captures the now-empty filter for the
                // stale-result check.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<Category>>() {
                            @Override
                            protected List<Category> doInBackground(Integer... params) {
                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("pageNum", 1);
                                map1.put("rowsPerPage", maxRow);
                                map1.put("filterData", searchFilter);
                                return LoadMore("cf_category_page",map1);
                            }

                            @Override
                            protected void onPreExecute() {
                                currentPage = 1; // restart from the first page
                            }

                            @Override
                            protected void onPostExecute(List<Category> result) {
                                // If a search was submitted after this collapse, its filter
                                // differs and this unfiltered result is discarded.
                                if (!searchFilter.equals(filterData)) return;
                                // Clearing here removes the null placeholder along with any rows
                                // added in the meantime.
                                if (!categorys.isEmpty()) {
                                    categorys.clear();
                                    categoryAdapter.notifyDataSetChanged();
                                }
                                // A failed fetch leaves the list empty instead of restoring the
                                // previous rows.
                                if (result==null) {
                                    result = new ArrayList<Category>();
                                }
                                categorys.addAll(result);
                                categoryAdapter.notifyDataSetChanged();
                                categoryAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);


                return true;
            }
        });

        // Links the SearchView to this activity's searchable configuration from the system
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        // Only submit triggers a search; onQueryTextChange returns false, so typing alone never
        // queries.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String sTxt) {
                // quotes are doubled so the search text stays inside the SQL literals
                String safeTxt = sTxt.replace("'", "''");
                // The same text is matched as a substring against seven columns, so "cola" matches
                // any category whose code, name, type code, type name, MRG, MUP or description
                // contains it.
                filterData = "WHERE CategoryCode LIKE '%"+safeTxt+"%' OR " +
                        "CategoryName LIKE '%"+safeTxt+"%' OR " +
                        "CategoryTypeCode LIKE '%"+safeTxt+"%' OR " +
                        "CategoryTypeName LIKE '%"+safeTxt+"%'  " +
                        "OR MRG LIKE '%"+safeTxt+"%' " +
                        "OR MUP LIKE '%"+safeTxt+"%' " +
                        "OR Description LIKE '%"+safeTxt+"%'"
                        ;
                // If no first page has loaded yet, the filter is stored but no search runs; the
                // next load-more uses it.
                if (categorys==null) {
                    return false;
                }

                if (categoryAdapter==null) {
                    return false;
                }

                categoryAdapter.allowLoadMore(true);
                if (!categorys.isEmpty()) {
                    categorys.clear();
                    categoryAdapter.notifyDataSetChanged();
                }

                // Same placeholder, page-1 reset and stale-result check as the collapse reload,
                // but the search task starts at once with no delay.
                categorys.add(null);
                final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<Category>>() {
                            @Override
                            protected List<Category> doInBackground(Integer... params) {
                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("pageNum", 1);
                                map1.put("rowsPerPage", maxRow);
                                map1.put("filterData", searchFilter);

                                Log.d("Searching",sTxt);

                                return LoadMore("cf_category_page",map1);
                            }

                            @Override
                            protected void onPreExecute() {
                                currentPage = 1; // restart from the first page
                            }

                            @Override
                            protected void onPostExecute(List<Category> result) {
                                // With two quick submits, the first result arrives with an
                                // outdated filter and is ignored, so only the latest search fills
                                // the list.
                                if (!searchFilter.equals(filterData)) return;
                                Log.d("Search finished",sTxt);
                                if (!categorys.isEmpty()) {
                                    categorys.clear();
                                    categoryAdapter.notifyDataSetChanged();
                                }
                                if (result==null) {
                                    result = new ArrayList<Category>();
                                }
                                categorys.addAll(result);
                                categoryAdapter.notifyDataSetChanged();
                                categoryAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                // Returning false leaves the SearchView's default submit handling in place after
                // the list reload has started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        return true;
    }

    /**
     * Handles up navigation, adding a category and bulk delete; every branch finishes by passing
     * the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // From the dashboard, up returns to the dashboard activity; otherwise the caller
            // receives RESULT_CANCELED, so no category is picked.
            if (_parent.equals("dashboard")) {
                Intent resultIntent = new Intent(getBaseContext(), DashboardActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(resultIntent);
            } else {
                Intent resultIntent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                setResult(RESULT_CANCELED);
            }

            finish();
            return true;
        } else if (id == R.id.add) {
            // Opens the category editor with only the type extra, without the edit-mode extras
            // used for existing rows, and closes this list.
            Intent i = new Intent(getBaseContext(), CategoryActivity.class);
            i.putExtra("type", "category");
            startActivity(i);

            finish();
            return true;
        } else if (id == R.id.delete) {

            // Deletion happens only after the user confirms with OK; NO just closes the dialog.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
            builder1.setMessage("This record will be deleted.");
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            Map<?, ?> map = categoryAdapter.mapSelected;
                            String sql1="";

                            // The selected row keys are joined into a comma list: keys "4" and "7"
                            // give "4,7," and the trailing comma is then removed to give "4,7".
                            for (Map.Entry entry : map.entrySet()) {
                                sql1 += (String) entry.getKey()+",";
                            }
                            if (sql1.endsWith(",")) {
                                sql1 = sql1.substring(0,sql1.length()-1);
                            }
                            Log.d("delete keys", sql1);

                            // With nothing selected the string stays empty and no delete request
                            // is sent.
                            if (sql1.length() > 0) {

                                HashMap<String, Object> data = new HashMap<>();
                                data.put("category_ids",  sql1.trim());

                                // Helper.deleteRecords receives the adapter as well as the key
                                // list.
                                Helper.deleteRecords(ctx, "cf_deletecategories", data, "Deleting category, Please wait...", categoryAdapter);

                            }

                            // Dismisses the dialog whether or not a delete request was sent.
                            dialog.cancel();
                        }
                    });

            builder1.setNegativeButton(
                    "NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder1.setIcon(android.R.drawable.ic_dialog_alert);
            builder1.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Setting the field to null after dismissing makes the later null checks in onPostExecute skip
     * the dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Before dismiss the dialog, first check, it is null or not
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves a view to index 0 of its parent, which puts it first in drawing order and so behind
     * its siblings.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        // A view without a parent is left untouched.
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
