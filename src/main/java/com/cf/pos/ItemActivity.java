/*
 * Shows a form for creating or editing one item, keeping its cost, regular price, margin, markup,
 * markdown percents and the sale, employee and wholesale prices in step through text watchers and
 * focus listeners. onCreate binds the views and builds the composite-item list when
 * Helper.allowCompositeItem is set. It requests custom-field definitions when
 * Helper.allowItemCustomize is set, resets the form with initData and, in edit mode, fills it from
 * the item JSON extra with BindData, which overwrites the defaults. callWebMethod runs a SOAP or
 * local-database request on a worker thread, and handler turns the reply into composite rows or
 * custom-field inputs on the UI thread. The save menu item runs validate and then SaveData, which
 * packs the form into one JSON item and calls the insert or update service according to _mode.
 */
package com.cf.pos;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ItemActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate and used for dialogs, inflaters, adapters and Helper
     * service calls, including from inner listener classes.
     */
    Context ctx;
    /**
     * The three MD fields hold markdown percents off the regular price, and item_price_calcutaion
     * derives the sale, employee and wholesale prices from them.
     */
    EditText txtDesc, txtAttr, txtQty, txtReorder, txtItemNo, txtBarcode, txtAlter, txtVat,
            txtRegPrice, txtSalePrice, txtEmpPrice, txtWholePrice, txtManuPrice, txtCost,
            txtMargin, txtMarkup,
            txtSalePriceMD, txtEmpPriceMD, txtWholePriceMD;
    /**
     * Comma-separated entries whose names BuildSize and BuildColor resolve into comma-joined id
     * lists.
     */
    MultiAutoCompleteTextView txtSize, txtColor;
    AutoCompleteTextView txtCategory, txtVendor;
    CheckBox ckUnorderable, ckPrintTag;
    Spinner spVatTax;
    /**
     * Ids are kept as strings, and an empty string means nothing chosen; validate rejects an empty
     * CatID or SizeID. _mode stays empty for a new item or becomes the intent's mode extra, and
     * SaveData uses it to choose between insert and update.
     */
    String ItemID="", CatID ="", VendorID="", SizeID="", ColorID="", _mode="";
    Menu mnu;
    /**
     * Replaced on every callWebMethod call; each call also keeps its own reference to its dialog,
     * so a later call does not affect which dialog an earlier reply dismisses.
     */
    ProgressDialog pd;
    /**
     * Maps a composite row's item id, as an Integer, to its quantity text; getView reads it to
     * fill each row's quantity field, so it must change together with the row maps in mylist.
     */
    Hashtable qtyArray = new Hashtable();
    LinearLayout btnAddItem, lCompositeItem, lCustomField,btnRemoveItem;
    ListView list;
    SimpleAdapter mSchedule;
    /**
     * Composite rows, each a map of ItemId, ItemCode, Item, Qty, Cost and OrgCost strings, with
     * new rows inserted at index 0. onCreate replaces it before building the adapter, and the
     * adapter keeps that instance, so later code only mutates the list.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * Request code used when opening the product search screen; onActivityResult recognises the
     * reply by RESULT_OK and a Method extra of Item rather than by this code.
     */
    int returnSearch = 9999;
    TextView txtQtyTotal, txtCostTotal;
    FlowLayout flowLayout;
    int _position = -1;
    /**
     * The image view that a picked image is loaded into; AddCustomField and the image field's
     * click listener set it.
     */
    ImageView img;
    /**
     * Ids of the custom fields in the order they arrived; SaveData looks each one up by tag to
     * read its value.
     */
    ArrayList csFields = new ArrayList();
    /**
     * Rebuilt on each save from the custom-field inputs and sent as the CustomField entry.
     */
    ArrayList<CustomField> csFieldsList = new ArrayList<CustomField>();
    /**
     * Cleared by initData and set after a picked image has been loaded into img.
     */
    boolean hasImage = false;

    /**
     * Fills the form from one item object. The text is wrapped in brackets so it parses as a
     * one-element array. Each value is read with getString, so a missing key throws JSONException,
     * which is only logged; fields set before the failing key keep their new values and later ones
     * keep their old values.
     */
    private void BindData(Context ctx, String json) {

        try {
            JSONArray jsonItem = new JSONArray("[" + json + "]");

            this.txtCategory.setText(jsonItem.getJSONObject(0).getString("CategoryName"));
            CatID = jsonItem.getJSONObject(0).getString("CategoryID");

            // getString yields the text null for a JSON null, and that text is blanked here so the
            // field shows nothing.
            this.txtVendor.setText(jsonItem.getJSONObject(0).getString("VendorCompany").replace("null", ""));
            VendorID = jsonItem.getJSONObject(0).getString("VendorID");

            this.txtSize.setText(jsonItem.getJSONObject(0).getString("MultipleSizeName"));
            SizeID = jsonItem.getJSONObject(0).getString("MultipleSize");
            this.txtColor.setText(jsonItem.getJSONObject(0).getString("MultipleColorName").replace("null", ""));
            ColorID = jsonItem.getJSONObject(0).getString("MultipleColor");

            this.txtDesc.setText(jsonItem.getJSONObject(0).getString("ItemName"));
            this.txtAttr.setText(jsonItem.getJSONObject(0).getString("Attribute"));

            this.txtVat.setText(jsonItem.getJSONObject(0).getString("Vat"));
            // The Tax text is trimmed and lower-cased before it is compared with yes, and any
            // other value selects the No entry; both positions are looked up in the spinner's
            // adapter, which must contain Yes and No.
            this.spVatTax.setSelection(jsonItem.getJSONObject(0).getString("Tax").trim().toLowerCase().equals("yes") ? ((ArrayAdapter) this.spVatTax.getAdapter()).getPosition("Yes") : ((ArrayAdapter) this.spVatTax.getAdapter()).getPosition("No"));

            this.txtQty.setText(jsonItem.getJSONObject(0).getString("QuentityOnHand"));
            this.txtReorder.setText(jsonItem.getJSONObject(0).getString("ReOrderQuentity"));

            this.txtItemNo.setText(jsonItem.getJSONObject(0).getString("ItemCode"));
            this.txtBarcode.setText(jsonItem.getJSONObject(0).getString("UniversalProductCode"));
            this.txtAlter.setText(jsonItem.getJSONObject(0).getString("AlternateLookup"));

            this.txtRegPrice.setText(Helper.formatAmount(jsonItem.getJSONObject(0).getString("RegPrice")));
            this.txtSalePrice.setText(Helper.formatAmount(jsonItem.getJSONObject(0).getString("SalePrice")));
            this.txtEmpPrice.setText(Helper.formatAmount(jsonItem.getJSONObject(0).getString("EmployeePrice")));
            this.txtWholePrice.setText(Helper.formatAmount(jsonItem.getJSONObject(0).getString("WholesalePrice")));
            this.txtManuPrice.setText(Helper.formatAmount(jsonItem.getJSONObject(0).getString("MSRP")));

            this.txtCost.setText(Helper.formatAmount(jsonItem.getJSONObject(0).getString("AverageCost")));
            this.txtMargin.setText(jsonItem.getJSONObject(0).getString("Margin"));
            this.txtMarkup.setText(jsonItem.getJSONObject(0).getString("Markup"));

            // Each price goes through Helper.formatAmount and Float.parseFloat, so it carries
            // float precision even though it is stored in a double.
            double RegPrice = Float.parseFloat(Helper.formatAmount(jsonItem.getJSONObject(0).getString("RegPrice")));
            double SalePrice = Float.parseFloat(Helper.formatAmount(jsonItem.getJSONObject(0).getString("SalePrice")));
            double EmpPrice = Float.parseFloat(Helper.formatAmount(jsonItem.getJSONObject(0).getString("EmployeePrice")));
            double WholPrice = Float.parseFloat(Helper.formatAmount(jsonItem.getJSONObject(0).getString("WholesalePrice")));

            // Markdown percent is (regular - derived) * 100 / regular. Example: regular 20.00 and
            // sale 15.00 give 5 * 100 / 20 = 25. With a regular price of 0 the double division
            // does not throw and hands NaN or infinity to the Helper formatters.
            double MDSale = ((RegPrice-SalePrice)*100)/RegPrice;
            txtSalePriceMD.setText(Helper.formatWhole(Helper.formatAmount(MDSale)));
            double MDEmp = ((RegPrice-EmpPrice)*100)/RegPrice;
            txtEmpPriceMD.setText(Helper.formatWhole(Helper.formatAmount(MDEmp)));
            double MDWhol = ((RegPrice-WholPrice)*100)/RegPrice;
            txtWholePriceMD.setText(Helper.formatWhole(Helper.formatAmount(MDWhol)));

            // Helper.toBool turns the stored flag text into the checkbox state, and the PrintTag
            // flag below is handled the same way.
            if(Helper.toBool(jsonItem.getJSONObject(0).getString("Unavailable")))
                ckUnorderable.setChecked(true);
            else
                ckUnorderable.setChecked(false);
            if(Helper.toBool(jsonItem.getJSONObject(0).getString("PrintTag")))
                ckPrintTag.setChecked(true);
            else
                ckPrintTag.setChecked(false);

            if(Helper.allowCompositeItem == true)
            {
                // CompItem holds a JSON array encoded as a string, so it is parsed a second time.
                JSONArray jsonCompItem = new JSONArray(jsonItem.getJSONObject(0).getString("CompItem"));

                // Both collections are cleared first so that binding replaces any rows already
                // shown instead of adding to them.
                mylist.clear();
                qtyArray.clear();

                for(int i = 0; i < jsonCompItem.length(); ++i) {

                    HashMap<String, String> map = new HashMap<String, String>();
                    String ItemID = jsonCompItem.getJSONObject(i).getString("CompositeItemID");
                    String ItemCode = jsonCompItem.getJSONObject(i).getString("ItemCode");
                    String Item = jsonCompItem.getJSONObject(i).getString("ItemName");
                    String Qty = jsonCompItem.getJSONObject(i).getString("Qty");
                    String Cost = jsonCompItem.getJSONObject(i).getString("Cost");
                    String OrgCost = jsonCompItem.getJSONObject(i).getString("AverageCost");

                    map.put("ItemId", ItemID);
                    // The literal null text is removed, the text is trimmed and one trailing comma
                    // is stripped. Example: A12, becomes A12.
                    map.put("ItemCode", ItemCode.replace("null","").trim().replaceAll(",$", "") );
                    map.put("Item", Item);
                    map.put("Qty", Helper.formatAmount(Qty));
                    map.put("Cost", Helper.formatAmount(Cost));
                    map.put("OrgCost", OrgCost);

                    // Inserting at index 0 shows the rows in the reverse of their order in the
                    // JSON.
                    mylist.add(0, map);
                    // qtyArray keeps the raw Qty text while the row map keeps the formatted one,
                    // and the list's quantity fields show the qtyArray value.
                    qtyArray.put(Integer.valueOf(ItemID), Qty);
                }
                // Recomputes each row's cost from OrgCost and Qty, refreshes the list and totals,
                // and locks txtCost to the composite total when rows exist.
                rowCalc(true);
            }


        } catch (JSONException e) {
            Log.d("POS Item Bind Error", e.getMessage());
        }
    }

    /**
     * Margin percent is 100 - cost * 100 / regular price, rounded to a whole number. Example: cost
     * 60 and price 80 give 100 - 75 = 25. With both at 0 the result is NaN, and Math.round turns
     * that into 0.
     */
    private void calc_margin()
    {
        int per=0;
        double CP = Helper.toAmount(txtCost.getText().toString());
        double SP = Helper.toAmount(txtRegPrice.getText().toString());
        double marginPercent = 100 - ((CP * 100) / SP);
        try {
            per = (int) Math.round(marginPercent);
        }catch (Exception ex){}
        txtMargin.setText(Integer.toString(per));
    }
    /**
     * Markup percent is (regular price - cost) * 100 / cost, rounded. Example: cost 60 and price
     * 80 give 2000 / 60 = 33.33, shown as 33.
     */
    private void calc_markup()
    {
        int per=0;
        double CP = Helper.toAmount(txtCost.getText().toString());
        double SP = Helper.toAmount(txtRegPrice.getText().toString());
        double markupPercent = ((SP - CP) * 100) / CP;
        try {
            per = (int) Math.round(markupPercent);
        }catch (Exception ex){}
        txtMarkup.setText(Integer.toString(per));
    }
    /**
     * Recomputes margin and markup from the same cost and regular price readings; it is called
     * when the regular price is typed or the cost loses focus.
     */
    private void calc_mrg_mrk()
    {

        int marginPer=0;
        int markupPer=0;
        double CP = Helper.toAmount(txtCost.getText().toString());
        double SP = Helper.toAmount(txtRegPrice.getText().toString());

        double markupPercent = ((SP - CP) * 100) / CP;
        try {
            markupPer = (int) Math.round(markupPercent);
        }catch (Exception ex){}
        double marginPercent = 100 - ((CP * 100) / SP);
        try {
            marginPer = (int) Math.round(marginPercent);
        }catch (Exception ex){}

        txtMargin.setText(Integer.toString(marginPer));
        txtMarkup.setText(Integer.toString(markupPer));
    }
    /**
     * Resets the quantity, price, margin and markup fields and empties the composite list.
     * onCreate calls it before BindData, so in edit mode these defaults are overwritten.
     */
    private void initData() {

        this.hasImage = false;
        this.txtQty.setText("0.00");
        this.txtReorder.setText("0.00");

        this.txtRegPrice.setText("0.00");
        this.txtSalePrice.setText("0.00");
        this.txtEmpPrice.setText("0.00");
        this.txtWholePrice.setText("0.00");
        this.txtManuPrice.setText("0.00");

        this.txtCost.setText("0.00");
        this.txtMargin.setText("0");
        this.txtMarkup.setText("0");

        // Uses the same 00.000 text that rowCalc shows for a zero total.
        this.txtCostTotal.setText("00.000");
        this.txtQtyTotal.setText("00.000");

        mylist.clear();
        qtyArray.clear();
        // list is null when composite items are disabled, so the adapter is refreshed only when it
        // exists.
        if(list != null)
            ((SimpleAdapter)list.getAdapter()).notifyDataSetChanged();

        // With mylist empty this sets both totals to zero and re-enables txtCost.
        rowCalc(true);
    }
    /**
     * Sets each derived price to regular price minus its markdown share when the markdown is
     * between 0 and 100 inclusive, and to the regular price otherwise. Example: regular 80 and
     * markdown 25 give 80 - 20 = 60.00. Every price or markdown change calls it, and a price field
     * that loses focus calls it too, so a typed derived price is replaced by the value its
     * markdown gives.
     */
    private void item_price_calcutaion(){

        double sp=0;

        double rp = Helper.toAmount(txtRegPrice.getText().toString());

            if((Helper.toAmount(txtSalePriceMD.getText().toString())>=0 ) && (Helper.toAmount(txtSalePriceMD.getText().toString())<=100))
            {
                sp = rp - ((Helper.toAmount(txtSalePriceMD.getText().toString())*rp)/100);
                txtSalePrice.setText(Helper.formatAmount(sp));
            }
            else
            {
                txtSalePrice.setText(Helper.formatAmount(rp));
            }

        double ep=0;

        if((Helper.toAmount(txtEmpPriceMD.getText().toString())>=0 ) && (Helper.toAmount(txtEmpPriceMD.getText().toString())<=100))
            {
                ep = rp - ((Helper.toAmount(txtEmpPriceMD.getText().toString())*rp)/100);
                txtEmpPrice.setText(Helper.formatAmount(ep));
            }
            else
            {
                txtEmpPrice.setText(Helper.formatAmount(rp));
            }

        double wp=0;

        if((Helper.toAmount(txtWholePriceMD.getText().toString())>=0 ) && (Helper.toAmount(txtWholePriceMD.getText().toString())<=100))
            {
                wp = rp - ((Helper.toAmount(txtWholePriceMD.getText().toString())*rp)/100);
                txtWholePrice.setText(Helper.formatAmount(wp));
            }
            else
            {
                txtWholePrice.setText(Helper.formatAmount(rp));
            }



    }
    /**
     * Sets text with the given watcher detached, so the change does not call that watcher's
     * afterTextChanged again while it is still running.
     */
    private void reAddListener(EditText text, final TextWatcher textWatcher, String mText)
    {
        text.removeTextChangedListener(textWatcher);
        text.setText(mText);
        text.addTextChangedListener(textWatcher);

    }
    /**
     * Recomputes each composite row's cost as OrgCost times Qty, then the quantity and cost
     * totals. Example: OrgCost 2.50 and Qty 3 give 7.50. A row with an empty quantity, or one that
     * Helper.isNumber rejects, keeps its old cost and counts toward neither total.
     */
    private void rowCalc(boolean reCalc){

        double total = 0;
        double totalPrice = 0;

        // Row quantity watchers pass false so the list is not rebound while the user is typing
        // into one of its rows; other callers pass true to redraw the rows after changing the
        // data.
        if(reCalc && list != null)
            ((SimpleAdapter)list.getAdapter()).notifyDataSetChanged();

        for(HashMap<String, String> e: this.mylist) {
            if(!e.get("Qty").toString().equals("")) {

                if(Helper.isNumber(e.get("Qty").toString())) {

                    // Row cost is OrgCost times Qty. Both are parsed as floats, and the result is
                    // stored back into the row map, which the list binds from.
                    double p = Float.valueOf(e.get("OrgCost")) * Float.valueOf(e.get("Qty"));
                    e.put("Cost", Helper.formatTwoDecimals(p));
                    // The totals add up the formatted Cost text, so any rounding done by
                    // Helper.formatTwoDecimals carries into the cost total.
                    totalPrice += Double.valueOf(e.get("Cost"));
                    total += Double.valueOf(e.get("Qty"));
                }
            }
        }

        txtQtyTotal.setText(Helper.formatTwoDecimals(total));
        // A zero total that formats as .00 is shown as 00.000, the same text initData uses.
        if(txtQtyTotal.getText().toString().equals(".00"))
            txtQtyTotal.setText("00.000");

        txtCostTotal.setText(Helper.formatTwoDecimals(totalPrice));
        if(txtCostTotal.getText().toString().equals(".00"))
            txtCostTotal.setText("00.000");

        // When composite rows exist, the item's cost is the sum of their costs and can't be edited
        // by hand; an empty list makes the cost field editable again.
        if (this.mylist.isEmpty())
            txtCost.setEnabled(true);
        else
        {
            // Margin and markup are not recomputed when the cost is set here.
            txtCost.setText(txtCostTotal.getText());
            txtCost.setEnabled(false);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        // Shows the up arrow; onOptionsItemSelected handles it as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ctx = this;
        Helper.setupActivity(this);


        txtDesc = (EditText) findViewById(R.id.txtDesc);
        txtAttr = (EditText) findViewById(R.id.txtAttr);
        spVatTax = (Spinner) findViewById(R.id.spVatTax);
        txtQty = (EditText) findViewById(R.id.txtQty);
        txtReorder = (EditText) findViewById(R.id.txtReOrder);
        txtItemNo = (EditText) findViewById(R.id.txtItemNo);
        txtBarcode = (EditText) findViewById(R.id.txtBarcode);
        txtAlter = (EditText) findViewById(R.id.txtAlter);
        txtRegPrice = (EditText) findViewById(R.id.txtRegPrice);
        txtVat = (EditText) findViewById(R.id.txtVat);
        txtSalePrice = (EditText) findViewById(R.id.txtSalePrice);
        txtSalePriceMD = (EditText) findViewById(R.id.txtSaleMD);
        txtEmpPrice = (EditText) findViewById(R.id.txtEmpPrice);
        txtEmpPriceMD = (EditText) findViewById(R.id.txtEmpMD);
        txtWholePrice = (EditText) findViewById(R.id.txtWholPrice);
        txtWholePriceMD = (EditText) findViewById(R.id.txtWholMD);
        txtManuPrice = (EditText) findViewById(R.id.txtManPrice);
        txtCost = (EditText) findViewById(R.id.txtCost);
        txtMargin = (EditText) findViewById(R.id.txtMargin);
        txtMarkup = (EditText) findViewById(R.id.txtMarkup);
        ckUnorderable = (CheckBox) findViewById(R.id.ckUnorderable);
        ckPrintTag = (CheckBox) findViewById(R.id.ckPrintTag);

        lCompositeItem = (LinearLayout) findViewById(R.id.CompositeItem);
        txtQtyTotal = (TextView) findViewById(R.id.lbQtyTotal);
        txtCostTotal = (TextView) findViewById(R.id.lbCostTotal);
        btnAddItem = (LinearLayout) findViewById(R.id.btnAddItem);

        lCustomField = (LinearLayout) findViewById(R.id.CustomField);
        flowLayout = (FlowLayout) findViewById(R.id.flowLayout);

        // The composite section and its list exist only when Helper.allowCompositeItem is true. Otherwise list
        // stays null, which rowCalc and initData check for.
        if(Helper.allowCompositeItem == true)
        {
            lCompositeItem.setVisibility(View.VISIBLE);
            // rowCalc runs before the search opens so totals reflect the latest typed quantities.
            // The chosen product comes back through onActivityResult, a cf_search request, and
            // then handler, which adds or increments a row.
            this.btnAddItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramView)
                {
                    ItemActivity.this.rowCalc(true);
                    Intent intent = new Intent(ItemActivity.this.ctx, SearchProductEx.class);
                    ItemActivity.this.startActivityForResult(intent, ItemActivity.this.returnSearch);
                }
            });

            list = (ListView) findViewById(R.id.lvItem);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemsCanFocus(true);
            // The adapter is built over this fresh list, and every later change is made to this
            // same instance.
            mylist = new ArrayList<HashMap<String, String>>();
            // The key and view-id arrays tie each map key to a view in the row layout, but getView
            // below binds the views itself through a holder.
            mSchedule = new SimpleAdapter(ItemActivity.this, mylist, R.layout.item_comp_row, new String[]{"ItemId", "Item", "ItemCode", "Qty", "Cost", "OrgCost"}, new int[]{R.id.itemid, R.id.item, R.id.itemcode, R.id.qty, R.id.cost, R.id.orgcost})
            {

                public View getView(final int position, View convertView, ViewGroup parent) {

                    // A new row view is inflated only when no recycled view is passed in; its
                    // child views are cached in a holder stored as the view's tag.
                    if (convertView == null) {
                        ViewHolder newHolder = new ViewHolder();

                        LayoutInflater inflater = (LayoutInflater) ItemActivity.this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_comp_row, null, true);
                        newHolder.itemid = (TextView) convertView.findViewById(R.id.itemid);
                        newHolder.orgcost = (TextView) convertView.findViewById(R.id.orgcost);
                        newHolder.item = (TextView) convertView.findViewById(R.id.item);
                        newHolder.itemcode = (TextView) convertView.findViewById(R.id.itemcode);
                        newHolder.cost = (TextView) convertView.findViewById(R.id.cost);
                        newHolder.txtQty = (EditText) convertView.findViewById(R.id.qty);
                        newHolder.btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);

                        convertView.setTag(newHolder);
                    }

                    final ViewHolder vh = (ViewHolder) convertView.getTag();

                    final HashMap mItem = (HashMap) getItem(position);
                    vh.itemid.setText((String) mItem.get("ItemId"));
                    vh.orgcost.setText((String) mItem.get("OrgCost"));
                    vh.item.setText((String) mItem.get("Item"));
                    vh.itemcode.setText((String) mItem.get("ItemCode"));
                    vh.cost.setText((String) mItem.get("Cost"));

                    // Quantity text is set only when qtyArray has entries; a row whose id is
                    // missing from it shows 1.00.
                    if (!qtyArray.isEmpty()) {
                        if (qtyArray.containsKey(Integer.valueOf((String) mItem.get("ItemId"))))
                            vh.txtQty.setText(qtyArray.get(Integer.valueOf((String) mItem.get("ItemId"))).toString());
                        else
                            vh.txtQty.setText("1.00");
                    }

                    // The holder keeps the watcher last attached to this field, recorded when that
                    // watcher first saw a change, and it is removed before a watcher bound to this
                    // position's map is added.
                    vh.txtQty.removeTextChangedListener(vh.textWatcher);
                    vh.txtQty.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            vh.textWatcher = this;
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            // It reacts only while the field has focus and holds text, so text set
                            // during binding and an emptied field leave the row data unchanged.
                            if (vh.txtQty.isFocused() && charSequence.length() > 0) {
                                if (!qtyArray.isEmpty()) {
                                    qtyArray.put(Integer.valueOf((String) mItem.get("ItemId")), charSequence.toString().trim());
                                }
                                mItem.put("Qty", charSequence.toString().trim());

                                if(((String) mItem.get("Qty")).length() > 0 && Helper.isNumber((String) mItem.get("Qty"))) {
                                    // Example: Qty 3 and OrgCost 2.50 give a row cost of 7.50,
                                    // shown at once in the row's cost view.
                                    double p = Float.valueOf((String) mItem.get("Qty")) * Float.valueOf((String) mItem.get("OrgCost"));
                                    mItem.put("Cost", Helper.formatAmount(p));
                                    vh.cost.setText((String) mItem.get("Cost"));
                                }

                                // Updates the totals and the locked cost field without redrawing
                                // the list, so the field being typed into keeps its state.
                                rowCalc(false);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {


                        }
                    });

                    // Deleting drops the row from both qtyArray and mylist, then redraws the list
                    // and totals; removing the last row re-enables the cost field.
                    vh.btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            qtyArray.remove(Integer.valueOf((String) mItem.get("ItemId")));
                            mylist.remove(mItem);
                            rowCalc(true);

                        }
                    });

                    return convertView;
                }

                // Caches a row's child views so getView doesn't search for them on every bind;
                // textWatcher is the listener last attached to txtQty.
                class ViewHolder {
                    TextView itemid;
                    TextView orgcost;
                    TextView item;
                    TextView itemcode;
                    TextView cost;
                    EditText txtQty;
                    ImageView btnDelete;
                    EditText lastTxt;
                    private TextWatcher textWatcher;
                }


            };
            list.setAdapter(mSchedule);
        }else
        {
            lCompositeItem.setVisibility(View.GONE);
        }

        // Custom fields are requested only when Helper.allowItemCustomize is true. In edit mode the item ID goes
        // with the request so the stored values come back.
        if(Helper.allowItemCustomize == true) {

            HashMap map = new HashMap();

            if (getIntent().getExtras() != null) {

                if (getIntent().getExtras().getString("mode") != null) {

                    if (getIntent().getExtras().getString("mode").toString().equals("edit")) {

                        if (getIntent().getExtras().getString("ItemID") != null) {

                            map.put("itemid", getIntent().getExtras().getString("ItemID").toString());
                        }
                    }
                }
            }
            // The request runs in the background, and handler builds the fields once the reply
            // arrives, after onCreate has finished. The ItemID sent here is read from the extras
            // directly because the ItemID field is set later in onCreate.
            callWebMethod("cf_customfield", map, "Custom Field");
            lCustomField.setVisibility(View.VISIBLE);
        }else
            lCustomField.setVisibility(View.GONE);

        // It only touches the price, quantity and composite views, so it can run before the
        // autocomplete fields are looked up.
        initData();

        txtCategory = (AutoCompleteTextView) findViewById(R.id.txtCategory);
        ArrayList<Helper.GenericData> autoArray = new ArrayList();
        // First, make the adapter
        final Helper.ObjectAdapter CatAdapter = new Helper.ObjectAdapter(this, autoArray);
        // Second, set the adapter to the View
        txtCategory.setAdapter(CatAdapter);
        // Finally, update the AutoCompleteTextView with data
        Helper.loadGenericData(this, "select categoryid as id, categorycode as code, categoryname as name from tblcategory", autoArray, CatAdapter);
        txtCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // CatID changes only when a suggestion is picked; typing a name without picking
                // one leaves the previous id in place.
                CatID = "" + CatAdapter.getItemId(position);
                Log.d("POS CatID ", CatID);
            }
        });

        txtVendor = (AutoCompleteTextView) findViewById(R.id.txtVendor);
        ArrayList<Helper.GenericData> autoArray1 = new ArrayList();
        // First, make the adapter
        final Helper.ObjectAdapter VenAdapter = new Helper.ObjectAdapter(this, autoArray1);
        // Second, set the adapter to the View
        txtVendor.setAdapter(VenAdapter);
        // Finally, update the AutoCompleteTextView with data
        Helper.loadGenericData(this, "select contactid as id, contactcode as code, companyname as name from tblcontact where contacttype=0", autoArray1, VenAdapter);
        txtVendor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                VendorID = "" + VenAdapter.getItemId(position);
                Log.d("POS VenID ", VendorID);
            }
        });

        txtSize = (MultiAutoCompleteTextView) findViewById(R.id.txtSize);
        ArrayList<Helper.GenericData> autoArray2 = new ArrayList();
        // First, make the adapter
        final Helper.ObjectAdapter SzAdapter = new Helper.ObjectAdapter(this, autoArray2);
        // Second, set the adapter to the View
        txtSize.setAdapter(SzAdapter);
        // Finally, update the AutoCompleteTextView with data
        Helper.loadGenericData(this, "select MeasureID as id, MeasureCode as code, MeasureDesc as name from TblMeasure", autoArray2, SzAdapter);
        txtSize.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Recomputes SizeID from the whole text rather than from the picked entry alone.
                BuildSize(SzAdapter);
                Log.d("POS SzID ", SizeID);
            }
        });

        txtSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // When the field loses focus, text longer than three characters loses the trailing
                // comma the tokenizer adds after a pick, so S, M, becomes S, M. Setting the text
                // fires txLize, which rebuilds SizeID; empty text clears SizeID.
                if (!v.isFocused() && txtSize.getText().toString().length() > 3) {
                    String chair = txtSize.getText().toString().trim().replaceAll(",$", "");
                    txtSize.setText(chair);
                } else if (!v.isFocused() && txtSize.getText().toString().length() == 0) {
                    SizeID = "";
                }
            }

            ;

        });

        // Every edit re-resolves SizeID, so typed names that exactly match an entry count the same
        // as picked ones.
        final TextWatcher txLize = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                BuildSize(SzAdapter);

            }
        };

        txtSize.addTextChangedListener(txLize);

        MultiAutoCompleteTextView.CommaTokenizer comSize = new MultiAutoCompleteTextView.CommaTokenizer();
        txtSize.setTokenizer(comSize);
        // Suggestions appear after two typed characters, and the comma tokenizer lets several
        // sizes be entered in one field.
        txtSize.setThreshold(2);

        txtColor = (MultiAutoCompleteTextView) findViewById(R.id.txtColor);
        ArrayList<Helper.GenericData> autoArray3 = new ArrayList();
        // First, make the adapter
        final Helper.ObjectAdapter CoAdapter = new Helper.ObjectAdapter(this, autoArray3);
        // Second, set the adapter to the View
        txtColor.setAdapter(CoAdapter);
        // Finally, update the AutoCompleteTextView with data
        Helper.loadGenericData(this, "select ColorID as id, ColorCode as code, ColorName as name from TblColor", autoArray3, CoAdapter);
        txtColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Like sizes, every color pick rebuilds ColorID from all the names in the field.
                BuildColor(CoAdapter);
                Log.d("POS CoID ", ColorID);
            }
        });

        txtColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Color text is trimmed on focus loss in the same way as size text, and empty text
                // clears ColorID.
                if (!v.isFocused() && txtColor.getText().toString().length() > 3) {
                    String chair = txtColor.getText().toString().trim().replaceAll(",$", "");
                    txtColor.setText(chair);
                } else if (!v.isFocused() && txtColor.getText().toString().length() == 0) {
                    ColorID = "";
                }
            }

            ;

        });

        final TextWatcher txLColor = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                BuildColor(CoAdapter);
            }
        };

        // Every color edit re-resolves ColorID through BuildColor.
        txtColor.addTextChangedListener(txLColor);

        MultiAutoCompleteTextView.CommaTokenizer comColor = new MultiAutoCompleteTextView.CommaTokenizer();
        txtColor.setTokenizer(comColor);
        txtColor.setThreshold(2);

        Log.d("POS Bundle: ", "start chk");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            Log.d("POS Extras ", "found");
            if (extras.getString("mode") != null) {
                _mode = extras.getString("mode").toString();

                Log.d("POS Mode: ", _mode);

                // In edit mode the item extra must hold the item's JSON object, which BindData
                // loads into the form; ItemID is read from its own extra just below.
                if (_mode.equals("edit")) {

                    Log.d("item : ", extras.getString("item").toString());
                    BindData(this, extras.getString("item").toString());
                }
            }
            if (extras.getString("ItemID") != null) {
                // ItemID identifies the item in update calls and in each saved custom-field value.
                ItemID = extras.getString("ItemID").toString();

                Log.d("itemID : ", ItemID);

            }
        }

        // Margin to markup and price calc
        txtMargin.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // Acting only while the margin field has focus stops the setText calls made by
                // calc_margin from feeding back into this watcher.
                if (arg0.length() > 0 && txtMargin.isFocused()) {
                    double CP = Helper.toAmount(txtCost.getText().toString());
                    double per = Helper.toAmount(txtMargin.getText().toString());

                    // A margin of 100 or more would make the divisor zero or negative, so the
                    // field is silently reset to 0.
                    if(per >= 100){
                        reAddListener(txtMargin, this, "0");
                        per = 0;
                    }

                    // Regular price is cost * 100 / (100 - margin). Example: cost 60 and margin 25
                    // give 6000 / 75 = 80. Markup is then recomputed from the new price, and
                    // finally the derived prices.
                    double a = CP * 100;
                    double b = 100 - per;

                    try {
                        double SP = Helper.roundAmount(a / b);
                        txtRegPrice.setText(Helper.formatAmount(SP));
                        calc_markup();
                    } catch (Exception ex) {
                        // If any step throws, the price and markup are set to zero texts; the
                        // finally block still recomputes the derived prices.
                        txtRegPrice.setText("0.00");
                        txtMarkup.setText("0.00");
                        Log.d("POS Mrg", ex.getMessage());
                    }
                    finally {
                        item_price_calcutaion();
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

            }

            @Override
            public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

            }

        });
        // Markup to margin and price calc
        txtMarkup.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // It acts only while the field has focus, so markup text set by calc_markup is
                // ignored here.
                if (arg0.length() > 0 && txtMarkup.isFocused()) {
                    double CP = Helper.toAmount(txtCost.getText().toString());
                    double per = Helper.toAmount(txtMarkup.getText().toString());

                    // Regular price is cost * (1 + markup / 100). Example: cost 60 and markup 50
                    // give 90, and calc_margin then shows 100 - 6000 / 90 = 33. Unlike margin,
                    // markup has no upper limit.
                    double a = per / 100;
                    per = a + 1;

                        try {
                            double SP = Helper.roundAmount(CP * per);
                            txtRegPrice.setText(Helper.formatAmount(SP));
                            calc_margin();
                        } catch (Exception ex) {
                            Log.d("POS Mrg", ex.getMessage());
                            txtRegPrice.setText("0.00");
                            txtMargin.setText("0.00");
                        }
                        finally {
                        item_price_calcutaion();
                        }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

            }

            @Override
            public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

            }

        });

        txtRegPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                // A typed regular price recomputes margin, markup and the three derived prices;
                // text set by other watchers is ignored because the field lacks focus then.
                if (editable.length() > 0 && txtRegPrice.isFocused()) {
                    {
                        calc_mrg_mrk();
                        item_price_calcutaion();
                    }
                }

            }
        });

        txtSalePriceMD.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                if (editable.length() > 0 && txtSalePriceMD.isFocused()) {

                    double md = Helper.toAmount(txtSalePriceMD.getText().toString());
                    // A markdown below 0 or above 99 is first reset to 0 silently. The second
                    // setText goes through this watcher with 0, which computes the prices, and
                    // item_price_calcutaion then runs once more here.
                    if(md<0 || md > 99)
                    {
                        reAddListener(txtSalePriceMD, this, "0");
                        txtSalePriceMD.setText("0");
                    }
                    item_price_calcutaion();

                }

            }
        });

        txtEmpPriceMD.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                if (editable.length() > 0 && txtEmpPriceMD.isFocused()) {

                    double md = Helper.toAmount(txtEmpPriceMD.getText().toString());
                    // The employee markdown uses the same 0 to 99 limit and reset as the sale
                    // markdown.
                    if(md<0 || md > 99)
                    {
                        reAddListener(txtEmpPriceMD, this, "0");
                        txtEmpPriceMD.setText("0");
                    }
                    item_price_calcutaion();

                }

            }
        });

        txtWholePriceMD.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                if (editable.length() > 0 && txtWholePriceMD.isFocused()) {

                    double md = Helper.toAmount(txtWholePriceMD.getText().toString());
                    // The wholesale markdown uses the same 0 to 99 limit and reset as the sale
                    // markdown.
                    if(md<0 || md > 99)
                    {
                        reAddListener(txtWholePriceMD, this, "0");
                        txtWholePriceMD.setText("0");
                    }
                    item_price_calcutaion();

                }

            }
        });

        // The price and quantity fields are passed through Helper.formatAmount when they lose focus.
        txtManuPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String val = Helper.formatAmount(txtManuPrice.getText().toString());
                    txtManuPrice.setText(val);
                }
            }
        });

        txtQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String val = Helper.formatAmount(txtQty.getText().toString());
                    txtQty.setText(val);
                }
            }
        });
        txtReorder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String val = Helper.formatAmount(txtReorder.getText().toString());
                    txtReorder.setText(val);
                }
            }
        });
        txtCost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Cost loses focus: its text is reformatted, the derived prices are refreshed,
                    // then margin and markup are recomputed from the new cost.
                    String val = Helper.formatAmount(txtCost.getText().toString());
                    txtCost.setText(val);
                    item_price_calcutaion();
                    calc_mrg_mrk();
                }
            }
        });
        txtRegPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The reformatted price is set while the field lacks focus, so the
                    // regular-price watcher does not recompute anything.
                    String val = Helper.formatAmount(txtRegPrice.getText().toString());
                    txtRegPrice.setText(val);
                }
            }
        });
        txtSalePrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving a derived price field recomputes all three derived prices from their
                    // markdowns, so the typed value is replaced by the derived one.
                    String val = Helper.formatAmount(txtSalePrice.getText().toString());
                    txtSalePrice.setText(val);
                    item_price_calcutaion();
                }
            }
        });
        txtEmpPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String val = Helper.formatAmount(txtEmpPrice.getText().toString());
                    txtEmpPrice.setText(val);
                    item_price_calcutaion();
                }
            }
        });
        txtWholePrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String val = Helper.formatAmount(txtWholePrice.getText().toString());
                    txtWholePrice.setText(val);
                    item_price_calcutaion();
                }
            }
        });
        txtVat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String val = Helper.formatAmount(txtVat.getText().toString());
                    txtVat.setText(val);
                }
            }
        });

    }

    /**
     * Rebuilds ColorID from the color text. Names are compared to each adapter entry, ignoring
     * case, and matches are added in the adapter's order. Example: entries Red with id 3 and Blue
     * with id 5, and text blue, red, give 3,5. Unmatched names are skipped, and a name repeated in
     * the text adds its id twice.
     */
    void BuildColor(Helper.ObjectAdapter adp) {

        ColorID = "";
        String str = txtColor.getText().toString().trim().replaceAll(",$", "");
        String[] parts = str.split(",");
        for (int i = 0; i < adp.originalList.size(); i++) {
            for (String part : parts) {
                if (part.trim().toLowerCase()
                        .equals(adp.originalList.get(i).genericDataName.trim().toLowerCase())) {
                    ColorID += adp.originalList.get(i).getGenericDataID().trim() + ",";
                }
            }
        }
        // Removes the trailing comma left by the loop; no match leaves an empty string.
        ColorID = ColorID.trim().replaceAll(",$", "");
    }
    /**
     * Rebuilds SizeID the same way from the size text; an empty result makes validate reject the
     * item.
     */
    void BuildSize(Helper.ObjectAdapter adp) {

        SizeID = "";
        String str = txtSize.getText().toString().trim().replaceAll(",$", "");
        String[] parts = str.split(",");
        for (int i = 0; i < adp.originalList.size(); i++) {
            for (String part : parts) {
                if (part.trim().toLowerCase()
                        .equals(adp.originalList.get(i).genericDataName.trim().toLowerCase())) {
                    SizeID += adp.originalList.get(i).getGenericDataID().trim() + ",";
                }
            }
        }
        SizeID = SizeID.trim().replaceAll(",$", "");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);

        // Helper.setupMenu sets up the shared menu, and then the save item is made visible for
        // this screen.
        MenuItem item1 = mnu.findItem(R.id.save);
        item1.setVisible(true);
        return true;
    }

    /**
     * Builds one label and input for a custom field and adds them to flowLayout. The input's tag
     * is the field id. SaveData passes that id with flowLayout to Helper.findViewsByTag to read the value
     * back.
     */
    void AddCustomField(String id, String rowHeader, String dataType, String listValues, String value, boolean isLast){


        LinearLayout llFull = new LinearLayout(ctx);

        llFull.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llFull.setOrientation(LinearLayout.VERTICAL);
        llFull.setMinimumHeight(60);
        llFull.setPadding(0, 0, 30, 0);

        TextView lb = new TextView(ctx);
        lb.setWidth(300);
        lb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lb.setText(rowHeader);
        lb.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
        lb.setPadding(6, 6, 6, 6);

        llFull.addView(lb);

        View inputLayout;

        // The data type is lower-cased before it is compared; an unrecognised type gets a plain
        // text field.
        switch(dataType.toLowerCase()) {

            case "list":
                Spinner sp = new Spinner(ctx);
                inputLayout = sp;
                sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sp.setPopupBackgroundResource(R.drawable.menu_selector);
                sp.setPadding(6, 6, 6, 6);
                // List entries come from splitting listValues on commas. The stored value is the
                // selected index, which SaveData writes back, so Small,Medium,Large with value 2
                // selects Large.
                if(listValues.length() > 0) {
                    String[] itemlist = listValues.split(",");
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx,
                            android.R.layout.simple_spinner_item, itemlist);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp.setAdapter(dataAdapter);

                    if(value.length() > 0 && Helper.isNumber(value))
                    {
                        sp.setSelection(Integer.valueOf(value));
                    }
                }
                // The tag is set even when no entries exist, so SaveData still finds the spinner
                // and saves its selected position.
                inputLayout.setTag(id);
                llFull.addView(inputLayout);
                break;

            case "date":

                // label, date text and calendar button sit in one row
                llFull.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                llFull.setOrientation(LinearLayout.HORIZONTAL);

                final EditText txtDt = new EditText(ctx);
                txtDt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                txtDt.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                txtDt.setInputType(8192);
                txtDt.setPadding(10, 10, 10, 10);
                txtDt.setWidth(300);
                txtDt.setHeight(100);
                // A stored date goes through Helper.formatDate. An empty value shows today's date as
                // dd-MM-yyyy.
                if(value.length() > 0)
                {
                    txtDt.setText(Helper.formatDate(value));
                }
                else{
                    String currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
                    txtDt.setText(currentDate);
                }
               // The tag is on the date EditText, so SaveData reads a date field back as text.
               txtDt.setTag(id);
                llFull.addView(txtDt);

                ImageView ivCalander = new ImageView(ctx);
                ivCalander.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                ivCalander.setPadding(8, 12, 8, 8);
                ivCalander.setImageDrawable(getDrawable(R.drawable.g_calendar_24));

                // The picker always opens at today's date, not at the date shown in the field.
                final Calendar calendar = Calendar.getInstance();
                final int mYear = calendar.get(Calendar.YEAR);
                final int mMonth = calendar.get(Calendar.MONTH);
                final int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                ivCalander.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                                DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, R.style.DatePicker_Dialog_Theme_Custom,
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                                // Helper.formatPickedDate gets the picker's month,
                                                // which DatePicker counts from zero.
                                                txtDt.setText(Helper.formatPickedDate(year,month,dayOfMonth));
                                            }
                                        }, mYear, mMonth, mDay);
                                        datePickerDialog.show();
                    }

                });
                llFull.addView(ivCalander);
                break;
            case "image":

                LinearLayout lDummy = new LinearLayout(ctx);
                inputLayout = lDummy;
                lDummy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lDummy.setOrientation(LinearLayout.VERTICAL);
                lDummy.setPadding(0, 0, 30, 0);

                // img points to the most recently built image field until an image field is
                // tapped, then to the tapped one. onActivityResult puts a picked image only there.
                img = new ImageView(ctx);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(200, 200);
                imgParams.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
                img.setLayoutParams(imgParams);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setPadding(6, 6, 6, 6);
                img.setImageDrawable(getDrawable(R.drawable.ic_outline_image_24));
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        img = (ImageView) arg0;
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // restrict to local content
                        // onActivityResult handles request code 9998 by loading the chosen image
                        // into img.
                        startActivityForResult(intent, 9998);

                    }

                });
                // The tag is on the ImageView, not its wrapper, so SaveData finds the ImageView
                // and encodes its bitmap.
                img.setTag(id);

                if (value.length() > 0)
                {
                    try {
                        // A stored image value is Base64 of the image bytes; if decoding throws,
                        // the error is logged and the placeholder icon stays.
                        byte[] decodedString = Base64.decode(value, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        img.setImageBitmap(decodedByte);
                    } catch (Exception e) {
                        Log.d("Error", "BASE64 to ImageView Error");
                    }
                }
                lDummy.addView(img);
                llFull.addView(inputLayout);

                break;

            // Integer fields get a signed number keyboard, and decimal fields a decimal one.
            case "integer":
                inputLayout = new EditText(ctx);
                inputLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((EditText)inputLayout).setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                ((EditText)inputLayout).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                inputLayout.setPadding(6, 6, 6, 6);
                ((EditText)inputLayout).setWidth(250);
                ((EditText)inputLayout).setHeight(80);
                if(value.length() > 0)
                {
                    ((EditText)inputLayout).setText(value);
                    inputLayout.setTag(id);
                    llFull.addView(inputLayout);
                }
                else
                {
                    inputLayout.setTag(id);
                    llFull.addView(inputLayout);
                }
                break;

            case "decimal":
                inputLayout = new EditText(ctx);
                inputLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((EditText)inputLayout).setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                ((EditText)inputLayout).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                inputLayout.setPadding(6, 6, 6, 6);
                ((EditText)inputLayout).setWidth(250);
                ((EditText)inputLayout).setHeight(80);
                if(value.length() > 0)
                {
                    // Stored decimal values go through Helper.formatAmount before display.
                    String fValue = Helper.formatAmount(value);
                    ((EditText)inputLayout).setText(fValue);
                    inputLayout.setTag(id);
                    llFull.addView(inputLayout);
                }
                else
                {
                    inputLayout.setTag(id);
                    llFull.addView(inputLayout);
                }
                break;
            default:
                inputLayout = new EditText(ctx);
                inputLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((EditText)inputLayout).setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                inputLayout.setPadding(6, 6, 6, 6);
                ((EditText)inputLayout).setWidth(250);
                ((EditText)inputLayout).setHeight(80);
                if(value.length() > 0)
                {
                    ((EditText)inputLayout).setText(value);
                    inputLayout.setTag(id);
                    llFull.addView(inputLayout);
                }
                else
                {
                    inputLayout.setTag(id);
                    llFull.addView(inputLayout);
                }
                break;

        }

        this.flowLayout.addView(llFull);
        // After the last field, one empty layout is added to flowLayout.
        if(isLast)
        {
            LinearLayout llLast = new LinearLayout(ctx);

            llLast.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            llLast.setOrientation(LinearLayout.VERTICAL);
            llLast.setMinimumHeight(60);
            llLast.setPadding(0, 0, 30, 0);
            this.flowLayout.addView(llLast);
        }
    }

    void SaveData() {

        // Nothing is sent unless every required field passes; validate marks each failing field
        // with an error.
        if (validate() == false)
            return;

        HashMap item = new HashMap();
        item.put("ItemCode", txtItemNo.getText().toString());
        item.put("CategoryID", CatID);
        item.put("VendorID", VendorID);
        item.put("ItemName", txtDesc.getText().toString());
        item.put("Attribute", txtAttr.getText().toString());
        // The tax code is the spinner's selected text, the same Yes or No text BindData selects.
        item.put("TaxCode", spVatTax.getSelectedItem().toString());
        item.put("VatTk", txtVat.getText().toString());
        item.put("MeasureID", SizeID);
        item.put("ColorID", ColorID);
        item.put("QuentityOnHand", txtQty.getText().toString());
        item.put("ReOrderPoint", txtReorder.getText().toString());
        item.put("UniversalProductCode", txtBarcode.getText().toString());
        item.put("AlternateLookup", txtAlter.getText().toString());
        item.put("Unavailable", ckUnorderable.isChecked() ? "1" : "0");
        item.put("PrintTag", ckPrintTag.isChecked() ? "1" : "0");
        item.put("RegPrice", txtRegPrice.getText().toString());
        item.put("SalePrice", txtSalePrice.getText().toString());
        item.put("EmployeePrice", txtEmpPrice.getText().toString());
        item.put("WholesalePrice", txtWholePrice.getText().toString());
        item.put("MSRP", txtManuPrice.getText().toString());
        // Both OrderCost and AverageCost take the cost field, which holds the composite total when
        // composite rows exist.
        item.put("OrderCost", txtCost.getText().toString());
        item.put("AverageCost", txtCost.getText().toString());
        item.put("Margin", txtMargin.getText().toString());
        item.put("MarkUp", txtMarkup.getText().toString());

        // With composite items enabled, the rows go out as JSON including ItemId, Qty, Cost and
        // OrgCost.
        item.put("Composite", Helper.allowCompositeItem == true ? Helper.toJson(mylist) : "");

        csFieldsList.clear();

        if(Helper.allowItemCustomize == true) {

            for (Object field : csFields) {

                String id = (String) field;
                // The first view tagged with the field id decides how the value is read: EditText
                // gives trimmed text, ImageView gives an encoded image, and Spinner gives the
                // selected index.
                ArrayList inputLayout = Helper.findViewsByTag(flowLayout, id);

                if(inputLayout.size() > 0) {
                    if (inputLayout.get(0) instanceof EditText) {
                        csFieldsList.add(new CustomField(id, ItemID, ((EditText) inputLayout.get(0)).getText().toString().trim()));
                    }
                    else if (inputLayout.get(0) instanceof ImageView) {

                        try {
                            // The image is cut to a 135 by 135 thumbnail, compressed as JPEG at
                            // quality 100 and Base64-encoded. If this throws, for example when the
                            // drawable is not a BitmapDrawable, an empty value is saved for the
                            // field.
                            Bitmap bmp = ((BitmapDrawable) ((ImageView) inputLayout.get(0)).getDrawable()).getBitmap();
                            Bitmap resized = ThumbnailUtils.extractThumbnail(bmp, 135, 135);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] byteArrayImage = baos.toByteArray();

                            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                            csFieldsList.add(new CustomField(id, ItemID, encodedImage));
                        } catch (Exception e) {
                            csFieldsList.add(new CustomField(id, ItemID, ""));
                            Log.d("Error", "ImageView to BASE64 Error");
                        }
                    }
                    else if (inputLayout.get(0) instanceof Spinner) {

                        csFieldsList.add(new CustomField(id, ItemID, String.valueOf(((Spinner) inputLayout.get(0)).getSelectedItemPosition())));
                    }
                }
            }

            item.put("CustomField", Helper.toJson(csFieldsList));
        }

        ArrayList Items = new ArrayList();
        // The service receives the item as a one-element JSON array under the detail key.
        Items.add(item);

        String items = Helper.toJson(Items);

        // An empty mode inserts, edit updates by item_id, and any other mode sends nothing. With
        // the local database the call's result is passed to Helper.showResult with a saved or
        // updated message.
        if (_mode.equals("")) {

            HashMap map = new HashMap();
            map.put("detail", items);

            if(!Helper.useLocalDb)
                Helper.callService(this.ctx, "cf_insertitem", map, "Adding Item");
            else
            {
                Helper.showResult(this.ctx, Helper.callService(this.ctx, "cf_insertitem", map), "Saved");
            }

        } else if (_mode.equals("edit")) {

            HashMap map = new HashMap();
            map.put("item_id", ItemID);
            map.put("detail", items);

            if(!Helper.useLocalDb)
                Helper.callService(this.ctx, "cf_updateitem", map, "Updating Item");
            else
            {
                Helper.showResult(this.ctx, Helper.callService(this.ctx, "cf_updateitem", map), "Updated");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu choice goes to Helper.handleMenuItem first, before this screen's own handling
        // below.
        Helper.handleMenuItem(ctx, item.getItemId());

        int id = item.getItemId();

        if (id == android.R.id.home) {

            String type = "";
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.getString("type") != null)
                    type = extras.getString("type").toString();
            }

            // When the screen was opened with type items, the item search screen is started again
            // before this one finishes.
            if(type.equals("items")) {
                Intent intn = new Intent(getBaseContext(), SearchProductEx.class);
                intn.putExtra("type", "items");
                intn.putExtra("parent", "dashboard");
                startActivity(intn);
            }

            finish();
            return true;
        }

        if (id == R.id.save) {

            SaveData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks every rule and sets or clears each field's error, so all failing fields are marked in
     * one pass, and returns false if any rule failed. The variables address and phone hold the
     * item number and regular price texts.
     */
    public boolean validate() {
        boolean valid = true;

        String name = txtDesc.getText().toString();
        String address = txtItemNo.getText().toString();
        String phone = txtRegPrice.getText().toString();
        String cost = txtCost.getText().toString();
        String upc = txtBarcode.getText().toString();
        // A UPC is optional, but a non-empty one must not belong to another item; the count comes
        // from Helper.queryScalar.
        if (upc.trim().length() > 0){

            // quotes are doubled so the values stay SQL string literals
            String safeUpc = upc.replace("'", "''");
            // In edit mode this item's own row is left out of the count, so saving it without
            // changing the UPC passes.
            if(_mode.equals("edit"))
            {
                if(Integer.valueOf(Helper.queryScalar("select count(*) as UPC from tblitem where UniversalProductCode is not null and ItemID <> '" + ItemID.replace("'", "''") + "' and UniversalProductCode <> '' and UniversalProductCode = '" + safeUpc + "'")) > 0){
                    txtBarcode.setError("duplicate UPC found");
                    valid = false;
                } else {
                    txtBarcode.setError(null);
                }
            }else if (Integer.valueOf(Helper.queryScalar("select count(*) as UPC from tblitem where UniversalProductCode is not null and UniversalProductCode <> '' and UniversalProductCode = '" + safeUpc + "'")) > 0){
                txtBarcode.setError("duplicate UPC found");
                valid = false;
            } else {

                txtBarcode.setError(null);
            }
        }
        // Category and size must have ids resolved from picks or names, not just text in the
        // field; vendor and color may be empty.
        if (CatID.equals("")) {
            txtCategory.setError("enter item category");
            valid = false;
        } else {
            txtCategory.setError(null);
        }

        if (SizeID.equals("")) {
            txtSize.setError("enter item size");
            valid = false;
        } else {
            txtSize.setError(null);
        }

        if (name.isEmpty()) {
            txtDesc.setError("enter item description");
            valid = false;
        } else {
            txtDesc.setError(null);
        }

        if (address.isEmpty() ) {
            txtItemNo.setError("enter item no");
            valid = false;
        } else {
            txtItemNo.setError(null);
        }

        if (phone.isEmpty() ) {
            txtRegPrice.setError("enter regular price");
            valid = false;
        } else {
            txtRegPrice.setError(null);
        }

        if (cost.isEmpty() ) {
            txtCost.setError("enter cost");
            valid = false;
        } else {
            txtCost.setError(null);
        }

        return valid;
    }

    /**
     * Runs the request on a background thread. It then passes the result text and its own dialog
     * to handler with message 0, which parses the text on the UI thread.
     */
    public final void callWebMethod(final String methodName, final HashMap hm, String text) {

        // Each call shows a new cancelable dialog; dlg keeps this call's dialog so the reply
        // dismisses the right one.
        pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
        pd.setMessage("Working, Please wait...");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        final ProgressDialog dlg = pd;

        Thread t = new Thread(new Runnable() {
            public void run() {

                String NAMESPACE = "http://tempuri.org/";
                String URL = Helper.getServiceUrl();
                String SOAP_ACTION = "http://tempuri.org/" + methodName;

                // Create request
                SoapObject request = new SoapObject(NAMESPACE, methodName);

                // Every map entry becomes a string property of the SOAP request under its key.
                Iterator it = hm.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    request.addProperty(pair.getKey().toString(), pair.getValue().toString());

                }

                // Create envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag tells ksoap2 to encode the request for a .NET web service.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

                SoapPrimitive response;
                String resp = null;
                try {
                    // With the local database, SQL is built only for cf_search and cf_customfield;
                    // any other method passes empty SQL to Helper.queryLocalDb.
                    if (!Helper.useLocalDb) {
                        // Invole web service
                        androidHttpTransport.call(SOAP_ACTION, envelope);

                        // Get the response
                        response = (SoapPrimitive) envelope.getResponse();

                        resp = String.valueOf(response.toString());
                    } else {
                        // Local database query
                        String sql = "";
                        if (methodName.equals("cf_search")) {
                            // quotes are doubled so the search text stays an SQL string literal
                            String search = String.valueOf(hm.get("search")).replace("'", "''");
                            // Matches the search text exactly against the item code, name, UPC or
                            // alternate lookup. Disc, HasBulkOffer and OrgDisc come from
                            // subqueries on active discounts and bulk offers whose stored dates
                            // cover today; the handler reads these columns, so they must stay in
                            // the select.
                            sql = "SELECT '' Note, TblItem.ItemID, TblItem.ItemCode, TblColor.ColorID, TblColor.ColorCode, TblColor.ColorName, TblItem.MeasureID, TblMeasure.MeasureCode, TblMeasure.MeasureDesc," +
                                    " TblCategoryType.CategoryTypeCode, TblCategoryType.CategoryTypeName, TblItem.CategoryID, TblCategory.CategoryCode, TblCategory.CategoryName, TblItem.VendorID, TblContact.ContactCode, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName," +
                                    " TblItem.ItemName, TblItem.Attribute, TblItem.VatTk, TblItem.TaxCode,  TblItem.QuentityOnHand, TblItem.ReOrderPoint, TblItem.ReOrderQuentity, TblItem.UniversalProductCode, TblItem.AlternateLookup," +
                                    " TblItem.Unavailable, TblItem.PrintTag, TblItem.RegPrice, TblItem.SalePrice, TblItem.EmployeePrice, TblItem.WholesalePrice, TblItem.MSRP, TblItem.OrderCost, TblItem.LastCost, TblItem.AverageCost, TblItem.Margin, TblItem.MarkUp, TblCategory.MRG, TblCategory.MUP," +
                                    " (SELECT max(disc) from TblItemDiscount where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1 AND (',' || rtrim(item_data) || ',') LIKE '%,'||TblItem.ItemID||',%' LIMIT 1 ) as Disc, " +
                                    " (select count(TblBulkOffer.buy_item_id) from TblBulkOffer where TblItem.ItemID = buy_item_id and active = 1 and date('now','localtime') between Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) and Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) )) as HasBulkOffer," +
                                    " (SELECT max(disc) from TblItemDiscount where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1 AND (',' || rtrim(item_data) || ',') LIKE '%,'||TblItem.ItemID||',%' LIMIT 1 ) as  OrgDisc " +
                                    " FROM TblItem INNER JOIN TblCategory ON TblItem.CategoryID = TblCategory.CategoryID LEFT OUTER JOIN TblContact ON TblItem.VendorID = TblContact.ContactID INNER JOIN TblMeasure ON TblItem.MeasureID = TblMeasure.MeasureID LEFT OUTER JOIN TblCategoryType ON TblCategory.CategoryTypeID = TblCategoryType.CategoryTypeID LEFT OUTER JOIN" + "\t" + "TblColor ON TblItem.ColorID = TblColor.ColorID " +
                                    " WHERE ItemCode= '" + search + "' or ItemName= '" + search + "' or UniversalProductCode= '" + search + "' or AlternateLookup= '" + search + "' Order By TblCategory.CategoryName, TblItem.ItemName";
                        }
                        else if (methodName.equals("cf_customfield")) {
                            // With an item ID, stored values are joined onto all fields. Without
                            // one, every field comes back with an empty Value.
                            sql = !Helper.isBlank(hm.get("itemid")) ? "SELECT TblCustomField.CustomFieldID, TblCustomField.CustomFieldName, TblCustomField.CustomFieldDataType, TblCustomField.CustomListValues, T1.Value FROM TblCustomField  left join (select * from TblCustomFieldValue Where TblCustomFieldValue.ItemID = '" + hm.get("itemid").toString().replace("'", "''") + "') T1 on T1.CustomFieldID = TblCustomField.CustomFieldID" : "SELECT *, '' as Value FROM TblCustomField";
                        }

                        // Helper.queryLocalDb receives the method name along with the SQL, and its
                        // result is used as JSON text.
                        Object Josnresponse = Helper.queryLocalDb(methodName, sql, null);
                        resp = Josnresponse.toString();
                    }

                    Log.d("CFSOAP", resp);

                } catch (Exception exception) {
                    // On failure the dialog is dismissed here as well, and resp stays null.
                    Log.d("CFSOAP ERROR", "Network error.");
                    if(dlg != null)
                        dlg.dismiss();
                }

                // Sent even when the call failed, so the handler always runs and dismisses the
                // dialog. After a failure, resp is null and the handler ignores it.
                Message msg = handler.obtainMessage(0, dlg);
                msg.getData().putString("resp", resp);
                handler.sendMessage(msg);
            }

        });

        t.start();
    }

    /**
     * Created on the activity's thread, so replies posted from the worker thread are handled on
     * the UI thread, where views can be changed.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {
                String resp = msg.getData().getString("resp");
                try {

                    JSONArray js = new JSONArray();
                    // A remote reply is one JSON object, wrapped in brackets here; a local reply
                    // is already an array.
                    if (!Helper.useLocalDb)
                        js = new JSONArray("[" + resp + "]");
                    else
                        js = new JSONArray(resp);

                    // The first element must carry method and success, and only a success of 1 is
                    // acted on.
                    String method = js.getJSONObject(0).getString("method");
                    String status = js.getJSONObject(0).getString("success");

                    if (method.equals("cf_search")) {

                        if (status.equals("1")) {

                            // In remote mode the rows come from the jsondata field; in local mode
                            // the whole array is used as the rows.
                            String sJson = !Helper.useLocalDb ? js.getJSONObject(0).getString("jsondata") : js.toString();

                            try {

                                JSONArray item = new JSONArray(sJson);

                                // Only the first matching row is used.
                                String Item = item.getJSONObject(0).getString("ItemID");
                                String ProductCode = item.getJSONObject(0).getString("ItemCode");
                                String ProductNo = item.getJSONObject(0).getString("MeasureCode");
                                item.getJSONObject(0).getString("ColorCode");
                                String ColorDesc = item.getJSONObject(0).getString("ColorName");
                                // The row's code text joins item code, size code and color name.
                                // Example: A12, L and Red give A12, L, Red; an empty or null color
                                // is left out.
                                ProductCode += ProductNo.equals("") ? "" : ", " + ProductNo;
                                ProductCode += ColorDesc.equals("") || ColorDesc.equals("null") ? "" : ", " + ColorDesc;

                                String Description = item.getJSONObject(0).getString("ItemName");
                                // fields read but not used; a missing one still fails the parse
                                item.getJSONObject(0).getString("SalePrice");
                                String QtyOnHand = item.getJSONObject(0).getString("QuentityOnHand");
                                String Cost = item.getJSONObject(0).getString("AverageCost");

                                item.getJSONObject(0).getString("Disc");//Discount
                                item.getJSONObject(0).getString("HasBulkOffer");//Bulk Offer
                                item.getJSONObject(0).getString("OrgDisc");
                                item.getJSONObject(0).getString("Note");

                                // Items with no stock on hand are not added, and a toast says so.
                                if(Float.valueOf(QtyOnHand) > 0) {

                                    boolean NewRow = true;
                                    HashMap map = new HashMap();

                                    map.put("ItemId", Item);
                                    map.put("ItemCode", ProductCode);
                                    map.put("Item", Description);
                                    map.put("Qty", "1.00");
                                    map.put("Cost", Helper.formatTwoDecimals(Float.valueOf(Cost)));
                                    map.put("OrgCost", Helper.formatTwoDecimals(Float.valueOf(Cost)));



                                    // An item already in the list is not added again. Its quantity
                                    // rises by 1 only if stock on hand covers it; with 3 on hand
                                    // and a row at 3.00 it stays at 3.00.
                                    for (HashMap<String, String> obj : mylist) {

                                        if (obj.get("ItemId").equals(Item)) {
                                            NewRow = false;
                                            obj.put("ItemCode", obj.get("ItemCode"));

                                            if (Float.valueOf(QtyOnHand) >= Float.valueOf(obj.get("Qty")) + 1) {
                                                obj.put("Qty", Helper.formatTwoDecimals(Float.valueOf(obj.get("Qty")) + 1));
                                                if (!qtyArray.isEmpty())
                                                    qtyArray.put(Integer.valueOf(obj.get("ItemId")), Helper.formatTwoDecimals(Float.valueOf(obj.get("Qty"))));

                                            }
                                        }
                                    }

                                    if (NewRow == true) {

                                        // A new row goes to the top with quantity 1.00 and a cost
                                        // equal to its average cost.
                                        mylist.add(0, map);
                                        qtyArray.put(Integer.valueOf((String) map.get("ItemId")), Helper.formatTwoDecimals(Float.valueOf((String) map.get("Qty"))));
                                    }

                                    // Redraws the list, updates the totals and locks the cost
                                    // field to the new composite total.
                                    rowCalc(true);

                                    Log.d("JSON Item: ", Item);
                                }else
                                    Toast.makeText(ctx, "On hand qty is zero.", Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                Log.d("JSON Item: ", "Error in item parser.");
                            }
                        }
                    }

                    if (method.equals("cf_customfield")) {

                        if (status.equals("1")) {

                            String sJson = !Helper.useLocalDb ? js.getJSONObject(0).getString("jsondata") : js.toString();

                            try {

                                JSONArray Root = new JSONArray(sJson);

                                // Clearing the layout and the id list first means a repeated reply
                                // rebuilds the fields instead of duplicating them.
                                flowLayout.removeAllViews();
                                csFields.clear();

                                for (int i = 0; i < Root.length(); ++i) {

                                    String fId = Root.getJSONObject(i).getString("CustomFieldID");
                                    String fName = Root.getJSONObject(i).getString("CustomFieldName");
                                    String fType = Root.getJSONObject(i).getString("CustomFieldDataType");
                                    // Literal null text, which getString yields for JSON nulls, is
                                    // blanked before the field is built.
                                    String fListValue = Root.getJSONObject(i).getString("CustomListValues").replace("null", "");;
                                    String fValue = Root.getJSONObject(i).getString("Value").replace("null", "");;

                                    csFields.add(fId);
                                    // The last field is flagged so that AddCustomField appends its
                                    // trailing empty layout once.
                                    AddCustomField(fId, fName, fType, fListValue, fValue, i == Root.length() - 1);

                                }

                            } catch (JSONException e) {
                                Log.d("JSON Item: ", "Error in custom item parser.");
                            }
                        }
                    }
                }catch (Exception exception) {
                    // an unreadable response is ignored
                }
            }

            // Dismisses the dialog that callWebMethod passed as the message object, whether or not
            // the reply could be parsed.
            if(msg.obj != null)
                ((ProgressDialog) msg.obj).dismiss();

            return false;
        }
    });

    /**
     * Looks up the MediaStore DATA column for the uri and returns it, or null when the query
     * returns no row.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        String s = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        cursor.close();
        return s;
    }

    /**
     * Decodes a file into a small bitmap. The first pass reads only the dimensions, and an
     * outWidth or outHeight of -1 means the file could not be decoded, so null is returned.
     */
    public Bitmap getPreview(String uri) {
        File image = new File(uri);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
            return null;

        int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The sample size is the longer side divided by 135. Example: 4000 by 3000 gives 29, which
        // BitmapFactory rounds down to 16, giving a 250 by 187 bitmap. Images under 135 pixels
        // give 0, which decodes at full size.
        opts.inSampleSize = originalSize / 135;
        return BitmapFactory.decodeFile(image.getPath(), opts);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Image picks are matched by request code 9998 and need returned data; the result code is
        // not checked.
        if (requestCode == 9998 && data != null) {

            Uri uri = data.getData();

            ContextWrapper cw = new ContextWrapper(ctx);
            // The picked content is copied into the app's private importexport directory as
            // temp/temp.png, and each pick overwrites the previous copy.
            File directory = cw.getDir("importexport", Context.MODE_PRIVATE);
            if (!directory.exists())
                directory.mkdirs();

            try {
                InputStream is = getContentResolver().openInputStream(uri);
                File temp = new File(directory.getAbsolutePath()+"//temp//temp.png");
                FileUtils.copyInputStreamToFile(is, temp);

                if(temp.exists()) {
                    Bitmap bitmap = getPreview(temp.getPath());
                    Drawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
                    // The preview goes into img, the image field tapped last; SaveData later
                    // encodes whatever drawable that view holds.
                    img.setImageDrawable(drawable);
                    hasImage = true;
                }
            } catch (Exception e) {
                Log.d("Image uri error", e.getMessage());
            }

        }else if (resultCode==RESULT_OK && data != null && data.getExtras().get("Method").equals("Item")) {

            // A product picked in the search screen is looked up by its item code through
            // cf_search, and handler then adds it as a composite row.
            String idno = data.getExtras().get("ItemCode").toString();

            HashMap map = new HashMap();
            map.put("search", idno);

            callWebMethod("cf_search", map, "Adding Item");
        }
    }
}
