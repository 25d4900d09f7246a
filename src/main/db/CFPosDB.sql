-- CFPosDB.sql: the schema and the starting rows of the bundled database CFPosDB.db.
--
-- The build turns this file into the asset that DBManager copies to
-- /data/data/com.cf.pos/databases/CFPosDB.db on first run:
--     sqlite3 target/assets/CFPosDB.db < src/main/db/CFPosDB.sql
-- Dialect: SQLite. Every table and column the app's SQL, row reads, save keys
-- (the `detail` JSON of cf_insert*/cf_update*) and DBManager's upgrade name is here.
--
-- Conventions the app relies on:
--   * Ids are INTEGER PRIMARY KEY AUTOINCREMENT. Registration writes the server's ids
--     explicitly; rows saved on the device get the next id.
--   * Flags are INTEGER 0/1 and default to 0 (the lists test `Inactive <> 1`,
--     `active = 1`, `AllowCreateCustomer <> 1`, `case AllowItemDisc when 1`; a NULL
--     would drop the row from `<> 1` tests). Synced defaults to 0.
--   * Dates are TEXT. The ones that the app's SQL cuts apart (year = substr(d,1,4),
--     month = substr(d,6,3) looked up in 'JanFeb...Dec', day = substr(d,10,3)) are
--     stored as 'yyyy-MMM-dd' with English month names, optionally followed by
--     ' HH:mm:ss' (e.g. '2021-Mar-07 14:05:00'): start_dt/end_dt of the offers,
--     TblPaymentReceive.PaymentDate, TblTransferSlip.TransferDate,
--     TblDamageAndLostStock.DamageDate. The other document dates follow the same form,
--     except the purchase documents, whose lists ORDER BY the raw column and therefore
--     store 'yyyy-MM-dd HH:mm:ss'. TblSaleHoldDetail.dt is unix epoch seconds.
--   * No FOREIGN KEY clauses outside TblItem: DBManager.execUPCSQL renames TblItem,
--     which would leave any `REFERENCES TblItem` of another table pointing at the
--     dropped old_TblItem (and execUPCSQL ends with PRAGMA foreign_keys=on).
--
-- DBManager.openDatabase() upgrades the copied file on every open:
--   * it ADDs the columns listed in the "added by DBManager" notes below (they are left
--     out here on purpose, so the upgrade really adds them on a fresh install);
--   * when sqlite_autoindex_TblItem_2 exists it rebuilds TblItem once (execUPCSQL).
--     TblItem is therefore declared here in its old form: the same 31 columns in the
--     same order as the rebuilt table (INSERT INTO TblItem SELECT * copies by
--     position), plus a second UNIQUE on UniversalProductCode, which makes SQLite
--     create sqlite_autoindex_TblItem_2. The rebuilt table keeps only ItemCode UNIQUE
--     (sqlite_autoindex_TblItem_1), so the rebuild runs exactly once.

PRAGMA foreign_keys = OFF;
BEGIN TRANSACTION;

------------------------------------------------------------------------------------------
-- Company, stores, counters
------------------------------------------------------------------------------------------

-- One row per registered company; LoginActivity reads the first row (AllowItemDisc,
-- AllowDiscCoupon). RegisterActivity inserts it (both variants).
CREATE TABLE TblCompany (
    CompanyID        INTEGER PRIMARY KEY AUTOINCREMENT,
    CompanyCode      TEXT,                   -- the registration e-mail
    CompanyName      TEXT,
    StoreName        TEXT,                   -- the store code at registration
    Misc2            TEXT,                   -- the counter code, or ''
    TaxVisible       INTEGER DEFAULT 0,
    AllowTaxChange   INTEGER DEFAULT 0,
    TaxInclusive     INTEGER DEFAULT 0,
    SalesTax         NUMERIC DEFAULT 0,
    AllowItemDisc    INTEGER DEFAULT 0,
    AllowDiscCoupon  INTEGER DEFAULT 0,
    AllowEmpCom      INTEGER DEFAULT 0,
    EmpCom           NUMERIC DEFAULT 0,
    AllowRounding    INTEGER DEFAULT 0,
    Synced           INTEGER DEFAULT 0
);

