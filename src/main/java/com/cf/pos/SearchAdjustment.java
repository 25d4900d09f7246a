/*
 * Shows a searchable list of stock adjustments and routes the user to edit, create or delete them.
 * onCreate wires the buttons and search box, then callWebMethod loads the rows on a worker thread,
 * either from the local database or from a SOAP service, and stores the JSON reply in resp. The
 * worker then sends message 0 to handler, which parses resp on the main thread into AdjustmentEx
 * rows and binds them to a MyAdapter. The activity's csList and the adapter's visible list are the
 * same object, so the search filter and the click handlers agree on positions. The adapter stays
 * null until the first load finishes.
 */
package com.cf.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SearchAdjustment extends Activity{


	/**
	 * The activity itself, set in onCreate; it is the context for the progress dialog, toasts, the
	 * adapter and the delete confirmation dialog.
	 */
	Context pbcon;
	ProgressDialog progressDialog;
	/**
	 * Written by the worker thread before it sends message 0, and read by handler when that
	 * message arrives.
	 */
	private String resp;
	Menu menu;
	/**
	 * Filled from the "parent" extra; the Cancel button navigates only when this equals
	 * "dashboard".
	 */
	String _parent = "";
	ListView lvItem;
	/**
	 * Replaced with a new list on each successful load; the adapter then filters this same list
	 * object in place.
	 */
	ArrayList<AdjustmentEx> csList = new ArrayList<AdjustmentEx>();
	MyAdapter adapter;
	
	
	/**
	 * Used only when Helper.useLocalDb is set. The LEFT JOINs keep an adjustment even when its
	 * user or item row is missing, and rows come newest first by AdjustmentID.
	 */
	static final String ADJUSTMENTS = "SELECT A.AdjustmentID, A.AdjustmentCode, A.AdjustmentRemark, A.ItemQuantity, A.OldQuantity,"
			+ " A.NewQuantity, A.UserID, Security_Users.UserName, A.ItemID, TblItem.ItemCode, TblItem.ItemName, A.AdjustmentDate"
			+ " FROM TblAdjustment A LEFT JOIN Security_Users ON Security_Users.UserID = A.UserID"
			+ " LEFT JOIN TblItem ON TblItem.ItemID = A.ItemID ORDER BY A.AdjustmentID DESC";

	/**
	 * Shows a cancelable spinner, then does the load on a new thread; both the local and the SOAP
	 * paths end by sending message 0 so handler always runs.
	 */
	private final void callWebMethod(final String name,final HashMap hm,final String msg){
		 progressDialog = new ProgressDialog(pbcon,R.style.Progress_Dialog_Theme_Custom);
	     progressDialog.setMessage("Working, Please wait...");
	     progressDialog.setCancelable(true);
	     progressDialog.setIndeterminate(true);
	     progressDialog.show();
	     // The action is the service namespace followed by the method name, matching the namespace
	     // given to the SoapObject below.
	     final String SOAP_ACTION = "http://tempuri.org/" + name;
		Thread t=new Thread(new Runnable(){
		public void run(){
		    // JSONObject.quote turns the query result's text into a JSON string literal, so
		    // jsondata arrives as a string that handler parses a second time, exactly like the
		    // service's reply.
		    if (Helper.useLocalDb) {
		        // Local database: the adjustment rows, in the shape of the service's reply.
		        resp = "{\"method\":\"" + name + "\",\"success\":\"1\",\"jsondata\":"
		                + org.json.JSONObject.quote(Helper.queryLocalDb(ADJUSTMENTS).toString()) + "}";
		        handler.sendEmptyMessage(0);
		        return;
		    }
		    SoapObject soapObject = new SoapObject("http://tempuri.org/", name);  					
		    // Each map entry becomes one SOAP property, with key and value sent through toString;
		    // the empty map from onCreate sends no parameters.
		    Set set=hm.entrySet();
		    Iterator entries=set.iterator();
		    while(entries.hasNext()){
	           Map.Entry entry=(Map.Entry)entries.next();
	           soapObject.addProperty(entry.getKey().toString() ,entry.getValue().toString());
		    } 
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			     SoapEnvelope.VER11);
		    // Formats the request for a .NET-style web service.
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(soapObject);
		    
		    HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
		    try {
		      // call the webservice
		      androidHttpTransport.call(SOAP_ACTION, envelope);
		      //create a soap primitive
		      SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
		   
		      // assign the string to resp
		      resp = String.valueOf(resultString.toString());		
		      Log.d("CFSOAP", resp);
		    } catch (Exception e) {
		    	Log.d("CFSOAP ERROR","Network error.");
		    	if (progressDialog!=null)
					progressDialog.dismiss();				
		    }
		   handler.sendEmptyMessage(0);
		  }		
		});
		t.start();
	}	

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		 public boolean handleMessage(Message msg) {			    	
		    // 0 means the web call has finished
		    if (msg.what == 0) {
		            //create a json array from string result
		    	try{
			    	// The service returns a single JSON object, so wrapping it in brackets lets it
			    	// parse as a one-element array. For example, {"method":"cf_adjustment",...}
			    	// becomes [{"method":"cf_adjustment",...}]. If the call failed, resp is still
			    	// null, "[null]" is parsed, getJSONObject(0) throws, and the outer catch reports
			    	// it.
			    	JSONArray jsonArray = new JSONArray("[" + resp + "]");
			    	
			    		
					String method = jsonArray.getJSONObject(0).getString("method");
					String success = jsonArray.getJSONObject(0).getString("success");
								    			    	
			    	// Only a successful reply to cf_adjustment is loaded; any other reply is
			    	// logged and the current list is left as it is.
			    	if (method.equals("cf_adjustment") && success.equals("1")) {
				    	String jsondata = jsonArray.getJSONObject(0).getString("jsondata");				    	
				    	
				    	try{
							// jsondata is the JSON text of an array of row objects; a parse error
							// or a missing key is logged below and the earlier list stays on
							// screen.
							JSONArray js = new JSONArray(jsondata);
							String AdjustmentID = "";
							String AdjustmentCode = "";
					    	String AdjustmentRemark = "";
					    	String ItemQuantity = "";
					    	String OQty = "";
					    	String NQty = "";
							String UserID = "";
					    	String UserName = "";
					    	String ItemID = "";
					    	String ItemCode = "";
					    	String ItemName = "";
					    	String AdjustmentDate = "";
					    	// A fresh list per load, so an adapter built earlier keeps its own
					    	// rows and is replaced below.
					    	csList = new ArrayList<AdjustmentEx>();
					    	for(int i=0;i<js.length();i++){
					    		AdjustmentID = js.getJSONObject(i).getString("AdjustmentID");
					    		// Code and remark are trimmed before storing; getString throws
					    		// JSONException for a missing key, which ends the whole load.
					    		AdjustmentCode = js.getJSONObject(i).getString("AdjustmentCode").trim();
					    		AdjustmentRemark = js.getJSONObject(i).getString("AdjustmentRemark").trim();
					    		ItemQuantity = js.getJSONObject(i).getString("ItemQuantity");
					    		OQty = js.getJSONObject(i).getString("OldQuantity");
					    		NQty = js.getJSONObject(i).getString("NewQuantity");
								UserID = js.getJSONObject(i).getString("UserID");
					    		UserName = js.getJSONObject(i).getString("UserName");
					    		ItemID = js.getJSONObject(i).getString("ItemID");
					    		ItemCode = js.getJSONObject(i).getString("ItemCode");
					    		ItemName = js.getJSONObject(i).getString("ItemName");
					    		AdjustmentDate = js.getJSONObject(i).getString("AdjustmentDate");
					    		
					    		// Quantities are stored already passed through
					    		// Helper.formatAmount, so both the row display and the search
					    		// match the formatted text.
					    		csList.add(new AdjustmentEx(AdjustmentID,AdjustmentCode,AdjustmentRemark,Helper.formatAmount(ItemQuantity),Helper.formatAmount(OQty),Helper.formatAmount(NQty),UserID,UserName,ItemID,ItemCode,ItemName,AdjustmentDate));
					    	}
							
							// The list view is looked up again and rebound with a new adapter on
							// every load.
							adapter = new MyAdapter(pbcon, csList);			 
							lvItem=(ListView)findViewById(R.id.lvList);
							lvItem.setAdapter(adapter);	
							lvItem.setOnItemClickListener(new OnItemClickListener() {
								  @Override
								  public void onItemClick(AdapterView<?> parent, View view,
								      int position, long id) {		
									  // getView filled this TextView with the row's AdjustmentID.
									  final String movCode = ((TextView) view.findViewById(R.id.adjustmentid)).getText().toString();
									  Intent intent = new Intent(SearchAdjustment.this.getBaseContext(), AdjustmentActivity.class);
						              // If an AdjustmentActivity is already on the back stack, the
						              // activities above it are cleared and that instance receives
						              // this intent.
						              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						              intent.putExtra("mode", "edit");
						              intent.putExtra("AdjustmentID", movCode);
						              // csList is the same list the adapter filters in place, so
						              // position picks the row that is actually visible even after
						              // a search; Gson serializes every field of it.
						              intent.putExtra("adjustment", new Gson().toJson(csList.get(position)));
						              startActivity(intent);
				                      //close current activity
						              finish();
								  }
							});			 
				    	}catch (JSONException e) {
				    		Log.d("JSON Adjustment: ", "Error in Adjustment parser.");
						}
			    	}else{			    		
			       		Log.d("Adjustment : ", "Adjustment not found.");
			    	}
			    	
		    	}catch(Exception ex){
		    		// Covers a null or malformed resp and a reply without method or success keys.
		    		Toast.makeText(pbcon, "Unable to load adjustments.", Toast.LENGTH_SHORT).show();
		    		
		    	}
		    }
		    // Runs for every message, whether or not the load succeeded.
		    if (progressDialog!=null)
				 progressDialog.dismiss();		
		    return false;
		 }
	});	
	    
	// single list row
	protected class AdjustmentEx {
		 String AdjustmentID;
		 String AdjustmentCode;
	  	 String AdjustmentRemark;
	  	 String ItemQuantity;
	  	 String OQty;
	  	 String NQty;
	  	 String UserID;
	  	 String UserName;
	  	 String ItemID;
	  	 String ItemCode; 
	  	 String ItemName;
	  	 String AdjustmentDate;
	 
	  	/**
	  	 * Stores the values as given. Gson serializes these fields by name in the edit and row-tap
	  	 * handlers, so renaming a field changes the JSON key that AdjustmentActivity receives.
	  	 */
	  	public AdjustmentEx(String AdjustmentID,String AdjustmentCode,String AdjustmentRemark, String ItemQuantity, 
	  			String OQty,String NQty,String UserID, String UserName, String ItemID, String ItemCode, String ItemName,
	  			String AdjustmentDate)  {
	  		this.AdjustmentID = AdjustmentID;
	  		this.AdjustmentCode = AdjustmentCode;
	  		this.AdjustmentRemark = AdjustmentRemark;
	    	this.ItemQuantity = ItemQuantity;
	    	this.OQty = OQty;
	    	this.NQty = NQty;
	    	this.UserID = UserID;
	    	this.UserName = UserName;
	    	this.ItemID = ItemID;
	    	this.ItemCode = ItemCode;
	    	this.ItemName = ItemName;
	    	this.AdjustmentDate = AdjustmentDate;
		}
		public String getAdjustmentCode() {
			return AdjustmentCode;
		}
		public String getAdjustmentDate() {
			return AdjustmentDate;
		}
		public String getAdjustmentID() {
			return AdjustmentID;
		}
		public String getAdjustmentRemark() {
			return AdjustmentRemark;
		}
		public String getItemCode() {
			return ItemCode;
		}
		public String getItemID() {
			return ItemID;
		}
		public String getItemName() {
			return ItemName;
		}
		public String getItemQuantity() {
			return ItemQuantity;
		}
		public String getNQty() {
			return NQty;
		}
		public String getOQty() {
			return OQty;
		}
		public String getUserID() {
			return UserID;
		}
		public String getUserName() {
			return UserName;
		}
	  	
		@Override
		public String toString(){
			// The filter also searches this text. For example code "A7" with quantity "3" gives
			// "A7 3", so the query "a7 3" matches although neither field alone contains it.
			return AdjustmentCode + " " + ItemQuantity;
		}
	}
	 
	/**
	 * Keeps two lists: csList, the visible rows, shared with the ArrayAdapter base and the
	 * activity, and csArrayList, a full copy taken at construction that every filter starts from.
	 */
	public class MyAdapter extends ArrayAdapter<AdjustmentEx> {
		 
	    private final Context context;
	    private List<AdjustmentEx> csList;
	    LayoutInflater inflater;
	    private final ArrayList<AdjustmentEx> csArrayList;
	 
	    public MyAdapter(Context context,
	            List<AdjustmentEx> csList) {
	    	super(context, R.layout.adjustment_row_ex,  csList);
	    	this.context = context;
	        this.csList = csList;
	        inflater = LayoutInflater.from(context);
	        this.csArrayList = new ArrayList<AdjustmentEx>();
	        this.csArrayList.addAll(csList);
	    }
	    
	    /**
	     * Case-insensitive substring search. An empty query restores every row; otherwise a row
	     * stays if its code, raw date, item code, item name or toString text contains the query.
	     * The date is compared unformatted, unlike the formatted date shown in the row.
	     */
	    public void filter(String charText) {
	    	charText = charText.toLowerCase(Locale.getDefault());
	    	csList.clear();
	    	if (charText.length() == 0) {
	    		csList.addAll(csArrayList);
	        } 
	    	else
	        {
	    		for (AdjustmentEx wp : csArrayList)
	    		{
	    			if ((wp.getAdjustmentCode().toLowerCase(Locale.getDefault()).contains(charText) ||
	    				wp.getAdjustmentDate().toLowerCase(Locale.getDefault()).contains(charText) ||
	    				wp.getItemCode().toLowerCase(Locale.getDefault()).contains(charText) ||
	    				wp.getItemName().toLowerCase(Locale.getDefault()).contains(charText) ||
	    				wp.toString().toLowerCase(Locale.getDefault()).contains(charText)))
	    			{
	    				csList.add(wp);
	    			}
	    		}
	        }
	        // Redraws the list from csList's new contents.
	        notifyDataSetChanged();
	    }	    
	    
	    @Override
	    public void remove(AdjustmentEx object) {
	        // The base class removes from the visible list; the copy must lose the row too, or the
	        // next filter would bring it back.
	        super.remove(object);
	        csArrayList.remove(object);
	    }

	    @Override
	    public int getCount() {
	        // Counts from csList directly, so the count follows filter changes.
	        return csList.size();
	    }

	    @Override
	    public AdjustmentEx getItem(int position) {
	        return csList.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The row id is the position, not AdjustmentID.
	        return position;
	    }
	    
	    boolean deleteConfirmed = false;
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
			
	        // A new row is inflated on every call and convertView is not reused; each row's
	        // buttons capture its position.
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView = inflater.inflate(R.layout.adjustment_row_ex, parent, false);
	        TextView txtv = (TextView) rowView.findViewById(R.id.adjustmentid);
	        txtv.setText(csList.get(position).getAdjustmentID());
	        
	        txtv = (TextView) rowView.findViewById(R.id.code);	    
	        txtv.setText(csList.get(position).getAdjustmentCode());
	    
	        txtv = (TextView) rowView.findViewById(R.id.date);	    
	        // Only the displayed date passes through Helper.formatDate; the stored value stays
	        // raw.
	        txtv.setText(Helper.formatDate((csList.get(position).getAdjustmentDate())));
	        
	        txtv = (TextView) rowView.findViewById(R.id.remarks);	    
	        txtv.setText(csList.get(position).getAdjustmentRemark());
	        
	        txtv = (TextView) rowView.findViewById(R.id.itemcode);	    
	        txtv.setText(csList.get(position).getItemCode().trim());
	        
	        txtv = (TextView) rowView.findViewById(R.id.item);	    
	        txtv.setText(csList.get(position).getItemName().trim());
	        
	        txtv = (TextView) rowView.findViewById(R.id.itemqty);	    
	        txtv.setText(csList.get(position).getItemQuantity());
	        
	        txtv = (TextView) rowView.findViewById(R.id.oldqty);	    
	        txtv.setText(csList.get(position).getOQty());
	        
	        txtv = (TextView) rowView.findViewById(R.id.newqty);	    
	        txtv.setText(csList.get(position).getNQty());
	            
	        Button buttonEdit = (Button) rowView.findViewById(R.id.btnEdit);
	        buttonEdit.setOnClickListener(new View.OnClickListener()
	        {
	                @Override
	                public void onClick(View v)
	                {	  
	                	   Intent intent = new Intent(SearchAdjustment.this.getBaseContext(), AdjustmentActivity.class);
			        	   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        	   intent.putExtra("mode", "edit");
			        	   // Unlike the row tap, no separate AdjustmentID extra is added; the id
			        	   // travels only inside the JSON.
			        	   intent.putExtra("adjustment", new Gson().toJson(csList.get(position)));
			               startActivity(intent);
			               finish();
	                }
	        });
	        
	        Button buttonDelete = (Button) rowView.findViewById(R.id.btnDelete);
	        buttonDelete.setOnClickListener(new View.OnClickListener()
	        {
	                @Override
	                public void onClick(View v)
	                {	  
	                	// The dialog needs the activity as its context, which pbcon is.
	                	AlertDialog.Builder builder = new AlertDialog.Builder(pbcon);
	                	builder.setMessage("This record will be deleted.");
	                	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	               public void onClick(DialogInterface dialog, int id) {
	        	            	   
	        	            	   HashMap CS = new HashMap();
	        	            	   // The service receives the row's AdjustmentID as adjustment_id;
	        	            	   // Helper.deleteRecord also gets this adapter and the position.
	        	            	   CS.put("adjustment_id",csList.get(position).getAdjustmentID());
	        	            	   Helper.deleteRecord(pbcon,"cf_deleteadjustment", CS, "Deleting Adjustment",MyAdapter.this,position); 
	        	            	   
	        	            	   dialog.cancel();
	        	            	   deleteConfirmed = true;
	        	                   
	        	               }
	                	});
	                	
	                	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
	        	               public void onClick(DialogInterface dialog, int id) {
	        	            	   dialog.cancel();
	        	            	   deleteConfirmed = false;
	        	               }
	                	});
                	
	                	builder.setIcon(android.R.drawable.ic_dialog_alert);  
	                	builder.show();
	                }
	           
	        });
	        return rowView;
	    }
        
	}  
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Landscape and portrait show a toast with their name; any other orientation value returns
	    // without one.
	    String orientation = "";
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        orientation = "landscape";
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        orientation = "portrait";
	    }else{
	    	return;
	    }
	    Toast.makeText(this, orientation, Toast.LENGTH_SHORT).show();
	}
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_adjustment);
        // Must be set before callWebMethod, which builds the progress dialog on this context.
        pbcon=this;        
        
        Helper.setupActivity(this);
        
	    Bundle extras = getIntent().getExtras();		
        if (extras != null) {
        	// Records which screen opened this one; without extras _parent stays empty and Cancel
        	// does nothing.
        	_parent = extras.getString("parent").toString();
	    }
        
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// For any parent other than "dashboard" the click has no effect.
				if (_parent.equals("dashboard")){
					Intent intent = new Intent(SearchAdjustment.this.getBaseContext(), DashboardActivity.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(intent);
	                //close current activity
		            finish();
				}
			}
        });
        
        
        Button btnNew = (Button) findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Opens AdjustmentActivity with no "mode" extra, then closes this list.
				Intent intent = new Intent(SearchAdjustment.this.getBaseContext(), AdjustmentActivity.class);
	            startActivity(intent);
                //close current activity
	            finish();				
			}
        });
	            
	    final EditText searchBox = (EditText) findViewById(R.id.txtSearch);
	    searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Lowercased here and again inside filter; before the first load the adapter is
				// null and typing is ignored.
				String text = searchBox.getText().toString().toLowerCase(Locale.getDefault());
                // the adapter exists only once the list has been loaded
                if(text!=null && adapter!=null)
                adapter.filter(text);
			}
		});
        
	    // cf_adjustment is called with no parameters; the load starts after the listeners are
	    // wired, and the list appears when handler runs.
	    final HashMap hms = new HashMap();	
	    callWebMethod("cf_adjustment", hms, "POS Loading Item Adjustment");
	    
    }
	    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept in a field, and Helper.setupMenu works on that stored menu.
		this.menu = menu;
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.menu_pos, menu);
	    Helper.setupMenu(this.menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
		int id = item.getItemId();		
		// Every menu selection goes to Helper.handleMenuItem by item id before the default
		// handling runs.
		Helper.handleMenuItem(pbcon, id);
        return super.onOptionsItemSelected(item);
    }	

}
