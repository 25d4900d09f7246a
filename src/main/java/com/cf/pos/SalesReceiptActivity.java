/*
 * Runs a point-of-sale receipt screen that keeps a cart of item rows, prices it, and posts it as a
 * sale or a held sale. Each row is a string map in mylist, shown through a SimpleAdapter, and
 * rowCalc rebuilds the subtotal, tax, discount and total after every change. Items are added by
 * typed search, barcode scan, the item picker or the landscape browsers. Each of these ends in a
 * cf_search call: callWebMethod runs it on a worker thread, as SOAP online or as SQL on the local
 * database, and posts the reply as message 0 to handler, which acts on the reply's method and
 * success fields. Changing a row's quantity sends a cf_get_bulkitem check that adds free rows, or
 * an item discount, linked to the buying row by its PK. InitData resets every shared field for the
 * next receipt, and the package-private hooks let a subclass change the layout, the stock rule,
 * the extra sale parameters and the receipt note.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Screen state lives in instance fields rather than being passed between methods: the cart,
 * payment amounts, chosen customer and employee, and loyalty figures are all set by listeners and
 * dialogs and read together when SaveData or the hold button builds its request.
 */
public class SalesReceiptActivity extends AppCompatActivity {
    
    /**
     * Both pbcon and act are set to this activity in onCreate; pbcon serves as the Context for
     * dialogs and toasts, act as the Activity passed to Helper calls and the scanner.
     */
    Context pbcon;
    Activity act;
    /**
     * One shared progress dialog: every callWebMethod call except cf_get_bulkitem replaces it with
     * a new one, and handler dismisses whichever dialog is current when a reply arrives.
     */
    ProgressDialog pd;
    private String resp;
    /**
     * A single request code is used for every picker screen; onActivityResult tells the results
     * apart by their "Method" extra, not by this code.
     */
    int returnSearch = 9999;
    
    /**
     * _invNo is filled by Helper.nextNumber in InitData, and its text becomes invoice_no when
     * saving and the key for the printed receipt queries.
     */
    EditText _invNo;
    EditText _invDt;
    /**
     * _pInvNo shows a previous invoice number only when the activity is started with an InvoiceNo
     * extra; InitData clears it.
     */
    EditText _pInvNo;
    EditText _subTotal;
    EditText _disc;
    EditText _tax;
    EditText _change;
    EditText _total;
    /**
     * Shows the summed quantity in parentheses, e.g. "(5.00)", written by rowCalc.
     */
    TextView _totalQty;
    EditText txtCustomer;
    
    Button btnPayment;
    Button btnServed;
    Button btnRedeem;
    Button btnDisc;
    Button btnCustomer;
    TextView txtRedeem;
    
    /**
     * Index of the selected cart row, or -1 for none; the plus, minus and remove buttons act only
     * when it is above -1, and it is reset to -1 wherever rows are removed or the cart is
     * replaced.
     */
    int _position = -1;
    
    SimpleAdapter mSchedule;
    /**
     * The cart. Each map holds PK, ItemId, MeasureID, ColorID, ItemCode, Item, Price, AverageCost,
     * Qty, MaxQty, Disc, HasBulkOffer and Total, plus PrevDisc once a bulk discount has touched
     * it; all amounts are two-decimal strings. A row whose Total is "0.00" is a free bulk row and
     * shares its PK with the row that earned it.
     */
    ArrayList<HashMap<String, String>> mylist = null;
    ListView list;
    Menu mnu;
    
    /**
     * Set to 1 by the payment dialog when any card amount is entered, and to 0 otherwise; sent as
     * "method" with the sale.
     */
    int _paymentMethod = 0;  // cash or card
    /**
     * _amtReceived is the sum of _amtCash and _amtCard after the payment dialog is saved; SaveData
     * compares it with the total to decide whether credit needs a customer.
     */
    double _amtReceived;
    double _amtCard;
    double _amtCash;
    /**
     * The tax amount rowCalc last computed, posted as tax_amount alongside the tax percentage.
     */
    double _amtTax;
    String _dtlCard;
    /**
     * _itemDisc and _itemQty hold the value last shown or saved in the item discount and quantity
     * dialogs; they prefill those dialogs and appear in log lines.
     */
    String _itemDisc = "0.00";
    String _itemQty = "0.00";
    
    EditText txtCashM;
    EditText txtCardM;
    EditText txtCardMDetail;
    
    String _received;
    String _employeeID = "";
    String _customerID = "";
    String _employeeCode = "";
    String _customerCode = "";
    String _cusDisc = "";
    /**
     * Carries the UID of a recalled held sale into SaveData's "uid" parameter; it stays empty for
     * a fresh receipt and InitData clears it.
     */
    String _uID = "";
    
    int maxRowTy = 15;
    int currentPageTy = 1;
    int totalPageTy = 0;
    
    /**
     * Loyalty rates and target loaded by CheckReward for the chosen customer and sent unchanged
     * with the sale; InitRewardData puts them back to "0.00".
     */
    String C_Rate = "0.00";
    String A_Rate = "0.00";
    String A_Target = "0.00"; //Target
    
    /**
     * Point and amount balances of the chosen customer, GivenRewardAmount set by the redeem
     * dialog, GetReward true once the customer is found in the program, and notifyAward appended
     * to the customer's shown name.
     */
    String TotalRewardPoint = "0.00";
    String TotalRewardAmount = "0.00";
    String GivenRewardAmount = "0.00";
    boolean GetReward = false;
    String notifyAward = "";
    /**
     * The search box; its drop-down is filled in onCreate, and choosing an entry searches by that
     * item's code.
     */
    AutoCompleteTextView edittext;
    LinearLayout _itembrowser;
    LinearLayout _catbrowser;
    
