package com.cf.pos;

/**
 * One store as listed by SearchStore: its details, its sale settings (flags as received) and the
 * prefixes of the document numbers it issues (sales order, sale receipt, sale return, purchase
 * order, receiving voucher, payment, damage/lost, transfer slip, customer and employee codes).
 * The field names are TblStore's column names, so the Gson JSON of a Store, which StoreActivity
 * binds, has those keys.
 */
public class Store {
    String StoreID;
    String StoreCode;
    String StoreName;
    String StoreStreet;
    String StoreTax;
    String Inactive;
    String TaxVisible;
    String AllowCustomerDisc;
    String AllowItemDisc;
    String AllowDiscCoupon;
    String AllowEmpCom;
    String EmpCom;
    String AllowTaxChange;
    String TaxInclusive;
    String AllowRounding;
    String AllowCreateCustomer;
    String AllowCreateEmployee;
    String SalesOrderPrefix;
    String SaleReceiptPrefix;
    String SaleReturnPrefix;
    String POPrefix;
    String VoucherPrefix;
    String PayPrefix;
    String DMPrefix;
    String TRPrefix;
    String CusPrefix;
    String EmpPrefix;

    public Store(String StoreID, String StoreCode, String StoreName, String StoreStreet, String StoreTax, String Inactive, String TaxVisible, String AllowCustomerDisc, String AllowItemDisc, String AllowDiscCoupon, String AllowEmpCom, String EmpCom, String AllowTaxChange, String TaxInclusive, String AllowRounding, String AllowCreateCustomer, String AllowCreateEmployee, String SalesOrderPrefix, String SaleReceiptPrefix, String SaleReturnPrefix, String POPrefix, String VoucherPrefix, String PayPrefix, String DMPrefix, String TRPrefix, String CusPrefix, String EmpPrefix) {
        this.StoreID = StoreID;
        this.StoreCode = StoreCode;
        this.StoreName = StoreName;
        this.StoreStreet = StoreStreet;
        this.StoreTax = StoreTax;
        this.Inactive = Inactive;
        this.TaxVisible = TaxVisible;
        this.AllowCustomerDisc = AllowCustomerDisc;
        this.AllowItemDisc = AllowItemDisc;
        this.AllowDiscCoupon = AllowDiscCoupon;
        this.AllowEmpCom = AllowEmpCom;
        this.EmpCom = EmpCom;
        this.AllowTaxChange = AllowTaxChange;
        this.TaxInclusive = TaxInclusive;
        this.AllowRounding = AllowRounding;
        this.AllowCreateCustomer = AllowCreateCustomer;
        this.AllowCreateEmployee = AllowCreateEmployee;
        this.SalesOrderPrefix = SalesOrderPrefix;
        this.SaleReceiptPrefix = SaleReceiptPrefix;
        this.SaleReturnPrefix = SaleReturnPrefix;
        this.POPrefix = POPrefix;
        this.VoucherPrefix = VoucherPrefix;
        this.PayPrefix = PayPrefix;
        this.DMPrefix = DMPrefix;
        this.TRPrefix = TRPrefix;
        this.CusPrefix = CusPrefix;
        this.EmpPrefix = EmpPrefix;
    }

    public String getStoreID() {
        return StoreID;
    }

    public String getStoreCode() {
        return StoreCode;
    }

    public String getStoreName() {
        return StoreName;
    }

    public String getStoreStreet() {
        return StoreStreet;
    }

    public String getStoreTax() {
        return StoreTax;
    }

    public String getInactive() {
        return Inactive;
    }

    @Override
    public String toString() {
        return this.StoreName;
    }
}
