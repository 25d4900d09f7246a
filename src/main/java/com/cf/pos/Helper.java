/*
 * Keeps the app-wide session, settings and screen metrics in static fields and sends every data
 * operation either to a SOAP service or to a bundled SQLite database, chosen by useLocalDb.
 * initContext must run first: it keeps the application context, opens the database once and loads
 * the session, and refreshSettings then copies the preference values into the static flags,
 * prefixes and licence state. Saves and deletes go through callService, deleteRecords or postSale.
 * These either send the parameters to the service on a worker thread, or run the matching local
 * procedure (executeProcedure and its helpers) inside one SQLite transaction, and the outcome is
 * reported through showResult's toast. Loaders fill dropdown and suggestion adapters from
 * id/code/name rows, and the auto-number helpers produce the next document code. Later sections
 * build HTML reports and receipts, export and import CSV files, derive the licence state from
 * stored preferences and manage one Bluetooth printer socket.
 */
package com.cf.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Shared state and functions of the app: the session (user, store, counter), the store settings
 * kept in the preferences, the SOAP service and the bundled SQLite database (chosen by
 * useLocalDb), the local stand-ins for the server's cf_* procedures, list loaders, auto numbers,
 * number/date/flag formats, and the common screen and menu setup.
 *
 * Replies: remote calls return the service's JSON object text ({method, success, msg, jsondata});
 * local queries return a JSONArray of rows, each stamped with "method" and "success":"1" (paged
 * rows also carry "pagingCountPage" = pages - 1); local procedures return
 * [{"method","success","msg"}].
 */
public class Helper {

    /**
     * SOAP namespace used as the namespace of every request object; joined with the method name,
     * it also forms the SOAPAction of every call.
     */
    static final String NAMESPACE = "http://tempuri.org/";
    /** Used when no server has been set yet (host[:port]). */
    static final String DEFAULT_SERVER = "127.0.0.1:8085";

    // ---- data source and server ----
    /** true: the bundled SQLite database; false: the SOAP service. Preference "uselocaldb". */
    public static Boolean useLocalDb = false;
    /** The configured server host[:port] (preference "serverurl"). */
    public static String serverUrl = "";
    /**
     * loadConfig sets this to true each time it runs.
     */
    public static boolean serverUrlEditable = true;
    public static boolean useCustomServer = true;

    // ---- session ----
    public static String userId = "", userName = "", userRoles = "";
    /** The user registered with this device (preference "user_id"); it cannot be deleted. */
    public static String deviceUserId = "";
    /**
     * Role flags recomputed from userRoles by refreshSettings and setupActivity: any role text
     * containing "admin" in any case makes the user an admin who can edit, and everyone else is
     * read-only.
     */
    public static boolean isAdmin = false, canEdit = false, readOnly = true;
    public static String companyId = "", companyName = "", email = "";
    /**
     * storeIdMain comes from the preference store_id_main; mainStoreCode is looked up from it in
     * TblStore whenever refreshSettings runs with the database open.
     */
    public static String storeId = "", storeIdMain = "", storeCode = "", mainStoreCode = "";
    /**
     * storeName and storeAddress are filled by setStoreId, from the service's cf_store_page list
     * online or from TblStore offline.
     */
    public static String storeName = "", storeAddress = "", storeLocation = "", storeContact = "";
    /**
     * counterCode and counterName follow counterId through setCounterId, by the same
     * online/offline split.
     */
    public static String counterId = "", counterCode = "", counterName = "";
    /**
     * counterSelected is cleared by handleMenuItem on logout; isMain mirrors the boolean
     * preference ismain.
     */
    public static boolean counterSelected = false, isMain = false;

    // ---- edition ----
    /** "DEMO", "FREE" or the paid edition; fixed by the build. */
    public static String edition = "FULL";
    /**
     * licensed is set by activate and d1, and isActivated counts it as a granted licence alongside
     * the stored activation flags.
     */
    public static boolean licensed = false, isLite = false;

    // ---- store and feature settings (preferences written at registration and in Settings) ----
    public static boolean isRetail = true, askBusinessType = true, firstLaunch = false;
    /**
     * Feature switches copied from boolean preferences by refreshSettings; each is false when its
     * preference was never written. taxInclusive is read from the preference named vattax, not
     * from a key of its own name.
     */
    public static boolean showVatTax, allowVatTax, taxInclusive, allowCustomerDiscount, allowItemDiscount,
            allowCouponDiscount, allowEmpCom, allowRounding, allowCreateCustomer, allowCreateEmployee,
            allowItemCustomize, allowCompositeItem, showImage, showTips;
    /**
     * vatTaxAmount is normalised to two decimals on load, so a stored "5" becomes "5.00" and bad
     * text becomes "0.00"; empCom is kept exactly as stored.
     */
    public static String vatTaxAmount = "0.00", empCom = "0.00";
    /**
     * Document code prefixes, each read from the preference of the same name in lower case.
     * localAutoNumber places a prefix before the digits; salesOrderPrefix, for example, leads
     * every local kitchen order code.
     */
    public static String salesOrderPrefix = "", saleReceiptPrefix = "", saleReturnPrefix = "", poPrefix = "",
            voucherPrefix = "", payPrefix = "", dmPrefix = "", trPrefix = "", cusPrefix = "", empPrefix = "",
            venPrefix = "";
    /**
     * tokenPadding is the template formatToken pads kitchen tokens against; autoSync is "15"
     * whenever the preference is absent.
     */
    public static String tokenPadding = "", autoSync = "15";
    public static boolean stackAddress = false, hideNotes = false, showFromTo = true, showStoreNames = true,
            showMainMenuName = true, showCountIcons = true;
    /**
     * settingsChanged is cleared by initialize right after the settings are reloaded.
     */
    public static boolean settingsChanged = false, dataImported = false;

    // ---- screen metrics (set by setupActivity) ----
    public static boolean isTabletMode = false;
    /**
     * Tile metrics set by setupActivity: itemWidth and rowWidth are a sixth of the screen width on
     * large screens and a third otherwise, so a 1200 px wide tablet gets 200 px tiles and a 1080
     * px phone 360 px.
     */
    public static int itemHeight, itemWidth, rowWidth, spanCount = 1, currentPage = 0;

    // ---- plumbing ----
    static Context appContext;
    /**
     * The single database manager for the process; several methods treat a null value as a sign
     * that initContext has not run yet and either call it or skip their local lookup.
     */
    public static DBManager dbManager;
    /**
     * Raw text of the last service reply, or of the local rows as JSON, kept by the loaders and
     * written to the log after each fetch.
     */
    static String lastResponse = "";
    /**
     * Carries confirm's answer from its button listeners back to confirm once its nested message
     * loop has ended.
     */
    static boolean dialogConfirmed = false;

    // =============================================================================================
    // Start, session and preferences
    // =============================================================================================

    /** Keeps the application context, opens the bundled database once and loads the session. */
    public static void initContext(Context context) {
        // The application context outlives any one screen, so later calls such as prefs with a
        // null context, getServiceUrl or openBluetooth can still reach the preferences.
        appContext = context.getApplicationContext();
        // The database is opened only once per process; later calls to initContext reuse the same
        // DBManager and only reload the session.
        if (dbManager == null) {
            dbManager = new DBManager(appContext);
            dbManager.openDatabase();
        }
        SharedPreferences p = prefs(context);
        companyId = p.getString("company_id", "");
        storeId = p.getString("store_id", "");
        storeCode = p.getString("store_code", "");
        counterId = p.getString("counter_id", "");
        counterCode = p.getString("counter_code", "");
        deviceUserId = p.getString("user_id", "");
        // userId starts equal to the device's registered user on every initContext call.
        userId = deviceUserId;
        userName = p.getString("user", "");
        userRoles = p.getString("role", "");
        // A first launch is detected by the absence of the businesstype preference, which
        // saveBusinessType writes.
        firstLaunch = !p.contains("businesstype");
        // Settings are loaded last because refreshSettings derives role flags and store names from
        // the session fields just read (userRoles, storeId).
        refreshSettings(context);
    }

    /** Work after login (dashboard start): settings reloaded and the role flags set. */
    public static void initialize(Activity activity) {
        // A screen reached after the process was restarted may arrive here before initContext ran,
        // so the database and session are loaded on demand.
        if (dbManager == null) initContext(activity);
        refreshSettings(activity);
        settingsChanged = false;
    }

    /** Reloads the store and feature settings from the preferences the app writes. */
    public static void refreshSettings(Context context) {
        SharedPreferences p = prefs(context);
        // useLocalDb is reread first because later steps of this method (setStoreId and the
        // mainStoreCode lookup) choose their data source from it.
        useLocalDb = p.getBoolean("uselocaldb", false);
        loadConfig(context);
        companyName = p.getString("company_name", "");
        email = p.getString("email", "");
        storeIdMain = p.getString("store_id_main", "");
        isMain = p.getBoolean("ismain", false);
        // isretail is read raw because saveBusinessType stores it as a boolean while other writers
        // may have stored text; a missing value counts as retail.
        Object retail = p.getAll().get("isretail");
        // A boolean is taken as is. Text counts as retail when it contains "retail" in any case or
        // is a true-like value such as "1" or "yes", so "restaurant" gives false.
        isRetail = retail == null || (retail instanceof Boolean ? (Boolean) retail
                : String.valueOf(retail).toLowerCase().contains("retail") || toBool(String.valueOf(retail)));
        showVatTax = p.getBoolean("showvattax", false);
        allowVatTax = p.getBoolean("allowvattax", false);
        taxInclusive = p.getBoolean("vattax", false);
        // Passed through formatAmount so every later use sees a two-decimal string whatever was
        // typed into the setting.
        vatTaxAmount = formatAmount(p.getString("vattaxamt", "0.00"));
        allowItemDiscount = p.getBoolean("allowitemdiscount", false);
        allowCouponDiscount = p.getBoolean("allowcoupondiscount", false);
        allowEmpCom = p.getBoolean("allowempcom", false);
        empCom = p.getString("empcom", "0.00");
        allowCreateCustomer = p.getBoolean("allowcreatecus", false);
        allowCreateEmployee = p.getBoolean("allowcreateemp", false);
        allowRounding = p.getBoolean("allowrounding", false);
        showImage = p.getBoolean("showimage", false);
        allowItemCustomize = p.getBoolean("allowitemcustomize", false);
        allowCompositeItem = p.getBoolean("allowcompositeitem", false);
        showTips = p.getBoolean("showtips", false);
        salesOrderPrefix = p.getString("salesorderprefix", "");
        saleReceiptPrefix = p.getString("salereceiptprefix", "");
        saleReturnPrefix = p.getString("salereturnprefix", "");
        poPrefix = p.getString("poprefix", "");
        voucherPrefix = p.getString("voucherprefix", "");
        payPrefix = p.getString("payprefix", "");
        dmPrefix = p.getString("dmprefix", "");
        trPrefix = p.getString("trprefix", "");
        cusPrefix = p.getString("cusprefix", "");
        empPrefix = p.getString("empprefix", "");
        venPrefix = p.getString("venprefix", "");
        tokenPadding = p.getString("tokenpadding", "");
        autoSync = p.getString("autosync", "15");
        // Guarded because firstValue needs the database; an empty storeIdMain matches no row and
        // leaves mainStoreCode as "".
        if (dbManager != null) mainStoreCode = firstValue("SELECT StoreCode FROM TblStore WHERE StoreID = ?", storeIdMain);
        // Calling setStoreId again refreshes storeName and storeAddress from the current data
        // source, which the useLocalDb read above may just have switched.
        setStoreId(storeId);
        // A substring test, so role texts such as "SuperAdmin" or "admin,cashier" also make the
        // user an admin.
        isAdmin = userRoles.toLowerCase().contains("admin");
        canEdit = isAdmin;
        readOnly = !canEdit;
        // The licence state is reloaded last so daysLeft reflects the validity stored by the most
        // recent key.
        loadLicenseState(context);
    }

    /** Loads the server settings: serverUrl (host) and whether it may be edited. */
    public static void loadConfig(Context context) {
        serverUrl = prefs(context).getString("serverurl", "");
        // A blank preference falls back to DEFAULT_SERVER, so serverUrl is never empty after this
        // method.
        if (serverUrl == null || serverUrl.trim().equals("")) serverUrl = DEFAULT_SERVER;
        serverUrlEditable = true;
    }

    /** Session after the counter is picked at login; in server mode the names come from the service's lists. */
    public static void setCounterId(String id) {
        counterId = id;
        // Online with a non-empty id the names come from the whole cf_counter list; an empty id
        // takes the local branch even online, where the lookups find no row and both names become
        // "".
        if (!useLocalDb && !"".equals(id)) {
            // serverRow blocks until the list arrives; when no row matches, optString on the empty
            // object gives "" for each name.
            JSONObject row = serverRow("cf_counter", "CounterID", id);
            counterCode = row.optString("CounterCode");
            counterName = row.optString("CounterName");
        } else if (dbManager != null) {
            // Two separate single-column lookups; a missing counter gives "" for both code and
            // name.
            counterCode = firstValue("SELECT CounterCode FROM TblCounter WHERE CounterID = ?", id);
            counterName = firstValue("SELECT CounterName FROM TblCounter WHERE CounterID = ?", id);
        }
    }

    /**
     * Same pattern as setCounterId, using the service list cf_store_page online and TblStore
     * offline, with StoreStreet taken as the address.
     */
    public static void setStoreId(String id) {
        storeId = id;
        if (!useLocalDb && !"".equals(id)) {
            JSONObject row = serverRow("cf_store_page", "StoreID", id);
            storeName = row.optString("StoreName");
            storeAddress = row.optString("StoreStreet");
        } else if (dbManager != null) {
            storeName = firstValue("SELECT StoreName FROM TblStore WHERE StoreID = ?", id);
            storeAddress = firstValue("SELECT StoreStreet FROM TblStore WHERE StoreID = ?", id);
        }
    }

