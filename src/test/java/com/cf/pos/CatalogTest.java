package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.type;
import static com.cf.pos.Device.waitFor;
import static com.cf.pos.ItemsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.PosService;

/** Categories, category types, item sizes and colours in local-database mode, from their dashboard tiles. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    SQLiteDatabase db;

    @Before public void store() {
        Device.fresh();
        Device.registered();
        db = Helper.dbManager.getDatabase();
        // Every test starts with these two types. A type added in a test gets ID 3 and, as
        // Kidswear, sorts first.
        db.execSQL("INSERT INTO TblCategoryType (CategoryTypeID, CategoryTypeCode, CategoryTypeName) VALUES (1, 'MEN', 'Menswear'), (2, 'WOM', 'Womenswear')");
    }

    /** A dashboard tile's screen, once its list shows the texts (column textId of each row, joined by ","). */
    static <T extends Activity> T tile(Class<T> screen, String label, int textId, String texts) {
        // Sends the same "label" and "parent" = "dashboard" extras that DashboardTest expects a
        // tile to send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("label", label).putExtra("parent", "dashboard");
        T list = Robolectric.buildActivity(screen, intent).setup().get();
        // Polls until the texts match exactly, for example "Menswear,Womenswear" for two rows.
        waitFor(() -> shown(list, textId).equals(texts));
        return list;
    }

    static String shown(Activity a, int textId) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // Measuring and laying out at 480 by 2000 creates the row views. Without this,
        // getChildCount stays 0 and the texts come back empty; only rows that fit in that height
        // are read.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        String texts = "";
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView text = rv.getChildAt(i).findViewById(textId);
            // A row that lacks the view still adds an empty slot, so "A,,B" keeps each text at its
            // position.
            texts += (i > 0 ? "," : "") + (text == null ? "" : text.getText());
        }
        return texts;
    }

    static View row(Activity a, int i) {
        // Reads an already created child, so it relies on an earlier shown call having laid out
        // the list.
        return ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(i);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the activity that the last click started, checks its class, and builds it from
        // that same intent so the extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test public void aCategoryIsAddedWithItsType() throws Exception {
        SearchCategory list = tile(SearchCategory.class, "Category", R.id.categoryname, "");
        shadowOf(list).clickMenuItem(R.id.add);
        CategoryActivity form = next(list, CategoryActivity.class);
        // Waits until the type picker holds three entries, which shows the seeded types have
        // loaded before one is picked.
        waitFor(() -> ((Helper.ObjectAdapter) form.txtType.getAdapter()).originalList.size() == 3);
        type(form, R.id.txtCode, "SH");
        type(form, R.id.txtName, "Shirts");
        type(form, R.id.txtMrg, "30");
        pick(form.txtType, "Womenswear");
        shadowOf(form).clickMenuItem(R.id.save);
        // Womenswear is saved as type ID 2, and the margin as 30.
        assertEquals("SH|Shirts|30|2", Helper.firstValue("SELECT CategoryCode||'|'||CategoryName||'|'||MRG||'|'||CategoryTypeID FROM TblCategory"));
    }

    @Test public void aCategoryIsEditedFromTheList() throws Exception {
        // Seeds ID 4 with type 1 (Menswear), margin 30 and markup 43.
        db.execSQL("INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName, MRG, MUP, CategoryTypeID) VALUES (4, 'SH', 'Shirts', 30, 43, 1)");
        SearchCategory list = tile(SearchCategory.class, "Category", R.id.categoryname, "Shirts");
        row(list, 0).performClick();
        CategoryActivity form = next(list, CategoryActivity.class);
        // The form shows the type by name, not by ID, and shows the amounts with two decimals.
        assertEquals("Menswear|30.00|43.00", form.txtType.getText() + "|" + form.txtMrg.getText() + "|" + form.txtMup.getText());
        type(form, R.id.txtName, "Dress shirts");
        shadowOf(form).clickMenuItem(R.id.save);
        // ID 4 with a count of 1 shows the save updated the row and did not insert a new one.
        assertEquals("4|Dress shirts|1|1", Helper.firstValue("SELECT CategoryID||'|'||CategoryName||'|'||CategoryTypeID||'|'||COUNT(*) FROM TblCategory"));
    }

    @Test public void aCategoryTypeIsAddedAndEditedFromTheList() throws Exception {
        SearchCategoryType list = tile(SearchCategoryType.class, "Type", R.id.categorytypename, "Menswear,Womenswear");
        shadowOf(list).clickMenuItem(R.id.add);
        CategoryTypeActivity form = next(list, CategoryTypeActivity.class);
        type(form, R.id.txtCode, "KID");
        type(form, R.id.txtName, "Kidswear");
        shadowOf(form).clickMenuItem(R.id.save);
        // Pressing Up must start the list screen again, which next then checks.
        shadowOf(form).clickMenuItem(android.R.id.home);
        SearchCategoryType back = next(form, SearchCategoryType.class);
        waitFor(() -> shown(back, R.id.categorytypename).equals("Kidswear,Menswear,Womenswear"));
        // Kidswear sorts first, so row 0 is the new type.
        row(back, 0).performClick();
        CategoryTypeActivity edit = next(back, CategoryTypeActivity.class);
        type(edit, R.id.txtDesc, "Ages 2-12");
        shadowOf(edit).clickMenuItem(R.id.save);
        // ID 3 is the new type, after the two seeded ones; a count of 3 shows the edit added no
        // row.
        assertEquals("KID|Kidswear|Ages 2-12|3", Helper.firstValue("SELECT CategoryTypeCode||'|'||CategoryTypeName||'|'||Description||'|'||"
                + "(SELECT COUNT(*) FROM TblCategoryType) FROM TblCategoryType WHERE CategoryTypeID = 3"));
    }

    @Test public void categoryTypesAreSearchedAndDeleted() throws Exception {
        // When run through the server, the list shows the server file's rows, Kidswear and
        // Womenswear, instead of the seeded local ones.
        SearchCategoryType list = tile(SearchCategoryType.class, "Type", R.id.categorytypename, Helper.useLocalDb ? "Menswear,Womenswear" : "Kidswear,Womenswear");
        ((SearchView) list.mnu.findItem(R.id.search).getActionView()).setQuery("wom", true);
        // The query "wom" narrows the list to Womenswear alone.
        waitFor(() -> shown(list, R.id.categorytypename).equals("Womenswear"));
        // The long click selects the row so that delete acts on it; confirm then accepts the
        // dialog.
        row(list, 0).performLongClick();
        shadowOf(list).clickMenuItem(R.id.delete);
        confirm();
        // This check only runs in local mode; the server test checks the server file instead.
        if (Helper.useLocalDb) assertEquals("MEN", Helper.firstValue("SELECT group_concat(CategoryTypeCode) FROM TblCategoryType"));
    }

    @Test public void categoryTypesAreSearchedAndDeletedThroughTheServer() throws Exception {
        // Deleting the file first makes the service start from a new database at that path on
        // every run.
        File file = new File("target/catalog-server.db");
        file.delete();
        // Device.server also switches the device to server data, and the reused test reads that
        // switch through Helper.useLocalDb.
        PosService server = Device.server(file);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
            c.createStatement().executeUpdate("INSERT INTO TblCategoryType (CategoryTypeCode, CategoryTypeName) VALUES ('KID', 'Kidswear'), ('WOM', 'Womenswear')");
            // Reuses the local test body. With useLocalDb now false, it expects the server's two
            // rows and skips the local check.
            categoryTypesAreSearchedAndDeleted();
            Device.Db serverDb = Device.query(c.createStatement());
            // Polls because the delete may reach the server file after the test body returns. Only
            // KID should remain.
            waitFor(() -> "KID".equals(serverDb.value("SELECT group_concat(CategoryTypeCode) FROM TblCategoryType")));
        } finally {
            // Sits in finally, so the service stops even when an assertion fails.
            server.stop();
        }
    }

    @Test public void anItemSizeIsAddedListedAndEdited() throws Exception {
        SearchItemSize list = tile(SearchItemSize.class, "Item Size", R.id.code, "");
        shadowOf(list).clickMenuItem(R.id.add);
        ItemSizeActivity form = next(list, ItemSizeActivity.class);
        type(form, R.id.txtCode, "XL");
        type(form, R.id.txtUnitQty, "1");
        type(form, R.id.txtDesc, "Extra large");
        shadowOf(form).clickMenuItem(R.id.save);
        shadowOf(form).clickMenuItem(android.R.id.home);
        SearchItemSize back = next(form, SearchItemSize.class);
        waitFor(() -> shown(back, R.id.desc).equals("Extra large"));
        row(back, 0).performClick();
        ItemSizeActivity edit = next(back, ItemSizeActivity.class);
        // The unit quantity comes back formatted with two decimals.
        assertEquals("1.00", edit.txtUnitQty.getText().toString());
        type(edit, R.id.txtUnitQty, "2");
        shadowOf(edit).clickMenuItem(R.id.save);
        // A stored quantity of 2 with a count of 1 shows the edit updated the same row.
        assertEquals("XL|2|Extra large|1", Helper.firstValue("SELECT MeasureCode||'|'||UniteQuantity||'|'||MeasureDesc||'|'||COUNT(*) FROM TblMeasure"));
    }

    @Test public void aColourIsPickedSavedAndEditedFromItsList() throws Exception {
        SearchProductColor list = tile(SearchProductColor.class, "Color", R.id.colorname, "");
        shadowOf(list).clickMenuItem(R.id.add);
        ProductColorActivity form = next(list, ProductColorActivity.class);
        form.findViewById(R.id.btnColor).performClick();
        confirm();
        // Confirming the colour picker must write # followed by six uppercase hex digits into the
        // code field.
        assertTrue(form.txtCode.getText().toString().matches("#[0-9A-F]{6}"));
        type(form, R.id.txtName, "Sky");
        shadowOf(form).clickMenuItem(R.id.save);
        shadowOf(form).clickMenuItem(android.R.id.home);
        SearchProductColor back = next(form, SearchProductColor.class);
        waitFor(() -> shown(back, R.id.colorname).equals("Sky"));
        row(back, 0).performClick();
        ProductColorActivity edit = next(back, ProductColorActivity.class);
        type(edit, R.id.txtName, "Sky blue");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals("Sky blue|1", Helper.firstValue("SELECT ColorName||'|'||COUNT(*) FROM TblColor"));
    }

    @Test public void selectedColoursAreDeleted() throws Exception {
        db.execSQL("INSERT INTO TblColor (ColorID, ColorCode, ColorName) VALUES (1, '#FF0000', 'Red'), (2, '#0000FF', 'Blue')");
        SearchProductColor list = tile(SearchProductColor.class, "Color", R.id.colorname, "Blue,Red");
        // The list is sorted by name, so row 1 is Red; deleting it should leave only Blue.
        row(list, 1).performLongClick();
        shadowOf(list).clickMenuItem(R.id.delete);
        confirm();
        assertEquals("Blue", Helper.firstValue("SELECT group_concat(ColorName) FROM TblColor"));
    }
}
