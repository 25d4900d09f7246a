package com.cf.pos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import server.PosService;

/**
 * Stands in for the device in tests: its /data/data/com.cf.pos folder with a fresh copy of the bundled database, and
 * the state a store has once registration has run (registration itself ends at the licence service, which refuses);
 * its Bluetooth printer, and the user's hand on its screens.
 */
final class Device {
    static final File DATABASE = new File("/data/data/com.cf.pos/databases/CFPosDB.db");

    /** A first start: no database file yet, no preferences, no session left over from another test. */
    static void fresh() {
        if (Helper.dbManager != null) Helper.dbManager.closeDatabase();
        Helper.dbManager = null;
        DATABASE.getParentFile().mkdirs();
        DATABASE.delete();
        Helper.userId = Helper.userName = Helper.userRoles = "";
        Helper.counterSelected = false;
        Helper.licensed = false;
    }

    /** A registered store ("S1", counter "C1", administrator "admin" with password and PIN "1234"), licensed, local data. */
    static SharedPreferences registered() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        p.edit().putString("serverurl", "127.0.0.1:1").putBoolean("uselocaldb", true)
                .putString("company_id", "1").putString("company_name", "Test Shop").putString("email", "shop@test.example")
                .putString("store_id", "1").putString("store_id_main", "1").putString("store_code", "S1")
                .putString("counter_id", "1").putString("counter_code", "C1").putBoolean("ismain", true)
                .putString("user_id", "1").putString("user", "admin").putString("role", "administrator")
                .putBoolean("isretail", true).putString("businesstype", "retail")
                .putBoolean("activated", true).putString("validity", "2099-Dec-31").commit();
        Helper.initContext(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = Helper.dbManager.getDatabase();
        db.execSQL("INSERT INTO TblCompany (CompanyID, CompanyCode, CompanyName, StoreName, Synced) VALUES (1, 'shop@test.example', 'Test Shop', 'S1', 1)");
        db.execSQL("INSERT INTO TblStore (StoreID, StoreCode, StoreName, CompanyID, Synced) VALUES (1, 'S1', 'Main Store', 1, 1)");
        db.execSQL("INSERT INTO TblCounter (CounterID, CounterCode, CounterName, OpeningBalance, StoreID, CompanyID, Synced) VALUES (1, 'C1', 'S1 C1', 0, 1, 1, 1)");
        db.execSQL("INSERT INTO Security_Users (UserID, UserName, Password, FirstName, LastName, Active, CounterIDS, CompanyID, Synced) VALUES (1, 'admin', '1234', 'Ann', 'Admin', 1, '1,', 1, 1)");
        db.execSQL("INSERT INTO Security_UserGroups (UserID, GroupID, CompanyID) VALUES (1, 5, 1)");
        Helper.initContext(RuntimeEnvironment.getApplication());
        return p;
    }

    /** The session once user 1, in these roles, has logged in and picked counter 1 of store S1. */
    static void loggedIn(String roles) {
        Helper.userRoles = roles;
        Helper.setCounterId("1");
        Helper.setStoreId("1");
        Helper.setStoreCode("S1");
        Helper.counterSelected = true;
    }

    /** The stand-in POS service on the database file db, and the device's settings pointed at it (server data). */
    static PosService server(File db) throws Exception {
        PosService server = PosService.start(0, db);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverurl", "127.0.0.1:" + server.port()).putBoolean("uselocaldb", false).commit();
        Helper.refreshSettings(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Printer-1, bonded and chosen in the settings; the thread returned copies what reaches it into received until the link closes. */
    static Thread printer(ByteArrayOutputStream received) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer-1");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("allowprint", true).putString("bluetoothprinter", "Printer-1").commit();

        // the printer's end of the RFCOMM link (the shadow hands out one socket)
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream link = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try { link.transferTo(received); } catch (Exception e) { throw new RuntimeException(e); }
        });
        reader.start();
        return reader;
    }

    /** A query's first value: Helper::firstValue on the device, query(st) on the stand-in server's database. */
    interface Db { String value(String sql) throws Exception; }

    static Db query(Statement st) {
        return sql -> {
            try (ResultSet r = st.executeQuery(sql)) { return r.next() ? r.getString(1) : null; }
        };
    }

    /** Runs the main looper (the screens load on worker threads) until done holds; fails after 10 seconds. */
    static void waitFor(Callable<Boolean> done) {
        try {
            for (long end = System.currentTimeMillis() + 10000; !done.call(); ) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper a while, so that replies still on their way (a list's next load, the offer check) land. */
    static void settle() {
        try {
            for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A screen started from intent, as the app starts it. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Taps the field, then types text into it. */
    static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        e.setText(text);
    }

    /** The list's row at position, laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the positive button of the dialog showing. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
