/*
 * Form for recording a stock adjustment for one item. The user picks an item from suggestions
 * loaded from the item table, enters a counted quantity, and saves it through a service call.
 * onCreate wires the fields, fills the suggestions and reads the mode, type and AdjustmentID
 * extras. In edit mode it fills the form from a JSON extra and hides Save. ItemID and OldQty are
 * shared by the suggestion listener, the text watcher and the save handler, and validate() must
 * pass before anything is sent.
 */
package com.cf.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AdjustmentActivity extends Activity {

	Context ctx;
	EditText txtCode,txtDate,txtRemark,txtQty;
	AutoCompleteTextView txtItem;
	String _mode ="";
	String _type = "";
	/**
	 * Stays empty until BindData or the AdjustmentID extra sets it.
	 */
	String AdjustmentID = "";
	String ItemID="";
	/**
	 * On-hand quantity of the chosen item, as text; the save handler compares the entered quantity
	 * against it and sends it as OQty.
	 */
	String OldQty = "";
	
	
	private void BindData(Context ctx,String adjustment)
	{
		try {
			// The extra holds one JSON object, so it is wrapped in brackets and read as element 0.
			// A missing key throws at its read, which leaves that field and every later one as
			// they were, and the error is only logged.
			JSONArray jArray = new JSONArray("[" + adjustment + "]");
			AdjustmentID = jArray.getJSONObject(0).getString("AdjustmentID");
			txtCode.setText(jArray.getJSONObject(0).getString("AdjustmentCode"));
			txtDate.setText(Helper.getCurrentDate());
			ItemID = jArray.getJSONObject(0).getString("ItemID");
			txtItem.setText(jArray.getJSONObject(0).getString("ItemName"));
			txtQty.setText(jArray.getJSONObject(0).getString("ItemQuantity"));
			txtRemark.setText(jArray.getJSONObject(0).getString("AdjustmentRemark"));
			OldQty = jArray.getJSONObject(0).getString("NQty");
		} catch (JSONException e) {
			Log.d("POS JSON Error ", e.getMessage());
		}
	}
	
	private void initData()
	{
      // Starting value only; in edit mode BindData later replaces it.
      txtQty.setText("0.00");
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppThemeForm);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adjustment);
		
		ctx = this;
		Helper.setupActivity(this);
		
		txtCode =  (EditText)findViewById(R.id.txtCode);
		txtDate =  (EditText)findViewById(R.id.txtDate);
		txtDate.setText(Helper.getCurrentDate());
		txtRemark = (EditText)findViewById(R.id.txtRemark);
		txtQty = (EditText)findViewById(R.id.txtQty);

		txtItem = (AutoCompleteTextView)findViewById(R.id.txtItem);
		
		initData();
		
		ArrayList<Helper.GenericDataEx> mGenericDataItem = new ArrayList<Helper.GenericDataEx>();
		final Helper.ObjectAdapterEx ItemAdapter = new Helper.ObjectAdapterEx(this, mGenericDataItem);
		txtItem.setAdapter(ItemAdapter);
		// Suggestions come from the item table with id, code, name and on-hand quantity columns;
		// the picked row's id and extra value become ItemID and OldQty.
		Helper.fillFromQuery(this, "select itemid as id, itemcode as code, itemname as name, QuentityOnHand as qty from tblitem", mGenericDataItem, ItemAdapter);
		

		txtItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ItemID and OldQty are set only when a suggestion is picked. Editing the item text
				// afterwards clears ItemID, so validate() rejects the save until a suggestion is
				// picked again.
				ItemID = "" + ItemAdapter.getItemId(position);
				OldQty = "" + ItemAdapter.getOther(position);
				txtQty.setText(Helper.formatAmount(OldQty));
				Log.d("POS ItemID ",ItemID);
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cancel goes back to the adjustment search screen with parent set to dashboard
				// and closes this form.
				Intent mainIntent = new Intent(ctx, SearchAdjustment.class);
				mainIntent.putExtra("parent", "dashboard");
                startActivity(mainIntent);
                AdjustmentActivity.this.finish();
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {		
			
			@Override
			public void onClick(View v)
			{
				if(!validate())return;
				Log.d("POS Adjustment ",_type );
				
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("Code", txtCode.getText().toString());
				data.put("ItemID", ItemID);
				data.put("UserID", Helper.userId);
				data.put("Date", txtDate.getText().toString());
				data.put("Qty",txtQty.getText().toString());
				data.put("OQty",Helper.formatAmount(OldQty));
				// NQty is the counted quantity entered, which becomes the on-hand.
				data.put("NQty",Helper.formatAmount(txtQty.getText().toString()));
				data.put("Remark", txtRemark.getText().toString());
				
				// The single record goes into a one-element list, so Helper.toJson builds the
				// detail payload the service receives.
				ArrayList<HashMap<String, String>> d = new ArrayList<HashMap<String,String>>();
				d.add(data);
					
				String detail = Helper.toJson(d);
				
				
				if(_mode.equals(""))
				{
					// A new adjustment may not fall below the stock on hand. With OldQty 10.00 and
					// 8 entered the check fails and nothing is sent, while 12 passes and is sent.
					if(Helper.toAmount(OldQty) > Helper.toAmount(txtQty.getText().toString()))
					{
						txtQty.setError("Adjustment qty less than on-hand qty");
						return;
					}
					else
						txtQty.setError(null);
					
				HashMap<String, String> param = new HashMap<String, String>();
		        param.put("detail", detail);
				Helper.callService(ctx, "cf_insertadjustment", param, "Adding Adjustment");
				}
				else if(_mode.equals("edit"))
				{
					// Save is hidden in edit mode, so nothing is sent here.
				}
				
			}
		});
		
		
		Bundle extras = getIntent().getExtras();		
        if(extras !=null)
        {
        	
        	if(extras.getString("type") != null){
        		_type = extras.getString("type").toString();
        	}
        	
        	if(extras.getString("mode") != null){
        		_mode = extras.getString("mode").toString();
        		if(_mode.equals("edit"))
        		{
        			// The text watcher is attached only further down, so setting the item name
        			// here does not clear the ItemID that BindData has just read.
        			BindData(this, extras.getString("adjustment").toString());
        			
        		}
        	}
        	
        	// Read after BindData, so an AdjustmentID extra replaces the one taken from the JSON.
        	if(extras.getString("AdjustmentID") != null)
        		AdjustmentID = extras.getString("AdjustmentID").toString();
        }
        
        txtItem.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ItemID = "";
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        txtQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, the typed quantity is replaced by its Helper.formatAmount form.
				if(!hasFocus)
				{
					String v1 = Helper.formatAmount(txtQty.getText().toString());
					txtQty.setText(v1); 
				}
				
			}
		});
        
        
        // Runs after the extras are read, because _mode is set only there.
        if(_mode.equals("edit"))
        	btnSave.setVisibility(View.GONE);
		
	}
	
	
	/**
	 * Checks item, code and quantity in turn and sets or clears an error on each, so every missing
	 * field is flagged at once. The quantity is only checked for being empty, not parsed.
	 */
	public boolean validate() {        
	       boolean valid = true;
	       String code = txtCode.getText().toString();
	       String qty = txtQty.getText().toString();


	       if(ItemID.equals("")){
	    	   txtItem.setError("enter item");
	    	   valid = false;
	       }else{
	    	   txtItem.setError(null);
	       }

	       if(code.equals("")){
	    	   txtCode.setError("enter code");
	    	   valid = false;
	       }
	       else{
	    	   txtCode.setError(null);
	       }

	       if(qty.equals("")){
	        		txtQty.setError("enter adjust quantity");
	        		valid = false;
	        	}
	        	else
	        		txtQty.setError(null);
	        	
	        

	        
	         return valid;
	   }
	
}
