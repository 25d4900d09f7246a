/*
 * Shows category types in a horizontal RecyclerView, loaded a page at a time from a SOAP web
 * service or, when Helper.useLocalDb is set, from the local database. A click on a type reloads
 * the linked RVCategory, filtered by that type's ID. The constructor requests the first page.
 * LoadCategoryType fetches and parses that page on a background thread, then builds the adapter
 * and attaches its click and load-more listeners on the UI thread. Later pages come through
 * LoadMore, which advances currentPage and appends rows to the same list the adapter displays.
 */
package com.cf.pos;

import android.app.Activity;
import android.app.Dialog;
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

public class RVCategoryType {

    /**
     * Rebuilt every time LoadCategoryType finishes, so the load-more listener and setLoaded always
     * act on the most recent adapter.
     */
    private CategoryTypeAdapter categorytypeAdapter;

    /**
     * Backing list handed to the adapter. It is replaced by a new list on each first-page load and
     * appended to on load-more. While a next page is pending it may briefly end with a null
     * progress placeholder.
     */
    private List<CategoryType> categorytypes = new ArrayList<>();
    /**
     * Rows returned by the most recent LoadMore call. An empty list here means that page added
     * nothing.
     */
    private List<CategoryType> categorytypesMore = new ArrayList<>();

    /**
     * Raw text of the last SOAP response, overwritten by both fetch paths.
     */
    String resp;
    /**
     * Only while this is empty does a click on a type reload the category list.
     */
    String _parent = "";
    Menu mnu;
    RecyclerView  recyclerView;
    ProgressDialog pd = null;

    /**
     * Page size sent as rowsPerPage on every request, including the category reload triggered by a
     * click.
     */
    int maxRow = 15;
    /**
     * One-based page number. It starts at 1 for the first load and is incremented before each
     * load-more request.
     */
    int currentPage = 1;
    /**
     * Derived from the last parsed row as pagingCountPage + 1. It stays 0 until a page parses, so
     * load-more stays inactive until then.
     */
    int totalPage = 0;
    /**
     * Filter fragment sent with every page request. It is remembered here so later pages reuse the
     * filter of the first load.
     */
    String filterData = "";

    /**
     * Category list that is cleared and reloaded when a category type is clicked.
     */
    private RVCategory _rvcat;

    Context ctx;

    // ctx context form contain this method
    // rv recycler view from contain this method
    public RVCategoryType(Context ctx, RecyclerView  rv, RVCategory rvcat){
        this.recyclerView = rv;
        this.ctx = ctx;
        this._rvcat = rvcat;
        // Horizontal, non-reversed layout, so the load-more callback fires as the user scrolls
        // sideways toward the end.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.ctx, LinearLayoutManager.HORIZONTAL, false));

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setClickable(true);


        // First request: page 1 with maxRow rows and the current, initially empty, filter.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pageNum",currentPage);
        params.put("rowsPerPage",maxRow);
        params.put("filterData",filterData);
        LoadCategoryType("cf_categorytype_page",params);

    }

