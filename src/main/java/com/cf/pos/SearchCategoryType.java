/*
 * Shows a paged, searchable list of category types and lets the user pick, edit, add or delete
 * them. Rows come either from a SOAP web service or from the local database through
 * Helper.queryPage, depending on Helper.useLocalDb. onCreate requests page 1 through
 * LoadCategoryType, whose task fills categorytypes and then builds the adapter with its click and
 * load-more listeners. Later pages and searches run LoadMore on background tasks. Those tasks
 * share currentPage, totalPage, filterData and the categorytypes list, and compare a snapshot of
 * filterData to drop results that a newer search has replaced.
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

/**
 * Picking an item returns its code to the calling activity when no "parent" extra is given. From
 * the dashboard, an admin user instead opens the item in the editor.
 */
public class SearchCategoryType extends AppCompatActivity {

	/**
	 * Holds the activity itself; used for dialogs, the adapter and badge icons.
	 */
	Context ctx;
	RecyclerView recyclerView;
	/**
	 * Backing list shared with the adapter, so changes to it are shown after the matching notify
	 * call. It is null until the first load parses a response. A null entry acts as a loading
	 * placeholder row.
	 */
	private List<CategoryType> categorytypes;
	private CategoryTypeAdapter categorytypeAdapter;
	/**
	 * Stays "" when the activity starts without extras; it selects what a click and the home
	 * button do.
	 */
	String _parent = "";
	
