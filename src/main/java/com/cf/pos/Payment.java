/*
 * Holds one received payment as fifteen strings, amounts and dates included, exactly as they are
 * passed in. The constructor takes them positionally in the order the fields are declared, and the
 * getters return them unchanged. toJSON writes each field under a key equal to its name, and
 * toString gives just the receive code.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment {
    /**
     * Package-private and unvalidated, so any value may be null or empty; PaymentAdapter reads
     * PaymentDate either as epoch milliseconds or through Helper.formatDate.
     */
    String PaymentReceiveID,PaymentReceiveCode,PaymentDate,CustomerID,ReceiveAmount,CustomerCode,CustomerName,CompanyName,Method,Reference,Notes,User,Counter,Store,Balance;
    /**
     * All fifteen parameters are Strings, so a swapped argument still compiles; call sites must
     * keep this exact order, with Balance last.
     */
    public Payment(String PaymentReceiveID, String PaymentReceiveCode, String PaymentDate,
                   String CustomerID, String ReceiveAmount, String CustomerCode,String CustomerName,
                   String CompanyName,String Method,String Reference,String Notes,String User,String Counter,
                   String Store,String Balance) {

        this.PaymentReceiveID = PaymentReceiveID;
        this.PaymentReceiveCode = PaymentReceiveCode;
        this.PaymentDate = PaymentDate;
        this.CustomerID = CustomerID;
        this.ReceiveAmount=ReceiveAmount;
        this.CustomerCode= CustomerCode;
        this.CustomerName=CustomerName;
        this.CompanyName=CompanyName;
        this.Method=Method;
        this.Reference=Reference;
        this.Notes=Notes;
        this.User=User;
        this.Counter=Counter;
        this.Store=Store;
        this.Balance=Balance;

    }

    public String getBalance() {
        return Balance;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public String getCounter() {
        return Counter;
    }


    public String getCustomerCode() {
        return CustomerCode;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public String getCustomerName() {
        return CustomerName;
    }




    public String getMethod() {
        return Method;
    }



    public String getNotes() {
        return Notes;
    }



    public String getPaymentDate() {
        return PaymentDate;
    }

    public String getPaymentReceiveCode() {
        return PaymentReceiveCode;
    }

    public String getPaymentReceiveID() {
        return PaymentReceiveID;
    }

    public String getReceiveAmount() {
        return ReceiveAmount;
    }

    public String getReference() {
        return Reference;
    }


    public String getStore() {
        return Store;
    }

    public String getUser() {
        return User;
    }

    /**
     * JSONObject drops a key whose value is null, so unset fields are missing from the output
     * rather than written as null; a JSONException yields an empty string after the stack trace is
     * printed.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("PaymentReceiveID", this.getPaymentReceiveID());
            json.put("PaymentReceiveCode", this.getPaymentReceiveCode());
            json.put("PaymentDate", this.getPaymentDate());
            json.put("CustomerID", this.getCustomerID());
            json.put("ReceiveAmount", this.getReceiveAmount());
            json.put("Balance", this.getBalance());
            json.put("CustomerCode", this.getCustomerCode());
            json.put("CustomerName", this.getCustomerName());
            json.put("CompanyName", this.getCompanyName());
            json.put("Method", this.getMethod());
            json.put("Reference", this.getReference());
            json.put("Notes", this.getNotes());
            json.put("User", this.getUser());
            json.put("Counter", this.getCounter());
            json.put("Store", this.getStore());
            return  json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }


    }


    @Override
    public String toString() {
        // Only the receive code; PaymentAdapter.filter matches the search text against this
        // string.
        return  PaymentReceiveCode;
    }

}
