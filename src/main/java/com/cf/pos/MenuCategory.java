/*
 * Holds a menu category together with its main menu id and name; toJSON serialises it and toString
 * gives its display name.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuCategory {
    String MenuCategory, MainMenuName,MainMenuID;

    public MenuCategory(String MainCat, String MainMenuID, String MainMenuName) {
        this.MenuCategory = MainCat;
        this.MainMenuID = MainMenuID;
        this.MainMenuName = MainMenuName;
    }

    public String getMainMenuID() {
        return MainMenuID;
    }

    public String getMainMenuName() {
        return MainMenuName;
    }

    public String getMenuCategory() {
        return MenuCategory;
    }

    /**
     * Stores the category under the key MenuCategoryID. On a JSONException it prints the stack
     * trace and returns an empty string.
     */
    public String toJSON() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("MenuCategoryID",getMenuCategory());
            jsonObject.put("MainMenuID",getMainMenuID());
            jsonObject.put("MainMenuName",getMainMenuName());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Returns the main menu name, so widgets that call toString display that name.
     */
    @Override
    public String toString() {
        return MainMenuName;
    }
}
