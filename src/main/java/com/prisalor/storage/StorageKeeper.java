/*
 * Stores one row per coupon id in a local SQLite table and merges each new batch of coupons with
 * the row stored before it. Every caller of instance() gets the same object. init must run once
 * before any lookup, since the helper stays null until then.
 */
package com.prisalor.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisalor.model.CouponItem;

import java.util.List;

/**
 * Keeps each coupon's check-in target and its last check-in and redemption times across restarts.
 */
public class StorageKeeper {

	private static final String TABLE = "coupons";

	private static StorageKeeper instance;

	private SQLiteOpenHelper helper;

	public static synchronized StorageKeeper instance() {
		if (instance == null) {
			instance = new StorageKeeper();
		}
		return instance;
	}

	public void init(Context context) {
		helper = new SQLiteOpenHelper(context, "storage.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// getCouponData reads columns 1 to 3 by position, so this column order must stay
				// as it is.
				db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, checkin_target INTEGER, "
						+ "last_checkin_time INTEGER, last_redeemed_time INTEGER)");
			}

			// At version 1 there is nothing to migrate.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public CouponItem getCouponData(String id) {
		// Selecting all columns keeps id at index 0 and the stored values at the positions read
		// below.
		final Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "id = ?", new String[] {id}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			final CouponItem coupon = new CouponItem();
			coupon.setId(id);
			coupon.setCheckinTarget(cursor.getInt(1));
			coupon.setLastCheckinTime(cursor.getLong(2));
			coupon.setLastRedeemedTime(cursor.getLong(3));
			return coupon;
		} finally {
			// Runs on every path, including the null return when no row matches.
			cursor.close();
		}
	}

	/**
	 * Stores the coupons' targets. A target lower than the stored one (or than the maximum, for a
	 * new coupon) is a check-in and records its time; a target raised again is a redemption.
	 */
	public void addCoupons(List<CouponItem> coupons) {
		// Read once, so every coupon that changes in one batch gets the same timestamp.
		final long now = System.currentTimeMillis();
		for (CouponItem coupon : coupons) {
			final CouponItem stored = getCouponData(coupon.getId());
			// Example: with a stored target of 5, a new target of 4 sets the check-in time to now,
			// 6 sets the redeemed time, and 5 keeps both times. For a new coupon from parseCoupons
			// the maximum equals the target, so neither time changes.
			final int previousTarget = stored == null ? coupon.getCheckinTargetMax() : stored.getCheckinTarget();
			long checkinTime = stored == null ? coupon.getLastCheckinTime() : stored.getLastCheckinTime();
			long redeemedTime = stored == null ? coupon.getLastRedeemedTime() : stored.getLastRedeemedTime();
			if (coupon.getCheckinTarget() < previousTarget) {
				checkinTime = now;
			} else if (coupon.getCheckinTarget() > previousTarget) {
				redeemedTime = now;
			}
			final ContentValues values = new ContentValues();
			values.put("id", coupon.getId());
			values.put("checkin_target", coupon.getCheckinTarget());
			values.put("last_checkin_time", checkinTime);
			values.put("last_redeemed_time", redeemedTime);
			// replace overwrites any row with the same primary key, which keeps one row per
			// coupon.
			helper.getWritableDatabase().replace(TABLE, null, values);
		}
	}
}
