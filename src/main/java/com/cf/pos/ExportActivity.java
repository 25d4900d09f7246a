/*
 * Builds an export batch for a point-of-sale screen. The user picks a data type and, at the main
 * store, a target store, then opens a search screen. The records picked there come back through
 * onActivityResult and become rows in mylist. Each result branch turns one JSON record, or a map
 * of them, into a row map with id, header, data1 and data2 keys, skipping ids already listed and
 * prepending new ones. The Export button joins the quoted row ids into one IN list. On a pool
 * thread it then runs per-type queries through exportQueryToCsv under one timestamp, packs the
 * files into an AES-encrypted zip, copies it to Downloads when permitted and uploads it through
 * callService. Changing either spinner, or a successful export, clears the list.
 */
package com.cf.pos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cf.pos.Helper.GenericData;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

import static com.cf.pos.Helper.*;

/**
 * All state sits in fields set up in onCreate. The export AsyncTask reads the two spinners'
 * selections and its own copy of ids from a pool thread, while every change to mylist happens on
 * the UI thread through listeners, dialogs and onActivityResult.
 */
public class ExportActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and used for dialogs, adapters, intents and every Helper call that
     * takes a context.
     */
    Context ctx;
    Menu mnu;
    String _type = "", label = "";

    /**
     * ListView of picked rows. It is assigned near the end of onCreate and initData dereferences
     * it, so initData may run only after that assignment; the spinner listeners fire after layout,
     * when it is already set.
     */
    ListView list;
    SimpleAdapter mSchedule;
    /**
     * Backing list of the SimpleAdapter. Every add first scans for the same id, so ids stay
     * unique, and new rows go to index 0. onCreate replaces this object before the adapter wraps
     * it, so later code must change it in place rather than assign a new list.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> hsItems = new HashMap<String, String>();
    /**
     * Request code passed to every search screen started by Customize. onActivityResult does not
     * compare it, so any RESULT_OK reply that carries a Method extra is handled.
     */
    int returnSearch = 9999;
    Spinner cnStore;
    LinearLayout btnExport, btnCustomize;
    /**
     * spDataItem selects which kind of record is exported; spStore selects the target store and
     * holds GenericData entries whose code names the export file.
     */
    Spinner spDataItem, spStore;
    /**
     * storeAdapter wraps storeItems and is cleared and refilled by loadSpinnerData whenever the
     * data type changes.
     */
    ArrayAdapter<GenericData> storeAdapter, counterAdapter;
    /**
     * Comma-joined, sqlEscapeString-quoted row ids, rebuilt from mylist on each Export click and
     * used as the body of the SQL IN lists.
     */
    String ids = "";
    ArrayList<GenericData> storeItems = new ArrayList<GenericData>();
    ArrayList<GenericData> counterItems = new ArrayList<GenericData>();
    /**
     * Progress dialog of the running export. It is created in onPreExecute and dismissed in
     * onPostExecute or onStop; onStop also nulls it, which is why onPostExecute checks for null.
     */
    ProgressDialog pd = null;

    /**
     * Empties the picked rows in place and tells the adapter to redraw. Called on every data-type
     * or store change and after a successful export, because the picked ids only fit one type and
     * one target store.
     */
    private void initData() {
        //clear data
        mylist.clear();
        // The adapter is null only before onCreate installs mSchedule; in that case there is
        // nothing to refresh.
        if (list.getAdapter() != null)
            ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Looks up one item by its ItemCode in the local database. When a row is found with a positive
     * sale price, it prepends a display row unless that ItemID is already listed. The type
     * argument is not read.
     */
    void BindData(String type, String value) {
        JSONArray jo;
        String _id, _code, _header;

        // Only JSONException is caught, so a malformed result adds nothing. The INNER JOINs on
        // TblCategory and TblMeasure drop any item lacking those rows, while vendor, category type
        // and color are LEFT JOINs. The code is quoted by sqlEscapeString, so O'K becomes 'O''K'.
        try {
            // Each correlated subquery splits a comma-separated id list with a recursive CTE. The
            // seed appends a trailing comma; each step takes substr(str, 0, instr) as the text
            // before the first comma and keeps the rest. For example, '3,5' yields words '3' and
            // '5' before str becomes empty. The empty seed word is filtered out, each word is
            // joined to its color or measure row, and the names are group_concat'ed with ', '.
            jo = queryLocalDb("cf_search",
                    "SELECT TblItem.ItemID, TblItem.ItemCode, TblColor.ColorCode, TblColor.ColorName, TblMeasure.MeasureCode, TblMeasure.MeasureDesc, " +
                            " TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName,"
                            + " TblCategory.CategoryCode, TblCategory.CategoryName, "
                            + " TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName, "
                            + " TblItem.ItemName, TblItem.Attribute, TblItem.AlternateLookup, "
                            + " TblItem.SalePrice, TblItem.OrderCost, "
                            + " (WITH split(word, str) AS ( SELECT '', i.MultipleColor || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblcolor.colorname,', ') from split inner join tblcolor on tblcolor.colorid = split.word where word!='') as MultipleColorName,"
                            + " TblItem.MultipleColor, "
                            + " (WITH split(word, str) AS ( SELECT '', i.MultipleSize || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblmeasure.MeasureDesc,', ') from split inner join tblmeasure on tblmeasure.measureid = split.word where word!='') as MultipleSizeName,"
                            + " TblItem.MultipleSize "
                            + " FROM TblItem INNER JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID"
                            + " LEFT OUTER JOIN TblContact ON TblItem.VendorID = TblContact.ContactID"
                            + " INNER JOIN TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID"
                            + " LEFT OUTER JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID"
                            + " LEFT OUTER JOIN\tTblColor ON TblItem.ColorID = TblColor.ColorID "
                            + " WHERE ItemCode= " + DatabaseUtils.sqlEscapeString(value) + " "
                    , null);


            // Only the first returned row is used; an empty result leaves the list unchanged.
            if (jo.length() > 0) {
                _id = jo.getJSONObject(0).getString("ItemID");
                _code = jo.getJSONObject(0).getString("ItemCode");
                _header = jo.getJSONObject(0).getString("ItemName");
                // Display names built by the two subqueries above. They are shown together in
                // data2 as colors, a comma, then sizes.
                String _multiClrName = jo.getJSONObject(0).getString("MultipleColorName");
                String _multiSizeName = jo.getJSONObject(0).getString("MultipleSizeName");
                // The price text is parsed as a float, and only items above zero are listed. For
                // example, 0 or -5 is skipped while 12.50 is added.
                if (Float.valueOf(jo.getJSONObject(0).getString("SalePrice")) > 0) {


                    // Row keys id, header, data1 and data2 are the ones the overridden getView
                    // reads. Here header holds the item code and data1 the item name.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", _id);
                    map.put("header", _code);
                    map.put("data1", _header);
                    map.put("data2", _multiClrName + ", " + _multiSizeName);
                    // A linear scan keeps row ids unique. The loop keeps going after a match, but
                    // only the flag matters.
                    boolean exists = false;
                    for (HashMap<String, String> authors : mylist) {
                        if (authors.get("id").equals(_id)) {
                            exists = true;

                        }
                    }
                    // Prepending puts the latest pick at the top of the ListView.
                    if (!exists)
                        mylist.add(0, map);
                    Log.d("JSON Item: ", _id + "");
                }
            }

        } catch (JSONException ex) {
        }

    }

    /**
     * Handler of the save menu item. validate returns true, so this only logs _type and writes
     * nothing.
     */
    void SaveData() {


        if (!validate()) return;

        Log.d("POS Color ", _type);

    }

    /**
     * Receives the picks from the search screens opened by Customize and turns them into rows. The
     * Method extra chooses the branch. In most branches an empty code extra means a multi-select
     * map of JSON object strings; a non-empty code means a single record, passed as one JSON
     * object string under the same plural key. A result other than RESULT_OK, or a null intent,
     * leaves the list alone.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && intent != null) {

            // A single item comes back as its code only, so BindData re-reads the full row from
            // the local database.
            if (intent.getExtras().get("Method").equals("Item")) {
                BindData("item", intent.getExtras().get("ItemCode").toString());

            } else if (intent.getExtras().get("Method").equals("Items")) {
                // Multi-select: each map value is one item as a JSON object string. The map keys
                // are not read.
                Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("items");
                if (items_ != null && items_.size() > 0)
                    for (Map.Entry<String, String> entry : items_.entrySet())
                        try {
                            // Wrapping the object in brackets lets JSONArray parse it, and
                            // getJSONObject(0) returns the object. For example, {"ItemCode":"A1"}
                            // becomes [{"ItemCode":"A1"}].
                            JSONArray _categoryRows = new JSONArray("[" + entry.getValue() + "]");
                            BindData("item", _categoryRows.getJSONObject(0).getString("ItemCode"));
                        } catch (JSONException excetion) {
                            Log.d("Item export", excetion.getMessage());
                        }
            } else if (intent.getExtras().get("Method").equals("TransferSlip")) {
                // An empty TransferCode means the transferslip extra is a map of slips; otherwise
                // that same key holds one slip as a JSON object string.
                String _code = intent.getExtras().get("TransferCode").toString();
                JSONArray _categoryRows = null;
                // One try wraps the whole loop here, so an entry that fails to parse also stops
                // the entries after it.
                try {
                    if (_code.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("transferslip");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _categoryRows = new JSONArray("[" + entry.getValue() + "]");
                                String _trsCode = _categoryRows.getJSONObject(0).getString("TransferSlipCode"),

                                        _fromStore = _categoryRows.getJSONObject(0).getString("FromStore"),
                                        _toStore = _categoryRows.getJSONObject(0).getString("ToStore"),
                                        _qty = _categoryRows.getJSONObject(0).getString("ItemQty"),
                                        _date = _categoryRows.getJSONObject(0).getString("TransferSlipDate");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", _trsCode);
                                // The header is the slip code, a comma and the slip date passed
                                // through Helper's formatDate.
                                map.put("header", _trsCode + ", " + formatDate(_date));
                                map.put("data1", "From : " + _fromStore);
                                // The main store shows the slip's ToStore. Any other store shows
                                // its own storeName from Helper instead: a store named S2
                                // receiving 4 units shows To : S2, Qty : 4.
                                map.put("data2", isMain ? "To : " + _toStore + ", Qty : " + _qty : "To : " + storeName + ", Qty : " + _qty);
                                boolean exists = false;
                                for (HashMap<String, String> transfer : mylist) {
                                    if (transfer.get("id").equals(_trsCode)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        // Single slip: the fields come from the JSON, but its code comes from the
                        // TransferCode extra.
                        _categoryRows = new JSONArray("[" + intent.getExtras().get("transferslip") + "]");
                        String _fromStore = _categoryRows.getJSONObject(0).getString("FromStore"),
                                _toStore = _categoryRows.getJSONObject(0).getString("ToStore"),
                                _qty = _categoryRows.getJSONObject(0).getString("ItemQty"),
                                _date = _categoryRows.getJSONObject(0).getString("TransferSlipDate");
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The row id is the code from the extra. The export step matches it
                        // against transfercode in tbltransferslip.
                        map.put("id", _code);
                        map.put("header", _code + ", " + formatDate(_date));
                        map.put("data1", "From : " + _fromStore);
                        map.put("data2", isMain ? "To : " + _toStore + ", Qty : " + _qty : "To : " + storeName + ", Qty : " + _qty);
                        boolean exists = false;
                        for (HashMap<String, String> transfer : mylist) {
                            if (transfer.get("id").equals(_code)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("TransferSlip export", excetion.getMessage());
                }

            } else if (intent.getExtras().get("Method").equals("Customers")) {

                // An empty ContactID means the contacts extra is a map of contacts; otherwise
                // ContactID is the row id and contacts holds that one contact's JSON.
                String _settingCode = intent.getExtras().get("ContactID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_settingCode.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("contacts");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String ID = _settingRows.getJSONObject(0).getString("ContactID"),
                                        Name = _settingRows.getJSONObject(0).getString("ContactCode"),
                                        Title = _settingRows.getJSONObject(0).getString("Title"),
                                        Name1 = _settingRows.getJSONObject(0).getString("Name1"),
                                        Name2 = _settingRows.getJSONObject(0).getString("Name2"),
                                        Email = _settingRows.getJSONObject(0).getString("Email");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", ID);
                                // Header joins Title, Name1 and Name2 with single spaces, so an
                                // empty title leaves a leading space. The contact code goes to
                                // data1 and the email to data2.
                                map.put("header", Title + " " + Name1 + " " + Name2);
                                map.put("data1", Name);
                                map.put("data2", Email);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(ID)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("contacts") + "]");
                        // In the single case the id is taken from the ContactID extra, so
                        // ContactID is not read from the JSON.
                        String Name = _settingRows.getJSONObject(0).getString("ContactCode"),
                                Title = _settingRows.getJSONObject(0).getString("Title"),
                                Name1 = _settingRows.getJSONObject(0).getString("Name1"),
                                Name2 = _settingRows.getJSONObject(0).getString("Name2"),
                                Email = _settingRows.getJSONObject(0).getString("Email");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _settingCode);
                        map.put("header", Title + " " + Name1 + " " + Name2);
                        map.put("data1", Name);
                        map.put("data2", Email);
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_settingCode)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("Customer export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("Employee")) {

                // Same extras, keys and row layout as the customer branch. The difference is in
                // export: these ids are written to the Employee CSV rather than the Customer CSV.
                String _settingCode = intent.getExtras().get("ContactID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_settingCode.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("contacts");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String ID = _settingRows.getJSONObject(0).getString("ContactID"),
                                        Name = _settingRows.getJSONObject(0).getString("ContactCode"),
                                        Title = _settingRows.getJSONObject(0).getString("Title"),
                                        Name1 = _settingRows.getJSONObject(0).getString("Name1"),
                                        Name2 = _settingRows.getJSONObject(0).getString("Name2"),
                                        Email = _settingRows.getJSONObject(0).getString("Email");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", ID);
                                map.put("header", Title + " " + Name1 + " " + Name2);
                                map.put("data1", Name);
                                map.put("data2", Email);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(ID)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("contacts") + "]");
                        String Name = _settingRows.getJSONObject(0).getString("ContactCode"),
                                Title = _settingRows.getJSONObject(0).getString("Title"),
                                Name1 = _settingRows.getJSONObject(0).getString("Name1"),
                                Name2 = _settingRows.getJSONObject(0).getString("Name2"),
                                Email = _settingRows.getJSONObject(0).getString("Email");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _settingCode);
                        map.put("header", Title + " " + Name1 + " " + Name2);
                        map.put("data1", Name);
                        map.put("data2", Email);
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_settingCode)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("Employee export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("Sale")) {

                // An empty SaleID means the sales extra is a map; otherwise SaleID becomes the row
                // id and sales holds that sale's JSON.
                String _settingCode = intent.getExtras().get("SaleID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_settingCode.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("sales");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");


                                String saleId = _settingRows.getJSONObject(0).getString("SaleID"),
                                        salePoCode = _settingRows.getJSONObject(0).getString("InvoiceNo"),
                                        saleDate = _settingRows.getJSONObject(0).getString("InvoiceDate"),
                                        disp = _settingRows.getJSONObject(0).getString("DiscountPercentage"),
                                        total = _settingRows.getJSONObject(0).getString("TotalTk"),
                                        contactCode = _settingRows.getJSONObject(0).getString("ContactCode"),
                                        Name1 = _settingRows.getJSONObject(0).getString("FirstName"),
                                        Name2 = _settingRows.getJSONObject(0).getString("LastName");

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", saleId);
                                // The header shows the invoice number and the raw InvoiceDate
                                // text, which is not passed through formatDate here.
                                map.put("header", salePoCode + ", " + saleDate);
                                // Discount and total pass through formatAmount for display only.
                                // The row id stays the raw SaleID that the export query matches
                                // against saleid.
                                map.put("data1", "Disc : " + formatAmount(disp) + ", Total: " + formatAmount(total));
                                // Two spaces separate the contact code from the first name; one
                                // space separates first and last name.
                                map.put("data2", contactCode + "  " + Name1+" "+Name2);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(saleId)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        // Single sale: every displayed field comes from the JSON, and the id comes
                        // from the SaleID extra.
                        _settingRows = new JSONArray("[" + intent.getExtras().get("sales") + "]");

                        String
                                salePoCode = _settingRows.getJSONObject(0).getString("InvoiceNo"),
                                saleDate = _settingRows.getJSONObject(0).getString("InvoiceDate"),
                                disp = _settingRows.getJSONObject(0).getString("DiscountPercentage"),
                                total = _settingRows.getJSONObject(0).getString("TotalTk"),
                                contactCode = _settingRows.getJSONObject(0).getString("ContactCode"),
                                Name1 = _settingRows.getJSONObject(0).getString("FirstName"),
                                Name2 = _settingRows.getJSONObject(0).getString("LastName");

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _settingCode);
                        map.put("header", salePoCode + ", " + saleDate);
                        map.put("data1", "Disc : " + formatAmount(disp) + ", Total: " + formatAmount(total));
                        map.put("data2", contactCode + "  " + Name1+" "+Name2);
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_settingCode)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("TransferSlip export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("DamageLost")) {

                // An empty DamageCode means the damagelost extra is a map; otherwise the code
                // becomes the row id and the export query matches it against damagecode.
                String _settingCode = intent.getExtras().get("DamageCode").toString();
                JSONArray _settingRows = null;
                try {
                    if (_settingCode.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("damagelost");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String code = _settingRows.getJSONObject(0).getString("DamageCode"),
                                        date = _settingRows.getJSONObject(0).getString("DamageDate"),
                                        reason = _settingRows.getJSONObject(0).getString("Reason"),
                                        itemQty = _settingRows.getJSONObject(0).getString("ItemQuantity"),
                                        damageOrLost = _settingRows.getJSONObject(0).getString("DamageOrLost");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", code);
                                map.put("header", code + ", " + formatDate(date));
                                // data1 shows the DamageOrLost text and the quantity passed
                                // through formatAmount, for example Type : Damage, Qty : 3.
                                map.put("data1", "Type : " + damageOrLost + ", Qty : " + formatAmount(itemQty));
                                map.put("data2", "Reason : " + reason);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(code)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("damagelost") + "]");
                        // In the single case DamageCode is taken from the extra, so it is not read
                        // from the JSON.
                        String date = _settingRows.getJSONObject(0).getString("DamageDate"),
                                reason = _settingRows.getJSONObject(0).getString("Reason"),
                                itemQty = _settingRows.getJSONObject(0).getString("ItemQuantity"),
                                damageOrLost = _settingRows.getJSONObject(0).getString("DamageOrLost");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _settingCode);
                        map.put("header", _settingCode + ", " + formatDate(date));
                        map.put("data1", "Type : " + damageOrLost + ", Qty : " + formatAmount(itemQty));
                        map.put("data2", "Reason : " + reason);
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_settingCode)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("TransferSlip export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("Payment")) {

                // The row id is PaymentReceiveCode, which the export step matches against
                // paymentreceivecode. An empty code means the payment extra is a map.
                String _settingCode = intent.getExtras().get("PaymentReceiveCode").toString();
                JSONArray _settingRows = null;
                try {
                    if (_settingCode.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("payment");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String code = _settingRows.getJSONObject(0).getString("PaymentReceiveCode"),
                                        date = _settingRows.getJSONObject(0).getString("PaymentDate"),
                                        customerName = _settingRows.getJSONObject(0).getString("CustomerName"),
                                        recAmt = _settingRows.getJSONObject(0).getString("ReceiveAmount"),
                                        remark = _settingRows.getJSONObject(0).getString("Store");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", code);
                                map.put("header", code + ", " + formatDate(date));
                                map.put("data1", "Rec. Amt : " + formatAmount(recAmt) + ", Store : " + remark);
                                map.put("data2", "Customer : " + customerName);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(code)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("payment") + "]");
                        String date = _settingRows.getJSONObject(0).getString("PaymentDate"),
                                customerName = _settingRows.getJSONObject(0).getString("CustomerName"),
                                recAmt = _settingRows.getJSONObject(0).getString("ReceiveAmount"),
                                remark = _settingRows.getJSONObject(0).getString("Store");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _settingCode);
                        map.put("header", _settingCode + ", " + formatDate(date));
                        map.put("data1", "Rec. Amt : " + formatAmount(recAmt) + ", Store : " + remark);
                        map.put("data2", "Customer : " + customerName);
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_settingCode)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("Payment export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("ProductOffer")) {

                // Offers use the generic ID extra; an empty ID means productoffer is a map. The
                // offer id ends up in the IN list of whichever offer table the chosen type
                // exports.
                String _settingCode = intent.getExtras().get("ID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_settingCode.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("productoffer");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String id = _settingRows.getJSONObject(0).getString("OfferID"),
                                        name = _settingRows.getJSONObject(0).getString("OfferName"),
                                        detail = _settingRows.getJSONObject(0).getString("OfferDetail");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", id);
                                map.put("header", name);
                                map.put("data1", detail);
                                // Offer rows have only a name and a detail line, so data2 is set
                                // empty.
                                map.put("data2", "");
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(id)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("productoffer") + "]");
                        String name = _settingRows.getJSONObject(0).getString("OfferName"),
                                detail = _settingRows.getJSONObject(0).getString("OfferDetail");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _settingCode);
                        map.put("header", name);
                        map.put("data1", detail);
                        map.put("data2", "");
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_settingCode)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("TransferSlip export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("MainMenu")) {

                // The empty test here is on MainMenuName rather than the id. In the single case
                // both name and id come from the extras, and only MenuCategories is read from the
                // JSON.
                String _Name = intent.getExtras().get("MainMenuName").toString(),
                        _ID = intent.getExtras().get("MainMenuID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_Name.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("mainMenu");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String id = _settingRows.getJSONObject(0).getString("MainMenuID"),
                                        name = _settingRows.getJSONObject(0).getString("MainMenuName"),
                                        menuCategories = _settingRows.getJSONObject(0).getString("MenuCategories");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", id);
                                map.put("header", name);
                                // This multi-select row sets no data2 key. map.get then returns
                                // null for data2, and setText shows null as empty text.
                                map.put("data1", "Menu Categories : " + menuCategories);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(id)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("mainMenu") + "]");
                        String menuCategories = _settingRows.getJSONObject(0).getString("MenuCategories");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _ID);
                        map.put("header", _Name);
                        map.put("data1", "Menu Categories : " + menuCategories);
                        map.put("data2", "");
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_ID)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("MainMenu export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("Table")) {

                // Same pattern as main menu: TableName decides map versus single, and the single
                // case takes the id and name from the extras.
                String _Name = intent.getExtras().get("TableName").toString(),
                        _ID = intent.getExtras().get("TableID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_Name.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("table");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String id = _settingRows.getJSONObject(0).getString("TableID"),
                                        name = _settingRows.getJSONObject(0).getString("TableName"),
                                        chair = _settingRows.getJSONObject(0).getString("NumberOfChair");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", id);
                                map.put("header", name);
                                // Only the chair count is shown under the table name.
                                map.put("data1", "Number Of Chair : " + chair);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(id)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("table") + "]");
                        String chair = _settingRows.getJSONObject(0).getString("NumberOfChair");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _ID);
                        map.put("header", _Name);
                        map.put("data1", "Number Of Chair : " + chair);
                        map.put("data2", "");
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_ID)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("Table export", excetion.getMessage());
                }


            } else if (intent.getExtras().get("Method").equals("KitchenOrder")) {

                // An empty KitchenOrderID means the kitchenorder extra is a map; otherwise the id
                // comes from the extra.
                String _ID = intent.getExtras().get("KitchenOrderID").toString();
                JSONArray _settingRows = null;
                try {
                    if (_ID.equals("")) {
                        Map<String, String> items_ = (Map<String, String>) intent.getExtras().get("kitchenorder");
                        if (items_ != null && items_.size() > 0)
                            for (Map.Entry<String, String> entry : items_.entrySet()) {
                                _settingRows = new JSONArray("[" + entry.getValue() + "]");

                                String id = _settingRows.getJSONObject(0).getString("KitchenOrderID"),
                                        code = _settingRows.getJSONObject(0).getString("KitchenOrderCode"),
                                        date = _settingRows.getJSONObject(0).getString("OrderDate"),
                                        token = _settingRows.getJSONObject(0).getString("Token").replace("null", ""),
                                        table = _settingRows.getJSONObject(0).getString("TableName").replace("null", "");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", id);
                                // The header shows the code and the raw OrderDate text, not passed
                                // through formatDate.
                                map.put("header", code + ", " + date);
                                map.put("data1", "Token : " + token);
                                map.put("data2", "Table : " + table);
                                boolean exists = false;
                                for (HashMap<String, String> setting : mylist) {
                                    if (setting.get("id").equals(id)) {
                                        exists = true;

                                    }
                                }
                                if (!exists)
                                    mylist.add(0, map);
                            }
                    } else {
                        _settingRows = new JSONArray("[" + intent.getExtras().get("kitchenorder") + "]");
                        String code = _settingRows.getJSONObject(0).getString("KitchenOrderCode"),
                                date = _settingRows.getJSONObject(0).getString("OrderDate"),
                                token = _settingRows.getJSONObject(0).getString("Token").replace("null", ""),
                                table = _settingRows.getJSONObject(0).getString("TableName").replace("null", "");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", _ID);
                        map.put("header", code + ", " + date);
                        map.put("data1", "Token : " + token);
                        map.put("data2", "Table : " + table);
                        boolean exists = false;
                        for (HashMap<String, String> setting : mylist) {
                            if (setting.get("id").equals(_ID)) {
                                exists = true;

                            }
                        }
                        if (!exists)
                            mylist.add(0, map);
                    }

                } catch (JSONException excetion) {
                    Log.d("KitchenOrder export", excetion.getMessage());
                }


            }


            ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }


    /**
     * Wires the screen in a fixed order: the data-type spinner and its filtered list, the store
     * spinner and its adapter, the Export and Customize buttons, then the ListView and its
     * adapter. The spinner listeners run only after layout, once onCreate has returned. That is
     * why they can use storeAdapter and the ListView even though both are assigned further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        setupActivity(this);

        spDataItem = (Spinner) findViewById(R.id.spDataItem);
        ArrayList<String> items;
        items = new ArrayList<String>();

        // Data types come from the export_item string array. The code below removes entries by
        // their exact text, so an entry renamed in the resource would no longer be removed.
        String[] menuItems = getResources().getStringArray(R.array.export_item);
        // A modifiable copy: the list from Arrays.asList is fixed-size, and its remove would throw
        // UnsupportedOperationException. This local list shadows the ListView field of the same
        // name until this.list is used below.
        List<String> list = new ArrayList<String>(Arrays.asList(menuItems));

        // The adapter keeps a reference to this list, so the removals below, followed by
        // notifyDataSetChanged, change what the spinner offers.
        ArrayAdapter<String> adapterUOM = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapterUOM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDataItem.setAdapter(adapterUOM);

        // A store that is not main loses the master-data types and has its store row hidden.
        // INVISIBLE keeps the row's space in the layout, and the store spinner is still filled.
        if (!isMain) {
            list.remove("Store Inventory");
            list.remove("Store Customer");
            list.remove("Store Employee");
            list.remove("Store Item Discount");
            list.remove("Store Discount Coupon");
            list.remove("Store Bulk Offer");
            list.remove("Store Reward Program");
            findViewById(R.id.storeLay).setVisibility(View.INVISIBLE);
        } else {
            // The main store loses the types recorded at stores: damage lost, sales, payment
            // receive and kitchen order.
            list.remove("Store Damage Lost");
            list.remove("Store Sales");
            list.remove("Store Payment Receive");
            list.remove("Store Kitchen Order");
        }


        // The CSV import entries share the string array but have no export branch, so both are
        // always removed.
        list.remove("Item From CSV");
        list.remove("Menu Category From CSV");
        // Main menu and table stay only for a non-retail main store. Retail removes them, and a
        // non-retail store that is not main removes them too. For example, isRetail false with
        // isMain true keeps both, and isRetail true with isMain true drops both.
        if (!isRetail) {
            if (!isMain) {
                list.remove("Store Main Menu");
                list.remove("Store Table");
            }
        }
        if (isRetail) {
            list.remove("Store Main Menu");
            list.remove("Store Table");
        }

        adapterUOM.notifyDataSetChanged();
        spDataItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                // Picks are cleared first, since rows chosen for one data type cannot be exported
                // as another.
                initData();
                if (spDataItem.getSelectedItem() != null && !spDataItem.getSelectedItem().toString().equals("") && !spDataItem.getSelectedItem().toString().equals("...")) {
                    // For customers and employees, the main store is offered only stores whose
                    // AllowCreateCustomer or AllowCreateEmployee is not 1. A NULL flag also fails
                    // <> 1, so such a store is left out as well.
                    if (isMain && spDataItem.getSelectedItem().toString().toLowerCase().equals("store customer")) {
                        // Clearing through the adapter empties storeItems before loadSpinnerData
                        // refills it from the query. Helper.storeCode is excluded, so this store
                        // never appears as its own target.
                        storeAdapter.clear();
                        loadSpinnerData("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore Where AllowCreateCustomer <> 1 AND storecode != '" + Helper.storeCode + "'", storeItems, storeAdapter);
                    } else if (isMain && spDataItem.getSelectedItem().toString().toLowerCase().equals("store employee")) {
                        storeAdapter.clear();
                        loadSpinnerData("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore Where AllowCreateEmployee <> 1 AND storecode != '" + Helper.storeCode + "'", storeItems, storeAdapter);
                    } else {
                        storeAdapter.clear();
                        loadSpinnerData("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore Where storecode != '" + Helper.storeCode + "'", storeItems, storeAdapter);
                    }
                } else {

                    // With no real data type chosen (null, empty or the ... entry), every other
                    // store is offered.
                    storeAdapter.clear();
                    loadSpinnerData("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore Where storecode != '" + Helper.storeCode + "'", storeItems, storeAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spStore = (Spinner) findViewById(R.id.spStore);
        // The field is replaced before the adapter below wraps it. The data-type listener clears
        // it through the adapter, so the spinner never lays out rows the list no longer has.
        storeItems = new ArrayList<GenericData>();

        storeAdapter = isLargeDevice(ctx)

                ? new ArrayAdapter<GenericData>(this, android.R.layout.simple_spinner_item, storeItems) :

                new ArrayAdapter<GenericData>(this, android.R.layout.simple_spinner_item, storeItems);
        storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStore.setAdapter(storeAdapter);
        // First fill of the store list. The data-type listener's first selection clears and
        // reloads it.
        loadSpinnerData("cf_ex_sql", "select storeid as id, storecode as code, storename as name from tblstore Where storecode != '" + Helper.storeCode + "'", storeItems, storeAdapter);

        spStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                // A new target store discards the picks, because Customize filters several
                // searches by the chosen store.
                initData();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        btnCustomize = (LinearLayout) findViewById(R.id.btnCustomize);
        btnExport = (LinearLayout) findViewById(R.id.btnExport);


        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the main store a real target store is required; the ... entry counts as no
                // choice, like empty text.
                if (isMain && (spStore.getSelectedItem().toString().equals("") || spStore.getSelectedItem().toString().equals("...")))
                    return;

                // With no data type or no picked rows there is nothing to export, so the click
                // does nothing.
                if (spDataItem.getSelectedItem().toString().equals("") || mylist.size() <= 0)
                    return;


                // Each id is quoted and followed by a comma. For example, ids 7 and O'K build
                // '7','O''K', before the text is passed to Helper's ckECSep.
                ids = "";
                for (HashMap<String, String> setting : mylist) {
                    ids += DatabaseUtils.sqlEscapeString(String.valueOf(setting.get("id"))) + ",";
                }

                ids = ckECSep(ids);

                // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel with
                // other AsyncTasks instead of queuing it on the default serial executor.
                new AsyncTask<Integer, Boolean, Boolean>() {
                    // Copied when the task is created, so a later export does not change the ids
                    // this run reads.
                    final String ids = ExportActivity.this.ids;

                    // Runs in two phases: first the chosen type's CSV exports, all tagged with one
                    // _timeStamp, then zipping that run's folder and uploading the zip. Errors in
                    // the first phase are only logged, so the zip step still runs with whatever
                    // was written, as long as filename was set. Returns true once a zip was built,
                    // whatever the upload result.
                    protected Boolean doInBackground(Integer... table) {
                        // filename is the zip base name. For example, store code S2 and type store
                        // inventory give S2_Inventory followed by the yyyyMMdd day. It stays empty
                        // when no branch sets it, which skips zipping. _timeStamp is the epoch
                        // millis and names both the CSV folder and the zip suffix.
                        String x = spDataItem.getSelectedItem().toString().toLowerCase(), filename = "", _timeStamp = String.valueOf(System.currentTimeMillis()), format = new SimpleDateFormat("yyyyMMdd").format(new Date());

                        try {


                            // The spinner text is lowercased, so each branch compares against the
                            // lowercase form of its resource entry.
                            if (x.equals("store inventory")) {
                                // The target store's code comes from the GenericData selected in
                                // spStore.
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_Inventory" + format;
                                // The returned map is read by column name. Each value is placed as
                                // the body of an IN list for a related table, and an empty value
                                // skips that table.
                                HashMap<String, String> mapItem = exportQueryToCsv(ctx, "select tblitem.* from tblitem where itemid in (" + ids + ")", "Item", _timeStamp);
                                // Without exported item ids no related tables are written, but the
                                // item CSV call has already run.
                                if (!mapItem.get("ItemID").equals("")) {

                                    // category
                                    if (!mapItem.get("CategoryID").equals("")) {
                                        // Categories of the exported items are written, and their
                                        // category types are found by joining back through
                                        // tblcategory.
                                        exportQueryToCsv(ctx, "select tblcategory.* from tblcategory where CategoryID IN (" + mapItem.get("CategoryID") + ")", "Category", _timeStamp);
                                        exportQueryToCsv(ctx, "select tblcategorytype.* from tblcategorytype left join tblcategory on tblcategorytype.categorytypeid = tblcategory.categorytypeid where tblcategory.CategoryID IN (" + mapItem.get("CategoryID") + ")", "CategoryType", _timeStamp);
                                    }

                                    // color
                                    if (!mapItem.get("ColorID").equals(""))
                                        exportQueryToCsv(ctx, "select tblcolor.* from tblcolor where ColorID IN (" + mapItem.get("ColorID") + ")", "Color", _timeStamp);

                                    // size
                                    if (!mapItem.get("MeasureID").equals(""))
                                        exportQueryToCsv(ctx, "select tblmeasure.* from tblmeasure where MeasureID IN (" + mapItem.get("MeasureID") + ")", "Size", _timeStamp);

                                    // vendor
                                    if (!mapItem.get("VendorID").equals("")) {
                                        // Vendors are contacts, selected by the VendorID values of
                                        // the exported items.
                                        exportQueryToCsv(ctx, "select tblcontact.* from tblcontact where ContactID IN (" + mapItem.get("VendorID") + ")", "Vendor", _timeStamp);

                                    }

                                    // composition
                                    exportQueryToCsv(ctx, "select tblcompositeitem.* from tblcompositeitem where ItemID IN (" + mapItem.get("ItemID") + ")", "CompositeItem", _timeStamp);

                                    // custom field
                                    exportQueryToCsv(ctx, "select tblcustomfieldvalue.* from tblcustomfieldvalue where ItemID IN (" + mapItem.get("ItemID") + ")", "CustomFieldValue", _timeStamp);
                                    // distinct keeps one row per custom field even when several
                                    // exported items have values for it.
                                    exportQueryToCsv(ctx, "SELECT distinct TblCustomField.* FROM TblCustomField inner join TblCustomFieldValue on  TblCustomFieldValue.CustomFieldID = TblCustomField.CustomFieldID where TblCustomFieldValue.ItemID IN (" + mapItem.get("ItemID") + ")", "CustomField", _timeStamp);

                                }

                                Log.d("File created", "" + mapItem.toString());
                            } else if (x.equals("store transfer slip")) {
                                // Transfer slips are named after the target store at the main
                                // store, and after this store's own code elsewhere.
                                filename = (isMain ? ((GenericData) spStore.getSelectedItem()).getGenericDataCode() : Helper.storeCode) + "_TransferSlip" + format;
                                exportQueryToCsv(ctx, "select tbltransferslip.* from tbltransferslip where transfercode in (" + ids + ")", "TransferSlip", _timeStamp);


                            } else if (x.equals("store main menu")) {
                                // At a store that is not main, filename stays empty, so nothing is
                                // zipped and the task returns false.
                                if (isMain) {
                                    filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_MainMenu" + format;
                                    // Menu categories follow the MainMenuID values returned by the
                                    // main menu export.
                                    HashMap<String, String> mapItem = exportQueryToCsv(ctx, "select tblmainmenu.* from tblmainmenu where mainmenuid in (" + ids + ")", "MainMenu", _timeStamp);
                                    if (!mapItem.get("MainMenuID").equals(""))
                                        exportQueryToCsv(ctx, "select TblMenuCategory.* from TblMenuCategory where MainMenuID IN (" + mapItem.get("MainMenuID") + ")", "MenuCategory", _timeStamp);
                                }

                            } else if (x.equals("store table")) {
                                // Tables are selected by TableID; no related table follows them.
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_Table" + format;
                                exportQueryToCsv(ctx, "select tblTable.* from tblTable where TableID in (" + ids + ")", "Table", _timeStamp);


                            } else if (x.equals("store customer")) {
                                // Customers and employees both come from tblcontact by contactid
                                // and differ only in the CSV name.
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_Customer" + format;
                                exportQueryToCsv(ctx, "select tblcontact.* from tblcontact where contactid in (" + ids + ")", "Customer", _timeStamp);


                            } else if (x.equals("store employee")) {
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_Employee" + format;
                                exportQueryToCsv(ctx, "select tblcontact.* from tblcontact where contactid in (" + ids + ")", "Employee", _timeStamp);


                            } else if (x.equals("store sales")) {
                                // Sale details follow the SaleID values returned by the sale
                                // export.
                                filename = (isMain ? ((GenericData) spStore.getSelectedItem()).getGenericDataCode() : Helper.storeCode) + "_Sales" + format;
                                HashMap<String, String> mapItem = exportQueryToCsv(ctx, "select tblsale.* from tblsale where saleid in (" + ids + ")", "Sale", _timeStamp);
                                if (!mapItem.get("SaleID").equals(""))
                                    exportQueryToCsv(ctx, "select tblsaledetail.* from tblsaledetail where SaleID IN (" + mapItem.get("SaleID") + ")", "SaleDetail", _timeStamp);
                                Log.d("File created", "" + mapItem.toString());

                            } else if (x.equals("store payment receive")) {
                                // Payments are exported only at a store that is not main, so the
                                // file always carries this store's own code.
                                filename = Helper.storeCode + "_PaymentReceive" + format;
                                HashMap<String, String> mapItem = exportQueryToCsv(ctx, "select tblpaymentreceive.* from tblpaymentreceive where paymentreceivecode in (" + ids + ")", "PaymentReceive", _timeStamp);
                                // Payment details follow the PaymentReceiveID values returned by
                                // the payment export, while the picked rows match on
                                // paymentreceivecode.
                                if (!mapItem.get("PaymentReceiveID").equals(""))
                                    exportQueryToCsv(ctx, "select tblpaymentreceivedetail.* from tblpaymentreceivedetail where PaymentReceiveID IN (" + mapItem.get("PaymentReceiveID") + ")", "PaymentReceiveDetail", _timeStamp);
                                Log.d("File created", "" + mapItem.toString());
                            } else if (x.equals("store damage lost")) {
                                filename = (isMain ? ((GenericData) spStore.getSelectedItem()).getGenericDataCode() : Helper.storeCode) + "_DamageLost" + format;
                                // Damage and lost records match the picked codes against
                                // damagecode.
                                exportQueryToCsv(ctx, "select tbldamageandloststock.* from tbldamageandloststock where damagecode in (" + ids + ")", "DamageAndLostStock", _timeStamp);


                            } else if (x.equals("store item discount")) {
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_ItemDiscount" + format;
                                // Item discounts, coupons, bulk offers and rewards each filter
                                // their own table's id column with the offer ids picked through
                                // SearchOffer.
                                exportQueryToCsv(ctx, "select TblItemDiscount.* from TblItemDiscount where id in (" + ids + ")", "ItemDiscount", _timeStamp);


                            } else if (x.equals("store discount coupon")) {
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_DiscountCoupon" + format;
                                exportQueryToCsv(ctx, "select TblDiscountCoupon.* from TblDiscountCoupon where id in (" + ids + ")", "DiscountCoupon", _timeStamp);


                            } else if (x.equals("store bulk offer")) {
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_BulkOffer" + format;
                                exportQueryToCsv(ctx, "select TblBulkOffer.* from TblBulkOffer where id in (" + ids + ")", "BulkOffer", _timeStamp);


                            } else if (x.equals("store reward program")) {
                                filename = ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "_RewardProgram" + format;
                                exportQueryToCsv(ctx, "select TblReward.* from TblReward where id in (" + ids + ")", "Reward", _timeStamp);


                            } else if (x.equals("store kitchen order")) {
                                // Kitchen orders are named like transfer slips, after the target
                                // store at the main store and this store elsewhere.
                                filename = (isMain ? ((GenericData) spStore.getSelectedItem()).getGenericDataCode()
                                        : Helper.storeCode) + "_KitchenOrder" + format;
                                HashMap<String, String> mapItem = exportQueryToCsv(ctx, "select tblkitchenorder.* from tblkitchenorder where kitchenorderid in (" + ids + ")", "KitchenOrder", _timeStamp);
                                // Order details follow the KitchenOrderID values returned by the
                                // order export.
                                if (!mapItem.get("KitchenOrderID").equals(""))
                                    exportQueryToCsv(ctx, "select tblkitchenorderdetail.* from tblkitchenorderdetail where kitchenorderid IN (" + mapItem.get("KitchenOrderID") + ")", "KitchenOrderDetail", _timeStamp);
                                Log.d("File created", "" + mapItem.toString());

                            }


                        } catch (Exception ex) {
                            // Any failure here, including a key missing from a returned map, is
                            // logged, and the zip step below still runs.
                            Log.d("CSV export error", ex.getMessage());
                        }
                        try {
                            // An empty filename means no branch named a file, so the task ends
                            // with false.
                            if (!filename.equals("")) {
                                ContextWrapper cw = new ContextWrapper(ctx);
                                // getDir creates the private importexport directory when needed,
                                // so the exists check normally passes.
                                File directory = cw.getDir("importexport", Context.MODE_PRIVATE);
                                if (directory.exists()) {
                                    // Every added file is encrypted. The ZipFile built below
                                    // writes filename_timestamp.zip next to the timestamp folder
                                    // and adds only this run's files from
                                    // importexport/<timestamp>.
                                    ZipParameters zp = new ZipParameters();
                                    zp.setEncryptFiles(true);
                                    // AES encryption uses the password given to the ZipFile
                                    // constructor as a char array.
                                    zp.setEncryptionMethod(EncryptionMethod.AES);
                                    //initialize zip file
                                    ZipFile zipFile = new ZipFile(new File(directory, filename + "_" + _timeStamp + ".zip"), "ZIP_PASSWORD".toCharArray());
                                    //add the exported files into the zip file
                                    zipFile.addFiles(Arrays.asList(new File(directory.getAbsolutePath() + "/" + _timeStamp).listFiles()), zp);
                                    // Deleting the CSV folder after zipping leaves only the zip.
                                    // java.io.File collapses the doubled slash, so this is the
                                    // same folder the files were taken from.
                                    deleteDirectory(new File(directory.getAbsolutePath() + "//" + _timeStamp));
                                    // Same path as the ZipFile above, rebuilt for the copy and the
                                    // upload.
                                    File file = new File(directory, filename + "_" + _timeStamp + ".zip");
                                    try {
                                        // The Downloads/CFPOS copy is optional: without storage
                                        // permission, or when the copy throws, the upload still
                                        // proceeds.
                                        if (hasStoragePermission(ctx)) {
                                            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "//CFPOS");
                                            copyFile(file.getPath(), dir.getPath());
                                        }
                                    } catch (Exception ex) {
                                        Log.d("File copy error", ex.getMessage());
                                    }
                                    // The whole zip is read into memory for the service call.
                                    byte[] bytes = FileUtils.readFileToByteArray(file);
                                    HashMap<String, Object> mapData = new HashMap<String, Object>();
                                    // The keys f, folder, fileName and pass form the request that
                                    // callService sends as UploadFileEx. The folder is
                                    // online_store plus a backslash and the email from Helper, and
                                    // the file name is that email, an underscore and the zip name.
                                    mapData.put(("f"), bytes);
                                    mapData.put(("folder"), "online_store\\" + email);
                                    mapData.put(("fileName"), email + "_" + file.getName());
                                    mapData.put(("pass"), "UPLOAD_PASSWORD");
                                    boolean finishedSuccessEx = false;
                                    try {
                                        // An exception from the service leaves finishedSuccessEx
                                        // false, which keeps the local zip.
                                        finishedSuccessEx = callService("UploadFileEx", mapData);
                                    } catch (Exception ex) {
                                    }

                                    // java.nio.file.Files exists only from API 26, so older
                                    // devices keep the zip even after a successful upload.
                                    if (finishedSuccessEx && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        Files.deleteIfExists(file.toPath());
                                    // true means a zip was built; a failed upload does not change
                                    // it.
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("Zip export error", ex.getMessage());
                        }
                        // Reached when filename is empty, the directory is missing, or zipping or
                        // reading the file threw.
                        return false;

                    }

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before doInBackground. Because the dialog is
                        // cancelable, back dismisses it, but no cancel listener is set, so the
                        // task keeps running.
                        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
                        pd.setMessage("Exporting data, " +
                                "Please wait...");
                        pd.setCancelable(true);
                        pd.setIndeterminate(true);
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        // onStop may already have dismissed and nulled pd.
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // On success the picked rows are cleared and a toast points to the
                        // Downloads copy. On false the rows stay, so the same selection can be
                        // exported again.
                        if (isSuccess) {
                            initData();
                            Toast.makeText(getApplicationContext(), "Data successfully exported. Also check download/cfpos folder", Toast.LENGTH_SHORT).show();
                        }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
            }
        });


        // Opens the search screen for the chosen type; its picks come back through
        // onActivityResult. Each screen gets parent ix and, where needed, a filterData SQL
        // fragment.
        btnCustomize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No search opens without a real data type.
                if (spDataItem.getSelectedItem() == null || spDataItem.getSelectedItem().toString().equals("") || spDataItem.getSelectedItem().toString().equals("..."))
                    return;
                try {
                    String x = spDataItem.getSelectedItem().toString().toLowerCase();
                    Intent intent;
                    // Items need no store filter, and SearchProductEx gets no extras.
                    if (x.equals("store inventory")) {
                        intent = new Intent(ctx, SearchProductEx.class);
                        startActivityForResult(intent, returnSearch);

                    } else if (x.equals("store transfer slip")) {
                        // At the main store, transfer slip, main menu and table searches need a
                        // chosen store, since their filter uses its code.
                        if (isMain && (spStore.getSelectedItem() == null || spStore.getSelectedItem().toString().equals("") || spStore.getSelectedItem().toString().equals("...")))
                            return;
                        intent = new Intent(ctx, SearchTransferSlip.class);
                        intent.putExtra("parent", "ix");
                        // At the main store the search is limited to slips whose comma-separated
                        // ToStoreCode contains the chosen code. Wrapping both sides in commas
                        // means code S2 matches S1,S2 (as ,S1,S2,) but not S22. Other stores send
                        // an empty filter.
                        String whereCondition = isMain ? " WHERE (',' || rtrim(ToStoreCode) || ',') LIKE '%,'||'" + ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "'||',%' " : "";
                        intent.putExtra("filterData", whereCondition);
                        startActivityForResult(intent, returnSearch);

                    } else if (x.equals("store main menu")) {
                        if (isMain && (spStore.getSelectedItem() == null || spStore.getSelectedItem().toString().equals("") || spStore.getSelectedItem().toString().equals("...")))
                            return;
                        intent = new Intent(ctx, SearchMainMenu.class);
                        intent.putExtra("parent", "ix");
                        // Same comma-wrapped match as for transfer slips, here on the menu's
                        // StoreCode list.
                        String whereCondition = isMain ? " WHERE (',' || rtrim(StoreCode) || ',') LIKE '%,'||'" + ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "'||',%' " : "";
                        intent.putExtra("filterData", whereCondition);
                        startActivityForResult(intent, returnSearch);

                    } else if (x.equals("store table")) {
                        if (isMain && (spStore.getSelectedItem() == null || spStore.getSelectedItem().toString().equals("") || spStore.getSelectedItem().toString().equals("...")))
                            return;
                        intent = new Intent(ctx, SearchResTable.class);
                        intent.putExtra("parent", "ix");
                        // Same comma-wrapped match on the table's StoreCode list.
                        String whereCondition = isMain ? " WHERE (',' || rtrim(StoreCode) || ',') LIKE '%,'||'" + ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "'||',%' " : "";
                        intent.putExtra("filterData", whereCondition);
                        startActivityForResult(intent, returnSearch);

                    } else if (x.equals("store customer")) {
                        // Customer and employee searches need a chosen store at any store, since
                        // they filter on it.
                        if (spStore.getSelectedItem() == null || spStore.getSelectedItem().toString().equals("") || spStore.getSelectedItem().toString().equals("..."))
                            return;
                        intent = new Intent(ctx, SearchCustomer.class);
                        intent.putExtra("parent", "ix");
                        // Contacts filter on an exact StoreCode match with the chosen store's
                        // code.
                        intent.putExtra("filterData", " WHERE StoreCode = '" + ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "' ");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store employee")) {
                        if (spStore.getSelectedItem() == null || spStore.getSelectedItem().toString().equals("") || spStore.getSelectedItem().toString().equals("..."))
                            return;
                        intent = new Intent(ctx, SearchEmployee.class);
                        intent.putExtra("parent", "ix");
                        intent.putExtra("filterData", " WHERE StoreCode = '" + ((GenericData) spStore.getSelectedItem()).getGenericDataCode() + "' ");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store sales")) {
                        intent = new Intent(ctx, SearchSale.class);
                        intent.putExtra("parent", "ix");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store sales return")) {
                        // Sales return opens the same SearchSale screen with the same extras as
                        // sales.
                        intent = new Intent(ctx, SearchSale.class);
                        intent.putExtra("parent", "ix");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store damage lost")) {
                        intent = new Intent(ctx, SearchDamageLost.class);
                        intent.putExtra("parent", "ix");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store item discount")) {
                        // One search screen serves four offer kinds, and the table extra tells it
                        // which one. The reward program uses loyalty.
                        intent = new Intent(ctx, SearchOffer.class);
                        intent.putExtra("parent", "ix");
                        intent.putExtra("table", "itemdiscount");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store discount coupon")) {
                        intent = new Intent(ctx, SearchOffer.class);
                        intent.putExtra("parent", "ix");
                        intent.putExtra("table", "discountcoupon");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store bulk offer")) {
                        intent = new Intent(ctx, SearchOffer.class);
                        intent.putExtra("parent", "ix");
                        intent.putExtra("table", "bulkoffer");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store reward program")) {
                        intent = new Intent(ctx, SearchOffer.class);
                        intent.putExtra("parent", "ix");
                        intent.putExtra("table", "loyalty");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store payment receive")) {
                        intent = new Intent(ctx, SearchPayment.class);
                        intent.putExtra("parent", "ix");
                        startActivityForResult(intent, returnSearch);
                    } else if (x.equals("store kitchen order")) {
                        intent = new Intent(ctx, SearchKitchenOrder.class);
                        intent.putExtra("parent", "ix");
                        startActivityForResult(intent, returnSearch);

                    }


                } catch (Exception ex) {
                    // Any failure while building or starting the intent is printed, and no screen
                    // opens.
                    ex.printStackTrace();
                }


            }
        });


        // From here on, this.list is the ListView field, not the spinner's string list above.
        this.list = (ListView) findViewById(R.id.lvItem);
        this.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.list.setItemsCanFocus(true);
        // Getting adapter by passing xml data ArrayList
        mylist = new ArrayList<HashMap<String, String>>();

        // getView is overridden so each row can carry a delete button. The overridden getView
        // binds the four keys itself, so the from/to arrays given here are not used for binding.
        mSchedule = new SimpleAdapter(this,
                mylist, R.layout.item_data_row,
                new String[]{"id", "header", "data1", "data2"},
                new int[]{R.id.id, R.id.header, R.id.data1, R.id.data2}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                // A row is inflated once and its views are cached in a ViewHolder stored as the
                // view tag; recycled rows reuse it.
                if (convertView == null) {
                    holder = new ViewHolder();
                    LayoutInflater vi = (LayoutInflater) ctx
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_data_row, null, true);
                    holder.id = (TextView) convertView.findViewById(R.id.id);
                    holder.header = (TextView) convertView.findViewById(R.id.header);
                    holder.data1 = (TextView) convertView.findViewById(R.id.data1);
                    holder.data2 = (TextView) convertView.findViewById(R.id.data2);
                    holder.btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();

                }
                // Read from the tag in both cases, so it is the same holder as above.
                ViewHolder finalHolder = (ViewHolder) convertView.getTag();

                // getItem returns the map at this position in mylist.
                HashMap<String, String> item = (HashMap<String, String>) getItem(position);

                finalHolder.id.setText(item.get("id"));
                finalHolder.header.setText(item.get("header"));
                finalHolder.data1.setText(item.get("data1"));
                finalHolder.data2.setText(item.get("data2"));
                // The listener is set on every bind, so a recycled row removes the map it
                // currently shows, captured here as item.
                finalHolder.btnDelete.setOnClickListener(view -> {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage("This record will be deleted.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Removes by map equality. Ids are unique in mylist, so this matches
                            // the one row shown.
                            mylist.remove(item);
                            ((SimpleAdapter) ExportActivity.this.list.getAdapter()).notifyDataSetChanged();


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

                });

                return convertView;
            }

            // Caches the four text views and the delete icon of one inflated row.
            class ViewHolder {
                TextView id;
                TextView header;
                TextView data1;

                TextView data2;

                ImageView btnDelete;

            }
        };
        // From here the ListView shows mylist, and later changes need only notifyDataSetChanged.
        this.list.setAdapter(mSchedule);
        if (isMain) {
        } else {
        }
        // Starts with an empty list and a refreshed adapter.
        initData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        // The shared menu_pos menu is inflated and then passed to Helper's setupMenu.
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        setupMenu(mnu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // handleMenuItem sees every item id first, including home and save, before the local cases
        // below.
        handleMenuItem(ctx, id);
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // The home arrow closes the screen, and unexported picks are lost.
            finish();
            return true;
        }

        if (id == R.id.save) {
            // Save only runs SaveData, which validates and logs.
            SaveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing here keeps the dialog from outliving the stopped activity. Nulling pd tells
     * onPostExecute not to dismiss it again.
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
     * Always returns true, so SaveData never stops early.
     */
    public boolean validate() {


        return true;
    }
}