-- Stores. SearchStore reads every column of SELECT * FROM TblStore; StoreActivity saves
-- them (cf_insertstore / cf_updatestore, key store_id).
-- Added by DBManager: AllowCreateCustomer, AllowCreateEmployee (INTEGER DEFAULT 0) and the
-- TEXT columns SalesOrderPrefix, SaleReceiptPrefix, SaleReturnPrefix, POPrefix,
-- VoucherPrefix, PayPrefix, TRPrefix, DMPrefix, CusPrefix, EmpPrefix.
CREATE TABLE TblStore (
    StoreID            INTEGER PRIMARY KEY AUTOINCREMENT,
    StoreCode          TEXT,
    StoreName          TEXT,
    StoreStreet        TEXT,
    StoreTax           NUMERIC DEFAULT 0,
    Inactive           INTEGER DEFAULT 0,
    CompanyID          INTEGER,
    Synced             INTEGER DEFAULT 0,
    TaxVisible         INTEGER DEFAULT 0,
    AllowCustomerDisc  INTEGER DEFAULT 0,
    AllowItemDisc      INTEGER DEFAULT 0,
    AllowDiscCoupon    INTEGER DEFAULT 0,
    AllowEmpCom        INTEGER DEFAULT 0,
    EmpCom             NUMERIC DEFAULT 0,
    AllowTaxChange     INTEGER DEFAULT 0,
    TaxInclusive       INTEGER DEFAULT 0,
    AllowRounding      INTEGER DEFAULT 0
);

-- Counters (tills). LoginActivity joins them with the user's CounterIDS list;
-- CounterActivity saves CounterCode, CounterName, OpeningBalance, StoreID, CompanyID.
CREATE TABLE TblCounter (
    CounterID       INTEGER PRIMARY KEY AUTOINCREMENT,
    CounterCode     TEXT,
    CounterName     TEXT,
    LocationID      INTEGER,
    OpeningBalance  NUMERIC DEFAULT 0,
    StoreID         INTEGER,
    CompanyID       INTEGER,
    Synced          INTEGER DEFAULT 0
);

------------------------------------------------------------------------------------------
-- Users and security groups
------------------------------------------------------------------------------------------

-- CounterIDS is a comma list of TblCounter.CounterID (split by the login's recursive
-- CTE). UserActivity's detail also carries MemberIDS, which is not a column here: it is
-- the comma list of GroupIDs kept in Security_UserGroups.
CREATE TABLE Security_Users (
    UserID        INTEGER PRIMARY KEY AUTOINCREMENT,
    UserName      TEXT,
    Password      TEXT,
    FirstName     TEXT,
    LastName      TEXT,
    Address       TEXT,
    Phone         TEXT,
    FAX           TEXT,
    Active        INTEGER DEFAULT 0,
    CounterIDS    TEXT,
    CompanyID     INTEGER,
    Synced        INTEGER DEFAULT 0,
    CreatedBy     TEXT,
    CreationDate  TEXT
);

-- The login's `roles` is GROUP_CONCAT(Security_Groups.Name) of the user's groups; the
-- screens test roles/role for "admin"/"administrator".
CREATE TABLE Security_Groups (
    GroupID       INTEGER PRIMARY KEY AUTOINCREMENT,
    Name          TEXT,
    Description   TEXT,
    CreatedBy     TEXT,
    CreationDate  TEXT
);

CREATE TABLE Security_UserGroups (
    UserID     INTEGER NOT NULL,
    GroupID    INTEGER NOT NULL,
    CompanyID  INTEGER,
    PRIMARY KEY (UserID, GroupID)
);

------------------------------------------------------------------------------------------
-- Catalogue
------------------------------------------------------------------------------------------

CREATE TABLE TblCategoryType (
    CategoryTypeID    INTEGER PRIMARY KEY AUTOINCREMENT,
    CategoryTypeCode  TEXT,
    CategoryTypeName  TEXT,
    Description       TEXT,
    Inactive          INTEGER DEFAULT 0
);

