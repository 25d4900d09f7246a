/*
 * Displays an HTML report or web page in a WebView, with printing, file downloads and filter
 * drawers that re-run some reports. onCreate copies the intent extras into the string fields and
 * picks a mode: a local file path, optionally with HTML data rendered against the app assets, or a
 * remote URL that receives the encrypted session details as a query parameter. onCreateOptionsMenu
 * then uses the title to choose the visible menu items and, for four reports, builds a filter
 * drawer through initParam1 or initParam2, whose Apply button runs the report through Helper and
 * ends the activity. Print and pending-download state wait in fields that onResume and
 * onRequestPermissionsResult read later.
 */
package com.cf.pos;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One screen serves both load modes; its menu, drawer and print behaviour all key off _title,
 * which only onCreate assigns.
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used by the listeners, dialogs and Helper calls below.
     */
    Context context;
    Menu optionsMenu;
    /**
     * The empty defaults matter: onCreate picks its load mode and the menu matches titles by
     * comparing these strings, so an absent extra leaves "" in place rather than null.
     */
    String _filepath = "", _title = "", _reportName = "", _data = "", _url = "", pStart_Date = "",  pEnd_Date = "", pmStoreCode = "";
    /**
     * Assigned only by initParam1 or initParam2, so it stays null for titles that get no filter
     * drawer; onOptionsItemSelected touches it only behind the same title checks.
     */
    DrawerLayout drawerLayout;
    LinearLayout container;
    /**
     * Set in onPageFinished, so it is null until a page has loaded and the print menu item does
     * nothing before then.
     */
    WebView printWeb;
    PrintJob printJob;
    /**
     * printJob and this flag are written by PrintTheWebPage and read once by onResume, which logs
     * the job state and clears the flag.
     */
    boolean printBtnPressed = false;
    ProgressDialog progressDialog;
    /**
     * A download held back while the storage permission request is pending;
     * onRequestPermissionsResult enqueues it on grant. Only one is kept, so a second download
     * started during the wait replaces the first.
     */
    private DownloadManager.Request pendingDownload;

    /**
     * Sends the given WebView to the system print service; callers must check for API 21 or later,
     * which createPrintDocumentAdapter(String) needs. The job name strips spaces, turns colons
     * into underscores and lowercases the title, e.g. "Sales Receipt: 001" becomes
     * "salesreceipt_001_cf_pos".
     */
    private void PrintTheWebPage(WebView webView){
        // Marks that a print was started so the next onResume logs this job's state.
        printBtnPressed = true;
        PrintManager printManager = (PrintManager) getSystemService(context.PRINT_SERVICE);
        String jobName = _title.replace(" ","").replace(":","_").toLowerCase() + "_cf_pos";
        printJob = printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
    }

    private int getScale(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = (double) width / 100;
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Returns true when writing external storage is allowed. On API 23 and later without the grant
     * it starts a request with code 1, which onRequestPermissionsResult matches, and returns false
     * while the user decides; below API 23 it always returns true, since permissions are granted
     * at install there.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error","You have permission");
                return true;
            } else {
                Log.e("Permission error","You have asked for permission");
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error","You already have the permission");
            return true;
        }
    }

    /**
     * Builds the single-date filter drawer for the End of Day report. It is called from
     * onCreateOptionsMenu, so each menu rebuild for that title re-runs it, resets the chosen store
     * and reloads the store list.
     */
    void initParam1(){
        EditText txtDate = findViewById(R.id.txtDate);
        // Starts the field at today's date as yyyy-MM-dd; Apply sends whatever text is in the
        // field at click time.
        txtDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime()));
        txtDate.setHint("Date");
        Button btnDate = findViewById(R.id.btnDt);
        TextView lblStore = findViewById(R.id.lblStore);
        Spinner spStore = findViewById(R.id.spStore);
        Button btnFilter = findViewById(R.id.btnApply);

        // Cleared so a store picked during an earlier setup of the drawer is not carried into this
        // one.
        pmStoreCode = "";

        // Stores the drawer in the shared field that onOptionsItemSelected opens and closes.
        drawerLayout = findViewById(R.id.param1);
        drawerLayout.setVisibility(View.VISIBLE);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            // Closing by swipe pushes the drawer behind the WebView again, matching what the
            // filter menu item does when it closes the drawer.
            @Override
            public void onDrawerClosed(View view) {
                sendViewToBack(drawerLayout);
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        // The picker's starting date is taken once here, so the dialog always opens at the day
        // initParam1 ran, not at the date typed in the field. Calendar.MONTH is zero-based, as
        // DatePickerDialog expects.
        Calendar cal = Calendar.getInstance();
        final int mYear = cal.get(Calendar.YEAR);
        final int mMonth = cal.get(Calendar.MONTH);
        final int mDay = cal.get(Calendar.DAY_OF_MONTH);

        //btnDate Click Event
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datepickerdialog = new DatePickerDialog(context, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // month arrives zero-based from the picker and is passed unchanged to
                        // Helper.formatDate.
                        txtDate.setText(Helper.formatDate(year, month, dayOfMonth));
                    }
                }, mYear, mMonth, mDay);

                datepickerdialog.show();
            }
        });

        // The role check is a case-insensitive substring test on Helper.userRoles; without the
        // administrator role the store picker is hidden and Apply uses the user's own
        // Helper.storeCode.
        if(!Helper.userRoles.toLowerCase().contains("administrator")){
            spStore.setVisibility(View.GONE);
            lblStore.setVisibility(View.GONE);
        }
        if(Helper.userRoles.toLowerCase().contains("administrator")){
            // The empty list and its adapter are passed to Helper.loadSpinnerData together with a
            // query selecting id, code and name of stores whose inactive flag is not 1.
            ArrayList<Helper.GenericData> dataList = new ArrayList<Helper.GenericData>();
            ArrayAdapter<Helper.GenericData> storeAdapter = new ArrayAdapter<Helper.GenericData>(context, android.R.layout.simple_spinner_item, dataList);
            storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spStore.setAdapter(storeAdapter);
            Helper.loadSpinnerData("cf_ex_sql","select storeid as id, storecode as code, storename as name from tblstore where inactive <> 1",
                    dataList, storeAdapter);

            spStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each selection overwrites pmStoreCode with the item's code; the +"" makes it
                    // text whatever type getGenericDataCode returns, and a null code would become
                    // the text "null".
                    pmStoreCode = storeAdapter.getItem(i).getGenericDataCode()+"";
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pmDate = txtDate.getText().toString().trim();

                HashMap<String, String> params = new HashMap<>();
                // Store code rule: non-administrators always send Helper.storeCode; administrators
                // send the selected code, except that a code of exactly "..." is sent as an empty
                // string.
                params.put("store_code", !Helper.userRoles.toLowerCase().contains("administrator") ? Helper.storeCode : pmStoreCode.equals("...") ? "" : pmStoreCode);
                params.put("date", pmDate);

                // The report is chosen from the title with spaces removed and lowercased, e.g.
                // "End Of Day" gives "endofday"; any other title makes Apply do nothing.
                if(_title.replace(" ","").toLowerCase().contains("endofday")) {
                    if (params.size() > 0) {
                        String pm_store_code = params.get("store_code").toString();
                        String pmd = params.get("date").toString();
                        // The SQL from Helper.getEndOfDayQuery goes to Helper.getJsonData, and its
                        // JSON result is passed to Helper.showReport with the params map's
                        // toString() as the filter text.
                        String sql = Helper.getEndOfDayQuery(pmd, pm_store_code);
                        String json = Helper.getJsonData(sql,null);
                        Log.d("json",json);
                        Helper.showReport(context, "End of Day", "<div id='grid'></div>", json, params.toString(), "100%", "3px", "left", true);
                        // This activity ends right after handing the report to Helper.showReport.
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Two-date version of initParam1 for the Sales Journal, Damage Lost and Transfer Slip reports;
     * both fields start at today and both pickers open at the same start date taken below.
     */
    void initParam2(){
        EditText txtDateFrom = findViewById(R.id.txtStartDate);
        txtDateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime()));
        txtDateFrom.setHint("Start Date");
        Button btnDateFrom = findViewById(R.id.btnStartDt);
        EditText txtDateTo = findViewById(R.id.txtEndDate);
        txtDateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime()));
        txtDateTo.setHint("End Date");
        Button btnDateTo = findViewById(R.id.btnEndDt);
        TextView lblStore = findViewById(R.id.lblStore2);
        Spinner spStore = findViewById(R.id.spStore2);
        Button btnFilter = findViewById(R.id.btnApply2);

        pmStoreCode = "";

        drawerLayout = findViewById(R.id.param2);
        drawerLayout.setVisibility(View.VISIBLE);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerClosed(View view) {
                sendViewToBack(drawerLayout);
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        Calendar cal = Calendar.getInstance();
        final int mYear = cal.get(Calendar.YEAR);
        final int mMonth = cal.get(Calendar.MONTH);
        final int mDay = cal.get(Calendar.DAY_OF_MONTH);
        btnDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datepickerdialog = new DatePickerDialog(context, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        txtDateFrom.setText(Helper.formatDate(year, month, dayOfMonth));
                    }
                }, mYear, mMonth, mDay);

                datepickerdialog.show();
            }
        });

        btnDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datepickerdialog = new DatePickerDialog(context,R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        txtDateTo.setText(Helper.formatDate(year, month, dayOfMonth));
                    }
                }, mYear, mMonth, mDay);

                datepickerdialog.show();
            }
        });

        if(!Helper.userRoles.toLowerCase().contains("administrator")){
            spStore.setVisibility(View.GONE);
            lblStore.setVisibility(View.GONE);
        }
        if(Helper.userRoles.toLowerCase().contains("administrator")){
            ArrayList<Helper.GenericData> dataList = new ArrayList<Helper.GenericData>();
            ArrayAdapter<Helper.GenericData> storeAdapter = new ArrayAdapter<Helper.GenericData>(context, android.R.layout.simple_spinner_item, dataList);
            storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spStore.setAdapter(storeAdapter);
            Helper.loadSpinnerData("cf_ex_sql","select storeid as id, storecode as code, storename as name from tblstore where inactive <> 1",
                    dataList, storeAdapter);

            spStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    pmStoreCode = storeAdapter.getItem(i).getGenericDataCode()+"";
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pmStart_Date = txtDateFrom.getText().toString().trim();
                String pmEnd_Date = txtDateTo.getText().toString().trim();

                HashMap<String, String> params = new HashMap<>();
                // Same store code rule as initParam1; each report below also strips any "..."
                // inside the code before building its query.
                params.put("store_code", !Helper.userRoles.toLowerCase().contains("administrator") ? Helper.storeCode : pmStoreCode.equals("...") ? "" : pmStoreCode);
                params.put("start_date", pmStart_Date);
                params.put("end_date", pmEnd_Date);

                // Titles are tested in this order and the first match wins, so a title containing
                // two report keys runs only the first of them.
                if(_title.replace(" ","").toLowerCase().contains("salesjournal")) {
                    if (params.size() > 0) {
                        String pm_store_code = params.get("store_code").toString().replace("...", "");
                        String pmd = params.get("start_date").toString();
                        String pme = params.get("end_date").toString();
                        String sql = Helper.getSalesJournalQuery(pmd, pme, pm_store_code);
                        String json = Helper.getJsonData(sql,null);
                        Log.d("json",json);
                        Helper.showReport(context, "Sales Journal", "<div id='grid'></div>", json, params.toString(), "100%", "3px", "left", true);
                        finish();
                    }
                }
                else if(_title.replace(" ","").toLowerCase().contains("damagelost")) {
                    if (params.size() > 0) {
                        String pm_store_code = params.get("store_code").toString().replace("...", "");
                        String pmd = params.get("start_date").toString();
                        String pme = params.get("end_date").toString();
                        String sql = Helper.getDamageLostQuery(pmd, pme, pm_store_code);
                        String json = Helper.getJsonData(sql,null);
                        Log.d("json",json);
                        Helper.showReport(context, "Damage Lost", "<div id='grid'></div>", json, params.toString(), "100%", "3px", "left", true);
                        finish();
                    }
                }
                else if(_title.replace(" ","").toLowerCase().contains("transferslip")) {
                    if (params.size() > 0) {
                        String pm_store_code = params.get("store_code").toString().replace("...", "");
                        String pmd = params.get("start_date").toString();
                        String pme = params.get("end_date").toString();
                        String sql = Helper.getTransferSlipQuery(pmd, pme, pm_store_code);
                        String json = Helper.getJsonData(sql,null);
                        Log.d("json",json);
                        Helper.showReport(context, "Transfer Slip", "<div id='grid'></div>", json, params.toString(), "100%", "3px", "left", true);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Order matters: the progress dialog is shown first, the extras then fill the string fields,
     * and only after that is the load mode chosen from _filepath and _url.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        context = this;

        progressDialog = new ProgressDialog(context,R.style.Progress_Dialog_Theme_Custom);
        progressDialog.setMessage("Loading, Please wait...");
        // Cancelable, so the user can close it even when no page ever loads, as happens when
        // neither a file path nor a URL was supplied.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        WebView webView = findViewById(R.id.webview);

        //Setting the webview layer type
        if (android.os.Build.VERSION.SDK_INT >= 19) webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //Get the File Path, Title and String Data as sent through the intent
            if(extras.getString("filetoopen") != null){
                // A file to open is not displayed; the dialog is closed and the file is copied to
                // the public Downloads folder, after which the remaining extras are still read.
                if(progressDialog!=null) progressDialog.dismiss();
                final String filetoopen = extras.getString("filetoopen");
                try {
                    File file = new File(Uri.parse(filetoopen).getPath());

                    // java.io.File normalises the path and drops the trailing "//", so todir is
                    // the Downloads directory itself.
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "//";
                    File destFile = new File(path);
                    String todir = destFile.getPath();

                    Helper.copyFile(file.getPath(),todir);
                }
                catch (Exception e){
                    e.printStackTrace();
                    // Any failure in the copy, including a malformed URI, ends in a stack trace
                    // and a long toast; onCreate then carries on.
                    Toast.makeText(context, "Unable to save the file to Downloads", Toast.LENGTH_LONG).show();
                }
            }

            // Each extra replaces its empty default only when present, keeping every field
            // non-null.
            if(extras.getString("filepath") != null) _filepath = extras.getString("filepath").toString();
            if(extras.getString("title") != null) _title = extras.getString("title").toString();
            if(extras.getString("htmldata") != null) _data = extras.getString("htmldata").toString();
            if(extras.getString("url") != null) _url = extras.getString("url").toString();
            if(extras.getString("reportName") != null) _reportName = extras.getString("reportName").toString();
        }

        // File mode takes precedence: when a file path was given, _url is ignored even if it is
        // also set.
        if(!_filepath.equals("")) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // This client is set only in file mode; the URL mode installs its own client further
            // down.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                // Loading the link here and returning true keeps clicked links inside this WebView
                // instead of handing them to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String href) {
                    v.loadUrl(href);
                    return true;
                }

                // Page load completion is what enables printing: printWeb is set here and the
                // progress dialog closed.
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // For titles containing "sales receipt" (with its space, unlike the menu
                    // checks) the WebView cache, disk files included, is cleared after every load.
                    if(_title.toLowerCase().contains("sales receipt"))
                        view.clearCache(true);

                    setTitle(_title);
                    printWeb = webView;
                    progressDialog.dismiss();
                }
            });
            setTitle(_title);

            // The file path is loaded only when no HTML data came with the intent; otherwise
            // _filepath just selects this mode and the HTML is rendered instead.
            if(_data.equals("")) webView.loadUrl("file://"+_filepath);
            else{
                // JavaScript, DOM storage and the "android" interface are turned on only for
                // passed-in HTML, which can call back into JavaScriptInterface.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                // Pages loaded from file URLs may not read other files or cross origins, while the
                // WebView itself keeps file and content access.
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setAllowContentAccess(true);
                webView.addJavascriptInterface(new JavaScriptInterface(context), "android");

                //Automatically started when the download is required e.g by downloading PDF from the webview...
                webView.setDownloadListener(new DownloadListener() {
                    // The file name comes from the title: lowercased, spaces and colons turned
                    // into underscores, then each "__" replaced by "_", e.g. "Sales Journal: All"
                    // gives "sales_journal__all" and then "sales_journal_all".
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                        // A blob: URL is read by the page and handed back as data through JavaScriptInterface.
                        if (url.startsWith("blob")) webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url, _title.toLowerCase().replace(" ","_").replace(":","_").replace("__","_")));
                        else JavaScriptInterface.convertBase64StringToPdfAndStoreIt(context, url, _title.toLowerCase().replace(" ","_").replace(":","_").replace("__","_"));
                    }
                });

                // Using the asset folder as base URL lets relative links, styles and scripts in
                // the HTML resolve against the app's bundled assets.
                webView.loadDataWithBaseURL("file:///android_asset/", _data, "text/html", null, null);
            }

        }
        else if(!_url.equals("")){
            // URL mode: a remote page with zoom, JavaScript and DOM storage, but without the file
            // settings and JavaScript interface of the HTML mode.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Downloads go through the system DownloadManager; the page's cookies and user
                    // agent are copied onto the request so the server sees the same session as the
                    // WebView.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);

                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // URLUtil.guessFileName builds the name from the URL, Content-Disposition
                    // header and MIME type; the same name is the notification title and the file
                    // name in Downloads.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // While permission is still being asked for, the request is parked in
                    // pendingDownload instead of enqueued, and onRequestPermissionsResult sends it
                    // on grant.
                    if(haveStoragePermission()) {
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                    }
                    else pendingDownload = request;
                }
            });


            // Unlike file mode, links are not intercepted here; onPageFinished only sets the
            // title, enables printing and closes the progress dialog.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    setTitle(_title);
                    printWeb = webView;
                    progressDialog.dismiss();
                }
            });

            setTitle(_title);

            try{
                // The session details held in Helper's static fields, plus the report name, travel
                // to the page as one JSON object.
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("CompanyID", Helper.companyId);
                jsonObject.put("CompanyName", Helper.companyName);
                jsonObject.put("CompanyCode", Helper.storeCode);
                jsonObject.put("UserID", Helper.userId);
                jsonObject.put("UserName", Helper.userName);
                jsonObject.put("Roles", Helper.userRoles);
                jsonObject.put("CounterID", Helper.counterId);
                jsonObject.put("CounterName", Helper.counterName);
                jsonObject.put("UserName", Helper.userName);
                jsonObject.put("IsRetail", Helper.isRetail);
                jsonObject.put("StoreID", Helper.storeId);
                jsonObject.put("StoreName", Helper.storeName);
                jsonObject.put("Report", _reportName);

                // The JSON text is encrypted by AES.doEncryptedAES and the result is appended to
                // the URL after "?data=".
                String EncData = AES.doEncryptedAES(jsonObject.toString(), "YOUR_AES_KEY");

                webView.loadUrl(_url+"?data="+EncData);
            } catch (Exception ex) {
                // On any failure nothing is loaded, so the progress dialog stays up until the user
                // cancels it.
                Log.d("Report error", ex.getMessage());
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so item lookups below and Helper.setupMenu work on the freshly inflated menu.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_web, menu);
        Helper.setupMenu(optionsMenu);

        MenuItem item = optionsMenu.findItem(R.id.filter);

        // This method only ever makes the print item visible, and only for sales receipt and
        // discount coupon titles.
        if(_title.toLowerCase().contains("sales receipt") || _title.toLowerCase().contains("discount coupon")){
            if (optionsMenu.findItem(R.id.print) != null) {
                optionsMenu.findItem(R.id.print).setVisible(true);
            }
        }
        item.setIcon(Helper.createBadgeIcon(context,"Filter",R.drawable.ic_baseline_filter_list_24));

        // Filter drawers exist for four titles, matched with spaces removed and lowercased;
        // setting one up here is what gives drawerLayout a value.
        String tempTitle = _title.replace(" ","").toLowerCase();
        if(tempTitle.contains("endofday")){
            item.setVisible(true);
            initParam1();
        }
        else if(tempTitle.contains("salesjournal") || tempTitle.contains("damagelost") || tempTitle.contains("transferslip")){
            item.setVisible(true);
            initParam2();
        }
        else {
            // Hidden because no drawer was built, so onOptionsItemSelected would have none to
            // open.
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Helper.handleMenuItem sees every item first, filter and print included, before the cases
        // below.
        int id = item.getItemId();
        Helper.handleMenuItem(context, id);

        String tempTitle = _title.replace(" ","").toLowerCase();
        // The title test repeats the one in onCreateOptionsMenu and guards drawerLayout, which is
        // set only for those titles.
        if (id == R.id.filter) {
            if(tempTitle.contains("endofday") || tempTitle.contains("salesjournal") || tempTitle.contains("damagelost") || tempTitle.contains("transferslip")){
                // Toggle: closing also sends the drawer behind its siblings, opening brings it to
                // the front so it draws over the WebView.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    sendViewToBack(drawerLayout);
                }
                else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                    drawerLayout.bringToFront();
                }
            }
            return true;
        }
        else if (id == R.id.print) {
            // Prints only once a page has finished loading (printWeb set) and on API 21 or later;
            // otherwise the tap is consumed with no effect.
            if(printWeb != null && Build.VERSION.SDK_INT >= 21) PrintTheWebPage(printWeb);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which matches the single permission asked for in
        // haveStoragePermission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("Permission", "Permission: "+permissions[0]+ "was "+grantResults[0]);
            // Request code 1 is the one haveStoragePermission uses; on denial pendingDownload
            // stays stored and nothing is downloaded.
            if (requestCode == 1 && pendingDownload != null) {
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(pendingDownload);
                // Cleared so the same request cannot be enqueued twice by a later result.
                pendingDownload = null;
                Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume but logs only once per print, because the flag set by
        // PrintTheWebPage is cleared afterwards. The checks stop at the first true state in the
        // order completed, started, blocked, cancelled, failed, queued.
        if(printJob!=null && printBtnPressed){
            if(printJob.isCompleted()){
                String print_status = "Completed";
                Log.d("print", print_status);
            }
            else if(printJob.isStarted()){
                String print_status = "isStarted";
                Log.d("print", print_status);
            }
            else if(printJob.isBlocked()){
                String print_status = "isBlocked";
                Log.d("print", print_status);
            }
            else if(printJob.isCancelled()){
                String print_status = "isCancelled";
                Log.d("print", print_status);
            }

            else if(printJob.isFailed()){
                String print_status = "isFailed";
                Log.d("print", print_status);
            }

            else if(printJob.isQueued()){
                String print_status = "isQueued";
                Log.d("print", print_status);
            }

            printBtnPressed = false;
        }
    }

    /**
     * A ViewGroup draws its children in index order by default, so re-adding the view at index 0
     * makes it draw beneath its siblings; this undoes the bringToFront used when the drawer opens.
     */
    public void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        // A view without a parent is left as it is.
        if (parent != null) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
