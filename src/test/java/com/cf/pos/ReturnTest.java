/*
 * Tests sales returns under Robolectric. A return is opened from the dashboard, tied to an earlier
 * sale picked on SearchSale, filled with an item and saved. The stored rows and stock are then
 * checked in the local database or in a PosService's database. Before each test the return prefix
 * is set to SLR-, so return numbers read SLR-1, SLR-2. The SHOP rows give one Shirt at 100 with 5
 * on hand and sale SLS-0001 of customer 7, with 10% discount, 5% tax, 85 in cash and 200 by card.
 */
package com.cf.pos;

import static com.cf.pos.Device.text;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.PosService;

@RunWith(RobolectricTestRunner.class)
public class ReturnTest {
    /**
     * The sale's total of 285 is its 300, less 10% (30), plus 5% tax (15).
     */
    static final String[] SHOP = {
            "INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'SH', 'Shirts')",
            "INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'M', 'Medium')",
            "INSERT INTO TblItem (ItemID, ItemCode, CategoryID, ItemName, MeasureID, QuentityOnHand, SalePrice, AverageCost, LastCost)"
                    + " VALUES (1, 'T100', 1, 'Shirt', 1, 5, 100, 60, 60)",
            "INSERT INTO TblContact (ContactID, ContactCode, ContactType, FirstName) VALUES (7, 'CUS-7', 1, 'Cal')",
            "INSERT INTO TblSale (SaleID, InvoiceNo, InvoiceDate, ContactID, CashierID, CounterID, DiscountPercentage, TaxPercentage,"
                    + " SubTotal, TotalTk, PaymentType, CashAmount, CardAmount, AmountGiven) VALUES (1, 'SLS-0001', '2024-Jan-05 10:00:00',"
                    + " 7, 1, 1, 10, 5, 300, 285, '1', 85, 200, 285)"};

    /**
     * Set by each flow, so that its helpers and assertions can reach the open return screen.
     */
    SalesReturnActivity screen;

    @Before public void device() {
        Device.fresh();
        Device.registered().edit().putString("salereturnprefix", "SLR-").commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
    }

    /** Dashboard's Return tile, the sale picked on SearchSale, an item returned twice over, saved. */
    void returnTwoShirtsOfTheSale() {
        // The return number loads after start, so the test waits for SLR-1 before it taps
        // anything.
        screen = Robolectric.buildActivity(SalesReturnActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SalesReturnActivity.class).putExtra("label", "Return")).setup().get();
        waitFor(() -> text(screen, R.id.txtRetInvNo).equals("SLR-1"));

        // The receipt button starts SearchSale for a result. Its first row is SLS-0001, and
        // handing that result back fills in the invoice number and the card part of the payment,
        // 200.00.
        screen.findViewById(R.id.btnRetReceipt).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SearchSale sales = Robolectric.buildActivity(SearchSale.class, pick).setup().get();
        RecyclerView rv = sales.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(sales).getResultIntent());
        assertEquals("SLS-0001", text(screen, R.id.txtPInvNo));
        assertEquals("200.00", text(screen, R.id.txtCardRec));

        // The item list (SearchProductEx) hands back the picked item's code, as on the receipt.
        shadowOf(screen).clickMenuItem(R.id.item);
        // The item list is not started here. Its result, Method Item with code T100, is handed
        // straight to the screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("Method", "Item").putExtra("ItemCode", "T100"));
        ListView cart = screen.findViewById(R.id.listView);
        waitFor(() -> cart.getCount() == 1);
        // Plus raises the single line to 2 shirts, 200 in all. 10% off is 20 and 5% tax is 10,
        // which gives 190.00.
        screen.findViewById(R.id.btnPlus).performClick();
        ShadowLooper.idleMainLooper();
        // 200 less the sale's 10% plus its 5% tax
        assertEquals("190.00", text(screen, R.id.txtTotal));

        shadowOf(screen).clickMenuItem(R.id.save);
        // Saving empties the cart and moves the number on to SLR-2, which is how the test knows
        // the save has finished.
        waitFor(() -> cart.getCount() == 0 && text(screen, R.id.txtRetInvNo).equals("SLR-2"));
    }

    void checkSaved(Device.Db db) throws Exception {
        // The return keeps its code SLR-1, the sale's ID, invoice number and customer, the total
        // 190.00 and the sale's payment type 1. Its one line holds item 1, quantity 2, at 100.00.
        assertEquals("SLR-1|1|SLS-0001|7|190.00|1", db.value("SELECT SaleReturnCode || '|' || SaleID || '|' || InvoiceNo || '|' || ContactID"
                + " || '|' || printf('%.2f', TotalTk) || '|' || PaymentType FROM TblSaleReturn"));
        assertEquals("1|2.00|100.00", db.value("SELECT ItemID || '|' || printf('%.2f', ItemQuantity) || '|' || printf('%.2f', UnitePrice)"
                + " FROM TblSaleReturnDetail"));
        // Stock goes from 5 back up to 7 once the two shirts are returned.
        assertEquals(7.0, Double.parseDouble(db.value("SELECT QuentityOnHand FROM TblItem WHERE ItemID = 1")), 0.001);
    }

    @Test public void returnIsSavedAgainstTheSaleAndStockComesBack() throws Exception {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        returnTwoShirtsOfTheSale();
        checkSaved(Helper::firstValue);
    }

    /** The last shirt sold: the return's item list still shows it, it is added, and + goes past what is on hand. */
    @Test public void soldOutItemIsReturned() {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        // With no shirt on hand, the item list must still offer T100, and plus takes the line to 2
        // even though none are in stock.
        Helper.dbManager.getDatabase().execSQL("UPDATE TblItem SET QuentityOnHand = 0");
        screen = Device.start(SalesReturnActivity.class, new Intent().putExtra("label", "Return"));
        shadowOf(screen).clickMenuItem(R.id.item);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SearchProductEx items = Device.start(SearchProductEx.class, pick);
        SalesTest.tap(items.findViewById(R.id.recycler_view), R.id.itemcode, "T100");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        ListView cart = screen.findViewById(R.id.listView);
        waitFor(() -> cart.getCount() == 1);
        screen.findViewById(R.id.btnPlus).performClick();
        assertEquals("2.00", ((HashMap<?, ?>) cart.getAdapter().getItem(0)).get("Qty"));
    }

    @Test public void returnThroughTheServer() throws Exception {
        File file = File.createTempFile("pos-server", ".db");
        // createTempFile only reserves a unique path, and the empty file is removed before the
        // server gets it.
        file.delete();
        PosService server = Device.server(file);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = db.createStatement()) {
            for (String sql : SHOP) st.executeUpdate(sql);
            returnTwoShirtsOfTheSale();
            checkSaved(Device.query(st));
            // The local return table staying empty shows that the return was saved only on the
            // server.
            assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblSaleReturn"));
        } finally {
            server.stop();
            file.delete();
        }
    }
}
