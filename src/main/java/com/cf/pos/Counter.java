/*
 * Data holder for a till counter and its store, with every field kept as text. toJSON writes all
 * eight fields under keys named like the fields, the form CounterActivity.BindData parses back,
 * and toString returns the counter name.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class Counter {
    String CounterID;
    String CounterCode;
    String CounterName;
    String LocationID;
    /**
     * Kept as entered or received text; callers do any amount formatting.
     */
    String OpeningBalance;

    String StoreID;
    String StoreCode;
    String StoreName;

    public Counter(String CounterID, String CounterCode, String CounterName, String LocationID,  String OpeningBalance, String StoreID, String StoreCode, String StoreName) {
        this.CounterID = CounterID;
        this.CounterCode = CounterCode;
        this.CounterName = CounterName;
        this.LocationID = LocationID;

        this.OpeningBalance = OpeningBalance;
        this.StoreID = StoreID;
        this.StoreCode = StoreCode;
        this.StoreName = StoreName;
    }

    /**
     * Leaves every field null. org.json's put removes a key for a null value, so toJSON then omits
     * those keys.
     */
    public Counter() {

    }

    public String getCounterCode() {
        return CounterCode;
    }

    public String getCounterID() {
        return CounterID;
    }

    public String getCounterName() {
        return CounterName;
    }

    public String getLocationID() {
        return LocationID;
    }

    public String getOpeningBalance() {
        return OpeningBalance;
    }

    public String getStoreCode() {
        return StoreCode;
    }

    public String getStoreID() {
        return StoreID;
    }

    public String getStoreName() {
        return StoreName;
    }

    public void setCounterCode(String counterCode) {
        CounterCode = counterCode;
    }

    public void setCounterID(String counterID) {
        CounterID = counterID;
    }

    public void setCounterName(String counterName) {
        CounterName = counterName;
    }

    public void setLocationID(String locationID) {
        LocationID = locationID;
    }

    public void setOpeningBalance(String openingBalance) {
        OpeningBalance = openingBalance;
    }

    public void setStoreCode(String storeCode) {
        StoreCode = storeCode;
    }

    public void setStoreID(String storeID) {
        StoreID = storeID;
    }

    public void setStoreName(String storeName) {
        StoreName = storeName;
    }

    public String toJSON() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("CounterID", getCounterID());
            jsonobject.put("CounterCode", getCounterCode());
            jsonobject.put("CounterName", getCounterName());
            jsonobject.put("LocationID", getLocationID());

            jsonobject.put("OpeningBalance", getOpeningBalance());
            jsonobject.put("StoreID", getStoreID());
            jsonobject.put("StoreCode", getStoreCode());
            jsonobject.put("StoreName", getStoreName());

            return jsonobject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns an empty string instead of JSON if building the object throws.
            return "";
        }
    }

    @Override
    public String toString() {
        // May be null when the no-arg constructor was used and no name was set.
        return this.CounterName;
    }
}
