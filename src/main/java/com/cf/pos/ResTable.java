/*
 * Holds one restaurant table's fields as strings, together with the counter and store it belongs
 * to. It serialises them to a JSON object whose TableID, TableName, NumberOfChair, CounterName and
 * CounterID keys are the ones ResTableActivity reads when editing.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class ResTable{
    String TableID,TableName,NumberOfChair,VisualLocation, CounterID, CounterCode,CounterName, StoreID, StoreCode,StoreName;
    /**
     * All ten parameters are strings taken by position, so swapped arguments still compile; store
     * ID, code and name come last, in that order.
     */
    public ResTable(String tableid, String tablename, String numberofchair, String visuallocation, String counterid, String countercode, String countername, String storeid,String storecode, String storename){
        this.TableID = tableid;
        this.TableName = tablename;
        this.NumberOfChair = numberofchair;
        this.VisualLocation = visuallocation;
        this.CounterID = counterid;
        this.CounterCode = countercode;
        this.CounterName = countername;
        this.StoreID = storeid;
        this.StoreCode = storecode;
        this.StoreName = storename;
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

    public String getNumberOfChair() {
        return NumberOfChair;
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

    public String getTableID() {
        return TableID;
    }

    public String getTableName() {
        return TableName;
    }

    public String getVisualLocation() {
        return VisualLocation;
    }

    @Override
    public String toString() {
        // Returns only the name, so text built from toString shows the table name alone; it is
        // null when the name was null.
        return this.TableName;
    }

    public String toJSON(){
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null field leaves its key out
            // and a reader calling getString on it gets a JSONException.
            json.put("TableID", this.getTableID());
            json.put("TableName", this.getTableName());
            json.put("NumberOfChair", this.getNumberOfChair());
            json.put("VisualLocation", this.getVisualLocation());
            json.put("CounterID", this.getCounterID());
            json.put("CounterCode", this.getCounterCode());
            json.put("CounterName", this.getCounterName());
            json.put("StoreID", this.getStoreID());
            json.put("StoreCode", this.getStoreCode());
            json.put("StoreName", this.getStoreName());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The empty string is returned only when building the object throws.
        return "";
    }
}
