package com.cf.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules every screen rests on: reply shapes, the local procedures, auto numbers and the text formats. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void store() {
        Device.fresh();
        Device.registered();
    }

    private static String category(String code, String name) {
        HashMap<String, String> row = new HashMap<>();
        row.put("CategoryCode", code);
        row.put("CategoryName", name);
        return Helper.toJson(java.util.Collections.singletonList(row));
    }

    private static JSONObject reply(String json) throws Exception {
        return new JSONArray(json).getJSONObject(0);
    }

    @Test public void localProceduresInsertUpdateAndDelete() throws Exception {
        HashMap<String, String> p = new HashMap<>();
        p.put("detail", category("C1", "Drinks"));
        assertEquals("1", reply(Helper.callService(ctx, "cf_insertcategory", p)).getString("success"));
        String id = Helper.firstValue("SELECT CategoryID FROM TblCategory WHERE CategoryCode = 'C1'");

        p.put("category_id", id);
        p.put("detail", category("C1", "Cold drinks"));
        assertEquals("1", reply(Helper.callService(ctx, "cf_updatecategory", p)).getString("success"));
        assertEquals("Cold drinks", Helper.firstValue("SELECT CategoryName FROM TblCategory WHERE CategoryID = ?", id));
        assertEquals("1", Helper.firstValue("SELECT COUNT(*) FROM TblCategory"));

        HashMap<String, String> ids = new HashMap<>();
        ids.put("category_ids", id);
        assertEquals("1", reply(Helper.callService(ctx, "cf_deletecategories", ids)).getString("success"));
        assertEquals("0", Helper.firstValue("SELECT COUNT(*) FROM TblCategory"));
    }

    @Test public void pagedListCarriesMethodSuccessAndPageCount() throws Exception {
        for (String name : new String[]{"Bread", "Butter", "Milk"}) {
            HashMap<String, String> p = new HashMap<>();
            p.put("detail", category(name.substring(0, 2), name));
            Helper.callService(ctx, "cf_insertcategory", p);
        }
        String sql = "SELECT * FROM (SELECT CategoryName FROM TblCategory ORDER BY CategoryName) AS T";
        JSONArray page2 = Helper.queryPage("cf_category_page", sql, "2", "2", "");
        assertEquals(1, page2.length());
        assertEquals("Milk", page2.getJSONObject(0).getString("CategoryName"));
        assertEquals("cf_category_page", page2.getJSONObject(0).getString("method"));
        assertEquals("1", page2.getJSONObject(0).getString("success"));
        assertEquals("1", page2.getJSONObject(0).getString("pagingCountPage"));

        JSONArray filtered = Helper.queryPage("cf_category_page", sql, "1", "2", " Where CategoryName like 'B%'");
        assertEquals(2, filtered.length());
        assertEquals("0", filtered.getJSONObject(0).getString("pagingCountPage"));
        assertEquals(0, Helper.queryPage("cf_category_page", sql, "1", "2", " Where CategoryName = 'Tea'").length());
    }

    @Test public void autoNumbersFollowTheHighestCodeAndKeepItsPadding() {
        assertEquals("CUS1", Helper.localAutoNumber("CUS", "TblContact", "ContactCode", "ContactID"));
        Helper.db().execSQL("INSERT INTO TblContact (ContactCode, FirstName, ContactType) VALUES ('CUS0009', 'A', 1), ('CUS0003', 'B', 1), ('VEN0042', 'C', 0)");
        assertEquals("CUS0010", Helper.localAutoNumber("CUS", "TblContact", "ContactCode", "ContactID"));
        assertEquals("VEN0043", Helper.localAutoNumber("VEN", "TblContact", "ContactCode", "ContactID"));
    }

    @Test public void amountsDatesAndFlags() {
        assertEquals("1234.50", Helper.formatAmount("1234.5"));
        assertEquals("0.00", Helper.formatAmount(""));
        assertEquals("0.00", Helper.formatAmount("abc"));
        assertEquals(12.5, Helper.toAmount(" 12.50 "), 0);
        assertEquals(3, Helper.toInt("3.0"));
        assertEquals("05-03-2024", Helper.formatDate("2024-Mar-05 10:15:00"));
        assertEquals("2024-03-05", Helper.formatDate(2024, 2, 5));
        assertEquals("05-03-2024", Helper.formatPickedDate(2024, 2, 5));
        assertEquals("", Helper.formatDate("null"));
        assertTrue(Helper.toBool("True"));
        assertTrue(Helper.toBool("1"));
        assertFalse(Helper.toBool("0"));
        assertFalse(Helper.toBool(null));
        assertEquals("1", Helper.toFlag("true"));
        assertEquals("0", Helper.toFlag("false"));
    }
}
