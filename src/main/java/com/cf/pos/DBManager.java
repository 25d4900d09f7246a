/*
 * Opens the app's SQLite database, seeds it from a bundled asset on first run, and brings older
 * copies up to the current schema. The public openDatabase() creates the databases directory and
 * calls the private openDatabase(path), which copies CFPosDB.db from assets when no file exists
 * yet. It then adds each missing column and, when the auto-index sqlite_autoindex_TblItem_2
 * exists, rebuilds TblItem through execUPCSQL. The handle is kept in the database field, which
 * closeDatabase() and getDatabase() use, so openDatabase() must run before either. The exists*
 * helpers answer schema questions by querying and treat any query error as false.
 */
package com.cf.pos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
   private static final String packagename = "com.cf.pos";
   /**
    * The path is built from the data directory with an extra /data prefix. On a device whose data
    * directory is /data, this gives /data/data/com.cf.pos/databases.
    */
   private static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + packagename + "/databases";
   private static final String DB_NAME = "CFPosDB.db";
   private SQLiteDatabase database;

    private Context context;

    public DBManager(Context context) {
        this.context = context;
    }
    private SQLiteDatabase openDatabase(String path) {
        try {
            File databaseFile = new File(path);
            // The asset is copied only when no file exists at path, so an existing database and
            // its rows are never overwritten. The column checks in openDatabase() update it
            // instead.
            if (databaseFile.exists() == false){
                // Copy db from assets folder to the newly created db
                try (InputStream inputStream = context.getResources().getAssets().open(DB_NAME);
                     FileOutputStream outputStream = new FileOutputStream(path)) {
                    // Each pass reads up to 10280 bytes and writes exactly the len bytes read.
                    // read returns -1 at end of stream, which ends the loop.
                    byte[] buff = new byte[10280];
                    int len = 0;
                    while((len = inputStream.read(buff)) > 0){
                        outputStream.write(buff,0,len);
                    }
                } catch (IOException e) {
                    // Remove a partly written file so the copy is attempted again on the next start.
                    databaseFile.delete();
                    // The exception is rethrown so the outer handlers log it and the method
                    // returns null, rather than going on to openOrCreateDatabase with a deleted
                    // file.
                    throw e;
                }
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path,null);
            return db;
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();
        }
        // This line is reached only after an exception, so the caller gets null instead of a
        // handle.
        return null;
    }
    public void openDatabase() {
        File dir = new File(DB_PATH);
        // mkdir creates only the last directory, so the package directory above it must already
        // exist.
        if(!dir.exists()) dir.mkdir();

        database = openDatabase(DB_PATH + "/" + DB_NAME);

        // Each check-then-ALTER pair adds a column only when it is missing. The whole sequence can
        // therefore run on every open, against a fresh asset copy or an older database, and leaves
        // already-updated tables unchanged. Existing rows take the declared DEFAULT, for example 0
        // for Synced.
        if(!existsColumnInTable(database, "TblSaleDetailEx", "Synced")){
            database.execSQL("ALTER TABLE TblSaleDetailEx ADD COLUMN Synced INTEGER DEFAULT 0");
        }
        if (!existsColumnInTable(database, "TblStore", "AllowCreateCustomer")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN AllowCreateCustomer INTEGER DEFAULT 0");
        }
        if (!existsColumnInTable(database, "TblStore", "AllowCreateEmployee")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN AllowCreateEmployee INTEGER DEFAULT 0");
        }
        if (!existsColumnInTable(database, "TblSaleHoldDetail", "colorid")) {
            database.execSQL("ALTER TABLE TblSaleHoldDetail ADD COLUMN colorid INTEGER DEFAULT NULL");
        }
        if (!existsColumnInTable(database, "TblSaleHoldDetail", "measureid")) {
            database.execSQL("ALTER TABLE TblSaleHoldDetail ADD COLUMN measureid INTEGER DEFAULT NULL");
        }
        if (!existsColumnInTable(database, "TblSaleHoldDetail", "hasbulkoffer")) {
            database.execSQL("ALTER TABLE TblSaleHoldDetail ADD COLUMN hasbulkoffer INTEGER DEFAULT 0");
        }
        if (!existsColumnInTable(database, "TblSaleHoldDetail", "maxqty")) {
            database.execSQL("ALTER TABLE TblSaleHoldDetail ADD COLUMN maxqty NUMERIC DEFAULT 0.00");
        }

        // The prefix and code columns declare no DEFAULT, so rows that existed before the ALTER
        // hold NULL in them.
        if (!existsColumnInTable(database, "TblStore", "SalesOrderPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN SalesOrderPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "SaleReceiptPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN SaleReceiptPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "SaleReturnPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN SaleReturnPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "POPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN POPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "VoucherPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN VoucherPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "PayPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN PayPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "TRPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN TRPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "DMPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN DMPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "CusPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN CusPrefix TEXT");
        }
        if (!existsColumnInTable(database, "TblStore", "EmpPrefix")) {
            database.execSQL("ALTER TABLE TblStore ADD COLUMN EmpPrefix TEXT");
        }

        if (!existsColumnInTable(database, "TblSale", "CustomerCode")) {
            database.execSQL("ALTER TABLE TblSale ADD COLUMN CustomerCode TEXT");
        }
        if (!existsColumnInTable(database, "TblSale", "EmployeeCode")) {
            database.execSQL("ALTER TABLE TblSale ADD COLUMN EmployeeCode TEXT");
        }
        if (!existsColumnInTable(database, "TblSaleReturn", "CustomerCode")) {
            database.execSQL("ALTER TABLE TblSaleReturn ADD COLUMN CustomerCode TEXT");
        }
        if (!existsColumnInTable(database, "TblPaymentReceive", "CustomerCode")) {
            database.execSQL("ALTER TABLE TblPaymentReceive ADD COLUMN CustomerCode TEXT");
        }

        // SQLite names the indexes it builds for UNIQUE constraints sqlite_autoindex_<table>_<n>.
        // The rebuilt TblItem has ItemCode as its only UNIQUE column, and its integer primary key
        // is a rowid alias, so it gets only _1. Once a rebuild succeeds, this check is false and
        // the rebuild is not repeated.
        if (existsIndexByName(database, "sqlite_autoindex_TblItem_2")) {

            execUPCSQL(database);
            Log.d("UPC", "Unique");
        }
        Log.d("DB Version", database.getVersion()+"");
    }
    private void execUPCSQL(SQLiteDatabase database) {
        try {

            database.execSQL("PRAGMA foreign_keys=off;");
            Log.d("sql1", "ok");
            database.beginTransaction();
            // Renaming keeps the rows so they can be copied into the new definition, which keeps
            // the columns but declares UNIQUE only on ItemCode.
            database.execSQL("ALTER TABLE TblItem RENAME TO old_TblItem;");
            Log.d("sql2", "ok");
            database.execSQL("CREATE TABLE TblItem (\n" +
                    " \"ItemID\"\tinteger NOT NULL,\n" +
                    "\"ItemCode\"\tnvarchar(50) NOT NULL UNIQUE COLLATE NOCASE,\n" +
                    "\"CategoryID\"\tinteger NOT NULL,\n" +
                    "\"VendorID\"\tinteger DEFAULT '',\n" +
                    "\"ItemName\"\tnvarchar(200) NOT NULL DEFAULT '' COLLATE NOCASE,\n" +
                    "\"Attribute\"\tnvarchar(200) DEFAULT '' COLLATE NOCASE,\n" +
                    "\"VatTk\"\tnumeric DEFAULT 0,\n" +
                    "\"TaxCode\"\tchar(4) DEFAULT '' COLLATE NOCASE,\n" +
                    "\"MeasureID\"\tinteger,\n" +
                    "\"QuentityOnHand\"\tfloat DEFAULT 0,\n" +
                    "\"ReOrderPoint\"\tfloat DEFAULT 0,\n" +
                    "\"ReOrderQuentity\"\tfloat DEFAULT 0,\n" +
                    "\"UniversalProductCode\"\tnvarchar(15) COLLATE NOCASE,\n" +
                    "\"AlternateLookup\"\tnvarchar(50) DEFAULT '' COLLATE NOCASE,\n" +
                    "\"Unavailable\"\tbit DEFAULT 0,\n" +
                    "\"PrintTag\"\tbit DEFAULT 0,\n" +
                    "\"RegPrice\"\tnumeric DEFAULT 0,\n" +
                    "\"SalePrice\"\tnumeric DEFAULT 0,\n" +
                    "\"EmployeePrice\"\tnumeric DEFAULT 0,\n" +
                    "\"WholesalePrice\"\tnumeric DEFAULT 0,\n" +
                    "\"MSRP\"\tnumeric DEFAULT 0,\n" +
                    "\"OrderCost\"\tnumeric DEFAULT 0,\n" +
                    "\"LastCost\"\tnumeric NOT NULL DEFAULT 0,\n" +
                    "\"AverageCost\"\tnumeric DEFAULT 0,\n" +
                    "\"Margin\"\tfloat DEFAULT 0,\n" +
                    "\"MarkUp\"\tfloat DEFAULT 0,\n" +
                    "\"ColorID\"\tinteger,\n" +
                    "\"MultipleSize\"\tnvarchar COLLATE NOCASE,\n" +
                    "\"MultipleColor\"\tnvarchar COLLATE NOCASE,\n" +
                    "\"Synced\"\tINTEGER DEFAULT 0,\n" +
                    "\"CompanyID\"\tINTEGER,\n" +
                    "FOREIGN KEY(\"CategoryID\") REFERENCES \"TblCategory\"(\"CategoryID\"),\n" +
                    "FOREIGN KEY(\"MeasureID\") REFERENCES \"TblMeasure\"(\"MeasureID\"),\n" +
                    "PRIMARY KEY(\"ItemID\" AUTOINCREMENT)\n" +
                    ");");
            Log.d("sql3", "ok");
            // SELECT * copies by position, so old_TblItem must have the same 31 columns in the
            // same order. Any mismatch throws, and the catch rolls the rename and create back.
            database.execSQL("INSERT INTO TblItem SELECT * FROM old_TblItem;");
            Log.d("sql4", "ok");
            database.execSQL("DROP TABLE old_TblItem;");
            Log.d("sql5", "ok");
            // Marking the transaction successful before endTransaction commits the rename, create,
            // copy and drop as one unit.
            database.setTransactionSuccessful();
            database.endTransaction();
            database.execSQL("PRAGMA foreign_keys=on;");
            Log.d("sql6", "ok");
        }
        catch (Exception ex)
        {
            // Errors are logged; the table steps run in a transaction, so they are rolled back and
            // the rebuild is attempted again on the next open.
            Log.d("UPC Error", ex.getMessage());
            if (database.inTransaction()) {
                database.endTransaction();
            }
            database.execSQL("PRAGMA foreign_keys=on;");
        }
    }
    private void deleteColumn() {

    }
    private boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnToCheck) {
        Cursor cursor = null;

        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
            // getColumnIndex returns -1 only when the column is absent. A missing table makes
            // rawQuery throw, which yields false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0",  null);
            int result = cursor.getColumnIndex(columnToCheck);
            return  result != -1;
        }
         catch (Exception e) {
            return false;
        }  finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }
    private boolean existsIndex(SQLiteDatabase db, String tableName, String columnToCheck) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("Select count(*) from pragma_index_info('"+tableName+"') WHERE name = '"+columnToCheck+"'",  null);
            String result = "";
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            Integer count = null;
            if (result != null)
                count = Integer.valueOf(result);
            else
                return false;

            return count > 0;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }
    private boolean existsIndexByName(SQLiteDatabase db, String idxName) {
        Cursor cursor = null;

        try {
            // index_info returns one row per indexed column and none for an unknown index. With
            // rows, column 0 is the seqno, such as "0", so result is non-empty and the method
            // returns true. With no rows, result stays empty and the method returns false.
            cursor = db.rawQuery("pragma index_info('"+idxName+"')",  null);
            String result = "";
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            if (result != null)
                return !result.equals("");
            else
                return false;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    public void closeDatabase(){
        database.close();
    }
    public String getName(){
        return DB_NAME;
    }
    /**
     * The handle openDatabase() opened; null before that.
     */
    public SQLiteDatabase getDatabase(){
        return database;
    }
    public String getPathAndName(){
        // This is the same path the public openDatabase() opens.
        return DB_PATH + "/" + DB_NAME;
    }
}
