/*
 * Shows a pageable, searchable list of users and lets the user open one for editing, add a new
 * one, or delete the selected ones. Rows come from a SOAP call when Helper.useLocalDb is false, or
 * from a local SQL query passed to Helper.queryPage when it is true. onCreate calls LoadUser for
 * page 1, and its task then builds the UserAdapter with its click and load-more listeners. Paging,
 * search submit and search collapse all call LoadMore on worker threads and share users,
 * currentPage, totalPage and filterData. Each of those three callers discards its result if
 * filterData changed while it ran.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class SearchUser extends AppCompatActivity {

    /**
     * The activity itself, used as the context for dialogs and toasts and as the Activity passed
     * to the adapter.
     */
    Context ctx;
	RecyclerView recyclerView;
    UserAdapter userAdapter;
    /**
     * List handed to the adapter; LoadUser replaces it, then paging and search change it in place.
     * A null element stands for the loading row.
     */
    List<User> users;
    /**
     * Set in onCreateOptionsMenu; the item-click listener reads it to show or hide the delete
     * item, so the menu must exist before any selection change.
     */
    Menu mnu;
    /**
     * Comes from the "parent" extra; the value "dashboard" makes home navigation relaunch
     * DashboardActivity before finishing.
     */
    String _parent = "";

    /**
     * Progress dialog for the first load; dismissed by LoadUser's onPostExecute and by onStop,
     * which also nulls it.
     */
    ProgressDialog pd = null;
    /**
     * Raw string from the last SOAP response, written on worker threads.
     */
    String resp;
    /**
     * Sent as rowsPerPage with every page request.
     */
    int maxRow = 15;
    /**
     * 1-based number of the last page requested. Load-more increments it before a request and
     * rolls it back if that request returns null; search and collapse reset it to 1.
     */
    int currentPage = 1;
    /**
     * Set while parsing to the last row's pagingCountPage plus one; load-more stops once
     * currentPage reaches it. Example: a value of "2" gives 3, so after page 1 the pages 2 and 3
     * are requested and then paging stops.
     */
    int totalPage = 0;
    /**
     * WHERE-clause text sent as filterData, empty when there is no search. Results whose captured
     * filter no longer matches it are dropped.
     */
    String filterData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_user);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;


        Helper.setupActivity(this);

        // get extra
        Bundle extras = getIntent().getExtras();
        // With no extras, _parent stays empty and home navigation simply finishes.
        if (extras != null) {
            _parent = extras.getString("parent").toString();
        }

        // set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setClickable(true);

        // Request parameters for page 1 with the current (initially empty) filter. The keys must
        // match what LoadUser and LoadMore read and the property names the service expects.
        HashMap map = new HashMap();
        map.put("pageNum", currentPage);
        map.put("rowsPerPage", maxRow);
        map.put("filterData", filterData);
        // An empty adapter is attached so the list has one before data arrives; LoadUser's
        // onPostExecute replaces it.
        recyclerView.setAdapter(new UserAdapter(recyclerView,new ArrayList<User>(), this));
        LoadUser("cf_user_page", map);
    }

    /**
     * Loads one page behind a progress dialog, then creates the adapter for the result and wires
     * selection, click-to-edit, the delete badge and load-more paging.
     */
    private void LoadUser(String method, HashMap params) {

        final String methodName = method;
        final HashMap param = params;

        // Copies the filter out of the request, so later load-more requests reuse the filter this
        // load used.
        if ((params != null) && params.size() > 0) {
            filterData  = param.get("filterData").toString();
        }

        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Loading user, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // The task starts 100 ms after the dialog is shown, from a Handler on the calling (UI)
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs the fetch on the thread pool; onPostExecute builds the adapter on the UI
                // thread after the worker has filled users.
                @SuppressLint("StaticFieldLeak") AsyncTask<Integer, Void, Void> mTask = new AsyncTask<Integer, Void, Void>() {

                    // can use UI thread here

                    @Override
                    protected void onPreExecute() {
                    }

                    // automatically done on worker thread (separate from UI thread)
                    @Override
                    protected Void doInBackground(final Integer... params) {
                        // Any network, cast or JSON failure is logged below and leaves users
                        // unchanged, which is null on the first load.
                        try {

                            JSONArray jsonArray = new JSONArray();
                            if(!Helper.useLocalDb) {

                                final String SOAP_ACTION = "http://tempuri.org/" + methodName;
                                // Each map entry becomes a SOAP property whose value is sent as
                                // its string form.
                                SoapObject request = new SoapObject("http://tempuri.org/", methodName);

                                Iterator iterator = param.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry pair = (Map.Entry) iterator.next();
                                    request.addProperty((pair.getKey().toString()), pair.getValue().toString());
                                }

                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                // Turns on ksoap2's .NET compatibility mode for the envelope.
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());
                                ht.call(SOAP_ACTION, envelope);
                                // The reply is expected to be one primitive string holding a
                                // single JSON object. Wrapping it in brackets makes a one-element
                                // array, so both branches yield a JSONArray.
                                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                                resp = String.valueOf(response.toString());
                                jsonArray = new JSONArray("[" + resp + "]");
                            }
                            else
                            {
                                // One row per user: the group IDs and group names are joined by
                                // GROUP_CONCAT, and counter names are resolved from the
                                // comma-separated CounterIDS by a recursive split. Example: "3,7"
                                // becomes "3,7,", which yields word "3" with rest "7,", then word
                                // "7" with rest "", where the recursion stops; empty words are
                                // excluded by the join. The outer select over T exposes the
                                // aliases Member and Counter as plain columns, which the search
                                // filter names.
                                String sql = "SELECT * FROM (" +
                                        "  SELECT su.UserName, su.Password, su.FirstName, su.LastName, su.Address, su.Phone, su.FAX, su.Active, su.CreatedBy, su.CreationDate, su.CounterIDS, su.UserID, " +
                                        " (SELECT GROUP_CONCAT(Security_UserGroups.GroupID) FROM Security_UserGroups left outer join Security_Groups on Security_Groups.GroupID = Security_UserGroups.GroupID WHERE Security_UserGroups.UserID = su.UserID ) as MemberIDS, " +
                                        " (SELECT GROUP_CONCAT(Security_Groups.Name) FROM Security_UserGroups left outer join Security_Groups on Security_Groups.GroupID = Security_UserGroups.GroupID WHERE Security_UserGroups.UserID = su.UserID ) as Member, " +
                                        " (SELECT GROUP_CONCAT(c.CounterName) FROM TblCounter c WHERE c.CounterID IN ( WITH split(word, str) AS ( SELECT '', CounterIDS || ',' FROM Security_Users su2 where su2.UserID = su.UserID " +
                                        " UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='') " +
                                        " SELECT TblCounter.CounterID from TblCounter" +
                                        " Left Outer Join TblStore on TblCounter.StoreID = TblStore.StoreID " +
                                        " Inner Join split on split.word = TblCounter.CounterID and  word!='')) as Counter" +
                                        " FROM Security_Users su left join Security_UserGroups ug on su.UserID = ug.UserID " +
                                        " GROUP BY su.UserID, su.UserName, su.Password, su.FirstName, su.LastName, su.Address, su.Phone, su.FAX, su.Active, su.CreatedBy, su.CreationDate, su.CounterIDS " +
                                        " Order By su.UserName " +
                                        " ) AS T";
                                // Page number, row count and filter are passed as strings. The
                                // result is read like the service reply, so its first element must
                                // carry method and success.
                                jsonArray = Helper.queryPage(methodName, sql, param.get("pageNum").toString(), param.get("rowsPerPage").toString(), param.get("filterData").toString());
                            }

                        // An empty result leaves users as it was.
                        if (jsonArray.length() == 0)
                        return null;

                        // Both branches must report method "cf_user_page" and success "1" in their
                        // first element, or no rows are taken.
                        String resposemethod = jsonArray.getJSONObject(0).getString("method");
                        String success = jsonArray.getJSONObject(0).getString("success");

                        if (resposemethod.equals("cf_user_page") && success.equals("1")) {

                            String jsondata = "";

                            // The service reply nests the rows in a "jsondata" string, while the
                            // local result is the row array itself, so its first row also carries
                            // method and success.
                            if(!Helper.useLocalDb)
                                    jsondata = jsonArray.getJSONObject(0).getString("jsondata");
                            else
                                { jsondata = jsonArray.toString(); }

                            try {

                                JSONArray j = new JSONArray(jsondata);

                                // A fresh list, so the adapter created in onPostExecute holds only
                                // this page.
                                users = new ArrayList<User>();

                                for (int i = 0; i < j.length(); i++) {

                                    String UserID = j.getJSONObject(i).getString("UserID");
                                    String UserName = j.getJSONObject(i).getString("UserName");
                                    String Password = j.getJSONObject(i).getString("Password");
                                    String FirstName = j.getJSONObject(i).getString("FirstName");
                                    String LastName = j.getJSONObject(i).getString("LastName");
                                    String Address = j.getJSONObject(i).getString("Address");
                                    String Phone = j.getJSONObject(i).getString("Phone");
                                    String FAX = j.getJSONObject(i).getString("FAX");
                                    String Active = j.getJSONObject(i).getString("Active");
                                    String Member = j.getJSONObject(i).getString("Member");
                                    String MemberIDS = j.getJSONObject(i).getString("MemberIDS");
                                    String Counter = j.getJSONObject(i).getString("Counter");
                                    String CounterIDS = j.getJSONObject(i).getString("CounterIDS");
                                    User user = new User(UserID,  UserName,  Password,  FirstName,  LastName,  Address,  Phone,  FAX,  Active,  Member,  Counter,  CounterIDS, MemberIDS);

                                    // Overwritten on every row, so the last parsed row decides the
                                    // page count.
                                    totalPage = Helper.toInt(j.getJSONObject(i).getString("pagingCountPage")) + 1;

                                    users.add(user);
                                }
                            } catch (JSONException e) {
                                // Rows parsed before the malformed one stay in users.
                                Log.d("JSON user: ", "Error in user parser.");
                            }

                        } else {
                            Log.d("user : ", "user not found.");
                        }
                        } catch (Exception s) {
                            Log.e("JSON Error", Log.getStackTraceString(s));
                        }
                        return null;
                    }

                    // can use UI thread here
                    protected void onPostExecute(final Void unused) {

                        // The dialog is closed before the adapter is rebuilt; pd is null here if
                        // onStop already ran.
                        if (pd != null) {
                            pd.dismiss();
                        }

                        // Setup the RecyclerView
                        userAdapter = new UserAdapter(recyclerView, users, (Activity) ctx);

                        // The adapter sends "selected", "deselected" or "click" messages along
                        // with the current selection map.
                        userAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
                            @Override
                            public void onItemClicked(String msg, int position, Map<String, String> mapSelected) {

                                //String messages on the item clicked. Such as click, selected, deselected
                                switch (msg) {
                                    case "selected":
                                        Log.d("Selected", "handled");
                                        break;
                                    case "deselected":
                                        Log.d("Deselected", "handled");
                                        break;
                                    case "click":

                                        // A click with position -1 is ignored.
                                        if (position > -1) {
                                            // ID of the clicked user, sent as the UserID extra.
                                            String supplierID = users.get(position).getUserID();
                                            Intent intent = new Intent(getBaseContext(), UserActivity.class);
                                            // With CLEAR_TOP and SINGLE_TOP, an existing
                                            // UserActivity in the task is reused; this list then
                                            // finishes.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.putExtra("mode", "edit");
                                            intent.putExtra("type", "user");
                                            intent.putExtra("UserID", supplierID);

                                            Gson gson = new Gson();
                                            // The whole User is serialized with Gson and passed as
                                            // the "user" extra.
                                            String json = gson.toJson(users.get(position));
                                            intent.putExtra("user", json);

                                            startActivity(intent);
                                            finish();

                                            Log.d("User Click", "onUserClick position: " + users.get(position).toString());
                                        }

                                        break;
                                }
                                // Runs after every message: the delete item shows a badge with the
                                // number of selected rows, or is hidden when none are selected.
                                if (mapSelected.size() > 0) {
                                    MenuItem rec = mnu.findItem(R.id.delete);
                                    Drawable icon = Helper.createBadgeIcon(ctx, "Delete", String.valueOf(mapSelected.size()), R.drawable.g_trash_24_menu, true); // shows how many items are selected
                                    rec.setIcon(icon);
                                    rec.setVisible(true);
                                } else {
                                    mnu.findItem(R.id.delete).setVisible(false);
                                }
                            }
                        });

                        recyclerView.setAdapter(userAdapter);
                        // Called by the adapter when the list needs the next page.
                        userAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // Returns early while the adapter reports a load in progress; each
                                // appended page ends with setLoaded().
                                if (userAdapter.getLoadedSatatus()) return;
                                Log.d("Load more",  "" + currentPage);
                                // With no rows there is nothing to page past.
                                if (users.size() < 1)
                                {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }
                                // placeholder item while the next page loads
                                if (currentPage < totalPage)
                                {
                                    // A null entry is appended as the loading row, but only while
                                    // more pages remain.
                                    users.add(null);
                                }
                                else
                                {
                                    Log.d("No more page", currentPage + " of " + totalPage);
                                    return;
                                }

                                // Posting the insert notification defers it to a later loop pass,
                                // outside the adapter callback that triggered it.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        userAdapter.notifyItemInserted(users.size() - 1);
                                    }
                                });
                                // After 300 ms the loading row (the last element) is removed, and
                                // only then is the next page requested.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (users.size() > 0) {
                                            users.remove(users.size() - 1);
                                            userAdapter.notifyItemRemoved(users.size());
                                        }
                                        // The filter is captured now; onPostExecute compares it
                                        // with filterData to drop pages fetched for an old search.
                                        final String searchFilter = filterData;
                                        @SuppressLint("StaticFieldLeak") AsyncTask<Integer, Void, List<User>> mTask = new AsyncTask<Integer, Void, List<User>>() {
                                            int page;

                                            // can use UI thread here

                                            @Override
                                            protected void onPreExecute() {
                                                // Incremented on the UI thread, so each task keeps
                                                // its own page number. Example: currentPage 1 gives
                                                // page 2 and leaves currentPage at 2.
                                                page = ++currentPage;
                                            }

                                            // automatically done on worker thread (separate from UI thread)
                                            @Override
                                            protected List<User> doInBackground(final Integer... params) {
                                                HashMap map = new HashMap();
                                                map.put("pageNum", page);
                                                map.put("rowsPerPage", maxRow);
                                                map.put("filterData", searchFilter);
                                                Log.d("currentPage", String.valueOf(page));
                                                return LoadMore("cf_user_page", map);
                                            }

                                            // can use UI thread here
                                            protected void onPostExecute(List<User> result) {
                                                // A search or collapse ran meanwhile, so this page
                                                // belongs to an old list.
                                                if (!searchFilter.equals(filterData)) return;
                                                if(result==null)
                                                {
                                                    // A null result means an empty response or a
                                                    // failure. The counter is rolled back only if no
                                                    // later load moved it on, so the same page can be
                                                    // asked for again. Example: page 2 fails with
                                                    // currentPage 2, which goes back to 1.
                                                    if (currentPage == page) { currentPage--; }
                                                    result = new ArrayList<User>();
                                                }
                                                users.addAll(result);
                                                userAdapter.notifyDataSetChanged();
                                                // Marks the load as finished so onLoadMore can run
                                                // again.
                                                userAdapter.setLoaded();
                                            }
                                        };
                                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, 300);
                            }
                        });
                        if (pd != null) {
                            pd.dismiss();
                        }
                    }
                };
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

  /**
   * Fetches one page on the calling (worker) thread and returns a new list without touching the
   * users field, but it writes resp and totalPage. Returns null for an empty response or an
   * exception, an empty list when method or success do not match, and the rows parsed so far when
   * a row is malformed.
   */
  List<User> LoadMore(String method, HashMap params) {

        // A local list that hides the users field, so callers decide how to merge the page.
        List<User> users = new ArrayList<User>();
        final String methodName = method;
        final HashMap param = params;

      try {
          JSONArray jsonArray = new JSONArray();
          if(!Helper.useLocalDb)
          {

          final String SOAP_ACTION = "http://tempuri.org/" + methodName;
          SoapObject request = new SoapObject("http://tempuri.org/", methodName);

          Iterator iterator = param.entrySet().iterator();
          while (iterator.hasNext()) {
              Map.Entry pair = (Map.Entry) iterator.next();
              request.addProperty((pair.getKey().toString()), pair.getValue().toString());
          }

          SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
          envelope.dotNet = true;
          envelope.setOutputSoapObject(request);
          HttpTransportSE ht = new HttpTransportSE(Helper.getServiceUrl());
          ht.call(SOAP_ACTION, envelope);
          SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
          resp = String.valueOf(response.toString());
           jsonArray = new JSONArray("[" + resp + "]");
          }
          else
          {
              String sql = "SELECT * FROM (" +
                      "  SELECT su.UserName, su.Password, su.FirstName, su.LastName, su.Address, su.Phone, su.FAX, su.Active, su.CreatedBy, su.CreationDate, su.CounterIDS, su.UserID, " +
                      " (SELECT GROUP_CONCAT(Security_UserGroups.GroupID) FROM Security_UserGroups left outer join Security_Groups on Security_Groups.GroupID = Security_UserGroups.GroupID WHERE Security_UserGroups.UserID = su.UserID ) as MemberIDS, " +
                      " (SELECT GROUP_CONCAT(Security_Groups.Name) FROM Security_UserGroups left outer join Security_Groups on Security_Groups.GroupID = Security_UserGroups.GroupID WHERE Security_UserGroups.UserID = su.UserID ) as Member, " +
                      " (SELECT GROUP_CONCAT(c.CounterName) FROM TblCounter c WHERE c.CounterID IN ( WITH split(word, str) AS ( SELECT '', CounterIDS || ',' FROM Security_Users su2 where su2.UserID = su.UserID " +
                      " UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='') " +
                      " SELECT TblCounter.CounterID from TblCounter" +
                      " Left Outer Join TblStore on TblCounter.StoreID = TblStore.StoreID " +
                      " Inner Join split on split.word = TblCounter.CounterID and  word!='')) as Counter" +
                      " FROM Security_Users su left join Security_UserGroups ug on su.UserID = ug.UserID " +
                      " GROUP BY su.UserID, su.UserName, su.Password, su.FirstName, su.LastName, su.Address, su.Phone, su.FAX, su.Active, su.CreatedBy, su.CreationDate, su.CounterIDS " +
                      " Order By su.UserName " +
                      " ) AS T";
              // Same query as in LoadUser; params and param refer to the same map.
              jsonArray = Helper.queryPage(methodName, sql,  params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());
          }

          // Callers read null as a failed page.
          if (jsonArray.length() == 0)
              return null;

          String resposemethod = jsonArray.getJSONObject(0).getString("method");
          String success = jsonArray.getJSONObject(0).getString("success");

          if (resposemethod.equals("cf_user_page") && success.equals("1")) {

              String jsondata = "";
              if(!Helper.useLocalDb)
                  jsondata = jsonArray.getJSONObject(0).getString("jsondata");
              else
                  { jsondata = jsonArray.toString(); }

              try {
                  JSONArray j = new JSONArray(jsondata);
                  for (int i = 0; i < j.length(); i++) {
                      String UserID = j.getJSONObject(i).getString("UserID");
                      String UserName = j.getJSONObject(i).getString("UserName");
                      String Password = j.getJSONObject(i).getString("Password");
                      String FirstName = j.getJSONObject(i).getString("FirstName");
                      String LastName = j.getJSONObject(i).getString("LastName");
                      String Address = j.getJSONObject(i).getString("Address");
                      String Phone = j.getJSONObject(i).getString("Phone");
                      String FAX = j.getJSONObject(i).getString("FAX");
                      String Active = j.getJSONObject(i).getString("Active");
                      String Member = j.getJSONObject(i).getString("Member");
                      String MemberIDS = j.getJSONObject(i).getString("MemberIDS");
                      String Counter = j.getJSONObject(i).getString("Counter");
                      String CounterIDS = j.getJSONObject(i).getString("CounterIDS");
                      User user = new User(UserID,  UserName,  Password,  FirstName,  LastName,  Address,  Phone,  FAX,  Active,  Member,  Counter,  CounterIDS, MemberIDS);

                      // As in LoadUser, the last row's page count wins.
                      totalPage = Helper.toInt(j.getJSONObject(i).getString("pagingCountPage")) + 1;
                      users.add(user);
                  }

              } catch (JSONException e) {
                  // keep the users parsed so far
              }
          }
      }catch (Exception s) {
          Log.e("JSON Error", Log.getStackTraceString(s));
          // Callers replace null with an empty list; load-more also rolls back currentPage.
          return null;
      }

      return  users;
    }

    @Override
    @SuppressLint("NewApi") public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept so the selection listener can update the delete item later.
        this.mnu = menu;

        Helper.setupMenu(menu);
        // The shared search menu's category item has no use on this screen.
        menu.findItem(R.id.category).setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Expanding the search view hides the home arrow. Collapsing restores it, clears the
        // filter and reloads page 1 unfiltered.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                // clear the search filter when collapsed
                if (users == null)
                    return true;
                // Clearing the filter also makes in-flight results for the old search fail their
                // stale check.
                filterData = "";
                if (users == null)
                    return false;
                if (userAdapter == null)
                    return false;
                // Re-enables the adapter's load-more.
                userAdapter.allowLoadMore(true);
                if (!users.isEmpty()) {
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                }
                // The loading row is shown while page 1 is fetched; onPostExecute clears it along
                // with the old rows.
                users.add(null);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String searchFilter = filterData;
                        @SuppressLint("StaticFieldLeak") AsyncTask<Integer, Void, List<User>> mTask = new AsyncTask<Integer, Void, List<User>>() {
                            // can use UI thread here
                            @Override
                            protected void onPreExecute() {
                                // Reset on the UI thread before the request, so later load-more
                                // requests continue from page 1.
                                currentPage = 1;
                            }
                            // automatically done on worker thread (separate from UI thread)
                            @Override
                            protected List<User> doInBackground(final Integer... params) {

                                HashMap map = new HashMap();
                                map.put("pageNum", 1);
                                map.put("rowsPerPage", maxRow);
                                map.put("filterData", searchFilter);
                                return LoadMore("cf_user_page", map);
                            }
                            // can use UI thread here
                            protected void onPostExecute(List<User> result) {
                                // Another search or collapse changed the filter meanwhile, so this
                                // result is dropped.
                                if (!searchFilter.equals(filterData)) return;
                                // Clears the loading row and any rows appended since the reset.
                                if (!users.isEmpty()) {
                                    users.clear();
                                    userAdapter.notifyDataSetChanged();
                                }
                                if(result==null)
                                {
                                    // A failed fetch shows an empty list rather than keeping old
                                    // rows.
                                    result = new ArrayList<User>();
                                }
                                users.addAll(result);
                                userAdapter.notifyDataSetChanged();
                                userAdapter.setLoaded();
                            }
                        };
                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 100);

                return true; // Return true to collapse action view
            }
        });



        // Links the SearchView to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // listening to search query text change
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps the SearchView's default close behavior.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // escape quotes so the query stays inside the SQL string literals
                String safeQuery = query.replace("'", "''");
                // Builds the WHERE clause over every shown text column, including the aliases
                // Member and Counter. Example: the query O'Ne becomes '%O''Ne%' in each LIKE.
                filterData = "WHERE UserName LIKE '%"+safeQuery+"%' OR FirstName LIKE '%"+safeQuery+"%' OR LastName LIKE '%"+safeQuery+"%' OR Address LIKE '%"+safeQuery+"%' OR FAX LIKE '%"+safeQuery+"%' OR Phone LIKE '%"+safeQuery+"%' OR Member LIKE '%"+safeQuery+"%' OR Counter LIKE '%"+safeQuery+"%'";
                // Before the first load completes, only the filter is stored and no request is
                // made.
                if (users == null)
                    return false;
                if (userAdapter == null)
                    return false;
                userAdapter.allowLoadMore(true);
                if (!users.isEmpty()) {
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                }
                // Loading row shown while the search's page 1 is fetched.
                users.add(null);

                final String searchFilter = filterData;
                @SuppressLint("StaticFieldLeak") AsyncTask<Integer, Void, List<User>> mTask = new AsyncTask<Integer, Void, List<User>>() {
                    // can use UI thread here
                    @Override
                    protected void onPreExecute() {
                        // Search results start from page 1, and load-more continues from here.
                        currentPage = 1;
                    }
                    // automatically done on worker thread (separate from UI thread)
                    @Override
                    protected List<User> doInBackground(final Integer... params) {

                        HashMap map = new HashMap();
                        map.put("pageNum", 1);
                        map.put("rowsPerPage", maxRow);
                        map.put("filterData", searchFilter);
                        Log.d("Searching",query);
                        return LoadMore("cf_user_page", map);
                    }
                    // can use UI thread here
                    protected void onPostExecute(List<User> result) {
                        // A newer search or a collapse replaced the filter, so this result is
                        // dropped.
                        if (!searchFilter.equals(filterData)) return;
                        Log.d("Search finished",query);
                        if (!users.isEmpty()) {
                            users.clear();
                            userAdapter.notifyDataSetChanged();
                        }
                        // A failed search shows an empty list.
                        if(result==null)
                        {
                            result = new ArrayList<User>();
                        }
                        users.addAll(result);
                        userAdapter.notifyDataSetChanged();
                        userAdapter.setLoaded();
                    }
                };
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false lets the SearchView also carry out its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not filter; only a submit starts a search.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home relaunches DashboardActivity only when the screen was opened from it; the list
        // finishes in either case.
        if (id == android.R.id.home) {
            if(_parent.equals("dashboard"))
            {
                Intent intent = new Intent(getBaseContext(), DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        else if (id == R.id.add) {

            // Opens UserActivity with type "user" and no mode extra, then closes this list.
            Intent intent = new Intent(getBaseContext(), UserActivity.class);
            intent.putExtra("type","user");
            startActivity(intent);
            finish();
            return true;
        }
        else if (id == R.id.delete) {

            // Deletion runs only after the user confirms.
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("This record will be deleted.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {

                    String keys = "";

                    // Joins the selected keys with commas. Example: keys 5 and 9 give "5,9,",
                    // which the trailing-comma step trims to "5,9".
                    Iterator it = userAdapter.mapSelected.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        keys += (pair.getKey() + ",");
                    }
                    // Remove trailing comma.
                    if(keys.endsWith(",")){
                        keys = keys.substring(0, keys.length()-1);
                    }
                    Log.d("delete keys", keys);

                    // Nothing happens when no rows are selected.
                    if(keys.length()>0)
                    {
                        // If any selected ID equals Helper.deviceUserId, a toast is shown and none
                        // of the selected users are deleted.
                        Boolean contain = false;
                        String[] arrayString = keys.split(",");
                        for(String s : arrayString)
                        {
                            if(s.equals(Helper.deviceUserId))
                            {
                                contain = true;
                                Toast.makeText(ctx, "Device user can not be deleted.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if(contain==false)
                        {
                            HashMap param = new HashMap();
                            param.put("user_ids", keys.trim());
                            // Passes the comma-joined IDs as user_ids and gives the adapter to
                            // Helper.deleteRecords.
                            Helper.deleteRecords(ctx, "cf_deleteusers", param, "Deleting user, Please wait...", userAdapter);
                        }
                    }
                    // The dialog is closed whether or not a delete was started.
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                    final int which) {
                    dialog.cancel();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }

        // Home and add return above, while delete falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onStop() {
        super.onStop();
        // dismiss the progress dialog
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Moves the view to the back of its parent.
     */
    public void sendViewToBack(final View child) {
        // Removing the child and adding it back at index 0 makes the parent draw it first, beneath
        // its siblings; a child without a parent is left alone.
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
