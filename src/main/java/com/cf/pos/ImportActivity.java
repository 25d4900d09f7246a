/*
 * Lets the user import data into the app from a CSV or a zip file, and also copies sample CSV
 * files into Downloads/CFPOS. The spinner's entries are trimmed by the Helper flags. Choosing an
 * entry shows the matching sample-download button and clears any file already picked. The file
 * button opens the system picker, and onActivityResult stores the returned URI and its display
 * name. The import button then runs a background task. CSV entries go to Helper.importCsv. Other
 * entries are copied to private storage as a zip, extracted with a fixed password and passed to
 * Helper.importData under a per-entry key. After the task, the temp folder is cleared and the
 * result is shown in a toast.
 */
package com.cf.pos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

import net.lingala.zip4j.ZipFile;

public class ImportActivity extends AppCompatActivity {
    /**
     * LinearLayouts used as buttons. The three download buttons are shown or hidden by the spinner
     * listener.
     */
    LinearLayout btnFile, btnImport, btnDownloadRetail, btnDownloadRestaurant, btnDownloadRestaurantMenuCat;
    /**
     * Set only by onActivityResult and cleared by initData. While it is null, the import button
     * returns without doing anything.
     */
    Uri fileUri = null;
    String folderPath = "";

    Menu mnu;
    TextView txtFile;
    Spinner spDataItem;
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    SimpleAdapter mSchedule;
    HashMap<String, String> hsItems = new HashMap<>();
    /**
     * Links the picker intent started by btnFile to the result check in onActivityResult.
     */
    int REQUEST_CODE = 9999;
    Context ctx;
    String ids = "";
    /**
     * Filled in by the CSV branches of the background task and appended to the success toast. It
     * stays empty for zip imports.
     */
    String importCount = "";
    /**
     * The progress dialog for a running import. It is dismissed by onPostExecute, and also by
     * onStop, which sets it back to null.
     */
    ProgressDialog pd = null;

