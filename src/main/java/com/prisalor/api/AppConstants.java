/*
 * Shared constants: server endpoint addresses, format templates, Intent extra and bundle keys,
 * placeholder texts, small integer codes, and distance and timing values. As interface fields they
 * are implicitly public, static and final, so code refers to them as AppConstants.X, or
 * unqualified in any implementing class. Callers join endpoint strings with query text themselves;
 * for example, the message service sends MESSAGES plus "?app_code=" plus the cached app code.
 */
package com.prisalor.api;

public interface AppConstants {
	
	
	public static final String DEFAULT_APP_CODE = "appserver";

	public static final String STAT_FIELDS = "http://www.appserver.example/iphone/stat_fields.php";
	
	/**
	 * The package id is appended directly after the trailing '=' to form a store listing address.
	 */
	public static final String MARKET_TEMPLATE_URL = " https://market.android.com/details?id=";
	
//TABS
	public static final String TABS = "http://www.appserver.example/iphone/tabs.php";
	public static final String WEB_TIERS = "http://www.appserver.example/iphone/web_tiers.php";
	public static final String SETTINGS = "http://www.appserver.example/iphone/settings.php";
	public static final String NO_COUPONS = "No coupons";
	/**
	 * Ends with '?', so callers append query parameters directly without adding a separator.
	 */
	public static final String EMAIL_PHOTO = "http://www.appserver.example/iphone/email_photo.php?";
	
	public static final String LOAN = "http://www.appserver.example/iphone/loan.php";
	
	public static final String MESSAGES = "http://www.appserver.example/iphone/messages.php";
	
	public static final String MAILING_LIST = "http://www.appserver.example/iphone/mailing_list.php";
	public static final String MAILING_LIST_SAVE = "http://www.appserver.example/iphone/mailing_list_save.php";
	
	/******************* HOME **********************/
	
	public static final String HOME = "http://www.appserver.example/iphone/home.php";
	/**
	 * Same path as HOME but on the sandbox host, so switching between the two changes only the
	 * server.
	 */
	public static final String SANDBOX_HOME = "http://www.sandbox.appserver.example/iphone/home.php";
	public static final String COUPONS = "http://www.appserver.example/iphone/coupons.php";
	/**
	 * Template with two %s slots for String.format: String.format(MORE_BG_FORMAT, "a", "b") yields
	 * .../uploads/images/a/xtra_imgs/b, and passing fewer than two arguments makes formatting
	 * throw.
	 */
	public static final String MORE_BG_FORMAT = "http://www.appserver.example/uploads/images/%s/xtra_imgs/%s";
	
	/***************** MORE **********************/
	
	public static final String AROUND_US = "http://www.appserver.example/iphone/around_us.php";
	public static final String LOCATION = "http://www.appserver.example/iphone/location.php";
	public static final String LOCATION_LIST = "http://www.appserver.example/iphone/location_list.php";
	public static final String QR_READER = "http://www.appserver.example/iphone/qr_reader.php";
	public static final String QR_COUPONS = "http://www.appserver.example/iphone/qrcoupons.php";
	public static final String QR_COUPON_DETAIL = "http://appserver.example/iphone/qrcoupon_detail.php";
	public static final String COUPON_DETAIL = "http://www.appserver.example/iphone/coupon_detail.php";
	public static final String EVENTS = "http://www.appserver.example/iphone/events.php";
	public static final String EVENT_DETAIL = "http://www.appserver.example/iphone/event_detail.php";
	public static final String TIP = "http://www.appserver.example/iphone/tip.php";
	public static final String RSS = "http://www.appserver.example/iphone/rss.php";
	
	public static final String PREVIEW_APP_CODE = "previewapp11";
	
	public static final String MENU_SECTIONS = "http://www.appserver.example/iphone/menu_sections.php";
	public static final String MENU_ITEMS = "http://www.appserver.example/iphone/menu_items.php";
	public static final String MENU_ITEM_DETAIL = "http://www.appserver.example/iphone/menu_item_detail.php";
	
	/**
	 * From here, most plain words are keys for Intent extras or bundles rather than addresses;
	 * sender and receiver must use the same text, so changing a value breaks lookups that still
	 * use the old text.
	 */
	public static final String MORE = "MORE";
	public static final String APPCODE = "APPCODE";
	public static final String COUPONID = "COUPONID";
	public static final String COUPONACTIVITY = "COUPONACTIVITY";
	
	/**
	 * Like EMAIL_PHOTO, this ends with '?', so query parameters are appended directly.
	 */
	public static final String GALLERY = "http://www.appserver.example/iphone/gallery.php?";
	
	public static final String GALLERY_THUMBNAILS = "http://www.appserver.example/gallery_thumbnails.php?";
	/**
	 * Ends with '/', so an image file name is appended as the last path segment.
	 */
	public static final String GALLERY_PREVIEW = "http://www.appserver.example/gallery_images/";
	
	public static final String NO_CATEGORIES = "no categories";
	
	public static final String PUSH_NOTIFICATIONS_ACTION = "android.intent.action.PUSH_NOTIFICATION_NEW_DATA";
	
	// geofencing
	public static final float METER_TO_FEET = 3.28f;
	public static final float FEET_DISTANCE = 200;
	/**
	 * Feet in one statute mile, for converting feet to miles: 10560 / 5280 = 2 miles.
	 */
	public static final float ONE_MILE_IN_FEET = 5280;
	
	
	public static final String INFO_ITEMS = "http://www.appserver.example/iphone/info_items.php";
	public static final String INFO_ITEM_DETAIL = "http://www.appserver.example/iphone/info_item_detail.php";
	
