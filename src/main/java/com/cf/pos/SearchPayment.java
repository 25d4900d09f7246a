/*
 * Shows a paged, searchable list of received customer payments in a RecyclerView and lets the user
 * open, pick or delete them. Each page comes either from a SOAP web service or from a local SQL
 * query through Helper, depending on Helper.useLocalDb. LoadPayment fills the first page and
 * installs the adapter with its click and load-more listeners; later pages and search results come
 * from LoadMore on background tasks. The shared list payment, the paging counters and filterData
 * are read and written by all of these callbacks. The caller's "parent" extra decides whether a
 * tap opens a payment for editing or returns it as an activity result.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity state is kept in package-visible fields so the anonymous listeners and AsyncTasks below
 * can read and update it.
 */
public class SearchPayment extends AppCompatActivity {

    /**
     * List view; it gets a placeholder adapter in onCreate and the real PaymentAdapter once the
     * first page arrives.
     */
    RecyclerView recyclerView;
    /**
     * Options menu captured in onCreateOptionsMenu; the selection listener uses it to show or hide
     * the delete and select-all items, so it is null until the menu has been created.
     */
    Menu mnu;
    /**
     * Adapter over payment; stays null until the first load finishes, which the search handlers
     * check before doing anything.
     */
    PaymentAdapter paymentAdapter;
    /**
     * Tag from the launching intent ("dashboard", "customer" or "ix") that selects the navigation
     * done on tap, on home and on the add item.
     */
    String _parent = "";
    Context ctx;
    /**
     * Progress dialog for the first load; onStop sets it back to null so late callbacks skip
     * dismissing it.
     */
    ProgressDialog pd = null;
    /**
     * Rows backing the adapter; the adapter is built over this same list object, so every add,
     * clear or remove here must be followed by an adapter notify call on the UI thread.
     */
    List<Payment> payment;

    /**
     * Page size sent as rowsPerPage with every request.
     */
    int maxRow = 20;
    /**
     * One-based number of the last page requested; load more raises it before fetching and rolls
     * it back if that fetch returns nothing.
     */
    int currentPage = 1;
    /**
     * Page count taken from the rows of the last parsed response; load more stops once currentPage
     * reaches it.
     */
    int totalPage = 0;
    /**
     * SQL WHERE clause built from the search text, or empty for no filter; it is also copied into
     * each request so results for an older filter can be recognised and dropped.
     */
    String filterData = "";
    /**
     * Raw text of the last SOAP response, overwritten by every remote call.
     */
    String resp;

