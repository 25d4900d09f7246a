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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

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
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The customer list (cf_customer_page), the customer twin of SearchEmployee and SearchVendor.
 * parent "" (the receipt): a tap returns Method "Customer" with CustomerID, ContactCode, Title,
 * FirstName, LastName and contact; leaving without a pick returns RESULT_CANCELED with Method
 * "Customer", which clears the receipt's customer. parent "ix" (export): Method "Customers" with
 * ContactID and contacts (one JSON, or the selection map when ContactID is ""). parent "dashboard":
 * a tap edits the customer in ContactActivity.
 */
public class SearchCustomer extends AppCompatActivity {
    static final String CUSTOMERS = "SELECT * FROM (SELECT TblContact.ContactID, TblContact.ContactCode, TblContact.EnlistedDate, TblContact.ContactType, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName, TblContact.Street1, TblContact.Street2, TblContact.City, TblContact.Zip, TblContact.Region, TblContact.Phone, TblContact.Mobile, TblContact.Fax, TblContact.Bank, TblContact.AccountNo, TblContact.TermsID, TblTerms.TermsCode, TblContact.Email, TblContact.URL, TblContact.Inactive, TblContact.Discount, TblContact.VendorNotes, TblContact.LastTransectionDate, TblContact.StoreID, tblStore.StoreCode, tblStore.StoreName, TblContact.RewardPoint, (SELECT max(disc) from TblDiscountCoupon where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1 AND (',' || rtrim(customer_data) || ',') LIKE '%,'||TblContact.ContactID||',%' LIMIT 1 ) as CusDisc, (SELECT CASE count(id) WHEN 0 THEN 0 ELSE 1 END from TblReward where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1  LIMIT 1 ) as GetReward FROM TblContact LEFT JOIN tblStore ON TblContact.StoreID = tblStore.StoreID LEFT JOIN TblTerms ON TblContact.TermsID = TblTerms.TermsID WHERE (TblContact.Inactive <> 1 AND TblContact.ContactType = 1) ORDER BY TblContact.FirstName, TblContact.ContactCode ) AS T ";

