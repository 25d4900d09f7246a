/*
 * Holds one offer's ID, name and detail text, turns them into a JSON object string whose keys
 * match the field names, and prints as its name.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductOffer {
    String OfferID;
    String OfferDetail;
    String OfferName;

    public ProductOffer(String offerID, String offerName, String offerDetail) {
        OfferID = offerID;
        OfferName = offerName;
        OfferDetail = offerDetail;
    }
    public String getOfferDetail() {
        return OfferDetail;
    }

    public String getOfferID() {
        return OfferID;
    }

    public String getOfferName() {
        return OfferName;
    }

    /**
     * Returns "" if building the JSON object throws a JSONException.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        String jstring = "";
        try {
            jsonObject.put("OfferID", this.getOfferID());
            jsonObject.put("OfferDetail", this.getOfferDetail());
            jsonObject.put("OfferName", this.getOfferName());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jstring;
    }

    @Override
    public String toString() {
        // The name alone is returned, so any string conversion, such as a list display, shows the
        // offer name.
        return OfferName;
    }
}
