/*
 * Tests retail selling under Robolectric. The new receipt is filled from the landscape browser,
 * the item list, the search box's suggestions and a barcode scan, then paid and saved. The result
 * is checked on the printed page, in the database and in stock. Before each test the SLS- invoice
 * prefix, a 5.50 tax rate and rounding are set, and settings are reloaded so screens read them.
 * newReceipt sets the screen and cart fields that the other helpers read, so it must run before
 * searchItem, suggest, scan or payment. holdAndRecall takes a Device.Db so the same hold and
 * recall run locally and through a PosService, and the restaurant and return tests reuse the
 * static payAndSave and tap.
 */
package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.settle;
import static com.cf.pos.Device.start;
import static com.cf.pos.Device.text;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import server.PosService;

/** Retail selling: the new receipt from item search to saved receipt, held sales, the sales list. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {
    /** Shirt (size Medium, no size list, sold at 100, regular 120, 5 on hand) and Cap (Large, 50, regular 60, 3 on hand, EAN 4000000000026). */
    static final String[] SHOP = {
            "INSERT INTO TblCategoryType (CategoryTypeID, CategoryTypeCode, CategoryTypeName) VALUES (1, 'AP', 'Apparel')",
            "INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName, CategoryTypeID) VALUES (1, 'SH', 'Shirts', 1)",
            "INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'M', 'Medium'), (2, 'L', 'Large')",
            "INSERT INTO TblItem (ItemID, ItemCode, CategoryID, ItemName, MeasureID, MultipleSize, QuentityOnHand, RegPrice, SalePrice,"
                    + " AverageCost, UniversalProductCode) VALUES (1, 'T100', 1, 'Shirt', 1, NULL, 5, 120, 100, 60, '100000000001'),"
                    + " (2, 'C200', 1, 'Cap', 2, '2', 3, 60, 50, 20, '400000000002')"};

    /**
     * Both are set by newReceipt. cart is the receipt's line list, whose adapter items are
     * HashMaps of one line each.
     */
    SalesReceiptActivity screen;
    ListView cart;

    @Before public void device() {
        Device.fresh();
        // The tax rate is a percentage, and allowrounding rounds totals down to a whole amount.
        Device.registered().edit().putString("salereceiptprefix", "SLS-").putString("vattaxamt", "5.50")
                .putBoolean("allowrounding", true).commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
    }

    /** Taps the first row of the list whose view id shows value. */
    static View tap(RecyclerView rv, int id, String value) {
        // Waits until a matching row is laid out, then clicks the first match and returns that
        // row.
        waitFor(() -> row(rv, id, value) != null);
        View row = row(rv, id, value);
        row.performClick();
        return row;
    }

    /**
     * Scans only the rows laid out now, not the whole adapter, and skips rows without that view.
     * It returns null when no row shows value.
     */
    static View row(RecyclerView rv, int id, String value) {
        for (int i = 0; i < rv.getChildCount(); i++)
            if (rv.getChildAt(i).findViewById(id) != null && text(rv.getChildAt(i), id).equals(value)) return rv.getChildAt(i);
        return null;
    }

    void newReceipt() {
        screen = start(SalesReceiptActivity.class, new Intent(RuntimeEnvironment.getApplication(), SalesReceiptActivity.class)
                .putExtra("label", "New Receipt"));
        cart = screen.findViewById(R.id.listView);
        // The invoice number is filled asynchronously. Waiting for its prefix makes sure the
        // receipt has loaded before any item is added.
        waitFor(() -> text(screen, R.id.txtInvNo).startsWith("SLS-"));
    }

    HashMap<?, ?> line(int i) {
        return (HashMap<?, ?>) cart.getAdapter().getItem(i);
    }

    String qtyOf(String code) {
        // Matches on the start of ItemCode and returns the first matching line's Qty as text, such
        // as "2.00", or null when no line matches.
        for (int i = 0; i < cart.getCount(); i++) if (line(i).get("ItemCode").toString().startsWith(code)) return line(i).get("Qty").toString();
        return null;
    }

    /** The item list (SearchProductEx) started from the Items button, the item with this code tapped. */
    void searchItem(String code) {
        // The line count and the item's quantity are taken before the pick, because the same item
        // raises its existing line instead of adding one. The wait ends on either change.
        int lines = cart.getCount();
        String qty = qtyOf(code);
        screen.findViewById(R.id.btnSearch).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The test starts SearchProductEx itself from the captured intent, taps the row with the
        // code and hands its result back to the receipt.
        SearchProductEx items = start(SearchProductEx.class, pick);
        tap(items.findViewById(R.id.recycler_view), R.id.itemcode, code);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        waitFor(() -> cart.getCount() > lines || (qty != null && !qty.equals(qtyOf(code))));
        settle();
    }

    /** The item with this code picked among the search box's suggestions. */
    void suggest(String code) {
        AutoCompleteTextView box = screen.findViewById(R.id.txtSearch);
        // The adapter must hold more than one entry before codes are compared. Each entry with a
        // matching code gets the click listener called with its position, and the wait is for a
        // new cart line.
        Helper.ObjectAdapterEx items = (Helper.ObjectAdapterEx) box.getAdapter();
        waitFor(() -> items.getCount() > 1);
        int lines = cart.getCount();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemCode(i).equals(code)) box.getOnItemClickListener().onItemClick(null, null, i, i);
        waitFor(() -> cart.getCount() > lines);
        settle();
    }

    /** The scanner hands back an EAN-13 code. */
    void scan(String ean) {
        // The scan button starts a scanner for a result. That result is handed back directly, with
        // the code and the format EAN_13.
        screen.findViewById(R.id.btnScan).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", ean).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }

    void payCashAndSave() {
        payAndSave(screen, null, null);
    }

    /** The payment dialog with cash and card typed (null: as it opens, the total in cash), then the sale saved. */
    static void payAndSave(SalesReceiptActivity screen, String cash, String card) {
        // The card button opens the payment dialog. Its save is pressed before the screen's menu
        // save, which stores the sale.
        screen.findViewById(R.id.btnCard).performClick();
        Dialog pay = (Dialog) ShadowDialog.getLatestDialog();
        if (cash != null) ((EditText) pay.findViewById(R.id.txtCash)).setText(cash);
        if (card != null) ((EditText) pay.findViewById(R.id.txtCard)).setText(card);
        pay.findViewById(R.id.btnSave).performClick();
        shadowOf(screen).clickMenuItem(R.id.save);
    }

    void holdAndRecall(Device.Db db) throws Exception {
        // Shirt at 100 comes from the item list and Cap at 50 from a suggestion. Holding empties
        // the cart and leaves two hold rows worth 100 + 50 = 150.00, at sale prices rather than
        // the regular 120 and 60.
        newReceipt();
        searchItem("T100");
        suggest("C200");
        screen.findViewById(R.id.btnHold).performClick();
        waitFor(() -> cart.getCount() == 0);
        assertEquals("2|150.00", db.value("SELECT COUNT(*) || '|' || printf('%.2f', SUM(qty * unitprice)) FROM TblSaleHoldDetail"));

        // The held row with total 150.00 is tapped and its result recalled. The cart gets both
        // lines back, and the hold rows are deleted; that deletion may finish after the cart
        // fills, hence the second wait.
        screen.findViewById(R.id.btnHeld).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SearchHoldSale held = start(SearchHoldSale.class, pick);
        tap(held.findViewById(R.id.recycler_view), R.id.total, "150.00");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(held).getResultIntent());
        waitFor(() -> cart.getCount() == 2);
        waitFor(() -> "0".equals(db.value("SELECT COUNT(*) FROM TblSaleHoldDetail")));

        // At the held price (not the regular one) and size: the same item searched again adds to its line.
        assertEquals("150.00", text(screen, R.id.txtSubTotal));
        // Searching T100 again raises the recalled Shirt line to 2 and adds no third line.
        searchItem("T100");
        assertEquals(2, cart.getCount());
        assertEquals("2.00", qtyOf("T100"));
    }

    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test public void saleFromBrowserSearchAndScanIsSavedWithReceiptAndStock() {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        newReceipt();
        assertEquals("SLS-1", text(screen, R.id.txtInvNo));

        // Category type, category, then the item in the landscape browser
        tap(screen.findViewById(R.id.rvType), R.id.categorytypename, "Apparel");
        tap(screen.findViewById(R.id.rvCat), R.id.categoryname, "Shirts");
        tap(screen.findViewById(R.id.rvItem), R.id.item, "Shirt");
        waitFor(() -> cart.getCount() == 1);
        settle();
        // The same item from the item list adds to its line.
        searchItem("T100");
        assertEquals(1, cart.getCount());

        // An EAN-13 scan is looked up without its check digit; the scanned line is selected and raised by one.
        scan("4000000000026");
        // The scanned 4000000000026, without its last digit, matches Cap's code 400000000002 and
        // adds a second line.
        waitFor(() -> cart.getCount() == 2);
        settle();
        // Plus acts on the selected Cap line, taking it to 2. Shirt 2 × 100 plus Cap 2 × 50 makes
        // the subtotal 300.
        screen.findViewById(R.id.btnPlus).performClick();
        settle();
        assertEquals("2.00", qtyOf("C200"));

        // 300 with 5.5% tax added is 316.50, rounded down.
        View v = screen.getWindow().getDecorView();
        // txtTax shows the rate, 5.50, not the tax amount.
        assertEquals("300.00|5.50|316.00", text(v, R.id.txtSubTotal) + "|" + text(v, R.id.txtTax) + "|" + text(v, R.id.txtTotal));

        payCashAndSave();
        // The next invoice number SLS-2 marks the end of the save. The activity started is
        // WebViewActivity, carrying the receipt's HTML.
        waitFor(() -> cart.getCount() == 0 && text(v, R.id.txtInvNo).equals("SLS-2"));
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        String html = page.getStringExtra("htmldata");
        assertTrue(html.contains("SLS-1") && html.contains("Shirt, Medium<") && html.contains("Cap, Large<") && html.contains("316.00"));
        // AmountGiven equals the total, 316.00, because the payment dialog opens with the total in
        // cash.
        assertEquals("300.00|316.00|316.00", Helper.firstValue("SELECT printf('%.2f', SubTotal) || '|' || printf('%.2f', TotalTk)"
                + " || '|' || printf('%.2f', AmountGiven) FROM TblSale WHERE InvoiceNo = 'SLS-1'"));
        // Stock falls by what was sold: Shirt 5 − 2 = 3 and Cap 3 − 2 = 1.
        assertEquals("3|1", Helper.firstValue("SELECT group_concat(CAST(QuentityOnHand AS INTEGER), '|') FROM TblItem"));
        assertEquals("0.00", text(v, R.id.txtTotal));
        // No line is current on the emptied receipt: plus and minus do nothing.
        screen.findViewById(R.id.btnPlus).performClick();
        screen.findViewById(R.id.btnMinus).performClick();
        assertEquals(0, cart.getCount());
    }

    /** Item tiles with pictures: a tile reused for an item without a picture shows none of the last one's. */
    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test public void itemTileReusedForAnItemWithoutPictureLosesThePicture() {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        // A 4×4 PNG is stored Base64-encoded as item 1's Item Picture value, and showimage is
        // turned on so that tiles draw pictures.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblCustomFieldValue (CustomFieldID, ItemID, Value)"
                + " SELECT CustomFieldID, 1, ? FROM TblCustomField WHERE CustomFieldName = 'Item Picture'",
                new Object[]{Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)});
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showimage", true).commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        newReceipt();
        tap(screen.findViewById(R.id.rvType), R.id.categorytypename, "Apparel");
        tap(screen.findViewById(R.id.rvCat), R.id.categoryname, "Shirts");
        RecyclerView items = screen.findViewById(R.id.rvItem);
        waitFor(() -> row(items, R.id.item, "Cap") != null);
        RecyclerView.Adapter tiles = items.getAdapter();
        // One view holder is made by hand and bound in turn, so the same tile is reused. Binding
        // position 0 first finds out which position holds the Shirt.
        RecyclerView.ViewHolder tile = tiles.createViewHolder(items, 0);
        tiles.bindViewHolder(tile, 0);
        int shirt = text(tile.itemView, R.id.item).equals("Shirt") ? 0 : 1;
        tiles.bindViewHolder(tile, shirt);
        // Bound to the Shirt, the tile's row has a BitmapDrawable background.
        assertTrue(tile.itemView.findViewById(R.id.rv_row).getBackground() instanceof BitmapDrawable);
        tiles.bindViewHolder(tile, 1 - shirt);
        // Rebound to the Cap, the row must have no background, which the joined string shows as
        // null.
        assertEquals("Cap|null", text(tile.itemView, R.id.item) + "|" + tile.itemView.findViewById(R.id.rv_row).getBackground());
    }

    /** 200 cash on a total of 105.00 (100 with 5.5% tax, rounded down): the receipt gives 95.00 change. */
    @Test public void receiptShowsTheChangeGiven() {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        newReceipt();
        searchItem("T100");
        // Shirt 100 plus 5.5% tax is 105.50, rounded down to 105.00, so 200 − 105 = 95.00 change.
        payAndSave(screen, "200", null);
        waitFor(() -> cart.getCount() == 0);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("htmldata").contains(">Change</td><td style='text-align:right'>95.00<"));
    }

    /** Printer-1 chosen in Settings: a saved sale's receipt is sent to it as ESC/POS with allowprint on, nothing with it off. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void savedSaleIsPrintedOnTheChosenBluetoothPrinter() throws Exception {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Device.printer returns a reader thread that collects into received whatever the app
        // sends to the printer.
        Thread reader = Device.printer(received);
        try {
            // With allowprint off, the first sale must send nothing and leave the link open, which
            // the still-running reader shows.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("allowprint", false).commit();
            newReceipt();
            searchItem("T100");
            payCashAndSave();
            waitFor(() -> cart.getCount() == 0);
            assertTrue(reader.isAlive() && received.size() == 0); // nothing sent, the link not closed
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("allowprint", true).commit();
            // A second shirt is sold with printing on, so only this sale's receipt reaches
            // received.
            searchItem("T100");
            payCashAndSave();
            waitFor(() -> cart.getCount() == 0);
        } finally {
            Helper.bluetoothAdapter = null; // the field outlives the test's device
        }
        // Waits up to five seconds for the reader to end before the bytes are read.
        reader.join(5000);

        // ESC @, the receipt's text drawn in GS v 0 bands 288 dots (36 bytes) wide, ESC d 4, GS V 1
        byte[] bytes = received.toByteArray();
        // The first 8 bytes are ESC @ and the first band's header: GS v 0, mode 0, and a width of
        // 36 bytes given as low and high bytes.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 36, 0}, Arrays.copyOf(bytes, 8));
        int at = 2, dark = 0;
        // Walks the bands after ESC @. Bytes 6 and 7 of each header give its row count, low byte
        // first. A band of 24 rows thus carries 24 × 36 = 864 raster bytes after its 8-byte
        // header, and every set bit in them counts as a dark dot.
        while (bytes[at] == 0x1D && bytes[at + 1] == 0x76) {
            int end = at + 8 + 36 * ((bytes[at + 6] & 0xFF) + 256 * (bytes[at + 7] & 0xFF));
            for (at += 8; at < end; at++) dark += Integer.bitCount(bytes[at] & 0xFF);
        }
        // Exactly ESC d 4 and GS V 1 must follow the last band, and at least one dot must be dark,
        // which shows the receipt text was drawn.
        assertArrayEquals(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1}, Arrays.copyOfRange(bytes, at, bytes.length));
        assertTrue(dark > 0);
    }

    /** The VAT/Tax setting cleared in Settings: the receipt opens with no tax. */
    @Test public void emptyTaxSettingOpensTheReceiptWithNoTax() {
        // An empty vattaxamt is stored and reloaded, and the receipt must still open with 0.00
        // tax.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("vattaxamt", "").commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        newReceipt();
        assertEquals("0.00", text(screen, R.id.txtTax));
    }

    /** Two offers on the bought item: each free line takes its own quantity. */
    @Test public void eachFreeItemOfABulkReplyTakesItsOwnQuantity() {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblItem (ItemID, ItemCode, CategoryID, ItemName, MeasureID, QuentityOnHand, SalePrice)"
                + " VALUES (3, 'S300', 1, 'Sock', 1, 9, 5)");
        // Both offers are active, at no discount, on buying one Shirt. One gives a Cap and the
        // other two Socks, so buying T100 adds lines for Shirt 1, Cap 1 and Sock 2.
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblBulkOffer (offer_name, buy_item_id, buy_item_qty, get_item_id, get_item_qty,"
                + " get_item_disc, get_disc, active, start_dt, end_dt) VALUES ('Cap free', 1, 1, 2, 1, 0, 0, 1, '2020-Jan-01', '2099-Dec-31'),"
                + " ('Socks free', 1, 1, 3, 2, 0, 0, 1, '2020-Jan-01', '2099-Dec-31')");
        newReceipt();
        searchItem("T100");
        waitFor(() -> cart.getCount() == 3);
        assertEquals("1.00|2.00", qtyOf("C200") + "|" + qtyOf("S300"));
    }

    @Test public void heldSalesAreDeletedOrRecalledIntoTheReceipt() throws Exception {
        for (String sql : SHOP) Helper.dbManager.getDatabase().execSQL(sql);
        // One held line of one Shirt at 100, so the held list shows the total 100.00.
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblSaleHoldDetail (uid, userid, counterid, itemid, qty, unitprice, dt, measureid)"
                + " VALUES ('old', 1, 1, 1, 1, 100, 1, '1')");
        // The list's delete takes the selected hold away.
        SearchHoldSale held = start(SearchHoldSale.class, new Intent(RuntimeEnvironment.getApplication(), SearchHoldSale.class));
        RecyclerView rv = held.findViewById(R.id.recycler_view);
        // mnu is the list's options menu. It is awaited along with the row because the delete
        // action's visibility is read from it after the long click.
        waitFor(() -> row(rv, R.id.total, "100.00") != null && held.mnu != null);
        row(rv, R.id.total, "100.00").performLongClick();
        assertTrue(held.mnu.findItem(R.id.delete).isVisible());
        shadowOf(held).clickMenuItem(R.id.delete);
        // confirm answers the delete prompt, after which the hold row is gone.
        confirm();
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblSaleHoldDetail"));

        holdAndRecall(Helper::firstValue);
        // Removing one recalled line leaves the other.
        cart.performItemClick(null, 1, 1);
        screen.findViewById(R.id.btnRemove).performClick();
        assertEquals(1, cart.getCount());
    }

    @Test public void salesListShowsTheCounterSalesAndAnAdministratorDeletes() {
        SQLiteDatabase db = Helper.dbManager.getDatabase();
        // Counter 2 is added so that the two sales, each with one detail line, belong to different
        // counters.
        db.execSQL("INSERT INTO TblCounter (CounterID, CounterCode, CounterName, StoreID) VALUES (2, 'C2', 'S1 C2', 1)");
        db.execSQL("INSERT INTO TblSale (SaleID, InvoiceNo, InvoiceDate, CashierID, CounterID, SubTotal, TotalTk) VALUES"
                + " (1, 'SLS-1', '2024-Jan-05 10:00:00', 1, 1, 100, 100), (2, 'SLS-2', '2024-Jan-05 11:00:00', 1, 2, 50, 50)");
        db.execSQL("INSERT INTO TblSaleDetail (SaleID, ItemID, ItemQuantity) VALUES (1, 1, 1), (2, 1, 1)");
        Intent list = new Intent(RuntimeEnvironment.getApplication(), SearchSale.class).putExtra("parent", "dashboard");

        // A cashier sees this counter's sales only and may not delete.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("role", "cashier").commit();
        // Helper.initContext re-reads the role once it is changed. A cashier sees only counter 1's
        // SLS-1, and delete stays hidden after the long click.
        Helper.initContext(RuntimeEnvironment.getApplication());
        SearchSale sales = start(SearchSale.class, list);
        RecyclerView rv = sales.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() == 1 && sales.mnu != null);
        assertEquals("SLS-1", text(rv.getChildAt(0), R.id.InvoiceNo));
        rv.getChildAt(0).performLongClick();
        assertFalse(sales.mnu.findItem(R.id.delete).isVisible());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("role", "administrator").commit();
        // An administrator sees both sales. Deleting SLS-2 also removes its detail line, leaving
        // SLS-1 with one.
        Helper.initContext(RuntimeEnvironment.getApplication());
        SearchSale all = start(SearchSale.class, list);
        RecyclerView rvAll = all.findViewById(R.id.recycler_view);
        waitFor(() -> rvAll.getChildCount() == 2 && all.mnu != null);
        row(rvAll, R.id.InvoiceNo, "SLS-2").performLongClick();
        assertTrue(all.mnu.findItem(R.id.delete).isVisible());
        shadowOf(all).clickMenuItem(R.id.delete);
        confirm();
        assertEquals("SLS-1|1", Helper.firstValue("SELECT group_concat(InvoiceNo) || '|' || (SELECT COUNT(*) FROM TblSaleDetail) FROM TblSale"));
    }

    /** Through the server: hold and recall, a failed call that changes nothing, the sale saved and its receipt. */
    @Test public void holdRecallAndSaleThroughTheServer() throws Exception {
        File file = File.createTempFile("pos-server", ".db");
        // createTempFile only reserves a unique path, and the empty file is removed before the
        // server gets it.
        file.delete();
        PosService server = Device.server(file);
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = conn.createStatement()) {
            for (String sql : SHOP) st.executeUpdate(sql);
            Device.Db db = Device.query(st);
            // holdAndRecall leaves Shirt 2 and Cap 1 on the receipt. That is 2 × 100 + 50 = 250,
            // and 5.5% tax of 13.75 gives 263.75, rounded down to 263.00.
            holdAndRecall(db);

            String invoice = text(screen, R.id.txtInvNo);
            payCashAndSave();
            View v = screen.getWindow().getDecorView();
            waitFor(() -> cart.getCount() == 0 && text(v, R.id.txtInvNo).startsWith("SLS-") && !text(v, R.id.txtInvNo).equals(invoice));
            String next = text(v, R.id.txtInvNo);
            String html = shadowOf(screen).getNextStartedActivity().getStringExtra("htmldata");
            assertTrue(html.contains(invoice) && html.contains("Shirt, Medium") && html.contains("Cap, Large"));
            assertTrue(html, html.contains(">250.00<") && html.contains(">263.00<")); // sub total and total, two decimals
            // Both detail lines are stored with no color. On the server, stock goes to Shirt 5 − 2
            // = 3 and Cap 3 − 1 = 2, while the local sale table stays empty.
            assertEquals(invoice + "|2", db.value("SELECT InvoiceNo || '|' || (SELECT COUNT(*) FROM TblSaleDetail WHERE ColorID IS NULL) FROM TblSale"));
            assertEquals("3|2", db.value("SELECT group_concat(CAST(QuentityOnHand AS INTEGER), '|') FROM TblItem"));
            assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblSale"));

            // A scan the server does not answer: the sale's reply is not handled again (no second receipt).
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverurl", "127.0.0.1:1").commit();
            scan("4000000000026");
            settle();
            assertEquals(next, text(v, R.id.txtInvNo));
            // Drains every activity started since the save, so a second WebViewActivity anywhere
            // in that queue fails the test.
            for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
                assertNotEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            server.stop();
            file.delete();
        }
    }
}
