/*
 * Holds one contact record as plain strings copied from the constructor and turns it back into a
 * JSON object whose keys match the field names. Most text arguments are trimmed when stored, while
 * IDs, flags, discounts and reward values are kept exactly as passed. toString builds a display
 * name from the title and both name parts.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    String ContactID;
    String ContactCode;
    String Title;
    String Company;
    String Name1;
    String Name2;
    String Street1;
    String Street2;
    String City;
    String Zip;
    String Region;
    String Notes;
    String Phone;
    String Mobile;
    String Fax;
    String Email;
    String Web;
    String Bank;
    String AC;
    String Inactive;
    String Discount;
    String CusDisc;
    String StoreID;
    String StoreCode;
    String StoreName;
    String GetReward;
    String RewardPoint;

    /**
     * Every argument except _contactid, inactive, discount, cusDisc, storeID, getReward and
     * rewardPoint is passed to trim(), so a null in any other argument throws
     * NullPointerException.
     */
    public Contact(String _contactid, String code, String company, String title, String name1, String name2, String street1, String street2, String city, String zip, String Region, String notes, String phone, String mobile, String fax, String email, String web, String bank, String ac, String inactive, String discount, String cusDisc, String storeID, String storeCode, String storeName, String getReward, String rewardPoint) {
        ContactID = _contactid;
        ContactCode = code.trim();
        Title = title.trim();
        Company = company.trim();
        Name1 = name1.trim();
        Name2 = name2.trim();
        Street1 = street1.trim();
        Street2 = street2.trim();
        City = city.trim();
        Zip = zip.trim();
        this.Region = Region.trim();
        Notes = notes.trim();
        Phone = phone.trim();
        Mobile = mobile.trim();
        Fax = fax.trim();
        Email = email.trim();
        Web = web.trim();
        Bank = bank.trim();
        AC = ac.trim();
        // These values are stored untrimmed, so they may be null or keep surrounding spaces.
        Inactive = inactive;
        Discount = discount;
        CusDisc = cusDisc;
        StoreID = storeID;
        StoreCode = storeCode.trim();
        StoreName = storeName.trim();
        GetReward = getReward;
        RewardPoint = rewardPoint;
    }

    public String getAC() {
        return AC;
    }

    public String getBank() {
        return Bank;
    }

    public String getCity() {
        return City;
    }

    public String getCompany() {
        return Company;
    }

    public String getContactCode() {
        return ContactCode;
    }

    public String getContactID() {
        return ContactID;
    }

    public String getCusDisc() {
        return CusDisc;
    }

    public String getDiscount() {
        return Discount;
    }

    public String getEmail() {
        return Email;
    }

    public String getFax() {
        return Fax;
    }

    public String getGetReward() {
        return GetReward;
    }

    public String getInactive() {
        return Inactive;
    }

    public String getMobile() {
        return Mobile;
    }

    public String getName1() {
        return Name1;
    }

    public String getName2() {
        return Name2;
    }

    public String getNotes() {
        return Notes;
    }

    public String getPhone() {
        return Phone;
    }

    public String getRegion() {
        return Region;
    }

    public String getRewardPoint() {
        return RewardPoint;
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

    public String getStreet1() {
        return Street1;
    }

    public String getStreet2() {
        return Street2;
    }

    public String getTitle() {
        return Title;
    }

    public String getWeb() {
        return Web;
    }

    public String getZip() {
        return Zip;
    }

    @Override
    public String toString() {
        // The outer trim only removes spaces at the ends: Title "", Name1 "Ann", Name2 "" gives
        // "Ann", but Title "Dr", Name1 "", Name2 "Lee" gives "Dr  Lee" with two inner spaces.
        return (Title + " " + Name1 + " " + Name2).trim();
    }
    /**
     * With Android's org.json, putting a null value removes the key, so a field left null
     * (possible only for the untrimmed ones) is left out of the result.
     */
    public String toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ContactID",getContactID());
            jsonObj.put("ContactCode",getContactCode());
            jsonObj.put("Company",getCompany());
            jsonObj.put("Title",getTitle());
            jsonObj.put("Name1",getName1());
            jsonObj.put("Name2",getName2());
            jsonObj.put("Street1",getStreet1());
            jsonObj.put("Street2",getStreet2());
            jsonObj.put("City",getCity());
            jsonObj.put("Zip",getZip());
            jsonObj.put("Region",getRegion());
            jsonObj.put("Notes",getNotes());
            jsonObj.put("Phone",getPhone());
            jsonObj.put("Mobile",getMobile());
            jsonObj.put("Fax",getFax());
            jsonObj.put("Email",getEmail());
            jsonObj.put("Web",getWeb());
            jsonObj.put("Bank",getBank());
            jsonObj.put("AC",getAC());
            jsonObj.put("Inactive",getInactive());
            jsonObj.put("Discount",getDiscount());
            jsonObj.put("CusDisc",getCusDisc());
            jsonObj.put("StoreID",getStoreID());
            jsonObj.put("StoreCode",getStoreCode());
            jsonObj.put("StoreName",getStoreName());
            jsonObj.put("GetReward",getGetReward());
            jsonObj.put("RewardPoint",getRewardPoint());

        } catch (JSONException e) {
            // On failure the stack trace is printed and an empty string is returned, which callers
            // must treat as no data.
            e.printStackTrace();
            return "";
        }
        return jsonObj.toString();
    }

}