    /** The row of the service's list methodName whose key is id; empty when there is none. */
    static JSONObject serverRow(String methodName, String key, String id) {
        // The whole list is fetched without parameters and scanned in order; the first row whose
        // key text equals id is returned, and a row lacking the key compares as "".
        JSONArray rows = fetchRows(methodName, new HashMap<String, String>());
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optString(key).equals(id)) return rows.optJSONObject(i);
        return new JSONObject();
    }

    public static void setStoreCode(String code) {
        storeCode = code;
    }

    static SharedPreferences prefs(Context context) {
        // A null context falls back to appContext, so static callers and worker threads can read
        // preferences once initContext has run.
        return PreferenceManager.getDefaultSharedPreferences(context != null ? context : appContext);
    }

    public static void savePrefString(Context context, String key, String value) {
        // apply writes asynchronously, but the in-memory preferences change at once, so a read
        // right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePrefBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Stores the business type chosen at first login ("retail" or "restaurant"). */
    public static void saveBusinessType(Context context, String type) {
        // Both keys are written in one edit: the type text, and the isretail boolean
        // refreshSettings reads, which is true only for exactly "retail".
        prefs(context).edit().putString("businesstype", type).putBoolean("isretail", type.equals("retail")).apply();
        // Clearing firstLaunch here means the business type question is not asked again in this
        // process even before the preferences are reloaded.
        firstLaunch = false;
    }

    /** The SOAP endpoint: "http://" + the "serverurl" preference (host[:port]) + "/Service.asmx". */
    public static String getServiceUrl() {
        // The preference is read live whenever the application context is known, so a newly saved
        // server is used on the next call without refreshSettings; before initContext the cached
        // serverUrl is used instead.
        String host = appContext != null ? prefs(appContext).getString("serverurl", "") : serverUrl;
        if (host == null || host.trim().equals("")) host = DEFAULT_SERVER;
        // Only plain http is built: the trimmed host sits between the scheme and the fixed .asmx
        // path.
        return "http://" + host.trim() + "/Service.asmx";
    }

    public static void saveServerUrl(Context context, String host) {
        // Stored trimmed so that getServiceUrl and loadConfig see the same host text.
        savePrefString(context, "serverurl", host.trim());
        serverUrl = host.trim();
    }

    /** The price level a sale is charged at: the sale screen charges SalePrice, level 1. */
    public static String priceLevel() {
        // A constant: no preference or session value changes the level the sale screen charges.
        return "1";
    }

    // =============================================================================================
    // SOAP service
    // =============================================================================================

    /** One SOAP call to the service; every value is sent as text except byte[] (sent as base64). */
    static String soapCall(String methodName, Map<?, ?> params) throws Exception {
        // The ordinary service endpoint; the overload below takes an explicit address so the same
        // code can reach the licence service.
        return soapCall(getServiceUrl(), methodName, params);
    }

    /** The same call to the SOAP service at url (the licence service). */
    static String soapCall(String url, String methodName, Map<?, ?> params) throws Exception {
        // Each map entry becomes one request property; values go through String.valueOf, so a null
        // value is sent as the text "null", while a byte[] is handed to ksoap unconverted.
        SoapObject request = new SoapObject(NAMESPACE, methodName);
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            Object value = entry.getValue();
            request.addProperty(entry.getKey().toString(), value instanceof byte[] ? value : String.valueOf(value));
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 build the request in the form an ASP.NET .asmx service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The SOAPAction is the namespace followed by the method name, the form .asmx services
        // dispatch on.
        new HttpTransportSE(url).call(NAMESPACE + methodName, envelope);
        // The reply is read as one primitive value; any other shape raises an exception that
        // reaches the caller.
        return ((SoapPrimitive) envelope.getResponse()).toString();
    }

    /** A SOAP call run on a worker thread and waited for, so any thread may use it; "" on failure. */
    static String callAndWait(final String methodName, final Map<?, ?> params) {
        // A one-element array lets the anonymous worker hand its result back to the enclosing
        // method.
        final String[] reply = {""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reply[0] = soapCall(methodName, params);
                } catch (Exception ex) {
                    Log.d("CFSOAP ERROR", "Network error. " + ex.getMessage());
                }
            }
        });
        thread.start();
        try {
            // join makes the call synchronous for the caller; the separate thread exists because
            // Android refuses network I/O on the main thread.
            thread.join();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so the caller can still notice it; the reply may then
            // still be "".
            Thread.currentThread().interrupt();
        }
        return reply[0];
    }

    /** A plain service call (SendMail, UploadFileEx); true when the service accepted it. */
    public static boolean callService(String methodName, HashMap<String, ?> params) {
        // Three reply forms count as success: a JSON object whose success is "1", the text "true"
        // in any case, or "1"; a failed call gives "" and so false.
        String reply = callAndWait(methodName, params).trim();
        if (reply.startsWith("{")) {
            try {
                return new JSONObject(reply).optString("success").equals("1");
            } catch (JSONException ex) {
                return false;
            }
        }
        return reply.equalsIgnoreCase("true") || reply.equals("1");
    }

    /** Saves through the service with a progress dialog and shows the result ("Saved" or the reply's msg). */
    public static void callService(Context ctx, String methodName, Map<?, ?> params, String message) {
        // Offline the local procedure runs at once on the calling thread and toasts its own
        // result, with no progress dialog.
        if (useLocalDb) {
            executeLocal(ctx, methodName, params);
            return;
        }
        // The remote path toasts "Saved" or the reply's msg on the main thread once the worker
        // finishes; this method returns immediately.
        startRemoteCall(ctx, methodName, params, message, "Saved", null);
    }

    /** Deletes (remote or local) with a progress dialog, then reloads the list. */
    public static void deleteRecords(final Context ctx, String methodName, Map<?, ?> params, String message,
                                     final RecyclerView.Adapter<?> adapter) {
        // On success the hosting activity is recreated so its list reloads from the data source;
        // only when ctx is no live activity is the adapter merely notified.
        runDelete(ctx, methodName, params, message, new Runnable() {
            @Override
            public void run() {
                if (ctx instanceof Activity && !((Activity) ctx).isFinishing())
                    ((Activity) ctx).recreate();
                else if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /** Deletes a row the caller already took out of a list view's data, and refreshes the list. */
    public static void deleteRecords(Context ctx, String methodName, Map<?, ?> params, String message,
                                     final ListAdapter adapter) {
        // The row is already out of the list's data, so the list is told now, whatever the reply.
        if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
        // No success step is passed because the list view was already refreshed above.
        runDelete(ctx, methodName, params, message, null);
    }

    /** Deletes one record and drops row pos from the adapter. */
    public static void deleteRecord(Context ctx, String methodName, Map<?, ?> params, String message,
                                    final ArrayAdapter<?> adapter, final int pos) {
        // Row pos is removed only after the delete succeeded and only while it is still in range;
        // the adapter is notified inside this callback either way.
        runDelete(ctx, methodName, params, message, new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (pos >= 0 && pos < adapter.getCount())
                    ((ArrayAdapter<Object>) adapter).remove(adapter.getItem(pos));
                adapter.notifyDataSetChanged();
            }
        });
    }

    private static void runDelete(Context ctx, String methodName, Map<?, ?> params, String message, final Runnable onSuccess) {
        // Online the delete takes the asynchronous remote path with a progress dialog; locally it
        // runs immediately in a transaction.
        if (!useLocalDb) {
            startRemoteCall(ctx, methodName, params, message, "Deleted", onSuccess);
            return;
        }
        // ok captures the local outcome so the posted step below can decide whether to run
        // onSuccess.
        final boolean ok = showResult(ctx, executeProcedure(methodName, params), "Deleted");
        // Posted, so a caller that finishes right after the call is not reloaded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok && onSuccess != null) onSuccess.run();
            }
        });
    }

    /** Starts the call on a worker thread; the reply comes back through this call's own handler. */
    private static void startRemoteCall(final Context ctx, final String methodName, final Map<?, ?> hm, String message,
                                        final String doneText, final Runnable onSuccess) {
        // The dialog is null when ctx is not a live activity; the handler below checks for that
        // before dismissing.
        final ProgressDialog pd = showProgress(ctx, message);
        // Bound to the main looper, so the toast and onSuccess run on the UI thread whichever
        // thread started the call.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (pd != null && pd.isShowing()) pd.dismiss();
                // Message 0 carries the reply object's text, wrapped in brackets into the one-row
                // array showResult parses; message 1 passes "", which showResult reports as
                // "Network error.".
                boolean ok = showResult(ctx, msg.what == 0 ? "[" + msg.obj + "]" : "", doneText);
                if (ok && onSuccess != null) onSuccess.run();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SoapObject soapObject = new SoapObject(NAMESPACE, methodName);
                for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                    // Every value is sent as its toString text, unlike soapCall, which keeps
                    // byte[] values as they are.
                    soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }
                final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapSerializationEnvelope.dotNet = true;
                soapSerializationEnvelope.setOutputSoapObject(soapObject);
                final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
                try {
                    httpTransportSE.call(NAMESPACE + methodName, soapSerializationEnvelope);
                    // The raw reply text travels in the message object so the handler can parse it
                    // on the main thread.
                    handler.obtainMessage(0, ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString()).sendToTarget();
                }
                catch (Exception ex) {
                    Log.d("CFSOAP ERROR", "Network error. " + ex.getMessage());
                    // A failed call carries no reply and is reported as a failure.
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    static ProgressDialog showProgress(Context ctx, String message) {
        // No dialog for a non-activity context or a finishing activity, since a dialog needs a
        // live window.
        if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) return null;
        ProgressDialog pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
        return pd;
    }

    /** Toasts the reply's msg, or doneText on success; returns whether the reply says success. */
    static boolean showResult(Context ctx, String reply, String doneText) {
        boolean ok = false;
        String msg;
        try {
            // Only the first element of the array is read; text that is not a JSON array,
            // including "", goes to the catch as a network error.
            JSONObject row = new JSONArray(reply).getJSONObject(0);
            ok = row.optString("success").equals("1");
            msg = row.optString("msg");
        } catch (JSONException ex) {
            msg = "Network error.";
        }
        // An empty or "null" msg is replaced by doneText on success, and otherwise by text such as
        // "Not saved." or "Not deleted.".
        if (msg.equals("") || msg.equals("null")) msg = ok ? doneText : "Not " + doneText.toLowerCase() + ".";
        // The application context keeps the toast valid even when the activity is closing.
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        return ok;
    }

    // ---- an instance call: callWebMethod runs it off the UI thread, the handler takes the reply ----
    private final Context context;
    /**
     * Written by the worker thread in callWebMethod and read by the handler, which only runs after
     * the message sent right after the write.
     */
    private String response = "";
    /** The last reply, as the array [reply]. */
    public JSONArray reply = new JSONArray();
    /**
     * Receives callWebMethod's outcome on the main thread: message 0 parses response into reply
     * and toasts its result, any other message toasts the failure text.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            if (message.what == 0) {
                try {
                    // The reply object is wrapped in brackets so reply becomes a one-element
                    // array, the shape showResult reads.
                    reply = new JSONArray(new StringBuilder().append("[").append(response).append("]").toString());
                    showResult(context, reply.toString(), "Done");
                }
                catch (Exception ex) {
                    // Unparseable text leaves reply as it was and shows no toast.
                    Log.d("CFSOAP JSON ERROR", "Reply not readable.");
                }
                return true;
            }
            // An empty reply makes showResult toast "Network error.".
            showResult(context, "", "Done");
            return true;
        }
    });

    public Helper(Context context) {
        // The context is used only for the result toasts.
        this.context = context;
    }

    /**
     * Returns at once; the outcome arrives later in reply and as a toast, so a caller must not
     * read reply straight after this call.
     */
    public void callWebMethod(final String methodName, final HashMap<?, ?> hm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SoapObject soapObject = new SoapObject(NAMESPACE, methodName);
                for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                    soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }
                final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapSerializationEnvelope.dotNet = true;
                soapSerializationEnvelope.setOutputSoapObject(soapObject);
                final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
                try {
                    httpTransportSE.call(NAMESPACE + methodName, soapSerializationEnvelope);
                    // response is set before the message is sent, so the handler always sees this
                    // call's reply.
                    response = ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString();
                    handler.sendEmptyMessage(0);
                }
                catch (Exception ex) {
                    Log.d("CFSOAP ERROR", "Network error.");
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    // =============================================================================================
    // Local database: queries
    // =============================================================================================

    static SQLiteDatabase db() {
        // Precondition: initContext has created dbManager; callers such as loadRewards and
        // isStoreLocked check that first.
        return dbManager.getDatabase();
    }

    /** Rows of a local query, NULL as "" as the service sends it; with methodName each row also carries method and success "1". */
    static JSONArray readRows(String sql, String[] args, String methodName) {
        JSONArray rows = new JSONArray();
        Cursor cursor = null;
        try {
            // Every value is read as text, so numbers come back as strings, the way the service's
            // JSON carries them.
            cursor = db().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                // Stamping method and success copies the fields of the service's reply objects, so
                // callers read local and remote rows alike.
                if (methodName != null) {
                    row.put("method", methodName);
                    row.put("success", "1");
                }
                rows.put(row);
            }
        } catch (Exception ex) {
            // An SQL error is logged and the rows read so far are returned, so a bad query yields
            // a partial or empty array instead of an exception.
            Log.d("CFSQL ERROR", String.valueOf(ex.getMessage()));
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) cursor.close();
        }
        return rows;
    }

    public static JSONArray queryLocalDb(String methodName, String sql, String[] args) {
        return readRows(sql, args, methodName);
    }

    /** Plain rows of a local query. */
    public static JSONArray queryLocalDb(String sql) {
        return readRows(sql, null, null);
    }

    /** One page (pageNum from 1) of sql + filterData; every row carries pagingCountPage = pages - 1. */
    public static JSONArray queryPage(String methodName, String sql, String pageNum, String rowsPerPage, String filterData) {
        // filterData is raw SQL (a WHERE or ORDER BY clause) appended after one space.
        String query = sql + (filterData == null ? "" : " " + filterData);
        // page is at least 1; a non-numeric or zero rowsPerPage turns paging off and returns every
        // row.
        int rows = toInt(rowsPerPage), page = Math.max(1, toInt(pageNum));
        // The total is counted over the filtered query wrapped as a subquery, before any LIMIT
        // applies.
        int count = toInt(firstValue("SELECT COUNT(*) FROM (" + query + ")"));
        // Ceiling division: 23 rows at 10 per page gives (23 + 9) / 10 = 3 pages, so each row
        // carries pagingCountPage "2"; with paging off there is one page and the count is "0".
        int pages = rows > 0 ? (count + rows - 1) / rows : 1;
        // Page 3 at 10 rows becomes LIMIT 10 OFFSET 20, both bound as arguments.
        JSONArray result = rows > 0
                ? readRows(query + " LIMIT ? OFFSET ?", new String[]{String.valueOf(rows), String.valueOf((page - 1) * rows)}, methodName)
                : readRows(query, null, methodName);
        // A row that cannot be stamped only logs; the rows are returned as they are.
        try {
            for (int i = 0; i < result.length(); i++)
                result.getJSONObject(i).put("pagingCountPage", String.valueOf(Math.max(pages - 1, 0)));
        } catch (JSONException ex) {
            Log.d("CFSQL ERROR", "paging");
        }
        return result;
    }

    /** Rows of a query as JSON text (report grids, held sales): the service's cf_ex_sql, or the local database. */
    public static String getJsonData(String sql, String[] args) {
        // Online only the SQL text is sent and args are dropped, so online callers must inline
        // their values; args apply to the local query only.
        if (!useLocalDb) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("sql", sql);
            // The rows from cf_ex_sql are already unwrapped from the reply's jsondata by
            // fetchRows.
            return fetchRows("cf_ex_sql", hm).toString();
        }
        return readRows(sql, args, null).toString();
    }

    /** Every row of a local table. */
    public static JSONArray getLocalTable(String tableName) {
        // Only plain identifiers pass, because the table name is concatenated into the SQL.
        if (!isName(tableName)) return new JSONArray();
        return readRows("SELECT * FROM " + tableName, null, null);
    }

    /** First column of the first row of a local query, "" when there is none. */
    static String firstValue(String sql, String... args) {
        Cursor cursor = null;
        try {
            // An empty varargs array is passed as null, which rawQuery takes as no bind arguments.
            cursor = db().rawQuery(sql, args.length == 0 ? null : args);
            // A NULL in the first column counts as no value, just like an empty result.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } catch (Exception ex) {
            Log.d("CFSQL ERROR", String.valueOf(ex.getMessage()));
            return "";
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** A scalar query (e.g. a count) on the service (cf_ex_sql) or the local database. */
    public static String queryScalar(String sql) {
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("sql", sql);
        // fetchRows runs the SQL on the service or, with useLocalDb set, on the local database, so
        // this works in both modes.
        JSONArray rows = fetchRows("cf_ex_sql", hm);
        try {
            // No row gives "0", so a failed call looks like a zero count.
            if (rows.length() == 0) return "0";
            JSONObject row = rows.getJSONObject(0);
            // Android's JSONObject keeps insertion order, so on local rows the query's first
            // column comes before the stamped method and success keys and its value is returned.
            return row.getString(row.keys().next());
        } catch (JSONException ex) {
            return "0";
        }
    }

    /** Null, empty or "null". */
    public static boolean isBlank(Object value) {
        // Whitespace-only text is blank too; "NULL" in another case is not treated as blank.
        return value == null || value.toString().trim().equals("") || value.toString().equals("null");
    }

    /** The loyalty programme running today and the customer's points and their value, "[]" when none (cf_reward_point online). */
    public static String loadRewards(String customerId) {
        // Returns "[]" before the mode check when dbManager is null, so even online nothing is
        // fetched until initContext has run.
        if (isBlank(customerId) || dbManager == null) return "[]";
        if (!useLocalDb) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("customer_id", customerId);
            return fetchRows("cf_reward_point", hm).toString();
        }
        try {
            // Only active rewards are read; the first whose date window includes today is used and
            // any later ones are ignored.
            JSONArray rewards = readRows("SELECT * FROM TblReward WHERE active = 1", null, null);
            Date today = new Date();
            for (int i = 0; i < rewards.length(); i++) {
                JSONObject reward = rewards.getJSONObject(i);
                // A missing or unreadable start or end date makes that reward ineligible.
                Date start = parseDate(reward.optString("start_dt")), end = parseDate(reward.optString("end_dt"));
                // The end date parses as midnight, so one day (86,400,000 ms) is added and the
                // reward still applies through its whole last day.
                if (start == null || end == null || today.before(start) || today.after(new Date(end.getTime() + 86400000L)))
                    continue;
                // Spending and redemptions are summed over every sale to the customer, not only
                // sales made during the reward's window.
                double spent = toAmount(firstValue("SELECT SUM(TotalTk) FROM TblSale WHERE ContactID = ?", customerId));
                double redeemed = toAmount(firstValue("SELECT SUM(GivenRewardAmount) FROM TblSale WHERE ContactID = ?", customerId));
                // Points are floor(spent × c_rate) minus the redeemed amount divided by a_rate,
                // rounded: spent 1000, c_rate 0.1, redeemed 20, a_rate 2 gives 100 − 10 = 90
                // points.
                double points = Math.floor(spent * toAmount(reward.optString("c_rate"))) - Math.round(redeemed / toAmount(reward.optString("a_rate")));
                JSONObject row = new JSONObject();
                row.put("c_rate", reward.optString("c_rate"));
                row.put("a_rate", reward.optString("a_rate"));
                row.put("a_target", reward.optString("a_target"));
                row.put("TotalPoint", String.valueOf((long) points));
                // The points' value is points × a_rate, so the 90 points above are worth "180.00".
                row.put("TotalAmount", formatAmount(points * toAmount(reward.optString("a_rate"))));
                return new JSONArray().put(row).toString();
            }
        } catch (JSONException ex) {
            Log.d("CFSQL ERROR", "rewards");
        }
        return "[]";
    }

    /** A customer of another store that creates its own customers is edited there, not here. */
    public static boolean isCustomerStoreLocked(String id) {
        // Locked means the record belongs to another store whose AllowCreateCustomer flag is set.
        return isStoreLocked(id, "AllowCreateCustomer");
    }

    /** The same for employees (AllowCreateEmployee). */
    public static boolean isEmployeeStoreLocked(String id) {
        return isStoreLocked(id, "AllowCreateEmployee");
    }

    static boolean isStoreLocked(String id, String column) {
        // A blank id, the current store's own id, or no open database means not locked.
        if (isBlank(id) || id.equals(storeId) || dbManager == null) return false;
        // The column name comes only from the two callers above, which pass fixed names; the flag
        // is read through toBool, so "1" or "true" locks.
        return toBool(firstValue("SELECT " + column + " FROM TblStore WHERE StoreID = ?", id));
    }

    static boolean isName(String name) {
        // Letters, digits and underscores, not starting with a digit; checked before a name is
        // concatenated into SQL.
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    // =============================================================================================
    // Local database: the server's cf_insert*, cf_update* and cf_delete* procedures
    // =============================================================================================

    /**
     * procedure, table, key column, id parameter, detail key renames (key=Column,...), child tables
     * (rows with the same key column). Inserts and updates take the row from "detail" (JSON array
     * text of one row map); deletes take the ids (comma list when the parameter ends in _ids).
     */
    private static final String[][] PROCEDURES = {
            {"cf_insertcategory", "TblCategory", "CategoryID", "category_id", "", ""},
            {"cf_updatecategory", "TblCategory", "CategoryID", "category_id", "", ""},
            {"cf_deletecategories", "TblCategory", "CategoryID", "category_ids", "", ""},
            {"cf_insertcategorytype", "TblCategoryType", "CategoryTypeID", "categorytype_id", "", ""},
            {"cf_updatecategorytype", "TblCategoryType", "CategoryTypeID", "categorytype_id", "", ""},
            {"cf_deletecategorytypes", "TblCategoryType", "CategoryTypeID", "categorytype_ids", "", ""},
            {"cf_insertitemsize", "TblMeasure", "MeasureID", "itemsize_id", "ItemSizeCode=MeasureCode,ItemSizeUnitQty=UniteQuantity,ItemSizeDesc=MeasureDesc", ""},
            {"cf_updateitemsize", "TblMeasure", "MeasureID", "itemsize_id", "ItemSizeCode=MeasureCode,ItemSizeUnitQty=UniteQuantity,ItemSizeDesc=MeasureDesc", ""},
            {"cf_deleteitemsizes", "TblMeasure", "MeasureID", "itemsize_ids", "", ""},
            {"cf_insertproductcolor", "TblColor", "ColorID", "productcolor_id", "ProductColorCode=ColorCode,ProductColorName=ColorName", ""},
            {"cf_updateproductcolor", "TblColor", "ColorID", "productcolor_id", "ProductColorCode=ColorCode,ProductColorName=ColorName", ""},
            {"cf_deleteproductcolors", "TblColor", "ColorID", "productcolor_ids", "", ""},
            {"cf_insertcontact", "TblContact", "ContactID", "contact_id", "", ""},
            {"cf_updatecontact", "TblContact", "ContactID", "contact_id", "", ""},
            {"cf_deletecontacts", "TblContact", "ContactID", "contact_ids", "", ""},
            {"cf_insertcounter", "TblCounter", "CounterID", "counter_id", "", ""},
            {"cf_updatecounter", "TblCounter", "CounterID", "counter_id", "", ""},
            {"cf_deletecounters", "TblCounter", "CounterID", "counter_ids", "", ""},
            {"cf_insertstore", "TblStore", "StoreID", "store_id", "", ""},
            {"cf_updatestore", "TblStore", "StoreID", "store_id", "", ""},
            {"cf_deletestores", "TblStore", "StoreID", "store_ids", "", ""},
            {"cf_insertuser", "Security_Users", "UserID", "user_id", "", ""},
            {"cf_updateuser", "Security_Users", "UserID", "user_id", "", ""},
            {"cf_deleteusers", "Security_Users", "UserID", "user_ids", "", "Security_UserGroups"},
            {"cf_inserttable", "TblTable", "TableID", "table_id", "CounterID=LocationID", ""},
            {"cf_updatetable", "TblTable", "TableID", "table_id", "CounterID=LocationID", ""},
            {"cf_deletetables", "TblTable", "TableID", "table_ids", "", ""},
            {"cf_insertmainmenu", "TblMainMenu", "MainMenuID", "mainmenu_id", "CounterID=LocationID", ""},
            {"cf_updatemainmenu", "TblMainMenu", "MainMenuID", "mainmenu_id", "CounterID=LocationID", ""},
            {"cf_deletemainmenus", "TblMainMenu", "MainMenuID", "mainmenu_ids", "", "TblMenuCategory"},
            {"cf_insertitem", "TblItem", "ItemID", "item_id", "", ""},
            {"cf_updateitem", "TblItem", "ItemID", "item_id", "", ""},
            {"cf_deleteitems", "TblItem", "ItemID", "item_ids", "", "TblCompositeItem,TblCustomFieldValue"},
            {"cf_deleteitem", "TblItem", "ItemID", "item_id", "", "TblCompositeItem,TblCustomFieldValue"},
            {"cf_deletepurchaseorder", "TblPurchaseOrder", "PurchaseOrderID", "purchaseorder_ids", "", "TblPurchaseOrderDetail"},
            {"cf_deletereceivingvoucher", "TblPurchaseReceive", "PurchaseReceiveID", "receivingvoucher_ids", "", "TblPurchaseReceiveDetail"},
            {"cf_deletepayment", "TblPaymentReceive", "PaymentReceiveID", "payment_ids", "", "TblPaymentReceiveDetail"},
            {"cf_deletesales", "TblSale", "SaleID", "sale_ids", "", "TblSaleDetail"},
            {"cf_delete_salehold", "TblSaleHoldDetail", "uid", "uid", "", ""},
            {"cf_deleteholdsales", "TblSaleHoldDetail", "uid", "holdsale_ids", "", ""},
            {"cf_deleteitemdiscount", "TblItemDiscount", "offer_name", "offername", "", ""},
            {"cf_deletediscountcoupon", "TblDiscountCoupon", "coupon_name", "offername", "", ""},
            {"cf_deleteloyaltyreward", "TblReward", "offer_name", "offername", "", ""},
            {"cf_deleteadjustment", "TblAdjustment", "AdjustmentID", "adjustment_id", "", ""},
            {"cf_deletebulkoffer", "TblBulkOffer", "offer_name", "offername", "", ""},
    };

    /** Runs a cf_* procedure on the local database, then shows the result. */
    public static void executeLocal(Context ctx, String methodName, Map<?, ?> params) {
        // The toast text follows the method name: names starting with cf_delete report "Deleted",
        // every other "Saved".
        showResult(ctx, executeProcedure(methodName, params), methodName.startsWith("cf_delete") ? "Deleted" : "Saved");
    }

    /** A save whose reply the caller reads: [{method, success, msg}] (local, or the service's reply). */
    public static String callService(Context ctx, String methodName, HashMap params) {
        // Unlike the Map overload, this returns the reply text to the caller instead of toasting
        // it.
        if (useLocalDb) return executeProcedure(methodName, params);
        String reply = callAndWait(methodName, params);
        // An empty reply from callAndWait becomes a failure reply in local form with msg "Network
        // error."; a real reply object is wrapped in brackets.
        return reply.equals("") ? procedureReply(methodName, "0", "Network error.") : "[" + reply + "]";
    }

    /** A sale (cf_insertsale, replied as cf_sale) or a held sale (cf_inserthold, replied as cf_sale_hold). */
    public static String postSale(Context ctx, String methodName, HashMap params) {
        // The reply names the listing method the sale screen expects, not the insert method.
        String replyMethod = methodName.equals("cf_inserthold") ? "cf_sale_hold" : "cf_sale";
        SQLiteDatabase db = db();
        // The whole sale (header, lines, stock changes, hold cleanup, kitchen order) is one
        // transaction, so any exception rolls every step back.
        db.beginTransaction();
        try {
            if (methodName.equals("cf_inserthold")) saveHold(db, params); else saveSale(db, params);
            db.setTransactionSuccessful();
            return procedureReply(replyMethod, "1", "");
        } catch (Exception ex) {
            // The exception's message becomes msg, or the text "null" when it has none.
            return procedureReply(replyMethod, "0", String.valueOf(ex.getMessage()));
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise everything
            // since beginTransaction is rolled back.
            db.endTransaction();
        }
    }

    /**
     * Builds the one-row reply every local procedure returns, in the shape of the service's reply
     * objects.
     */
    static String procedureReply(String methodName, String success, String msg) {
        try {
            return new JSONArray().put(new JSONObject().put("method", methodName).put("success", success).put("msg", msg)).toString();
        } catch (JSONException ex) {
            return "[]";
        }
    }

    /** The local stand-in for the server procedure methodName; returns [{method, success, msg}]. */
    static String executeProcedure(String methodName, Map<?, ?> params) {
        SQLiteDatabase db = db();
        // One transaction per procedure: a failure at any step leaves the database unchanged.
        db.beginTransaction();
        try {
            // matches needs the whole name to fit, so cf_insertitemdisc is handled here while
            // cf_insertitemdiscount is not.
            if (methodName.matches("cf_insert(itemdisc|disccoupon|loyaltyreward|bulkoffer)")) {
                saveOffer(db, methodName, params);
            } else if (methodName.matches("cf_update(itemdisc|disccoupon)")) {
                String[] t = offerTable(methodName);
                // Updating an item discount or coupon rewrites only its list column (item_data or
                // customer_data) for the named offer; dates, rates and status stay as stored.
                db.execSQL("UPDATE " + t[0] + " SET " + t[2] + " = ? WHERE " + t[1] + " = ?",
                        new Object[]{text(params.get("items")), text(params.get("offername"))});
            } else if (methodName.equals("cf_insertadjustment")) {
                // Adjustment rows arrive as the detail JSON array with short keys (Code, Qty,
                // OQty, NQty) that are mapped to column names here.
                JSONArray detail = new JSONArray(text(params.get("detail")));
                for (int i = 0; i < detail.length(); i++) {
                    JSONObject row = detail.getJSONObject(i);
                    insertRow(db, "TblAdjustment", map("AdjustmentCode", row.optString("Code"), "AdjustmentDate", row.optString("Date"),
                            "ItemID", row.optString("ItemID"), "ItemQuantity", row.optString("Qty"), "OldQuantity", row.optString("OQty"),
                            "NewQuantity", row.optString("NQty"), "AdjustmentRemark", row.optString("Remark"), "UserID", row.optString("UserID")));
                    // On-hand is set outright to the new quantity rather than moved by the
                    // difference.
                    db.execSQL("UPDATE TblItem SET QuentityOnHand = ? WHERE ItemID = ?", new Object[]{row.optString("NQty"), row.optString("ItemID")});
                }
            } else if (methodName.matches("cf_(insert|update)(purchaseorder|receivingvoucher|transferslip|damagelost|payment)")) {
                // These names are matched before the generic table, so documents with lines and
                // stock effects never reach saveRows.
                saveDocument(db, methodName, params);
            } else if (methodName.equals("cf_insertsalereturn")) {
                saveReturn(db, params);
            } else {
                String[] proc = null;
                // Linear lookup of the procedure's row by exact name.
                for (String[] p : PROCEDURES) if (p[0].equals(methodName)) proc = p;
                // An unknown name aborts the transaction and comes back as a failure reply
                // carrying this message.
                if (proc == null) throw new IllegalArgumentException(methodName + " is not available offline.");
                // Before a receiving voucher is deleted, its lines' received quantities are taken
                // back off hand (sign −1); the store argument is only used for transfer slips, so
                // "" is enough.
                if (methodName.equals("cf_deletereceivingvoucher"))
                    for (String id : text(params.get("receivingvoucher_ids")).split(","))
                        moveStock(db, "receivingvoucher", readRows("SELECT * FROM TblPurchaseReceiveDetail WHERE PurchaseReceiveID = ?", new String[]{id.trim()}, null), "", -1);
                // Generic procedures: cf_delete names remove rows by key, every other name inserts
                // or updates from detail.
                if (methodName.startsWith("cf_delete")) deleteRows(db, proc, params); else saveRows(db, proc, params);
            }
            db.setTransactionSuccessful();
            return procedureReply(methodName, "1", "");
        } catch (Exception ex) {
            // The error is logged here as well as being returned in the reply's msg.
            Log.d("CFSQL ERROR", String.valueOf(ex.getMessage()));
            return procedureReply(methodName, "0", String.valueOf(ex.getMessage()));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * type, header table, key, line table ("" = one row per line in the header table, the header
     * columns repeated and the code as key) of the documents saved by DocumentActivity.
     */
    private static final String[][] DOCUMENTS = {
            {"purchaseorder", "TblPurchaseOrder", "PurchaseOrderID", "TblPurchaseOrderDetail"},
            {"receivingvoucher", "TblPurchaseReceive", "PurchaseReceiveID", "TblPurchaseReceiveDetail"},
            {"payment", "TblPaymentReceive", "PaymentReceiveID", "TblPaymentReceiveDetail"},
            {"transferslip", "TblTransferSlip", "TransferCode", ""},
            {"damagelost", "TblDamageAndLostStock", "DamageCode", ""},
    };

    /**
     * cf_insert/cf_update of a document {detail = [header], items = lines, store_id, <type>_id when
     * updating}: an update first takes back the stock of the saved lines and drops them.
     */
    private static void saveDocument(SQLiteDatabase db, String methodName, Map<?, ?> params) throws JSONException {
        // The type is the method name without its verb, so cf_updatepayment gives "payment", which
        // selects the DOCUMENTS row and the id parameter payment_id.
        String type = methodName.replaceFirst("cf_(insert|update)", ""), store = text(params.get("store_id"));
        String[] doc = null;
        for (String[] d : DOCUMENTS) if (d[0].equals(type)) doc = d;
        // Transfer slips and damage/lost stock have no line table, so their lines live in the
        // header table keyed by the document code.
        String lineTable = doc[3].equals("") ? doc[1] : doc[3], id = text(params.get(type + "_id"));
        if (methodName.startsWith("cf_update")) {
            // An update first reverses the stock effect of the saved lines and then deletes them,
            // so inserting the new lines moves stock only by the new quantities.
            moveStock(db, type, readRows("SELECT * FROM " + lineTable + " WHERE " + doc[2] + " = ?", new String[]{id}, null), store, -1);
            db.delete(lineTable, doc[2] + " = ?", new String[]{id});
        }
        // Only the first object of detail is used as the header.
        JSONObject header = new JSONArray(text(params.get("detail"))).getJSONObject(0);
        Map<String, Object> values = new HashMap<String, Object>();
        for (Iterator<String> it = header.keys(); it.hasNext(); ) {
            String name = it.next();
            // Blank header values are stored as NULL.
            values.put(name, nullIfEmpty(header.getString(name)));
        }
        // Only documents with a separate line table get a header row; for the others the header
        // values are copied onto each line below.
        if (!doc[3].equals("")) {
            // contentValues drops keys that are not columns of the table, so extra header fields
            // are ignored.
            if (methodName.startsWith("cf_update")) db.update(doc[1], contentValues(db, doc[1], values), doc[2] + " = ?", new String[]{id});
            else id = insertWithKey(db, doc[1], doc[2], values);
        }
        JSONArray items = new JSONArray(text(params.get("items")));
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            // Single-table documents copy every header value onto each line; two-table documents
            // add only the foreign key, such as PurchaseOrderID = id.
            for (Map.Entry<String, Object> e : (doc[3].equals("") ? values : map(doc[2], id)).entrySet()) line.put(e.getKey(), e.getValue());
            Map<String, Object> row = new HashMap<String, Object>();
            for (Iterator<String> it = line.keys(); it.hasNext(); ) {
                String name = it.next();
                row.put(name, line.get(name));
            }
            insertRow(db, lineTable, row);
        }
        // Stock moves use the incoming lines after the header values were merged in, so transfer
        // lines carry FromStoreID and ToStoreID.
        moveStock(db, type, items, store, 1);
    }

    /**
     * On-hand of the lines' items: a receiving voucher adds, a transfer slip takes from the store
     * sending (FromStoreID = store) and adds to the store receiving, damage/lost marked Affected
     * takes out. sign -1 takes a saved document's move back.
     */
    private static void moveStock(SQLiteDatabase db, String type, JSONArray lines, String store, int sign) throws JSONException {
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            // Purchase orders and payments leave qty at 0 and move no stock.
            double qty = 0;
            if (type.equals("receivingvoucher")) qty = toAmount(line.optString("ItemQuantity"));
            // Signed by direction against store: a line from store A to store B with ItemQty 5
            // gives 5 × (0 − 1) = −5 when saved at A, +5 at B, and 0 at a store it does not touch.
            if (type.equals("transferslip"))
                qty = toAmount(line.optString("ItemQty")) * ((line.optString("ToStoreID").equals(store) ? 1 : 0) - (line.optString("FromStoreID").equals(store) ? 1 : 0));
            // Affected is read with toBool, so only "1", "true", "yes" or "active" take stock out.
            if (type.equals("damagelost") && toBool(line.optString("Affected"))) qty = -toAmount(line.optString("ItemQuantity"));
            // Lines with no effect run no UPDATE at all.
            if (qty != 0)
                db.execSQL("UPDATE TblItem SET QuentityOnHand = QuentityOnHand + ? WHERE ItemID = ?", new Object[]{sign * qty, line.optString("ItemID")});
        }
    }

    private static void saveRows(SQLiteDatabase db, String[] proc, Map<?, ?> params) throws JSONException {
        // Handles every generic PROCEDURES row that is not a delete, for one or more rows in
        // detail.
        String table = proc[1], key = proc[2];
        boolean update = proc[0].startsWith("cf_update");
        Map<String, String> renames = new HashMap<String, String>();
        // Renames map the form's field names onto table columns, such as ItemSizeCode to
        // MeasureCode; entries without "=" are ignored.
        for (String pair : proc[4].split(",")) if (pair.contains("=")) renames.put(pair.split("=")[0], pair.split("=")[1]);
        // detail is a JSON array; each element is saved as its own row.
        JSONArray detail = new JSONArray(text(params.get("detail")));
        for (int i = 0; i < detail.length(); i++) {
            JSONObject row = detail.getJSONObject(i);
            Map<String, Object> values = new HashMap<String, Object>();
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String name = it.next();
                values.put(renames.containsKey(name) ? renames.get(name) : name, row.isNull(name) ? null : row.getString(name));
            }
            // Items need extra handling for size and colour lists, and afterwards for their child
            // tables.
            if (table.equals("TblItem")) {
                // Sizes and colours arrive as id lists: the first is the item's own, the list is kept whole.
                values.put("MultipleSize", text(values.get("MeasureID")));
                // With MeasureID "4,7,9" the item gets MeasureID "4" and MultipleSize "4,7,9"; a
                // missing MeasureID gives "" for both.
                values.put("MeasureID", text(values.get("MeasureID")).split(",")[0]);
                values.put("MultipleColor", text(values.get("ColorID")));
                values.put("ColorID", text(values.get("ColorID")).split(",")[0]);
            }
            // New rows without a CompanyID get the session's company; updates leave the stored
            // value alone.
            if (!update && !values.containsKey("CompanyID")) values.put("CompanyID", companyId);
            String id;
            if (update) {
                // The update key comes from the procedure's id parameter when it is present,
                // otherwise from the row's own key column.
                id = params.get(proc[3]) != null ? text(params.get(proc[3])) : text(values.get(key));
                db.update(table, contentValues(db, table, values), key + " = ?", new String[]{id});
            } else {
                // insertWithKey returns the stored key, which is used below to attach child rows.
                id = insertWithKey(db, table, key, values);
            }
            // Child data (composite parts, custom field values, menu categories, user groups) is
            // rewritten after the parent so it can refer to the parent's id.
            if (table.equals("TblItem")) saveItemParts(db, id, row);
            if (table.equals("TblMainMenu")) saveMenuCategories(db, id, row);
            // Group memberships are replaced only when MemberIDS is present; blank entries in its
            // comma list are skipped.
            if (table.equals("Security_Users") && row.has("MemberIDS")) {
                db.execSQL("DELETE FROM Security_UserGroups WHERE UserID = ?", new Object[]{id});
                for (String group : row.getString("MemberIDS").split(","))
                    if (!group.trim().equals(""))
                        insertRow(db, "Security_UserGroups", map("UserID", id, "GroupID", group.trim(), "CompanyID", companyId));
            }
        }
    }

    /** A main menu's TblMenuCategory rows: each menu category (MenuCategory, CategoryID) gets that category's items. */
    private static void saveMenuCategories(SQLiteDatabase db, String menuId, JSONObject row) throws JSONException {
        // All of the menu's category rows are replaced, so the saved set always equals the
        // incoming one.
        db.execSQL("DELETE FROM TblMenuCategory WHERE MainMenuID = ?", new Object[]{menuId});
        // A missing MenuCategory field is treated as an empty list, which leaves the menu with no
        // categories.
        JSONArray cats = new JSONArray(row.optString("MenuCategory", "[]"));
        // Each category expands to one row per item in that category at save time, through INSERT
        // ... SELECT.
        for (int i = 0; i < cats.length(); i++)
            db.execSQL("INSERT INTO TblMenuCategory (MenuCategory, MainMenuID, ItemID) SELECT ?, ?, ItemID FROM TblItem WHERE CategoryID = ?",
                    new Object[]{cats.getJSONObject(i).getString("MenuCategory"), menuId, cats.getJSONObject(i).getString("CategoryID")});
    }

    /** Composite rows and custom field values of an item. */
    private static void saveItemParts(SQLiteDatabase db, String itemId, JSONObject row) throws JSONException {
        // Composite parts are always cleared, even when no Composite list is sent, so saving an
        // item without one removes its parts.
        db.execSQL("DELETE FROM TblCompositeItem WHERE ItemID = ?", new Object[]{itemId});
        // Only text starting with "[" is parsed as a list; anything else means no parts.
        if (row.optString("Composite").trim().startsWith("[")) {
            JSONArray parts = new JSONArray(row.getString("Composite"));
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                insertRow(db, "TblCompositeItem", map("ItemID", itemId, "CompositeItemID", part.optString("ItemId"),
                        "Qty", part.optString("Qty"), "Cost", part.optString("Cost")));
            }
        }
        // Unlike parts, custom field values are cleared only when a new list arrives.
        if (row.optString("CustomField").trim().startsWith("[")) {
            db.execSQL("DELETE FROM TblCustomFieldValue WHERE ItemID = ?", new Object[]{itemId});
            JSONArray fields = new JSONArray(row.getString("CustomField"));
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                String fieldId = "", value = "";
                for (Iterator<String> it = field.keys(); it.hasNext(); ) {
                    String name = it.next();
                    // Keys are matched by substring ignoring case: a key containing "field" gives
                    // the field id and one containing "value" the value; a key containing both
                    // counts as the field id.
                    if (name.toLowerCase().contains("field")) fieldId = field.getString(name);
                    else if (name.toLowerCase().contains("value")) value = field.getString(name);
                }
                insertRow(db, "TblCustomFieldValue", map("CustomFieldID", fieldId, "ItemID", itemId, "Value", value));
            }
        }
    }

    private static void deleteRows(SQLiteDatabase db, String[] proc, Map<?, ?> params) {
        String ids = text(params.get(proc[3]));
        // Parameters ending in _ids carry a comma list, so "3, 8" gives the keys "3" and "8" after
        // trimming; any other parameter is one key.
        String[] keys = proc[3].endsWith("_ids") ? ids.split(",") : new String[]{ids};
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keys[i].trim();
            marks.append(i == 0 ? "?" : ",?");
        }
        List<String> tables = new ArrayList<String>();
        tables.add(proc[1]);
        // Child tables listed in the procedure row lose the rows with the same key column, within
        // the same transaction as the parent.
        for (String child : proc[5].split(",")) if (!child.equals("")) tables.add(child);
        for (String table : tables)
            db.execSQL("DELETE FROM " + table + " WHERE " + proc[2] + " IN (" + marks + ")", keys);
    }

    /** {table, name column, list column} of an offer procedure. */
    private static String[] offerTable(String methodName) {
        // Chosen by substring of the method name; anything that is not a coupon, loyalty or bulk
        // procedure is an item discount.
        if (methodName.contains("coupon")) return new String[]{"TblDiscountCoupon", "coupon_name", "customer_data"};
        // Loyalty rewards and bulk offers have no list column, marked by "".
        if (methodName.contains("loyalty")) return new String[]{"TblReward", "offer_name", ""};
        if (methodName.contains("bulk")) return new String[]{"TblBulkOffer", "offer_name", ""};
        return new String[]{"TblItemDiscount", "offer_name", "item_data"};
    }

    /** Item discount, discount coupon, loyalty reward or bulk offer: a new name inserts, an old name updates. */
    private static void saveOffer(SQLiteDatabase db, String methodName, Map<?, ?> params) {
        String[] t = offerTable(methodName);
        String name = text(params.get("offername")), oldName = text(params.get("old_offername"));
        // A name already used by another offer is refused; keeping the same name on edit, in any
        // case, skips the check.
        if (!name.equalsIgnoreCase(oldName) && !firstValue("SELECT COUNT(*) FROM " + t[0] + " WHERE " + t[1] + " = ?", name).equals("0"))
            throw new IllegalArgumentException("Offer name already exists.");
        // Dates arrive from the form as dd-MM-yyyy and are stored as yyyy-MMM-dd; status is stored
        // as "1" or "0".
        Map<String, Object> values = map(t[1], name, "start_dt", toStoredDate(text(params.get("fromdt"))),
                "end_dt", toStoredDate(text(params.get("todt"))), "active", toFlag(text(params.get("status"))));
        if (t[0].equals("TblBulkOffer")) {
            // Blank bulk offer fields are stored as NULL.
            for (String c : new String[]{"buy_item_id", "buy_item_qty", "get_item_id", "get_item_qty", "get_item_disc", "get_disc"})
                values.put(c, nullIfEmpty(params.get(c)));
        } else if (t[0].equals("TblReward")) {
            values.put("a_rate", text(params.get("arate")));
            values.put("c_rate", text(params.get("crate")));
            values.put("a_target", text(params.get("atarget")));
        } else {
            values.put("disc", text(params.get("disc")));
            values.put(t[2], text(params.get("items")));
        }
        // An empty old name inserts; otherwise the row with the old name is updated, and only if
        // no row had it is a new one inserted, so a renamed offer keeps its row.
        if (oldName.equals("") || db.update(t[0], contentValues(db, t[0], values), t[1] + " = ?", new String[]{oldName}) == 0)
            insertRow(db, t[0], values);
    }

    private static void saveSale(SQLiteDatabase db, Map<?, ?> params) throws JSONException {
        // Amounts are parsed leniently: missing or bad text counts as 0.
        double subTotal = toAmount(text(params.get("sub_total"))), disc = toAmount(text(params.get("disc"))),
                tax = toAmount(text(params.get("tax"))), cash = toAmount(text(params.get("received"))),
                card = toAmount(text(params.get("card_received")));
        // InvoiceDate is the form date in stored form followed by the current time of day.
        // DiscountTk is derived from the percentage (subtotal 200 at 10 gives "20.00") and
        // AmountGiven is cash plus card.
        Map<String, Object> sale = map("InvoiceNo", text(params.get("invoice_no")),
                "InvoiceDate", toStoredDate(text(params.get("use_dt"))) + new SimpleDateFormat(" HH:mm:ss", Locale.US).format(new Date()),
                "ContactID", nullIfEmpty(params.get("contact_no")), "EmployeeID", nullIfEmpty(params.get("employee_id")),
                "CashierID", text(params.get("user_id")), "CounterID", text(params.get("counter_id")),
                "PriceLevel", text(params.get("price_level")), "DiscountPercentage", formatAmount(disc),
                "DiscountTk", formatAmount(subTotal * disc / 100), "TaxPercentage", formatAmount(tax),
                "TaxTk", formatAmount(text(params.get("tax_amount"))), "SubTotal", formatAmount(subTotal),
                "MiscCost", "0.00", "TotalTk", formatAmount(toAmount(text(params.get("total")))),
                "PaymentType", text(params.get("method")), "CardNo", text(params.get("card_no")),
                "CardAmount", formatAmount(card), "CashAmount", formatAmount(cash), "AmountGiven", formatAmount(cash + card),
                "CustomerCode", text(params.get("customer_code")), "EmployeeCode", text(params.get("employee_code")),
                "GivenRewardAmount", formatAmount(text(params.get("GivenRewardAmount"))));
        // The sale header goes in first so its key can be written on every line.
        String saleId = insertWithKey(db, "TblSale", "SaleID", sale);
        JSONArray detail = new JSONArray(text(params.get("detail")));
        for (int i = 0; i < detail.length(); i++) {
            JSONObject row = detail.getJSONObject(i);
            // Each line is stored and then its quantity is taken off hand, so a Qty of 2 lowers
            // QuentityOnHand by 2.
            insertRow(db, "TblSaleDetail", map("SaleID", saleId, "ItemID", row.optString("ItemId"),
                    "ColorID", nullIfEmpty(row.optString("ColorID")), "ItemQuantity", row.optString("Qty"),
                    "UnitePrice", row.optString("Price"), "Disc", row.optString("Disc"), "TotalPrice", row.optString("Total")));
            db.execSQL("UPDATE TblItem SET QuentityOnHand = QuentityOnHand - ? WHERE ItemID = ?",
                    new Object[]{toAmount(row.optString("Qty")), row.optString("ItemId")});
        }
        // A sale completed from a held order removes that hold by its uid.
        if (!text(params.get("uid")).equals(""))
            db.execSQL("DELETE FROM TblSaleHoldDetail WHERE uid = ?", new Object[]{text(params.get("uid"))});
        // A token marks a restaurant order, which also gets a kitchen order.
        if (!text(params.get("token")).equals(""))
            saveKitchenOrder(db, params, saleId, sale.get("InvoiceDate"), detail);
    }

    /** A restaurant sale's kitchen order (token, table by name) and its lines. */
    private static void saveKitchenOrder(SQLiteDatabase db, Map<?, ?> params, String saleId, Object orderDate, JSONArray detail) throws JSONException {
        // The kitchen order code is the next local auto number under the sales order prefix; the
        // table is looked up by name, and its id is NULL when no table has that name.
        String orderId = insertWithKey(db, "TblKitchenOrder", "KitchenOrderID", map(
                "KitchenOrderCode", localAutoNumber(salesOrderPrefix, "TblKitchenOrder", "KitchenOrderCode", "KitchenOrderID"),
                "OrderDate", orderDate, "ServedBy", nullIfEmpty(params.get("employee_id")), "OrderedBy", text(params.get("user_id")),
                "Status", "Ordered", "TableID", nullIfEmpty(firstValue("SELECT TableID FROM TblTable WHERE TableName = ?", text(params.get("table_name")))),
                "SalesInvoiceNo", text(params.get("invoice_no")), "SaleID", saleId, "CustomerID", nullIfEmpty(params.get("contact_no")),
                "CounterID", text(params.get("counter_id")), "StoreID", storeId, "Token", text(params.get("token"))));
        for (int i = 0; i < detail.length(); i++) {
            JSONObject row = detail.getJSONObject(i);
            insertRow(db, "TblKitchenOrderDetail", map("KitchenOrderID", orderId, "ItemID", row.optString("ItemId"),
                    "MeasureID", row.optString("MeasureID"), "ColorID", row.optString("ColorID"), "Qty", row.optString("Qty"),
                    "UnitPrice", row.optString("Price"), "Disc", row.optString("Disc")));
        }
    }

    /** A sales return: the return, its lines, and their quantities back on hand. */
    private static void saveReturn(SQLiteDatabase db, Map<?, ?> params) throws JSONException {
        // The return date is stored like a sale date: the form date in stored form followed by the
        // current time.
        String returnId = insertWithKey(db, "TblSaleReturn", "SaleReturnID", map("SaleReturnCode", text(params.get("return_no")),
                "SaleReturnDate", toStoredDate(text(params.get("use_dt"))) + new SimpleDateFormat(" HH:mm:ss", Locale.US).format(new Date()),
                "SaleID", nullIfEmpty(params.get("sale_id")), "InvoiceNo", text(params.get("invoice_no")),
                "ContactID", nullIfEmpty(params.get("contact_no")), "CustomerCode", text(params.get("customer_code")),
                "CashierID", text(params.get("user_id")), "CounterID", text(params.get("counter_id")),
                "DiscountPercentage", text(params.get("disc")), "TaxPercentage", text(params.get("tax")),
                "SubTotal", text(params.get("sub_total")), "TotalTk", text(params.get("total")),
                "CashAmount", text(params.get("cash_amount")), "CardAmount", text(params.get("card_amount")),
                "PaymentType", text(params.get("payment_type"))));
        JSONArray detail = new JSONArray(text(params.get("detail")));
        for (int i = 0; i < detail.length(); i++) {
            JSONObject row = detail.getJSONObject(i);
            insertRow(db, "TblSaleReturnDetail", map("SaleReturnID", returnId, "ItemID", row.optString("ItemId"),
                    "ColorID", row.optString("ColorID"), "MeasureID", row.optString("MeasureID"), "ItemQuantity", row.optString("Qty"),
                    "UnitePrice", row.optString("Price"), "Disc", row.optString("Disc"), "TotalPrice", row.optString("Total")));
            // Returned quantities go back on hand.
            db.execSQL("UPDATE TblItem SET QuentityOnHand = QuentityOnHand + ? WHERE ItemID = ?",
                    new Object[]{toAmount(row.optString("Qty")), row.optString("ItemId")});
        }
    }

    private static void saveHold(SQLiteDatabase db, Map<?, ?> params) throws JSONException {
        String uid = text(params.get("uid"));
        // Saving a hold replaces every earlier line under the same uid, so holding an order again
        // does not duplicate it.
        db.execSQL("DELETE FROM TblSaleHoldDetail WHERE uid = ?", new Object[]{uid});
        JSONArray detail = new JSONArray(text(params.get("detail")));
        for (int i = 0; i < detail.length(); i++) {
            JSONObject row = detail.getJSONObject(i);
            // dt is the current time in epoch seconds, a form parseDate reads back; hasbulkoffer
            // is stored as a whole number.
            insertRow(db, "TblSaleHoldDetail", map("uid", uid, "userid", text(params.get("user_id")),
                    "contactid", text(params.get("contact_no")), "counterid", text(params.get("counter_id")),
                    "itemid", row.optString("ItemId"), "qty", row.optString("Qty"), "unitprice", row.optString("Price"),
                    "dt", System.currentTimeMillis() / 1000, "disc", text(params.get("disc")), "tax", text(params.get("tax")),
                    "itemdisc", row.optString("Disc"), "colorid", row.optString("ColorID"), "measureid", row.optString("MeasureID"),
                    "hasbulkoffer", toInt(row.optString("HasBulkOffer")), "maxqty", row.optString("MaxQty")));
        }
    }

    /**
     * Each table's column names, cached on first use; nothing in this class clears the cache, so a
     * table changed while the process runs keeps its first column set.
     */
    private static final Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();

    /** Lower-case column names of a local table. */
    static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = tableColumns.get(table);
        if (names == null) {
            names = new HashSet<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
            cursor.close();
            tableColumns.put(table, names);
        }
        return names;
    }

    /** The values whose names are columns of the table. */
    static ContentValues contentValues(SQLiteDatabase db, String table, Map<String, Object> values) {
        Set<String> names = columns(db, table);
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Keys that are not columns of the table are skipped, compared ignoring case, so extra
            // form fields never break an insert.
            if (!names.contains(entry.getKey().toLowerCase())) continue;
            Object value = entry.getValue();
            // Long and Integer keep their numeric type; every other value is stored as its text,
            // so a Double 2.5 is stored as "2.5".
            if (value == null) cv.putNull(entry.getKey());
            else if (value instanceof Long) cv.put(entry.getKey(), (Long) value);
            else if (value instanceof Integer) cv.put(entry.getKey(), (Integer) value);
            else cv.put(entry.getKey(), value.toString());
        }
        return cv;
    }

    static long insertRow(SQLiteDatabase db, String table, Map<String, Object> values) {
        // insertOrThrow raises SQLException on a constraint failure, which rolls back the caller's
        // transaction.
        return db.insertOrThrow(table, null, contentValues(db, table, values));
    }

    /** Inserts a row and returns its key; a row without one gets its id from SQLite (the rowid). */
    static String insertWithKey(SQLiteDatabase db, String table, String key, Map<String, Object> values) {
        long rowId = insertRow(db, table, values);
        // Only when the inserted row left its key NULL is the rowid copied into it; rows that
        // already carried a key keep it.
        db.execSQL("UPDATE " + table + " SET " + key + " = rowid WHERE rowid = ? AND " + key + " IS NULL", new Object[]{rowId});
        // The key is read back from the row, so the result is the stored key in both cases.
        return firstValue("SELECT " + key + " FROM " + table + " WHERE rowid = ?", String.valueOf(rowId));
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> values = new HashMap<String, Object>();
        // Arguments are taken as key, value pairs in turn; a trailing odd argument is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) values.put(pairs[i].toString(), pairs[i + 1]);
        return values;
    }

    static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    static Object nullIfEmpty(Object value) {
        // Blank or whitespace-only text becomes null; other text is returned untrimmed.
        return text(value).trim().equals("") ? null : text(value);
    }

    // =============================================================================================
    // Loaders for dropdowns and suggestions
    // =============================================================================================

    /** Fills items with the id/code/name rows of sql (service methodName, or local), "..." first, then refreshes adp. */
    public static void loadSpinnerData(final String methodName, String sql, final ArrayList<GenericData> items, final BaseAdapter adp) {
        // The SQL must return columns named id, code and name.
        final HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("sql", sql);
        // Runs on a worker thread; the list is swapped in later on the main thread, so the caller
        // returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SoapObject soapObject = new SoapObject(NAMESPACE, methodName);
                for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                    soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }
                final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapSerializationEnvelope.dotNet = true;
                soapSerializationEnvelope.setOutputSoapObject(soapObject);
                final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
                try {
                    JSONArray jsonArray = new JSONArray();
                    // Online the SQL is sent to the service method named by methodName; offline
                    // the same SQL runs on the local database.
                    if (!Helper.useLocalDb) {
                        httpTransportSE.call(NAMESPACE + methodName, soapSerializationEnvelope);
                        Helper.lastResponse = ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString();
                        jsonArray = new JSONArray("[" + Helper.lastResponse + "]");
                    }
                    else {
                        // Offline: run the given SQL locally instead of calling the service
                        jsonArray = Helper.queryLocalDb(methodName, hm.get("sql").toString(), null);
                        Helper.lastResponse = jsonArray.toString();
                    }
                    try {
                        String jsondata;
                        if (Helper.useLocalDb) {
                            jsondata = jsonArray.toString();
                        }
                        else {
                            // Service replies carry the rows as JSON text in the jsondata field of
                            // the reply object.
                            jsondata = jsonArray.getJSONObject(0).getString("jsondata");
                        }
                        // In both modes the rows end up as JSON array text, parsed once here.
                        final JSONArray list = new JSONArray(jsondata);
                        // Built aside and swapped in on the UI thread, so a bad row leaves the list as it was.
                        final ArrayList<GenericData> rows = new ArrayList<GenericData>();
                        for (int i = 0; i < list.length(); ++i) {
                            // getString throws when a row lacks id, code or name, and the catch
                            // then drops the whole list.
                            final String id = list.getJSONObject(i).getString("id");
                            final String code = list.getJSONObject(i).getString("code");
                            final String name = list.getJSONObject(i).getString("name");
                            rows.add(new Helper.GenericData(id, code, name));
                        }
                        // The placeholder "..." with id "-1" is always first, so position 0 means
                        // nothing chosen.
                        rows.add(0, new Helper.GenericData("-1", "...", "..."));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                items.clear();
                                items.addAll(rows);
                                adp.notifyDataSetChanged();
                            }
                        });
                    }
                    catch (JSONException ex2) {
                        Log.d("CFSOAP JSON ERROR", "Generic Data");
                    }
                    Log.d("POS CatID ", Helper.lastResponse);
                }
                catch (Exception ex3) {
                    Log.d("CFSOAP ERROR", "Network error.");
                }
            }
        }).start();
    }

    /** Fills an autocomplete list with the id/code/name rows of sql (service cf_ex_sql or local). */
    public static void loadGenericData(Activity activity, String sql, ArrayList<GenericData> items, ObjectAdapter adapter) {
        // Uses the same path as loadSpinnerData, so this list also starts with the "..." entry.
        loadSpinnerData("cf_ex_sql", sql, items, adapter);
    }

    /** Fills item suggestions with id/code/name and a fourth column (qty or other) from sql. */
    public static void fillFromQuery(final Activity activity, String sql, final ArrayList<GenericDataEx> items, final ObjectAdapterEx adapter) {
        final HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("sql", sql);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetchRows runs inline on this worker thread, since it is not the main looper.
                final JSONArray rows = fetchRows("cf_ex_sql", hm);
                // The adapter's list is changed only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.optJSONObject(i);
                            String other = "";
                            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                                String name = it.next();
                                // The fourth value is the last key read that is none of id, code,
                                // name, method or success; with several extra columns only that
                                // last one is kept.
                                if (!name.matches("id|code|name|method|success")) other = cleanText(row.optString(name));
                            }
                            items.add(new GenericDataEx(row.optString("id"), row.optString("code"), cleanText(row.optString("name")), other));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /** Rows for methodName with hm's "sql" (run locally when offline); waits, off the UI thread. */
    static JSONArray fetchRows(final String methodName, final HashMap<?, ?> hm) {
        // One-slot array so the worker can hand its rows back; it stays an empty array if anything
        // fails.
        final JSONArray[] result = {new JSONArray()};
        Runnable fetch = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jsonArray = new JSONArray();
                    if (!Helper.useLocalDb) {
                        final SoapObject soapObject = new SoapObject(NAMESPACE, methodName);
                        for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                            soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                        }
                        final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapSerializationEnvelope.dotNet = true;
                        soapSerializationEnvelope.setOutputSoapObject(soapObject);
                        new HttpTransportSE(Helper.getServiceUrl()).call(NAMESPACE + methodName, soapSerializationEnvelope);
                        Helper.lastResponse = ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString();
                        jsonArray = new JSONArray("[" + Helper.lastResponse + "]");
                    }
                    else {
                        // Offline: run the given SQL locally instead of calling the service
                        jsonArray = Helper.queryLocalDb(methodName, hm.get("sql").toString(), null);
                        Helper.lastResponse = jsonArray.toString();
                    }
                    try {
                        String jsondata;
                        if (Helper.useLocalDb) {
                            jsondata = jsonArray.toString();
                        }
                        else {
                            // Service replies hold the rows in jsondata; local rows are already an
                            // array.
                            jsondata = jsonArray.getJSONObject(0).getString("jsondata");
                        }
                        try {
                            result[0] = new JSONArray(jsondata);
                        }
                        catch (JSONException ex3) {
                            Log.d("CFSOAP JSON ERROR", "Generic Data");
                        }
                    }
                    catch (JSONException ex2) {
                        Log.d("CFSOAP JSON ERROR", "Generic Data");
                    }
                    Log.d("POS CatID ", Helper.lastResponse);
                }
                catch (Exception ex) {
                    Log.d("CFSOAP ERROR", "Network error.");
                }
            }
        };
        // On a worker thread the fetch runs inline; on the main thread it runs on a new thread
        // that is joined, because Android refuses network I/O on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fetch.run();
            return result[0];
        }
        Thread thread = new Thread(fetch);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /** Shows items in spinner and keeps data's "id", "code" and "name" on the chosen entry. */
    public static void bindSpinner(Spinner spinner, final ArrayAdapter<GenericData> gAdapter, final HashMap<String, String> data) {
        // The listener writes into data, a map the caller keeps and reads later; position 0 stores
        // the "..." entry's id "-1".
        spinner.setAdapter(gAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                data.put("id", gAdapter.getItem(position).id);
                data.put("code", gAdapter.getItem(position).getGenericDataCode());
                data.put("name", gAdapter.getItem(position).getGenericDataName());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });
    }

    // =============================================================================================
    // Auto numbers: getautonumber / getautonumberex on the service, localAutoNumber offline
    // =============================================================================================

    /** Puts the next number (prefix + next of column in table) into et. */
    public static void nextNumber(EditText et, String prefix, String tname, String cname, String corder) {
        // The five-argument form sends no contact type.
        nextNumber(et, prefix, tname, cname, corder, "");
    }

    /** The same for contact codes of one contact type ("0" vendor, "1" customer, "2" employee). */
    public static void nextNumber(final EditText et, final String prefix, final String tname, final String cname,
                                  final String corder, String ctype) {
        final HashMap<String, String> hm = autoNumberParams(prefix, tname, cname, corder);
        // ctype is sent only when given, for the service to number contact codes per type; the
        // local path below does not use it.
        if (!ctype.equals("")) hm.put("ctype", ctype);
        // AsyncTask must be created and executed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // doInBackground runs on the pool and onPostExecute on the main thread, where et
                // can be touched.
                new AsyncTask<String, Void, String>() {
                    String ret;

                    @Override
                    protected String doInBackground(final String... array) {
                        if (Helper.useLocalDb) {
                            // Offline the number comes straight from localAutoNumber, with no
                            // reply to parse.
                            this.ret = Helper.localAutoNumber(prefix, tname, cname, corder);
                            return this.ret;
                        }
                        final SoapObject soapObject = new SoapObject(NAMESPACE, "getautonumber");
                        for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                            soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                        }
                        final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapSerializationEnvelope.dotNet = true;
                        soapSerializationEnvelope.setOutputSoapObject(soapObject);
                        final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
                        try {
                            httpTransportSE.call(NAMESPACE + "getautonumber", soapSerializationEnvelope);
                            this.ret = ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString();
                            try {
                                // The service returns the number in the success field; if that
                                // cannot be read, the raw reply text is kept.
                                this.ret = new JSONArray("[" + this.ret + "]").getJSONObject(0).getString("success");
                            }
                            catch (JSONException ex2) {
                                Log.d("CFSOAP JSON ERROR", "Generic Data");
                            }
                            Log.d("POS Store ", this.ret);
                        }
                        catch (Exception ex) {
                            Log.d("CFSOAP ERROR", "Network error.");
                        }
                        // On a network error ret is still null, and setText(null) shows an empty
                        // field.
                        return this.ret;
                    }

                    @Override
                    protected void onPostExecute(final String text) {
                        et.setText(text);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /** The next number, service getautonumberex or local, into ed[0] once it is known. */
    public static void requestAutoNumber(final String prefix, final String tname, final String cname, final String corder, final String[] ed) {
        final HashMap<String, String> hm = autoNumberParams(prefix, tname, cname, corder);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<String, Void, String>() {
                    String ret;

                    @Override
                    protected String doInBackground(final String... array) {
                        final SoapObject soapObject = new SoapObject(NAMESPACE, "getautonumberex");
                        for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                            soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                        }
                        final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapSerializationEnvelope.dotNet = true;
                        soapSerializationEnvelope.setOutputSoapObject(soapObject);
                        final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
                        try {
                            String ret;
                            if (!Helper.useLocalDb) {
                                httpTransportSE.call(NAMESPACE + "getautonumberex", soapSerializationEnvelope);
                                ret = ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString();
                            }
                            else {
                                // Offline: compute the number locally and wrap it like the service reply
                                this.ret = Helper.localAutoNumber(prefix, tname, cname, corder);
                                // The local number is wrapped in the same {"success": ...} shape
                                // so the parse below works for both sources.
                                ret = new JSONObject().put("success", this.ret).toString();
                            }
                            this.ret = ret;
                            try {
                                this.ret = new JSONArray("[" + this.ret + "]").getJSONObject(0).getString("success");
                            }
                            catch (JSONException ex2) {
                                Log.d("CFSOAP JSON ERROR", "Generic Data");
                            }
                            Log.d("POS Store ", this.ret);
                        }
                        catch (Exception ex) {
                            Log.d("CFSOAP ERROR", "Network error.");
                        }
                        return this.ret;
                    }

                    @Override
                    protected void onPostExecute(final String s) {
                        // ed is a one-slot array the caller reads later; it keeps its old value
                        // until the task finishes.
                        ed[0] = s;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /** The next number from the service's getautonumber, waited for; vRet also receives it. */
    public static String getAutoNumber(final HashMap<String, String> hm, final ArrayList<String> vRet) {
        // Always calls the service, even when useLocalDb is set.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            String ret = "";

            @Override
            protected String doInBackground(final String... array) {
                final SoapObject soapObject = new SoapObject(NAMESPACE, "getautonumber");
                for (final Map.Entry<?, ?> entry : hm.entrySet()) {
                    soapObject.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }
                final SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapSerializationEnvelope.dotNet = true;
                soapSerializationEnvelope.setOutputSoapObject(soapObject);
                final HttpTransportSE httpTransportSE = new HttpTransportSE(Helper.getServiceUrl());
                try {
                    httpTransportSE.call(NAMESPACE + "getautonumber", soapSerializationEnvelope);
                    final String ret = ((SoapPrimitive) soapSerializationEnvelope.getResponse()).toString();
                    try {
                        this.ret = new JSONArray("[" + ret + "]").getJSONObject(0).getString("success");
                    }
                    catch (JSONException ex2) {
                        Log.d("CFSOAP JSON ERROR", "Generic Data");
                    }
                }
                catch (Exception ex) {
                    Log.d("CFSOAP ERROR", "Network error.");
                }
                return this.ret;
            }

            @Override
            protected void onPostExecute(final String s) {
                super.onPostExecute(s);
                vRet.clear();
                vRet.add(s);
            }
        };
        try {
            // get() blocks until the task's background work finishes; vRet is filled afterwards on
            // the main thread by onPostExecute.
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception ex) {
            // Interruption or a failed task returns "".
            return "";
        }
    }

    static HashMap<String, String> autoNumberParams(String prefix, String tname, String cname, String corder) {
        HashMap<String, String> hm = new HashMap<String, String>();
        // A null prefix is sent as "".
        hm.put("prefix", prefix == null ? "" : prefix);
        hm.put("tname", tname);
        hm.put("cname", cname);
        hm.put("corder", corder);
        return hm;
    }

    /** prefix + the number after the highest code with that prefix, zero-padded like that code. */
    public static String localAutoNumber(String prefix, String tname, String cname, String corder) {
        // Table and column names are concatenated into the SQL, so anything other than a plain
        // identifier returns "" without querying.
        if (!isName(tname) || !isName(cname) || !isName(corder)) return "";
        if (prefix == null) prefix = "";
        long max = 0;
        int width = 0;
        // The prefix length and the prefix are bound, so only codes whose leading characters equal
        // the prefix are read.
        Cursor cursor = db().rawQuery("SELECT " + cname + " FROM " + tname + " WHERE substr(" + cname + ", 1, ?) = ? ORDER BY " + corder + " DESC",
                new String[]{String.valueOf(prefix.length()), prefix});
        while (cursor.moveToNext()) {
            // The rest after the prefix must be 1 to 18 digits, which always fits in a long; codes
            // with other characters are skipped.
            String digits = cursor.isNull(0) ? "" : cursor.getString(0).substring(prefix.length());
            if (!digits.matches("\\d{1,18}")) continue;
            // >= lets an equal value in another width, such as "007" and "7", replace the width;
            // whichever comes later in the corder order sets the padding.
            if (Long.parseLong(digits) >= max) {
                max = Long.parseLong(digits);
                width = digits.length();
            }
        }
        cursor.close();
        // With prefix "INV" and highest code "INV0099", max is 99 and width 4, so the result is
        // "INV0100"; with no matching code it is "INV1".
        String next = String.valueOf(max + 1);
        while (next.length() < width) next = "0" + next;
        return prefix + next;
    }

    // =============================================================================================
    // Numbers, dates, flags, JSON
    // =============================================================================================

    public static int toInt(String value) {
        try {
            // Parsed as a double and truncated toward zero, so "3.9" gives 3 and "-1.5" gives -1;
            // null or bad text gives 0.
            return (int) Double.parseDouble(value.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public static double toAmount(String value) {
        try {
            // Commas are removed first, so "1,250.50" gives 1250.5; null or bad text gives 0.
            return Double.parseDouble(value.trim().replace(",", ""));
        } catch (Exception ex) {
            return 0;
        }
    }

    /** Amount or quantity text with 2 decimals, "0.00" for empty or bad text. */
    public static String formatAmount(String value) {
        return formatAmount(toAmount(value));
    }

    public static String formatAmount(double value) {
        // Locale.US keeps a dot as the decimal sign whatever the device language; 12.5 gives
        // "12.50".
        return String.format(Locale.US, "%.2f", value);
    }

    /** "#.00" text: 0 gives ".00". */
    public static String formatTwoDecimals(double value) {
        // With the # integer part, values below 1 lose the leading zero: 0.5 gives ".50".
        return new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** Rounded to 2 decimals. */
    public static double roundAmount(double value) {
        // Rounds to the nearest cent: 1.239 gives 1.24.
        return Math.round(value * 100.0) / 100.0;
    }

    /** Whole-number text: "20.00" gives "20". */
    public static String formatWhole(String value) {
        // Math.round rounds halves up: "2.5" gives "3", and bad text gives "0".
        return String.valueOf(Math.round(toAmount(value)));
    }

    /** Is the text a number. */
    public static boolean isNumber(String value) {
        try {
            // Accepts whatever Double.parseDouble accepts, including "1e3" and "NaN"; null gives
            // false.
            Double.parseDouble(value.trim());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** JSON "null" (or null) becomes "". */
    public static String cleanText(String value) {
        return value == null || value.equals("null") ? "" : value;
    }

    /** A stored date ('yyyy-MMM-dd', also yyyy-MM-dd or epoch seconds/ms) as dd-MM-yyyy. */
    public static String formatDate(String value) {
        Date date = parseDate(value);
        // Text matching none of the known forms is returned as it came, with "null" turned into
        // "".
        return date == null ? cleanText(value) : new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
    }

    /** A date picker's date (month from 0) as yyyy-MM-dd, the report parameter form. */
    public static String formatDate(int year, int month, int day) {
        // The picker's month counts from 0, so month 0 is written as "01".
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /** A date picker's date (month from 0) as dd-MM-yyyy, the form field form. */
    public static String formatPickedDate(int year, int month, int day) {
        return String.format(Locale.US, "%02d-%02d-%04d", day, month + 1, year);
    }

    public static String getCurrentDate() {
        // Today in the form-field layout, day first.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }

    /** A form date (dd-MM-yyyy) as the stored text 'yyyy-MMM-dd'. */
    static String toStoredDate(String value) {
        Date date = parseDate(value);
        // Text that parses under none of parseDate's forms is returned unchanged.
        return date == null ? value : new SimpleDateFormat("yyyy-MMM-dd", Locale.US).format(date);
    }

    static Date parseDate(String value) {
        value = cleanText(value).trim();
        if (value.equals("")) return null;
        // Nine or more digits are an epoch value: below 100,000,000,000 it is seconds and
        // multiplied by 1000, otherwise milliseconds.
        if (value.matches("\\d{9,}")) {
            long n = Long.parseLong(value);
            return new Date(n < 100000000000L ? n * 1000 : n);
        }
        // Forms are tried in order with strict parsing; since parsing starts at position 0 and
        // ignores what follows, a stored "yyyy-MMM-dd HH:mm:ss" value still yields its date.
        for (String pattern : new String[]{"yyyy-MMM-dd", "yyyy-MM-dd", "dd-MM-yyyy"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            Date date = format.parse(value, new ParsePosition(0));
            if (date != null) return date;
        }
        return null;
    }

    /** A kitchen token padded with tokenPadding ("0000": "7" gives "0007"). */
    public static String formatToken(String token) {
        if (tokenPadding == null || token.length() >= tokenPadding.length()) return token;
        // The padding's leading part is kept and the token fills its end: "0000" with "42" gives
        // "00" + "42"; a token as long as the padding or longer is unchanged.
        return tokenPadding.substring(0, tokenPadding.length() - token.length()) + token;
    }

    /** "1", "true", "yes", "active" (any case) are true. */
    public static boolean toBool(String value) {
        // Whole-value match after trimming and lower-casing, so "2" or "on" are false.
        return value != null && value.trim().toLowerCase().matches("1|true|yes|active");
    }

    /** A flag as stored: "1" or "0". */
    public static String toFlag(String value) {
        return toBool(value) ? "1" : "0";
    }

    /** A list (of row maps, or of objects) as JSON array text. */
    public static String toJson(List<?> list) {
        // HTML escaping is off, so characters such as < and ' appear literally in the JSON text.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(list);
    }

    /** Child views of group (searched through nested groups) whose tag is tag. */
    public static ArrayList<View> findViewsByTag(ViewGroup group, String tag) {
        ArrayList<View> found = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // tag.equals copes with views that have no tag; matching groups are still searched
            // inside.
            if (tag.equals(child.getTag())) found.add(child);
            if (child instanceof ViewGroup) found.addAll(findViewsByTag((ViewGroup) child, tag));
        }
        return found;
    }

    // =============================================================================================
    // Screens, menus, dialogs
    // =============================================================================================

    /** Per-screen setup: session loaded (also after a restart), role flags and tile sizes. */
    public static void setupActivity(Activity activity) {
        // Any screen may be the first after a process restart, so the session is loaded here if
        // needed.
        if (dbManager == null) initContext(activity);
        isAdmin = userRoles.toLowerCase().contains("admin");
        canEdit = isAdmin;
        readOnly = !canEdit;
        // Large screens get two columns, tiles a sixth of the width and 120 dp high; others one
        // column, a third of the width and 90 dp.
        boolean large = isLargeDevice(activity);
        isTabletMode = large;
        spanCount = large ? 2 : 1;
        itemWidth = rowWidth = activity.getResources().getDisplayMetrics().widthPixels / (large ? 6 : 3);
        itemHeight = dpToPx(activity, large ? 120 : 90);
    }

    /** Shared options menu: admin items only for administrators; the licence item is shown by the dashboard. */
    public static void setupMenu(Menu menu) {
        // Menu items a screen's menu lacks are skipped by showItem.
        boolean admin = userRoles.toLowerCase().contains("admin");
        int[] adminItems = {R.id.action_store, R.id.action_user, R.id.action_counter, R.id.action_export,
                R.id.action_import, R.id.action_backup_restore};
        for (int id : adminItems) showItem(menu, id, admin);
        // These items are always hidden here; a screen may show some of them again after this
        // call.
        int[] hidden = {R.id.action_license, R.id.action_report, R.id.action_sync, R.id.action_sync_image,
                R.id.action_help, R.id.action_error, R.id.action_notification1};
        for (int id : hidden) showItem(menu, id, false);
    }

    private static void showItem(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) item.setVisible(visible);
    }

    /** The shared menu items; any other id is left to the screen. */
    public static void handleMenuItem(Context ctx, int itemId) {
        Class<?> target = null;
        if (itemId == R.id.action_settings) target = SettingsActivity.class;
        else if (itemId == R.id.action_logout) target = LoginActivity.class;
        else if (itemId == R.id.action_license) target = LicenseActivity.class;
        else if (itemId == R.id.action_export) target = ExportActivity.class;
        else if (itemId == R.id.action_import) target = ImportActivity.class;
        else if (itemId == R.id.action_store) target = SearchStore.class;
        else if (itemId == R.id.action_user) target = SearchUser.class;
        else if (itemId == R.id.action_counter) target = SearchCounter.class;
        else if (itemId == R.id.action_backup_restore) target = RestoreActivity.class;
        // Unknown ids start nothing, leaving them to the screen's own handling.
        if (target == null) return;
        Intent intent = new Intent(ctx, target);
        intent.putExtra("parent", "dashboard");
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Logout clears the counter choice, and CLEAR_TOP removes the screens above the login
        // screen when it is already in the stack.
        if (itemId == R.id.action_logout) {
            counterSelected = false;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        ctx.startActivity(intent);
        // The screen that logged out is closed as well.
        if (itemId == R.id.action_logout && ctx instanceof Activity) ((Activity) ctx).finish();
    }

    /** A menu icon: the drawable, the label under it and, when count is set, a count badge. */
    public static Drawable createBadgeIcon(Context ctx, String label, String count, int drawableRes, boolean highlight) {
        Resources res = ctx.getResources();
        // A fixed 56 × 48 dp canvas: a 24 dp icon centred 4 dp from the top, the label along the
        // bottom.
        int width = dpToPx(ctx, 56), height = dpToPx(ctx, 48), iconSize = dpToPx(ctx, 24);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable icon = ContextCompat.getDrawable(ctx, drawableRes);
        if (icon != null) {
            icon.setBounds((width - iconSize) / 2, dpToPx(ctx, 4), (width + iconSize) / 2, dpToPx(ctx, 4) + iconSize);
            icon.draw(canvas);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(ctx, 10));
        // A highlighted label is drawn in amber instead of white.
        paint.setColor(highlight ? Color.rgb(255, 193, 7) : Color.WHITE);
        canvas.drawText(label, width / 2f, height - dpToPx(ctx, 6), paint);
        // A badge is drawn only for a non-empty count other than "0".
        if (count != null && !count.equals("") && !count.equals("0")) {
            float radius = dpToPx(ctx, 8);
            paint.setColor(Color.RED);
            // An 8 dp red circle in the top-right corner, with the count in white over it.
            canvas.drawCircle(width - radius - dpToPx(ctx, 4), radius + dpToPx(ctx, 2), radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dpToPx(ctx, 9));
            canvas.drawText(count, width - radius - dpToPx(ctx, 4), radius + dpToPx(ctx, 5), paint);
        }
        return new BitmapDrawable(res, bitmap);
    }

    /** A labelled menu icon without a count; highlighted when selected. */
    public static Drawable createBadgeIcon(Context ctx, String label, int drawableRes, boolean selected) {
        return createBadgeIcon(ctx, label, "", drawableRes, selected);
    }

    public static Drawable createBadgeIcon(Context ctx, String label, int drawableRes) {
        return createBadgeIcon(ctx, label, "", drawableRes, false);
    }

    /** A tablet-class screen (large or bigger). */
    public static boolean isLargeDevice(Context ctx) {
        // The size-class bits of screenLayout; both LARGE and XLARGE count.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A screen at least 900dp wide (a tablet in landscape). */
    public static boolean isWideScreen(Context ctx) {
        return ctx.getResources().getConfiguration().screenWidthDp >= 900;
    }

    public static int dpToPx(Context ctx, int dp) {
        // Rounded to the nearest pixel: 90 dp at density 2.625 gives 236 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view a throwaway view is used, so the call still has a view to take a
        // window token from.
        if (view == null) view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The first-run tips. */
    public static void showTips(Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle("Tips")
                .setMessage("Tap a tile to open it; swipe left or right for more tiles.\n"
                        + "Use the menu for settings, stores, users, counters, export and import.\n"
                        + "In a list, press and hold a row to select it, then use Delete or Select All.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /** A Yes/No question that waits for the answer. */
    public static boolean confirm(Context ctx, String message) {
        // The handler belongs to the calling thread's looper; its message handler throws to break
        // out of the nested Looper.loop below.
        final Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(final Message message) {
                throw new RuntimeException();
            }
        };
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // The answer is stored before the message is sent, so it is in place when
                        // confirm returns.
                        Helper.dialogConfirmed = true;
                        handler.sendMessage(handler.obtainMessage());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Helper.dialogConfirmed = false;
                        handler.sendMessage(handler.obtainMessage());
                    }
                })
                .show();
        try {
            // Runs the thread's message loop inside this call so the dialog keeps working while
            // the method waits; it ends when the handler's exception arrives and is caught.
            Looper.loop();
        } catch (RuntimeException ex) {
        }
        return dialogConfirmed;
    }

    /** The value of key in a spec such as {text:'New Receipt',color:123,intent:X}; "" if absent. */
    public static String getProperty(String key, String spec) {
        // The outer braces are stripped, then name:value pairs are read left to right.
        String body = spec.trim().replaceAll("^\\{|\\}$", "");
        int i = 0;
        while (i < body.length()) {
            int colon = body.indexOf(':', i);
            if (colon < 0) break;
            String name = body.substring(i, colon).trim();
            int start = colon + 1, end;
            String value;
            // A quoted value runs to the next single quote and may hold commas; an unquoted one
            // ends at the next comma. Key "text" in {text:'New, Receipt',color:123} gives "New,
            // Receipt".
            if (start < body.length() && body.charAt(start) == '\'') {
                end = body.indexOf('\'', start + 1);
                if (end < 0) end = body.length();
                value = body.substring(start + 1, end);
                end = body.indexOf(',', end);
            } else {
                end = body.indexOf(',', start);
                value = body.substring(start, end < 0 ? body.length() : end).trim();
            }
            // The first pair with the key wins; names are trimmed, unquoted values trimmed, quoted
            // values kept as written.
            if (name.equals(key)) return value;
            if (end < 0) break;
            i = end + 1;
        }
        return "";
    }

    /** Copies the product pictures that ship with the app to Downloads/CFPOS/itempicture, once. */
    public static void downloadProductImages(final Context ctx, String message) {
        final ProgressDialog pd = showProgress(ctx, message);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The asset folder is copied with its subfolders into CFPOS/itempicture under
                    // the public Downloads directory.
                    copyAssetFolder(ctx, "sample/itempicture", new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "//CFPOS//itempicture").getPath());
                    // The preference is written only after the whole copy succeeded.
                    savePrefBoolean(ctx, "imagesdownloaded", true);
                } catch (Exception ex) {
                    Log.d("Images", String.valueOf(ex.getMessage()));
                }
                // The dialog is dismissed on the main thread whether or not the copy failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) pd.dismiss();
                    }
                });
            }
        }).start();
    }

    /** The language chosen in the preferences ("language"), if any. */
    public static void loadLanguage(Context ctx) {
        String language = prefs(ctx).getString("language", "");
        // An empty preference leaves the current locale unchanged.
        if (!language.equals("")) applyLocale(ctx, new Locale(language));
    }

    public static void loadDefaultLanguage(Context ctx) {
        applyLocale(ctx, Locale.ENGLISH);
    }

    @SuppressWarnings("deprecation")
    static void applyLocale(Context ctx, Locale locale) {
        // Sets both the JVM default locale and the app's resource configuration, so number
        // formatting and string resources follow the chosen language.
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void loadTheme(Context ctx) {
        ctx.setTheme(R.style.AppTheme);
    }

    // =============================================================================================
    // Nested types
    // =============================================================================================

    /** An id/code/name row of a dropdown or a suggestion list; shown by its name. */
    public static class GenericData {
        /**
         * id is read directly by bindSpinner and getItemId; code and name by the adapters and
         * their filters.
         */
        public String id, genericDataCode, genericDataName;

        public GenericData(String id, String code, String name) {
            this.id = id;
            this.genericDataCode = code;
            this.genericDataName = name;
        }

        public String getGenericDataID() {
            return id;
        }

        public String getGenericDataCode() {
            return genericDataCode;
        }

        public String getGenericDataName() {
            return genericDataName;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text, so spinners list the names.
            return genericDataName;
        }
    }

    /** A GenericData with a fourth column (a quantity, or extra item text). */
    public static class GenericDataEx extends GenericData {
        public String other;

        public GenericDataEx(String id, String code, String name, String other) {
            super(id, code, name);
            this.other = other;
        }
    }

    /** Suggestions for an AutoCompleteTextView, filtered by name, code (and other) containing the typed text. */
    abstract static class SuggestionAdapter<T extends GenericData> extends BaseAdapter implements Filterable {
        /**
         * source is the full list the caller keeps filling; shown is what the dropdown displays,
         * and starts as that very list.
         */
        final List<T> source;
        List<T> shown;
        final LayoutInflater inflater;
        final int layout;

        SuggestionAdapter(Context ctx, List<T> items, int layout) {
            this.source = items;
            // Until the first filter pass, changes the caller makes to its list appear directly.
            this.shown = items;
            this.inflater = LayoutInflater.from(ctx);
            this.layout = layout;
        }

        abstract void bind(View view, T item);

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public T getItem(int position) {
            return shown.get(position);
        }

        /** The row's id as a number (-1 when it is not one). */
        @Override
        public long getItemId(int position) {
            try {
                // The "..." entry's id "-1" parses to -1 as well.
                return Long.parseLong(getItem(position).id.trim());
            } catch (Exception ex) {
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and rebound.
            View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
            bind(view, getItem(position));
            return view;
        }

        static void setText(View view, int id, String text) {
            TextView textView = (TextView) view.findViewById(id);
            // A layout without that view is skipped silently.
            if (textView != null) textView.setText(text);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> matches = new ArrayList<T>();
                    // Matching is a case-insensitive substring test over name, code and the extra
                    // column joined by spaces; an empty text matches every item.
                    String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                    // A copy of source is scanned because filtering runs on a background thread
                    // while the caller may be changing the list.
                    for (T item : new ArrayList<T>(source)) {
                        String other = item instanceof GenericDataEx ? ((GenericDataEx) item).other : "";
                        if ((item.genericDataName + " " + item.genericDataCode + " " + other).toLowerCase().contains(text))
                            matches.add(item);
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // shown becomes a new list, so from then on the caller's changes to source
                    // appear only after the next filter pass.
                    shown = (List<T>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Choosing a suggestion puts its name into the text field.
                    return ((GenericData) resultValue).genericDataName;
                }
            };
        }
    }

    /** Rows R.layout.autotext_item_2: R.id.text1 = name, R.id.text2 = code. originalList is the full list. */
    public static class ObjectAdapter extends SuggestionAdapter<GenericData> {
        /**
         * originalList is the same list object as source.
         */
        public List<GenericData> originalList;

        public ObjectAdapter(Context ctx, ArrayList<GenericData> items) {
            super(ctx, items, R.layout.autotext_item_2);
            this.originalList = items;
        }

        @Override
        void bind(View view, GenericData item) {
            setText(view, R.id.text1, item.genericDataName);
            setText(view, R.id.text2, item.genericDataCode);
        }
    }

    /** Rows R.layout.auto_layout_item: R.id.text1 = name, R.id.text2 = code, R.id.text3 = other. */
    public static class ObjectAdapterEx extends SuggestionAdapter<GenericDataEx> {
        public ObjectAdapterEx(Context ctx, ArrayList<GenericDataEx> items) {
            super(ctx, items, R.layout.auto_layout_item);
        }

        public String getOther(int position) {
            return getItem(position).other;
        }

        public String getItemCode(int position) {
            return getItem(position).genericDataCode;
        }

        @Override
        void bind(View view, GenericDataEx item) {
            setText(view, R.id.text1, item.genericDataName);
            setText(view, R.id.text2, item.genericDataCode);
            setText(view, R.id.text3, item.other);
        }
    }

    /** A checkable row of a CustomListView. */
    public static class CheckItemObject {
        final String id, name;
        boolean checked;

        public CheckItemObject(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean getChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A list of check boxes: rows R.layout.listview_with_checkbox with R.id.checkBox (its text = name). */
    public static class CustomListView extends BaseAdapter {
        final List<CheckItemObject> items;
        final LayoutInflater inflater;

        public CustomListView(Context ctx, List<CheckItemObject> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(ctx);
        }

        /** Shows the items' checked state again. */
        public void updateReceiptsList() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CheckItemObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.listview_with_checkbox, parent, false);
            final CheckItemObject item = getItem(position);
            CheckBox box = (CheckBox) view.findViewById(R.id.checkBox);
            // The listener is removed before setChecked, so rebinding a recycled row does not
            // write the old row's state into the new item.
            box.setOnCheckedChangeListener(null);
            box.setText(item.getName());
            box.setChecked(item.getChecked());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checked state lives in the item, so it survives scrolling and rebinding.
                    item.setChecked(isChecked);
                }
            });
            return view;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Licence and registration.
    //
    // Stored state (default SharedPreferences):
    //   "validator"  the licence key as the licence service returned it (base64 of its plain text
    //                "startDate,addDays,count"), written by K1.
    //   "validity"   last day of validity, text yyyy-MMM-dd (the format LicenseActivity computes
    //                and sends as "validity"), derived by K1 from that key.
    //   "activated"  true once a full licence key was taken (d1).
    //   "demokey"    true once the licence service granted a demo key (m1).
    //   "licenseurl" address of the licence service (host[:port] or a full URL) for the screens
    //                that call it (getLicenseUrl); empty means none: no call is made.
    // Nothing here makes or accepts a key by itself: keys only arrive from the licence service
    // through LicenseActivity.
    // ------------------------------------------------------------------------------------------

    /** Licence key from the licence service (pref "validator"). */
    public static String validator = "";
    /** Days from today to the stored validity date; 0 when none is stored or it has passed. */
    public static int daysLeft = 0;
    /** Set by a refused licence check: LicenseActivity then asks for the licence key. */
    public static boolean d = false;
    /** Stored validity date text (pref "validity"), "" when none. */
    private static String licenseValidity = "";
    /**
     * Layout of the stored validity date: year, three-letter month name, day.
     */
    private static final String LICENSE_DATE_FORMAT = "yyyy-MMM-dd";

    /** String value of a preference, "" when it is not set. */
    public static String readPref(Context ctx, String key) {
        // Reading through getAll accepts any stored type: a boolean becomes "true" or "false", a
        // number its text.
        Object value = prefs(ctx).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** Address of the licence service from the pref "licenseurl"; "" when it is not set. */
    public static String getLicenseUrl(Context ctx) {
        String address = readPref(ctx, "licenseurl").trim();
        if (address.equals(""))
            return "";
        if (address.startsWith("http://") || address.startsWith("https://"))
            return address;
        return "http://" + address + "/DotLicense.asmx";
    }

    /** Reloads validator, the validity date and daysLeft from the preferences. */
    public static void loadLicenseState(Context ctx) {
        validator = readPref(ctx, "validator");
        licenseValidity = readPref(ctx, "validity");
        // daysLeft is reset first, so a missing or unreadable validity leaves it at 0.
        daysLeft = 0;
        Date expiry = getExpiryDate();
        if (expiry != null) {
            // Days from midnight today to the validity date, rounded so an hour's daylight-saving
            // shift does not change the count; a date 10 days ahead gives 10, a passed one is
            // clamped to 0.
            long days = Math.round((expiry.getTime() - licenseToday().getTime()) / 86400000.0);
            daysLeft = (int) Math.max(0, days);
        }
    }

    private static Date licenseToday() {
        // Today's midnight in the device's time zone, so comparisons are by whole days.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date parseLicenseDate(String text) {
        if (text == null || text.trim().equals(""))
            return null;
        try {
            // Tried first with Locale.US month names, then with the device's default locale for
            // dates written under another language.
            return new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US).parse(text.trim());
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(LICENSE_DATE_FORMAT).parse(text.trim());
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    /** Stored validity date of the licence, null when none is stored. */
    public static Date getExpiryDate() {
        return parseLicenseDate(licenseValidity);
    }

    /** Stored validity date as text (yyyy-MMM-dd), "" when none is stored. */
    public static String getValidity(Context ctx) {
        // Reloads from the preferences first, so a key stored since the last load is reflected.
        loadLicenseState(ctx);
        return licenseValidity;
    }

    private static boolean licenseExpired() {
        Date expiry = getExpiryDate();
        // Expired only after the validity day itself: on that day today equals it and is not after
        // it.
        return expiry != null && licenseToday().after(expiry);
    }

    /** True when the licence service granted this device a licence (full or demo) that has not run out. */
    public static boolean isActivated(Context ctx) {
        loadLicenseState(ctx);
        SharedPreferences pref = prefs(ctx);
        // Any of three grants counts: the in-memory flag, the full activation preference or the
        // demo-key preference. With no readable validity stored, a grant never expires.
        boolean granted = licensed || pref.getBoolean("activated", false) || pref.getBoolean("demokey", false);
        return granted && !licenseExpired();
    }

    /** Loads the stored licence state at start; licensed follows the stored activation. */
    public static void activate(Activity act) {
        // Reads the stored state into licensed for the rest of the process.
        licensed = isActivated(act);
    }

    /** Stores the licence key returned by the licence service and the validity date it carries. */
    public static void K1(Context ctx, String base64Key) {
        // The key is stored even when its content cannot be read; the stored validity then stays
        // as it was.
        savePrefString(ctx, "validator", base64Key);
        try {
            // plain key: start date, days to add, count (as LicenseActivity reads it)
            String[] fk = new String(Base64.decode(base64Key, Base64.DEFAULT), "UTF-8").split(",");
            // Only a key with exactly three comma-separated parts and a readable start date sets a
            // validity.
            Date start = fk.length == 3 ? parseLicenseDate(fk[0]) : null;
            if (start != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(start);
                // The validity is the start date plus addDays plus one: a start on day S with 30
                // days gives S + 31.
                c.add(Calendar.DATE, Integer.valueOf(fk[1].trim()) + 1);
                savePrefString(ctx, "validity", new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US).format(c.getTime()));
            }
        } catch (Exception e) {
            Log.d("LicenseKey", "" + e.getMessage());
        }
        // Reloaded so daysLeft reflects the new validity at once.
        loadLicenseState(ctx);
    }

    /** Marks the full licence as taken (after K1 stored its key). */
    public static void d1(Context ctx) {
        // Persisted so the activation survives a restart; licensed also makes it count at once.
        savePrefBoolean(ctx, "activated", true);
        licensed = true;
        loadLicenseState(ctx);
    }

    /** Records the demo key the licence service granted (SetDemoKey answered "true"). */
    public static void m1(Context ctx) {
        // Persisted; isActivated counts it as a grant until the validity date passes.
        savePrefBoolean(ctx, "demokey", true);
        loadLicenseState(ctx);
    }

    /**
     * Licence check of the paid edition (login and dashboard): the device must hold a licence
     * the licence service granted (licensed, or a key taken through LicenseActivity) that has not
     * run out. A refusal sends the user to LicenseActivity, which asks for the key.
     */
    public static void checkLicense(Activity act) {
        // Refuses only when no grant is held or the validity date has passed.
        if (!isActivated(act))
            refuseLicense(act);
    }

    private static void refuseLicense(Activity act) {
        // A finishing activity is left alone, so a refusal during shutdown starts nothing.
        if (act.isFinishing())
            return;
        d = true;
        Intent intent = new Intent(act, LicenseActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so the back button cannot return to
        // the refused screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    /** Logs the install result and reports it to the licence service when one is set. */
    public static void logInstall(Context ctx, String email, String message) {
        Log.i("CFInstall", (email == null ? "" : email) + " " + message);
        final String url = getLicenseUrl(ctx);
        // Without a licence service address only the log line is written.
        if (url.equals(""))
            return;
        final HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("email", email == null ? "" : email);
        hm.put("msg", message == null ? "" : message);
        hm.put("app", String.valueOf(edition));
        // The device is identified to the service by manufacturer and model text.
        hm.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs on its own thread; the reply is ignored and a failure is only logged.
                    soapCall(url, "LogInstall", hm);
                } catch (Exception e) {
                    Log.d("CFLicense", "LogInstall failed: " + e);
                }
            }
        }).start();
    }

    /** Random code of len digits (typed into a numeric field). */
    public static String randomCode(int len) {
        // Each digit is drawn separately from SecureRandom, so leading zeros occur; len 0 gives
        // "".
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    /** True when a network connection is up. */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    // ------------------------------------------------------------------------------------------
    // Reports and receipts. The report queries run through getJsonData (service or local database);
    // text dates stored as yyyy-MMM-dd... are compared as yyyy-MM-dd, the format of the dates the
    // callers pass. The callers pass no bind arguments, so the values are escaped into the SQL.
    // ------------------------------------------------------------------------------------------

    /** yyyy-MM-dd of a stored text date column (yyyy-MMM-dd..., or already yyyy-MM-dd...). */
    private static String reportDateSql(String column) {
        // When characters 6 to 8 are letters, the month is found in the twelve-month string: its
        // 1-based position divided by 3, plus 1, gives the number, so "Mar" at 7 gives 7/3 + 1 =
        // 3, written "03". Other values keep their first 10 characters.
        return "(CASE WHEN substr(" + column + ",6,3) GLOB '[A-Za-z][A-Za-z][A-Za-z]' THEN substr(" + column + ",1,4) || '-' || "
                + "substr('00' || cast(instr('JanFebMarAprMayJunJulAugSepOctNovDec', substr(" + column + ",6,3))/3+1 as TEXT),-2,2) || '-' || "
                + "substr(" + column + ",10,2) ELSE substr(" + column + ",1,10) END)";
    }

    /** The day of a stored text date column between from and to (yyyy-MM-dd, inclusive). */
    private static String reportDateBetween(String column, String from, String to) {
        // The bounds are escaped SQL literals; BETWEEN on yyyy-MM-dd text follows date order, both
        // ends included.
        return reportDateSql(column) + " BETWEEN " + DatabaseUtils.sqlEscapeString(from == null ? "" : from.trim())
                + " AND " + DatabaseUtils.sqlEscapeString(to == null ? "" : to.trim());
    }

    private static String reportSalesFrom() {
        // LEFT JOINs keep sales whose counter, store or cashier is missing; the store is reached
        // through the sale's counter.
        return " FROM TblSale S LEFT JOIN TblCounter Cn ON Cn.CounterID = S.CounterID"
                + " LEFT JOIN TblStore St ON St.StoreID = Cn.StoreID"
                + " LEFT JOIN Security_Users U ON U.UserID = S.CashierID";
    }

    /**
     * A blank code adds no condition, so every store is included.
     */
    private static String reportStoreFilter(String column, String storeCode) {
        if (storeCode == null || storeCode.trim().equals(""))
            return "";
        return " AND " + column + " = " + DatabaseUtils.sqlEscapeString(storeCode.trim());
    }

    /** End of day: sales of one day (yyyy-MM-dd) per counter and cashier, with a total row; storeCode "" = all stores. */
    public static String getEndOfDayQuery(String date, String storeCode) {
        String where = " WHERE " + reportDateSql("S.InvoiceDate") + " = " + DatabaseUtils.sqlEscapeString(date == null ? "" : date.trim())
                + reportStoreFilter("St.StoreCode", storeCode);
        // The same sums serve the grouped rows and the total row; printf writes each as text with
        // two decimals.
        String sums = "count(S.SaleID) AS Invoices,"
                + " printf('%.2f', sum(ifnull(S.SubTotal,0))) AS [Sub Total],"
                + " printf('%.2f', sum(ifnull(S.DiscountTk,0))) AS Discount,"
                + " printf('%.2f', sum(ifnull(S.TaxTk,0))) AS [Vat/Tax],"
                + " printf('%.2f', sum(ifnull(S.TotalTk,0))) AS Total,"
                + " printf('%.2f', sum(ifnull(S.CashAmount,0))) AS Cash,"
                + " printf('%.2f', sum(ifnull(S.CardAmount,0))) AS Card";
        // RowOrder puts the grouped rows first and the total row last; the outer SELECT leaves
        // RowOrder out of the columns.
        return "SELECT Counter, Cashier, Invoices, [Sub Total], Discount, [Vat/Tax], Total, Cash, Card FROM ("
                + " SELECT 0 AS RowOrder, ifnull(Cn.CounterName,'') AS Counter, ifnull(U.UserName,'') AS Cashier, " + sums
                + reportSalesFrom() + where + " GROUP BY S.CounterID, S.CashierID"
                + " UNION ALL"
                + " SELECT 1 AS RowOrder, 'Total' AS Counter, '' AS Cashier, " + sums
                + reportSalesFrom() + where
                + ") AS T ORDER BY RowOrder, Counter, Cashier";
    }

    /** Item stock: every item with category, size, quantity on hand and its value at sale price. */
    public static String getItemStockQuery() {
        // Items without a category or size still appear, with those columns empty; the value is
        // on-hand times sale price.
        return "SELECT I.ItemCode AS Code, I.ItemName AS Item, ifnull(C.CategoryName,'') AS Category, ifnull(M.MeasureDesc,'') AS Size,"
                + " printf('%.2f', ifnull(I.QuentityOnHand,0)) AS [On Hand],"
                + " printf('%.2f', ifnull(I.ReOrderPoint,0)) AS [Reorder Point],"
                + " printf('%.2f', ifnull(I.SalePrice,0)) AS Price,"
                + " printf('%.2f', ifnull(I.QuentityOnHand,0) * ifnull(I.SalePrice,0)) AS Value"
                + " FROM TblItem I LEFT JOIN TblCategory C ON C.CategoryID = I.CategoryID"
                + " LEFT JOIN TblMeasure M ON M.MeasureID = I.MeasureID"
                + " ORDER BY C.CategoryName, I.ItemName";
    }

    /** Sales journal: every sale between two days (yyyy-MM-dd, inclusive), with a total row. */
    public static String getSalesJournalQuery(String from, String to, String storeCode) {
        // The date and store conditions are shared by the sale rows and the total row.
        String where = " WHERE " + reportDateBetween("S.InvoiceDate", from, to) + reportStoreFilter("St.StoreCode", storeCode);
        String sums = " printf('%.2f', sum(ifnull(S.SubTotal,0))) AS [Sub Total],"
                + " printf('%.2f', sum(ifnull(S.DiscountTk,0))) AS Discount,"
                + " printf('%.2f', sum(ifnull(S.TaxTk,0))) AS [Vat/Tax],"
                + " printf('%.2f', sum(ifnull(S.TotalTk,0))) AS Total";
        // SortID keeps sales in SaleID order with the total row after them. PaymentType '1' shows
        // as Both when some cash was taken and as Card otherwise; any other type shows as Cash.
        return "SELECT Invoice, [Date], Counter, Cashier, Customer, Payment, [Sub Total], Discount, [Vat/Tax], Total FROM ("
                + " SELECT 0 AS RowOrder, S.SaleID AS SortID, S.InvoiceNo AS Invoice, " + reportDateSql("S.InvoiceDate") + " AS [Date],"
                + " ifnull(Cn.CounterName,'') AS Counter, ifnull(U.UserName,'') AS Cashier,"
                + " trim(ifnull(Cs.FirstName,'') || ' ' || ifnull(Cs.LastName,'')) AS Customer,"
                + " CASE WHEN S.PaymentType = '1' THEN CASE WHEN ifnull(S.CashAmount,0) > 0 THEN 'Both' ELSE 'Card' END ELSE 'Cash' END AS Payment,"
                + " printf('%.2f', ifnull(S.SubTotal,0)) AS [Sub Total], printf('%.2f', ifnull(S.DiscountTk,0)) AS Discount,"
                + " printf('%.2f', ifnull(S.TaxTk,0)) AS [Vat/Tax], printf('%.2f', ifnull(S.TotalTk,0)) AS Total"
                + reportSalesFrom() + " LEFT JOIN TblContact Cs ON Cs.ContactID = S.ContactID" + where
                + " UNION ALL"
                + " SELECT 1 AS RowOrder, 0 AS SortID, 'Total' AS Invoice, '' AS [Date], '' AS Counter, '' AS Cashier, '' AS Customer, '' AS Payment," + sums
                + reportSalesFrom() + where
                + ") AS T ORDER BY RowOrder, SortID";
    }

    /** Damage / lost stock between two days (yyyy-MM-dd, inclusive) of a store ("" = all). */
    public static String getDamageLostQuery(String from, String to, String storeCode) {
        // DamageOrLost codes 0, 1 and 2 name the type; any other value shows as Repairable.
        return "SELECT D.DamageCode AS Code, " + reportDateSql("D.DamageDate") + " AS [Date],"
                + " CASE D.DamageOrLost WHEN 0 THEN 'Damage' WHEN 1 THEN 'Lost' WHEN 2 THEN 'Withdraw' ELSE 'Repairable' END AS Type,"
                + " ifnull(I.ItemCode,'') AS [Item Code], ifnull(I.ItemName,'') AS Item,"
                + " printf('%.2f', ifnull(D.ItemQuantity,0)) AS Qty, ifnull(R.Reason,'') AS Reason, ifnull(D.Description,'') AS Description"
                + " FROM TblDamageAndLostStock D LEFT JOIN TblItem I ON I.ItemID = D.ItemID"
                + " LEFT JOIN TblReason R ON R.ReasonID = D.ReasonID LEFT JOIN TblStore St ON St.StoreID = D.StoreID"
                + " WHERE " + reportDateBetween("D.DamageDate", from, to)
                + reportStoreFilter("St.StoreCode", storeCode)
                + " ORDER BY [Date], D.DamageCode";
    }

    /** Transfer slips between two days (yyyy-MM-dd, inclusive) from or to a store ("" = all). */
    public static String getTransferSlipQuery(String from, String to, String storeCode) {
        String store = "";
        // A store filter matches slips either leaving or entering that store.
        if (storeCode != null && !storeCode.trim().equals("")) {
            String code = DatabaseUtils.sqlEscapeString(storeCode.trim());
            store = " AND (FS.StoreCode = " + code + " OR TS.StoreCode = " + code + ")";
        }
        return "SELECT T.TransferCode AS Code, " + reportDateSql("T.TransferDate") + " AS [Date],"
                + " ifnull(FS.StoreCode,'') AS [From Store], ifnull(TS.StoreCode,'') AS [To Store],"
                + " ifnull(I.ItemCode,'') AS [Item Code], ifnull(I.ItemName,'') AS Item,"
                + " printf('%.2f', ifnull(T.ItemQty,0)) AS Qty, ifnull(T.Remarks,'') AS Remarks"
                + " FROM TblTransferSlip T LEFT JOIN TblItem I ON I.ItemID = T.ItemID"
                + " LEFT JOIN TblStore FS ON FS.StoreID = T.FromStoreID"
                + " LEFT JOIN TblStore TS ON TS.StoreID = T.ToStoreID"
                + " WHERE " + reportDateBetween("T.TransferDate", from, to)
                + store
                + " ORDER BY [Date], T.TransferCode";
    }

    private static String htmlText(String s) {
        // Escapes text for HTML; null gives "".
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    /** "400" -> "400px"; other CSS sizes ("100%", "3px") stay; empty gives the default. */
    private static String cssSize(String size, String dflt) {
        if (size == null || size.trim().equals(""))
            return dflt;
        return size.trim().matches("\\d+") ? size.trim() + "px" : size.trim();
    }

    /** Rows of a query reply (getJsonData's JSON array text). */
    private static JSONArray reportRows(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.d("Report", "unreadable rows: " + e.getMessage());
            return new JSONArray();
        }
    }

    private static boolean reportColumn(String key) {
        // The stamped service fields and the paging count are not shown as report columns.
        return !key.equals("method") && !key.equals("success") && !key.equals("msg") && !key.equals("pagingCountPage");
    }

    /** The rows as an HTML table (column headers from the first row). */
    private static String reportTable(String json, String width, String padding, String align) {
        JSONArray rows = reportRows(json);
        // One style string is reused on every header and data cell; an empty align means left.
        String cell = " style='padding:" + cssSize(padding, "3px") + ";text-align:" + (align == null || align.equals("") ? "left" : align) + "'";
        StringBuilder sb = new StringBuilder("<table class='report' style='width:" + cssSize(width, "100%") + "'>");
        ArrayList<String> cols = new ArrayList<String>();
        // Columns come from the first row's keys only; a later row missing one of them prints an
        // empty cell.
        JSONObject first = rows.optJSONObject(0);
        if (first != null) {
            Iterator<String> keys = first.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (reportColumn(key))
                    cols.add(key);
            }
        }
        // No rows, or no displayable columns, give a one-cell "No data found." table.
        if (cols.size() == 0)
            return sb.append("<tr><td" + cell + ">No data found.</td></tr></table>").toString();
        sb.append("<tr>");
        for (String col : cols)
            sb.append("<th" + cell + ">").append(htmlText(col)).append("</th>");
        sb.append("</tr>");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
                continue;
            sb.append("<tr>");
            for (String col : cols)
                sb.append("<td" + cell + ">").append(htmlText(row.isNull(col) ? "" : row.optString(col))).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    /** "{date=2024-01-31, store_code=S001}" -> "Date: 2024-01-31, Store Code: S001" (empty values left out). */
    private static String reportParams(String params) {
        if (params == null)
            return "";
        String text = params.trim();
        if (text.startsWith("{") && text.endsWith("}"))
            text = text.substring(1, text.length() - 1);
        StringBuilder sb = new StringBuilder();
        // Each name=value part gets its underscores turned into spaces and each word capitalised;
        // parts without "=" or with an empty value are dropped.
        for (String part : text.split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0 || part.substring(eq + 1).trim().equals(""))
                continue;
            String name = part.substring(0, eq).trim().replace('_', ' ');
            StringBuilder label = new StringBuilder();
            for (String w : name.split(" "))
                if (w.length() > 0)
                    label.append(label.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            sb.append(sb.length() > 0 ? ", " : "").append(label).append(": ").append(part.substring(eq + 1).trim());
        }
        return sb.toString();
    }

    private static final String REPORT_STYLE = "<style>body{font-family:sans-serif;font-size:14px;margin:8px;color:#222}"
            + "h3{margin:4px 0 8px 0}.params{color:#555;margin:0 0 8px 0}"
            + "table.report{border-collapse:collapse}table.report th{background:#eee;border:1px solid #ccc}"
            + "table.report td{border:1px solid #ddd}</style>";

    /** Writes an HTML page to <filesDir>/<folder>/<name>.html and returns the file. */
    private static File writeHtmlFile(Context ctx, String folder, String name, String html) {
        File dir = new File(ctx.getFilesDir(), folder);
        dir.mkdirs();
        // The title becomes a stem of lower-case letters and digits joined by underscores, so "End
        // Of Day" gives "end_of_day"; if nothing remains, the folder name is used.
        String stem = (name == null ? "" : name).toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        File file = new File(dir, (stem.equals("") ? folder : stem) + ".html");
        try {
            FileUtils.writeStringToFile(file, html, "UTF-8");
        } catch (IOException e) {
            // A write failure is only logged; the File is still returned.
            Log.d("Report", "write failed: " + e.getMessage());
        }
        return file;
    }

    private static void openHtmlPage(Context ctx, String title, File file, String html, String reportName) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("filepath", file.getAbsolutePath());
        intent.putExtra("htmldata", html);
        intent.putExtra("url", "");
        intent.putExtra("reportName", reportName);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Builds a report page (title when showTitle, the filter values, bodyHtml with the rows of
     * jsonRows as a table inside its grid div) and opens it in WebViewActivity.
     */
    public static void showReport(Context ctx, String title, String bodyHtml, String jsonRows, String params,
                                  String width, String padding, String align, boolean showTitle) {
        String table = reportTable(jsonRows, width, padding, align);
        String body = bodyHtml == null ? "" : bodyHtml;
        // A body holding an empty grid div gets the table inside it; any other body gets the table
        // appended.
        if (body.contains("<div id='grid'></div>"))
            body = body.replace("<div id='grid'></div>", "<div id='grid'>" + table + "</div>");
        else
            body = body + table;
        String filters = reportParams(params);
        // The title and filter text are HTML-escaped, while bodyHtml is inserted as HTML
        // unchanged.
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + htmlText(title) + "</title>" + REPORT_STYLE + "</head><body>"
                + (showTitle ? "<h3>" + htmlText(title) + "</h3>" : "")
                + (filters.equals("") ? "" : "<p class='params'>" + htmlText(filters) + "</p>")
                + body + "</body></html>";
        File file = writeHtmlFile(ctx, "report", title, html);
        // The report name passed on is the title without spaces.
        openHtmlPage(ctx, title, file, html, title == null ? "" : title.replace(" ", ""));
    }

    /** Rows of a query (the service's cf_ex_sql online): column names, then one String[] per row (null for NULL). */
    private static ArrayList<String[]> invoiceRows(String sql) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        if (sql == null || sql.trim().equals(""))
            return rows;
        // Online the column names come from the first returned row's keys, so an empty result has
        // no header row; locally the header row is always present.
        if (!useLocalDb) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("sql", sql);
            JSONArray found = fetchRows("cf_ex_sql", hm);
            for (int r = 0; r < found.length(); r++) {
                JSONObject row = found.optJSONObject(r);
                ArrayList<String> names = new ArrayList<String>(), values = new ArrayList<String>();
                for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String name = it.next();
                    names.add(name);
                    values.add(row.optString(name));
                }
                if (r == 0)
                    rows.add(names.toArray(new String[0]));
                rows.add(values.toArray(new String[0]));
            }
            return rows;
        }
        // Locally the SQL runs without bind arguments, so values must already be in the text.
        Cursor c = db().rawQuery(sql, null);
        try {
            rows.add(c.getColumnNames());
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "" : c.getString(i);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** Label/value lines of the first row; a column without a name shows its value centred. */
    private static String invoicePairs(ArrayList<String[]> rows, String valueAlign) {
        // Only the first data row is shown; a header alone, or nothing, gives "".
        if (rows.size() < 2)
            return "";
        String[] cols = rows.get(0);
        String[] row = rows.get(1);
        StringBuilder sb = new StringBuilder("<table style='width:100%;border-collapse:collapse'>");
        for (int i = 0; i < cols.length; i++) {
            String value = htmlText(row[i]);
            // A column with an empty name, or the name '' that SQLite gives an unnamed ''
            // expression, spans both cells and is centred.
            if (cols[i] == null || cols[i].equals("") || cols[i].equals("''"))
                sb.append("<tr><td colspan='2' style='text-align:center'>").append(value).append("</td></tr>");
            else
                sb.append("<tr><td>").append(htmlText(cols[i])).append("</td><td style='text-align:").append(valueAlign).append("'>")
                        .append(value).append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /** Rows as a grid: header line, then one line per row; columns after the first right-aligned. */
    private static String invoiceGrid(ArrayList<String[]> rows) {
        // An empty list gives ""; a header alone gives a table with just the header line.
        if (rows.size() == 0)
            return "";
        String[] cols = rows.get(0);
        StringBuilder sb = new StringBuilder("<table class='items' style='width:100%;border-collapse:collapse'><tr>");
        // The first column is left-aligned and the rest right-aligned, with headers underlined by
        // a dashed rule.
        for (int i = 0; i < cols.length; i++)
            sb.append("<th style='text-align:").append(i == 0 ? "left" : "right").append(";border-bottom:1px dashed #000'>")
                    .append(htmlText(cols[i])).append("</th>");
        sb.append("</tr>");
        for (int r = 1; r < rows.size(); r++) {
            String[] row = rows.get(r);
            sb.append("<tr>");
            for (int i = 0; i < row.length; i++)
                sb.append("<td style='text-align:").append(i == 0 ? "left" : "right").append("'>").append(htmlText(row[i])).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    /**
     * Runs the receipt's four local queries (header, detail lines, totals, closing lines) and
     * builds its HTML table, width px wide: header and closing lines as label/value pairs, totals
     * right-aligned, detail lines as a grid (kind "invoice", the only kind the caller asks for).
     * headNote/footNote are optional HTML lines above and below.
     */
    public static String loadInvoiceData(String headerSql, String detailSql, String footerSql, String footer1Sql,
                                         String headNote, String footNote, String kind, String width) {
        StringBuilder sb = new StringBuilder("<table class='receipt' style='width:" + cssSize(width, "100%") + ";border-collapse:collapse;margin:auto'>");
        if (headNote != null && !headNote.equals(""))
            sb.append("<tr><td style='text-align:center'>").append(headNote).append("</td></tr>");
        // The four queries run in this order: part 1 becomes the item grid, part 2 (totals)
        // right-aligns its values, parts 0 and 3 align left.
        String[] sqls = {headerSql, detailSql, footerSql, footer1Sql};
        for (int part = 0; part < sqls.length; part++) {
            ArrayList<String[]> rows = invoiceRows(sqls[part]);
            String html = part == 1 ? invoiceGrid(rows) : invoicePairs(rows, part == 2 ? "right" : "left");
            // Empty parts add no row, so a receipt without a closing query ends after the totals.
            if (!html.equals(""))
                sb.append("<tr><td style='border-bottom:1px dashed #000;padding:4px 0'>").append(html).append("</td></tr>");
        }
        if (footNote != null && !footNote.equals(""))
            sb.append("<tr><td style='text-align:center'>").append(footNote).append("</td></tr>");
        return sb.append("</table>").toString();
    }

    /** Receipt page: title (when showTitle), the store lines (HTML) and the receipt table. */
    public static String buildReceiptHtml(Context ctx, String title, String storeName, String tableHtml,
                                          String width, String padding, String align, boolean showTitle) {
        String textAlign = align == null || align.equals("") ? "center" : align;
        // The store lines are inserted as HTML without escaping, unlike the title.
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + htmlText(title) + "</title>"
                + "<style>body{font-family:monospace;font-size:13px;color:#000;margin:8px}"
                + "table.receipt td,table.receipt th{padding:" + cssSize(padding, "2px") + "}</style></head><body>"
                + "<div style='width:" + cssSize(width, "100%") + ";margin:auto;text-align:" + textAlign + "'>"
                + (showTitle ? "<h3>" + htmlText(title) + "</h3>" : "")
                + (storeName == null || storeName.equals("") ? "" : "<div style='font-weight:bold;margin-bottom:6px'>" + storeName + "</div>")
                + (tableHtml == null ? "" : tableHtml)
                + "</div></body></html>";
    }

    /**
     * Shows a receipt page in WebViewActivity (title from the page's <title>); its print menu
     * prints through Android's print service. The page is kept in <filesDir>/receipt/<kind>.html.
     * The only caller asks to show (show true). With "allowprint" on and a printer chosen, the
     * receipt's text is also drawn to a bitmap and printed on the Bluetooth printer.
     */
    public static void printReceipt(Context ctx, String html, String kind, boolean show) {
        String title = kind;
        // The page's own title, with HTML entities decoded, names the viewer; an empty or missing
        // title falls back to kind.
        Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
        if (m.find() && !m.group(1).trim().equals(""))
            title = Html.fromHtml(m.group(1)).toString().trim();
        // The page is written and shown first; Bluetooth printing, if enabled, follows.
        openHtmlPage(ctx, title, writeHtmlFile(ctx, "receipt", kind, html), html, kind);
        // Bluetooth printing needs both the allowprint switch and a chosen printer name.
        if (prefs(ctx).getBoolean("allowprint", false) && !readPref(ctx, "bluetoothprinter").equals("")) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(20);
            // The head is removed, a space is put before each closing cell tag and a line break
            // before each row end, so Html.fromHtml lays each table row out as one spaced line,
            // 500 px wide.
            StaticLayout text = new StaticLayout(Html.fromHtml(html.replaceAll("(?s)<head>.*</head>", "")
                    .replaceAll("</t[dh]>", " $0").replace("</tr>", "<br></tr>")), paint, 500, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // The bitmap is exactly as tall as the laid-out text, on a white background.
            Bitmap bitmap = Bitmap.createBitmap(500, text.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            text.draw(canvas);
            PDFTools.printBitmap(bitmap);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files, export and import.
    //
    // Export CSV (exportQueryToCsv, read back by importData): UTF-8, lines ending CRLF, first line
    // the column names, every value in double quotes with quotes doubled; NULL is an empty field
    // without quotes; BLOB values are base64. Written to getDir("importexport")/<timeStamp>/<name>.csv.
    // ------------------------------------------------------------------------------------------

    /** Strips the trailing comma(s) of a comma list. */
    public static String ckECSep(String list) {
        // Only trailing commas are removed: "1,2,," gives "1,2"; null gives "".
        if (list == null)
            return "";
        String s = list;
        while (s.endsWith(","))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Deletes everything inside folder (the folder itself stays). */
    public static void clearFolder(File folder) {
        // A null folder, or one that cannot be listed, is left alone.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteDirectory(f);
            else
                f.delete();
        }
    }

    /** Deletes folder with everything in it. */
    public static void deleteDirectory(File folder) {
        if (folder == null || !folder.exists())
            return;
        // Contents go first, because File.delete only removes an empty directory.
        clearFolder(folder);
        folder.delete();
    }

    /** Creates folder (and its parents) when missing. */
    public static void prepareDirectory(File folder) {
        if (folder != null && !folder.exists())
            folder.mkdirs();
    }

    /** Copies the asset folder assetDir (with subfolders) into destDir. */
    public static void copyAssetFolder(Context ctx, String assetDir, String destDir) throws IOException {
        AssetManager assets = ctx.getAssets();
        // AssetManager.list gives an empty array for a file, which is how files and folders are
        // told apart below.
        String[] names = assets.list(assetDir);
        new File(destDir).mkdirs();
        if (names == null)
            return;
        for (String name : names) {
            String child = assetDir + "/" + name;
            String[] sub = assets.list(child);
            if (sub != null && sub.length > 0)
                copyAssetFolder(ctx, child, new File(destDir, name).getPath());
            else
                copyStreamToFile(assets.open(child), new File(destDir, name));
        }
    }

    /** Writes the stream to file (parent folders made) and closes the stream. */
    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        try {
            FileUtils.copyInputStreamToFile(in, file);
        } finally {
            // The stream is closed even when the copy fails.
            in.close();
        }
    }

    /** Copies the file srcPath into the folder destDir (made when missing), keeping its name. */
    public static void copyFile(String srcPath, String destDir) throws IOException {
        FileUtils.copyFileToDirectory(new File(srcPath), new File(destDir));
    }

    /** True when files can be written to the shared external storage (Downloads). */
    public static boolean hasStoragePermission(Context ctx) {
        // Without mounted external storage nothing can be written.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        // Android 11 and later let an app create files in the shared Download folder without it
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 30)
            return true;
        // Android 6 to 10 need the runtime WRITE_EXTERNAL_STORAGE grant; below 6 it is granted at
        // install.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Display name of a picked file. */
    public static String getFileNameFromUri(Context ctx, Uri uri) {
        String name = null;
        // A content URI's display name is asked from its provider; other URIs, or a query that
        // finds nothing, fall back to the last path segment.
        if ("content".equals(uri.getScheme())) {
            Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst())
                        name = c.getString(0);
                } finally {
                    c.close();
                }
            }
        }
        if (name == null) {
            String path = uri.getPath();
            name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        }
        return name;
    }

    /** Extracts the zip at zipPath into the folder that holds it. */
    public static void unzip(String zipPath) {
        File zip = new File(zipPath);
        try {
            // Entries are extracted beside the zip file; a failure is only logged.
            new ZipFile(zip).extractAll(zip.getAbsoluteFile().getParent());
        } catch (IOException e) {
            Log.d("Unzip", "" + e.getMessage());
        }
    }

    /** The bitmap scaled to width px, keeping its proportions. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width)
            return bitmap;
        // Height keeps the ratio and is at least 1: 800 × 600 scaled to width 400 gives 300.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static String csvField(String value) {
        // Each non-null value is quoted with inner quotes doubled, so a"b becomes "a""b"; null is
        // an empty unquoted field, which parseCsv reads back as null.
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Runs sql on the local database and writes the rows to
     * getDir("importexport")/<timeStamp>/<name>.csv. Returns, for every column (also with no
     * rows), its distinct non-empty values as a comma list of quoted SQL literals for an IN (...)
     * list, "" when there are none.
     */
    public static HashMap<String, String> exportQueryToCsv(Context ctx, String sql, String name, String timeStamp) throws IOException {
        // get also matches keys ignoring case, so asking for "itemid" finds the column "ItemID";
        // an exact key is tried first.
        HashMap<String, String> result = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key) || !(key instanceof String))
                    return super.get(key);
                for (Map.Entry<String, String> e : entrySet())
                    if (e.getKey().equalsIgnoreCase((String) key))
                        return e.getValue();
                return null;
            }
        };
        // Files of one export share a timeStamp folder inside the app's private importexport
        // directory.
        File dir = new File(new ContextWrapper(ctx).getDir("importexport", Context.MODE_PRIVATE), timeStamp);
        dir.mkdirs();
        Cursor c = db().rawQuery(sql, null);
        Writer w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, name + ".csv")), "UTF-8"));
            String[] cols = c.getColumnNames();
            // One insertion-ordered set per column collects its distinct non-empty values in
            // first-seen order.
            ArrayList<LinkedHashSet<String>> values = new ArrayList<LinkedHashSet<String>>();
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < cols.length; i++) {
                line.append(i > 0 ? "," : "").append(csvField(cols[i]));
                values.add(new LinkedHashSet<String>());
            }
            w.write(line.append("\r\n").toString());
            while (c.moveToNext()) {
                line.setLength(0);
                for (int i = 0; i < cols.length; i++) {
                    String value;
                    // NULL stays null so it is written unquoted; BLOBs are base64 without line
                    // breaks so each stays on one CSV line.
                    if (c.getType(i) == Cursor.FIELD_TYPE_NULL)
                        value = null;
                    else if (c.getType(i) == Cursor.FIELD_TYPE_BLOB)
                        value = Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP);
                    else
                        value = c.getString(i);
                    line.append(i > 0 ? "," : "").append(csvField(value));
                    if (value != null && !value.equals(""))
                        values.get(i).add(value);
                }
                w.write(line.append("\r\n").toString());
            }
            for (int i = 0; i < cols.length; i++) {
                StringBuilder list = new StringBuilder();
                for (String v : values.get(i))
                    list.append(list.length() > 0 ? "," : "").append(DatabaseUtils.sqlEscapeString(v));
                result.put(cols[i], list.toString());
            }
        } finally {
            // The cursor and the writer are closed even when writing fails.
            c.close();
            if (w != null)
                w.close();
        }
        return result;
    }

    /**
     * Parses CSV text (quoted fields, doubled quotes, line breaks inside quotes); an unquoted
     * empty field is null. Closes the stream.
     */
    private static ArrayList<String[]> parseCsv(InputStream in) throws IOException {
        String text;
        try {
            text = IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
        // A byte order mark at the start is dropped so it does not stick to the first column name.
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);
        ArrayList<String[]> rows = new ArrayList<String[]>();
        ArrayList<String> row = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        // quoted means the current field had quotes, so an empty quoted field stays "" rather than
        // null; any means the current line has content, so blank lines are skipped.
        boolean quoted = false, inQuotes = false, any = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    // A doubled quote inside quotes is one literal quote; a single quote closes
                    // the quoted part.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(ch);
                }
            } else if (ch == '"') {
                inQuotes = true;
                quoted = true;
                any = true;
            } else if (ch == ',') {
                // An unquoted empty field becomes null: the line a,,b gives "a", null, "b".
                row.add(quoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                quoted = false;
                any = true;
            } else if (ch == '\r' || ch == '\n') {
                // CRLF counts as one line end; a lone CR or LF also ends a line.
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                    i++;
                if (any || field.length() > 0) {
                    row.add(quoted || field.length() > 0 ? field.toString() : null);
                    rows.add(row.toArray(new String[0]));
                }
                row = new ArrayList<String>();
                field.setLength(0);
                quoted = false;
                any = false;
            } else {
                field.append(ch);
                any = true;
            }
        }
        // The last line needs no line end.
        if (any || field.length() > 0) {
            row.add(quoted || field.length() > 0 ? field.toString() : null);
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    /** Values of one column of a CSV (header row first), non-empty and distinct. */
    private static ArrayList<String> csvColumnValues(ArrayList<String[]> rows, String column) {
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        if (rows.size() > 0) {
            String[] header = rows.get(0);
            for (int i = 0; i < header.length; i++) {
                // The header is matched ignoring case and surrounding spaces; rows shorter than
                // the header are skipped for that column.
                if (header[i] == null || !header[i].trim().equalsIgnoreCase(column))
                    continue;
                for (int r = 1; r < rows.size(); r++)
                    if (i < rows.get(r).length && rows.get(r)[i] != null && !rows.get(r)[i].equals(""))
                        values.add(rows.get(r)[i]);
            }
        }
        return new ArrayList<String>(values);
    }

    /** Deletes the rows of table whose column holds one of values. */
    private static void deleteByKey(SQLiteDatabase db, String table, String column, List<String> values) {
        // Keys are deleted in chunks of 500 to stay under SQLite's limit on bound parameters per
        // statement.
        for (int start = 0; start < values.size(); start += 500) {
            List<String> part = values.subList(start, Math.min(values.size(), start + 500));
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < part.size(); i++)
                marks.append(i > 0 ? "," : "").append("?");
            // Square brackets quote the table and column names for SQLite.
            db.execSQL("DELETE FROM [" + table + "] WHERE [" + column + "] IN (" + marks + ")", part.toArray(new Object[0]));
        }
    }

    /** INSERT OR REPLACE of every CSV row into table (only the columns the table has); the row count. */
    private static int insertCsvRows(SQLiteDatabase db, String table, ArrayList<String[]> rows) {
        if (rows.size() < 2)
            return 0;
        Set<String> tableCols = columns(db, table);
        String[] header = rows.get(0);
        ArrayList<Integer> idx = new ArrayList<Integer>();
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        for (int i = 0; i < header.length; i++) {
            // CSV columns the table lacks are skipped, so a file with extra columns still imports.
            if (header[i] == null || !tableCols.contains(header[i].trim().toLowerCase()))
                continue;
            idx.add(i);
            names.append(names.length() > 0 ? "," : "").append("[").append(header[i].trim()).append("]");
            marks.append(marks.length() > 0 ? "," : "").append("?");
        }
        if (idx.size() == 0)
            return 0;
        // INSERT OR REPLACE replaces a row that collides on a primary key or unique column instead
        // of failing.
        SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO [" + table + "] (" + names + ") VALUES (" + marks + ")");
        int count = 0;
        try {
            for (int r = 1; r < rows.size(); r++) {
                String[] row = rows.get(r);
                st.clearBindings();
                for (int k = 0; k < idx.size(); k++) {
                    int i = idx.get(k);
                    // Short rows and null fields bind NULL.
                    if (i >= row.length || row[i] == null)
                        st.bindNull(k + 1);
                    else
                        st.bindString(k + 1, row[i]);
                }
                st.executeInsert();
                count++;
            }
        } finally {
            st.close();
        }
        return count;
    }

    /**
     * Files of each import kind, in the order they are written: {csv name, table, key column,
     * csv whose key values replace the table's rows}. Rows of child tables without a key of their
     * own are first deleted for the keys being imported, so importing again gives no duplicates.
     */
    private static String[][] importFiles(String kind) {
        // Tables are listed parents before children; entries with a null key column are not
        // cleared first and rely on INSERT OR REPLACE.
        if (kind.equals("inventory"))
            return new String[][]{
                    {"CategoryType", "TblCategoryType", null, null},
                    {"Category", "TblCategory", null, null},
                    {"Color", "TblColor", null, null},
                    {"Size", "TblMeasure", null, null},
                    {"Vendor", "TblContact", null, null},
                    {"Item", "TblItem", null, null},
                    {"CompositeItem", "TblCompositeItem", "ItemID", "Item"},
                    {"CustomField", "TblCustomField", null, null},
                    {"CustomFieldValue", "TblCustomFieldValue", "ItemID", "Item"}};
        if (kind.equals("transferslip"))
            return new String[][]{{"TransferSlip", "TblTransferSlip", "TransferCode", "TransferSlip"}};
        if (kind.equals("mainmenu"))
            return new String[][]{{"MainMenu", "TblMainMenu", null, null}, {"MenuCategory", "TblMenuCategory", "MainMenuID", "MainMenu"}};
        if (kind.equals("table"))
            return new String[][]{{"Table", "TblTable", null, null}};
        if (kind.equals("customer"))
            return new String[][]{{"Customer", "TblContact", null, null}};
        if (kind.equals("employee"))
            return new String[][]{{"Employee", "TblContact", null, null}};
        if (kind.equals("sales"))
            return new String[][]{{"Sale", "TblSale", null, null}, {"SaleDetail", "TblSaleDetail", "SaleID", "Sale"}};
        if (kind.equals("payment"))
            return new String[][]{{"PaymentReceive", "TblPaymentReceive", null, null},
                    {"PaymentReceiveDetail", "TblPaymentReceiveDetail", "PaymentReceiveID", "PaymentReceive"}};
        if (kind.equals("damagelost"))
            return new String[][]{{"DamageAndLostStock", "TblDamageAndLostStock", "DamageCode", "DamageAndLostStock"}};
        if (kind.equals("itemdiscount"))
            return new String[][]{{"ItemDiscount", "TblItemDiscount", null, null}};
        if (kind.equals("discountcoupon"))
            return new String[][]{{"DiscountCoupon", "TblDiscountCoupon", null, null}};
        if (kind.equals("bulkoffer"))
            return new String[][]{{"BulkOffer", "TblBulkOffer", null, null}};
        if (kind.equals("rewardprogram"))
            return new String[][]{{"Reward", "TblReward", null, null}};
        if (kind.equals("kitchenorder"))
            return new String[][]{{"KitchenOrder", "TblKitchenOrder", null, null},
                    {"KitchenOrderDetail", "TblKitchenOrderDetail", "KitchenOrderID", "KitchenOrder"}};
        // An unknown kind gives no files, so importData then returns false.
        return new String[0][];
    }

    /**
     * Imports the CSVs that ExportActivity wrote for kind (extracted into dir) into the local
     * tables, in one transaction. False when none of the kind's files is there or a step fails.
     */
    public static boolean importData(Context ctx, String dir, String kind) {
        String[][] files = importFiles(kind == null ? "" : kind.toLowerCase(Locale.US));
        HashMap<String, ArrayList<String[]>> csv = new HashMap<String, ArrayList<String[]>>();
        try {
            for (String[] f : files) {
                File file = new File(dir, f[0] + ".csv");
                // Files of the kind that are absent are skipped.
                if (file.exists())
                    csv.put(f[0], parseCsv(new FileInputStream(file)));
            }
        } catch (IOException e) {
            Log.d("Import", "" + e.getMessage());
            return false;
        }
        if (csv.size() == 0)
            return false;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (String[] f : files) {
                ArrayList<String[]> rows = csv.get(f[0]);
                if (rows == null)
                    continue;
                // For a child table, its rows under the keys found in the parent CSV are removed
                // first, such as the SaleDetail rows of every SaleID in Sale.csv, before the new
                // lines go in.
                if (f[2] != null && csv.get(f[3]) != null)
                    deleteByKey(db, f[1], f[2], csvColumnValues(csv.get(f[3]), f[2]));
                insertCsvRows(db, f[1], rows);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Any failure rolls back the whole import, including tables already written.
            Log.d("Import", kind + ": " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** Value of a named column of a sample CSV row ("" when the column or value is missing). */
    private static String csvValue(HashMap<String, Integer> header, String[] row, String column) {
        // Columns are looked up by lower-case name.
        Integer i = header.get(column.toLowerCase(Locale.US));
        if (i == null || i >= row.length || row[i] == null)
            return "";
        return row[i].trim();
    }

    /** Id of the row of table whose codeColumn (or else nameColumn) matches; made when missing. */
    private static String lookupOrCreate(SQLiteDatabase db, String table, String idColumn, String codeColumn,
                                         String nameColumn, String code, String name, LinkedHashMap<String, String> extra) {
        // A code is preferred; without one, the name identifies the row, matched ignoring case.
        String key = code.equals("") ? name : code;
        String column = code.equals("") ? nameColumn : codeColumn;
        String id = firstValue("SELECT [" + idColumn + "] FROM [" + table + "] WHERE [" + column + "] = ? COLLATE NOCASE LIMIT 1", key);
        if (!id.equals(""))
            return id;
        // New ids are the largest existing id as a number plus one, so an empty table starts at 1.
        id = nextLocalId(table, idColumn);
        ContentValues cv = new ContentValues();
        cv.put(idColumn, id);
        // A missing code or name is filled from the other, so neither column is left empty.
        cv.put(codeColumn, code.equals("") ? name : code);
        cv.put(nameColumn, name.equals("") ? code : name);
        if (extra != null)
            for (Map.Entry<String, String> e : extra.entrySet())
                cv.put(e.getKey(), e.getValue());
        db.insertOrThrow(table, null, cv);
        return id;
    }

    private static String nextLocalId(String table, String idColumn) {
        // CAST AS INTEGER makes text ids compare as numbers: ids "9" and "10" give 11, not 10.
        return firstValue("SELECT ifnull(max(CAST([" + idColumn + "] AS INTEGER)),0)+1 FROM [" + table + "]");
    }

    /**
     * Imports a sample CSV (first line: column names, matched by name, any case). Returns the
     * number of rows imported. overwrite: existing items (same ItemCode) are updated instead of
     * skipped.
     *
     * kind "itemcsv", columns in this order:
     *   ItemCode, ItemName, CategoryCode, CategoryName, CategoryTypeCode, CategoryTypeName,
     *   SizeCode, SizeName, ColorCode, ColorName, UPC, AlternateLookup, RegPrice, SalePrice,
     *   OrderCost, QuantityOnHand, ReOrderPoint
     *   ItemCode, ItemName, a category (code or name) and a size (code or name) are required;
     *   categories, category types, sizes and colours are made when missing; SalePrice defaults
     *   to RegPrice.
     * kind "menucatcsv", columns in this order:
     *   MainMenuName, MenuCategory, ItemCode
     *   the item must exist; the main menu is made when missing (on this counter) and the
     *   category is added to its MenuCategories (comma list).
     */
    public static String importCsv(Context ctx, InputStream in, String kind, boolean overwrite) {
        int count = 0;
        SQLiteDatabase db = db();
        try {
            ArrayList<String[]> rows = parseCsv(in);
            // A header with no data rows returns "0" before any transaction starts.
            if (rows.size() < 2)
                return "0";
            HashMap<String, Integer> header = new HashMap<String, Integer>();
            for (int i = 0; i < rows.get(0).length; i++)
                if (rows.get(0)[i] != null)
                    header.put(rows.get(0)[i].trim().toLowerCase(Locale.US), i);
            db.beginTransaction();
            try {
                for (int r = 1; r < rows.size(); r++) {
                    String[] row = rows.get(r);
                    // The kind selects the importer, and any kind other than "itemcsv" is read as
                    // menu category rows; rows an importer refuses are not counted.
                    if (kind.equals("itemcsv") ? importItemRow(db, header, row, overwrite) : importMenuCategoryRow(db, header, row))
                        count++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.d("CSV import", kind + ": " + e.getMessage());
            // Any failure rolls back the transaction and reports "0", even if some rows had been
            // handled.
            count = 0;
        }
        return String.valueOf(count);
    }

    private static String csvNumber(String value) {
        try {
            // Commas are dropped first, so "1,250" gives "1250.0"; bad or empty text gives "0".
            return String.valueOf(Double.parseDouble(value.replace(",", "")));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /** ItemID of the item with this ItemCode (any case), "" when there is none. */
    private static String importItemId(String itemCode) {
        return firstValue("SELECT ItemID FROM TblItem WHERE ItemCode = ? COLLATE NOCASE LIMIT 1", itemCode);
    }

    private static boolean importItemRow(SQLiteDatabase db, HashMap<String, Integer> header, String[] row, boolean overwrite) {
        String itemCode = csvValue(header, row, "ItemCode"), itemName = csvValue(header, row, "ItemName");
        String catCode = csvValue(header, row, "CategoryCode"), catName = csvValue(header, row, "CategoryName");
        String sizeCode = csvValue(header, row, "SizeCode"), sizeName = csvValue(header, row, "SizeName");
        // A code, a name, a category code or name, and a size code or name are required; rows
        // lacking any of them are skipped.
        if (itemCode.equals("") || itemName.equals("") || (catCode.equals("") && catName.equals("")) || (sizeCode.equals("") && sizeName.equals("")))
            return false;
        String existing = importItemId(itemCode);
        // An existing item is skipped unless overwrite is set.
        if (!existing.equals("") && !overwrite)
            return false;

        LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>();
        String typeCode = csvValue(header, row, "CategoryTypeCode"), typeName = csvValue(header, row, "CategoryTypeName");
        // A category type is attached only to a category created here; a category found by code or
        // name keeps its own type.
        if (!typeCode.equals("") || !typeName.equals("")) {
            LinkedHashMap<String, String> typeExtra = new LinkedHashMap<String, String>();
            typeExtra.put("Inactive", "0");
            extra.put("CategoryTypeID", lookupOrCreate(db, "TblCategoryType", "CategoryTypeID", "CategoryTypeCode", "CategoryTypeName", typeCode, typeName, typeExtra));
        }
        extra.put("Inactive", "0");
        String categoryId = lookupOrCreate(db, "TblCategory", "CategoryID", "CategoryCode", "CategoryName", catCode, catName, extra);
        LinkedHashMap<String, String> sizeExtra = new LinkedHashMap<String, String>();
        sizeExtra.put("UniteQuantity", "1");
        sizeExtra.put("Inactive", "0");
        String measureId = lookupOrCreate(db, "TblMeasure", "MeasureID", "MeasureCode", "MeasureDesc", sizeCode, sizeName, sizeExtra);
        String colorCode = csvValue(header, row, "ColorCode"), colorName = csvValue(header, row, "ColorName");
        // Without colour information the item gets ColorID "0".
        String colorId = colorCode.equals("") && colorName.equals("") ? "0"
                : lookupOrCreate(db, "TblColor", "ColorID", "ColorCode", "ColorName", colorCode, colorName, null);

        String regPrice = csvNumber(csvValue(header, row, "RegPrice"));
        // An empty SalePrice falls back to the already-parsed RegPrice.
        String salePrice = csvValue(header, row, "SalePrice").equals("") ? regPrice : csvNumber(csvValue(header, row, "SalePrice"));
        ContentValues cv = new ContentValues();
        cv.put("ItemCode", itemCode);
        cv.put("ItemName", itemName);
        cv.put("CategoryID", categoryId);
        cv.put("MeasureID", measureId);
        cv.put("ColorID", colorId);
        cv.put("UniversalProductCode", csvValue(header, row, "UPC"));
        cv.put("AlternateLookup", csvValue(header, row, "AlternateLookup"));
        cv.put("RegPrice", regPrice);
        cv.put("SalePrice", salePrice);
        cv.put("OrderCost", csvNumber(csvValue(header, row, "OrderCost")));
        cv.put("QuentityOnHand", csvNumber(csvValue(header, row, "QuantityOnHand")));
        cv.put("ReOrderPoint", csvNumber(csvValue(header, row, "ReOrderPoint")));
        // Every imported or updated item gets Synced "0".
        cv.put("Synced", "0");
        if (!existing.equals("")) {
            // An update keeps the item's id and company.
            db.update("TblItem", cv, "ItemID = ?", new String[]{existing});
        } else {
            // New items get the next numeric id and the session's company.
            cv.put("ItemID", nextLocalId("TblItem", "ItemID"));
            cv.put("CompanyID", companyId == null ? "" : companyId);
            db.insertOrThrow("TblItem", null, cv);
        }
        return true;
    }

    private static boolean importMenuCategoryRow(SQLiteDatabase db, HashMap<String, Integer> header, String[] row) {
        String menuName = csvValue(header, row, "MainMenuName"), category = csvValue(header, row, "MenuCategory"), itemCode = csvValue(header, row, "ItemCode");
        if (menuName.equals("") || category.equals("") || itemCode.equals(""))
            return false;
        String itemId = importItemId(itemCode);
        if (itemId.equals(""))
            return false;
        String menuId = null, categories = "";
        // The main menu is found by name ignoring case, and its MenuCategories comma list is read
        // with its id.
        Cursor c = db.rawQuery("SELECT MainMenuID, ifnull(MenuCategories,'') FROM TblMainMenu WHERE MainMenuName = ? COLLATE NOCASE LIMIT 1", new String[]{menuName});
        try {
            if (c.moveToFirst()) {
                menuId = c.getString(0);
                categories = c.getString(1);
            }
        } finally {
            c.close();
        }
        if (menuId == null) {
            // A new menu is tied to the session's counter through LocationID.
            menuId = nextLocalId("TblMainMenu", "MainMenuID");
            ContentValues cv = new ContentValues();
            cv.put("MainMenuID", menuId);
            cv.put("MainMenuName", menuName);
            cv.put("MenuCategories", "");
            cv.put("LocationID", counterId == null ? "" : counterId);
            db.insertOrThrow("TblMainMenu", null, cv);
        }
        boolean listed = false;
        // The category is appended to the menu's list only if no entry matches it ignoring case
        // and spaces.
        for (String cat : categories.split(","))
            if (cat.trim().equalsIgnoreCase(category))
                listed = true;
        if (!listed) {
            ContentValues cv = new ContentValues();
            cv.put("MenuCategories", categories.trim().equals("") ? category : categories + "," + category);
            db.update("TblMainMenu", cv, "MainMenuID = ?", new String[]{menuId});
        }
        // An item already under the same menu and category is not inserted again and that row is
        // not counted.
        if (!firstValue("SELECT 1 FROM TblMenuCategory WHERE MainMenuID = ? AND ItemID = ? AND MenuCategory = ? LIMIT 1", menuId, itemId, category).equals(""))
            return false;
        ContentValues cv = new ContentValues();
        cv.put("MenuCategory", category);
        cv.put("MainMenuID", menuId);
        cv.put("ItemID", itemId);
        db.insertOrThrow("TblMenuCategory", null, cv);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Bluetooth receipt printer: the bonded device named in the pref "bluetoothprinter", reached
    // over RFCOMM (serial port profile). While no printer is open, bluetoothStream refuses writes
    // with an IOException.
    // ------------------------------------------------------------------------------------------

    private static final UUID PRINTER_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Placeholder whose every write throws, so bluetoothStream is never null and writes fail while
     * no printer is open.
     */
    private static final OutputStream PRINTER_NOT_OPEN = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            throw new IOException("Bluetooth printer not connected");
        }
    };

    public static BluetoothAdapter bluetoothAdapter;
    /** Output stream of the open printer connection. */
    public static OutputStream bluetoothStream = PRINTER_NOT_OPEN;
    private static BluetoothSocket bluetoothSocket;
    private static String printerName = "";

    /** Takes the default Bluetooth adapter and the printer name from the pref "bluetoothprinter". */
    public static void initBluetooth(Context ctx) {
        // Null on a device without Bluetooth; openBluetooth asks again and fails cleanly in that
        // case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String name = readPref(ctx, "bluetoothprinter");
        // An empty preference keeps any name already set by setPrinterName.
        if (!name.equals(""))
            printerName = name;
    }

    /** Printer chosen in the settings (its Bluetooth device name). */
    public static void setPrinterName(String name) {
        printerName = name == null ? "" : name;
    }

    /** Connects to the printer; bluetoothStream then writes to it. False when it can't be reached. */
    public static boolean openBluetooth() {
        // Any earlier connection is closed first, so at most one socket is open.
        closeBluetooth();
        try {
            if (bluetoothAdapter == null)
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (printerName.equals("") && appContext != null)
                printerName = readPref(appContext, "bluetoothprinter");
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || printerName.equals(""))
                return false;
            BluetoothDevice printer = null;
            // The printer must already be paired; the bonded device whose name equals printerName
            // is used.
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
                if (printerName.equals(device.getName()))
                    printer = device;
            if (printer == null)
                return false;
            // Discovery is cancelled before connecting because an ongoing scan slows the RFCOMM
            // connection.
            bluetoothAdapter.cancelDiscovery();
            bluetoothSocket = printer.createRfcommSocketToServiceRecord(PRINTER_SPP_UUID);
            // connect blocks until the link is up or fails; a failure goes to the catch, which
            // closes everything and returns false.
            bluetoothSocket.connect();
            bluetoothStream = bluetoothSocket.getOutputStream();
            return true;
        } catch (Exception e) {
            Log.d("BT", "open failed: " + e);
            closeBluetooth();
            return false;
        }
    }

    /** Closes the printer connection. */
    public static void closeBluetooth() {
        try {
            // The placeholder is never closed; only a real socket stream is.
            if (bluetoothStream != PRINTER_NOT_OPEN)
                bluetoothStream.close();
        } catch (Exception e) {
            Log.d("BT", "close: " + e);
        }
        try {
            if (bluetoothSocket != null)
                bluetoothSocket.close();
        } catch (Exception e) {
            Log.d("BT", "close: " + e);
        }
        // Reset to the placeholder so later writes fail instead of going to a closed stream.
        bluetoothStream = PRINTER_NOT_OPEN;
        bluetoothSocket = null;
    }
}