CREATE TABLE TblCategory (
    CategoryID      INTEGER PRIMARY KEY AUTOINCREMENT,
    CategoryCode    TEXT,
    CategoryName    TEXT,
    Description     TEXT,
    TaxCode         TEXT,
    MRG             NUMERIC DEFAULT 0,      -- margin %
    MUP             NUMERIC DEFAULT 0,      -- mark-up %
    Inactive        INTEGER DEFAULT 0,
    CategoryTypeID  INTEGER
);

-- Colours. ProductColorActivity saves ProductColorCode -> ColorCode (an '#RRGGBB'
-- string) and ProductColorName -> ColorName.
CREATE TABLE TblColor (
    ColorID    INTEGER PRIMARY KEY AUTOINCREMENT,
    ColorCode  TEXT,
    ColorName  TEXT
);

-- Sizes / units. ItemSizeActivity saves ItemSizeCode -> MeasureCode,
-- ItemSizeUnitQty -> UniteQuantity, ItemSizeDesc -> MeasureDesc.
CREATE TABLE TblMeasure (
    MeasureID      INTEGER PRIMARY KEY AUTOINCREMENT,
    MeasureCode    TEXT,
    MeasureDesc    TEXT,
    UniteQuantity  NUMERIC DEFAULT 0,
    Inactive       INTEGER DEFAULT 0
);

CREATE TABLE TblTerms (
    TermsID    INTEGER PRIMARY KEY AUTOINCREMENT,
    TermsCode  TEXT
);

-- Items, in the OLD form that DBManager.execUPCSQL rebuilds (see the header). Columns,
-- order, types and defaults are those of the rebuilt table; the only difference is the
-- UNIQUE on UniversalProductCode. MultipleSize / MultipleColor are comma lists of
-- MeasureIDs / ColorIDs (ItemActivity sends them under the keys MeasureID and ColorID).
CREATE TABLE TblItem (
    "ItemID"                integer NOT NULL,
    "ItemCode"              nvarchar(50) NOT NULL UNIQUE COLLATE NOCASE,
    "CategoryID"            integer NOT NULL,
    "VendorID"              integer DEFAULT '',
    "ItemName"              nvarchar(200) NOT NULL DEFAULT '' COLLATE NOCASE,
    "Attribute"             nvarchar(200) DEFAULT '' COLLATE NOCASE,
    "VatTk"                 numeric DEFAULT 0,
    "TaxCode"               char(4) DEFAULT '' COLLATE NOCASE,
    "MeasureID"             integer,
    "QuentityOnHand"        float DEFAULT 0,
    "ReOrderPoint"          float DEFAULT 0,
    "ReOrderQuentity"       float DEFAULT 0,
    "UniversalProductCode"  nvarchar(15) UNIQUE COLLATE NOCASE,
    "AlternateLookup"       nvarchar(50) DEFAULT '' COLLATE NOCASE,
    "Unavailable"           bit DEFAULT 0,
    "PrintTag"              bit DEFAULT 0,
    "RegPrice"              numeric DEFAULT 0,
    "SalePrice"             numeric DEFAULT 0,
    "EmployeePrice"         numeric DEFAULT 0,
    "WholesalePrice"        numeric DEFAULT 0,
    "MSRP"                  numeric DEFAULT 0,
    "OrderCost"             numeric DEFAULT 0,
    "LastCost"              numeric NOT NULL DEFAULT 0,
    "AverageCost"           numeric DEFAULT 0,
    "Margin"                float DEFAULT 0,
    "MarkUp"                float DEFAULT 0,
    "ColorID"               integer,
    "MultipleSize"          nvarchar COLLATE NOCASE,
    "MultipleColor"         nvarchar COLLATE NOCASE,
    "Synced"                INTEGER DEFAULT 0,
    "CompanyID"             INTEGER,
    FOREIGN KEY("CategoryID") REFERENCES "TblCategory"("CategoryID"),
    FOREIGN KEY("MeasureID") REFERENCES "TblMeasure"("MeasureID"),
    PRIMARY KEY("ItemID" AUTOINCREMENT)
);

