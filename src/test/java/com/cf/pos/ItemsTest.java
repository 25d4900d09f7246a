/*
 * Robolectric tests drive the item list screen (SearchProductEx) and the item form (ItemActivity)
 * against a seeded local SQLite database, plus one run against a PosService store. The @Before
 * method seeds two categories, two measures, two colours and two items. The helpers list and open
 * build an activity and wait until its asynchronous loading has finished, and pick drives an
 * autocomplete field to a single choice. Each test then acts through menu items, row clicks and
 * typed text, and checks the stored rows with Helper.firstValue, or checks the toast or field
 * error shown.
 */
package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.type;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import server.PosService;

/** Items in local-database mode: the item list (SearchProductEx) and the item form (ItemActivity). */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    /**
     * Local database handle taken from Helper.dbManager before each test; used for seeding and for
     * per-test tweaks such as renames or extra rows.
     */
    SQLiteDatabase db;

    @Before public void store() {
        // The device is reset and registered before the handle is fetched, so the seed rows go
        // into the same database the activities read.
        Device.fresh();
        Device.registered();
        db = Helper.dbManager.getDatabase();
        db.execSQL("INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'SH', 'Shirts'), (2, 'HT', 'Hats')");
        db.execSQL("INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'S', 'Small'), (2, 'M', 'Medium')");
        db.execSQL("INSERT INTO TblColor (ColorID, ColorCode, ColorName) VALUES (1, '#FF0000', 'Red'), (2, '#0000FF', 'Blue')");
        // Item 10 carries both measures ('1,2') and UPC '111'; item 11 has one measure and an
        // empty UPC. The edit test expects "Small, Medium" from this data, and the barcode test
        // reuses '111' to provoke a clash.
        db.execSQL("INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, ColorID, MultipleSize, MultipleColor, RegPrice, SalePrice,"
                + " AverageCost, QuentityOnHand, UniversalProductCode) VALUES (10, 'SH-1', 'Oxford shirt', 1, 1, 1, '1,2', '1', 25, 25, 10, 5, '111'),"
                + " (11, 'HT-1', 'Sun hat', 2, 1, 2, '1', '2', 12, 12, 4, 0, '')");
    }

    /** Types text into an autocomplete field and picks the one suggestion left. */
    static void pick(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        // Suggestions arrive asynchronously, so the wait holds until exactly one remains; position
        // 0 is then the wanted entry.
        waitFor(() -> field.getAdapter().getCount() == 1);
        // The click listener is called directly with a null parent and a null view, so only the
        // position and the adapter's id for that row reach it.
        field.getOnItemClickListener().onItemClick(null, null, 0, field.getAdapter().getItemId(0));
    }

    SearchProductEx list(String parent) {
        // Default expectation: both seeded item names, comma-joined in list order.
        return list(parent, "Oxford shirt,Sun hat");
    }

    SearchProductEx list(String parent, String names) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchProductEx.class);
        // With a null parent, no label or parent extras are sent; the category test uses this mode
        // and gets the tapped item back as a result.
        if (parent != null) i.putExtra("label", "Item").putExtra("parent", parent);
        final SearchProductEx spx = Robolectric.buildActivity(SearchProductEx.class, i).setup().get();
        // The rows load after setup, so the test waits until the shown names equal the expected
        // string exactly, order included.
        waitFor(() -> shown(spx).equals(names));
        return spx;
    }

    /** The item names the list shows. */
    static String shown(Activity a) {
        return CatalogTest.shown(a, R.id.item);
    }

    /**
     * Worked prices: with cost 60 and margin 40%, the regular price is 60 / (1 − 0.40) = 100.00.
     * Markup is (100 − 60) / 60 ≈ 66.7, shown as "67". A 10% markdown gives a sale price of 90.00.
     */
    @Test public void addItemWorksOutPricesAndSavesSizesAndColours() throws Exception {
        SearchProductEx spx = list("dashboard");
        shadowOf(spx).clickMenuItem(R.id.add);
        ItemActivity form = open(shadowOf(spx).getNextStartedActivity());
        type(form, R.id.txtDesc, "Linen shirt");
        type(form, R.id.txtItemNo, "SH-2");
        type(form, R.id.txtCost, "60");
        type(form, R.id.txtMargin, "40");
        type(form, R.id.txtSaleMD, "10");
        assertEquals("100.00", form.txtRegPrice.getText().toString());
        assertEquals("67", form.txtMarkup.getText().toString());
        assertEquals("90.00", form.txtSalePrice.getText().toString());
        pick(form.txtCategory, "Shirts");
        form.txtSize.setText("Small, Medium");
        form.txtColor.setText("Blue");
        shadowOf(form).clickMenuItem(R.id.save);
        // Expected row: category 1 (Shirts), MeasureID 1 and MultipleSize "1,2" from "Small,
        // Medium", ColorID 2 and MultipleColor "2" from "Blue", then the prices 100 and 90.
        assertEquals("Linen shirt|1|1|1,2|2|2|100|90", Helper.firstValue("SELECT ItemName||'|'||CategoryID||'|'||MeasureID||'|'||MultipleSize||'|'||ColorID"
                + "||'|'||MultipleColor||'|'||RegPrice||'|'||SalePrice FROM TblItem WHERE ItemCode = 'SH-2'"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aTakenItemNumberIsRefusedAndTheUserIsTold() throws Exception {
        ItemActivity form = open(new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class).putExtra("type", "items").putExtra("parent", "items"));
        type(form, R.id.txtDesc, "Linen shirt");
        // "sh-1" differs from the seeded "SH-1" only in letter case, yet the save must fail on
        // TblItem.ItemCode's unique constraint, and the database message must reach the user as a
        // toast.
        type(form, R.id.txtItemNo, "sh-1");
        type(form, R.id.txtCost, "10");
        type(form, R.id.txtRegPrice, "20");
        pick(form.txtCategory, "Shirts");
        form.txtSize.setText("Small");
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UNIQUE constraint failed: TblItem.ItemCode"));
    }

    ItemActivity open(Intent intent) {
        ItemActivity form = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        // Each lookup holds three entries, though only two colours and two measures are seeded, so
        // the third comes from the form itself. Until both counts reach three, the lookups are not
        // ready for typing or saving.
        waitFor(() -> ((Helper.ObjectAdapter) form.txtColor.getAdapter()).originalList.size() == 3
                && ((Helper.ObjectAdapter) form.txtSize.getAdapter()).originalList.size() == 3);
        return form;
    }

    RecyclerView rows(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    /**
     * Row 0 is Oxford shirt (ItemID 10, average cost 10). Raising its regular price to 30
     * recomputes the margin as (30 − 10) / 30 ≈ 66.7, shown as "67".
     */
    @Test public void editFromTheListKeepsSizesAndUpdatesTheItem() throws Exception {
        SearchProductEx spx = list("dashboard");
        rows(spx).getChildAt(0).performClick();
        ItemActivity form = open(shadowOf(spx).getNextStartedActivity());
        assertEquals("Small, Medium", form.txtSize.getText().toString());
        assertEquals("Red", form.txtColor.getText().toString());
        type(form, R.id.txtRegPrice, "30");
        assertEquals("67", form.txtMargin.getText().toString());
        shadowOf(form).clickMenuItem(R.id.save);
        // The save must update item 10 in place: the sizes, colour and UPC are unchanged, and the
        // row count stays at 2, so no copy was inserted.
        assertEquals("30|1|1,2|1|111|2", Helper.firstValue("SELECT RegPrice||'|'||MeasureID||'|'||MultipleSize||'|'||MultipleColor||'|'||UniversalProductCode"
                + "||'|'||(SELECT COUNT(*) FROM TblItem) FROM TblItem WHERE ItemID = 10"));
    }

    @Test public void aBarcodeOfAnotherItemIsRefused() throws Exception {
        SearchProductEx spx = list("dashboard");
        // Row 1 is Sun hat (ItemID 11), whose UPC is empty; it is given item 10's barcode '111'.
        rows(spx).getChildAt(1).performClick();
        ItemActivity form = open(shadowOf(spx).getNextStartedActivity());
        type(form, R.id.txtBarcode, "111");
        shadowOf(form).clickMenuItem(R.id.save);
        // The clash is reported on the barcode field itself, and the stored UPC of item 11 stays
        // empty, so nothing was written.
        assertEquals("duplicate UPC found", form.txtBarcode.getError().toString());
        assertEquals("", Helper.firstValue("SELECT UniversalProductCode FROM TblItem WHERE ItemID = 11"));
    }

    @Test public void selectedItemsAreDeleted() throws Exception {
        SearchProductEx spx = list("dashboard");
        // A long click starts selection on Sun hat; delete then needs the confirmation dialog
        // before anything is removed.
        rows(spx).getChildAt(1).performLongClick();
        shadowOf(spx).clickMenuItem(R.id.delete);
        confirm();
        assertEquals("10", Helper.firstValue("SELECT group_concat(ItemID) FROM TblItem"));
    }

    @Test public void aPickedCategoryNarrowsTheListAndATapReturnsTheItem() throws Exception {
        SearchProductEx spx = list(null);
        shadowOf(spx).clickMenuItem(R.id.category);
        ViewGroup drawer = spx.findViewById(R.id.flContainer);
        // The drawer holds three buttons, one more than the two seeded categories.
        waitFor(() -> drawer.getChildCount() == 3);
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (((Button) drawer.getChildAt(i)).getText().toString().contains("Hats")) drawer.getChildAt(i).performClick();
        waitFor(() -> shown(spx).equals("Sun hat"));
        rows(spx).getChildAt(0).performClick();
        // In picker mode a tap ends the list with RESULT_OK instead of opening the form, handing
        // back Method "Item" and the item's code.
        assertEquals(Activity.RESULT_OK, shadowOf(spx).getResultCode());
        Intent result = shadowOf(spx).getResultIntent();
        assertEquals("Item|HT-1", result.getStringExtra("Method") + "|" + result.getStringExtra("ItemCode"));
    }

    @Test public void aSearchFindsAnItemWithoutSizeAndKeepsWhereInTheText() throws Exception {
        db.execSQL("UPDATE TblItem SET ItemName = 'Any shirt' WHERE ItemID = 10");
        // Item 11 also loses its measure, so the search must still list an item whose MeasureID is
        // NULL.
        db.execSQL("UPDATE TblItem SET ItemName = 'Anywhere hat', MeasureID = NULL WHERE ItemID = 11");
        SearchProductEx spx = list("dashboard", "Any shirt,Anywhere hat");
        ((SearchView) spx.mnu.findItem(R.id.search).getActionView()).setQuery("Anywhere", true);
        waitFor(() -> shown(spx).equals("Anywhere hat"));
    }

    @Test public void compositeRowsAreKeptAndPickedThroughTheItemList() throws Exception {
        // Composite handling is switched on through this Helper flag before any activity is built.
        Helper.allowCompositeItem = true;
        db.execSQL("INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, MultipleSize, AverageCost) VALUES (12, 'GS-1', 'Gift set', 1, 1, '1', 20)");
        // Gift set (item 12) starts as 2 × Oxford shirt at a total cost of 20, which the form must
        // show as "20.00".
        db.execSQL("INSERT INTO TblCompositeItem (ItemID, CompositeItemID, Qty, Cost) VALUES (12, 10, 2, 20)");
        SearchProductEx spx = list("dashboard", "Gift set,Oxford shirt,Sun hat");
        ((SearchView) spx.mnu.findItem(R.id.search).getActionView()).setQuery("Gift", true);
        waitFor(() -> shown(spx).equals("Gift set"));
        rows(spx).getChildAt(0).performClick();
        ItemActivity form = open(shadowOf(spx).getNextStartedActivity());
        assertEquals("20.00", form.txtCost.getText().toString());
        form.findViewById(R.id.btnAddItem).performClick();
        // The add button starts the picker for a result. Robolectric does not launch it, so the
        // test builds the picker from that intent and passes the picker's result back with
        // receiveResult.
        Intent pickIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        SearchProductEx pick = Robolectric.buildActivity(SearchProductEx.class, pickIntent).setup().get();
        waitFor(() -> shown(pick).equals("Gift set,Oxford shirt,Sun hat"));
        // Row 1 in "Gift set,Oxford shirt,Sun hat" is Oxford shirt, the component already in the
        // set.
        rows(pick).getChildAt(1).performClick();
        shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // Picking Oxford shirt again raises the quantity from 2 to 3, and the cost from 20 to 3 ×
        // 10 = 30.00.
        waitFor(() -> form.txtCost.getText().toString().equals("30.00"));
        shadowOf(form).clickMenuItem(R.id.save);
        // The existing composite row is updated to quantity 3 and cost 30; no second row is added
        // for item 10.
        assertEquals("10|3|30", Helper.firstValue("SELECT CompositeItemID||'|'||Qty||'|'||Cost FROM TblCompositeItem WHERE ItemID = 12"));
    }

    /**
     * Native graphics mode makes the Bitmap pixels real, so getPixel can return the red the picker
     * produced.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void customFieldsOfEveryKindAreSavedWithANewItem() throws Exception {
        Helper.allowItemCustomize = true;
        // Custom fields 2, 3 and 4 are a list, a date and an integer. The form's flow layout is
        // expected to hold five children, and the view tagged "1" is the tappable image field.
        db.execSQL("INSERT INTO TblCustomField (CustomFieldID, CustomFieldName, CustomFieldDataType, CustomListValues) VALUES"
                + " (2, 'Fabric', 'list', 'Cotton,Linen,Silk'), (3, 'Made', 'date', ''), (4, 'Pieces', 'integer', '')");
        ItemActivity form = open(new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class).putExtra("type", "items").putExtra("parent", "items"));
        waitFor(() -> form.flowLayout.getChildCount() == 5);
        Spinner fabric = form.flowLayout.findViewWithTag("2");
        // The spinner offers the three comma-separated list values. Position 2 (Silk) is stored as
        // "2", the index rather than the text.
        assertEquals(3, fabric.getCount());
        fabric.setSelection(2);
        ((EditText) form.flowLayout.findViewWithTag("3")).setText("01-02-2024");
        ((EditText) form.flowLayout.findViewWithTag("4")).setText("3");
        // Tapping the image field starts the content picker that redPhoto answers.
        form.flowLayout.findViewWithTag("1").performClick();
        redPhoto(form);
        assertEquals(Color.RED, ((BitmapDrawable) form.img.getDrawable()).getBitmap().getPixel(0, 0));
        type(form, R.id.txtDesc, "Silk scarf");
        type(form, R.id.txtItemNo, "SC-1");
        pick(form.txtCategory, "Shirts");
        form.txtSize.setText("Small");
        shadowOf(form).clickMenuItem(R.id.save);
        // Values are read in field-ID order: the list index 2, the date text as typed, and the
        // integer 3.
        assertEquals("2,01-02-2024,3", Helper.firstValue("SELECT group_concat(Value) FROM (SELECT Value FROM TblCustomFieldValue v JOIN TblItem i ON i.ItemID = v.ItemID"
                + " WHERE ItemCode = 'SC-1' AND CustomFieldID > 1 ORDER BY CustomFieldID)"));
        // The image is stored as field 1's value. Only its length is checked, to show that picture
        // data was written.
        assertTrue(Helper.firstValue("SELECT length(Value) FROM TblCustomFieldValue WHERE CustomFieldID = 1").length() > 2);
    }

    /** Hands a red photo back to the picker the form started. */
    static void redPhoto(ItemActivity form) {
        // Takes the picker intent the form started, serves a 300×300 red PNG under a content Uri
        // through the shadow content resolver, and returns that Uri as the result data.
        Intent get = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(get, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aPictureGoesToTheImageFieldThatWasTapped() throws Exception {
        Helper.allowItemCustomize = true;
        db.execSQL("INSERT INTO TblCustomField (CustomFieldID, CustomFieldName, CustomFieldDataType, CustomListValues) VALUES (5, 'Back', 'image', '')");
        ItemActivity form = open(new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class).putExtra("type", "items").putExtra("parent", "items"));
        waitFor(() -> form.flowLayout.findViewWithTag("5") != null);
        // Only the field tagged "1" is tapped. The picture must land there, while field 5 keeps a
        // non-red image.
        form.flowLayout.findViewWithTag("1").performClick();
        redPhoto(form);
        assertEquals(Color.RED, ((BitmapDrawable) ((ImageView) form.flowLayout.findViewWithTag("1")).getDrawable()).getBitmap().getPixel(0, 0));
        assertNotEquals(Color.RED, ((BitmapDrawable) ((ImageView) form.flowLayout.findViewWithTag("5")).getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test public void anItemIsEditedThroughTheServer() throws Exception {
        // The temporary file only supplies a unique name; it is deleted so the server starts
        // without an existing database.
        File file = File.createTempFile("pos-server", ".db");
        file.delete();
        PosService service = Device.server(file);
        try {
            for (String sql : new String[]{"INSERT INTO TblCategory (CategoryID, CategoryCode, CategoryName) VALUES (1, 'SH', 'Shirts')",
                    "INSERT INTO TblMeasure (MeasureID, MeasureCode, MeasureDesc) VALUES (1, 'S', 'Small'), (2, 'M', 'Medium')",
                    "INSERT INTO TblColor (ColorID, ColorCode, ColorName) VALUES (1, '#FF0000', 'Red'), (2, '#0000FF', 'Blue')",
                    "INSERT INTO TblItem (ItemID, ItemCode, ItemName, CategoryID, MeasureID, ColorID, MultipleSize, MultipleColor, RegPrice, AverageCost)"
                            + " VALUES (10, 'SH-1', 'Oxford shirt', 1, 1, 1, '1,2', '1', 25, 10)"})
                Helper.soapCall("cf_ex_sql", Collections.singletonMap("sql", sql));
            SearchProductEx spx = list("dashboard", "Oxford shirt");
            rows(spx).getChildAt(0).performClick();
            ItemActivity form = open(shadowOf(spx).getNextStartedActivity());
            assertEquals("Small, Medium", form.txtSize.getText().toString());
            type(form, R.id.txtRegPrice, "30");
            shadowOf(form).clickMenuItem(R.id.save);
            String check = "SELECT RegPrice||'|'||MeasureID||'|'||MultipleSize||'|'||MultipleColor AS v FROM TblItem WHERE ItemID = 10";
            // The server-side save is polled until RegPrice is 30 while the measure, the sizes
            // "1,2" and the colour "1" stay as seeded.
            waitFor(() -> Helper.soapCall("cf_ex_sql", Collections.singletonMap("sql", check)).contains("30|1|1,2|1"));
        } finally {
            // The server is stopped even when an assertion fails, so a later server test can start
            // its own.
            service.stop();
        }
    }
}
