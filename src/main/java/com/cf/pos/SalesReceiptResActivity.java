package com.cf.pos;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * The restaurant receipt: the retail receipt's cart, payment, save and hold, with the items browsed
 * by main menu, then menu category, then item, a table picked from SearchResTable and a kitchen
 * token for each sale. The table and token go out with the sale and are printed above the receipt.
 */
public class SalesReceiptResActivity extends SalesReceiptActivity {
    
    String _tableName = "";
    String _token = "";
    
    @Override
    int layoutId() {
        return R.layout.activity_sales_receipt_res;
    }
    
    @Override
    void loadBrowsers() {
        RVProductEx pr = new RVProductEx(this, (RecyclerView) findViewById(R.id.rvItem));
        RVMenuCategory mc = new RVMenuCategory(this, (RecyclerView) findViewById(R.id.rvCat), pr);
        new RVMainMenu(this, (RecyclerView) findViewById(R.id.rvType), mc, pr);
        
        findViewById(R.id.btnTable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(SalesReceiptResActivity.this, SearchResTable.class), returnSearch);
            }
        });
    }
    
    /**
     * A new sale has no table and takes the next token: one more than the highest token of the
     * kitchen orders.
     */
    @Override
    public void InitData() {
        super.InitData();
        _tableName = "";
        _token = Helper.queryScalar("SELECT ifnull(max(cast(Token as integer)), 0) + 1 FROM TblKitchenOrder");
        showOrder();
    }
    
    /** The token and table show as the action bar's subtitle, the table also on its button. */
    void showOrder() {
        getSupportActionBar().setSubtitle("Token : " + Helper.formatToken(_token) + (_tableName.equals("") ? "" : ", Table : " + _tableName));
        ((Button) findViewById(R.id.btnTable)).setText(_tableName.equals("") ? "Table" : _tableName);
    }
    
    @Override
    void putSaleParams(HashMap<String, Object> map) {
        map.put("table_name", _tableName);
        map.put("token", _token);
    }
    
    @Override
    String receiptNote() {
        return "Token : " + Helper.formatToken(_token) + (_tableName.equals("") ? "" : "<br/>Table : " + TextUtils.htmlEncode(_tableName));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && "ResTable".equals(data.getStringExtra("Method"))) {
            _tableName = data.getStringExtra("TableName");
            showOrder();
        }
    }
}
