package com.cf.pos;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Damaged or lost stock: the type (R.array.damage_type, stored as its position DamageOrLost), a
 * reason (TblReason), a description and the items. Saved as tblDamageAndLostStock rows, one per
 * item, sharing DamageCode; when ckAffected is ticked (Affected) the quantities leave the store's
 * on-hand.
 */
public class DamageLostActivity extends DocumentActivity {

    static final String LINES = "SELECT D.ItemID, I.ItemCode, I.ItemName, D.ItemQuantity"
            + " FROM TblDamageAndLostStock D LEFT JOIN TblItem I ON I.ItemID = D.ItemID"
            + " WHERE D.DamageCode = ? ORDER BY D.DamageID";

    Spinner spType, spReason;
    CheckBox ckAffected;
    EditText txtDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _type = "damagelost";
        setup(R.layout.activity_damagelost, R.id.txtDm, R.id.txtDmDate, R.id.lvItem, R.layout.item_row_tr,
                new String[]{"ItemCode", "ItemName", "ItemQuantity"}, new int[]{R.id.itemcode, R.id.item, R.id.trqty});
        spType = (Spinner) findViewById(R.id.spType);
        spType.setAdapter(ArrayAdapter.createFromResource(this, R.array.damage_type, android.R.layout.simple_spinner_dropdown_item));
        spReason = (Spinner) findViewById(R.id.spReason);
        fillSpinner(spReason, "SELECT ReasonID as id, Reason as code, Reason as name FROM TblReason ORDER BY Reason");
        ckAffected = (CheckBox) findViewById(R.id.ckAffected);
        txtDesc = (EditText) findViewById(R.id.txtDesc);
        open("DamageCode");
    }

    @Override
    void number() {
        Helper.nextNumber(txtCode, Helper.dmPrefix, "TblDamageAndLostStock", "DamageCode", "DamageID");
    }

    /** DamageOrLost comes as its text (the list's CASE) or as the stored position. */
    @Override
    void bind(JSONObject row) {
        txtCode.setText(val(row, "DamageCode"));
        txtDate.setText(Helper.formatDate(val(row, "DamageDate")));
        int type = Arrays.asList(getResources().getStringArray(R.array.damage_type)).indexOf(val(row, "DamageOrLost"));
        spType.setSelection(type >= 0 ? type : Helper.toInt(val(row, "DamageOrLost")));
        select(spReason, val(row, "ReasonID"));
        ckAffected.setChecked(Helper.toBool(val(row, "Affected")));
        txtDesc.setText(val(row, "Description"));
    }

    @Override
    JSONArray loadLines() {
        return query("cf_damagelost_detail", LINES, "damagelost_id", DocID);
    }

    @Override
    HashMap<String, String> header() {
        HashMap<String, String> h = new HashMap<String, String>();
        h.put("DamageCode", txtCode.getText().toString());
        h.put("DamageDate", Helper.toStoredDate(txtDate.getText().toString()));
        h.put("DamageOrLost", String.valueOf(spType.getSelectedItemPosition()));
        h.put("ReasonID", selectedId(spReason));
        h.put("Affected", ckAffected.isChecked() ? "1" : "0");
        h.put("Description", txtDesc.getText().toString());
        h.put("StoreID", Helper.storeId);
        return h;
    }

    @Override
    Class<?> listClass() {
        return SearchDamageLost.class;
    }
}
