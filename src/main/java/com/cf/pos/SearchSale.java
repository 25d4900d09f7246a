/*
 * Shows a paged, searchable list of sales in a RecyclerView and hands the row the user taps back
 * to the screen that started it. Rows come either from a SOAP web service or from a local database
 * query, depending on Helper.useLocalDb, and both paths parse the same JSON shape into Sale
 * objects. onCreate builds the first-page parameters and calls LoadSale, which fetches page 1 in
 * the background and then installs the SaleAdapter with its click and load-more listeners. Later
 * pages, search submissions and search collapse all fetch through LoadMore, and each of them drops
 * its result if filterData changed while it ran. The fields sales, currentPage, totalPage and
 * filterData are shared by all these callbacks, and the caller's "parent" extra decides what a tap
 * returns and which menu actions appear.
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

import com.google.gson.Gson;

import java.io.Serializable;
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
 * Activity whose fields are read and written both by main-thread callbacks and by AsyncTask
 * background methods, so their order of updates matters more than their declarations suggest.
 */
public class SearchSale extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; later used for the progress dialog, the adapter, menu
     * badge icons and the delete confirmation.
     */
    Context ctx;
    RecyclerView recyclerView;
    /**
     * Backing list of the adapter, created only inside LoadSale's background task. It stays null
     * until a first page parses successfully, and a null element is used as a loading placeholder
     * row while a page is fetched.
     */
    List<Sale> sales;

    /**
     * Raw text of the most recent SOAP response, written from whichever background thread made the
     * call.
     */
    String resp;
    /**
     * Copied from the "parent" intent extra; the values "dashboard", "" and "ix" each select a
     * different tap result and menu behaviour below.
     */
    String _parent = "";
    /**
     * Progress dialog for the first load only; dismissed when that load finishes and also in
     * onStop, which nulls it.
     */
    ProgressDialog pd = null;
    /**
     * Captured in onCreateOptionsMenu; the adapter's selection callback reads it to show or hide
     * the Delete and Select All items, so it must be set before a row is selected.
     */
    Menu mnu;

    SaleAdapter saleAdapter;

    /**
     * Sent to the data source as rowsPerPage on every request.
     */
    int maxRow = 15; // Number of record per page
    /**
     * One-based page index of the last page requested. It is advanced before a next-page fetch
     * starts and stepped back when that fetch fails, so the next scroll retries the same page.
     */
    int currentPage = 1;
    /**
     * Set from the pagingCountPage value of each parsed row plus one; it stays 0 until a page
     * parses, which makes the load-more check stop paging.
     */
    int totalPage = 0;
    /**
     * SQL condition text sent with every request; empty means no filter. Background tasks snapshot
     * it and compare by value afterwards to discard results of a filter that has since been
     * replaced.
     */
    String filterData = "";

    /**
     * Fetches one page synchronously, so it must run off the main thread. Returns null when the
     * response is empty or any call, cast or key lookup outside the row loop throws; returns an
     * empty list when method or success do not match; returns the rows parsed so far when a row
     * fails. It also updates totalPage as a side effect. On the local path hmParmas must hold
     * non-null pageNum, rowsPerPage and filterData values.
     */
    final List<Sale> LoadMore(String methodName, HashMap hmParmas ){

        List<Sale> oList = new ArrayList<Sale>();
        JSONArray json = new JSONArray();


        try {
            //check ksoap
            if (!Helper.useLocalDb) {
                // SOAP 1.1 request for the named method; the SOAP action string is the namespace
                // followed by the method name.
                String NAMESPACE = "http://tempuri.org/";
                String URL = Helper.getServiceUrl();
                String METHOD_NAME = methodName;
                String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;

                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                // Each map entry becomes a request property in string form, so an Integer page
                // number such as 2 is sent as "2".
                for (Object o : hmParmas.entrySet()) {
                    Map.Entry pair = (Map.Entry) o;
                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Tells ksoap2 to encode the envelope in the form a .NET web service expects.
                envelope.dotNet = true;

                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The service must answer with a primitive string holding a JSON object; any other
                // response type throws ClassCastException, which the outer catch turns into null.
                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();

                resp = String.valueOf(sa.toString());
                // Wrapping the object in brackets makes a one-element array, so both data paths
                // read method and success from index 0 in the same way below.
                json = new JSONArray("[" + resp + "]");
            }
            else{
                // Local path: the inner select is wrapped as derived table T, so filter text built
                // in this class, such as the search clause or CounterID condition, can name its
                // output columns like ContactCode or UserName without table prefixes. The inner
                // ordering puts the highest SaleID first.
                json = Helper.queryPage(methodName,
                        "select * from (  " +
                                "select TblSale.SaleID, TblSale.InvoiceNo, TblSale.InvoiceDate, TblSale.ContactID, TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName," +
                                " TblSale.EmployeeID, c2.ContactCode as EmployeeCode, c2.FirstName as EmployeeFirstName, c2.LastName as EmployeeLastName,  TblSale.CashierID, Security_Users.UserName, Security_Users.FirstName as UserFirstName, Security_Users.LastName as UserLatName, TblSale.CounterID, TblCounter.CounterCode, TblCounter.CounterName, TblSale.PriceLevel, TblSale.DiscountPercentage, TblSale.DiscountTk, " +
                                " TblSale.TaxPercentage, TblSale.TaxTk, TblSale.SubTotal, TblSale.MiscCost, TblSale.TotalTk, TblSale.PaymentType, TblSale.CardID, TblCards.CardType, TblCards.CompanyName as CardCompanyName, TblSale.CardNo, TblSale.CardAmount, TblSale.CashAmount, TblSale.AmountGiven " +
                                " from TblSale left outer join Security_Users on TblSale.CashierID = Security_Users.UserID left outer join TblCounter on TblSale.CounterID = TblCounter.CounterID left outer join TblCards on TblSale.CardID = TblCards.CardID" +
                                " left outer join TblContact on TblSale.ContactID = TblContact.ContactID left outer join TblContact as C2 on TblSale.EmployeeID = C2.ContactID " +
                                " Order by TblSale.SaleID desc " +
                                ") AS T ",
                        hmParmas.get("pageNum").toString(),
                        hmParmas.get("rowsPerPage").toString(),
                        hmParmas.get("filterData").toString() );
            }

            // Empty result means failure to callers; the load-more path uses null to roll
            // currentPage back.
            if(json.length() == 0) return null;

            // On the local path the first returned row itself must carry the method and success
            // keys, because the whole array is later parsed as the row list.
            String method = json.getJSONObject(0).getString("method");
            String success = json.getJSONObject(0).getString("success");
            // Any other method name or a success value other than "1" falls through and returns an
            // empty list rather than null.
            if (method.equals("cf_salelist_page") && success.equals("1")) {

                String jsonStr = "";
                //******Check and Parse JSON ******
                if(! Helper.useLocalDb) {
                    // Remote path: the rows arrive as a JSON array string nested inside the
                    // jsondata field.
                    jsonStr = json.getJSONObject(0).getString("jsondata");
                }
                else{
                    // Local path: the array is turned back into text so the single parsing block
                    // below serves both sources.
                    jsonStr = json.toString();
                }

                JSONArray jsonObj = null;
                // Inner try: a malformed row or missing key ends the loop at that row, but rows
                // already added stay in oList and are still returned.
                try {
                    jsonObj = new JSONArray(jsonStr);

                    for (int i = 0; i < jsonObj.length(); i++) {
                        String SaleID = jsonObj.getJSONObject(i).getString("SaleID");
                        String InvoiceNo = jsonObj.getJSONObject(i).getString("InvoiceNo");
                        // Dates go through Helper.formatDate, amounts through Helper.formatAmount
                        // and free text through Helper.cleanText; getString throws when a key is
                        // absent, stopping at that row.
                        String InvoiceDate = Helper.formatDate(jsonObj.getJSONObject(i).getString("InvoiceDate"));
                        String ContactID = jsonObj.getJSONObject(i).getString("ContactID");
                        String ContactCode = Helper.cleanText(jsonObj.getJSONObject(i).getString("ContactCode"));
                        String CompanyName = Helper.cleanText(jsonObj.getJSONObject(i).getString("CompanyName"));
                        String FirstName = Helper.cleanText(jsonObj.getJSONObject(i).getString("FirstName"));
                        String LastName = Helper.cleanText(jsonObj.getJSONObject(i).getString("LastName"));
                        String EmployeeID = jsonObj.getJSONObject(i).getString("EmployeeID");
                        String EmployeeCode = jsonObj.getJSONObject(i).getString("EmployeeCode");
                        String EmployeeFirstName = jsonObj.getJSONObject(i).getString("EmployeeFirstName");
                        String EmployeeLastName = jsonObj.getJSONObject(i).getString("EmployeeLastName");
                        String CashierID = jsonObj.getJSONObject(i).getString("CashierID");
                        String UserName = jsonObj.getJSONObject(i).getString("UserName");
                        String CounterID = jsonObj.getJSONObject(i).getString("CounterID");
                        String CounterCode = jsonObj.getJSONObject(i).getString("CounterCode");
                        String CounterName = jsonObj.getJSONObject(i).getString("CounterName");
                        String PriceLevel = jsonObj.getJSONObject(i).getString("PriceLevel");
                        String DiscountPercentage = Helper.formatAmount(jsonObj.getJSONObject(i).getString("DiscountPercentage"));
                        String DiscountTk = Helper.formatAmount(jsonObj.getJSONObject(i).getString("DiscountTk"));
                        String TaxPercentage = Helper.formatAmount(jsonObj.getJSONObject(i).getString("TaxPercentage"));
                        String TaxTk = Helper.formatAmount(jsonObj.getJSONObject(i).getString("TaxTk"));
                        String SubTotal = Helper.formatAmount(jsonObj.getJSONObject(i).getString("SubTotal"));
                        String TotalTk = Helper.formatAmount(jsonObj.getJSONObject(i).getString("TotalTk"));
                        String PaymentType = jsonObj.getJSONObject(i).getString("PaymentType");
                        String CardID = jsonObj.getJSONObject(i).getString("CardID");
                        String CardType = Helper.cleanText(jsonObj.getJSONObject(i).getString("CardType"));
                        String CardNo = Helper.cleanText(jsonObj.getJSONObject(i).getString("CardNo"));
                        String CashAmount = Helper.formatAmount(jsonObj.getJSONObject(i).getString("CashAmount"));
                        String CardAmount = Helper.formatAmount(jsonObj.getJSONObject(i).getString("CardAmount"));
                        String AmountGiven = Helper.formatAmount(jsonObj.getJSONObject(i).getString("AmountGiven"));
                        // Every row carries pagingCountPage and the last parsed row wins. For
                        // example a value of 2 gives totalPage 3, so from currentPage 1 pages 2
                        // and 3 may still load and paging stops once currentPage reaches 3.
                        totalPage = Helper.toInt( jsonObj.getJSONObject(i).getString("pagingCountPage") ) + 1;

                        // Arguments are positional, so their order here decides which Sale field
                        // receives each parsed value.
                        oList.add(new Sale(SaleID,
                                InvoiceNo,
                                InvoiceDate,
                                ContactID,
                                ContactCode,
                                CompanyName,
                                FirstName,
                                LastName,
                                CashierID,
                                UserName,
                                CounterID,
                                PriceLevel,
                                DiscountPercentage,
                                DiscountTk,
                                TaxPercentage,
                                TaxTk,
                                SubTotal,
                                TotalTk,
                                PaymentType,
                                CardID,
                                CardType,
                                CardAmount,
                                CashAmount, AmountGiven));
                    }
                } catch (final JSONException e) {
                    // Row-level parse errors are only logged; the partial list is returned below.
                    Log.e("JSON Error", Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            // Network failures, a wrong response type or a missing method or success key all end
            // up here and return null.
            Log.e("JSON Error", Log.getStackTraceString(e));
            return null;
        }
        return oList;
    }

    /**
     * Loads page 1 and builds the adapter. It shows a progress dialog, waits 100 ms, runs the
     * fetch on the thread pool, and then on the main thread creates the SaleAdapter over sales,
     * attaching the click and load-more listeners. Unlike LoadMore it writes parsed rows straight
     * into the sales field. It replaces the empty adapter installed in onCreate.
     */
    private void LoadSale(final String methodName, final HashMap param){

        // A non-empty param map must contain filterData; copying it keeps later pages and the
        // stale-result checks on the same filter.
        if(param != null) {
            if(param.size() > 0) {
                filterData =  param.get("filterData").toString();
            }
        }

        final List<Sale> oList = new ArrayList<Sale>();
        // Cancelable by the user; cancelling only closes the dialog and the background work still
        // runs to completion.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading sales, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        final Handler h = new Handler();
        final int delay = 100; //milliseconds
        // The handler belongs to the calling thread's looper, here the main thread from onCreate,
        // so the task is started from the main thread 100 ms after the dialog is shown.
        h.postDelayed(new Runnable(){

            public void run(){

                // Run on the thread-pool executor so it does not wait behind other AsyncTasks
                // queued on the default serial executor.
                new AsyncTask<Integer, Void, Void>() {

                    @Override

                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        // Same fetch and response checks as LoadMore, but parsed rows go into the
                        // shared sales list and failures only leave sales as it was.
                        try {
                            JSONArray json = new JSONArray();
                            //check ksoap
                            if(! Helper.useLocalDb) {
                                //ksoap
                                String NAMESPACE = "http://tempuri.org/";
                                String URL = Helper.getServiceUrl();
                                String METHOD_NAME = methodName;
                                String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;

                                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                                for (Object o : param.entrySet()) {
                                    Map.Entry pair = (Map.Entry) o;
                                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;

                                envelope.setOutputSoapObject(request);

                                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);


                                androidHttpTransport.call(SOAP_ACTION, envelope);
                                SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();

                                resp = String.valueOf(sa.toString());
                                json = new JSONArray("[" + resp + "]");
                            }
                            else{
                                json = Helper.queryPage(methodName,
                                        "select * from (  " +
                                                "select TblSale.SaleID, TblSale.InvoiceNo, TblSale.InvoiceDate, TblSale.ContactID, TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName," +
                                                " TblSale.EmployeeID, c2.ContactCode as EmployeeCode, c2.FirstName as EmployeeFirstName, c2.LastName as EmployeeLastName,  TblSale.CashierID, Security_Users.UserName, Security_Users.FirstName as UserFirstName, Security_Users.LastName as UserLatName, TblSale.CounterID, TblCounter.CounterCode, TblCounter.CounterName, TblSale.PriceLevel, TblSale.DiscountPercentage, TblSale.DiscountTk, " +
                                                " TblSale.TaxPercentage, TblSale.TaxTk, TblSale.SubTotal, TblSale.MiscCost, TblSale.TotalTk, TblSale.PaymentType, TblSale.CardID, TblCards.CardType, TblCards.CompanyName as CardCompanyName, TblSale.CardNo, TblSale.CardAmount, TblSale.CashAmount, TblSale.AmountGiven " +
                                                " from TblSale left outer join Security_Users on TblSale.CashierID = Security_Users.UserID left outer join TblCounter on TblSale.CounterID = TblCounter.CounterID left outer join TblCards on TblSale.CardID = TblCards.CardID" +
                                                " left outer join TblContact on TblSale.ContactID = TblContact.ContactID left outer join TblContact as C2 on TblSale.EmployeeID = C2.ContactID " +
                                                " Order by TblSale.SaleID desc " +
                                                ") AS T ",
                            param.get("pageNum").toString(),
                            param.get("rowsPerPage").toString(),
                            param.get("filterData").toString() );
                            }
                            if(json.length() == 0) return null;

                            String method = json.getJSONObject(0).getString("method");
                            String success = json.getJSONObject(0).getString("success");
                            if (method.equals("cf_salelist_page") && success.equals("1")) {

                                String jsonStr = "";
                                //******Check and Parse JSON ******
                                if(! Helper.useLocalDb) {
                                    jsonStr = json.getJSONObject(0).getString("jsondata") ;
                                }
                                else{
                                    jsonStr = json.toString();
                                }
                                JSONArray jsonObj = null;

                                try {
                                    jsonObj = new JSONArray(jsonStr);

                                    // sales is replaced only when the response is a successful
                                    // cf_salelist_page with a valid row array; otherwise it keeps
                                    // its previous value, which on the first load is null.
                                    sales = new ArrayList<>();

                                    for (int i = 0; i < jsonObj.length(); i++) {
                                        String SaleID = jsonObj.getJSONObject(i).getString("SaleID");
                                        String InvoiceNo = jsonObj.getJSONObject(i).getString("InvoiceNo");
                                        String InvoiceDate = Helper.formatDate(jsonObj.getJSONObject(i).getString("InvoiceDate"));
                                        String ContactID = jsonObj.getJSONObject(i).getString("ContactID");
                                        String ContactCode = Helper.cleanText(jsonObj.getJSONObject(i).getString("ContactCode"));
                                        String CompanyName = Helper.cleanText(jsonObj.getJSONObject(i).getString("CompanyName"));
                                        String FirstName = Helper.cleanText(jsonObj.getJSONObject(i).getString("FirstName"));
                                        String LastName = Helper.cleanText(jsonObj.getJSONObject(i).getString("LastName"));
                                        String EmployeeID = jsonObj.getJSONObject(i).getString("EmployeeID");
                                        String EmployeeCode = jsonObj.getJSONObject(i).getString("EmployeeCode");
                                        String EmployeeFirstName = jsonObj.getJSONObject(i).getString("EmployeeFirstName");
                                        String EmployeeLastName = jsonObj.getJSONObject(i).getString("EmployeeLastName");
                                        String CashierID = jsonObj.getJSONObject(i).getString("CashierID");
                                        String UserName = jsonObj.getJSONObject(i).getString("UserName");
                                        String CounterID = jsonObj.getJSONObject(i).getString("CounterID");
                                        String CounterCode = jsonObj.getJSONObject(i).getString("CounterCode");
                                        String CounterName = jsonObj.getJSONObject(i).getString("CounterName");
                                        String PriceLevel = jsonObj.getJSONObject(i).getString("PriceLevel");
                                        String DiscountPercentage = Helper.formatAmount(jsonObj.getJSONObject(i).getString("DiscountPercentage"));
                                        String DiscountTk = Helper.formatAmount(jsonObj.getJSONObject(i).getString("DiscountTk"));
                                        String TaxPercentage = Helper.formatAmount(jsonObj.getJSONObject(i).getString("TaxPercentage"));
                                        String TaxTk = Helper.formatAmount(jsonObj.getJSONObject(i).getString("TaxTk"));
                                        String SubTotal = Helper.formatAmount(jsonObj.getJSONObject(i).getString("SubTotal"));
                                        String TotalTk = Helper.formatAmount(jsonObj.getJSONObject(i).getString("TotalTk"));
                                        String PaymentType = jsonObj.getJSONObject(i).getString("PaymentType");
                                        String CardID = jsonObj.getJSONObject(i).getString("CardID");
                                        String CardType = Helper.cleanText(jsonObj.getJSONObject(i).getString("CardType"));
                                        String CardNo = Helper.cleanText(jsonObj.getJSONObject(i).getString("CardNo"));
                                        String CashAmount = Helper.formatAmount(jsonObj.getJSONObject(i).getString("CashAmount"));
                                        String CardAmount = Helper.formatAmount(jsonObj.getJSONObject(i).getString("CardAmount"));
                                        String AmountGiven = Helper.formatAmount(jsonObj.getJSONObject(i).getString("AmountGiven"));
                                        // Same totalPage rule as in LoadMore: last row's
                                        // pagingCountPage plus one.
                                        totalPage = Helper.toInt( jsonObj.getJSONObject(i).getString("pagingCountPage") ) + 1;

                                        sales.add(new Sale(SaleID,
                                                InvoiceNo,
                                                InvoiceDate,
                                                ContactID,
                                                ContactCode,
                                                CompanyName,
                                                FirstName,
                                                LastName,
                                                CashierID,
                                                UserName,
                                                CounterID,
                                                PriceLevel,
                                                DiscountPercentage,
                                                DiscountTk,
                                                TaxPercentage,
                                                TaxTk,
                                                SubTotal,
                                                TotalTk,
                                                PaymentType,
                                                CardID,
                                                CardType,
                                                CardAmount,
                                                CashAmount,
                                                AmountGiven));
                                    }

                                } catch (final JSONException e) {
                                    // Rows added before the failing row remain in sales.
                                    Log.d("JSON sale: ", "Error in sale parser.");
                                }
                            } else {
                                Log.d("sale : ", "sale not found.");
                            }
                        }
                        catch(Exception e) {
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        // The task has no result value; data reaches onPostExecute through the
                        // sales field.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // pd may already be null if onStop ran while the fetch was in progress.
                        if (pd != null) {
                            pd.dismiss();
                        }

                        // The adapter wraps the same sales list object, so later changes to sales
                        // become visible after each notify call on it.
                        saleAdapter = new SaleAdapter(recyclerView, sales, (Activity) ctx);
                        // Selection events are only logged; "click" hands the row back to the
                        // caller according to _parent; after every event the current selection
                        // size updates the menu.
                        saleAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String eventStatus, int position, Map<String, String> selectedIDs) {
                                switch (eventStatus){
                                    case "selected":
                                        Log.d("Selected" , "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected" , "handled");
                                        break;
                                    case "click":
                                        // A position of -1 means no row and is ignored.
                                        if ( position > -1 ) {
                                            String SaleID = sales.get(position).getSaleID();
                                            String InvoiceNo = sales.get(position).getInvoiceNo();
                                            // Amounts, percentages, payment type and contact ID
                                            // are passed through Helper.cleanText before going
                                            // into the result extras.
                                            String CashAmount = Helper.cleanText(sales.get(position).getCashAmount());
                                            String CardAmount = Helper.cleanText(sales.get(position).getCardAmount());
                                            String discP = Helper.cleanText(sales.get(position).getDiscountPercentage());
                                            String taxP = Helper.cleanText(sales.get(position).getTaxPercentage());
                                            String paymentType = Helper.cleanText(sales.get(position).getPaymentType());
                                            String ContactID = Helper.cleanText(sales.get(position).getContactID());
                                            // The component class on these intents is not started
                                            // here; setResult with finish returns the extras to
                                            // the activity that started this one for a result.
                                            if(_parent.equals("dashboard")) {
                                                Intent mainActivity = new Intent(getBaseContext(), SalesReturnActivity.class);
                                                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                mainActivity.putExtra("Method", "Sale");
                                                mainActivity.putExtra("SaleID", SaleID);
                                                mainActivity.putExtra("ContactID", ContactID);
                                                mainActivity.putExtra("InvoiceNo", InvoiceNo);
                                                mainActivity.putExtra("CashAmount", CashAmount);
                                                mainActivity.putExtra("CardAmount", CardAmount);
                                                mainActivity.putExtra("DiscP", discP);
                                                mainActivity.putExtra("TaxP", taxP);
                                                mainActivity.putExtra("PaymentType", paymentType);
                                                setResult(RESULT_OK, mainActivity);
                                                finish();
                                            }
                                            // An empty parent, which is also the default when no
                                            // extras were given, returns the same extras addressed
                                            // to SalesReceiptActivity.
                                            if(_parent.equals("")) {
                                                Intent mainActivity = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                mainActivity.putExtra("Method", "Sale");
                                                mainActivity.putExtra("SaleID", SaleID);
                                                mainActivity.putExtra("ContactID", ContactID);
                                                mainActivity.putExtra("InvoiceNo", InvoiceNo);
                                                mainActivity.putExtra("CashAmount", CashAmount);
                                                mainActivity.putExtra("CardAmount", CardAmount);
                                                mainActivity.putExtra("DiscP", discP);
                                                mainActivity.putExtra("TaxP", taxP);
                                                mainActivity.putExtra("PaymentType", paymentType);
                                                setResult(RESULT_OK, mainActivity);
                                                finish();
                                            }

                                            // For "ix" the whole Sale is serialized to JSON with
                                            // Gson under the "sales" key instead of separate
                                            // fields.
                                            if(_parent.equals("ix")) {
                                                Intent mainActivity = new Intent(getBaseContext(), SalesReturnActivity.class);
                                                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                mainActivity.putExtra("Method", "Sale");
                                                mainActivity.putExtra("SaleID", SaleID);
                                                mainActivity.putExtra("sales", new Gson().toJson(sales.get(position)));
                                                setResult(RESULT_OK, mainActivity);
                                                finish();
                                            }

                                            // finish() only schedules closing, so this log line
                                            // still runs after a result was set.
                                            Log.d("Sale Click", "onSaleClick position: " + sales.get(position).toString());

                                        }
                                        break;

                                }

                                // The badge shows the selection count, for example 3 selected rows
                                // put "3" on the Delete icon for a dashboard administrator or on
                                // Select All for "ix". With no selection both items are hidden.
                                if(selectedIDs.size() > 0) {
                                    // Role check is a case-insensitive substring match on
                                    // Helper.userRoles.
                                    if (_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("administrator")) {
                                        MenuItem menu_delete = mnu.findItem(R.id.delete);
                                        menu_delete.setIcon(Helper.createBadgeIcon(ctx,
                                                "Delete", String.valueOf(selectedIDs.size()),
                                                R.drawable.g_trash_24_menu, true));
                                        menu_delete.setVisible(true);
                                    }
                                    if (_parent.equals("ix")) {
                                        MenuItem menu_selectall = mnu.findItem(R.id.selectall);
                                        menu_selectall.setIcon(Helper.createBadgeIcon(ctx,
                                                "Select All", String.valueOf(selectedIDs.size()),
                                                R.drawable.select_all_24, true));
                                        menu_selectall.setVisible(true);
                                    }
                                }
                                else {
                                    // Hidden regardless of _parent once the selection becomes
                                    // empty.
                                    mnu.findItem(R.id.delete).setVisible(false);
                                    mnu.findItem(R.id.selectall).setVisible(false);
                                }
                            }
                        });
                        recyclerView.setAdapter(saleAdapter);
                        // Called by the adapter to request the next page. It returns early while a
                        // page is still loading, when the list is empty, or when all pages are
                        // already loaded; otherwise it shows a placeholder and fetches page
                        // currentPage + 1 after 300 ms.
                        saleAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {

                                // setLoaded() is called after each page is appended, which lets
                                // the next request through.
                                if(saleAdapter.getLoadedSatatus()) return;

                                Log.d("Load more" , "" + currentPage);

                                // Nothing has been loaded, so there is no page count to continue
                                // from.
                                if (sales.size() < 1){
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Example: currentPage 3 and totalPage 3 means the last page is
                                // already shown.
                                if ( currentPage >= totalPage){
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Placeholder row shown while the next page loads
                                sales.add(null);
                                // Posting defers the insert notification to a later pass of the
                                // main loop instead of running it inside the adapter's callback.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        saleAdapter.notifyItemInserted(sales.size() - 1);
                                    }
                                });


                                final Handler h = new Handler();
                                final int delay = 300; //milliseconds

                                // After 300 ms the placeholder added above is removed and the
                                // fetch starts; removal assumes the placeholder is still the last
                                // element.
                                h.postDelayed(new Runnable(){
                                    public void run(){
                                        if (sales.size() > 0) {
                                            // After removal the size equals the placeholder's
                                            // former index; for example 16 entries with the
                                            // placeholder at 15 become 15, and index 15 is
                                            // reported removed.
                                            sales.remove(sales.size() - 1);
                                            saleAdapter.notifyItemRemoved(sales.size());
                                        }

                                        // Non-administrators always get the counter restriction
                                        // added before the filter is snapshotted; repeated calls
                                        // leave an already restricted filter unchanged.
                                        if (! Helper.userRoles.toLowerCase().contains("administrator")) {
                                            filterDataAdmin();
                                        }
                                        // Snapshot compared in onPostExecute so a page fetched for
                                        // an older filter is dropped.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<Sale>>() {
                                            int page;

                                            @Override

                                            protected void onPreExecute() {
                                                // Runs on the main thread before the fetch; for
                                                // example currentPage 1 becomes 2 and this task
                                                // requests page 2.
                                                page = ++currentPage;

                                            }

                                            @Override
                                            protected List<Sale> doInBackground(Integer... params) {

                                                HashMap hmSaleParmas = new HashMap();
                                                // Integer values here are converted to text by
                                                // LoadMore before sending.
                                                hmSaleParmas.put("pageNum", page);
                                                hmSaleParmas.put("rowsPerPage", maxRow);
                                                hmSaleParmas.put("filterData", searchFilter);

                                                Log.d("currentPage", "" + "" + page);
                                                return LoadMore("cf_salelist_page", hmSaleParmas);
                                            }

                                            @Override
                                            protected void onPostExecute(List<Sale> result) {
                                                // A newer search or collapse replaced the filter;
                                                // the result is dropped without touching
                                                // currentPage, which that newer request resets to 1.
                                                if (!searchFilter.equals(filterData)) return;
                                                if (result == null) {
                                                    // Rolls back only if no later request has advanced
                                                    // currentPage since; for example a failed page 3
                                                    // with currentPage still 3 sets it to 2, so the next
                                                    // scroll asks for page 3 again.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<>();
                                                }
                                                // A failed fetch appends nothing but still calls
                                                // setLoaded so paging is not left blocked.
                                                sales.addAll(result);
                                                saleAdapter.notifyDataSetChanged();
                                                saleAdapter.setLoaded();

                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                }, delay);
                            }
                        });

                        // Second dismissal check, matching the one at the start of this method.
                        if (pd != null) {
                            pd.dismiss();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, delay);
    }

    /**
     * Restricts filterData to Helper.counterId. An empty filter becomes " Where CounterID='7'" for
     * counter 7; a filter "WHERE a OR b" becomes " Where (a OR b) AND CounterID='7'". The
     * parentheses keep the search clause's OR terms from escaping the counter condition, and the
     * contains check makes repeat calls leave the text unchanged.
     */
    public void filterDataAdmin() {
        if (filterData.equals("")) {
            filterData = " Where CounterID='" + Helper.counterId + "'";
        } else {
            if (filterData.contains("CounterID=")) return;
            // Trimming first lets the ^ anchor match the keyword, and (?i) removes it whatever its
            // case, including the upper-case WHERE written by the search handler.
            filterData = filterData.trim().replaceFirst("(?i)^where", "");
            filterData = " Where (" + filterData + ") AND CounterID='" + Helper.counterId + "'";
        }

    }
    /**
     * Order matters: ctx and parent are set before any loading, the counter restriction is applied
     * to filterData before it is put in the parameters, and an empty adapter is attached before
     * LoadSale replaces it after the first page arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_sale);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;
        Helper.setupActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When extras exist they must contain a "parent" string, since toString is called on
            // the value.
            _parent = extras.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        HashMap hmSaleParmas = new HashMap();
        // currentPage is still 1 at this point, so the first request is for page 1.
        hmSaleParmas.put("pageNum", currentPage);
        hmSaleParmas.put("rowsPerPage", maxRow);
        if (! Helper.userRoles.toLowerCase().contains("administrator")) {
            filterDataAdmin();
        }
        hmSaleParmas.put("filterData", filterData);

        // Empty placeholder adapter so the list has an adapter while the first page loads.
        recyclerView.setAdapter(new SaleAdapter(recyclerView, new ArrayList<>(), this));
        LoadSale("cf_salelist_page", hmSaleParmas);
    }

    /**
     * Inflates the search menu, stores it in mnu, hides the category, add and delete items, and
     * wires the search view: expanding hides the up arrow, collapsing restores it and reloads page
     * 1 without a search filter, and submitting reloads page 1 filtered by the query text.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        mnu = menu;
        Helper.setupMenu(mnu);

        // Delete stays hidden until the selection callback shows it for a non-empty selection.
        mnu.findItem(R.id.category).setVisible(false);
        mnu.findItem(R.id.add).setVisible(false);
        mnu.findItem(R.id.delete).setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Expansion and collapse toggle the action bar's home arrow so it does not show beside the
        // open search field.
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


                // Before the first page has loaded there is no list to reset.
                if(sales == null ){
                    return true;
                }

                // Clears the search text condition; for non-administrators the counter condition
                // is added back before the reload.
                filterData = "";
                if (sales == null) {
                    return false;
                }
                if (saleAdapter == null) {
                    return false;
                }

                // Re-enables paging on the adapter for the reloaded list.
                saleAdapter.allowLoadMore(true);

                if (!sales.isEmpty()) {
                    sales.clear();
                    saleAdapter.notifyDataSetChanged();
                }

                // Null placeholder row shown until the reload finishes and clears the list.
                sales.add(null);

                final Handler h = new Handler();
                final int delay = 100; //milliseconds
                // Reload starts 100 ms after the collapse is handled.
                h.postDelayed(new Runnable(){
                    @Override
                    public void run() {

                        if (! Helper.userRoles.toLowerCase().contains("administrator")) {
                            filterDataAdmin();
                        }
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<Sale>>() {

                            @Override

                            protected void onPreExecute() {
                                // Reset on the main thread before fetching so load-more compares
                                // totalPage against page 1.
                                currentPage = 1;
                            }

                            @Override
                            protected List<Sale> doInBackground(Integer... params) {

                                HashMap hmSaleParmas = new HashMap();
                                hmSaleParmas.put("pageNum", 1);
                                hmSaleParmas.put("rowsPerPage", maxRow);
                                hmSaleParmas.put("filterData", searchFilter);

                                return LoadMore("cf_salelist_page", hmSaleParmas);
                            }

                            @Override
                            protected void onPostExecute(List<Sale> result) {
                                // Dropped if another search changed the filter meanwhile; clearing
                                // removes the placeholder and any old rows before the new page is
                                // added.
                                if (!searchFilter.equals(filterData)) return;
                                if (!sales.isEmpty()) {
                                    sales.clear();
                                    saleAdapter.notifyDataSetChanged();
                                }
                                // A failed fetch shows an empty list.
                                if (result == null) result = new ArrayList<>();
                                sales.addAll(result);
                                saleAdapter.notifyDataSetChanged();
                                saleAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, delay);
                return true;
            }
        });
        // Uses the searchable configuration declared for this activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));


        // Returning false lets the SearchView perform its default close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
                }
        });

        // Submitting replaces the whole list: builds a search filter, resets paging to page 1 and
        // fetches that page, discarding the result if another search replaced the filter first.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String sTxt) {
                // Escape quotes so the search text stays inside the SQL string literals
                final String escapedTxt = sTxt.replace("'", "''");
                // Matches the text anywhere in six columns. InvoiceNo is cast to TEXT so LIKE
                // applies to its text form; for input ab the clause starts "WHERE cast(InvoiceNo
                // as TEXT) LIKE '%ab%' OR ContactCode LIKE '%ab%'".
                filterData = "WHERE cast(InvoiceNo as TEXT) LIKE '%" + escapedTxt + "%' " +
                        "OR ContactCode LIKE '%" + escapedTxt + "%' " +
                        "OR CompanyName LIKE '%" + escapedTxt + "%'  " +
                        "OR FirstName LIKE '%" + escapedTxt + "%' " +
                        "OR LastName LIKE '%" + escapedTxt + "%' " +
                        "OR UserName LIKE '%" + escapedTxt + "%'";

                // Search is ignored until the first page has created the list and adapter.
                if (sales == null) {
                    return false;
                }
                if (saleAdapter == null) {
                    return false;
                }

                saleAdapter.allowLoadMore(true);

                if (!sales.isEmpty()) {
                    sales.clear();
                    saleAdapter.notifyDataSetChanged();
                }

                // Null placeholder row shown while the search runs; it is removed by the clear in
                // onPostExecute.
                sales.add(null);

                // Wraps the OR chain in parentheses and adds the counter condition for
                // non-administrators, as filterDataAdmin shows.
                if (! Helper.userRoles.toLowerCase().contains("administrator")) {
                    filterDataAdmin();
                }
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<Sale>>() {

                    @Override

                    protected void onPreExecute() {
                        // Paging restarts so further scrolling continues from page 1 of the new
                        // filter.
                        currentPage = 1;
                    }

                    @Override
                    protected List<Sale> doInBackground(Integer... params) {

                        HashMap hmSaleParmas = new HashMap();
                        hmSaleParmas.put("pageNum", 1);
                        hmSaleParmas.put("rowsPerPage", maxRow);
                        hmSaleParmas.put("filterData", searchFilter);

                        Log.d("Searching", sTxt);
                        return LoadMore("cf_salelist_page", hmSaleParmas);
                    }

                    @Override
                    protected void onPostExecute(List<Sale> result) {
                        // Submitting the same text twice leaves both filters equal, so both
                        // results apply; each clears the list first, so the rows are not
                        // duplicated.
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished", sTxt);
                        if (!sales.isEmpty()) {
                            sales.clear();
                            saleAdapter.notifyDataSetChanged();
                        }
                        if (result == null) result = new ArrayList<>();
                        sales.addAll(result);
                        saleAdapter.notifyDataSetChanged();
                        saleAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing alone does nothing; a search runs only on submit.
                return false;
            }
        });


        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns to the dashboard or cancels; Select All returns the selected rows; Delete
        // asks for confirmation and deletes the selected sales.
        switch (item.getItemId()) {
            case android.R.id.home:

                // CLEAR_TOP with SINGLE_TOP brings an existing dashboard instance forward instead
                // of stacking a new one.
                if (_parent.equals("dashboard")) {
                    Intent mainActivity = new Intent(getBaseContext(), DashboardActivity.class);
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(mainActivity);
                } else {
                    Intent mainActivity = new Intent(getBaseContext(), SalesReceiptActivity.class);
                    // For any other parent the caller receives RESULT_CANCELED, meaning no sale
                    // was chosen.
                    setResult(RESULT_CANCELED);
                }
                finish();
                return true;
            // Returns the adapter's mapSelectedGson map under "sales" with empty InvoiceNo and
            // SaleID extras; the cast succeeds only if that map's implementation is Serializable.
            case R.id.selectall:
                Map<String, String> myMap = saleAdapter.mapSelectedGson;

                Intent mainActivity = new Intent(getBaseContext(), ContactActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainActivity.putExtra("Method", "Sale");
                mainActivity.putExtra("InvoiceNo", "");
                mainActivity.putExtra("SaleID", "");
                mainActivity.putExtra("sales",  (Serializable) myMap);

                setResult(RESULT_OK, mainActivity);
                finish();
                break;
            // On OK the keys of the adapter's mapSelected are joined with commas, for example keys
            // 12 and 15 give "12,15" in the map's iteration order, and passed to
            // Helper.deleteRecords together with the adapter.
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                // Set Alert Dialog Message
                builder.setMessage("This record will be deleted.");
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Delete the selected sales
                                Iterator listener = saleAdapter.mapSelected.entrySet().iterator();

                                // Each key gets a trailing comma, and the final one is trimmed
                                // below.
                                String saleIDs = "";
                                while (listener.hasNext()) {
                                    Map.Entry m = (Map.Entry) listener.next();
                                    saleIDs += (String) m.getKey() + ",";
                                }

                                // An empty selection leaves an empty string, so no delete request
                                // is sent.
                                if (saleIDs.endsWith(",")) {
                                    saleIDs = saleIDs.substring(0, saleIDs.length() - 1);
                                }
                                Log.d("delete keys", saleIDs );
                                if (saleIDs.length() > 0) {
                                    HashMap hmParams = new HashMap();
                                    hmParams.put("sale_ids", saleIDs.trim());

                                    // The adapter is passed so Helper.deleteRecords can update the
                                    // list after deleting.
                                    Helper.deleteRecords(ctx,
                                    "cf_deletesales",
                                    hmParams,
                                    "Deleting sale, Please wait...",
                                    saleAdapter);
                                }
                                // The dialog closes whether or not a request was sent.
                                dialog.cancel();
                            }
                        });

                // Set Negative/NO Button
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Set Alert Dialog Icon
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                // Show Alert Dialog
                builder.show();
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses and nulls the progress dialog so it is not left showing once the activity is no
     * longer visible; the load's null check then skips its own dismissal.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Null when no load is running or it was already cleared.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves child to index 0 of its parent, which the default drawing order draws first, placing
     * it beneath its siblings; a child without a parent is left as is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
