package com.cf.pos;

/**
 * One sale as listed by SearchSale, every value kept as the text received. The field names are
 * the sale row's column names, so the Gson JSON of a Sale (read by ExportActivity) has those keys.
 */
public class Sale {
    String SaleID;
    String InvoiceNo;
    String InvoiceDate;
    String ContactID;
    String ContactCode;
    String CompanyName;
    String FirstName;
    String LastName;
    String CashierID;
    String UserName;
    String CounterID;
    String PriceLevel;
    String DiscountPercentage;
    String DiscountTk;
    String TaxPercentage;
    String TaxTk;
    String SubTotal;
    String TotalTk;
    String PaymentType;
    String CardID;
    String CardType;
    String CardAmount;
    String CashAmount;
    String AmountGiven;

    public Sale(String SaleID, String InvoiceNo, String InvoiceDate, String ContactID, String ContactCode, String CompanyName, String FirstName, String LastName, String CashierID, String UserName, String CounterID, String PriceLevel, String DiscountPercentage, String DiscountTk, String TaxPercentage, String TaxTk, String SubTotal, String TotalTk, String PaymentType, String CardID, String CardType, String CardAmount, String CashAmount, String AmountGiven) {
        this.SaleID = SaleID;
        this.InvoiceNo = InvoiceNo;
        this.InvoiceDate = InvoiceDate;
        this.ContactID = ContactID;
        this.ContactCode = ContactCode;
        this.CompanyName = CompanyName;
        this.FirstName = FirstName;
        this.LastName = LastName;
        this.CashierID = CashierID;
        this.UserName = UserName;
        this.CounterID = CounterID;
        this.PriceLevel = PriceLevel;
        this.DiscountPercentage = DiscountPercentage;
        this.DiscountTk = DiscountTk;
        this.TaxPercentage = TaxPercentage;
        this.TaxTk = TaxTk;
        this.SubTotal = SubTotal;
        this.TotalTk = TotalTk;
        this.PaymentType = PaymentType;
        this.CardID = CardID;
        this.CardType = CardType;
        this.CardAmount = CardAmount;
        this.CashAmount = CashAmount;
        this.AmountGiven = AmountGiven;
    }

    public String getSaleID() {
        return SaleID;
    }

    public String getInvoiceNo() {
        return InvoiceNo;
    }

    public String getInvoiceDate() {
        return InvoiceDate;
    }

    public String getContactID() {
        return ContactID;
    }

    public String getContactCode() {
        return ContactCode;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getUserName() {
        return UserName;
    }

    public String getDiscountPercentage() {
        return DiscountPercentage;
    }

    public String getTaxPercentage() {
        return TaxPercentage;
    }

    public String getSubTotal() {
        return SubTotal;
    }

    public String getTotalTk() {
        return TotalTk;
    }

    public String getPaymentType() {
        return PaymentType;
    }

    public String getCardType() {
        return CardType;
    }

    public String getCardAmount() {
        return CardAmount;
    }

    public String getCashAmount() {
        return CashAmount;
    }

    public String getAmountGiven() {
        return AmountGiven;
    }

    @Override
    public String toString() {
        return this.InvoiceNo;
    }
}
