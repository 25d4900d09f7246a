/*
 * Holds one held sale as plain strings: the user who held it, the customer contact, the counter,
 * the date and time, the quantity, discount, tax and total, and a holddetail string. The
 * constructor copies nineteen values, the getters return them unchanged, and HoldSaleAdapter reads
 * them to draw and search its rows.
 */
package com.cf.pos;

public class HoldSale {

    String uid;
    String userid;
    String username;
    String contactid;
    String contactcode;
    String contactcompany;
    String contacttitle;
    String contactname1;
    String contactname2;
    String counterid;
    String countercode;
    String countername;
    /**
     * Date and time are kept as text, and the adapter shows and substring-searches them exactly as
     * passed in, so their format is whatever the caller supplies.
     */
    String dt;
    String tm;
    /**
     * The amounts are strings too and nothing here parses or sums them. The adapter matches qty as
     * text, so a search for "2" also matches a qty of "12".
     */
    String qty;
    String disc;
    String tax;
    String total;
    String holddetail;
    /**
     * empid, empname and empcode are not constructor parameters, so they stay null unless code in
     * this package assigns these package-private fields directly.
     */
    String empid;
    String empname;
    String empcode;

    /**
     * Stores each argument as given, with no checks. All nineteen are Strings, so two arguments
     * passed in the wrong order still compile. While filtering, the adapter calls toLowerCase on
     * uid, date, time, qty, counter name, contact company and both contact names, so those values
     * must not be null.
     */
    public HoldSale (String uid, String userid, String username, String contactid, String contactcode, String contactcompany, String contacttitle, String contactname1, String contactname2, String counterid, String countercode, String countername, String dt, String tm, String qty, String disc, String tax, String total, String holddetail) {
        this.uid = uid;
        this.userid = userid;
        this.username = username;
        this.contactid = contactid;
        this.contactcode = contactcode;
        this.contactcompany = contactcompany;
        this.contacttitle = contacttitle;
        this.contactname1 = contactname1;
        this.contactname2 = contactname2;
        this.counterid = counterid;
        this.countercode = countercode;
        this.countername = countername;
        this.dt = dt;
        this.tm = tm;
        this.qty = qty;
        this.disc = disc;
        this.tax = tax;
        this.total = total;
        this.holddetail = holddetail;
    }

    public String getUID()
    {
        return uid;
    }

    public String getUserID()
    {
        return userid;
    }

    public String getUserName()
    {
        return username;
    }

    public String getContactID()
    {
        return contactid;
    }

    public String getContactTitle()
    {
        return contacttitle;
    }

    public String getContactCode()
    {
        return contactcode;
    }

    public String getContactCompany()
    {
        return contactcompany;
    }

    public String getContactName1()
    {
        return contactname1;
    }

    public String getContactName2()
    {
        return contactname2;
    }

    public String getCounterID()
    {
        return counterid;
    }

    public String getCounterCode()
    {
        return countercode;
    }

    public String getCounterName()
    {
        return countername;
    }

    public String getDate()
    {
        return dt;
    }

    public String getTime()
    {
        return tm;
    }

    public String getQty()
    {
        return qty;
    }

    public String getDisc()
    {
        return disc;
    }

    public String getTax()
    {
        return tax;
    }

    public String getTotal()
    {
        return total;
    }

    public String getHoldDetail()
    {
        return holddetail;
    }

    /**
     * Returns null for an object made only through the constructor, unless the field is assigned
     * afterwards.
     */
    public String getEmpID()
    {
        return empid;
    }

    public String getEmpName()
    {
        return empname;
    }

    public String getEmpCode()
    {
        return empcode;
    }
}
