/*
 * Shows main menus a page at a time. Each page comes either from the SOAP service or from the
 * local database through LoadMore, which both the first load and the scroll-driven load-more call.
 * LoadMainMenu fetches page 1 and hands the rows to showList, which builds a new adapter with its
 * click listener and its load-more listener. A search rewrites filterData and calls LoadMainMenu
 * again. Each page request captures filterData when it starts and drops its result if the filter
 * has changed by the time it arrives, so currentPage, totalPage and mainmenus follow the latest
 * search. The selection badges are drawn on items of mnu, which onCreateOptionsMenu stores.
 */
package com.cf.pos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
 * The main menus, a page at a time. From the dashboard an administrator's tap edits a menu in
 * MainMenuActivity; for the export screen (parent "ix", filterData) a tap, or Select all on the
 * long-pressed rows, returns Method "MainMenu" with MainMenuID, MainMenuName and mainMenu (the
 * row's Gson JSON, or a map of them by id with empty id and name).
 */
public class SearchMainMenu extends AppCompatActivity {

    Context ctx;
    /**
     * Rows of the pages loaded so far: replaced by page 1 on each load and extended by load-more.
     * It is null when the first page came back empty or failed, because LoadMore returns null
     * then.
     */
    List<MainMenu> mainmenus;
    RecyclerView recyclerView;
    MainMenuAdapter mainmenuAdapter;
    Menu mnu;
    /**
     * Caller extra "parent". With "dashboard", administrators can edit and delete. With "ix", the
     * screen returns a selection. With any other value, a tap does nothing.
     */
    String _parent = "";
    /**
     * Dialog of the latest LoadMainMenu call; onStop dismisses and clears it.
     */
    ProgressDialog pd = null;
    /**
     * Rows requested per page, sent as rowsPerPage.
     */
    int maxRow = 15;
    /**
     * 1-based number of the last page appended to mainmenus.
     */
    int currentPage = 1;
    /**
     * Set by LoadMore to the rows' pagingCountPage plus one. It is 0 until a page arrives, which
     * makes load-more stop at once.
     */
    int totalPage = 0;
    /**
     * SQL WHERE clause, with a leading space, sent with every page request; an empty value lists
     * all rows. The caller may preset it through the "filterData" extra.
     */
    String filterData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_mainmenu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;

        Helper.setupActivity(this);

        // Extras are optional and any missing key keeps its default, so a plain launch lists
        // everything and a tap does nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("parent") != null)
                _parent = extras.getString("parent");
            if (extras.getString("filterData") != null)
                filterData = extras.getString("filterData");
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);
        // An empty adapter is attached so the list has one before the first page arrives; showList
        // replaces it.
        recyclerView.setAdapter(new MainMenuAdapter(recyclerView, new ArrayList<MainMenu>(), SearchMainMenu.this));

        LoadMainMenu();
    }

    /** Loads page 1 of the current filter and builds the list on it. */
    private void LoadMainMenu() {
        // A new dialog is made for each load, and the field keeps only the latest one for
        // onPostExecute and onStop to dismiss.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading main menus, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // The fetch is posted 100 ms later on the main thread and then runs on the thread pool, so
        // two quick searches can overlap; the filter captured here lets only the latest one fill
        // the list.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<MainMenu>>() {
                    @Override
                    protected List<MainMenu> doInBackground(Integer... params) {
                        return LoadMore(1);
                    }

                    @Override
                    protected void onPostExecute(List<MainMenu> rows) {
                        // A result for a filter that has since changed is dropped, and the newer
                        // load fills the list instead.
                        if (!searchFilter.equals(filterData)) return;
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // Paging restarts at page 1. mainmenus may be null here when that page had
                        // no rows.
                        currentPage = 1;
                        mainmenus = rows;
                        showList();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    private void showList() {
        // Each load builds a new adapter over the current mainmenus list; load-more later appends
        // to that same list object and notifies this adapter.
        mainmenuAdapter = new MainMenuAdapter(recyclerView, mainmenus, SearchMainMenu.this);
        mainmenuAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
            @Override
            public void onItemClicked(String message, int position, Map<String, String> messageObj) {
                // A plain tap opens or returns the row and both branches finish the screen. Any
                // other message, a selection change, falls through to the badge update below.
                if (message.equals("click") && position > -1) {
                    MainMenu menu = mainmenus.get(position);

                    // Editing needs both the dashboard caller and a role string that contains
                    // "admin", compared case-insensitively.
                    if (_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin")) {
                        Intent myIntent = new Intent(getBaseContext(), MainMenuActivity.class);
                        myIntent.putExtra("mode", "edit");
                        myIntent.putExtra("type", "mainmenu");
                        myIntent.putExtra("MainMenuID", menu.getMainMenuID());
                        myIntent.putExtra("mainmenu", new Gson().toJson(menu));
                        startActivity(myIntent);
                        finish();
                    }

                    if (_parent.equals("ix")) {
                        Intent myIntent = new Intent();
                        myIntent.putExtra("Method", "MainMenu");
                        myIntent.putExtra("MainMenuID", menu.getMainMenuID());
                        myIntent.putExtra("MainMenuName", menu.getMainMenuName());
                        myIntent.putExtra("mainMenu", new Gson().toJson(menu));
                        setResult(RESULT_OK, myIntent);
                        finish();
                    }
                    return;
                }

                // Selected rows show their count on Delete (administrators, from the dashboard)
                // or on Select all (export).
                MenuItem delete = mnu.findItem(R.id.delete), selectall = mnu.findItem(R.id.selectall);
                // messageObj holds the selected rows, and its size is the badge number, e.g. three
                // long-pressed rows show 3.
                boolean any = messageObj.size() > 0;
                delete.setVisible(any && _parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin"));
                selectall.setVisible(any && _parent.equals("ix"));
                if (any) {
                    delete.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(messageObj.size()), R.drawable.g_trash_24_menu, true));
                    selectall.setIcon(Helper.createBadgeIcon(ctx, "Select All", String.valueOf(messageObj.size()), R.drawable.select_all_24, true));
                }
            }
        });
        recyclerView.setAdapter(mainmenuAdapter);

        mainmenuAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No request is made while the adapter reports a load in progress
                // (getLoadedSatatus), when nothing is listed, or once the last page is reached.
                // Example: with totalPage 3, pages 2 and 3 load, and then currentPage 3 >= 3 stops
                // further requests.
                if (mainmenuAdapter.getLoadedSatatus() || mainmenus == null || mainmenus.size() < 1 || currentPage >= totalPage) {
                    return;
                }
                final String searchFilter = filterData;
                new AsyncTask<Integer, Void, List<MainMenu>>() {
                    @Override
                    protected List<MainMenu> doInBackground(Integer... params) {
                        // currentPage is only read on the worker thread; it advances in
                        // onPostExecute, once the page has arrived.
                        return LoadMore(currentPage + 1);
                    }

                    @Override
                    protected void onPostExecute(List<MainMenu> rows) {
                        if (!searchFilter.equals(filterData)) return;
                        // A null page (no rows or a failed call) leaves currentPage unchanged, so
                        // the next scroll asks for the same page again.
                        if (rows != null) {
                            currentPage++;
                            mainmenus.addAll(rows);
                        }
                        mainmenuAdapter.notifyDataSetChanged();
                        // Called on every path past the filter check, which ends this request for
                        // the adapter's load-more guard.
                        mainmenuAdapter.setLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /** One page of cf_mainmenu_page (service or local database); null when it has no rows. */
    final List<MainMenu> LoadMore(int page) {
        List<MainMenu> rows = new ArrayList<>();
        try {
            JSONArray jsonArray;
            // Remote mode sends the page, the page size and the filter as strings to
            // cf_mainmenu_page. The reply is one JSON object, wrapped in brackets here so that
            // both modes can be read as an array.
            if (!Helper.useLocalDb) {
                SoapObject request = new SoapObject("http://tempuri.org/", "cf_mainmenu_page");
                request.addProperty("pageNum", String.valueOf(page));
                request.addProperty("rowsPerPage", String.valueOf(maxRow));
                request.addProperty("filterData", filterData);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                new HttpTransportSE(Helper.getServiceUrl()).call("http://tempuri.org/cf_mainmenu_page", envelope);
                String resp = String.valueOf(((SoapPrimitive) envelope.getResponse()).toString());
                jsonArray = new JSONArray("[" + resp + "]");
            } else {
                // Local mode passes this ordered join, wrapped as the derived table T, to
                // Helper.queryPage together with the page, the page size and filterData. The left
                // joins keep menus that have no counter or store.
                String query = "SELECT * FROM (\n" +
                        "SELECT MainMenuID, MainMenuName, MenuCategories, TblMainMenu.LocationID, TblCounter.CounterCode, TblCounter.CounterName," +
                        " TblStore.StoreCode, TblStore.StoreName, TblStore.StoreID \n" +
                        "FROM TblMainMenu" +
                        " LEFT OUTER JOIN TblCounter ON TblMainMenu.LocationID = TblCounter.CounterID" +
                        " LEFT OUTER JOIN TblStore ON TblCounter.StoreID = TblStore.StoreID \n" +
                        "Order By MainMenuName) AS T";
                jsonArray = Helper.queryPage("cf_mainmenu_page", query, String.valueOf(page), String.valueOf(maxRow), filterData);
            }

            // Element 0 must name this method and report success "1". In local mode that element
            // is the first row itself, so the rows from Helper.queryPage have to carry these
            // fields too.
            if (jsonArray.length() == 0 || !jsonArray.getJSONObject(0).getString("method").equals("cf_mainmenu_page")
                    || !jsonArray.getJSONObject(0).getString("success").equals("1")) {
                return null;
            }
            // Remote rows arrive as a JSON string in jsondata; local rows are the array itself.
            JSONArray jsonRows = Helper.useLocalDb ? jsonArray : new JSONArray(jsonArray.getJSONObject(0).getString("jsondata"));
            for (int i = 0; i < jsonRows.length(); i++) {
                JSONObject row = jsonRows.getJSONObject(i);
                // Every row repeats the paging count, so the last row sets it. Example:
                // pagingCountPage "2" gives totalPage 3.
                totalPage = Helper.toInt(row.getString("pagingCountPage")) + 1;
                // Every occurrence of the text "null" is removed from MenuCategories, which turns
                // a null column into an empty string.
                rows.add(new MainMenu(row.getString("MainMenuID"), row.getString("MenuCategories").replace("null", ""),
                        row.getString("MainMenuName"), row.getString("LocationID"), row.getString("CounterCode"),
                        row.getString("CounterName"), row.getString("StoreCode"), row.getString("StoreName"),
                        row.getString("StoreID"), ""));
            }
        } catch (Exception e) {
            // A failure is only logged. Rows parsed before it are still returned, and if there are
            // none the method returns null.
            Log.e("JSON Error", Log.getStackTraceString(e));
        }
        return rows.size() == 0 ? null : rows;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Kept for the selection listener, which shows or hides Delete and Select all on it.
        mnu = menu;
        Helper.setupMenu(menu);

        // Main menus have no category filter.
        menu.findItem(R.id.category).setVisible(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Typing does not filter; only a submitted query reloads.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Quotes are doubled so the search text stays inside the SQL string literal
                String escaped = query.replace("'", "''");
                // Names and categories are both searched, and LoadMainMenu then reloads page 1
                // under the new filter.
                filterData = " WHERE MainMenuName LIKE '%" + escaped + "%' OR MenuCategories LIKE '%" + escaped + "%'";
                LoadMainMenu();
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
                Intent myIntent = new Intent(getBaseContext(), DashboardActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to the dashboard already on the back stack
                // instead of stacking a new one.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
            } else {
                // Other callers get RESULT_CANCELED, so they receive no selection.
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;
        }

        if (id == R.id.add) {
            // The add screen gets only the type, with no mode or ID, and this screen closes.
            Intent myIntent = new Intent(getBaseContext(), MainMenuActivity.class);
            myIntent.putExtra("type", "mainmenu");
            startActivity(myIntent);
            finish();
            return true;
        }

        if (id == R.id.delete) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setMessage("This record will be deleted.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    // All selected ids are joined with commas in the map's key order, e.g. "4,9".
                    data.put("mainmenu_ids", TextUtils.join(",", mainmenuAdapter.mapSelected.keySet()));
                    Helper.deleteRecords(ctx, "cf_deletemainmenus", data, "Deleting main menu, Please wait...", mainmenuAdapter);
                    dialog.cancel();
                }
            });
            alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();
            return true;
        }

        if (id == R.id.selectall) {
            Intent myIntent = new Intent();
            myIntent.putExtra("Method", "MainMenu");
            myIntent.putExtra("MainMenuName", "");
            myIntent.putExtra("MainMenuID", "");
            // The adapter's selected rows as Gson JSON; the ID and name are empty because the map
            // carries several rows.
            myIntent.putExtra("mainMenu", (Serializable) mainmenuAdapter.mapSelectedGson);
            setResult(RESULT_OK, myIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed here so the dialog does not outlive the stopped activity.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
