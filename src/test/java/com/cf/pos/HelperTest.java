/*
 * Checks Helper's shared routines on a reset, registered device: paged JSON queries, next-code
 * generation, and conversion of amounts, dates and flags to and from text.
 */
package com.cf.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every screen rests on: list pages, auto numbers and the text formats. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Before public void store() {
        Device.fresh();
        Device.registered();
    }

    @Test public void pagedListCarriesMethodSuccessAndPageCount() throws Exception {
        Helper.db().execSQL("INSERT INTO TblCategory (CategoryCode, CategoryName) VALUES ('Br', 'Bread'), ('Bu', 'Butter'), ('Mi', 'Milk')");
        String sql = "SELECT * FROM (SELECT CategoryName FROM TblCategory ORDER BY CategoryName) AS T";
        // Page 2 at page size 2 over three sorted names holds only the third, Milk. Every row also
        // carries the method name, success "1" and pagingCountPage.
        JSONArray page2 = Helper.queryPage("cf_category_page", sql, "2", "2", "");
        assertEquals(1, page2.length());
        assertEquals("Milk", page2.getJSONObject(0).getString("CategoryName"));
        assertEquals("cf_category_page", page2.getJSONObject(0).getString("method"));
        assertEquals("1", page2.getJSONObject(0).getString("success"));
        // pagingCountPage reads "1" here with three matching rows; the filtered query below, with
        // two rows, reads "0".
        assertEquals("1", page2.getJSONObject(0).getString("pagingCountPage"));

        JSONArray filtered = Helper.queryPage("cf_category_page", sql, "1", "2", " Where CategoryName like 'B%'");
        assertEquals(2, filtered.length());
        assertEquals("0", filtered.getJSONObject(0).getString("pagingCountPage"));
        // A filter that matches nothing yields an empty array, with no marker row carrying method
        // or success.
        assertEquals(0, Helper.queryPage("cf_category_page", sql, "1", "2", " Where CategoryName = 'Tea'").length());
    }

    @Test public void autoNumbersFollowTheHighestCodeAndKeepItsPadding() {
        // With no contacts the code is the prefix plus 1, unpadded.
        assertEquals("CUS1", Helper.localAutoNumber("CUS", "TblContact", "ContactCode", "ContactID"));
        Helper.db().execSQL("INSERT INTO TblContact (ContactCode, FirstName, ContactType) VALUES ('CUS0009', 'A', 1), ('CUS0003', 'B', 1), ('VEN0042', 'C', 0)");
        // The highest CUS code, 0009, is followed by 0010 at the same four-digit width; the VEN
        // row and insertion order don't matter.
        assertEquals("CUS0010", Helper.localAutoNumber("CUS", "TblContact", "ContactCode", "ContactID"));
    }

    @Test public void amountsDatesAndFlags() {
        assertEquals("1234.50", Helper.formatAmount("1234.5"));
        assertEquals("0.00", Helper.formatAmount(""));
        // toAmount trims surrounding spaces, and toInt accepts a decimal string, reading 3.0 as 3.
        assertEquals(12.5, Helper.toAmount(" 12.50 "), 0);
        assertEquals(3, Helper.toInt("3.0"));
        assertEquals("05-03-2024", Helper.formatDate("2024-Mar-05 10:15:00"));
        // The month argument is zero-based: 2 becomes 03.
        assertEquals("2024-03-05", Helper.formatDate(2024, 2, 5));
        assertEquals("05-03-2024", Helper.formatPickedDate(2024, 2, 5));
        // The literal text "null" formats as an empty string.
        assertEquals("", Helper.formatDate("null"));
        assertTrue(Helper.toBool("True"));
        assertTrue(Helper.toBool("1"));
        assertFalse(Helper.toBool("0"));
        assertFalse(Helper.toBool(null));
        assertEquals("1", Helper.toFlag("true"));
        assertEquals("0", Helper.toFlag("false"));
    }
}
