/*
 * Builds the dashboard the way the login does, with the given roles and counter 1 picked. It
 * checks the tile pages, the screens that tiles and menu items start, the first-start tips on a
 * large screen, and the settings screen reached from login. pages collects each page's buttons and
 * checks the page count against both the ViewPager adapter and the indicator. tapAll clicks every
 * tile and keeps the first intent for each tile text. Preference changes take effect through
 * Helper.refreshSettings, so tests that change them call it before building the dashboard.
 */
package com.cf.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import me.relex.circleindicator.CircleIndicator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The dashboard's tiles by role, screen size and business type, its options menu, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    final Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs;

    @Before public void device() {
        Device.fresh();
        prefs = Device.registered();
    }

    /** The dashboard as the login starts it, once the user (of these roles) has picked counter 1. */
    DashboardActivity dashboard(String roles) {
        // Roles and counter are set in Helper before the activity is built, because the tiles
        // depend on the roles.
        Device.loggedIn(roles);
        Intent intent = new Intent(app, DashboardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    static void buttons(View view, List<Button> into) {
        // Collects buttons in depth-first view order. Views that are neither a Button nor a
        // ViewGroup are skipped.
        if (view instanceof Button) into.add((Button) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), into);
    }

    /** The tiles of each page. */
    static List<List<Button>> pages(DashboardActivity home) {
        List<List<Button>> pages = new ArrayList<>();
        // alPage holds one view per page.
        for (Object page : home.alPage) {
            List<Button> tiles = new ArrayList<>();
            buttons((View) page, tiles);
            pages.add(tiles);
        }
        assertEquals(pages.size(), home.mViewPager.getAdapter().getCount());
        // The indicator has one child per page, so all three counts must agree.
        assertEquals(pages.size(), ((CircleIndicator) home.findViewById(R.id.indicator)).getChildCount());
        return pages;
    }

    /** Taps every tile: each opens a screen of the app; the screens by tile text (the first tile of a text). */
    static Map<String, Intent> tapAll(DashboardActivity home) {
        Map<String, Intent> opened = new LinkedHashMap<>();
        for (List<Button> page : pages(home))
            for (Button tile : page) {
                tile.performClick();
                // Each tile must start one activity. Taking it off the queue means the next tile's
                // intent is read on its own.
                Intent intent = shadowOf(home).getNextStartedActivity();
                assertNotNull(tile.getText() + " opens nothing", intent);
                // resolveActivity returns null when the target activity is not declared in the
                // manifest.
                assertNotNull(intent.getComponent() + " is not in the manifest", home.getPackageManager().resolveActivity(intent, 0));
                // When two tiles share a text, putIfAbsent keeps the first one.
                opened.putIfAbsent(tile.getText().toString(), intent);
            }
        return opened;
    }

    static void assertOpens(Intent intent, Class<?> screen, String label) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(label, intent.getStringExtra("label"));
    }

    @Test public void administratorOnAPhoneGetsTwoPagesOfTiles() {
        DashboardActivity home = dashboard("Administrator");
        assertEquals("DASHBOARD", home.getSupportActionBar().getTitle().toString());
        List<List<Button>> pages = pages(home);
        assertEquals(2, pages.size());
        assertEquals(12, pages.get(0).size());
        // An administrator on the default phone size gets 24 tiles, split into two pages of 12.
        assertEquals(12, pages.get(1).size());
        Map<String, Intent> opened = tapAll(home);
        assertOpens(opened.get("New Receipt"), SalesReceiptActivity.class, "New Receipt");
        assertOpens(opened.get("Item"), SearchProductEx.class, "Item");
        assertEquals("dashboard", opened.get("Item").getStringExtra("parent"));
        assertOpens(opened.get("Vendor"), SearchVendor.class, "Vendor");
        // The tile text includes its line break, so the key must match it exactly.
        assertOpens(opened.get("Discount \nCoupon"), ItemDiscountActivity.class, "Discount \nCoupon");
    }

    @Test public void restaurantSalesmanGetsOnePageOfSixteen() {
        prefs.edit().putBoolean("isretail", false).commit();
        // Turning isretail off takes effect only once refreshSettings reads it. After that, New
        // Receipt opens the restaurant receipt screen.
        Helper.refreshSettings(app);
        DashboardActivity home = dashboard("Salesman");
        List<List<Button>> pages = pages(home);
        assertEquals(1, pages.size());
        assertEquals(16, pages.get(0).size());
        Map<String, Intent> opened = tapAll(home);
        assertOpens(opened.get("New Receipt"), SalesReceiptResActivity.class, "New Receipt");
        assertOpens(opened.get("Kit Order"), SearchKitchenOrder.class, "Kit Order");
        assertOpens(opened.get("Main Menu"), SearchMainMenu.class, "Main Menu");
        // A salesman in restaurant mode gets no Vendor tile.
        assertFalse(opened.containsKey("Vendor"));
    }

    /**
     * With the large qualifier, the same administrator's tiles fit on one page.
     */
    @Config(qualifiers = "large")
    @Test public void tabletShowsTheTipsOnTheFirstStartOnly() {
        prefs.edit().putBoolean("showtips", true).commit();
        Helper.refreshSettings(app);
        DashboardActivity home = dashboard("Administrator");
        assertEquals(1, pages(home).size());
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tips", shadowOf(tips).getTitle().toString());
        // Showing the tips clears showtips, which is why the second build below shows no dialog.
        assertFalse(prefs.getBoolean("showtips", true));
        // reset clears the recorded dialog, so getLatestDialog then reflects only the second
        // build.
        ShadowDialog.reset();
        dashboard("Administrator");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void menuOpensSettingsLicenceAndLogsOut() {
        DashboardActivity home = dashboard("Administrator");
        RoboMenu menu = new RoboMenu(home);
        // The menu is built by hand into a RoboMenu so that item visibility can be read.
        home.onCreateOptionsMenu(menu);
        for (int item : new int[] {R.id.action_settings, R.id.action_license, R.id.action_store, R.id.action_user, R.id.action_counter,
                R.id.action_export, R.id.action_import, R.id.action_backup_restore, R.id.action_logout})
            assertTrue(menu.findItem(item).isVisible());
        assertFalse(menu.findItem(R.id.save).isVisible());
        assertFalse(menu.findItem(R.id.action_sync).isVisible());

        // screens and items are parallel arrays: each menu item must start the screen at the same
        // index.
        Class<?>[] screens = {SettingsActivity.class, LicenseActivity.class, SearchStore.class, SearchUser.class, SearchCounter.class,
                ExportActivity.class, ImportActivity.class, RestoreActivity.class};
        int[] items = {R.id.action_settings, R.id.action_license, R.id.action_store, R.id.action_user, R.id.action_counter,
                R.id.action_export, R.id.action_import, R.id.action_backup_restore};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The other menu items leave the dashboard open.
        assertFalse(home.isFinishing());
        shadowOf(home).clickMenuItem(R.id.action_logout);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout starts the login screen, finishes the dashboard, and clears counterSelected.
        assertTrue(home.isFinishing());
        assertFalse(Helper.counterSelected);
        // A login screen built from that intent must not finish itself straight away.
        assertFalse(Robolectric.buildActivity(LoginActivity.class, login).setup().get().isFinishing());
    }

    /** Taps a preference in the settings list, as the user does. */
    static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        Preference pref = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref) {
                shadowOf(list).performItemClick(i);
                // Idling the looper lets the click's dialog or preference write take place before
                // the test reads it.
                ShadowLooper.idleMainLooper();
                return;
            }
        // Reached only when the key is not among the listed preferences.
        throw new AssertionError("no preference " + key);
    }

    @Test public void settingsSwitchTheDataSourceAndChooseThePrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer-1");
        // One bonded device named Printer-1, with the adapter on and BLUETOOTH_CONNECT granted,
        // gives the printer chooser exactly one entry.
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        prefs.edit().putBoolean("allowprint", true).commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(settings.getString(R.string.app_name), settings.getActionBar().getTitle().toString());
        // The summary shows the server address that Device.registered stored.
        assertEquals("127.0.0.1:1", settings.findPreference("serverurl").getSummary().toString());

        assertTrue(Helper.useLocalDb);
        tap(settings, "uselocaldb");
        assertFalse(prefs.getBoolean("uselocaldb", true));
        // A single tap flips both the saved preference and Helper.useLocalDb, with no
        // refreshSettings call.
        assertFalse(Helper.useLocalDb);

        tap(settings, "bluetoothprinter");
        ListView printers = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The chooser lists bonded devices by name.
        assertEquals("Printer-1", printers.getAdapter().getItem(0).toString());
        shadowOf(printers).performItemClick(0);
        assertEquals("Printer-1", prefs.getString("bluetoothprinter", ""));
        // Picking saves the device name, not its address, and the summary shows it.
        assertEquals("Printer-1", settings.findPreference("bluetoothprinter").getSummary().toString());
        Helper.bluetoothAdapter = adapter; // the field outlives the test's device
        try {
            // Opening must succeed against the bonded shadow device. The close and reset sit in
            // finally so they run even when the assertion fails.
            assertTrue(Helper.openBluetooth());
        } finally {
            Helper.closeBluetooth();
            Helper.bluetoothAdapter = null;
        }
    }
}