    private void LoadCategoryType(String method,HashMap<String, Object> params){

        // Keeps the filter of this request for later load-more pages. A null or empty map leaves
        // the previous filter unchanged.
        if(params != null && params.size()>0){
            filterData = params.get("filterData").toString();
        }

        // The fetch is posted to the current thread's Handler with a 100 ms delay, so the
        // constructor returns before any loading starts. The Handler needs a Looper on the calling
        // thread, normally the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // Runs on THREAD_POOL_EXECUTOR, so it does not queue behind other serial
                // AsyncTasks. Parsing fills the fields in the background, and onPostExecute then
                // reads them on the UI thread.
                new AsyncTask<Integer, Void, Void>(){
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                    protected Void doInBackground(Integer... p1)
                    {
                        try {

                            JSONArray jsonobj = new JSONArray();
                            if (Helper.useLocalDb == false) {

                                String actionName = "http://tempuri.org/" + method;

                                // Each entry of params becomes a string property of the SOAP
                                // request, for example pageNum "1", rowsPerPage "15" and
                                // filterData "".
                                SoapObject soap = new SoapObject("http://tempuri.org/",method);
                                for(Map.Entry m:params.entrySet()){
                                    soap.addProperty(m.getKey().toString(),m.getValue().toString());

                                }

                                SoapSerializationEnvelope envolope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // The dotNet flag makes ksoap2 encode the request in the style
                                // that ASP.NET web services expect.
                                envolope.dotNet = true;
                                envolope.setOutputSoapObject(soap);
                                // App server
                                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());

                                ht.call(actionName,envolope);
                                SoapPrimitive sp = (SoapPrimitive)envolope.getResponse();

                                resp = String.valueOf(sp.toString());
                                // The service returns a single JSON object. Wrapping it in
                                // brackets turns it into a one-element array, so both paths can
                                // read the header at index 0.
                                jsonobj = new JSONArray("["+resp+"]");

                            }
                            else
                            {
                                String SQL = "SELECT * FROM ( "
                                        + "SELECT CategoryTypeID, CategoryTypeCode, CategoryTypeName, [Description], Inactive FROM TblCategoryType "
                                        + " Order By CategoryTypeName) AS T";
                                // The local path pages the SQL itself. It is given the same page,
                                // size and filter values that the service receives.
                                jsonobj = Helper.queryPage(method, SQL, params.get("pageNum").toString(), params.get("rowsPerPage").toString(),params.get("filterData").toString());
                            }

                            // This local shadows the captured method parameter, so the check below
                            // compares against the literal page method name, not the requested
                            // one.
                            String method = "";
                            String success = "";

                            // An empty result skips adapter data entirely. categorytypes keeps its
                            // previous contents and onPostExecute still rebuilds the adapter over
                            // them.
                            if (jsonobj.length() != 0) {

                                method = jsonobj.getJSONObject(0).getString("method");
                                success = jsonobj.getJSONObject(0).getString("success");
                            }
                            else
                            {
                                return null;
                            }

                            if (method.equals("cf_categorytype_page") && success.equals("1")) {

                                String JSONString = "";

                                // Locally, the queried array itself holds the rows. Remotely, the
                                // rows are a JSON string nested in the header's jsondata field and
                                // must be parsed again.
                                if(Helper.useLocalDb)
                                {
                                    JSONString = jsonobj.toString();
                                }
                                else
                                {
                                    JSONString = jsonobj.getJSONObject(0).getString("jsondata");
                                }

                                try {
                                    JSONArray jsonArray = null;
                                    jsonArray = new JSONArray(JSONString);
                                    // A fresh list replaces the old one, so a first-page load
                                    // never appends to rows from an earlier call.
                                    categorytypes = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String CategoryTypeID = jsonArray.getJSONObject(i).getString("CategoryTypeID");
                                        String CategoryTypeCode = jsonArray.getJSONObject(i).getString("CategoryTypeCode");

                                        String CategoryTypeName = jsonArray.getJSONObject(i).getString("CategoryTypeName");
                                        String Description = jsonArray.getJSONObject(i).getString("Description");

                                        String pagingCountPage = jsonArray.getJSONObject(i).getString("pagingCountPage");
                                        // Every row carries the page count, and the last row's
                                        // value wins. For example, pagingCountPage "2" gives
                                        // totalPage 3.
                                        totalPage = Helper.toInt(pagingCountPage) + 1;

                                        categorytypes.add(new CategoryType(CategoryTypeID, CategoryTypeCode, CategoryTypeName, Description));

                                    }
                                    // A parse error skips this return. Rows already added stay in
                                    // the list and are still shown by onPostExecute.
                                    return null;

                                } catch (JSONException e) {
                                    Log.d("JSON categorytype: ", "Error in categorytype parser.");
                                }


                            }
                            else {
                                // No data
                                Log.d("categorytype : ", "categorytype not found.");
                            }

                        } catch (Exception ex) {
                            Log.e("JSON Error", Log.getStackTraceString(ex));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        if(pd !=null) pd.dismiss();
                        // The context is cast to Activity, so this class must be constructed with
                        // an Activity context.
                        categorytypeAdapter = new CategoryTypeAdapter(recyclerView, categorytypes, (Activity)ctx, true);

                        categorytypeAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String action, int position, Map<String, String> params) {
                                switch (action){
                                    case "click":
                                        // click item
                                        if(position>-1){

                                            // The position indexes categorytypes directly, so it
                                            // relies on the adapter showing this same list in the
                                            // same order.
                                            String _Id = categorytypes.get(position).getCategoryTypeID();
                                            String _key = categorytypes.get(position).getCategoryTypeCode();

                                            // Only an ID that parses as a number reaches the WHERE
                                            // fragment below. Non-numeric or null IDs skip the
                                            // category reload.
                                            Long categoryTypeId = parseId(_Id);
                                            if(_parent.equals("") && categoryTypeId != null){
                                                HashMap<String, Object> params1 = new HashMap<String, Object>();
                                                params1.put("pageNum",1);
                                                params1.put("rowsPerPage",maxRow);
                                                // Builds a filter such as " WHERE CategoryTypeID =7"
                                                // and sends it as filterData on page 1 of the
                                                // category list.
                                                params1.put("filterData"," WHERE CategoryTypeID =" + categoryTypeId);
                                                // The category list is cleared before the filtered
                                                // load, so rows from the previous type do not
                                                // remain.
                                                _rvcat.clearAll();
                                                _rvcat.LoadCategory("cf_category_page",params1);
                                            }

                                            Log.d("CategoryType Click","onCategoryTypeClick position: "+categorytypes.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected","handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected","handled");

                                        break;
                                }
                            }
                        });

                        recyclerView.setAdapter(categorytypeAdapter);


                        categorytypeAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // Load-more is ignored while the adapter reports that a load is
                                // already under way. setLoaded in the inner onPostExecute clears
                                // that state.
                                if(!categorytypeAdapter.getLoadedSatatus()){
                                    Log.d("Load more",""+currentPage);
                                    if(categorytypes.size()<1){
                                        Log.d("No more page",""+currentPage+" of "+totalPage);
                                        return;
                                    }

                                    // With totalPage 3, pages 2 and 3 are requested in turn, and
                                    // once currentPage reaches 3 no further request is made.
                                    if(currentPage>=totalPage){
                                        Log.d("No more page",""+currentPage+" of "+totalPage);
                                        return;
                                    }
                                    //add progress item
                                    categorytypes.add(null);
                                    // The insertion notice is posted to the RecyclerView's queue
                                    // rather than sent directly, because this callback can run
                                    // during a scroll pass.
                                    recyclerView.post(new Runnable() {
                                        public void run() {
                                            categorytypeAdapter.notifyItemInserted(categorytypes.size() - 1);
                                        }
                                    });
                                    final Handler handler = new Handler();
                                    // After 300 ms the null placeholder is removed before the next
                                    // page is fetched.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //remove progress item
                                            if(categorytypes.size()>0){
                                                categorytypes.remove(categorytypes.size() - 1);
                                                // After the removal, size() equals the index the
                                                // placeholder held. For example, 16 items become 15
                                                // and position 15 is reported as removed.
                                                categorytypeAdapter.notifyItemRemoved(categorytypes.size());
                                            }


                                            // load the next page
                                            new AsyncTask<Integer, Void, Void>(){
                                                @Override
                                                protected void onPreExecute() {
                                                    // Incremented on the UI thread before doInBackground
                                                    // builds its params, so the request asks for the
                                                    // next page.
                                                    currentPage++;
                                                    super.onPreExecute();
                                                }
                                                protected Void doInBackground(Integer... p1)
                                                {

                                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                                    params.put("pageNum",currentPage);
                                                    params.put("rowsPerPage",maxRow);
                                                    params.put("filterData",filterData);
                                                    Log.d("currentPage",String.valueOf(currentPage));

                                                    // LoadMore returns a new list and never touches
                                                    // categorytypes, so the shared list is changed only
                                                    // on the UI thread in onPostExecute.
                                                    categorytypesMore = LoadMore("cf_categorytype_page",params);
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void result) {

                                                    // Rows from a failed or empty fetch add nothing, so the
                                                    // page is stepped back and requested again next time;
                                                    // setLoaded still re-enables load-more.
                                                    if(categorytypesMore.isEmpty()){
                                                        currentPage--;
                                                    }
                                                    // Appends the new rows to the list the adapter
                                                    // already shows. Adding an empty list is harmless.
                                                    categorytypes.addAll(categorytypesMore);
                                                    categorytypeAdapter.notifyDataSetChanged();
                                                    categorytypeAdapter.setLoaded();

                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        }
                                    }, 300);
                                }
                            }
                        });

                        if(pd !=null) pd.dismiss();
                    } // end post async
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);

    }


    /**
     * Synchronous version of the page fetch, meant for a background thread. It returns a new list
     * of parsed rows instead of replacing the field, though it still updates resp and totalPage.
     * Failures are logged and produce an empty or partial list rather than an exception.
     */
    private List<CategoryType> LoadMore(String method,HashMap<String, Object> params){
        // This local shadows the field. Everything below adds to the returned list only.
        List<CategoryType> categorytypes = new ArrayList<>();

        try {
            JSONArray jsonobj = new JSONArray();
            if (Helper.useLocalDb == false) {

                String actionName = "http://tempuri.org/" + method;

                SoapObject soap = new SoapObject("http://tempuri.org/",method);
                for(Map.Entry m:params.entrySet()){
                    soap.addProperty(m.getKey().toString(),m.getValue().toString());

                }

                SoapSerializationEnvelope envolope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envolope.dotNet = true;
                envolope.setOutputSoapObject(soap);
                // App server
                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());

                ht.call(actionName,envolope);
                SoapPrimitive sp = (SoapPrimitive)envolope.getResponse();

                resp = String.valueOf(sp.toString());
                // Same bracket wrapping as the first load, giving a one-element array with the
                // header at index 0.
                jsonobj = new JSONArray("["+resp+"]");

            }
            else
            {
                String SQL =  "SELECT * FROM ( "
                        +"SELECT CategoryTypeID, CategoryTypeCode, CategoryTypeName, [Description], Inactive FROM TblCategoryType "
                        + " Order By CategoryTypeName) AS T";
                jsonobj = Helper.queryPage(method, SQL, params.get("pageNum").toString(), params.get("rowsPerPage").toString(),params.get("filterData").toString());
            }

            String method_r = "";
            String success = "";

            // There is no length check here. An empty local result throws on index 0 and falls
            // through to the outer catch, which returns an empty list.
            method_r = jsonobj.getJSONObject(0).getString("method");
            success = jsonobj.getJSONObject(0).getString("success");

            if (method_r.equals("cf_categorytype_page") && success.equals("1")) {

                // Local rows are the array itself, while remote rows sit in the nested jsondata
                // string, as in the first load.
                String JSONString = Helper.useLocalDb ? jsonobj.toString() : jsonobj.getJSONObject(0).getString("jsondata");

                try {

                    JSONArray jsonArray = null;
                    jsonArray = new JSONArray(JSONString);
                    categorytypes = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        String CategoryTypeID = jsonArray.getJSONObject(i).getString("CategoryTypeID");
                        String CategoryTypeCode = jsonArray.getJSONObject(i).getString("CategoryTypeCode");

                        String CategoryTypeName = jsonArray.getJSONObject(i).getString("CategoryTypeName");
                        String Description = jsonArray.getJSONObject(i).getString("Description");
                        // Refreshes totalPage from each row, so the page count seen by the
                        // load-more check follows the latest page fetched.
                        totalPage = Helper.toInt(jsonArray.getJSONObject(i).getString("pagingCountPage")) + 1;

                        categorytypes.add(new CategoryType(CategoryTypeID, CategoryTypeCode, CategoryTypeName, Description));

                    }

                } catch (JSONException e) {
                    // keep the rows parsed so far
                    Log.e("JSON categorytype: ", Log.getStackTraceString(e));
                }
                // Returns whatever rows were parsed. A header whose method or success does not
                // match also yields the empty list.
                return categorytypes;
            }
            else {
                // No data
                return categorytypes;
            }

        } catch (Exception ex) {
            Log.e("JSON Error", Log.getStackTraceString(ex));
            return categorytypes;
        }
    }


    /**
     * Turns a row's ID into a Long after trimming whitespace. A null or non-numeric ID returns
     * null, so callers can skip building a filter from it.
     */
    private static Long parseId(String id) {
        if (id == null) return null;
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            Log.d("CategoryType Click", "Invalid CategoryTypeID");
            return null;
        }
    }


    /**
     * Removes the child and re-adds it at index 0 of its parent, so it is drawn first, beneath its
     * siblings. A view without a parent is left as it is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }


}