    /**
     * Runs on the main thread, since the Handler is created while the activity is constructed
     * there, so every branch below may change the cart and views. Only message 0 is handled. A
     * reply is reduced to a JSON array, then the method and success values of its first element
     * pick the branches; more than one can run, and any exception ends the chain with the progress
     * dialog still dismissed afterwards.
     */
    public Handler handler = new Handler(message -> {
        if (message.what == 0) {
            String resp = (String) message.obj;
            try {
                if (pd != null)
                    pd.dismiss();
                
                // Online replies are a single JSON object and are wrapped in brackets; local
                // replies are already an array of rows.
                JSONArray jsonArray = new JSONArray();
                if (!Helper.useLocalDb)
                    jsonArray = new JSONArray("[" + resp + "]");
                else
                    jsonArray = new JSONArray(resp);
                
                String method = jsonArray.getJSONObject(0).getString("method");
                String status = jsonArray.getJSONObject(0).getString("success");
                
                // A failed bulk check means no offer applies to the row with this PK, so every
                // free row carrying that PK (Total "0.00") is dropped while the paid row stays.
                if (method.equals("cf_get_bulkitem") && status.equals("0")) {
                    String pk = jsonArray.getJSONObject(0).getString("pk");
                    
                    // Removal goes through the iterator so the list can shrink during the loop
                    // without a ConcurrentModificationException.
                    Iterator<HashMap<String, String>> iter = mylist.iterator();
                    while (iter.hasNext()) {
                        HashMap<String, String> map = iter.next();
                        if (map.get("PK").equals(pk) && map.get("Total").equals("0.00")) {
                            iter.remove();
                            _position = -1;
                            rowCalc();
                            selectLastRow();
                        }
                    }
                }
                
                // A successful bulk check returns offer rows. A row with GetDisc set is a discount
                // on the buying item; otherwise it is a free item to add at zero price with the
                // quantity in GetQty.
                if (method.equals("cf_get_bulkitem") && status.equals("1")) {
                    String originData = "";
                    
                    String pk = jsonArray.getJSONObject(0).getString("pk");
                    // Online, the rows arrive as a JSON string in the jsondata field; locally the
                    // reply array is itself the row data.
                    if (!Helper.useLocalDb)
                        originData = jsonArray.getJSONObject(0).getString("jsondata");
                    else
                        originData = jsonArray.toString();
                    
                    try {
                        JSONArray bulkIT = new JSONArray(originData);
                        for (int i = 0; i < bulkIT.length(); i++) {
                            JSONObject item = bulkIT.getJSONObject(i);
                            
                            String dscParser = item.getString("GetDisc");
                            // The discount is applied only when item discounts are allowed, to
                            // every paid row of that item; free rows of the same item are left
                            // alone.
                            if (!dscParser.equals("") && Helper.allowItemDiscount) {
                                String itemid = bulkIT.getJSONObject(i).getString("ItemID");
                                
                                Iterator<HashMap<String, String>> iter = mylist.iterator();
                                while (iter.hasNext()) {
                                    HashMap<String, String> map = iter.next();
                                    if (map.get("ItemId").equals(itemid) && !map.get("Total").equals("0.00")) {
                                        
                                        // The row's own discount is saved once, before the first
                                        // offer overwrites it, so later offers cannot replace it;
                                        // callWebMethod restores it from PrevDisc when the offer
                                        // no longer applies.
                                        if (map.get("PrevDisc") == null) {
                                            String originDisc = map.get("Disc");
                                            map.put("PrevDisc", originDisc);
                                        }
                                        
                                        float disc = Float.valueOf(dscParser);
                                        map.put("Disc", toDec(disc));
                                        float price = Float.valueOf(map.get("Price"));
                                        float qty = Float.valueOf(map.get("Qty"));
                                        // Line total with the offer percentage: price 100, qty 3,
                                        // disc 10 gives 300 - 30 = "270.00".
                                        map.put("Total", toDec((price * qty) - ((price * qty * disc) / 100)));
                                    }
                                }
                                rowCalc();
                            }
                            
                            // A discount offer ends the processing of this response
                            if (!dscParser.equals("")) {
                                if (pd != null)
                                    pd.dismiss();
                                
                                return false;
                            }
                            
                            
                            String itemid = bulkIT.getJSONObject(i).getString("ItemID");
                            String itemcode = bulkIT.getJSONObject(i).getString("ItemCode");
                            String itemname = bulkIT.getJSONObject(i).getString("ItemName");
                            
                            String measureid = bulkIT.getJSONObject(i).getString("MeasureCode");
                            String colorid = bulkIT.getJSONObject(i).getString("ColorCode");
                            String colorname = bulkIT.getJSONObject(i).getString("ColorName");
                            String qty = bulkIT.getJSONObject(i).getString("QuentityOnHand");
                            String hasbulkoffer = bulkIT.getJSONObject(i).getString("HasBulkOffer");
                            String bulkqty = bulkIT.getJSONObject(i).getString("GetQty");
                            
                            // Free rows are offered only while the free item has stock on hand;
                            // otherwise a toast reports zero stock and the next offer row is read.
                            if (Float.valueOf(qty) > 0) {
                                // A free row takes the buying row's PK from the reply, price and
                                // cost "0.00" and a zero total, which is how the rest of the
                                // screen recognises it as free.
                                HashMap<String, String> map = new HashMap<>();
                                map.put("PK", pk);
                                map.put("ItemId", itemid);
                                map.put("MeasureID", "");
                                map.put("ColorID", "");
                                map.put("ItemCode", itemcode);
                                map.put("Item", itemname);
                                map.put("Price", toDec(Float.valueOf("0.00")));
                                map.put("AverageCost", toDec(Float.valueOf("0.00")));
                                map.put("Qty", toDec(Float.valueOf(bulkqty)));
                                map.put("Disc", "0.00");
                                map.put("MaxQty", qty);
                                map.put("HasBulkOffer", hasbulkoffer);
                                map.put("Total", toDec(Float.valueOf("0.00") * (Float.valueOf(bulkqty))));
                                
                                // An existing free row of the same item is updated instead of
                                // adding a second one; the match is by item id and zero total, not
                                // by PK.
                                boolean isDuplicate = false;
                                Iterator<HashMap<String, String>> iter = mylist.iterator();
                                while (iter.hasNext()) {
                                    HashMap<String, String> mp = iter.next();
                                    if (mp.get("ItemId").equals(itemid) && mp.get("Total").equals("0.00")) {
                                        // When that free row already holds the item's whole stock
                                        // on hand, processing of the reply stops here.
                                        if (Float.valueOf(qty).floatValue() == Float.valueOf(mp.get("Qty")).floatValue()) {
                                            if (pd != null)
                                                pd.dismiss();
                                            
                                            return false;
                                        }
                                        
                                        mp.put("ItemCode", mp.get("ItemCode"));
                                        // The free quantity is replaced, not added to, because
                                        // GetQty is computed from the buying row's full quantity.
                                        mp.put("Qty", toDec(Float.valueOf(bulkqty)));
                                        mp.put("Disc", "0.00");
                                        mp.put("Total", "0.00");
                                        
                                        isDuplicate = true;
                                    }
                                }
                                
                                // New free rows go to the end of the list, while searched rows go
                                // to the front.
                                if (!isDuplicate) {
                                    mylist.add(map);
                                }
                                
                                rowCalc();
                                Log.d("Bulk item", "" + itemid);
                                continue;
                            }
                            
                            Toast.makeText(pbcon, "On hand qty is zero.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.d("JSON Bulkitem: ", "Error in item parser.");
                    }
                }
                
                // A coupon discount is taken only when it is not tied to particular customers
                // (customer_data empty); it then becomes the header discount and is kept in
                // _cusDisc.
                if (method.equals("cf_coupon") && (status.equals("1") && Helper.allowCouponDiscount)) {
                    String cusDisc = "";
                    String originData = "";
                    if (!Helper.useLocalDb)
                        originData = jsonArray.getJSONObject(0).getString("jsondata");
                    else
                        originData = jsonArray.toString();
                    
                    JSONArray jsonCoupon = new JSONArray(originData);
                    cusDisc = jsonCoupon.getJSONObject(0).getString("disc");
                    String customerData = jsonCoupon.getJSONObject(0).getString("customer_data");
                    
                    if (customerData.isEmpty()) {
                        if (cusDisc != null && !cusDisc.isEmpty()) {
                            _cusDisc = cusDisc;
                            _disc.setText(cusDisc);
                            rowCalc();
                        }
                    }
                }
                
                // After a successful hold the screen is reset for a new receipt; after a failed
                // one the server's message is shown and the cart is kept.
                if (method.equals("cf_sale_hold") && status.equals("1")) {
                    Toast.makeText(pbcon, "Sales hold. ", Toast.LENGTH_SHORT).show();
                    InitData();
                }
                
                if (method.equals("cf_sale_hold") && status.equals("0")) {
                    String msg = jsonArray.getJSONObject(0).getString("msg");
                    Toast.makeText(pbcon, "Sales failed to hold. " + msg, Toast.LENGTH_SHORT).show();
                }
                
                // After a saved sale the receipt is rebuilt from the stored sale by invoice
                // number, printed, and the screen reset.
                if (method.equals("cf_sale") && status.equals("1")) {
                    // Single quotes are doubled so the invoice number stays inside its SQL
                    // literal: O'N becomes O''N.
                    String inv = _invNo.getText().toString().replace("'", "''");
                    if (!inv.equals("")) {
                        
                        // Header block: invoice, date, cashier name and counter for this invoice.
                        String sqlHeader = "select InvoiceNo as Invoice, InvoiceDate as [Date],U.UserName as Salesman, Cn.CounterName as Counter from TblSale \n" +
                                "left join TblContact as Cs on Cs.ContactID = TblSale.ContactID\n" +
                                "left join TblContact as Em on Em.ContactID = TblSale.EmployeeID\n" +
                                "left join Security_Users as U on U.UserID = TblSale.CashierID\n" +
                                "left join TblCounter as Cn on Cn.CounterID = TblSale.CounterID\n" +
                                "WHERE TblSale.InvoiceNo ='" + inv + "'";
                        
                        // Detail block in SQLite syntax: item name, measure and, when a color is
                        // set, its name, with amounts formatted to two decimals by printf.
                        String sqlDetails = "select It.ItemName || ', ' || Me.MeasureDesc || case when ifnull(Sd.ColorID,0) = 0 THEN '' ELSE ', ' || ifnull(Co.ColorName,'') END as Item, \n" +
                                "printf('%.2f', Sd.ItemQuantity) as Qty, printf('%.2f', Sd.UnitePrice) as Price, printf('%.2f', Sd.Disc) as Disc, printf('%.2f', Sd.TotalPrice) as Total\n" +
                                "from TblSale \n" +
                                "left join TblSaleDetail as Sd on Sd.SaleID = TblSale.SaleID\n" +
                                "left join TblItem as It on It.ItemID = Sd.ItemID\n" +
                                "left join TblColor as Co on Co.ColorID = Sd.ColorID\n" +
                                "left join TblMeasure as Me on Me.MeasureID = It.MeasureID\n" +
                                "WHERE TblSale.InvoiceNo ='" + inv + "'";
                        
                        // The join with TblSaleDetail gives one row per sold line, so header
                        // columns go through Max to yield a single value while quantities are
                        // summed; Change is AmountGiven minus TotalTk.
                        String sqlFooter = "select \n" +
                                "printf('%.2f', Max(TblSale.SubTotal)) as [Sub Total],\n" +
                                "printf('%.2f', Sum(sd.ItemQuantity)) as [Total Qty], \n" +
                                "printf('%.2f', Max(TblSale.DiscountPercentage)) as [Disc(%)],\n" +
                                "printf('%.2f', Max(TblSale.TaxPercentage)) as [Vat/Tax(%)], \n" +
                                "printf('%.2f', Max(TblSale.TotalTk)) as [Total], \n" +
                                "printf('%.2f', Max(TblSale.AmountGiven)) as [Paid],\n" +
                                "printf('%.2f', Max(TblSale.CashAmount)) as [Cash],\n" +
                                "printf('%.2f', Max(TblSale.CardAmount)) as [Card],\n" +
                                "printf('%.2f', Max(TblSale.AmountGiven) - Max(TblSale.TotalTk)) as [Change] \n" +
                                " from TblSale \n" +
                                "left join TblSaleDetail as Sd on Sd.SaleID = TblSale.SaleID\n" +
                                "WHERE TblSale.InvoiceNo ='" + inv + "'";
                        
                        // Closing block: invoice, customer and server names, blank when not set,
                        // and a thank-you line naming the company that owns the counter's store.
                        String sqlFooter1 = "select InvoiceNo as Invoice, \n" +
                                "case when TblSale.ContactID IS NULL THEN '' ELSE Cs.Titel || ' ' || Cs.FirstName || ' ' || Cs.LastName END as Customer,\n" +
                                "case when TblSale.EmployeeID IS NULL THEN '' ELSE Em.Titel || ' ' || Em.FirstName || ' ' || Em.LastName END as [Served By],\n" +
                                "'Thank you for shopping with ' || Cmy.CompanyName as ''\n" +
                                "from TblSale \n" +
                                "left join TblContact as Cs on Cs.ContactID = TblSale.ContactID\n" +
                                "left join TblContact as Em on Em.ContactID = TblSale.EmployeeID\n" +
                                "left join Security_Users as U on U.UserID = TblSale.CashierID\n" +
                                "left join TblCounter as Cn on Cn.CounterID = TblSale.CounterID\n" +
                                "left join TblStore as St on St.StoreID = Cn.StoreID\n" +
                                "left join TblCompany as Cmy on Cmy.CompanyID = St.CompanyID\n" +
                                "WHERE TblSale.InvoiceNo ='" + inv + "'";
                        
                        // Online the sale is on the server, which runs T-SQL: + for ||, isnull for
                        // ifnull and decimal(18,2) for printf('%.2f').
                        if (!Helper.useLocalDb) {
                            sqlDetails = "select It.ItemName + ', ' + case when isnull(Sd.ColorID,0) = 0 THEN Me.MeasureDesc ELSE Me.MeasureDesc + ', ' + isnull(Co.ColorName,'') END as Item, \n" +
                                    "cast(Sd.ItemQuantity as decimal(18,2)) as Qty, cast(Sd.UnitePrice as decimal(18,2)) as Price, cast(Sd.Disc as decimal(18,2)) as Disc, cast(Sd.TotalPrice as decimal(18,2)) as Total\n" +
                                    "from TblSale \n" +
                                    "left join TblSaleDetail as Sd on Sd.SaleID = TblSale.SaleID\n" +
                                    "left join TblItem as It on It.ItemID = Sd.ItemID\n" +
                                    "left join TblColor as Co on Co.ColorID = Sd.ColorID\n" +
                                    "left join TblMeasure as Me on Me.MeasureID = It.MeasureID\n" +
                                    "WHERE TblSale.InvoiceNo ='" + inv + "'";
                            // Rewrites each footer column for T-SQL: "printf('%.2f',
                            // Max(TblSale.SubTotal)) as [Sub Total]" becomes
                            // "cast(Max(TblSale.SubTotal) as decimal(18,2)) as [Sub Total]".
                            sqlFooter = sqlFooter.replace("printf('%.2f', ", "cast(").replace(")) as [", ") as decimal(18,2)) as [");
                            sqlFooter1 = sqlFooter1.replace("||", "+");
                        }
                        
                        // Helper.loadInvoiceData builds the receipt tables from the four queries,
                        // with the subclass's receiptNote and a width of "400".
                        String tableHeader = Helper.loadInvoiceData(sqlHeader, sqlDetails, sqlFooter, sqlFooter1, receiptNote(), "", "invoice", "400");
                        String storeName = "";
                        
                        // Store and company names are read from the local database in both modes.
                        JSONArray jstore = Helper.queryLocalDb("Select St.*,Cmy.CompanyName From TblStore as St left join TblCompany as Cmy on Cmy.CompanyID = St.CompanyID Where St.StoreID = '" + Helper.storeId + "'");
                        if (jstore.length() > 0) {
                            try {
                                // With stackAddress on, the store name is left out and the street
                                // goes on its own line under the company name.
                                if (Helper.stackAddress)
                                    storeName = jstore.getJSONObject(0).get("CompanyName").toString() + "<br/>" + jstore.getJSONObject(0).get("StoreStreet").toString();
                                else
                                    storeName = jstore.getJSONObject(0).get("CompanyName").toString() + ", " + jstore.getJSONObject(0).get("StoreName").toString() + "<br/>" + jstore.getJSONObject(0).get("StoreStreet").toString();
                                
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // The tables are wrapped in the receipt page, titled and centred, and
                        // passed to Helper.printReceipt.
                        String rcHtml = Helper.buildReceiptHtml(pbcon, "Sales Receipt", storeName, tableHeader, "400", "", "center", false);
                        Helper.printReceipt(pbcon, rcHtml, "endofday", true);
                    }
                    
                    Toast.makeText(pbcon, "Sales data saved.", Toast.LENGTH_SHORT).show();
                    InitData();
                }
                
                if (method.equals("cf_sale") && status.equals("0")) {
                    String msg = jsonArray.getJSONObject(0).getString("msg");
                    Toast.makeText(pbcon, "Sales data not saved. " + msg, Toast.LENGTH_SHORT).show();
                }
                
                // A customer found by code comes back as cf_setdisc: it selects that customer and
                // applies the coupon percentage as the header discount. Online the key is "Disc",
                // locally "disc", matching the column name each source returns.
                if (method.equals("cf_setdisc") && status.equals("1") && Helper.allowCouponDiscount) {
                    String originData = "";
                    if (!Helper.useLocalDb)
                        originData = jsonArray.getJSONObject(0).getString("jsondata");
                    else
                        originData = jsonArray.toString();
                    
                    try {
                        JSONArray bulkIT = new JSONArray(originData);
                        String dscParser = "";
                        if (!Helper.useLocalDb)
                            dscParser = bulkIT.getJSONObject(0).getString("Disc");
                        else
                            dscParser = bulkIT.getJSONObject(0).getString("disc");
                        
                        if (dscParser != null && !dscParser.isEmpty()) {
                            _customerID = bulkIT.getJSONObject(0).getString("CustomerID").toString();
                            // CheckReward runs before the name is shown so that notifyAward is
                            // already set and the loyalty note appears after the name.
                            CheckReward();
                            txtCustomer.setText(bulkIT.getJSONObject(0).getString("Title").toString() + " " + bulkIT.getJSONObject(0).getString("FirstName").toString() + " " + bulkIT.getJSONObject(0).getString("LastName").toString() + notifyAward);
                            
                            _disc.setText(dscParser);
                            rowCalc();
                            
                            if (btnCustomer != null) {
                                if (Helper.isLargeDevice(act)) {
                                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_24_blue), null, null);
                                } else {
                                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_16_blue), null, null);
                                }
                            }
                        }
                        
                    } catch (JSONException e) {
                        Log.d("JSON Disc: ", "Error in coupon disc.");
                    }
                    
                    Log.d("SetDisc", "" + originData);
                }
                
                // A found item is added from the first row of the reply; any further rows are
                // ignored.
                if (method.equals("cf_search") && status.equals("1")) {
                    
                    String originData = "";
                    
                    if (!Helper.useLocalDb)
                        originData = jsonArray.getJSONObject(0).getString("jsondata");
                    else
                        originData = jsonArray.toString();
                    
                    try {
                        
                        JSONArray charr = new JSONArray(originData);
                        String catId = charr.getJSONObject(0).getString("ItemID");
                        String catCode = charr.getJSONObject(0).getString("ItemCode");
                        String measureCode = charr.getJSONObject(0).getString("MeasureCode");
                        String colorCode = charr.getJSONObject(0).getString("ColorCode");
                        String colorName = charr.getJSONObject(0).getString("ColorName");
                        String catName = charr.getJSONObject(0).getString("ItemName");
                        String catPrice = charr.getJSONObject(0).getString("SalePrice");
                        String catAvailable = charr.getJSONObject(0).getString("QuentityOnHand");
                        String catCost = charr.getJSONObject(0).getString("AverageCost");
                        String catDisc = charr.getJSONObject(0).getString("Disc");
                        
                        // An empty discount becomes "0.00" so the Float parsing below has a
                        // number.
                        catDisc = catDisc.equals("") ? "0.00" : catDisc;
                        String catBulkOffer = charr.getJSONObject(0).getString("HasBulkOffer");
                        String catOrgDisc = charr.getJSONObject(0).getString("OrgDisc");
                        
                        String catSize = charr.getJSONObject(0).getString("MultipleSize");
                        String catSizeName = charr.getJSONObject(0).getString("MultipleSizeName");
                        String catColor = charr.getJSONObject(0).getString("MultipleColor");
                        String catColorName = charr.getJSONObject(0).getString("MultipleColorName");
                        
                        // A comma list with more than one size or color id means the item comes in
                        // variants, and the cashier must pick one before it is added.
                        if (catSize.split(",").length > 1 || catColor.split(",").length > 1) {
                            HashMap<String, String> selectColor;
                            // BuildSizeColor does not return until its dialog closes; an empty map
                            // means Cancel was pressed, and the search is dropped.
                            selectColor = BuildSizeColor(pbcon, catSize, catSizeName, catColor, catColorName);
                            if (selectColor.size() == 0) {
                                if (pd != null)
                                    pd.dismiss();
                                
                                return false;
                            }
                            if (selectColor.toString().toLowerCase().contains("sizeid")) {
                                catSize = selectColor.get("SizeID");
                                catSizeName = selectColor.get("SizeName");
                            }
                            
                            if (selectColor.toString().toLowerCase().contains("colorid")) {
                                catColor = selectColor.get("ColorID");
                                catColorName = selectColor.get("ColorName");
                            }
                        }
                        
                        // Variant names are appended to the shown code: "A100" with size "L" and
                        // color "Red" becomes "A100, L, Red".
                        catCode = catCode + (catSizeName.equals("") ? "" : ", " + catSizeName) + (catColorName.equals("") ? "" : ", " + catColorName);
                        
                        // Out-of-stock items are turned away only when checkStock is true.
                        if (Float.valueOf(catAvailable) > 0 || !checkStock()) {
                            HashMap<String, String> map = new HashMap<>();
                            // A new row gets a random PK; if the item merges into an existing row,
                            // that row's PK is used for the bulk check instead.
                            String pk = UUID.randomUUID().toString();
                            map.put("PK", pk);
                            map.put("ItemId", catId);
                            map.put("MeasureID", catSize);
                            map.put("ColorID", catColor);
                            map.put("ItemCode", catCode);
                            map.put("Item", catName);
                            map.put("Price", toDec(Float.valueOf(catPrice)));
                            map.put("AverageCost", toDec(Float.valueOf(catCost)));
                            map.put("Qty", "1.00");
                            map.put("MaxQty", catAvailable);
                            // With item discounts off the row's discount is "0.00", so later
                            // quantity changes compute no discount either.
                            map.put("Disc", Helper.allowItemDiscount ? Helper.formatAmount(catDisc) : "0.00");
                            map.put("HasBulkOffer", catBulkOffer);
                            
                            // With item discounts on, the active item discount applies from the
                            // first unit: price 250 at 10% gives 250 - 25 = "225.00". With them off
                            // the row takes none, so later units are not discounted either.
                            if (Helper.allowItemDiscount)
                                map.put("Total", toDec((Float.valueOf(catPrice) * Float.valueOf("1.00")) - ((Float.valueOf(catPrice) * Float.valueOf("1.00") * Float.valueOf(catDisc)) / 100)));
                            else
                                map.put("Total", toDec(Float.valueOf(catPrice) * Float.valueOf("1.00")));
                            
                            String qty = "1.00";
                            boolean isDuplicate = false;
                            Iterator<HashMap<String, String>> iter = mylist.iterator();
                            while (iter.hasNext()) {
                                HashMap<String, String> mp = iter.next();
                                // Rows merge only when item, size and color all match, and never
                                // into a free row; a match raises the quantity by one instead of
                                // adding a row.
                                if (mp.get("ItemId").equals(catId) && mp.get("MeasureID").equals(catSize) && mp.get("ColorID").equals(catColor) && !mp.get("Total").equals("0.00")) {
                                    // With stock checking on, a row already at the on-hand
                                    // quantity is not raised, and the reply ends here.
                                    if (checkStock() && Float.valueOf(catAvailable).floatValue() == Float.valueOf(mp.get("Qty")).floatValue()) {
                                        if (pd != null)
                                            pd.dismiss();
                                        
                                        return false;
                                    }
                                    
                                    mp.put("ItemCode", mp.get("ItemCode"));
                                    // Quantity rises by one, e.g. "2.00" to "3.00", and the total
                                    // is recomputed with the row's discount: price 50 at 10% gives
                                    // 150 - 15 = "135.00".
                                    mp.put("Qty", toDec(Float.valueOf(mp.get("Qty")) + Float.valueOf("1.00")));
                                    // The bulk check takes the row's own PK and new quantity.
                                    qty = mp.get("Qty");
                                    pk = mp.get("PK");
                                    mp.put("Disc", toDec(Float.valueOf(mp.get("Disc"))));
                                    mp.put("Total", toDec((Float.valueOf(mp.get("Price")) * Float.valueOf(mp.get("Qty"))) - ((Float.valueOf(mp.get("Price")) * Float.valueOf(mp.get("Qty")) * Float.valueOf(mp.get("Disc"))) / 100)));
                                    
                                    isDuplicate = true;
                                }
                            }
                            
                            if (!isDuplicate) {
                                // New rows go to the top, so selectFirstRow below selects the row
                                // just added.
                                mylist.add(0, map);
                            }
                            
                            // Asks for bulk offers triggered by the row's new quantity; the answer
                            // returns through handler as cf_get_bulkitem and may add free rows
                            // under this PK.
                            if (!catBulkOffer.equals("false") || !catBulkOffer.equals("0") || !catBulkOffer.equals("")) {
                                HashMap<String, String> mapbulk = new HashMap<>();
                                mapbulk.put("pk", pk);
                                mapbulk.put("itemid", catId);
                                mapbulk.put("itemqty", qty);
                                callWebMethod("cf_get_bulkitem", mapbulk, "POS Searching Item");
                            }
                            
                            rowCalc();
                            selectFirstRow();
                            // The search box is cleared and focused so the next code or scan can
                            // follow at once.
                            edittext.setText("");
                            edittext.requestFocus();
                            Log.d("JSON Item: ", "" + catId);
                        } else {
                            Toast.makeText(pbcon, "On hand qty is zero.", Toast.LENGTH_SHORT).show();
                        }
                        
                    } catch (JSONException e) {
                        
                        Log.d("JSON Item: ", "Error in item parser.");
                    }
                    
                } else {
                    // Any reply that is not a successful item search returns focus to the search
                    // box.
                    edittext.requestFocus();
                }
            } catch (Exception e) {
            }
            
            if (pd != null)
                pd.dismiss();
        }
        
        if (pd != null)
            pd.dismiss();
        return false;
    });
    
