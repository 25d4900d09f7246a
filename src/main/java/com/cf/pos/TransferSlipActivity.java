/*
 * Sets up the document screen for a transfer between two stores. onCreate passes the layout and
 * the list columns to setup, fills both store spinners from TblStore, presets the sending store,
 * and calls open with the "TransferCode" key last. The overrides supply the next number, the
 * header map, the detail rows and the search screen for listing. The sending and receiving stores
 * are not bound from the header row; loadLines reads them back from the slip's first detail row.
 * validate adds a store check on top of the base checks.
 */
package com.cf.pos;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A transfer slip: items moved from one store to another. Saved as TblTransferSlip rows, one per
 * item, sharing TransferCode; the store sending loses the quantities from its on-hand and the
 * store receiving gains them.
 */
public class TransferSlipActivity extends DocumentActivity {

    /**
     * Returns the detail rows of one slip in entry order. The LEFT JOIN keeps a row whose item is
     * missing from TblItem, with a null code and name.
     */
    static final String LINES = "SELECT T.ItemID, I.ItemCode, I.ItemName, T.ItemQty, T.FromStoreID, T.ToStoreID"
            + " FROM TblTransferSlip T LEFT JOIN TblItem I ON I.ItemID = T.ItemID"
            + " WHERE T.TransferCode = ? ORDER BY T.TransferSlipID";

    /**
     * The columns are aliased to id, code and name, so one query fills both spinners.
     */
    static final String STORES = "SELECT StoreID as id, StoreCode as code, StoreName as name FROM TblStore ORDER BY StoreName";

    Spinner spFromStore, spToStore;
    EditText txtRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _type = "transferslip";
        // The quantity column is ItemQty here, the same name used in LINES and in the list columns
        // below.
        qtyKey = "ItemQty";
        setup(R.layout.activity_transferslip, R.id.txtTr, R.id.txtTrDate, R.id.lvItem, R.layout.item_row_tr,
                new String[]{"ItemCode", "ItemName", "ItemQty"}, new int[]{R.id.itemcode, R.id.item, R.id.trqty});
        spFromStore = (Spinner) findViewById(R.id.spFromStore);
        spToStore = (Spinner) findViewById(R.id.spToStore);
        txtRemarks = (EditText) findViewById(R.id.txtRemarks);
        fillSpinner(spFromStore, STORES);
        fillSpinner(spToStore, STORES);
        // Only the sending store is preset, to the session's store; the receiving store stays as
        // fillSpinner left it.
        select(spFromStore, Helper.storeId);
        datePicker(R.id.btnTrDt, txtDate);
        // This runs after both spinners are filled, because loadLines selects stores in them.
        open("TransferCode");
    }

    @Override
    void number() {
        Helper.nextNumber(txtCode, Helper.trPrefix, "TblTransferSlip", "TransferCode", "TransferSlipID");
    }

    @Override
    void bind(JSONObject row) {
        txtCode.setText(val(row, "TransferSlipCode"));
        txtDate.setText(Helper.formatDate(val(row, "TransferSlipDate")));
        txtRemarks.setText(val(row, "Remarks"));
    }

    /** The slip's items; its stores are those of its rows (the list row has only their codes). */
    @Override
    JSONArray loadLines() {
        JSONArray rows = query("cf_transferslip_detail", LINES, "transferslip_id", DocID);
        // Only the first row's stores are used, so every row of a slip is taken to share them.
        // When a slip has no rows, the spinners keep their current selection.
        if (rows.length() > 0) {
            select(spFromStore, val(rows.optJSONObject(0), "FromStoreID"));
            select(spToStore, val(rows.optJSONObject(0), "ToStoreID"));
        }
        return rows;
    }

    @Override
    boolean validate() {
        boolean valid = super.validate();
        // Fails when either side is empty or both sides are the same store; for example, From 1
        // and To 1 fails. A failure from the base checks stays false even when the stores pass.
        if (selectedId(spFromStore).equals("") || selectedId(spToStore).equals("") || selectedId(spFromStore).equals(selectedId(spToStore))) {
            Toast.makeText(ctx, "Select two different stores.", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        return valid;
    }

    @Override
    HashMap<String, String> header() {
        HashMap<String, String> h = new HashMap<String, String>();
        h.put("TransferCode", txtCode.getText().toString());
        h.put("TransferDate", Helper.toStoredDate(txtDate.getText().toString()));
        h.put("Remarks", txtRemarks.getText().toString());
        // The store IDs are saved with each header, since no header field on the screen holds
        // them.
        h.put("FromStoreID", selectedId(spFromStore));
        h.put("ToStoreID", selectedId(spToStore));
        return h;
    }

    @Override
    Class<?> listClass() {
        return SearchTransferSlip.class;
    }
}
