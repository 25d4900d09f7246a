/*
 * Builds the dashboard: a paged grid of shortcut buttons chosen by user role, business type
 * (retail or not) and screen size, where each button opens another screen or shows a report.
 * onCreate sets the per-page capacity, runs Helper initialisation and the license check, then
 * fills one LinkedHashMap of button descriptor strings whose insertion order becomes the on-screen
 * order. It then turns each descriptor into a Button, packs the buttons into FlexboxLayout pages
 * stored in alPage, and hands those prebuilt pages to a ViewPager through CustomPagerAdapter. The
 * selected page is kept in Helper.currentPage and restored in onResume, while LoadStore separately
 * refreshes an adapter-backed list from a SOAP call.
 */
package com.cf.pos;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.AlignSelf;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Captured in onCreateOptionsMenu so that Helper.setupMenu and the visibility changes work on
     * the same menu instance.
     */
    Menu mnu;
    Context ctx;
    /**
     * Holds button maps; onCreate adds exactly one, and both the page-break check and
     * CustomPagerAdapter.getCount read index 0, so a button is only counted if it is in that first
     * map.
     */
    ArrayList<LinkedHashMap> alButton;
    /**
     * One prebuilt FrameLayout per page in display order; CustomPagerAdapter returns entry n for
     * pager position n, so its size must match getCount.
     */
    ArrayList<Object> alPage;
    ViewPager mViewPager;
    /**
     * Maximum buttons per page, set in onCreate before the layout loop and used both to split
     * buttons into pages and to compute the page count.
     */
    int buttonPerPage;

    String StoreID = "", StoreCode = "";
    String ItemID = "";
    String ItemCode = "";
    String VendorID = "";
    String TypeID = "";
    String CategoryID = "";

    /**
     * Fetches id/code/name rows for the given SQL from the SOAP method methodName and refreshes
     * adapter when done. The work starts 500 ms later through a Handler, doInBackground runs on
     * AsyncTask's thread pool, and onPostExecute notifies the adapter on the UI thread. arr is the
     * adapter's backing list: it is replaced only when the response parses, and it then gets a
     * placeholder at index 0, so n rows from the service leave n+1 entries.
     */
    private void LoadStore(final String methodName,String sql, final ArrayList<Helper.GenericData> arr,
                           final ArrayAdapter<Helper.GenericData> adapter) {
        // Left empty, so the task is started with no parameters; doInBackground does not read
        // them.
        ArrayList<Integer> arrInt = new ArrayList<>();
        // Holds the only SOAP argument; every entry in this map is sent as a request property
        // named by its key.
        HashMap hm = new HashMap();
        hm.put("sql",sql);
        // A Handler created this way binds to the calling thread's looper, so LoadStore has to be
        // called from a thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load the store list on a background thread
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        try {
                            String METHOD_NAME = methodName;
                            // The SOAPAction header and the request element both use the tempuri
                            // namespace plus the method name, so the service has to expose
                            // methodName under that namespace.
                            String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
                            SoapObject Request = new SoapObject("http://tempuri.org/", METHOD_NAME);
                            // Each entry becomes a string property through toString on both key
                            // and value; a null value would throw here and be handled by the outer
                            // catch.
                            for(Object objBrand : hm.entrySet()){
                                Map.Entry brandProperty= (Map.Entry)objBrand;
                                Request.addProperty(brandProperty.getKey().toString(),brandProperty.getValue().toString());
                            }

                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            // Tells ksoap2 to serialise the request in the form .NET web services
                            // expect.
                            envelope.dotNet = true;
                            envelope.setOutputSoapObject(Request);
                            HttpTransportSE androidHttpTransport = new HttpTransportSE(Helper.getServiceUrl());
                            androidHttpTransport.call(SOAP_ACTION, envelope);
                            // The cast expects the reply to be a single primitive value; a complex
                            // reply raises ClassCastException, which the outer catch logs as a
                            // network error.
                            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                            String result = String.valueOf(response.toString());

                            try {
                                // The reply is one JSON object, and wrapping it in brackets lets
                                // it be read as a one-element array. The row data comes back as a
                                // string under "jsondata", so {"jsondata":"[...]"} yields that
                                // inner text for the second parse.
                                JSONArray jarrresult = new JSONArray("[" + result + "]");
                                String json = jarrresult.getJSONObject(0).getString("jsondata");
                                try {
                                    // Second parse: the jsondata string is itself a JSON array of
                                    // row objects.
                                    JSONArray jarr = new JSONArray(json);
                                    // Cleared only after both parses succeed, so a malformed reply
                                    // leaves the previous contents in place.
                                    arr.clear();
                                    for (int i = 0; i < jarr.length(); i++) {
                                        // Every row needs id, code and name. A missing key throws
                                        // JSONException mid-loop, which leaves arr holding only
                                        // the rows read so far and no placeholder.
                                        String objid = jarr.getJSONObject(i).getString("id");
                                        String objcode = jarr.getJSONObject(i).getString("code");
                                        String objname = jarr.getJSONObject(i).getString("name");
                                        arr.add(new Helper.GenericData(objid, objcode, objname));
                                    }
                                    // Inserted after the real rows so it sits first: id "-1" with
                                    // "..." as both code and name.
                                    arr.add(0, new Helper.GenericData("-1", "...", "..."));
                                } catch (JSONException e) {
                                    Log.d("CFSOAP JSON ERROR", "Generic Data");
                                }
                            } catch (JSONException e) {
                                Log.d("CFSOAP JSON ERROR", "Generic Data");
                            }
                            Log.d("POS Store ", result);

                        } catch (Exception ex) {
                            // Transport failures and the cast failure above end up here; arr is
                            // left unchanged and onPostExecute still runs.
                            Log.d("CFSOAP ERROR", "Network error.");
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        // Runs on the UI thread after doInBackground, whether or not the load
                        // succeeded, because doInBackground catches its own exceptions and always
                        // returns null.
                        adapter.notifyDataSetChanged();
                    }
                };
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of waiting behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,arrInt.toArray(new Integer[arrInt.size()]));
            }
        }, 500);
    }

    /**
     * Sets the action bar title and a fixed subtitle. The activity theme has to provide an action
     * bar, because the result of getSupportActionBar is used without a null check.
     */
    public void SetTitleFont(String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setSubtitle("CFPOS v3.0");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTitleFont("DASHBOARD");
        Helper.setupActivity(this);
        setContentView(R.layout.activity_dashboard);
        // Kept as a field because the click listeners and Helper calls below need a Context after
        // onCreate has returned.
        ctx = this;

        alButton = new ArrayList<>();
        alPage = new ArrayList<>();

        Log.d("isLargeDevice",""+ Helper.isLargeDevice(ctx));
        // Page capacity depends on role and screen. Admins on large devices get 24 buttons per
        // page (retail) or 26, admins on other devices get 12 (retail) or 15, and every other role
        // gets 16. The admin test is a case-insensitive substring match on the role string.
        if(Helper.userRoles.toLowerCase().contains("admin"))
            buttonPerPage = Helper.isLargeDevice(ctx) ? (Helper.isRetail ? 24 : 26) : (Helper.isRetail ? 12 : 15);
        else
            buttonPerPage = 16;

        // A builder with no detect calls produces an empty VM policy, so this replaces any earlier
        // VM policy with one that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Initialisation errors are only logged, and the dashboard is built anyway.
        try {
            Helper.initialize(DashboardActivity.this);
        } catch (Exception e) {
            Log.d("Init error", String.valueOf(e.getMessage()));
        }

        String s = "";
        // The license check is skipped for the DEMO and FREE editions; the comparison is
        // case-sensitive.
        if(!Helper.edition.equals("DEMO") && !Helper.edition.equals("FREE"))
            Helper.checkLicense(DashboardActivity.this);

        // Maps each button id to its descriptor. LinkedHashMap keeps insertion order, which
        // becomes the on-screen order, and putting a key again replaces its descriptor but keeps
        // its first position. Each value is a brace string with text, color and image (drawable
        // resource ids written as decimal numbers), intent (a class name in com.cf.pos) and, for
        // reports, reportName, all read back through Helper.getProperty.
        LinkedHashMap btn = new LinkedHashMap();

        // There are three button sets: admin on a large device, admin on other devices, and all
        // non-admin roles. Within each set, retail and non-retail differ in the sale screen and in
        // the extra Table and Main Menu buttons.
        if(Helper.userRoles.toLowerCase().contains("admin")) {

            if(Helper.isLargeDevice(ctx)){

                if (Helper.isRetail) {
                    // Retail opens SalesReceiptActivity, while the non-retail branch opens
                    // SalesReceiptResActivity and also adds a Kitchen Order button.
                    s = "{text:'New Receipt',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_sell_24+",intent:SalesReceiptActivity}";
                    btn.put("btnSale", s);
                }else {
                    s = "{text:'New Receipt',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_sell_24+",intent:SalesReceiptResActivity}";
                    btn.put("btnSale", s);
                    s = "{text:'Kitchen Order',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.create_order_24+",intent:SearchKitchenOrder}";
                    btn.put("btnKOrder", s);
                }

                s = "{text:'Return',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.g_return_purchase_24+",intent:SalesReturnActivity}";
                btn.put("btnSaleReturn", s);

                s = "{text:'Customer',color:"+R.drawable.ds_btn_pink_2+",image:"+R.drawable.g_group_24+",intent:SearchCustomer}";
                btn.put("btnCustomer", s);
                s = "{text:'Vendor',color:"+R.drawable.ds_btn_green+",image:"+R.drawable.g_ingredients_24+",intent:SearchVendor}";
                btn.put("btnVendor", s);
                s = "{text:'Item',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.g_shopping_basket_24+",intent:SearchProductEx}";
                btn.put("btnItem", s);

                // Table and Main Menu are added only when not retail.
                if(!Helper.isRetail) {
                    s = "{text:'Table',color:" + R.drawable.ds_btn_light_green + ",image:" + R.drawable.table_24 + ",intent:SearchResTable}";
                    btn.put("btnTable", s);
                    s = "{text:'Main Menu',color:" + R.drawable.ds_btn_green + ",image:" + R.drawable.main_menu_24 + ",intent:SearchMainMenu}";
                    btn.put("btnMainMenu", s);
                }


                s = "{text:'Type',color:"+R.drawable.ds_btn_light_green+",image:"+R.drawable.type_24+",intent:SearchCategoryType}";
                btn.put("btnType", s);
                s = "{text:'Category',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_category_24+",intent:SearchCategory}";
                btn.put("btnCategory", s);

                s = "{text:'Item Size',color:"+R.drawable.ds_btn_green+",image:"+R.drawable.size_24+",intent:SearchItemSize}";
                btn.put("btnItemSize", s);
                s = "{text:'Color',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.color_24+",intent:SearchProductColor}";
                btn.put("btnColor", s);


                s = "{text:'Purchase Order',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.purchase_24+",intent:SearchPurchaseOrder}";
                btn.put("btnPurchaseOrder", s);

                s = "{text:'Receiving Voucher',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_receiving_voucher_24+",intent:SearchReceivingVoucher}";
                btn.put("btnReceivingVoucher", s);

                s = "{text:'Employee',color:"+R.drawable.ds_btn_pink_2+",image:"+R.drawable.served_by_24+",intent:SearchEmployee}";
                btn.put("btnEmployee", s);

                s = "{text:'Transfer Slip',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.purchase_24+",intent:SearchTransferSlip}";
                btn.put("btnTransferSlip", s);

                s = "{text:'Damage Lost',color:"+R.drawable.ds_btn_light_green+",image:"+R.drawable.g_item_damage_2_24+",intent:SearchDamageLost}";
                btn.put("btnDamage", s);
                s = "{text:'Adjustment',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.adjust_24+",intent:SearchAdjustment}";
                btn.put("btnAdjustment", s);

                // The \n is a real newline in the Java string, which gives a two-line button
                // label.
                s = "{text:'Item \nDiscount',color:"+R.drawable.ds_btn_green+",image:"+R.drawable.discount_24_gr+",intent:ItemDiscountActivity}";
                btn.put("btnItemDisc", s);
                s = "{text:'Bulk Offer',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.discount_24_gr+",intent:BulkOfferActivity}";
                btn.put("btnBulkOffer", s);
                s = "{text:'Discount \nCoupon',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.discount_24_gr+",intent:ItemDiscountActivity}";
                btn.put("btnDiscountCoupon", s);
                s = "{text:'Loyalty Rewards',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.discount_24_gr+",intent:LoyaltyRewardActivity}";
                btn.put("btnLoyalty", s);

                // Report keys affect layout. Only ids whose lowercase form contains "rpt" get
                // report widths and report wrap rules, so "btnRptItemStock" is sized as a report.
                // "btnReportItemStock" and "btnReportEndOfDay" are sized like ordinary buttons,
                // because "report" does not contain "rpt".
                if(Helper.isRetail) {
                    s = "{text:'End of Day',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Endofday,intent:WebViewActivity}";
                    btn.put("btnReportEndOfDay", s);
                    s = "{text:'Item Stock',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Itemstock,intent:WebViewActivity}";
                    btn.put("btnReportItemStock", s);
                } else {
                    // The two branches differ only in the Item Stock key, which decides whether
                    // that button gets report sizing on wide screens.
                    if (Helper.isWideScreen(ctx)) {
                        s = "{text:'End of Day',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Endofday,intent:WebViewActivity}";
                        btn.put("btnReportEndOfDay", s);
                        s = "{text:'Item Stock',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Itemstock,intent:WebViewActivity}";
                        btn.put("btnRptItemStock", s);
                    } else {
                        s = "{text:'End of Day',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Endofday,intent:WebViewActivity}";
                        btn.put("btnReportEndOfDay", s);
                        s = "{text:'Item Stock',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Itemstock,intent:WebViewActivity}";
                        btn.put("btnReportItemStock", s);
                    }
                }
                if(Helper.isRetail) {
                    s = "{text:'Sales Journal',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Salesjournal,intent:WebViewActivity}";
                    btn.put("btnRptSalesJournal", s);
                } else {
                    // Same split for Sales Journal: on wide screens its key contains "rpt" and
                    // gets report sizing, and on narrower screens it does not.
                    if(!Helper.isWideScreen(ctx)) {
                        s = "{text:'Sales Journal',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Salesjournal,intent:WebViewActivity}";
                        btn.put("btnReportSalesJournal", s);
                    } else {
                        s = "{text:'Sales Journal',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Salesjournal,intent:WebViewActivity}";
                        btn.put("btnRptSalesJournal", s);
                    }
                }
                s = "{text:'Damage Lost',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Damagelost,intent:WebViewActivity}";
                btn.put("btnRptDamageLost", s);
                s = "{text:'Transfer Slip',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Transferslip,intent:WebViewActivity}";
                btn.put("btnRptTransferSlip", s);

            } else {

                // Admin set for smaller devices. It offers the same screens as the large-device
                // set, but places the report buttons before purchasing and shortens the kitchen
                // order label.
                if (Helper.isRetail) {
                    s = "{text:'New Receipt',color:" + R.drawable.ds_btn_yello + ",image:" + R.drawable.g_sell_24 + ",intent:SalesReceiptActivity}";
                    btn.put("btnSale", s);
                } else {
                    s = "{text:'New Receipt',color:" + R.drawable.ds_btn_yello + ",image:" + R.drawable.g_sell_24 + ",intent:SalesReceiptResActivity}";
                    btn.put("btnSale", s);

                    s = "{text:'Kit Order',color:" + R.drawable.ds_btn_light_pink + ",image:" + R.drawable.create_order_24 + ",intent:SearchKitchenOrder}";
                    btn.put("btnKOrder", s);

                }

                s = "{text:'Return',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.g_return_purchase_24+",intent:SalesReturnActivity}";
                btn.put("btnSaleReturn", s);

                s = "{text:'Customer',color:"+R.drawable.ds_btn_pink_2+",image:"+R.drawable.g_group_24+",intent:SearchCustomer}";
                btn.put("btnCustomer", s);
                s = "{text:'Vendor',color:"+R.drawable.ds_btn_green+",image:"+R.drawable.g_ingredients_24+",intent:SearchVendor}";
                btn.put("btnVendor", s);
                s = "{text:'Item',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.g_shopping_basket_24+",intent:SearchProductEx}";
                btn.put("btnItem", s);
                if(!Helper.isRetail) {
                    s = "{text:'Table',color:" + R.drawable.ds_btn_light_green + ",image:" + R.drawable.table_24 + ",intent:SearchResTable}";
                    btn.put("btnTable", s);
                    s = "{text:'Main Menu',color:" + R.drawable.ds_btn_green + ",image:" + R.drawable.main_menu_24 + ",intent:SearchMainMenu}";
                    btn.put("btnMainMenu", s);
                }
                s = "{text:'Type',color:"+R.drawable.ds_btn_light_green+",image:"+R.drawable.type_24+",intent:SearchCategoryType}";
                btn.put("btnType", s);
                s = "{text:'Category',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_category_24+",intent:SearchCategory}";
                btn.put("btnCategory", s);
                s = "{text:'Item Size',color:"+R.drawable.ds_btn_green+",image:"+R.drawable.size_24+",intent:SearchItemSize}";
                btn.put("btnItemSize", s);
                s = "{text:'Color',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.color_24+",intent:SearchProductColor}";
                btn.put("btnColor", s);

                // These three keys use "Report", so here they take ordinary button sizing and
                // wrapping; only the Damage Lost and Transfer Slip reports below use "Rpt".
                s = "{text:'End of Day',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Endofday,intent:WebViewActivity}";
                btn.put("btnReportEndOfDay", s);
                s = "{text:'Item Stock',color:" + R.drawable.ds_btn_blue + ",image:" + R.drawable.g_news_24 + ",reportName:Itemstock,intent:WebViewActivity}";
                btn.put("btnReportItemStock", s);
                s = "{text:'Sales Journal',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Salesjournal,intent:WebViewActivity}";
                btn.put("btnReportSalesJournal", s);

                s = "{text:'Purchase Order',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.purchase_24+",intent:SearchPurchaseOrder}";
                btn.put("btnPurchaseOrder", s);
                s = "{text:'Receiving Voucher',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_receiving_voucher_24+",intent:SearchReceivingVoucher}";
                btn.put("btnReceivingVoucher", s);


                s = "{text:'Employee',color:"+R.drawable.ds_btn_pink_2+",image:"+R.drawable.served_by_24+",intent:SearchEmployee}";
                btn.put("btnEmployee", s);
                s = "{text:'Transfer Slip',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.purchase_24+",intent:SearchTransferSlip}";
                btn.put("btnTransferSlip", s);
                s = "{text:'Damage Lost',color:"+R.drawable.ds_btn_light_green+",image:"+R.drawable.g_item_damage_2_24+",intent:SearchDamageLost}";
                btn.put("btnDamage", s);
                s = "{text:'Adjustment',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.adjust_24+",intent:SearchAdjustment}";
                btn.put("btnAdjustment", s);

                s = "{text:'Item \nDiscount',color:"+R.drawable.ds_btn_green+",image:"+R.drawable.discount_24_gr+",intent:ItemDiscountActivity}";
                btn.put("btnItemDisc", s);
                s = "{text:'Bulk Offer',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.discount_24_gr+",intent:BulkOfferActivity}";
                btn.put("btnBulkOffer", s);
                s = "{text:'Discount \nCoupon',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.discount_24_gr+",intent:ItemDiscountActivity}";
                btn.put("btnDiscountCoupon", s);
                s = "{text:'Loyalty Rewards',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.discount_24_gr+",intent:LoyaltyRewardActivity}";
                btn.put("btnLoyalty", s);

                s = "{text:'Damage Lost',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Damagelost,intent:WebViewActivity}";
                btn.put("btnRptDamageLost", s);
                s = "{text:'Transfer Slip',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Transferslip,intent:WebViewActivity}";
                btn.put("btnRptTransferSlip", s);
            }

        }else {

            // Non-admin set, with no vendor, purchasing, adjustment, discount or loyalty buttons;
            // non-retail users get only Category among the catalogue screens.
            if (Helper.isRetail) {
                s = "{text:'New Receipt',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_sell_24+",intent:SalesReceiptActivity}";
                btn.put("btnSale", s);

            } else {
                s = "{text:'New Receipt',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_sell_24+",intent:SalesReceiptResActivity}";
                btn.put("btnSale", s);

                s = "{text:'Kit Order',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.create_order_24+",intent:SearchKitchenOrder}";
                btn.put("btnKOrder", s);
            }

            s = "{text:'Return',color:"+R.drawable.ds_btn_light_pink+",image:"+R.drawable.g_return_purchase_24+",intent:SalesReturnActivity}";
            btn.put("btnSaleReturn", s);

            s = "{text:'Customer',color:"+R.drawable.ds_btn_pink_2+",image:"+R.drawable.g_group_24+",intent:SearchCustomer}";
            btn.put("btnCustomer", s);
            s = "{text:'Employee',color:"+R.drawable.ds_btn_pink_2+",image:"+R.drawable.served_by_24+",intent:SearchEmployee}";
            btn.put("btnEmployee", s);
            s = "{text:'Item',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.g_shopping_basket_24+",intent:SearchProductEx}";
            btn.put("btnItem", s);
            if(!Helper.isRetail) {
                s = "{text:'Table',color:" + R.drawable.ds_btn_light_green + ",image:" + R.drawable.table_24 + ",intent:SearchResTable}";
                btn.put("btnTable", s);
                s = "{text:'Main Menu',color:" + R.drawable.ds_btn_green + ",image:" + R.drawable.main_menu_24 + ",intent:SearchMainMenu}";
                btn.put("btnMainMenu", s);
            }
            if(Helper.isRetail) {
                s = "{text:'Type',color:" + R.drawable.ds_btn_light_green + ",image:" + R.drawable.type_24 + ",intent:SearchCategoryType}";
                btn.put("btnType", s);
                s = "{text:'Category',color:" + R.drawable.ds_btn_yello + ",image:" + R.drawable.g_category_24 + ",intent:SearchCategory}";
                btn.put("btnCategory", s);
                s = "{text:'Item Size',color:" + R.drawable.ds_btn_green + ",image:" + R.drawable.size_24 + ",intent:SearchItemSize}";
                btn.put("btnItemSize", s);
                s = "{text:'Color',color:" + R.drawable.ds_btn_sky + ",image:" + R.drawable.color_24 + ",intent:SearchProductColor}";
                btn.put("btnColor", s);
            } else {
                s = "{text:'Category',color:"+R.drawable.ds_btn_yello+",image:"+R.drawable.g_category_24+",intent:SearchCategory}";
                btn.put("btnCategory", s);
            }

            s = "{text:'Transfer Slip',color:"+R.drawable.ds_btn_sky+",image:"+R.drawable.purchase_24+",intent:SearchTransferSlip}";
            btn.put("btnTransferSlip", s);
            s = "{text:'Damage Lost',color:"+R.drawable.ds_btn_light_green+",image:"+R.drawable.g_item_damage_2_24+",intent:SearchDamageLost}";
            btn.put("btnDamage", s);
            // Only End of Day uses a "Report" key here; the other four report buttons use "Rpt"
            // and get report sizing.
            s = "{text:'End of Day',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Endofday,intent:WebViewActivity}";
            btn.put("btnReportEndOfDay", s);
            s = "{text:'Item Stock',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Itemstock,intent:WebViewActivity}";
            btn.put("btnRptItemStock", s);
            s = "{text:'Damage Lost',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Damagelost,intent:WebViewActivity}";
            btn.put("btnRptDamageLost", s);
            s = "{text:'Sales Journal',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Salesjournal,intent:WebViewActivity}";
            btn.put("btnRptSalesJournal", s);
            s = "{text:'Transfer Slip',color:"+R.drawable.ds_btn_blue+",image:"+R.drawable.g_news_24+",reportName:Transferslip,intent:WebViewActivity}";
            btn.put("btnRptTransferSlip", s);


        }

        // This single map is the one later read as alButton.get(0) for page counting.
        alButton.add(btn);

        // First page container. The loop attaches it to alPage only when the first button is
        // added, so with no buttons alPage stays empty.
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackgroundResource(R.drawable.blur_01);
        frame.setPadding(60, 60, 60 , 60);
        // Row-wrapping, centred flex container. Rows break when they are full and also wherever a
        // button sets setWrapBefore.
        FlexboxLayout flex = new FlexboxLayout(ctx);
        FlexboxLayout.LayoutParams lpFlex = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flex.setFlexWrap(FlexWrap.WRAP);
        flex.setJustifyContent(JustifyContent.CENTER);
        flex.setAlignItems(AlignItems.CENTER);
        flex.setAlignContent(AlignContent.CENTER);
        flex.setFlexDirection(FlexDirection.ROW);
        lpFlex.setAlignSelf(AlignSelf.CENTER);
        // ctr counts buttons in the current row, pageCtr counts buttons on the current page
        int ctr = 0;
        int pageCtr = 0;
        // Becomes true once the current page's frame has been appended to alPage, so each page is
        // appended once, on its first button.
        boolean pageSaved = false;
        for(LinkedHashMap aButton : alButton) {
            for (Object obj : aButton.entrySet()) {
                ctr ++;
                // Both counters include the current button, so ctr is its 1-based position in the
                // row and pageCtr its position on the page.
                pageCtr ++;

                Map.Entry btnData= (Map.Entry)obj;
                String id = btnData.getKey().toString();
                String btnProperties = btnData.getValue().toString();

                String text = Helper.getProperty("text", btnProperties);
                String img = Helper.getProperty("image", btnProperties);
                String color = Helper.getProperty("color", btnProperties);
                String intent = Helper.getProperty("intent", btnProperties);
                String reportName = Helper.getProperty("reportName", btnProperties);

                Button button = new Button(this);
                // Every button is 95sp tall, converted to pixels with the display metrics so it
                // scales with the user's font size setting.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 95, getResources().getDisplayMetrics());
                int width;

                // report buttons get a wider layout depending on the screen
                if(id.toLowerCase().contains("rpt")) {
                    // Report widths in sp. On large devices they are 95 outside tablet mode; in
                    // tablet mode they are 127 for retail, 190 for non-retail on narrow screens
                    // and 143 for non-retail on wide screens. On smaller devices reports are 143,
                    // and ordinary buttons are 95 everywhere.
                    if(Helper.isLargeDevice(ctx)) {
                        if(!Helper.isTabletMode)
                            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Helper.isRetail ? 95 : (Helper.isWideScreen(ctx) ? 95 : 95), getResources().getDisplayMetrics());
                        else
                            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Helper.isRetail ? 127 : (!Helper.isWideScreen(ctx) ? 190 : 143), getResources().getDisplayMetrics());
                    } else {
                        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 143, getResources().getDisplayMetrics());
                    }
                } else {
                    width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 95, getResources().getDisplayMetrics());
                }

                button.setWidth(width);
                button.setHeight(height);
                button.setText(text);
                // Each button gets fresh params, so a forced row break on one button never carries
                // over to the next.
                FlexboxLayout.LayoutParams lpb = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Forced row breaks: setWrapBefore starts a new row at this button, and ctr
                // restarts at 1 because this button is now the first in its row.
                if(id.toLowerCase().contains("rpt")) {
                    if (Helper.isLargeDevice(ctx)) {
                        // Report rule on large devices: on wide screens the break comes at
                        // position 9 (exactly 9 for retail, 9 or later otherwise), and on others
                        // at position 5. ctr counts ordinary and report buttons together, so where
                        // a report breaks depends on what precedes it in the row.
                        if ((Helper.isWideScreen(ctx) ? (Helper.isRetail ? ctr == 9 : ctr >= 9) : ctr == 5)) {
                            lpb.setWrapBefore(true);
                            ctr = 1;
                        }
                    } else {
                        // On smaller devices a report at position 3 or later starts a new row, so
                        // the 3rd button wraps and becomes 1, the next is 2, and the one after
                        // wraps again. This gives rows of two.
                        if (ctr >= 3) {
                            lpb.setWrapBefore(true);
                            ctr = 1;
                        }
                    }
                } else {
                    if (Helper.isLargeDevice(ctx)) {
                        // Ordinary buttons on large devices break at position 9 on wide screens (8
                        // for non-retail in tablet mode), giving rows of 8 (or 7). Narrower large
                        // screens break at 5, giving rows of 4: the 5th button wraps and resets
                        // ctr to 1, and the 6th gets 2.
                        if ((Helper.isWideScreen(ctx) ?  ctr == (Helper.isRetail ? 9 : (Helper.isTabletMode ? 8 : 9)) : ctr == 5)) {
                            lpb.setWrapBefore(true);
                            ctr = 1;
                        }
                    } else {
                        // Smaller devices break at position 4, so ordinary buttons sit three to a
                        // row.
                        if (ctr == 4) {
                            lpb.setWrapBefore(true);
                            ctr = 1;
                        }
                    }
                }

                lpb.topMargin = 0;
                lpb.leftMargin = 0;

                button.setLayoutParams(lpb);
                // Background and icon ids come from the descriptor as decimal strings; a
                // non-numeric value throws NumberFormatException and stops onCreate.
                button.setBackgroundResource(Integer.parseInt(color));

                // The icon is placed above the text at its intrinsic size.
                button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(Integer.parseInt(img)), null, null);
                // Top padding in pixels pushes the icon down, by more on smaller devices.
                button.setPadding(0, Helper.isLargeDevice(ctx) ? 20 : 40 , 0, 0);

                // A descriptor with an empty intent produces a button with no click action.
                if(!intent.equals("")) {

                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // The target class is resolved by reflection from the descriptor's
                                // intent name in package com.cf.pos; if no such class exists, the
                                // click only prints a stack trace.
                                String strClass = "com.cf.pos." + intent;
                                Intent myIntent = new Intent(DashboardActivity.this, Class.forName(strClass));
                                // The target screen receives the button text as "label", and
                                // screens whose class name contains "search" also receive parent
                                // "dashboard".
                                myIntent.putExtra("label", ((Button) v).getText().toString());
                                if (intent.toLowerCase().contains("search"))
                                    myIntent.putExtra("parent", "dashboard");
                                // WebViewActivity buttons whose reportName matches one of the five
                                // reports build and show the report in place, then return without
                                // starting the intent. An unmatched reportName falls through and
                                // starts WebViewActivity itself.
                                if (intent.toLowerCase().contains("webview")) {
                                    if(reportName.toLowerCase().contains("endofday")) {
                                        // End of Day uses today's date as yyyy-MM-dd in the
                                        // device's default time zone, with an empty store code.
                                        // The query goes through Helper.getJsonData, and the
                                        // result is passed to Helper.showReport as the viewID
                                        // argument together with a fixed grid markup.
                                        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime());
                                        final String strQry = Helper.getEndOfDayQuery(strDate, "" );
                                        final String viewID = Helper.getJsonData(strQry, null);
                                        final String gridView = "<div id='foo' data-role='view' data-init='onInit' data-stretch='true'><div id='grid'></div></div>";
                                        HashMap hmData = new HashMap();
                                        hmData.put("date", strDate);
                                        hmData.put("store_code", "");
                                        Helper.showReport(ctx, "End of Day", gridView, viewID, hmData.toString(), "100%", "3px", "left", true);
                                        return;
                                    } else if(reportName.toLowerCase().contains("itemstock")) {
                                        // Item Stock takes no date and passes an empty map, whose
                                        // toString is "{}".
                                        final String strQry = Helper.getItemStockQuery();
                                        final String viewID = Helper.getJsonData(strQry, null);
                                        final String gridView = "<div id='foo' data-role='view' data-init='onInit' data-stretch='true'><div id='grid'></div></div>";
                                        HashMap hmData = new HashMap();
                                        Helper.showReport(ctx, "Item Stock", gridView, viewID, hmData.toString(), "100%", "3px", "left", true);
                                        return;
                                    } else if(reportName.toLowerCase().contains("salesjournal")) {
                                        // Today is passed as both the start and end of the range,
                                        // so the journal covers the current day only.
                                        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime());
                                        final String strQry = Helper.getSalesJournalQuery(strDate, strDate, "");
                                        final String viewID = Helper.getJsonData(strQry, null);
                                        final String gridView = "<div id='foo' data-role='view' data-init='onInit' data-stretch='true'><div id='grid'></div></div>";
                                        HashMap hmData = new HashMap();
                                        Helper.showReport(ctx, "Sales Journal", gridView, viewID, hmData.toString(), "100%", "3px", "left", true);
                                        return;
                                    } else if(reportName.toLowerCase().contains("damagelost")) {
                                        // Same single-day range as the Sales Journal.
                                        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime());
                                        final String strQry = Helper.getDamageLostQuery(strDate, strDate, "");
                                        final String viewID = Helper.getJsonData(strQry, null);
                                        final String gridView = "<div id='foo' data-role='view' data-init='onInit' data-stretch='true'><div id='grid'></div></div>";
                                        HashMap hmData = new HashMap();
                                        Helper.showReport(ctx, "Damage Lost", gridView, viewID, hmData.toString(), "100%", "3px", "left", true);
                                        return;
                                    } else if(reportName.toLowerCase().contains("transferslip")) {
                                        // Same single-day range as the Sales Journal.
                                        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime());
                                        final String strQry = Helper.getTransferSlipQuery(strDate, strDate, "");
                                        final String viewID = Helper.getJsonData(strQry, null);
                                        final String gridView = "<div id='foo' data-role='view' data-init='onInit' data-stretch='true'><div id='grid'></div></div>";
                                        HashMap hmData = new HashMap();
                                        Helper.showReport(ctx, "Transfer Slip", gridView, viewID, hmData.toString(), "100%", "3px", "left", true);
                                        return;
                                    }
                                }
                                // Reached for non-report screens, and for WebViewActivity when
                                // reportName matched none of the reports above.
                                startActivity(myIntent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // Page break: when this button would exceed capacity, a new frame and flex are
                // created and both counters restart at 1 for this button. With 15 per page and 20
                // buttons, buttons 1–15 fill page 0 and button 16 opens page 1, which holds 16–20.
                // That matches getCount's ceil(20/15) = 2.
                if(pageCtr > buttonPerPage)
                    if(alButton.get(0).size() > buttonPerPage) {
                        ctr = 1;
                        pageCtr = 1;
                        pageSaved = false;
                        frame = new FrameLayout(ctx);
                        frame.setBackgroundResource(R.drawable.blur_01);
                        frame.setPadding(60, 60, 60, 60);

                        flex = new FlexboxLayout(ctx);
                        lpFlex = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Pages after the first also set the background on the flex itself, not
                        // only on the frame.
                        flex.setBackgroundResource(R.drawable.blur_01);
                        flex.setFlexWrap(FlexWrap.WRAP);
                        flex.setJustifyContent(JustifyContent.CENTER);
                        flex.setAlignItems(AlignItems.CENTER);
                        flex.setAlignContent(AlignContent.CENTER);
                        flex.setFlexDirection(FlexDirection.ROW);
                        lpFlex.setAlignSelf(AlignSelf.CENTER);
                    }
                // The button goes into whichever flex is current, which after a page break is the
                // new one.
                flex.addView(button);
                // The first button of each page attaches the flex to its frame and appends the
                // frame to alPage, so the alPage index equals the page number.
                if(!pageSaved) {
                    frame.addView(flex);

                    alPage.add(frame);
                    pageSaved = true;
                }

                Log.d("Key",obj.toString());
            }
        }

        // The pager's views come from alPage, so the pager is set up only after the loop has built
        // every page.
        mViewPager = findViewById(R.id.pager);

        CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stored in Helper so that onResume can return to the same page.
                Helper.currentPage = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        CircleIndicator myIndicator = findViewById(R.id.indicator);
        // The indicator takes its dot count from the adapter's getCount, one dot per page.
        myIndicator.setViewPager(mViewPager);

        // Tips are shown once, and only in tablet mode; the flag is cleared and saved to
        // preferences before the tips are shown, so later launches skip them.
        if(Helper.showTips && Helper.isTabletMode) {
            Log.d("FirstTime", ""+Helper.showTips);
            Helper.showTips = false;
            Helper.savePrefBoolean(ctx, "showtips", Helper.showTips);
            Helper.showTips(ctx);
        }

    }

    /**
     * Pager adapter over the frames built in onCreate: it hands out the stored page for each
     * position instead of creating views.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Page count is the button count divided by buttonPerPage, rounded up: 20 buttons at
            // 15 per page give ceil(1.33) = 2, and 0 buttons give 0.
            return (int) Math.ceil((float)alButton.get(0).size() / buttonPerPage);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("POS Pos ", ""+position);

            // The same frame is reused each time its page is shown, so destroyItem must remove it
            // from the container before it can be added again.
            View vw = (View) alPage.get(position);
            container.addView(vw);

            return vw;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page from the pager but keeps it in alPage for reuse.
            container.removeView((FrameLayout) object);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        // Save is hidden on the dashboard; the license item is made visible only for editions
        // other than DEMO and FREE.
        mnu.findItem(R.id.save).setVisible(false);
        if(!Helper.edition.equals("DEMO") && !Helper.edition.equals("FREE"))
            menu.findItem(R.id.action_license).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Every menu action is dispatched by Helper using the item id, and the super call's result
        // is returned in all cases.
        Helper.handleMenuItem(ctx, id);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Returns to the page saved by onPageSelected; onResume runs after onCreate, so mViewPager
        // is already set.
        mViewPager.setCurrentItem(Helper.currentPage);

    }

}
