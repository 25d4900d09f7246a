/*
 * Holds one category record as strings and serialises it to a JSON object whose keys match the
 * field names, the same keys CategoryActivity's BindData reads back.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	/**
	 * Every field is a string, including the identifiers and the Mrg and Mup amounts; the
	 * constructor stores whatever it is given.
	 */
	String CategoryID;
	String CategoryCode;
	String CategoryName;
	String Description;
	String Mrg;
	String Mup;
	String CategoryTypeID;
	String CategoryTypeCode;
	String CategoryTypeName;

    public Category(String CategoryID, String CategoryCode, String CategoryName, String Description, String Mrg,
					String Mup, String CategoryTypeID, String CategoryTypeCode, String CategoryTypeName) {
        this.CategoryID = CategoryID;
        this.CategoryCode = CategoryCode;
        this.CategoryName = CategoryName;
        this.Description = Description;
		this.Mrg = Mrg;
		this.Mup = Mup;
		this.CategoryTypeID = CategoryTypeID;
		this.CategoryTypeCode = CategoryTypeCode;
		this.CategoryTypeName = CategoryTypeName;
    }

    public String getCategoryCode() {
        return CategoryCode;
    }
    public String getCategoryID() {
        return CategoryID;
    }
    public String getCategoryName() {
        return CategoryName;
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
	public String getMrg() {
		return Mrg;
	}
	public String getMup() {
		return Mup;
	}
    /**
     * Only the name is returned, so anything that renders the object as text shows just its name.
     */
    @Override
    public String toString() {
        return CategoryName;
    }

	/**
	 * Returns an empty string rather than throwing if a put fails; a field holding null is left
	 * out, because JSONObject.put with a null value removes the key.
	 */
	public String toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("CategoryID", getCategoryID());
			obj.put("CategoryCode", getCategoryCode());
			obj.put("CategoryName", getCategoryName());
			obj.put("Description", getDescription());
			obj.put("Mrg", getMrg());
			obj.put("Mup", getMup());
			obj.put("CategoryTypeID", getCategoryTypeID());
			obj.put("CategoryTypeCode", getCategoryTypeCode());
			obj.put("CategoryTypeName", getCategoryTypeName());
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return obj.toString();
	}
}
