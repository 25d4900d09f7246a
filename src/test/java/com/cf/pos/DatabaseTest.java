/*
 * Checks the bundled CFPosDB.db asset against DBManager. The upgrade test copies the asset onto
 * the device path, confirms TblItem's second unique autoindex is present, and seeds a category and
 * an item. It then opens the file through DBManager twice; each time the index must be gone, no
 * old_TblItem autoindex may remain, item 7 must survive, both TblStore columns must exist, and a
 * duplicate barcode must insert. The second test lets Helper.initContext create the file and
 * checks the shipped security groups and the empty user table.
 */
package com.cf.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled database as it ships, brought up to date by DBManager on the device. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Before public void device() { Device.fresh(); }

    private static boolean hasIndex(SQLiteDatabase db, String name) {
        // Looks an index up by name in sqlite_master; SQLite names the index behind a UNIQUE
        // constraint sqlite_autoindex_<table>_<n>.
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'index' AND name = ?", new String[]{name})) {
            return c.moveToFirst();
        }
    }

    @Test public void upgradeAddsColumnsAndRebuildsTblItemOnceKeepingRows() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("CFPosDB.db");
             FileOutputStream out = new FileOutputStream(Device.DATABASE)) {
            // Writes the asset's bytes to the path DBManager opens, so DBManager finds the shipped
            // schema there.
            in.transferTo(out);
        }
        SQLiteDatabase shipped = SQLiteDatabase.openDatabase(Device.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A precondition: the shipped TblItem still has its second unique index, so its removal
        // below comes from DBManager.
        assertTrue(hasIndex(shipped, "sqlite_autoindex_TblItem_2"));
        shipped.execSQL("INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'C1', 'Drinks')");
        shipped.execSQL("INSERT INTO TblItem (ItemID, ItemCode, CategoryID, ItemName, UniversalProductCode) VALUES (7, 'I7', 1, 'Tea', '123')");
        shipped.close();

        // The first open runs the upgrade. The second must find the result already in place, with
        // the row still kept.
        for (int open = 0; open < 2; open++) {
            DBManager manager = new DBManager(RuntimeEnvironment.getApplication());
            manager.openDatabase();
            SQLiteDatabase db = manager.getDatabase();
            assertFalse(hasIndex(db, "sqlite_autoindex_TblItem_2"));
            assertFalse(hasIndex(db, "sqlite_autoindex_old_TblItem_1"));
            try (Cursor c = db.rawQuery("SELECT ItemName, UniversalProductCode FROM TblItem WHERE ItemID = 7", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Tea", c.getString(0));
            }
            try (Cursor c = db.rawQuery("SELECT SaleReceiptPrefix, AllowCreateCustomer FROM TblStore", null)) {
                // Two columns means SaleReceiptPrefix and AllowCreateCustomer both exist; a
                // missing column would make the query throw.
                assertEquals(2, c.getColumnCount());
            }
            // After the rebuild the barcode need no longer be unique.
            db.execSQL("INSERT INTO TblItem (ItemCode, CategoryID, ItemName, UniversalProductCode) VALUES ('I8', 1, 'Tea 2', '123')");
            // Removed so the second pass inserts I8 again, starting with only item 7.
            db.execSQL("DELETE FROM TblItem WHERE ItemCode = 'I8'");
            // Closed so the next DBManager opens the file anew.
            manager.closeDatabase();
        }
    }

    @Test public void freshInstallCopiesTheAssetWithTheSecurityGroups() {
        // Device.fresh deleted the file, so this call must create it from the asset.
        Helper.initContext(RuntimeEnvironment.getApplication());
        assertTrue(Device.DATABASE.exists());
        assertEquals("Administrator", Helper.firstValue("SELECT Name FROM Security_Groups WHERE GroupID = 5"));
        assertEquals("Salesman", Helper.firstValue("SELECT Name FROM Security_Groups WHERE GroupID = 7"));
        // The shipped file has groups but no users; Device.registered is what adds user 1.
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM Security_Users"));
    }
}