	/**
	 * Raw text of the most recent SOAP response, written by both fetch paths.
	 */
	String resp;
	ProgressDialog pd = null;
	/**
	 * Sent as rowsPerPage on every page request.
	 */
	int maxRow = 15;
	/**
	 * 1-based number of the last page requested; reset to 1 by a new search or by collapsing the
	 * search view.
	 */
	int currentPage = 1;
	/**
	 * Set from each parsed row's pagingCountPage plus one; stays 0 until a load parses at least
	 * one row.
	 */
	int totalPage = 0;
	/**
	 * Either "" or a SQL WHERE clause built from the search text. It is sent as filterData and
	 * also used to detect stale results.
	 */
	String filterData = "";
	/**
	 * Set in onCreateOptionsMenu; the click listener uses it to show or hide the delete item.
	 */
	Menu mnu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_categorytype);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.ctx = this;
		
		Helper.setupActivity(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The "parent" extra is read only when the intent carries extras; otherwise _parent
			// keeps "".
			_parent  = extras.getString("parent").toString();
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		
	    /**
	     * To set as list view
	     */
	    recyclerView.setLayoutManager(new LinearLayoutManager(this));
		RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
		recyclerView.setItemAnimator(itemAnimator);
		recyclerView.setClickable(true);
		
		// Keys must match those read by LoadCategoryType and Helper.queryPage: pageNum,
		// rowsPerPage and filterData.
		HashMap hm_list = new HashMap();          
		hm_list.put("pageNum", currentPage);
		hm_list.put("rowsPerPage", maxRow);
		hm_list.put("filterData", filterData);
		
		// Gives the list an empty adapter until the first load replaces it in onPostExecute.
		recyclerView.setAdapter(new CategoryTypeAdapter(recyclerView, new ArrayList(), this));
		LoadCategoryType("cf_categorytype_page", hm_list);
	}

	/**
	 * Fetches the first page and then wires the list. The filter in params is stored in filterData
	 * so later pages reuse it, which requires a filterData key whenever params is non-empty. A
	 * progress dialog shows for the whole load, and the task starts on the thread pool after a 100
	 * ms delay. Once the task finishes, a new adapter is built over categorytypes, and the click
	 * and load-more listeners are attached to it.
	 */
	private final void LoadCategoryType(final String MethodName, final HashMap params){	
		if(params != null && params.size() > 0){
			filterData = params.get("filterData").toString();
		}
		
		// Dismissed in onPostExecute, or in onStop if the activity stops first.
		pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
		pd.setMessage("Loading category types, Please wait...");
	    pd.setCancelable(true);
	    pd.setIndeterminate(true);
		pd.show();
		
		new Handler().postDelayed(new Runnable() {
			  public void run() {
			    new AsyncTask<Integer, Void, Void>() {
			    	@Override
			        protected void onPreExecute() {
			         
			        }
			        @Override
			        protected Void doInBackground(Integer... args) {
			        	try
			    		{
			    			JSONArray jArray = new JSONArray();
			    			if(!Helper.useLocalDb)
			    			{
				    			String sourceSoapAction = "http://tempuri.org/";
				    			String methodName =  MethodName;
				    			String sourceSoapMethod = methodName;
								
				    			// The SOAP action is the namespace followed by the method name.
				    			sourceSoapAction += sourceSoapMethod;
								
								SoapObject request = new SoapObject("http://tempuri.org/", sourceSoapMethod);
								
								// Each parameter is sent as a string property; for example,
								// pageNum 1 becomes "1".
								Iterator it = params.entrySet().iterator();							
								while (it.hasNext()) {
								    Map.Entry pairs = (Map.Entry)it.next();
								    request.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
								}
									
					        	SoapSerializationEnvelope sourceEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					            sourceEnvelope.dotNet = true;
					            sourceEnvelope.setOutputSoapObject(request);
					            HttpTransportSE sourceAndroidHttpTranport = new HttpTransportSE(Helper.getServiceUrl());
					            
					            sourceAndroidHttpTranport.call(sourceSoapAction, sourceEnvelope);
					            SoapPrimitive response = (SoapPrimitive) sourceEnvelope.getResponse();
								// The service answers with one JSON object. The brackets turn it
								// into a one-element array, so index 0 holds method, success and
								// jsondata.
								resp = String.valueOf(response.toString());		    	
								jArray = new JSONArray("["+ resp +"]");
			    			}
			    			else
			    			{
			    				// In local mode the returned array doubles as header and rows.
			    				// Index 0 must carry method and success, and the whole array is
			    				// parsed as the row data below.
			    				jArray = Helper.queryPage(MethodName, "SELECT * FROM (SELECT CategoryTypeID, CategoryTypeCode,CategoryTypeName,[Description],Inactive FROM TblCategoryType Order By CategoryTypeName ) AS T", params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());			    	
			    			}
							
							// An empty result leaves categorytypes unchanged, which means null on
							// the first load.
							if(jArray.length() == 0) {
								return null;
							}
							
							String method = jArray.getJSONObject(0).getString("method");
							String success = jArray.getJSONObject(0).getString("success");
							
							// Rows are accepted only from a response tagged with this method and a
							// success value of "1".
							if(method.equals("cf_categorytype_page") && success.equals("1")){
								String jsondata = "";
								if(!Helper.useLocalDb)
								{
									jsondata = jArray.getJSONObject(0).getString("jsondata");	
								}
								else
								{
									jsondata = jArray.toString();
								}
								
								try {
								    JSONArray responseArray = new JSONArray(jsondata);
								    categorytypes = new ArrayList<>();
								    for (int i = 0; i < responseArray.length(); i++) {
								    	String categorytypeID = responseArray.getJSONObject(i).getString("CategoryTypeID");		    	
								    	String categorytypeCode = responseArray.getJSONObject(i).getString("CategoryTypeCode");
								    	String categorytypeName = responseArray.getJSONObject(i).getString("CategoryTypeName");
								    	String categoryName = responseArray.getJSONObject(i).getString("Description");
								    	// Recomputed for every row, so the value from the last row
								    	// stands; for example, pagingCountPage "2" gives totalPage
								    	// 3.
								    	totalPage = Helper.toInt(responseArray.getJSONObject(i).getString("pagingCountPage"))+1;
								    	
								    	CategoryType categorytype = new CategoryType(categorytypeID, categorytypeCode, categorytypeName, categoryName);					    	
								        categorytypes.add(categorytype);					        
								    }
								    
								    
								} catch (JSONException e) {
								    // A parse error keeps the rows already added to categorytypes.
								    Log.d("JSON categorytype: ", "Error in categorytype parser.");
								}
								
								
							} else {
								Log.d("categorytype : ", "categorytype not found.");
							}
			        	} catch (Exception e) {
			        		// Any other failure is only logged; categorytypes may then still be
			        		// null when the adapter is built.
			        		Log.e("JSON Error", Log.getStackTraceString(e));
			        	}
			        	
	
			            return null;
			        }
			        
			        @Override
			        protected void onPostExecute(Void result) {	        
			        	
						
						if (pd!=null)
						{
							pd.dismiss();
						}
						// The adapter gets the list itself rather than a copy of it.
						categorytypeAdapter = new CategoryTypeAdapter(recyclerView, categorytypes, (Activity) ctx);		
						categorytypeAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
							@Override
							public void onItemClicked(String Event, int clickedPosition, Map<String, String> data) {
								switch (Event){
					                case "click":
					                	// A position of -1 carries no row, so nothing is opened.
					                	if(clickedPosition > -1){
					                		String categorytypeID = categorytypes.get(clickedPosition).getCategoryTypeID();
					                		String categorytypeCode = categorytypes.get(clickedPosition).getCategoryTypeCode();
						                    
					                		// Without a parent, the selected code goes back to the
					                		// caller through setResult, and this activity closes.
					                		if(_parent.equals("")){
												Intent i = new Intent(getBaseContext(), SalesReceiptActivity.class );			
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
												           Intent.FLAG_ACTIVITY_SINGLE_TOP);
												
												i.putExtra("Method", "CategoryType");
												i.putExtra("CategoryTypeCode", categorytypeCode);
												setResult(RESULT_OK, i);
							            		finish();
												
											}
											
											// The two branches cannot both run, because _parent
											// cannot be both "" and "dashboard". The editor
											// receives the ID and the whole item serialized to
											// JSON with Gson.
											if(_parent.equals("dashboard") && Helper.userRoles.toLowerCase().contains("admin")){
												Intent i = new Intent(getBaseContext(), CategoryTypeActivity.class );			
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
												           Intent.FLAG_ACTIVITY_SINGLE_TOP);
												
												i.putExtra("mode", "edit");
												i.putExtra("type", "categorytype");
												i.putExtra("CategoryTypeID", categorytypeID);
												
												Gson gson = new Gson();
												String json = gson.toJson(categorytypes.get(clickedPosition));
												i.putExtra("categorytype", json);
												startActivity(i);
							            		finish();
											
											}
											
											Log.d("CategoryType Click","onCategoryTypeClick position: " + categorytypes.get(clickedPosition).toString());
					                	}
				                			
						                break;
						            case "selected":
						            	Log.d("Selected","handled");
						                break;
						            case "deselected":
						            	Log.d("Deselected","handled");
						                break;
					            }
								
								// After every event, admins see the delete item badged with the
								// number of selected entries in data; it is hidden when nothing is
								// selected. This relies on the options menu already being created.
								if(Helper.userRoles.toLowerCase().contains("admin"))
								{
									if(data.size() > 0){
										MenuItem menuItem = mnu.findItem(R.id.delete);
										menuItem.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(data.size()), R.drawable.g_trash_24_menu, true));
										menuItem.setVisible(true);
									}
									else
									{
										MenuItem menuItem = mnu.findItem(R.id.delete);
										menuItem.setVisible(false);
									}
								}
							}
						});
						recyclerView.setAdapter(categorytypeAdapter);
						
						categorytypeAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
				            @Override
				            public void onLoadMore() {
				            	if (categorytypeAdapter.getLoadedSatatus()) {
				            		return;
				            	}
				            	
				            	Log.d("Load more", "" + currentPage);
				            	
								// An empty list means there is nothing to page from.
								if(categorytypes.size()<1)
								{
									Log.d("No more page", currentPage + " of " + totalPage);
									return;
								}
								// Stops at the last page; for example, with currentPage 3 and
								// totalPage 3, no request is made.
								if(!(currentPage < totalPage))
								{
									Log.d("No more page", currentPage + " of " + totalPage);
									return;
								}
								
								// Appends a null placeholder row; the insert notification is
								// posted to the list's queue rather than sent immediately.
								categorytypes.add(null);
								recyclerView.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										categorytypeAdapter.notifyItemInserted(categorytypes.size() - 1);
									}
								});		
								// After 300 ms the placeholder, which is the last entry, is
								// removed, and then the next page is fetched.
								new Handler().postDelayed(new Runnable() 
								{
								  public void run() {
									// remove progress item
									if(categorytypes.size()>0)
									{
										categorytypes.remove(categorytypes.size() - 1);
										categorytypeAdapter.notifyItemRemoved(categorytypes.size());
									}

									// Captures the filter in force now, so the result can be
									// matched against the filter current when it arrives.
									final String searchFilter = filterData;
									new AsyncTask<Integer, Void, List<CategoryType>>() {
										int page;
										@Override
										protected void onPreExecute() {
										    // currentPage is advanced on the UI thread before the
										    // request, and page remembers which page this task
										    // asked for.
										    page = ++currentPage;				
										}
										@Override
										protected List<CategoryType> doInBackground(Integer... params) {
											HashMap hm_list = new HashMap();          
											hm_list.put("pageNum", page);
											hm_list.put("rowsPerPage", maxRow);
											hm_list.put("filterData", searchFilter);
											Log.d("currentPage", String.valueOf(page));
											return LoadMore("cf_categorytype_page", hm_list);	
											
									    }
										
										@Override
										protected void onPostExecute(List<CategoryType> result) {
											// If a search or a collapse changed filterData
											// meanwhile, this page belongs to an older list and is
											// dropped.
											if (!searchFilter.equals(filterData)) return;
											if(result == null){
												// On failure the counter rolls back only if no later
												// request moved it. For example, if page 2 fails,
												// currentPage goes from 2 to 1, so the next scroll
												// asks for page 2 again.
												if (currentPage == page) { currentPage--; }
												result = new ArrayList();
											}
											
						                	categorytypes.addAll(result);
						                	
						                	categorytypeAdapter.notifyDataSetChanged();
											// Called after every completed page, empty or not.
											categorytypeAdapter.setLoaded();
											
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
								  }
								}, 300);
				            }
				        });
			        	
			        	if (pd!=null)
						{
							pd.dismiss();
						}
			        }			    
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
			  }
			}, 100);
	}
	
	/**
	 * Performs the same fetch and parse as LoadCategoryType, but runs on the caller's thread and
	 * returns a new list; callers run it from doInBackground. It returns null for an empty
	 * response or an exception outside parsing. It returns an empty list when the method or
	 * success field does not match, and a partial list after a row parse error. It also updates
	 * totalPage and resp.
	 */
	private final List<CategoryType> LoadMore( String MethodName, HashMap params){
		final List<CategoryType> categorytypes = new ArrayList<>();
		try
		{
			JSONArray jArray = new JSONArray();
			if(!Helper.useLocalDb)
			{
	    			String sourceSoapAction = "http://tempuri.org/";
	    			String methodName =  MethodName;
	    			String sourceSoapMethod = methodName;
					
	    			sourceSoapAction += sourceSoapMethod;
					
					SoapObject request = new SoapObject("http://tempuri.org/", sourceSoapMethod);
					
					Iterator it = params.entrySet().iterator();							
					while (it.hasNext()) {
					    Map.Entry pairs = (Map.Entry)it.next();
					    request.addProperty(pairs.getKey().toString(), pairs.getValue().toString());
					}
						
		        	SoapSerializationEnvelope sourceEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		            sourceEnvelope.dotNet = true;
		            sourceEnvelope.setOutputSoapObject(request);
		            HttpTransportSE sourceAndroidHttpTranport = new HttpTransportSE(Helper.getServiceUrl());
		            
		            sourceAndroidHttpTranport.call(sourceSoapAction, sourceEnvelope);
		            SoapPrimitive response = (SoapPrimitive) sourceEnvelope.getResponse();
					resp = String.valueOf(response.toString());		    	
					jArray = new JSONArray("["+ resp +"]");
			}
			else
			{
				jArray = Helper.queryPage(MethodName, "SELECT * FROM (SELECT CategoryTypeID, CategoryTypeCode,CategoryTypeName,[Description],Inactive FROM TblCategoryType Order By CategoryTypeName ) AS T", params.get("pageNum").toString(), params.get("rowsPerPage").toString(), params.get("filterData").toString());			    	
			}
			
			if(jArray.length() == 0) {
				return null;
			}
			
			String method = jArray.getJSONObject(0).getString("method");
			String success = jArray.getJSONObject(0).getString("success");
			
			if(method.equals("cf_categorytype_page") && success.equals("1")){		
				String jsondata = "";
				if(!Helper.useLocalDb)
				{
					jsondata = jArray.getJSONObject(0).getString("jsondata");	
				}
				else
				{
					jsondata = jArray.toString();
				}
			    	try {
			    		
			    		
					    JSONArray responseArray = new JSONArray(jsondata);
					    
					    for (int i = 0; i < responseArray.length(); i++) {
					    	String categorytypeID = responseArray.getJSONObject(i).getString("CategoryTypeID");		    	
					    	String categorytypeCode = responseArray.getJSONObject(i).getString("CategoryTypeCode");
					    	String categorytypeName = responseArray.getJSONObject(i).getString("CategoryTypeName");
					    	String categoryTypeDescription = responseArray.getJSONObject(i).getString("Description");
					    	
					    	// As in the first load, the last row's pagingCountPage decides
					    	// totalPage.
					    	totalPage = Helper.toInt(responseArray.getJSONObject(i).getString("pagingCountPage"))+1;
						    
					    	CategoryType categorytype = new CategoryType(categorytypeID, categorytypeCode, categorytypeName, categoryTypeDescription);
					    	categorytypes.add(categorytype);		        
					    }
								    
					} 
			    	catch (JSONException e) 
			    	{
			    		// keep the rows parsed so far
			    		Log.e("JSON categorytype: ", Log.getStackTraceString(e));
			    	}

			}			
		}
		catch (Exception e)
		{
			Log.e("JSON Error", Log.getStackTraceString(e));
			// A null result tells callers the request failed; the load-more path uses it to roll
			// back currentPage.
			return null;
		}

	    return categorytypes;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		mnu = menu;				
		Helper.setupMenu(mnu);
		
		menu.findItem(R.id.category).setVisible(false);
		
	    // Retrieve the SearchView and plug it into SearchManager
	    final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    
	    MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new  MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       			getSupportActionBar().setDisplayShowHomeEnabled(true);
       			
            	// Before any load has parsed a response, there is no list to reset, and the
            	// collapse is allowed.
            	if(categorytypes == null)
            	{
            		return true;
            	}
            	filterData = "";
            	
            	if(categorytypeAdapter == null){
        			return false;
        		}
            	
            	if(categorytypes == null){
        			return false;
        		}
            	
            	// Re-enables paging on the adapter before the list is rebuilt from page 1.
            	categorytypeAdapter.allowLoadMore(true);
            	if(!categorytypes.isEmpty())
            	{
            		categorytypes.clear();
            		
            		categorytypeAdapter.notifyDataSetChanged();
            	}
            	
            	// Adds a null placeholder entry; onPostExecute clears it along with any other
            	// rows.
            	categorytypes.add(null);
            	
            	new Handler().postDelayed(new Runnable() {
					  public void run() {
						final String searchFilter = filterData;
						new AsyncTask<Integer, Void, List<CategoryType>>() {
							@Override
							protected void onPreExecute() {					         
								// Resets paging on the UI thread before page 1 is requested.
								currentPage = 1;
							}
							@Override
							protected List<CategoryType> doInBackground(Integer... params) {
								HashMap hm_list = new HashMap();          
								hm_list.put("pageNum", 1);
								hm_list.put("rowsPerPage", maxRow);
								hm_list.put("filterData", searchFilter);
								
								return LoadMore("cf_categorytype_page", hm_list);
							}
							
							@Override
							protected void onPostExecute(List<CategoryType> result) {
								// A search submitted after the collapse makes this result stale.
								if (!searchFilter.equals(filterData)) return;
								
								if(!categorytypes.isEmpty())
			                	{
			                		categorytypes.clear();
			                		categorytypeAdapter.notifyDataSetChanged();
			                	}
								// A failed load shows an empty list instead of keeping the
								// placeholder.
								if(result == null){
									result = new ArrayList();
								}
			            	
								categorytypes.addAll(result);
								
				            	categorytypeAdapter.notifyDataSetChanged();
				            	categorytypeAdapter.setLoaded();
								
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
					  }
					}, 100);
				
                // Returning true lets the search view collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
            	
            	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
       			getSupportActionBar().setDisplayShowHomeEnabled(false);

                return true;
            }
        });
	    
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Returning false keeps the search view's default close behaviour.
				return false;
			}
		});
			
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false means typing does not filter; only submitting does.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				// escape quotes so the search text stays inside the SQL literal
				String escaped = String.valueOf(query).replace("'", "''");
				// Matches the text as a substring of code, name or description; for example, the
				// query ab gives LIKE '%ab%' on each column. This clause is sent as filterData to
				// the service or to Helper.queryPage.
				filterData = "WHERE CategoryTypeCode LIKE '%"+escaped+"%' OR CategoryTypeName LIKE '%"+escaped+"%' OR Description LIKE '%"+escaped+"%'";
				
				// Before the first load builds the adapter, the filter is stored but no reload is
				// started.
				if(categorytypeAdapter == null){
					return false;
				}
            	
            	if(categorytypes == null){
        			return false;
        		}
            	
            	categorytypeAdapter.allowLoadMore(true);
            	if(!categorytypes.isEmpty())
            	{
            		categorytypes.clear();
            		
            		categorytypeAdapter.notifyDataSetChanged();
            	}
            	
            	categorytypes.add(null);
            	// The snapshot lets onPostExecute ignore this result if another search or a
            	// collapse follows.
            	final String searchFilter = filterData;
				new AsyncTask<Integer, Void, List<CategoryType>>() {
					@Override
					protected void onPreExecute() {					         
						currentPage = 1;
					}
					@Override
					protected List<CategoryType> doInBackground(Integer... params) {
						HashMap hm_list = new HashMap();          
						hm_list.put("pageNum", 1);
						hm_list.put("rowsPerPage", maxRow);
						hm_list.put("filterData", searchFilter);
						Log.d("Searching", query);
						return LoadMore("cf_categorytype_page", hm_list);
					}
					
					@Override
					protected void onPostExecute(List<CategoryType> result) {
						if (!searchFilter.equals(filterData)) return;
						Log.d("Search finished", query);
						if(!categorytypes.isEmpty())
	                	{
	                		categorytypes.clear();
	                		categorytypeAdapter.notifyDataSetChanged();
	                	}
						if(result == null){
							result = new ArrayList();
						}
	            	
						categorytypes.addAll(result);
						
		            	categorytypeAdapter.notifyDataSetChanged();
		            	categorytypeAdapter.setLoaded();
						
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
						
				// Returning false leaves submit handling to the search view as well.
				return false;
			}
		});
		
		
		
		return true;	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// When launched from the dashboard, the home button brings the dashboard forward with
		// CLEAR_TOP and SINGLE_TOP; in every case this activity then closes.
		if (id == android.R.id.home) {       
			if(_parent.equals("dashboard")){
				Intent i = new Intent(getBaseContext(), DashboardActivity.class );			
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				           Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			finish();
			return true;
		}
		// Opens the editor with only the type extra and closes the list.
		if(id == R.id.add){
			Intent i = new Intent(getBaseContext(), CategoryTypeActivity.class );			
						
			i.putExtra("type", "categorytype");
			startActivity(i);
			finish();
			return true;
		}
		
		// Deletes only after the user confirms in a dialog.
		if (id == R.id.delete){
			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(
						ctx);
			
			alertDialog.setMessage("This record will be deleted.");
			
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					String unique_ids = "";
					
				
					
					// Joins the keys of the adapter's selected map with commas; for example, keys
					// 4 and 7 give "4,7", in the map's iteration order.
					Iterator it = categorytypeAdapter.mapSelected.entrySet().iterator();
				    while (it.hasNext()) {
				        Map.Entry pairs = (Map.Entry)it.next();
				        unique_ids += pairs.getKey()+",";
				    }
				    
				    // Drops the trailing comma left by the loop.
				    if(unique_ids.endsWith(",")) {
				    	unique_ids = unique_ids.substring(0, unique_ids.length() - 1);
				    }
				    
				    Log.d("delete keys", unique_ids);
				    // With nothing selected, no delete request is sent.
				    if(unique_ids.length() > 0){
				    	HashMap params = new HashMap();
				    	params.put("categorytype_ids", unique_ids.trim());
				    	
				    	// The adapter is passed to Helper.deleteRecords together with the joined
				    	// IDs.
				    	Helper.deleteRecords(ctx, "cf_deletecategorytypes", params, "Deleting category type, Please wait...", categorytypeAdapter);
				    }
					
			    	
					dialog.cancel();
				}
			});
			
			alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			// Showing Alert Message
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.show();
		}
		// Unhandled items, and delete after showing its dialog, fall through to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {	
		super.onStop();
		if(pd!=null){
			pd.dismiss();
			pd = null;
		}
	}
	
	/**
	 * Removes the view and re-adds it at index 0, so it is drawn first, beneath its siblings; a
	 * view without a parent is left as it is.
	 */
	public void sendViewToBack(final View child) {
	    final ViewGroup parent = (ViewGroup)child.getParent();
	    if (null != parent) {
	        parent.removeView(child);
	        parent.addView(child, 0);
	    }
	}
	
}
