/*
 * Drives the login screen under Robolectric through its sign-in paths and first-run branches,
 * checking the session fields it leaves in Helper and the activity it starts next. Each test
 * starts from Device.fresh(), and most add Device.registered() before building LoginActivity
 * through login(). The helpers logIn, choiceDialog, pickCounter and find reduce a flow to a few
 * calls. Tests that need the server start a PosService on a temporary SQLite file, seed it over
 * JDBC, point the licenseurl preference at its port and stop it in a finally block. Results that
 * arrive later are awaited with waitFor, which polls a condition.
 */
package com.cf.pos;

import static com.cf.pos.Device.text;
import static com.cf.pos.Device.type;
import static com.cf.pos.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.PosService;

/** Log in (password, PIN, counter), the first-run business type, registering a store, the licence key screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Gives each test its own directory, so one test's server database and mail files never meet
     * another's.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application, used as the context for intents and as the owner of the default
     * preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so each begins from the state Device.fresh() sets up; tests then add
     * Device.registered() or their own preference edits on top.
     */
    @Before public void device() { Device.fresh(); }

    /** The login screen as the splash screen starts it. */
    LoginActivity login() {
        // setup() takes the activity through create, start and resume, so whatever it starts or
        // shows on launch is already there for the test to inspect.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
    }

    /** Text style: user name and password, then Login. */
    static void logIn(LoginActivity login, String user, String password) {
        // Switches from the PIN pad to the text form only when the text style is hidden, so
        // calling logIn again on the same screen does not toggle it back.
        if (login.findViewById(R.id.textStyle).getVisibility() != View.VISIBLE) login.findViewById(R.id.switchN).performClick();
        type(login, R.id.input_username, user);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    static AlertDialog choiceDialog() {
        // Polls until the newest dialog is a showing AlertDialog; the cast below relies on this
        // check.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the only counter offered; the intent it starts must be the dashboard's. */
    static Intent pickCounter(LoginActivity login, String counterName) {
        AlertDialog counters = choiceDialog();
        // Exactly one counter must be offered, and its row is a map whose "CounterName" key holds
        // the name; a user with two counters fails here.
        assertEquals(1, counters.getListView().getAdapter().getCount());
        assertEquals(counterName, ((Map<?, ?>) counters.getListView().getAdapter().getItem(0)).get("CounterName"));
        // Tapping the row is what starts the dashboard and finishes the login screen, as the next
        // lines check.
        shadowOf(counters.getListView()).performItemClick(0);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return next;
    }

    /**
     * Depth-first search that returns the first view of the given type, including the root itself,
     * or null when there is none; it reaches the EditText inside a dialog without knowing its id.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void pinLogsInPicksTheCounterAndOpensTheDashboard() {
        Device.registered();
        LoginActivity login = login();
        assertEquals("CF POS", login.getActionBar().getTitle().toString());
        // After registration the PIN pad is the style shown by default.
        assertEquals(View.VISIBLE, login.findViewById(R.id.numericStyle).getVisibility());
        // Keys 1, 2, 3, 5, then back, then 4: back removes the 5, which leaves 1234 as the next
        // assertion expects.
        for (int key : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn5, R.id.btnBack, R.id.btn4}) login.findViewById(key).performClick();
        assertEquals("1234", text(login, R.id.input_passwordN));
        login.findViewById(R.id.btn_loginN).performClick();
        Intent dashboard = pickCounter(login, "S1 C1");
        // Every session field below comes from the seeded admin user and its only counter, S1 C1.
        assertEquals("1", Helper.userId);
        assertEquals("admin", Helper.userName);
        assertEquals("Administrator", Helper.userRoles);
        assertEquals("1", Helper.counterId);
        assertEquals("1", Helper.storeId);
        assertEquals("S1", Helper.storeCode);
        assertTrue(Helper.counterSelected);
        // Building the dashboard from the returned intent and seeing it stay open shows that the
        // session Helper now holds is enough for it.
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        assertFalse(home.isFinishing());
    }

    @Test public void failedLoginsSayTryAgain() {
        Device.registered();
        // a user whose counters are gone: the counter list comes back empty
        Helper.dbManager.getDatabase().execSQL("INSERT INTO Security_Users (UserID, UserName, Password, Active, CounterIDS, CompanyID) VALUES (2, 'nobody', '9999', 1, '', 1)");
        LoginActivity nobody = login();
        // The credentials are right, but the empty CounterIDS leaves no counter to pick, so the
        // status says try again and no activity starts.
        logIn(nobody, "nobody", "9999");
        waitFor(() -> text(nobody, R.id.status).equals("Please try again."));
        assertNull(shadowOf(nobody).getNextStartedActivity());
        LoginActivity login = login();
        // Wrong password for admin, which gives the same status text as the user without counters.
        logIn(login, "admin", "4321");
        waitFor(() -> text(login, R.id.status).equals("Please try again."));
        // back to the PIN pad and to the text style again, then the right password
        login.findViewById(R.id.switchO).performClick();
        // switchO hides the text style, so the next logIn has to click switchN again before
        // typing.
        assertEquals(View.GONE, login.findViewById(R.id.textStyle).getVisibility());
        logIn(login, "admin", "1234");
        pickCounter(login, "S1 C1");
    }

    @Test public void passwordLoginThroughTheServer() throws Exception {
        Device.registered();
        File file = new File(tmp.newFolder("server"), "pos.db");
        // The rows below are written straight into the server's database file over JDBC; the
        // device database never receives them.
        PosService server = Device.server(file);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = db.createStatement()) {
            st.executeUpdate("INSERT INTO TblStore (StoreID, StoreCode, StoreName, StoreStreet, CompanyID) VALUES (7, 'S7', 'Branch', 'High St', 1)");
            st.executeUpdate("INSERT INTO TblCounter (CounterID, CounterCode, CounterName, StoreID, CompanyID) VALUES (7, 'C7', 'S7 C7', 7, 1)");
            // CounterIDS '7,' gives the clerk counter 7 alone, so pickCounter finds the single
            // entry S7 C7.
            st.executeUpdate("INSERT INTO Security_Users (UserID, UserName, Password, Active, CounterIDS, CompanyID) VALUES (7, 'clerk', '5678', 1, '7,', 1)");
            // The clerk's membership of group 7 is what the login reports as the Salesman role
            // checked below.
            st.executeUpdate("INSERT INTO Security_UserGroups (UserID, GroupID, CompanyID) VALUES (7, 7, 1)");
            LoginActivity login = login();
            logIn(login, "clerk", "5678");
            pickCounter(login, "S7 C7");
            assertEquals("7", Helper.userId);
            assertEquals("Salesman", Helper.userRoles);
            assertEquals("7", Helper.counterId);
            assertEquals("S7", Helper.storeCode);
            // the counter's and store's names, which the device's database does not hold
            assertEquals("C7|S7 C7|Branch|High St", Helper.counterCode + "|" + Helper.counterName + "|" + Helper.storeName + "|" + Helper.storeAddress);
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            server.stop();
        }
    }

    @Test public void firstLoginAsksTheBusinessType() {
        SharedPreferences prefs = Device.registered();
        // Removing businesstype makes the login screen show the business type list on launch.
        prefs.edit().remove("businesstype").commit();
        LoginActivity login = login();
        AlertDialog ask = choiceDialog();
        // Item 1 stores "restaurant" and clears Helper.isRetail, and the dialog closes without
        // finishing the login screen.
        shadowOf(ask.getListView()).performItemClick(1);
        assertFalse(ask.isShowing());
        assertFalse(login.isFinishing());
        assertEquals("restaurant", prefs.getString("businesstype", ""));
        assertFalse(Helper.isRetail);
        // asked once
        ShadowDialog.reset();
        login();
        // Runs the main looper's pending tasks so that any dialog posted while the second screen
        // starts would be showing before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** The first run at a company's second shop: the e-mailed code is asked for, then the licence service refuses. */
    @Test public void registeringAnotherStoreEndsAtTheLicenceRefusal() throws Exception {
        File dir = tmp.newFolder("server");
        // Port 0 lets the server take any free port, which server.port() reports for the URLs
        // below.
        PosService server = PosService.start(0, new File(dir, "pos.db"));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "pos.db").getPath()); Statement st = db.createStatement()) {
            // An existing company whose code is the e-mail address typed into the form, so this
            // registration counts as a second shop of that company.
            st.executeUpdate("INSERT INTO TblCompany (CompanyID, CompanyCode, CompanyName) VALUES (1, 'shop@test.example', 'Test Shop')");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            prefs.edit().putString("licenseurl", "127.0.0.1:" + server.port()).commit();
            LoginActivity login = login();
            // Without Device.registered() the login screen starts registration at once, and the
            // test builds that activity from the started intent.
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            assertEquals("CF POS : User Registration", register.getActionBar().getTitle().toString());
            type(register, R.id.input_server, "127.0.0.1:" + server.port());
            // Restore starts RestoreActivity with parent "register" while the registration screen
            // stays open, so the form is filled afterwards.
            register.findViewById(R.id.btnRestore).performClick();
            Intent restore = shadowOf(register).getNextStartedActivity();
            assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
            assertEquals("register", restore.getStringExtra("parent"));

            type(register, R.id.input_username, "Test Shop");
            type(register, R.id.input_email, "shop@test.example");
            type(register, R.id.input_store, "S2");
            type(register, R.id.input_counter, "C2");
            // Submitting for the known e-mail makes the server write one mail file and the screen
            // ask for the code in a dialog.
            register.findViewById(R.id.btn_submit).performClick();
            AlertDialog ask = choiceDialog();
            File[] mails = new File(dir, "mail").listFiles();
            assertEquals(1, mails.length);
            // Reads the eight-digit code out of the mail text; find() fails the test if the
            // sentence is missing.
            Matcher code = Pattern.compile("verification code is : (\\d{8})").matcher(Files.readString(mails[0].toPath()));
            assertTrue(code.find());
            // Types the code into the dialog's only EditText, then confirms with the positive
            // button.
            find(ask.getWindow().getDecorView(), EditText.class).setText(code.group(1));
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertFalse(ask.isShowing());
            assertEquals("SetGuid", register.methodReq);
            // Waits until the SOAP log tag records the reply "false" from the licence service.
            waitFor(() -> ShadowLog.getLogsForTag("CFSOAP").stream().anyMatch(l -> l.msg.equals("false")));
            // refused: no demo key asked for, no company made, nothing registered on the device
            assertEquals("SetGuid", register.methodReq);
            assertNull(shadowOf(register).getNextStartedActivity());
            assertFalse(register.isFinishing());
            // The server holds no store row, so no registration reached it.
            try (ResultSet stores = st.executeQuery("SELECT COUNT(*) FROM TblStore")) {
                assertEquals(0, stores.getInt(1));
            }
            assertFalse(prefs.contains("company_id"));
        } finally {
            server.stop();
        }
    }

    @Test public void unlicensedLoginOpensTheLicenceScreenWhichRefusesAScannedKey() throws Exception {
        PosService server = PosService.start(0, new File(tmp.newFolder("server"), "pos.db"));
        try {
            // Registered but with activated removed, the login screen goes to the licence screen,
            // whose checks go to the local server.
            Device.registered().edit().remove("activated").putString("licenseurl", "127.0.0.1:" + server.port()).commit();
            LoginActivity login = login();
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(login.isFinishing());
            LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, next).setup().get();
            assertEquals("CF POS : License", licence.getActionBar().getTitle().toString());
            assertEquals("Enter Your License Key", text(licence, R.id.textView2));

            licence.findViewById(R.id.btnScan).performClick();
            Intent scan = shadowOf(licence).getNextStartedActivity();
            assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());
            // Hands the scan back as if the capture activity had returned it; the next assertion
            // shows the trailing newline is trimmed before the key is shown.
            shadowOf(licence).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "KEY-2024-0001-ABCD\n").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            assertEquals("KEY-2024-0001-ABCD", text(licence, R.id.input_license));
            // Submit stays disabled while the key is checked and is enabled again once the refusal
            // toast appears.
            assertFalse(licence.findViewById(R.id.btn_submit).isEnabled());
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid license key."));
            assertTrue(licence.findViewById(R.id.btn_submit).isEnabled());
            assertNull(shadowOf(licence).getNextStartedActivity());
            // The refused key leaves the device unactivated.
            assertFalse(Helper.isActivated(app));
        } finally {
            server.stop();
        }
    }
}
