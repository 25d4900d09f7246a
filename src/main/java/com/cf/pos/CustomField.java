package com.cf.pos;

/**
 * One custom-field value of an item, as a TblCustomFieldValue row. The field names are the
 * column names, so the JSON Helper makes of a list of these has the keys CustomFieldID, ItemID and
 * Value.
 */
public class CustomField {
    String CustomFieldID;
    String ItemID;
    String Value;

    public CustomField(String customFieldId, String itemId, String value) {
        this.CustomFieldID = customFieldId;
        this.ItemID = itemId;
        this.Value = value;
    }
}