    /**
     * Posts the cart as a sale; an empty cart posts nothing. Amounts come from the header fields
     * as shown, the loyalty fields from CheckReward and the redeem dialog, and the rows as JSON.
     */
    private void SaveData() {
        if (mylist.size() > 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("use_dt", _invDt.getText().toString().trim());
            map.put("invoice_no", _invNo.getText().toString().trim());
            map.put("prev_inv", _pInvNo.getText().toString().trim());
            map.put("contact_no", _customerID);
            map.put("customer_code", _customerCode);
            map.put("employee_id", _employeeID);
            map.put("employee_code", _employeeCode);
            map.put("user_id", Helper.userId);
            map.put("counter_id", Helper.counterId);
            map.put("price_level", Helper.priceLevel());
            map.put("sub_total", _subTotal.getText().toString());
            map.put("disc", _disc.getText().toString());
            map.put("tax", _tax.getText().toString());
            map.put("tax_amount", _amtTax);
            map.put("total", _total.getText().toString());
            map.put("GivenRewardAmount", GivenRewardAmount);
            map.put("C_Rate", C_Rate);
            map.put("A_Rate", A_Rate);
            map.put("A_Target", A_Target);
            map.put("TotalRewardPoint", TotalRewardPoint);
            map.put("TotalRewardAmount", TotalRewardAmount);
            map.put("GetReward", GetReward);
            map.put("uid", _uID);
            map.put("method", _paymentMethod);
            
            // With a card part, received is only the cash part and the card part is sent on its
            // own; otherwise received is the whole amount tendered.
            if (_amtCard > 0) {
                map.put("received", _amtCash);
                map.put("card_received", _amtCard);
            } else {
                map.put("received", _amtReceived);
                map.put("card_received", "0.00");
            }
            
            // Paying less than the total counts as credit and needs a chosen customer: total 500,
            // received 300 and no customer shows the toast and posts nothing.
            if (_amtReceived < Helper.toAmount(_total.getText().toString()) && _customerID.equals("")) {
                Toast.makeText(pbcon, "Please select a customer to allow credit payment.", Toast.LENGTH_LONG).show();
                return;
            }
            
            map.put("card_no", _dtlCard);
            
            // Each row is sent with every key it holds, including PK and any PrevDisc.
            map.put("detail", arraylist_to_json(mylist));
            // The subclass hook runs after every other key is set, so it can add keys or replace
            // them.
            putSaleParams(map);
            callWebMethod("cf_saleex", map, "POS Processing Sales");
        }
    }
    
    /**
     * Opens the item picker, telling it through the parent extra whether stock is being enforced;
     * the chosen item returns through onActivityResult with Method "Item".
     */
    private void SearchItem() {
        Intent i = new Intent(pbcon, SearchProductEx.class);
        i.putExtra("parent", checkStock() ? "salesreceipt" : "");
        startActivityForResult(i, returnSearch);
    }
    
    /**
     * Clears the current server and resets the menu badge before the employee picker opens; a
     * choice returns with Method "Employee".
     */
    private void ServedBy() {
        _employeeID = "";
        _employeeCode = "";
        mnu.findItem(R.id.serverby).setIcon(Helper.createBadgeIcon(pbcon, "Srv. By", R.drawable.served_by_24, false));
        
        Intent i = new Intent(pbcon, SearchEmployee.class);
        startActivityForResult(i, returnSearch);
    }
    
    // Sends a print request for the receipt to the print server.
    private final void callSalePrintMethod(String methodName, HashMap params, String title) {
        // The progress dialog is shown before the worker thread starts and is cancelled from that
        // thread after the write.
        pd = new ProgressDialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Working, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket socket = new Socket(InetAddress.getByName("192.168.0.101"), Integer.parseInt("8080"));
                    OutputStream os = socket.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    BufferedWriter bw = new BufferedWriter(osw);
                    bw.write("print_receipt_id:SLS-1");
                    bw.flush();
                    System.out.println("Message sent to the server : " + "print_receipt_id:SLS-1");
                    socket.close();
                    pd.cancel();
                } catch (NumberFormatException | UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }
    
