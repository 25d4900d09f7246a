/*
 * Robolectric tests that drive the promotion screens (item discounts, discount coupons, bulk
 * offers, loyalty rewards and the offer picker) and the sales receipt that applies them, then
 * check the local tables and the on-screen totals. Before each test, device() resets and registers
 * the device and seeds two items and customer 7 with fixed IDs that the assertions rely on. The
 * picker helpers always click the button that starts the picker first, because Robolectric's
 * receiveResult needs that started intent; they then hand back a hand-built answer Intent. Receipt
 * work finishes asynchronously, so each step waits on the cart list before asserting.
 */
package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.settle;
import static com.cf.pos.Device.text;
import static com.cf.pos.Device.type;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import server.PosService;

/** Item discounts, discount coupons, bulk offers and loyalty rewards: their screens and their effect at sale. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Formatted the way start_dt is stored (year, three-letter month, two-digit day). Locale.US
     * keeps the month abbreviation in English whatever the machine's locale, so the string
     * comparisons in the SQL checks match.
     */
    final String today = new SimpleDateFormat("yyyy-MMM-dd", Locale.US).format(new Date());

    /**
     * Runs before every test, on a device that is fresh and registered. Apple is item 1 at 5.00
     * and Banana is item 2 at 3.00, each with 10 on hand. Later inserts and expected strings such
     * as "2|1.00|0.00|…" depend on these IDs and prices.
     */
    @Before public void device() {
        Device.fresh();
        Device.registered();
        // Two items (Apple 1, Banana 2) of one category, type and size; customer 7
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblCategoryType (CategoryTypeID, CategoryTypeCode, CategoryTypeName) VALUES (1, 'T', 'Food')");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName, CategoryTypeID) VALUES (1, 'F', 'Fruit', 1)");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'PC', 'Piece')");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, QuentityOnHand, RegPrice, SalePrice, AverageCost)"
                + " VALUES (1, 'A1', 'Apple', 1, 1, 10, 5, 5, 2), (2, 'B1', 'Banana', 1, 1, 10, 3, 3, 1)");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblContact (ContactID, ContactCode, ContactType, Titel, FirstName, LastName) VALUES (7, 'CU7', 1, 'Ms', 'Cara', 'Cole')");
    }

    /**
     * Asks the adapter for the row's view instead of reading laid-out children, so it works before
     * any layout pass. Each call builds a new view, and clicks on its buttons reach the adapter's
     * own listeners.
     */
    static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.lvItem);
        return list.getAdapter().getView(position, null, list);
    }

    /** The item picker's answer for item id/name (SearchProductEx returns Gson(ProductItem) under "item"). */
    static Intent picked(String code, String id, String name) {
        return new Intent().putExtra("Method", "Item").putExtra("ItemCode", code)
                .putExtra("item", "{\"ItemID\":\"" + id + "\",\"ItemCode\":\"" + code + "\",\"ItemName\":\"" + name + "\"}");
    }

    /** The item picked on the receipt from the item list once more, until the first line holds qty. */
    static void pick(SalesReceiptActivity sale, Intent item, String qty) {
        ListView cart = sale.findViewById(R.id.listView);
        sale.findViewById(R.id.btnSearch).performClick();
        shadowOf(sale).receiveResult(shadowOf(sale).getNextStartedActivityForResult().intent, Activity.RESULT_OK, item);
        waitFor(() -> cart.getAdapter().getCount() > 0 && qty.equals(((HashMap<?, ?>) cart.getAdapter().getItem(0)).get("Qty")));
    }

    /** Customer 7 picked on the receipt (SearchCustomer's answer), with the coupon discount the customer list shows. */
    static void pickCustomer(SalesReceiptActivity sale, String couponDisc) {
        sale.findViewById(R.id.btnCustomer).performClick();
        shadowOf(sale).receiveResult(shadowOf(sale).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("Method", "Customer").putExtra("CustomerID", "7").putExtra("ContactCode", "CU7")
                        .putExtra("Title", "Ms").putExtra("FirstName", "Cara").putExtra("LastName", "Cole")
                        .putExtra("contact", "{\"CusDisc\":\"" + couponDisc + "\"}"));
    }

    /** A new receipt with an Apple (5.00) picked from the item list. */
    static SalesReceiptActivity saleOfAnApple() {
        // setup() runs the full create/start/resume sequence, so the receipt's buttons are wired
        // before they are clicked.
        SalesReceiptActivity sale = Robolectric.buildActivity(SalesReceiptActivity.class).setup().get();
        sale.findViewById(R.id.btnSearch).performClick();
        shadowOf(sale).receiveResult(shadowOf(sale).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked("A1", "1", "Apple"));
        // Waits for the single Apple line, then settle() lets the remaining queued work finish so
        // the totals are final before the test reads them.
        waitFor(() -> ((ListView) sale.findViewById(R.id.listView)).getCount() == 1);
        settle();
        return sale;
    }

    /** Paid in cash and saved. */
    static void payAndSave(SalesReceiptActivity sale) {
        // Passes null for both tendered amounts, which SalesTest.payAndSave treats as a plain cash
        // payment. An empty cart afterwards shows that the receipt was saved and reset.
        SalesTest.payAndSave(sale, null, null);
        // The test waits on the empty cart instead of the save call, because the save finishes
        // asynchronously.
        waitFor(() -> ((ListView) sale.findViewById(R.id.listView)).getCount() == 0);
    }

    /**
     * One item discount taken through its whole life: saved from the menu, given items through
     * OfferItemActivity, edited, seen to have no effect at sale, and then deleted.
     */
    @Test public void itemDiscountAddedWithItemsEditedAndDeleted() {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), ItemDiscountActivity.class).putExtra("label", "Item \nDiscount");
        ItemDiscountActivity a = Robolectric.buildActivity(ItemDiscountActivity.class, tile).setup().get();
        // Lets the screen's delayed start-up work run before the fields are typed into.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        type(a, R.id.txtName, "Summer");
        type(a, R.id.txtDisc, "10");
        shadowOf(a).clickMenuItem(R.id.save);
        assertEquals("10", Helper.firstValue("SELECT disc FROM TblItemDiscount WHERE offer_name = 'Summer' AND active = 1 AND start_dt = '" + today + "'"));

        // Because the edit-items button starts the picker for a result, its intent is captured
        // here and later used to deliver the picker's answer back to this screen.
        row(a, 0).findViewById(R.id.btnItemEdit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("item", pick.intent.getStringExtra("display"));
        OfferItemActivity items = Robolectric.buildActivity(OfferItemActivity.class, pick.intent).setup().get();
        ListView list = items.findViewById(R.id.lvItem);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 1 holds Banana because the two seeded items are listed in order, as the "B1 -
        // Banana" label check confirms.
        CheckBox banana = list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox);
        assertEquals("B1 - Banana", banana.getText().toString());
        banana.performClick();
        shadowOf(items).clickMenuItem(R.id.save);
        assertEquals("Items", shadowOf(items).getResultIntent().getStringExtra("Method"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        // item_data holds the ticked items' IDs, so ticking only Banana leaves "2".
        assertEquals("2", Helper.firstValue("SELECT item_data FROM TblItemDiscount WHERE offer_name = 'Summer'"));

        row(a, 0).findViewById(R.id.btnEdit).performClick();
        type(a, R.id.txtDisc, "15");
        a.findViewById(R.id.btnSave).performClick();
        // Saving a new discount from the edit form keeps item_data, which gives "15|2" instead of
        // "15|".
        assertEquals("15|2", Helper.firstValue("SELECT disc || '|' || item_data FROM TblItemDiscount WHERE offer_name = 'Summer'"));

        // Item discounts not allowed (the default): two Bananas cost the full 6.00.
        SalesReceiptActivity sale = Robolectric.buildActivity(SalesReceiptActivity.class).setup().get();
        // Two scans at 3.00 each: 2 × 3.00 = 6.00, with no 15% taken off.
        for (int scan = 1; scan <= 2; scan++) pick(sale, picked("B1", "2", "Banana"), scan + ".00");
        assertEquals("6.00", text(sale, R.id.txtTotal));

        // The delete button asks for confirmation first, and the row is removed only after
        // confirm().
        row(a, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblItemDiscount"));
        assertEquals(0, ((ListView) a.findViewById(R.id.lvItem)).getAdapter().getCount());
    }

    /**
     * The discount coupon is saved with a server running, and that server is stopped in finally
     * even when an assertion fails.
     */
    @Test public void discountCouponSavedAndListedThroughTheServer() throws Exception {
        PosService server = Device.server(new File(tmp.getRoot(), "pos.db"));
        try {
            Intent tile = new Intent(RuntimeEnvironment.getApplication(), ItemDiscountActivity.class).putExtra("label", "Discount \nCoupon");
            ItemDiscountActivity a = Robolectric.buildActivity(ItemDiscountActivity.class, tile).setup().get();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            type(a, R.id.txtName, "VIP");
            type(a, R.id.txtDisc, "5");
            a.findViewById(R.id.btnSave).performClick();

            // Opening a second screen reloads the list, which proves the coupon was stored, while
            // the zero count in TblDiscountCoupon shows it was not written to the local table.
            ItemDiscountActivity again = Robolectric.buildActivity(ItemDiscountActivity.class, tile).setup().get();
            ListView list = again.findViewById(R.id.lvItem);
            waitFor(() -> list.getAdapter().getCount() == 1);
            View row = row(again, 0);
            assertEquals("VIP", text(row, R.id.offername));
            assertEquals("5", text(row, R.id.disc));
            assertEquals("Active", text(row, R.id.status));
            assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblDiscountCoupon"));

            // A delete the service can't take: the list still lays out without the row.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverurl", "127.0.0.1:1").commit();
            Helper.refreshSettings(RuntimeEnvironment.getApplication());
            row.findViewById(R.id.btnDelete).performClick();
            confirm();
            settle();
            // getChildCount counts only laid-out children, so the test forces a layout at an
            // arbitrary 480 × 800 size before counting.
            list.layout(0, 0, 480, 800);
            assertEquals(0, list.getChildCount());
        } finally {
            server.stop();
        }
    }

    /**
     * Buy 2 Apples and get 1 Banana. Each picker answer is delivered right after its button click,
     * so each answer lands on the field for its own button.
     */
    @Test public void bulkOfferAddedWithPickedItemsAndDeleted() {
        BulkOfferActivity a = Robolectric.buildActivity(BulkOfferActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BulkOfferActivity.class).putExtra("label", "Bulk Offer")).setup().get();
        type(a, R.id.txtName, "Buy 2 get 1");
        a.findViewById(R.id.btnBuyItem).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SearchProductEx.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked("A1", "1", "Apple"));
        type(a, R.id.txtBuyQty, "2");
        a.findViewById(R.id.btnGetItem).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked("B1", "2", "Banana"));
        type(a, R.id.txtGetQty, "1");
        a.findViewById(R.id.btnSave).performClick();
        // Expected values are buy item 1, buy quantity 2, get item 2, get quantity 1,
        // get_item_disc 0, active 1, and today's start date.
        assertEquals("1|2|2|1|0|1|" + today, Helper.firstValue("SELECT buy_item_id || '|' || buy_item_qty || '|' || get_item_id || '|' || get_item_qty"
                + " || '|' || get_item_disc || '|' || active || '|' || start_dt FROM TblBulkOffer WHERE offer_name = 'Buy 2 get 1'"));

        waitFor(() -> ((ListView) a.findViewById(R.id.lvItem)).getAdapter().getCount() == 1);
        View row = row(a, 0);
        assertEquals("Apple", text(row, R.id.buyitem));
        assertEquals("Banana", text(row, R.id.getitem));
        row.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblBulkOffer"));
    }

    /**
     * Buy 3 Apples and get 1 Banana free, from an offer inserted straight into the table with
     * dates that cover today.
     */
    @Test public void saleAddsTheFreeItemOfABulkOfferOnceEnoughIsBought() {
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblBulkOffer (offer_name, buy_item_id, buy_item_qty, get_item_id, get_item_qty,"
                + " get_item_disc, get_disc, active, start_dt, end_dt) VALUES ('B3G1', 1, 3, 2, 1, 0, 0, 1, '2020-Jan-01', '2099-Dec-31')");
        SalesReceiptActivity sale = Robolectric.buildActivity(SalesReceiptActivity.class).setup().get();
        ListView cart = sale.findViewById(R.id.listView);
        for (int scan = 1; scan <= 3; scan++) {
            pick(sale, picked("A1", "1", "Apple"), scan + ".00");
            // the offer's answer for this quantity has come back
            settle();
            // Scans 1 and 2 leave one line. The third scan meets buy_item_qty 3, and the Banana
            // line appears, giving two lines.
            assertEquals(scan < 3 ? 1 : 2, cart.getAdapter().getCount());
        }
        HashMap<?, ?> paid = (HashMap<?, ?>) cart.getAdapter().getItem(0), free = (HashMap<?, ?>) cart.getAdapter().getItem(1);
        // The free line is item 2, quantity 1.00, total 0.00. Its PK equals the paid Apple line's
        // PK, which ties the free item to the line that earned it.
        assertEquals("2|1.00|0.00|" + paid.get("PK"), free.get("ItemId") + "|" + free.get("Qty") + "|" + free.get("Total") + "|" + free.get("PK"));
    }

    /** 10% off three Apples: minus below three takes the discount back, and the total with it. */
    @Test public void bulkDiscountIsTakenBackWhenMinusGoesBelowTheOffer() {
        // get_item_disc 1 with get_disc 10 and the same item bought and got makes this a 10%
        // discount on the Apples instead of a free item.
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblBulkOffer (offer_name, buy_item_id, buy_item_qty, get_item_id, get_item_qty,"
                + " get_item_disc, get_disc, active, start_dt, end_dt) VALUES ('3 less 10%', 1, 3, 1, 0, 1, 10, 1, '2020-Jan-01', '2099-Dec-31')");
        // The bulk discount is applied only with item discounts allowed, so this preference is set
        // and the settings are reloaded before the receipt opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("allowitemdiscount", true).commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        SalesReceiptActivity sale = Robolectric.buildActivity(SalesReceiptActivity.class).setup().get();
        ListView cart = sale.findViewById(R.id.listView);
        for (int scan = 1; scan <= 3; scan++) {
            pick(sale, picked("A1", "1", "Apple"), scan + ".00");
            settle();
        }
        // 3 × 5.00 = 15.00, and 10% off gives 13.50.
        assertEquals("13.50", text(sale, R.id.txtTotal));
        sale.findViewById(R.id.btnMinus).performClick();
        settle();
        // Minus brings the line to two Apples. 2 × 5.00 = 10.00, with no discount on the line or
        // on the receipt total.
        assertEquals("10.00|10.00", ((HashMap<?, ?>) cart.getAdapter().getItem(0)).get("Total") + "|" + text(sale, R.id.txtTotal));
    }

    /**
     * Saves a reward with a 0.10 a_rate, a c_rate of 1 and a target of 100, then checks the points
     * a customer with an earlier 120.00 sale sees at sale.
     */
    @Test public void loyaltyRewardAddedAndDeletedAndPointsShownAtSale() {
        LoyaltyRewardActivity a = Robolectric.buildActivity(LoyaltyRewardActivity.class).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        type(a, R.id.txtName, "Gold");
        type(a, R.id.txtARate, "0.10");
        type(a, R.id.txtCRate, "1");
        type(a, R.id.txtATarget, "100");
        shadowOf(a).clickMenuItem(R.id.save);
        // The saved a_rate reads back as "0.1", because SQLite prints the stored number without
        // the trailing zero.
        assertEquals("0.1|1|100|1", Helper.firstValue("SELECT a_rate || '|' || c_rate || '|' || a_target || '|' || active FROM TblReward WHERE offer_name = 'Gold'"));

        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblSale (InvoiceNo, ContactID, TotalTk) VALUES ('INV1', 7, 120)");
        SalesReceiptActivity sale = Robolectric.buildActivity(SalesReceiptActivity.class).setup().get();
        pickCustomer(sale, "");
        // The redeem text ends with a line showing 120, from the one recorded 120.00 sale of
        // customer 7.
        assertTrue(text(sale, R.id.txtRedeem).endsWith("\n120"));
        assertEquals(View.VISIBLE, sale.findViewById(R.id.btnRedeem).getVisibility());

        row(a, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblReward"));
    }

    /** A 10% coupon and 10% tax on 5.00: tax is taken on the undiscounted 5.00 and saved as the total was built. */
    @Test public void couponSaleSavesTheTaxItsTotalWasBuiltFrom() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("vattaxamt", "10").commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        SalesReceiptActivity sale = saleOfAnApple();
        pickCustomer(sale, "10");
        assertEquals("5.00", text(sale, R.id.txtTotal));
        payAndSave(sale);
        // printf formats each column to two decimals, so the stored REAL values can be compared as
        // text.
        assertEquals("5.00|0.50|0.50|5.00", Helper.firstValue("SELECT printf('%.2f', SubTotal) || '|' || printf('%.2f', DiscountTk)"
                + " || '|' || printf('%.2f', TaxTk) || '|' || printf('%.2f', TotalTk) FROM TblSale"));
    }

    /** 100 points (1.00) redeemed on a 5.00 sale: the 4.00 paid earns 4 points, and the 100 redeemed are gone. */
    @Test public void redeemedPointsAreTakenOff() {
        // An a_rate of 0.01 makes 100 points worth 1.00, and the earlier 100.00 sale by customer 7
        // supplies those points.
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblReward (offer_name, a_rate, c_rate, a_target, active, start_dt, end_dt)"
                + " VALUES ('Gold', 0.01, 1, 50, 1, '2020-Jan-01', '2099-Dec-31')");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblSale (InvoiceNo, ContactID, TotalTk) VALUES ('INV1', 7, 100)");
        SalesReceiptActivity sale = saleOfAnApple();
        pickCustomer(sale, "");
        sale.findViewById(R.id.btnRedeem).performClick();
        confirm();
        // 5.00 − 1.00 redeemed = 4.00.
        assertEquals("4.00", text(sale, R.id.txtTotal));
        payAndSave(sale);
        // Picks the customer again on the reset receipt so the points are read after the save: 100
        // − 100 redeemed + 4 earned = 4.
        pickCustomer(sale, "");
        assertTrue(text(sale, R.id.txtRedeem).endsWith("\n4"));
    }

    /**
     * SearchOffer opened with table "loyalty" lists TblReward rows, and clicking one returns its
     * ID and a JSON description of the offer.
     */
    @Test public void exportPicksAnOfferFromItsTable() {
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblReward (id, offer_name, start_dt, end_dt, active) VALUES (4, 'Gold', '2020-Jan-01', '2099-Dec-31', 1)");
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SearchOffer.class).putExtra("parent", "ix").putExtra("table", "loyalty");
        SearchOffer a = Robolectric.buildActivity(SearchOffer.class, pick).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        Device.row(rv, 0).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("ProductOffer|4", result.getStringExtra("Method") + "|" + result.getStringExtra("ID"));
        assertTrue(result.getStringExtra("productoffer").contains("\"OfferName\":\"Gold\""));
        // The stored start and end dates come back in day-month-year order, followed by the active
        // state.
        assertTrue(result.getStringExtra("productoffer").contains("01-01-2020 to 31-12-2099, Active"));
    }
}
