/*
 * Holds one purchase order as plain strings, including dates and money amounts, which are stored
 * as given with no parsing or checking. The constructor fills every field, the getters read them
 * back, toString gives the order code, and toJSON writes all seventeen fields into a JSON string
 * under keys that match the field names.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrder
{
    String PurchaseOrderID;

    String PurchaseOrderCode;

    String PurchaseOrderDate;

    String OrderStatus;


    String ContactID;

    String OrderPersonelID;


    String ShipmentDate;

    String CancelDate;

    String OrderCloseDate;


    /**
     * Amounts are strings, so any arithmetic must parse them first; nothing here checks that
     * TotalTk agrees with the subtotal, discounts or expenses.
     */
    String SubTotal;

    String DiscountTk;

    String DiscountPercentage;

    String MiscExpenses;

    String TotalTk;

    String VendorCode;

    String VendorName;

    String CompanyName;


    /**
     * All seventeen parameters are strings in this exact order, so swapped arguments still
     * compile; each value is stored unchanged and may be null.
     */
    public PurchaseOrder(String PurchaseOrderID, String PurchaseOrderCode, String PurchaseOrderDate, String OrderStatus, String ContactID, String OrderPersonelID, String ShipmentDate, String CancelDate, String OrderCloseDate, String SubTotal, String DiscountTk, String DiscountPercentage, String MiscExpenses, String TotalTk, String VendorCode, String VendorName, String CompanyName)
    {
        this.PurchaseOrderID = PurchaseOrderID;
        this.PurchaseOrderCode = PurchaseOrderCode;
        this.PurchaseOrderDate = PurchaseOrderDate;
        this.OrderStatus = OrderStatus;
        this.ContactID = ContactID;
        this.OrderPersonelID = OrderPersonelID;
        this.ShipmentDate = ShipmentDate;
        this.CancelDate = CancelDate;
        this.OrderCloseDate = OrderCloseDate;
        this.SubTotal = SubTotal;
        this.DiscountTk = DiscountTk;
        this.DiscountPercentage = DiscountPercentage;
        this.MiscExpenses = MiscExpenses;
        this.TotalTk = TotalTk;
        this.VendorCode = VendorCode;
        this.VendorName = VendorName;
        this.CompanyName = CompanyName;
    }

    public String getPurchaseOrderID() {
        return PurchaseOrderID;
    }

    public String getPurchaseOrderCode() {
        return PurchaseOrderCode;
    }

    public String getPurchaseOrderDate() {
        return PurchaseOrderDate;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public String getContactID() {
        return ContactID;
    }

    public String getOrderPersonelID() {
        return OrderPersonelID;
    }

    public String getShipmentDate() {
        return ShipmentDate;
    }

    public String getOrderCloseDate() {
        return OrderCloseDate;
    }

    public String getSubTotal() {
        return SubTotal;
    }

    public String getDiscountTk() {
        return DiscountTk;
    }

    public String getDiscountPercentage() {
        return DiscountPercentage;
    }

    public String getMiscExpenses() {
        return MiscExpenses;
    }

    public String getTotalTk() {
        return TotalTk;
    }

    public String getVendorCode() {
        return VendorCode;
    }

    public String getVendorName() {
        return VendorName;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public String getCancelDate() {
        return CancelDate;
    }

    @Override
    public String toString() {
        return PurchaseOrderCode;
    }

    public String toJSON()
    {
        // Key names match the field names exactly, spelling included, so any reader of this JSON
        // depends on them, for example OrderPersonelID.
        JSONObject jobj = new JSONObject();
        try {
            // A null field is left out of the output rather than written as null, because
            // JSONObject.put with a null value removes the key.
            jobj.put("PurchaseOrderID", getPurchaseOrderID());
            jobj.put("PurchaseOrderCode", getPurchaseOrderCode());
            jobj.put("PurchaseOrderDate", getPurchaseOrderDate());
            jobj.put("OrderStatus", getOrderStatus());
            jobj.put("ContactID", getContactID());
            jobj.put("OrderPersonelID", getOrderPersonelID());
            jobj.put("ShipmentDate", getShipmentDate());
            jobj.put("CancelDate", getCancelDate());
            jobj.put("OrderCloseDate", getOrderCloseDate());
            jobj.put("SubTotal", getSubTotal());
            jobj.put("DiscountTk", getDiscountTk());
            jobj.put("DiscountPercentage", getDiscountPercentage());
            jobj.put("MiscExpenses", getMiscExpenses());
            jobj.put("TotalTk", getTotalTk());
            jobj.put("VendorCode", getVendorCode());
            jobj.put("VendorName", getVendorName());
            jobj.put("CompanyName", getCompanyName());
        }
        catch (JSONException je)
        {
            // On failure the stack trace is printed and an empty string is returned instead of
            // partial JSON, so callers should treat an empty result as an error.
            je.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
}
