/*
 * Base activity for the app's screens. onCreate drops the title bar when asked and applies the
 * subclass's layout. Helpers give access to the shared cache, one progress dialog, the cached
 * button style and the current tab id. The options menu lists the cached tabs, with each item id
 * equal to its tab index. Selecting one calls openTab, which picks the screen by the tab's kind
 * and starts it with the tab's extras from getTabIntent.
 */
package com.prisalor.layout.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.api.CachingManager;
import com.prisalor.layout.R;
import com.prisalor.model.GalleryData;
import com.prisalor.model.TabItem;
import com.prisalor.utils.ImageUtils;
import com.prisalor.utils.JsonParserUtils;

import java.util.List;

/**
 * Base of the app's screens: the layout, the progress dialog, the button style and the tabs menu.
 */
public abstract class CommonView extends Activity {

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		if (!hasTitleBar()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(getLayoutId());
	}

	protected abstract int getLayoutId();

	protected boolean shouldShowTabMenu() {
		return true;
	}

	protected boolean hasTitleBar() {
		return true;
	}

	protected CachingManager cacher() {
		return CachingManager.instance();
	}

	protected void showProgressBar() {
		// At most one dialog is shown. Repeated calls while it is shown do nothing, and
		// stopProgressBar nulls the field so the next call can show a fresh one.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
		}
	}

	protected void stopProgressBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void setButtonStyle(Button button) {
		final ImageUtils.ButtonData data = cacher().getButtonData();
		// Without cached button data the button keeps the style from its layout.
		if (data != null) {
			button.setBackgroundResource(data.getDrawableResourceId());
			button.setTextColor(data.getTextColorId());
		}
	}

	protected long getTabId() {
		// Gives -1 when the intent carries no tab id.
		return getIntent().getLongExtra(AppConstants.TAB_ID, -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final List<TabItem> tabs = cacher().getTabs();
		// Returning false shows no menu. MainView calls invalidateOptionsMenu once the tabs load,
		// so this runs again.
		if (!shouldShowTabMenu() || tabs == null) {
			return false;
		}
		for (int i = 0; i < tabs.size(); i++) {
			// The item id is the tab index, which onOptionsItemSelected passes straight to
			// openTab.
			menu.add(Menu.NONE, i, i, tabs.get(i).getLabel());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		openTab(item.getItemId());
		return true;
	}

	protected Intent getTabIntent(int position, Class<?> screen) {
		final TabItem tab = cacher().getTabs().get(position);
		final Intent intent = new Intent(getApplicationContext(), screen);
		intent.putExtra(AppConstants.TAB_SPECIAL_ID, tab.getId());
		// Cast to long so the extra is stored as a long; getTabId reads it with getLongExtra,
		// which would return -1 for an int extra.
		intent.putExtra(AppConstants.TAB_ID, (long) position);
		intent.putExtra(AppConstants.TAB_LABEL, tab.getLabel());
		return intent;
	}

	/**
	 * Opens the screen of the tab at this position of the cached tabs.
	 */
	protected void openTab(int position) {
		final String kind = cacher().getTabs().get(position).getKind();
		// Gallery tabs fetch their items first and start GalleryPreview only when the list is
		// non-empty. The items go through a static setter and the first item as an extra.
		if ("gallery".equals(kind)) {
			final Intent intent = getTabIntent(position, GalleryPreview.class);
			AppHttpUtils.executeGetRequest(AppConstants.GALLERY + "app_code=" + cacher().getAppCode()
					+ "&tab_id=" + intent.getStringExtra(AppConstants.TAB_SPECIAL_ID), new AsyncCallback<String>() {
				@Override
				public void onResult(String result) {
					final List<GalleryData.Item> items = JsonParserUtils.parseGallery(result);
					if (!items.isEmpty()) {
						GalleryPreview.setGalleryItems(items);
						intent.putExtra(GalleryPreview.GALLERY_PREVIEW_EXTRA, items.get(0));
						startActivity(intent);
					}
				}
			});
			return;
		}
		final Class<?> screen;
		switch (kind) {
		case "coupons":
			screen = CouponActivity.class;
			break;
		case "qr_coupons":
			screen = QrCouponActivity.class;
			break;
		case "events":
			screen = EventActivity.class;
			break;
		case "fan_wall":
			screen = FanWallView.class;
			break;
		case "email_photo":
			screen = EmailPhotoView.class;
			break;
		case "stat_fields":
			screen = FlexibleCounterView.class;
			break;
		case "messages":
			screen = MessageView.class;
			break;
		// Unknown kinds open nothing.
		default:
			return;
		}
		startActivity(getTabIntent(position, screen));
	}
}