    /**
     * Totals from the rows and the header percentages. Discount is taken from the pre-tax
     * subtotal; tax is added only when not inclusive. Rows totalling 200 and 100 give 300; at 10%
     * discount and 5% exclusive tax, 300 + 15 - 30 = "285.00". With inclusive tax and a
     * vatTaxAmount of 5, tax is 300 * 5 / 105 = 14.29, recorded only, and the total is 270.00.
     */
    private void rowCalc() {
        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
        double subTotal = 0.00;
        double qty = 0;
        
        HashMap<String, String> item;
        
        for (int i = 0; i < mylist.size(); i++) {
            item = mylist.get(i);
            subTotal += Double.valueOf(item.get("Total"));
            qty += Double.valueOf(item.get("Qty"));
        }
        
        float mydisc = Float.valueOf(Helper.formatAmount(_disc.getText().toString()));
        float mytax = Float.valueOf(Helper.formatAmount(_tax.getText().toString()));
        
        float amt1 = 0;
        float amt2 = 0;
        
        // The percentage is rounded to two places through toDec before it is applied.
        amt1 = (float) (subTotal * Float.valueOf(toDec(mydisc))) / (float) 100;
        
        if (Helper.taxInclusive)
            amt2 = (float) (subTotal * Float.valueOf(toDec(mytax))) / (Float.valueOf(Helper.vatTaxAmount) + 100);
        else
            amt2 = (float) (subTotal * Float.valueOf(toDec(mytax))) / 100;
        // Kept for SaveData's tax_amount even when inclusive tax means it is not added to the
        // total.
        _amtTax = amt2;
        
        // The subtotal field shows the row sum before any tax or discount.
        _subTotal.setText(toDec(subTotal));
        
        if (!Helper.taxInclusive)
            subTotal += amt2;
        
        subTotal -= amt1;
        
        // Rounding drops the fraction of the final total: 285.60 becomes 285.00.
        if (Helper.allowRounding)
            subTotal = Math.floor(subTotal);
        
        _total.setText(toDec(subTotal));
        
        if (_subTotal.getText().toString().equals(".00"))
            _subTotal.setText("0.00");
        
        if (_disc.getText().toString().equals(".00"))
            _disc.setText("0.00");
        
        if (_tax.getText().toString().equals(".00"))
            _tax.setText("0.00");
        
        if (_total.getText().toString().equals(".00"))
            _total.setText("0.00");
        
        _totalQty.setText("(" + toDec(qty) + ")");
    }
    
    /**
     * Selects index 0, where a newly searched row is inserted, and makes it the row the plus,
     * minus and remove buttons act on.
     */
    private void selectFirstRow() {
        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
        if (list.getCount() > 0) {
            _position = 0;
            list.setSelection(0);
            list.setItemChecked(0, true);
        }
    }
    
    /**
     * Selects the last row after a removal, or leaves _position as set by the caller when the list
     * is empty.
     */
    private void selectLastRow() {
        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
        if (list.getCount() > 0) {
            _position = list.getCount() - 1;
            list.setSelection(list.getCount() - 1);
            list.setItemChecked(list.getCount() - 1, true);
        }
    }
    
    /**
     * Two decimals with DecimalFormat's default half-even rounding: 1.125 gives "1.12" and 1.375
     * gives "1.38". Every amount stored in a row goes through here or Helper.formatAmount.
     */
    private String toDec(double value) {
        return new DecimalFormat("0.00").format(value);
    }
    
    /**
     * Holds the choice made in the size and color dialog; the OK button's listener fills it and
     * BuildSizeColor returns it, with a new map for each call.
     */
    private HashMap<String, String> resultSC = new HashMap<String, String>();
    
    /**
     * Shows a size and color dialog and blocks the main thread until it closes, by running a
     * nested Looper.loop that a throwing handler ends. Only groups with more than one id are
     * shown. Ids and names pair by position in their comma lists: ids "3,7" with names "S, M" give
     * a button "M" tagged "7". The result holds SizeID/SizeName and ColorID/ColorName for the
     * shown groups, or is empty after Cancel.
     */
    @SuppressLint("HandlerLeak")
    HashMap<String, String> BuildSizeColor(Context con, String sizeId, String sizeName, String colorId, String colorName) {
        resultSC = new HashMap<>();
        
        // Throwing from this handler leaves the nested Looper.loop() below
        Handler mHandler_SizeColor = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(con);
        dialog.setCancelable(true);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.size_color, null);
        dialog.setView(dialogView);
        
        LinearLayout laysize;
        laysize = (LinearLayout) dialogView.findViewById(R.id.laySize);
        
