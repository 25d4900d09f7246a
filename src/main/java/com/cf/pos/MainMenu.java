/*
 * Holds one main menu entry together with its counter and store, as ten strings set by the
 * constructor and read through getters. toJSON writes the ten values as a JSON object whose keys
 * match the field names. toString returns the menu name, so anything that converts the object to
 * text, such as an ArrayAdapter, shows that name.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu {
    /**
     * Values are stored exactly as given, nulls included; no method of this class changes them
     * after construction.
     */
    String MainMenuID;
    String MenuCategories;
    String MainMenuName;
    String CounterID;
    String CounterCode;
    String CounterName;
    String StoreCode;
    String StoreName;
    String StoreID;
    String MCatItem;

    public MainMenu(String MainMenuID, String MenuCategories, String MainMenuName, String CounterID, String CounterCode, String CounterName, String StoreCode, String StoreName, String StoreID, String MCatItem) {
        this.MainMenuID = MainMenuID;
        this.MenuCategories = MenuCategories;
        this.MainMenuName = MainMenuName;
        this.CounterID = CounterID;
        this.CounterCode = CounterCode;
        this.CounterName = CounterName;
        this.StoreCode = StoreCode;
        this.StoreName = StoreName;
        this.StoreID = StoreID;
        this.MCatItem = MCatItem;
    }

    public String getCounterCode() {
        return CounterCode;
    }

    public String getCounterID() {
        return CounterID;
    }

    public String getCounterName() {
        return CounterName;
    }

    public String getMCatItem() {
        return MCatItem;
    }

    public String getMainMenuID() {
        return MainMenuID;
    }

    public String getMainMenuName() {
        return MainMenuName;
    }

    public String getMenuCategories() {
        return MenuCategories;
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

    /**
     * Builds a new JSONObject on each call. org.json drops a key whose value is null, so null
     * fields are missing from the text, and a JSONException makes the method return an empty
     * string.
     */
    public String toJSON() {
        String all = "";
        JSONObject jMainMenu = new JSONObject();
        try {
            jMainMenu.put("MainMenuID", getMainMenuID());
            jMainMenu.put("MenuCategories", getMenuCategories());
            jMainMenu.put("MainMenuName", getMainMenuName());
            jMainMenu.put("CounterID", getCounterID());
            jMainMenu.put("CounterCode", getCounterCode());
            jMainMenu.put("CounterName", getCounterName());
            jMainMenu.put("StoreCode", getStoreCode());
            jMainMenu.put("StoreName", getStoreName());
            jMainMenu.put("StoreID", getStoreID());
            jMainMenu.put("MCatItem", getMCatItem());

            all = jMainMenu.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return all;
    }

    @Override
    public String toString() {
        return MainMenuName;
    }
}
