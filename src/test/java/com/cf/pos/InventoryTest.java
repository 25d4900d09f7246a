/*
 * Runs the purchase, receiving, transfer, damage, adjustment and payment screens end to end and
 * checks the rows they write and the shirt's stock on hand. device() sets a code prefix for each
 * document type, refreshes Helper's settings and seeds the SHOP rows. The static helpers model the
 * user's steps, and most tests chain them: open a list from the dashboard, add through its menu,
 * open its first row, pick from a picker, type a line quantity and save. onHand() reads the single
 * item's stock as two-decimal text and is checked after each save. receiveTheOrder runs twice,
 * once locally and once against a server, with a Device.Db choosing where its checks read.
 */
package com.cf.pos;

import static com.cf.pos.Device.start;
import static com.cf.pos.Device.text;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.PosService;

/** Purchase orders, receiving vouchers, transfer slips, damage/lost, stock adjustments and customer payments. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /** A shirt (10 on hand, cost 60), a vendor, a second store, a customer owing 200 + 50, an open purchase order of 5 shirts. */
    static final String[] SHOP = {
            "INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'SH', 'Shirts')",
            "INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'M', 'Medium')",
            "INSERT INTO TblItem (ItemID, ItemCode, CategoryID, ItemName, MeasureID, QuentityOnHand, SalePrice, OrderCost, LastCost)"
                    + " VALUES (1, 'T100', 1, 'Shirt', 1, 10, 100, 60, 60)",
            "INSERT INTO TblStore (StoreID, StoreCode, StoreName, CompanyID) VALUES (2, 'S2', 'Second Store', 1)",
            "INSERT INTO TblContact (ContactID, ContactCode, ContactType, CompanyName, FirstName, LastName) VALUES (3, 'VEN-3', 0, 'Acme', 'Vic', 'Vendor')",
            "INSERT INTO TblContact (ContactID, ContactCode, ContactType, CompanyName, FirstName, LastName, StoreID) VALUES (7, 'CUS-7', 1, '', 'Cal', 'Cust', 1)",
            "INSERT INTO TblSale (SaleID, InvoiceNo, InvoiceDate, ContactID, TotalTk, AmountGiven) VALUES (1, 'SLS-1', '2024-Jan-05 10:00:00', 7, 285, 85)",
            "INSERT INTO TblSale (SaleID, InvoiceNo, InvoiceDate, ContactID, TotalTk, AmountGiven) VALUES (2, 'SLS-2', '2024-Feb-05 10:00:00', 7, 50, 0)",
            "INSERT INTO TblPurchaseOrder (PurchaseOrderID, PurchaseOrderCode, PurchaseOrderDate, OrderStatus, ContactID, SubTotal, TotalTk)"
                    + " VALUES (1, 'PO-7', '2024-01-02', 1, 3, 300, 300)",
            "INSERT INTO TblPurchaseOrderDetail (PurchaseOrderID, ItemID, ItemQuantity, UnitCost, TotalCost) VALUES (1, 1, 5, 60, 300)"};

    @Before public void device() {
        Device.fresh();
        // Prefixes for purchase orders, vouchers, transfers, damage slips and payments; the codes
        // asserted below (PO-8, RV-1, TR-1, DM-1, PAY-1) are built from them.
        Device.registered().edit().putString("poprefix", "PO-").putString("voucherprefix", "RV-").putString("trprefix", "TR-")
                .putString("dmprefix", "DM-").putString("payprefix", "PAY-").commit();
        // Called after the commit, so the asserted codes below come from the prefixes just
        // written.
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
    }

    static String onHand() {
        // SHOP holds one item, so the first row is the shirt. printf turns the stored quantity
        // into fixed two-decimal text such as 10.00.
        return Helper.firstValue("SELECT printf('%.2f', QuentityOnHand) FROM TblItem");
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Opens a list from the dashboard, once its rows show. */
    static Activity list(Class<? extends Activity> screen) {
        // Starts the list with the dashboard as its parent and waits for rows, because the list
        // fills asynchronously.
        Activity list = start(screen, intent(screen).putExtra("parent", "dashboard"));
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() > 0);
        return list;
    }

    /** The list's Add menu item: the new document's screen, started from the intent the list builds. */
    static <T extends Activity> T add(Class<? extends Activity> listScreen, Class<T> form) {
        Activity list = start(listScreen, intent(listScreen).putExtra("parent", "dashboard"));
        shadowOf(list).clickMenuItem(R.id.add);
        // The form is built from the intent the list started, so whatever extras the list sets
        // reach it.
        return start(form, shadowOf(list).getNextStartedActivity());
    }

    /** The row the list's first row opens for editing. */
    static <T extends Activity> T edit(Class<? extends Activity> listScreen, Class<T> form) {
        Activity list = list(listScreen);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // The list is newest first, so row 0 is the document saved last in the test.
        return start(form, shadowOf(list).getNextStartedActivity());
    }

    /** Taps the button, picks the first row of the picker it starts and hands the picker's result back. */
    @SuppressWarnings("unchecked")
    static void pick(Activity form, int button) throws Exception {
        form.findViewById(button).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker's class comes from the intent, so one helper serves the vendor, item, order
        // and customer pickers, and it always takes the first row.
        Activity picker = start((Class<Activity>) Class.forName(pick.getComponent().getClassName()), pick);
        RecyclerView rv = picker.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Taps line n and types its quantity into the dialog. */
    static void quantity(Activity form, int list, int n, String qty) {
        ListView lines = form.findViewById(list);
        // Rows must be populated before a click; the dialog's view is typed into as an EditText,
        // then its positive button is pressed and the looper idled so the line updates.
        shadowOf(lines).populateItems();
        shadowOf(lines).performItemClick(n);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(qty);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.save);
        // Waits until the form finishes. A refused save never gets there, so the transfer test
        // clicks save directly where it expects a refusal.
        waitFor(form::isFinishing);
    }

    @Test public void purchaseOrderIsSavedWithItsLinesAndOpensAgain() throws Exception {
        PurchaseOrderActivity po = add(SearchPurchaseOrder.class, PurchaseOrderActivity.class);
        // The open order PO-7 is the highest code, so the new order gets the next number, 8.
        waitFor(() -> text(po, R.id.txtPo).equals("PO-8"));
        pick(po, R.id.btnVendor);
        pick(po, R.id.btnAddItem);
        quantity(po, R.id.lvItem, 0, "5");
        ((EditText) po.findViewById(R.id.txtDisc)).setText("10");
        // 5 shirts at 60 make 300; the 10 typed as discount takes 30 off, leaving 270.
        assertEquals("270.00", text(po, R.id.txtTotal));
        save(po);

        assertEquals("PO-8|3|1|300|30|270", Helper.firstValue("SELECT PurchaseOrderCode || '|' || ContactID || '|' || OrderStatus || '|' || SubTotal"
                + " || '|' || DiscountTk || '|' || TotalTk FROM TblPurchaseOrder WHERE PurchaseOrderID = 2"));
        assertEquals("1|5|60|300", Helper.firstValue("SELECT ItemID || '|' || ItemQuantity || '|' || UnitCost || '|' || TotalCost"
                + " FROM TblPurchaseOrderDetail WHERE PurchaseOrderID = 2"));
        // Saving a purchase order leaves stock untouched at 10.
        assertEquals("10.00", onHand());

        // The list shows the newest order first; it opens with its vendor and lines.
        PurchaseOrderActivity again = edit(SearchPurchaseOrder.class, PurchaseOrderActivity.class);
        assertEquals("PO-8", text(again, R.id.txtPo));
        // The vendor is shown as its code and company name.
        assertEquals("VEN-3 Acme", text(again, R.id.txtVendor));
        assertEquals(1, ((ListView) again.findViewById(R.id.lvItem)).getCount());
        assertEquals("5.00", text(again, R.id.txtTotalQty));
    }

    /** A voucher against the open order: its lines received, the shirts added to the stock on hand, taken out again when it is deleted. */
    void receiveTheOrder(Device.Db db) throws Exception {
        VoucherActivity rv = add(SearchReceivingVoucher.class, VoucherActivity.class);
        waitFor(() -> text(rv, R.id.txtRv).equals("RV-1"));
        // Picking PO-7 fills the vendor and the order's lines.
        pick(rv, R.id.txtPo);
        assertEquals("PO-7", text(rv, R.id.txtPo));
        assertEquals("VEN-3 Acme", text(rv, R.id.txtVendor));
        ((EditText) rv.findViewById(R.id.txtInvNo)).setText("INV-55");
        ((EditText) rv.findViewById(R.id.txtFreight)).setText("15");
        // The order's 300 plus freight 15 makes 315.
        assertEquals("315.00", text(rv, R.id.txtTotal));
        save(rv);
        // Checks read through db, so the same steps verify either the local database or the
        // server's file.
        assertEquals("RV-1|1|3|INV-55|315", db.value("SELECT PurchaseReceiveCode || '|' || PurchaseOrdeID || '|' || ContactID || '|' || InvoiceNo"
                + " || '|' || TotalTk FROM TblPurchaseReceive"));
        // Receiving 5 raises stock from 10 to 15.
        assertEquals(15.0, Double.parseDouble(db.value("SELECT QuentityOnHand FROM TblItem")), 0.001);

        Activity list = list(SearchReceivingVoucher.class);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performLongClick();
        shadowOf(list).clickMenuItem(R.id.delete);
        Device.confirm();
        // The delete finishes asynchronously; the test polls until the voucher is gone and stock
        // is back to 10.
        waitFor(() -> "0|10.00".equals(db.value("SELECT (SELECT COUNT(*) FROM TblPurchaseReceive) || '|' || printf('%.2f', QuentityOnHand) FROM TblItem")));
    }

    @Test public void voucherReceivesThePurchaseOrder() throws Exception {
        // Helper::firstValue serves as the Device.Db, so every check reads the local database.
        receiveTheOrder(Helper::firstValue);
    }

    @Test public void voucherThroughTheServer() throws Exception {
        File file = File.createTempFile("pos-server", ".db");
        // Only a fresh path is wanted, so the empty temp file is removed before the server opens
        // it.
        file.delete();
        PosService server = Device.server(file);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = db.createStatement()) {
            for (String sql : SHOP) st.executeUpdate(sql);
            // Device.query(st) reads the server's file through the open JDBC statement.
            receiveTheOrder(Device.query(st));
            // The local stock still reads 10.00 after the run.
            assertEquals("10.00", onHand());
        } finally {
            server.stop();
            file.delete();
        }
    }

    @Test public void transferSlipMovesStockToTheOtherStoreAndAnEditTakesItBack() throws Exception {
        TransferSlipActivity ts = add(SearchTransferSlip.class, TransferSlipActivity.class);
        waitFor(() -> text(ts, R.id.txtTr).equals("TR-1"));
        // The From store starts on the device's own store, S1.
        assertEquals("S1", ((Helper.GenericData) ((Spinner) ts.findViewById(R.id.spFromStore)).getSelectedItem()).getGenericDataCode());
        pick(ts, R.id.btnAddItem);
        quantity(ts, R.id.lvItem, 0, "3");
        shadowOf(ts).clickMenuItem(R.id.save);
        // With both stores alike the save is refused with a toast, and the form stays open.
        assertEquals("Select two different stores.", ShadowToast.getTextOfLatestToast());
        ((Spinner) ts.findViewById(R.id.spToStore)).setSelection(2);
        save(ts);
        assertEquals("TR-1|1|2|3", Helper.firstValue("SELECT TransferCode || '|' || FromStoreID || '|' || ToStoreID || '|' || ItemQty FROM TblTransferSlip"));
        // Sending 3 drops stock from 10 to 7.
        assertEquals("7.00", onHand());

        // A slip selected in the list stays highlighted when the list redraws.
        Activity list = list(SearchTransferSlip.class);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        rv.getChildAt(0).performLongClick();
        // After a redraw and a settled layout, the long-clicked row must still show as selected.
        rv.getAdapter().notifyDataSetChanged();
        waitFor(() -> !rv.isLayoutRequested());
        assertTrue(rv.getChildAt(0).isSelected());

        TransferSlipActivity again = edit(SearchTransferSlip.class, TransferSlipActivity.class);
        assertEquals("S2", ((Helper.GenericData) ((Spinner) again.findViewById(R.id.spToStore)).getSelectedItem()).getGenericDataCode());
        quantity(again, R.id.lvItem, 0, "1");
        save(again);
        // Editing replaces the slip's effect instead of adding one: still one slip, and stock is
        // 10 − 1 = 9, so the earlier 3 came back first.
        assertEquals("1", Helper.firstValue("SELECT COUNT(*) || '' FROM TblTransferSlip"));
        assertEquals("9.00", onHand());
    }

    @Test public void damageTakesStockOutOnlyWhenMarked() throws Exception {
        DamageLostActivity dm = add(SearchDamageLost.class, DamageLostActivity.class);
        waitFor(() -> text(dm, R.id.txtDm).equals("DM-1"));
        ((Spinner) dm.findViewById(R.id.spType)).setSelection(1);
        ((CheckBox) dm.findViewById(R.id.ckAffected)).setChecked(true);
        pick(dm, R.id.btnAddItem);
        quantity(dm, R.id.lvItem, 0, "2");
        save(dm);
        // DamageOrLost is stored as the spinner position (1) and Affected as 1 from the checkbox.
        assertEquals("DM-1|1|1|2", Helper.firstValue("SELECT DamageCode || '|' || DamageOrLost || '|' || Affected || '|' || ItemQuantity FROM TblDamageAndLostStock"));
        // Only a slip marked Affected moves stock: 10 − 2 = 8.
        assertEquals("8.00", onHand());

        DamageLostActivity again = edit(SearchDamageLost.class, DamageLostActivity.class);
        assertEquals(1, ((Spinner) again.findViewById(R.id.spType)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.ckAffected)).isChecked());
        ((CheckBox) again.findViewById(R.id.ckAffected)).setChecked(false);
        save(again);
        // Unchecking Affected and saving returns the 2, leaving 10.
        assertEquals("10.00", onHand());
    }

    @Test public void adjustmentSetsTheCountedQuantityAndIsListed() {
        Device.loggedIn("Administrator");
        // tapAll maps each dashboard tile's label to the intent it starts, and the Adjustment tile
        // must open the adjustment list.
        Intent tile = DashboardTest.tapAll(start(DashboardActivity.class, intent(DashboardActivity.class))).get("Adjustment");
        DashboardTest.assertOpens(tile, SearchAdjustment.class, "Adjustment");
        SearchAdjustment list = start(SearchAdjustment.class, tile);
        list.findViewById(R.id.btnNew).performClick();
        AdjustmentActivity adj = start(AdjustmentActivity.class, shadowOf(list).getNextStartedActivity());
        ((EditText) adj.findViewById(R.id.txtCode)).setText("ADJ-1");
        AutoCompleteTextView item = adj.findViewById(R.id.txtItem);
        // The item suggestions load asynchronously; typing "Shi" then narrows them to the one
        // shirt.
        waitFor(() -> item.getAdapter().getCount() > 0);
        item.setText("Shi");
        waitFor(() -> item.getAdapter().getCount() == 1);
        // The listener is called directly for row 0, as a tap on the suggestion would do.
        item.getOnItemClickListener().onItemClick(null, item, 0, 0);
        // Picking the item shows its current stock as the quantity to change.
        assertEquals("10.00", text(adj, R.id.txtQty));
        ((EditText) adj.findViewById(R.id.txtQty)).setText("12");
        adj.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("12.00", onHand());
        // The adjustment keeps both quantities, old 10 and new 12, and stock becomes the new one.
        assertEquals("ADJ-1|10|12", Helper.firstValue("SELECT AdjustmentCode || '|' || OldQuantity || '|' || NewQuantity FROM TblAdjustment"));

        SearchAdjustment again = start(SearchAdjustment.class, intent(SearchAdjustment.class).putExtra("parent", "dashboard"));
        ListView rows = again.findViewById(R.id.lvList);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        // The row's view is built by hand to reach its delete button; the confirmation dialog must
        // be accepted.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getCount());
        EditText search = again.findViewById(R.id.txtSearch);
        search.setText("A");
        // Typing and then clearing a search reloads the list, and the deleted adjustment must not
        // come back.
        search.setText("");
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test public void adjustmentOfAnItemRetypedAfterThePickIsRefused() {
        Device.loggedIn("Administrator");
        AdjustmentActivity adj = start(AdjustmentActivity.class, intent(AdjustmentActivity.class));
        ((EditText) adj.findViewById(R.id.txtCode)).setText("ADJ-1");
        AutoCompleteTextView item = adj.findViewById(R.id.txtItem);
        waitFor(() -> item.getAdapter().getCount() > 0);
        item.setText("Shirt");
        item.getOnItemClickListener().onItemClick(null, item, 0, 0);
        // Retyping the name after the pick leaves text that no longer matches the picked item, so
        // the save must change nothing.
        item.setText("Trousers");
        ((EditText) adj.findViewById(R.id.txtQty)).setText("12");
        adj.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("10.00", onHand());
        // Neither stock nor the adjustment table changes.
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblAdjustment"));
    }

    @Test public void paymentPaysTheOldestSalesAndLowersWhatTheCustomerOwes() throws Exception {
        PaymentActivity pay = add(SearchPayment.class, PaymentActivity.class);
        waitFor(() -> text(pay, R.id.txtPay).equals("PAY-1"));
        pick(pay, R.id.btnCustomer);
        // The customer has two sales with money owing: 285 − 85 = 200 and 50 − 0 = 50, for 250 in
        // all.
        assertEquals(2, ((ListView) pay.findViewById(R.id.paymentlist)).getCount());
        ((EditText) pay.findViewById(R.id.txtRecAmount)).setText("220");
        // Receiving 220 against 250 leaves a balance of 30.
        assertEquals("30.00", text(pay, R.id.txtBalance));
        save(pay);
        assertEquals("PAY-1|7|220|30", Helper.firstValue("SELECT PaymentReceiveCode || '|' || CustomerID || '|' || ReceiveAmount || '|' || CustomerBalance"
                + " FROM TblPaymentReceive"));
        // The payment fills the oldest sale first: 200 settles sale 1 and the remaining 20 goes to
        // sale 2.
        assertEquals("1:200,2:20", Helper.firstValue("SELECT group_concat(SaleID || ':' || PaidAmount) FROM TblPaymentReceiveDetail"));

        PaymentActivity next = add(SearchPayment.class, PaymentActivity.class);
        pick(next, R.id.btnCustomer);
        // The next payment for the same customer starts from the 30 still owed.
        assertEquals("30.00", text(next, R.id.txtBalance));
    }
}