    /**
     * Fetches one page synchronously and returns it as a new list, so it must run off the UI
     * thread. Returns null when no data came back or any exception escaped, an empty list when the
     * reply is not a successful cf_payment_page reply, and the rows parsed so far if a row fails
     * to parse. params must hold pageNum, rowsPerPage and filterData.
     */
    final List<Payment> LoadMore(String methodName, HashMap<String, String> params) {
        JSONArray data = new JSONArray();
        List<Payment> paymentList = new ArrayList<>();
        try
        {
            // Remote mode sends methodName as a SOAP operation under a fixed namespace to the URL
            // from Helper.getServiceUrl().
            if(!Helper.useLocalDb) {
                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                // Each map entry becomes one named SOAP property, so the keys must match the
                // service's parameter names.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    request.addProperty(entry.getKey().toString(), entry.getValue());
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                // The dotNet flag makes ksoap2 encode the request in the style that .NET SOAP
                // services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(response.toString());
                // The service answers with one JSON object, so it is wrapped in brackets to parse
                // as a one-element array; that object carries method, success and the page rows as
                // a string under jsondata.
                data = new JSONArray("[" + resp + "]");
            }else{
                // Local mode: PaymentDate is rebuilt from its stored text by taking characters 1–4
                // as the year, 6–8 as a month abbreviation and 10–12 as the day. The month number
                // is the abbreviation's position in the month string divided by 3 plus 1, so "Feb"
                // at position 4 gives 4/3+1 = 2, zero-padded to "02". Rows come newest first, with
                // ties broken by descending PaymentReceiveID.
                String query = "SELECT * FROM (\n" +
                        "SELECT  TblPaymentReceive.PaymentReceiveID, TblPaymentReceive.CustomerID, TblPaymentReceive.PaymentReceiveCode,  TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName, TblPaymentReceive.CustomerBalance, TblPaymentReceive.ReceiveAmount,  \n" +
                        "Date(substr(TblPaymentReceive.PaymentDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(TblPaymentReceive.PaymentDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(TblPaymentReceive.PaymentDate,10,3) ) \n" +
                        "as PaymentDate, TblPaymentReceive.Method, TblPaymentReceive.Reference, TblPaymentReceive.Notes, TblPaymentReceive.UserID, TblPaymentReceive.CounterID, Security_Users.UserName, TblContact.StoreID, TblStore.StoreCode, TblStore.StoreName, TblPaymentReceive.Synced\n" +
                        "FROM  TblPaymentReceive left join TblContact  ON TblContact.ContactID = TblPaymentReceive.CustomerID left join TblStore ON TblStore.StoreID = TblContact.StoreID left join Security_Users ON TblPaymentReceive.UserID = Security_Users.UserID\n" +
                        "Order By Date(substr(TblPaymentReceive.PaymentDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(TblPaymentReceive.PaymentDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(TblPaymentReceive.PaymentDate,10,3) ) DESC, TblPaymentReceive.PaymentReceiveID DESC) AS T";
                // The inner query is wrapped as T so Helper.queryPage can add the page, page size
                // and filterData's WHERE clause on top of it.
                data = Helper.queryPage(methodName, query, params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
            }
            // An empty array yields null rather than an empty list; the load-more caller treats
            // null as a failed page.
            if(data.length()==0)
            {
                return null;
            }

            String method;
            String success;
            method=data.getJSONObject(0).getString("method");
            success=data.getJSONObject(0).getString("success");
            // Only a reply naming cf_payment_page with success "1" is parsed; any other reply
            // falls through and returns the still-empty list.
            if (method.equals("cf_payment_page") && success.equals("1")) {

                String strJsonData = "";
                // Remotely the rows are a nested JSON string under jsondata; locally the array
                // read above already holds the rows, so it is serialised and parsed again as the
                // row list.
                if(!Helper.useLocalDb) {
                    strJsonData = data.getJSONObject(0).getString("jsondata");
                }else{
                    strJsonData = data.toString();
                }
                // A bad row ends the loop but keeps the rows already added, so a partly parsed
                // page is returned rather than null.
                try {
                    JSONArray jsonData = new JSONArray(strJsonData);
                    Payment _payment;
                    for (int i = 0; i < jsonData.length(); i++) {

                        String _PaymentReceiveID = jsonData.getJSONObject(i).getString("PaymentReceiveID");
                        String _PaymentReceiveCode = jsonData.getJSONObject(i).getString("PaymentReceiveCode");
                        String _PaymentDate = jsonData.getJSONObject(i).getString("PaymentDate");
                        String _PaymentMethod = jsonData.getJSONObject(i).getString("Method");
                        String _CustomerID = jsonData.getJSONObject(i).getString("CustomerID");
                        String _ContactCode = jsonData.getJSONObject(i).getString("ContactCode");
                        String _CompanyName = jsonData.getJSONObject(i).getString("CompanyName");
                        String _FirstName = jsonData.getJSONObject(i).getString("FirstName");
                        String _LastName = jsonData.getJSONObject(i).getString("LastName");
                        String _ReceiveAmount = jsonData.getJSONObject(i).getString("ReceiveAmount");
                        String _UserName = jsonData.getJSONObject(i).getString("UserName");
                        String _Reference = jsonData.getJSONObject(i).getString("Reference");
                        String _Notes = jsonData.getJSONObject(i).getString("Notes");
                        String _StoreName = jsonData.getJSONObject(i).getString("StoreName");
                        String _CustomerBalance = jsonData.getJSONObject(i).getString("CustomerBalance");

                        // Every row carries pagingCountPage and the last row's value wins; a value
                        // of 4 gives totalPage 5. A page with no rows leaves totalPage unchanged.
                        totalPage = Helper.toInt(jsonData.getJSONObject(i).getString("pagingCountPage")) + 1;

                        // The customer name is first and last name joined by one space, so "Ann"
                        // and "Lee" become "Ann Lee".
                        _payment = new Payment(_PaymentReceiveID, _PaymentReceiveCode, _PaymentDate, _CustomerID, _ReceiveAmount, _ContactCode, _FirstName + " " + _LastName, _CompanyName, _PaymentMethod, _Reference, _Notes, _UserName, "", _StoreName, _CustomerBalance);
                        paymentList.add(_payment);
                    }
                } catch (JSONException e) {
                    Log.e("JSON payment: ", Log.getStackTraceString(e));
                }
            }
        }
        catch (Exception ex) {
            // Any network, SQL or JSON failure outside the row loop is logged and turned into
            // null.
            Log.e("JSON Error", Log.getStackTraceString(ex));
            return null;
        }
        // Reached both after a successful parse and when the reply's method or success did not
        // match.
        return paymentList;
    }

    /**
     * Loads the first page and then, on the UI thread, replaces the placeholder adapter with a
     * PaymentAdapter over payment and installs its click and load-more listeners. The fetch is
     * started 100 ms after the progress dialog is shown and runs on the AsyncTask thread pool.
     */
    private final void LoadPayment(String methodName, HashMap<String, String> params) {

        // filterData is only taken from params when the map has entries, so it then must contain a
        // filterData key.
        if(params!=null) {
            if (params.size() > 0) {
                filterData = params.get("filterData").toString();
            }
        }

        // The dialog can be cancelled by the user without stopping the background fetch.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading purchase order, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Duplicates LoadMore's fetch and parse, but writes the rows straight into the
                // payment field instead of returning a list.
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected Void doInBackground(Integer... integers) {

                        JSONArray data = new JSONArray();
                        try
                        {
                            if(!Helper.useLocalDb) {
                                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                                for (Map.Entry<String, String> entry : params.entrySet()) {
                                    request.addProperty(entry.getKey().toString(), entry.getValue());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                // Same one-object wrapping as in LoadMore: method, success and
                                // jsondata are read from element 0.
                                data = new JSONArray("[" + resp + "]");
                            }else{
                                String query = "SELECT * FROM (\n" +
                                        "SELECT  TblPaymentReceive.PaymentReceiveID, TblPaymentReceive.CustomerID, TblPaymentReceive.PaymentReceiveCode,  TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName, TblPaymentReceive.CustomerBalance, TblPaymentReceive.ReceiveAmount,  \n" +
                                        "Date(substr(TblPaymentReceive.PaymentDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(TblPaymentReceive.PaymentDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(TblPaymentReceive.PaymentDate,10,3) ) \n" +
                                        "as PaymentDate, TblPaymentReceive.Method, TblPaymentReceive.Reference, TblPaymentReceive.Notes, TblPaymentReceive.UserID, TblPaymentReceive.CounterID, Security_Users.UserName, TblContact.StoreID, TblStore.StoreCode, TblStore.StoreName, TblPaymentReceive.Synced\n" +
                                        "FROM  TblPaymentReceive left join TblContact  ON TblContact.ContactID = TblPaymentReceive.CustomerID left join TblStore ON TblStore.StoreID = TblContact.StoreID left join Security_Users ON TblPaymentReceive.UserID = Security_Users.UserID\n" +
                                        "Order By Date(substr(TblPaymentReceive.PaymentDate,1,4) || '-' || substr('00' || cast(instr ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(TblPaymentReceive.PaymentDate,6,3))/3+1 as TEXT),-2,2) || '-' || substr(TblPaymentReceive.PaymentDate,10,3) ) DESC, TblPaymentReceive.PaymentReceiveID DESC) AS T";
                                // Same local query and paging call as in LoadMore, driven by the
                                // page, size and filter in params.
                                data = Helper.queryPage(methodName, query, params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
                            }
                            // On an empty result payment stays as it was (null on first load) and
                            // onPostExecute substitutes an empty list.
                            if(data.length()==0)
                            {
                                return null;
                            }

                            String method;
                            String success;
                            method=data.getJSONObject(0).getString("method");
                            success=data.getJSONObject(0).getString("success");
                            // Same method and success check as in LoadMore; a mismatch is only
                            // logged.
                            if (method.equals("cf_payment_page") && success.equals("1")) {

                                String strJsonData = "";
                                if(!Helper.useLocalDb) {
                                    strJsonData = data.getJSONObject(0).getString("jsondata");
                                }else{
                                    strJsonData = data.toString();
                                }
                                try {
                                    JSONArray jsonData = new JSONArray(strJsonData);
                                    // A fresh list is assigned here on the worker thread;
                                    // onPostExecute reads it after the task completes.
                                    payment = new ArrayList<Payment>();
                                    Payment _payment;
                                    for (int i = 0; i < jsonData.length(); i++) {

                                        String _PaymentReceiveID = jsonData.getJSONObject(i).getString("PaymentReceiveID");
                                        String _PaymentReceiveCode = jsonData.getJSONObject(i).getString("PaymentReceiveCode");
                                        String _PaymentDate = jsonData.getJSONObject(i).getString("PaymentDate");
                                        String _PaymentMethod = jsonData.getJSONObject(i).getString("Method");
                                        String _CustomerID = jsonData.getJSONObject(i).getString("CustomerID");
                                        String _ContactCode = jsonData.getJSONObject(i).getString("ContactCode");
                                        String _CompanyName = jsonData.getJSONObject(i).getString("CompanyName");
                                        String _FirstName = jsonData.getJSONObject(i).getString("FirstName");
                                        String _LastName = jsonData.getJSONObject(i).getString("LastName");
                                        String _ReceiveAmount = jsonData.getJSONObject(i).getString("ReceiveAmount");
                                        String _UserName = jsonData.getJSONObject(i).getString("UserName");
                                        String _Reference = jsonData.getJSONObject(i).getString("Reference");
                                        String _Notes = jsonData.getJSONObject(i).getString("Notes");
                                        String _StoreName = jsonData.getJSONObject(i).getString("StoreName");
                                        String _CustomerBalance = jsonData.getJSONObject(i).getString("CustomerBalance");

                                        // Same page-count rule as in LoadMore: last row's
                                        // pagingCountPage plus one.
                                        totalPage = Helper.toInt(jsonData.getJSONObject(i).getString("pagingCountPage")) + 1;

                                        _payment = new Payment(_PaymentReceiveID, _PaymentReceiveCode, _PaymentDate, _CustomerID, _ReceiveAmount, _ContactCode, _FirstName + " " + _LastName, _CompanyName, _PaymentMethod, _Reference, _Notes, _UserName, "", _StoreName, _CustomerBalance);
                                        payment.add(_payment);
                                    }
                                    // Returning here skips the fall-through return; the result
                                    // value is unused either way, since onPostExecute reads
                                    // payment.
                                    return null;
                                } catch (JSONException e) {
                                    Log.d("JSON payment: ", "Error in payment parser.");
                                }
                            } else {
                                Log.d("payment : ", "payment not found.");
                            }
                        }
                        catch (Exception ex) {
                            Log.e("JSON Error", Log.getStackTraceString(ex));
                        }
                        // Failure paths also end here, leaving payment null or partly filled for
                        // onPostExecute to handle.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // pd may already be null if the activity was stopped while loading.
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // Guarantees a non-null list so the adapter and the search and load-more
                        // code can use payment without null checks from here on.
                        if (payment == null) {
                            payment = new ArrayList<Payment>();
                        }
                        // The adapter keeps a reference to payment, so later mutations of that
                        // list show up after notify calls.
                        paymentAdapter = new PaymentAdapter(recyclerView, payment, (Activity) ctx);
                        // Called by the adapter for taps and selection changes; mapSelected is the
                        // adapter's current selection and drives the menu badges.
                        paymentAdapter.setAdapterMessageListener(new OnListItemClickMessageListener(){
                            @Override
                            public void onItemClicked(String messageName, int position, Map<String, String> mapSelected) {
                                switch(messageName){
                                    case "click":
                                        // A negative position means no row, so no navigation
                                        // happens for it.
                                        if(position>-1) {
                                            String _PaymentReceiveID = payment.get(position).getPaymentReceiveID();
                                            String _PaymentReceiveCode = payment.get(position).getPaymentReceiveCode();
                                            // From the dashboard, a tap opens the payment in edit
                                            // mode and closes this list; the row is passed as Gson
                                            // JSON together with its id.
                                            if (_parent.equals("dashboard")) {
                                                Intent i = new Intent(getBaseContext(), PaymentActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.putExtra("mode", "edit");
                                                i.putExtra("type", "payment");
                                                i.putExtra("PaymentReceiveID", _PaymentReceiveID);
                                                i.putExtra("payment", new Gson().toJson(payment.get(position)));
                                                startActivity(i);
                                                finish();
                                            }
                                            // From the customer screen, the same edit launch also
                                            // sends Method=Payment.
                                            if (_parent.equals("customer")) {
                                                Intent i = new Intent(getBaseContext(), PaymentActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.putExtra("mode", "edit");
                                                i.putExtra("Method", "Payment");
                                                i.putExtra("type", "payment");
                                                i.putExtra("PaymentReceiveID", _PaymentReceiveID);
                                                i.putExtra("payment", new Gson().toJson(payment.get(position)));
                                                startActivity(i);
                                                finish();
                                            }

                                            // In the "ix" case nothing is started; the chosen
                                            // payment's id, code and JSON go back to the caller as
                                            // an OK result.
                                            if (_parent.equals("ix")) {
                                                Intent i = new Intent(getBaseContext(), PaymentActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.putExtra("Method", "Payment");
                                                i.putExtra("PaymentReceiveID", _PaymentReceiveID);
                                                i.putExtra("PaymentReceiveCode", _PaymentReceiveCode);
                                                i.putExtra("payment", new Gson().toJson(payment.get(position)));
                                                setResult(Activity.RESULT_OK, i);
                                                finish();
                                            }
                                            Log.d("Payment Click", "onPaymentClick position: " + payment.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected","handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected","handled");
                                        break;
                                }
                                // With one or more rows selected, the delete item shows the count
                                // as a badge when Helper.showCountIcons is on, and the select-all
                                // item does so for the "ix" caller; with none selected only delete
                                // is hidden.
                                if(mapSelected.size()>0) {
                                    if(Helper.showCountIcons) {
                                        MenuItem menuItem = mnu.findItem(R.id.delete);
                                        menuItem.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(mapSelected.size()), R.drawable.g_trash_24_menu, true));
                                        menuItem.setVisible(true);
                                    }
                                    if (_parent.equals("ix")) {
                                        MenuItem menuItem = mnu.findItem(R.id.selectall);
                                        menuItem.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(mapSelected.size()), R.drawable.select_all_24, true));
                                        menuItem.setVisible(true);
                                    }
                                }else{
                                    // findItem can only succeed once onCreateOptionsMenu has set
                                    // mnu.
                                    mnu.findItem(R.id.delete).setVisible(false);
                                }
                            }
                        });
                        recyclerView.setAdapter(paymentAdapter);
                        // Runs when the adapter reaches the end of the list; it appends the next
                        // page unless a load is in progress, the list is empty, or currentPage has
                        // reached totalPage.
                        paymentAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // A load already in progress (as reported by getLoadedSatatus)
                                // blocks a second request until setLoaded is called.
                                if(paymentAdapter.getLoadedSatatus() == true) return;
                                Log.d("Load more", "" + currentPage);
                                if (payment.size() < 1) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // Example: with currentPage 3 and totalPage 3 no request is made.
                                if (currentPage >= totalPage) {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // A null entry is appended as a placeholder row, and the insert
                                // notice is posted so it does not run inside the scroll callback
                                // that triggered it.
                                payment.add(null);
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        paymentAdapter.notifyItemInserted(payment.size() - 1);
                                    }
                                });
                                // After 300 ms the placeholder is removed and the page is fetched;
                                // removal must come first so the new rows are appended after the
                                // real data.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // The last element is assumed to be the placeholder added
                                        // above.
                                        if (payment.size() > 0) {
                                            payment.remove(payment.size() - 1);
                                            paymentAdapter.notifyItemRemoved(payment.size());
                                        }
                                        AsyncTask<Integer, Void, List<Payment>> task = new AsyncTask<Integer, Void, List<Payment>>() {
                                            final HashMap<String, String> params1 = new HashMap<String, String>();
                                            int page;
                                            @Override
                                            protected List<Payment> doInBackground(Integer... params) {
                                                return LoadMore("cf_payment_page", params1);
                                            }

                                            @Override
                                            protected void onPostExecute(List<Payment> result) {
                                                // If a search changed filterData while this page was
                                                // loading, the result belongs to an old query and is
                                                // dropped; setLoaded is then not called for it.
                                                if (!params1.get("filterData").equals(filterData)) return;
                                                if (result == null) {
                                                    // Undo the page increment on failure, but only if no
                                                    // other request has moved currentPage since.
                                                    // Example: currentPage 2 becomes page 3; a null
                                                    // result sets it back to 2.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<Payment>();
                                                }
                                                payment.addAll(result);
                                                paymentAdapter.notifyDataSetChanged();
                                                paymentAdapter.setLoaded();
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                // The increment happens on the UI thread before the
                                                // fetch, so each request gets its own page number.
                                                page = ++currentPage;
                                                params1.put("pageNum", String.valueOf(page));
                                                params1.put("rowsPerPage", String.valueOf(maxRow));
                                                params1.put("filterData", filterData);
                                                Log.d("currentPage", String.valueOf(currentPage));
                                            }
                                        };
                                        // Run on the thread pool so it does not queue behind other
                                        // AsyncTasks on the serial executor.
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                }, 300);
                            }
                        });
                        // Second dismiss guard; harmless once the dialog has already been
                        // dismissed.
                        if (pd != null) {
                            pd.dismiss();
                        }
                    }

                    @Override
                    protected void onPreExecute() {

                    }
                };
                // Runs 100 ms after LoadPayment returns, on the thread pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_payment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Kept as the activity itself; the progress dialog, the adapter's Activity cast and the
        // alert dialog all use it.
        ctx = SearchPayment.this;

        Helper.setupActivity(this);

        // get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The parent tag is only read when the intent carries extras; otherwise _parent stays
        // empty and taps do not navigate.
        if(extras !=null)
        {
            _parent =extras.getString("parent").toString();
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // First request: page 1, maxRow rows, and the current filter, which is still empty here.
        HashMap<String, String> params = new HashMap();

        params.put("pageNum", String.valueOf(currentPage));
        params.put("rowsPerPage", String.valueOf(maxRow));
        params.put("filterData", filterData);

        // An empty adapter is attached at once so the list has an adapter until LoadPayment's
        // result replaces it.
        recyclerView.setAdapter(new PaymentAdapter(recyclerView, new ArrayList<Payment>(), this));

        LoadPayment("cf_payment_page", params);

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Saved for the selection listener, which may run later and update the delete and
        // select-all items.
        mnu = menu;

        Helper.setupMenu(mnu);
        // Category is hidden and add is shown, so the add item handled in onOptionsItemSelected is
        // reachable.
        menu.findItem(R.id.category).setVisible(false);
        menu.findItem(R.id.add).setVisible(true);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Expanding the search hides the up arrow; collapsing restores it, clears the filter and
        // reloads page 1 unfiltered.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Before the first load has finished there is nothing to reset.
                if (payment == null){
                    return true;
                }

                // Clearing the filter first makes any in-flight filtered request fail the
                // filterData check and be dropped.
                filterData = "";

                if (payment == null) {
                    return false;
                }

                if (paymentAdapter == null) {
                    return false;
                }
                // Lets the adapter request further pages again for the unfiltered list.
                paymentAdapter.allowLoadMore(true);

                if (!payment.isEmpty()) {
                    payment.clear();
                    paymentAdapter.notifyDataSetChanged();
                }

                // A placeholder row is shown while the unfiltered first page is fetched.
                payment.add(null);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {

                        AsyncTask<Integer, Void, List<Payment>> task = new AsyncTask<Integer, Void, List<Payment>>() {
                            final HashMap<String, String> params1 = new HashMap<String, String>();
                            @Override
                            protected List<Payment> doInBackground(Integer... params) {
                                return LoadMore("cf_payment_page", params1);
                            }

                            @Override
                            protected void onPostExecute(List<Payment> result) {
                                // Drops the result if another search changed filterData in the
                                // meantime.
                                if (!params1.get("filterData").equals(filterData)) return;
                                // Clears the list, including the placeholder, before adding the
                                // new first page.
                                if (!payment.isEmpty()) {
                                    payment.clear();
                                    paymentAdapter.notifyDataSetChanged();
                                }
                                if (result == null) {
                                    result = new ArrayList<Payment>();
                                }
                                payment.addAll(result);
                                paymentAdapter.notifyDataSetChanged();
                                paymentAdapter.setLoaded();
                            }

                            @Override
                            protected void onPreExecute() {
                                // Any search or reset restarts paging from page 1.
                                currentPage = 1;
                                params1.put("pageNum", String.valueOf(currentPage));
                                params1.put("rowsPerPage", String.valueOf(maxRow));
                                params1.put("filterData", filterData);
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, 100);

                // Returning true lets the action view collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);

                return true;
            }
        });
        // Links the SearchView to this activity's searchable configuration from the system
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The close listener returns false, so the SearchView keeps its own close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
            }
        });
        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // single quotes are doubled so the text stays inside the SQL literals
                String escapedQuery = String.valueOf(query).replace("'", "''");
                // The typed text becomes a WHERE clause that matches any of payment code, contact
                // code, first name or company name containing it; the clause is sent to the
                // service or applied to the local query.
                filterData = "WHERE PaymentReceiveCode LIKE '%" + escapedQuery + "%' OR ContactCode LIKE '%" + escapedQuery + "%' OR FirstName LIKE '%" + escapedQuery + "%' OR CompanyName LIKE '%" + escapedQuery + "%'";

                // Submitting before the first page has loaded sets filterData but fetches nothing.
                if (payment == null) {
                    return false;
                }

                if (paymentAdapter == null) {
                    return false;
                }

                paymentAdapter.allowLoadMore(true);

                if (!payment.isEmpty()) {
                    payment.clear();
                    paymentAdapter.notifyDataSetChanged();
                }

                // Placeholder row shown until the search result replaces the list.
                payment.add(null);

                AsyncTask<Integer, Void, List<Payment>> task = new AsyncTask<Integer, Void, List<Payment>>() {
                    final HashMap<String, String> params1 = new HashMap<String, String>();
                    @Override
                    protected List<Payment> doInBackground(Integer... params) {

                        Log.d("Searching", query);
                        return LoadMore("cf_payment_page", params1);
                    }

                    @Override
                    protected void onPostExecute(List<Payment> result) {
                        // A later search or a collapse changes filterData, so this older result is
                        // discarded.
                        if (!params1.get("filterData").equals(filterData)) return;
                        Log.d("Search finished", query);
                        if (!payment.isEmpty()) {
                            payment.clear();
                            paymentAdapter.notifyDataSetChanged();
                        }
                        if (result == null) {
                            result = new ArrayList<Payment>();
                        }
                        payment.addAll(result);
                        paymentAdapter.notifyDataSetChanged();
                        paymentAdapter.setLoaded();
                    }

                    @Override
                    protected void onPreExecute() {
                        // Search results always start at page 1, and load more then continues from
                        // there.
                        currentPage = 1;
                        params1.put("pageNum", String.valueOf(currentPage));
                        params1.put("rowsPerPage", String.valueOf(maxRow));
                        params1.put("filterData", filterData);
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false leaves the submit event to the SearchView's own handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home goes to the screen named by the parent tag: the dashboard, the customer search,
            // or just back for any other tag; the list is finished in every case.
            if (_parent.equals("dashboard")) {

                Intent i = new Intent(getBaseContext(), DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            if (_parent.equals("customer")) {
                Intent i = new Intent(getBaseContext(), SearchCustomer.class);
                startActivity(i);
            }
            finish();
            return true;
        }

        // Add opens PaymentActivity with only the type extra, so it starts a new payment instead
        // of editing one.
        if (id == R.id.add) {
            Intent i = new Intent(getBaseContext(), PaymentActivity.class);
            i.putExtra("type", "payment");
            startActivity(i);
            finish();
            return true;
        }

        // Select all returns the adapter's mapSelectedGson to the caller as a Serializable extra;
        // the cast requires that map to be Serializable at runtime.
        if (id == R.id.selectall) {
            Map<String, String> mapSelectedGson = paymentAdapter.mapSelectedGson;
            Intent i = new Intent(getBaseContext(), PaymentActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Method", "Payment");
            i.putExtra("PaymentReceiveCode", "");
            i.putExtra("payment", (Serializable) mapSelectedGson);
            setResult(Activity.RESULT_OK, i);
            finish();
        }

        // Delete asks for confirmation, then sends the selected ids to Helper.deleteRecords, which
        // also gets the adapter.
        if (id == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("This record will be deleted.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String keys = "";
                    Map<String, String> mapSelected = paymentAdapter.mapSelected;
                    // The ids are the keys of mapSelected joined with commas in the map's
                    // iteration order; keys "12" and "15" give "12,15" once the trailing comma is
                    // cut.
                    for (Map.Entry<String, String> entry : mapSelected.entrySet()) {
                        keys += entry.getKey() + ",";
                    }
                    if (keys.endsWith(",")) {
                        keys = keys.substring(0, keys.length() - 1);
                    }
                    Log.d("delete keys", keys);
                    // With nothing selected no delete request is sent, and the dialog just closes.
                    if (keys.length() > 0) {
                        HashMap<String, String> params = new HashMap();
                        params.put("payment_ids", keys.trim());

                        Helper.deleteRecords(ctx, "cf_deletepayment", params, "Deleting customer payment, Please wait...", paymentAdapter);
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop(){
        super.onStop();

        // Dismissing here and clearing pd makes the null checks in the load callbacks skip a
        // dialog that belongs to a stopped activity.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Removes the view and adds it back at index 0 of its parent, making it the first child and so
     * drawn beneath its siblings under normal drawing order; a view with no parent is left as it
     * is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }


}
