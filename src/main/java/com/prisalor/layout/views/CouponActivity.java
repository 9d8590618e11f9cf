/*
 * Shows the coupon list and lets the user check in at coupon locations with GPS fixes; coupons
 * come from the server on the first load and from the cache after that. Loading fills items,
 * gathers every coupon location with usable coordinates into checkinLocations, and builds the list
 * through plugListView, which can merge stored check-in counters and times from StorageKeeper.
 * Location updates are registered in onStart and removed in onStop; each fix becomes
 * currentLocation and refreshes the text giving the distance to the nearest check-in point. A
 * check-in needs a fix and a wait of CHECKIN_INTERVAL since the last one, then decrements targets
 * of coupons in range and stores them. A redemption reported back from the detail screen resets
 * that coupon's target.
 */
package com.prisalor.layout.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;
import com.prisalor.layout.adapters.CouponAdapter;
import com.prisalor.layout.views.map.LocationView;
import com.prisalor.model.CouponItem;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class contains showing of coupons list logic
 */
public class CouponActivity extends CommonListView<CouponItem> {
    private Button checkinButton;
    private TextView locationTextView;

    private LocationManager locManager;
    /**
     * Last non-null GPS fix; it stays null until the first update arrives, and the check-in button
     * tests for that before doing any distance work.
     */
    private Location currentLocation;
    private LocationListener locListener;

    /**
     * Coupon locations whose coordinates passed the emptiness check, each labelled with its
     * coupon's title; read for the nearest-distance text and for the map shown after a failed
     * check-in.
     */
    private List<CouponItem.CouponsLocation> checkinLocations = new ArrayList<CouponItem.CouponsLocation>();

    /**
     * Static, so the last check-in time outlives this activity instance within the process;
     * plugListView sets it from stored coupon data (the last positive value read in list order
     * wins), and a successful check-in sets it to now.
     */
    private static long lastChecking;

