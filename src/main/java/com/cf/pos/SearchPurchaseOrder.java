/*
 * Shows a paged, searchable list of purchase orders in a RecyclerView. Each page comes either from
 * a local SQLite query through Helper.queryPage or from a SOAP web service, depending on
 * Helper.useLocalDb. onCreate starts LoadPurchaseOrder for page 1, which fills the shared
 * purchaseorder list, builds the adapter and wires its click and load-more listeners. Scrolling
 * then calls LoadMore for later pages, while submitting or collapsing the search reloads page 1
 * under a new filterData. Each async task captures filterData when it starts and drops its result
 * if the filter has changed since. Tapping a row returns a result or opens another screen,
 * depending on the "parent" extra.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SearchPurchaseOrder extends AppCompatActivity {
	
	/**
	 * Value of the "parent" extra. Empty hands the order code back as a result, "dashboard" opens
	 * the order editor, and "voucher" returns the order to the caller.
	 */
	String _parent = "";
	Context ctx;
	
	RecyclerView recyclerView;
	
	String resp;
	/**
	 * Created by LoadPurchaseOrder and dismissed when that load finishes; onStop dismisses it and
	 * sets it to null, so later null checks skip it.
	 */
	ProgressDialog pd = null;
	
	/**
	 * Sent as rowsPerPage with every page request.
	 */
	int maxRow = 20;
	/**
	 * 1-based number of the last page requested. Load-more increments it, a failed load-more steps
	 * it back, and each search or collapse resets it to 1.
	 */
	int currentPage = 1;
	
	/**
	 * One more than the pagingCountPage value of the last parsed row. Load-more stops once
	 * currentPage reaches it, e.g. pagingCountPage 2 gives 3, so page 3 is the last request.
	 */
	int totalPage = 0;
	
	/**
	 * Rows bound to the adapter. A null entry is a placeholder that the adapter shows as a
	 * progress row. Background tasks replace or extend this list, and the UI-thread callbacks then
	 * notify the adapter.
	 */
	List<PurchaseOrder> purchaseorder;
	PurchaseOrderAdapter purchaseorderAdapter;
	
	/**
	 * Kept from onCreateOptionsMenu so the row listener can show or hide the delete item.
	 */
	Menu menu;
	
	/**
	 * SQL WHERE text sent as the filterData argument; empty means no filter. Async tasks compare
	 * their captured copy with this field to detect a newer search.
	 */
	String filterData = "";
	
	/**
	 * Fetches one page and returns its rows without touching purchaseorder, but it does update
	 * totalPage. Call it off the main thread, because it runs a database query or a network call.
	 * It returns null on an empty response or on any error outside the row loop. It returns an
	 * empty list when the method or success check fails. If a row fails to parse, it returns the
	 * rows parsed before that row. arguments must hold pageNum, rowsPerPage and filterData.
	 */
	final List<PurchaseOrder> LoadMore(String methodName,HashMap arguments) {
		List<PurchaseOrder> moreData = new ArrayList<PurchaseOrder>();
		
		try {
			JSONArray json = new JSONArray();
			
			// The order query is wrapped as derived table T, then passed to Helper.queryPage
			// together with the page number, row count and filter text.
			if (Helper.useLocalDb==true) {
				// __________________ Sqlite Read Start
				String _SQLstatement = "SELECT * FROM (\nSELECT PurchaseOrderID, PurchaseOrderCode, PurchaseOrderDate, OrderStatus, OrderPersonID, ShipmentDate, CancelDate, OrderCloseDate, SubTotal, DiscountTk, DiscountPercentage, MiscExpenses, TotalTk, TblPurchaseOrder.ContactID as ContactID, TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName, Security_Users.UserName, Security_Users.FirstName AS UserFirstName, Security_Users.LastName AS UserLastName\n" +
						"FROM TblPurchaseOrder LEFT OUTER JOIN Security_Users ON TblPurchaseOrder.OrderPersonID = Security_Users.UserID LEFT OUTER JOIN TblContact ON TblPurchaseOrder.ContactID = TblContact.ContactID\n" +
						"ORDER BY PurchaseOrderDate DESC" +
						") AS T";
				
				json = Helper.queryPage(methodName,_SQLstatement,arguments.get("pageNum").toString(),arguments.get("rowsPerPage").toString(),arguments.get("filterData").toString());
				// __________________ Sqlite Read  End
			}
			else {
				String NAMESPACE = "http://tempuri.org/";
				String URL = Helper.getServiceUrl();
				
				String SOAP_ACTION = NAMESPACE + methodName;
				
				SoapObject request = new SoapObject(NAMESPACE, methodName);
				
				//Use this to add parameters
				for(Object key :arguments.entrySet()){
					// Each argument becomes a SOAP property under its own key, with its value
					// turned to text, so pageNum 2 is sent as "2".
					request.addProperty(((Map.Entry) key).getKey().toString(),((Map.Entry) key).getValue().toString());
				}
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				
				// ksoap2's .NET flag, which shapes the envelope for .NET-style SOAP services.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				
				//this is the actual part that will call the webservice
				androidHttpTransport.call(SOAP_ACTION, envelope);
				SoapPrimitive response = null;
				
				// A response that is not a primitive makes this cast throw; the outer catch then
				// returns null.
				response = (SoapPrimitive) envelope.getResponse();
				
				resp = String.valueOf(response.toString());
				
				// Wrapping the reply in brackets turns the single JSON object into a one-element
				// array, so both branches read the status fields at index 0.
				json = new JSONArray("[" + resp + "]");
			}
			
			if (json.length() == 0 ) {
				return null;
			}
			
			// A missing "method" or "success" key throws here and ends in the outer catch, which
			// returns null.
			String methodCallback = json.getJSONObject(0).getString("method");
			String stsCallback = json.getJSONObject(0).getString("success");
			if( (methodCallback.equals("cf_purchaseorder_page")) && (stsCallback.equals("1"))	) {
				
				String jsonData;
				// In local mode the whole result array is the row list. In remote mode the rows
				// arrive as a JSON string in the "jsondata" field of the reply object.
				if (Helper.useLocalDb) {
					jsonData = json.toString();
				}
				else {
					jsonData = json.getJSONObject(0).getString("jsondata");
				}
				
				// Staring Json Parsing
				try {
					JSONArray jArray = new JSONArray(jsonData);
					
					for (int i = 0; i < jArray.length(); i++){
						
						String PurchaseOrderID = jArray.getJSONObject(i).getString("PurchaseOrderID");
						String PurchaseOrderCode  = jArray.getJSONObject(i).getString("PurchaseOrderCode");
						String PurchaseOrderDate  = jArray.getJSONObject(i).getString("PurchaseOrderDate");
						String OrderStatus  = jArray.getJSONObject(i).getString("OrderStatus");
						String ContactID = jArray.getJSONObject(i).getString("ContactID");
						String ContactCode = jArray.getJSONObject(i).getString("ContactCode");
						String CompanyName = jArray.getJSONObject(i).getString("CompanyName");
						String FirstName = jArray.getJSONObject(i).getString("FirstName");
						String LastName = jArray.getJSONObject(i).getString("LastName");
						String OrderPersonID = jArray.getJSONObject(i).getString("OrderPersonID");
						String OrderPersonName  = jArray.getJSONObject(i).getString("UserName");
						String ShipmentDate  = jArray.getJSONObject(i).getString("ShipmentDate");
						String CancelDate  = jArray.getJSONObject(i).getString("CancelDate");
						String OrderCloseDate  = jArray.getJSONObject(i).getString("OrderCloseDate");
						String SubTotal  = jArray.getJSONObject(i).getString("SubTotal");
						String DiscountTk  = jArray.getJSONObject(i).getString("DiscountTk");
						String DiscountPercentage  = jArray.getJSONObject(i).getString("DiscountPercentage");
						String MiscExpenses  = jArray.getJSONObject(i).getString("MiscExpenses");
						String TotalTk  = jArray.getJSONObject(i).getString("TotalTk");
						
						// Every row carries the page count, so the last row read sets totalPage.
						totalPage = Helper.toInt(jArray.getJSONObject(i).getString("pagingCountPage")) + 1;
						
						// The contact name is FirstName, a space, then LastName. The order person
						// is given as the UserName column.
						moreData.add(new PurchaseOrder(PurchaseOrderID,PurchaseOrderCode,PurchaseOrderDate,OrderStatus,ContactID,OrderPersonName,ShipmentDate,CancelDate,OrderCloseDate,SubTotal,DiscountTk,DiscountPercentage,MiscExpenses,TotalTk, ContactCode, FirstName + " " + LastName, CompanyName));
					}
				} catch (JSONException e) {
					// JSON Error
				}
				
				// ___________________ JSON Parsing End
			}
			
		} catch (Exception e) {
			// Any failure here is logged and returns null; every caller then substitutes an empty
			// list.
			Log.e("JSON Error", Log.getStackTraceString(e));
			return null;
        }
		return moreData;
    }

	/**
	 * Runs the first load. It records the filter, shows a progress dialog, then, after a 100 ms
	 * delay, fetches the page on a pool thread straight into purchaseorder. Back on the UI thread
	 * it builds the adapter and attaches the row-click and load-more listeners. Every later page
	 * and every search reuses the adapter and list made here.
	 */
	private final void LoadPurchaseOrder(final String methodName, final HashMap arguments) {
		if (arguments != null) {
			if (arguments.size() > 0) {
				// If the map is non-empty, it must contain filterData, because toString is called
				// on the looked-up value.
				filterData = (String) arguments.get("filterData").toString();
			}
		}
		
		pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
		pd.setMessage("Loading purchase order, Please wait...");
		// The user can dismiss the dialog; the background load keeps running either way.
		pd.setCancelable(true);
		pd.setIndeterminate(true);
		pd.show();
		
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				new AsyncTask<Integer, Void, Void>() {
					@Override
					protected void onPreExecute() {}
					
					@Override
					protected Void doInBackground(Integer... params) {
						try {
							JSONArray json = new JSONArray();
							
							if (Helper.useLocalDb==true) {
								// __________________ Sqlite Read Start
								String _SQLstatement = "SELECT * FROM (\nSELECT PurchaseOrderID, PurchaseOrderCode, PurchaseOrderDate, OrderStatus, OrderPersonID, ShipmentDate, CancelDate, OrderCloseDate, SubTotal, DiscountTk, DiscountPercentage, MiscExpenses, TotalTk, TblPurchaseOrder.ContactID as ContactID, TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName, Security_Users.UserName, Security_Users.FirstName AS UserFirstName, Security_Users.LastName AS UserLastName\n" +
										"FROM TblPurchaseOrder LEFT OUTER JOIN Security_Users ON TblPurchaseOrder.OrderPersonID = Security_Users.UserID LEFT OUTER JOIN TblContact ON TblPurchaseOrder.ContactID = TblContact.ContactID\n" +
										"ORDER BY PurchaseOrderDate DESC" +
										") AS T";
								
								json = Helper.queryPage(methodName,_SQLstatement,arguments.get("pageNum").toString(),arguments.get("rowsPerPage").toString(),arguments.get("filterData").toString());
								// __________________ Sqlite Read  End
							}
							else {
								String NAMESPACE = "http://tempuri.org/";
								String URL = Helper.getServiceUrl();
								
								String SOAP_ACTION = NAMESPACE + methodName;
								
								SoapObject request = new SoapObject(NAMESPACE, methodName);
								
								//Use this to add parameters
								for(Object key :arguments.entrySet()){
									request.addProperty(((Map.Entry) key).getKey().toString(),
											((Map.Entry) key).getValue().toString());
								}
								
								SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
								
								envelope.dotNet = true;
								envelope.setOutputSoapObject(request);
								
								HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
								
								//this is the actual part that will call the webservice
								androidHttpTransport.call(SOAP_ACTION, envelope);
								SoapPrimitive response = null;
								
								response = (SoapPrimitive) envelope.getResponse();
								
								resp = String.valueOf(response.toString());
								
								json = new JSONArray("[" + resp + "]");
							}
							
							
							if (json.length() == 0 ) {
								return null;
							}
							
							String methodCallback = json.getJSONObject(0).getString("method");
							String stsCallback = json.getJSONObject(0).getString("success");
							if( (methodCallback.equals("cf_purchaseorder_page")) && (stsCallback.equals("1"))	) {
								
								String jsonData;
								if (Helper.useLocalDb) {
									jsonData = json.toString();
								}
								else {
									jsonData = json.getJSONObject(0).getString("jsondata");
								}
								
								// Staring Json Parsing
								try {
									JSONArray jArray = new JSONArray(jsonData);
									// A fresh list is made only after the method and success check
									// passes. On any earlier failure the field keeps its previous
									// value, which is null on the first load.
									purchaseorder = new ArrayList<PurchaseOrder>();
									for (int i = 0; i < jArray.length(); i++){
										
										String PurchaseOrderID = jArray.getJSONObject(i).getString("PurchaseOrderID");
										String PurchaseOrderCode  = jArray.getJSONObject(i).getString("PurchaseOrderCode");
										String PurchaseOrderDate  = jArray.getJSONObject(i).getString("PurchaseOrderDate");
										String OrderStatus  = jArray.getJSONObject(i).getString("OrderStatus");
										String ContactID = jArray.getJSONObject(i).getString("ContactID");
										String ContactCode = jArray.getJSONObject(i).getString("ContactCode");
										String CompanyName = jArray.getJSONObject(i).getString("CompanyName");
										String FirstName = jArray.getJSONObject(i).getString("FirstName");
										String LastName = jArray.getJSONObject(i).getString("LastName");
										String OrderPersonID = jArray.getJSONObject(i).getString("OrderPersonID");
										String OrderPersonName  = jArray.getJSONObject(i).getString("UserName");
										String ShipmentDate  = jArray.getJSONObject(i).getString("ShipmentDate");
										String CancelDate  = jArray.getJSONObject(i).getString("CancelDate");
										String OrderCloseDate  = jArray.getJSONObject(i).getString("OrderCloseDate");
										String SubTotal  = jArray.getJSONObject(i).getString("SubTotal");
										String DiscountTk  = jArray.getJSONObject(i).getString("DiscountTk");
										String DiscountPercentage  = jArray.getJSONObject(i).getString("DiscountPercentage");
										String MiscExpenses  = jArray.getJSONObject(i).getString("MiscExpenses");
										String TotalTk  = jArray.getJSONObject(i).getString("TotalTk");
										
										// Updated in the same way as in LoadMore, so the last row
										// sets the page count.
										totalPage = Helper.toInt(jArray.getJSONObject(i).getString("pagingCountPage")) + 1;
										
										purchaseorder.add(new PurchaseOrder(PurchaseOrderID,PurchaseOrderCode,PurchaseOrderDate,OrderStatus,ContactID,OrderPersonName,ShipmentDate,CancelDate,OrderCloseDate,SubTotal,DiscountTk,DiscountPercentage,MiscExpenses,TotalTk, ContactCode, FirstName + " " + LastName, CompanyName));
									}
								} catch (JSONException e) {
									// JSON Error
									Log.d("JSON purchaseorder: ", "Error in purchaseorder parser.");
								}
								
								// ___________________ JSON Parsing End
							}
							else {
								Log.d("purchaseorder : ", "purchaseorder not found.");
							}
							
						} catch (Exception e) {
							Log.e("JSON Error", Log.getStackTraceString(e));
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Dismissed before the adapter is bound, so the list appears without the
						// dialog over it.
						if (pd!=null) {
							pd.dismiss();
						}
						
						// specify an adapter for RecyclerView (each recycler view have one)
						purchaseorderAdapter = new PurchaseOrderAdapter(recyclerView, purchaseorder, (Activity) ctx);
						
						// The adapter reports "selected", "deselected" or "click" together with
						// the current selection keys. Only "click" navigates. After every action
						// the delete menu item is synced with the number of selected rows.
						purchaseorderAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
							@Override
							public void onItemClicked(String action, int position, Map<String, String> selectedItemKeys) {
								switch (action){
									case "deselected":
										Log.d("Deselected", "handled");
										break;
									case "selected":
										Log.d("Selected", "handled");
										break;
									case "click":
										
										// A position of -1 means no row was hit, so nothing is
										// looked up.
										if (position > -1) {
											
											String purchaseorderID = purchaseorder.get(position).getPurchaseOrderID();
											String purchaseorderCode = purchaseorder.get(position).getPurchaseOrderCode();
											
											// setResult only delivers this intent as data to the
											// activity that opened this screen; it does not start
											// SalesReceiptActivity. The three parent checks are
											// independent, so any other parent value only logs.
											if (_parent.equals("")) {
												Intent in = new Intent(getBaseContext(), SalesReceiptActivity.class);
												in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												in.putExtra("Method", "PurchaseOrder");
												in.putExtra("PurchaseOrderCode", purchaseorderCode);
												setResult(Activity.RESULT_OK, in);
												finish();
											}
											
											// Opens the editor in edit mode, passing the order
											// both by ID and as Gson JSON, and closes this list.
											if (_parent.equals("dashboard")) {
												// Dashboard
												Intent in = new Intent(getBaseContext(), PurchaseOrderActivity.class);
												in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												in.putExtra("mode", "edit");
												in.putExtra("type", "purchaseorder");
												in.putExtra("PurchaseOrderID", purchaseorderID);
												in.putExtra("purchaseorder", new Gson().toJson(purchaseorder.get(position)));
												startActivity(in);
												finish();
											}
											
											// Returns the ID and the JSON order to the caller
											// instead of starting VoucherActivity.
											if (_parent.equals("voucher")) {
												// Voucher
												Intent in = new Intent(getBaseContext(), VoucherActivity.class);
												in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												in.putExtra("Method", "PurchaseOrder");
												in.putExtra("type", "purchaseorder");
												in.putExtra("PurchaseOrderID", purchaseorderID);
												in.putExtra("purchaseorder", new Gson().toJson(purchaseorder.get(position)));
												setResult(Activity.RESULT_OK, in);
												finish();
											}
											
											Log.d("PurchaseOrder Click", "onPurchaseOrderClick position: " + purchaseorder.get(position).toString());
										}
										
										// Uses result to select a specific PurchaseOrder
										// Or go to Edit/View for the specific Order
										
										break;
								}
								
								// if selected
								if(selectedItemKeys.size() > 0){
									// Shows the delete item with a badge of the selected count,
									// e.g. three selected rows show "3".
									MenuItem item = menu.findItem(R.id.delete);
									item.setIcon(Helper.createBadgeIcon(ctx,"Delete",String.valueOf(selectedItemKeys.size()),R.drawable.g_trash_24_menu,true));
									item.setVisible(true);
								}
								// when all de selected
								else {
									// With nothing selected, the delete item is hidden again.
									MenuItem item = menu.findItem(R.id.delete);
									item.setVisible(false);
								}
							}
						});
						
						// Replaces the empty placeholder adapter that onCreate attached.
						recyclerView.setAdapter(purchaseorderAdapter);
						
						// load more listener
						purchaseorderAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
							@Override
							public void onLoadMore() {
								// Returns early while the adapter's loaded status is set;
								// setLoaded is called after each page is appended.
								if (purchaseorderAdapter.getLoadedSatatus()) {
									return;
								}
								
								Log.d("Load more", String.valueOf(currentPage));
								
								// Nothing has loaded yet, so there is no page to follow on from.
								if (purchaseorder.size() < 1) {
									// NOT loaded any data yet, returned
									Log.d("No more page", String.valueOf(currentPage) + " of " + String.valueOf(totalPage));
									return;
								}
								
								// Example: with totalPage 3, a currentPage of 3 means every page
								// has been fetched.
								if (currentPage >= totalPage) {
									// Loaded all data for this result, returned
									Log.d("No more page", String.valueOf(currentPage) + " of " + String.valueOf(totalPage));
									return;
								}
								
								//add progress item
								purchaseorder.add(null);
								// Posting defers the insert notice to a later pass of the UI loop,
								// instead of running it inside the adapter's current callback.
								recyclerView.post(new Runnable() {
									@Override
									public void run() {
										purchaseorderAdapter.notifyItemInserted(purchaseorder.size() - 1);
									}
								});
								
								// After 300 ms the progress row is taken away and the next page is
								// requested.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										//remove progress item
										if (purchaseorder.size()>0) {
											// Removes the last element, the null added above, and
											// notifies at its old index, e.g. size 21 removes
											// index 20.
											purchaseorder.remove(purchaseorder.size() - 1);
											purchaseorderAdapter.notifyItemRemoved(purchaseorder.size());
										}
										
										// Captured so that a page fetched for an older search is
										// thrown away if the user searches again meanwhile.
										final String searchFilter = filterData;
										new AsyncTask<Integer, Void, List<PurchaseOrder>>() {
											int page;
											@Override
											protected void onPreExecute() {
												// Incremented on the UI thread before the fetch
												// starts; the task keeps its own page number for the
												// rollback check below.
												page = ++currentPage;
											}
											
											@Override
											protected List<PurchaseOrder> doInBackground(Integer... params) {
												HashMap arguments = new HashMap();
												arguments.put("pageNum", page);
												arguments.put("rowsPerPage", maxRow);
												arguments.put("filterData", searchFilter);
												
												Log.d("currentPage", String.valueOf(page));
												
												return LoadMore("cf_purchaseorder_page",arguments);
											}
											
											@Override
											protected void onPostExecute(List<PurchaseOrder> result) {
												if (!searchFilter.equals(filterData)) return;
												if (result==null) {
													// Steps back only if no other load has moved
													// currentPage since, so the same page is tried again
													// on the next scroll. Example: page 3 fails and
													// currentPage goes from 3 to 2.
													if (currentPage == page) { currentPage--; }
													// Should not be null to data bind
													result = new ArrayList<PurchaseOrder>();
												}
												
												purchaseorder.addAll(result);
												purchaseorderAdapter.notifyDataSetChanged();
												// Clears the in-progress state so the next scroll
												// can trigger another page.
												purchaseorderAdapter.setLoaded();
											}
										}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}, 300);
							}
						});
						
						
						// stop loading ProgressBar
						if (pd!=null) {
							pd.dismiss();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, 100);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_purchaseorder);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// The activity itself, used for dialogs, menu badges and as the adapter's Activity.
		ctx = SearchPurchaseOrder.this;
		
		Helper.setupActivity(SearchPurchaseOrder.this);
		
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			// The "parent" extra picks how a row click behaves; with no extras it stays empty.
			_parent = extras.getString("parent").toString();
		}
		
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setClickable( true );
		
		// First page, with an empty filter.
		HashMap arguments = new HashMap();
		arguments.put("pageNum", currentPage);
		arguments.put("rowsPerPage", maxRow);
		arguments.put("filterData", filterData);
		
		// Gives the list an adapter right away, before the background load replaces it.
		recyclerView.setAdapter(new PurchaseOrderAdapter(recyclerView, new ArrayList<PurchaseOrder>(), SearchPurchaseOrder.this));
		LoadPurchaseOrder("cf_purchaseorder_page",arguments);
	}
	
	/**
	 * Inflates the search menu, keeps it for the delete badge and hides the category item.
	 * Expanding the search hides the Up button. Collapsing clears the filter and reloads page 1.
	 * Submitting builds a LIKE filter and reloads page 1.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		
		this.menu = menu;
		Helper.setupMenu(menu);
		
		menu.findItem(R.id.category).setVisible(false);
		
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		
		MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				
				// Cleared before the null checks, so any in-flight load for the old search is
				// dropped even when this returns early.
				filterData = "";
				
				if(purchaseorderAdapter == null) {
					return false;
				}
				if (purchaseorder == null){
					return false;
				}
				
				// Turns paging back on for the new, unfiltered result.
				purchaseorderAdapter.allowLoadMore(true);
				if (!purchaseorder.isEmpty()) {
					purchaseorder.clear();
					purchaseorderAdapter.notifyDataSetChanged();
				}
				
				// load up data
				// add null , so the adapter will check view_type and show progress bar at bottom
				purchaseorder.add(null);
				
				// Reloads after a 100 ms delay. currentPage is reset on the UI thread in
				// onPreExecute, to match the page 1 that is requested.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						final String searchFilter = filterData;
						new AsyncTask<Integer, Void, List<PurchaseOrder>>(){
							@Override
							protected void onPreExecute() { currentPage = 1; }
							
							@Override
							protected List<PurchaseOrder> doInBackground(Integer... params) {
								HashMap arguments = new HashMap();
								arguments.put("pageNum", 1);
								arguments.put("rowsPerPage", maxRow);
								arguments.put("filterData", searchFilter);
								
								return LoadMore("cf_purchaseorder_page",arguments);
							}
							
							@Override
							protected void onPostExecute(List<PurchaseOrder> result) {
								// A newer search has started, so this result belongs to an old
								// filter.
								if (!searchFilter.equals(filterData)) return;
								
								// Clears the null placeholder before the fresh rows are added.
								if (!purchaseorder.isEmpty()) {
									purchaseorder.clear();
									purchaseorderAdapter.notifyDataSetChanged();
								}
								
								if (result==null) {
									// Should not be null to data bind
									result = new ArrayList<PurchaseOrder>();
								}
								
								purchaseorder.addAll(result);
								purchaseorderAdapter.notifyDataSetChanged();
								purchaseorderAdapter.setLoaded();
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, 100);
				
				// Returning true lets the search view collapse.
				return true;
			}
			
		});
		
		// Ties the SearchView to this activity's searchable configuration.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Returning false keeps SearchView's default close behaviour.
				return false;
			}
		});
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(final String query) {
				// PurchaseOrderCode, ContactCode, CompanyName
				// quotes are doubled so the query text stays inside the SQL literal
				String escapedQuery = query.replace("'", "''");
				// Example: the query ab gives WHERE PurchaseOrderCode LIKE '%ab%' OR ContactCode
				// LIKE '%ab%' OR CompanyName LIKE '%ab%'.
				filterData = "WHERE PurchaseOrderCode LIKE '%" + escapedQuery + "%' OR ContactCode LIKE '%" + escapedQuery + "%' OR CompanyName LIKE '%" + escapedQuery + "%'";
				
				if(purchaseorderAdapter == null) {
					return false;
				}
				if (purchaseorder == null){
					return false;
				}
				
				purchaseorderAdapter.allowLoadMore(true);
				if (!purchaseorder.isEmpty()) {
					purchaseorder.clear();
					purchaseorderAdapter.notifyDataSetChanged();
				}
				
				// load up data
				// add null , so the adapter will check view_type and show progress bar at bottom
				purchaseorder.add(null);
				
				final String searchFilter = filterData;
				// Starts at once; only the collapse path waits 100 ms.
				new AsyncTask<Integer, Void, List<PurchaseOrder>>(){
					@Override
					protected void onPreExecute() { currentPage = 1; }
					
					@Override
					protected List<PurchaseOrder> doInBackground(Integer... params) {
						HashMap arguments = new HashMap();
						arguments.put("pageNum", 1);
						arguments.put("rowsPerPage", maxRow);
						arguments.put("filterData", searchFilter);
						
						Log.d("Searching", query);
						
						return LoadMore("cf_purchaseorder_page",arguments);
					}
					
					@Override
					protected void onPostExecute(List<PurchaseOrder> result) {
						// Drops the result if the filter changed after this search started.
						if (!searchFilter.equals(filterData)) return;
						
						Log.d("Search finished", query);
						
						if (!purchaseorder.isEmpty()) {
							purchaseorder.clear();
							purchaseorderAdapter.notifyDataSetChanged();
						}
						
						if (result==null) {
							// Should not be null to data bind
							result = new ArrayList<PurchaseOrder>();
						}
						
						purchaseorder.addAll(result);
						purchaseorderAdapter.notifyDataSetChanged();
						purchaseorderAdapter.setLoaded();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				// Returning false lets the SearchView also run its default submit action.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing does nothing; a search runs only on submit.
				return false;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button.
			
			// dashboard
			if(_parent.equals("dashboard")){
				// CLEAR_TOP with SINGLE_TOP reuses an existing dashboard on the back stack and
				// removes the activities above it. For any other parent, Up simply finishes this
				// screen.
				Intent in = new Intent(getBaseContext(), DashboardActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
			}
			
			finish();
			return true;
		}
		if (id == R.id.add) {
			// Opens the editor with no mode or ID, which starts a new order, and closes this list.
			Intent in = new Intent(getBaseContext(), PurchaseOrderActivity.class);
			in.putExtra("type", "purchaseorder");
			startActivity(in);
			finish();
			return true;
		}
		if (id == R.id.delete) {
			// Asks for confirmation before deleting the selected rows.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("This record will be deleted.");
			
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Read selected Id
					Iterator iterator = purchaseorderAdapter.mapSelected.entrySet().iterator();
					// Joins the selected keys into one comma-separated string, e.g. keys 5 and 9
					// give "5,9," and then "5,9" after the trailing comma is cut.
					String ids = "";
					while (iterator.hasNext()) {
						String key = (String) ((Map.Entry)iterator.next()).getKey();
						ids+=key+",";
					}
					
					// remove last comma
					if (ids.endsWith(",")) {
						ids = ids.substring(0,ids.length()-1);
					}
					
					Log.d("delete keys", ids);
					
					// If selected items
					if (ids.length() > 0) {
						// The request runs only when at least one key was selected.
						// Helper.deleteRecords receives the adapter together with the comma-joined
						// IDs.
						HashMap arguments = new HashMap();
						arguments.put("purchaseorder_ids", ids.trim());
						Helper.deleteRecords(ctx, "cf_deletepurchaseorder", arguments, "Deleting purchase order, Please wait...", purchaseorderAdapter);
					}
					
					dialog.cancel();
				}
			});
			builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();
		}
		// Delete and every other item also fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing and clearing here means load callbacks that arrive later skip the dialog
		// through their null checks.
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	
	
	/**
	 * Re-adds the child at index 0, so its parent draws it first, beneath its siblings. A child
	 * with no parent is left alone.
	 */
	public void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup)child.getParent();
		if (null != parent) {
			parent.removeView(child);
			parent.addView(child, 0);
		}
	}
}
