package com.cf.pos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bulk offers (TblBulkOffer): buy a quantity of one item and get a quantity of another free
 * (spItemDisc "Free Item", get_item_disc 0) or a percentage off the bought item ("Discount",
 * get_item_disc 1), between two dates. The sale applies them through cf_get_bulkitem.
 */
public class BulkOfferActivity extends AppCompatActivity {
    Context ctx;
    EditText txtName, txtBuyItem, txtBuyQty, txtGetItem, txtGetQty, txtGetDisc, txtFromDate, txtToDate;
    Spinner spItemDisc;
    CheckBox ckActive;
    ListView list;
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    static final int PICK_BUY = 1, PICK_GET = 2;

    private void LoadData() {
        final HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("sql", "SELECT TblBulkOffer.*, B.ItemName AS buy_item, G.ItemName AS get_item FROM TblBulkOffer"
                + " LEFT JOIN TblItem B ON B.ItemID = TblBulkOffer.buy_item_id LEFT JOIN TblItem G ON G.ItemID = TblBulkOffer.get_item_id"
                + " ORDER BY offer_name");
        new AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>>() {
            @Override
            protected ArrayList<HashMap<String, String>> doInBackground(Integer... params) {
                JSONArray rows = Helper.fetchRows("cf_bulkoffer", hm);
                ArrayList<HashMap<String, String>> offers = new ArrayList<HashMap<String, String>>();
                try {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("offername", row.getString("offer_name"));
                        map.put("buyitemid", Helper.cleanText(row.getString("buy_item_id")));
                        map.put("buyitem", Helper.cleanText(row.getString("buy_item")));
                        map.put("buyqty", Helper.cleanText(row.getString("buy_item_qty")));
                        map.put("getitemid", Helper.cleanText(row.getString("get_item_id")));
                        map.put("getitem", Helper.cleanText(row.getString("get_item")));
                        map.put("getqty", Helper.cleanText(row.getString("get_item_qty")));
                        map.put("itemdisc", Helper.cleanText(row.getString("get_item_disc")));
                        map.put("getdisc", Helper.cleanText(row.getString("get_disc")));
                        map.put("fromdt", Helper.formatDate(row.getString("start_dt")));
                        map.put("todt", Helper.formatDate(row.getString("end_dt")));
                        map.put("status", row.getString("active").equals("1") ? "Active" : "Inactive");
                        offers.add(map);
                    }
                } catch (JSONException e) {
                    Log.d("JSON error: ", "Error in bulk offer parser.");
                }
                return offers;
            }

            @Override
            protected void onPostExecute(ArrayList<HashMap<String, String>> offers) {
                mylist.clear();
                mylist.addAll(offers);
                ((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initData() {
        txtName.setText("");
        txtName.setTag("");
        setItem(txtBuyItem, "", "");
        setItem(txtGetItem, "", "");
        txtBuyQty.setText("");
        txtGetQty.setText("");
        txtGetDisc.setText("0.00");
        spItemDisc.setSelection(0);
        txtFromDate.setText(Helper.getCurrentDate());
        txtToDate.setText(Helper.getCurrentDate());
        ckActive.setChecked(true);
    }

    /** Shows the item's name; its id is kept in the tag. */
    private void setItem(EditText et, String id, String name) {
        et.setTag(id);
        et.setText(name);
        et.setError(null);
    }

    void SaveData() {
        if (!validate()) { return; }
        boolean disc = spItemDisc.getSelectedItemPosition() == 1;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("old_offername", txtName.getTag().toString());
        map.put("offername", txtName.getText().toString());
        map.put("buy_item_id", txtBuyItem.getTag().toString());
        map.put("buy_item_qty", txtBuyQty.getText().toString());
        map.put("get_item_disc", disc ? "1" : "0");
        map.put("get_item_id", disc ? "" : txtGetItem.getTag().toString());
        map.put("get_item_qty", disc ? "0" : txtGetQty.getText().toString());
        map.put("get_disc", disc ? txtGetDisc.getText().toString() : "0");
        map.put("fromdt", txtFromDate.getText().toString());
        map.put("todt", txtToDate.getText().toString());
        map.put("status", ckActive.isChecked() ? "Active" : "Inactive");
        if (Helper.showResult(ctx, Helper.callService(ctx, "cf_insertbulkoffer", map), "Saved")) {
            initData();
            LoadData();
        }
    }

    public boolean validate() {
        boolean valid = true;
        EditText[] required = spItemDisc.getSelectedItemPosition() == 1
                ? new EditText[]{txtName, txtBuyItem, txtBuyQty, txtGetDisc}
                : new EditText[]{txtName, txtBuyItem, txtBuyQty, txtGetItem, txtGetQty};
        for (EditText et : required) {
            if (et.getText().toString().trim().equals("")) {
                et.setError("required");
                valid = false;
            }
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_OK || intent == null || !"Item".equals(intent.getStringExtra("Method"))) return;
        try {
            JSONObject item = new JSONObject(intent.getStringExtra("item"));
            setItem(requestCode == PICK_BUY ? txtBuyItem : txtGetItem, item.getString("ItemID"), item.getString("ItemName"));
        } catch (JSONException e) {
            Log.d("JSON error: ", "Picked item not readable.");
        }
    }

    private void pickDate(int buttonId, final EditText et) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(ctx, R.style.DatePicker_Dialog_Theme_Custom, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        et.setText(Helper.formatPickedDate(year, monthOfYear, dayOfMonth));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void pickItem(int buttonId, final int requestCode) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(ctx, SearchProductEx.class), requestCode);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulkoffer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Bulk Offer");
        ctx = this;
        Helper.setupActivity(this);

        txtName = (EditText) findViewById(R.id.txtName);
        txtBuyItem = (EditText) findViewById(R.id.txtBuyItem);
        txtBuyQty = (EditText) findViewById(R.id.txtBuyQty);
        txtGetItem = (EditText) findViewById(R.id.txtGetItem);
        txtGetQty = (EditText) findViewById(R.id.txtGetQty);
        txtGetDisc = (EditText) findViewById(R.id.txtGetDisc);
        txtFromDate = (EditText) findViewById(R.id.txtFromDate);
        txtToDate = (EditText) findViewById(R.id.txtToDate);
        ckActive = (CheckBox) findViewById(R.id.ckActive);
        spItemDisc = (Spinner) findViewById(R.id.spItemDisc);
        spItemDisc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                findViewById(R.id.layGetItem).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.layGetDisc).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        pickItem(R.id.btnBuyItem, PICK_BUY);
        pickItem(R.id.btnGetItem, PICK_GET);
        pickDate(R.id.btnFromDt, txtFromDate);
        pickDate(R.id.btnToDt, txtToDate);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveData();
            }
        });

