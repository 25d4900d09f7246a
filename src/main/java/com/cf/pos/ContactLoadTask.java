/*
 * Loads the first page of employees for SearchEmployee on a worker thread, either from a SOAP
 * service or from the local database depending on Helper.useLocalDb, and turns each row into a
 * Contact stored in the activity's contacts list. onPostExecute then runs on the UI thread,
 * dismisses the progress dialog and replaces the RecyclerView adapter with one over that list. It
 * also wires ItemClickListener and LoadMoreListener, which both reach the activity's state through
 * this task's runnable field. Results are shared through fields of the SearchEmployee instance
 * rather than through return values.
 */
package com.cf.pos;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class ContactLoadTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Gives access to the method name, the request parameters and the SearchEmployee whose fields
     * this task fills; the listeners created in onPostExecute also reach the activity through it.
     */
    final ContactLoadRunnable runnable;

    ContactLoadTask(ContactLoadRunnable outer) {
        super();
        runnable = outer;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Returns nothing; results go into runnable.employee.contacts and totalPage. On an empty
     * response, a method/success mismatch or any exception outside the row parse, contacts is left
     * untouched, so onPostExecute builds the adapter over whatever list was there before.
     */
    @Override
    protected Void doInBackground(Integer... arg0) {
        String methodName;
        String logTag;
        String logMessage;
        try {
            JSONArray ja = new JSONArray();
            if (!Helper.useLocalDb) {
                methodName = runnable.methodName;
                String SOAP_ACTION = "http://tempuri.org/" + methodName;
                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                // Each map entry becomes a SOAP property named by the key and holding the value's
                // string form, so pageNum 1 is sent as "1".
                for (Object o : runnable.params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    request.addProperty(entry.getKey().toString(), entry.getValue().toString());
                }

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                // The dotNet flag makes ksoap2 encode the request in the form that .NET web
                // services expect.
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(Helper.getServiceUrl());
                httpTransport.call(SOAP_ACTION, soapEnvelope);

                final SoapPrimitive response_soap = (SoapPrimitive) soapEnvelope.getResponse();
                runnable.employee.resp = String.valueOf(response_soap.toString());
                // The response text is wrapped in brackets so a single JSON object parses as a
                // one-element array; element 0 then carries method, success and jsondata.
                ja = new JSONArray("[" + runnable.employee.resp + "]");
            } else {
                // Local mode hands Helper.queryPage the method name, a base query, and the page
                // number, page size and filter from params. The query selects contacts with
                // Inactive not 1 and ContactType 2, ordered by first name then code. It adds
                // CusDisc, the largest disc of an active TblDiscountCoupon whose start_dt to
                // end_dt range covers today and whose comma-separated customer_data lists the
                // contact's ID, and GetReward, which is 1 when an active TblReward range covers
                // today and 0 otherwise.
                ja = Helper.queryPage(runnable.methodName, "SELECT * FROM (SELECT TblContact.ContactID, TblContact.ContactCode, TblContact.EnlistedDate, TblContact.ContactType, TblContact.CompanyName, TblContact.Titel, TblContact.FirstName, TblContact.LastName, TblContact.Street1, TblContact.Street2, TblContact.City, TblContact.Zip, TblContact.Region, TblContact.Phone, TblContact.Mobile, TblContact.Fax, TblContact.Bank, TblContact.AccountNo, TblContact.TermsID, TblTerms.TermsCode, TblContact.Email, TblContact.URL, TblContact.Inactive, TblContact.Discount, TblContact.VendorNotes, TblContact.LastTransectionDate, TblContact.StoreID, tblStore.StoreCode, tblStore.StoreName, (SELECT max(disc) from TblDiscountCoupon where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1 AND (',' || rtrim(customer_data) || ',') LIKE '%,'||TblContact.ContactID||',%' LIMIT 1 ) as CusDisc, (SELECT CASE count(id) WHEN 0 THEN 0 ELSE 1 END from TblReward where Date(substr(start_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(start_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(start_dt,10,3) ) <= date('now','localtime') AND Date(substr(end_dt,1,4) || '-' || substr('00'||cast (instr  ('JanFebMarAprMayJunJulAugSepOctNovDec', substr(end_dt,6,3))/3+1 as TEXT),-2,2) || '-' || substr(end_dt,10,3) ) >= date('now','localtime') AND active = 1  LIMIT 1 ) as GetReward FROM TblContact LEFT JOIN tblStore ON TblContact.StoreID = tblStore.StoreID LEFT JOIN TblTerms ON TblContact.TermsID = TblTerms.TermsID WHERE ( TblContact.Inactive <> 1 AND TblContact.ContactType = 2) ORDER BY TblContact.FirstName, TblContact.ContactCode ) AS T ", runnable.params.get("pageNum").toString(), runnable.params.get("rowsPerPage").toString(), runnable.params.get("filterData").toString());
            }

            // An empty array means nothing came back, and contacts stays as it was.
            if (ja.length() == 0)
                return null;

            String method = ja.getJSONObject(0).getString("method");
            String success = ja.getJSONObject(0).getString("success");
            // Only a reply that echoes cf_employee_page with success "1" is parsed; anything else
            // is logged as not found.
            if (method.equals("cf_employee_page") && success.equals("1")) {
                String jsondata;
                // The service nests the rows as a JSON string under jsondata, while the local
                // result array is itself the row list, so it is re-serialised and parsed again
                // below.
                if (!Helper.useLocalDb)
                    jsondata = ja.getJSONObject(0).getString("jsondata");
                else
                    jsondata = ja.toString();
                logTag = "JSON employee: ";
                logMessage = "Error in employee parser.";
                try {
                    JSONArray jo = new JSONArray(jsondata);
                    // The list is replaced, not appended to, because this task loads a fresh list
                    // starting at the page sent in params, which is page 1 when started from
                    // onCreate.
                    runnable.employee.contacts = new ArrayList<Contact>();
                    for (int i = 0; i < jo.length(); i++) {
                        // getString throws JSONException when a key is missing, which ends the
                        // loop and, through the catch below, leaves an empty list.
                        String ContactID = jo.getJSONObject(i).getString("ContactID");
                        String ContactCode = jo.getJSONObject(i).getString("ContactCode");
                        String CompanyName = jo.getJSONObject(i).getString("CompanyName");
                        String Titel = jo.getJSONObject(i).getString("Titel");
                        String FirstName = jo.getJSONObject(i).getString("FirstName");
                        String LastName = jo.getJSONObject(i).getString("LastName");
                        String Street1 = jo.getJSONObject(i).getString("Street1");
                        String Street2 = jo.getJSONObject(i).getString("Street2");
                        String City = jo.getJSONObject(i).getString("City");
                        String Zip = jo.getJSONObject(i).getString("Zip");
                        String Region = jo.getJSONObject(i).getString("Region");
                        String Phone = jo.getJSONObject(i).getString("Phone");
                        String Mobile = jo.getJSONObject(i).getString("Mobile");
                        String Fax = jo.getJSONObject(i).getString("Fax");
                        String Bank = jo.getJSONObject(i).getString("Bank");
                        String AccountNo = jo.getJSONObject(i).getString("AccountNo");
                        String Email = jo.getJSONObject(i).getString("Email");
                        String URL = jo.getJSONObject(i).getString("URL");
                        String Inactive = jo.getJSONObject(i).getString("Inactive");
                        String Discount = jo.getJSONObject(i).getString("Discount");
                        String VendorNotes = jo.getJSONObject(i).getString("VendorNotes");
                        String CusDisc = jo.getJSONObject(i).getString("CusDisc");
                        String StoreID = jo.getJSONObject(i).getString("StoreID");
                        String StoreCode = jo.getJSONObject(i).getString("StoreCode");
                        String StoreName = jo.getJSONObject(i).getString("StoreName");

                        // This is overwritten on each row, so the last row's value is kept;
                        // pagingCountPage "3" gives totalPage 4, which LoadMoreListener compares
                        // against currentPage.
                        runnable.employee.totalPage = Helper.toInt(jo.getJSONObject(i).getString("pagingCountPage")) + 1;

                        runnable.employee.contacts.add(new Contact(ContactID, ContactCode, CompanyName, Titel, FirstName,
                                LastName, Street1, Street2, City, Zip, Region, VendorNotes, Phone,
                                Mobile, Fax, Email, URL, Bank, AccountNo, Inactive, Discount, CusDisc,
                                StoreID, StoreCode, StoreName, "", ""));
                    }
                    return null;

                } catch (JSONException e1) {
                    // A parse failure discards any rows already read but still leaves a non-null
                    // list for the adapter and the paging checks.
                    runnable.employee.contacts = new ArrayList<Contact>();
                    Log.e(logTag, logMessage, e1);
                }

                // Reached only after a parse failure, since a successful parse returns above.
                Log.d(logTag, logMessage);
            } else {
                logTag = "employee : ";
                logMessage = "employee not found.";
                Log.d(logTag, logMessage);
            }
        } catch (Exception e) {
            // Network, SOAP, cast and top-level JSON errors all end here and are only logged.
            Log.e("JSON Error", Log.getStackTraceString(e));
        }
        return null;

    }

    /**
     * Runs on the UI thread after doInBackground, so the adapter is built only once the worker has
     * finished writing contacts and totalPage.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (runnable.employee.pd != null) {
            runnable.employee.pd.dismiss();
        }

        // The new ContactAdapter replaces the empty one set in onCreate; the cast holds because
        // onCreate stores the activity itself in ctx.
        runnable.employee.contactAdapter = new ContactAdapter(runnable.employee.recyclerView, runnable.employee.contacts, (Activity) runnable.employee.ctx);
        // Both listeners receive this task so they can reach the activity's list, adapter and page
        // counters through runnable.employee.
        runnable.employee.contactAdapter.setAdapterMessageListener(new ItemClickListener(this));

        runnable.employee.recyclerView.setAdapter(runnable.employee.contactAdapter);

        // load more event capture
        runnable.employee.contactAdapter.setOnLoadMoreListener(new LoadMoreListener(this));

        if (runnable.employee.pd != null) {
            runnable.employee.pd.dismiss();
        }
    }
}
