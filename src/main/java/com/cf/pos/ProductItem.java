/*
 * Holds one product record as strings, built through one of two long constructors and written back
 * out as JSON by toJSON. Each getter returns its field unchanged, and toString gives the item
 * name. The two constructors differ in the order of their last arguments and in how they treat
 * values. The 36-argument one strips the text "null" from the vendor and color values and leaves
 * the multiple size and color names empty. The 38-argument one copies every value as given.
 */
package com.cf.pos;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem {
	/**
	 * Fields are package-private with no setters, so code outside the package reads them only
	 * through the getters below.
	 */
	String ItemID ;
	String ItemName ;
	String ItemCode ;
	String CategoryID ;
	String CategoryCode ;
	String CategoryName ;
	String VendorID ;
	String VendorCode ;
	String VendorCompany ;
String Attribute 	;
	String Vat ;
	String Tax ;
	String Size ;
	String SizeID ;
	String Color ;
	String ColorID ;
	String QuentityOnHand ;
	String ReOrderQuentity ;
	String UniversalProductCode;
	String AlternateLookup;
String Unavailable 	;
String PrintTag 		;
	String RegPrice ;
	String SalePrice 	 ;

String EmployeePrice	;
	String WholesalePrice ;
	String MSRP ;
	String OrderCost 	 ;

String LastCost 		;
	String AverageCost ;
	String Margin ;
	String Markup ;
	/**
	 * These six default to the empty string, so a field the chosen constructor does not assign
	 * reads as empty rather than null; the 36-argument constructor leaves MultipleSizeName and
	 * MultipleColorName this way.
	 */
	String ProductImage ="";
	String CompItem ="";
	String MultipleSize = "";
	String MultipleColor = "";
	String MultipleSizeName = "";
	String MultipleColorName = "";


	/**
	 * Arguments run item ID, code, then name, unlike the field order, so callers pass the code
	 * before the name. The last four are CompItem, ProductImage, MultipleSize and MultipleColor,
	 * in that order.
	 */
	public ProductItem(String itemID, String itemCode, String itemName, String categoryID, String categoryCode, String categoryName, String vendorID, String vendorCode, String vendorCompany, String attribute, String vat, String tax, String size, String sizeID, String color, String colorID, String quentityOnHand, String reOrderQuentity, String universalProductCode, String alternateLookup, String unavailable, String printTag, String regPrice, String salePrice, String employeePrice, String wholesalePrice, String mSRP, String orderCost, String lastCost, String averageCost, String margin, String markup,String CompItem,String ProductImage,String MultipleSize ,String MultipleColor  ) {
	    this.ItemID = itemID;
		ItemCode = itemCode;
		ItemName = itemName;
		CategoryID = categoryID;
		CategoryCode = categoryCode;
		CategoryName = categoryName;

		// replace removes every occurrence of the substring, so a value sent as the text "null"
		// becomes empty. vendorID, vendorCode, vendorCompany, color and colorID must not be null,
		// since replace is called on each of them.
		VendorID = vendorID.replace("null","");
		VendorCode = vendorCode.replace("null","");
		VendorCompany = vendorCompany.replace("null","");
		Attribute = attribute;
		Vat = vat;
		Tax = tax;
		Size = size;
		SizeID = sizeID;
		Color = color.replace("null","");
		ColorID = colorID.replace("null","");;

		// Quantity, price and cost values are kept as text with no parsing or checks, so whatever
		// number format is given is stored as is.
		QuentityOnHand = quentityOnHand;
		ReOrderQuentity = reOrderQuentity;
		UniversalProductCode = universalProductCode;
		AlternateLookup = alternateLookup;

		Unavailable = unavailable;
		PrintTag = printTag;
		RegPrice = regPrice;
		SalePrice = salePrice;
		EmployeePrice = employeePrice;
		WholesalePrice = wholesalePrice;
		MSRP = mSRP;
		OrderCost = orderCost;
		LastCost = lastCost;
		AverageCost = averageCost;
		Margin = margin;
		Markup = markup;
		this.CompItem = CompItem;
		this.ProductImage = ProductImage;
		this.MultipleSize = MultipleSize;
		this.MultipleColor = MultipleColor;


	}

	/**
	 * This constructor ends with CompItem, MultipleSize, MultipleColor, MultipleSizeName,
	 * MultipleColorName and then ProductImage. Since every argument is a String, the count of 38
	 * is what selects this overload. No value is cleaned here, so the text "null" stays as given.
	 */
	public ProductItem(String itemID, String itemCode, String itemName, String categoryID, String categoryCode, String categoryName, String vendorID, String vendorCode, String vendorCompany, String attribute, String vat, String tax, String size, String sizeID, String color, String colorID, String quentityOnHand, String reOrderQuentity, String universalProductCode, String alternateLookup, String unavailable, String printTag, String regPrice, String salePrice, String employeePrice, String wholesalePrice, String mSRP, String orderCost, String lastCost, String averageCost, String margin, String markup,String CompItem ,String MultipleSize ,String MultipleColor,String MultipleSizeName,String MultipleColorName,String ProductImage   ) {
		this.ItemID = itemID;
		ItemCode = itemCode;
		ItemName = itemName;
		CategoryID = categoryID;
		CategoryCode = categoryCode;
		CategoryName = categoryName;
		VendorID = vendorID;
		VendorCode = vendorCode;
		VendorCompany = vendorCompany;
		Attribute = attribute;
		Vat = vat;
		Tax = tax;
		Size = size;
		SizeID = sizeID;
		Color = color;
		ColorID = colorID;
		QuentityOnHand = quentityOnHand;
		ReOrderQuentity = reOrderQuentity;
		UniversalProductCode = universalProductCode;
		AlternateLookup = alternateLookup;

		Unavailable = unavailable;
		PrintTag = printTag;
		RegPrice = regPrice;
		SalePrice = salePrice;
		EmployeePrice = employeePrice;
		WholesalePrice = wholesalePrice;
		MSRP = mSRP;
		OrderCost = orderCost;
		LastCost = lastCost;
		AverageCost = averageCost;
		Margin = margin;
		Markup = markup;
		this.CompItem = CompItem;
		this.MultipleSize = MultipleSize;
		this.MultipleColor = MultipleColor;
		this.MultipleSizeName = MultipleSizeName;
		this.MultipleColorName = MultipleColorName;
		this.ProductImage = ProductImage;

	}

	public String getAlternateLookup() {
		return AlternateLookup;
	}

	public String getAttribute() {
		return Attribute;
	}

	public String getAverageCost() {
		return AverageCost;
	}

	public String getCategoryCode() {
		return CategoryCode;
	}

	public String getCategoryID() {
		return CategoryID;
	}

	public String getCategoryName() {
		return CategoryName;
	}

	public String getColor() {
		return Color;
	}

	public String getColorID() {
		return ColorID;
	}

	public String getCompItem() {
		return CompItem;
	}

	public String getEmployeePrice() {
		return EmployeePrice;
	}

	public String getItemCode() {
		return ItemCode;
	}

	public String getItemID() {
		return ItemID;
	}

	public String getItemName() {
		return ItemName;
	}

	public String getLastCost() {
		return LastCost;
	}

	public String getMSRP() {
		return MSRP;
	}

	public String getMargin() {
		return Margin;
	}

	public String getMarkup() {
		return Markup;
	}

	public String getMultipleColor() {
		return MultipleColor;
	}

	public String getMultipleColorName() {
		return MultipleColorName;
	}

	public String getMultipleSize() {
		return MultipleSize;
	}

	public String getMultipleSizeName() {
		return MultipleSizeName;
	}

	public String getOrderCost() {
		return OrderCost;
	}

	public String getPrintTag() {
		return PrintTag;
	}

	public String getProductImage() {
		return ProductImage;
	}

	public String getQuentityOnHand() {
		return QuentityOnHand;
	}

	public String getReOrderQuentity() {
		return ReOrderQuentity;
	}

	public String getRegPrice() {
		return RegPrice;
	}

	public String getSalePrice() {
		return SalePrice;
	}

	public String getSize() {
		return Size;
	}

	public String getSizeID() {
		return SizeID;
	}

	public String getTax() {
		return Tax;
	}

	public String getUnavailable() {
		return Unavailable;
	}

	public String getUniversalProductCode() {
		return UniversalProductCode;
	}

	public String getVat() {
		return Vat;
	}

	public String getVendorCode() {
		return VendorCode;
	}

	public String getVendorCompany() {
		return VendorCompany;
	}

	public String getVendorID() {
		return VendorID;
	}

	public String getWholesalePrice() {
		return WholesalePrice;
	}

	 // Serializes this item to a JSON string
	public String toJSON() {
		// Keys match the field names, and PrintTag is the one field not written. With org.json,
		// putting a null value removes the key, so a null field is left out of the output rather
		// than written as null.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("ItemID",  getItemID());
			jObject.put("ItemName", getItemName());
			jObject.put("ItemCode",  getItemCode());
			jObject.put("CategoryID", getCategoryID());
			jObject.put("CategoryCode", getCategoryCode());
			jObject.put("CategoryName",  getCategoryName());
			jObject.put("VendorID", getVendorID());
			jObject.put("VendorCode",  getVendorCode());
			jObject.put("VendorCompany",  getVendorCompany());
			jObject.put("Attribute",  getAttribute()); ;
			jObject.put("Vat",  getVat());
			jObject.put("Tax", getTax());
			jObject.put("Size", getSize());
			jObject.put("SizeID",  getSizeID());
			jObject.put("Color", getColor());
			jObject.put("ColorID", getColorID());
			jObject.put("QuentityOnHand",  getQuentityOnHand());
			jObject.put("ReOrderQuentity",  getReOrderQuentity());
			jObject.put("UniversalProductCode",  getUniversalProductCode());
			jObject.put("AlternateLookup",  getAlternateLookup());
			jObject.put("Unavailable", getUnavailable());
			jObject.put("RegPrice",  getRegPrice());
			jObject.put("SalePrice",  getSalePrice());
			jObject.put("EmployeePrice", getEmployeePrice());
			jObject.put("WholesalePrice",  getWholesalePrice()); ;
			jObject.put("MSRP", getMSRP());
			jObject.put("OrderCost",  getOrderCost());
			jObject.put("LastCost",getLastCost());
			jObject.put("AverageCost",getAverageCost());
			jObject.put("Margin", getMargin());
			jObject.put("Markup",getMarkup());
			jObject.put("ProductImage",getProductImage());
			jObject.put("CompItem",getCompItem());
			jObject.put("MultipleColor",getMultipleColor());
			jObject.put("MultipleSize",getMultipleSize());
			jObject.put("MultipleColorName",getMultipleColorName());
			jObject.put("MultipleSizeName",getMultipleSizeName());

		} catch (JSONException e) {
			// On JSONException the stack trace is printed and an empty string is returned, so
			// callers get "" instead of partial JSON.
			e.printStackTrace();
			return "";
		}
		// JSONObject.toString gives compact JSON with no added whitespace.
		return jObject.toString();
	}

	@Override
	public String toString(){
		// Returns the item name alone, so anything that renders the item through toString shows
		// just its name.
		return ItemName;
	}
}
