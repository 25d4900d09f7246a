/*
 * Holds one kitchen order as a flat set of 29 strings covering the order itself, its table and
 * sale, the employee contact, the customer, the counter and the store. The constructor sets every
 * value once, and after that they are only read through getters, since no setter exists. toJSON
 * writes each field under a key equal to its field name. toString yields only the order code,
 * which KitchenOrderAdapter.filter searches along with other fields.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class KitchenOrder
{

    /**
     * All fields are strings, including IDs, dates and the synced flag. KitchenOrderAdapter treats
     * the literal text "null" in many of them as empty, and it parses OrderDate as epoch
     * milliseconds when Helper.useLocalDb is false.
     */
    String KitchenOrderID,KitchenOrderCode,OrderDate,ServedBy,OrderedBy,OrderStatus,Status,TableName,SalesInvoiceNo,
            SaleID,CustomerID,TableID,CustomerDetail,UserName,ContactCode,Titel,FirstName,LastName,
            CustomerCode,CustomerTitel,CustomerFirstName,CustomerLastName,
            CounterCode,CounterName,StoreCode,StoreName,StoreID,Synced,Token;


    /**
     * Every parameter is a String, so argument position is the only thing tying a value to its
     * field; swapping two arguments still compiles and silently puts data in the wrong field.
     * Values are assigned in declaration order, with renamed parameters such as counterno going to
     * CounterCode.
     */
    public KitchenOrder(String ko_id,String kocode,String odate,String servedby,String oby,String ostatus,String status,
                    String tbl_name,String saleinvno,String sale_id,String cus_id,String tbl_id,String cusdetail,
                    String username,String empcode,String emptitle,String empfname,String emplname,
                    String cuscode,String custitle,String cusfname,String cuslname,
                    String counterno,String countername,String storecode,String storename,String store_id,String synced,
                    String token)
    {
        this.KitchenOrderID=ko_id;
        this.KitchenOrderCode=kocode;
        this.OrderDate=odate;
        this.ServedBy=servedby;
        this.OrderedBy=oby;
        this.OrderStatus=ostatus;
        this.Status=status;
        this.TableName=tbl_name;
        this.SalesInvoiceNo=saleinvno;
        this.SaleID=sale_id;
        this.CustomerID=cus_id;
        this.TableID=tbl_id;
        this.CustomerDetail=cusdetail;
        this.UserName=username;
        // The employee parameters empcode, emptitle, empfname and emplname fill ContactCode,
        // Titel, FirstName and LastName. The adapter later joins these four as code, title, first
        // name and last name.
        this.ContactCode=empcode;
        this.Titel=emptitle;
        this.FirstName=empfname;
        this.LastName=emplname;
        this.CustomerCode=cuscode;
        this.CustomerTitel=custitle;
        this.CustomerFirstName=cusfname;
        this.CustomerLastName=cuslname;
        this.CounterCode=counterno;
        this.CounterName=countername;
        this.StoreCode=storecode;
        this.StoreName=storename;
        this.StoreID=store_id;
        this.Synced=synced;
        this.Token=token;


    }



    public String getContactCode()
    {
        return ContactCode;
    }

    public String getToken() {
        return Token;
    }

    public String getCounterCode()
    {
        return CounterCode;
    }

    public String getCounterName()
    {
        return CounterName;
    }

    public String getCustomerCode()
    {
        return CustomerCode;
    }

    public String getCustomerDetail()
    {
        return CustomerDetail;
    }

    public String getCustomerFirstName()
    {
        return CustomerFirstName;
    }


    public String getCustomerID()
    {
        return CustomerID;
    }


    public String getCustomerLastName()
    {
        return CustomerLastName;
    }

    public String getCustomerTitel()
    {
        return CustomerTitel;
    }

    public String getFirstName()
    {
        return FirstName;
    }

    public String getKitchenOrderCode()
    {
        return KitchenOrderCode;
    }

    public String getKitchenOrderID()
    {
        return KitchenOrderID;
    }

    public String getLastName()
    {
        return LastName;
    }

    public String getOrderDate() {
        return OrderDate;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public String getOrderedBy() {
        return OrderedBy;
    }



    public String getSaleID() {
        return SaleID;
    }

    public String getSalesInvoiceNo()
    {
        return SalesInvoiceNo;
    }

    public String getServedBy()
    {
        return ServedBy;
    }

    public String getStatus() {
        return Status;
    }

    public String getStoreCode() {
        return StoreCode;
    }

    public String getStoreID() {
        return StoreID;
    }

    public String getStoreName() {
        return StoreName;
    }

    public String getSynced()
    {
        return Synced;
    }

    public String getTableID()
    {
        return TableID;
    }

    public String getTableName()
    {
        return TableName;
    }

    public String getTitel()
    {
        return Titel;
    }

    public String getUserName()
    {
        return UserName;
    }


    /**
     * Reads each field back through its getter and puts it into a JSONObject under a key equal to
     * the field name, giving 29 keys in all, then returns the object's string form. If org.json
     * throws JSONException, the stack trace is printed and the method returns the empty string.
     */
    public String toJSON()
    {
        JSONObject obj=new JSONObject();
        String str="";

        try
        {
            obj.put("KitchenOrderID",this.getKitchenOrderID());
            obj.put("KitchenOrderCode",this.getKitchenOrderCode());
            obj.put("OrderDate",this.getOrderDate());
            obj.put("ServedBy",this.getServedBy());
            obj.put("OrderedBy",this.getOrderedBy());
            obj.put("OrderStatus",this.getOrderStatus());
            obj.put("Status",this.getStatus());
            obj.put("TableName",this.getTableName());
            obj.put("SalesInvoiceNo",this.getSalesInvoiceNo());

            obj.put("SaleID",this.getSaleID());
            obj.put("CustomerID",this.getCustomerID());
            obj.put("TableID",this.getTableID());

            obj.put("CustomerDetail",this.getCustomerDetail());
            obj.put("UserName",this.getUserName());
            obj.put("ContactCode",this.getContactCode());

            obj.put("Titel",this.getTitel());
            obj.put("FirstName",this.getFirstName());
            obj.put("LastName",this.getLastName());

            obj.put("CustomerCode",this.getCustomerCode());
            obj.put("CustomerTitel",this.getCustomerTitel());
            obj.put("CustomerFirstName",this.getCustomerFirstName());
            obj.put("CustomerLastName",this.getCustomerLastName());

            obj.put("CounterCode",this.getCounterCode());
            obj.put("CounterName",this.getCounterName());
            obj.put("StoreCode",this.getStoreCode());
            obj.put("StoreName",this.getStoreName());

            obj.put("StoreID",this.getStoreID());

            obj.put("Synced",this.getSynced());
            obj.put("Token",this.getToken());

            // str is assigned only after all 29 puts succeed, so a failure part way through
            // returns "" rather than partial JSON.
            str=obj.toString();
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return str;
    }


    /**
     * Returns only the order code, so any widget or search that relies on toString sees just that
     * value.
     */
    @Override
    public String toString()
    {
        return KitchenOrderCode;
    }

}
