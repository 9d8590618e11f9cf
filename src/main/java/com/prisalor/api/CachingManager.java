/*
 * Holds, for the life of the process, the data that screens fetch from the server so other screens
 * can reuse it: tabs, messages, coupons, per-coupon info and images, per-tab events and the social
 * account names. One lazily created instance is reached through instance(). Fields start null or
 * empty and are filled by setters as responses arrive, so callers must handle a null getter result
 * before the first load. Drawables are held only through weak references, which lets the garbage
 * collector reclaim them.
 */
package com.prisalor.api;

import android.graphics.drawable.Drawable;

import com.prisalor.model.CouponItem;
import com.prisalor.model.EmailPhotoItem;
import com.prisalor.model.EventItem;
import com.prisalor.model.InfoItem;
import com.prisalor.model.MessageItem;
import com.prisalor.model.TabItem;
import com.prisalor.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of the data loaded from the server while the app runs.
 */
public class CachingManager {

	private static CachingManager instance;

	private List<TabItem> tabs;
	private List<MessageItem> messagesList;
	private List<CouponItem> couponsList;
	/**
	 * Keyed by coupon id; a later put for the same id replaces the earlier value.
	 */
	private final Map<String, InfoItem> couponsInfo = new HashMap<String, InfoItem>();
	/**
	 * Images are wrapped weakly, so get() on the returned reference can yield null after a
	 * collection even though the map entry remains; callers must reload in that case.
	 */
	private final Map<String, WeakReference<Drawable>> couponsImages = new HashMap<String, WeakReference<Drawable>>();
	/**
	 * One events list per tab id; a tab with no stored list gets null from getEventsList.
	 */
	private final Map<String, List<EventItem>> eventsLists = new HashMap<String, List<EventItem>>();
	private EmailPhotoItem emailPhotoInfo;
	private WeakReference<Drawable> emailPhotoBackgroundRef;
	private WeakReference<Drawable> fanWallBackgroundRef;
	private WeakReference<Drawable> statFieldsBackgroundRef;
	private WeakReference<Drawable> buttonCustomBgRef;
	private ImageUtils.ButtonData buttonData;
	private String twitterUserName;
	private String facebookUserName;
	private String facebookUID;

	/**
	 * synchronized so two threads calling it first at the same moment can't each create an
	 * instance.
	 */
	public static synchronized CachingManager instance() {
		if (instance == null) {
			instance = new CachingManager();
		}
		return instance;
	}

	/**
	 * Always the constant default code; no instance state is involved.
	 */
	public String getAppCode() {
		return AppConstants.DEFAULT_APP_CODE;
	}

	public List<TabItem> getTabs() {
		return tabs;
	}

	public void setTabs(List<TabItem> tabs) {
		this.tabs = tabs;
	}

	public List<MessageItem> getMessagesList() {
		return messagesList;
	}

	public void setMessagesList(List<MessageItem> messagesList) {
		this.messagesList = messagesList;
	}

	/**
	 * Matches by id only; stored messages with a null id never match, and a null messagesList
	 * gives false. Example: with stored ids a and b, an item with id b returns true at the second
	 * entry.
	 */
	public boolean isMessageStored(MessageItem item) {
		if (messagesList != null) {
			for (MessageItem stored : messagesList) {
				if (stored.getId() != null && stored.getId().equals(item.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	public List<CouponItem> getCouponsList() {
		return couponsList;
	}

	public void setCouponsList(List<CouponItem> couponsList) {
		this.couponsList = couponsList;
	}

	public InfoItem getCouponsInfoItem(String couponId) {
		return couponsInfo.get(couponId);
	}

	public void setCouponsInfoItem(String couponId, InfoItem info) {
		couponsInfo.put(couponId, info);
	}

	public WeakReference<Drawable> getCouponsImage(String couponId) {
		return couponsImages.get(couponId);
	}

	public void setCouponsImage(String couponId, Drawable image) {
		couponsImages.put(couponId, new WeakReference<Drawable>(image));
	}

	public List<EventItem> getEventsList(String tabId) {
		return eventsLists.get(tabId);
	}

	/**
	 * The list comes first and the tab id second, the reverse of the map's key and value order.
	 */
	public void setEventsList(List<EventItem> events, String tabId) {
		eventsLists.put(tabId, events);
	}

	public EmailPhotoItem getEmailPhotoInfo() {
		return emailPhotoInfo;
	}

	public void setEmailPhotoInfo(EmailPhotoItem emailPhotoInfo) {
		this.emailPhotoInfo = emailPhotoInfo;
	}

	public WeakReference<Drawable> getEmailPhotoBackgroundRef() {
		return emailPhotoBackgroundRef;
	}

	public void setEmailPhotoBackgroundRef(WeakReference<Drawable> emailPhotoBackgroundRef) {
		this.emailPhotoBackgroundRef = emailPhotoBackgroundRef;
	}

	public WeakReference<Drawable> getFanWallBackgroundRef() {
		return fanWallBackgroundRef;
	}

	public void setFanWallBackgroundRef(WeakReference<Drawable> fanWallBackgroundRef) {
		this.fanWallBackgroundRef = fanWallBackgroundRef;
	}

	public WeakReference<Drawable> getStatFieldsBackgroundRef() {
		return statFieldsBackgroundRef;
	}

	public void setStatFieldsBackgroundRef(WeakReference<Drawable> statFieldsBackgroundRef) {
		this.statFieldsBackgroundRef = statFieldsBackgroundRef;
	}

	public WeakReference<Drawable> getButtonCustomBgRef() {
		return buttonCustomBgRef;
	}

	public void setButtonCustomBgRef(WeakReference<Drawable> buttonCustomBgRef) {
		this.buttonCustomBgRef = buttonCustomBgRef;
	}

	public ImageUtils.ButtonData getButtonData() {
		return buttonData;
	}

	public void setButtonData(ImageUtils.ButtonData buttonData) {
		this.buttonData = buttonData;
	}

	public String getTwitterUserName() {
		return twitterUserName;
	}

	public void setTwitterUserName(String twitterUserName) {
		this.twitterUserName = twitterUserName;
	}

	/**
	 * Twitter counts as present once a user name is set.
	 */
	public boolean hasTwitterData() {
		return twitterUserName != null;
	}

	public String getFacebookUserName() {
		return facebookUserName;
	}

	public void setFacebookUserName(String facebookUserName) {
		this.facebookUserName = facebookUserName;
	}

	public void setFacebookUID(String facebookUID) {
		this.facebookUID = facebookUID;
	}

	/**
	 * Facebook presence depends on the UID, not the user name, so a name alone gives false.
	 */
	public boolean hasFacebookData() {
		return facebookUID != null;
	}
}
