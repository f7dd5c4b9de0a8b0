/*
 * Maps rows of the dy_customers table to Customer objects and back. The loaders open a database
 * through DatabaseHelper, convert rows with fromCursor, and close the cursor and database before
 * returning. The getters for the text fields, creation time and picture ids replace null with an
 * empty value or the current time and keep it, so save never writes null for those columns. save
 * also writes Search_Index from the name via AppHelper.getPinyinSortKey, stores createdAt in
 * seconds, and joins the picture ids into the comma-separated Pics column that setPicIdsFromCsv
 * parses on load.
 */
package com.peltarel.daoye.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;

public class Customer extends BaseDataAccess {
	private int id;
	private String customerName;
	private String tel;
	private String address;
	private String memo;
	private Date createdAt;
	/**
	 * Kept in list order and persisted as the comma-separated Pics column.
	 */
	private ArrayList<Integer> picIds;
	private String searchIndex;
	public Customer(Context context) {
		super(context);
	}

	/**
	 * Reads the cursor's current row. Pics is parsed into a list, and createdAt is converted from
	 * seconds.
	 */
	private static Customer fromCursor(Context ctx, Cursor c) {
		Customer o = new Customer(ctx);

		o.setId(c.getInt(c.getColumnIndex("ID")));
		o.setCustomerName(c.getString(c.getColumnIndex("CustomerName")));
		o.setSearchIndex(c.getString(c.getColumnIndex("Search_Index")));
		o.setTel(c.getString(c.getColumnIndex("CustomerTel")));
		o.setAddress(c.getString(c.getColumnIndex("CustomerAddress")));
		o.setMemo(c.getString(c.getColumnIndex("MEMO")));
		o.setCreatedAt(c.getLong(c.getColumnIndex("createdAt")));
		o.setPicIdsFromCsv(c.getString(c.getColumnIndex("Pics")));
		return o;
	}

	public static ArrayList<Customer> loadAll(Context ctx) {
		ArrayList<Customer> list = new ArrayList<Customer>();
		SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
		// The list is sorted by the raw CustomerName, not by Search_Index.
		Cursor cs = db.rawQuery(
				String.format("select * from dy_customers order by CustomerName"), null);
		while (cs.moveToNext()) {
			list.add(fromCursor(ctx, cs));
		}
		cs.close();
		db.close();
		return list;
	}
	

	public static void deleteById(Context ctx, int id) {
		SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
		db.delete("DY_CUSTOMERS", "id=?", new String[] { String.valueOf(id) });
		db.close();
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static Customer loadById(Context ctx, int id) {
		SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
		Cursor cs = db.rawQuery(
				String.format("select * from dy_customers where id = ?"),
				new String[] { String.valueOf(id) });
		Customer o = null;
		if (cs.moveToNext()) {
			o = fromCursor(ctx, cs);
		}
		cs.close();
		db.close();
		return o;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	// Timestamp is stored in seconds
	public void setCreatedAt(long timestamp) {
		// The multiplication is done in long, so a value of 1000 seconds becomes 1,000,000 ms
		// without int overflow.
		this.createdAt = new Date(timestamp*1000);
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getMemo() {
		// Replaces null with an empty string and stores it, so reading changes the object's state.
		if (this.memo == null) {
			this.memo = new String();
		}
		return this.memo;
	}

	public String getCustomerName() {
		if (customerName == null) {
			this.customerName = new String();
		}
		return this.customerName;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		if (address == null) {
			this.address = new String();
		}
		return this.address;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getTel() {
		if (tel == null) {
			this.tel = new String();
		}
		return this.tel;
	}

	/**
	 * A null or empty csv gives an empty list, and "3,7" gives [3, 7]. Any non-numeric piece makes
	 * Integer.parseInt throw NumberFormatException, including the empty piece that split(..., -1)
	 * keeps after a trailing comma.
	 */
	public void setPicIdsFromCsv(String csv) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (!AppHelper.isNullOrEmpty(csv)) {
			String[] parts = csv.split(",", -1);
			for (int i = 0; i < parts.length; i++) {
				ids.add(Integer.parseInt(parts[i]));
			}
		}
		this.picIds = ids;
	}

	public Date getCreatedAt() {
		// A customer without a creation time gets the current time on first read, and save then
		// stores that time.
		if (createdAt == null)
			this.createdAt = new Date();
		return createdAt;
	}

	public void setSearchIndex(String searchIndex) {
		this.searchIndex = searchIndex;
	}

	public ArrayList<Integer> getPicIds() {
		if (this.picIds == null) {
			this.picIds = new ArrayList<Integer>();
		}
		return this.picIds;
	}

	/**
	 * Unlike the other getters, this one can return null when no index has been set.
	 */
	public String getSearchIndex() {
		return this.searchIndex;
	}

	public void setPicIds(ArrayList<Integer> pics) {
		this.picIds = pics;
	}

	public int save() {

		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		ContentValues vals = new ContentValues();

		vals.put("CustomerName", getCustomerName());
		vals.put("Search_Index", AppHelper.getPinyinSortKey(getCustomerName()));
		vals.put("CustomerTel", getTel());
		vals.put("CustomerAddress", getAddress());
		vals.put("MEMO", getMemo());
		// Milliseconds are truncated to whole seconds, so 12,345 ms is stored as 12.
		vals.put("createdAt", getCreatedAt().getTime()/1000);
		// For example, [3, 7] becomes "3,7". An empty list becomes "", which setPicIdsFromCsv
		// reads back as an empty list.
		vals.put("Pics", Joiner.on(",").join(getPicIds()));
		// id > 0 marks a stored row, because a new object keeps the default 0 until the insert
		// sets it.
		if (id > 0) {
			db.update("DY_CUSTOMERS", vals, "id=?",
					new String[] { String.valueOf(getId()) });
		} else {
			// The id becomes whatever db.insert returns, cast to int.
			setId((int) db.insert("DY_CUSTOMERS", null, vals));
		}
		db.close();
		return getId();
	}
}