    /**
     * The location manager is obtained before onStart registers for updates, and initListeners
     * relies on the button that initViews has just found.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLocationManagerAndData();
        initViews();
        initListeners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.coupons_layout;
    }

    @Override
    protected void initViews() {
        super.initViews();

        locationTextView = (TextView) findViewById(R.id.checkin_location_text);
        checkinButton = (Button) findViewById(R.id.checkin_button);
        setButtonStyle(checkinButton);
    }

    private void initListeners() {
        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentLocation == null) {
                    ViewUtils.showDialog(CouponActivity.this, R.string.location_absent);
                } else {
                    long currentTime = System.currentTimeMillis();
                    // A press before lastChecking + CHECKIN_INTERVAL only shows the wait message,
                    // formatted with CHECKIN_INTERVAL_IN_HOURS; while lastChecking is still 0, the
                    // elapsed time is the full current clock value.
                    if (currentTime - lastChecking < AppConstants.CHECKIN_INTERVAL) {
                        String checkinIntervalFormat = getResources().getString(R.string.checkin_interval);
                        ViewUtils.showDialog(
                                CouponActivity.this, String.format(checkinIntervalFormat, AppConstants.CHECKIN_INTERVAL_IN_HOURS));
                    } else {
                        // 1 means some coupon's target reached zero, 0 means targets were only
                        // decremented, and -1 means no coupon location was in range with a target
                        // left.
                        int checkinResult = increaseCheckin();
                        if (checkinResult > 0) {
                            ViewUtils.showDialog(
                                    CouponActivity.this, R.string.have_unlocked_coupon);
                        } else if (checkinResult == 0) {
                            ViewUtils.showDialog(
                                    CouponActivity.this, R.string.checking_more);
                        } else {
                            // The runnable given to the failure dialog opens LocationView with
                            // three parallel lists, so index i in each describes the same point,
                            // with the user's position first when it is known.
                            ViewUtils.showDialog(CouponActivity.this, getString(R.string.checking_unsuccess), new Runnable() {
                                @Override
                                public void run() {
                                    List<String> longitudes = new ArrayList<String>();
                                    List<String> latitudes = new ArrayList<String>();
                                    List<String> locationsName = new ArrayList<String>();
                                    Intent showLocations = new Intent(getApplicationContext(), LocationView.class);

                                    if (currentLocation != null) {
                                        showLocations.putExtra("has_user_location", true);
                                        longitudes.add(currentLocation.getLongitude() + "");
                                        latitudes.add(currentLocation.getLatitude() + "");
                                        locationsName.add(getString(R.string.your_location));
                                    }

                                    for (CouponItem.CouponsLocation checkin : checkinLocations) {
                                        longitudes.add(checkin.getLongitude() + "");
                                        latitudes.add(checkin.getLatitude() + "");
                                        locationsName.add(checkin.getCouponName());
                                    }

                                    // Nothing is started when there is neither a user fix nor any
                                    // check-in location.
                                    if (longitudes.size() > 0) {
                                        showLocations.putStringArrayListExtra("latitudes", (ArrayList<String>) latitudes);
                                        showLocations.putStringArrayListExtra("longitudes", (ArrayList<String>) longitudes);
                                        showLocations.putStringArrayListExtra("ocations_name", (ArrayList<String>) locationsName);
                                        startActivity(showLocations);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // The response is parsed, cached, and then handled the same way as the cached branch; only
        // this branch shows and stops the progress bar.
        AsyncCallback<String> callback = new AsyncCallback<String>() {
            public void onResult(String response) {
                items = JsonParserUtils.parseCoupons(response);
                cacher().setCouponsList(items);
                initCheckinLocations();
                plugListView(true);
                stopProgressBar();
            }
        };

        // Coupons are fetched once and cached; later visits reuse the cache.
        if (cacher().getCouponsList() == null) {
            showProgressBar();
            String couponLink = "http://www.coupon-host.example/iphone/coupons.php?app_code=" + cacher().getAppCode();
            AppHttpUtils.executeGetRequest(couponLink, callback);
        } else {
            items = cacher().getCouponsList();
            initCheckinLocations();
            plugListView(true);
        }
    }

    /**
     * Coupons without locations are skipped, as are locations whose latitude and longitude pair is
     * flagged by checkTextFieldsOnEmpty; setCouponName labels the location object itself so the
     * map can name the point.
     */
    private void initCheckinLocations() {
        for (CouponItem coupon : items) {
            final List<CouponItem.CouponsLocation> couponLocations = coupon.getLocations();
            if (couponLocations != null) {
                for (CouponItem.CouponsLocation item : couponLocations) {
                    if (!StringUtils.checkTextFieldsOnEmpty(item.getLatitude(), item.getLongitude())) {
                        item.setCouponName(coupon.getTitle());
                        checkinLocations.add(item);
                    }
                }
            }
        }
    }

    /**
     * A single real coupon skips the list: its detail screen opens and this activity finishes.
     * Otherwise each item is wrapped by getWrappedItem into a fresh adapter. With updateFromDB
     * true, stored check-in target, last check-in time and last redeemed time overwrite the
     * in-memory values; callers pass false after they have changed items themselves.
     */
    private void plugListView(boolean updateFromDB) {
        if (!items.isEmpty()) {
            if (items.size() == 1 && isCorrectItem(items.get(0))) {
                startCouponDetailActivity(items.get(0));
                finish();
            } else {

                List<CouponItem> sectionList = new LinkedList<CouponItem>();
                String title = "";
                for (CouponItem item : items) {
                    if (updateFromDB) {
                        CouponItem couponData = StorageKeeper.instance().getCouponData(item.getId());
                        if (couponData != null) {
                            item.setCheckinTarget(couponData.getCheckinTarget());
                            if (couponData.getLastCheckinTime() > 0) {
                                lastChecking = couponData.getLastCheckinTime();
                                item.setLastCheckinTime(couponData.getLastCheckinTime());
                            }
                            item.setLastRedeemedTime(couponData.getLastRedeemedTime());
                        }
                    }

                    title = item.getTitle();
                    sectionList.add(getWrappedItem(item, sectionList));
                }

                final CouponAdapter adapter = new CouponAdapter(
                        getApplicationContext(),
                        sectionList,
                        R.layout.coupon_row
                );
                listView.setAdapter(adapter);

                // title holds the last item's title, so a list ending in the NO_COUPONS
                // placeholder gets no click listener.
                if (!title.equalsIgnoreCase(AppConstants.NO_COUPONS)) {
                    initListViewListener();
                }
            }
        }
    }

