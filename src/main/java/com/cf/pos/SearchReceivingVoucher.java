/*
 * Shows receiving vouchers (purchase receive records) one page at a time in a RecyclerView. Rows
 * come either from a SOAP web service that returns JSON or from a local SQL query run through
 * Helper.queryPage, chosen by Helper.useLocalDb. onCreate starts LoadReceivingVoucher for page 1,
 * which fills the shared receivingvoucher list and then builds the adapter and its click and
 * load-more listeners. Later pages, search submits and search collapse all call LoadMore on
 * background AsyncTasks and refill that same list. The fields currentPage, totalPage and
 * filterData carry paging and filter state between these callbacks, and each completion compares
 * the filter it captured with filterData so that results from a replaced search are dropped.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.google.gson.Gson;

/**
 * Activity whose selected row is either returned to the caller or opened in VoucherActivity,
 * depending on the "parent" extra.
 */
public class SearchReceivingVoucher extends AppCompatActivity {

	/**
	 * Holds this activity; it is used for dialogs and is cast back to Activity when the adapter is
	 * built.
	 */
	Context ctx;
	RecyclerView recyclerView;
	ReceivingVoucherAdapter 		receivingvoucherAdapter;

	/**
	 * Caller's "parent" extra. An empty value returns the chosen voucher with setResult.
	 * "dashboard" opens it for editing, and "voucher" returns it with the full voucher JSON.
	 */
	String _parent = "";

	/**
	 * Backing list shared with the adapter, so changes here appear after a notify call. It stays
	 * null until the first load assigns it, and a null element stands for the progress row.
	 */
	List<ReceivingVoucher> 	receivingvoucher;

	/**
	 * Raw SOAP response text, written from background threads by both loaders.
	 */
	String 					resp;
	/**
	 * Progress dialog for the first load; onStop dismisses it and sets it to null.
	 */
	ProgressDialog pd = null;

