/*
 * Holds one item size as four strings: id, code, unit quantity and description. It can print
 * itself as its code and serialise itself to a JSON string keyed by the field names.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSize {
    String ItemSizeID;
    String ItemSizeCode;
    String ItemUnitQty;
    String Description;

    public ItemSize(String ItemSizeID, String ItemSizeCode, String ItemUnitQty, String Description) {
        this.ItemSizeID = ItemSizeID;
        this.ItemSizeCode = ItemSizeCode;
        this.ItemUnitQty = ItemUnitQty;
        this.Description = Description;
    }

    public String getDescription() {
        return  Description;
    }

    public String getItemSizeCode() {
        return ItemSizeCode;
    }

    public String getItemSizeID() {
        return ItemSizeID;
    }

    public String getItemUnitQty() {
        return ItemUnitQty;
    }

    @Override
    public String toString() {
        // Anything that renders the object with toString, such as an ArrayAdapter, shows the size
        // code.
        return this.ItemSizeCode;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out of the output.
     * A JSONException gives "" instead of JSON.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("ItemSizeID", getItemSizeID());
            json.put("ItemSizeCode", getItemSizeCode());
            json.put("ItemUnitQty", getItemUnitQty());
            json.put("Description", getDescription());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return json.toString();
    }
}
