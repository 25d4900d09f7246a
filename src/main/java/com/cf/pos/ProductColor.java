/*
 * Holds one product color's ID, code and name as strings. toJSON writes them under the keys
 * ProductColorID, ProductColorCode and ProductColorName, the same keys that
 * ProductColorActivity.BindData reads back when editing.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductColor {
    String ProductColorID;
    String ProductColorCode;
    String ProductColorName;

    public ProductColor(String productColorID,String productColorCode,String productColorName) {
        ProductColorID=productColorID;
        ProductColorCode=productColorCode;
        ProductColorName =productColorName;
    }

    public String getProductColorCode() {
        return ProductColorCode;
    }

    public String getProductColorID() {
        return ProductColorID;
    }

    public String getProductColorName() {
        return ProductColorName;
    }

    /**
     * Returns an empty string instead of throwing if building the JSON fails.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ProductColorID", getProductColorID());
            obj.put("ProductColorCode", getProductColorCode());
            obj.put("ProductColorName", getProductColorName());

            return obj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Only the name is returned, so anything that renders this object through toString shows the
     * color name.
     */
    @Override
    public String toString() {
        return ProductColorName;
    }
}
