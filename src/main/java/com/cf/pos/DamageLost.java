/*
 * Holds one damage or loss record as strings and turns it into JSON text. The constructor fills
 * eight fields. The ID, item, store, reporter and approval fields are package-visible and are
 * never assigned by the code shown, so they stay null unless same-package code sets them. toJSON()
 * writes only the eight constructor fields, and toString() yields the code alone.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageLost {
    String DamageID;
    String DamageCode;
    String DamageOrLost;
    String DamageDate;
    String ReasonID;
    String Reason;
    String ItemID;
    String ItemQuantity;
    String Description;
    String Affected;
    String ActiveBit;
    String ReporterID;
    String ApproveBit;
    String ApproveDate;
    String ApprovePersonID;
    String StoreID;
    String Store;

    public DamageLost(String damageCode, String damageOrLost, String damageDate, String reasonID, String reason, String itemQuantity, String description, String affected) {
        this.DamageCode = damageCode;
        this.DamageOrLost = damageOrLost;
        this.DamageDate = damageDate;
        this.ReasonID = reasonID;
        this.Reason = reason;
        this.ItemQuantity = itemQuantity;
        this.Description = description;
        this.Affected = affected;
    }

    public String getDamageID() {
        return DamageID;
    }

    public String getDamageCode() {
        return DamageCode;
    }

    public String getDamageOrLost() {
        return DamageOrLost;
    }

    public String getDamageDate() {
        return DamageDate;
    }

    public String getReasonID() {
        return ReasonID;
    }

    public String getReason() {
        return Reason;
    }

    public String getItemQuantity() {
        return ItemQuantity;
    }

    public String getDescription() {
        return Description;
    }

    public String getAffected() {
        return Affected;
    }

    public String toJSON() {
        JSONObject jobj = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so a field constructed as
            // null is left out of the output rather than written as null.
            jobj.put("DamageCode", getDamageCode());
            jobj.put("DamageOrLost", getDamageOrLost());
            jobj.put("DamageDate", getDamageDate());
            jobj.put("ReasonID", getReasonID());
            jobj.put("Reason", getReason());
            jobj.put("ItemQuantity", getItemQuantity());
            jobj.put("Description", getDescription());
            jobj.put("Affected", getAffected());
            return jobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This line is reached only if put throws, and the caller then gets an empty string
        // instead of JSON.
        return "";
    }

    @Override
    public String toString() {
        // Only the code is returned, so string conversion shows DamageCode, or null if it was
        // constructed with null.
        return this.DamageCode;
    }
}
