/*
 * Drives the restaurant screens under Robolectric against a device database seeded with one drinks
 * category, two items, the main menu Lunch and table T1. Before each test, the registered device
 * is set up as a restaurant with four-digit token padding and its settings are reloaded, so every
 * screen opened afterwards reads that setup. The sale flow in sellColaAtT1 is written once over a
 * Device.Db query function. The same taps and checks therefore run against the local database and,
 * through a temporary PosService, against a server's database. Small helpers wait for asynchronous
 * loads before tapping list rows or autocomplete suggestions, and build the intents the
 * dashboard's tiles send.
 */
package com.cf.pos;

import static com.cf.pos.Device.settle;
import static com.cf.pos.Device.start;
import static com.cf.pos.Device.text;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import server.PosService;

/** A restaurant store: the receipt with its menu browser, table and token, kitchen orders, tables and main menus. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {
    /** Category "Drinks" (Cola 2.50, Tea 1.50), main menu "Lunch" with menu categories "Cold" (Cola) and "Hot" (Tea); counter 1's table T1. */
    static final String[] RESTAURANT = {
            "INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'DR', 'Drinks')",
            "INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'GL', 'Glass')",
            "INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, QuentityOnHand, RegPrice, SalePrice, AverageCost)"
                    + " VALUES (1, 'CO', 'Cola', 1, 1, 50, 2.5, 2.5, 1), (2, 'TE', 'Tea', 1, 1, 50, 1.5, 1.5, 0.5)",
            "INSERT INTO TblMainMenu (MainMenuID, MainMenuName, MenuCategories, LocationID) VALUES (1, 'Lunch', 'Cold,Hot', 1)",
            "INSERT INTO TblMenuCategory (MenuCategory, MainMenuID, ItemID) VALUES ('Cold', 1, 1), ('Hot', 1, 2)",
            "INSERT INTO TblTable (TableID, TableName, NumberOfChair, LocationID) VALUES (1, 'T1', 4, 1)"};

    /**
     * Settings are committed first and then reloaded through Helper.refreshSettings, so the
     * screens see restaurant mode; only after that are the RESTAURANT rows written to the local
     * database.
     */
    @Before public void device() {
        Device.fresh();
        // With isretail false and businesstype restaurant the restaurant screens are used;
        // tokenpadding "0000" makes token 1 show as 0001.
        Device.registered().edit().putBoolean("isretail", false).putString("businesstype", "restaurant")
                .putString("tokenpadding", "0000").commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        for (String sql : RESTAURANT) Helper.dbManager.getDatabase().execSQL(sql);
    }

    /** Waits for the list's loads and rows, then taps row i. */
    static void tap(RecyclerView rv, int i) {
        // settle lets pending loads finish. The row count is then awaited because rows are laid
        // out only after the adapter is filled, and getChildAt(i) returns null for a row that is
        // not there yet.
        settle();
        waitFor(() -> rv.getChildCount() > i);
        rv.getChildAt(i).performClick();
    }

    /**
     * Builds the intent a dashboard tile sends. It carries the label extra, and the Search list
     * screens also get parent "dashboard", which these tests set apart from the export screen's
     * parent "ix".
     */
    static Intent dashboard(Class<?> screen, String label) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("label", label);
        return screen.getSimpleName().startsWith("Search") ? i.putExtra("parent", "dashboard") : i;
    }

    /** Picks the suggestion named name (the loader puts "..." first) as a user's tap on it would. */
    static void pick(Activity a, int id, String name) {
        // The adapter holds more than one entry only once real names follow the loader's first
        // one. Setting the text and idling the main looper lets the filter run. Then each entry
        // equal to name gets the click listener called with its position and a null parent and
        // view. A name listed twice is clicked twice, and a name not listed clicks nothing.
        AutoCompleteTextView field = a.findViewById(id);
        waitFor(() -> field.getAdapter().getCount() > 1);
        field.setText(name);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            if (field.getAdapter().getItem(i).toString().equals(name))
                field.getOnItemClickListener().onItemClick(null, null, i, i);
    }

    /** Cola from the menu browser at table T1, paid and saved; then the dashboard's Kitchen Order list and the export's pick. */
    void sellColaAtT1(Device.Db db) throws Exception {
        // The subtitle is read only after the main looper is idled. Token 1 shows as 0001 because
        // of the four-digit padding.
        SalesReceiptResActivity receipt = start(SalesReceiptResActivity.class, dashboard(SalesReceiptResActivity.class, "New Receipt"));
        ShadowLooper.idleMainLooper();
        assertEquals("Token : 0001", String.valueOf(receipt.getSupportActionBar().getSubtitle()));

        // Main menu, then menu category, then the item it holds
        tap(receipt.findViewById(R.id.rvType), 0);
        // Each tap loads the next list. The first row of rvType is Lunch, its first menu category
        // is Cold, and the item list then shows Cold's items.
        tap(receipt.findViewById(R.id.rvCat), 0);
        RecyclerView items = receipt.findViewById(R.id.rvItem);
        tap(items, 0);
        // The item is tapped before these checks, so a count of 1 also shows that Cold's list
        // holds Cola alone, without Hot's Tea.
        assertEquals(1, items.getAdapter().getItemCount());
        assertEquals("Cola", text(items.getChildAt(0), R.id.item));
        ListView cart = receipt.findViewById(R.id.listView);
        // The cart fills asynchronously; one Cola line at 2.50 makes the total 2.50.
        waitFor(() -> cart.getCount() == 1);
        assertEquals("2.50", text(receipt, R.id.txtTotal));

        // The table button starts SearchResTable for a result. The test starts that screen itself
        // from the captured intent, taps T1 and hands the screen's result back to the receipt,
        // which adds the table to its subtitle.
        receipt.findViewById(R.id.btnTable).performClick();
        Intent pick = shadowOf(receipt).getNextStartedActivityForResult().intent;
        SearchResTable tables = start(SearchResTable.class, pick);
        tap(tables.findViewById(R.id.recycler_view), 0);
        shadowOf(receipt).receiveResult(pick, Activity.RESULT_OK, shadowOf(tables).getResultIntent());
        assertEquals("Token : 0001, Table : T1", receipt.getSupportActionBar().getSubtitle().toString());

        // Paid in cash, then saved: the receipt shows token and table, the next sale takes token 2.
        SalesTest.payAndSave(receipt, null, null);
        // The subtitle moving on to Token : 0002 is what shows the save has finished. The printed
        // page's htmldata keeps the saved token and table on two lines.
        waitFor(() -> String.valueOf(receipt.getSupportActionBar().getSubtitle()).equals("Token : 0002"));
        assertTrue(shadowOf(receipt).getNextStartedActivity().getStringExtra("htmldata").contains("Token : 0001<br/>Table : T1"));
        // The kitchen order keeps token 1, TableID 1 of T1 and the sale's invoice number. Its one
        // detail line gives 1 × 2.50 = 2.50.
        String invoice = db.value("SELECT InvoiceNo FROM TblSale");
        assertEquals("1|1|" + invoice + "|2.50", db.value("SELECT K.Token || '|' || K.TableID || '|' || K.SalesInvoiceNo || '|'"
                + " || printf('%.2f', D.Qty * D.UnitPrice) FROM TblKitchenOrder K JOIN TblKitchenOrderDetail D ON D.KitchenOrderID = K.KitchenOrderID"));

        // The dashboard's Kitchen Order list shows it; the export screen's pick returns it.
        SearchKitchenOrder orders = start(SearchKitchenOrder.class, dashboard(SearchKitchenOrder.class, "Kitchen Order"));
        // The dashboard list shows a single kitchen order row, with its code, the table name and
        // the invoice number.
        RecyclerView rv = orders.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() == 1);
        assertEquals("1 : 0001", text(rv.getChildAt(0), R.id.ocode));
        assertEquals("T1", text(rv.getChildAt(0), R.id.tablename));
        assertEquals(invoice, text(rv.getChildAt(0), R.id.salesinvno));
        // Opened with parent "ix", the same list returns the tapped row instead. The result
        // carries Method KitchenOrder and the order as JSON under kitchenorder, whose Token is 1.
        orders = start(SearchKitchenOrder.class, new Intent(RuntimeEnvironment.getApplication(), SearchKitchenOrder.class).putExtra("parent", "ix"));
        tap(orders.findViewById(R.id.recycler_view), 0);
        Intent result = shadowOf(orders).getResultIntent();
        assertEquals("KitchenOrder", result.getStringExtra("Method"));
        assertEquals("1", new JSONObject(result.getStringExtra("kitchenorder")).getString("Token"));
    }

    /**
     * This wide landscape configuration is the one in which the receipt shows the rvType, rvCat
     * and rvItem browser lists that sellColaAtT1 taps.
     */
    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test public void menuItemAtATableIsSoldWithItsTokenAndListedAsKitchenOrder() throws Exception {
        // Helper::firstValue reads the local database, so every check in the flow is made on the
        // device's own rows.
        sellColaAtT1(Helper::firstValue);
    }

    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test public void restaurantSaleThroughTheServer() throws Exception {
        // createTempFile only reserves a unique path. The empty file is removed before
        // Device.server gets that path, and it is removed again in finally.
        File file = File.createTempFile("pos-server", ".db");
        file.delete();
        PosService server = Device.server(file);
        // The seed goes into the server's SQLite file through JDBC. Store S1 and counter 1 are
        // added ahead of the RESTAURANT rows, which refer to location 1.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = db.createStatement()) {
            st.executeUpdate("INSERT INTO TblStore (StoreID, StoreCode, StoreName) VALUES (1, 'S1', 'Main Store')");
            st.executeUpdate("INSERT INTO TblCounter (CounterID, CounterCode, CounterName, StoreID) VALUES (1, 'C1', 'S1 C1', 1)");
            for (String sql : RESTAURANT) st.executeUpdate(sql);
            // Device.query(st) reads the server's file, so the flow's checks are made there. The
            // local kitchen order table staying empty shows that the order went only to the
            // server.
            sellColaAtT1(Device.query(st));
            assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblKitchenOrder"));
        } finally {
            server.stop();
            file.delete();
        }
    }

    /**
     * More main menus, and more categories and items on "Lunch", than a page, the last menu and
     * categories gone before the next page loads: an empty page leaves each list as it was, the
     * menu's items page on, and a tap after paging loads the next list from its own first page,
     * not from the tapped list's page 2.
     */
    @Config(qualifiers = "w1280dp-h800dp-land")
    @Test public void emptyNextPagesAndTapsAfterPaging() {
        // Adds main menus 2 to 16 (Menu 102 to Menu 116) and categories Z102 to Z116 on Lunch,
        // each holding Tea. It also adds Soup 2 to Soup 16 (item IDs 3 to 17), each placed in
        // Lunch's Hot category. With the seeded rows this makes 16 main menus and 17 categories on
        // Lunch.
        for (int i = 2; i <= 16; i++) {
            Helper.dbManager.getDatabase().execSQL("INSERT INTO TblMainMenu (MainMenuID, MainMenuName, LocationID) VALUES (" + i + ", 'Menu " + (100 + i) + "', 1)");
            Helper.dbManager.getDatabase().execSQL("INSERT INTO TblMenuCategory (MenuCategory, MainMenuID, ItemID) VALUES ('Z" + (100 + i) + "', 1, 2)");
            Helper.dbManager.getDatabase().execSQL("INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, QuentityOnHand, RegPrice, SalePrice)"
                    + " VALUES (" + (i + 1) + ", 'X" + (100 + i) + "', 'Soup " + i + "', 1, 1, 5, 3, 3)");
            Helper.dbManager.getDatabase().execSQL("INSERT INTO TblMenuCategory (MenuCategory, MainMenuID, ItemID) VALUES ('Hot', 1, " + (i + 1) + ")");
        }
        SalesReceiptResActivity receipt = start(SalesReceiptResActivity.class, dashboard(SalesReceiptResActivity.class, "New Receipt"));
        RecyclerView menus = receipt.findViewById(R.id.rvType), cats = receipt.findViewById(R.id.rvCat);
        settle();
        // Menu 16 is deleted after the first page has loaded. The page after it then comes back
        // empty when the scroll to the end asks for it, and the list must keep its 15 rows.
        Helper.dbManager.getDatabase().execSQL("DELETE FROM TblMainMenu WHERE MainMenuID = 16");
        menus.scrollToPosition(14);
        settle();
        assertEquals(15, menus.getAdapter().getItemCount());

        // The categories' next page is asked for as soon as a page shows its last rows.
        menus.scrollToPosition(0);
        // Tapping Lunch loads its categories. The wait for 15 of them covers the first page,
        // before Z115 and Z116 are deleted so that the categories' next page is empty as well.
        tap(menus, 0);
        waitFor(() -> cats.getAdapter().getItemCount() >= 15);
        Helper.dbManager.getDatabase().execSQL("DELETE FROM TblMenuCategory WHERE MenuCategory IN ('Z115', 'Z116')");
        cats.scrollToPosition(14);
        settle();
        assertEquals(15, cats.getAdapter().getItemCount());
        // Lunch's items (a row per item and menu category) show their second page too.
        RecyclerView items = receipt.findViewById(R.id.rvItem);
        // Lunch's item rows outnumber a page: Cola, Tea once for each category that holds it, and
        // the 15 soups. More than 15 rows therefore means a second page was appended.
        items.scrollToPosition(14);
        settle();
        assertTrue(items.getAdapter().getItemCount() > 15);

        // Back at the top, Cold is the first category. A tap on it after the lists have paged must
        // show Cola alone, which a load taken from page 2 would not.
        cats.scrollToPosition(0);
        settle();
        assertEquals("Cold", text(cats.getChildAt(0), R.id.menucategory));
        tap(cats, 0);
        settle();
        assertEquals(1, items.getAdapter().getItemCount());
        assertEquals("Cola", text(items.getChildAt(0), R.id.item));
    }

    @Test public void mainMenuIsAddedWithTheItemsOfACategoryEditedAndPickedForExport() throws Exception {
        SearchMainMenu list = start(SearchMainMenu.class, dashboard(SearchMainMenu.class, "Main Menu"));
        // The list's add action starts MainMenuActivity, and the test starts that form from the
        // captured intent.
        shadowOf(list).clickMenuItem(R.id.add);
        MainMenuActivity form = start(MainMenuActivity.class, shadowOf(list).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.txtMenuName)).setText("Dinner");
        // The counter is chosen and the category Drinks is picked before the add button turns the
        // typed name into a menu category line.
        pick(form, R.id.txtCounter, "S1 C1");
        ((EditText) form.findViewById(R.id.txtMenuCat)).setText("All drinks");
        pick(form, R.id.txtCategory, "Drinks");
        form.findViewById(R.id.btnAddMenuCat).performClick();
        ListView cats = form.findViewById(R.id.lvMenuCat);
        assertEquals("All drinks", text(cats.getAdapter().getView(0, null, cats), R.id.mnutxt));
        shadowOf(form).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
        // MainMenuID 2 follows Lunch's 1, and LocationID 1 comes from counter S1 C1. The menu
        // category All drinks takes both items of Drinks, Cola (1) and Tea (2).
        assertEquals("2|All drinks|1", Helper.firstValue("SELECT MainMenuID || '|' || MenuCategories || '|' || LocationID FROM TblMainMenu WHERE MainMenuName = 'Dinner'"));
        assertEquals("1,2", Helper.firstValue("SELECT group_concat(ItemID) FROM (SELECT ItemID FROM TblMenuCategory WHERE MainMenuID = 2 AND MenuCategory = 'All drinks' ORDER BY ItemID)"));

        // An administrator's tap edits it: its menu category comes back from its items.
        list = start(SearchMainMenu.class, dashboard(SearchMainMenu.class, "Main Menu"));
        // The tapped first row is the new menu, as the later update to MainMenuID 2 shows. Its
        // form rebuilds the menu category line with the item category Drinks from the stored
        // items.
        tap(list.findViewById(R.id.recycler_view), 0);
        form = start(MainMenuActivity.class, shadowOf(list).getNextStartedActivity());
        cats = form.findViewById(R.id.lvMenuCat);
        assertEquals("Drinks", text(cats.getAdapter().getView(0, null, cats), R.id.itemcat));
        ((EditText) form.findViewById(R.id.txtMenuName)).setText("Brunch");
        shadowOf(form).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
        // Renamed to Brunch, the menu keeps location 1 and still has exactly two item rows for All
        // drinks, so saving an edit does not add the items a second time.
        assertEquals("Brunch|1|2", Helper.firstValue("SELECT MainMenuName || '|' || LocationID || '|' || (SELECT COUNT(*) FROM TblMenuCategory"
                + " WHERE MainMenuID = 2 AND MenuCategory = 'All drinks') FROM TblMainMenu WHERE MainMenuID = 2"));

        // The export screen's pick, limited to store S1
        list = start(SearchMainMenu.class, new Intent(RuntimeEnvironment.getApplication(), SearchMainMenu.class).putExtra("parent", "ix")
                .putExtra("filterData", " WHERE (',' || rtrim(StoreCode) || ',') LIKE '%,'||'S1'||',%' "));
        // With parent "ix" and a filterData clause that finds S1 in a comma-separated StoreCode
        // list, the tap returns Method MainMenu, the menu's ID and name, and the whole menu as
        // JSON under mainMenu.
        tap(list.findViewById(R.id.recycler_view), 0);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("MainMenu|2|Brunch", result.getStringExtra("Method") + "|" + result.getStringExtra("MainMenuID") + "|" + result.getStringExtra("MainMenuName"));
        assertEquals("All drinks", new JSONObject(result.getStringExtra("mainMenu")).getString("MenuCategories"));
    }

    /** The dashboard's Table list: add a table, then find it in the list. */
    @Test public void tableIsAddedAndListed() {
        SearchResTable list = start(SearchResTable.class, dashboard(SearchResTable.class, "Table"));
        shadowOf(list).clickMenuItem(R.id.add);
        ResTableActivity form = start(ResTableActivity.class, shadowOf(list).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.txtName)).setText("T2");
        ((EditText) form.findViewById(R.id.txtChair)).setText("6");
        pick(form, R.id.txtCounter, "S1 C1");
        shadowOf(form).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
        // Saved with counter S1 C1, table T2 gets LocationID 1 and 6 chairs.
        assertEquals("6|1", Helper.firstValue("SELECT NumberOfChair || '|' || LocationID FROM TblTable WHERE TableName = 'T2'"));
        // The home button starts the list again. The new list shows T1 and then T2, so T2 is the
        // second row.
        shadowOf(form).clickMenuItem(android.R.id.home);
        list = start(SearchResTable.class, shadowOf(form).getNextStartedActivity());
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitFor(() -> rv.getChildCount() == 2);
        assertEquals("T2", text(rv.getChildAt(1), R.id.tablename));
    }
}
