/*
 * Holds one coupon as read from the server and then merged with its stored check-in state. It
 * keeps the coupon's code, the places it applies to, and its check-in target together with the
 * value that target started from. It also keeps the times of the last check-in and the last
 * redemption. Its title and description come from the shared list base.
 */
package com.prisalor.model;

import java.util.List;

public class CouponItem extends InfoItem {

	private String id;
	private String code;
	private List<CouponsLocation> locations;
	/**
	 * StorageKeeper.addCoupons compares this with the stored target: a lower value counts as a
	 * check-in and a higher one as a redemption.
	 */
	private int checkinTarget;
	/**
	 * The target a coupon is compared with when nothing is stored for it yet; parseCoupons sets it
	 * equal to the parsed target.
	 */
	private int checkinTargetMax;
	private long lastCheckinTime;
	private long lastRedeemedTime;
	private boolean reusable;
	/**
	 * Starts true, and only setEnabled changes it.
	 */
	private boolean enabled = true;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<CouponsLocation> getLocations() {
		return locations;
	}

	public void setLocations(List<CouponsLocation> locations) {
		this.locations = locations;
	}

	public int getCheckinTarget() {
		return checkinTarget;
	}

	public void setCheckinTarget(int checkinTarget) {
		this.checkinTarget = checkinTarget;
	}

	public int getCheckinTargetMax() {
		return checkinTargetMax;
	}

	public void setCheckinTargetMax(int checkinTargetMax) {
		this.checkinTargetMax = checkinTargetMax;
	}

	public long getLastCheckinTime() {
		return lastCheckinTime;
	}

	public void setLastCheckinTime(long lastCheckinTime) {
		this.lastCheckinTime = lastCheckinTime;
	}

	public long getLastRedeemedTime() {
		return lastRedeemedTime;
	}

	public void setLastRedeemedTime(long lastRedeemedTime) {
		this.lastRedeemedTime = lastRedeemedTime;
	}

	public boolean isReusable() {
		return reusable;
	}

	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public static class CouponsLocation {
		private String latitude;
		private String longitude;
		/**
		 * The constructor does not set this, so it is null until setCouponName runs.
		 */
		private String couponName;

		public CouponsLocation(String latitude, String longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getCouponName() {
			return couponName;
		}

		public void setCouponName(String couponName) {
			this.couponName = couponName;
		}
	}
}
