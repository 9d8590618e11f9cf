/*
 * Each list parser walks the objects of a top-level JSON array through the shared objects helpers.
 * It maps each object onto a model with the defaulting opt getters, so a missing key gives an
 * empty string, zero or the given fallback instead of an error. The single-object parsers build
 * one model each: parseStatFields and parseEmailPhoto return null when parsing fails, while
 * parseInfo always returns an item. Coupons parsed here feed StorageKeeper.addCoupons, which
 * relies on their maximum target.
 */
package com.prisalor.utils;

import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.prisalor.model.CouponItem;
import com.prisalor.model.EmailPhotoItem;
import com.prisalor.model.EventItem;
import com.prisalor.model.FanWallComment;
import com.prisalor.model.FanWallItem;
import com.prisalor.model.GalleryData;
import com.prisalor.model.InfoItem;
import com.prisalor.model.MessageItem;
import com.prisalor.model.StatFieldsItem;
import com.prisalor.model.TabItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the server's JSON answers into the models. List parsers give an empty list on bad input.
 */
public class JsonParserUtils {

	public static List<TabItem> parseTabs(String json) {
		final List<TabItem> tabs = new ArrayList<TabItem>();
		for (JSONObject obj : objects(json)) {
			tabs.add(new TabItem(obj.optString("id"), obj.optString("label"), obj.optString("kind")));
		}
		return tabs;
	}

	public static List<MessageItem> parseMessages(String json) {
		final List<MessageItem> messages = new ArrayList<MessageItem>();
		for (JSONObject obj : objects(json)) {
			final MessageItem item = new MessageItem();
			// A missing id becomes null here, while the other string fields fall back to an empty
			// string.
			item.setId(obj.optString("id", null));
			item.setTitle(obj.optString("title"));
			messages.add(item);
		}
		return messages;
	}

	public static List<CouponItem> parseCoupons(String json) {
		final List<CouponItem> coupons = new ArrayList<CouponItem>();
		for (JSONObject obj : objects(json)) {
			final CouponItem item = new CouponItem();
			item.setId(obj.optString("id"));
			item.setTitle(obj.optString("title"));
			item.setCode(obj.optString("code"));
			// optInt gives 0 when the key is missing or is not a number.
			item.setCheckinTarget(obj.optInt("checkin_target"));
			// A coupon not yet stored is compared with this value, so its first save records
			// neither a check-in nor a redemption.
			item.setCheckinTargetMax(item.getCheckinTarget());
			// Only the value 1 marks a coupon reusable; 0, 2 or a missing key do not.
			item.setReusable(obj.optInt("reusable") == 1);
			final List<CouponItem.CouponsLocation> locations = new ArrayList<CouponItem.CouponsLocation>();
			final JSONArray array = obj.optJSONArray("locations");
			// A missing locations array leaves the coupon with an empty list, not null.
			for (int i = 0; array != null && i < array.length(); i++) {
				final JSONObject location = array.optJSONObject(i);
				locations.add(new CouponItem.CouponsLocation(location.optString("latitude"), location.optString("longitude")));
			}
			item.setLocations(locations);
			coupons.add(item);
		}
		return coupons;
	}

	public static List<EventItem> parseEvents(String json) {
		final List<EventItem> events = new ArrayList<EventItem>();
		for (JSONObject obj : objects(json)) {
			final EventItem item = new EventItem();
			item.setId(obj.optString("id"));
			item.setTitle(obj.optString("title"));
			item.setSection(obj.optString("section"));
			events.add(item);
		}
		return events;
	}

	public static List<FanWallItem> parseFanWallData(String json) {
		final List<FanWallItem> items = new ArrayList<FanWallItem>();
		for (JSONObject obj : objects(json)) {
			final List<FanWallComment> comments = new ArrayList<FanWallComment>();
			// This goes through the array overload, so a missing comments array gives an entry
			// with no comments.
			for (JSONObject comment : objects(obj.optJSONArray("comments"))) {
				comments.add(new FanWallComment(comment.optString("id"), comment.optString("name"), comment.optString("text")));
			}
			items.add(new FanWallItem(comments, obj.optString("image", null)));
		}
		return items;
	}

	public static List<GalleryData.Item> parseGallery(String json) {
		final List<GalleryData.Item> items = new ArrayList<GalleryData.Item>();
		for (JSONObject obj : objects(json)) {
			items.add(new GalleryData.Item(obj.optString("id")));
		}
		return items;
	}

	public static StatFieldsItem parseStatFields(String json) {
		try {
			final JSONObject obj = new JSONObject(json);
			final List<String> fields = new ArrayList<String>();
			// Unlike the opt getters, this throws when fields is missing or is not an array, and
			// the catch below turns that into a null result.
			final JSONArray array = obj.getJSONArray("fields");
			for (int i = 0; i < array.length(); i++) {
				fields.add(array.getString(i));
			}
			return new StatFieldsItem(obj.optString("email"), obj.optString("message"), fields,
					obj.optString("image", null), obj.optString("custom_button", null));
		} catch (Exception e) {
			return null;
		}
	}

	public static EmailPhotoItem parseEmailPhoto(String json) {
		try {
			final JSONObject obj = new JSONObject(json);
			return new EmailPhotoItem(obj.optString("email"), obj.optString("subject"), obj.optString("description"),
					obj.optString("image", null), obj.optString("custom_button", null));
		} catch (Exception e) {
			return null;
		}
	}

	public static InfoItem parseInfo(String json) {
		final InfoItem item = new InfoItem();
		try {
			final JSONObject obj = new JSONObject(json);
			item.setTitle(obj.optString("title"));
			item.setDescription(obj.optString("description", null));
			// The image arrives as Base64 text, is decoded with default flags and is turned into a
			// drawable from the bytes; when the key is absent this step is skipped.
			final String image = obj.optString("image", null);
			if (image != null) {
				item.setImage(Drawable.createFromStream(new ByteArrayInputStream(Base64.decode(image, 0)), "src"));
			}
		} catch (Exception e) {
			// an empty item: its callers read it at once
		}
		// Reached on both success and failure; a failure after the title has been set leaves the
		// fields set so far in place.
		return item;
	}

	/**
	 * Malformed text, or a top-level value that is not an array, gives an empty list.
	 */
	private static List<JSONObject> objects(String json) {
		try {
			return objects(new JSONArray(json));
		} catch (Exception e) {
			return new ArrayList<JSONObject>();
		}
	}

	private static List<JSONObject> objects(JSONArray array) {
		final List<JSONObject> objects = new ArrayList<JSONObject>();
		// A null array counts as empty and elements that are not objects are skipped, so the
		// parsers only ever see objects.
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject obj = array.optJSONObject(i);
			if (obj != null) {
				objects.add(obj);
			}
		}
		return objects;
	}
}
