/*
 * Shows vendor contacts as a paged list in a RecyclerView. Each page comes either from a SOAP web
 * service or from a local SQL query through Helper.queryPage, depending on Helper.useLocalDb.
 * onCreate installs an empty adapter and calls LoadContact for page 1, which swaps in a real
 * adapter once rows are parsed and wires up item clicks and infinite scrolling; later pages and
 * searches go through LoadMore, which fetches and parses the same way but returns a list instead
 * of touching the UI. The callbacks share the fields contacts, currentPage, totalPage and
 * filterData, and load-more and search tasks drop their result when filterData has changed since
 * they started. A tapped vendor is either returned to the calling screen or opened for editing,
 * depending on the "parent" extra.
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
import android.view.MenuInflater;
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

public class SearchVendor extends AppCompatActivity {
    /**
     * The activity itself, kept for building dialogs and cast to Activity when the adapter is
     * created.
     */
    Context ctx;
    /**
     * Progress dialog shown during the first page load. It is dismissed in that load's
     * onPostExecute and in onStop, and onStop also sets it to null, which is why every dismiss is
     * guarded by a null check.
     */
    ProgressDialog pd = null;
    /**
     * Raw text of the most recent SOAP response, written from background threads by both
     * LoadContact and LoadMore.
     */
    String resp;
    /**
     * Rows per page, sent as rowsPerPage with every request, whether the first load, a load-more,
     * a search or a collapse reload.
     */
    int maxRow = 15;
    /**
     * One-based number of the page most recently requested. Load-more raises it before fetching
     * and lowers it again when that fetch yields null; search and collapse reset it to 1.
     */
    int currentPage = 1;
    /**
     * Page count taken from the last parsed row's pagingCountPage plus one. It stays 0 until a row
     * has been parsed, so paging stops at once when nothing has loaded.
     */
    int totalPage = 0;
    /**
     * Menu captured in onCreateOptionsMenu; the click listener uses it to show or hide the delete
     * item.
     */
    Menu mnu;

    /**
     * The list object the adapter is bound to, so every add or remove here must be followed by an
     * adapter notify call. It stays null until the first load parses a successful response. A null
     * entry is a temporary row added while a page is being fetched.
     */
    List<Contact> contacts;
    RecyclerView recyclerView;
    ContactAdapter contactAdapter;
    /**
     * Taken from the "parent" extra. It decides what a tap on a vendor does and where Home leads;
     * it stays empty when the activity starts without extras.
     */
    String _parent = "";
    /**
     * SQL WHERE fragment for the current search, or empty for no filter. Each background task
     * keeps a copy, and compares it with this field to tell whether its result is stale.
     */
    String filterData = "";

    /**
     * Sets up the action bar and the list, then starts loading page 1 with no filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_vendor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);

        // Without extras _parent stays empty, and a tap then returns the vendor code to the
        // caller.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _parent = bundle.getString("parent").toString();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // The request map carries the three keys that both fetch paths read: pageNum, rowsPerPage
        // and filterData. Their values are turned into strings before they are sent.
        HashMap map = new HashMap<>();
        map.put("pageNum", currentPage);
        map.put("rowsPerPage", maxRow);
        map.put("filterData", filterData);
        RecyclerView mRecyclerView = recyclerView;
        // An empty adapter is bound first so the list has an adapter before any data arrives;
        // LoadContact replaces it with one bound to the contacts list.
        ContactAdapter mAdapter = new ContactAdapter(mRecyclerView, new ArrayList<>(), this);
        recyclerView.setAdapter(mAdapter);
        LoadContact("cf_vendor_page", map);

    }

    /**
     * Loads the first page in the background and then rebuilds the adapter with its click and
     * load-more listeners. PROCEDURENAME names the SOAP method, or the page query for
     * Helper.queryPage. A non-empty map must contain filterData.
     */
    private void LoadContact(final String PROCEDURENAME, final HashMap map) {
        // The filter in the map is copied into filterData, so load-more requests started from this
        // adapter reuse the same search.
        if (map != null) {
            if (map.size() > 0) {
                filterData = map.get("filterData").toString();
            }
        }

        final List<Contact> contact = new ArrayList<>();
        // The dialog can be cancelled by the user. It is dismissed in onPostExecute whether or not
        // any rows were parsed.
        pd =
            new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading vendors, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // The fetch is posted to run after 100 ms. It then runs on the thread pool executor, so it
        // can run at the same time as other AsyncTasks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                            // An empty array is the default, so a fetch that produces nothing
                            // reaches the length check and returns without changing contacts.
                            JSONArray jsonArray = new JSONArray();
                            if (Helper.useLocalDb == false) {
                                // The SOAP action is the namespace plus the procedure name, and
                                // each map entry becomes a string property; for example, pageNum 1
                                // is sent as "1".
                                String SOAP_ACTION = "http://tempuri.org/" + PROCEDURENAME;
                                SoapObject request = new SoapObject("http://tempuri.org/", PROCEDURENAME);
                                for (Object localobject : map.entrySet()) {
                                    Map.Entry set = (Map.Entry) localobject;
                                    request.addProperty(set.getKey().toString(), set.getValue().toString());
                                }
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // With dotNet set, ksoap2 formats the envelope the way .NET-style
                                // services expect.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                                androidHttpTransport.call(SOAP_ACTION, envelope);
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                // The response text is a single JSON object. Wrapping it in
                                // brackets makes it a one-element array, so both paths can be read
                                // through jsonArray in the same way.
                                jsonArray = new JSONArray("[" + resp + "]");
                            } else {
                                // Inner query of vendors (ContactType 0, Inactive not 1), ordered
                                // by FirstName then ContactCode and wrapped as table T. T has the
                                // column names used by the search fragment, such as StoreCode.
                                // CusDisc is the highest active coupon discount whose date range
                                // includes today and whose customer_data lists this ContactID. For
                                // example, ',' || '3,17' || ',' gives ',3,17,', which matches
                                // '%,17,%' but not '%,7,%'. Dates are rebuilt from year, month and
                                // day parts; instr finds 'Mar' at position 7, and 7/3+1 gives 3,
                                // padded to '03'. GetReward is 1 when any active reward covers
                                // today, otherwise 0.
                                String qry = "SELECT * FROM (SELECT TblContact.ContactID, TblContact.ContactCode, " +
                                    "TblContact.EnlistedDate, TblContact.ContactType, TblContact.CompanyName, " +
                                    "TblContact.Titel, TblContact.FirstName, TblContact.LastName, " +
                                    "TblContact.Street1, TblContact.Street2, TblContact.City, TblContact.Zip, " +
                                    "TblContact.Region, TblContact.Phone, TblContact.Mobile, TblContact.Fax, TblContact.Bank, " +
                                    "TblContact.AccountNo, TblContact.TermsID, TblTerms.TermsCode, " +
                                    "TblContact.Email, TblContact.URL, TblContact.Inactive, TblContact.Discount, " +
                                    "TblContact.VendorNotes, TblContact.LastTransectionDate, " +
                                    "TblContact.StoreID, tblStore.StoreCode, tblStore.StoreName, " +
                                    "(SELECT max(disc) from TblDiscountCoupon where " +
                                    "Date(substr(start_dt,1,4) || '-' || substr('00'||cast " +
                                    "(instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') " +
                                    "AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') " +
                                    "AND active = 1 AND (',' || rtrim(customer_data) || ',') LIKE '%,'||TblContact.ContactID||',%' LIMIT 1 ) as CusDisc, " +
                                    "(SELECT CASE count(id) WHEN 0 THEN 0 ELSE 1 END from TblReward where " +
                                    "Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') " +
                                    "AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') " +
                                    "AND active = 1 " +
                                    " LIMIT 1 ) as GetReward " +
                                    "FROM TblContact " +
                                    "LEFT JOIN tblStore ON TblContact.StoreID = tblStore.StoreID " +
                                    "LEFT JOIN TblTerms ON TblContact.TermsID = TblTerms.TermsID " +
                                    "WHERE (TblContact.Inactive <> 1 AND TblContact.ContactType = 0) " +
                                    "ORDER BY TblContact.FirstName, TblContact.ContactCode ) AS T ";
                                // The page number, row count and filter are all passed as strings,
                                // read from the same map keys that the SOAP path sends.
                                jsonArray = Helper.queryPage(PROCEDURENAME, qry,
                                    map.get("pageNum").toString(),
                                    map.get("rowsPerPage").toString(),
                                    map.get("filterData").toString());
                            }

                            // With no result at all, contacts is not reassigned, so on a first
                            // load it stays null when onPostExecute builds the adapter.
                            if (jsonArray.length() == 0) return null;

                            // The first element must report method cf_vendor_page and success "1"
                            // on both paths; any other response is logged as vendor not found.
                            if (jsonArray.getJSONObject(0).getString("method").equals("cf_vendor_page")
                                && jsonArray.getJSONObject(0).getString("success").equals("1")) {
                                String json = "";
                                // Over SOAP the rows arrive as JSON text inside jsondata, while on
                                // the local path the array itself holds the rows.
                                if(Helper.useLocalDb == false) {
                                    json = jsonArray.getJSONObject(0).getString("jsondata");
                                }else{
                                    json = jsonArray.toString();
                                }
                                try {
                                    JSONArray jsonArr = new JSONArray(json);
                                    // contacts is replaced before parsing begins, so rows parsed
                                    // before a JSONException stay in the list and are shown.
                                    contacts = new ArrayList<>();
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        // Each getString throws JSONException when a key is
                                        // missing. That stops the loop and logs a parser error.
                                        String _contactID = jsonArr.getJSONObject(i).getString("ContactID");
                                        String _contactCode = jsonArr.getJSONObject(i).getString("ContactCode");
                                        String _companyName = jsonArr.getJSONObject(i).getString("CompanyName");
                                        String _title = jsonArr.getJSONObject(i).getString("Titel");
                                        String _firstName = jsonArr.getJSONObject(i).getString("FirstName");
                                        String _lastName = jsonArr.getJSONObject(i).getString("LastName");
                                        String _street1 = jsonArr.getJSONObject(i).getString("Street1");
                                        String _street2 = jsonArr.getJSONObject(i).getString("Street2");
                                        String _city = jsonArr.getJSONObject(i).getString("City");
                                        String _zip = jsonArr.getJSONObject(i).getString("Zip");
                                        String _region = jsonArr.getJSONObject(i).getString("Region");
                                        String _phone = jsonArr.getJSONObject(i).getString("Phone");
                                        String _mobile = jsonArr.getJSONObject(i).getString("Mobile");
                                        String _fax = jsonArr.getJSONObject(i).getString("Fax");
                                        String _bank = jsonArr.getJSONObject(i).getString("Bank");
                                        String _accountNo = jsonArr.getJSONObject(i).getString("AccountNo");
                                        String _email = jsonArr.getJSONObject(i).getString("Email");
                                        String _url = jsonArr.getJSONObject(i).getString("URL");
                                        String _inactive = jsonArr.getJSONObject(i).getString("Inactive");
                                        String _discount = jsonArr.getJSONObject(i).getString("Discount");
                                        String _vendornotes = jsonArr.getJSONObject(i).getString("VendorNotes");
                                        String _cusdisc = jsonArr.getJSONObject(i).getString("CusDisc");
                                        String _storeid = jsonArr.getJSONObject(i).getString("StoreID");
                                        String _storecode = jsonArr.getJSONObject(i).getString("StoreCode");
                                        String _storename = jsonArr.getJSONObject(i).getString("StoreName");

                                        // Vendors have no customer authorization or merchant id,
                                        // so empty strings fill those constructor slots.
                                        String _customerAuth = "";
                                        String _merchantid = "";
                                        // Every row overwrites totalPage, so the last row decides
                                        // it. For example, pagingCountPage 4 gives totalPage 5.
                                        totalPage = Helper.toInt(jsonArr.getJSONObject(i)
                                            .getString("pagingCountPage")) + 1;


                                        // The argument order follows the Contact constructor, with
                                        // _vendornotes passed between _region and _phone.
                                        contacts.add(new Contact(_contactID, _contactCode,
                                            _companyName, _title,  _firstName, _lastName,  _street1,
                                            _street2,    _city,  _zip, _region, _vendornotes, _phone,
                                            _mobile, _fax, _email, _url, _bank, _accountNo,
                                            _inactive, _discount, _cusdisc, _storeid, _storecode,
                                            _storename,
                                            _customerAuth, _merchantid));
                                    }
                                } catch (JSONException e) {
                                    Log.d("JSON vendor: ", "Error in vendor parser.");
                                }
                            } else {
                                Log.d("vendor : ", "vendor not found.");
                            }
                        } catch (Exception e) {
                            Log.e("JSON Error", Log.getStackTraceString(e));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Guarded because onStop may already have dismissed the dialog and set it
                        // to null.
                        if (pd != null) {
                            pd.dismiss();
                        }

                        // The adapter holds the contacts list object itself, so the later clear,
                        // add and remove calls on contacts show up once the adapter is notified.
                        contactAdapter = new ContactAdapter(recyclerView, contacts, (Activity)ctx);
                        ArrayList<String> holding = new ArrayList();
                        // Rows tagged "storecontainer" are hidden through hideItems, so the store
                        // section is not shown for vendors.
                        holding.add("storecontainer");
                        contactAdapter.hideItems(holding);
                        contactAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {


                            @Override
                            public void onItemClicked(String e, int position, Map<String, String> selected) {
                                switch(e){
                                    case "click":

                                        // A negative position means no row, so no vendor is looked
                                        // up.
                                        if (position > -1){
                                            String contactID = contacts.get(position).getContactID();
                                            String contactCode = contacts.get(position).getContactCode();
                                            // With no parent, the vendor's ContactCode is returned
                                            // with RESULT_OK and Method "Contact", and the list
                                            // closes.
                                            if(_parent.equals("")){
                                                Intent iCancel = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                                iCancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                iCancel.putExtra("Method", "Contact");
                                                iCancel.putExtra("ContactCode", contactCode);
                                                setResult(RESULT_OK, iCancel);
                                                finish();
                                            }

                                            // The voucher branch returns the same fields plus the
                                            // whole Contact as Gson JSON, so the caller can
                                            // rebuild the object.
                                            if(_parent.equals("voucher")){
                                                Intent iCancel = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                                iCancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                iCancel.putExtra("Method", "Contact");
                                                iCancel.putExtra("ContactCode", contactCode);
                                                final Gson gson = new Gson();
                                                String contactString = gson.toJson(contacts.get(position));
                                                iCancel.putExtra("contact", contactString);
                                                setResult(RESULT_OK, iCancel);
                                                finish();
                                            }

                                            // The purchase-order branch returns the same code and
                                            // JSON Contact as the voucher branch, in an intent
                                            // built for PurchaseOrderActivity.
                                            if(_parent.equals("purchaseorder")){
                                                Intent iCancel = new Intent(getBaseContext(), PurchaseOrderActivity.class);
                                                iCancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                iCancel.putExtra("Method", "Contact");
                                                iCancel.putExtra("ContactCode", contactCode);
                                                final Gson gson = new Gson();
                                                String contactString = gson.toJson(contacts.get(position));
                                                iCancel.putExtra("contact", contactString);
                                                setResult(RESULT_OK, iCancel);
                                                finish();
                                            }

                                            // From the dashboard, only users whose roles contain
                                            // "admin" (compared in lowercase) open the vendor
                                            // editor; anyone else stays on the list.
                                            if(_parent.equals("dashboard")){
                                                if (Helper.userRoles.toLowerCase().contains("admin")){
                                                    Intent iContact = new Intent(getBaseContext(), ContactActivity.class);
                                                    iContact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    iContact.putExtra("mode", "edit");
                                                    iContact.putExtra("type", "vendor");
                                                    iContact.putExtra("ContactID", contactID);
                                                    final Gson gson = new Gson();
                                                    String contactString = gson.toJson(contacts.get(position));
                                                    iContact.putExtra("contact", contactString);
                                                    startActivity(iContact);
                                                    finish();
                                                }
                                            }

                                            Log.d("Contact Click",  "onContactClick position: " +  contacts.get(position).toString());
                                        }
                                        break;
                                    case "selected":
                                        Log.d("Selected","handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected","handled");
                                        break;
                                    default:
                                }

                                // Runs after every event kind. For admins, the delete item's badge
                                // shows the selection size; for example, 3 selected rows show "3",
                                // and 0 hides the item. It relies on mnu having been set by
                                // onCreateOptionsMenu.
                                if (Helper.userRoles.toLowerCase().contains("admin")){
                                    if (selected.size() > 0  ) {
                                        MenuItem menuItem = mnu.findItem(R.id.delete);
                                        menuItem.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(selected.size()), R.drawable.g_trash_24_menu, true));
                                        menuItem.setVisible(true);
                                    }else{
                                        mnu.findItem(R.id.delete).setVisible(false);
                                    }
                                }
                            }
                        });

                        recyclerView.setAdapter(contactAdapter);
                        // Fetches the next page when the adapter asks for more rows, appending to
                        // contacts rather than replacing it.
                        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Returns at once while the adapter's getLoadedSatatus reports
                                // true. Every load path ends by calling setLoaded on the adapter.
                                if (contactAdapter.getLoadedSatatus()) return;

                                Log.d("Load more", String.valueOf(currentPage));

                                // An empty list means the first page brought nothing, so there is
                                // nothing to page beyond.
                                if(contacts.size() < 1){
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Stops at the last page. For example, currentPage 3 with
                                // totalPage 3 stops, while currentPage 2 goes on to fetch page 3.
                                if(currentPage >= totalPage){
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return ;
                                }

                                // The null row is appended now, and its insert notification is
                                // posted to the RecyclerView's queue rather than sent inside this
                                // callback.
                                contacts.add(null);
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        contactAdapter.notifyItemInserted(contacts.size() - 1);
                                    }
                                });


                                // After 300 ms the temporary row is removed; its old index equals
                                // the list size once it is gone.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if(contacts.size() > 0){
                                            contacts.remove(contacts.size() - 1);
                                            contactAdapter.notifyItemRemoved(contacts.size());
                                        }

                                        // The filter is captured so onPostExecute can tell whether
                                        // a search has started in the meantime.
                                        final String searchFilter = filterData;
                                        new AsyncTask<Integer, Void, List<Contact>>(){
                                            int page;

                                            @Override
                                            protected void onPreExecute() {
                                                // The page number is raised on the UI thread before
                                                // the background work starts, so each task keeps its
                                                // own page even if another task starts.
                                                page = ++currentPage;
                                            }

                                            @Override
                                            protected List<Contact> doInBackground(Integer... params) {
                                                HashMap map = new HashMap<>();
                                                map.put("pageNum", page);
                                                map.put("rowsPerPage", maxRow);
                                                map.put("filterData", searchFilter);
                                                Log.d("currentPage", String.valueOf(page));
                                                return LoadMore("cf_vendor_page", map);
                                            }

                                            @Override
                                            protected void onPostExecute(List<Contact> result) {
                                                // A result fetched under an older filter is dropped
                                                // without being added.
                                                if (!searchFilter.equals(filterData)) return;

                                                if (result == null) {
                                                    // A null result means the fetch failed or returned
                                                    // nothing. currentPage is lowered only if no later
                                                    // task has moved it; for example, a failed page 4
                                                    // with currentPage still 4 sets it back to 3.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<Contact>();
                                                }

                                                // New rows go on the end of the list, and setLoaded
                                                // lets the next load-more request through.
                                                contacts.addAll(result);
                                                contactAdapter.notifyDataSetChanged();
                                                contactAdapter.setLoaded();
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
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        }, 100);

    }

    /**
     * Fetches and parses one page synchronously, so it must run off the UI thread. It returns null
     * for an empty response or any exception, and an empty list when the response is not a
     * success. A JSONException midway returns the rows parsed so far. It also updates resp and
     * totalPage.
     */
    final List<Contact> LoadMore(final String PROCEDURENAME, final HashMap map){
        List<Contact> contact = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray();
            if(Helper.useLocalDb==false) {
                String SOAP_ACTION = "http://tempuri.org/" + PROCEDURENAME;
                SoapObject request = new SoapObject("http://tempuri.org/", PROCEDURENAME);
                for (Object localobject : map.entrySet()) {
                    Map.Entry set = (Map.Entry) localobject;
                    request.addProperty(set.getKey().toString(), set.getValue().toString());
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                resp = String.valueOf(response.toString());
                jsonArray = new JSONArray("[" + resp + "]");
            }else{
                String qry = "SELECT * FROM (SELECT TblContact.ContactID, TblContact.ContactCode, " +
                    "TblContact.EnlistedDate, TblContact.ContactType, TblContact.CompanyName, " +
                    "TblContact.Titel, TblContact.FirstName, TblContact.LastName, " +
                    "TblContact.Street1, TblContact.Street2, TblContact.City, TblContact.Zip, " +
                    "TblContact.Region, TblContact.Phone, TblContact.Mobile, TblContact.Fax, TblContact.Bank, " +
                    "TblContact.AccountNo, TblContact.TermsID, TblTerms.TermsCode, " +
                    "TblContact.Email, TblContact.URL, TblContact.Inactive, TblContact.Discount, " +
                    "TblContact.VendorNotes, TblContact.LastTransectionDate, " +
                    "TblContact.StoreID, tblStore.StoreCode, tblStore.StoreName, " +
                    "(SELECT max(disc) from TblDiscountCoupon where " +
                    "Date(substr(start_dt,1,4) || '-' || substr('00'||cast " +
                    "(instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') " +
                    "AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') " +
                    "AND active = 1 AND (',' || rtrim(customer_data) || ',') LIKE '%,'||TblContact.ContactID||',%' LIMIT 1 ) as CusDisc, " +
                    "(SELECT CASE count(id) WHEN 0 THEN 0 ELSE 1 END from TblReward where " +
                    "Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') " +
                    "AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') " +
                    "AND active = 1 " +
                    " LIMIT 1 ) as GetReward " +
                    "FROM TblContact " +
                    "LEFT JOIN tblStore ON TblContact.StoreID = tblStore.StoreID " +
                    "LEFT JOIN TblTerms ON TblContact.TermsID = TblTerms.TermsID " +
                    "WHERE (TblContact.Inactive <> 1 AND TblContact.ContactType = 0) " +
                    "ORDER BY TblContact.FirstName, TblContact.ContactCode ) AS T ";

                jsonArray = Helper.queryPage(PROCEDURENAME, qry,
                    map.get("pageNum").toString(),
                    map.get("rowsPerPage").toString(),
                    map.get("filterData").toString());
            }

            // Callers treat null like a failed fetch: load-more rolls its page back, and search
            // shows an empty list.
            if (jsonArray.length() == 0) return null;

            if (jsonArray.getJSONObject(0).getString("method").equals("cf_vendor_page")
                && jsonArray.getJSONObject(0).getString("success").equals("1")) {
                String json = "";
                if (Helper.useLocalDb == false) {
                    json = jsonArray.getJSONObject(0).getString("jsondata");
                } else {
                    json = jsonArray.toString();
                }
                try {
                    JSONArray jsonArr = new JSONArray(json);

                    for (int i = 0; i < jsonArr.length(); i++) {
                        String _contactID = jsonArr.getJSONObject(i).getString("ContactID");
                        String _contactCode = jsonArr.getJSONObject(i).getString("ContactCode");
                        String _companyName = jsonArr.getJSONObject(i).getString("CompanyName");
                        String _title = jsonArr.getJSONObject(i).getString("Titel");
                        String _firstName = jsonArr.getJSONObject(i).getString("FirstName");
                        String _lastName = jsonArr.getJSONObject(i).getString("LastName");
                        String _street1 = jsonArr.getJSONObject(i).getString("Street1");
                        String _street2 = jsonArr.getJSONObject(i).getString("Street2");
                        String _city = jsonArr.getJSONObject(i).getString("City");
                        String _zip = jsonArr.getJSONObject(i).getString("Zip");
                        String _region = jsonArr.getJSONObject(i).getString("Region");
                        String _phone = jsonArr.getJSONObject(i).getString("Phone");
                        String _mobile = jsonArr.getJSONObject(i).getString("Mobile");
                        String _fax = jsonArr.getJSONObject(i).getString("Fax");
                        String _bank = jsonArr.getJSONObject(i).getString("Bank");
                        String _accountNo = jsonArr.getJSONObject(i).getString("AccountNo");
                        String _email = jsonArr.getJSONObject(i).getString("Email");
                        String _url = jsonArr.getJSONObject(i).getString("URL");
                        String _inactive = jsonArr.getJSONObject(i).getString("Inactive");
                        String _discount = jsonArr.getJSONObject(i).getString("Discount");
                        String _vendornotes = jsonArr.getJSONObject(i).getString("VendorNotes");
                        String _cusdisc = jsonArr.getJSONObject(i).getString("CusDisc");
                        String _storeid = jsonArr.getJSONObject(i).getString("StoreID");
                        String _storecode = jsonArr.getJSONObject(i).getString("StoreCode");
                        String _storename = jsonArr.getJSONObject(i).getString("StoreName");

                        String _customerAuth = "";
                        String _merchantid = "";

                        totalPage = Helper.toInt(jsonArr.getJSONObject(i)
                            .getString("pagingCountPage")) + 1;
                        contact.add(new Contact(_contactID, _contactCode,
                            _companyName, _title,  _firstName, _lastName,  _street1,
                            _street2,    _city,  _zip, _region, _vendornotes,_phone,
                            _mobile, _fax, _email, _url, _bank, _accountNo,
                            _inactive, _discount, _cusdisc, _storeid, _storecode, _storename,
                            _customerAuth, _merchantid));
                    }
                } catch (JSONException e) {
                }
            }

        }catch(Exception e){
            Log.e("JSON Error", Log.getStackTraceString(e));
            // Any network, SOAP or cast failure ends up here and returns null instead of a partial
            // list.
            return null;
        }
        return contact;
    }


    /**
     * Inflates the search menu and wires the search view, so results come only from submit and
     * collapse, not from typing.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.menu_search, menu);
        // mnu must be kept here before any item click, because the click listener updates the
        // delete item through it.
        mnu = menu;
        Helper.setupMenu(mnu);
        // The category item from the shared menu is hidden on this screen.
        mnu.findItem(R.id.category).setVisible(false);

        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Expanding the search hides the Home/Up button; collapsing it restores the button, clears
        // the filter and reloads page 1.
        MenuItemCompat.setOnActionExpandListener(
            menu.findItem(R.id.search),
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Do something when collapsed
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);

                    // Before the first load has filled contacts, collapsing only restores the
                    // action bar.
                    if (contacts == null) return true;
                    filterData = "";

                    // reload
                    if (contacts == null) return false;
                    if (contactAdapter == null) return false;

                    // allowLoadMore(true) turns paging back on for the reloaded list.
                    contactAdapter.allowLoadMore(true);

                    if (!contacts.isEmpty()) {
                        contacts.clear();
                        contactAdapter.notifyDataSetChanged();
                    }

                    // The temporary row is added without a notify call; the clear in onPostExecute
                    // removes it when the result arrives.
                    contacts.add(null);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {


                            final String searchFilter = filterData;
                            new AsyncTask<Integer, Void, List<Contact>>() {
                                @Override
                                protected void onPreExecute() {
                                    // currentPage is reset on the UI thread, so load-more
                                    // continues from page 1 after the reload.
                                    currentPage = 1;
                                }

                                @Override
                                protected List<Contact> doInBackground(Integer... params) {
                                    HashMap map = new HashMap<>();
                                    map.put("pageNum", 1);
                                    map.put("rowsPerPage", maxRow);
                                    map.put("filterData", searchFilter);
                                    return LoadMore("cf_vendor_page", map);
                                }

                                @Override
                                protected void onPostExecute(List<Contact> result) {
                                    // If a search was submitted during the delay, this unfiltered
                                    // result is dropped.
                                    if (!searchFilter.equals(filterData)) return;

                                    if (!contacts.isEmpty()) {
                                        contacts.clear();
                                        contactAdapter.notifyDataSetChanged();
                                    }

                                    // A failed fetch leaves an empty list rather than the old
                                    // rows.
                                    if (result == null) result = new ArrayList<Contact>();

                                    contacts.addAll(result);
                                    contactAdapter.notifyDataSetChanged();
                                    contactAdapter.setLoaded();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 100);

                    return true;
                }
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Do something when expanded
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    return true;
                }
            });

        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnCloseListener(new SearchView.OnCloseListener(){

            @Override
            public boolean onClose() {
                // Returning false keeps the SearchView's default close behaviour.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String sTxt) {

                // quotes are doubled so the search text stays inside the SQL literals
                String safeTxt = sTxt.replace("'", "''");
                // The fragment matches the text anywhere in any of eleven columns of T. For
                // example, "ann" finds a vendor whose City or Email contains "ann".
                filterData = "WHERE ContactCode LIKE '%"+ safeTxt + "%' " +
                    "OR FirstName LIKE '%"+ safeTxt + "%' " +
                    "OR LastName LIKE '%"+ safeTxt + "%' " +
                    "OR Street1 LIKE '%"+ safeTxt + "%'  " +
                    "OR City LIKE '%"+ safeTxt + "%' " +
                    "OR Region LIKE '%"+ safeTxt + "%' " +
                    "OR Phone LIKE '%"+ safeTxt + "%' " +
                    "OR Mobile LIKE '%"+ safeTxt + "%' " +
                    "OR Email LIKE '%"+ safeTxt + "%' " +
                    "OR StoreCode LIKE '%"+ safeTxt + "%' " +
                    "OR StoreName LIKE '%"+ safeTxt + "%'";

                // reload
                if (contacts == null) return false;
                // Before the first page has loaded, only filterData changes, and LoadContact's
                // adapter is not touched.
                if (contactAdapter == null) return false;

                contactAdapter.allowLoadMore(true);

                if (!contacts.isEmpty()) {
                    contacts.clear();
                    contactAdapter.notifyDataSetChanged();
                }

                // The temporary row stands in until the search result replaces the list.
                contacts.add(null);


                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<Contact>>(){
                    @Override
                    protected void onPreExecute() {
                        // Every search starts again from page 1 under the new filter.
                        currentPage = 1;
                    }

                    @Override
                    protected List<Contact> doInBackground(Integer... params) {
                        HashMap map = new HashMap<>();
                        map.put("pageNum", 1);
                        map.put("rowsPerPage", maxRow);
                        map.put("filterData", searchFilter);
                        Log.d("Searching", sTxt);
                        return LoadMore("cf_vendor_page", map);
                    }

                    @Override
                    protected void onPostExecute(List<Contact> result) {
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished", sTxt);

                        if (!contacts.isEmpty()) {
                            contacts.clear();
                            contactAdapter.notifyDataSetChanged();
                        }

                        if (result == null) result = new ArrayList<Contact>();

                        contacts.addAll(result);
                        contactAdapter.notifyDataSetChanged();
                        contactAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false lets the SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Nothing happens while the user types; only a submit reloads the list.
                return false;
            }

        });
        // Returning true makes the menu visible.
        return true;
    }

    /**
     * Handles Home, add and delete; any other id goes to the superclass.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            // Coming from the dashboard, Home starts DashboardActivity and clears the screens
            // above it; from anywhere else it returns RESULT_CANCELED to the caller.
            if(_parent.equals("dashboard")){
                Intent iCancel = new Intent(getBaseContext(), DashboardActivity.class);
                iCancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(iCancel);
            }else{
                Intent iCancel = new Intent(getBaseContext(), SalesReceiptActivity.class);
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;

        }else if (id ==  R.id.add) {
            // Opens an empty vendor form and closes this list.
            Intent iCurrentReceipt = new Intent(getBaseContext(), ContactActivity.class);
            iCurrentReceipt.putExtra("type", "vendor");
            startActivity(iCurrentReceipt);
            finish();
            return true;

        }else if (id ==  R.id.delete) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

            alertDialogBuilder.setMessage("This record will be deleted.");
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The keys of the adapter's selection are joined with commas; for example,
                    // keys 12 and 15 give "12,15", in the map's iteration order.
                    Map<String, String> currentmap = contactAdapter.mapSelected;
                    String keys = "";

                    for (Map.Entry<String, String>  val : currentmap.entrySet()) {
                        String _key = val.getKey().toString();
                        keys += _key + ",";
                    }
                    // Removes the comma left after the last key.
                    if(keys.endsWith(",")){
                        keys = keys.substring(0, keys.length() - 1);
                    }
                    Log.d("delete keys", keys);

                    // With nothing selected, no delete request is made and the dialog just closes.
                    if(keys.length() > 0) {
                        HashMap map = new HashMap<>();
                        map.put("contact_ids", keys.trim());
                        // The ids go to the cf_deletecontacts procedure through
                        // Helper.deleteRecords, together with the adapter and a progress message.
                        Helper.deleteRecords(ctx, "cf_deletecontacts", map, "Deleting vendor, Please wait...", contactAdapter);
                    }

                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.show();
        }
        // Delete shows its dialog and then also falls through to the superclass, like any id not
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Dismissing the dialog and clearing the reference means a load that finishes later skips
        // the dismiss.
        super.onStop();
        if(pd != null){pd.dismiss(); pd = null;}
    }

    /**
     * Moves a view to index 0 of its parent, which puts it first in the default drawing order and
     * so behind its siblings. A view without a parent is left as it is.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

}
