/*
 * Holds one user record as thirteen string fields with a getter and a setter for each. toJSON
 * writes every field to a JSON object under a key equal to the field name and returns it as a
 * string. toString gives only the user name.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    String UserID;
    String UserName;
    String Password;
    String FirstName;
    String LastName;
    String Address;
    String Phone;
    String FAX;
    String Active;
    String Counter;
    String Member;
    String CounterIDS;
    String MemberIDS;

    /**
     * The parameters do not follow the field order: member comes before counter, so callers must
     * pass them in that order.
     */
    public User(String userID, String userName, String password, String firstName, String lastName, String address, String phone, String FAX, String active, String member, String counter, String CounterIDS, String MemberIDS) {
        UserID = userID;
        UserName = userName;
        Password = password;
        FirstName = firstName;
        LastName = lastName;
        Address = address;
        Phone = phone;
        this.FAX = FAX;
        Active = active;
        Counter = counter;
        Member = member;
        this.CounterIDS = CounterIDS;
        this.MemberIDS = MemberIDS;
    }

    /**
     * Leaves every field null, to be filled in later through the setters.
     */
    public User() {
    }

    public String getActive() {
        return Active;
    }

    public String getAddress() {
        return Address;
    }

    public String getCounter() {
        return Counter;
    }

    public String getCounterIDS() {
        return CounterIDS;
    }

    public String getFAX() {
        return FAX;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getMember() {
        return Member;
    }

    public String getMemberIDS() {
        return MemberIDS;
    }

    public String getPassword() {
        return Password;
    }

    public String getPhone() {
        return Phone;
    }

    public String getUserID() {
        return UserID;
    }

    public String getUserName() {
        return UserName;
    }

    public void setActive(String active) {
        Active = active;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setCounter(String counter) {
        Counter = counter;
    }

    public void setCounterIDS(String counterIDS) {
        CounterIDS = counterIDS;
    }

    public void setFAX(String FAX) {
        this.FAX = FAX;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public void setMember(String member) {
        Member = member;
    }

    public void setMemberIDS(String memberIDS) {
        MemberIDS = memberIDS;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /**
     * Returns the user name, which is null for a user built with the no-argument constructor until
     * setUserName is called.
     */
    @Override
    public String toString() {
        return UserName;
    }

    /**
     * JSONObject.put with a null value removes the key, so unset fields are left out of the output
     * instead of appearing as null. An empty string is returned only after a JSONException has
     * been caught and its stack trace printed.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("UserID", this.getUserID());
            json.put("UserName", this.getUserName());
            json.put("Password", this.getPassword());
            json.put("FirstName", this.getFirstName());
            json.put("LastName", this.getLastName());
            json.put("Address", this.getAddress());
            json.put("Phone", this.getPhone());
            json.put("FAX", this.getFAX());
            json.put("Active", this.getActive());
            json.put("Counter", this.getCounter());
            json.put("Member", this.getMember());
            json.put("CounterIDS", this.getCounterIDS());
            json.put("MemberIDS", this.getMemberIDS());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
