/*
 * Drives the receiving-voucher form. onCreate calls setup with five list columns, wires two date
 * pickers and two searches, then opens by "ReceivingVoucherID". Both searches return through the
 * same request code, so picked routes each result by its "Method" string. A purchase order fills
 * the order fields and replaces the lines with that order's detail rows; a saved voucher is loaded
 * through edit; anything else goes to the base class. PurchaseOrderID is the state shared by
 * bindOrder, which sets it, the order-detail query, which reads it, and header, which saves it.
 */
package com.cf.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receiving voucher: the goods received from a vendor, against a purchase order (txtPo picks one
 * through SearchPurchaseOrder and takes its vendor, amounts and lines) or without one, with the
 * vendor's invoice number and date. btnRV opens another saved voucher (SearchReceivingVoucher).
 * Saved as TblPurchaseReceive with TblPurchaseReceiveDetail; the received quantities are added to
 * the store's on-hand.
 */
public class VoucherActivity extends DocumentActivity {

    /**
     * Returns a voucher's lines by its ID in entry order. The LEFT JOIN keeps a line whose item is
     * missing from TblItem.
     */
    static final String LINES = "SELECT D.ItemID, I.ItemCode, I.ItemName, D.ItemQuantity, D.UnitCost, D.TotalCost"
            + " FROM TblPurchaseReceiveDetail D LEFT JOIN TblItem I ON I.ItemID = D.ItemID"
            + " WHERE D.PurchaseReceiveID = ? ORDER BY D.PurchaseReceiveDetailID";

    TextView txtPo, txtPoDate;
    EditText txtInvNo, txtInvDate;
    /**
     * Stays empty until an order is bound, and header saves it as it is. A voucher made without an
     * order therefore saves an empty order ID.
     */
    String PurchaseOrderID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _type = "receivingvoucher";
        setup(R.layout.activity_voucher, R.id.txtRv, R.id.txtRvDate, R.id.lvItem, R.layout.item_row_voucher,
                new String[]{"ItemCode", "ItemName", "ItemQuantity", "UnitCost", "TotalCost"},
                new int[]{R.id.itemcode, R.id.item, R.id.qty, R.id.cost, R.id.total});
        txtPo = (TextView) findViewById(R.id.txtPo);
        txtPoDate = (TextView) findViewById(R.id.txtPoDate);
        txtInvNo = (EditText) findViewById(R.id.txtInvNo);
        txtInvDate = (EditText) findViewById(R.id.txtInvDate);
        datePicker(R.id.btnRvDt, txtDate);
        datePicker(R.id.btnInvDt, txtInvDate);
        txtPo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both searches send parent "voucher" and use the same request code. The result
                // can only be told apart by its "Method".
                startActivityForResult(new Intent(ctx, SearchPurchaseOrder.class).putExtra("parent", "voucher"), returnSearch);
            }
        });
        findViewById(R.id.btnRV).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ctx, SearchReceivingVoucher.class).putExtra("parent", "voucher"), returnSearch);
            }
        });
        open("ReceivingVoucherID");
    }

    @Override
    void number() {
        Helper.nextNumber(txtCode, Helper.voucherPrefix, "TblPurchaseReceive", "PurchaseReceiveCode", "PurchaseReceiveID");
    }

    /** The purchase order and vendor of a voucher or of a picked order. */
    void bindOrder(JSONObject row) {
        // Used by both bind and picked, so a loaded voucher and a newly picked order fill the same
        // fields. The vendor label joins the code and the company name with one space, giving for
        // example "V01 Fabrics".
        PurchaseOrderID = val(row, "PurchaseOrderID");
        txtPo.setText(val(row, "PurchaseOrderCode"));
        txtPoDate.setText(Helper.formatDate(val(row, "PurchaseOrderDate")));
        setVendor(val(row, "ContactID"), val(row, "VendorCode") + " " + val(row, "CompanyName"));
        txtDisc.setText(Helper.formatAmount(val(row, "DiscountPercentage")));
        txtMiscEx.setText(Helper.formatAmount(val(row, "MiscExpenses")));
    }

    @Override
    void bind(JSONObject row) {
        txtCode.setText(val(row, "ReceivingVoucherCode"));
        txtDate.setText(Helper.formatDate(val(row, "ReceivingVoucherDate")));
        // The order fields come first. The invoice fields and freight follow, and only a saved
        // voucher supplies them.
        bindOrder(row);
        txtInvNo.setText(val(row, "InvoiceNo"));
        txtInvDate.setText(Helper.formatDate(val(row, "InvoiceDate")));
        // Freight is set only here and not in bindOrder, so picking an order leaves any freight
        // already typed in place.
        txtFreight.setText(Helper.formatAmount(val(row, "Freight")));
    }

    @Override
    JSONArray loadLines() {
        return query("cf_receivingvoucher_detail", LINES, "receivingvoucher_id", DocID);
    }

    @Override
    void picked(Bundle result) throws JSONException {
        // The constant comes first in the comparison, so a null "Method" matches neither branch
        // and falls through to the base class.
        if ("PurchaseOrder".equals(result.getString("Method"))) {
            bindOrder(new JSONObject(result.getString("purchaseorder")));
            // Must follow bindOrder, because the query uses the PurchaseOrderID it has just set.
            // The order's detail rows, read with PurchaseOrderActivity's LINES, replace the
            // current lines.
            setLines(query("cf_purchaseorder_detail", PurchaseOrderActivity.LINES, "purchaseorder_id", PurchaseOrderID));
        } else if ("ReceivingVoucher".equals(result.getString("Method"))) {
            // Hands edit the picked voucher's ID and its row as a JSON string.
            edit(result.getString("ReceivingVoucherID"), result.getString("receivingvoucher"));
        } else {
            super.picked(result);
        }
    }

    @Override
    HashMap<String, String> header() {
        HashMap<String, String> h = new HashMap<String, String>();
        h.put("PurchaseReceiveCode", txtCode.getText().toString());
        // Both shown dates go through storedDate before saving. The receiver is the logged-in
        // user.
        h.put("PurchaseReceiveDate", storedDate(txtDate.getText().toString()));
        h.put("PurchaseOrdeID", PurchaseOrderID);
        h.put("ReceiverID", Helper.userId);
        h.put("InvoiceNo", txtInvNo.getText().toString());
        h.put("InvoiceDate", storedDate(txtInvDate.getText().toString()));
        // Freight is read as a number through amount and written back formatted. putAmounts then
        // adds the shared amount fields to the same map.
        h.put("Freight", Helper.formatAmount(amount(txtFreight)));
        putAmounts(h);
        return h;
    }

    @Override
    Class<?> listClass() {
        return SearchReceivingVoucher.class;
    }
}
