/*
 * Shows a paged product list from a SOAP service that can be searched by text and narrowed by
 * category buttons in a side drawer. onCreate asks for the first page through callWebMethod, which
 * runs the call on a worker thread and posts the raw JSON text to handler on the main thread.
 * handler builds the adapter from that page, then requests the categories along the same path and
 * attaches the list's click and scroll listeners. Later pages come from the scroll listener, which
 * runs the two-argument LoadMore in an AsyncTask and appends rows on the main thread; the listener
 * and those tasks share currentPage, previousTotalItemCount and isLoading. The "parent" extra sets
 * the mode: empty returns the tapped item's code to the caller, while "dashboard" opens the item
 * editor.
 */
package com.cf.pos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SearchProduct extends Activity {
    /**
     * Set in onCreateOptionsMenu and handed to Helper.setupMenu.
     */
    Menu mnu;
    /**
     * Created by callWebMethod only when its flag is true. handler dismisses it after each message
     * it receives, and the worker thread dismisses it after a network error.
     */
    ProgressDialog pd;
    /**
     * This activity, set in onCreate. It serves as the Context for the progress dialog, category
     * buttons, adapter, delete dialog and Helper calls, including from inner classes where this
     * means something else.
     */
    Context pbcon;
    /**
     * Looked up only after the first page has parsed in handler, so it is null before then.
     */
    ListView lvItem;
    /**
     * Each page parse replaces this field with a new list. The first list becomes the adapter's
     * backing list. After a later page loads, the field holds only that page's rows, not
     * everything on screen.
     */
    ArrayList<ItemEx> itemList = new ArrayList<>();
    /**
     * Filled from the category response and sorted by name in descending order before the buttons
     * are built.
     */
    ArrayList<Category> catList = new ArrayList<>();
    FlowLayout flContainer;
    /**
     * Null until the first product page parses; the search box's watcher checks for this.
     */
    MyAdapter adapter;
    ProgressBar pBar;
    /**
     * Taken from the "parent" extra. It stays "" when the activity starts with no extras.
     */
    String _parent = "";
    /**
     * Rows per page, sent as rowsPerPage with every page request.
     */
    int maxRow = 12;
    Boolean isMoving = false;
    /**
     * True while a page fetch is running, so onScroll does not start another one.
     */
    boolean isLoading = false;
    /**
     * How many rows before the end trigger a fetch. With 12 rows loaded, first visible 0 and 11
     * visible, 0 + 11 + 1 = 12 >= 12 starts the next page.
     */
    private int visibleThreshold = 1;
    /**
     * Page number sent with the next request. The first call sends 1, and onScroll advances it
     * when the row count grows.
     */
    private int currentPage = 1;
    /**
     * Row count last seen by onScroll. A change in this count tells onScroll that a page has
     * arrived or that the list shrank.
     */
    private int previousTotalItemCount = 0;
    /**
     * Value that currentPage returns to when onScroll sees the list shrink.
     */
    private int startingPageIndex = 0;

    /**
     * Last scroll state reported by onScrollStateChanged.
     */
    int currentScrollState;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Shows a short toast naming the new orientation. Other orientation values show nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);
        pbcon = this;
        // Helper sets up shared activity state before any view or web call below uses it.
        Helper.setupActivity(this);

        Bundle b = getIntent().getExtras();
        // With no extras, _parent stays "". In that mode a tapped row is returned to the caller,
        // and the New, Edit and Delete buttons are hidden.
        if (b != null) {
            _parent = b.getString("parent").toString();
        }

        pBar = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner stays hidden until a scroll-triggered page fetch shows it.
        pBar.setVisibility(ProgressBar.INVISIBLE);

        flContainer = (FlowLayout) findViewById(R.id.flContainer);

        // Drawer that holds the category buttons. When it closes, it moves to the back of its
        // parent so the sibling views draw over it again and receive touches.
        final DrawerLayout dvCat = (DrawerLayout) findViewById(R.id.dvCat);
        dvCat.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                sendViewToBack(dvCat);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        Button btnCat = (Button) findViewById(R.id.btnCat);
        btnCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the right-edge drawer. Opening calls bringToFront so the drawer draws
                // above its siblings, and closing reverses that with sendViewToBack.
                if (dvCat.isDrawerOpen(Gravity.RIGHT)) {
                    dvCat.closeDrawer(Gravity.RIGHT);
                    sendViewToBack(dvCat);
                } else {
                    dvCat.openDrawer(Gravity.RIGHT);
                    dvCat.bringToFront();
                }
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In dashboard mode, DashboardActivity is reopened with SINGLE_TOP and CLEAR_TOP,
                // which reuses an existing instance and clears the activities above it. Otherwise
                // RESULT_CANCELED tells the caller that no item was chosen. Both paths then finish
                // this screen.
                if (_parent.equals("dashboard")) {
                    Intent intent = new Intent(getBaseContext(), DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent data = new Intent(getBaseContext(), SalesReceiptActivity.class);
                    setResult(SalesReceiptActivity.RESULT_CANCELED);
                }
                finish();
            }
        });

        Button btnnew = (Button) findViewById(R.id.btnNew);
        // Opens ItemActivity and finishes this screen. The button is hidden when _parent is "".
        btnnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ItemActivity.class);
                startActivity(intent);
                finish();
            }
        });
        if (_parent.equals("")) {
            btnnew.setVisibility(View.GONE);
        }

        final EditText txtsearch = (EditText) findViewById(R.id.txtSearch);
        // After each edit the text is lowercased and passed to adapter.filter. Typing before the
        // first page has parsed has no effect, because adapter is still null.
        txtsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String txt = txtsearch.getText().toString().toLowerCase(Locale.getDefault());
                if (txt != null && adapter != null) adapter.filter(txt);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // First page request: pageNum 1 and rowsPerPage 12, with the progress dialog shown because
        // flag is true.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pageNum", currentPage);
        params.put("rowsPerPage", maxRow);
        callWebMethod("cf_product_page", params, "POS Loading Item", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so Helper.setupMenu can adjust the inflated items.
        this.mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(this.mnu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu id is handed to Helper before the default handling runs.
        Helper.handleMenuItem(pbcon, id);
        return super.onOptionsItemSelected(item);
    }

    /**
     * The handler is built during field initialisation on the main thread, so its callback runs on
     * the main thread and can touch views. It receives the replies that callWebMethod posts for
     * both the product page and the category requests.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // callWebMethod only ever posts what = 0, with the response string as obj.
            if (msg.what == 0) {
                String resp = (String) msg.obj;
                try {
                    // Wrapping the reply in brackets lets a single JSON object parse as a
                    // one-element array whose element 0 carries method, success and jsondata.
                    // After a network failure resp is "", "[]" parses to an empty array,
                    // getJSONObject(0) throws, the outer catch takes it, and the dialog is still
                    // dismissed below.
                    JSONArray jsonMainArr = new JSONArray("[" + resp + "]");
                    String _method = jsonMainArr.getJSONObject(0).getString("method");
                    String _success = jsonMainArr.getJSONObject(0).getString("success");

                    // Category reply. jsondata is itself a JSON array in text form, so it is
                    // parsed a second time.
                    if (_method.equals("cf_category") && _success.equals("1")) {
                        String jsonData = jsonMainArr.getJSONObject(0).getString("jsondata");

                        try {
                            JSONArray jArr = new JSONArray(jsonData);
                            // Cleared before filling, so a repeated category reply replaces the
                            // previous list instead of adding to it.
                            catList.clear();

                            for (int i = 0; i < jArr.length(); i++) {
                                String CatID = jArr.getJSONObject(i).getString("CategoryID");
                                String CatCode = jArr.getJSONObject(i).getString("CategoryCode");
                                String CatName = jArr.getJSONObject(i).getString("CategoryName");

                                // Only the ID, code and name come from the reply; the remaining
                                // six constructor fields are "".
                                Category cat = new Category(CatID, CatCode, CatName, "", "", "", "", "", "");
                                catList.add(cat);
                            }
                            // Sorts descending by name. Each button is then inserted at index 0,
                            // which reverses the order on screen: for "Dairy" then "Bakery", Dairy
                            // goes in first and Bakery is placed before it, so the buttons read
                            // Bakery, Dairy. compareTo is case-sensitive, so uppercase names sort
                            // before lowercase ones.
                            Collections.sort(catList, new Comparator<Category>() {
                                @Override
                                public int compare(Category p1, Category p2) {
                                    return p2.CategoryName.compareTo(p1.CategoryName);
                                }
                            });

                            for (Category itm : catList) {
                                // Declared final because the click listener below captures it and
                                // runs after the loop has finished.
                                final String CatID = itm.getCategoryID();
                                String CatCode = itm.getCategoryCode();
                                String CatName = itm.getCategoryName();

                                Button btn = new Button(pbcon);
                                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                btn.setLayoutParams(lp);
                                btn.setTextSize(10);
                                // Two lines of HTML: the code in bold colour, then the name on the
                                // next line.
                                btn.setText(Html.fromHtml("<b><font color='#00bae9'>" + CatCode + "</font></b><br/>" + CatName));
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Limits the list to rows whose CategoryID matches this
                                        // button's ID and sets the adapter's filtered flag.
                                        adapter.filterCat(CatID);
                                    }
                                });

                                // Index 0 places each new button ahead of the earlier ones, as the
                                // sort comment explains.
                                flContainer.addView(btn, 0);
                            }
                        } catch (JSONException e) {
                            Log.d("JSON Item Cat : ", "Error in item cat parser.");
                        }
                    }

                    // Product page reply. Only the first page comes through here; later pages go
                    // through LoadMore.
                    if (_method.equals("cf_product_page") && _success.equals("1")) {
                        String jsonData = jsonMainArr.getJSONObject(0).getString("jsondata");

                        try {
                            JSONArray jArr = new JSONArray(jsonData);

                            // A fresh list that the adapter below takes as its backing list.
                            itemList = new ArrayList<>();
                            for (int i = 0; i < jArr.length(); i++) {
                                String itemID = jArr.getJSONObject(i).getString("ItemID");
                                String itemCode = jArr.getJSONObject(i).getString("ItemCode");
                                String itemName = jArr.getJSONObject(i).getString("ItemName");
                                String catID = jArr.getJSONObject(i).getString("CategoryID");
                                String catCode = jArr.getJSONObject(i).getString("CategoryCode");
                                String catName = jArr.getJSONObject(i).getString("CategoryName");
                                String vendID = jArr.getJSONObject(i).getString("VendorID");
                                String vendCode = jArr.getJSONObject(i).getString("ContactCode");
                                String vendCompany = jArr.getJSONObject(i).getString("CompanyName");
                                String attr = jArr.getJSONObject(i).getString("Attribute");
                                String vat = jArr.getJSONObject(i).getString("VatTk");
                                String tax = jArr.getJSONObject(i).getString("TaxCode");
                                String meas = jArr.getJSONObject(i).getString("MeasureCode");
                                String measId = jArr.getJSONObject(i).getString("MeasureID");
                                String qty = jArr.getJSONObject(i).getString("QuentityOnHand");
                                String reord = jArr.getJSONObject(i).getString("ReOrderQuentity");
                                String upc = jArr.getJSONObject(i).getString("UniversalProductCode");
                                String alook = jArr.getJSONObject(i).getString("AlternateLookup");
                                String unav = jArr.getJSONObject(i).getString("Unavailable");
                                String prt = jArr.getJSONObject(i).getString("PrintTag");
                                String regp = jArr.getJSONObject(i).getString("RegPrice");
                                String salep = jArr.getJSONObject(i).getString("SalePrice");
                                String emp = jArr.getJSONObject(i).getString("EmployeePrice");
                                String whop = jArr.getJSONObject(i).getString("WholesalePrice");
                                String msrp = jArr.getJSONObject(i).getString("MSRP");
                                String lcost = jArr.getJSONObject(i).getString("LastCost");
                                String ocost = jArr.getJSONObject(i).getString("OrderCost");
                                String acost = jArr.getJSONObject(i).getString("AverageCost");
                                String mrgn = jArr.getJSONObject(i).getString("Margin");
                                String mkp = jArr.getJSONObject(i).getString("MarkUp");

                                // Arguments follow the constructor's parameter order, where
                                // OrderCost comes before LastCost. That is the reverse of the
                                // order in which the two keys are read above.
                                itemList.add(new ItemEx(itemID, itemCode, itemName, catID, catCode, catName,
                                        vendID, vendCode, vendCompany, attr, vat, tax, meas, measId, qty,
                                        reord, upc, alook, unav, prt, regp, salep, emp, whop, msrp, ocost, lcost, acost, mrgn, mkp));
                            }

                            // The ListView gets a new adapter built on this page. isLoading is
                            // cleared so scrolling can request the next page.
                            adapter = new MyAdapter(pbcon, itemList);
                            lvItem = (ListView) findViewById(R.id.lvProduct);
                            lvItem.setAdapter(adapter);
                            isLoading = false;

                            // Categories are requested only after the first product page is on
                            // screen, with no dialog (flag false). The reply comes back through
                            // this same handler.
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            callWebMethod("cf_category", params, "POS Loading Category", false);

                            // The tap reads the item's id and code from the row's TextViews, which
                            // getView fills from the displayed list, so both values match the row
                            // the user sees even while a filter is active.
                            lvItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                    TextView iditem = (TextView) view.findViewById(R.id.itemid);
                                    String _id = iditem.getText().toString();
                                    TextView codeitem = (TextView) view.findViewById(R.id.itemcode);
                                    String _code = codeitem.getText().toString();


                                    // Selection mode: the item code goes back to the caller as
                                    // RESULT_OK, with Method set to "Item", and this screen
                                    // closes.
                                    if (_parent.equals("")) {
                                        Intent intent = new Intent(getBaseContext(), SalesReceiptActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("Method", "Item");
                                        intent.putExtra("ItemCode", _code);

                                        setResult(SalesReceiptActivity.RESULT_OK, intent);
                                        finish();
                                    }
                                    // Dashboard mode: opens ItemActivity in edit mode with the row
                                    // serialised by Gson. getItem reads the displayed list, so
                                    // position refers to the visible row. Any other parent value
                                    // does nothing on tap.
                                    if (_parent.equals("dashboard")) {
                                        Intent intent = new Intent(getBaseContext(), ItemActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("mode", "edit");
                                        intent.putExtra("ItemID", _id);
                                        intent.putExtra("item", new Gson().toJson(adapter.getItem(position)));
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });

                            lvItem.setOnScrollListener(new AbsListView.OnScrollListener() {

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    // A filtered list neither resets nor extends the paging.
                                    if (adapter.filtered) return;
                                    // A smaller total than before means the list was emptied. The
                                    // page counter goes back to startingPageIndex and the new total
                                    // becomes the baseline. An empty list is marked as loading, so
                                    // no fetch starts until rows appear.
                                    if (totalItemCount < previousTotalItemCount) {
                                        currentPage = startingPageIndex;
                                        previousTotalItemCount = totalItemCount;
                                        if (totalItemCount == 0) isLoading = true;
                                    }
                                    // A growth in the total means a page has arrived, the first one
                                    // included, even if its task has already finished. Loading
                                    // ends, the total is remembered and the page counter moves on.
                                    if (totalItemCount > previousTotalItemCount) {
                                        isLoading = false;
                                        previousTotalItemCount = totalItemCount;
                                        currentPage++;
                                    }

                                    // fetch the next page once the end of the list comes into view
                                    if (!isLoading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
                                        // Runs on the thread pool executor, so the fetch does not
                                        // queue behind other AsyncTasks on the default serial
                                        // executor.
                                        new AsyncTask<Integer, Void, Void>() {
                                            @Override
                                            protected void onPreExecute() {
                                                // Runs on the main thread before the background
                                                // work. Setting isLoading here keeps the onScroll
                                                // calls that follow from starting a second fetch of
                                                // the same page.
                                                pBar.setVisibility(ProgressBar.VISIBLE);
                                                isLoading = true;
                                            }

                                            @Override
                                            protected Void doInBackground(Integer... params) {
                                                HashMap<String, Object> prmMoreItems = new HashMap<String, Object>();
                                                // currentPage is read when this runs. For example,
                                                // after the first 12 rows onScroll has moved it from
                                                // 1 to 2, so page 2 is requested.
                                                prmMoreItems.put("pageNum", currentPage);
                                                prmMoreItems.put("rowsPerPage", maxRow);
                                                Log.d("currentPage", String.valueOf(currentPage));
                                                // The boolean result is not used here. Rows reach
                                                // the list through the runOnUiThread call inside
                                                // LoadMore.
                                                LoadMore("cf_product_page", prmMoreItems);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                // Clears the spinner and isLoading whether or not
                                                // the page loaded, so a later scroll can start
                                                // another fetch.
                                                pBar.setVisibility(ProgressBar.INVISIBLE);
                                                isLoading = false;
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }

                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    // Only records the state; nothing in onScroll reads it.
                                    currentScrollState = scrollState;
                                }
                            });

                        } catch (JSONException e) {
                            Log.d("JSON Item: ", "Error in item parser.");
                        }
                    } else Log.d("Item : ", "Item not found.");
                } catch (Exception e) {

                }
            }
            // Runs for every message, so the dialog closes after a success, a failed parse, or an
            // empty reply.
            if (pd != null) pd.dismiss();
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Runs the request on its own thread and always posts message 0, with the reply, to moreHandler
     * afterwards, so moreHandler runs even when the call failed.
     */
    private void LoadMore(final String method, final HashMap<String, Object> params, String msg) {
        new Thread(new Runnable() {
            public void run() {
                // Stays "" if the call fails, and that empty reply is still posted.
                String resp = "";
                try {
                    final String NAMESPACE = "http://tempuri.org/";
                    String SOAP_ACTION = NAMESPACE + method;

                    SoapObject request = new SoapObject(NAMESPACE, method);
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        // Each value is sent as text, so pageNum 2 goes out as "2".
                        request.addProperty(entry.getKey().toString(), entry.getValue().toString());
                    }

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // ksoap2's dotNet flag makes the envelope follow .NET web-service conventions.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    HttpTransportSE httpTransport = new HttpTransportSE(Helper.getServiceUrl());
                    httpTransport.call(SOAP_ACTION, envelope);

                    // The service's return value is read as a single primitive, which holds the
                    // JSON text.
                    SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                    resp = String.valueOf(result.toString());
                } catch (Exception e) {

                }
                // Sent outside the try block, so the message reaches moreHandler after a failure
                // as well.
                moreHandler.obtainMessage(0, resp).sendToTarget();
            }
        }).start();
    }

    /**
     * Fetches one page and hands its rows to the main thread to append. Returns true only when the
     * page parsed and held at least one row. Returns false on a non-success response or on any
     * error.
     */
    private boolean LoadMore(String method, HashMap<String, Object> params) {
        // This runs on the AsyncTask's background thread, which is why the network call can be
        // made directly here.
        try {
            final String NAMESPACE = "http://tempuri.org/";
            final String URL = Helper.getServiceUrl();
            String SOAP_ACTION = NAMESPACE + method;

            SoapObject request = new SoapObject(NAMESPACE, method);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                request.addProperty(entry.getKey().toString(), entry.getValue().toString());
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            String resp = String.valueOf(result.toString());

            // Same bracket wrapping as in handler, so element 0 holds method, success and
            // jsondata.
            JSONArray jsonMainArr = new JSONArray("[" + resp + "]");
            String _method = jsonMainArr.getJSONObject(0).getString("method");
            String _success = jsonMainArr.getJSONObject(0).getString("success");

            if (_method.equals("cf_product_page") && _success.equals("1")) {
                String jsonData = jsonMainArr.getJSONObject(0).getString("jsondata");

                try {
                    JSONArray jArr = new JSONArray(jsonData);

                    // Replaces the activity's itemList field with this page's rows only; the
                    // adapter keeps its own list.
                    itemList = new ArrayList<>();
                    for (int i = 0; i < jArr.length(); i++) {
                        String itemID = jArr.getJSONObject(i).getString("ItemID");
                        String itemCode = jArr.getJSONObject(i).getString("ItemCode");
                        String itemName = jArr.getJSONObject(i).getString("ItemName");
                        String catID = jArr.getJSONObject(i).getString("CategoryID");
                        String catCode = jArr.getJSONObject(i).getString("CategoryCode");
                        String catName = jArr.getJSONObject(i).getString("CategoryName");
                        String vendID = jArr.getJSONObject(i).getString("VendorID");
                        String vendCode = jArr.getJSONObject(i).getString("ContactCode");
                        String vendCompany = jArr.getJSONObject(i).getString("CompanyName");
                        String attr = jArr.getJSONObject(i).getString("Attribute");
                        String vat = jArr.getJSONObject(i).getString("VatTk");
                        String tax = jArr.getJSONObject(i).getString("TaxCode");
                        String meas = jArr.getJSONObject(i).getString("MeasureCode");
                        String measId = jArr.getJSONObject(i).getString("MeasureID");
                        String qty = jArr.getJSONObject(i).getString("QuentityOnHand");
                        String reord = jArr.getJSONObject(i).getString("ReOrderQuentity");
                        String upc = jArr.getJSONObject(i).getString("UniversalProductCode");
                        String alook = jArr.getJSONObject(i).getString("AlternateLookup");
                        String unav = jArr.getJSONObject(i).getString("Unavailable");
                        String prt = jArr.getJSONObject(i).getString("PrintTag");
                        String regp = jArr.getJSONObject(i).getString("RegPrice");
                        String salep = jArr.getJSONObject(i).getString("SalePrice");
                        String emp = jArr.getJSONObject(i).getString("EmployeePrice");
                        String whop = jArr.getJSONObject(i).getString("WholesalePrice");
                        String msrp = jArr.getJSONObject(i).getString("MSRP");
                        String lcost = jArr.getJSONObject(i).getString("LastCost");
                        String ocost = jArr.getJSONObject(i).getString("OrderCost");
                        String acost = jArr.getJSONObject(i).getString("AverageCost");
                        String mrgn = jArr.getJSONObject(i).getString("Margin");
                        String mkp = jArr.getJSONObject(i).getString("MarkUp");

                        itemList.add(new ItemEx(itemID, itemCode, itemName, catID, catCode, catName,
                                vendID, vendCode, vendCompany, attr, vat, tax, meas, measId,
                                qty, reord, upc, alook, unav, prt, regp, salep, emp, whop, msrp, ocost, lcost, acost, mrgn, mkp));
                    }

                    // Copied into a final local because the lambda runs later on the main thread.
                    // The ListView reads the adapter's lists on that thread, so changes to them
                    // are made there.
                    final ArrayList<ItemEx> rows = itemList;
                    // adapter cannot be null here, because this path starts only from the scroll
                    // listener, which is attached after the adapter is created.
                    runOnUiThread(() -> adapter.addItemToList(rows));

                    // A page whose jsondata is "[]" appends nothing and returns false.
                    return jArr.length() > 0;
                } catch (JSONException e) {

                }
            }
        } catch (Exception e) {
            // Network, cast and parse failures all end here. A JSONException inside the row loop
            // is caught by the inner block and falls through to the final false.
            return false;
        }
        return false;
    }

    /**
     * Like handler, this is bound to the main thread. It parses the response that the
     * three-argument LoadMore sends with its message and appends its rows. A parse error leaves the
     * list unchanged and isLoading as it was.
     */
    public Handler moreHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                String resp = (String) msg.obj;
                try {
                    JSONArray jsonMainArr = new JSONArray("[" + resp + "]");
                    String _method = jsonMainArr.getJSONObject(0).getString("method");
                    String _success = jsonMainArr.getJSONObject(0).getString("success");

                    // Only a successful product page reply is handled; any other method or success
                    // value is ignored.
                    if (_method.equals("cf_product_page") && _success.equals("1")) {
                        String jsonData = jsonMainArr.getJSONObject(0).getString("jsondata");

                        JSONArray jArr = new JSONArray(jsonData);

                        // Replaces the activity's itemList field with this page's rows before they
                        // are appended.
                        itemList = new ArrayList<>();
                        for (int i = 0; i < jArr.length(); i++) {
                            String itemID = jArr.getJSONObject(i).getString("ItemID");
                            String itemCode = jArr.getJSONObject(i).getString("ItemCode");
                            String itemName = jArr.getJSONObject(i).getString("ItemName");
                            String catID = jArr.getJSONObject(i).getString("CategoryID");
                            String catCode = jArr.getJSONObject(i).getString("CategoryCode");
                            String catName = jArr.getJSONObject(i).getString("CategoryName");
                            String vendID = jArr.getJSONObject(i).getString("VendorID");
                            String vendCode = jArr.getJSONObject(i).getString("ContactCode");
                            String vendCompany = jArr.getJSONObject(i).getString("CompanyName");
                            String attr = jArr.getJSONObject(i).getString("Attribute");
                            String vat = jArr.getJSONObject(i).getString("VatTk");
                            String tax = jArr.getJSONObject(i).getString("TaxCode");
                            String meas = jArr.getJSONObject(i).getString("MeasureCode");
                            String measId = jArr.getJSONObject(i).getString("MeasureID");
                            String qty = jArr.getJSONObject(i).getString("QuentityOnHand");
                            String reord = jArr.getJSONObject(i).getString("ReOrderQuentity");
                            String upc = jArr.getJSONObject(i).getString("UniversalProductCode");
                            String alook = jArr.getJSONObject(i).getString("AlternateLookup");
                            String unav = jArr.getJSONObject(i).getString("Unavailable");
                            String prt = jArr.getJSONObject(i).getString("PrintTag");
                            String regp = jArr.getJSONObject(i).getString("RegPrice");
                            String salep = jArr.getJSONObject(i).getString("SalePrice");
                            String emp = jArr.getJSONObject(i).getString("EmployeePrice");
                            String whop = jArr.getJSONObject(i).getString("WholesalePrice");
                            String msrp = jArr.getJSONObject(i).getString("MSRP");
                            String lcost = jArr.getJSONObject(i).getString("LastCost");
                            String ocost = jArr.getJSONObject(i).getString("OrderCost");
                            String acost = jArr.getJSONObject(i).getString("AverageCost");
                            String mrgn = jArr.getJSONObject(i).getString("Margin");
                            String mkp = jArr.getJSONObject(i).getString("MarkUp");

                            itemList.add(new ItemEx(itemID, itemCode, itemName, catID, catCode, catName,
                                    vendID, vendCode, vendCompany, attr, vat, tax, meas, measId,
                                    qty, reord, upc, alook, unav, prt, regp, salep, emp, whop, msrp, ocost, lcost, acost, mrgn, mkp));
                        }

                        // Appends to both of the adapter's lists and refreshes the ListView.
                        adapter.addItemToList(itemList);
                        // Cleared only after rows have been appended. On the parse-error path it
                        // keeps its earlier value, as the method comment notes.
                        isLoading = false;
                    }
                } catch (Exception e) {

                }
            }
            return false;
        }
    });

    /**
     * When flag is true, shows an indeterminate, cancelable dialog, then runs the SOAP call on a
     * new thread. The raw response travels with the main handler's message, which is sent even
     * after a network error.
     */
    private void callWebMethod(String method, HashMap<String, Object> params, String msg, boolean flag) {
        if (flag) {
            // Custom theme for the dialog. Being cancelable, it can be dismissed with Back while
            // the call keeps running, and the reply is still handled.
            pd = new ProgressDialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
            pd.setMessage("Working, Please wait...");
            pd.setCancelable(true);
            pd.setIndeterminate(true);
            pd.show();
        }

        // method and params are captured by the Runnable. Callers do not use the params map after
        // this call.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                final String NAMESPACE = "http://tempuri.org/";
                // The endpoint comes from Helper, so every call in this screen goes to the same
                // service.
                final String URL = Helper.getServiceUrl();
                String SOAP_ACTION = NAMESPACE + method;

                SoapObject request = new SoapObject(NAMESPACE, method);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    request.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE httpTransport = new HttpTransportSE(URL);

                // An empty reply marks failure for handler: "[]" has no element 0, and handler's
                // catch takes the exception.
                String resp = "";
                try {
                    httpTransport.call(SOAP_ACTION, envelope);

                    SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                    resp = String.valueOf(result.toString());
                    // The full reply text is written to the debug log.
                    Log.d("CFSOAP", resp);
                } catch (Exception e) {
                    Log.d("CFSOAP ERROR", "Network error.");
                    if (pd != null) pd.dismiss();
                }
                // Posted after both success and failure, so handler always gets a chance to
                // dismiss the dialog.
                handler.obtainMessage(0, resp).sendToTarget();
            }
        });
        t.start();
    }

    public void sendViewToBack(final View child) {
        // Re-adding the child at index 0 makes it the first child drawn, so its siblings draw over
        // it. Nothing happens when the view has no parent.
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Displays itemList, the list passed in, which is the same list the base ArrayAdapter holds.
     * itemsArrayList is a copy of every row loaded and is the source that filter and filterCat
     * rebuild from.
     */
    public class MyAdapter extends ArrayAdapter {
        /**
         * Set to true when delete is confirmed and to false when it is declined.
         */
        boolean ret = false;
        private final Context context;
        /**
         * Holds every row loaded so far, in arrival order. filter and filterCat clear the
         * displayed list and refill it from here.
         */
        private final ArrayList<ItemEx> itemsArrayList;
        /**
         * The list being shown. It is the same object passed to super, so clear and add here
         * change what the base ArrayAdapter holds as well.
         */
        private List<ItemEx> itemList;
        /**
         * True while a non-empty text or category filter is applied. onScroll skips paging while
         * it is set, so shrinking the list by filtering does not reset currentPage.
         */
        boolean filtered;
        LayoutInflater inflater;

        @Override
        public ItemEx getItem(int position) {
            return itemList.get(position);
        }

        public MyAdapter(Context context, List<ItemEx> list) {
            // The base class and this.itemList share the list passed in, while itemsArrayList
            // takes a separate copy, so filter's clear() does not lose any rows.
            super(context, R.layout.item_row_ex, list);
            this.context = context;
            this.itemList = list;
            this.inflater = LayoutInflater.from(context);
            this.itemsArrayList = new ArrayList<>();
            this.itemsArrayList.addAll(list);
        }

        public void addItemToList(List<ItemEx> newData) {
            // Both lists grow, so rows from a later page survive the next filter call.
            itemList.addAll(newData);
            itemsArrayList.addAll(newData);
            notifyDataSetChanged();
        }

        public void filter(String charText) {
            // Matches on lowercase substrings of name, code or UPC. For example, "MIL" becomes
            // "mil" and matches an item named "Milk" or a code such as "MIL-02". Empty text
            // restores every loaded row and clears filtered.
            charText = charText.toLowerCase(Locale.getDefault());
            filtered = charText.length() != 0;
            itemList.clear();
            if (charText.length() == 0) {
                itemList.addAll(itemsArrayList);
            } else {
                for (ItemEx ent : itemsArrayList) {
                    if (ent.getItemName().toLowerCase(Locale.getDefault()).contains(charText) ||
                            ent.getItemCode().toLowerCase(Locale.getDefault()).contains(charText) ||
                            ent.getUniversalProductCode().toLowerCase(Locale.getDefault()).contains(charText)) {
                        itemList.add(ent);
                    }
                }
            }
            notifyDataSetChanged();
        }

        public void filterCat(String charText) {
            // The ID must equal the row's CategoryID exactly, not just contain it. An empty ID
            // restores every loaded row.
            charText = charText.toLowerCase(Locale.getDefault());
            filtered = charText.length() != 0;
            itemList.clear();
            if (charText.length() == 0) {
                itemList.addAll(itemsArrayList);
            } else {
                for (ItemEx ent : itemsArrayList) {
                    if (ent.getCategoryID().equals(charText)) {
                        itemList.add(ent);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            private String id;
            private String title;
            private String img;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.item_row_ex, parent, false);

            final TextView itemid = (TextView) rowView.findViewById(R.id.itemid);
            itemid.setText(itemList.get(pos).getItemID());

            final TextView code = (TextView) rowView.findViewById(R.id.itemcode);
            code.setText(itemList.get(pos).getItemCode());

            final TextView category = (TextView) rowView.findViewById(R.id.category);
            category.setText(itemList.get(pos).getCategoryName());

            final TextView cItem = (TextView) rowView.findViewById(R.id.item);
            cItem.setText(itemList.get(pos).getItemName());

            final TextView vendor = (TextView) rowView.findViewById(R.id.vendor);
            vendor.setText(itemList.get(pos).getVendorCompany());

            final TextView universalproductcode = (TextView) rowView.findViewById(R.id.universalproductcode);
            universalproductcode.setText(itemList.get(pos).getUniversalProductCode());

            final TextView regprice = (TextView) rowView.findViewById(R.id.regprice);
            regprice.setText(Helper.formatAmount(itemList.get(pos).getRegPrice()));

            final TextView saleprice = (TextView) rowView.findViewById(R.id.saleprice);
            saleprice.setText(Helper.formatAmount(itemList.get(pos).getSalePrice()));

            final TextView empprice = (TextView) rowView.findViewById(R.id.empprice);
            empprice.setText(Helper.formatAmount(itemList.get(pos).getEmployeePrice()));

            final TextView wholprice = (TextView) rowView.findViewById(R.id.wholprice);
            wholprice.setText(Helper.formatAmount(itemList.get(pos).getWholesalePrice()));

            final TextView qty = (TextView) rowView.findViewById(R.id.qty);
            qty.setText(itemList.get(pos).getQuentityOnHand());

            final TextView reorderpoint = (TextView) rowView.findViewById(R.id.reorderpoint);
            reorderpoint.setText(itemList.get(pos).getReOrderQuentity());

            final TextView msrp = (TextView) rowView.findViewById(R.id.msrp);
            msrp.setText(Helper.formatAmount(itemList.get(pos).getMSRP()));

            final TextView ordercost = (TextView) rowView.findViewById(R.id.ordercost);
            ordercost.setText(Helper.formatAmount(itemList.get(pos).getOrderCost()));

            final TextView avgcost = (TextView) rowView.findViewById(R.id.avgcost);
            avgcost.setText(Helper.formatAmount(itemList.get(pos).getAverageCost()));

            final TextView margin = (TextView) rowView.findViewById(R.id.margin);
            margin.setText(Helper.formatAmount(itemList.get(pos).getMargin()));

            final TextView markup = (TextView) rowView.findViewById(R.id.markup);
            markup.setText(Helper.formatAmount(itemList.get(pos).getMarkup()));

            final TextView attribute = (TextView) rowView.findViewById(R.id.attribute);
            attribute.setText(itemList.get(pos).getAttribute());

            Button btnedit = (Button) rowView.findViewById(R.id.btnEdit);
            // Opens ItemActivity in edit mode with the row serialised by Gson, then finishes this
            // screen. Unlike a dashboard tap, it does not add an ItemID extra.
            btnedit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), ItemActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("mode", "edit");
                    intent.putExtra("item", new Gson().toJson(itemList.get(pos)));
                    startActivity(intent);
                    finish();
                }
            });

            Button btndel = (Button) rowView.findViewById(R.id.btnDelete);
            // Asks for confirmation first. OK passes the row's item_id, this adapter and the
            // position to Helper.deleteRecord, so Helper can act on this adapter after the call.
            // NO just closes the dialog.
            btndel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(pbcon);
                    builder.setMessage("This record will be deleted.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("item_id", itemList.get(pos).getItemID());

                            Helper.deleteRecord(outerActivity().pbcon, "cf_deleteitem", params, "Deleting Item", MyAdapter.this, pos);

                            dialog.cancel();
                            ret = true;
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ret = false;
                        }
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.show();
                }
            });

            // In selection mode (no parent), rows cannot be edited or deleted from this screen.
            if (_parent.equals("")) {
                btnedit.setVisibility(View.GONE);
                btndel.setVisibility(View.GONE);
            }

            return rowView;
        }

        /**
         * Gives inner listeners a reference to the enclosing activity, where this would mean the
         * listener itself.
         */
        final SearchProduct outerActivity() {
            return SearchProduct.this;
        }
    }

    /**
     * Holds one product row as the service's text values. Each field starts as "", but the
     * constructor assigns all of them, so any null the caller passes replaces the default.
     */
    protected class ItemEx {
        String ItemID = "";
        String ItemCode = "";
        String ItemName = "";
        String CategoryID = "";
        String CategoryCode = "";
        String CategoryName = "";
        String VendorID = "";
        String VendorCode = "";
        String VendorCompany = "";
        String Attribute = "";
        String Vat = "";
        String Tax = "";
        String Size = "";
        String SizeID = "";
        String QuentityOnHand = "";
        String ReOrderQuentity = "";
        String UniversalProductCode = "";
        String AlternateLookup = "";
        String Unavailable = "";
        String PrintTag = "";
        String RegPrice = "";
        String SalePrice = "";
        String EmployeePrice = "";
        String WholesalePrice = "";
        String MSRP = "";
        String OrderCost = "";
        String LastCost = "";
        String AverageCost = "";
        String Margin = "";
        String Markup = "";

        /**
         * Positional parameters must match the call sites' order. _meas and _measId fill Size and
         * SizeID, and _ocost comes before _lcost.
         */
        public ItemEx(String _itemID, String _itemCode, String _itemName, String _catID, String _catCode, String _catName,
                      String _vendID, String _vendCode, String _vendCompany, String _attr, String _vat, String _tax, String _meas, String _measId,
                      String _qty, String _reord, String _upc, String _alook, String _unav, String _prt,
                      String _regp, String _salep, String _emp, String _whop, String _msrp,
                      String _ocost, String _lcost, String _acost, String _mrgn, String _mkp) {
            this.ItemID = _itemID;
            this.ItemCode = _itemCode;
            this.ItemName = _itemName;
            this.CategoryID = _catID;
            this.CategoryCode = _catCode;
            this.CategoryName = _catName;
            this.VendorID = _vendID;
            this.VendorCode = _vendCode;
            this.VendorCompany = _vendCompany;
            this.Attribute = _attr;
            this.Vat = _vat;
            this.Tax = _tax;
            this.Size = _meas;
            this.SizeID = _measId;
            this.QuentityOnHand = _qty;
            this.ReOrderQuentity = _reord;
            this.UniversalProductCode = _upc;
            this.AlternateLookup = _alook;
            this.Unavailable = _unav;
            this.PrintTag = _prt;
            this.RegPrice = _regp;
            this.SalePrice = _salep;
            this.EmployeePrice = _emp;
            this.WholesalePrice = _whop;
            this.MSRP = _msrp;
            this.OrderCost = _ocost;
            this.LastCost = _lcost;
            this.AverageCost = _acost;
            this.Margin = _mrgn;
            this.Markup = _mkp;
        }

        public String getAlternateLookup() {
            return AlternateLookup;
        }

        public String getAttribute() {
            return Attribute;
        }

        public String getAverageCost() {
            return AverageCost;
        }

        public String getCategoryCode() {
            return CategoryCode;
        }

        public String getCategoryID() {
            return CategoryID;
        }

        public String getCategoryName() {
            return CategoryName;
        }

        public String getEmployeePrice() {
            return EmployeePrice;
        }

        public String getItemCode() {
            return ItemCode;
        }

        public String getItemID() {
            return ItemID;
        }

        public String getItemName() {
            return ItemName;
        }

        public String getLastCost() {
            return LastCost;
        }

        public String getMSRP() {
            return MSRP;
        }

        public String getMargin() {
            return Margin;
        }

        public String getMarkup() {
            return Markup;
        }

        public String getOrderCost() {
            return OrderCost;
        }

        public String getPrintTag() {
            return PrintTag;
        }

        public String getQuentityOnHand() {
            return QuentityOnHand;
        }

        public String getReOrderQuentity() {
            return ReOrderQuentity;
        }

        public String getRegPrice() {
            return RegPrice;
        }

        public String getSalePrice() {
            return SalePrice;
        }

        public String getSize() {
            return Size;
        }

        public String getSizeID() {
            return SizeID;
        }

        public String getTax() {
            return Tax;
        }

        public String getUnavailable() {
            return Unavailable;
        }

        public String getUniversalProductCode() {
            return UniversalProductCode;
        }

        public String getVat() {
            return Vat;
        }

        public String getVendorCode() {
            return VendorCode;
        }

        public String getVendorCompany() {
            return VendorCompany;
        }

        public String getVendorID() {
            return VendorID;
        }

        public String getWholesalePrice() {
            return WholesalePrice;
        }

        /**
         * Builds a JSON object keyed by this class's field names, so measure values appear under
         * Size and SizeID and the vendor code under VendorCode. If a put fails, the trace is
         * printed and "" is returned.
         */
        public String toJSON() {
            JSONObject json_data = new JSONObject();
            String strJson = "";
            try {
                json_data.put("ItemID", this.getItemID());
                json_data.put("ItemName", this.getItemName());
                json_data.put("ItemCode", this.getItemCode());
                json_data.put("CategoryID", this.getCategoryID());
                json_data.put("CategoryCode", this.getCategoryCode());
                json_data.put("CategoryName", this.getCategoryName());
                json_data.put("VendorID", this.getVendorID());
                json_data.put("VendorCode", this.getVendorCode());
                json_data.put("VendorCompany", this.getVendorCompany());
                json_data.put("Attribute", this.getAttribute());
                json_data.put("Vat", this.getVat());
                json_data.put("Tax", this.getTax());
                json_data.put("Size", this.getSize());
                json_data.put("SizeID", this.getSizeID());
                json_data.put("QuentityOnHand", this.getQuentityOnHand());
                json_data.put("ReOrderQuentity", this.getReOrderQuentity());
                json_data.put("UniversalProductCode", this.getUniversalProductCode());
                json_data.put("AlternateLookup", this.getAlternateLookup());
                json_data.put("Unavailable", this.getUnavailable());
                json_data.put("RegPrice", this.getRegPrice());
                json_data.put("SalePrice", this.getSalePrice());
                json_data.put("EmployeePrice", this.getEmployeePrice());
                json_data.put("WholesalePrice", this.getWholesalePrice());
                json_data.put("MSRP", this.getMSRP());
                json_data.put("OrderCost", this.getOrderCost());
                json_data.put("LastCost", this.getLastCost());
                json_data.put("AverageCost", this.getAverageCost());
                json_data.put("Margin", this.getMargin());
                json_data.put("Markup", this.getMarkup());
                strJson = json_data.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return strJson;
        }

        @Override
        public String toString() {
            return ItemName;
        }
    }
}
