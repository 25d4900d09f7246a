/*
 * Lists sales that were put on hold, fifteen per page, and lets the user reopen one in
 * SalesReceiptActivity or delete a selection of them. Rows come from a SOAP web service or from
 * the local SQLite store, depending on Helper.useLocalDb. Both paths yield a JSON array whose
 * first object carries method and success values, and the rows are then turned into HoldSale
 * objects. onCreate loads page one through LoadHoldSale, which also builds the adapter with its
 * click and load-more listeners; paging, search submit and search collapse then fetch pages
 * through LoadMore on background tasks. The shared fields filterData, currentPage and totalPage
 * tie these together, and filterDataCounter runs before each page request so every one is limited
 * to Helper.counterId.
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
 * Most state lives in fields because the listeners and tasks created in LoadHoldSale and
 * onCreateOptionsMenu read and replace it long after the creating method has returned.
 */
public class SearchHoldSale extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, the adapter and Helper
     * calls, including from the anonymous classes below.
     */
    Context ctx;
    /**
     * Raw text of the latest SOAP response; it is written on background threads by LoadHoldSale
     * and LoadMore and is only read right after being set.
     */
    String  resp;
    /**
     * Value of the parent extra; "dashboard" makes the home button open DashboardActivity instead
     * of returning a cancelled result. It stays empty when the intent has no extras.
     */
    String _parent = "";
    /**
     * Options menu stored by onCreateOptionsMenu; the item-click listener uses it to show or hide
     * the delete item, so it is null until the menu has been created.
     */
    Menu mnu;
    /**
     * Progress dialog for the first load; onStop dismisses it and clears the field, so the task's
     * later null check skips a second dismiss.
     */
    ProgressDialog pd = null;
    RecyclerView recyclerView;
    /**
     * Set when the first load finishes. The placeholder adapter from onCreate is never stored
     * here, so code that needs the real adapter checks this field for null.
     */
    HoldSaleAdapter holdSaleAdapter;
    /**
     * Backing list of the adapter. It stays null until the first load's background task assigns
     * it, and a null entry at the end stands for the loading row while a page is fetched.
     */
    List<HoldSale> holdSales;
    /**
     * maxRow is sent as rowsPerPage with every request. currentPage is 1-based and is advanced
     * before a page is fetched. totalPage comes from the last received row's pagingCountPage plus
     * one, and loading more stops once currentPage reaches it.
     */
    int maxRow=15, currentPage=1, totalPage=0;
    /**
     * SQL filter text sent with each page request. Empty means no search; filterDataCounter turns
     * it into a Where clause with the counter restriction, and the stale-result checks compare it
     * with the text a request was sent with.
     */
    String filterData = "";
    /**
     * Loads the first page and builds the adapter with its listeners. params must hold pageNum,
     * rowsPerPage and filterData, and each value is sent as text. The request starts 100 ms later
     * on the thread pool while the progress dialog shows.
     */
    private void LoadHoldSale(final String Method, final HashMap params)
    {
        // Takes the caller's prepared filter, so the later stale checks compare against the same
        // text that was sent.
        if(params != null && params.size() > 0) {
            filterData = params.get("filterData").toString();
        }

        final List<HoldSale> result = new ArrayList<>();

        // Cancelable, so the user can close it with Back while the request goes on; onPostExecute
        // still builds the list afterwards.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading hold sales, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);

        pd.show();
        // The Runnable is posted to the thread that calls this method, and the task starts after a
        // 100 ms delay, once this method has returned.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                new AsyncTask<Integer, Void, Void>(){
                    @Override
                    protected void onPreExecute()
                    {

                    }
                    @Override
                    protected Void doInBackground(Integer... Param)
                    {

                        try {
                            JSONArray mArrVal = new JSONArray();
                            if(!Helper.useLocalDb) {
                                // Online path: a single SOAP 1.1 call whose operation name is
                                // Method. dotNet set to true makes ksoap2 use its .NET-style
                                // serialization for the envelope.
                                String SOAP_ACTION = "http://tempuri.org/"+Method;
                                SoapObject request = new SoapObject("http://tempuri.org/",Method);

                                // Every entry becomes a string property, so a number such as
                                // pageNum 1 is sent as "1".
                                for (Object mapEntry : params.entrySet()) {
                                    request.addProperty(((Map.Entry) mapEntry).getKey().toString(), ((Map.Entry) mapEntry).getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);

                                // The reply is cast to SoapPrimitive; a reply of any other type
                                // throws into the outer catch.
                                SoapPrimitive resSoap = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(resSoap.toString());

                                // The reply is one JSON object in text form. Wrapping it in
                                // brackets lets both paths read an array whose element 0 holds
                                // method, success and, online, a jsondata string with the rows.
                                mArrVal = new JSONArray("[" + resp + "]");

                            } else {
                                //using sqlite
                                String s = "SELECT * FROM ( SELECT TblSaleHoldDetail.uid, TblSaleHoldDetail.userid, TblSaleHoldDetail.contactid, TblSaleHoldDetail.counterid, \n" +
                                        "SUM(TblSaleHoldDetail.qty) AS qty, SUM(TblSaleHoldDetail.qty * TblSaleHoldDetail.unitprice) AS total, \n" +
                                        " TblSaleHoldDetail.dt,  \n" +
                                        " strftime('%H:%M',TblSaleHoldDetail.dt, 'unixepoch', 'localtime') AS tm, \n" +
                                        "TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName,  \n" +
                                        "Security_Users.UserName, TblCounter.CounterCode, TblCounter.CounterName, TblSaleHoldDetail.disc, TblSaleHoldDetail.tax  \n" +
                                        "FROM TblSaleHoldDetail LEFT OUTER JOIN  \n" +
                                        "TblCounter ON TblSaleHoldDetail.counterid = TblCounter.CounterID LEFT OUTER JOIN Security_Users ON TblSaleHoldDetail.userid = Security_Users.UserID LEFT OUTER JOIN TblContact ON TblSaleHoldDetail.contactid = TblContact.ContactID  \n" +
                                        "GROUP BY TblSaleHoldDetail.uid, TblSaleHoldDetail.userid, TblSaleHoldDetail.contactid, TblSaleHoldDetail.counterid, TblSaleHoldDetail.dt, TblContact.ContactCode, TblContact.CompanyName,  \n" +
                                        "TblContact.Titel, TblContact.FirstName, TblContact.LastName, Security_Users.UserName, TblCounter.CounterCode, TblCounter.CounterName, TblSaleHoldDetail.disc, TblSaleHoldDetail.tax ORDER BY TblSaleHoldDetail.dt desc \n" +
                                        " " +
                                        " ) AS T";
                                // Local path: the inner query collapses detail lines into one row
                                // per hold uid, summing qty and qty times unitprice into total,
                                // and showing dt, read as Unix seconds, as local HH:MM in tm.
                                // Wrapping it as T gives a filter applied outside it these
                                // aliases, such as CounterName or total. Page number, page size
                                // and filter go to Helper.queryPage as strings.
                                mArrVal = Helper.queryPage(Method,s,params.get("pageNum").toString(),params.get("rowsPerPage").toString(), params.get("filterData").toString());

                            }
                            // With no data the task returns before holdSales is touched, so on the
                            // first load the list can still be null here; onPostExecute then
                            // substitutes an empty list.
                            if(mArrVal.length() == 0)
                                return null;

                            // Both keys must exist in element 0, or JSONException reaches the
                            // outer catch before holdSales is replaced. In local mode that element
                            // is the first result row, so rows from Helper.queryPage must carry
                            // these keys.
                            String retMethod = mArrVal.getJSONObject(0).getString("method");
                            String retSuccess = mArrVal.getJSONObject(0).getString("success");

                            // A fresh list replaces the old one before the reply is checked, so a
                            // reply that fails the check below leaves the screen empty rather than
                            // showing old rows.
                            holdSales = new ArrayList<HoldSale>();

                            // Only success "1" for the cf_salehold_page method is accepted;
                            // anything else is logged and ends as an empty list.
                            if (retMethod.equals("cf_salehold_page") && retSuccess.equals("1"))
                            {
                                // Online the rows sit as a JSON string inside jsondata; locally
                                // the queried array itself is the row list.
                                String jsonData = !Helper.useLocalDb ? mArrVal.getJSONObject(0).getString("jsondata") : mArrVal.toString();
                                try {
                                    JSONArray resalt = new JSONArray(jsonData);
                                    for (int i = 0; i < resalt.length(); i++) {
                                        // Each key read below must exist in every row; a missing
                                        // key throws, which ends the loop while keeping the rows
                                        // already added.
                                        String _id = resalt.getJSONObject(i).getString("uid");
                                        String _userid = resalt.getJSONObject(i).getString("userid");
                                        String _username = resalt.getJSONObject(i).getString("UserName");
                                        String _contactid = resalt.getJSONObject(i).getString("contactid");
                                        String _counterid = resalt.getJSONObject(i).getString("counterid");
                                        String _qty = Helper.formatAmount(resalt.getJSONObject(i).getString("qty"));
                                        String _disc = resalt.getJSONObject(i).getString("disc");
                                        String _tax = resalt.getJSONObject(i).getString("tax");
                                        String _date = Helper.formatDate(resalt.getJSONObject(i).getString("dt"));
                                        String _time = resalt.getJSONObject(i).getString("tm");
                                        String _contactcode = Helper.cleanText(resalt.getJSONObject(i).getString("ContactCode"));
                                        String _companyname = Helper.cleanText(resalt.getJSONObject(i).getString("CompanyName"));
                                        String _cTitle = Helper.cleanText(resalt.getJSONObject(i).getString("Titel"));
                                        String _cFirstName = Helper.cleanText(resalt.getJSONObject(i).getString("FirstName"));
                                        String _cLastName = Helper.cleanText(resalt.getJSONObject(i).getString("LastName"));
                                        String _countername = resalt.getJSONObject(i).getString("CounterName");
                                        String _total = Helper.formatAmount(resalt.getJSONObject(i).getString("total"));
                                        // SQLite query for one hold's line items, with item,
                                        // category, vendor, measure and colour data. It also
                                        // computes HasBulkOffer as a count of active bulk offers,
                                        // OrgDisc as the highest active discount for the item, and
                                        // MultipleColorName and MultipleSizeName by splitting the
                                        // item's comma-separated id lists and joining the matching
                                        // names. start_dt and end_dt are text that the query
                                        // rebuilds into dates. holdDetail only runs this when
                                        // useLocalDb is set.
                                        String sqlPluck = "SELECT TblSaleHoldDetail.uid, TblSaleHoldDetail.qty,TblSaleHoldDetail.itemdisc, TblItem.ItemID, TblItem.ItemCode,TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName,\n" +
                                                "TblSaleHoldDetail.MeasureID AS MeasureID, TblSaleHoldDetail.unitprice, TblMeasure.MeasureCode, TblMeasure.MeasureDesc,TblCategoryType.CategoryTypeCode, \n" +
                                                "TblCategoryType.CategoryTypeName,TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, \n" +
                                                "TblItem.VendorID, TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, \n" +
                                                "TblContact.LastName, TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode,  \n" +
                                                "TblItem.QuentityOnHand, TblItem.RegPrice, TblItem.SalePrice, TblItem.EmployeePrice, \n" +
                                                "TblItem.WholesalePrice, TblItem.AverageCost,  (select count(TblBulkOffer.buy_item_id) from TblBulkOffer where TblItem.ItemID = buy_item_id and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) ) as HasBulkOffer, \n" +
                                                " (SELECT max(disc) from TblItemDiscount where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )  >= date('now','localtime') AND active = 1 AND (',' || rtrim(item_data) || ',') LIKE '%,'||TblItem.ItemID||',%' LIMIT 1 ) as  OrgDisc,  (WITH split(word, str) AS ( SELECT '', i.MultipleColor || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblcolor.colorname,', ') from split inner join tblcolor on tblcolor.colorid = split.word where word!='') as MultipleColorName, \n" +
                                                " TblItem.MultipleColor, \n " +
                                                " (WITH split(word, str) AS ( SELECT '', i.MultipleSize || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblmeasure.MeasureDesc,', ') from split inner join tblmeasure on tblmeasure.measureid = split.word where word!='') as MultipleSizeName, \n " +
                                                " TblItem.MultipleSize " +
                                                " FROM TblSaleHoldDetail \n " +
                                                " LEFT JOIN TblItem ON TblItem.ItemID = TblSaleHoldDetail.itemid \n " +
                                                " LEFT JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID \n " +
                                                " LEFT JOIN tblContact ON TblItem.VendorID = TblContact.ContactID \n " +
                                                " LEFT JOIN TblMeasure ON TblSaleHoldDetail.MeasureID = TblMeasure.MeasureID \n " +
                                                " LEFT JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID \n " +
                                                " LEFT JOIN TblColor ON TblSaleHoldDetail.ColorID = TblColor.ColorID  \n " +
                                                " WHERE TblSaleHoldDetail.uid = '"+_id+"'";

                                        // The line items are kept as a JSON string in the HoldSale
                                        // and later passed on as the HoldDetail extra, with no
                                        // second query.
                                        String _pluck = holdDetail(sqlPluck, _id);

                                        // This is overwritten for every row, so the last row
                                        // decides; for example a pagingCountPage of "2" gives
                                        // totalPage 3.
                                        totalPage = Helper.toInt(resalt.getJSONObject(i).getString("pagingCountPage"))+1;

                                        holdSales.add(new HoldSale(_id,_userid,_username,_contactid,_contactcode,_companyname,_cTitle,_cFirstName,_cLastName,_counterid, _countername,_countername,_date,_time,_qty,_disc,_tax,_total,_pluck));

                                    }
                                } catch (final JSONException e) {
                                    // Parse errors inside the rows are logged without a stack
                                    // trace; network, SQL and header errors fall to the outer
                                    // catch.
                                    Log.d("JSON holdSale: ", "Error in holdSale parser.");
                                }

                            } else {
                                Log.d("holdSale : ", "holdSale not found.");
                            }

                        } catch (final Exception e) {
                            // Any other failure is logged and the task ends normally, so
                            // onPostExecute still runs and shows whatever holdSales holds.
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }

                        return null;
                    }
                    // Runs on the main thread after the fetch, so the adapter and its listeners
                    // are built here rather than in doInBackground.
                    @Override
                    protected void onPostExecute(Void param)
                    {
                        // Skipped when onStop has already dismissed and cleared the dialog.
                        if(pd != null) {
                            pd.dismiss();//dismiss the progress object
                        }

                        // Covers the early return and the exceptions that happen before holdSales
                        // is assigned.
                        if (holdSales == null) {
                            holdSales = new ArrayList<HoldSale>();
                        }
                        // The adapter wraps the same holdSales list; later code changes that list
                        // in place and notifies this adapter, so holdSales must not be reassigned
                        // while it is shown.
                        holdSaleAdapter = new HoldSaleAdapter(recyclerView,holdSales,(Activity)ctx);

                        // Set the adapter
                        holdSaleAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String action, int position, Map<String, String> mapSelected) {
                                switch(action) {
                                    case "click":
                                        // Opening a hold copies its totals, customer and line
                                        // items into the result intent, asks for the hold to be
                                        // deleted through cf_delete_salehold, and finishes with
                                        // RESULT_OK and that intent. Every value is read before
                                        // the delete call.
                                        if (position > -1) {
                                            String _Qty = holdSales.get(position).getQty();
                                            String _disc = holdSales.get(position).getDisc();
                                            String _tax = holdSales.get(position).getTax();
                                            String _contactid = holdSales.get(position).getContactID();
                                            String holdDetail = holdSales.get(position).getHoldDetail();
                                            String _cTitle = holdSales.get(position).getContactTitle();
                                            String _cFirstName = holdSales.get(position).getContactName1();
                                            String _cLastName = holdSales.get(position).getContactName2();
                                            Intent returnIntent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                            returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            returnIntent.putExtra("Method", "HoldSale");
                                            returnIntent.putExtra("UID", holdSales.get(position).getUID());
                                            returnIntent.putExtra("Disc", _disc);
                                            returnIntent.putExtra("Tax", _tax);
                                            returnIntent.putExtra("Qty", _Qty);
                                            returnIntent.putExtra("CustomerID", _contactid);
                                            returnIntent.putExtra("Title", _cTitle);
                                            returnIntent.putExtra("FirstName", _cFirstName);
                                            returnIntent.putExtra("LastName", _cLastName);
                                            returnIntent.putExtra("HoldDetail", holdDetail);
                                            HashMap<String, String> params2 = new HashMap<String, String>();
                                            params2.put("uid", holdSales.get(position).getUID());

                                            Log.d("POS Del Hold", holdSales.get(position).getUID() );

                                            // Only the uid is sent; the copies taken above already
                                            // hold everything the result intent needs.
                                            Helper.deleteRecords(ctx, "cf_delete_salehold", params2,"Deleting sale hold, Please wait...",holdSaleAdapter);
                                            Log.d("POS Del Hold", "Pass" );
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            finish();
                                            // finish only schedules the end of the activity, so
                                            // this log still runs.
                                            Log.d("HoldSale Click", "onHoldSaleClick position: " + holdSales.get(position).toString());
                                        }
                                        break;
                                    // Selection changes only log here; the badge update below
                                    // reacts to them.
                                    case "selected": {
                                        Log.d("Selected", "handled");
                                        break;
                                    }
                                    case "deselected": {
                                        Log.d("Deselected", "handled");
                                        break;
                                    }
                                }

                                // Example: with two rows selected, the delete item shows a badge
                                // of "2" on the trash icon; with none, it is hidden.
                                if(mapSelected.size() > 0) {
                                    MenuItem menuItem = mnu.findItem(R.id.delete);
                                    menuItem.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(mapSelected.size()), R.drawable.g_trash_24_menu, true));
                                    menuItem.setVisible(true);
                                } else {
                                    mnu.findItem(R.id.delete).setVisible(false);
                                }
                            }
                        });

                        // Replaces the empty placeholder adapter set in onCreate.
                        recyclerView.setAdapter(holdSaleAdapter);

                        //set load more listener for the RecyclerView adapter
                        holdSaleAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Returns early while the adapter's getLoadedSatatus is true; each
                                // page load ends by calling setLoaded.
                                if(holdSaleAdapter.getLoadedSatatus()) {
                                    return;
                                }
                                Log.d("Load more", currentPage+"");

                                // Nothing is paged after an empty result. Example: with totalPage
                                // 3, pages 2 and 3 load, and the call after page 3 stops at the
                                // next check because currentPage 3 is not below 3.
                                if (holdSales.size() < 1) {
                                    Log.d("No more page", currentPage+" of "+ totalPage);
                                    return;
                                }
                                else if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage+" of "+ totalPage);
                                    return;
                                }

                                // A null row at the end is the loading item. The insert notice is
                                // posted to the RecyclerView instead of being sent at once.
                                holdSales.add(null);

                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        holdSaleAdapter.notifyItemInserted(holdSales.size() - 1);
                                    }
                                });

                                // After 300 ms the loading item is removed again before the next
                                // page is fetched, so it is gone when the new rows are appended.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //remove loading item
                                        if (holdSales.size() > 0) {
                                            // Removes the last item, which is the null added above
                                            // unless the list changed in between; the removal
                                            // notice uses the new size, which is that item's old
                                            // index.
                                            holdSales.remove(holdSales.size() - 1);
                                            holdSaleAdapter.notifyItemRemoved(holdSales.size());
                                        }
                                        //load data
                                        new AsyncTask<Integer, Void, List<HoldSale>>(){
                                            // params and page belong to this task, so the checks
                                            // in onPostExecute compare against what this request
                                            // actually sent.
                                            final HashMap<String, Object> params = new HashMap<String, Object>();
                                            int page;

                                            @Override
                                            protected void onPreExecute()
                                            {
                                                // The counter is advanced on the main thread before
                                                // the request, and page keeps this task's own
                                                // number; for example, from currentPage 1 this task
                                                // asks for page 2.
                                                page = ++currentPage;
                                                params.put("pageNum", page);
                                                params.put("rowsPerPage", maxRow);

                                                // Keeps the counter restriction; the call returns
                                                // early when filterData already has it, so the
                                                // clause is never added twice.
                                                filterDataCounter();

                                                params.put("filterData", filterData);
                                            }

                                            @Override
                                            protected List<HoldSale> doInBackground(Integer... Param)
                                            {
                                                Log.d("currentPage", String.valueOf(page));

                                                return LoadMore("cf_salehold_page", params);
                                            }
                                            @Override
                                            protected void onPostExecute(List<HoldSale> found)
                                            {
                                                // Drops the page when a search or collapse has
                                                // changed filterData since this request was built,
                                                // so rows for an old filter are not mixed into the
                                                // new list.
                                                if (!params.get("filterData").equals(filterData)) return;
                                                if (found == null) {
                                                    // A failed or empty reply undoes this task's
                                                    // increment, but only if no later task has advanced
                                                    // currentPage since, so the same page can be asked
                                                    // for again on the next scroll.
                                                    if (currentPage == page) { currentPage--; }
                                                    found = new ArrayList<HoldSale>();
                                                }

                                                // New rows go after the existing ones, and a full
                                                // data-set notice follows.
                                                holdSales.addAll(found);

                                                holdSaleAdapter.notifyDataSetChanged();

                                                // Marks the load as finished in the adapter so the
                                                // next onLoadMore can go ahead.
                                                holdSaleAdapter.setLoaded();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, 300);
                            }
                        });

                        if(pd != null) {
                            pd.dismiss();//dismiss the progress object
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, 100);
    }

    /**
     * Fetches one page with the same request and parsing as LoadHoldSale but returns a new list
     * instead of replacing holdSales, so callers append or replace on the main thread. It returns
     * null for an empty reply or any failure outside row parsing, an empty list when method or
     * success does not match, and the rows parsed so far when a row is malformed. It also updates
     * totalPage and resp.
     */
    final List<HoldSale> LoadMore(final String Method, final HashMap params)
    {
        final List<HoldSale> result = new ArrayList<HoldSale>();

        try {
            JSONArray mArrVal = new JSONArray();
            if(!Helper.useLocalDb.booleanValue()) {
                String SOAP_ACTION = "http://tempuri.org/"+Method;
                SoapObject request = new SoapObject("http://tempuri.org/",Method);

                for (Object mapEntry : params.entrySet()) {
                    request.addProperty(((Map.Entry) mapEntry).getKey().toString(), ((Map.Entry) mapEntry).getValue().toString());
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive resSoap = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(resSoap.toString());
                // Same one-element wrapping as the first load, so element 0 carries the header
                // fields.
                mArrVal = new JSONArray("[" + resp + "]");

            } else {
                //using sqlite
                String s = "SELECT * FROM ( SELECT TblSaleHoldDetail.uid, TblSaleHoldDetail.userid, TblSaleHoldDetail.contactid, TblSaleHoldDetail.counterid, \n" +
                        "SUM(TblSaleHoldDetail.qty) AS qty, SUM(TblSaleHoldDetail.qty * TblSaleHoldDetail.unitprice) AS total, \n" +
                        " TblSaleHoldDetail.dt,  \n" +
                        " strftime('%H:%M',TblSaleHoldDetail.dt, 'unixepoch', 'localtime') AS tm, \n" +
                        "TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName,  \n" +
                        "Security_Users.UserName, TblCounter.CounterCode, TblCounter.CounterName, TblSaleHoldDetail.disc, TblSaleHoldDetail.tax  \n" +
                        "FROM TblSaleHoldDetail LEFT OUTER JOIN  \n" +
                        "TblCounter ON TblSaleHoldDetail.counterid = TblCounter.CounterID LEFT OUTER JOIN Security_Users ON TblSaleHoldDetail.userid = Security_Users.UserID LEFT OUTER JOIN TblContact ON TblSaleHoldDetail.contactid = TblContact.ContactID  \n" +
                        "GROUP BY TblSaleHoldDetail.uid, TblSaleHoldDetail.userid, TblSaleHoldDetail.contactid, TblSaleHoldDetail.counterid, TblSaleHoldDetail.dt, TblContact.ContactCode, TblContact.CompanyName,  \n" +
                        "TblContact.Titel, TblContact.FirstName, TblContact.LastName, Security_Users.UserName, TblCounter.CounterCode, TblCounter.CounterName, TblSaleHoldDetail.disc, TblSaleHoldDetail.tax ORDER BY TblSaleHoldDetail.dt desc \n" +
                        " " +
                        " ) AS T";
                // Same grouped subquery as the first load. Only pageNum, rowsPerPage and
                // filterData are read from params, each as text, so callers must supply all three.
                mArrVal = Helper.queryPage(Method,s,params.get("pageNum").toString(),params.get("rowsPerPage").toString(), params.get("filterData").toString());

            }
            // null tells callers nothing came back; they treat it as an empty page, and the paging
            // caller also rolls back currentPage.
            if(mArrVal.length() == 0)
                return null;

            String retMethod = mArrVal.getJSONObject(0).getString("method");
            String retSuccess = mArrVal.getJSONObject(0).getString("success");


            // On a mismatch the still-empty result list is returned rather than null, so the
            // paging caller keeps its advanced page number in that case.
            if (retMethod.equals("cf_salehold_page") && retSuccess.equals("1"))
            {
            String jsonData = !Helper.useLocalDb.booleanValue() ? mArrVal.getJSONObject(0).getString("jsondata") : mArrVal.toString();
            try {
                JSONArray resalt = new JSONArray(jsonData);
                for (int i = 0; i < resalt.length(); i++) {
                    String _id = resalt.getJSONObject(i).getString("uid");
                    String _userid = resalt.getJSONObject(i).getString("userid");
                    String _username = resalt.getJSONObject(i).getString("UserName");
                    String _contactid = resalt.getJSONObject(i).getString("contactid");
                    String _counterid = resalt.getJSONObject(i).getString("counterid");
                    String _qty = Helper.formatAmount(resalt.getJSONObject(i).getString("qty"));
                    String _disc = resalt.getJSONObject(i).getString("disc");
                    String _tax = resalt.getJSONObject(i).getString("tax");
                    String _date = Helper.formatDate(resalt.getJSONObject(i).getString("dt"));
                    String _time = resalt.getJSONObject(i).getString("tm");
                    String _contactcode = Helper.cleanText(resalt.getJSONObject(i).getString("ContactCode"));
                    String _companyname = Helper.cleanText(resalt.getJSONObject(i).getString("CompanyName"));
                    String _cTitle = Helper.cleanText(resalt.getJSONObject(i).getString("Titel"));
                    String _cFirstName = Helper.cleanText(resalt.getJSONObject(i).getString("FirstName"));
                    String _cLastName = Helper.cleanText(resalt.getJSONObject(i).getString("LastName"));
                    String _countername = resalt.getJSONObject(i).getString("CounterName");
                    String _total = Helper.formatAmount(resalt.getJSONObject(i).getString("total"));
                    String sqlPluck = "SELECT TblSaleHoldDetail.uid, TblSaleHoldDetail.qty,TblSaleHoldDetail.itemdisc, TblItem.ItemID, TblItem.ItemCode,TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName,\n" +
                            "TblSaleHoldDetail.MeasureID AS MeasureID, TblSaleHoldDetail.unitprice, TblMeasure.MeasureCode, TblMeasure.MeasureDesc,TblCategoryType.CategoryTypeCode, \n" +
                            "TblCategoryType.CategoryTypeName,TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, \n" +
                            "TblItem.VendorID, TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, \n" +
                            "TblContact.LastName, TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode,  \n" +
                            "TblItem.QuentityOnHand, TblItem.RegPrice, TblItem.SalePrice, TblItem.EmployeePrice, \n" +
                            "TblItem.WholesalePrice, TblItem.AverageCost,  (select count(TblBulkOffer.buy_item_id) from TblBulkOffer where TblItem.ItemID = buy_item_id and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) ) as HasBulkOffer, \n" +
                            " (SELECT max(disc) from TblItemDiscount where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )  >= date('now','localtime') AND active = 1 AND (',' || rtrim(item_data) || ',') LIKE '%,'||TblItem.ItemID||',%' LIMIT 1 ) as  OrgDisc,  (WITH split(word, str) AS ( SELECT '', i.MultipleColor || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblcolor.colorname,', ') from split inner join tblcolor on tblcolor.colorid = split.word where word!='') as MultipleColorName, \n" +
                            " TblItem.MultipleColor, \n " +
                            " (WITH split(word, str) AS ( SELECT '', i.MultipleSize || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblmeasure.MeasureDesc,', ') from split inner join tblmeasure on tblmeasure.measureid = split.word where word!='') as MultipleSizeName, \n " +
                            " TblItem.MultipleSize " +
                            " FROM TblSaleHoldDetail \n " +
                            " LEFT JOIN TblItem ON TblItem.ItemID = TblSaleHoldDetail.itemid \n " +
                            " LEFT JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID \n " +
                            " LEFT JOIN tblContact ON TblItem.VendorID = TblContact.ContactID \n " +
                            " LEFT JOIN TblMeasure ON TblSaleHoldDetail.MeasureID = TblMeasure.MeasureID \n " +
                            " LEFT JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID \n " +
                            " LEFT JOIN TblColor ON TblSaleHoldDetail.ColorID = TblColor.ColorID  \n " +
                            " WHERE TblSaleHoldDetail.uid = '"+_id+"'";

                    String _pluck = holdDetail(sqlPluck, _id);

                    // As in the first load, the last row decides totalPage; here it is written on
                    // the background thread.
                    totalPage = Helper.toInt(resalt.getJSONObject(i).getString("pagingCountPage"))+1;

                    result.add(new HoldSale(_id,_userid,_username,_contactid,_contactcode,_companyname,_cTitle,_cFirstName,_cLastName,_counterid, _countername,_countername,_date,_time,_qty,_disc,_tax,_total,_pluck));

                }
            } catch (final JSONException e) {
                // Unlike the first load, the stack trace is logged; the rows parsed so far are
                // still returned.
                Log.e("JSON holdSale: ", Log.getStackTraceString(e));
            }

            }

        } catch (final Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
            // null for network, SQL or header errors, the same as the empty-reply case for
            // callers.
            return null;
        }

        return result;
    }

    /**
     * The held lines as SalesReceiptActivity reads them: the size, colour and price held. Online
     * the server is asked in SQL it runs (sqlPluck is SQLite's).
     */
    String holdDetail(String sqlPluck, String uid) {
        // Locally the long query is run as given. Online a shorter query is built whose aliases
        // are a subset of the local column names, so the same keys appear either way. HasBulkOffer
        // then comes from the stored hasbulkoffer column instead of being computed, and the uid
        // has its quotes doubled.
        return Helper.getJsonData(Helper.useLocalDb ? sqlPluck : "SELECT H.uid AS uid, H.qty AS qty, H.itemdisc AS itemdisc, " +
                "H.unitprice AS unitprice, H.hasbulkoffer AS HasBulkOffer, H.measureid AS MeasureID, H.colorid AS ColorID, I.ItemID AS ItemID, " +
                "I.ItemCode AS ItemCode, I.ItemName AS ItemName, I.QuentityOnHand AS QuentityOnHand, I.AverageCost AS AverageCost, " +
                "M.MeasureDesc AS MeasureDesc, C.ColorName AS ColorName FROM TblSaleHoldDetail H LEFT JOIN TblItem I ON I.ItemID = H.itemid " +
                "LEFT JOIN TblMeasure M ON M.MeasureID = H.measureid LEFT JOIN TblColor C ON C.ColorID = H.colorid " +
                "WHERE H.uid = '" + uid.replace("'", "''") + "'", null);
    }

    // Restricts the current filter to this device's counter, unless it already is.
    public void filterDataCounter() {
        // Example: with a counter id of 4 the clause is counterid='4'.
        String counterClause = "counterid='" + Helper.counterId + "'";
        // An empty filter becomes " Where counterid='4'".
        if(filterData.equals("")) {
            filterData = " Where " + counterClause;
        }
        else {
            // Both finished shapes are recognised, so calling this before every request leaves the
            // text unchanged after the first time.
            if(filterData.endsWith(") AND " + counterClause) || filterData.equals(" Where " + counterClause)) {
                return;
            }
            else {
                // Any other filter, such as "WHERE CounterName LIKE '%ab%' OR ...", loses its
                // leading where in any letter case and is wrapped, giving " Where ( CounterName
                // LIKE '%ab%' OR ...) AND counterid='4'". The parentheses keep the OR terms
                // together so the counter applies to all of them.
                filterData = filterData.trim().replaceFirst("(?i)^where", "");
                filterData = " Where (" + filterData + ") AND " + counterClause;
            }
        }

    }

    /**
     * Sets up the screen and starts the first load, page 1 with the counter filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_holdsale);

        // Shows the up arrow; the search expand handler hides it, and collapse brings it back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;

        Helper.setupActivity(this);
        Bundle extras = this.getIntent().getExtras();
        // When extras exist they must include parent, since its value is dereferenced directly.
        if (extras != null) {
            _parent = extras.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setClickable(true);

        // The first request asks for page 1 with maxRow rows, and filterDataCounter turns the
        // empty filter into the counter-only clause.
        final HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("pageNum",currentPage);
        params.put("rowsPerPage",maxRow);
        filterDataCounter();
        params.put("filterData",filterData);

        // An empty adapter is shown until LoadHoldSale's task installs the real one; it is not
        // kept in holdSaleAdapter.
        recyclerView.setAdapter(new HoldSaleAdapter(recyclerView,new ArrayList<HoldSale>(),this));

        LoadHoldSale("cf_salehold_page",params);
    }

    /**
     * Builds the shared search menu and stores it for the badge logic. Submitting a search filters
     * and reloads page 1, and collapsing the search clears the filter and reloads page 1.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_search, m);

        mnu = m;

        Helper.setupMenu(mnu);

        // Category and add are hidden on this screen.
        mnu.findItem(R.id.category).setVisible(false);
        mnu.findItem(R.id.add).setVisible(false);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) mnu.findItem(R.id.search).getActionView();

        MenuItemCompat.setOnActionExpandListener(m.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {

            // Closing the search clears the text filter and reloads page 1 with only the counter
            // restriction; before the first load has created holdSales it only collapses.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                if(holdSales == null) {
                    return true;
                }

                filterData = "";

                if (holdSales == null) {
                    return false;
                }
                if (holdSaleAdapter == null) {
                    return false;
                }

                // Paging is enabled again and the list emptied; a null row is added without a
                // notice and removed by the clear in onPostExecute.
                holdSaleAdapter.allowLoadMore(true);

                if (!holdSales.isEmpty()) {
                    holdSales.clear();
                    holdSaleAdapter.notifyDataSetChanged();
                }

                holdSales.add(null);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //load data
                        new AsyncTask<Integer, Void, List<HoldSale>>(){
                            final HashMap<String, Object> params = new HashMap<String, Object>();

                            @Override
                            protected void onPreExecute()
                            {
                                // Resets paging to page 1 before filterDataCounter runs on the now
                                // empty filter.
                                currentPage = 1;
                                params.put("pageNum", currentPage);
                                params.put("rowsPerPage", maxRow);

                                filterDataCounter();

                                params.put("filterData", filterData);
                            }

                            @Override
                            protected List<HoldSale> doInBackground(Integer... Param)
                            {
                                return LoadMore("cf_salehold_page", params);
                            }
                            @Override
                            protected void onPostExecute(List<HoldSale> found)
                            {
                                // Ignored if a search was submitted after this reload started.
                                if (!params.get("filterData").equals(filterData)) return;
                                // Clears again, which also removes the null row added above, then
                                // fills with page 1; a failed load leaves the list empty.
                                if (!holdSales.isEmpty()) {
                                    holdSales.clear();
                                    holdSaleAdapter.notifyDataSetChanged();
                                }

                                if (found == null) {
                                    found = new ArrayList<HoldSale>();
                                }
                                holdSales.addAll(found);

                                holdSaleAdapter.notifyDataSetChanged();

                                holdSaleAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }}, 100);

                return true; // Return true to collapse action view
            }

            // Hides the home and up buttons while the search field is open; collapse restores
            // them.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);

                return true; // Return true to expand action view
            }
        });

        // Get the SearchView and set the searchable configuration

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Returning false keeps the SearchView's default close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Nothing runs while typing; the search starts only on submit.
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(final String sTxt) {
                // Quotes are doubled so the text stays inside the SQL string literals
                String safeTxt = sTxt.replace("'", "''");
                // Matches the text anywhere in the counter name, contact code, company name, date,
                // time, quantity or total, which are column names of the grouped list.
                // filterDataCounter later wraps this and adds the counter clause.
                filterData = "WHERE CounterName LIKE '%" +safeTxt+ "%' OR ContactCode LIKE '%" +safeTxt+ "%' OR CompanyName LIKE '%" +safeTxt+ "%' OR dt LIKE '%" +safeTxt+ "%'  OR tm LIKE '%" +safeTxt+ "%' OR qty LIKE '%" +safeTxt+ "%' OR total LIKE '%" +safeTxt+ "%'";

                // Before the first load finishes, the list is not refreshed, though filterData
                // already holds the new text for the next request.
                if (holdSales == null) {
                    return false;
                }
                if (holdSaleAdapter == null) {
                    return false;
                }

                        // Unlike collapse, the reload starts at once with no delay; the list is
                        // emptied and a null row added first.
                        holdSaleAdapter.allowLoadMore(true);

                        if (!holdSales.isEmpty()) {
                            holdSales.clear();
                            holdSaleAdapter.notifyDataSetChanged();
                        }

                        holdSales.add(null);

                        //load data
                        new AsyncTask<Integer, Void, List<HoldSale>>(){
                            final HashMap<String, Object> params = new HashMap<String, Object>();

                            @Override
                            protected void onPreExecute()
                            {
                                // Every search starts again from page 1.
                                currentPage = 1;
                                params.put("pageNum", currentPage);
                                params.put("rowsPerPage", maxRow);

                                filterDataCounter();

                                params.put("filterData", filterData);
                            }

                            @Override
                            protected List<HoldSale> doInBackground(Integer... Param)
                            {
                                Log.d("Searching", sTxt);

                                return LoadMore("cf_salehold_page", params);
                            }

                            @Override
                            protected void onPostExecute(List<HoldSale> found)
                            {
                                // Example: if "ab" and then "abc" are submitted before the first
                                // reply arrives, the "ab" results are dropped here because
                                // filterData no longer matches what that request sent.
                                if (!params.get("filterData").equals(filterData)) return;
                                Log.d("Search finished", sTxt);

                                if (!holdSales.isEmpty()) {
                                    holdSales.clear();
                                    holdSaleAdapter.notifyDataSetChanged();
                                }

                                if (found == null) {
                                    found = new ArrayList<HoldSale>();
                                }
                                holdSales.addAll(found);

                                holdSaleAdapter.notifyDataSetChanged();

                                holdSaleAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // false leaves the SearchView's own submit handling in place.
                return false;
            }
        });

        return true;
    }

    /**
     * Home either opens DashboardActivity or finishes with RESULT_CANCELED, depending on _parent.
     * Delete asks for confirmation and then removes every selected hold in one request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // From the dashboard, the dashboard is brought back with CLEAR_TOP and SINGLE_TOP;
            // otherwise the caller gets RESULT_CANCELED.
            if (_parent.equals("dashboard")) {
                Intent returnIntent = new Intent(getBaseContext(), DashboardActivity.class);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(returnIntent);

            } else {
                Intent returnIntent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
            return true;
        } else if( id == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("This record will be deleted.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // Joins the adapter's selection keys with commas in the map's iteration order;
                    // for example keys 7 and 9 give "7,9" once the trailing comma is cut.
                    String deleteIds = "";

                    for (Map.Entry<String, String> mapEntry : holdSaleAdapter.mapSelected.entrySet())
                    {
                        deleteIds += mapEntry.getKey() + ",";
                    }

                    if (deleteIds.endsWith(",")) {
                        deleteIds = deleteIds.substring(0, deleteIds.length() - 1);
                    }

                    Log.d("delete keys", deleteIds);

                    // With nothing selected no request is made and the dialog just closes.
                    if(deleteIds.length() > 0) {
                        HashMap<String, String> params2 = new HashMap<String, String>();

                        params2.put("holdsale_ids", deleteIds.trim());
                        // One cf_deleteholdsales call carries every id as holdsale_ids, and the
                        // adapter is passed to Helper along with them.
                        Helper.deleteRecords(ctx, "cf_deleteholdsales", params2,"Deleting hold sale, Please wait...",holdSaleAdapter);
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id)
                {
                    dialog.cancel();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }
        // Delete and any other item also reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses a progress dialog that is still showing when the screen stops, and clears the
     * field that the load task checks before it dismisses.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves child to index 0 of its parent by removing and re-adding it, which puts it first in
     * the default drawing order; a child with no parent is left alone.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
