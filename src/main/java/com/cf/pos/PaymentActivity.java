/*
 * Records money received from a customer against that customer's unpaid sales. Picking a customer
 * reloads the owing sales through loadLines and DUES, and editing the received amount leads to
 * refresh, which spreads the amount over those lines and updates the balance. validate, header and
 * items give the base DocumentActivity its checks, the payment fields and only the lines that get
 * money, while bind fills the form from a stored payment.
 */
package com.cf.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A payment received from a customer (picked through SearchCustomer). paymentlist shows the
 * customer's sales still owing (total less the amount given at the sale and earlier payments);
 * the received amount pays them oldest first, and txtBalance shows what the customer still owes.
 * Saved as TblPaymentReceive (CustomerBalance = that balance) with one TblPaymentReceiveDetail row
 * per sale paid, which lowers what the customer owes.
 */
public class PaymentActivity extends DocumentActivity {

    /** Sales of customer ?2 still owing, leaving out what payment ?1 itself paid. */
    static final String DUES = "SELECT * FROM (SELECT S.SaleID, S.InvoiceNo, S.InvoiceDate, S.TotalTk - ifnull(S.AmountGiven, 0)"
            + " - ifnull((SELECT SUM(D.PaidAmount) FROM TblPaymentReceiveDetail D WHERE D.SaleID = S.SaleID AND D.PaymentReceiveID <> ?1), 0)"
            + " AS DueAmount FROM TblSale S WHERE S.ContactID = ?2) AS T WHERE DueAmount > 0.005 ORDER BY SaleID";

    TextView txtCustomer, txtBalance;
    Spinner spMethod;
    EditText txtReference, txtNotes, txtRecAmount;
    /**
     * Empty until a customer is picked or a payment is bound; validate treats an empty CustomerID
     * as no customer chosen.
     */
    String CustomerID = "", CustomerCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _type = "payment";
        qtyKey = "";
        // The four keys map in order to the four row views; PaidAmount is not a DUES column but is
        // written into each line by refresh.
        setup(R.layout.activity_payment, R.id.txtPay, R.id.txtPayDate, R.id.paymentlist, R.layout.item_row_payment,
                new String[]{"InvoiceNo", "InvoiceDate", "DueAmount", "PaidAmount"}, new int[]{R.id.invno, R.id.invdate, R.id.due, R.id.pay});
        txtCustomer = (TextView) findViewById(R.id.txtCustomer);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        spMethod = (Spinner) findViewById(R.id.spMethod);
        spMethod.setAdapter(ArrayAdapter.createFromResource(this, R.array.active_pmethod, android.R.layout.simple_spinner_dropdown_item));
        txtReference = (EditText) findViewById(R.id.txtReference);
        txtNotes = (EditText) findViewById(R.id.txtNotes);
        txtRecAmount = (EditText) findViewById(R.id.txtRecAmount);
        txtRecAmount.addTextChangedListener(recalc);
        datePicker(R.id.btnPayDt, txtDate);
        findViewById(R.id.btnCustomer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // returnSearch is the request code; picked ignores any result whose Method is not
                // "Customer".
                startActivityForResult(new Intent(ctx, SearchCustomer.class), returnSearch);
            }
        });
        open("PaymentReceiveID");
    }

    @Override
    void number() {
        Helper.nextNumber(txtCode, Helper.payPrefix, "TblPaymentReceive", "PaymentReceiveCode", "PaymentReceiveID");
    }

    @Override
    void bind(JSONObject row) {
        txtCode.setText(val(row, "PaymentReceiveCode"));
        txtDate.setText(Helper.formatDate(val(row, "PaymentDate")));
        CustomerID = val(row, "CustomerID");
        CustomerCode = val(row, "CustomerCode");
        txtCustomer.setText(CustomerCode + " " + val(row, "CustomerName"));
        // A missing or unknown method gives indexOf -1, which Math.max turns into the first
        // spinner entry.
        spMethod.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.active_pmethod)).indexOf(val(row, "Method"))));
        txtReference.setText(val(row, "Reference"));
        txtNotes.setText(val(row, "Notes"));
        txtRecAmount.setText(Helper.formatAmount(val(row, "ReceiveAmount")));
    }

    @Override
    JSONArray loadLines() {
        // DocID fills ?1 so a reopened payment's own amounts are not taken off again. Example:
        // sale total 100, AmountGiven 20, an earlier payment 30 and this payment 50 give DueAmount
        // 50. Sales owing 0.005 or less are left out.
        return query("cf_payment_detail", DUES, "payment_id", DocID, "customer_id", CustomerID);
    }

    @Override
    void picked(Bundle result) {
        if (!"Customer".equals(result.getString("Method"))) return;
        CustomerID = result.getString("CustomerID");
        CustomerCode = result.getString("ContactCode");
        txtCustomer.setText(CustomerCode + " " + result.getString("FirstName") + " " + result.getString("LastName"));
        // Changing customer replaces the lines with that customer's owing sales.
        setLines(loadLines());
    }

    /** The received amount pays the sales oldest first; the balance is what stays owing. */
    @Override
    void refresh() {
        // Example: dues 40 and 60 with 70 received pay 40 then 30, leaving 0 for any later sale;
        // the balance shows 100 - 70 = 30.
        double left = amount(txtRecAmount);
        for (HashMap<String, String> line : lines) {
            // min keeps each sale from being paid more than it owes and keeps left from going
            // below zero.
            double paid = Math.min(left, Helper.toAmount(line.get("DueAmount")));
            line.put("PaidAmount", Helper.formatAmount(paid));
            left -= paid;
        }
        // Taken from the totals rather than from left, so receiving 150 against dues of 100 shows
        // -50.
        txtBalance.setText(Helper.formatAmount(sum("DueAmount") - amount(txtRecAmount)));
        super.refresh();
    }

    @Override
    boolean validate() {
        // Each failing check sets its own error before returning, so all problems show at once
        // instead of only the first.
        boolean valid = super.validate();
        if (CustomerID.equals("")) {
            txtCustomer.setError("select customer");
            valid = false;
        }
        if (amount(txtRecAmount) <= 0) {
            txtRecAmount.setError("enter amount");
            valid = false;
        }
        return valid;
    }

    @Override
    List<HashMap<String, String>> items() {
        List<HashMap<String, String>> paid = new ArrayList<HashMap<String, String>>();
        // Only lines that received money are returned; sales left at zero are dropped.
        for (HashMap<String, String> line : lines)
            if (Helper.toAmount(line.get("PaidAmount")) > 0) paid.add(line);
        return paid;
    }

    @Override
    HashMap<String, String> header() {
        HashMap<String, String> h = new HashMap<String, String>();
        h.put("PaymentReceiveCode", txtCode.getText().toString());
        h.put("PaymentDate", Helper.toStoredDate(txtDate.getText().toString()));
        h.put("CustomerID", CustomerID);
        h.put("CustomerCode", CustomerCode);
        // Copied as the text refresh last wrote, whereas ReceiveAmount below is re-read and
        // reformatted from its field.
        h.put("CustomerBalance", txtBalance.getText().toString());
        h.put("ReceiveAmount", Helper.formatAmount(amount(txtRecAmount)));
        h.put("Method", spMethod.getSelectedItem().toString());
        h.put("Reference", txtReference.getText().toString());
        h.put("Notes", txtNotes.getText().toString());
        h.put("UserID", Helper.userId);
        h.put("CounterID", Helper.counterId);
        return h;
    }

    @Override
    Class<?> listClass() {
        return SearchPayment.class;
    }
}
