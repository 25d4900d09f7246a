/*
 * Robolectric tests cover the customer, vendor and employee lists and the ContactActivity form
 * they share, including the cases where another screen uses a list to pick contacts. Each test
 * starts from a fresh registered device, seeds TblContact and related tables, and opens screens
 * through Device.start. When a screen is opened for a result, the test builds it from the started
 * intent and returns its result code and intent to the caller with receiveResult. Saved data is
 * checked with Helper.firstValue locally, or over JDBC against the server's database file.
 */
package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.row;
import static com.cf.pos.Device.start;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import server.PosService;

/** Customers, vendors and employees: their lists, the shared ContactActivity form, and the picks other screens make. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Local database handle, set after registration so seed rows land where the screens read.
     */
    SQLiteDatabase db;

    @Before public void device() {
        Device.fresh();
        Device.registered();
        db = Helper.dbManager.getDatabase();
    }

    @Test public void receiptPicksACustomerWithItsCouponAndExportPicksSeveral() throws Exception {
        // Contacts 7 and 8 are customers (ContactType 1) and contact 9 is an employee (type 2), so
        // a customer list must show only the first two.
        db.execSQL("INSERT INTO TblContact (ContactID, ContactCode, ContactType, Titel, FirstName, LastName, Street1, StoreID, Email) VALUES (7, 'CU-7', 1, 'Mr', 'Al', 'Smith', 'High St', 1, 'al@x.example')");
        db.execSQL("INSERT INTO TblContact (ContactID, ContactCode, ContactType, Titel, FirstName, LastName, StoreID) VALUES (8, 'CU-8', 1, 'Ms', 'Bea', 'Stone', 1)");
        db.execSQL("INSERT INTO TblContact (ContactID, ContactCode, ContactType, FirstName, LastName, StoreID) VALUES (9, 'E-1', 2, 'Eve', 'Staff', 1)");
        // The coupon's customer_data "3,7" includes contact 7, and its date range covers the
        // present, so picking Al Smith brings a 10 discount.
        db.execSQL("INSERT INTO TblDiscountCoupon (coupon_name, disc, start_dt, end_dt, active, customer_data) VALUES ('VIP', 10, '2020-Jan-01', '2099-Dec-31', 1, '3,7')");

        // The receipt's customer button opens the list; a tap hands the customer and its coupon discount back.
        SalesReceiptActivity receipt = Robolectric.buildActivity(SalesReceiptActivity.class).setup().get();
        receipt.findViewById(R.id.btnCustomer).performClick();
        ShadowActivity.IntentForResult open = shadowOf(receipt).getNextStartedActivityForResult();
        SearchCustomer list = start(SearchCustomer.class, open.intent);
        // The adapter is created once loading finishes; counting rows before that would fail.
        waitFor(() -> list.contactAdapter != null);
        assertEquals(2, list.contactAdapter.getItemCount());
        row(list.recyclerView, 0).performClick();
        // The list's own result code and intent are relayed, giving the name "Mr Al Smith" from
        // title, first and last name, and a discount of "10.00".
        shadowOf(receipt).receiveResult(open.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Mr Al Smith", receipt.txtCustomer.getText().toString().trim());
        assertEquals("10.00", receipt._disc.getText().toString());

        // Leaving without a pick clears the receipt's customer.
        receipt.findViewById(R.id.btnCustomer).performClick();
        open = shadowOf(receipt).getNextStartedActivityForResult();
        SearchCustomer cancelled = start(SearchCustomer.class, open.intent);
        // Leaving with the home button, whatever result that sets, must still clear the customer
        // already on the receipt.
        shadowOf(cancelled).clickMenuItem(android.R.id.home);
        shadowOf(receipt).receiveResult(open.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals("", receipt.txtCustomer.getText().toString());

        // Export lists one store's customers and returns the selection.
        SearchCustomer export = start(SearchCustomer.class, new Intent().putExtra("parent", "ix").putExtra("filterData", " WHERE StoreCode = 'S1' "));
        // filterData is a raw WHERE clause for the list's query. The menu must exist before
        // selection is tested.
        waitFor(() -> export.contactAdapter != null && export.mnu != null);
        // A long click starts multi-select on row 0 and a plain click adds row 1. Select-all then
        // ends the screen with Method "Customers", an empty ContactID, and a map of both contacts.
        row(export.recyclerView, 0).performLongClick();
        row(export.recyclerView, 1).performClick();
        assertTrue(export.mnu.findItem(R.id.selectall).isVisible());
        export.mnu.performIdentifierAction(R.id.selectall, 0);
        Intent chosen = shadowOf(export).getResultIntent();
        assertEquals("Customers", chosen.getStringExtra("Method"));
        assertEquals("", chosen.getStringExtra("ContactID"));
        assertEquals(2, ((Map<?, ?>) chosen.getSerializableExtra("contacts")).size());
    }

    @Test public void customerIsAddedWithTheStorePrefixEditedAndDeleted() {
        // The customer prefix is written to preferences and initContext is called again, so Helper
        // uses "CU-" when it numbers the new code.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cusprefix", "CU-").commit();
        Helper.initContext(RuntimeEnvironment.getApplication());
        db.execSQL("INSERT INTO TblContact (ContactID, ContactCode, ContactType, FirstName, LastName, StoreID) VALUES (1, 'CU-0007', 1, 'Al', 'Smith', 1)");

        SearchCustomer list = start(SearchCustomer.class, new Intent().putExtra("parent", "dashboard"));
        waitFor(() -> list.contactAdapter != null && list.mnu != null);
        list.mnu.performIdentifierAction(R.id.add, 0);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals("customer", add.getStringExtra("type"));

        ContactActivity form = start(ContactActivity.class, add);
        // With CU-0007 on file, the next code is CU-0008, keeping the four-digit width. The store
        // spinner holds two entries, and position 1 is store 1.
        waitFor(() -> form.txtCode.getText().toString().equals("CU-0008") && form.spStore.getCount() == 2);
        form.txtName1.setText("Zoe");
        form.spStore.setSelection(1);
        // Spinner selection callbacks are posted to the main looper, so it is idled to make the
        // chosen store apply before saving.
        ShadowLooper.idleMainLooper();
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals("1", Helper.firstValue("SELECT StoreID FROM TblContact WHERE ContactCode = 'CU-0008' AND FirstName = 'Zoe' AND ContactType = 1"));

        SearchCustomer again = start(SearchCustomer.class, new Intent().putExtra("parent", "dashboard"));
        waitFor(() -> again.contactAdapter != null && again.contactAdapter.getItemCount() == 2);
        // A fresh list instance reloads from the database; row 1 is the customer just added.
        row(again.recyclerView, 1).performClick();
        ContactActivity edit = start(ContactActivity.class, shadowOf(again).getNextStartedActivity());
        waitFor(() -> edit.txtName1.getText().toString().equals("Zoe"));
        edit.txtCity.setText("Leeds");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals("Leeds", Helper.firstValue("SELECT City FROM TblContact WHERE ContactCode = 'CU-0008'"));

        SearchCustomer third = start(SearchCustomer.class, new Intent().putExtra("parent", "dashboard"));
        waitFor(() -> third.contactAdapter != null && third.mnu != null && third.contactAdapter.getItemCount() == 2);
        // The long click puts the list into selection mode, which makes the delete item visible;
        // the confirmation dialog must then be accepted.
        row(third.recyclerView, 1).performLongClick();
        assertTrue(third.mnu.findItem(R.id.delete).isVisible());
        third.mnu.performIdentifierAction(R.id.delete, 0);
        confirm();
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblContact WHERE ContactCode = 'CU-0008'"));
    }

    @Test public void customerIsAddedAndPickedThroughTheServer() throws Exception {
        // The file is deleted first so every run starts with a new server database; JDBC then
        // opens that same file to seed a store and poll for the saved row.
        File file = new File("target/people-server.db");
        file.delete();
        PosService server = Device.server(file);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
            c.createStatement().executeUpdate("INSERT INTO TblStore (StoreID, StoreCode, StoreName) VALUES (1, 'S1', 'Main Store')");

            ContactActivity form = start(ContactActivity.class, new Intent().putExtra("type", "customer"));
            // The code arrives asynchronously from the server, so it is read only once non-empty
            // and then used to find the saved row.
            waitFor(() -> form.spStore.getCount() == 2 && !form.txtCode.getText().toString().equals(""));
            String code = form.txtCode.getText().toString();
            form.txtName1.setText("Zoe");
            form.spStore.setSelection(1);
            ShadowLooper.idleMainLooper();
            shadowOf(form).clickMenuItem(R.id.save);
            String[] saved = new String[1];
            waitFor(() -> {
                try (ResultSet r = c.createStatement().executeQuery("SELECT ContactID, StoreID FROM TblContact WHERE ContactType = 1 AND FirstName = 'Zoe' AND ContactCode = '" + code + "'")) {
                    // The assignment inside the check captures the new ContactID while the poll
                    // also waits for StoreID 1.
                    return r.next() && (saved[0] = r.getString(1)) != null && r.getString(2).equals("1");
                }
            });

            // An intent with no extras opens the list as a picker, so tapping the only customer
            // returns its CustomerID.
            SearchCustomer list = start(SearchCustomer.class, new Intent());
            waitFor(() -> list.contactAdapter != null);
            row(list.recyclerView, 0).performClick();
            assertEquals(saved[0], shadowOf(list).getResultIntent().getStringExtra("CustomerID"));
        } finally {
            server.stop();
        }
    }

    @Test public void vendorNeedsACompanyAndHasNoStore() {
        SearchVendor list = start(SearchVendor.class, new Intent().putExtra("parent", "dashboard"));
        waitFor(() -> list.mnu != null);
        list.mnu.performIdentifierAction(R.id.add, 0);
        ContactActivity form = start(ContactActivity.class, shadowOf(list).getNextStartedActivity());
        // A new vendor's code defaults to "1", and the store container is hidden.
        waitFor(() -> form.spStore.getCount() > 0 && form.txtCode.getText().toString().equals("1"));
        assertEquals(View.GONE, form.findViewById(R.id.storecontainer).getVisibility());
        form.txtCode.setText("V-1");
        form.txtName1.setText("Vic");
        shadowOf(form).clickMenuItem(R.id.save);
        // Saving without a company name sets an error on that field and writes no row.
        assertNotNull(form.txtCompany.getError());
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblContact"));
        form.txtCompany.setText("Acme Ltd");
        shadowOf(form).clickMenuItem(R.id.save);
        // The vendor is saved as ContactType 0 with a NULL StoreID, which ifnull turns into the
        // empty trailing part.
        assertEquals("Acme Ltd|0|", Helper.firstValue("SELECT CompanyName || '|' || ContactType || '|' || ifnull(StoreID, '') FROM TblContact WHERE ContactCode = 'V-1'"));

        SearchVendor again = start(SearchVendor.class, new Intent().putExtra("parent", "dashboard"));
        waitFor(() -> again.contactAdapter != null && again.contactAdapter.getItemCount() == 1);
        row(again.recyclerView, 0).performClick();
        Intent edit = shadowOf(again).getNextStartedActivity();
        assertEquals("vendor", edit.getStringExtra("type"));
        // Tapping a vendor opens the shared form with type "vendor" and mode "edit".
        assertEquals("edit", edit.getStringExtra("mode"));
    }

    @Test public void headOfficeFilesEmployeesOnlyUnderStoresThatDontCreateTheirOwn() {
        // Store 2 creates its own employees (AllowCreateEmployee 1), and Bo already belongs to it.
        db.execSQL("INSERT INTO TblStore (StoreID, StoreCode, StoreName, AllowCreateEmployee) VALUES (2, 'S2', 'Branch', 1)");
        db.execSQL("INSERT INTO TblContact (ContactID, ContactCode, ContactType, FirstName, LastName, StoreID) VALUES (5, 'E-5', 2, 'Bo', 'Branch', 2)");

        // A new employee may go under the main store, not under the branch that creates its own.
        ContactActivity form = start(ContactActivity.class, new Intent().putExtra("type", "employee"));
        waitFor(() -> form.spStore.getCount() > 0);
        // The main looper is advanced by one second so tasks posted with a delay run before the
        // spinner is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, form.spStore.getCount());
        // Only two entries are offered, and position 1 is S1, so the branch is left out of the
        // head office's choices.
        assertEquals("S1", ((Helper.GenericData) form.spStore.getItemAtPosition(1)).getGenericDataCode());

        // The list pages in 15 at a time; the branch's employee opens read-only here.
        for (int i = 10; i < 26; i++)
            db.execSQL("INSERT INTO TblContact (ContactCode, ContactType, FirstName, LastName, StoreID) VALUES ('E-" + i + "', 2, 'Staff', '" + i + "', 1)");
        // With 16 extra staff plus Bo there are 17 employees; the first page holds 15.
        SearchEmployee list = start(SearchEmployee.class, new Intent().putExtra("parent", "dashboard"));
        waitFor(() -> list.contactAdapter != null && list.contactAdapter.getItemCount() == 15);
        list.recyclerView.scrollToPosition(14);
        // Scrolling to row 14 loads the next page. Index 16 must hold a loaded contact, not just a
        // grown count.
        waitFor(() -> list.contactAdapter.getItemCount() == 17 && list.contacts.get(16) != null);
        row(list.recyclerView, 0).performClick();
        ContactActivity edit = start(ContactActivity.class, shadowOf(list).getNextStartedActivity());
        waitFor(() -> edit.txtName1.getText().toString().equals("Bo"));
        // Bo belongs to the branch, so the head office form opens him with the save item hidden.
        assertFalse(edit.mnu.findItem(R.id.save).isVisible());

        // The branch's own device files its new employees under the branch.
        Helper.storeId = "2";
        Helper.userRoles = "Salesman";
        ContactActivity branch = start(ContactActivity.class, new Intent().putExtra("type", "employee"));
        waitFor(() -> branch.spStore.getCount() > 0 && !branch.txtCode.getText().toString().equals(""));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        branch.txtName1.setText("Cy");
        shadowOf(branch).clickMenuItem(R.id.save);
        assertEquals("2", Helper.firstValue("SELECT StoreID FROM TblContact WHERE FirstName = 'Cy' AND ContactType = 2"));
    }
}