    /**
     * The NO_COUPONS placeholder title, compared ignoring case, marks an entry that is not a real
     * coupon.
     */
    private boolean isCorrectItem(CouponItem item) {
        return item != null && !item.getTitle().equalsIgnoreCase(AppConstants.NO_COUPONS);
    }

    @Override
    protected void onListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CouponItem item = (CouponItem) adapterView.getAdapter().getItem(position);
        if (item != null) {
            startCouponDetailActivity(item);
        }
    }

    /**
     * The coupon object itself goes through a static setter on the detail activity, while the id,
     * tab id and tab label travel as extras; the detail activity's result returns through
     * onActivityResult.
     */
    private void startCouponDetailActivity(CouponItem item) {
        Intent intent = new Intent(getApplicationContext(), CouponDetailActivity.class);
        CouponDetailActivity.setCoupon(item);
        intent.putExtra(AppConstants.COUPONID, item.getId());
        intent.putExtra(AppConstants.TAB_ID, getTabId());
        intent.putExtra(AppConstants.TAB_LABEL, getIntent().getStringExtra(AppConstants.TAB_LABEL));
        startActivityForResult(intent, AppConstants.COUPON_ITEM_SELECTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // GPS only, at most every 1000 ms or 10 m; the listener comes from getLocationListener so
        // onStop removes the same instance.
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, getLocationListener());
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeLocationListener();
    }

    private void initLocationManagerAndData() {
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        checkGpsEnabling();
    }

    /**
     * When GPS is off, the user is offered the location settings; the check-in button still
     * reports a missing fix until one arrives.
     */
    private void checkGpsEnabling() {
        boolean isGPSEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGPSEnabled) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must choose: yes opens location settings in
        // a new task, and no just closes it.
        builder.setMessage(R.string.gps_disabled_info)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 0);
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Created lazily and then reused, because removeUpdates must receive the same listener object
     * that requestLocationUpdates registered.
     */
    private LocationListener getLocationListener() {
        if (locListener == null) {
            locListener = new MyLocationListener();
        }
        return locListener;
    }

    /**
     * Keeps the smallest distance from the new fix to any check-in point, with 0 standing for none
     * measured yet. Example: points 900 m and 300 m away leave distance at 300, and its value in
     * feet then chooses the text. With no check-in points the text reports 0 feet.
     */
    private void updateLocationData(Location location) {
        if (location != null) {
            currentLocation = location;
        }

        float distance = 0;
        for (CouponItem.CouponsLocation checkin : checkinLocations) {
            Location locItem = new Location("");

            // When a coordinate does not parse, the stack trace is printed and the point keeps the
            // coordinates it already had.
            try {
                locItem.setLatitude(Double.parseDouble(checkin.getLatitude()));
                locItem.setLongitude(Double.parseDouble(checkin.getLongitude()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            float currentDistance = location.distanceTo(locItem);

            if (currentDistance < distance || distance == 0) {
                distance = currentDistance;
            }
        }

        // Beyond ONE_MILE_IN_FEET the distance is shown in miles, by dividing feet by that
        // constant; otherwise it is shown in feet.
        float feetsDistance = (distance * AppConstants.METER_TO_FEET);
        if (feetsDistance > AppConstants.ONE_MILE_IN_FEET) {
            String format = getResources().getString(R.string.n_miles_from_location);
            locationTextView.setText(String.format(format, (feetsDistance / AppConstants.ONE_MILE_IN_FEET)));
        } else {
            String format = getResources().getString(R.string.n_feet_from_location);
            locationTextView.setText(String.format(format, feetsDistance));
        }
    }

    /**
     * For each coupon, the first location within FEET_DISTANCE (converted to meters) counts as a
     * check-in and ends that coupon's inner loop, so one press lowers a coupon's target at most
     * once, though several coupons may each be lowered. Example: a target of 1 in range becomes 0
     * and the method returns 1; a target of 3 becomes 2 and returns 0 unless another coupon
     * unlocked.
     */
    private int increaseCheckin() {
        boolean checkinWasChanged = false;
        boolean couponUnlocked = false;
        for (CouponItem coupon : items) {
            final List<CouponItem.CouponsLocation> couponLocations = coupon.getLocations();
            if (couponLocations != null) {
                for (CouponItem.CouponsLocation item : couponLocations) {
                    if (!StringUtils.checkTextFieldsOnEmpty(item.getLatitude(), item.getLongitude())) {
                        Location locItem = new Location("");

                        try {
                            locItem.setLatitude(Double.parseDouble(item.getLatitude()));
                            locItem.setLongitude(Double.parseDouble(item.getLongitude()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        float currentDistance = currentLocation.distanceTo(locItem);

                        // checkin radius in meters, about 200 feet
                        if (currentDistance < AppConstants.FEET_DISTANCE / AppConstants.METER_TO_FEET) {
                            int checkinCount = coupon.getCheckinTarget();
                            // A target already at 0 is left unchanged and does not count as a
                            // change, though that location still ends the search for this coupon.
                            if (checkinCount > 0) {
                                checkinCount--;
                                if (checkinCount == 0) {
                                    couponUnlocked = true;
                                }

                                coupon.setCheckinTarget(checkinCount);
                                checkinWasChanged = true;

                                // store coupon to the DB
                                storeCoupon(coupon);
                            }

                            break;
                        }
                    }
                }
            }
        }

        // The interval clock restarts only when some target changed, and the list is rebuilt
        // without reloading stored values, so the new counts appear as set here.
        if (checkinWasChanged) {
            lastChecking = System.currentTimeMillis();
            plugListView(false);
        }

        return couponUnlocked ? 1 : (checkinWasChanged ? 0 : -1);
    }

    private void removeLocationListener() {
        if (locManager != null) {
            locManager.removeUpdates(getLocationListener());
        }
    }

    /**
     * Handles only a result code of 1 that carries extras. The redeemed coupon, matched by id, has
     * its target reset to the maximum and is stored; a non-reusable coupon is then disabled, and
     * the list is rebuilt from memory.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1 == resultCode && data != null && data.getExtras() != null) {
            final boolean wasRedeemed = data.getExtras().getBoolean(AppConstants.WAS_REDEEMED_EXTRA);

            final String couponId = data.getExtras().getString(AppConstants.COUPONID);
            if (wasRedeemed) {
                for (CouponItem coupon : items) {
                    if (coupon != null && coupon.getId().equals(couponId)) {
                        coupon.setCheckinTarget(coupon.getCheckinTargetMax());
                        storeCoupon(coupon);
                        if (!coupon.isReusable()) {
                            coupon.setEnabled(false); // deactivate non-reusable coupon
                        }
                        plugListView(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds an alert from the shared dialog layout with the location-absent message; its yes
     * button does nothing beyond closing the dialog.
     */
    private void showLocationAbsentDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CouponActivity.this);
        View view = ViewUtils.loadLayout(getApplicationContext(), R.layout.common_dialog_layout);
        alertBuilder.setView(view);
        alertBuilder.setMessage(R.string.location_absent);
        AlertDialog dialog = alertBuilder.create();
        dialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * StorageKeeper.addCoupons takes a list, so the single coupon is wrapped in a one-element
     * list.
     */
    private void storeCoupon(CouponItem coupon) {
        final List<CouponItem> dataToStore = new ArrayList<CouponItem>();
        dataToStore.add(coupon);
        StorageKeeper.instance().addCoupons(dataToStore);
    }

    /**
     * Only position changes are used; provider callbacks are ignored, so turning GPS off leaves
     * the last fix in currentLocation.
     */
    private class MyLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            updateLocationData(location);
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
            // do nothing
        }

        public void onProviderEnabled(String s) {
            // do nothing
        }

        public void onProviderDisabled(String s) {
            // do nothing
        }
    }
}
