/*
 * Lists employees page by page with search, either to pick an employee for a calling screen or,
 * from the dashboard, to edit or delete them. onCreate builds the first request and LoadContact
 * starts ContactLoadRunnable and ContactLoadTask. Scrolling goes through LoadMoreListener,
 * RemoveFooterRunnable and LoadMoreTask, while searching and collapsing the search view reload
 * page 1 through LoadMore. These paths share contacts, contactAdapter, currentPage, totalPage and
 * filterData, with LoadMore running on worker threads. Each request path calls filterDataStore
 * first, which limits non-admin users to their store.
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

public class SearchEmployee extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * The adapter's backing list, filled by ContactLoadTask and extended by paging and searches; a
     * null entry at the end stands for the loading row.
     */
    List<Contact> contacts;
    ContactAdapter contactAdapter;
    /**
     * _parent comes from the "parent" intent extra and decides what a row click and the menu do,
     * with "", "dashboard" or "ix"; resp holds the last raw SOAP reply.
     */
    String _parent = "", resp;
    /**
     * Progress dialog of the first load; onStop sets it back to null so later dismiss calls skip
     * it.
     */
    ProgressDialog pd = null;
    Context ctx;
    /**
     * maxRow is the page size sent as rowsPerPage, currentPage counts from 1, and totalPage is the
     * service's pagingCountPage plus one.
     */
    int maxRow = 15, currentPage = 1, totalPage = 0;
    /**
     * WHERE-style filter text sent with each request; the async loads compare their own copy
     * against it to discard stale pages.
     */
    String filterData = "";
    /**
     * Set in onCreateOptionsMenu; ItemClickListener uses it to show or hide Delete and Select All.
     */
    Menu mnu;

    /**
     * Shows a cancelable progress dialog and, after 100 ms, starts ContactLoadRunnable, which
     * launches ContactLoadTask on the thread pool; the dialog is dismissed in that task's
     * onPostExecute or in onStop. A non-empty params must hold filterData, since it is read
     * without a null check.
     */
    private void LoadContact(String methodName, HashMap params) {
        if (params != null && params.size() > 0)
            filterData = params.get("filterData").toString();
        List<Contact> data = new ArrayList<Contact>();

        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading employees, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        Handler handler = new Handler();

        Runnable r = new ContactLoadRunnable(this, methodName, params);

        // A Handler created here posts to this thread's looper, which is the UI thread when called
        // from onCreate.
        handler.postDelayed(r, 100);

    }

    /**
     * Blocking fetch of one page, run on worker threads by LoadMoreTask and the search tasks. It
     * returns an empty list for an empty reply, a reply other than cf_employee_page with success
     * "1", or a parse error on the first row; a later parse error returns the rows read so far.
     * Any other exception returns null, which callers treat as failure. It also writes resp and
     * totalPage as side effects.
     */
    final List<Contact> LoadMore(String methodName, HashMap params) {
        List<Contact> contacts = new ArrayList<Contact>();

        try {
            JSONArray ja = new JSONArray();
            if (!Helper.useLocalDb) {
                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                // Keys and values are sent by their string form, so pageNum 2 travels as "2".
                for (Object o : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    request.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(Helper.getServiceUrl());
                httpTransport.call(SOAP_ACTION, soapEnvelope);

                final SoapPrimitive response_soap = (SoapPrimitive) soapEnvelope.getResponse();
                resp = String.valueOf(response_soap.toString());
                // Wrapping the reply in brackets lets it be read as element 0 of an array.
                ja = new JSONArray("[" + resp + "]");
            } else {
                // Same base query as ContactLoadTask's first load; page and filter come from
                // params, and a missing key throws and makes this method return null.
                ja = Helper.queryPage(methodName, "SELECT * FROM (SELECT TblContact.ContactID, TblContact.ContactCode, TblContact.EnlistedDate, TblContact.ContactType, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName, TblContact.Street1, TblContact.Street2, TblContact.City, TblContact.Zip, TblContact.Region, TblContact.Phone, TblContact.Mobile, TblContact.Fax, TblContact.Bank, TblContact.AccountNo, TblContact.TermsID, TblTerms.TermsCode, TblContact.Email, TblContact.URL, TblContact.Inactive, TblContact.Discount, TblContact.VendorNotes, TblContact.LastTransectionDate, TblContact.StoreID, tblStore.StoreCode, tblStore.StoreName, (SELECT max(disc) from TblDiscountCoupon where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1 AND (',' || rtrim(customer_data) || ',') LIKE '%,'||TblContact.ContactID||',%' LIMIT 1 ) as CusDisc, (SELECT CASE count(id) WHEN 0 THEN 0 ELSE 1 END from TblReward where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1  LIMIT 1 ) as GetReward FROM TblContact LEFT JOIN tblStore ON TblContact.StoreID = tblStore.StoreID LEFT JOIN TblTerms ON TblContact.TermsID = TblTerms.TermsID WHERE (TblContact.Inactive <> 1 AND TblContact.ContactType = 2) ORDER BY TblContact.FirstName, TblContact.ContactCode ) AS T ", params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
            }

            if (ja.length() == 0)
                return contacts;

            String method = ja.getJSONObject(0).getString("method");
            String success = ja.getJSONObject(0).getString("success");

            if (method.equals("cf_employee_page") && success.equals("1")) {
                String jsondata;

                // Remote rows arrive as a JSON string in jsondata; local rows are the array
                // itself, re-serialised for the shared parse below.
                if (!Helper.useLocalDb)
                    jsondata = ja.getJSONObject(0).getString("jsondata");
                else
                    jsondata = ja.toString();

                try {
                    JSONArray jo = new JSONArray(jsondata);
                    for (int i = 0; i < jo.length(); i++) {
                        String ContactID = jo.getJSONObject(i).getString("ContactID");
                        String ContactCode = jo.getJSONObject(i).getString("ContactCode");
                        String CompanyName = jo.getJSONObject(i).getString("CompanyName");
                        String Titel = jo.getJSONObject(i).getString("Titel");
                        String FirstName = jo.getJSONObject(i).getString("FirstName");
                        String LastName = jo.getJSONObject(i).getString("LastName");
                        String Street1 = jo.getJSONObject(i).getString("Street1");
                        String Street2 = jo.getJSONObject(i).getString("Street2");
                        String City = jo.getJSONObject(i).getString("City");
                        String Zip = jo.getJSONObject(i).getString("Zip");
                        String Region = jo.getJSONObject(i).getString("Region");
                        String Phone = jo.getJSONObject(i).getString("Phone");
                        String Mobile = jo.getJSONObject(i).getString("Mobile");
                        String Fax = jo.getJSONObject(i).getString("Fax");
                        String Bank = jo.getJSONObject(i).getString("Bank");
                        String AccountNo = jo.getJSONObject(i).getString("AccountNo");
                        String Email = jo.getJSONObject(i).getString("Email");
                        String URL = jo.getJSONObject(i).getString("URL");
                        String Inactive = jo.getJSONObject(i).getString("Inactive");
                        String Discount = jo.getJSONObject(i).getString("Discount");
                        String VendorNotes = jo.getJSONObject(i).getString("VendorNotes");
                        String CusDisc = jo.getJSONObject(i).getString("CusDisc");
                        String StoreID = jo.getJSONObject(i).getString("StoreID");
                        String StoreCode = jo.getJSONObject(i).getString("StoreCode");
                        String StoreName = jo.getJSONObject(i).getString("StoreName");
                        // Overwritten per row, so pagingCountPage "5" sets totalPage 6, which
                        // limits LoadMoreListener.
                        totalPage = Helper.toInt(jo.getJSONObject(i).getString("pagingCountPage")) + 1;

                        contacts.add(new Contact(ContactID, ContactCode, CompanyName, Titel, FirstName,
                                LastName, Street1, Street2, City, Zip, Region, VendorNotes, Phone,
                                Mobile, Fax, Email, URL, Bank, AccountNo, Inactive, Discount, CusDisc,
                                StoreID, StoreCode, StoreName, "", ""));

                    }
                } catch (JSONException e1) {
                    // Rows parsed before the failing one stay in the returned list.
                    Log.e("JSON employee: ", Log.getStackTraceString(e1));
                }
            }
        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
            // null, unlike the empty list above, tells LoadMoreTask to roll back currentPage.
            return null;
        }
        return contacts;
    }

    /**
     * Restricts filterData to the user's store when the role text has no "admin" and
     * Helper.storeId is set (not "" or "null"). For store 7, an empty filter becomes " Where
     * Inactive <> 1 AND StoreID='7'". A filter that already contains StoreID= is left alone, so
     * the repeated calls made by paging do not stack conditions.
     */
    public void filterDataStore() {
        if (!Helper.userRoles.toLowerCase().contains("admin") && !Helper.storeId.equals("") && !Helper.storeId.equals("null")) {
            if (filterData.equals("")) {
                filterData = " Where Inactive <> 1 AND StoreID='" + Helper.storeId + "'";
            } else {
                if (filterData.contains("StoreID="))
                    return;
                // The leading "where" is stripped, ignoring case, and the old filter is wrapped in
                // parentheses so the store conditions apply to every OR alternative: "WHERE
                // FirstName LIKE '%a%' OR City LIKE '%a%'" becomes " Where ( FirstName LIKE '%a%'
                // OR City LIKE '%a%') AND Inactive <> 1 AND StoreID='7'".
                filterData = filterData.replaceFirst("(?i)^\\s*where", "");
                filterData = " Where (" + filterData + ") AND Inactive <> 1 AND StoreID='" + Helper.storeId + "'";
            }
        }
    }

    /**
     * Reads the caller's parent and optional starting filter, sets up the list, applies the store
     * restriction and requests page 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_employee);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);
        Bundle ext = getIntent().getExtras();

        if (ext != null) {
            // When extras exist they must carry "parent", since its value is dereferenced
            // directly; filterData is optional.
            _parent = ext.getString("parent").toString();
            if (ext.getString("filterData") != null)
                filterData = ext.getString("filterData");
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", currentPage);
        params.put("rowsPerPage", maxRow);
        // Called before filterData is copied into params so that the first page already has the
        // store restriction.
        filterDataStore();
        params.put("filterData", filterData);
        // An empty adapter is attached at once; ContactLoadTask replaces it when the first page
        // arrives.
        recyclerView.setAdapter(new ContactAdapter(recyclerView, new ArrayList<Contact>(), this));
        LoadContact("cf_employee_page", params);
    }

    /**
     * Stores the menu in mnu, shows Add only to users who can edit, and wires the search view:
     * submit runs a filtered reload of page 1, and collapsing it reloads page 1 without the search
     * term.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        mnu = menu;
        Helper.setupMenu(menu);

        if (Helper.canEdit && !Helper.readOnly)
            menu.findItem(R.id.add).setVisible(true);

        menu.findItem(R.id.category).setVisible(false);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The up arrow is hidden while searching, and collapsing restores it.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Before the first load has filled contacts there is nothing to reset.
                if (contacts == null) return true;
                // Clearing the filter drops the search term; the store restriction is added back
                // in the delayed runnable.
                filterData = "";
                if (contacts == null) return false;
                if (contactAdapter == null) return false;
                // Paging is enabled again for the reloaded list.
                contactAdapter.allowLoadMore(true);
                if (!contacts.isEmpty()) {
                    contacts.clear();
                    contactAdapter.notifyDataSetChanged();
                }
                // The null entry stands in as a loading row until the reload replaces the list.
                contacts.add(null);

                Handler handler = new Handler();
                // After 100 ms the filter is rebuilt and page 1 is fetched on the thread pool with
                // its own copy of the filter.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterDataStore();
                        final String searchFilter = filterData;
                        new AsyncTask<Integer, Void, List<Contact>>() {
                            @Override
                            protected void onPreExecute() {
                                // currentPage is reset on the UI thread before the fetch so later
                                // scrolling continues from page 2.
                                currentPage = 1;
                            }

                            @Override
                            protected List<Contact> doInBackground(Integer... arg0) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("pageNum", 1);
                                params.put("rowsPerPage", maxRow);
                                params.put("filterData", searchFilter);
                                return LoadMore("cf_employee_page", params);
                            }

                            @Override
                            protected void onPostExecute(List<Contact> result) {
                                // If a search started meanwhile, filterData differs and this older
                                // result is dropped.
                                if (!searchFilter.equals(filterData)) return;
                                // Clearing here also removes the null loading row added on
                                // collapse.
                                if (!contacts.isEmpty()) {
                                    contacts.clear();
                                    contactAdapter.notifyDataSetChanged();
                                }

                                // A null result from a failed fetch shows an empty list.
                                if (result == null)
                                    result = new ArrayList<Contact>();

                                contacts.addAll(result);

                                contactAdapter.notifyDataSetChanged();
                                contactAdapter.setLoaded();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);

                return true;
            }
        });

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Builds an OR filter over contact, store and contact-detail columns, resets the list
            // to a single loading row and fetches page 1 in the background.
            public boolean onQueryTextSubmit(final String query) {
                // quotes are doubled so the term stays inside the SQL string literal
                final String term = query.replace("'", "''");
                // The query "ann" matches a row when any of these columns contains ann;
                // filterDataStore below may wrap this with the store limit.
                filterData = "WHERE ContactCode LIKE '%" + term + "%' OR " +
                        "FirstName LIKE '%" + term + "%' OR " +
                        "LastName LIKE '%" + term + "%' OR " +
                        "Street1 LIKE '%" + term + "%'  OR " +
                        "City LIKE '%" + term + "%' OR " +
                        "Region LIKE '%" + term + "%' OR " +
                        "Phone LIKE '%" + term + "%' OR " +
                        "Mobile LIKE '%" + term + "%' OR " +
                        "Email LIKE '%" + term + "%' OR " +
                        "StoreCode LIKE '%" + term + "%' OR " +
                        "StoreName LIKE '%" + term + "%'";

                if (contacts == null) return false;
                if (contactAdapter == null) return false;
                contactAdapter.allowLoadMore(true);
                if (!contacts.isEmpty()) {
                    contacts.clear();
                    contactAdapter.notifyDataSetChanged();
                }
                // The placeholder row is cleared when the results arrive.
                contacts.add(null);

                currentPage = 1;
                final HashMap<String, Object> params = new HashMap<>();
                params.put("pageNum", currentPage);
                params.put("rowsPerPage", maxRow);
                // Applied after the search filter is set and before it is copied into params, so
                // the request and the staleness check both see the final text.
                filterDataStore();
                params.put("filterData", filterData);

                new AsyncTask<Integer, Void, List<Contact>>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected List<Contact> doInBackground(Integer... arg0) {
                        Log.d("Searching", query);
                        return LoadMore("cf_employee_page", params);
                    }

                    @Override
                    protected void onPostExecute(List<Contact> result) {
                        // params holds this search's filter; a newer submit or a collapse changes
                        // filterData, and this result is then ignored.
                        if (!params.get("filterData").equals(filterData)) return;
                        Log.d("Search finished", query);
                        if (!contacts.isEmpty()) {
                            contacts.clear();
                            contactAdapter.notifyDataSetChanged();
                        }

                        if (result == null)
                            result = new ArrayList<Contact>();

                        contacts.addAll(result);

                        contactAdapter.notifyDataSetChanged();
                        contactAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false lets the SearchView carry on with its default handling of the
                // submit.
                return false;
            }

            // Typing alone never searches; only a submit reloads.
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    // menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles up navigation, Add, Select All and Delete; home and add return true themselves,
        // while the other cases end in super.onOptionsItemSelected.
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Opened from the dashboard, up returns to DashboardActivity; otherwise the caller
                // gets RESULT_CANCELED and no contact.
                if (_parent.equals("dashboard")) {
                    intent = new Intent(getBaseContext(), DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    intent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                    setResult(RESULT_CANCELED);
                }
                finish();
                return true;
            case R.id.add:
                intent = new Intent(getBaseContext(), ContactActivity.class);
                intent.putExtra("type", "employee");
                startActivity(intent);
                // The add screen is opened and this one closes.
                finish();
                return true;

            case R.id.selectall:
                // The adapter's selected contacts in Gson form go back to the caller as a
                // Serializable extra under "contacts", with empty ContactCode and ContactID.
                Map<String, String> contacts = contactAdapter.mapSelectedGson;
                intent = new Intent(getBaseContext(), ContactActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Method", "Employee");
                intent.putExtra("ContactCode", "");
                intent.putExtra("ContactID", "");
                intent.putExtra("contacts", (Serializable) contacts);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;

            case R.id.delete:
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(ctx);
                builder.setMessage("This record will be deleted.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Selected keys are joined with commas and the trailing comma is dropped,
                        // so keys 12 and 15 give "12,15".
                        Iterator selectedContacts = contactAdapter.mapSelected.entrySet().iterator();
                        String keys = "";

                        while (selectedContacts.hasNext()) {
                            Map.Entry mapElement = (Map.Entry) selectedContacts.next();
                            keys += mapElement.getKey().toString() + ",";
                        }

                        if (keys.endsWith(","))
                            keys = keys.substring(0, keys.length() - 1);

                        Log.d("delete keys", keys);

                        // With no selection nothing is sent; otherwise Helper.deleteRecords
                        // receives the ids under contact_ids together with the adapter.
                        if (keys.length() > 0) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("contact_ids", keys.trim());
                            Helper.deleteRecords(ctx, "cf_deletecontacts", params, "Deleting employee, Please wait...", contactAdapter);
                        }
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Dismissing pd and setting it to null here means ContactLoadTask's onPostExecute finds it
     * null and skips it if the load ends after the screen has stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves child to index 0 of its parent so it is drawn before its siblings and sits behind
     * them; a view without a parent is left alone.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
