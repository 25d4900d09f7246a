/*
 * Loads product categories, either from a SOAP web service or from a local database chosen by
 * Helper.useLocalDb, and shows them in a horizontal two-row grid. The constructor sets up the grid
 * and requests the "cf_category_top" list. LoadCategory fetches in the background after a short
 * delay, replaces the shared categorys list, then builds a fresh CategoryAdapter and attaches
 * click and load-more listeners. Clicking a category asks the RVProductEx to reload products for
 * that CategoryID. Scrolling to the end calls LoadMore with "cf_category_page" and appends the
 * next page, using the shared currentPage, totalPage and filterData fields.
 */
package com.cf.pos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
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
 * The UI thread and AsyncTask worker threads read and write the same fields without
 * synchronization, so the timing of the load steps matters.
 */
public class RVCategory {
    RecyclerView recyclerView;
    Context ctx;
    /**
     * Background loads replace this list rather than clear it, and each new adapter is bound to
     * whichever instance is current; load-more appends to it and briefly holds a null placeholder
     * at the end.
     */
    List<Category> categorys = new ArrayList<>();
    CategoryAdapter categoryAdapter;
    Menu mnu;
    /**
     * Holds the raw SOAP response string from the most recent web-service call, whether it came
     * from the initial load or from a load-more page.
     */
    String resp;
    RVProductEx _rvproduct;
    /**
     * Category clicks reload the product list only while this is the empty string.
     */
    String _parent = "";
    ProgressBar pb_loading_cat;
    TextView empty_view_cat;
    /**
     * Dismissed after a load finishes, but only when it is non-null.
     */
    ProgressDialog pd = null;
    /**
     * Sent as rowsPerPage in every category request and in the product request made on a category
     * click.
     */
    int maxRow = 15;
    /**
     * One-based page index: reset to 1 by LoadCategory, raised by load-more before each fetch, and
     * lowered again when a fetch returns nothing.
     */
    int currentPage = 1;
    /**
     * Upper bound for load-more: a paged result sets it to the last row's pagingCountPage plus
     * one, and the top list sets it to 1.
     */
    int totalPage = 0;
    /**
     * Filter text sent with each request; load-more keeps a copy of it to recognise results made
     * stale by a newer LoadCategory call.
     */
    String filterData = "";

    /**
     * The context must be an Activity whose layout holds pb_loading_cat and empty_view_cat,
     * because both views are looked up through an Activity cast.
     */
    public RVCategory(Context ctx, RecyclerView recyclerView, RVProductEx prodEX) {
        this.recyclerView = recyclerView;
        this.ctx = ctx;
        this._rvproduct = prodEX;
        // A span count of 2 with HORIZONTAL orientation gives two rows that scroll sideways.
        recyclerView.setLayoutManager(new GridLayoutManager(this.ctx, 2, GridLayoutManager.HORIZONTAL, false));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setClickable(true);
        pb_loading_cat = (ProgressBar) ((Activity) this.ctx).findViewById(R.id.pb_loading_cat);
        empty_view_cat = (TextView) ((Activity) this.ctx).findViewById(R.id.empty_view_cat);
        HashMap<String, Object> params = new HashMap<>();

        // The first request asks for page 1 of 15 rows with an empty filter.
        params.put("pageNum", currentPage);
        params.put("rowsPerPage", maxRow);
        params.put("filterData", filterData);
        LoadCategory("cf_category_top", params);
    }