	public static final String INFO_SECTIONS = "http://www.appserver.example/iphone/info_sections.php";
	public static final String VOICE_RECORDING = "http://www.appserver.example/iphone/voice_recording.php";
	/**
	 * RSS, PODCAST and YOUTUBE_RSS hold the same address; they are separate constants, so editing
	 * one leaves the others unchanged.
	 */
	public static final String PODCAST = "http://www.appserver.example/iphone/rss.php";
	
	/*********** KEYS *************/
	public static final String URL = "URL" ;
	public static final String PARENT_TAB_ID = "PARENT_TAB_ID";
	
	/**************** EVENTS *******************/
	
	public static final String EVENTID = "EVENTID";
	public static final String EVENTACTIVITY = "EVENTACTIVITY";
	
	public static final String NO_EVENTS = "no events";
	public static final String NO_INFO = "no info";
	
	/**
	 * Lowercase "id" and "name", unlike the uppercase keys around them; lookups are
	 * case-sensitive, so these don't match "ID" or "NAME".
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String IMAGE_URL = "IMAGE_URL";
	public static final String ITEM_ID = "ITEM_ID"; 
	public static final String ITEMID = "ITEMID";
	public static final String FOCUS = "FOCUS";
	public static final String ICON = "ICON";
	
	
	/**************** RSS *******************/
	
	public static final String RSSACTIVITY = "RSSACTIVITY";
	public static final String YOUTUBE_RSS = "http://www.appserver.example/iphone/rss.php";
	public static final String YOUTUBE_URL = "http://youtube.com/watch?v=";
		

	public static final String DESCRIPTION = "DESCRIPTION";
	
	public static final String ODDROWCOLOR = "ODDROWCOLOR";
	public static final String EVENROWCOLOR = "EVENROWCOLOR";
		
	public static final String TABBUTTONS = "TABBUTTONS";
	
	public static final String ADD_COMMENT_VIA_FACEBOOK = "ADD_COMMENT_VIA_FACEBOOK";
	
	public static final String LABEL = "LABEL";
	
	public static final String VIEW_CONTROLLER = "VIEW_CONTROLLER";
	
	
	/**************** MENU *******************/
	
	public static final String MENUACTIVITY = "MENUACTIVITY";
	
	public static final String MENUITEMID = "MENUITEMID";
	public static final String MENUITEMDETAILID = "MENUITEMDETAILID";
	
	/**************** INFO *******************/
	
	public static final String INFOITEMACTIVITY = "INFOITEMACTIVITY";
	
	/**************** LOCATION *******************/
	
	public static final String LOCATION_ID = "LOCATION_ID";
	
	/**************** GALLERY *******************/
	
	public static final String TAG = "TAG";
	
	/**
	 * Codes 2 through 5 are distinct from each other and from COUPON_ITEM_SELECTED (1); keep any
	 * added code distinct as well.
	 */
	public static final int TWITTER_LOGIN_SELECTED = 2;
	public static final int TWITTER_LOGIN_FAILURE = 3;
	public static final int FAN_COMMENT_ADD_SUCCESSFULLY = 4;
	public static final int FAN_COMMENT_ADD_FAILURE = 5;
	
	public static final String FAN_WALL = "http://www.appserver.example/iphone/fan_wall.php";
	public static final String FAN_WALL_POST = "http://www.appserver.example/iphone/fan_wall_post.php";
	public static final String FAN_WALL_COMMENT_PARENT_ID = "FAN_WALL_COMMENT_PARENT_ID";
	
	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String SECTIONID = "SECTIONID";
	public static final String CHILDREN_TAB_LABEL = "CHILDREN_TAB_LABEL";
	
	
	/********* QR CODE *****************/
	
	public static final String QR_COUPON_TYPE = "QR_COUPON_TYPE";
	
	public static final String SELECTED_RESULT = "SELECTED_RESULT";
	public static final String TAB = "TAB";
	/**
	 * The key text differs from the constant name: the extra is stored under "TAB_UNIQUE_ID", and
	 * the message service reads and writes tab ids under this key.
	 */
	public static final String TAB_ID = "TAB_UNIQUE_ID";
	public static final String TAB_LABEL = "TAB_LABEL";
	public static final String TAB_SPECIAL_ID = "TAB_SPECIAL_ID";
	public static final int COUPON_ITEM_SELECTED = 1;

	// youtube
	public static final String YOUTUBE_LINK_DATA = "LINK";
	public static final String YOUTUBE_MODE = "YOUTUBE_MODE";
	
	// facebook
	public static final String GRAPH_PATH_ME = "/me";
	public static final String READ_PERMISSION = "read_stream";
	public static final String PUBLISH_PERMISSION = "publish_stream";
	public static final String OFFLINE_PERMISSION = "offline_access";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String WAS_REDEEMED_EXTRA = "was_redeemed";
	
	// json extras
	public static final String WEB_DATA = "WEB_DATA";
	
	public static final int CHECKIN_INTERVAL_IN_HOURS = 1;
	/**
	 * Milliseconds in CHECKIN_INTERVAL_IN_HOURS hours: 1 * 60 * 60 * 1000 = 3,600,000. The int
	 * product stays in range up to 596 hours and overflows at 597.
	 */
	public static final int CHECKIN_INTERVAL = CHECKIN_INTERVAL_IN_HOURS * 60 * 60 * 1000;
}
