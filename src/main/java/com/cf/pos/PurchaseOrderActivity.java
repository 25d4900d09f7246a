/*
 * Edits a purchase order on top of DocumentActivity. onCreate wires the layout, the item list
 * columns and three date pickers, then calls open with PurchaseOrderID. bind copies a stored order
 * into the form, loadLines reads its lines with LINES, and header turns the form back into the
 * order's fields, with the amounts added through putAmounts.
 */
package com.cf.pos;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A purchase order: vendor, order, shipment and cancel dates, status (R.array.active_inactive:
 * Active = OrderStatus 1), the ordered items at their cost and the amounts. Saved as
 * TblPurchaseOrder with its lines in TblPurchaseOrderDetail; it moves no stock.
 */
public class PurchaseOrderActivity extends DocumentActivity {

    /** The lines of purchase order ? (also read by a receiving voucher made against it). */
    static final String LINES = "SELECT D.ItemID, I.ItemCode, I.ItemName, D.ItemQuantity, D.UnitCost, D.TotalCost"
            + " FROM TblPurchaseOrderDetail D LEFT JOIN TblItem I ON I.ItemID = D.ItemID"
            + " WHERE D.PurchaseOrderID = ? ORDER BY D.PurchaseOrderDetailID";

    /**
     * Shipment and cancel dates, shown through Helper.formatDate in bind and passed through
     * storedDate in header.
     */
    EditText txtShDate, txtCanDate;
    Spinner spStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _type = "purchaseorder";
        // The five keys are LINES column names and map in order to the five row views.
        setup(R.layout.activity_purchaseorder, R.id.txtPo, R.id.txtPoDate, R.id.lvItem, R.layout.item_row_purchaseorder,
                new String[]{"ItemCode", "ItemName", "ItemQuantity", "UnitCost", "TotalCost"},
                new int[]{R.id.itemcode, R.id.item, R.id.qty, R.id.cost, R.id.total});
        txtShDate = (EditText) findViewById(R.id.txtShDate);
        txtCanDate = (EditText) findViewById(R.id.txtCanDate);
        spStatus = (Spinner) findViewById(R.id.spStatus);
        spStatus.setAdapter(ArrayAdapter.createFromResource(this, R.array.active_inactive, android.R.layout.simple_spinner_dropdown_item));
        datePicker(R.id.btnPoDt, txtDate);
        datePicker(R.id.btnSpDt, txtShDate);
        datePicker(R.id.btnCanDt, txtCanDate);
        open("PurchaseOrderID");
    }

    @Override
    void number() {
        Helper.nextNumber(txtCode, Helper.poPrefix, "TblPurchaseOrder", "PurchaseOrderCode", "PurchaseOrderID");
    }

    @Override
    void bind(JSONObject row) {
        txtCode.setText(val(row, "PurchaseOrderCode"));
        txtDate.setText(Helper.formatDate(val(row, "PurchaseOrderDate")));
        // Position 0 means active; header maps it back the same way, so OrderStatus 1 opens at
        // position 0 and saves again as "1", while any value Helper.toBool reads as false gives
        // position 1 and saves as "0".
        spStatus.setSelection(Helper.toBool(val(row, "OrderStatus")) ? 0 : 1);
        // The vendor label is the vendor code followed by the company name.
        setVendor(val(row, "ContactID"), val(row, "VendorCode") + " " + val(row, "CompanyName"));
        txtShDate.setText(Helper.formatDate(val(row, "ShipmentDate")));
        txtCanDate.setText(Helper.formatDate(val(row, "CancelDate")));
        txtDisc.setText(Helper.formatAmount(val(row, "DiscountPercentage")));
        txtMiscEx.setText(Helper.formatAmount(val(row, "MiscExpenses")));
    }

    @Override
    JSONArray loadLines() {
        // DocID fills the single ? of LINES; the LEFT JOIN keeps lines whose item row is missing,
        // with null code and name.
        return query("cf_purchaseorder_detail", LINES, "purchaseorder_id", DocID);
    }

    @Override
    HashMap<String, String> header() {
        HashMap<String, String> h = new HashMap<String, String>();
        h.put("PurchaseOrderCode", txtCode.getText().toString());
        // Each of the three dates goes through storedDate before saving.
        h.put("PurchaseOrderDate", storedDate(txtDate.getText().toString()));
        h.put("OrderStatus", spStatus.getSelectedItemPosition() == 0 ? "1" : "0");
        // Filled from Helper.userId each time the header is built.
        h.put("OrderPersonID", Helper.userId);
        h.put("ShipmentDate", storedDate(txtShDate.getText().toString()));
        h.put("CancelDate", storedDate(txtCanDate.getText().toString()));
        // Discount, expenses and the other amounts are added by putAmounts instead of being listed
        // here.
        putAmounts(h);
        return h;
    }

    @Override
    Class<?> listClass() {
        return SearchPurchaseOrder.class;
    }
}