    /**
     * Runs synchronously and is only called from a load-more background task. It returns null when
     * the response array is empty, and otherwise a list that may be empty: when the method is not
     * "cf_category_page", when success is not "1", or when an exception occurs before parsing. As
     * a side effect it updates totalPage.
     */
    final List<Category> LoadMore(final String method, final HashMap parameter) {
        JSONArray jArray = new JSONArray();
        List<Category> fag = new ArrayList<Category>();
        try {
            if (!Helper.useLocalDb) {
                // The SOAP action is the tempuri.org namespace followed by the method name, which
                // is also the request element name.
                String SOAP_ACTION = "http://tempuri.org/" + method;
                SoapObject request = new SoapObject("http://tempuri.org/", method);

                // Each parameter is sent as a string property; a null key or value throws, and the
                // outer catch turns that into an empty result.
                for (Object entry : parameter.entrySet()) {
                    request.addProperty(
                            ((Map.Entry) entry).getKey().toString(),
                            ((Map.Entry) entry).getValue().toString()
                    );
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Sets ksoap2's .NET compatibility flag on the envelope before sending.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE httpTansport = new HttpTransportSE(Helper.getServiceUrl());
                httpTansport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = null;
                response = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(response.toString());
                // The response is wrapped in brackets so that a single JSON object parses as a
                // one-element array, and index 0 then carries the method, success and jsondata
                // fields.
                jArray = new JSONArray("[" + resp + "]");
            } else {
                // The local path hands the category join, wrapped as derived table T and ordered
                // by name, to Helper.queryPage together with the page number, row count and filter
                // taken from the parameter map.
                jArray = Helper.queryPage(method,
                        "SELECT * FROM ("
                                + "SELECT TblCategory.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblCategory.Description [Description], TblCategory.TaxCode, TblCategory.MRG, TblCategory.MUP, TblCategory.Inactive, \n" +
                                "TblCategory.CategoryTypeID, TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName FROM TblCategory LEFT OUTER JOIN\n" +
                                "TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID\n" +
                                "Order By TblCategory.CategoryName)"
                                + " AS T",
                        parameter.get("pageNum").toString(),
                        parameter.get("rowsPerPage").toString(),
                        parameter.get("filterData").toString());
            }
            // Null here differs from the empty list returned below, but the load-more caller
            // treats both the same way and rolls the page back.
            if (jArray.length() == 0) return null; // check if no data
            String methodname = jArray.getJSONObject(0).getString("method");
            String success = jArray.getJSONObject(0).getString("success");
            // Only a successful "cf_category_page" reply is parsed; any other method name or
            // success value falls through and returns the empty list.
            if (methodname.equals("cf_category_page") && success.equals("1")) {
                String jsondata = "";
                if (!Helper.useLocalDb) {
                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                } else {
                    // With the local database the whole returned array is the data, each element
                    // being one row.
                    jsondata = jArray.toString();
                }
                try {
                    JSONArray jArrayJsonData1 = new JSONArray(jsondata);
                    for (int i = 0; i < jArrayJsonData1.length(); i++) {
                        String CategoryID = jArrayJsonData1.getJSONObject(i).getString("CategoryID");
                        String CategoryCode = jArrayJsonData1.getJSONObject(i).getString("CategoryCode");
                        String CategoryName = jArrayJsonData1.getJSONObject(i).getString("CategoryName");
                        String Description = jArrayJsonData1.getJSONObject(i).getString("Description");
                        String MRG = jArrayJsonData1.getJSONObject(i).getString("MRG");
                        String MUP = jArrayJsonData1.getJSONObject(i).getString("MUP");
                        String CategoryTypeID = jArrayJsonData1.getJSONObject(i).getString("CategoryTypeID");
                        String CategoryTypeCode = jArrayJsonData1.getJSONObject(i).getString("CategoryTypeCode");
                        String CategoryTypeName = jArrayJsonData1.getJSONObject(i).getString("CategoryTypeName");
                        // Overwritten on every row, so the last row decides the value; for
                        // example, pagingCountPage "3" gives totalPage 4.
                        totalPage = Helper.toInt(jArrayJsonData1.getJSONObject(i).getString("pagingCountPage")) + 1;
                        fag.add(new Category(CategoryID, CategoryCode, CategoryName, Description, MRG, MUP, CategoryTypeID, CategoryTypeCode, CategoryTypeName));
                    }
                } catch (JSONException e) {
                    // A malformed row stops parsing, but the rows already added to fag are still
                    // returned.
                    Log.e("JSON category: ", "Error in category parser.", e);
                }
            }
        } catch (Exception e) {
            // Network, SOAP, cast and JSON errors outside the inner parser are only logged, and
            // whatever was gathered is returned.
            String errStacktrace = Log.getStackTraceString(e);
            Log.e("JSON Error", errStacktrace);
        }
        return fag;
    }

    /**
     * Reloads the grid from page 1. A non-empty map must contain a "filterData" entry, or the
     * toString call throws on the calling thread. The map is read again later on the worker
     * thread.
     */
    public final void LoadCategory(final String method, final HashMap map) {
        if (map != null && map.size() > 0) {
            filterData = map.get("filterData").toString();
        }
        // Resetting the page here makes a later load-more continue from the new first page and not
        // from an older result set.
        currentPage = 1;
        List<Category> catlist = new ArrayList<>();

        // The Handler binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread; the fetch starts 100 ms later on the thread-pool executor.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    ;

                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                            JSONArray jArray = new JSONArray();
                            // Uses the same request building as LoadMore, but the parsed rows
                            // replace categorys instead of being returned.
                            if (!Helper.useLocalDb) {
                                String SOAP_ACTION = "http://tempuri.org/" + method;
                                SoapObject request = new SoapObject("http://tempuri.org/", method);

                                for (Object entry : map.entrySet()) {
                                    request.addProperty(
                                            ((Map.Entry) entry).getKey().toString(),
                                            ((Map.Entry) entry).getValue().toString()
                                    );
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE httpTansport = new HttpTransportSE(Helper.getServiceUrl());
                                httpTansport.call(SOAP_ACTION, envelope);
                                SoapPrimitive response = null;
                                response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                jArray = new JSONArray("[" + resp + "]");
                            } else {
                                jArray = Helper.queryPage(method,
                                        "SELECT * FROM ("
                                                + "SELECT TblCategory.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblCategory.Description [Description], TblCategory.TaxCode, TblCategory.MRG, TblCategory.MUP, TblCategory.Inactive, \n" +
                                                "TblCategory.CategoryTypeID, TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName FROM TblCategory LEFT OUTER JOIN\n" +
                                                "TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID\n" +
                                                "Order By TblCategory.CategoryName)"
                                                + " AS T",
                                        map.get("pageNum").toString(),
                                        map.get("rowsPerPage").toString(),
                                        map.get("filterData").toString());
                            }

                            // Returning early leaves categorys unchanged, and onPostExecute still
                            // rebuilds the adapter over the previous list.
                            if (jArray.length() == 0) return null; // check if no data

                            String methodname = jArray.getJSONObject(0).getString("method");
                            String success = jArray.getJSONObject(0).getString("success");

                            // A paged reply replaces the list and sets totalPage from the rows,
                            // which lets load-more fetch further pages.
                            if (methodname.equals("cf_category_page") && success.equals("1")) {
                                String jsondata = "";
                                if (!Helper.useLocalDb) {
                                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                                } else {
                                    jsondata = jArray.toString();
                                }

                                try {
                                    JSONArray jArrayJsonData = new JSONArray(jsondata);
                                    // The new list is assigned before parsing, so a parse error
                                    // leaves a partial list in place.
                                    categorys = new ArrayList<>();
                                    for (int i = 0; i < jArrayJsonData.length(); i++) {
                                        String CategoryID = jArrayJsonData.getJSONObject(i).getString("CategoryID");
                                        String CategoryCode = jArrayJsonData.getJSONObject(i).getString("CategoryCode");
                                        String CategoryName = jArrayJsonData.getJSONObject(i).getString("CategoryName");
                                        String Description = jArrayJsonData.getJSONObject(i).getString("Description");
                                        String MRG = jArrayJsonData.getJSONObject(i).getString("MRG");
                                        String MUP = jArrayJsonData.getJSONObject(i).getString("MUP");
                                        String CategoryTypeID = jArrayJsonData.getJSONObject(i).getString("CategoryTypeID");
                                        String CategoryTypeCode = jArrayJsonData.getJSONObject(i).getString("CategoryTypeCode");
                                        String CategoryTypeName = jArrayJsonData.getJSONObject(i).getString("CategoryTypeName");
                                        totalPage = Helper.toInt(jArrayJsonData.getJSONObject(i).getString("pagingCountPage")) + 1;

                                        categorys.add(new Category(CategoryID, CategoryCode, CategoryName, Description, MRG, MUP, CategoryTypeID, CategoryTypeCode, CategoryTypeName));
                                    }
                                } catch (JSONException e) {

                                    Log.d("JSON category: ", "Error in category parser.");
                                }


                            } else if (methodname.equals("cf_category_top") && success.equals("1")) {
                                // The top-level reply is handled like a page, except that
                                // totalPage is fixed at 1 below, so load-more stops at once
                                // because currentPage 1 is already at or past totalPage.
                                String jsondata = "";
                                if (!Helper.useLocalDb) {
                                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                                } else {
                                    jsondata = jArray.toString();
                                }

                                try {
                                    JSONArray jArrayJsonData1 = new JSONArray(jsondata);
                                    categorys = new ArrayList<>();
                                    for (int i = 0; i < jArrayJsonData1.length(); i++) {
                                        String CategoryID = jArrayJsonData1.getJSONObject(i).getString("CategoryID");
                                        String CategoryCode = jArrayJsonData1.getJSONObject(i).getString("CategoryCode");
                                        String CategoryName = jArrayJsonData1.getJSONObject(i).getString("CategoryName");
                                        String Description = jArrayJsonData1.getJSONObject(i).getString("Description");
                                        String MRG = jArrayJsonData1.getJSONObject(i).getString("MRG");
                                        String MUP = jArrayJsonData1.getJSONObject(i).getString("MUP");
                                        String CategoryTypeID = jArrayJsonData1.getJSONObject(i).getString("CategoryTypeID");
                                        String CategoryTypeCode = jArrayJsonData1.getJSONObject(i).getString("CategoryTypeCode");
                                        String CategoryTypeName = jArrayJsonData1.getJSONObject(i).getString("CategoryTypeName");
                                        totalPage = 1;
                                        categorys.add(new Category(CategoryID, CategoryCode, CategoryName, Description, MRG, MUP, CategoryTypeID, CategoryTypeCode, CategoryTypeName));
                                    }
                                } catch (JSONException e) {

                                    Log.d("JSON category: ", "Error in category parser.");
                                }


                            } else {
                                // Any other method name, or a success value other than "1", leaves
                                // categorys as it was.
                                Log.d("category : ", "category not found.");
                            }

                        } catch (Exception e) {
                            // Failures are logged and swallowed, so onPostExecute still runs and
                            // shows whatever categorys holds.
                            String errStacktrace = Log.getStackTraceString(e);
                            Log.e("JSON Error", errStacktrace);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        // Runs on the UI thread after the worker finishes, so view changes are
                        // allowed from here on.
                        if (null != pd) {
                            pd.dismiss();
                        }
                        // Each load creates a new adapter bound to the current list instance, so
                        // listeners attached to an earlier adapter stop receiving events.
                        categoryAdapter = new CategoryAdapter(recyclerView, categorys, (Activity) ctx, true);

                        // Both branches hide the progress bar; an empty list swaps the grid for
                        // the "No data available" text.
                        if (categorys.size() == 0) {
                            pb_loading_cat.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            empty_view_cat.setText("No data available");
                            empty_view_cat.setVisibility(View.VISIBLE);
                        } else {
                            pb_loading_cat.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            empty_view_cat.setVisibility(View.GONE);
                        }

                        // Only "click" events do work; "selected" and "deselected" are just
                        // logged.
                        categoryAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String event, int position, Map<String, String> extras) {
                                switch (event) {
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                    case "click":
                                        // The position is checked to be non-negative before it
                                        // indexes into categorys.
                                        if (position > -1) {
                                            final String CategoryID = categorys.get(position).getCategoryID();
                                            final String CategoryCode = categorys.get(position).getCategoryCode();

                                            // For example, CategoryID "7" produces the filter "
                                            // WHERE CategoryID =7", and the product list is
                                            // cleared and then asked for page 1 of 15 rows.
                                            if (_parent.equals("")) {
                                                HashMap<String, Object> params = new HashMap<>();
                                                params.put("pageNum", 1);
                                                params.put("rowsPerPage", maxRow);
                                                params.put("filterData", " WHERE CategoryID" + " =" + CategoryID);
                                                _rvproduct.clearAll();
                                                _rvproduct.LoadProductItem("cf_product_short_page", params);
                                            }

                                            Log.d("Category Click",
                                                    "onCategoryClick position: " + categorys.get(position).toString());
                                        }
                                        break;
                                }
                            }
                        });

