/*
 * Holds one transfer slip's fields as strings and turns six of them into a JSON object string.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferSlip {
    String TransferSlipID;
    public String getTransferSlipCode() {
        return TransferSlipCode;
    }

    public String getTransferSlipDate() {
        return TransferSlipDate;
    }

    public String getTransferSlipID() {
        return TransferSlipID;
    }

    String TransferSlipCode;
    String TransferSlipDate;

    public String getFromStore() {
        return FromStore;
    }

    public String getToStore() {
        return ToStore;
    }

    public String getRemarks() {
        return Remarks;
    }

    public String getItemQty() {
        return ItemQty;
    }

    String FromStore;
    String ToStore;
    String ItemQty;
    String Remarks;
    String ItemID;

    public TransferSlip(String transferSlipCode, String transferSlipDate, String fromStore, String toStore, String itemQty, String remarks) {
        TransferSlipCode = transferSlipCode;
        TransferSlipDate = transferSlipDate;
        FromStore = fromStore;
        ToStore = toStore;
        ItemQty = itemQty;
        Remarks = remarks;
    }


    @Override
    public String toString() {
        // The text form is the slip code alone.
        return TransferSlipCode;
    }

    /**
     * Keys match the field names, and TransferSlipID is not written; a null field has its key left
     * out, since put with a null value removes the mapping.
     */
    public String toJSON(){
        JSONObject o = new JSONObject();
        try {
            o.put("TransferSlipCode", getTransferSlipCode());
            o.put("TransferSlipDate", getTransferSlipDate());
            o.put("FromStore", getFromStore());
            o.put("ToStore", getToStore());
            o.put("ItemQty", getItemQty());
            o.put("Remarks", getRemarks());
            return o.toString();
        }
        catch(JSONException ex){
            ex.printStackTrace();
        }
        // An empty string, not null, is returned if building the object throws.
        return "";
    }

}
