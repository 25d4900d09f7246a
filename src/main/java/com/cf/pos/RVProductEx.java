/*
 * Loads product items into a three-column grid RecyclerView and pages more in as the user scrolls.
 * Items come either from a SOAP web service or, when Helper.useLocalDb is set, from local SQL run
 * through Helper. The constructor wires up the views and starts LoadProductItem for the top list.
 * LoadProductItem resets paging, fetches on an AsyncTask, parses one of four response kinds into
 * productItems, then builds a fresh ProductItemAdapter with click and load-more listeners. Each
 * load-more bumps currentPage and calls LoadMore in the background, and the UI thread appends the
 * page it returns. State is shared through fields: totalPage comes from parsed rows, filterData is
 * used to drop stale pages, and menuSql built in restaurant mode is reused by LoadMore.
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

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds the list state and adapter for one RecyclerView. The context passed in must be an
 * Activity. Item clicks further cast it to SalesReceiptActivity when Helper.isRetail is set, and
 * to SalesReceiptResActivity otherwise.
 */
public class RVProductEx {

    /**
     * Replaced by a new list whenever LoadProductItem parses a successful response, and appended
     * to by load-more. It briefly holds a null placeholder row while a page is pending.
     */
    public List<ProductItem> productItems = new ArrayList<>();
    ArrayList<Category> catList = new ArrayList<>();
    /**
     * Only while this is empty does clicking an item start the cf_search lookup.
     */
    String _parent = "";
    /**
     * Raw string of the last SOAP response; it is written from background threads by both loading
     * paths.
     */
    String resp;
    Menu mnu;

    ProgressDialog pd = null;

    /**
     * Page size, sent as rowsPerPage with every request.
     */
    int maxRow = 15;
    /**
     * One-based page counter. LoadProductItem resets it to 1, each load-more request increments it
     * first, and it is decremented again when the requested page comes back empty.
     */
    int currentPage = 1;
    /**
     * Upper bound checked by load-more. The top queries set it to 1, which stops paging; the paged
     * queries set it to pagingCountPage plus one.
     */
    int totalPage = 0;
    /**
     * Filter text from the latest LoadProductItem call. Load-more snapshots it and discards a page
     * if it has changed by the time the page arrives.
     */
    String filterData = "";
    /**
     * Restaurant menu query with the filter already embedded. LoadProductItem builds it in
     * local-db mode, and LoadMore reuses it so later pages keep the same filter.
     */
    String menuSql = "";
    FlowLayout flContainer;
    DrawerLayout dvCat;
    Context ctx;

    public ProductItemAdapter productItemAdapter;
    RecyclerView recyclerView;
    ProgressBar pb_loading_item;
    TextView empty_view_item;