-- Components of a composite item: ItemID is the parent, CompositeItemID the component
-- (a TblItem.ItemID). ItemActivity sends them in its detail under "Composite" as
-- {ItemId, Qty, Cost, ...}.
CREATE TABLE TblCompositeItem (
    CompositeID      INTEGER PRIMARY KEY AUTOINCREMENT,
    ItemID           INTEGER,
    CompositeItemID  INTEGER,
    Qty              NUMERIC DEFAULT 0,
    Cost             NUMERIC DEFAULT 0
);

-- Custom item fields. CustomFieldDataType is one of list, date, image, integer, decimal
-- (anything else is plain text); CustomListValues is a comma list for "list".
CREATE TABLE TblCustomField (
    CustomFieldID        INTEGER PRIMARY KEY AUTOINCREMENT,
    CustomFieldName      TEXT,
    CustomFieldDataType  TEXT,
    CustomListValues     TEXT
);

-- Values per item; an image value is Base64 JPEG text.
CREATE TABLE TblCustomFieldValue (
    CustomFieldValueID  INTEGER PRIMARY KEY AUTOINCREMENT,
    CustomFieldID       INTEGER,
    ItemID              INTEGER,
    Value               TEXT
);

------------------------------------------------------------------------------------------
-- Contacts (vendors 0, customers 1, employees 2)
------------------------------------------------------------------------------------------

-- ContactActivity saves ContactType, ContactCode, CompanyName, Titel, FirstName, LastName,
-- Street1, Street2, City, Zip, Region, VendorNotes, Phone, Mobile, Fax, Bank, AccountNo,
-- Email, Url (= URL; SQLite names ignore case), Inactive, StoreID
-- (cf_insertcontact / cf_updatecontact, key contact_id).
-- RewardPoint is the customer's loyalty point balance (the customer rows carry it).
CREATE TABLE TblContact (
    ContactID            INTEGER PRIMARY KEY AUTOINCREMENT,
    ContactCode          TEXT,
    EnlistedDate         TEXT,
    ContactType          INTEGER DEFAULT 0,
    CompanyName          TEXT,
    Titel                TEXT,
    FirstName            TEXT,
    LastName             TEXT,
    Street1              TEXT,
    Street2              TEXT,
    City                 TEXT,
    Zip                  TEXT,
    Region               TEXT,
    Phone                TEXT,
    Mobile               TEXT,
    Fax                  TEXT,
    Bank                 TEXT,
    AccountNo            TEXT,
    TermsID              INTEGER,
    Email                TEXT,
    URL                  TEXT,
    Inactive             INTEGER DEFAULT 0,
    Discount             NUMERIC DEFAULT 0,
    VendorNotes          TEXT,
    LastTransectionDate  TEXT,
    StoreID              INTEGER,
    RewardPoint          NUMERIC DEFAULT 0
);

------------------------------------------------------------------------------------------
-- Promotions. Dates: 'yyyy-MMM-dd' text (see the header); the screens send dd-MM-yyyy.
------------------------------------------------------------------------------------------

-- item_data: comma list of TblItem.ItemID. Saved by name (offername / old_offername).
CREATE TABLE TblItemDiscount (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    offer_name  TEXT,
    disc        NUMERIC DEFAULT 0,
    start_dt    TEXT,
    end_dt      TEXT,
    active      INTEGER DEFAULT 0,
    item_data   TEXT
);

-- customer_data: comma list of TblContact.ContactID. Saved by name.
CREATE TABLE TblDiscountCoupon (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    coupon_name    TEXT,
    disc           NUMERIC DEFAULT 0,
    start_dt       TEXT,
    end_dt         TEXT,
    active         INTEGER DEFAULT 0,
    customer_data  TEXT
);

