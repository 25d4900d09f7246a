package com.cf.pos;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.PosService;

/** The app's own SOAP client and Helper against the stand-in POS service: lists, saves, deletes, the licence. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static PosService server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startServer() throws Exception {
        File db = File.createTempFile("pos-server", ".db");
        db.delete();
        server = PosService.start(0, db);
    }

    @AfterClass public static void stopServer() { server.stop(); }

    @Before public void device() {
        Device.fresh();
        Device.registered().edit().putString("serverurl", "127.0.0.1:" + server.port()).putBoolean("uselocaldb", false).commit();
        Helper.refreshSettings(ctx);
    }

    private static JSONObject call(String method, String... keyValues) throws Exception {
        HashMap<String, String> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) p.put(keyValues[i], keyValues[i + 1]);
        return new JSONObject(Helper.soapCall(method, p));
    }

    private String save(String code, String name) throws Exception {
        HashMap<String, String> row = new HashMap<>();
        row.put("CategoryCode", code);
        row.put("CategoryName", name);
        HashMap<String, String> p = new HashMap<>();
        p.put("detail", Helper.toJson(Collections.singletonList(row)));
        return new JSONArray(Helper.callService(ctx, "cf_insertcategory", p)).getJSONObject(0).getString("success");
    }

    private static JSONArray page(String filter) throws Exception {
        JSONObject reply = call("cf_category_page", "pageNum", "1", "rowsPerPage", "2", "filterData", filter);
        assertEquals("cf_category_page", reply.getString("method"));
        assertEquals("1", reply.getString("success"));
        return new JSONArray(reply.getString("jsondata"));
    }

    @Test public void savesListsPagesAndDeletes() throws Exception {
        assertEquals("1", save("SB1", "Server Bread"));
        assertEquals("1", save("SB2", "Server Butter"));
        assertEquals("1", save("SM1", "Server Milk"));
        JSONArray rows = page(" Where CategoryName like 'Server B%'");
        assertEquals(2, rows.length());
        assertEquals("0", rows.getJSONObject(0).getString("pagingCountPage"));
        assertEquals("1", page(" Where CategoryName like 'Server%'").getJSONObject(0).getString("pagingCountPage"));

        String id = page(" Where CategoryCode = 'SM1'").getJSONObject(0).getString("CategoryID");
        HashMap<String, String> ids = new HashMap<>();
        ids.put("category_ids", id);
        assertEquals("1", new JSONArray(Helper.callService(ctx, "cf_deletecategories", ids)).getJSONObject(0).getString("success"));
        assertEquals(0, page(" Where CategoryCode = 'SM1'").length());
    }

    @Test public void licenceServiceRefuses() throws Exception {
        assertEquals("0", call("cf_update_license", "company_id", "1", "store_id", "1", "validity", "2099-Dec-31", "licensetype", "1").getString("success"));
        assertEquals("false", Helper.soapCall("SetGuid", new HashMap<String, String>()).trim());
    }
}
