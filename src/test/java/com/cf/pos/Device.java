package com.cf.pos;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import java.io.File;

/**
 * Stands in for the device in tests: its /data/data/com.cf.pos folder with a fresh copy of the bundled database, and
 * the state a store has once registration has run (registration itself ends at the licence service, which refuses).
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
}
