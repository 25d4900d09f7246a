/*
 * Holds the ID, code, name and description of one category type as strings. toJSON writes them
 * under keys named like the fields, which are the keys CategoryTypeActivity's BindData reads back.
 * It returns an empty string if JSONException is thrown. toString gives the name alone.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryType {
    String CategoryTypeID;
    String CategoryTypeCode;
    String CategoryTypeName;
    String Description;

    public CategoryType(String CategoryTypeID,String CategoryTypeCode,String CategoryTypeName,String Description) {
        this.CategoryTypeID = CategoryTypeID;
        this.CategoryTypeCode = CategoryTypeCode;
        this.CategoryTypeName = CategoryTypeName;
        this.Description = Description;
    }

    public String getCategoryTypeCode() {
        return CategoryTypeCode;
    }

    public String getCategoryTypeID() {
        return CategoryTypeID;
    }

    public String getCategoryTypeName() {
        return CategoryTypeName;
    }

    public String getDescription() {
        return Description;
    }

    /**
     * A null field is left out of the object, because JSONObject.put with a null value removes the
     * key.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CategoryTypeID", this.getCategoryTypeID());
            jsonObject.put("CategoryTypeCode", this.getCategoryTypeCode());
            jsonObject.put("CategoryTypeName", this.getCategoryTypeName());
            jsonObject.put("Description", this.getDescription());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return jsonObject.toString();
    }

    @Override

    public String toString() {
        return CategoryTypeName;
    }
}