	/**
	 * Rows per page, sent as rowsPerPage with every request.
	 */
	int 					maxRow = 20;
	/**
	 * 1-based number of the last page appended; load-more raises it, and search or collapse reset
	 * it to 1.
	 */
	int 					currentPage = 1;
	/**
	 * Page count taken from the last parsed row as pagingCountPage + 1; it stays 0 until some row
	 * has been parsed.
	 */
	int 					totalPage = 0;
	/**
	 * SQL WHERE clause sent as filterData; an empty value means no filter. Async completions
	 * compare their captured copy with this field.
	 */
	String 					filterData = "";
	/**
	 * Menu saved in onCreateOptionsMenu so that the item click listener can show or hide the
	 * delete item.
	 */
	Menu 					mnu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_receivingvoucher);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		ctx = this;
		Helper.setupActivity(this);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			_parent = b.getString("parent").toString();
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setClickable(true);

		// The keys must match the web method's parameter names and the keys read again in local
		// mode: pageNum, rowsPerPage and filterData.
		HashMap<String, Object> params = new HashMap<>();
		params.put("pageNum", currentPage);
		params.put("rowsPerPage", maxRow);
		params.put("filterData", filterData);

		// Placeholder adapter until the first page is loaded
		recyclerView.setAdapter(new ReceivingVoucherAdapter(recyclerView,new ArrayList<ReceivingVoucher>(),this));
		// The method name is also compared with the "method" field of the response, so it has to
		// stay "cf_receivingvoucher_page".
		LoadReceivingVoucher("cf_receivingvoucher_page", params);
	}

	/**
	 * Fetches one page synchronously and must run off the UI thread. It returns the parsed
	 * vouchers and sets totalPage as a side effect. It returns null on an empty reply or on any
	 * exception, and an empty list when the reply is not a successful answer for this method. The
	 * async callers treat null as "no rows".
	 */
	final List<ReceivingVoucher> LoadMore(String method, HashMap<String, Object> p) {
		List<ReceivingVoucher> result = new ArrayList<>();
		try {
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE http;
			SoapPrimitive response;

			JSONArray jsonarray = new JSONArray();

			if (Helper.useLocalDb == false) {
				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = method;
				String SOAP_ACTION = NAMESPACE + METHOD_NAME;

				request = new SoapObject(NAMESPACE, METHOD_NAME);

				// Each parameter is sent as a string property, so pageNum 2 goes out as "2".
				for (Map.Entry<String, Object> entry : p.entrySet()) {
					request.addProperty(entry.getKey().toString(), entry.getValue().toString());
				}

				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Marks the envelope for a .NET-style SOAP service, as ksoap2 expects for such
				// endpoints.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				http = new HttpTransportSE(Helper.getServiceUrl());
				http.call(SOAP_ACTION, envelope);
				// The service answer is read as a single primitive string that holds JSON.
				response = (SoapPrimitive) envelope.getResponse();
				resp = String.valueOf(response.toString());

				// The service returns one JSON object, so it is wrapped into a one-element array.
				// That lets both modes use the same index-0 checks below.
				jsonarray = new JSONArray("[" + resp + "]");
			} else {
				// Local base query: it joins receive records with users, contacts and purchase
				// orders, newest first. It is wrapped as derived table T so that a filter clause
				// such as the one built in onQueryTextSubmit can name the aliased columns
				// directly.
				String query = "SELECT * FROM (" +
						"\nSELECT PurchaseReceiveID, PurchaseReceiveCode, PurchaseReceiveDate, PurchaseOrdeID, TblPurchaseReceive.ContactID as ContactID, ReceiverID, InvoiceNo, InvoiceDate, TblPurchaseReceive.SubTotal as SubTotal, TblPurchaseReceive.DiscountPercentage as DiscountPercentage, TblPurchaseReceive.DiscountTk as DiscountTk, Freight, TblPurchaseReceive.MiscExpenses as MiscExpenses, TblPurchaseReceive.TotalTk as TotalTk," +
						"TblPurchaseReceive.StoreID as StoreID, \n" +
						" TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName, " +
						"Security_Users.UserName, Security_Users.FirstName AS UserFirstName, " +
						"Security_Users.LastName AS UserLastName\n" +
						" ,TblPurchaseOrder.PurchaseOrderID, TblPurchaseOrder.PurchaseOrderCode, TblPurchaseOrder.PurchaseOrderDate " +
						"FROM TblPurchaseReceive LEFT OUTER JOIN Security_Users ON TblPurchaseReceive.ReceiverID = Security_Users.UserID LEFT OUTER JOIN TblContact ON TblPurchaseReceive.ContactID = TblContact.ContactID\n" +
						" LEFT OUTER JOIN TblPurchaseOrder ON TblPurchaseReceive.PurchaseOrdeID = TblPurchaseOrder.PurchaseOrderID ORDER BY PurchaseReceiveDate DESC) AS T";
				// Page number, page size and filter are handed to Helper.queryPage together with
				// the base query.
				jsonarray = Helper.queryPage(method, query, p.get("pageNum").toString(), p.get("rowsPerPage").toString(), p.get("filterData").toString());
			}

			// An empty reply gives null, so callers stop adding rows for this page.
			if(jsonarray.length() == 0) { return null; }

			// The first element must name this method and carry success "1". Otherwise the method
			// returns the still-empty result list.
			if (jsonarray.getJSONObject(0).getString("method").equals("cf_receivingvoucher_page") && jsonarray.getJSONObject(0).getString("success").equals("1")) {

				String jsondata = "";
				// Remote replies nest the rows as a JSON string under "jsondata"; in local mode
				// the array itself holds the rows.
				if (Helper.useLocalDb == false) {
					jsondata = jsonarray.getJSONObject(0).getString("jsondata");
				} else {
					jsondata = jsonarray.toString();
				}

				try {
					JSONArray jsonMainObj = new JSONArray(jsondata);
					for (int i = 0; i < jsonMainObj.length(); i++) {
						String code = jsonMainObj.getJSONObject(i).getString("PurchaseReceiveID");
						String codevalue = jsonMainObj.getJSONObject(i).getString("PurchaseReceiveCode");
						String startDate = jsonMainObj.getJSONObject(i).getString("PurchaseReceiveDate");
						// The order fields come from the joined TblPurchaseOrder columns, not from
						// the receive table's own PurchaseOrdeID.
						String pOrderID = jsonMainObj.getJSONObject(i).getString("PurchaseOrderID");
						String pOrderCode = jsonMainObj.getJSONObject(i).getString("PurchaseOrderCode");
						String pOrderDate = jsonMainObj.getJSONObject(i).getString("PurchaseOrderDate");
						String contactID = jsonMainObj.getJSONObject(i).getString("ContactID");
						String contactCode = jsonMainObj.getJSONObject(i).getString("ContactCode");
						String contactCompanyName = jsonMainObj.getJSONObject(i).getString("CompanyName");
						String contactFirstName = jsonMainObj.getJSONObject(i).getString("FirstName");
						String contactLastName = jsonMainObj.getJSONObject(i).getString("LastName");
						String subTotal = jsonMainObj.getJSONObject(i).getString("SubTotal");
						String discountTK = jsonMainObj.getJSONObject(i).getString("DiscountTk");
						String discountRate = jsonMainObj.getJSONObject(i).getString("DiscountPercentage");
						String miscExpense = jsonMainObj.getJSONObject(i).getString("MiscExpenses");
						String carrying = jsonMainObj.getJSONObject(i).getString("Freight");
						String totalvalue = jsonMainObj.getJSONObject(i).getString("TotalTk");
						String invoiceNo = jsonMainObj.getJSONObject(i).getString("InvoiceNo");
						String invoiceDate = jsonMainObj.getJSONObject(i).getString("InvoiceDate");
						String storeID = jsonMainObj.getJSONObject(i).getString("StoreID");

						// Each row overwrites totalPage, so the last row decides it; for example,
						// pagingCountPage 4 gives totalPage 5.
						totalPage = Helper.toInt(jsonMainObj.getJSONObject(i).getString("pagingCountPage"))+1;
						// The constructor order (id, code, date, order id, contact id, order code,
						// order date, ...) differs from the order the fields are read above and
						// must be kept. The first and last names are joined with one space.
						result.add(new ReceivingVoucher(code,
								codevalue,
								startDate,
								pOrderID,
								contactID,
								pOrderCode,
								pOrderDate,
								subTotal,
								discountTK,
								discountRate,
								carrying,
								miscExpense,
								totalvalue,
								contactCode,
								contactFirstName + " " + contactLastName,
								contactCompanyName,
								invoiceNo,
								invoiceDate,
								storeID));
					}
				} catch (JSONException e) {
				}
			}
		} catch (Exception e) {
			// Network, cast and missing-key failures all end here with a logged stack trace and a
			// null result.
			Log.e("JSON Error", Log.getStackTraceString(e));
			return null;
		}
		return result;
	}

	/**
	 * First load. It shows a progress dialog, then after 100 ms runs a background task that
	 * replaces receivingvoucher. Its onPostExecute builds the adapter over that list and attaches
	 * the click and load-more listeners, so these exist only after this completes.
	 */
	private final void LoadReceivingVoucher(final String methodName, final HashMap<String, Object> map) {
		// Keeps the filter from the request map so that later load-more calls send the same
		// filter.
		if (map != null) {
			if (map.size() > 0) {
				filterData = map.get("filterData").toString();
			}
		}

		// The dialog can be cancelled by the user; onPostExecute and onStop both dismiss it.
		pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
		pd.setMessage("Loading purchase order, Please wait...");
		pd.setCancelable(true);
		pd.setIndeterminate(true);
		pd.show();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
				// AsyncTasks instead of in the default serial queue.
				new AsyncTask<Integer, Void, Void>() {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							SoapObject request;
							SoapSerializationEnvelope envelope;
							HttpTransportSE http;
							SoapPrimitive response;

							String NAMESPACE = "http://tempuri.org/";
							String METHOD_NAME = methodName;
							String SOAP_ACTION = NAMESPACE + METHOD_NAME;
							JSONArray jsonarray = new JSONArray();

							if (Helper.useLocalDb == false) {
								request = new SoapObject(NAMESPACE, METHOD_NAME);

								for (Map.Entry<String, Object> entry : map.entrySet()) {
									request.addProperty(entry.getKey().toString(), entry.getValue().toString());
								}

								envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
								envelope.dotNet = true;
								envelope.setOutputSoapObject(request);
								http = new HttpTransportSE(Helper.getServiceUrl());
								http.call(SOAP_ACTION, envelope);
								response = (SoapPrimitive) envelope.getResponse();
								resp = String.valueOf(response.toString());

								jsonarray = new JSONArray("[" + resp + "]");
							} else {
								String query = "SELECT * FROM (" +
										"\nSELECT PurchaseReceiveID, PurchaseReceiveCode, PurchaseReceiveDate, PurchaseOrdeID, TblPurchaseReceive.ContactID as ContactID, ReceiverID, InvoiceNo, InvoiceDate, TblPurchaseReceive.SubTotal as SubTotal, TblPurchaseReceive.DiscountPercentage as DiscountPercentage, TblPurchaseReceive.DiscountTk as DiscountTk, Freight, TblPurchaseReceive.MiscExpenses as MiscExpenses, TblPurchaseReceive.TotalTk as TotalTk," +
										"TblPurchaseReceive.StoreID as StoreID, \n" +
										" TblContact.ContactCode, TblContact.CompanyName, TblContact.FirstName, TblContact.LastName, " +
										"Security_Users.UserName, Security_Users.FirstName AS UserFirstName, " +
										"Security_Users.LastName AS UserLastName\n" +
										" ,TblPurchaseOrder.PurchaseOrderID, TblPurchaseOrder.PurchaseOrderCode, TblPurchaseOrder.PurchaseOrderDate " +
										"FROM TblPurchaseReceive LEFT OUTER JOIN Security_Users ON TblPurchaseReceive.ReceiverID = Security_Users.UserID LEFT OUTER JOIN TblContact ON TblPurchaseReceive.ContactID = TblContact.ContactID\n" +
										" LEFT OUTER JOIN TblPurchaseOrder ON TblPurchaseReceive.PurchaseOrdeID = TblPurchaseOrder.PurchaseOrderID ORDER BY PurchaseReceiveDate DESC) AS T";
								jsonarray = Helper.queryPage(methodName, query, map.get("pageNum").toString(), map.get("rowsPerPage").toString(), map.get("filterData").toString());
							}

							// An empty reply returns early without assigning receivingvoucher, so
							// it keeps its previous value, which is null on the very first load.
							if(jsonarray.length() == 0) { return null; }

							if (jsonarray.getJSONObject(0).getString("method").equals("cf_receivingvoucher_page") && jsonarray.getJSONObject(0).getString("success").equals("1")) {
								String jsondata = "";
								if (Helper.useLocalDb == false) {
									jsondata = jsonarray.getJSONObject(0).getString("jsondata");
								} else {
									jsondata = jsonarray.toString();
								}

								try {
									JSONArray jsonMainObj = new JSONArray(jsondata);
									// A fresh list is assigned before parsing, so if parsing fails
									// partway, the rows read up to that point remain.
									receivingvoucher = new ArrayList<ReceivingVoucher>();
									for (int i = 0; i < jsonMainObj.length(); i++) {
										String code = jsonMainObj.getJSONObject(i).getString("PurchaseReceiveID");
										String codevalue = jsonMainObj.getJSONObject(i).getString("PurchaseReceiveCode");
										String startDate = jsonMainObj.getJSONObject(i).getString("PurchaseReceiveDate");
										String pOrderID = jsonMainObj.getJSONObject(i).getString("PurchaseOrderID");
										String pOrderCode = jsonMainObj.getJSONObject(i).getString("PurchaseOrderCode");
										String pOrderDate = jsonMainObj.getJSONObject(i).getString("PurchaseOrderDate");
										String contactID = jsonMainObj.getJSONObject(i).getString("ContactID");
										String contactCode = jsonMainObj.getJSONObject(i).getString("ContactCode");
										String contactCompanyName = jsonMainObj.getJSONObject(i).getString("CompanyName");
										String contactFirstName = jsonMainObj.getJSONObject(i).getString("FirstName");
										String contactLastName = jsonMainObj.getJSONObject(i).getString("LastName");
										String subTotal = jsonMainObj.getJSONObject(i).getString("SubTotal");
										String discountTK = jsonMainObj.getJSONObject(i).getString("DiscountTk");
										String discountRate = jsonMainObj.getJSONObject(i).getString("DiscountPercentage");
										String miscExpense = jsonMainObj.getJSONObject(i).getString("MiscExpenses");
										String carrying = jsonMainObj.getJSONObject(i).getString("Freight");
										String totalvalue = jsonMainObj.getJSONObject(i).getString("TotalTk");
										String invoiceNo = jsonMainObj.getJSONObject(i).getString("InvoiceNo");
										String invoiceDate = jsonMainObj.getJSONObject(i).getString("InvoiceDate");
										String storeID = jsonMainObj.getJSONObject(i).getString("StoreID");

										// Same rule as in LoadMore: the last row's pagingCountPage
										// + 1 becomes totalPage.
										totalPage = Helper.toInt(jsonMainObj.getJSONObject(i).getString("pagingCountPage"))+1;

										receivingvoucher.add(new ReceivingVoucher(code,
												codevalue,
												startDate,
												pOrderID,
												contactID,
												pOrderCode,
												pOrderDate,
												subTotal,
												discountTK,
												discountRate,
												carrying,
												miscExpense,
												totalvalue,
												contactCode,
												contactFirstName + " " + contactLastName,
												contactCompanyName,
												invoiceNo,
												invoiceDate,
												storeID));
									}
								} catch (JSONException e) {
									Log.d("JSON receivingvoucher: ", "Error in receivingvoucher parser.");
								}
							} else {
								Log.d("receivingvoucher : ","receivingvoucher not found.");
							}
						} catch (Exception e) {
							Log.e("JSON Error", Log.getStackTraceString(e));
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (pd != null) { pd.dismiss(); }

						// The adapter wraps the same list object, so later add, remove and clear
						// calls on receivingvoucher reach it through notify calls.
						receivingvoucherAdapter = new ReceivingVoucherAdapter(recyclerView,receivingvoucher,((Activity)ctx));
						receivingvoucherAdapter.setAdapterMessageListener(new OnListItemClickMessageListener() {
							@Override
							public void onItemClicked(String command, int vlaue, Map<String, String> VoucherCode) {
								switch (command) {
									case "click":
										// A position of -1 means no row, so nothing is returned or
										// opened.
										if (vlaue > -1) {
											String code = receivingvoucher.get(vlaue).getReceivingVoucherID();
											String codevalue = receivingvoucher.get(vlaue).getReceivingVoucherCode();

											// With no parent, the voucher code goes back to the
											// caller through setResult; the intent's target class
											// only fills the component and is not started.
											if (_parent.equals("")) {
												Intent intent = new Intent(getBaseContext(), SalesReceiptActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												intent.putExtra("Method", "ReceivingVoucher");
												intent.putExtra("ReceivingVoucherCode", codevalue);

												setResult(RESULT_OK, intent);
												finish();
											}
											// From the dashboard, the chosen voucher is serialised
											// with Gson and opened in VoucherActivity in edit
											// mode, and this activity closes.
											if (_parent.equals("dashboard")) {
												Intent intent = new Intent(getBaseContext(), VoucherActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

												intent.putExtra("mode", "edit");
												intent.putExtra("type", "receivingvoucher");
												intent.putExtra("ReceivingVoucherID", code);
												intent.putExtra("receivingvoucher", (new Gson()).toJson(receivingvoucher.get(vlaue)));

												startActivity(intent);
												finish();
											}
											// From the voucher screen, the id and the
											// Gson-serialised voucher are returned through
											// setResult with method "ReceivingVoucher".
											if (_parent.equals("voucher")) {
												Intent intent = new Intent(getBaseContext(), VoucherActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

												intent.putExtra("Method", "ReceivingVoucher");
												intent.putExtra("type", "receivingvoucher");
												intent.putExtra("ReceivingVoucherID", code);
												intent.putExtra("receivingvoucher", (new Gson()).toJson(receivingvoucher.get(vlaue)));

												setResult(RESULT_OK, intent);
												finish();
											}

											Log.d("ReceivingVoucher Click", "onReceivingVoucherClick position: " + receivingvoucher.get(vlaue).toString());
										}
										break;
									case "selected":
										Log.d("Selected", "handled");
										break;
									case "deselected":
										Log.d("Deselected", "handled");
										break;
								}
								// Shows the delete item with a badge that counts the selected
								// rows, for example "3" for three selections, and hides it when
								// nothing is selected.
								if (VoucherCode.size() > 0) {
									MenuItem s = mnu.findItem(R.id.delete);
									s.setIcon(Helper.createBadgeIcon(ctx, "Delete", String.valueOf(VoucherCode.size()), R.drawable.g_trash_24_menu, true));
									s.setVisible(true);
								} else {
									mnu.findItem(R.id.delete).setVisible(false);
								}
							}
						});
						recyclerView.setAdapter(receivingvoucherAdapter);

						receivingvoucherAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
							@Override
							public void onLoadMore() {
								// Ignores the request while the adapter reports a load already in
								// progress.
								if (receivingvoucherAdapter.getLoadedSatatus()) { return; }
								Log.d("Load more", "" + currentPage);

								// Stops when the list is empty or every page is loaded; for
								// example, currentPage 5 with totalPage 5 loads nothing.
								if (receivingvoucher.size() < 1) {
									Log.d("No more page", currentPage + " of " + totalPage);
									return; // no more
								} else {
									if (currentPage >= totalPage) {
										Log.d("No more page", currentPage + " of " + totalPage);
										return;
									}
								}

								//add progress item
								receivingvoucher.add(null);
								// The insert notice is posted to the RecyclerView because
								// RecyclerView does not accept adapter changes during a scroll or
								// layout pass, which is where this callback can run.
								recyclerView.post(new Runnable() {
									@Override
									public void run() {
										receivingvoucherAdapter.notifyItemInserted(receivingvoucher.size() - 1);
									}
								});

								// After 300 ms the progress row, the last element, is removed
								// before the next page is fetched.
								int delay = 300;
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										//remove progress item
										if (receivingvoucher.size() > 0) {
											receivingvoucher.remove(receivingvoucher.size() - 1);
											receivingvoucherAdapter.notifyItemRemoved(receivingvoucher.size());
										}

										// Captures the filter so the result can be dropped if a
										// search or collapse changes filterData meanwhile.
										final String searchFilter = filterData;
										new AsyncTask<Integer, Void, List<ReceivingVoucher>>() {
											int page;
											@Override
											protected void onPreExecute() {
												// The page number is advanced on the UI thread
												// before the fetch; for example, currentPage 1
												// requests page 2.
												page = ++currentPage;
											}

											@Override
											protected List<ReceivingVoucher> doInBackground(Integer... params) {
												HashMap<String, Object> params1 = new HashMap<>();
												params1.put("pageNum", page);
												params1.put("rowsPerPage", maxRow);
												params1.put("filterData", searchFilter);
												Log.d("currentPage", String.valueOf(page));
												return LoadMore("cf_receivingvoucher_page", params1);
											}

											@Override
											protected void onPostExecute(List<ReceivingVoucher> result) {
												// Results for an older filter are discarded without
												// changing the list.
												if (!searchFilter.equals(filterData)) return;
												if (result == null) {
													// On failure, currentPage goes back only if no other
													// load moved it. For example, if page 3 fails while
													// currentPage is still 3, it returns to 2 and the
													// next scroll retries page 3.
													if (currentPage == page) { currentPage--; }
													result = new ArrayList<ReceivingVoucher>();
												}
												receivingvoucher.addAll(result);
												receivingvoucherAdapter.notifyDataSetChanged();
												// Clears the adapter's loading state so onLoadMore
												// can run again.
												receivingvoucherAdapter.setLoaded();
											}
										}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}, delay);
							}
						});

						if (pd != null) { pd.dismiss(); }
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, 100);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the search menu, hides the category item and wires up search expand, collapse
		// and submit.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		mnu = menu;
		Helper.setupMenu(menu);
		menu.findItem(R.id.category).setVisible(false);

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

		androidx.core.view.MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search),new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// The up arrow is hidden while the search field is open and restored on collapse.
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);

				// Before the first load finishes the list is null, so the collapse is allowed but
				// nothing is reloaded.
				if (receivingvoucher == null) { return true; }
				// Clearing the filter makes the reload below fetch unfiltered page 1.
				filterData = "";
				if (receivingvoucher == null) { return false; }
				if (receivingvoucherAdapter == null) { return false; }

				// Lets the adapter trigger load-more again for the fresh result set.
				receivingvoucherAdapter.allowLoadMore(true);

				if (!receivingvoucher.isEmpty()) {
					receivingvoucher.clear();
					receivingvoucherAdapter.notifyDataSetChanged();
				}

				// Appends a progress row without a notify call; onPostExecute clears it along with
				// the old rows.
				receivingvoucher.add(null);
				int delay = 100;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						final String searchFilter = filterData;
						new AsyncTask<Integer, Void, List<ReceivingVoucher>>() {
							@Override
							protected void onPreExecute() {
								// The page counter is reset on the UI thread before page 1 is
								// fetched in the background.
								currentPage = 1;
							}

							@Override
							protected List<ReceivingVoucher> doInBackground(Integer... params) {
								HashMap<String, Object> params1 = new HashMap<>();
								params1.put("pageNum", 1);
								params1.put("rowsPerPage", maxRow);
								params1.put("filterData", searchFilter);
								return LoadMore("cf_receivingvoucher_page", params1);
							}

							@Override
							protected void onPostExecute(List<ReceivingVoucher> result) {
								// Ignores this result if another search has set a different filter
								// since it started.
								if (!searchFilter.equals(filterData)) return;
								if (!receivingvoucher.isEmpty()) {
									receivingvoucher.clear();
									receivingvoucherAdapter.notifyDataSetChanged();
								}
								// A failed or empty fetch becomes an empty list, so the screen
								// shows no rows instead of old ones.
								if (result == null) { result = new ArrayList<ReceivingVoucher>(); }
								receivingvoucher.addAll(result);
								receivingvoucherAdapter.notifyDataSetChanged();
								receivingvoucherAdapter.setLoaded();
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, delay);
				return true; // Return true to collapse action view
			}
		});

		// Links the SearchView to this activity's searchable configuration.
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
			public boolean onQueryTextChange(String s) {
				// Typing alone does nothing; searching happens only on submit.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				// Escape quotes so the search text stays inside the SQL string literals
				String safeQuery = query.replace("'", "''");
				// Builds a substring match over three columns of derived table T; for example, the
				// query ab gives PurchaseReceiveCode LIKE '%ab%' OR ContactCode LIKE '%ab%' OR
				// CompanyName LIKE '%ab%'. It is set before the null checks, so it is recorded
				// even when nothing is reloaded.
				filterData = "WHERE PurchaseReceiveCode LIKE '%" + safeQuery + "%' OR ContactCode LIKE '%" + safeQuery + "%' OR CompanyName LIKE '%" + safeQuery + "%'";
				if (receivingvoucher == null) {
					return false;
				}
				if (receivingvoucherAdapter == null) {
					return false;
				}

				receivingvoucherAdapter.allowLoadMore(true);

				if (!receivingvoucher.isEmpty()) {
					receivingvoucher.clear();
					receivingvoucherAdapter.notifyDataSetChanged();
				}

				// Progress row shown until onPostExecute clears the list.
				receivingvoucher.add(null);
				final String searchFilter = filterData;
				new AsyncTask<Integer, Void, List<ReceivingVoucher>>() {
					@Override
					protected void onPreExecute() {
						// A new search always starts again from page 1.
						currentPage = 1;
					}

					@Override
					protected List<ReceivingVoucher> doInBackground(Integer... params) {
						HashMap<String, Object> params1 = new HashMap<>();
						params1.put("pageNum", 1);
						params1.put("rowsPerPage", maxRow);
						params1.put("filterData", searchFilter);
						Log.d("Searching", query);
						return LoadMore("cf_receivingvoucher_page", params1);
					}

					@Override
					protected void onPostExecute(List<ReceivingVoucher> result) {
						// Drops results from a search that a newer submit or a collapse has
						// replaced.
						if (!searchFilter.equals(filterData)) return;
						Log.d("Search finished", query);
						if (!receivingvoucher.isEmpty()) {
							receivingvoucher.clear();
							receivingvoucherAdapter.notifyDataSetChanged();
						}
						if (result == null) {
							result = new ArrayList<ReceivingVoucher>();
						}
						receivingvoucher.addAll(result);
						receivingvoucherAdapter.notifyDataSetChanged();
						receivingvoucherAdapter.setLoaded();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Returning false lets SearchView also run its default submit handling.
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// When started from the dashboard, up navigation brings DashboardActivity forward,
			// with CLEAR_TOP|SINGLE_TOP reusing an existing instance, before finishing.
			if (_parent.equals("dashboard")) {
				Intent intent = new Intent(getBaseContext(), DashboardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}

		if (id == R.id.add) {
			// Opens VoucherActivity for a new receiving voucher (no mode extra) and closes this
			// list.
			Intent intent = new Intent(getBaseContext(), VoucherActivity.class);
			intent.putExtra("type", "receivingvoucher");
			startActivity(intent);
			finish();
			return true;
		}
		if (id == R.id.delete) {
			// Deleting asks for confirmation first; only OK sends the request.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("This record will be deleted.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					//Delete on server
					String delKeys = "";
					// Joins the keys of the adapter's selection map with commas in the map's
					// iteration order; for example, keys 12 and 15 give "12,15," before trimming.
					for (Map.Entry<String, String> entry : receivingvoucherAdapter.mapSelected.entrySet()) {
						delKeys = delKeys + entry.getKey() + ",";
					}

					// Removes the trailing comma left by the loop.
					if (delKeys.endsWith(",")) {
						delKeys = delKeys.substring(0, delKeys.length() - 1);
					}
					Log.d("delete keys",delKeys);
					// With nothing selected the string is empty and no delete request is made.
					if (delKeys.length() > 0) {
						//"cf_deletereceivingvoucher", keys = receivingvoucher_ids(string)
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("receivingvoucher_ids", delKeys.trim());
						// Helper.deleteRecords receives the adapter along with the method name,
						// the ids and the dialog message.
						Helper.deleteRecords(ctx, "cf_deletereceivingvoucher", params, "Deleting receiving voucher, Please wait...", receivingvoucherAdapter);
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();
		}
		// Delete and any unhandled items fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves the child to index 0 of its parent so it is drawn beneath its siblings; a view with no
	 * parent is left alone.
	 */
	public void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup) child.getParent();
		if (null != parent) {
			parent.removeView(child);
			parent.addView(child, 0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

}
