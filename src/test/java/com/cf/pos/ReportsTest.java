/*
 * Robolectric tests of the report pages reached from dashboard tiles: their contents, the filter
 * panel that reruns a report, printing through a shadowed PrintManager, saving a downloaded blob
 * as a PDF, and the raw bytes of a Bluetooth test slip. Report HTML is never rendered; it is read
 * back from the last loadDataWithBaseURL call after onPageFinished is invoked by hand. SHOP seeds
 * the stores, sales and damage rows that the date and store assertions rely on. PrintService.jobs
 * is static, so device() clears it before each test.
 */
package com.cf.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.apache.commons.io.FileUtils;
import server.PosService;

/** The report tiles and their filter, the report and receipt pages' printing and PDF saving, the Bluetooth test slip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportsTest.PrintService.class)
public class ReportsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Computed once when the class loads. TODAY and DAY_BEFORE use the stored timestamp format, so
     * seeded rows fall on today and on the day before.
     */
    static final Calendar YESTERDAY = Calendar.getInstance();
    static { YESTERDAY.add(Calendar.DAY_OF_MONTH, -1); }
    static final String TODAY = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US).format(new Date());
    static final String DAY_BEFORE = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US).format(YESTERDAY.getTime());

    /** A second store with its counter, three items, sales of today and yesterday, damage of both days in both stores. */
    static final String[] SHOP = {
            "INSERT OR REPLACE INTO TblStore (StoreID, StoreCode, StoreName, CompanyID, Inactive) VALUES (1, 'S1', 'Main Store', 1, 0), (2, 'S2', 'Mall Store', 1, 0)",
            "INSERT OR REPLACE INTO TblCounter (CounterID, CounterCode, CounterName, StoreID, CompanyID) VALUES (1, 'C1', 'S1 C1', 1, 1), (2, 'C2', 'S2 C1', 2, 1)",
            "INSERT OR REPLACE INTO Security_Users (UserID, UserName, Password, Active, CompanyID) VALUES (1, 'admin', '1234', 1, 1)",
            "INSERT OR REPLACE INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'GR', 'Grocery')",
            "INSERT INTO TblItem (ItemID, ItemCode, CategoryID, ItemName) VALUES (1, 'BR', 1, 'Bread'), (2, 'MK', 1, 'Milk'), (3, 'JM', 1, 'Jam')",
            "INSERT INTO TblSale (InvoiceNo, InvoiceDate, CashierID, CounterID, SubTotal, TotalTk, CashAmount, PaymentType) VALUES"
                    + " ('SLS-1', '" + TODAY + "', 1, 1, 12.5, 12.5, 12.5, 'Cash'), ('SLS-2', '" + DAY_BEFORE + "', 1, 1, 7.25, 7.25, 7.25, 'Cash')",
            "INSERT INTO TblDamageAndLostStock (DamageCode, DamageDate, ItemID, ItemQuantity, DamageOrLost, StoreID) VALUES"
                    + " ('DM-1', '" + DAY_BEFORE + "', 1, 2, 0, 1), ('DM-2', '" + DAY_BEFORE + "', 2, 5, 1, 2), ('DM-3', '" + TODAY + "', 3, 1, 0, 1)",
    };

    /** Android's print service as the app reaches it: the jobs it is handed. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, because the shadow instance is not reachable from the test. It is cleared in
         * device() so one test's jobs never leak into the next.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // Returns no PrintJob, so the app's call is only recorded and nothing is printed.
            return null;
        }
    }

    SharedPreferences prefs;

    @Before public void device() {
        Device.fresh();
        // Kept so the server test can set the receipt prefix on the same preferences.
        prefs = Device.registered();
        Device.loggedIn("Administrator");
        PrintService.jobs.clear();
    }

    static void local(String sql) { Helper.dbManager.getDatabase().execSQL(sql); }

    /** The page a dashboard tile with this text opens (some texts are on two tiles; the report's is taken). */
    WebViewActivity reportTile(String text) {
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup().get();
        for (Object page : home.alPage) {
            List<Button> tiles = new ArrayList<>();
            DashboardTest.buttons((View) page, tiles);
            for (Button tile : tiles)
                if (tile.getText().toString().equals(text)) {
                    tile.performClick();
                    Intent opened = shadowOf(home).getNextStartedActivity();
                    if (opened.getComponent().getClassName().equals(WebViewActivity.class.getName()))
                        return page(opened);
                }
        }
        throw new AssertionError("no report tile " + text);
    }

    /** The page started by intent, once its WebView has loaded it. */
    static WebViewActivity page(Intent intent) {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // Robolectric's WebView does not load pages, so the finish callback is invoked by hand to
        // let the activity load its report data.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        return page;
    }

    static String html(WebViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Takes the seeding step as a parameter so the same End of Day check can run against any store
     * of rows. It expects today's 12.50 sale with its counter and cashier, and not yesterday's
     * 7.25 sale.
     */
    void endOfDayShowsTodaysSales(Consumer<String> seed) {
        for (String sql : SHOP) seed.accept(sql);
        WebViewActivity page = reportTile("End of Day");
        assertEquals("End of Day", page.getTitle().toString());
        String html = html(page);
        assertTrue(html, html.contains(">S1 C1<") && html.contains(">admin<") && html.contains(">12.50<"));
        assertFalse(html.contains(">7.25<"));
    }

    @Test public void endOfDayTileShowsTodaysSales() {
        endOfDayShowsTodaysSales(ReportsTest::local);
    }

    static void pickDate(WebViewActivity page, int button, Calendar day) {
        page.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is what updateDate expects, so no adjustment is
        // needed.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void filterRerunsTheReportForTheDaysAndStorePicked() {
        for (String sql : SHOP) local(sql);
        WebViewActivity page = reportTile("Damage Lost");
        assertTrue(html(page).contains(">Jam<"));
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.filter).isVisible());
        assertFalse(menu.findItem(R.id.print).isVisible());
        // Opening the filter shows the second parameter panel, and its date buttons and store
        // spinner are used below.
        shadowOf(page).clickMenuItem(R.id.filter);
        assertEquals(View.VISIBLE, page.findViewById(R.id.param2).getVisibility());

        pickDate(page, R.id.btnStartDt, YESTERDAY);
        pickDate(page, R.id.btnEndDt, YESTERDAY);
        Spinner stores = page.findViewById(R.id.spStore2);
        // Stores load asynchronously. The entry at index 1 is S1, after whatever the spinner shows
        // first.
        Device.waitFor(() -> stores.getAdapter().getCount() >= 3);
        assertEquals("S1", ((Helper.GenericData) stores.getAdapter().getItem(1)).getGenericDataCode());
        stores.setSelection(1);
        // Lets the selection listener run before Apply reads the chosen store.
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.btnApply2).performClick();

        // Apply finishes this page and starts a new one for the filtered report, so the result is
        // read from that next activity.
        assertTrue(page.isFinishing());
        String html = html(page(shadowOf(page).getNextStartedActivity()));
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(YESTERDAY.getTime());
        assertTrue(html, html.contains("Start Date: " + day) && html.contains("Store Code: S1"));
        assertTrue(html.contains(">Bread<"));
        assertFalse(html.contains(">Milk<"));
        assertFalse(html.contains(">Jam<"));
    }

    @Test public void receiptPrintsThroughThePrintService() {
        // The final true flag makes printReceipt open the receipt in a WebViewActivity. Print is
        // shown and filter is hidden on that page, the reverse of the report tiles.
        Helper.printReceipt(app, Helper.buildReceiptHtml(app, "Sales Receipt", "Main Store", "<table></table>", "400", "", "center", false), "endofday", true);
        WebViewActivity page = page(shadowOf(app).getNextStartedActivity());
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.print).isVisible());
        assertFalse(menu.findItem(R.id.filter).isVisible());
        shadowOf(page).clickMenuItem(R.id.print);
        assertEquals(Arrays.asList("salesreceipt_cf_pos"), PrintService.jobs);
    }

    @Test public void reportPageSavesTheBlobItDownloadsAsPdf() throws Exception {
        // Marks external storage as mounted so the app writes to the Downloads directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebViewActivity page = reportTile("End of Day");
        WebView web = page.findViewById(R.id.webview);
        shadowOf(web).getDownloadListener().onDownloadStart("blob:file:///1234", "", "", "application/pdf", 9);
        // A blob URL cannot be fetched from Java, so the page is handed a javascript: URL that
        // reads that blob.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:") && shadowOf(web).getLastLoadedUrl().contains("blob:file:///1234"));

        // the page's script hands the blob back as a data URL, on the JavaScript bridge's thread
        byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // Calls the bridge on its own thread, as the WebView's JavaScript would, and join() waits
        // until the file has been written.
        Thread js = new Thread(() -> ((JavaScriptInterface) bridge).getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP)));
        js.start();
        js.join();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CFPOS").listFiles();
        assertEquals(1, saved.length);
        // The file name starts with the report name and ends with "_.pdf", and its bytes must
        // match the decoded data URL exactly.
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("end_of_day") && saved[0].getName().endsWith("_.pdf"));
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(saved[0]));
    }

    @Test public void testSlipGoesToTheBluetoothPrinterAsEscPos() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Device.printer collects whatever the app sends to the Bluetooth printer into received.
        Thread reader = Device.printer(received);
        PrintTestActivity screen = Robolectric.buildActivity(PrintTestActivity.class).setup().get();
        List<Button> buttons = new ArrayList<>();
        DashboardTest.buttons(screen.findViewById(android.R.id.content), buttons);
        try {
            buttons.get(0).performClick();
        } finally {
            Helper.bluetoothAdapter = null; // the field outlives the test's device
        }
        // Waits at most 5 seconds for the reader to finish, so a printer that never closes can't
        // hang the test.
        reader.join(5000);

        byte[] bytes = received.toByteArray();
        // ESC @, one GS v 0 band of the 288 x 160 slip (36 bytes a row), ESC d 4, GS V 1
        assertEquals(2 + 8 + 36 * 160 + 6, bytes.length);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 36, 0, (byte) 160, 0}, Arrays.copyOf(bytes, 10));
        assertArrayEquals(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1}, Arrays.copyOfRange(bytes, bytes.length - 6, bytes.length));
        int dark = 0;
        for (int i = 10; i < bytes.length - 6; i++) dark += Integer.bitCount(bytes[i] & 0xFF);
        // Counts the set bits in the raster. The count must be above 0 and below 288 × 160 pixels,
        // so the slip has both printed and blank pixels.
        assertTrue(dark > 0 && dark < 288 * 160);
    }

    /** Through the server: a cash sale and a cash and card sale made on the receipt screen, in End of Day and the Sales Journal. */
    @Test public void salesMadeThroughTheServerInEndOfDayAndSalesJournal() throws Exception {
        // Only a fresh path is wanted, so the empty temp file is deleted before Device.server is
        // given the path.
        File file = File.createTempFile("pos-server", ".db");
        file.delete();
        // With the "SLS-" prefix the receipts are numbered SLS-1, SLS-2 and so on. After each save
        // the screen shows the next number, which is what the waits look for.
        prefs.edit().putString("salereceiptprefix", "SLS-").commit();
        PosService server = Device.server(file);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = db.createStatement()) {
            // Seeds the server database over JDBC with SHOP's stores, counters and user, then with
            // SalesTest's items.
            for (String sql : Arrays.copyOf(SHOP, 3)) st.executeUpdate(sql);
            for (String sql : SalesTest.SHOP) st.executeUpdate(sql);
            SalesTest sales = new SalesTest();
            sales.newReceipt();
            sales.searchItem("T100");
            sales.payCashAndSave();
            Device.waitFor(() -> Device.text(sales.screen, R.id.txtInvNo).equals("SLS-2"));
            sales.searchItem("C200");
            SalesTest.payAndSave(sales.screen, "20.00", "30.00");
            Device.waitFor(() -> Device.text(sales.screen, R.id.txtInvNo).equals("SLS-3"));

            String day = html(reportTile("End of Day"));
            // End of Day must show counter S1 C1 with the figures 150.00, 120.00 and 30.00 from
            // the two sales.
            assertTrue(day, day.contains(">S1 C1<") && day.contains(">150.00<") && day.contains(">120.00<") && day.contains(">30.00<"));
            String journal = html(reportTile("Sales Journal"));
            // The Sales Journal lists SLS-1 as Cash and SLS-2 as Both, the cash and card sale.
            assertTrue(journal, journal.contains(">SLS-1<") && journal.contains(">Cash<") && journal.contains(">SLS-2<") && journal.contains(">Both<"));
        } finally {
            // Stops the server and removes its database file even when an assertion fails.
            server.stop();
            file.delete();
        }
    }
}
