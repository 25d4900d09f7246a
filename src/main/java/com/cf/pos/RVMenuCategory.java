/*
 * Loads menu categories into a horizontal grid RecyclerView and pages in further rows as the user
 * scrolls. The data comes from a SOAP web service or from the local database, as Helper.useLocalDb
 * decides. LoadMenuCategory does a full load on a worker thread, then swaps in a fresh adapter and
 * wires its click and load-more listeners. Load-more calls LoadMore for the next page and appends
 * the rows to the same list, so menucategories, currentPage, totalPage and filterData are shared
 * across these callbacks. Clicking a category clears the RVProductEx passed in and asks it to load
 * that category's products.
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

public class RVMenuCategory {

    /**
     * Backs the adapter built in onPostExecute. Each successful full load replaces it with a new
     * list, load-more appends to it, and it briefly holds a trailing null as a loading
     * placeholder.
     */
    private List<MenuCategory> menucategories = new ArrayList<>();
    /**
     * Products are loaded on a category click only while this is empty.
     */
    String _parent = "";
    private MenuCategoryAdapter menucategoryAdapter;
    RecyclerView recyclerView;
    Context ctx;
    private RVProductEx _rvproduct;
    ProgressDialog pd = null;
    ProgressBar pb_loading_cat;
    TextView empty_view_cat;
    /**
     * Raw string from the last SOAP call, written from worker threads.
     */
    String resp;
    Menu mnu;
    /**
     * Paging state: 15 rows per page, a 1-based current page, and the page count taken from the
     * last reply; load-more stops once currentPage reaches totalPage.
     */
    int maxRow = 15, currentPage = 1, totalPage = 0;
    /**
     * Filter of the last full load, reused by every load-more request and compared afterwards to
     * drop pages fetched under an older filter.
     */
    String filterData = "";

    /**
     * The context must be an Activity whose layout holds pb_loading_cat and empty_view_cat,
     * because both are looked up through it; construction starts the first load at once.
     */
    public RVMenuCategory(Context context, RecyclerView recyclerView, RVProductEx rvProduct) {
        this.recyclerView = recyclerView;
        this.ctx = context;
        _rvproduct = rvProduct;

        // With horizontal orientation the span count sets the number of rows, and items flow
        // sideways in columns.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, Helper.spanCount, RecyclerView.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setClickable(true);

        pb_loading_cat = (ProgressBar) ((Activity) ctx).findViewById(R.id.pb_loading_cat);
        empty_view_cat = (TextView) ((Activity) ctx).findViewById(R.id.empty_view_cat);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("pageNum", currentPage);
        map.put("rowsPerPage", maxRow);
        map.put("filterData", filterData);

        // An empty adapter is attached so the list has one before data arrives; onPostExecute
        // replaces it with the real one.
        this.recyclerView.setAdapter(
                new MenuCategoryAdapter(
                        this.recyclerView,
                        new ArrayList<>(),
                        (Activity) ctx));

        // The first load asks for the top categories. A successful top reply sets totalPage to 1,
        // so with currentPage 1, load-more stops at once until a later full load uses the paged
        // method.
        LoadMenuCategory("cf_menucategory_top", map);
    }

    /**
     * Fetches one page synchronously and returns it as a new list, never null; it makes the
     * network call, so it must stay off the main thread. Only a reply whose first element has
     * method cf_menucategory_page and success 1 yields rows; anything else, or any exception,
     * returns what was collected so far, often nothing. It also updates the shared totalPage and
     * resp fields.
     */
    private final List<MenuCategory> LoadMore(String method, HashMap map) {
        List<MenuCategory> menucategories = new ArrayList<>();
        try {
            JSONArray getmenucategorys = new JSONArray();
            if (!Helper.useLocalDb) {
                // The SOAP action is the fixed namespace followed by the method name, matching the
                // operation named in the request object.
                String SOAP_ACTION = "http://tempuri.org/" + method;
                SoapObject request = new SoapObject("http://tempuri.org/", method);
                for (Object o : map.entrySet()) {
                    Map.Entry pair = (Map.Entry) o;
                    // Every parameter is sent as text, so page number 2 goes as "2".
                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes ksoap2 encode the request in the style .NET web services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();

                resp = String.valueOf(sa.toString());
                // The service returns one JSON object as text. Wrapping it in brackets gives a
                // one-element array, so both branches read the reply through getJSONObject(0).
                getmenucategorys = new JSONArray("[" + resp + "]");
            } else {
                // Query the local database instead of the web service
                String query = "SELECT * FROM (\n" +
                        "SELECT TblMenuCategory.MenuCategory, TblMenuCategory.MainMenuID, TblMainMenu.MainMenuName\n" +
                        "FROM TblMenuCategory INNER JOIN TblMainMenu ON TblMenuCategory.MainMenuID = TblMainMenu.MainMenuID\n" +
                        "GROUP BY TblMenuCategory.MenuCategory, TblMenuCategory.MainMenuID, TblMainMenu.MainMenuName\n" +
                        ") AS T";

                // Helper.queryPage gets the grouped category query plus page number, page size and
                // filter text, and its result passes the same method and success checks as a
                // remote reply.
                getmenucategorys = Helper.queryPage(method, query, map.get("pageNum").toString(), map.get("rowsPerPage").toString(), map.get("filterData").toString());
            }

            if (getmenucategorys.length() == 0)
                return menucategories;

            String res = "";
            if (getmenucategorys.getJSONObject(0).getString("method").equals("cf_menucategory_page") &&
                    getmenucategorys.getJSONObject(0).getString("success").equals("1")) {
                // Remote rows sit as JSON text in the jsondata field of the reply object; in local
                // mode the rows are the array itself.
                res = (!Helper.useLocalDb ? getmenucategorys.getJSONObject(0).getString("jsondata") : getmenucategorys.toString());
                try {
                    JSONArray menucategoryJson = new JSONArray(res);
                    for (int i = 0; i < menucategoryJson.length(); i++) {
                        String MenuCategoryID = menucategoryJson.getJSONObject(i).getString("MainMenuID");
                        String MenuCategoryName = menucategoryJson.getJSONObject(i).getString("MenuCategory");
                        String MenuCategoryDescription = menucategoryJson.getJSONObject(i).getString("MainMenuName");
                        // Every row carries the page count, and the last row's value wins, plus
                        // one; for example pagingCountPage 2 gives totalPage 3, so pages 2 and 3
                        // can still be fetched.
                        totalPage = Helper.toInt(menucategoryJson.getJSONObject(i).getString("pagingCountPage")) + 1;
                        MenuCategory mc = new MenuCategory(MenuCategoryName, MenuCategoryID, MenuCategoryDescription);
                        menucategories.add(mc);
                    }
                } catch (JSONException e) {
                    Log.e("JSON menucategory: ", Log.getStackTraceString(e));
                }
            }
        } catch (Exception ex) {
            Log.e("JSON Error", Log.getStackTraceString(ex));
        }
        return menucategories;
    }

    /**
     * Starts a fresh load: it resets paging, runs the request on a worker thread and rebuilds the
     * adapter on the main thread. params must hold pageNum, rowsPerPage and filterData for the
     * local path, and filterData whenever it is not empty.
     */
    public final void LoadMenuCategory(final String method, final HashMap params) {
        if (params != null && params.size() > 0) {
            // The filter is kept so later load-more requests use the same condition; an empty or
            // null map leaves the previous filter in place.
            filterData = params.get("filterData").toString();
        }
        currentPage = 1;

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread; the task starts after 100 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs on the thread pool executor rather than the default serial one, so it does
                // not wait behind other AsyncTasks.
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... integers) {
                        try {
                            JSONArray getmenucategorys = new JSONArray();
                            if (!Helper.useLocalDb) {
                                String SOAP_ACTION = "http://tempuri.org/" + method;
                                SoapObject request = new SoapObject("http://tempuri.org/", method);
                                for (Object o : params.entrySet()) {
                                    Map.Entry pair = (Map.Entry) o;
                                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);
                                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();

                                resp = String.valueOf(sa.toString());
                                getmenucategorys = new JSONArray("[" + resp + "]");
                            } else {
                                // Query the local database instead of the web service
                                String query = "SELECT * FROM (\n" +
                                        "SELECT TblMenuCategory.MenuCategory, TblMenuCategory.MainMenuID, TblMainMenu.MainMenuName\n" +
                                        "FROM TblMenuCategory INNER JOIN TblMainMenu ON TblMenuCategory.MainMenuID = TblMainMenu.MainMenuID\n" +
                                        "GROUP BY TblMenuCategory.MenuCategory, TblMenuCategory.MainMenuID, TblMainMenu.MainMenuName\n" +
                                        ") AS T";

                                getmenucategorys = Helper.queryPage(method, query, params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
                            }

                            // An empty reply returns early; onPostExecute still runs and redraws
                            // whatever menucategories held before.
                            if (getmenucategorys.length() == 0)
                                return null;

                            String res = "";
                            if (getmenucategorys.getJSONObject(0).getString("method").equals("cf_menucategory_page") &&
                                    getmenucategorys.getJSONObject(0).getString("success").equals("1")) {
                                res = (!Helper.useLocalDb ? getmenucategorys.getJSONObject(0).getString("jsondata") : getmenucategorys.toString());
                                try {
                                    JSONArray menucategoryJson = new JSONArray(res);
                                    // A new list is assigned instead of clearing the old one, so
                                    // the adapter still showing the old list is not changed from
                                    // this worker thread.
                                    menucategories = new ArrayList<>();
                                    for (int i = 0; i < menucategoryJson.length(); i++) {
                                        String MenuCategoryName = menucategoryJson.getJSONObject(i).getString("MenuCategory");
                                        String MenuCategoryID = menucategoryJson.getJSONObject(i).getString("MainMenuID");
                                        String MenuCategoryDescription = menucategoryJson.getJSONObject(i).getString("MainMenuName");
                                        totalPage = Helper.toInt(menucategoryJson.getJSONObject(i).getString("pagingCountPage")) + 1;
                                        MenuCategory mc = new MenuCategory(MenuCategoryName, MenuCategoryID, MenuCategoryDescription);
                                        menucategories.add(mc);
                                    }
                                } catch (JSONException e) {
                                    Log.d("JSON menucategory: ", "Error in menucategory parser.");
                                }
                            } else if (getmenucategorys.getJSONObject(0).getString("method").equals("cf_menucategory_top") &&
                                    getmenucategorys.getJSONObject(0).getString("success").equals("1")) {
                                res = (!Helper.useLocalDb ? getmenucategorys.getJSONObject(0).getString("jsondata") : getmenucategorys.toString());
                                try {
                                    JSONArray menucategoryJson = new JSONArray(res);
                                    menucategories = new ArrayList<>();
                                    for (int i = 0; i < menucategoryJson.length(); i++) {
                                        String MenuCategoryName = menucategoryJson.getJSONObject(i).getString("MenuCategory");
                                        String MenuCategoryID = menucategoryJson.getJSONObject(i).getString("MainMenuID");
                                        String MenuCategoryDescription = menucategoryJson.getJSONObject(i).getString("MainMenuName");
                                        totalPage = 1;
                                        MenuCategory mc = new MenuCategory(MenuCategoryName, MenuCategoryID, MenuCategoryDescription);
                                        menucategories.add(mc);
                                    }
                                } catch (JSONException e) {
                                    Log.d("JSON menucategory: ", "Error in menucategory parser.");
                                }
                            } else {
                                // An unknown method or a failed reply leaves menucategories as it
                                // was.
                                Log.d("menucategory : ", "menucategory not found.");
                            }
                        } catch (Exception e) {
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (pd != null)
                            pd.dismiss();

                        // A new adapter is built on each full load and gets its listeners below
                        // before it is attached.
                        menucategoryAdapter = new MenuCategoryAdapter(recyclerView, menucategories, (Activity) ctx, true);
                        // An empty result hides both the spinner and the list and shows the
                        // empty-state text instead.
                        if (menucategories.size() == 0) {
                            pb_loading_cat.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            empty_view_cat.setVisibility(View.VISIBLE);
                            empty_view_cat.setText("No data available");
                        } else {
                            pb_loading_cat.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            empty_view_cat.setVisibility(View.GONE);
                        }
                        menucategoryAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String message, int position, Map<String, String> payload) {
                                switch (message) {
                                    case "click":
                                        // The category name and main menu id read here together
                                        // select the products, and only a position above -1 is
                                        // used.
                                        if (position > -1) {
                                            String _category = menucategories.get(position).getMenuCategory();
                                            String _categoryid = menucategories.get(position).getMainMenuID();
                                            if (_parent.equals("")) {
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put("pageNum", 1);
                                                map.put("rowsPerPage", maxRow);
                                                // Quotes are doubled so the values stay inside the SQL string literals
                                                map.put("filterData", " WHERE MenuCategory ='" + _category.replace("'", "''") + "' and MainMenuID='" + _categoryid.replace("'", "''") + "'");

                                                // The product list is cleared first so the new
                                                // category's rows do not mix with the old ones; the
                                                // map above asks for page 1, 15 rows, limited to the
                                                // clicked name and main menu id.
                                                _rvproduct.clearAll();
                                                _rvproduct.LoadProductItem("cf_productres_short_page", map);
                                            }
                                            Log.d("MenuCategory Click", "onMenuCategoryClick position: " + menucategories.get(position).toString());
                                        }
                                        break;
                                    // Selection changes are only logged.
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                }
                            }
                        });

                        recyclerView.setAdapter(menucategoryAdapter);

                        // Each call fetches page currentPage + 1 with the stored filter. For
                        // example, with totalPage 3 and currentPage 1, calls fetch page 2, then
                        // page 3, and the third call stops because 3 >= 3.
                        menucategoryAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                final boolean loadedSatatus = menucategoryAdapter.getLoadedSatatus();
                                // While the adapter's getLoadedSatatus returns true the call is
                                // ignored; setLoaded below is called once a page has been added.
                                if (loadedSatatus)
                                    return;

                                Log.d("Load more", "" + currentPage);
                                if (menucategories.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                } else if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // A null entry is appended as the loading placeholder. The insert
                                // notice is posted because RecyclerView rejects adapter changes
                                // made while it is scrolling or computing a layout.
                                menucategories.add(null);
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        menucategoryAdapter.notifyItemInserted(menucategories.size() - 1);
                                    }
                                });

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //remove loading item
                                        if (menucategories.size() > 0) {
                                            menucategories.remove(menucategories.size() - 1);
                                            // After removal the size equals the placeholder's
                                            // former index, so that is the position reported as
                                            // removed.
                                            menucategoryAdapter.notifyItemRemoved(menucategories.size());
                                        }

                                        // The filter is captured now so the result can be checked
                                        // against filterData once the request returns.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<MenuCategory>>() {
                                            @Override
                                            protected void onPreExecute() {
                                                // Incremented on the main thread before the worker
                                                // starts, so the request below asks for the next
                                                // page.
                                                currentPage++;
                                            }

                                            @Override
                                            protected List<MenuCategory> doInBackground(Integer... params) {
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put("pageNum", currentPage);
                                                map.put("rowsPerPage", maxRow);
                                                map.put("filterData", searchFilter);

                                                Log.d("currentPage", String.valueOf(currentPage));

                                                return LoadMore("cf_menucategory_page", map);
                                            }

                                            @Override
                                            protected void onPostExecute(List<MenuCategory> result) {
                                                // A full load with a different filter started
                                                // meanwhile, so this page belongs to the old results
                                                // and is dropped.
                                                if (!searchFilter.equals(filterData)) return;
                                                if (result.isEmpty()) {
                                                    // An empty page rolls the counter back, so the same
                                                    // page is requested again on the next load-more.
                                                    currentPage--;
                                                }
                                                menucategories.addAll(result);

                                                menucategoryAdapter.notifyDataSetChanged();
                                                // Marks loading finished so the adapter's load-more
                                                // check passes again.
                                                menucategoryAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, 300);
                            }
                        });

                        if (pd != null)
                            pd.dismiss();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Shows the spinner and empties the current list in place. It needs menucategoryAdapter, which
     * is only assigned once a full load has finished.
     */
    public void clearAll(){
        recyclerView.setVisibility(View.GONE);
        pb_loading_cat.setVisibility(View.VISIBLE);
        menucategories.clear();
        menucategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Moving a child to index 0 puts it first in its parent's drawing order, so it is drawn under
     * its siblings; a view with no parent is left alone.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