    /**
     * Requires an Activity context whose layout holds pb_loading_item and empty_view_item. It sets
     * up a three-column grid and attaches an empty adapter so the view has one before data
     * arrives. It then loads page 1 with 15 rows and an empty filter through cf_product_top.
     */
    public RVProductEx(Context context, RecyclerView _recyclerView) {

        recyclerView = _recyclerView;
        ctx = context;
        recyclerView.setLayoutManager(new GridLayoutManager(ctx, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);
        recyclerView.setHasFixedSize(true);

        pb_loading_item = ((Activity) ctx).findViewById(R.id.pb_loading_item);
        empty_view_item = (TextView) ((Activity) ctx).findViewById(R.id.empty_view_item);


        HashMap<String, Object> qryPrms = new HashMap<>();
        qryPrms.put("pageNum", currentPage);
        qryPrms.put("rowsPerPage", maxRow);
        qryPrms.put("filterData", filterData);

        // This placeholder adapter is replaced by a populated one when the first load's task
        // finishes.
        recyclerView.setAdapter(new ProductItemAdapter(recyclerView, new ArrayList(), (Activity) ctx));

        LoadProductItem("cf_product_top", qryPrms);
    }



    /**
     * Starts a fresh first-page load for the given web method. qryPrms must carry pageNum,
     * rowsPerPage and filterData, because the SOAP request and the local queries read them. The
     * parse branch is chosen by the method field of the first response row, not by this argument
     * directly. The work is posted to a Handler, run on the AsyncTask thread pool, and finished on
     * the UI thread by rebuilding the adapter.
     */
    public final void LoadProductItem(String method, HashMap qryPrms) {

        // A non-empty map updates filterData, which load-more later snapshots. A null or empty map
        // keeps the previous filter.
        if (!(qryPrms == null) && qryPrms.size() > 0) {
            filterData = qryPrms.get("filterData").toString();
        }

        // Paging restarts here for every new load, so the next load-more asks for page 2.
        currentPage = 1;
        final String mtd = method;

        // The Handler binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, normally the UI thread. The zero delay only defers the start to the
        // next message.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AsyncTask<Integer, Void, Void> showLoading = new AsyncTask<Integer, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                    }

                    // Runs off the UI thread and writes productItems, totalPage and resp directly.
                    // It always returns null, because onPostExecute reads the fields rather than a
                    // result.
                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                            JSONArray jArray = new JSONArray();
                            // Remote mode: every parameter becomes a string SOAP property named
                            // after its map key, and the request goes to Helper.getServiceUrl().
                            if (Helper.useLocalDb == false) {
                                String SOAP_ACTION = "http://tempuri.org/" + mtd;
                                SoapObject request = new SoapObject("http://tempuri.org/", mtd);

                                for (Iterator it = qryPrms.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry pairs = (Map.Entry) it.next();
                                    request.addProperty(pairs.getKey().toString(), pairs.getValue().toString());

                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // With dotNet set, ksoap2 serialises the request in the
                                // namespace-qualified form that .NET web services expect.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());


                                // Blocks until the service replies; a transport or SOAP fault
                                // throws into the outer catch.
                                androidHttpTransport.call(SOAP_ACTION, envelope);

                                // The service returns one JSON object as a string. Wrapping it in
                                // brackets gives a one-element array whose first element carries
                                // method, success and jsondata.
                                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(resultsRequestSOAP.toString());

                                jArray = new JSONArray("[" + resp + "]");
                            } else {
                                // Local mode builds the SQL here and leaves paging to
                                // Helper.queryPage. In this mode the returned rows serve both as
                                // the status row (row 0) and as the item rows.
                                String sqlQry = "";
                                // The retail query selects every item with its category and
                                // colour. The filter is not embedded in it but passed separately
                                // to queryPage.
                                if (Helper.isRetail) {
                                    sqlQry = "SELECT * FROM (" +
                                            "SELECT TblItem.ItemID, TblItem.ItemCode, TblColor.ColorName, TblItem.RegPrice," +
                                            "TblItem.ItemName, TblCategory.CategoryName, TblCategory.CategoryCode, TblCategory.CategoryID " +

                                            " FROM " +
                                            "TblItem INNER JOIN " +
                                            "TblCategory ON TblItem.CategoryID = TblCategory.CategoryID LEFT OUTER JOIN " +
                                            "TblContact ON TblItem.VendorID = TblContact.ContactID INNER JOIN " +
                                            "TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID LEFT OUTER JOIN " +
                                            "TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID LEFT OUTER JOIN " +
                                            "TblColor ON TblItem.ColorID = TblColor.ColorID " +
                                            ") AS T";
                                } else {
                                    // The restaurant query joins items to their menu categories
                                    // and embeds filterData between the joins and the Order By, so
                                    // the filter must be a clause that fits there. Column names in
                                    // the filter are qualified first: WHERE MenuCategory =
                                    // 'Drinks' becomes WHERE TblMenuCategory.MenuCategory =
                                    // 'Drinks', and MainMenuID becomes TblMainMenu.MainMenuID.
                                    // MenuCategory is selected as a real column only when a filter
                                    // is given. The finished query is also kept in menuSql.
                                    sqlQry = menuSql = "SELECT * FROM (\n" +
                                            "SELECT distinct TblMenuCategory.ItemID, TblItem.ItemCode, TblColor.ColorName, TblItem.ItemName,TblCategory.CategoryName, TblCategory.CategoryCode, TblCategory.CategoryID,\n" +
                                            "TblItem.RegPrice,'' AS OrgDisc, " +
                                            (qryPrms.get("filterData").toString().equals("") ? "''" : "TblMenuCategory.MenuCategory") + " AS MenuCategory, " +
                                            "/*TblMenuCategory.*/ '' AS MainMenuID, " +
                                            "'' AS ItemImage\n" +
                                            "FROM TblItem \n" +
                                            "INNER JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID \n" +
                                            "INNER JOIN TblMenuCategory  ON TblItem.ItemID = TblMenuCategory.ItemID\n" +
                                            "INNER JOIN TblMainMenu ON TblMenuCategory.MainMenuID = TblMainMenu.MainMenuID\n" +
                                            "LEFT OUTER JOIN TblColor ON TblItem.ColorID = TblColor.ColorID  " +
                                            qryPrms.get("filterData").toString().replace("MenuCategory", "TblMenuCategory.MenuCategory").replace("MainMenuID", "TblMainMenu.MainMenuID") +
                                            " Order By ItemCode" +
                                            ") AS T";
                                }

                                // The menu query already contains the filter, so it is not passed again
                                jArray = Helper.queryPage(mtd, sqlQry, qryPrms.get("pageNum").toString(), qryPrms.get("rowsPerPage").toString(), Helper.isRetail ? qryPrms.get("filterData").toString() : "");


                            }

                            // An empty result leaves productItems untouched, so onPostExecute
                            // rebuilds the adapter around the previous items.
                            if (jArray.length() == 0)
                                return null;

                            // Row 0 must contain method and success, otherwise getString throws
                            // into the outer catch. Only a success of "1" combined with one of the
                            // four known method names gets parsed.
                            String method = jArray.getJSONObject(0).getString("method");
                            String success = jArray.getJSONObject(0).getString("success");

                            // Retail paged results. Remotely the items are a JSON array string
                            // stored inside jsondata; locally they are the returned rows
                            // themselves.
                            if (method.equals("cf_product_short_page") && success.equals("1")) {
                                String jsondata = "";
                                if (Helper.useLocalDb == false)
                                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                                else
                                    jsondata = jArray.toString();
                                try {
                                    JSONArray jsonArr = new JSONArray(jsondata);

                                    // A new list is assigned rather than the old one cleared. If a
                                    // JSONException stops the loop, the rows parsed before it stay
                                    // in this new list.
                                    productItems = new ArrayList<>();
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        String ItemID = jsonArr.getJSONObject(i).getString("ItemID");
                                        String ItemCode = jsonArr.getJSONObject(i).getString("ItemCode");
                                        String ItemName = jsonArr.getJSONObject(i).getString("ItemName");
                                        String ColorName = jsonArr.getJSONObject(i).getString("ColorName");
                                        String RegPrice = jsonArr.getJSONObject(i).getString("RegPrice");


                                        // Each row overwrites totalPage, so the last row's value
                                        // wins. For example, pagingCountPage 3 gives totalPage 4,
                                        // and load-more keeps requesting while currentPage is
                                        // below 4.
                                        totalPage = Helper.toInt(jsonArr.getJSONObject(i).getString("pagingCountPage"));

                                        totalPage++;

                                        String ItemImage2 = "";
                                        if (Helper.useLocalDb == false) {
                                            // Remote rows carry the image directly in their
                                            // ProductImage field.
                                            ItemImage2 = jsonArr.getJSONObject(i).getString("ProductImage");
                                        } else {
                                            /* Read the product image from the custom field table */
                                            try {
                                                // Looks up the item's custom fields. If several rows
                                                // are named Item Picture, the last one wins. Any
                                                // failure is logged and leaves the image as an empty
                                                // string.
                                                JSONArray jArrCF = Helper.queryLocalDb(mtd, "SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);
                                                for (int j = 0; j < jArrCF.length(); j++) {
                                                    if (jArrCF.getJSONObject(j).getString("CustomFieldName").equals("Item Picture")) {
                                                        ItemImage2 = jArrCF.getJSONObject(j).getString("Value");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.d("Image read error", ex.getMessage());
                                            }
                                        }

                                        // Only id, code, name, colour, price and image are filled;
                                        // every other positional argument is an empty string. In
                                        // the retail branches the image is the last argument.
                                        productItems.add(
                                                new ProductItem(ItemID, ItemCode, ItemName, "", "", "", "", "", "", "", "", "", "", "",
                                                        ColorName, "", "", "", "", "", "", "", RegPrice, "", "", "", "", "", "", "", "", "", "", "", "", "", "", ItemImage2)
                                        );
                                    }

                                } catch (JSONException e) {
                                    Log.d("JSON Item: ", "Error in item parser.");
                                }
                            }


                            else if (method.equals("cf_product_top") && success.equals("1")) {
                                // Same jsondata rule as above: the nested string remotely, the raw
                                // rows locally.
                                String jsondata = "";
                                if (Helper.useLocalDb == false)
                                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                                else
                                    jsondata = jArray.toString();
                                try {
                                    JSONArray jsonArr = new JSONArray(jsondata);

                                    productItems = new ArrayList<>();
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        String ItemID = jsonArr.getJSONObject(i).getString("ItemID");
                                        String ItemCode = jsonArr.getJSONObject(i).getString("ItemCode");
                                        String ItemName = jsonArr.getJSONObject(i).getString("ItemName");
                                        String ColorName = jsonArr.getJSONObject(i).getString("ColorName");
                                        String RegPrice = jsonArr.getJSONObject(i).getString("RegPrice");


                                        // Pinning totalPage at 1 makes currentPage 1 >= totalPage,
                                        // so load-more returns before requesting anything after a
                                        // top list.
                                        totalPage = 1;

                                        String ItemImage2 = "";
                                        if (Helper.useLocalDb == false) {
                                            ItemImage2 = jsonArr.getJSONObject(i).getString("ProductImage");
                                        } else {
                                            /* Read the product image from the custom field table */
                                            try {
                                                JSONArray jArrCF = Helper.queryLocalDb(mtd, "SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);
                                                for (int j = 0; j < jArrCF.length(); j++) {
                                                    if (jArrCF.getJSONObject(j).getString("CustomFieldName").equals("Item Picture")) {
                                                        ItemImage2 = jArrCF.getJSONObject(j).getString("Value");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.d("Image read error", ex.getMessage());
                                            }
                                        }

                                        productItems.add(
                                                new ProductItem(ItemID, ItemCode, ItemName, "", "", "", "", "", "", "", "", "", "", "",
                                                        ColorName, "", "", "", "", "", "", "", RegPrice, "", "", "", "", "", "", "", "", "", "", "", "", "", "", ItemImage2)
                                        );
                                    }

                                } catch (JSONException e) {
                                    Log.d("JSON Item: ", "Error in item parser.");
                                }
                            }


                            else if (method.equals("cf_productres_short_page") && success.equals("1")) {
                                // Restaurant paged results. Each row also needs pagingCountPage,
                                // which sets totalPage by the same plus-one rule as the retail
                                // paged branch.
                                String jsondata = "";
                                if (Helper.useLocalDb == false)
                                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                                else
                                    jsondata = jArray.toString();
                                try {
                                    JSONArray jsonArr = new JSONArray(jsondata);

                                    productItems = new ArrayList<>();
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        String ItemID = jsonArr.getJSONObject(i).getString("ItemID");
                                        String ItemCode = jsonArr.getJSONObject(i).getString("ItemCode");
                                        String ItemName = jsonArr.getJSONObject(i).getString("ItemName");
                                        String ColorName = jsonArr.getJSONObject(i).getString("ColorName");
                                        String ItemImage = jsonArr.getJSONObject(i).getString("ItemImage");
                                        String RegPrice = jsonArr.getJSONObject(i).getString("RegPrice");


                                        totalPage = Helper.toInt(jsonArr.getJSONObject(i).getString("pagingCountPage"));

                                        totalPage++;

                                        String ItemImage2 = "";
                                        if (Helper.useLocalDb == false) {
                                            ItemImage2 = jsonArr.getJSONObject(i).getString("ProductImage");
                                        } else {
                                            /* Read the product image from the custom field table */
                                            try {
                                                JSONArray jArrCF = Helper.queryLocalDb(mtd, "SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);
                                                for (int j = 0; j < jArrCF.length(); j++) {
                                                    if (jArrCF.getJSONObject(j).getString("CustomFieldName").equals("Item Picture")) {
                                                        ItemImage2 = jArrCF.getJSONObject(j).getString("Value");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.d("Image read error", ex.getMessage());
                                            }
                                        }

                                        // Restaurant items use a shorter argument list than retail
                                        // items, with the image third from the end instead of
                                        // last.
                                        productItems.add(
                                                new ProductItem(ItemID, ItemCode, ItemName, "", "", "", "", "", "", "", "", "", "", "",
                                                        ColorName, "", "", "", "", "", "", "", RegPrice, "", "", "", "", "", "", "", "", "", "", ItemImage2, "", "")
                                        );
                                    }

                                } catch (JSONException e) {
                                    Log.d("JSON Item: ", "Error in item parser.");
                                }
                            }


                            else if (method.equals("cf_productres_top") && success.equals("1")) {
                                // Restaurant top results. totalPage is pinned at 1 further down,
                                // which blocks load-more just as in the retail top branch.
                                String jsondata = "";
                                if (Helper.useLocalDb == false)
                                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                                else
                                    jsondata = jArray.toString();

                                try {
                                    JSONArray jsonArr = new JSONArray(jsondata);

                                    productItems = new ArrayList<>();
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        String ItemID = jsonArr.getJSONObject(i).getString("ItemID");
                                        String ItemCode = jsonArr.getJSONObject(i).getString("ItemCode");
                                        String ItemName = jsonArr.getJSONObject(i).getString("ItemName");
                                        String ColorName = jsonArr.getJSONObject(i).getString("ColorName");
                                        String RegPrice = jsonArr.getJSONObject(i).getString("RegPrice");


                                        String ItemImage2 = "";
                                        if (Helper.useLocalDb == false) {
                                            ItemImage2 = jsonArr.getJSONObject(i).getString("ProductImage");
                                        } else {
                                            /* Read the product image from the custom field table */
                                            try {
                                                JSONArray jArrCF = Helper.queryLocalDb(mtd, "SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);
                                                for (int j = 0; j < jArrCF.length(); j++) {
                                                    if (jArrCF.getJSONObject(j).getString("CustomFieldName").equals("Item Picture")) {
                                                        ItemImage2 = jArrCF.getJSONObject(j).getString("Value");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.d("Image read error", ex.getMessage());
                                            }
                                        }

                                        totalPage = 1;

                                        productItems.add(
                                                new ProductItem(ItemID, ItemCode, ItemName, "", "", "", "", "", "", "", "", "", "", "",
                                                        ColorName, "", "", "", "", "", "", "", RegPrice, "", "", "", "", "", "", "", "", "", "", ItemImage2, "", "")
                                        );
                                    }

                                } catch (JSONException e) {
                                    Log.d("JSON Item: ", "Error in item parser.");
                                }
                            } else {
                                // Reached for an unrecognised method name or any success value
                                // other than "1"; productItems keeps its previous contents.
                                Log.d("Item : ", "Item not found.");
                            }


                        } catch (Exception e) {
                            // Network, SOAP and parse failures end here. productItems is left as
                            // it was, or as a partly filled new list if the failure came
                            // mid-parse.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                            return null;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        if (pd != null) {
                            pd.dismiss();
                        }


                        // A new adapter is built on every load instead of updating the old one, so
                        // both listeners are attached again below. It uses the four-argument form
                        // with true, unlike the constructor's empty adapter.
                        productItemAdapter = new ProductItemAdapter(recyclerView, productItems, (Activity) ctx, true);

                        // Both cases hide the progress bar. An empty result shows the empty view
                        // with its message, and otherwise the list is shown.
                        if (productItems.size() == 0) {
                            pb_loading_item.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            empty_view_item.setVisibility(View.VISIBLE);
                            empty_view_item.setText("No data available");
                        } else {
                            pb_loading_item.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            empty_view_item.setVisibility(View.GONE);
                        }

                        // Only the click action does real work; selected and deselected are only
                        // logged.
                        productItemAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String action, int position, Map<String, String> extras) {
                                switch (action) {
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                    case "click":
                                        // A position of -1 is ignored. The item's code, not its
                                        // id, is sent as the search term to the hosting activity's
                                        // callWebMethod. The cast needs a SalesReceiptActivity in
                                        // retail mode and a SalesReceiptResActivity otherwise.
                                        if (position > -1) {
                                            String itemid = productItems.get(position).getItemID();
                                            String code = productItems.get(position).getItemCode();
                                            if (_parent.equals("")) {
                                                HashMap<String, Object> qryPrmsBkodeSrc = new HashMap<>();
                                                qryPrmsBkodeSrc.put("search", code);

                                                if (Helper.isRetail) {
                                                    ((SalesReceiptActivity) ctx).callWebMethod("cf_search", qryPrmsBkodeSrc, "POS Searching Item");
                                                } else {
                                                    ((SalesReceiptResActivity) ctx).callWebMethod("cf_search", qryPrmsBkodeSrc, "POS Searching Item");
                                                }
                                            }
                                            Log.d("Item Click", "onItemClick position: " + productItems.get(position).getItemName());
                                        }
                                        break;

                                }

                            }
                        });


                        // Replaces whatever adapter the view held, including the empty one set in
                        // the constructor.
                        recyclerView.setAdapter(productItemAdapter);

                        // Load-more flow: check the guards, append a null placeholder row, then
                        // after 300 ms remove it and fetch the next page in the background.
                        productItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // Returns early while the adapter's getLoadedSatatus reports true.
                                // This class calls setLoaded after each fetched page is appended.
                                if (productItemAdapter.getLoadedSatatus()) {
                                    return;
                                }

                                Log.d("Load more", "" + currentPage);

                                // With no items there is nothing to page after, for example after
                                // clearAll or an empty first load.
                                if (productItems.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // Stops at the last page. After a top load totalPage is 1. After a
                                // paged load with pagingCountPage 3, requests stop once
                                // currentPage reaches 4.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Placeholder row for the loading indicator
                                productItems.add(null);

                                // Posting defers the notification until after the current
                                // RecyclerView callback. The placeholder is the last element, so
                                // its index is the size minus one.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        productItemAdapter.notifyItemInserted(productItems.size() - 1);
                                    }
                                });

                                // After 300 ms the placeholder is removed again before the fetch
                                // starts, so the loading row shows only for that delay, not for
                                // the whole request.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (productItems.size() > 0) {
                                            // Removing the last element takes out the placeholder
                                            // added above. The new size equals its old index,
                                            // which is the position reported to the adapter.
                                            productItems.remove(productItems.size() - 1);
                                            productItemAdapter.notifyItemRemoved(productItems.size());
                                        }


                                        // Freezes the filter at request time, so onPostExecute can
                                        // tell whether a page belongs to an older filter.
                                        final String searchFilter = filterData;
                                        AsyncTask<Integer, Void, List<ProductItem>> showLoading = new AsyncTask<Integer, Void, List<ProductItem>>() {

                                            @Override
                                            protected void onPreExecute() {
                                                // The increment runs on the UI thread before
                                                // doInBackground reads currentPage. After the first
                                                // load (page 1), this request therefore asks for
                                                // page 2.
                                                currentPage++;
                                            }

                                            @Override
                                            protected List<ProductItem> doInBackground(Integer... params) {
                                                HashMap<String, Object> qryPrms = new HashMap<>();
                                                qryPrms.put("pageNum", currentPage);
                                                qryPrms.put("rowsPerPage", maxRow);
                                                qryPrms.put("filterData", searchFilter);

                                                Log.d("currentPage", String.valueOf(currentPage));
                                                // Follow-up pages always use the paged method names,
                                                // whatever method the first load used.
                                                if (Helper.isRetail)
                                                    return LoadMore("cf_product_short_page", qryPrms);
                                                else
                                                    return LoadMore("cf_productres_short_page", qryPrms);
                                            }

                                            @Override
                                            protected void onPostExecute(List<ProductItem> result) {
                                                // If LoadProductItem has since run with a different
                                                // filter, this page is dropped and no state is
                                                // changed.
                                                if (!searchFilter.equals(filterData)) return;
                                                // An empty page rolls currentPage back, so the next
                                                // scroll asks for the same page again. LoadMore
                                                // never returns null, so this check cannot fail on a
                                                // null result.
                                                if (result.isEmpty()) {
                                                    currentPage--;
                                                }
                                                // The placeholder was already removed, so the new
                                                // rows go straight after the real items. The whole
                                                // list is then refreshed and setLoaded is called on
                                                // the adapter.
                                                productItems.addAll(result);
                                                productItemAdapter.notifyDataSetChanged();
                                                productItemAdapter.setLoaded();

                                                return;
                                            }
                                        };
                                        // Runs on the thread pool so the fetch is not queued
                                        // behind other AsyncTasks on the default serial executor.
                                        showLoading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                }, 300);

                            }
                        });

                        if (pd != null) {
                            pd.dismiss();
                        }

                    }


                };
                showLoading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, 0);
    }


    /**
     * Fetches one page synchronously on the caller's thread, so it must run off the UI thread; the
     * load-more task calls it from doInBackground. It returns a new list that is empty on failure,
     * on an unknown method or on an empty response, and partly filled if parsing stops midway. As
     * side effects it overwrites totalPage from the parsed rows and, in remote mode, resp.
     */
    final List<ProductItem> LoadMore(String method, HashMap qryPrms) {


        List<ProductItem> pitm = new ArrayList<>();

        try {
            JSONArray jArray = new JSONArray();
            // Same SOAP request shape as in LoadProductItem: every parameter as a string property,
            // and the reply wrapped into a one-element JSON array.
            if (Helper.useLocalDb == false) {
                String SOAP_ACTION = "http://tempuri.org/" + method;
                SoapObject request = new SoapObject("http://tempuri.org/", method);

                for (Iterator it = qryPrms.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    request.addProperty(pairs.getKey().toString(), pairs.getValue().toString());

                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());


                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();

                resp = String.valueOf(resultsRequestSOAP.toString());

                jArray = new JSONArray("[" + resp + "]");
            } else {
                // Retail mode uses this fixed item query and passes filterData to queryPage.
                // Restaurant mode instead reuses menuSql, so a local-mode restaurant
                // LoadProductItem must have run first; until then menuSql is still empty.
                String sqlQry = "SELECT * FROM (" +
                        "SELECT TblItem.ItemID, TblItem.ItemCode, TblColor.ColorName, TblItem.RegPrice," +
                        "TblItem.ItemName, TblCategory.CategoryName, TblCategory.CategoryCode, TblCategory.CategoryID " +
                        " FROM " +
                        "TblItem INNER JOIN" +
                        "\tTblCategory ON TblItem.CategoryID = TblCategory.CategoryID LEFT OUTER JOIN " +
                        "TblContact ON TblItem.VendorID = TblContact.ContactID INNER JOIN " +
                        "TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID LEFT OUTER JOIN " +
                        "TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID LEFT OUTER JOIN " +
                        "TblColor ON TblItem.ColorID = TblColor.ColorID " +
                        ") AS T";
                // The restaurant's menu query already holds its filter (see LoadProductItem)
                jArray = Helper.queryPage(method, Helper.isRetail ? sqlQry : menuSql, qryPrms.get("pageNum").toString(), qryPrms.get("rowsPerPage").toString(), Helper.isRetail ? qryPrms.get("filterData").toString() : "");
            }
            // An empty result returns the empty list, which the caller treats as an empty page and
            // answers by rolling currentPage back.
            if (jArray.length() == 0)
                return pitm;

            // Only the two paged method names are parsed here; any other method or a success value
            // other than "1" yields the empty list.
            String method2 = jArray.getJSONObject(0).getString("method");
            String success = jArray.getJSONObject(0).getString("success");

            // Retail page: the same field mapping as the first load's retail paged branch, with
            // totalPage refreshed from every row.
            if (method2.equals("cf_product_short_page") && success.equals("1")) {
                String jsondata = "";
                if (Helper.useLocalDb == false)
                    jsondata = jArray.getJSONObject(0).getString("jsondata");
                else
                    jsondata = jArray.toString();
                try {
                    JSONArray jsonArr = new JSONArray(jsondata);

                    for (int i = 0; i < jsonArr.length(); i++) {
                        String ItemID = jsonArr.getJSONObject(i).getString("ItemID");
                        String ItemCode = jsonArr.getJSONObject(i).getString("ItemCode");
                        String ItemName = jsonArr.getJSONObject(i).getString("ItemName");
                        String ColorName = jsonArr.getJSONObject(i).getString("ColorName");
                        String RegPrice = jsonArr.getJSONObject(i).getString("RegPrice");


                        // The last row wins again: pagingCountPage 5 gives totalPage 6.
                        totalPage = Helper.toInt(jsonArr.getJSONObject(i).getString("pagingCountPage"));

                        totalPage++;

                        String ItemImage2 = "";
                        if (Helper.useLocalDb == false) {
                            ItemImage2 = jsonArr.getJSONObject(i).getString("ProductImage");
                        } else {
                            /* Read the product image from the custom field table */
                            try {
                                // The image lookup matches the first load: the last Item Picture
                                // row wins, and a failure leaves the image empty.
                                JSONArray jArrCF = Helper.queryLocalDb(method, "SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);
                                for (int j = 0; j < jArrCF.length(); j++) {
                                    if (jArrCF.getJSONObject(j).getString("CustomFieldName").equals("Item Picture")) {
                                        ItemImage2 = jArrCF.getJSONObject(j).getString("Value");
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("Image read error", ex.getMessage());
                            }
                        }
                        pitm.add(
                                new ProductItem(ItemID, ItemCode, ItemName, "", "", "", "", "", "", "", "", "", "", "",
                                        ColorName, "", "", "", "", "", "", "", RegPrice, "", "", "", "", "", "", "", "", "", "", "", "", "", "", ItemImage2)
                        );

                    }

                } catch (JSONException e) {
                    Log.e("JSON Item: ", Log.getStackTraceString(e));
                }
            }


            // Restaurant page: the image goes third from the end of the ProductItem arguments, as
            // in the first load.
            if (method2.equals("cf_productres_short_page") && success.equals("1")) {
                // Locally the rows themselves are the items; remotely they are the array string
                // inside jsondata.
                String jsondata = Helper.useLocalDb ? jArray.toString() : jArray.getJSONObject(0).getString("jsondata");

                try {
                    JSONArray jsonArr = new JSONArray(jsondata);

                    for (int i = 0; i < jsonArr.length(); i++) {
                        String ItemID = jsonArr.getJSONObject(i).getString("ItemID");
                        String ItemCode = jsonArr.getJSONObject(i).getString("ItemCode");
                        String ItemName = jsonArr.getJSONObject(i).getString("ItemName");
                        String ColorName = jsonArr.getJSONObject(i).getString("ColorName");
                        String RegPrice = jsonArr.getJSONObject(i).getString("RegPrice");
                        String ItemImage2 = "";
                        if (Helper.useLocalDb == false) {
                            ItemImage2 = jsonArr.getJSONObject(i).getString("ProductImage");
                        } else {
                            /* Read the product image from the custom field table */
                            try {
                                JSONArray jArrCF = Helper.queryLocalDb(method, "SELECT CustomFieldName, Value from TblCustomFieldValue Left Join TblCustomField on TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID  where TblCustomFieldValue.ItemID='" + ItemID + "'", null);
                                for (int j = 0; j < jArrCF.length(); j++) {
                                    if (jArrCF.getJSONObject(j).getString("CustomFieldName").equals("Item Picture")) {
                                        ItemImage2 = jArrCF.getJSONObject(j).getString("Value");
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("Image read error", ex.getMessage());
                            }
                        }

                        // totalPage is updated here too, after the image lookup, by the same
                        // plus-one rule.
                        totalPage = Helper.toInt(jsonArr.getJSONObject(i).getString("pagingCountPage"));

                        totalPage++;

                        pitm.add(
                                new ProductItem(ItemID, ItemCode, ItemName, "", "", "", "", "", "", "", "", "", "", "",
                                        ColorName, "", "", "", "", "", "", "", RegPrice, "", "", "", "", "", "", "", "", "", "", ItemImage2, "", "")
                        );
                    }

                } catch (JSONException e) {
                    Log.e("JSON Item: ", Log.getStackTraceString(e));
                }
            }

        } catch (Exception e) {
            // Any network or parse failure falls through to returning whatever was collected so
            // far.
            Log.e("JSON Error", Log.getStackTraceString(e));
        }
        return pitm;
    }


    /**
     * Hides the list and shows the progress bar while a new load is pending, and empties
     * productItems in place so the current adapter shows nothing. productItemAdapter is assigned
     * only when a load finishes, so this needs one completed load first. With the list empty,
     * load-more returns at its size check.
     */
    public void clearAll() {

        recyclerView.setVisibility(View.GONE);
        pb_loading_item.setVisibility(View.VISIBLE);
        productItems.clear();
        productItemAdapter.notifyDataSetChanged();

    }

    /**
     * Moves child to index 0 of its parent. The default ViewGroup drawing order paints that index
     * first, so the child ends up behind its siblings. A view with no parent is left alone. The
     * child is removed before being re-added because addView throws if the child still has a
     * parent.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