        list = (ListView) findViewById(R.id.lvItem);
        list.setAdapter(new SimpleAdapter(this, mylist, R.layout.item_bulkoffer_row,
                new String[]{"offername", "buyitem", "buyqty", "getitem", "getqty", "getdisc", "fromdt", "todt", "status"},
                new int[]{R.id.offername, R.id.buyitem, R.id.buyqty, R.id.getitem, R.id.getqty, R.id.getdisc, R.id.fromdt, R.id.todt, R.id.status}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final HashMap<String, String> item = mylist.get(position);
                boolean disc = item.get("itemdisc").equals("1");
                row.findViewById(R.id.laygetitem).setVisibility(disc ? View.GONE : View.VISIBLE);
                row.findViewById(R.id.laygetdisc).setVisibility(disc ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        txtName.setText(item.get("offername"));
                        txtName.setTag(item.get("offername"));
                        setItem(txtBuyItem, item.get("buyitemid"), item.get("buyitem"));
                        setItem(txtGetItem, item.get("getitemid"), item.get("getitem"));
                        txtBuyQty.setText(item.get("buyqty"));
                        txtGetQty.setText(item.get("getqty"));
                        txtGetDisc.setText(item.get("getdisc"));
                        spItemDisc.setSelection(Helper.toInt(item.get("itemdisc")));
                        txtFromDate.setText(item.get("fromdt"));
                        txtToDate.setText(item.get("todt"));
                        ckActive.setChecked(Helper.toBool(item.get("status")));
                    }
                });
                row.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(ctx);
                        alert.setMessage("This record will be deleted.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                mylist.remove(item);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("offername", item.get("offername"));
                                Helper.deleteRecords(ctx, "cf_deletebulkoffer", map, "Deleting bulk offer, Please wait...", list.getAdapter());
                            }
                        });
                        alert.setNegativeButton("NO", null);
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.show();
                    }
                });
                return row;
            }
        });

        initData();
        LoadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Helper.handleMenuItem(ctx, id);
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.save) {
            SaveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