    Context ctx;
    ProgressDialog pd = null;
    int maxRow = 15, currentPage = 1, totalPage = 0;
    Menu mnu;
    List<Contact> contacts;
    RecyclerView recyclerView;
    ContactAdapter contactAdapter;
    String _parent = "", filterData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_customer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);

        Bundle ext = getIntent().getExtras();
        if (ext != null) {
            if (ext.getString("parent") != null) _parent = ext.getString("parent");
            if (ext.getString("filterData") != null) filterData = ext.getString("filterData");
        }
        // Leaving without a pick (home or back) tells the receipt to clear its customer.
        if (_parent.equals("")) setResult(RESULT_CANCELED, new Intent().putExtra("Method", "Customer"));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);
        recyclerView.setAdapter(new ContactAdapter(recyclerView, new ArrayList<Contact>(), this));

        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading customers, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                contacts = LoadMore(pageParams());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (pd != null) pd.dismiss();
                if (contacts == null) contacts = new ArrayList<>();
                bindAdapter();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Page currentPage of the list; a non-admin device sees only its own store's customers. */
    HashMap<String, Object> pageParams() {
        String filter = filterData;
        if (!Helper.isAdmin && !Helper.isBlank(Helper.storeId)) {
            String own = "Inactive <> 1 AND StoreID='" + Helper.storeId + "'";
            filter = filter.trim().equals("") ? " Where " + own
                    : " Where (" + filter.trim().replaceFirst("(?i)^where", "") + ") AND " + own;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", currentPage);
        params.put("rowsPerPage", maxRow);
        params.put("filterData", filter);
        return params;
    }

    /** The rows of one page, or null when the call failed or found none. */
    List<Contact> LoadMore(HashMap<String, Object> params) {
        try {
            JSONArray ja;
            if (!Helper.useLocalDb) {
                SoapObject request = new SoapObject("http://tempuri.org/", "cf_customer_page");
                for (Map.Entry<String, Object> entry : params.entrySet())
                    request.addProperty(entry.getKey(), entry.getValue().toString());
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                new HttpTransportSE(Helper.getServiceUrl()).call("http://tempuri.org/cf_customer_page", envelope);
                ja = new JSONArray("[" + ((SoapPrimitive) envelope.getResponse()).toString() + "]");
            } else {
                ja = Helper.queryPage("cf_customer_page", CUSTOMERS, params.get("pageNum").toString(),
                        params.get("rowsPerPage").toString(), params.get("filterData").toString());
            }
            if (ja.length() == 0 || !ja.getJSONObject(0).getString("method").equals("cf_customer_page")
                    || !ja.getJSONObject(0).getString("success").equals("1")) return null;

            JSONArray jo = Helper.useLocalDb ? ja : new JSONArray(ja.getJSONObject(0).getString("jsondata"));
            if (jo.length() == 0) return null;
            List<Contact> list = new ArrayList<>();
            for (int i = 0; i < jo.length(); i++) {
                JSONObject r = jo.getJSONObject(i);
                totalPage = Helper.toInt(r.getString("pagingCountPage")) + 1;
                list.add(new Contact(r.getString("ContactID"), r.getString("ContactCode"), r.getString("CompanyName"),
                        r.getString("Titel"), r.getString("FirstName"), r.getString("LastName"), r.getString("Street1"),
                        r.getString("Street2"), r.getString("City"), r.getString("Zip"), r.getString("Region"),
                        r.getString("VendorNotes"), r.getString("Phone"), r.getString("Mobile"), r.getString("Fax"),
                        r.getString("Email"), r.getString("URL"), r.getString("Bank"), r.getString("AccountNo"),
                        r.getString("Inactive"), r.getString("Discount"), r.getString("CusDisc"), r.getString("StoreID"),
                        r.getString("StoreCode"), r.getString("StoreName"), r.optString("GetReward"),
                        r.optString("RewardPoint")));
            }
            return list;
        } catch (Exception e) {
            Log.e("JSON Error", Log.getStackTraceString(e));
        }
        return null;
    }

    void bindAdapter() {
        contactAdapter = new ContactAdapter(recyclerView, contacts, (Activity) ctx);
        contactAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
            @Override
            public void onItemClicked(String e, int position, Map<String, String> selected) {
                if (e.equals("click") && position > -1) pick(contacts.get(position));
                boolean canEdit = Helper.isAdmin || (Helper.canEdit && !Helper.readOnly);
                MenuItem delete = mnu.findItem(R.id.delete), selectAll = mnu.findItem(R.id.selectall);
                if (selected.size() > 0 && _parent.equals("dashboard") && canEdit) {
                    delete.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(selected.size()), R.drawable.g_trash_24_menu, true));
                    delete.setVisible(true);
                } else if (selected.size() > 0 && _parent.equals("ix")) {
                    selectAll.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(selected.size()), R.drawable.select_all_24, true));
                    selectAll.setVisible(true);
                } else {
                    delete.setVisible(false);
                    selectAll.setVisible(false);
                }
            }
        });
        recyclerView.setAdapter(contactAdapter);
        contactAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (contactAdapter.getLoadedSatatus() || contacts.size() < 1 || currentPage >= totalPage) return;
                currentPage++;
                reload(false);
            }
        });
    }

    void pick(Contact c) {
        String json = new Gson().toJson(c);
        Intent i;
        switch (_parent) {
            case "":
                i = new Intent(getBaseContext(), SalesReceiptActivity.class);
                i.putExtra("Method", "Customer");
                i.putExtra("CustomerID", c.getContactID());
                i.putExtra("ContactCode", c.getContactCode());
                i.putExtra("Title", c.getTitle());
                i.putExtra("FirstName", c.getName1());
                i.putExtra("LastName", c.getName2());
                i.putExtra("contact", json);
                setResult(RESULT_OK, i);
                finish();
                break;
            case "ix":
                i = new Intent(getBaseContext(), ExportActivity.class);
                i.putExtra("Method", "Customers");
                i.putExtra("ContactCode", c.getContactCode());
                i.putExtra("ContactID", c.getContactID());
                i.putExtra("contacts", json);
                setResult(RESULT_OK, i);
                finish();
                break;
            case "dashboard":
                if (Helper.isAdmin || (Helper.canEdit && !Helper.readOnly)) {
                    i = new Intent(getBaseContext(), ContactActivity.class);
                    i.putExtra("mode", "edit");
                    i.putExtra("type", "customer");
                    i.putExtra("ContactCode", c.getContactCode());
                    i.putExtra("ContactID", c.getContactID());
                    i.putExtra("contact", json);
                    startActivity(i);
                    finish();
                }
                break;
        }
    }

    /** Loads page currentPage; a fresh list (search, search closed) replaces the rows, otherwise they are appended. */
    void reload(final boolean fresh) {
        if (contacts == null || contactAdapter == null) return;
        if (fresh) {
            currentPage = 1;
            contactAdapter.allowLoadMore(true);
            contacts.clear();
            contactAdapter.notifyDataSetChanged();
        }
        final String searchFilter = filterData;
        final HashMap<String, Object> page = pageParams();
        new AsyncTask<Integer, Void, List<Contact>>() {
            @Override
            protected List<Contact> doInBackground(Integer... params) {
                return LoadMore(page);
            }

            @Override
            protected void onPostExecute(List<Contact> result) {
                if (!searchFilter.equals(filterData)) return;
                if (result != null) contacts.addAll(result);
                else if (!fresh && currentPage == (Integer) page.get("pageNum")) currentPage--;
                contactAdapter.notifyDataSetChanged();
                contactAdapter.setLoaded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        mnu = menu;
        Helper.setupMenu(menu);
        menu.findItem(R.id.category).setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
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
                filterData = "";
                reload(true);
                return true;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // quotes are doubled so the term stays inside the SQL string literal
                String term = query.replace("'", "''");
                filterData = "WHERE ContactCode LIKE '%" + term + "%' OR FirstName LIKE '%" + term + "%' OR "
                        + "LastName LIKE '%" + term + "%' OR Street1 LIKE '%" + term + "%' OR City LIKE '%" + term + "%' OR "
                        + "Region LIKE '%" + term + "%' OR Phone LIKE '%" + term + "%' OR Mobile LIKE '%" + term + "%' OR "
                        + "Email LIKE '%" + term + "%' OR StoreCode LIKE '%" + term + "%' OR StoreName LIKE '%" + term + "%'";
                reload(true);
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
        if (id == android.R.id.home) {
            if (_parent.equals("dashboard")) {
                Intent i = new Intent(getBaseContext(), DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
            finish();
            return true;
        } else if (id == R.id.add) {
            Intent i = new Intent(getBaseContext(), ContactActivity.class);
            i.putExtra("type", "customer");
            startActivity(i);
            finish();
            return true;
        } else if (id == R.id.selectall) {
            Intent i = new Intent(getBaseContext(), ExportActivity.class);
            i.putExtra("Method", "Customers");
            i.putExtra("ContactCode", "");
            i.putExtra("ContactID", "");
            i.putExtra("contacts", (Serializable) contactAdapter.mapSelectedGson);
            setResult(Activity.RESULT_OK, i);
            finish();
            return true;
        } else if (id == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("This record will be deleted.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String keys = String.join(",", contactAdapter.mapSelected.keySet());
                    if (keys.length() > 0) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("contact_ids", keys);
                        Helper.deleteRecords(ctx, "cf_deletecontacts", params, "Deleting customer, Please wait...", contactAdapter);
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
    protected void onStop() {
        super.onStop();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
