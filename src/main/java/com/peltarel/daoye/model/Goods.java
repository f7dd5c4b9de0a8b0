/*
 * Maps one product row of the DY_GOODS SQLite table to an object and back, and turns it into a
 * React Native map for the JS side. The static query methods each open a fresh database through
 * DatabaseHelper, build objects row by row with fromCursor, and close the cursor and database
 * before returning. Two columns hold packed data: Pics stores comma-joined asset ids (unpacked by
 * setPics, packed again with Joiner), and SPEC stores JSON for up to two spec groups (loadSpecs /
 * specToJson). SKU prices live in DY_SKU_PRICE. getSkuPrices loads them lazily, and save keeps
 * them in step after it has written the goods row.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.common.base.Joiner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Goods extends ContextEntity {
    private int id;
    private int globalGoodsId;
    private int originalGoodsId; // 原始的 GoodsId
    private int originalOwnerId; // 原始所有者 ID
    private int originalQuotationId; // 原始报价 ID

    private String productName;
    private String productDesc;
    /**
     * Filled from the Pics column by setPics. It stays null on a new object until setPics or
     * setAssetIds runs.
     */
    private ArrayList<Integer> assetIds;

    private int currencyId = 0;
    private int categoryId = 0;

    private String currencyName; // cache of currency name
    private double currencyRate = 0; // exchange rate
    private double originalPrice = 0; // 原始价格
    private double originalDiscount = 0; // 原始折扣
    private double fee = 0; // 费用
    private boolean useSkuPrice = false; // 是否使用多SKU价格
    /**
     * The value read from SKU_PRICE_COUNT is replaced by getSkuPriceCount, which recounts the list
     * whenever SKU pricing is on.
     */
    private int skuPriceCount; // SKU 个数
    /**
     * Null means not loaded yet. getSkuPrices fills it on first use and keeps that list
     * afterwards.
     */
    private ArrayList<SkuPrice> skuPrices; // SKU 价格组

    private String memo;
    /**
     * Loaded from Search_Index, but save and toWritableMap both recompute the key from the product
     * name and ignore this field.
     */
    private String searchIndex;

    private SpecGroup spec1; // 规格类型1
    private SpecGroup spec2; // 规格类型2

    /**
     * Has no DY_GOODS column. It starts at -1 and is only handed on through toWritableMap.
     */
    private int selectedAgencyLevel = -1;

    // Quotation figures that have no column; they are only kept on the object.
    private int specialPrice;
    private int shippingFee;
    private int taxRate;

    public Goods(Context context) {
        super(context);
    }

    /**
     * Reads the row the cursor is already on and does not move the cursor. The SKU list is not
     * loaded here; getSkuPrices fetches it later by id.
     */
    private static Goods fromCursor(Context context, Cursor cursor) {
        Goods goods = new Goods(context);
        goods.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        goods.setGlobalGoodsId(cursor.getInt(cursor.getColumnIndex("GLOBAL_GOODS_ID")));
        goods.setOriginalOwnerId(cursor.getInt(cursor.getColumnIndex("ORIGINAL_OWNER_ID")));
        goods.setOriginalGoodsId(cursor.getInt(cursor.getColumnIndex("ORIGINAL_GLOBAL_GOODS_ID")));
        goods.setOriginalQuotationId(cursor.getInt(cursor.getColumnIndex("ORIGINAL_QUOTATION_ID")));
        goods.setProductName(cursor.getString(cursor.getColumnIndex("ProductName")));
        goods.setPurchasePrice(cursor.getDouble(cursor.getColumnIndex("PurchasePrice")));
        goods.setPrice(cursor.getDouble(cursor.getColumnIndex("Price")));
        goods.setAgencyPrice(cursor.getDouble(cursor.getColumnIndex("AgencyPrice")));
        goods.setAgencyPrice2(cursor.getDouble(cursor.getColumnIndex("AgencyPrice2")));
        goods.setAgencyPrice3(cursor.getDouble(cursor.getColumnIndex("AgencyPrice3")));
        goods.setAgencyPrice4(cursor.getDouble(cursor.getColumnIndex("AgencyPrice4")));
        goods.setAgencyPrice5(cursor.getDouble(cursor.getColumnIndex("AgencyPrice5")));
        goods.setAgencyPrice6(cursor.getDouble(cursor.getColumnIndex("AgencyPrice6")));
        goods.setProductDesc(cursor.getString(cursor.getColumnIndex("ProductDesc")));
        goods.setPics(cursor.getString(cursor.getColumnIndex("Pics")));
        goods.setCurrencyId(cursor.getInt(cursor.getColumnIndex("CURRENCY_ID")));
        goods.setCategoryId(cursor.getInt(cursor.getColumnIndex("CATEGORY_ID")));
        // the currency name column may come with either spelling
        int currencyNameColumn = cursor.getColumnIndex("CURRENCYNAME") > 0 ? cursor.getColumnIndex("CURRENCYNAME") : cursor.getColumnIndex("CurrencyName");
        goods.setCurrencyName(cursor.getString(currencyNameColumn));
        goods.setCurrencyRate(cursor.getDouble(cursor.getColumnIndex("CurrencyRate")));
        goods.setOriginalPrice(cursor.getDouble(cursor.getColumnIndex("ORIGINAL_PRICE")));
        goods.setOriginalDiscount(cursor.getDouble(cursor.getColumnIndex("ORIGINAL_DISCOUNT")));
        goods.setFee(cursor.getDouble(cursor.getColumnIndex("FEE")));
        goods.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
        goods.setSearchIndex(cursor.getString(cursor.getColumnIndex("Search_Index")));
        // loadSpecs logs and swallows malformed SPEC text, so the rest of the row still loads,
        // with spec1 and spec2 left null.
        loadSpecs(context, goods, cursor.getString(cursor.getColumnIndex("SPEC")));
        goods.setUseSkuPrice(cursor.getInt(cursor.getColumnIndex("USE_SKU_PRICE")) != 0);
        // Kept as stored, but getSkuPriceCount overwrites it with the live list size when called.
        goods.setSkuPriceCount(cursor.getInt(cursor.getColumnIndex("SKU_PRICE_COUNT")));
        return goods;
    }

    /**
     * Expects an object with a string specName and an array specItems. A missing key throws
     * JSONException, which loadSpecs catches. Items are read with getString, so
     * {"specName":"Size","specItems":["S","M"]} gives label Size and items S, M.
     */
    private static SpecGroup specFromJson(Context context, JSONObject spec) throws JSONException {
        SpecGroup specGroup = new SpecGroup(context);
        specGroup.setLabel(spec.getString("specName"));

        JSONArray items = spec.getJSONArray("specItems");
        ArrayList<String> specItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            specItems.add(items.getString(i));
        }
        specGroup.setItems(specItems);
        return specGroup;
    }

    /**
     * Produces {"spec1":{"specName":...,"specItems":[...]},"spec2":{...}}. spec2 is written only
     * when spec1 exists, and with no spec1 the result is "". A JSON error is printed, and "" is
     * returned.
     */
    public static String specToJson(Goods goods) {
        String json = "";
        try {
            if (goods.getSpec1() != null) {
                JSONObject jsonObject = new JSONObject();
                JSONObject spec = new JSONObject();

                JSONArray items = new JSONArray(goods.getSpec1().getItems());
                spec.put("specName", goods.getSpec1().getLabel());
                spec.put("specItems", items);
                jsonObject.put("spec1", spec);

                if (goods.getSpec2() != null) {
                    spec = new JSONObject();
                    items = new JSONArray(goods.getSpec2().getItems());
                    spec.put("specName", goods.getSpec2().getLabel());
                    spec.put("specItems", items);
                    jsonObject.put("spec2", spec);
                }
                json = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns every row sorted by ProductName, or an empty list when the table is empty.
     */
    public static ArrayList<Goods> queryAll(Context context) {
        ArrayList<Goods> goodsList = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        String sql = String.format("select * from %s order by ProductName", "DY_GOODS");
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            goodsList.add(fromCursor(context, cursor));
        }
        cursor.close();
        db.close();
        return goodsList;
    }

    /**
     * Deletes only the DY_GOODS row with this id. An unknown id deletes nothing.
     */
    public static void deleteById(Context context, int id) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.delete("DY_GOODS", "id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Null or empty text leaves both specs untouched. spec1 is required and spec2 is optional. If
     * spec1 parses but spec2 throws, spec1 stays set and spec2 keeps its old value.
     */
    public static void loadSpecs(Context context, Goods goods, String specString) {
        try {
            if (!AppHelper.isNullOrEmpty(specString)) {
                JSONObject jsonObject = new JSONObject(specString);
                goods.setSpec1(specFromJson(context, jsonObject.getJSONObject("spec1")));
                if (jsonObject.has("spec2"))
                    goods.setSpec2(specFromJson(context, jsonObject.getJSONObject("spec2")));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public static Goods queryById(Context context, int id) {
        Goods goods = null;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        String sql = String.format("select * from %s where id = ?", "DY_GOODS");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor.moveToNext()) {
            goods = fromCursor(context, cursor);
        }
        cursor.close();
        db.close();
        return goods;
    }

    /**
     * Returns the first matching row if several share the same original id, or null if none match.
     */
    public static Goods queryByOriginalGoodsId(Context context, int originalGoodsId) {
        Goods goods = null;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        String sql = String.format("select * from %s where ORIGINAL_GLOBAL_GOODS_ID = ?", "DY_GOODS");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(originalGoodsId)});
        if (cursor.moveToNext()) {
            goods = fromCursor(context, cursor);
        }
        cursor.close();
        db.close();
        return goods;
    }

    /**
     * Returns the first row with this global id, or null when none exists.
     */
    public static Goods queryByGlobalGoodsId(Context context, int globalGoodsId) {
        Goods goods = null;
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        String sql = String.format("select * from %s where GLOBAL_GOODS_ID = ?", "DY_GOODS");
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(globalGoodsId)});
        if (cursor.moveToNext()) {
            goods = fromCursor(context, cursor);
        }
        cursor.close();
        db.close();
        return goods;
    }

    public void setSpecialPrice(int n) {
        this.specialPrice = n;
    }

    public void setShippingFee(int n) {
        this.shippingFee = n;
    }

    public void setTaxRate(int n) {
        this.taxRate = n;
    }

    public int getSelectedAgencyLevel() {
        return selectedAgencyLevel;
    }

    public void setSelectedAgencyLevel(int selectedAgencyLevel) {
        this.selectedAgencyLevel = selectedAgencyLevel;
    }

    public SpecGroup getSpec1() {
        return spec1;
    }

    public void setSpec1(SpecGroup n) {
        this.spec1 = n;
    }

    public SpecGroup getSpec2() {
        return spec2;
    }

    public void setSpec2(SpecGroup n) {
        this.spec2 = n;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int n) {
        this.categoryId = n;
    }

    public String getSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(String n) {
        this.searchIndex = n;
    }

    public int getId() {
        return id;
    }

    public void setId(int n) {
        this.id = n;
    }

    public int getGlobalGoodsId() {
        return globalGoodsId;
    }

    public void setGlobalGoodsId(int n) {
        this.globalGoodsId = n;
    }

    public int getOriginalGoodsId() {
        return originalGoodsId;
    }

    public void setOriginalGoodsId(int n) {
        this.originalGoodsId = n;
    }

    public int getOriginalOwnerId() {
        return originalOwnerId;
    }

    public void setOriginalOwnerId(int n) {
        this.originalOwnerId = n;
    }

    public int getOriginalQuotationId() {
        return originalQuotationId;
    }

    public void setOriginalQuotationId(int n) {
        this.originalQuotationId = n;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String name) {
        this.productName = name;
    }


    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String desc) {
        this.productDesc = desc;
    }

    /**
     * Can be null until setPics or setAssetIds runs. toWritableMap replaces null with an empty
     * list, but save joins it as is.
     */
    public ArrayList<Integer> getAssetIds() {
        return assetIds;
    }

    public void setAssetIds(ArrayList<Integer> ids) {
        this.assetIds = ids;
    }

    /**
     * Every comma-separated part must parse as an int: "3,7" gives [3, 7]. Null or empty input
     * gives an empty list, not null.
     */
    public void setPics(String pics) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (!AppHelper.isNullOrEmpty(pics)) {
            // Limit -1 keeps trailing empty parts, so an input such as "3," passes an empty string
            // to parseInt, which throws NumberFormatException.
            String[] parts = pics.split(",", -1);
            for (int i = 0; i < parts.length; i++) {
                ids.add(Integer.parseInt(parts[i]));
            }
        }
        this.assetIds = ids;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(double price) {
        this.originalPrice = price;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int id) {
        this.currencyId = id;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String name) {
        this.currencyName = name;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(double v) {
        this.currencyRate = v;
    }

    public double getOriginalDiscount() {
        return originalDiscount;
    }

    public void setOriginalDiscount(double disc) {
        this.originalDiscount = disc;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double v) {
        this.fee = v;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public boolean isUseSkuPrice() {
        return useSkuPrice;
    }

    public void setUseSkuPrice(boolean v) {
        this.useSkuPrice = v;
    }

    /**
     * Lazy load, cached after the first call.
     */
    public ArrayList<SkuPrice> getSkuPrices() {
        if (skuPrices == null) {
            int gid = getId();
            // An id of 0 means the goods has never been inserted, so there are no DY_SKU_PRICE
            // rows to read.
            if (gid == 0) {
                skuPrices = new ArrayList<>();
            } else {
                skuPrices = SkuPrice.listByGoodsId(context, gid);
            }
        }
        return skuPrices;
    }

    public void setSkuPrices(ArrayList<SkuPrice> n) {
        this.skuPrices = n;
    }

    /**
     * Returns 0 whenever SKU pricing is off, whatever the stored count. Otherwise it may trigger
     * the lazy load and caches the size in skuPriceCount.
     */
    public int getSkuPriceCount() {
        if (!isUseSkuPrice()) return 0;
        skuPriceCount = getSkuPrices().size();
        return skuPriceCount;
    }

    public void setSkuPriceCount(int n) {
        this.skuPriceCount = n;
    }

    /**
     * Steps run in a set order. First it prunes SKU rows of an existing goods. Then it writes the
     * DY_GOODS row (an update when id > 0, otherwise an insert that assigns id). Last it saves the
     * SKU prices, which need that id. Returns the id.
     */
    public int save() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // Keeps only the SKU rows whose ids are still in the list and deletes the others. List
        // entries with id 0 are new and are saved further down.
        if (id > 0 && isUseSkuPrice()) {
            ArrayList<SkuPrice> sList = getSkuPrices();
            ArrayList<Integer> spIds = new ArrayList<>();
            for(SkuPrice sp : sList) {
                if (sp.getId () > 0) spIds.add(sp.getId());
            }

            String delSql;
            // Example: goods 12 with kept SKU ids [4, 9] runs "delete from DY_SKU_PRICE where
            // GOODS_ID = 12 and id not in (4,9)". With no kept ids, every SKU row of goods 12 is
            // deleted.
            if (spIds.size() > 0) {
                delSql = String.format("delete from %s where GOODS_ID = %d and id not in (%s)", "DY_SKU_PRICE", getId(), Joiner.on(",").join(spIds));
            } else {
                delSql = String.format("delete from %s where GOODS_ID = %d", "DY_SKU_PRICE", getId());
            }

            db.execSQL(delSql);
        } else if (id > 0 && !isUseSkuPrice()) {
            SkuPrice.deleteByGoodsId(context, id);
        }

        // The search key is always rebuilt from the current product name, so a rename updates
        // Search_Index.
        String searchIndex = AppHelper.getPinyinSortKey(getProductName());

        ContentValues values = new ContentValues();
        values.put("GLOBAL_GOODS_ID", getGlobalGoodsId());
        values.put("ORIGINAL_GLOBAL_GOODS_ID", getOriginalGoodsId());
        values.put("ORIGINAL_OWNER_ID", getOriginalOwnerId());
        values.put("ORIGINAL_QUOTATION_ID", getOriginalQuotationId());
        values.put("ProductName", getProductName());
        values.put("Search_Index", searchIndex);
        values.put("CATEGORY_ID", getCategoryId());
        values.put("PurchasePrice", getPurchasePrice());
        values.put("Price", getPrice());
        values.put("AgencyPrice", getAgencyPrice());
        values.put("AgencyPrice2", getAgencyPrice2());
        values.put("AgencyPrice3", getAgencyPrice3());
        values.put("AgencyPrice4", getAgencyPrice4());
        values.put("AgencyPrice5", getAgencyPrice5());
        values.put("AgencyPrice6", getAgencyPrice6());
        values.put("ProductDesc", getProductDesc());
        values.put("CURRENCY_ID", getCurrencyId());
        values.put("CURRENCYNAME", getCurrencyName()); // cache of currency name
        values.put("CurrencyRate", getCurrencyRate());
        values.put("ORIGINAL_PRICE", getOriginalPrice());
        values.put("ORIGINAL_DISCOUNT", getOriginalDiscount());
        values.put("FEE", getFee());
        values.put("MEMO", getMemo());
        // getAssetIds must not be null here, because Joiner cannot join a null list.
        values.put("Pics", Joiner.on(",").join(getAssetIds()));
        values.put("SPEC", specToJson(this));
        // Stored as a boolean, and fromCursor reads it back as an int compared with 0.
        values.put("USE_SKU_PRICE", isUseSkuPrice());
        // Recounted from the SKU list, not taken from the field read at load time.
        values.put("SKU_PRICE_COUNT", getSkuPriceCount());
        if (getId() > 0) {
            db.update("DY_GOODS", values, "id=?", new String[]{String.valueOf(getId())});
        } else {
            // SQLiteDatabase.insert returns -1 on failure, and that value becomes the id.
            id = (int) db.insert("DY_GOODS", null, values);
        }

        // Runs after the row write so that a newly inserted goods passes its real id to each
        // SkuPrice before that price is saved.
        if (isUseSkuPrice()) {
            for(SkuPrice sp : getSkuPrices()) {
                sp.setGoodsId(getId());
                sp.save();
            }
        }

        db.close();
        return id;
    }

    /**
     * Returns the local file path of the first asset, not a URL. It returns null when there are no
     * asset ids or that asset is not found.
     */
    public String getFirstAssetUrl() {
        ArrayList<Integer> aIds = getAssetIds();
        if (aIds != null && aIds.size() > 0) {
           Asset asset = Asset.findById(context, aIds.get(0));
           if (asset != null) {
               return asset.getFilePath();
           } else {
               return null;
           }
        }
        return null;
    }

     /**
      * Replaces null asset ids, description, memo and currency name with empty values, and a
      * non-positive rate with 1, before building the map. These defaults are written into the
      * object itself.
      */
     public WritableMap toWritableMap() {

        if (getAssetIds() == null) {
            setAssetIds(new ArrayList<Integer>());
        }
        if (getProductDesc() == null) {
            setProductDesc("");
        }
        if (getMemo() == null) {
            setMemo("");
        }

        if (getCurrencyName() == null) {
            setCurrencyName("");
        }

        // Double.MIN_VALUE is the smallest positive double, so a rate of 0 or below becomes 1.
        if (getCurrencyRate() <= Double.MIN_VALUE) {
            setCurrencyRate(1);
        }

        ArrayList<String> paths = new ArrayList<>();
        // Only assets that exist and have a non-empty URL are included, so uploadedPhotos can be
        // shorter than assetIds. Example: ids [3, 7] where asset 7 has no URL gives one photo.
        for (int n: getAssetIds()) {
            Asset asset = Asset.findById(context, n);
            if (asset != null && !AppHelper.isNullOrEmpty(asset.getUrl())) {
                paths.add(asset.getUrl());
            }
        }
        String[] uploadedPhotos = new String[paths.size()];
        uploadedPhotos = paths.toArray(uploadedPhotos);

        String searchIndex = AppHelper.getPinyinSortKey(getProductName());

        WritableMap params = Arguments.createMap();
        params.putInt("ID", getId());
        params.putInt("globalGoodsId", getGlobalGoodsId());
        params.putString("productName", getProductName());
        params.putDouble("purchasePrice", getPurchasePrice());
        params.putDouble("price", getPrice());
        params.putDouble("agencyPrice", getAgencyPrice());
        params.putDouble("agencyPrice2", getAgencyPrice2());
        params.putDouble("agencyPrice3", getAgencyPrice3());
        params.putDouble("agencyPrice4", getAgencyPrice4());
        params.putDouble("agencyPrice5", getAgencyPrice5());
        params.putDouble("agencyPrice6", getAgencyPrice6());
        params.putString("productDesc", getProductDesc());
        // Unboxed into an int[] because Arguments.fromArray is given a primitive array.
        int[] assetIds = new int[getAssetIds().size()];
        for (int i = 0; i < assetIds.length; i++) {
            assetIds[i] = getAssetIds().get(i);
        }
        params.putArray("assetIds", Arguments.fromArray(assetIds));
        params.putArray("uploadedPhotos", Arguments.fromArray(uploadedPhotos));
        params.putInt("currencyId", getCurrencyId());
        params.putString("currencyName", getCurrencyName());
        params.putDouble("currencyRate", getCurrencyRate());
        params.putDouble("originalPrice", getOriginalPrice());
        params.putDouble("originalDiscount", getOriginalDiscount());
        params.putDouble("fee", getFee());
        params.putString("memo", getMemo());
        params.putString("searchIndex", searchIndex);
        params.putString("spec", specToJson(this));
        params.putInt("categoryId", getCategoryId());
        params.putBoolean("useSKUPrice", isUseSkuPrice());
        // 0 when SKU pricing is off.
        params.putInt("skuPriceCount", getSkuPriceCount());
        params.putInt("selectedAgencyLevel", getSelectedAgencyLevel());

        // Each SKU map goes through a Bundle so Arguments.fromList can build the array. When SKU
        // pricing is off, skuPrices is an empty array.
        ArrayList<Bundle> skuMaps = new ArrayList<Bundle>();
        if (isUseSkuPrice()) {
            for(SkuPrice sp : getSkuPrices()) {
                skuMaps.add(Arguments.toBundle(sp.toWritableMap()));
            }
        }
        params.putArray("skuPrices", Arguments.fromList(skuMaps));

        return params;
    }

}
