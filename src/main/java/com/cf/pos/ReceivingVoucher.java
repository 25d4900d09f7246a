/*
 * Holds one receiving voucher as plain strings: voucher, purchase order, amounts, vendor, invoice
 * and store details. It turns them into a JSON object string whose keys match the field names, or
 * into the voucher code for display.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivingVoucher {

    /**
     * All values stay as the text given; amounts and dates are never parsed, so nothing checks
     * that SubTotal, discounts, Freight, MiscExpenses and TotalTk agree.
     */
    String ReceivingVoucherID, ReceivingVoucherCode, ReceivingVoucherDate;
    String PurchaseOrderID, ContactID, PurchaseOrderCode, PurchaseOrderDate;
    String SubTotal, DiscountTk, DiscountPercentage, Freight, MiscExpenses, TotalTk;
    String VendorCode, VendorName, CompanyName, InvoiceNo, InvoiceDate, StoreID;

    /**
     * Takes nineteen String parameters in a fixed order. Because they all share one type, passing
     * two in the wrong order still compiles and silently stores each under the other's name.
     */
    public ReceivingVoucher(String ReceivingVoucherID, String ReceivingVoucherCode, String ReceivingVoucherDate,
                            String PurchaseOrderID, String ContactID, String PurchaseOrderCode, String PurchaseOrderDate,
                            String SubTotal, String DiscountTk, String DiscountPercentage, String Freight, String MiscExpenses, String TotalTk,
                            String VendorCode, String VendorName, String CompanyName, String InvoiceNo, String InvoiceDate, String StoreID) {
        this.ReceivingVoucherID = ReceivingVoucherID;
        this.ReceivingVoucherCode = ReceivingVoucherCode;
        this.ReceivingVoucherDate = ReceivingVoucherDate;
        this.PurchaseOrderID = PurchaseOrderID;
        this.ContactID = ContactID;
        this.PurchaseOrderCode = PurchaseOrderCode;
        this.PurchaseOrderDate = PurchaseOrderDate;
        this.SubTotal = SubTotal;
        this.DiscountTk = DiscountTk;
        this.DiscountPercentage = DiscountPercentage;
        this.Freight = Freight;
        this.MiscExpenses = MiscExpenses;
        this.TotalTk = TotalTk;
        this.VendorCode = VendorCode;
        this.VendorName = VendorName;
        this.CompanyName = CompanyName;
        this.InvoiceNo = InvoiceNo;
        this.InvoiceDate = InvoiceDate;
        this.StoreID = StoreID;
    }

    public String getCompanyName() {
        return this.CompanyName;
    }

    public String getContactID() {
        return this.ContactID;
    }

    public String getDiscountPercentage() {
        return this.DiscountPercentage;
    }

    public String getDiscountTk() {
        return this.DiscountTk;
    }

    public String getFreight() {
        return this.Freight;
    }

    public String getInvoiceDate() {
        return this.InvoiceDate;
    }

    public String getInvoiceNo() {
        return this.InvoiceNo;
    }

    public String getMiscExpenses() {
        return this.MiscExpenses;
    }

    public String getPurchaseOrderCode() {
        return this.PurchaseOrderCode;
    }

    public String getPurchaseOrderDate() {
        return this.PurchaseOrderDate;
    }

    public String getPurchaseOrderID() {
        return this.PurchaseOrderID;
    }

    public String getReceivingVoucherCode() {
        return this.ReceivingVoucherCode;
    }

    public String getReceivingVoucherDate() {
        return this.ReceivingVoucherDate;
    }

    public String getReceivingVoucherID() {
        return this.ReceivingVoucherID;
    }

    public String getStoreID() {
        return this.StoreID;
    }

    public String getSubTotal() {
        return this.SubTotal;
    }

    public String getTotalTk() {
        return this.TotalTk;
    }

    public String getVendorCode() {
        return this.VendorCode;
    }

    public String getVendorName() {
        return this.VendorName;
    }

    /**
     * Builds the object from the getters, one key per field, in declaration order. With org.json,
     * putting a null value removes the key, so a null field is simply absent from the output
     * string. If a JSONException occurs, the trace is printed and an empty string is returned
     * instead of partial JSON.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("ReceivingVoucherID", getReceivingVoucherID());
            json.put("ReceivingVoucherCode", getReceivingVoucherCode());
            json.put("ReceivingVoucherDate", getReceivingVoucherDate());
            json.put("PurchaseOrderID", getPurchaseOrderID());
            json.put("ContactID", getContactID());
            json.put("PurchaseOrderCode", getPurchaseOrderCode());
            json.put("PurchaseOrderDate", getPurchaseOrderDate());
            json.put("SubTotal", getSubTotal());
            json.put("DiscountTk", getDiscountTk());
            json.put("DiscountPercentage", getDiscountPercentage());
            json.put("Freight", getFreight());
            json.put("MiscExpenses", getMiscExpenses());
            json.put("TotalTk", getTotalTk());
            json.put("VendorCode", getVendorCode());
            json.put("VendorName", getVendorName());
            json.put("CompanyName", getCompanyName());
            json.put("InvoiceNo", getInvoiceNo());
            json.put("InvoiceDate", getInvoiceDate());
            json.put("StoreID", getStoreID());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns only the voucher code, which may be null, so anything that shows this object through
     * toString displays just that code.
     */
    @Override
    public String toString() {
        return this.ReceivingVoucherCode;
    }
}