    /**
     * Returns the DISPLAY_NAME column of the first row of a content-resolver query. A null cursor
     * falls back to Helper.getFileNameFromUri. An empty cursor shows a toast and returns "". Both
     * cursor branches close the cursor before returning.
     */
    private String getFileName(Uri uri) {
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        if (returnCursor == null) return Helper.getFileNameFromUri(ctx, uri);
        int nameIndex = 0;
        if (returnCursor.getCount() > 0) {
            returnCursor.moveToFirst();
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
            // report a display name.
            nameIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            String displayName = returnCursor.getString(nameIndex);
            returnCursor.close();
            return displayName;
        }else{
            returnCursor.close();
            Toast.makeText(getApplicationContext(), "Can't obtain file name, cursor is empty", Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    /**
     * Resets the chosen file, its label and the last import count, so the next import needs a new
     * pick. It runs at the end of onCreate, on every spinner selection and after a successful
     * import.
     */
    private void initData() {
        importCount = "";
        txtFile.setText("");
        fileUri = null;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, so the previous fileUri is kept.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String fileName = "";
            // Above API 23 the name comes from a resolver query. Older versions use
            // Helper.getFileNameFromUri directly.
            if(Build.VERSION.SDK_INT > 23){
                fileName =  getFileName(data.getData());
            }else {
                fileName = Helper.getFileNameFromUri(ctx, data.getData());
            }
            txtFile.setText(fileName);
            fileUri = data.getData();
        }
    }


    public boolean validate() {
        boolean valid = true;


        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ctx = this;
        Helper.setupActivity(this);

        btnDownloadRetail = findViewById(R.id.btnDownloadRetail);
        btnDownloadRestaurant = findViewById(R.id.btnDownloadRestaurant);
        btnDownloadRestaurantMenuCat = findViewById(R.id.btnDownloadRestaurantMenuCat);
        txtFile = findViewById(R.id.txtFileName);
        spDataItem = findViewById(R.id.spDataItem);
        ArrayList<String> items = new ArrayList<String>();
        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and the remove calls below would throw UnsupportedOperationException on it.
        String[] arySpinner = getResources().getStringArray(R.array.export_item);

        List<String> itemList = new ArrayList<String>(Arrays.asList(arySpinner));

        // The adapter wraps itemList itself, so the removals below reach the spinner once
        // notifyDataSetChanged is called.
        ArrayAdapter<String> itemSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemList);
        itemSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDataItem.setAdapter(itemSpinnerAdapter);

        // List.remove(Object) returns false for a missing label and does not throw. This lets the
        // blocks below remove overlapping entries safely. For example, "Store Kitchen Order" can
        // be removed both here and in the retail block.
        if (Helper.isMain) {
            itemList.remove("Store Inventory");
            itemList.remove("Store Customer");
            itemList.remove("Store Employee");
            itemList.remove("Store Item Discount");
            itemList.remove("Store Discount Coupon");
            itemList.remove("Store Bulk Offer");
            itemList.remove("Store Reward Program");
        }else{
            itemList.remove("Store Sales");
            itemList.remove("Store Damage Lost");
            itemList.remove("Item From CSV");
            itemList.remove("Menu Category From CSV");
            itemList.remove("Store Payment Receive");
            itemList.remove("Store Kitchen Order");

            // The customer and employee entries are dropped when the allow flags are true.
            if(Helper.allowCreateCustomer)itemList.remove("Store Customer");
            if(Helper.allowCreateEmployee)itemList.remove("Store Employee");
        }

        if(Helper.isRetail){
            itemList.remove("Menu Category From CSV");
            itemList.remove("Store Kitchen Order");
            itemList.remove("Store Main Menu");
        }

        // Together with the retail block, "Store Main Menu" is kept only when the device is
        // neither main nor retail. For example, isMain=false and isRetail=false keeps it, while
        // isMain=true and isRetail=false removes it here.
        if(Helper.isMain && !Helper.isRetail){
            itemList.remove("Store Main Menu");
        }

        // Refreshes the spinner after the in-place removals made after setAdapter.
        itemSpinnerAdapter.notifyDataSetChanged();

        spDataItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Labels are matched with contains. "Item From CSV" shows the restaurant or retail
                // sample button depending on Helper.isRetail. "Menu Category From CSV" shows the
                // menu-category sample, or the retail sample on retail devices. Any other entry
                // hides all three buttons.
                if (spDataItem.getSelectedItem().toString().contains("Item From CSV")) {
                    if(!Helper.isRetail) {
                        btnDownloadRetail.setVisibility(View.GONE);
                        btnDownloadRestaurant.setVisibility(View.VISIBLE);
                        btnDownloadRestaurantMenuCat.setVisibility(View.GONE);
                    }else{
                        btnDownloadRetail.setVisibility(View.VISIBLE);
                        btnDownloadRestaurant.setVisibility(View.GONE);
                        btnDownloadRestaurantMenuCat.setVisibility(View.GONE);
                    }
                } else {
                    if (spDataItem.getSelectedItem().toString().contains("Menu Category From CSV")) {
                        if (!Helper.isRetail) {
                            btnDownloadRetail.setVisibility(View.GONE);
                            btnDownloadRestaurant.setVisibility(View.GONE);
                            btnDownloadRestaurantMenuCat.setVisibility(View.VISIBLE);
                        }else{
                            btnDownloadRetail.setVisibility(View.VISIBLE);
                            btnDownloadRestaurant.setVisibility(View.GONE);
                            btnDownloadRestaurantMenuCat.setVisibility(View.GONE);
                        }
                    } else {
                        btnDownloadRetail.setVisibility(View.GONE);
                        btnDownloadRestaurant.setVisibility(View.GONE);
                        btnDownloadRestaurantMenuCat.setVisibility(View.GONE);
                    }
                }

                // Clears a file picked for the previous entry, so it cannot be imported under the
                // new category.
                initData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnFile = findViewById(R.id.btnFile);
        btnFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CSV entries limit the picker to the three CSV MIME types. Every other entry asks
                // for application/zip.
                String dataItem = spDataItem.getSelectedItem().toString().toLowerCase();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                if(dataItem.toLowerCase().contains("item from csv") || dataItem.toLowerCase().contains("menu category from csv")){
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values","application/csv"});
                }else {
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip"});
                }
                // CATEGORY_OPENABLE asks for URIs that can be opened as streams, which the import
                // needs for openInputStream. EXTRA_LOCAL_ONLY asks for data already on the device.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        btnImport = findViewById(R.id.btnImport);
        btnImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty selection shows a toast. A missing file returns silently.
                if(!spDataItem.getSelectedItem().toString().equals("")){
                    if(fileUri==null){
                        return;
                    }

                    // Uses THREAD_POOL_EXECUTOR instead of the default serial executor, so the
                    // import can run alongside other AsyncTasks.
                    new AsyncTask<Integer, Boolean, Boolean>(){

                        @Override
                        protected void onPreExecute() {
                            //let's create our progress bar dialog and show it to user
                            pd = new ProgressDialog(ctx, R.style.Progress_Dialog_Theme_Custom);
                            pd.setMessage("Importing data, Please wait...");
                            // Cancelling the dialog only closes it. doInBackground keeps running
                            // and onPostExecute still runs.
                            pd.setCancelable(true);
                            pd.setIndeterminate(true);
                            pd.show();
                        }

                        @Override
                        protected Boolean doInBackground(Integer... arg0) {
                            boolean status = true;
                            String dataItem = spDataItem.getSelectedItem().toString().toLowerCase();
                            try {
                                // For the CSV entries, the picked file's stream is passed to
                                // Helper.importCsv with a type key. The returned count builds
                                // importCount; for example, "12" gives " Total imported 12 rows.".
                                // Status stays true.
                                if(dataItem.toLowerCase().contains("item from csv")){

                                    InputStream isCurrency =  getContentResolver().openInputStream(fileUri);
                                    String count = Helper.importCsv(ctx, isCurrency,"itemcsv",false);
                                    importCount = " Total imported "+ count+" rows.";
                                }else if(dataItem.toLowerCase().contains("menu category from csv")){
                                    InputStream isCurrency =  getContentResolver().openInputStream(fileUri);
                                    String count = Helper.importCsv(ctx, isCurrency,"menucatcsv",false);
                                    importCount = " Total imported "+ count+" rows.";
                                }else{

                                    Context cw = new ContextWrapper(ctx);
                                    // getDir creates the private "importexport" directory if
                                    // needed. The mkdirs call only runs if it still does not
                                    // exist.
                                    File directory = cw.getDir("importexport", Context.MODE_PRIVATE);

                                    if (!directory.exists()) {
                                        directory.mkdirs();
                                    }
                                    InputStream isCurrency =  getContentResolver().openInputStream(fileUri);
                                    // java.io.File collapses the doubled separators, so this
                                    // resolves to importexport/temp/tempfile.zip.
                                    File newFile = new File(directory.getAbsolutePath()+"//temp//tempfile.zip");

                                    // Commons IO creates the missing temp parent folder and closes
                                    // the input stream after copying.
                                    FileUtils.copyInputStreamToFile(isCurrency, newFile);

                                    if(newFile.exists()){
                                        // Opens the copied zip with a fixed password literal and
                                        // extracts it into the temp folder. The lowercased label
                                        // must equal a key exactly; for example, "Store Sales"
                                        // becomes "store sales" and is imported as "sales".
                                        // Unmatched labels give false.
                                        ZipFile zipFile = new ZipFile(newFile, "ZIP_PASSWORD".toCharArray());

                                        zipFile.extractAll(directory.getPath()+"//temp");
                                        if(dataItem.equals("store inventory")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","inventory");
                                        }else if(dataItem.equals("store damage lost")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","damagelost");
                                        }else if(dataItem.equals("store transfer slip")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","transferslip");
                                        }else if(dataItem.equals("store customer")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","customer");
                                        }else if(dataItem.equals("store employee")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","employee");
                                        }else if(dataItem.equals("store payment receive")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","payment");
                                        }else if(dataItem.equals("store sales")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","sales");
                                        }else if(dataItem.equals("store discount coupon")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","discountcoupon");
                                        }else if(dataItem.equals("store item discount")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","itemdiscount");
                                        }else if(dataItem.equals("store bulk offer")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","bulkoffer");
                                        }else if(dataItem.equals("store reward program")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","rewardprogram");
                                        }else if(dataItem.equals("store main menu")) {
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","mainmenu");
                                        }else if(dataItem.equals("store table")){
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","table");
                                        }else if(dataItem.equals("store kitchen order")) {
                                            status = Helper.importData(ctx, directory.getPath()+"//temp//","kitchenorder");
                                        }else{
                                            status = false;
                                        }
                                    }else{
                                        // Reached if the copy left no file, for example when it
                                        // could not be written.
                                        status = false;
                                    }

                                }
                                return status;
                            } catch (Exception e) {
                                // String.valueOf turns a null exception message into the text
                                // "null" before logging.
                                Log.d("Zip import error", String.valueOf(e.getMessage()));
                                return false;
                            }

                        }

                        @Override
                        protected void onPostExecute(Boolean success) {

                            // pd can already be null if onStop ran while the task was working.
                            if(pd != null)pd.dismiss();

                            Context cw = new ContextWrapper(ctx);
                            File directory = cw.getDir("importexport", Context.MODE_PRIVATE);
                            Helper.clearFolder(new File(directory.getAbsolutePath()+"//temp"));

                            if (success)
                            {
                                // Records the import in Helper and a saved preference before
                                // showing the count and resetting the picked file.
                                Helper.dataImported = true;
                                Helper.savePrefBoolean(ctx, "sync_with_no_voucher_update", true);
                                Toast.makeText(getApplicationContext(), "Data successfully imported." + importCount, Toast.LENGTH_SHORT).show();
                                initData();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "Data import failed.", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }else{
                    Toast.makeText(getApplicationContext(), "Please select a file", Toast.LENGTH_SHORT).show();
                      }
            }
        });


        // Needs storage permission. It replaces Downloads/CFPOS/itempicture with the bundled
        // sample pictures, then writes SampleItemsRetail.csv into Downloads/CFPOS.
        btnDownloadRetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (Helper.hasStoragePermission(ctx)) {
                            Helper.clearFolder(new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS)+"//CFPOS//itempicture")); // the sample pictures only: exports and backups stay

                            Helper.copyAssetFolder(ctx,"sample/itempicture",new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS)+"//CFPOS//itempicture").getPath());

                            InputStream csv;
                            csv = getAssets().open("sample/SampleItemsRetail.csv");

                        // AssetManager.open throws IOException rather than returning null, so a
                        // missing asset ends in the catch block.
                        if(csv!=null){
                            File destFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS
                            )+"//CFPOS" + "/" + "SampleItemsRetail.csv");
                            Helper.copyStreamToFile(csv, destFile);
                            Toast.makeText(getApplicationContext(), "Sample data successfully exported. Check download/cfpos and itempicture folder", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Copy errors are only logged. The user sees no toast.
                    Log.d("File copy error", e.getMessage());
                }
            }
        });


        // Same steps as the retail sample, but writes SampleItemsRestaurant.csv.
        btnDownloadRestaurant.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (Helper.hasStoragePermission(ctx)) {
                        Helper.clearFolder(new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS)+"//CFPOS//itempicture"));

                        Helper.copyAssetFolder(ctx,"sample/itempicture",new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS)+"//CFPOS//itempicture/").getPath());

                        InputStream csv;
                        csv = getAssets().open("sample/SampleItemsRestaurant.csv");
                        if(csv!=null){
                            File destFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS
                            )+"//CFPOS" + "//" + "SampleItemsRestaurant.csv");
                            Helper.copyStreamToFile(csv, destFile);
                            Toast.makeText(getApplicationContext(), "Sample data successfully exported. Check download/cfpos and itempicture folder", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Log.d("File copy error", e.getMessage());
                }
            }
        });

        // Copies only MenuCategory.csv. The itempicture folder is left unchanged.
        btnDownloadRestaurantMenuCat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (Helper.hasStoragePermission(ctx)) {
                        InputStream csv;
                        csv = getAssets().open("sample/MenuCategory.csv");


                        if(csv!=null){
                            File destFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS
                            )+"//CFPOS" + "//" + "MenuCategory.csv");
                            Helper.copyStreamToFile(csv, destFile);
                            Toast.makeText(getApplicationContext(), "Sample data successfully exported. Check download/cfpos folder", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Log.d("File copy error", e.getMessage());
                }
            }
        });

        // Starts the screen with no file chosen.
        initData();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Keeps the menu so Helper.setupMenu can configure the inflated items.
        mnu = menu;
        getMenuInflater().inflate(R.menu.menu_pos, menu);
        Helper.setupMenu(mnu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Helper.handleMenuItem sees every item first. Home then finishes the activity, save is
        // consumed with no further action here, and anything else goes to the superclass.
        Helper.handleMenuItem(ctx,id);
        if(id == android.R.id.home){
            finish();
            return true;
        }
        if(id == R.id.save){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

        @Override
    protected void onStop() {
        super.onStop();
        if(pd!=null) {
            pd.dismiss();
            pd = null;
        }
    }

}