                        // The adapter is attached only after its click listener is set, so the
                        // first click is already handled.
                        recyclerView.setAdapter(categoryAdapter);

                        // lazy event
                        categoryAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Skips the call while the adapter's getLoadedSatatus returns
                                // true; setLoaded is called once each page has been appended.
                                if (categoryAdapter.getLoadedSatatus()) return;

                                Log.d("Load more", currentPage + "");

                                // An empty list means there is nothing to page through.
                                if (categorys.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // With totalPage 4, load-more fetches pages 2, 3 and 4 and then
                                // stops here.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // null placeholder at the end while the next page loads
                                categorys.add(null);
                                // The insert notification is posted to the RecyclerView so it does
                                // not run inside the scroll callback that triggered load-more.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        categoryAdapter.notifyItemInserted(categorys.size() - 1);
                                    }
                                });
                                // After 300 ms the placeholder is removed and the next page is
                                // fetched.
                                Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {

                                        // Drops the trailing placeholder: with 15 rows plus the
                                        // null, index 15 is removed, size returns to 15, and
                                        // notifyItemRemoved(15) names the slot that was removed.
                                        if (categorys.size() > 0) {
                                            categorys.remove(categorys.size() - 1);
                                            categoryAdapter.notifyItemRemoved(categorys.size());
                                        }

                                        // Snapshot of the filter, compared with the live field
                                        // when the result arrives.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<Category>>() {
                                            // The page number is raised on the UI thread before
                                            // doInBackground reads it, so the first load-more
                                            // requests page 2.
                                            @Override
                                            protected void onPreExecute() {
                                                // currentPage should start with 1.
                                                currentPage++;
                                            }

                                            ;

                                            @Override
                                            protected List<Category> doInBackground(Integer... params) {
                                                // Builds a fresh parameter map from the raised page
                                                // number, the row count and the filter snapshot.
                                                final HashMap<String, Object> map = new HashMap<>();
                                                map.put("pageNum", currentPage);
                                                map.put("rowsPerPage", maxRow);
                                                map.put("filterData", searchFilter);

                                                Log.d("currentPage", String.valueOf(currentPage));
                                                // Runs synchronously on the worker thread and
                                                // returns null, an empty list, or the parsed rows.
                                                return LoadMore("cf_category_page", map);
                                            }

                                            @Override
                                            protected void onPostExecute(List<Category> result) {
                                                // A result fetched under an older filter is dropped
                                                // so that it is not mixed into a newer list.
                                                if (!searchFilter.equals(filterData)) return;
                                                // after request call
                                                if (result == null || result.isEmpty()) {
                                                    // Undoes the increment so the next scroll asks for
                                                    // the same page again.
                                                    currentPage--;
                                                }
                                                if (result != null) {
                                                    categorys.addAll(result);
                                                }

                                                // The whole adapter is refreshed after appending,
                                                // and then marked as loaded so later scrolls can
                                                // trigger load-more again.
                                                categoryAdapter.notifyDataSetChanged();
                                                categoryAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
                                    }
                                };
                                // Delay before the placeholder is removed and the page fetch
                                // begins.
                                handler.postDelayed(r, 300);

                            }
                        });

                        //end lazy event

                        if (null != pd) {
                            pd.dismiss();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
            }
        }, 100);// handler delay
    }

    /**
     * Hides the grid, shows the progress bar and empties the list that the adapter shows. It needs
     * categoryAdapter to exist, which is only true after a load has reached onPostExecute;
     * otherwise the notify call throws.
     */
    public void clearAll() {
        recyclerView.setVisibility(View.GONE);
        pb_loading_cat.setVisibility(View.VISIBLE);
        categorys.clear();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the child and re-adds it at index 0, which puts it first in the parent's child order
     * and so draws it beneath its siblings. A view with no parent is left untouched.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
