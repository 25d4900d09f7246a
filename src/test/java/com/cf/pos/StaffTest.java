/*
 * Exercises the user, store and counter maintenance screens, each opened through the intent that
 * Helper.handleMenuItem starts, and checks the outcome by querying the device database through
 * Helper.firstValue. Every test begins on a fresh registered device, whose admin user, store S1
 * and counter S1 C1 are the rows the lists show first. Each flow runs list, add form, save, list
 * again, edit, save, list again, then delete with confirm, building a new list activity each time
 * so that rows are reloaded. Adapters, row lists and menus are read only after waitFor sees them
 * set.
 */
package com.cf.pos;

import static com.cf.pos.Device.confirm;
import static com.cf.pos.Device.row;
import static com.cf.pos.Device.start;
import static com.cf.pos.Device.text;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Users, stores and counters, reached from the dashboard's options menu. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {
    /**
     * The device database, taken after registration so it is the one Helper queries.
     */
    SQLiteDatabase db;

    @Before public void device() {
        Device.fresh();
        Device.registered();
        db = Helper.dbManager.getDatabase();
    }

    /** The screen the dashboard's options menu item opens (DashboardTest taps the menu itself). */
    static Intent fromMenu(int item) {
        // Calls the menu handler directly with the application as context, so the started intent
        // is read from the application's shadow rather than from a dashboard.
        Helper.handleMenuItem(RuntimeEnvironment.getApplication(), item);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static int count(Activity list) {
        // Item count of the screen's RecyclerView adapter, for list screens whose fields the test
        // does not read.
        return ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    static void tick(ListView list, int position) {
        // Builds a fresh row view for the position and clicks its checkbox, so a row can be ticked
        // without the list being laid out.
        list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox).performClick();
    }

    @Test public void usersGetCountersAndGroupsAndTheDeviceUserStays() {
        // bob is in no group and has an empty CounterIDS.
        db.execSQL("INSERT INTO Security_Users (UserID, UserName, Password, FirstName, LastName, Active, CounterIDS) VALUES (2, 'bob', 'abcd', 'Bob', 'Brown', 1, '')");

        Intent open = fromMenu(R.id.action_user);
        SearchUser list = start(SearchUser.class, open);
        waitFor(() -> list.userAdapter != null && list.mnu != null);
        // The seeded admin plus bob.
        assertEquals(2, list.userAdapter.getItemCount());
        View admin = row(list.recyclerView, 0);
        assertEquals("Administrator", text(admin, R.id.member));
        assertEquals("S1 C1", text(admin, R.id.counter));
        // A long click selects the admin row; the delete item stays hidden for it.
        admin.performLongClick();
        assertFalse(list.mnu.findItem(R.id.delete).isVisible());

        // A user in no group is still found by a search.
        ((SearchView) list.mnu.findItem(R.id.search).getActionView()).setQuery("bob", true);
        // The search narrows the list to bob alone, who is then long-clicked, deleted and
        // confirmed.
        waitFor(() -> list.users.size() == 1 && list.users.get(0) != null);
        assertEquals("bob", list.users.get(0).getUserName());
        row(list.recyclerView, 0).performLongClick();
        list.mnu.performIdentifierAction(R.id.delete, 0);
        confirm();
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM Security_Users WHERE UserID = 2"));

        // A new list instance started from the same intent, so the deleted user is gone from its
        // rows.
        SearchUser again = start(SearchUser.class, open);
        waitFor(() -> again.mnu != null);
        again.mnu.performIdentifierAction(R.id.add, 0);
        UserActivity form = start(UserActivity.class, shadowOf(again).getNextStartedActivity());
        waitFor(() -> form.lvCounter.getAdapter() != null && form.lvMember.getAdapter() != null);
        form.txtUser.setText("carl");
        // A save with password "12" writes no row for carl.
        form.txtPassword.setText("12");
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM Security_Users WHERE UserName = 'carl'"));
        form.txtPassword.setText("5678");
        // Ticks the first counter and the second group; the saved user's CounterIDS and group row
        // then join to "1|7".
        tick(form.lvCounter, 0);
        tick(form.lvMember, 1);
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals("1|7", Helper.firstValue("SELECT u.CounterIDS || '|' || g.GroupID FROM Security_Users u JOIN Security_UserGroups g ON g.UserID = u.UserID WHERE u.UserName = 'carl'"));
    }

    @Test public void storesKeepTheirPrefixesAndTheMainStoreStays() {
        Intent open = fromMenu(R.id.action_store);
        SearchStore list = start(SearchStore.class, open);
        waitFor(() -> list.storeAdapter != null && list.mnu != null);
        row(list.recyclerView, 0).performLongClick();
        // The first row here is the main store, and its delete item is hidden.
        assertFalse(list.mnu.findItem(R.id.delete).isVisible());
        list.mnu.performIdentifierAction(R.id.add, 0);

        StoreActivity form = start(StoreActivity.class, shadowOf(list).getNextStartedActivity());
        form.txtCode.setText("S2");
        form.txtName.setText("Branch");
        // Ticking allow-create-customer shows the prefix layout, where the customer prefix is
        // typed.
        form.ckAllowCreateCustomer.performClick();
        assertEquals(View.VISIBLE, form.layCusEmp.getVisibility());
        form.txtPrxCus.setText("B-");
        shadowOf(form).clickMenuItem(R.id.save);
        // The new store keeps the flag, the B- prefix and company 1.
        assertEquals("1|B-|1", Helper.firstValue("SELECT AllowCreateCustomer || '|' || CusPrefix || '|' || CompanyID FROM TblStore WHERE StoreCode = 'S2'"));

        SearchStore again = start(SearchStore.class, open);
        waitFor(() -> again.storeAdapter != null && again.mnu != null);
        ((SearchView) again.mnu.findItem(R.id.search).getActionView()).setQuery("Bran", true);
        waitFor(() -> again.stores.size() == 1 && again.stores.get(0) != null);
        row(again.recyclerView, 0).performClick();
        StoreActivity edit = start(StoreActivity.class, shadowOf(again).getNextStartedActivity());
        // The store code cannot be edited on an existing store, and the saved prefix is shown
        // again.
        assertFalse(edit.txtCode.isEnabled());
        assertEquals("B-", edit.txtPrxCus.getText().toString());
        edit.txtVat.setText("5");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals("5", Helper.firstValue("SELECT StoreTax FROM TblStore WHERE StoreCode = 'S2'"));

        SearchStore third = start(SearchStore.class, open);
        // Waits until both stores are listed before deleting.
        waitFor(() -> third.storeAdapter != null && third.mnu != null && third.storeAdapter.getItemCount() == 2);
        // Deleting the first row leaves only S1, so in this list the first row is the new store
        // S2.
        row(third.recyclerView, 0).performLongClick();
        third.mnu.performIdentifierAction(R.id.delete, 0);
        confirm();
        assertEquals("S1", Helper.firstValue("SELECT group_concat(StoreCode) FROM TblStore"));
    }

    @Test public void countersBelongToAPickedStore() {
        Intent open = fromMenu(R.id.action_counter);
        SearchCounter list = start(SearchCounter.class, open);
        waitFor(() -> count(list) == 1 && list.mnu != null);
        list.mnu.performIdentifierAction(R.id.add, 0);

        CounterActivity form = start(CounterActivity.class, shadowOf(list).getNextStartedActivity());
        form.txtCode.setText("C2");
        form.txtName.setText("Till 2");
        shadowOf(form).clickMenuItem(R.id.save);
        // Saving with no store picked sets an error on the store field.
        assertTrue(form.txtStore.getError() != null);
        // The store suggestions load more than one entry, and typing "Main" narrows them to one.
        waitFor(() -> form.txtStore.getAdapter().getCount() > 1);
        form.txtStore.setText("Main");
        waitFor(() -> form.txtStore.getAdapter().getCount() == 1);
        // Calls the item listener for position 0 directly to pick the filtered store.
        form.txtStore.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(form).clickMenuItem(R.id.save);
        // The new counter is tied to store 1 and company 1.
        assertEquals("1|1", Helper.firstValue("SELECT StoreID || '|' || CompanyID FROM TblCounter WHERE CounterCode = 'C2'"));

        SearchCounter again = start(SearchCounter.class, open);
        waitFor(() -> count(again) == 2);
        // Row 1 is the new counter C2.
        row(again.findViewById(R.id.recycler_view), 1).performClick();
        CounterActivity edit = start(CounterActivity.class, shadowOf(again).getNextStartedActivity());
        // The store cannot be changed on an existing counter.
        assertFalse(edit.txtStore.isEnabled());
        edit.txtOpeningBalance.setText("50");
        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals("50", Helper.firstValue("SELECT OpeningBalance FROM TblCounter WHERE CounterCode = 'C2'"));

        SearchCounter third = start(SearchCounter.class, open);
        waitFor(() -> count(third) == 2 && third.mnu != null);
        // Deleting row 1 removes C2 and leaves only C1.
        row(third.findViewById(R.id.recycler_view), 1).performLongClick();
        third.mnu.performIdentifierAction(R.id.delete, 0);
        confirm();
        assertEquals("C1", Helper.firstValue("SELECT group_concat(CounterCode) FROM TblCounter"));
    }
}
