/*
 * Loads QR coupons, restores each coupon's saved check-in target from local storage by id, and
 * lists them with alternating colours and a per-coupon enabled state. Taps are turned on only when
 * the list holds real coupons. A tap hands the coupon to the detail screen through a static setter
 * and starts it with the coupon id and a QR flag.
 */
package com.prisalor.layout.views;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;
import com.prisalor.layout.adapters.CouponAdapter;
import com.prisalor.model.CouponItem;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.JsonParserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The QR coupons tab: a tap opens the coupon's detail, which checks in by scanning its code.
 */
public class QrCouponActivity extends CommonListView<CouponItem> {

	@Override
	protected void loadData() {
		showProgressBar();
		AppHttpUtils.executeGetRequest(AppConstants.QR_COUPONS + "?app_code=" + cacher().getAppCode(), new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				items = JsonParserUtils.parseCoupons(result);
				final List<CouponItem> rows = new ArrayList<CouponItem>();
				for (CouponItem item : items) {
					// Null when nothing is stored for this id, in which case the server's target
					// is kept.
					final CouponItem stored = StorageKeeper.instance().getCouponData(item.getId());
					if (stored != null) {
						item.setCheckinTarget(stored.getCheckinTarget());
					}
					rows.add(getWrappedItem(item, rows));
				}
				listView.setAdapter(new CouponAdapter(getApplicationContext(), rows, R.layout.coupon_row));
				// A single placeholder row titled NO_COUPONS, matched ignoring case, leaves the
				// list without a click listener.
				if (!rows.isEmpty() && !AppConstants.NO_COUPONS.equalsIgnoreCase(rows.get(0).getTitle())) {
					initListViewListener();
				}
				stopProgressBar();
			}
		});
	}

	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is the CouponAdapter set above, so the cast holds.
		final CouponItem item = (CouponItem) parent.getAdapter().getItem(position);
		CouponDetailActivity.setCoupon(item);
		final Intent intent = new Intent(getApplicationContext(), CouponDetailActivity.class);
		intent.putExtra(AppConstants.COUPONID, item.getId());
		intent.putExtra(AppConstants.QR_COUPON_TYPE, true);
		startActivity(intent);
	}
}
