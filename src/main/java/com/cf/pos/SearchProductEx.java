/*
 * Lists inventory items a page at a time in a RecyclerView. The user can narrow the list with
 * category buttons in a side drawer, with a text search, or clear the filter, and can then return
 * the chosen item to the caller or open it for editing. Each load sends pageNum, rowsPerPage and a
 * SQL filter string either to a SOAP web service or to a local database query through Helper, then
 * turns the JSON rows into ProductItem objects. onCreate starts the first load through
 * LoadProductItem, which builds the adapter and its listeners and then fills the category drawer
 * through LoadCat; every later reload or extra page goes through LoadMore. The fields
 * productItems, filterData, currentPage and totalPage are shared by all these paths, and each
 * reload captures the filter it sent so that a late result for an older filter is dropped.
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
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class SearchProductEx extends AppCompatActivity
{
    // Items
    List<ProductItem> productItems;
    /**
     * The adapter is created only in LoadProductItem's onPostExecute, and productItems is assigned
     * only after the first page parses. Until then both can be null, which is why the category,
     * search and collapse handlers check them and return early.
     */
    ProductItemAdapter productItemAdapter;
    /**
     * Raw text of the most recent SOAP response. Every remote call overwrites it from whichever
     * background thread makes that call.
     */
    String resp;
    Context ctx;
    /**
     * Receives one button per category plus a Clear All button, all added in LoadCat's
     * onPostExecute.
     */
    org.apmem.tools.layouts.FlowLayout flContainer;
    /**
     * Set in onCreateOptionsMenu. The adapter's selection callback reads it to show or hide the
     * delete and select-all items with a count badge.
     */
    Menu mnu;
    ArrayList<Category> catList = new ArrayList<Category>();
    /**
     * Drawer that holds the category buttons and opens from the right side. It is brought to the
     * front when opened and moved to child index 0 when closed, so it does not cover the list.
     */
    DrawerLayout dvCat;
    // Recycler View
    RecyclerView recyclerView;
    /**
     * Copied from the "parent" intent extra. With "" or "salesreceipt", a tap returns the item to
     * the caller, and "salesreceipt" also limits every filter to items in stock. With "dashboard",
     * admin users open items for editing and can delete them.
     */
    String _parent = "";
    // Progress Dialog
    ProgressDialog pd = null;
    // Paging Control
    int maxRow = 15, currentPage = 1, totalPage = 0;
    /**
     * WHERE text sent as the filterData request value; "" means no filter. The paging fields above
     * request maxRow (15) rows per page, currentPage is the 1-based page last requested, and
     * totalPage comes from the rows' pagingCountPage.
     */
    String filterData = "";

    /**
     * Fetches the category list on a background thread and turns it into filter buttons on the UI
     * thread. Either source must return a first object whose method is "cf_category" and whose
     * success is "1"; otherwise no buttons are made. On the remote path the entries of requestPrm
     * become SOAP properties, while the local path does not read requestPrm.
     */
    final void LoadCat(final String method, final HashMap<String, String> requestPrm){
        // Filled in doInBackground and read only in onPostExecute. AsyncTask runs the two in that
        // order, so the list is complete before buttons are built.
        final List<Category> categories = new ArrayList<Category>();
        AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>(){
            @Override protected void onPreExecute(){
                super.onPreExecute();
            }

            @Override protected Void doInBackground(Integer... params) {

                String addr, soapAction;
                JSONArray jsonData = new JSONArray();
                JSONArray arrData = new JSONArray();

                try{

                    // Remote path: a SOAP 1.1 call whose action is the fixed namespace followed by
                    // the method name.
                    if(Helper.useLocalDb == false){
                        addr = "http://tempuri.org/" + method;
                        soapAction = "http://tempuri.org/";
                        SoapObject soapObj = new SoapObject(soapAction, method);
                        // Set SoapObject Property
                        for (Map.Entry<String,String> entry : requestPrm.entrySet()) {
                            // Each map entry is sent as a string property named by its key.
                            soapObj.addProperty(entry.getKey().toString(),entry.getValue().toString());
                        }

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        // dotNet makes ksoap2 encode the request in the form .NET SOAP services
                        // expect.
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(soapObj);

                        HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());

                        // Making HTTP Request;
                        androidHttpTransport.call(addr, envelope);
                        // The service answers with one string of JSON. It is wrapped in brackets
                        // to form a one-element array, so both sources can be read through
                        // getJSONObject(0) below.
                        SoapPrimitive objResp = (SoapPrimitive)envelope.getResponse();
                        resp = String.valueOf(objResp.toString());
                        //JSON Parsing
                        jsonData = new JSONArray("[" + resp + "]");
                    }else{
                        // Local path: the whole category select is passed with page "1", row count
                        // "999" and an empty filter, so a single request is meant to cover all
                        // categories.
                        jsonData = Helper.queryPage(method,
                                "SELECT * FROM (" +
                                        "   SELECT TblCategory.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblCategory.Description [Description], TblCategory.TaxCode, TblCategory.MRG, TblCategory.MUP, TblCategory.Inactive, " +
                                        " TblCategory.CategoryTypeID, TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName FROM TblCategory LEFT OUTER JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID" +
                                        "   Order By CategoryName" +
                                        ") AS T"
                                ,"1","999","");
                    }

                    // An empty result returns at once and categories stays empty. onPostExecute
                    // then adds no buttons, not even Clear All.
                    if(jsonData.length() == 0){return null;}

                    // Both sources must put method and success on the first object. getString
                    // throws JSONException when a key is missing, and the outer catch logs it.
                    String _method = jsonData.getJSONObject(0).getString("method");
                    String _success = jsonData.getJSONObject(0).getString("success");

                    if (_method.equals("cf_category") && _success.equals("1")) {
                        String _data;

                        // The remote envelope carries the rows as a JSON string under jsondata. On
                        // the local path the returned array is itself the row list.
                        if(Helper.useLocalDb == false)
                            _data = jsonData.getJSONObject(0).getString("jsondata");
                        else
                            _data = jsonData.toString();



                        try {
                            arrData = new JSONArray(_data);

                            for (int i = 0; i < arrData.length(); i++) {

                                // Only the id, code and name are read; the other Category fields
                                // are filled with empty strings.
                                final String CatID = arrData.getJSONObject(i).getString("CategoryID");
                                final String CatCode = arrData.getJSONObject(i).getString("CategoryCode");
                                final String CatName = arrData.getJSONObject(i).getString("CategoryName");

                                Category oCat = new Category(CatID, CatCode, CatName, "", "", "", "", "", "");
                                categories.add(oCat);
                            }

                            // Sorts by name in descending order. onPostExecute inserts each button
                            // at index 0, so the order is reversed on screen. For example, Bags
                            // and Shoes sort to Shoes, Bags; Shoes is inserted first and Bags goes
                            // in front of it, so the drawer shows Bags, Shoes.
                            Collections.sort(categories, new Comparator<Category>() {
                                public int compare(Category o1, Category o2) {
                                    return o2.CategoryName.compareTo(o1.CategoryName);
                                }
                            });

                        } catch (JSONException e) {
                            Log.d("JSON Item Cat : ", "Error in item cat parser.");
                        }
                    }
                }catch(Exception ex){
                    // Any network, cast or JSON failure is logged. categories keeps whatever rows
                    // were added before the failure, and those still become buttons.
                    Log.e("JSON Error", Log.getStackTraceString(ex));
                }
                return null;

            }
            // Runs on the UI thread, so building views here is allowed.
            @Override protected void onPostExecute(final Void result) {
                for(Category cat : categories){
                    final String CatID = cat.getCategoryID();
                    final String CatCode = cat.getCategoryCode();
                    final String CatName = cat.getCategoryName();

                    Button btn = new Button(ctx);
                    org.apmem.tools.layouts.FlowLayout.LayoutParams params = new org.apmem.tools.layouts.FlowLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(3, 3, 3, 3);
                    btn.setLayoutParams(params);
                    btn.setTextSize(10);
                    btn.setBackgroundColor(getResources().getColor(R.color.window_bg));
                    // Two-line label: the code in bold colour above the category name.
                    btn.setText(Html.fromHtml("<b><font color='#00bae9'>" + CatCode + "</font></b><br/>" + CatName));
                    btn.setOnClickListener(new View.OnClickListener(){
                        @Override public void onClick(View view)
                        {

                            // The filter is set before the null checks. If the list has not loaded
                            // yet, the category is still remembered and used by the next reload.
                            filterData = "WHERE CategoryID = " + CatID;

                            if(productItems == null){return;}
                            if(productItemAdapter == null){return;}
                            // Re-enables paging, which an earlier reload may have left switched
                            // off.
                            productItemAdapter.allowLoadMore(true);
                            if (!productItems.isEmpty()) {
                                productItems.clear();
                                productItemAdapter.notifyDataSetChanged();
                            }
                            // A null entry stands for the loading row. It disappears when
                            // onPostExecute clears the list.
                            productItems.add(null);
                            // Adding Loading View true
                            final Handler handler = new Handler();
                            // The reload waits 100 ms on the main-thread handler, so the cleared
                            // list is shown before the request starts.
                            handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    // filterData() may add the in-stock condition for a sales
                                    // receipt. The captured value is both what the request sends
                                    // and what the staleness check compares against.
                                    filterData();
                                    final String searchFilter = filterData;
                                    AsyncTask<Integer, Void, List<ProductItem>> task = new AsyncTask<Integer, Void, List<ProductItem>>(){
                                        @Override protected void onPreExecute(){
                                            super.onPreExecute();
                                            // A new filter always starts again from the first
                                            // page.
                                            currentPage = 1;
                                        }

                                        @Override protected List<ProductItem> doInBackground(Integer... params) {
                                            HashMap<String, Object> requestPrm = new HashMap<>();
                                            requestPrm.put("pageNum", 1);
                                            requestPrm.put("rowsPerPage", maxRow);

                                            requestPrm.put("filterData", searchFilter);
                                            return LoadMore("cf_product_page", requestPrm);
                                        }

                                        @Override protected void onPostExecute(List<ProductItem> result) {
                                            // Drops the result if filterData has changed since
                                            // this request was sent. For example, when category A
                                            // and then category B are tapped quickly, A's late
                                            // result finds B's filter in place and is discarded.
                                            if (!searchFilter.equals(filterData)) return;
                                            Log.d("Search by cat finished", CatID);
                                            if (!productItems.isEmpty()) {
                                                productItems.clear();
                                                productItemAdapter.notifyDataSetChanged();
                                            }

                                            // LoadMore returns null on an empty response or an
                                            // error. Treating null as no rows leaves the list
                                            // empty instead of failing.
                                            if(result == null){result = new ArrayList<>();}

                                            productItems.addAll(result);

                                            productItemAdapter.notifyDataSetChanged();
                                            // setLoaded tells the adapter this load has finished,
                                            // so scrolling can ask for the next page again.
                                            productItemAdapter.setLoaded();

                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, 100);
                        }
                    });
                    // Inserted at index 0, which reverses the descending sort described above.
                    flContainer.addView(btn, 0);
                }



                // Shown only when at least one category loaded. It is added last at index 0, so it
                // appears before all category buttons.
                if(categories.size() > 0) {
                    Button btn = new Button(ctx);
                    org.apmem.tools.layouts.FlowLayout.LayoutParams params = new org.apmem.tools.layouts.FlowLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(3, 3, 3, 3);
                    btn.setLayoutParams(params);
                    btn.setTextSize(10);
                    btn.setBackgroundColor(getResources().getColor(R.color.window_bg));
                    btn.setText(Html.fromHtml("<b><font color='#00bae9'>" + "Clear All" + "</font></b>"));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Uses a condition instead of an empty string. For a sales receipt,
                            // filterData() turns it into " Where ( CategoryID > 0) AND
                            // QuentityOnHand > 0".
                            filterData = "WHERE CategoryID > 0";

                            if (productItems == null) {
                                return;
                            }
                            if (productItemAdapter == null) {
                                return;
                            }
                            productItemAdapter.allowLoadMore(true);
                            if (!productItems.isEmpty()) {
                                productItems.clear();
                                productItemAdapter.notifyDataSetChanged();
                            }
                            productItems.add(null);
                            // Adding Loading View true
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    filterData();
                                    final String searchFilter = filterData;
                                    AsyncTask<Integer, Void, List<ProductItem>> task = new AsyncTask<Integer, Void, List<ProductItem>>() {
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            currentPage = 1;
                                        }

                                        @Override
                                        protected List<ProductItem> doInBackground(Integer... params) {
                                            HashMap<String, Object> requestPrm = new HashMap<>();
                                            requestPrm.put("pageNum", 1);
                                            requestPrm.put("rowsPerPage", maxRow);

                                            requestPrm.put("filterData", searchFilter);
                                            return LoadMore("cf_product_page", requestPrm);
                                        }

                                        @Override
                                        protected void onPostExecute(List<ProductItem> result) {
                                            if (!searchFilter.equals(filterData)) return;
                                            if (!productItems.isEmpty()) {
                                                productItems.clear();
                                                productItemAdapter.notifyDataSetChanged();
                                            }

                                            if (result == null) {result = new ArrayList<>();}
                                            productItems.addAll(result);

                                            productItemAdapter.notifyDataSetChanged();
                                            productItemAdapter.setLoaded();

                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, 100);
                        }
                    });
                    flContainer.addView(btn, 0);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Runs one page request synchronously and returns the parsed items; every caller runs it from
     * doInBackground because it performs network or database work. It returns null when the
     * response is empty or an error is thrown outside the row parsing. It returns an empty list
     * when method or success do not match, and a partial list when a row fails to parse. As a side
     * effect it updates totalPage.
     */
    final List<ProductItem> LoadMore(final String method, final HashMap<String, Object> requestPrm){
        List<ProductItem> arrData = new ArrayList<ProductItem>();
        String addr, soapAction;
        JSONArray jsonData = new JSONArray();

        try{

            // Same SOAP exchange as in LoadCat, but the values are Objects turned into strings, so
            // an int pageNum of 2 is sent as "2".
            if(Helper.useLocalDb == false){
                addr = "http://tempuri.org/" + method;
                soapAction = "http://tempuri.org/";
                SoapObject soapObj = new SoapObject(soapAction, method);

                // Set SoapObject Property
                for (Map.Entry<String,Object> entry : requestPrm.entrySet()) {
                    // Every entry, including an empty filterData, is sent as a property.
                    soapObj.addProperty(entry.getKey().toString(),entry.getValue().toString());

                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(soapObj);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());

                // Making HTTP Request
                androidHttpTransport.call(addr, envelope);
                SoapPrimitive objResp = (SoapPrimitive)envelope.getResponse();
                resp = String.valueOf(objResp.toString());
                //JSON Parsing
                jsonData = new JSONArray("[" + resp + "]");

            }else{

                // Local path: the inner select joins each item to its category, vendor contact,
                // measure, category type and colour, and is aliased T. Page number, row count and
                // filter are passed as strings. The filters built in this class name columns of
                // this select, such as ItemName, CategoryID, CategoryName and QuentityOnHand.
                jsonData = Helper.queryPage(method
                        , "SELECT * FROM ("

                                +" SELECT TblItem.ItemID, TblItem.ItemCode,TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName,"
                                +"TblItem.MeasureID, TblMeasure.MeasureCode, TblMeasure.MeasureDesc,"
                                +"TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName,"
                                +"TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblItem.VendorID, TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName,"
                                +" TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode, "

                                +" TblItem.QuentityOnHand, TblItem.ReOrderPoint, TblItem.ReOrderQuentity, TblItem.UniversalProductCode, TblItem.AlternateLookup,"
                                +" TblItem.Unavailable, TblItem.PrintTag, TblItem.RegPrice, TblItem.SalePrice, TblItem.EmployeePrice, TblItem.WholesalePrice, TblItem.MSRP,"
                                +" TblItem.OrderCost, TblItem.LastCost, TblItem.AverageCost,"
                                +" TblItem.Margin, TblItem.MarkUp, TblCategory.MRG, TblCategory.MUP, "

                                +" (WITH split(word, str) AS ( SELECT '', i.MultipleColor || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ','))"
                                +", substr(str, instr(str, ',')+1) FROM split WHERE str!='' ) "

                                +" select group_concat (tblcolor.colorname,', ') from split inner join tblcolor on tblcolor.colorid = split.word where word!='') as MultipleColorName"

                                +", TblItem.MultipleColor, "

                                +" (WITH split(word, str) AS ( SELECT '', i.MultipleSize || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ','))"
                                +", substr(str, instr(str, ',')+1) FROM split WHERE str!='' ) "

                                +" select group_concat (tblmeasure.MeasureDesc,', ') from split inner join tblmeasure on tblmeasure.measureid = split.word where word!='') as MultipleSizeName"
                                +", TblItem.MultipleSize "

                                +" FROM TblItem LEFT JOIN"
                                +"\tTblCategory ON TblItem.CategoryID = TblCategory.CategoryID"
                                +" LEFT JOIN tblContact ON TblItem.VendorID = TblContact.ContactID"
                                +" LEFT JOIN TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID"
                                +" LEFT OUTER JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID"
                                +" LEFT JOIN TblColor ON TblItem.ColorID = TblColor.ColorID "

                                +" Order By ItemName )"
                                +" AS T"

                        ,requestPrm.get("pageNum").toString()
                        ,requestPrm.get("rowsPerPage").toString()
                        ,requestPrm.get("filterData").toString());

            }

            // Callers treat null as no rows; the load-more path also steps currentPage back.
            if(jsonData.length() == 0){return null;}

            String _method = jsonData.getJSONObject(0).getString("method");
            String _success = jsonData.getJSONObject(0).getString("success");

            // The envelope must name cf_product_page and report success "1"; otherwise the empty
            // list made above is returned.
            if (_method.equals("cf_product_page") && _success.equals("1")) {

                String _data;

                if(Helper.useLocalDb == false)
                    _data = jsonData.getJSONObject(0).getString("jsondata");
                else
                    _data = jsonData.toString();


                try {
                    // A fresh list is made before parsing, so a JSONException part way through
                    // still returns the rows added so far.
                    arrData = new ArrayList<ProductItem>();
                    JSONArray jsonArray = new JSONArray(_data);


                    for (int i = 0; i < jsonArray.length(); i++) {



                        // Every column is read with getString. One missing key in a row throws
                        // JSONException and ends the loop at that row.
                        final String ItemID = jsonArray.getJSONObject(i).getString("ItemID"), ItemCode = jsonArray.getJSONObject(i).getString("ItemCode");
                        final String ItemName = jsonArray.getJSONObject(i).getString("ItemName"), CatID = jsonArray.getJSONObject(i).getString("CategoryID");
                        final String CatCode = jsonArray.getJSONObject(i).getString("CategoryCode"), CatName = jsonArray.getJSONObject(i).getString("CategoryName");
                        final String VendorID = jsonArray.getJSONObject(i).getString("VendorID"), VendorCode = jsonArray.getJSONObject(i).getString("ContactCode");
                        final String VendorName = jsonArray.getJSONObject(i).getString("CompanyName"), Attribute = jsonArray.getJSONObject(i).getString("Attribute");
                        final String VatTk = jsonArray.getJSONObject(i).getString("VatTk"), TaxCode = jsonArray.getJSONObject(i).getString("TaxCode");
                        final String MeasureDesc = jsonArray.getJSONObject(i).getString("MeasureDesc"), MeasureID = jsonArray.getJSONObject(i).getString("MeasureID");
                        final String ColorName = jsonArray.getJSONObject(i).getString("ColorName"), ColorID = jsonArray.getJSONObject(i).getString("ColorID");
                        final String QuentityOnHand = jsonArray.getJSONObject(i).getString("QuentityOnHand"), ReOrderPoint = jsonArray.getJSONObject(i).getString("ReOrderPoint");
                        final String UniversalProductCode = jsonArray.getJSONObject(i).getString("UniversalProductCode"), AlternateLookup = jsonArray.getJSONObject(i).getString("AlternateLookup");
                        final String Unavailable = jsonArray.getJSONObject(i).getString("Unavailable"), PrintTag = jsonArray.getJSONObject(i).getString("PrintTag");
                        final String RegPrice = jsonArray.getJSONObject(i).getString("RegPrice"), SalePrice = jsonArray.getJSONObject(i).getString("SalePrice");
                        final String EmployeePrice = jsonArray.getJSONObject(i).getString("EmployeePrice"), WholesalePrice = jsonArray.getJSONObject(i).getString("WholesalePrice");
                        final String MSRP = jsonArray.getJSONObject(i).getString("MSRP"), OrderCost = jsonArray.getJSONObject(i).getString("OrderCost");
                        final String LastCost = jsonArray.getJSONObject(i).getString("LastCost"), AverageCost = jsonArray.getJSONObject(i).getString("AverageCost");
                        final String MRGC = jsonArray.getJSONObject(i).getString("Margin"), MUPC = jsonArray.getJSONObject(i).getString("MarkUp");
                        final String MultipleSize = jsonArray.getJSONObject(i).getString("MultipleSize"), MultipleColor = jsonArray.getJSONObject(i).getString("MultipleColor");
                        final String MultipleSizeName = jsonArray.getJSONObject(i).getString("MultipleSizeName"), MultipleColorName = jsonArray.getJSONObject(i).getString("MultipleColorName");
                        String Image = "";
                        String CompItem = "";

                        // The remote service supplies CompItem ready-made. Locally, the composite
                        // rows for this ItemID are queried and kept as JSON text.
                        if(Helper.useLocalDb == false)
                            CompItem = jsonArray.getJSONObject(i).getString("CompItem");
                        else{
                            JSONArray jsonCompData = Helper.queryLocalDb(method, "SELECT TblCompositeItem.CompositeItemID, TblCompositeItem.ItemID, TblCompositeItem.Qty, TblCompositeItem.Cost, TblItem.ItemCode, TblItem.ItemName, TblItem.AverageCost"
                                    + " FROM TblCompositeItem INNER JOIN TblItem ON TblCompositeItem.CompositeItemID = TblItem.ItemID where TblCompositeItem.ItemID='" + ItemID + "'", null);

                            // The value is also written back into this row of the local jsonArray;
                            // nothing else reads that array afterwards.
                            jsonArray.getJSONObject(i).put("CompItem", jsonCompData.toString());
                            CompItem = jsonCompData.toString();
                        }
                        if(Helper.useLocalDb == false)
                            Image = jsonArray.getJSONObject(i).getString("ProductImage");
                        else{
                            // The image comes from the custom field named "Item Picture". If
                            // several rows match, the last one wins. Any failure is logged and
                            // leaves Image empty.
                            try{
                                JSONArray jsonImgData = Helper.queryLocalDb(method
                                        ,"SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = " +
                                                "TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);

                                for(int c=0; c<jsonImgData.length(); c++){
                                    final String CustomFieldName = jsonImgData.getJSONObject(c).getString("CustomFieldName");

                                    if(CustomFieldName.equals("Item Picture")){
                                        Image = jsonImgData.getJSONObject(c).getString("Value");
                                    }

                                    }
                            }catch(Exception ex){
                                Log.d("Image read error", ex.getMessage());
                            }
                        }

                        if(!Image.equals("")){
                            jsonArray.getJSONObject(i).put("ProductImage", Image);
                        }

                        // Each row overwrites totalPage, so the last row's value stands. For
                        // example, pagingCountPage 3 gives totalPage 4. A page with no rows leaves
                        // totalPage unchanged.
                        totalPage = Helper.toInt(jsonArray.getJSONObject(i).getString("pagingCountPage")) + 1;

                        // The constructor takes its arguments by position, so the order here must
                        // match ProductItem's parameter list.
                        ProductItem oProd = new ProductItem(ItemID, ItemCode, ItemName, CatID, CatCode, CatName, VendorID, VendorCode, VendorName, Attribute, VatTk, TaxCode, MeasureDesc, MeasureID, ColorName, ColorID,
                                QuentityOnHand, ReOrderPoint, UniversalProductCode, AlternateLookup,
                                Unavailable, PrintTag, RegPrice, SalePrice, EmployeePrice, WholesalePrice, MSRP, OrderCost, LastCost, AverageCost, MRGC, MUPC, CompItem, MultipleSize, MultipleColor, MultipleSizeName, MultipleColorName, Image);

                        arrData.add(oProd);
                    }

                } catch (JSONException e) {
                    // the items read so far are returned
                }
            }
        }catch(Exception ex){
            // Errors such as a failed call, a cast failure or a missing method key end up here and
            // give null.
            Log.e("JSON Error", Log.getStackTraceString(ex));
            return null;
        }

        return arrData;
    }
    /**
     * First, full load. It takes filterData from requestPrm when the map is not empty, shows a
     * progress dialog, fetches page one on a background thread and then builds the adapter, its
     * click and selection handling, and its load-more handling. requestPrm must hold pageNum,
     * rowsPerPage and filterData, because the local path reads all three.
     */
    private final void LoadProductItem(final String method, final HashMap<String, Object> requestPrm){

        if (requestPrm != null && requestPrm.size() > 0) {
            filterData = requestPrm.get("filterData").toString();
        }

        final List<ProductItem> dataItems = new ArrayList<ProductItem>();

        // The dialog can be cancelled by the user; it is dismissed in onPostExecute and in onStop.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading items, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        final Handler handler = new Handler();
        // A 100 ms delay lets the dialog appear before the task starts.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>(){
                    @Override protected void onPreExecute(){
                        super.onPreExecute();
                    }

                    @Override protected Void doInBackground (Integer...params){
                        String addr, soapAction;
                        JSONArray jsonData = new JSONArray();

                        try {
                            if(Helper.useLocalDb == false){
                                addr = "http://tempuri.org/" + method;
                                soapAction = "http://tempuri.org/";
                                SoapObject soapObj = new SoapObject(soapAction, method);

                                // Set SoapObject Property
                                for (Map.Entry<String,Object> entry : requestPrm.entrySet()) {
                                    soapObj.addProperty(entry.getKey().toString(),entry.getValue().toString());

                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(soapObj);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());

                                // Making HTTP Request
                                androidHttpTransport.call(addr, envelope);
                                SoapPrimitive objResp = (SoapPrimitive)envelope.getResponse();
                                resp = String.valueOf(objResp.toString());
                                //JSON Parsing
                                jsonData = new JSONArray("[" + resp + "]");

                            }else{

                                // Each MultipleColor or MultipleSize value is a comma-separated
                                // list of ids. The recursive split adds a trailing comma, then
                                // keeps cutting off the text before the first comma, because
                                // substr from position 0 stops one character before that comma. It
                                // joins each id to its colour or measure and concatenates the
                                // names with ", ". For example, "3,7" becomes "3,7,", then words
                                // "3" and "7", then the two matching names.
                                jsonData = Helper.queryPage(method
                                        , "SELECT * FROM ("

                                                +" SELECT TblItem.ItemID, TblItem.ItemCode,TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName,"
                                                +"TblItem.MeasureID, TblMeasure.MeasureCode, TblMeasure.MeasureDesc,"
                                                +"TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName,"
                                                +"TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblItem.VendorID, TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName,"
                                                +" TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode, "

                                                +" TblItem.QuentityOnHand, TblItem.ReOrderPoint, TblItem.ReOrderQuentity, TblItem.UniversalProductCode, TblItem.AlternateLookup,"
                                                +" TblItem.Unavailable, TblItem.PrintTag, TblItem.RegPrice, TblItem.SalePrice, TblItem.EmployeePrice, TblItem.WholesalePrice, TblItem.MSRP,"
                                                +" TblItem.OrderCost, TblItem.LastCost, TblItem.AverageCost,"
                                                +" TblItem.Margin, TblItem.MarkUp, TblCategory.MRG, TblCategory.MUP, "

                                                +" (WITH split(word, str) AS ( SELECT '', i.MultipleColor || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ','))"
                                                +", substr(str, instr(str, ',')+1) FROM split WHERE str!='' ) "

                                                +" select group_concat (tblcolor.colorname,', ') from split inner join tblcolor on tblcolor.colorid = split.word where word!='') as MultipleColorName"

                                                +", TblItem.MultipleColor, "

                                                +" (WITH split(word, str) AS ( SELECT '', i.MultipleSize || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ','))"
                                                +", substr(str, instr(str, ',')+1) FROM split WHERE str!='' ) "

                                                +" select group_concat (tblmeasure.MeasureDesc,', ') from split inner join tblmeasure on tblmeasure.measureid = split.word where word!='') as MultipleSizeName"
                                                +", TblItem.MultipleSize "

                                                +" FROM TblItem LEFT JOIN"
                                                +" TblCategory ON TblItem.CategoryID = TblCategory.CategoryID"
                                                +" LEFT JOIN tblContact ON TblItem.VendorID = TblContact.ContactID"
                                                +" LEFT JOIN TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID"
                                                +" LEFT JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID"
                                                +" LEFT JOIN TblColor ON TblItem.ColorID = TblColor.ColorID "

                                                +" Order By ItemName )"
                                                +" AS T"

                                        ,requestPrm.get("pageNum").toString()
                                        ,requestPrm.get("rowsPerPage").toString()
                                        ,requestPrm.get("filterData").toString());
                            }

                            // With nothing returned, productItems keeps its previous value and
                            // LoadCat is never called.
                            if(jsonData.length() == 0){return null;}

                            String _method = jsonData.getJSONObject(0).getString("method");
                            String _success = jsonData.getJSONObject(0).getString("success");

                            if (_method.equals("cf_product_page") && _success.equals("1")) {

                                String _data;

                                if(Helper.useLocalDb == false)
                                    _data = jsonData.getJSONObject(0).getString("jsondata");
                                else
                                    _data = jsonData.toString();

                                try {
                                    JSONArray jsonArray = new JSONArray(_data);
                                    // productItems is replaced only when the envelope matches. The
                                    // adapter built in onPostExecute wraps this same list object,
                                    // so every later clear, add or remove in this class changes
                                    // what the list shows.
                                    productItems = new ArrayList<ProductItem>();

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        final String ItemID = jsonArray.getJSONObject(i).getString("ItemID"), ItemCode = jsonArray.getJSONObject(i).getString("ItemCode");
                                        final String ItemName = jsonArray.getJSONObject(i).getString("ItemName"), CatID = jsonArray.getJSONObject(i).getString("CategoryID");
                                        final String CatCode = jsonArray.getJSONObject(i).getString("CategoryCode"), CatName = jsonArray.getJSONObject(i).getString("CategoryName");
                                        final String VendorID = jsonArray.getJSONObject(i).getString("VendorID"), VendorCode = jsonArray.getJSONObject(i).getString("ContactCode");
                                        final String VendorName = jsonArray.getJSONObject(i).getString("CompanyName"), Attribute = jsonArray.getJSONObject(i).getString("Attribute");
                                        final String VatTk = jsonArray.getJSONObject(i).getString("VatTk"), TaxCode = jsonArray.getJSONObject(i).getString("TaxCode");
                                        final String MeasureDesc = jsonArray.getJSONObject(i).getString("MeasureDesc"), MeasureID = jsonArray.getJSONObject(i).getString("MeasureID");
                                        final String ColorName = jsonArray.getJSONObject(i).getString("ColorName"), ColorID = jsonArray.getJSONObject(i).getString("ColorID");
                                        final String QuentityOnHand = jsonArray.getJSONObject(i).getString("QuentityOnHand"), ReOrderPoint = jsonArray.getJSONObject(i).getString("ReOrderPoint");
                                        final String UniversalProductCode = jsonArray.getJSONObject(i).getString("UniversalProductCode"), AlternateLookup = jsonArray.getJSONObject(i).getString("AlternateLookup");
                                        final String Unavailable = jsonArray.getJSONObject(i).getString("Unavailable"), PrintTag = jsonArray.getJSONObject(i).getString("PrintTag");
                                        final String RegPrice = jsonArray.getJSONObject(i).getString("RegPrice"), SalePrice = jsonArray.getJSONObject(i).getString("SalePrice");
                                        final String EmployeePrice = jsonArray.getJSONObject(i).getString("EmployeePrice"), WholesalePrice = jsonArray.getJSONObject(i).getString("WholesalePrice");
                                        // Same keys as in LoadMore, only read in a slightly
                                        // different order.
                                        final String MSRP = jsonArray.getJSONObject(i).getString("MSRP"), LastCost = jsonArray.getJSONObject(i).getString("LastCost");
                                        final String OrderCost = jsonArray.getJSONObject(i).getString("OrderCost"), AverageCost = jsonArray.getJSONObject(i).getString("AverageCost");
                                        final String MRGC = jsonArray.getJSONObject(i).getString("Margin"), MUPC = jsonArray.getJSONObject(i).getString("MarkUp");
                                        final String MultipleColor = jsonArray.getJSONObject(i).getString("MultipleColor"), MultipleColorName = jsonArray.getJSONObject(i).getString("MultipleColorName");
                                        final String MultipleSize = jsonArray.getJSONObject(i).getString("MultipleSize"), MultipleSizeName = jsonArray.getJSONObject(i).getString("MultipleSizeName");
                                        String CompItem = "";

                                        if(Helper.useLocalDb == false)
                                            CompItem = jsonArray.getJSONObject(i).getString("CompItem");
                                        else{
                                            JSONArray jsonCompData = Helper.queryLocalDb(method, "SELECT TblCompositeItem.CompositeItemID" +
                                                            ", TblCompositeItem.ItemID" +
                                                            ", TblCompositeItem.Qty" +
                                                            ", TblCompositeItem.Cost" +
                                                            ", TblItem.ItemCode" +
                                                            ", TblItem.ItemName" +
                                                            ", TblItem.AverageCost" +
                                                            " FROM TblCompositeItem INNER JOIN TblItem ON TblCompositeItem.CompositeItemID = TblItem.ItemID where TblCompositeItem.ItemID='" + ItemID + "'"
                                                    , null);

                                            jsonArray.getJSONObject(i).put("CompItem", jsonCompData.toString());
                                            CompItem = jsonCompData.toString();
                                        }
                                        String Image = "";

                                        if(Helper.useLocalDb == false)
                                            Image = jsonArray.getJSONObject(i).getString("ProductImage");
                                        else{
                                            try{
                                                JSONArray jsonImgData = Helper.queryLocalDb(method
                                                        ,"SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = " +
                                                                "TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);

                                                for(int c=0; c<jsonImgData.length(); c++){
                                                    final String CustomFieldName = jsonImgData.getJSONObject(c).getString("CustomFieldName");

                                                    if(CustomFieldName.equals("Item Picture")){
                                                        Image = jsonImgData.getJSONObject(c).getString("Value");
                                                    }
                                                }
                                            }catch(Exception ex){
                                                Log.d("Image read error", ex.getMessage());
                                            }
                                        }

                                        if(!Image.equals("")){
                                            jsonArray.getJSONObject(i).put("ProductImage", Image);
                                        }

                                        // Same page-count rule as in LoadMore: pagingCountPage
                                        // plus one, and the last row's value stands.
                                        totalPage = Helper.toInt(jsonArray.getJSONObject(i).getString("pagingCountPage")) + 1;

                                        ProductItem oProd = new ProductItem(ItemID, ItemCode, ItemName, CatID, CatCode, CatName, VendorID, VendorCode, VendorName, Attribute, VatTk, TaxCode, MeasureDesc, MeasureID, ColorName, ColorID,
                                                QuentityOnHand, ReOrderPoint, UniversalProductCode, AlternateLookup,
                                                Unavailable, PrintTag, RegPrice, SalePrice, EmployeePrice, WholesalePrice, MSRP, OrderCost, LastCost, AverageCost, MRGC, MUPC, CompItem, MultipleSize, MultipleColor, MultipleSizeName, MultipleColorName, Image);
                                        productItems.add(oProd);
                                    }

                                    // The category drawer is filled only after the first item page
                                    // has parsed without a JSON error.
                                    LoadCat("cf_category", new HashMap<String,String>());

                                } catch (JSONException e) {
                                    Log.d("JSON Item: ", "Error in item parser.");
                                }
                            }else{
                                Log.d("Item : ", "Item not found.");
                            }
                        }catch(Exception ex){
                            Log.e("JSON Error", Log.getStackTraceString(ex));
                        }
                        return null;
                    }
                    // Runs on the UI thread even when the background work failed or returned
                    // early.
                    @Override protected void onPostExecute(final Void result) {
                        // Do any UI work here
                        if(pd != null)
                            pd.dismiss();

                        // The cast works because onCreate sets ctx to this activity.
                        productItemAdapter = new ProductItemAdapter(recyclerView, productItems, (Activity)ctx);

                        productItemAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override public void onItemClicked(String message, int pos, Map<String, String> selectedItems) {

                                // The adapter reports "click", "selected" or "deselected"; the
                                // selection menu is refreshed after every message.
                                switch(message){
                                    case "click":
                                        // A negative position is ignored. It guards the
                                        // productItems.get(pos) calls below.
                                        if(pos > -1){
                                            String OrderItemID = productItems.get(pos).getItemID();
                                            String OrderItemCode = productItems.get(pos).getItemCode();

                                            // For "" and "salesreceipt" the item goes back to the
                                            // caller as a result: its code plus the whole
                                            // ProductItem serialised by Gson, after which the
                                            // activity finishes.
                                            if(_parent.equals("") || _parent.equals("salesreceipt")){
                                                Intent intent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                intent.putExtra("Method", "Item");
                                                intent.putExtra("ItemCode", OrderItemCode);
                                                intent.putExtra("item", new Gson().toJson(productItems.get(pos)));
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }

                                            // The role check is case-insensitive, so any role
                                            // string containing "admin" opens the edit screen. A
                                            // dashboard tap by any other user only reaches the log
                                            // line.
                                            if(_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin")){
                                                Intent intent = new Intent(getBaseContext(), ItemActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                intent.putExtra("type", "items");
                                                intent.putExtra("mode", "edit");
                                                intent.putExtra("ItemID", OrderItemID);
                                                intent.putExtra("item", new Gson().toJson(productItems.get(pos)));
                                                startActivity(intent);
                                                finish();
                                            }

                                            // finish() does not leave this method, so the log line
                                            // still runs after either branch.
                                            Log.d("Item Click", "onItemClick position: " + productItems.get(pos).getItemName());
                                        }

                                        break;

                                    case "selected":
                                        Log.d("Selected","handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected","handled");
                                        break;

                                }

                                // The badge shows how many items are selected. Delete is offered
                                // only to admins from the dashboard, and select-all only when
                                // there is no parent. mnu must already be set by
                                // onCreateOptionsMenu.
                                if(selectedItems.size() > 0){

                                    if(Helper.userRoles.toLowerCase().contains("admin") && _parent.equals("dashboard")){

                                        MenuItem searchMenuItem = mnu.findItem(R.id.delete);
                                        searchMenuItem.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(selectedItems.size()), R.drawable.g_trash_24_menu, true));
                                        searchMenuItem.setVisible(true);
                                    }

                                    if(_parent.equals("")){
                                        MenuItem searchMenuItem = mnu.findItem(R.id.selectall);
                                        searchMenuItem.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(selectedItems.size()), R.drawable.select_all_24, true));
                                        searchMenuItem.setVisible(true);
                                    }
                                }else{
                                    // With no selection, both menu items are hidden whatever the
                                    // parent is.
                                    mnu.findItem(R.id.delete).setVisible(false);
                                    mnu.findItem(R.id.selectall).setVisible(false);
                                }


                            }
                        });
                        recyclerView.setAdapter(productItemAdapter);
                        productItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override public void onLoadMore() {

                                // Returns at once while the adapter reports getLoadedSatatus() as
                                // true.
                                if(productItemAdapter.getLoadedSatatus() == true){return;}
                                Log.d("Load more", "" + currentPage);
                                // Stops when the list is empty or the last page has been
                                // requested. For example, with totalPage 4 and currentPage 4 no
                                // request is sent.
                                if(productItems.size() < 1){Log.d("No more page", currentPage + " of " + totalPage);return;}
                                if(currentPage >= totalPage){Log.d("No more page", currentPage + " of " + totalPage);return;}

                                // Adds the loading row. The insert notice is posted, so it runs
                                // after the RecyclerView's current pass instead of inside it.
                                productItems.add(null);
                                // Adding Loading View true
                                recyclerView.post(new Runnable() {
                                    @Override public void run() {
                                        productItemAdapter.notifyItemInserted(productItems.size() - 1);
                                    }
                                });

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After 300 ms the loading row is removed again before the
                                        // request starts.
                                        if (productItems.size() > 0) {
                                            productItems.remove(productItems.size() - 1);
                                            productItemAdapter.notifyItemRemoved(productItems.size());
                                        }

                                        filterData();
                                        final String searchFilter = filterData;
                                        AsyncTask<Integer, Void, List<ProductItem>> task = new AsyncTask<Integer, Void, List<ProductItem>>() {
                                            // Holds the page number this task asked for, so the
                                            // result handler can tell whether currentPage moved on
                                            // since then.
                                            int page;
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                // The increment runs in onPreExecute on the UI
                                                // thread, before the request is built.
                                                page = ++currentPage;
                                            }

                                            @Override
                                            protected List<ProductItem> doInBackground(Integer... params) {
                                                HashMap<String, Object> requestPrm = new HashMap<>();
                                                requestPrm.put("pageNum", page);
                                                requestPrm.put("rowsPerPage", maxRow);

                                                requestPrm.put("filterData", searchFilter);
                                                Log.d("currentPage", String.valueOf(page));
                                                return LoadMore("cf_product_page", requestPrm);
                                            }

                                            @Override
                                            protected void onPostExecute(List<ProductItem> result) {
                                                if (!searchFilter.equals(filterData)) return;
                                                // Do any UI work here
                                                if (result == null) {
                                                    // On failure the page counter steps back only if no
                                                    // other task has changed it, so the next scroll asks
                                                    // for the same page again. For example, currentPage
                                                    // 2 becomes 3 for the request and returns to 2 if
                                                    // LoadMore gives null.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<>();
                                                }

                                                // New rows are added to the end. An empty page adds
                                                // nothing, and scrolling may trigger the next page.
                                                productItems.addAll(result);

                                                productItemAdapter.notifyDataSetChanged();
                                                productItemAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, 300);
                            }
                        });

                        if(pd != null)
                            pd.dismiss();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Only for a sales receipt: makes sure every filter also requires QuentityOnHand > 0. An empty
     * filter becomes " WHERE QuentityOnHand > 0". Any other filter loses its leading WHERE and is
     * wrapped in parentheses, so an OR inside it cannot bypass the stock condition. A filter that
     * already mentions QuentityOnHand is left alone, so repeated calls do not wrap it twice.
     */
    public void filterData(){
        if(_parent.equals("salesreceipt")){
            if(filterData.equals("")){
                filterData = " WHERE QuentityOnHand > 0";
            }else{
                if (!filterData.contains("QuentityOnHand")) {
                    // Trims first, then removes a leading "where" in any letter case. For example,
                    // "WHERE CategoryID = 5" becomes " CategoryID = 5", which is then wrapped.
                    filterData = filterData.trim().replaceFirst("(?i)^where", "");
                    filterData = " Where (" + filterData + ") AND QuentityOnHand > 0";
                }
            }
        }
    }

    /**
     * Sets up the views, reads the parent extra and starts the first load. Categories arrive
     * later, from inside that load.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product_ex);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // ctx is used later for the progress dialog, the buttons, the badge icons and the
        // adapter's Activity cast.
        ctx = this;
        Helper.setupActivity(this);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Only read when the intent carries extras; otherwise _parent stays "".
            _parent = bundle.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        flContainer = (org.apmem.tools.layouts.FlowLayout) findViewById(R.id.flContainer);
        dvCat = (DrawerLayout)findViewById(R.id.dvCat);
        // When the drawer closes it is sent behind the list again, undoing the bringToFront done
        // when it opens.
        dvCat.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override public void onDrawerOpened(View drawerView) {

            }

            @Override public void onDrawerClosed(View drawerView) {
                sendViewToBack(dvCat);
            }

            @Override public void onDrawerStateChanged(int newState) {

            }
        });

        // The first request is for page currentPage, which is 1 at this point.
        HashMap<String, Object> requestPrm = new HashMap<String, Object>();
        requestPrm.put("pageNum", currentPage);
        requestPrm.put("rowsPerPage", maxRow);

        // Applied before the map is filled, so a sales receipt's first page already contains only
        // items in stock.
        filterData();
        requestPrm.put("filterData", filterData);

        // An empty adapter is attached so the RecyclerView has one until LoadProductItem replaces
        // it.
        recyclerView.setAdapter(new ProductItemAdapter(recyclerView, new ArrayList<ProductItem>(), this));

        LoadProductItem("cf_product_page", requestPrm);
    }

    @SuppressLint("NewApi")
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept for the selection callback in LoadProductItem, which shows and hides the delete and
        // select-all items.
        mnu = menu;
        Helper.setupMenu(menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Collapsing the search restores the home button, clears the text filter and reloads page
        // one. The first null check returns before filterData is reset, so a collapse before the
        // first load leaves the filter unchanged.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                if(productItems == null){return true;}
                filterData = "";
                if(productItems == null){return false;}
                if(productItemAdapter == null){return false;}
                productItemAdapter.allowLoadMore(true);
                if (!productItems.isEmpty()) {
                    productItems.clear();
                    productItemAdapter.notifyDataSetChanged();
                }
                productItems.add(null);
                // Adding Loading View true
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // Same reload sequence as the category buttons: apply the stock rule,
                        // capture the filter, reset to page one and drop the result if the filter
                        // changed meanwhile.
                        filterData();
                        final String searchFilter = filterData;
                        AsyncTask<Integer, Void, List<ProductItem>> task = new AsyncTask<Integer, Void, List<ProductItem>>(){
                            @Override protected void onPreExecute(){
                                super.onPreExecute();
                                currentPage = 1;
                            }

                            @Override protected List<ProductItem> doInBackground(Integer... params) {
                                HashMap<String, Object> requestPrm = new HashMap<>();
                                requestPrm.put("pageNum", 1);
                                requestPrm.put("rowsPerPage", maxRow);

                                requestPrm.put("filterData", searchFilter);
                                return LoadMore("cf_product_page", requestPrm);
                            }

                            @Override protected void onPostExecute(List<ProductItem> result) {
                                if (!searchFilter.equals(filterData)) return;
                                if (!productItems.isEmpty()) {
                                    productItems.clear();
                                    productItemAdapter.notifyDataSetChanged();
                                }

                                if(result == null){result = new ArrayList<>();}
                                productItems.addAll(result);

                                productItemAdapter.notifyDataSetChanged();
                                productItemAdapter.setLoaded();

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);

                return true;
            }
            // While the search field is open, the home button is hidden to leave room in the
            // action bar.
            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true;
            }
        });

        // Links the SearchView to this activity's searchable configuration from SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override public boolean onClose() {
                // Returning false keeps the SearchView's default close behaviour.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(final String sTxt) {
                // single quotes are doubled so the text stays inside the SQL literals
                final String sqlTxt = String.valueOf(sTxt).replace("'", "''");
                // One filter matches the text anywhere in six columns. For example, "ab" gives
                // ItemName LIKE '%ab%' OR ItemCode LIKE '%ab%' and so on. For a sales receipt,
                // filterData() then wraps all the ORs in parentheses before adding the stock
                // condition.
                filterData = "WHERE ItemName LIKE '%" + sqlTxt + "%' OR ItemCode LIKE '%" + sqlTxt + "%' OR CategoryName LIKE '%" + sqlTxt + "%' OR UniversalProductCode LIKE '%" + sqlTxt + "%' OR AlternateLookup LIKE '%" + sqlTxt + "%' "
                        + " OR Attribute LIKE '%" + sqlTxt + "%'";

                if(productItems == null){return false;}
                if(productItemAdapter == null){return false;}
                    productItemAdapter.allowLoadMore(true);
                if (!productItems.isEmpty()) {
                    productItems.clear();
                    productItemAdapter.notifyDataSetChanged();
                }
                // Unlike the other reloads, this one starts at once without a Handler delay.
                productItems.add(null);
                filterData();
                final String searchFilter = filterData;
                AsyncTask<Integer, Void, List<ProductItem>> task = new AsyncTask<Integer, Void, List<ProductItem>>(){
                    @Override protected void onPreExecute(){
                        super.onPreExecute();
                        currentPage = 1;
                    }

                    @Override protected List<ProductItem> doInBackground(Integer... params) {
                        HashMap<String, Object> requestPrm = new HashMap<>();
                        requestPrm.put("pageNum", 1);
                        requestPrm.put("rowsPerPage", maxRow);

                        requestPrm.put("filterData", searchFilter);
                        Log.d("Searching", sTxt);
                        return LoadMore("cf_product_page", requestPrm);
                    }

                    @Override protected void onPostExecute(List<ProductItem> result) {
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished", sTxt);
                        if (!productItems.isEmpty()) {
                            productItems.clear();
                            productItemAdapter.notifyDataSetChanged();
                        }

                        if(result == null){result = new ArrayList<>();}

                        productItems.addAll(result);

                        productItemAdapter.notifyDataSetChanged();
                        productItemAdapter.setLoaded();

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false leaves the SearchView free to run its default submit handling as
                // well.
                return false;
            }
            @Override public boolean onQueryTextChange(String newText) {
                // Typing alone does not search; only submitting the text reloads the list.
                return false;
            }
        });
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int idMenu = item.getItemId();

        // Up from the dashboard goes back to a DashboardActivity brought to the top of the stack;
        // from any other parent the activity just ends with RESULT_CANCELED.
        if(idMenu == android.R.id.home){
            if(_parent.equals("dashboard")) {
                Intent intent = new Intent(getBaseContext(), DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }else{
                Intent intent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                setResult(RESULT_CANCELED);
            }
            finish();
               return true;
        }

        // Opens a new item screen and closes this list.
        if(idMenu == R.id.add){
            Intent intent = new Intent(getBaseContext(), ItemActivity.class);
            intent.putExtra("type", "items");
            intent.putExtra("parent", "items");
            startActivity(intent);
            finish();
            return true;
        }

        // Toggles the right-hand drawer, moving it to the front when opening and to the back when
        // closing, as the drawer listener does.
        if(idMenu == R.id.category){
            Boolean isDrawerOpen = dvCat.isDrawerOpen(Gravity.RIGHT);
            if(isDrawerOpen){
                dvCat.closeDrawer(Gravity.RIGHT);
                sendViewToBack(dvCat);
            }else{
                dvCat.openDrawer(Gravity.RIGHT);
                dvCat.bringToFront();
            }

            return true;
        }

        // Sends the adapter's mapSelectedGson back to the caller as a Serializable "items" extra
        // with RESULT_OK. This branch does not return, so control still passes the delete check
        // and reaches the call to super below.
        if(idMenu == R.id.selectall){
            Map<String, String> item_selections = productItemAdapter.mapSelectedGson;
            Intent intent = new Intent(getBaseContext(), ItemActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("Method", "Items");
            intent.putExtra("ItemCode", "");
            intent.putExtra("items", (Serializable)item_selections);
            setResult(RESULT_OK, intent);
            finish();


        }

        // Asks for confirmation before deleting the selected items.
        if(idMenu == R.id.delete){
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("This record will be deleted.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Map<?, ?> map = productItemAdapter.mapSelected;
                            String prmData = "";

                            for (Map.Entry<?, ?> entry : map.entrySet()) {
                                // Joins the selected keys with commas in the map's iteration
                                // order. For example, keys 12 and 15 give "12,15,", and the
                                // trailing comma is removed to give "12,15".
                                prmData += (String) entry.getKey() + ",";
                            }

                            if (prmData.endsWith(","))
                                prmData = prmData.substring(0, prmData.length()-1);

                            Log.d("delete keys", prmData);

                            // With nothing selected no request is made and the dialog is simply
                            // closed.
                            if(prmData.length() > 0){
                                HashMap<String, Object> requestPrm = new HashMap<>();

                                requestPrm.put("item_ids", prmData.trim());

                                // The adapter is passed along with the request, so
                                // Helper.deleteRecords has access to the list being shown.
                                Helper.deleteRecords(ctx, "cf_deleteitems", requestPrm, "Deleting items, Please wait...", productItemAdapter);

                            }

                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes any open progress dialog when the activity leaves the screen, and clears the field so
     * the dismiss in onPostExecute is skipped.
     */
    @Override protected void onStop(){
        super.onStop();

        if(pd != null){
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Removes the view and adds it back at index 0. Its parent draws children in index order, so
     * the other children are drawn over it and the list shows above the closed drawer.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
