/*
 * Drives the export, import and backup screens under Robolectric against a seeded local database,
 * and checks the files and rows they produce. Before each test, device() resets and registers the
 * device, mounts external storage, empties the CFPOS download folder and seeds a branch store and
 * one item with its category, category type and measure. exportInventory() is the shared path. It
 * walks the export screen through the item picker and returns the single zip written to the
 * download folder. The tests then unzip that file, import it on a reset device, or compare it with
 * the copy the server received. menu() and choose() open screens from menu ids and select spinner
 * entries by their text.
 */
package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.text;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import net.lingala.zip4j.ZipFile;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.PosService;

/** Export of store data to an encrypted zip (and its upload), its import at another store, database backup/restore. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards; it holds extracted zip entries,
     * copies and the server's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in device() to the CFPOS folder under the public Downloads directory; exportInventory
     * and the sample-CSV test look for their files here.
     */
    File downloads;

    @Before public void device() {
        Device.fresh();
        Device.registered();
        // Reports external storage as mounted before any screen runs, because the download folder
        // below lives on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CFPOS");
        // Emptying the folder lets exportInventory assert exactly one zip, so files left by an
        // earlier test can't be counted.
        Helper.clearFolder(downloads);
        // The main store S1 holds an apple (category Fruit of type Food, size Piece); S2 is a branch store
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblStore (StoreID, StoreCode, StoreName, CompanyID) VALUES (2, 'S2', 'Branch', 1)");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblCategoryType (CategoryTypeID, CategoryTypeCode, CategoryTypeName) VALUES (1, 'T', 'Food')");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName, CategoryTypeID) VALUES (1, 'F', 'Fruit', 1)");
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'PC', 'Piece')");
        // The apple has 10 on hand and both prices at 5; the import test expects SalePrice 5 to
        // survive the round trip.
        Helper.dbManager.getDatabase().execSQL("INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, QuentityOnHand, RegPrice, SalePrice)"
                + " VALUES (1, 'A1', 'Apple', 1, 1, 10, 5, 5)");
    }

    /** The screen an options menu item opens, started from the intent the menu handler builds. */
    <T extends Activity> T menu(int item, Class<T> screen) {
        // The handler only starts the activity. The test reads the next started intent, checks its
        // target class, then builds the screen from that same intent so its extras carry over;
        // setup() drives it to resumed.
        Helper.handleMenuItem(app, item);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void choose(Spinner spinner, String text) {
        // Scans every entry and selects on an exact text match; with duplicates the last match
        // wins, and with none the selection stays and the assertion below fails.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(text)) spinner.setSelection(i);
        // Runs queued main-thread work so the selection listener has acted before the assert and
        // before callers read views that depend on the choice.
        ShadowLooper.idleMainLooper();
        assertEquals(text, spinner.getSelectedItem().toString());
    }

    /** At the main store: Export data, Store Inventory for the branch, the apple picked in the item list, Export. */
    File exportInventory() throws Exception {
        ExportActivity export = menu(R.id.action_export, ExportActivity.class);
        choose(export.spDataItem, "Store Inventory");
        // The store spinner fills asynchronously after the data item is chosen; polling until both
        // stores are listed keeps choose() from failing on a half-filled list.
        waitFor(() -> export.spStore.getCount() == 2);
        choose(export.spStore, "Branch");
        export.findViewById(R.id.btnCustomize).performClick();
        // Robolectric doesn't launch the picker, so its intent is taken from the export screen and
        // the picker is built from it by hand.
        Intent pick = shadowOf(export).getNextStartedActivityForResult().intent;
        SearchProductEx items = Robolectric.buildActivity(SearchProductEx.class, pick).setup().get();
        RecyclerView rv = items.findViewById(R.id.recycler_view);
        // The RecyclerView has no real window. Each poll therefore measures and lays it out at
        // 480x800 until a row exists, and without this getChildAt(0) would be null.
        waitFor(() -> {
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 800);
            return rv.getChildCount() > 0;
        });
        rv.getChildAt(0).performClick();
        // Hands the picker's result back as RESULT_OK; the export list must then hold exactly the
        // one picked item.
        shadowOf(export).receiveResult(pick, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        assertEquals(1, export.list.getAdapter().getCount());
        export.findViewById(R.id.btnExport).performClick();
        // The export finishes off the test thread, so the test polls for its success toast instead
        // of reading the folder at once.
        waitFor(() -> "Data successfully exported. Also check download/cfpos folder".equals(ShadowToast.getTextOfLatestToast()));
        File[] zips = downloads.listFiles();
        assertEquals(1, zips.length);
        // The file name starts with the chosen store's code, S2 here rather than the device's own
        // store, followed by _Inventory.
        assertTrue(zips[0].getName().startsWith("S2_Inventory"));
        return zips[0];
    }

    @Test public void exportWritesAPasswordZipOfTheItemAndWhatItRestsOn() throws Exception {
        // Opening with the password and checking isEncrypted proves the entries are encrypted
        // rather than just stored.
        ZipFile zip = new ZipFile(exportInventory(), "ZIP_PASSWORD".toCharArray());
        assertTrue(zip.isEncrypted());
        zip.extractAll(tmp.getRoot().getPath());
        // The quoted field order of the Item.csv row is pinned, so reordering its columns breaks
        // this check.
        assertTrue(FileUtils.readFileToString(new File(tmp.getRoot(), "Item.csv"), "UTF-8").contains("\"A1\",\"1\",\"\",\"Apple\""));
        // Category, CategoryType and Size files each carry the rows the apple rests on; Size.csv
        // holds the measure description.
        assertTrue(FileUtils.readFileToString(new File(tmp.getRoot(), "Category.csv"), "UTF-8").contains("\"Fruit\""));
        assertTrue(FileUtils.readFileToString(new File(tmp.getRoot(), "CategoryType.csv"), "UTF-8").contains("\"Food\""));
        assertTrue(FileUtils.readFileToString(new File(tmp.getRoot(), "Size.csv"), "UTF-8").contains("\"Piece\""));
    }

    @Test public void importOfTheExportAtTheBranchLandsTheItem() throws Exception {
        File zip = new File(tmp.getRoot(), "inventory.zip");
        // The export is copied to a fixed name in the temp folder, and that name is what
        // txtFileName must show after the pick.
        FileUtils.copyFile(exportInventory(), zip);
        // The branch S2: another device, not the main terminal, with no items yet
        Device.fresh();
        // Reconfigures the reset device as the branch (ismain false, store id 2, code S2) so the
        // import runs as the store the zip was made for; initContext then reloads Helper's
        // context.
        Device.registered().edit().putBoolean("ismain", false).putString("store_id", "2").putString("store_code", "S2").commit();
        Helper.initContext(app);
        // The item table starts empty, so the row checked at the end can only have come from the
        // import.
        assertEquals("0", Helper.firstValue("SELECT count(*) FROM TblItem"));

        ImportActivity imp = menu(R.id.action_import, ImportActivity.class);
        choose(imp.spDataItem, "Store Inventory");
        imp.findViewById(R.id.btnFile).performClick();
        Intent get = shadowOf(imp).getNextStartedActivityForResult().intent;
        // For Store Inventory the file request asks for zip files; the CSV import below expects
        // text/csv instead.
        assertEquals("application/zip", get.getType());
        shadowOf(imp).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("inventory.zip", text(imp, R.id.txtFileName));
        imp.findViewById(R.id.btnImport).performClick();
        waitFor(() -> "Data successfully imported.".equals(ShadowToast.getTextOfLatestToast()));
        // One joined string proves that the item and its category, type and measure were all
        // recreated and linked by their ids.
        assertEquals("A1|Apple|Fruit|Food|Piece|5", Helper.firstValue("SELECT ItemCode || '|' || ItemName || '|' || CategoryName || '|' || CategoryTypeName || '|' || MeasureDesc || '|' || SalePrice"
                + " FROM TblItem JOIN TblCategory USING (CategoryID) JOIN TblCategoryType USING (CategoryTypeID) JOIN TblMeasure USING (MeasureID)"));
    }

    @Test public void theSampleItemCsvCopiesBesideTheExportsAndImports() throws Exception {
        // A zip placed in the folder first must still exist after the sample is copied, so copying
        // the sample doesn't clear the folder.
        File export = new File(downloads, "S2_Inventory20240101_1.zip");
        FileUtils.writeStringToFile(export, "zip", "UTF-8");
        ImportActivity imp = menu(R.id.action_import, ImportActivity.class);
        choose(imp.spDataItem, "Item From CSV");
        View download = imp.findViewById(R.id.btnDownloadRetail);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        File sample = new File(downloads, "SampleItemsRetail.csv");
        // The sample CSV and an item picture under itempicture are both written beside the
        // existing export.
        assertTrue(sample.exists() && new File(downloads, "itempicture/TS001.png").exists() && export.exists());

        imp.findViewById(R.id.btnFile).performClick();
        Intent get = shadowOf(imp).getNextStartedActivityForResult().intent;
        assertEquals("text/csv", get.getType());
        shadowOf(imp).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sample)));
        imp.findViewById(R.id.btnImport).performClick();
        // The toast reports 5 imported rows; the test waits for that exact text because the import
        // runs asynchronously.
        waitFor(() -> "Data successfully imported. Total imported 5 rows.".equals(ShadowToast.getTextOfLatestToast()));
        // Checks one sample row, TS002, through category, type, measure and colour joins, so every
        // lookup it names was created.
        assertEquals("Cotton T-Shirt|Tops|Apparel|Large|Black|10", Helper.firstValue("SELECT ItemName || '|' || CategoryName || '|' || CategoryTypeName || '|' || MeasureDesc || '|' || ColorName || '|' || SalePrice"
                + " FROM TblItem JOIN TblCategory USING (CategoryID) JOIN TblCategoryType USING (CategoryTypeID) JOIN TblMeasure USING (MeasureID) JOIN TblColor USING (ColorID) WHERE ItemCode = 'TS002'"));
    }

    @Test public void backupThenRestoreBringsTheDatabaseBack() throws Exception {
        RestoreActivity screen = menu(R.id.action_backup_restore, RestoreActivity.class);
        ListView actions = screen.findViewById(R.id.lvItem);
        // populateItems creates the rows the list would draw; without it performItemClick has no
        // view to click. Row 0 makes a backup.
        shadowOf(actions).populateItems();
        shadowOf(actions).performItemClick(0);
        // The backup's path is shown in txtFileName, and its parent must be the download folder.
        File backup = new File(text(screen, R.id.txtFileName));
        assertEquals(downloads, backup.getParentFile());
        // Deleting the items makes the restore observable: the apple can only return from the
        // backup file.
        Helper.dbManager.getDatabase().execSQL("DELETE FROM TblItem");

        // Row 1 starts the restore, which asks for a file with ACTION_GET_CONTENT.
        shadowOf(actions).performItemClick(1);
        Intent get = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(screen).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The restore waits for a confirmation dialog; accepting it performs the restore before
        // the check.
        confirm();
        assertEquals("Apple", Helper.firstValue("SELECT ItemName FROM TblItem"));
    }

    @Test public void exportThroughTheServerUploadsTheZip() throws Exception {
        File dir = tmp.newFolder("server");
        // Device.server serves from a SQLite file, and the test writes the server's rows straight
        // into that same file over JDBC.
        PosService server = Device.server(new File(dir, "pos.db"));
        // The connection stays open across the export; the finally block stops the server even
        // when an assertion fails.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "pos.db").getPath()); Statement st = db.createStatement()) {
            st.executeUpdate("INSERT INTO TblStore (StoreID, StoreCode, StoreName, CompanyID) VALUES (1, 'S1', 'Main Store', 1), (2, 'S2', 'Branch', 1)");
            // the item list the picker shows comes from the server; the export reads the device's own rows
            st.executeUpdate("INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'F', 'Fruit')");
            st.executeUpdate("INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'PC', 'Piece')");
            st.executeUpdate("INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, SalePrice) VALUES (1, 'A1', 'Apple', 1, 1, 5)");
            File zip = exportInventory();
            // The upload lands in a per-shop folder under uploads, and its name is the zip's name
            // with the shop prefix.
            File[] uploaded = new File(dir, "uploads/online_store_shop_test.example").listFiles();
            assertEquals(1, uploaded.length);
            assertEquals("shop_test.example_" + zip.getName(), uploaded[0].getName());
            // A byte-for-byte comparison shows the upload is the same file as the one left in the
            // download folder.
            assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(uploaded[0].toPath()));
            // uploaded, so the app's own copy is gone
            assertEquals(0, app.getDir("importexport", 0).listFiles(f -> f.getName().endsWith(".zip")).length);
        } finally {
            // Stopping here keeps a failed test from leaving the server running into the next one.
            server.stop();
        }
    }
}
