/*
 * Loads main menus a page at a time into a horizontal RecyclerView. Rows come either from a SOAP
 * call to Helper.getServiceUrl() or from Helper.queryPage over a local SQL query, chosen by
 * Helper.useLocalDb. The constructor requests page 1 at once; rows are parsed into MainMenu
 * objects on a pool thread and bound to a new MainMenuAdapter on the UI thread. Clicking a row
 * reloads the linked category and product lists filtered by that menu's ID. Scrolling to the end
 * fetches currentPage + 1 through LoadMore and appends the rows, while mainmenus, currentPage,
 * totalPage and filterData carry state between these callbacks.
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

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class RVMainMenu {
    RecyclerView recyclerView;
    Context ctx;
    MainMenuAdapter mainmenuAdapter;
    /**
     * Rows bound to the adapter. The first load replaces this list and load-more appends to it; it
     * briefly holds a null placeholder row during load-more.
     */
    List<MainMenu> mainmenus = new ArrayList<MainMenu>();
    /**
     * Rows from the most recent LoadMore call, appended to mainmenus in the load-more
     * onPostExecute.
     */
    List<MainMenu> mainmenusMore = new ArrayList<MainMenu>();
    RVMenuCategory _rvcat;
    RVProductEx _rvproduct;
    /**
     * The click handler reloads categories and products only while this still equals its initial
     * value.
     */
    String _parent = "";
    ProgressDialog pd = null;
    /**
     * Page size sent as rowsPerPage with every request from this class, including the category and
     * product reloads.
     */
    int maxRow = 15;
    /**
     * 1-based number of the last page appended; it advances only when a load-more returns rows.
     */
    int currentPage = 1;
    /**
     * Set to pagingCountPage + 1 from each parsed row; load-more stops once currentPage reaches
     * it.
     */
    int totalPage = 0;
    /**
     * Filter text reused by load-more so later pages keep the same filter; LoadMainMenu overwrites
     * it from its params.
     */
    String filterData = "";
    Menu mnu;

    /**
     * Raw SOAP response text, written on background threads by both loaders.
     */
    String resp;

    public RVMainMenu(Context _ctx, RecyclerView __rv, RVMenuCategory rvCat, RVProductEx rvProdEx) {
        recyclerView = __rv;
        ctx = _ctx;
        _rvcat = rvCat;
        _rvproduct = rvProdEx;

        // The horizontal LinearLayoutManager makes the menus scroll sideways; it must be set
        // before an adapter can lay out rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(_ctx, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);
        // The keys pageNum, rowsPerPage and filterData are the ones both loaders read back out of
        // the map.
        HashMap<String, Object> page = new HashMap<String, Object>();
        page.put("pageNum", currentPage);
        page.put("rowsPerPage", maxRow);
        page.put("filterData", filterData);
        LoadMainMenu("cf_mainmenu_page", page);
    }

    /**
     * Posts a delayed AsyncTask that fetches and parses one page into mainmenus, then builds and
     * attaches a new adapter with click and load-more listeners. In local mode params must hold
     * all three page keys. A non-empty map must carry filterData, or toString throws here on the
     * caller's thread.
     */
    private void LoadMainMenu(final String methodName, final HashMap params) {
        if (params != null && params.size() > 0) {
            filterData = params.get("filterData").toString();
        }

        final ArrayList<String> items = new ArrayList<String>();
        final Handler handler = new Handler();
        // The Handler posts to the calling thread's Looper, so the task starts about 100 ms after
        // this call returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected Void doInBackground(Integer... integers) {
                        try {
                            JSONArray jr = new JSONArray();
                            if (!Helper.useLocalDb) {
                                String soapAction = "http://tempuri.org/";
                                String actionFull = soapAction + methodName;
                                SoapObject request = new SoapObject(soapAction, methodName);
                                // Each entry becomes a SOAP property using the string forms of key
                                // and value, so pageNum 1 is sent as "1".
                                for (Object o : params.entrySet()) {
                                    Map.Entry<Object, Object> me = (Map.Entry<Object, Object>) o;
                                    request.addProperty(me.getKey().toString(), me.getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // Selects ksoap2's .NET-style encoding for the request envelope.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());
                                ht.call(actionFull, envelope);
                                // The service result is read as a single primitive string; any
                                // other response type makes this cast throw into the outer catch.
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                // Wrapping the text in brackets turns a single JSON object into a
                                // one-element array, e.g. {"method":…} becomes [{"method":…}], so
                                // the checks below can read element 0.
                                jr = new JSONArray("[" + resp + "]");
                            } else {
                                    // The joined menu, counter and store rows sit inside derived
                                    // table T. The LEFT OUTER JOINs keep menus without a matching
                                    // counter or store, with those columns coming back null.
                                    String sql = "SELECT * FROM (\n" +
                                        "SELECT MainMenuID, MainMenuName, Replace(MenuCategories,'','') MenuCategories," +
                                        " TblMainMenu.LocationID , TblCounter.CounterCode, TblCounter.CounterName," +
                                        " TblStore.StoreCode, TblStore.StoreName, TblStore.StoreID \n" +
                                        "FROM TblMainMenu" +
                                        " LEFT OUTER JOIN TblCounter ON TblMainMenu.LocationID = TblCounter.CounterID" +
                                        " LEFT OUTER JOIN TblStore ON TblCounter.StoreID = TblStore.StoreID \n" +
                                            "Order By MainMenuName) AS T";
                                jr = Helper.queryPage(methodName, sql, params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
                            }
                            // An empty result returns before parsing, so mainmenus keeps its
                            // earlier contents and onPostExecute still rebuilds the adapter with
                            // them.
                            if (jr.length() == 0) {
                                return null;
                            }
                            // In local mode these keys are read from the first row returned by
                            // queryPage, so that result must carry them too.
                            String res = jr.getJSONObject(0).getString("method");
                            String success = jr.getJSONObject(0).getString("success");

                            // Rows are parsed only when the reply names this method and reports
                            // success "1"; otherwise mainmenus is left untouched.
                            if (res.equals("cf_mainmenu_page") && success.equals("1")) {
                                // Remotely the rows are a JSON string inside the jsondata field;
                                // locally the whole jr array is the row list.
                                String jd = Helper.useLocalDb == false ? jr.getJSONObject(0).getString("jsondata") : jr.toString();
                                try {
                                    JSONArray jSONArray = new JSONArray(jd);
                                    // The list is replaced before parsing, so a parse error midway
                                    // leaves only the rows read so far.
                                    mainmenus = new ArrayList<>();
                                    for (int i = 0; i < jSONArray.length(); i++) {
                                        String MainMenuID = jSONArray.getJSONObject(i).getString("MainMenuID");
                                        String MainMenuName = jSONArray.getJSONObject(i).getString("MainMenuName");
                                        String MenuCategories = jSONArray.getJSONObject(i).getString("MenuCategories");
                                        String CounterCode = jSONArray.getJSONObject(i).getString("CounterCode");
                                        String CounterName = jSONArray.getJSONObject(i).getString("CounterName");
                                        String StoreCode = jSONArray.getJSONObject(i).getString("StoreCode");
                                        String StoreName = jSONArray.getJSONObject(i).getString("StoreName");
                                        // The MainMenu's location value is taken from the StoreID
                                        // column.
                                        String LocationID = jSONArray.getJSONObject(i).getString("StoreID");
                                        // Each row overwrites totalPage, so the last row wins;
                                        // e.g. pagingCountPage "2" gives totalPage 3.
                                        totalPage = Helper.toInt(jSONArray.getJSONObject(i).getString("pagingCountPage")) + 1;
                                        mainmenus.add(new MainMenu(MainMenuID, MenuCategories, MainMenuName,
                                                "", CounterCode, CounterName, StoreCode, StoreName, LocationID, ""));
                                    }
                                } catch (JSONException e) {
                                    Log.d("JSON mainmenu: ", "Error in mainmenu parser.");
                               }
                            } else {
                                Log.d("mainmenu : ", "mainmenu not found.");
                            }
                        } catch (Exception ex) {
                            // Network or key errors are only logged; the task returns normally, so
                            // onPostExecute still runs with whatever mainmenus holds.
                            Log.e("JSON Error", Log.getStackTraceString(ex));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // A new adapter is bound to the current list instance on the UI thread;
                        // ctx must be an Activity or this cast throws.
                        mainmenuAdapter = new MainMenuAdapter(recyclerView, mainmenus, (Activity) ctx, true);
                        mainmenuAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String osMessage, int ID, Map<String, String> message) {
                                // Only selected and deselected messages reach the log line at the
                                // end; click and unknown messages return first.
                                String MesEvent = "";
                                switch (osMessage) {
                                    case "selected":
                                        MesEvent = "Selected";
                                        break;
                                    case "deselected":
                                        MesEvent = "Deselected";
                                        break;
                                    case "click":
                                        // ID is the clicked list position; a negative ID is
                                        // ignored.
                                        if (ID > -1) {
                                            String _MainMenuID = mainmenus.get(ID).getMainMenuID();
                                            String _MainMenuName = mainmenus.get(ID).getMainMenuName();

                                            if (_parent.equals("")) {
                                                // For a menu ID of 5 the category filter becomes "
                                                // WHERE MainMenuID =5" and the product filter "
                                                // WHERE MainMenuID=5", both requesting page 1.
                                                HashMap<String, Object> param = new HashMap<String, Object>();
                                                param.put("pageNum", 1);
                                                param.put("rowsPerPage", maxRow);
                                                param.put("filterData", " WHERE MainMenuID =" + _MainMenuID);
                                                // Each list is cleared before loading so rows from
                                                // the previously chosen menu do not remain.
                                                _rvcat.clearAll();
                                                _rvcat.LoadMenuCategory("cf_menucategory_page", param);
                                                HashMap<String, Object> page = new HashMap<String, Object>();
                                                page.put("pageNum", 1);
                                                page.put("rowsPerPage", maxRow);
                                                page.put("filterData", " WHERE MainMenuID=" + _MainMenuID);
                                                _rvproduct.clearAll();
                                                _rvproduct.LoadProductItem("cf_productres_short_page", page);
                                            }
                                            Log.d("MainMenu Click", "onMainMenuClick position: " + String.valueOf(mainmenus.get(ID).toString()));
                                        }
                                        return;
                                    default:
                                        return;
                                }
                                Log.d(MesEvent, "handled");
                            }
                        });
                        recyclerView.setAdapter(mainmenuAdapter);
                        // The load-more listener is attached after setAdapter, on the adapter that
                        // was just bound.
                        mainmenuAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Returns early when the adapter's getLoadedSatatus reports true;
                                // setLoaded is called after each append.
                                if (mainmenuAdapter.getLoadedSatatus()) {
                                    return;
                                }
                                Log.d("Load more", "" + currentPage);
                                // With no rows at all there is nothing to page after.
                                if (mainmenus.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // E.g. currentPage 3 and totalPage 3 stop here, while currentPage
                                // 2 goes on to request page 3.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // placeholder row shown while the next page loads
                                mainmenus.add(null);
                                // The insert notice is posted to the RecyclerView because
                                // RecyclerView rejects adapter changes made inside a scroll
                                // callback.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        mainmenuAdapter.notifyItemInserted(mainmenus.size() - 1);
                                    }
                                });

                                // After 300 ms the placeholder is removed and the next page is
                                // fetched on a pool thread.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mainmenus.size() > 0) {
                                            mainmenus.remove(mainmenus.size() - 1);
                                            // After the removal the list size equals the
                                            // placeholder's old position, which is the index
                                            // reported as removed.
                                            mainmenuAdapter.notifyItemRemoved(mainmenus.size());
                                        }
                                        AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                                            @Override
                                            protected void onPreExecute() {
                                            }

                                            @Override
                                            protected Void doInBackground(Integer... params) {
                                            // Requests page currentPage + 1 with the stored
                                            // filter; currentPage itself is changed only in
                                            // onPostExecute.
                                            HashMap<String, Object> param = new HashMap<>();
                                            param.put("pageNum", currentPage + 1);
                                            param.put("rowsPerPage", maxRow);
                                            param.put("filterData", filterData);
                                            Log.d("currentPage", String.valueOf(currentPage + 1));
                                            // LoadMore performs network or database work on this
                                            // pool thread and also updates totalPage.
                                            mainmenusMore = LoadMore("cf_mainmenu_page", param);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void params) {
                                                // An empty reply leaves currentPage unchanged, so
                                                // the next scroll to the end retries the same page.
                                                if (!mainmenusMore.isEmpty()) {
                                                    currentPage++;
                                                }
                                                // The rows are appended to the adapter's list, the
                                                // whole list is refreshed, and setLoaded is then
                                                // called on the adapter.
                                                mainmenus.addAll(mainmenusMore);
                                                mainmenuAdapter.notifyDataSetChanged();
                                                mainmenuAdapter.setLoaded();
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
                };
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Fetches and parses one page synchronously and returns it as a new list, leaving mainmenus
     * alone. Network I/O makes it unusable on the main thread. It returns an empty list on an
     * empty result, a non-matching method or success value, or an exception, and a partial list if
     * parsing fails midway; totalPage is updated from each parsed row.
     */
    final List<MainMenu> LoadMore(String methodName, HashMap params) {
        List<MainMenu> moreMainmenus = new ArrayList<MainMenu>();
        try {
            JSONArray jr = new JSONArray();
            if (!Helper.useLocalDb) {
                String soapAction = "http://tempuri.org/";
                String actionFull = soapAction + methodName;
                SoapObject request = new SoapObject(soapAction, methodName);
                for (Object o : params.entrySet()) {
                    Map.Entry<Object, Object> me = (Map.Entry<Object, Object>) o;
                    request.addProperty(me.getKey().toString(), me.getValue().toString());
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());
                ht.call(actionFull, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(response.toString());
                jr = new JSONArray("[" + resp + "]");
            } else {
                    String sql = "SELECT * FROM (\n" +
                        "SELECT MainMenuID, MainMenuName, Replace(MenuCategories,'','') MenuCategories," +
                        " TblMainMenu.LocationID , TblCounter.CounterCode, TblCounter.CounterName," +
                        " TblStore.StoreCode, TblStore.StoreName, TblStore.StoreID \n" +
                        "FROM TblMainMenu" +
                        " LEFT OUTER JOIN TblCounter ON TblMainMenu.LocationID = TblCounter.CounterID" +
                        " LEFT OUTER JOIN TblStore ON TblCounter.StoreID = TblStore.StoreID \n" +
                        "Order By MainMenuName) AS T";
                jr = Helper.queryPage(methodName, sql, params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
            }
            if (jr.length() == 0) {
                return moreMainmenus;
            }
            String res = jr.getJSONObject(0).getString("method");
            String success = jr.getJSONObject(0).getString("success");
            if (res.equals("cf_mainmenu_page") && success.equals("1")) {
                // The same source split as the first load: jsondata remotely, the whole result
                // array locally.
                String jd = Helper.useLocalDb == false ? jr.getJSONObject(0).getString("jsondata") : jr.toString();
                try {
                    JSONArray jSONArray = new JSONArray(jd);
                    for (int i = 0; i < jSONArray.length(); i++) {
                        String MainMenuID = jSONArray.getJSONObject(i).getString("MainMenuID");
                        String MainMenuName = jSONArray.getJSONObject(i).getString("MainMenuName");
                        String MenuCategories = jSONArray.getJSONObject(i).getString("MenuCategories");
                        String CounterCode = jSONArray.getJSONObject(i).getString("CounterCode");
                        String CounterName = jSONArray.getJSONObject(i).getString("CounterName");
                        String StoreCode = jSONArray.getJSONObject(i).getString("StoreCode");
                        String StoreName = jSONArray.getJSONObject(i).getString("StoreName");
                        String LocationID = jSONArray.getJSONObject(i).getString("StoreID");
                        // As in the first load, the last parsed row decides totalPage for the next
                        // load-more check.
                        totalPage = Helper.toInt(jSONArray.getJSONObject(i).getString("pagingCountPage")) + 1;
                        moreMainmenus.add(new MainMenu(MainMenuID, MenuCategories, MainMenuName,
                                "", CounterCode, CounterName, StoreCode, StoreName, LocationID, ""));
                    }
                } catch (JSONException e) {
                    // malformed page data: keep whatever rows were parsed so far
                    Log.e("JSON mainmenu: ", Log.getStackTraceString(e));
                }
            }
        } catch (Exception ex) {
            // Errors outside row parsing are logged and the possibly empty list is still returned,
            // so the caller sees no exception.
            Log.e("JSON Error", Log.getStackTraceString(ex));
        }
        return moreMainmenus;
    }

    /**
     * Removing the child and re-adding it at index 0 makes it the first child, which a ViewGroup
     * with default drawing order draws beneath its siblings; a child with no parent is left as is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