-- Buy buy_item_qty of buy_item_id, get get_item_qty of get_item_id free
-- (get_item_disc = 0) or get_disc % off (get_item_disc = 1). offer_name: the name the
-- offer lists show (ProductOffer.OfferName).
CREATE TABLE TblBulkOffer (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    offer_name     TEXT,
    buy_item_id    INTEGER,
    buy_item_qty   NUMERIC DEFAULT 0,
    get_item_id    INTEGER,
    get_item_qty   NUMERIC DEFAULT 0,
    get_item_disc  INTEGER DEFAULT 0,
    get_disc       NUMERIC DEFAULT 0,
    active         INTEGER DEFAULT 0,
    start_dt       TEXT,
    end_dt         TEXT
);

-- Loyalty programme. Saved by name (cf_insertloyaltyreward: arate, crate, atarget).
CREATE TABLE TblReward (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    offer_name  TEXT,
    start_dt    TEXT,
    end_dt      TEXT,
    active      INTEGER DEFAULT 0,
    a_rate      NUMERIC DEFAULT 0,
    c_rate      NUMERIC DEFAULT 0,
    a_target    NUMERIC DEFAULT 0
);

------------------------------------------------------------------------------------------
-- Sales
------------------------------------------------------------------------------------------

CREATE TABLE TblCards (
    CardID       INTEGER PRIMARY KEY AUTOINCREMENT,
    CardType     TEXT,
    CompanyName  TEXT
);

-- InvoiceNo is the prefixed number (nextNumber(.., "tblsale", "InvoiceNo", "SaleID")).
-- CashierID -> Security_Users.UserID; ContactID / EmployeeID -> TblContact.ContactID.
-- GivenRewardAmount: the loyalty amount redeemed on this sale.
-- Added by DBManager: CustomerCode TEXT, EmployeeCode TEXT.
CREATE TABLE TblSale (
    SaleID              INTEGER PRIMARY KEY AUTOINCREMENT,
    InvoiceNo           TEXT,
    InvoiceDate         TEXT,
    ContactID           INTEGER,
    EmployeeID          INTEGER,
    CashierID           INTEGER,
    CounterID           INTEGER,
    PriceLevel          TEXT,
    DiscountPercentage  NUMERIC DEFAULT 0,
    DiscountTk          NUMERIC DEFAULT 0,
    TaxPercentage       NUMERIC DEFAULT 0,
    TaxTk               NUMERIC DEFAULT 0,
    SubTotal            NUMERIC DEFAULT 0,
    MiscCost            NUMERIC DEFAULT 0,
    TotalTk             NUMERIC DEFAULT 0,
    PaymentType         TEXT,
    CardID              INTEGER,
    CardNo              TEXT,
    CardAmount          NUMERIC DEFAULT 0,
    CashAmount          NUMERIC DEFAULT 0,
    AmountGiven         NUMERIC DEFAULT 0,
    GivenRewardAmount   NUMERIC DEFAULT 0,
    Synced              INTEGER DEFAULT 0
);

-- One row per receipt line (UnitePrice sic).
CREATE TABLE TblSaleDetail (
    SaleDetailID  INTEGER PRIMARY KEY AUTOINCREMENT,
    SaleID        INTEGER,
    ItemID        INTEGER,
    ColorID       INTEGER,
    MeasureID     INTEGER,
    ItemQuantity  NUMERIC DEFAULT 0,
    UnitePrice    NUMERIC DEFAULT 0,
    AverageCost   NUMERIC DEFAULT 0,
    Disc          NUMERIC DEFAULT 0,
    TotalPrice    NUMERIC DEFAULT 0
);

