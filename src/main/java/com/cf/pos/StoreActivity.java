/*
 * Edits one store record. onCreate binds the form views and fills defaults. When the launching
 * intent carries mode "edit", it also loads the store JSON from the "store" extra into the fields.
 * The save menu item runs SaveData, which checks code and name through validate and packs every
 * text field and checkbox into one map. That map is wrapped in a one-element list, converted by
 * Helper.toJson, and sent as "detail" to either the remote service or Helper.executeLocal, chosen
 * by Helper.useLocalDb. The fields _mode, _type and StoreID are filled from the intent in onCreate
 * and decide insert versus update and where the Up button goes.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreActivity extends AppCompatActivity  {

    Context    ctx;
    Menu       mnu;
    EditText   txtCode,txtName,txtStreet,txtVat,txtEmpCom;

    CheckBox ckTaxVisible,ckAllowCustomerDisc,ckAllowItemDisc,
            ckAllowDiscCoupon,ckAllowEmpCom,ckAllowTaxChange,ckTaxInclusive,
            ckAllowRounding,ckAllowCreateCustomer,ckAllowCreateEmployee,ckInactive;
    /**
     * layCusEmp holds the customer and employee prefix inputs; its visibility is driven by the two
     * create checkboxes in onCreate.
     */
    LinearLayout layChks,layCusEmp;

    EditText txtPrxSalesOrder,txtPrxSaleReceipt,txtPrxSalesReturn,
            txtPrxPurchaseOrder, txtPrxRecVoucher,txtPrxPaymentRec,
            txtPrxDmgLost,txtPrxTrSlip, txtPrxCus,txtPrxEmp;

    /**
     * _mode is "" for a new store and "edit" for an existing one; _type "store" makes Up return to
     * the store search; StoreID is sent only on update.
     */
    String _mode ="",_type = "",StoreID = "";

    /**
     * Loads one store object into the form; the ctx parameter is not read here.
     */
    private void BindData(Context ctx,String json){
        try {
            // Wrapping the incoming object text in brackets lets it parse as a one-element array,
            // so every read below uses index 0; an input like {"StoreID":"5",...} becomes
            // [{"StoreID":"5",...}].
            String jsonData = "[" + json + "]";
            JSONArray userArray  = new JSONArray(jsonData);
            StoreID = userArray.getJSONObject(0).getString("StoreID");
            txtCode.setText(userArray.getJSONObject(0).getString("StoreCode"));
            txtName.setText(userArray.getJSONObject(0).getString("StoreName"));
            txtStreet.setText(userArray.getJSONObject(0).getString("StoreStreet"));
            txtVat.setText(userArray.getJSONObject(0).getString("StoreTax"));
            txtEmpCom.setText(userArray.getJSONObject(0).getString("EmpCom"));
            // Flags are read as strings and converted with Helper.toBool, mirroring SaveData,
            // which writes them back as "1" or "0".
            ckTaxVisible.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("TaxVisible")));
            ckAllowCustomerDisc.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowCustomerDisc")));
            ckAllowItemDisc.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowItemDisc")));
            ckAllowDiscCoupon.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowDiscCoupon")));
            ckAllowEmpCom.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowEmpCom")));
            ckAllowTaxChange.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowTaxChange")));
            ckTaxInclusive.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("TaxInclusive")));
            ckAllowRounding.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowRounding")));
            ckAllowCreateCustomer.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowCreateCustomer")));
            ckAllowCreateEmployee.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("AllowCreateEmployee")));
            ckInactive.setChecked(Helper.toBool(userArray.getJSONObject(0).getString("Inactive")));
            txtPrxSalesOrder.setText(userArray.getJSONObject(0).getString("SalesOrderPrefix"));
            txtPrxSaleReceipt.setText(userArray.getJSONObject(0).getString("SaleReceiptPrefix"));
            txtPrxSalesReturn.setText(userArray.getJSONObject(0).getString("SaleReturnPrefix"));
            txtPrxPurchaseOrder.setText(userArray.getJSONObject(0).getString("POPrefix"));
            txtPrxRecVoucher.setText(userArray.getJSONObject(0).getString("VoucherPrefix"));
            txtPrxPaymentRec.setText(userArray.getJSONObject(0).getString("PayPrefix"));
            txtPrxDmgLost.setText(userArray.getJSONObject(0).getString("DMPrefix"));
            txtPrxTrSlip.setText(userArray.getJSONObject(0).getString("TRPrefix"));
            txtPrxCus.setText(userArray.getJSONObject(0).getString("CusPrefix"));
            txtPrxEmp.setText(userArray.getJSONObject(0).getString("EmpPrefix"));
        } catch (JSONException e) {
            Log.d("POS JSON Error ",e.getMessage());
        }
    }

    /**
     * Runs before BindData, so in edit mode the loaded values replace these zero defaults.
     */
    private void initData(){
        txtVat.setText("0.00");
        txtEmpCom.setText("0.00");
    }

    /**
     * Nothing is sent when validate fails, and the user sees the field errors instead.
     */
    void SaveData() {
        if (!validate()) return;
        Log.d("POS Type ",_type);
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("StoreCode", txtCode.getText().toString());
        values.put("StoreName", txtName.getText().toString());
        values.put("StoreStreet", txtStreet.getText().toString());
        values.put("StoreTax", txtVat.getText().toString());
        values.put("EmpCom", txtEmpCom.getText().toString());
        values.put("TaxVisible",ckTaxVisible.isChecked()?"1":"0");
        values.put("AllowCustomerDisc",ckAllowCustomerDisc.isChecked()?"1":"0");
        values.put("AllowItemDisc",ckAllowItemDisc.isChecked()?"1":"0");
        values.put("AllowDiscCoupon",ckAllowDiscCoupon.isChecked()?"1":"0");
        values.put("AllowEmpCom",ckAllowEmpCom.isChecked()?"1":"0");
        values.put("AllowTaxChange",ckAllowTaxChange.isChecked()?"1":"0");
        values.put("TaxInclusive",ckTaxInclusive.isChecked()?"1":"0");
        values.put("AllowRounding",ckAllowRounding.isChecked()?"1":"0");
        values.put("AllowCreateCustomer",ckAllowCreateCustomer.isChecked()?"1":"0");
        values.put("AllowCreateEmployee",ckAllowCreateEmployee.isChecked()?"1":"0");
        values.put("Inactive",ckInactive.isChecked()?"1":"0");
        // CompanyID comes from Helper rather than the form, so every saved store is tied to the
        // company held there.
        values.put("CompanyID", Helper.companyId);
        values.put("SalesOrderPrefix",txtPrxSalesOrder.getText().toString());
        values.put("SaleReceiptPrefix",txtPrxSaleReceipt.getText().toString());
        values.put("SaleReturnPrefix",txtPrxSalesReturn.getText().toString());
        values.put("POPrefix",txtPrxPurchaseOrder.getText().toString());
        values.put("VoucherPrefix",txtPrxRecVoucher.getText().toString());
        values.put("PayPrefix",txtPrxPaymentRec.getText().toString());
        values.put("DMPrefix",txtPrxDmgLost.getText().toString());
        values.put("TRPrefix",txtPrxTrSlip.getText().toString());
        values.put("CusPrefix",txtPrxCus.getText().toString());
        values.put("EmpPrefix",txtPrxEmp.getText().toString());

        // The single map is wrapped in a list so Helper.toJson produces an array payload for the
        // "detail" parameter.
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        data.add(values);
        String stores = Helper.toJson(data);//Bind object to payload
        HashMap<String, String> param;

        // An empty mode inserts and "edit" updates with StoreID; any other mode value sends
        // nothing.
        if (_mode.equals("")) {
            param = new HashMap<String, String>();
            param.put("detail", stores);
            if(!Helper.useLocalDb) {
                Helper.callService(ctx,"cf_insertstore", param, "Adding Store");
            }else{
                Helper.executeLocal(ctx,"cf_insertstore",param);
            }

        } else if (_mode.equals("edit")){
            param = new HashMap<String, String>();
            // StoreID holds the value from BindData unless the intent also carried a "StoreID"
            // extra, which onCreate reads later and which then wins.
            param.put("store_id",StoreID);
            param.put("detail", stores);
            if(!Helper.useLocalDb) {
                Helper.callService(ctx,"cf_updatestore", param, "Updating Store");
            }else{
                Helper.executeLocal(ctx,"cf_updatestore",param);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // getSupportActionBar returns the theme's action bar; the Up arrow it enables is handled
        // in onOptionsItemSelected under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = StoreActivity.this;
        Helper.setupActivity(this);
        txtCode = (EditText) findViewById(R.id.txtCode);
        txtName = (EditText) findViewById(R.id.txtName);
        txtStreet = (EditText) findViewById(R.id.txtStreet);
        txtVat = (EditText) findViewById(R.id.txtVat);
        txtEmpCom = (EditText) findViewById(R.id.txtEmpCom);

        ckTaxVisible = (CheckBox) findViewById(R.id.ckTaxVisible);
        ckAllowCustomerDisc = (CheckBox) findViewById(R.id.ckAllowCustomerDisc);
        ckAllowItemDisc = (CheckBox) findViewById(R.id.ckAllowItemDisc);
        ckAllowDiscCoupon = (CheckBox) findViewById(R.id.ckAllowDiscCoupon);
        ckAllowEmpCom = (CheckBox) findViewById(R.id.ckAllowEmpCom);
        ckAllowTaxChange = (CheckBox) findViewById(R.id.ckAllowTaxChange);
        ckTaxInclusive = (CheckBox) findViewById(R.id.ckTaxInclusive);
        ckAllowRounding = (CheckBox) findViewById(R.id.ckAllowRounding);
        ckAllowCreateCustomer = (CheckBox) findViewById(R.id.ckAllowCreateCustomer);
        ckAllowCreateEmployee = (CheckBox) findViewById(R.id.ckAllowCreateEmp);

        // Prefix section is shown while customer or employee creation is allowed
        ckAllowCreateCustomer.setOnCheckedChangeListener((b, checked) -> {
            if(checked || ckAllowCreateEmployee.isChecked()){
                layCusEmp.setVisibility(View.VISIBLE);
            }else{
                layCusEmp.setVisibility(View.GONE);
            }
        });

        ckAllowCreateEmployee.setOnCheckedChangeListener((b, checked) -> {
            if(checked || ckAllowCreateCustomer.isChecked()){
                layCusEmp.setVisibility(View.VISIBLE);
            }else{
                layCusEmp.setVisibility(View.GONE);
            }
        });
        
        ckInactive = (CheckBox) findViewById(R.id.ckInactive);
        layChks = (LinearLayout) findViewById(R.id.layChks);
        layCusEmp = (LinearLayout) findViewById(R.id.layCusEmp);
        txtPrxSalesOrder = (EditText) findViewById(R.id.txtPrxSalesOrder);
        txtPrxSaleReceipt = (EditText) findViewById(R.id.txtPrxSaleReceipt);
        txtPrxSalesReturn = (EditText) findViewById(R.id.txtPrxSalesReturn);
        txtPrxPurchaseOrder = (EditText) findViewById(R.id.txtPrxPurchaseOrder);
        txtPrxRecVoucher = (EditText) findViewById(R.id.txtPrxRecVoucher);
        txtPrxPaymentRec = (EditText) findViewById(R.id.txtPrxPaymentRec);
        txtPrxDmgLost = (EditText) findViewById(R.id.txtPrxDmgLost);
        txtPrxTrSlip = (EditText) findViewById(R.id.txtPrxTrSlip);
        txtPrxCus = (EditText) findViewById(R.id.txtPrxCus);
        txtPrxEmp = (EditText) findViewById(R.id.txtPrxEmp);

        // Defaults go in first so that BindData, called below for edit mode, can overwrite them.
        initData();
        // Read store data from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.getString("type") != null){
                _type = extras.getString("type").toString();
            }
            if(extras.getString("mode") != null){
                _mode = extras.getString("mode").toString();
                if(_mode.equals("edit")) {
                    // Code and name are locked after loading, so an edit cannot change the store's
                    // identity fields.
                    BindData(this,extras.getString("store").toString());
                    txtCode.setEnabled(false);
                    txtName.setEnabled(false);
                    // For the store whose code matches Helper.mainStoreCode, the VAT field, the
                    // inactive flag and the checkbox block are hidden.
                    if(Helper.mainStoreCode.equals(txtCode.getText().toString())){
                        txtVat.setVisibility(View.GONE);
                        ckInactive.setVisibility(View.GONE);
                        layChks.setVisibility(View.GONE);
                    }
                }
            }

            // This runs after BindData, so a "StoreID" extra overrides the id taken from the JSON.
            if(extras.getString("StoreID") != null){
                StoreID = extras.getString("StoreID").toString();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pos, menu);
        // The save item is made visible after Helper.setupMenu, so it stays shown whatever that
        // call set for it.
        Helper.setupMenu(mnu);

        MenuItem itemLst = mnu.findItem(R.id.save);
        itemLst.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        int id = item.getItemId();
        // Helper.handleMenuItem sees every selected id first, including save and home, before this
        // screen's own handling.
        Helper.handleMenuItem(ctx,id);
        switch (id) {
            case R.id.save:
                SaveData();
                return true;
            case android.R.id.home:
                // Only when opened with type "store" does Up start the store search screen with
                // parent "dashboard"; in every case the activity finishes.
                if(_type.equals("store")){
                    intent = new Intent(getBaseContext(), SearchStore.class);
                    intent.putExtra("type", "store");
                    intent.putExtra("parent", "dashboard");
                    startActivity(intent);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the form before a save. It returns false when code or name is empty, marking each
     * empty field with an error and clearing errors on filled ones. For example, code "S01" with
     * an empty name returns false with only the name error set.
     */
    public boolean validate() {
        boolean valid = true;

        // An empty VAT is set to "0.00" even when validation then fails, so the saved StoreTax is
        // never an empty string.
        if(txtVat.getText().toString().equals("")){
            txtVat.setText("0.00");
        }
        String strCode = txtCode.getText().toString();
        String strName = txtName.getText().toString();

        if (strCode.equals("")) {
            txtCode.setError("enter code");
            valid = false;
        } else {
            txtCode.setError(null);
        }
        if (strName.equals("")) {
            txtName.setError("enter name");
            valid = false;
        } else {
            txtName.setError(null);
        }
        return valid;
    }
}