        LinearLayout laycolor;
        laycolor = (LinearLayout) dialogView.findViewById(R.id.layColor);
        //Add Size radio buttons
        FlowLayout myRG;
        myRG = dialogView.findViewById(R.id.flSize);
        final ArrayList<RadioButton> arRBSz = new ArrayList<>();
        // A single id needs no choice, so that group's section is hidden and its key is never put
        // in the result.
        if (sizeId.split(",").length > 1) {
            int count_size = 0;
            for (String val_Size : sizeName.split(",")) {
                count_size++;
                RadioButton rdbtn = new RadioButton(con);
                // These buttons sit in a FlowLayout, not a RadioGroup, so the listener clears the
                // others by hand to keep one choice per group.
                rdbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        for (RadioButton r : arRBSz) {
                            r.setChecked(false);
                        }
                        if (isChecked) {
                            v.setChecked(true);
                        }
                    }
                });
                
                // Ids count from 1, and the tag holds the id from the same position in the comma
                // list, which is what the result reports.
                rdbtn.setId(count_size);
                rdbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rdbtn.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                rdbtn.setText(val_Size.trim());
                rdbtn.setTag(sizeId.split(",")[count_size - 1]);
                arRBSz.add(rdbtn);
                myRG.addView(rdbtn);
            }
        } else {
            laysize.setVisibility(View.GONE);
        }
        
        //Add Color radio buttons
        FlowLayout myRGCo;
        myRGCo = dialogView.findViewById(R.id.flColor);
        
        final ArrayList<RadioButton> arRBCo = new ArrayList<>();
        if (colorId.split(",").length > 1) {
            int count_color = 0;
            for (String val_Co : colorName.split(",")) {
                count_color++;
                RadioButton rdbtn = new RadioButton(con);
                rdbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        for (RadioButton r : arRBCo) {
                            r.setChecked(false);
                        }
                        if (isChecked) {
                            v.setChecked(true);
                        }
                    }
                });
                rdbtn.setId(count_color);
                rdbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rdbtn.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                rdbtn.setText(val_Co.trim());
                rdbtn.setTag(colorId.split(",")[count_color - 1]);
                arRBCo.add(rdbtn);
                myRGCo.addView(rdbtn);
            }
        } else {
            laycolor.setVisibility(View.GONE);
        }
        
        HashMap<String, String> selected = new HashMap<>();
        
        
        // Both buttons post to the breaking handler, so the nested loop ends however the dialog is
        // answered; Cancel leaves the result empty.
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mHandler_SizeColor.sendMessage(mHandler_SizeColor.obtainMessage());
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mHandler_SizeColor.sendMessage(mHandler_SizeColor.obtainMessage());
            }
        });
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        
        // This listener, set after show, replaces the positive button's default click handling, so
        // OK no longer dismisses the dialog by itself and can keep it open.
        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Boolean wantToCloseDialog = true;
                for (RadioButton r : arRBSz) {
                    if (r.isChecked()) {
                        resultSC.put("SizeID", r.getTag().toString());
                        resultSC.put("SizeName", r.getText().toString());
                        break;
                    }
                }
                
                for (RadioButton r : arRBCo) {
                    if (r.isChecked()) {
                        resultSC.put("ColorID", r.getTag().toString());
                        resultSC.put("ColorName", r.getText().toString());
                        break;
                    }
                }
                
                // The dialog stays open until every shown group has a choice; only then is it
                // dismissed and the nested loop ended.
                if (arRBSz.size() > 0 && !resultSC.toString().toLowerCase().contains("sizeid"))
                    wantToCloseDialog = false;
                
                
                if (arRBCo.size() > 0 && !resultSC.toString().toLowerCase().contains("colorid"))
                    wantToCloseDialog = false;
                
                if (wantToCloseDialog) {
                    alertDialog.dismiss();
                    mHandler_SizeColor.sendMessage(mHandler_SizeColor.obtainMessage());
                }
            }
        });
        
        // Wait here until the dialog is closed
        try {
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        
        return resultSC;
        
    }
    
    /**
     * Loads the chosen customer's loyalty record into the reward fields after clearing them;
     * Helper.loadRewards answers "[]" for a customer not in the program. The redeem button shows
     * when points reach the target: 120 points against a target of 100 shows it, 80 hides it.
     */
    public void CheckReward() {
        InitRewardData();
        String loyalty = Helper.loadRewards(_customerID);
        if (loyalty.equals("[]"))
            return;
        
        try {
            JSONArray rewardArray = new JSONArray(loyalty);
            
            if (rewardArray.length() > 0) {
                C_Rate = rewardArray.getJSONObject(0).getString("c_rate");
                A_Rate = rewardArray.getJSONObject(0).getString("a_rate");
                A_Target = rewardArray.getJSONObject(0).getString("a_target");
                TotalRewardPoint = rewardArray.getJSONObject(0).getString("TotalPoint");
                TotalRewardAmount = rewardArray.getJSONObject(0).getString("TotalAmount");
                GetReward = true;
                notifyAward = "\nCustomer in Loyalty/Rewards program.";
                if (Helper.toAmount(TotalRewardPoint) >= Helper.toAmount(A_Target))
                    btnRedeem.setVisibility(View.VISIBLE);
                else
                    btnRedeem.setVisibility(View.INVISIBLE);
                
                // Wide screens get the full label "Point", others the short "Pt", above the
                // balance.
                if (Helper.isWideScreen(act)) {
                    txtRedeem.setText("Point\n" + String.valueOf(TotalRewardPoint));
                } else {
                    txtRedeem.setText("Pt\n" + String.valueOf(TotalRewardPoint));
                }
            }
        } catch (JSONException e) {
        }
    }
    
    
    /**
     * Returns the screen to an empty receipt: payment, customer, employee and loyalty fields are
     * cleared, the date is set to today, the next invoice number is fetched and the tax starts at
     * Helper.vatTaxAmount. It runs at the end of onCreate and after each saved or held sale.
     */
    public void InitData() {
        InitRewardData();
        _itemQty = "0.00";
        _uID = "";
        _amtReceived = 0;
        _amtCard = 0;
        _amtCash = 0;
        _dtlCard = "";
        _paymentMethod = 0;
        _received = "0.00";
        _itemDisc = "0.00";
        _cusDisc = "0.00";
        
        
        
        if (txtCashM != null)
            txtCashM.setText("0.00");
        
        if (txtCardM != null)
            txtCardM.setText("0.00");
        
        if (txtCardMDetail != null)
            txtCardMDetail.setText("");
        
        // The menu may not exist yet, because onCreate calls this before onCreateOptionsMenu has
        // run.
        if (mnu != null)
            mnu.findItem(R.id.serverby).setIcon(Helper.createBadgeIcon(pbcon, "Srv. By", R.drawable.served_by_24, false));
        
        if (Helper.isLargeDevice(act)) {
            btnPayment.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_card_24), null, null);
            btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_24), null, null);
        } else {
            btnPayment.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_card_16), null, null);
            btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_16), null, null);
        }
        
        _employeeID = "";
        _employeeCode = "";
        _customerID = "";
        _customerCode = "";
        txtCustomer.setText("");
        _invNo.setText("");
        _pInvNo.setText("");
        _change.setText("0.00");
        _disc.setText("0.00");
        // The tax field starts at the configured rate, so each new receipt begins with the default
        // tax already counted.
        _tax.setText(toDec(Float.valueOf(Helper.vatTaxAmount)));
        _total.setText("0.00");
        _totalQty.setText("0.00");
        _subTotal.setText("0.00");
        _invDt.setText(new SimpleDateFormat("dd-MM-yyy").format(Calendar.getInstance().getTime()).toString());
        
        // Helper.nextNumber writes the next invoice number, with the receipt prefix, into _invNo.
        Helper.nextNumber(_invNo, Helper.saleReceiptPrefix, "tblsale", "InvoiceNo", "SaleID");
        
        // The adapter holds this same list, so it has to be told after the clear. No row is
        // current any more.
        mylist.clear();
        _position = -1;
        ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
        // rowCalc runs last so every total field shows the empty cart's zeros.
        rowCalc();
    }
    
    /**
     * Clears the loyalty fields; CheckReward calls it first so a new customer never inherits the
     * last one's points.
     */
    public void InitRewardData() {
        C_Rate = "0.00";
        A_Rate = "0.00";
        A_Target = "0.00";
        TotalRewardPoint = "0";
        TotalRewardAmount = "0.00";
        GivenRewardAmount = "0.00";
        GetReward = false;
        notifyAward = "";
    }
    
    /**
     * Turns each row map into a JSON object holding every key and string value, e.g.
     * [{"Qty":"2.00","Price":"50.00",...}], for the "detail" parameter of sales and holds.
     */
    public String arraylist_to_json(ArrayList<HashMap<String, String>> arraylist) {
        
        JSONArray array = new JSONArray();
        
        for (Map<String, String> item : arraylist) {
            JSONObject jsonObj = new JSONObject();
            for (Map.Entry<String, String> entry : item.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    jsonObj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            array.put(jsonObj);
        }
        return array.toString();
    }
    
    
    /**
     * Runs a named call off the main thread and hands its text reply to handler as message 0.
     * Online it is a SOAP 1.1 request to Helper.getServiceUrl with each parameter sent as a
     * string. Locally, cf_search and cf_get_bulkitem become SQL queries, and sales and holds go
     * through Helper.postSale; other methods leave the reply empty.
     */
    public final void callWebMethod(final String methodName, final HashMap params, String title) {
        
        // Bulk checks run without a progress dialog, so they stay quiet behind the search or
        // button press that caused them.
        if (!methodName.equals("cf_get_bulkitem")) {
            pd = new ProgressDialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
            pd.setMessage("Working, Please wait...");
            pd.setCancelable(true);
            pd.setIndeterminate(true);
            pd.show();
            
        }
        // The call runs off the main thread. The answer travels with message 0 to handler, so
        // calls that overlap each keep their own answer.
        Thread t = new Thread() {
            
            public void run() {
                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                
                //params
                Iterator it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    // Each value is sent through toString, so a Double quantity from the plus or
                    // minus buttons arrives as "3.0" and a searched one as "3.00".
                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());
                }
                
                SoapSerializationEnvelope envelope = new
                        SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet mode makes ksoap2 write the request in the form a .NET web service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                
                HttpTransportSE transport = new HttpTransportSE(Helper.getServiceUrl());
                
                String resp = "";
                try {
                    if (!Helper.useLocalDb) {
                        transport.call(SOAP_ACTION, envelope);
                        SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
                        resp = String.valueOf(sa.toString());
                    } else {
                        String sql = "";
                        
                        if (methodName.equals("cf_search")) {
                            // The search text is used in several literals below, so its single
                            // quotes are doubled first.
                            String search = String.valueOf(params.get("search")).replace("'", "''");
                            
                            // Finds an item by exact code, name, UPC or alternate lookup. Disc and
                            // OrgDisc take the highest active discount whose dates cover today and
                            // whose comma list names the item; wrapping the list in commas means
                            // ",5,12," matches "%,12,%" but not "%,2,%". Stored dates are turned
                            // into ISO dates by locating the month abbreviation: Mar sits at
                            // position 7, 7/3+1 = 3, padded to "03". The split CTEs turn
                            // MultipleColor "2,5" into the two colors' names joined with ", ".
                            sql = "SELECT '' Note, TblItem.ItemID, TblItem.ItemCode, TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName, TblItem.MeasureID, TblMeasure.MeasureCode, TblMeasure.MeasureDesc, " +
                                    "TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName, TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblItem.VendorID, TblContact.ContactCode, TblContact.CompanyName, " +
                                    "TblContact.Titel, TblContact.FirstName, TblContact.LastName, " +
                                    "TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode,  TblItem.QuentityOnHand, TblItem.ReOrderPoint, TblItem.ReOrderQuentity, TblItem.UniversalProductCode, " +
                                    "TblItem.AlternateLookup, TblItem.Unavailable, TblItem.PrintTag, TblItem.RegPrice, TblItem.SalePrice, TblItem.EmployeePrice, TblItem.WholesalePrice, TblItem.MSRP, TblItem.OrderCost, " +
                                    "TblItem.LastCost, TblItem.AverageCost, TblItem.Margin, TblItem.MarkUp, TblCategory.MRG, TblCategory.MUP, " +
                                    " (SELECT max(disc) from TblItemDiscount where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )  >= date('now','localtime') AND active = 1 AND (',' || rtrim(item_data) || ',') LIKE '%,'||TblItem.ItemID||',%' LIMIT 1 ) as Disc, " +
                                    " (select count(TblBulkOffer.buy_item_id) from TblBulkOffer where TblItem.ItemID = buy_item_id and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) ) as HasBulkOffer, " +
                                    " (SELECT max(disc) from TblItemDiscount where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )  >= date('now','localtime') AND active = 1 AND (',' || rtrim(item_data) || ',') LIKE '%,'||TblItem.ItemID||',%' LIMIT 1 ) as  OrgDisc, " +
                                    " (WITH split(word, str) AS ( SELECT '', i.MultipleColor || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblcolor.colorname,', ') from split inner join tblcolor on tblcolor.colorid = split.word where word!='') as MultipleColorName, TblItem.MultipleColor, " +
                                    " (WITH split(word, str) AS ( SELECT '', i.MultipleSize || ',' FROM tblitem as i where i.itemid = TblItem.itemid UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1) FROM split WHERE str!='' )  select group_concat (tblmeasure.MeasureDesc,', ') from split inner join tblmeasure on tblmeasure.measureid = split.word where word!='') as MultipleSizeName, TblItem.MultipleSize " +
                                    " FROM TblItem INNER JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID LEFT OUTER JOIN TblContact ON TblItem.VendorID = TblContact.ContactID INNER JOIN TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID LEFT OUTER JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID LEFT OUTER JOIN\tTblColor ON TblItem.ColorID = TblColor.ColorID " +
                                    " WHERE ItemCode= '" + search + "' or ItemName= '" + search + "' or UniversalProductCode= '" + search + "' or AlternateLookup= '" + search + "' Order By TblCategory.CategoryName, TblItem.ItemName";
                            
                            JSONArray result = Helper.queryLocalDb(methodName, sql, null);
                            
                            // A search that matches no item is tried as a customer code for an
                            // active coupon, and that query runs under the name cf_setdisc rather
                            // than cf_search.
                            if (result.length() == 0) {
                                // Active coupon whose dates cover today and whose comma list of
                                // customer ids contains the contact with this code, joined to that
                                // contact's name.
                                String cashpoint = "SELECT TblDiscountCoupon.disc, TblContact.ContactID as CustomerID,TblContact.Titel as Title,TblContact.FirstName,TblContact.LastName  FROM TblDiscountCoupon \n" +
                                        "Left Join TblContact on TblContact.ContactCode = '" + search + "'  WHERE active=1 AND date('now','localtime') >= Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr " +
                                        " ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) AND date('now','localtime') <= Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', " +
                                        "substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )\n" +
                                        " AND ','|| trim(customer_data)||',' LIKE '%,' ||\n" +
                                        " (select ContactID from [TblContact] where ContactCode = '" + search + "') || ',%'";
                                result = Helper.queryLocalDb("cf_setdisc", cashpoint, null);
                            }
                            resp = result.toString();
                            
                        } else if (methodName.equals("cf_get_bulkitem")) {
                            
                            
                            // Each parameter is placed in the SQL below as a quoted literal, so
                            // its quotes are doubled first.
                            String pkValue = String.valueOf(params.get("pk")).replace("'", "''");
                            String itemIdValue = String.valueOf(params.get("itemid")).replace("'", "''");
                            String itemQtyValue = String.valueOf(params.get("itemqty")).replace("'", "''");
                            
                            // Returns the items an offer gives for this purchase: free items
                            // (get_item_disc = 0) once the bought quantity reaches buy_item_qty,
                            // and the bought item itself when a discount offer (get_item_disc = 1)
                            // applies. Prices are forced to "0.00" and the caller's pk is echoed
                            // back. GetQty scales the free quantity: buy 2 get 1 with 5.00 bought
                            // gives 2.5, cast to 2.
                            sql = "SELECT '" + pkValue + "' as pk, TblItem.ItemID, TblItem.ItemCode, TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName," +
                                    "TblItem.MeasureID, TblMeasure.MeasureCode, TblMeasure.MeasureDesc,TblCategoryType.CategoryTypeCode, " +
                                    "TblCategoryType.CategoryTypeName,  TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblItem.VendorID, " +
                                    "TblContact.ContactCode, TblContact.CompanyName,TblContact.Titel, TblContact.FirstName, TblContact.LastName, " +
                                    "TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode,  TblItem.QuentityOnHand, TblItem.ReOrderPoint, TblItem.ReOrderQuentity, TblItem.UniversalProductCode, " +
                                    "TblItem.AlternateLookup, TblItem.Unavailable, TblItem.PrintTag, '0.00' as RegPrice, '0.00' as SalePrice, '0.00' as EmployeePrice, '0.00' as WholesalePrice, '0.00' as MSRP, '0.00' as OrderCost, " +
                                    " '0.00' as LastCost, '0.00' as AverageCost, '0.00' as Margin, '0.00' as MarkUp, '0.00' as MRG, '0.00' as MUP, '0.00' AS Disc," +
                                    "(select count(TblBulkOffer.buy_item_id) from TblBulkOffer where TblItem.ItemID = buy_item_id and active = 1 and date('now','localtime') \n" +
                                    "between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2)\n" +
                                    " || '-' || substr(start_dt,10,3) ) and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', \n" +
                                    " substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )) as HasBulkOffer,  \n \n" +
                                    " (select cast('" + itemQtyValue + "'/ TblBulkOffer.buy_item_qty * TblBulkOffer.get_item_qty as int)  from TblBulkOffer where TblItem.ItemID = get_item_id and \n" +
                                    " get_item_disc=0 and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  \n" +
                                    " ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) )  and \n" +
                                    " Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' ||\n" +
                                    "  substr(end_dt,10,3) ) ) as GetQty,\n" +
                                    "  \n" +
                                    "(select get_disc from TblBulkOffer where '" + itemQtyValue + "' >= buy_item_qty  and '" + itemIdValue + "' = buy_item_id and " +
                                    "TblItem.ItemID = buy_item_id and get_item_disc=1 and active = 1 \n" +
                                    " and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) " +
                                    " and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )) \n" +
                                    " as GetDisc\n\n" +
                                    "FROM TblItem INNER JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID LEFT JOIN  \n" +
                                    "TblContact ON TblItem.VendorID = TblContact.ContactID INNER JOIN TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID INNER JOIN \n" +
                                    "TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID LEFT JOIN TblColor ON TblItem.ColorID = TblColor.ColorID  \n  \n" +
                                    "WHERE  \n" +
                                    "TblItem.ItemID IN (select get_item_id from TblBulkOffer where '" + itemQtyValue + "' >= buy_item_qty  and '" + itemIdValue + "' = buy_item_id and get_item_disc=0 " +
                                    "and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) " +
                                    " and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ))\n" +
                                    "or \n" +
                                    "TblItem.ItemID IN (select buy_item_id from TblBulkOffer where '" + itemQtyValue + "' >= buy_item_qty  and '" + itemIdValue + "' = buy_item_id and get_item_disc=1 " +
                                    "and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) " +
                                    " and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )) \n";
                            
                            JSONArray result = Helper.queryLocalDb(methodName, sql, null);
                            resp = result.toString();
                            
                            // No offer applies any more: drop the free rows and restore the previous
                            // discount, on the main thread, where the cart and its views are changed
                            if (resp.equals("[]")) runOnUiThread(() -> {
                                HashMap<String, String> dublicate = null;
                                
                                Iterator<HashMap<String, String>> iter = mylist.iterator();
                                while (iter.hasNext()) {
                                    HashMap<String, String> mp = iter.next();
                                    // The last free row with this PK is the one dropped; any
                                    // earlier ones stay.
                                    if (mp.get("PK").equals(params.get("pk")) && mp.get("Total").equals("0.00"))
                                        dublicate = mp;
                                }
                                
                                if (dublicate != null) {
                                    mylist.remove(dublicate);
                                    rowCalc();
                                }
                                
                                
                                boolean hasDisc = false;
                                String itemid = params.get("itemid").toString();
                                
                                iter = mylist.iterator();
                                while (iter.hasNext()) {
                                    HashMap<String, String> mp = iter.next();
                                    // Only the paid row with the same PK and item has its saved
                                    // discount restored, and only the first such row; a row
                                    // without PrevDisc never had an offer discount and is skipped.
                                    if (mp.get("ItemId").equals(itemid) && !mp.get("Total").equals("0.00") && params.get("pk").toString().equals(mp.get("PK"))) {
                                        if (mp.get("PrevDisc") == null)
                                            continue;
                                        
                                        mp.put("Disc", mp.get("PrevDisc"));
                                        float price = Float.valueOf(mp.get("Price"));
                                        float qty = Float.valueOf(mp.get("Qty"));
                                        float disc = Float.valueOf(mp.get("Disc"));
                                        // Total recomputed with the restored discount: price 80,
                                        // qty 2, disc 5 gives 160 - 8 = "152.00".
                                        mp.put("Total", toDec((price * qty) - ((price * qty * disc) / 100)));
                                        hasDisc = true;
                                        break;
                                    }
                                }
                                
                                if (hasDisc == true) {
                                    rowCalc();
                                }
                                
                            });
                            
                        } else if (methodName.equals("cf_saleex")) {
                            // Local sales and holds are written by Helper.postSale under their
                            // local names, with the same parameters the server would get.
                            resp = Helper.postSale(act.getApplicationContext(), "cf_insertsale", params);
                            
                        } else if (methodName.equals("cf_sale_hold")) {
                            resp = Helper.postSale(act.getApplicationContext(), "cf_inserthold", params);
                        }
                    }
                    // The reply is logged before it is handed to handler.
                    Log.d("CFSOAP", resp);
                } catch (Exception e) {
                    Log.d("CFSOAP ERROR", "Network error.");
                    // A failed call leaves no reply, so the previous one is not handled again.
                    resp = "";
                    if (pd != null)
                        pd.dismiss();
                }
                
                // Sent whether or not the call succeeded; after a failure there is nothing to act on.
                handler.obtainMessage(0, resp).sendToTarget();
            }
        };
        t.start();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IntentIntegrator gives a result only for its own scan request; any other request code
        // yields null and falls through to the picker results below.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            String scanContent;
            if (scanningResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                scanContent = scanningResult.getContents();
                Log.d("POS SCAN", "" + scanContent);
                
                // Only the first 12 digits of an EAN-13 are searched, dropping the check digit:
                // "1234567890128" searches "123456789012".
                if (scanningResult.getFormatName().equals("EAN_13") && scanContent.length() >= 12) {
                    String barcodeData = "";
                    barcodeData = scanningResult.getContents().substring(0, 12);
                    
                    HashMap<String, String> map = new HashMap<>();
                    map.put("search", barcodeData);
                    callWebMethod("cf_search", map, "POS Searching Item");
                    
                } else if (scanningResult.getFormatName().equals("CODE_128") || scanningResult.getFormatName().equals("QR_CODE")) {
                    String barcodeData = "";
                    barcodeData = scanningResult.getContents();
                    
                    HashMap<String, String> map = new HashMap<>();
                    map.put("search", barcodeData);
                    callWebMethod("cf_search", map, "POS Searching Item");
                    
                } else {
                    Toast.makeText(this, "Incorrect Barcode " + scanContent, Toast.LENGTH_LONG).show();
                }
            }
            
            return;
        }
        
        // Picker screens return RESULT_OK with a "Method" extra naming what was picked, and each
        // branch below handles one kind.
        if (resultCode == RESULT_OK && data != null) {
            
            // A sale-return result needs nothing from this screen.
            if (data.getExtras().get("Method").equals("SaleReturn")) {
                return;
            }
            
            if (data.getExtras().get("Method").equals("Item")) {
                String barcodeData = data.getExtras().get("ItemCode").toString();
                HashMap<String, String> map = new HashMap<>();
                map.put("search", barcodeData);
                callWebMethod("cf_search", map, "POS Searching Item");
            }
            
            // A chosen customer: CheckReward runs before the name is shown so the loyalty note is
            // appended, and a CusDisc value in the contact JSON becomes the header discount.
            if (data.getExtras().get("Method").equals("Customer")) {
                _customerID = data.getExtras().get("CustomerID").toString();
                _customerCode = data.getExtras().get("ContactCode").toString();
                CheckReward();
                txtCustomer.setText(data.getExtras().get("Title").toString() + " " + data.getExtras().get("FirstName").toString() + " " + data.getExtras().get("LastName").toString() + notifyAward);
                
                if (data.getExtras().get("contact") != null) {
                    try {
                        // The contact extra is a single JSON object, wrapped in brackets so it can
                        // be read as an array.
                        JSONArray jsonArray = new JSONArray("[" + data.getExtras().get("contact") + "]");
                        String dscParser = jsonArray.getJSONObject(0).getString("CusDisc");
                        if (!dscParser.equals("")) {
                            _disc.setText(Helper.formatAmount(dscParser));
                            rowCalc();
                        }
                        
                    } catch (JSONException e) {
                        
                    }
                }
                
                Button btnCustomer = (Button) findViewById(R.id.btnCustomer);
                if (Helper.isLargeDevice(act))
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_24_blue), null, null);
                else
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_16_blue), null, null);
                
                
            }
            
            // A chosen server: the ids are kept for the sale and the menu badge is switched to its
            // marked state.
            if (data.getExtras().get("Method").equals("Employee")) {
                _employeeID = data.getExtras().get("EmployeeID").toString();
                _employeeCode = data.getExtras().get("ContactCode").toString();
                
                MenuItem itm = mnu.findItem(R.id.serverby);
                if (Helper.isLargeDevice(act))
                    itm.setIcon(Helper.createBadgeIcon(pbcon, "Srv. By", R.drawable.served_by_24, true));
                else
                    itm.setIcon(Helper.createBadgeIcon(pbcon, "Srv. By", R.drawable.served_by_24, true));
                
            }
            
            // Recalls a held sale: customer, header discount and tax, then the rows rebuilt from
            // the HoldDetail JSON. A customer id of "0" or "" means none, and literal "null" text
            // is stripped from the name parts.
            if (data.getExtras().get("Method").equals("HoldSale")) {
                
                _customerID = data.getExtras().get("CustomerID").toString();
                CheckReward();
                txtCustomer.setText(data.getExtras().get("Title").toString().replace("null", "") + " " + data.getExtras().get("FirstName").toString().replace("null", "") + " " + data.getExtras().get("LastName").toString().replace("null", ""));
                
                if (!_customerID.equals("0") && !_customerID.equals("")) {
                    Button btnCustomer = (Button) findViewById(R.id.btnCustomer);
                    if (Helper.isLargeDevice(act))
                        btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_24_blue), null, null);
                    else
                        btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_16_blue), null, null);
                } else {
                    Button btnCustomer = (Button) findViewById(R.id.btnCustomer);
                    if (Helper.isLargeDevice(act))
                        btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_24), null, null);
                    else
                        btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_16), null, null);
                    _customerID = "";
                    _customerCode = "";
                    txtCustomer.setText("");
                }
                
                // The held sale's UID is kept so SaveData sends it with the sale.
                _uID = data.getExtras().get("UID").toString();
                String qty = data.getExtras().get("Qty").toString();
                String disc = data.getExtras().get("Disc").toString();
                _disc.setText(Helper.formatAmount(disc));
                String tax = data.getExtras().get("Tax").toString();
                _tax.setText(Helper.formatAmount(tax));
                String payload = data.getExtras().get("HoldDetail").toString();
                
                try {
                    
                    // A held sale replaces the whole cart, with no row current.
                    mylist.clear();
                    _position = -1;
                    
                    JSONArray holdResult = new JSONArray(payload);
                    for (int i = 0; i < holdResult.length(); i++) {
                        
                        String itemid = holdResult.getJSONObject(i).getString("ItemID");
                        String itemcode = holdResult.getJSONObject(i).getString("ItemCode");
                        String itemname = holdResult.getJSONObject(i).getString("ItemName");
                        String price = holdResult.getJSONObject(i).getString("unitprice");
                        String qt = holdResult.getJSONObject(i).getString("qty");
                        String disco = holdResult.getJSONObject(i).getString("itemdisc");
                        String qty1 = holdResult.getJSONObject(i).getString("QuentityOnHand");
                        String avcost = holdResult.getJSONObject(i).getString("AverageCost");
                        String bulk = holdResult.getJSONObject(i).getString("HasBulkOffer");
                        String msrid = holdResult.getJSONObject(i).getString("MeasureID");
                        String msrname = holdResult.getJSONObject(i).getString("MeasureDesc");
                        String colid = holdResult.getJSONObject(i).getString("ColorID");
                        String colname = holdResult.getJSONObject(i).getString("ColorName");
                        
                        // As in a search, size and color names are appended to the shown code.
                        itemcode = itemcode + (msrname.equals("") ? "" : ", " + msrname) + (colname.equals("") ? "" : ", " + colname);
                        
                        HashMap<String, String> map = new HashMap<>();
                        // Each recalled row gets its own key, as a searched row does.
                        map.put("PK", UUID.randomUUID().toString());
                        map.put("ItemId", itemid);
                        map.put("ItemCode", itemcode);
                        map.put("MeasureID", msrid);
                        map.put("ColorID", colid);
                        map.put("Item", itemname);
                        map.put("Price", toDec(Float.valueOf(price)));
                        map.put("AverageCost", toDec(Float.valueOf(avcost)));
                        map.put("Qty", Helper.formatAmount(qt));
                        map.put("MaxQty", qty1);
                        map.put("Disc", toDec(Float.valueOf(disco)));
                        // Same rule as a searched row: with item discounts off the held discount
                        // is stored but not applied to the total.
                        if (Helper.allowItemDiscount)
                            map.put("Total", toDec(Float.valueOf(price) * Float.valueOf(qt) - (Float.valueOf(price) * Float.valueOf(qt) * Float.valueOf(disco) / 100)));
                        else
                            map.put("Total", toDec(Float.valueOf(price) * Float.valueOf(qt)));
                        
                        map.put("HasBulkOffer", bulk);
                        // Each row is inserted at index 0, so the rows show in the reverse of the
                        // payload's order.
                        mylist.add(0, map);
                    }
                    
                    rowCalc();
                    edittext.setText("");
                    edittext.requestFocus();
                } catch (JSONException e) {
                    Log.d("JSON Sale held: ", "Error in item parser.");
                }
                
                
            }
            
            
        }
        // A cancelled customer picker clears the customer, its loyalty data and coupon discount
        // and resets the button icon; it does not reset the header discount field.
        if (resultCode == RESULT_CANCELED && data != null) {
            if (data.getExtras().get("Method").equals("Customer")) {
                _customerID = "";
                _customerCode = "";
                InitRewardData();
                txtCustomer.setText("");
                _cusDisc = "";
                Button btnCustomer = (Button) findViewById(R.id.btnCustomer);
                if (Helper.isLargeDevice(act))
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_24), null, null);
                else
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_16), null, null);
            }
        }
    }
    
    void onCheckedChanged(CompoundButton mybox, boolean isChecked) {
    }
    
    /**
     * Runs only when the activity handles orientation changes itself; it repeats onCreate's layout
     * choice. Landscape hides the invoice header and shows the category and item browsers;
     * portrait does the reverse and hides the search and server buttons unless the screen is wide.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout sli1 = (LinearLayout) findViewById(R.id.layInvoice);
        Button btnsc = (Button) findViewById(R.id.btnSearch);
        Button btnbc = (Button) findViewById(R.id.btnScan);
        btnServed = (Button) findViewById(R.id.btnServed);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sli1.setVisibility(View.GONE);
            _catbrowser.setVisibility(View.VISIBLE);
            _itembrowser.setVisibility(View.VISIBLE);
            btnsc.setVisibility(View.VISIBLE);
            
            btnServed.setVisibility(View.VISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sli1.setVisibility(View.VISIBLE);
            _catbrowser.setVisibility(View.GONE);
            _itembrowser.setVisibility(View.GONE);
            
            if (!Helper.isWideScreen(act)) {
                btnsc.setVisibility(View.GONE);
                btnServed.setVisibility(View.GONE);
            }
        }
    }
    
    /** The screen's layout; the restaurant receipt has its own. */
    int layoutId() {
        return R.layout.activity_sales_receipt;
    }
    
    /** Fills the landscape browsers: category type, then category, then item. */
    void loadBrowsers() {
        RecyclerView prv = findViewById(R.id.rvItem);
        RVProductEx pr = new RVProductEx(this, prv);
        
        RecyclerView cav = findViewById(R.id.rvCat);
        RVCategory ca = new RVCategory(this, cav, pr);
        
        RecyclerView tyv = findViewById(R.id.rvType);
        RVCategoryType ty = new RVCategoryType(this, tyv, ca);
    }
    
    /** Sale parameters a receipt adds to the cart's (the restaurant receipt: table and token). */
    void putSaleParams(HashMap<String, Object> map) {
    }
    
    /** Whether items are held to the stock on hand: suggested, added and raised (a return turns it off). */
    boolean checkStock() {
        return true;
    }
    
    /** HTML lines printed above the receipt (the restaurant receipt: token and table). */
    String receiptNote() {
        return "";
    }
    
    /**
     * Builds the screen in an order that matters: views and the list adapter must exist before
     * InitData runs, because InitData writes to them and calls rowCalc on the adapter; the
     * launching extras are applied after InitData so its reset does not clear them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        // The device's Bluetooth adapter is stored in Helper once the screen opens.
        Helper.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        btnRedeem = (Button) findViewById(R.id.btnRedeem);
        txtRedeem = (TextView) findViewById(R.id.txtRedeem);
        
        LinearLayout sli1 = (LinearLayout) findViewById(R.id.layInvoice);
        Button btnsc = (Button) findViewById(R.id.btnSearch);
        Button btnbc = (Button) findViewById(R.id.btnScan);
        btnServed = (Button) findViewById(R.id.btnServed);
        
        _catbrowser = (LinearLayout) findViewById(R.id.cat_browser);
        _itembrowser = (LinearLayout) findViewById(R.id.item_browser);
        // Chooses between the landscape layout with browsers and the portrait layout with the
        // invoice header, as onConfigurationChanged does on rotation.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sli1.setVisibility(View.GONE);
            _catbrowser.setVisibility(View.VISIBLE);
            _itembrowser.setVisibility(View.VISIBLE);
            btnsc.setVisibility(View.VISIBLE);
            btnServed.setVisibility(View.VISIBLE);
        } else {
            sli1.setVisibility(View.VISIBLE);
            _catbrowser.setVisibility(View.GONE);
            _itembrowser.setVisibility(View.GONE);
            if (!Helper.isWideScreen(this)) {
                btnsc.setVisibility(View.GONE);
                btnServed.setVisibility(View.GONE);
            }
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("New Receipt");
        
        // pbcon and act must be set before Helper.setupActivity and loadBrowsers, and before any
        // listener or call below uses them.
        pbcon = this;
        act = this;
        
        Helper.setupActivity(this);
        
        loadBrowsers();
        
        txtCustomer = (EditText) findViewById(R.id.txtCustomer);
        _invDt = findViewById(R.id.txtInvDate);
        _invNo = findViewById(R.id.txtInvNo);
        _pInvNo = findViewById(R.id.txtPInvNo);
        _totalQty = findViewById(R.id.txtQty);
        _subTotal = findViewById(R.id.txtSubTotal);
        _disc = findViewById(R.id.txtDis);
        // The header discount and tax can be edited only when the settings allow; otherwise they
        // are changed only in code.
        if (Helper.allowCustomerDiscount) {
            _disc.setEnabled(true);
        } else {
            _disc.setEnabled(false);
        }
        
        _tax = findViewById(R.id.txtTax);
        if (Helper.allowVatTax) {
            _tax.setEnabled(true);
        } else {
            _tax.setEnabled(false);
        }
        
        _total = findViewById(R.id.txtTotal);
        _change = findViewById(R.id.txtChange);
        
        TextWatcher watch1 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            // Every edit of the discount recalculates the totals. rowCalc writes this field back
            // only when it reads ".00", and then writes "0.00", so the watcher cannot keep firing
            // itself.
            public void afterTextChanged(Editable s) {
                rowCalc();
            }
        };
        
        _disc.addTextChangedListener(watch1);
        
        TextWatcher watch2 = new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
                rowCalc();
            }
        };
        _tax.addTextChangedListener(watch2);
        
        list = (ListView) findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mylist = new ArrayList<>();
        // The adapter holds mylist itself, so the cart is changed by editing mylist and then
        // calling notifyDataSetChanged.
        mSchedule = new SimpleAdapter(this,
                mylist,
                R.layout.item_row,
                new String[]{"ItemId", "Item", "ItemCode", "Price", "Qty", "Disc", "Total"},
                new int[]{R.id.itemid, R.id.item, R.id.itemcode, R.id.price, R.id.qty, R.id.disc, R.id.total}) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = super.getView(pos, convertView, parent);
                LinearLayout ll = (LinearLayout) v.findViewById(R.id.layNote);
                if (Helper.hideNotes)
                    ll.setVisibility(View.GONE);
                
                Button btndics = (Button) v.findViewById(R.id.btnDis);
                Object disc = mSchedule.getItem(pos);
                if (disc != null) {
                    HashMap<String, String> dat = (HashMap<String, String>) disc;
                    // Free rows never show the item discount button; paid rows show it only when
                    // item discounts are allowed.
                    if (dat.get("Total").equals("0.00")) {
                        btndics.setVisibility(View.INVISIBLE);
                    } else {
                        if (Helper.allowItemDiscount)
                            btndics.setVisibility(View.VISIBLE);
                        else
                            btndics.setVisibility(View.INVISIBLE);
                    }
                }
                // Views are recycled, so both click listeners are set on every getView call with
                // the row's current position.
                btndics.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View view) {
                        SalesReceiptActivity.this.showDisc(view, pos);
                    }
                });
                
                TextView txtQty = (TextView) v.findViewById(R.id.qty);
                
                txtQty.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View view) {
                        SalesReceiptActivity.this.showQty(view, pos);
                    }
                });
                
                return v;
                
            }
        };
        list.setAdapter(mSchedule);
        
        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
            
            // A tap only records the row; the plus, minus and remove buttons then act on it.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _position = position;
            }
        };
        list.setOnItemClickListener(itemClick);
        
        final Button btnRemove = (Button) findViewById(R.id.btnRemove);
        // Removes the selected row and its free rows. Selecting a free row removes every free row
        // sharing its PK and keeps the paid row. Selecting a paid row removes it, unless a free
        // row with the same PK was met earlier in the list, then its free rows. Setting
        // isGoodResult before the second test keeps a row from being removed twice in one step,
        // which would throw.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                if (_position > -1) {
                    try {
                        HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(_position);
                        String pk = item.get("PK");
                        boolean isZeroItem = item.get("Total").equals("0.00") ? true : false;
                        
                        boolean isGoodResult = false;
                        Iterator<HashMap<String, String>> iter = mylist.iterator();
                        while (iter.hasNext()) {
                            HashMap<String, String> map = iter.next();
                            if (map.get("PK").equals(pk) && map.get("Total").equals("0.00")) {
                                iter.remove();
                                _position = -1;
                                isGoodResult = true;
                            }
                            
                            if (map.get("PK").equals(pk) && !isGoodResult && !isZeroItem) {
                                iter.remove();
                                _position = -1;
                            }
                        }
                        // Totals are redone and the last row selected so the buttons keep a
                        // current row.
                        rowCalc();
                        selectLastRow();
                    } catch (Exception e) {
                        Log.d("Remove err", e.getMessage());
                    }
                }
            }
        });
        
        
        final Button btnPlus = (Button) findViewById(R.id.btnPlus);
        // Adds one to the selected row. Free rows (price 0) cannot be changed, and with stock
        // checking a row at MaxQty stays put. The bulk check is sent with the new quantity before
        // the row changes, and its reply arrives later through handler. Price 50, qty 2 to 3, disc
        // 10 gives 150 - 15 = "135.00".
        btnPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_position > -1) {
                    HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(_position);
                    double price = Float.valueOf(item.get("Price"));
                    
                    if (price == 0) return;
                    if (checkStock() && Float.valueOf(item.get("MaxQty")).floatValue() == Float.valueOf(item.get("Qty")).floatValue()) return;
                    if (price == 0) return;
                    
                    double qty = Float.valueOf(item.get("Qty")) + Float.valueOf("1.00");
                    double disc = Float.valueOf(item.get("Disc"));
                    
                    String pName = item.get("ItemId");
                    String pID = item.get("PK");
                    String bulk = item.get("HasBulkOffer");
                    if (!bulk.equals("false") || !bulk.equals("0") || !bulk.equals("")) {
                        HashMap<String, Object> mapbulk = new HashMap<>();
                        mapbulk.put("pk", pID);
                        mapbulk.put("itemid", pName);
                        mapbulk.put("itemqty", qty);
                        
                        
                        callWebMethod("cf_get_bulkitem", mapbulk, "POS Searching Item");
                    }
                    
                    item.put("Qty", toDec(qty));
                    item.put("Total", toDec((price * qty) - ((price * qty * disc) / 100)));
                    
                    rowCalc();
                }
            }
        });
        
        final Button btnMinus = (Button) findViewById(R.id.btnMinus);
        // Takes one from the selected row, with the same bulk check as the plus button.
        btnMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_position > -1) {
                    HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(_position);
                    double price = Float.valueOf(item.get("Price"));
                    
                    if (price == 0) {
                        return;
                    }
                    
                    if (price == 0) return;
                    double qty = Float.valueOf(item.get("Qty")) - Float.valueOf("1.00");
                    
                    String pName = item.get("ItemId");
                    String pID = item.get("PK");
                    String bulk = item.get("HasBulkOffer");
                    if (!bulk.equals("false") || !bulk.equals("0") || !bulk.equals("")) {
                        HashMap<String, Object> mapbulk = new HashMap<>();
                        mapbulk.put("pk", pID);
                        mapbulk.put("itemid", pName);
                        mapbulk.put("itemqty", qty);
                        
                        
                        callWebMethod("cf_get_bulkitem", mapbulk, "POS Searching Item");
                    }
                    
                    // Quantity never drops below 1: at 1.00 the new value 0 fails this test and
                    // the row is left as is.
                    if ((Float.valueOf(item.get("Qty")) - Float.valueOf("1.00")) > 0) {
                        qty = Float.valueOf(item.get("Qty")) - Float.valueOf("1.00");
                        double disc = Float.valueOf(item.get("Disc"));
                        item.put("Qty", toDec(qty));
                        
                        item.put("Total", toDec((price * qty) - ((price * qty * disc) / 100)));
                        
                        rowCalc();
                    }
                }
            }
        });
        
        
        edittext = (AutoCompleteTextView) findViewById(R.id.txtSearch);
        ArrayList<Helper.GenericDataEx> objList = new ArrayList<>();
        final Helper.ObjectAdapterEx adapter = new Helper.ObjectAdapterEx(this, objList);
        edittext.setAdapter(adapter);
        // Drop-down source for the search box; online it uses T-SQL's + to join text, locally
        // SQLite's ||. Only items in stock are listed unless checkStock is false, in which case
        // the stock filter is cut from the query.
        String sql = "select itemid as id, itemcode as code, itemname as name, UniversalProductCode + ', ' + measurecode + ', ' + colorname  as other from tblitem left join tblmeasure on tblitem.measureid=tblmeasure.measureid left join tblcolor on tblitem.colorid=tblcolor.colorid where tblitem.QuentityOnHand > 0";
        if (Helper.useLocalDb)
            sql = "select itemid as id, itemcode as code, itemname as name, UniversalProductCode || ', ' || measurecode || ', ' || colorname  as other from tblitem left join tblmeasure on tblitem.measureid=tblmeasure.measureid left join tblcolor on tblitem.colorid=tblcolor.colorid where tblitem.QuentityOnHand > 0";
        if (!checkStock())
            sql = sql.replace(" where tblitem.QuentityOnHand > 0", "");
        Helper.fillFromQuery(this, sql, objList, adapter);
        
        // Choosing a suggestion searches by that item's code, the same path as a typed or scanned
        // code.
        edittext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String k = "" + adapter.getItemCode(position);
                HashMap<String, String> map = new HashMap<>();
                map.put("search", k);
                
                callWebMethod("cf_search", map, "POS Searching Item");
            }
        });
        
        
        btnbc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Scans with the app's own capture screen; the result returns through
                // onActivityResult.
                IntentIntegrator scanIntegrator = new IntentIntegrator(act);
                scanIntegrator.setCaptureActivity(ToolbarCaptureActivity.class);
                scanIntegrator.initiateScan();
            }
        });
        
        btnsc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchItem();
            }
        });
        
        btnCustomer = (Button) findViewById(R.id.btnCustomer);
        // The customer is cleared and the icon reset before the picker opens, so cancelling leaves
        // no customer; the picker answers with Method "Customer".
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _customerID = "";
                _customerCode = "";
                if (Helper.isWideScreen(act))
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_24), null, null);
                else
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_16), null, null);
                
                Intent i = new Intent(pbcon, SearchCustomer.class);
                startActivityForResult(i, returnSearch);
            }
        });
        
        btnServed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _employeeID = "";
                _employeeCode = "";
                if (Helper.isWideScreen(act))
                    btnServed.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.served_by_24), null, null);
                else
                    btnServed.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_served_by_16), null, null);
                
                Intent i = new Intent(pbcon, SearchEmployee.class);
                startActivityForResult(i, returnSearch);
            }
        });
        
        btnPayment = (Button) findViewById(R.id.btnCard);
        // Payment dialog. Each time it opens the cash field is preset to the full total and the
        // card amount to zero, so an earlier split is not kept.
        btnPayment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _paymentMethod = 0;
                final Dialog myDialog = new Dialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
                myDialog.setContentView(R.layout.payment_layout);
                myDialog.setTitle("Select Payment Method");
                myDialog.setCancelable(true);
                
                final EditText txtTotal = (EditText) myDialog.findViewById(R.id.txtTotal);
                txtCashM = (EditText) myDialog.findViewById(R.id.txtCash);
                txtCardM = (EditText) myDialog.findViewById(R.id.txtCard);
                txtCardMDetail = (EditText) myDialog.findViewById(R.id.txtCardDetail);
                
                if (_dtlCard.length() > 0) {
                    txtCardMDetail.setText(_dtlCard);
                }
                
                if (_total.getText().toString().trim().length() > 0) {
                    _amtCash = Float.valueOf(_total.getText().toString().trim());
                    _amtCard = 0;
                }
                if (_amtCash > 0)
                    txtCashM.setText(toDec(_amtCash));
                
                txtCashM.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String cash = Helper.formatAmount(txtCashM.getText().toString());
                            txtCashM.setText(cash);
                            txtTotal.setText(Helper.formatAmount(Helper.toAmount(txtCashM.getText().toString()) + Helper.toAmount(txtCardM.getText().toString())));
                        }
                    }
                });
                
                // The dialog total is updated only while the cash field has focus, so text set
                // from code does not trigger it.
                txtCashM.addTextChangedListener(new TextWatcher() {
                    
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    
                    public void afterTextChanged(Editable s) {
                        if (s.length() > 0 && txtCashM.isFocused())
                            txtTotal.setText(Helper.formatAmount(Helper.toAmount(txtCashM.getText().toString()) + Helper.toAmount(txtCardM.getText().toString())));
                    }
                });
                
                if (_amtCard > 0)
                    txtCardM.setText(Helper.formatAmount(_amtCard));
                
                txtCardM.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String card = Helper.formatAmount(txtCardM.getText().toString());
                            txtCardM.setText(card);
                            txtTotal.setText(Helper.formatAmount(Helper.toAmount(txtCashM.getText().toString()) + Helper.toAmount(txtCardM.getText().toString())));
                        }
                    }
                });
                
                txtCardM.addTextChangedListener(new TextWatcher() {
                    
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    
                    public void afterTextChanged(Editable s) {
                        if (s.length() > 0 && txtCardM.isFocused())
                            txtTotal.setText(Helper.formatAmount(Helper.toAmount(txtCashM.getText().toString()) + Helper.toAmount(txtCardM.getText().toString())));
                    }
                });
                Button btnCancel = (Button) myDialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        myDialog.cancel();
                    }
                });
                
                Button btnSave = (Button) myDialog.findViewById(R.id.btnSave);
                // Saving: received is cash plus card, and change is received minus total. Total
                // 285, cash 200 and card 100 give received 300, change "15.00" and payment method
                // 1 with the card icon marked.
                btnSave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _amtCash = Helper.toAmount(txtCashM.getText().toString());
                        _amtCard = Helper.toAmount(txtCardM.getText().toString());
                        
                        _amtReceived = _amtCash + _amtCard;
                        _dtlCard = txtCardMDetail.getText().toString();
                        // rowCalc runs first so the change is computed against a current total.
                        rowCalc();
                        
                        _change.setText(toDec(_amtReceived - Float.valueOf(_total.getText().toString())));
                        
                        Helper.hideKeyboard(act);
                        if (_amtCard > 0) {
                            _paymentMethod = 1;
                            if (Helper.isLargeDevice(act))
                                btnPayment.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_card__selected_24), null, null);
                            else
                                btnPayment.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_card__selected_16), null, null);
                        } else {
                            _paymentMethod = 0;
                            if (Helper.isLargeDevice(act))
                                btnPayment.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_card_24), null, null);
                            else
                                btnPayment.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_card_16), null, null);
                        }
                        myDialog.cancel();
                    }
                });
                
                txtTotal.setText(Helper.formatAmount(_amtCash + _amtCard));
                
                // Focus starts on Cancel rather than an amount field.
                btnCancel.setFocusable(true);
                btnCancel.setFocusableInTouchMode(true);
                btnCancel.requestFocus();
                
                myDialog.show();
            }
        });
        
        Button btnHeld = (Button) findViewById(R.id.btnHeld);
        // Opens the list of held sales; the chosen one returns with Method "HoldSale" and replaces
        // the cart.
        btnHeld.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                Intent i = new Intent(pbcon, SearchHoldSale.class);
                startActivityForResult(i, returnSearch);
            }
        });
        
        final Button btnHold = (Button) findViewById(R.id.btnHold);
        // Holds the cart under a new random uid, with the customer, server, counter, header
        // percentages, the rows as JSON and a timestamp in a fixed time zone; an empty cart is not
        // held.
        btnHold.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                if (mylist.size() > 0) {
                    HashMap<String, Object> map = new HashMap<>();
                    java.util.UUID uid = java.util.UUID.randomUUID();
                    map.put("uid", uid.toString());
                    map.put("user_id", Helper.userId);
                    map.put("contact_no", _customerID);
                    map.put("emp_id", _employeeID);
                    map.put("employee_code", _employeeCode);
                    map.put("counter_id", Helper.counterId);
                    map.put("disc", _disc.getText().toString());
                    map.put("tax", _tax.getText().toString());
                    try {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        format.setTimeZone(TimeZone.getTimeZone("GMT+6"));
                        map.put("dt", format.format(new Date()));
                    } catch (Exception x) {
                    }
                    
                    map.put("detail", arraylist_to_json(mylist));
                    callWebMethod("cf_sale_hold", map, "POS Holding Sales");
                }
            }
        });
        
        
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            // Redeem dialog. The amount entered is turned into a header discount percentage of the
            // subtotal: redeeming 40 on a subtotal of 400 sets the discount to "10.00". A zero or
            // negative amount changes nothing.
            @SuppressLint("ResourceType")
            public void onClick(View v) {
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                dialog.setTitle("Reward Information");
                LayoutInflater inflater = act.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.redeem_layout, null);
                
                TextView txtPoint = (TextView) dialogView.findViewById(R.id.txtPoint);
                TextView txtAmount = (TextView) dialogView.findViewById(R.id.txtAmount);
                final EditText txtRAmount = (EditText) dialogView.findViewById(R.id.txtRAmount);
                
                txtPoint.setText(String.valueOf(TotalRewardPoint));
                txtAmount.setText(Helper.formatAmount(TotalRewardAmount));
                
                txtRAmount.setText(Helper.formatAmount(TotalRewardAmount));
                
                dialog.setView(dialogView);
                
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GivenRewardAmount = txtRAmount.getText().toString();
                        if (Helper.toAmount(GivenRewardAmount) > 0) {
                            String perc = String.valueOf((Helper.toAmount(GivenRewardAmount) * 100.0) / Helper.toAmount(_subTotal.getText().toString()));
                            _disc.setText(Helper.formatAmount(perc));
                            rowCalc();
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                
            }
        });
        
        // Starts the screen as an empty receipt with a fresh invoice number before any launching
        // extras are applied.
        InitData();
        
        Bundle extras = getIntent().getExtras();
        // When opened with a previous invoice, its number and change are shown, and a customer
        // passed with it is preselected.
        if (extras != null && extras.get("InvoiceNo") != null) {
            
            String invNo = extras.get("InvoiceNo").toString();
            String change = extras.get("Change").toString();
            
            if (extras.get("Customer") != null) {
                
                _customerID = extras.get("Customer").toString();
                _customerCode = extras.get("ContactCode").toString();
                if (Helper.isLargeDevice(act))
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_24_blue), null, null);
                else
                    btnCustomer.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.g_group_selected_16_blue), null, null);
                
            }
            
            _pInvNo.setVisibility(View.VISIBLE);
            _pInvNo.setText(invNo);
            _change.setText(change);
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so the server badge can be changed later; until this runs, mnu is null.
        mnu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        
        menu.findItem(R.id.save).setVisible(true);
        
        // Narrow screens hide the item search and server buttons in portrait, so their menu
        // entries are shown instead.
        if (!Helper.isWideScreen(act)) {
            menu.findItem(R.id.item).setVisible(true);
            menu.findItem(R.id.serverby).setVisible(true);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save, server, scan and item-search are handled here; any other item goes to
        // Helper.handleMenuItem and then to the default handling.
        int id = item.getItemId();
        
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        
        if (id == R.id.save) {
            SaveData();
            return true;
        }
        
        if (id == R.id.serverby) {
            ServedBy();
            return true;
        }
        
        if (id == R.id.scan) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(act);
            scanIntegrator.setCaptureActivity(ToolbarCaptureActivity.class);
            scanIntegrator.initiateScan();
            return true;
        }
        
        if (id == R.id.item) {
            SearchItem();
            return true;
        }
        
        Helper.handleMenuItem(pbcon, id);
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Item discount dialog for the row at pos, taken from the tapped view's position rather than
     * _position. Saving stores the percentage and recomputes the row's total: price 120, qty 2,
     * disc 25 gives 240 - 60 = "180.00".
     */
    public void showDisc(View views, final int pos) {
        
        if (pos == -1) return;
        final Dialog dialog = new Dialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
        dialog.setContentView(R.layout.discount_layout);
        dialog.setTitle("Item Discount");
        dialog.setCancelable(false);
        
        // The current discount prefills the field only when a row has been selected; otherwise the
        // field starts at "0.00".
        if (_position > -1) {
            HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(pos);
            double disc1 = Float.valueOf(item.get("Disc"));
            if (disc1 > 0)
                _itemDisc = "" + disc1;
            else
                _itemDisc = "0.00";
        } else {
            _itemDisc = "0.00";
        }
        final EditText txtDisc = (EditText) dialog.findViewById(R.id.txtDisc);
        txtDisc.setText(_itemDisc);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                dialog.cancel();
                Log.d("_itemDisc", _itemDisc);
            }
        });
        
        Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _itemDisc = "" + Helper.toAmount(txtDisc.getText().toString());
                Helper.hideKeyboard(act);
                if (pos > -1) {
                    HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(pos);
                    double price = Float.valueOf(item.get("Price"));
                    double qty = Float.valueOf(item.get("Qty"));
                    double disc = Helper.toAmount(txtDisc.getText().toString());
                    item.put("Disc", toDec(disc));
                    
                    item.put("Total", toDec((price * qty) - ((price * qty * disc) / 100)));
                    
                    rowCalc();
                    
                }
                dialog.cancel();
                Log.d("_itemDisc", _itemDisc);
            }
        });
        
        
        cancelButton.setFocusable(true);
        cancelButton.setFocusableInTouchMode(true);
        cancelButton.requestFocus();
        
        dialog.show();
    }
    
    /**
     * Quantity dialog for the row at pos. With stock checking, an entry at or above MaxQty is
     * capped to it, and an entry of zero or less becomes 1: with MaxQty 8, entering 12 stores
     * "8.00" and entering 0 stores "1.00".
     */
    public void showQty(View views, final int pos) {
        
        if (pos == -1) return;
        final Dialog dialog = new Dialog(pbcon, R.style.Progress_Dialog_Theme_Custom);
        dialog.setContentView(R.layout.qty_layout);
        dialog.setTitle("Item Quantity");
        dialog.setCancelable(false);
        
        if (_position > -1) {
            HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(pos);
            double disc1 = Float.valueOf(item.get("Qty"));
            if (disc1 > 0)
                _itemQty = "" + disc1;
            else
                _itemQty = "0.00";
        } else {
            _itemQty = "0.00";
        }
        final EditText txtQty = (EditText) dialog.findViewById(R.id.txtQty);
        txtQty.setText(_itemQty);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                dialog.cancel();
                Log.d("_itemQty", _itemQty);
            }
        });
        
        Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                Helper.hideKeyboard(act);
                if (pos > -1) {
                    HashMap<String, String> item = (HashMap<String, String>) mSchedule.getItem(pos);
                    double mqty = Float.valueOf(item.get("MaxQty"));
                    double price = Float.valueOf(item.get("Price"));
                    double qty = Helper.toAmount(txtQty.getText().toString());
                    // The row's own discount is kept and applied to the new quantity, as the plus
                    // and minus buttons do.
                    double disc = Float.valueOf(item.get("Disc"));
                    if (qty >= mqty && checkStock())
                        qty = mqty;
                    if (qty <= 0)
                        qty = 1;
                    item.put("Qty", toDec(qty));
                    item.put("Total", toDec((price * qty) - ((price * qty * disc) / 100)));
                    
                    rowCalc();
                    _itemQty = "" + Helper.formatAmount(qty);
                    
                }
                dialog.cancel();
                Log.d("_itemQty", _itemQty);
            }
        });
        
        
        cancelButton.setFocusable(true);
        cancelButton.setFocusableInTouchMode(true);
        cancelButton.requestFocus();
        
        dialog.show();
    }
}