-- Extra per-line data of a cf_saleex sale (the cart's size, colour and offer fields).
-- Only DBManager names this table (it adds Synced); the other columns are inferred.
-- Added by DBManager: Synced INTEGER DEFAULT 0.
CREATE TABLE TblSaleDetailEx (
    SaleDetailExID  INTEGER PRIMARY KEY AUTOINCREMENT,
    SaleDetailID    INTEGER,
    SaleID          INTEGER,
    ItemID          INTEGER,
    MeasureID       INTEGER,
    ColorID         INTEGER,
    ItemQuantity    NUMERIC DEFAULT 0,
    HasBulkOffer    INTEGER DEFAULT 0,
    MaxQty          NUMERIC DEFAULT 0
);

-- Held sales: one row per cart line, all lines of a hold share the text uid (a UUID).
-- dt is unix epoch seconds (read with strftime(.., 'unixepoch', 'localtime')).
-- Added by DBManager: colorid INTEGER DEFAULT NULL, measureid INTEGER DEFAULT NULL,
-- hasbulkoffer INTEGER DEFAULT 0, maxqty NUMERIC DEFAULT 0.00.
CREATE TABLE TblSaleHoldDetail (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    uid        TEXT,
    userid     INTEGER,
    contactid  INTEGER,
    counterid  INTEGER,
    itemid     INTEGER,
    qty        NUMERIC DEFAULT 0,
    unitprice  NUMERIC DEFAULT 0,
    dt         INTEGER,
    disc       NUMERIC DEFAULT 0,
    tax        NUMERIC DEFAULT 0,
    itemdisc   NUMERIC DEFAULT 0
);

-- Sales returns. Only DBManager names this table (it adds CustomerCode); the other
-- columns are inferred from what SearchSale hands the return screen.
-- Added by DBManager: CustomerCode TEXT.
CREATE TABLE TblSaleReturn (
    SaleReturnID        INTEGER PRIMARY KEY AUTOINCREMENT,
    SaleReturnCode      TEXT,
    SaleReturnDate      TEXT,
    SaleID              INTEGER,
    InvoiceNo           TEXT,
    ContactID           INTEGER,
    CashierID           INTEGER,
    CounterID           INTEGER,
    DiscountPercentage  NUMERIC DEFAULT 0,
    TaxPercentage       NUMERIC DEFAULT 0,
    SubTotal            NUMERIC DEFAULT 0,
    TotalTk             NUMERIC DEFAULT 0,
    CashAmount          NUMERIC DEFAULT 0,
    CardAmount          NUMERIC DEFAULT 0,
    PaymentType         TEXT,
    Synced              INTEGER DEFAULT 0
);

-- Inferred: the lines of a return.
CREATE TABLE TblSaleReturnDetail (
    SaleReturnDetailID  INTEGER PRIMARY KEY AUTOINCREMENT,
    SaleReturnID        INTEGER,
    ItemID              INTEGER,
    ColorID             INTEGER,
    MeasureID           INTEGER,
    ItemQuantity        NUMERIC DEFAULT 0,
    UnitePrice          NUMERIC DEFAULT 0,
    Disc                NUMERIC DEFAULT 0,
    TotalPrice          NUMERIC DEFAULT 0
);

-- Customer payments. PaymentDate: 'yyyy-MMM-dd[ HH:mm:ss]'.
-- Added by DBManager: CustomerCode TEXT.
CREATE TABLE TblPaymentReceive (
    PaymentReceiveID    INTEGER PRIMARY KEY AUTOINCREMENT,
    PaymentReceiveCode  TEXT,
    CustomerID          INTEGER,
    CustomerBalance     NUMERIC DEFAULT 0,
    ReceiveAmount       NUMERIC DEFAULT 0,
    PaymentDate         TEXT,
    Method              TEXT,
    Reference           TEXT,
    Notes               TEXT,
    UserID              INTEGER,
    CounterID           INTEGER,
    Synced              INTEGER DEFAULT 0
);

-- The invoices a payment settles (ExportActivity names the table and PaymentReceiveID;
-- the other columns are inferred).
CREATE TABLE TblPaymentReceiveDetail (
    PaymentReceiveDetailID  INTEGER PRIMARY KEY AUTOINCREMENT,
    PaymentReceiveID        INTEGER,
    SaleID                  INTEGER,
    DueAmount               NUMERIC DEFAULT 0,
    PaidAmount              NUMERIC DEFAULT 0
);

------------------------------------------------------------------------------------------
-- Stock documents
------------------------------------------------------------------------------------------

-- Purchase orders. The list orders by the raw PurchaseOrderDate, so these dates are
-- 'yyyy-MM-dd HH:mm:ss'.
CREATE TABLE TblPurchaseOrder (
    PurchaseOrderID     INTEGER PRIMARY KEY AUTOINCREMENT,
    PurchaseOrderCode   TEXT,
    PurchaseOrderDate   TEXT,
    OrderStatus         INTEGER DEFAULT 0,
    OrderPersonID       INTEGER,
    ShipmentDate        TEXT,
    CancelDate          TEXT,
    OrderCloseDate      TEXT,
    SubTotal            NUMERIC DEFAULT 0,
    DiscountTk          NUMERIC DEFAULT 0,
    DiscountPercentage  NUMERIC DEFAULT 0,
    MiscExpenses        NUMERIC DEFAULT 0,
    TotalTk             NUMERIC DEFAULT 0,
    ContactID           INTEGER,
    StoreID             INTEGER
);

-- Inferred: the lines of a purchase order.
CREATE TABLE TblPurchaseOrderDetail (
    PurchaseOrderDetailID  INTEGER PRIMARY KEY AUTOINCREMENT,
    PurchaseOrderID        INTEGER,
    ItemID                 INTEGER,
    ItemQuantity           NUMERIC DEFAULT 0,
    UnitCost               NUMERIC DEFAULT 0,
    TotalCost              NUMERIC DEFAULT 0
);

-- Receiving vouchers (PurchaseOrdeID sic, the PO received against). Dates as for POs.
CREATE TABLE TblPurchaseReceive (
    PurchaseReceiveID    INTEGER PRIMARY KEY AUTOINCREMENT,
    PurchaseReceiveCode  TEXT,
    PurchaseReceiveDate  TEXT,
    PurchaseOrdeID       INTEGER,
    ContactID            INTEGER,
    ReceiverID           INTEGER,
    InvoiceNo            TEXT,
    InvoiceDate          TEXT,
    SubTotal             NUMERIC DEFAULT 0,
    DiscountPercentage   NUMERIC DEFAULT 0,
    DiscountTk           NUMERIC DEFAULT 0,
    Freight              NUMERIC DEFAULT 0,
    MiscExpenses         NUMERIC DEFAULT 0,
    TotalTk              NUMERIC DEFAULT 0,
    StoreID              INTEGER
);

-- Inferred: the lines of a receiving voucher.
CREATE TABLE TblPurchaseReceiveDetail (
    PurchaseReceiveDetailID  INTEGER PRIMARY KEY AUTOINCREMENT,
    PurchaseReceiveID        INTEGER,
    ItemID                   INTEGER,
    ItemQuantity             NUMERIC DEFAULT 0,
    UnitCost                 NUMERIC DEFAULT 0,
    TotalCost                NUMERIC DEFAULT 0
);

-- Transfer slips: one row per item, all rows of a slip share TransferCode.
-- TransferDate: 'yyyy-MMM-dd[ HH:mm:ss]'.
CREATE TABLE TblTransferSlip (
    TransferSlipID  INTEGER PRIMARY KEY AUTOINCREMENT,
    TransferCode    TEXT,
    TransferDate    TEXT,
    ItemID          INTEGER,
    ItemQty         NUMERIC DEFAULT 0,
    Remarks         TEXT,
    FromStoreID     INTEGER,
    ToStoreID       INTEGER
);

CREATE TABLE TblReason (
    ReasonID  INTEGER PRIMARY KEY AUTOINCREMENT,
    Reason    TEXT
);

-- Damage / loss: one row per item, rows of a document share DamageCode.
-- DamageOrLost: 0 Damage, 1 Lost, 2 Withdraw, 3 Repairable. DamageDate:
-- 'yyyy-MMM-dd[ HH:mm:ss]'. StoreID (inferred) lets the report filter by store.
CREATE TABLE TblDamageAndLostStock (
    DamageID      INTEGER PRIMARY KEY AUTOINCREMENT,
    DamageCode    TEXT,
    DamageDate    TEXT,
    ItemID        INTEGER,
    ItemQuantity  NUMERIC DEFAULT 0,
    Description   TEXT,
    Affected      INTEGER DEFAULT 0,
    DamageOrLost  INTEGER DEFAULT 0,
    ReasonID      INTEGER,
    StoreID       INTEGER
);

-- Stock count adjustments (the cf_adjustment rows; cf_insertadjustment sends Code, ItemID,
-- UserID, Date, Qty, OQty, NQty, Remark).
CREATE TABLE TblAdjustment (
    AdjustmentID      INTEGER PRIMARY KEY AUTOINCREMENT,
    AdjustmentCode    TEXT,
    AdjustmentDate    TEXT,
    ItemID            INTEGER,
    ItemQuantity      NUMERIC DEFAULT 0,
    OldQuantity       NUMERIC DEFAULT 0,
    NewQuantity       NUMERIC DEFAULT 0,
    AdjustmentRemark  TEXT,
    UserID            INTEGER
);

------------------------------------------------------------------------------------------
-- Restaurant
------------------------------------------------------------------------------------------

-- LocationID -> TblCounter.CounterID (ResTableActivity sends it as CounterID).
CREATE TABLE TblTable (
    TableID         INTEGER PRIMARY KEY AUTOINCREMENT,
    TableName       TEXT,
    NumberOfChair   INTEGER DEFAULT 0,
    VisualLocation  TEXT,
    LocationID      INTEGER
);

-- MenuCategories: text list of the menu's categories; LocationID -> TblCounter.CounterID.
CREATE TABLE TblMainMenu (
    MainMenuID      INTEGER PRIMARY KEY AUTOINCREMENT,
    MainMenuName    TEXT,
    MenuCategories  TEXT,
    LocationID      INTEGER
);

-- One row per item on a menu category.
CREATE TABLE TblMenuCategory (
    MenuCategoryID  INTEGER PRIMARY KEY AUTOINCREMENT,
    MenuCategory    TEXT,
    MainMenuID      INTEGER,
    ItemID          INTEGER
);

-- Kitchen orders (the KitchenOrder fields that are not joined in). TableID may be a
-- comma list of TblTable ids.
CREATE TABLE TblKitchenOrder (
    KitchenOrderID    INTEGER PRIMARY KEY AUTOINCREMENT,
    KitchenOrderCode  TEXT,
    OrderDate         TEXT,
    ServedBy          INTEGER,
    OrderedBy         INTEGER,
    OrderStatus       TEXT,
    Status            TEXT,
    TableID           TEXT,
    SalesInvoiceNo    TEXT,
    SaleID            INTEGER,
    CustomerID        INTEGER,
    CounterID         INTEGER,
    StoreID           INTEGER,
    Token             TEXT,
    Synced            INTEGER DEFAULT 0
);

-- Inferred apart from KitchenOrderID: the lines of a kitchen order.
CREATE TABLE TblKitchenOrderDetail (
    KitchenOrderDetailID  INTEGER PRIMARY KEY AUTOINCREMENT,
    KitchenOrderID        INTEGER,
    ItemID                INTEGER,
    MeasureID             INTEGER,
    ColorID               INTEGER,
    Qty                   NUMERIC DEFAULT 0,
    UnitPrice             NUMERIC DEFAULT 0,
    Disc                  NUMERIC DEFAULT 0,
    Note                  TEXT
);

------------------------------------------------------------------------------------------
-- Rows a fresh install needs (no users, company or demo data: registration writes those)
------------------------------------------------------------------------------------------

-- RegisterActivity puts the registering user in group 5 (main store, role
-- "administrator") or 7 (role "salesman") without creating the groups. The screens test
-- the login's GROUP_CONCAT(Name) for "admin"/"administrator".
INSERT INTO Security_Groups (GroupID, Name, Description) VALUES (5, 'Administrator', 'Full access');
INSERT INTO Security_Groups (GroupID, Name, Description) VALUES (7, 'Salesman', 'Sales only');

-- The item picture: SearchProductEx and RVProductEx look up the custom field named
-- 'Item Picture' (an "image" field in ItemActivity), and nothing creates it.
INSERT INTO TblCustomField (CustomFieldID, CustomFieldName, CustomFieldDataType, CustomListValues)
    VALUES (1, 'Item Picture', 'image', '');

COMMIT;
