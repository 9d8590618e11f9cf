/*
 * Shows one coupon's details and lets the user redeem it. Redemption is either direct or comes
 * after enough check-ins, made by scanning a QR code or by being near one of the coupon's
 * locations by GPS. The coupon model is passed in through the static setCoupon before launch, and
 * onCreate reads the coupon id and QR flag from the intent. For non-QR coupons it then sets up
 * location tracking, and in all cases it loads detail info from the cache or over HTTP. Each
 * successful check-in lowers the remaining count, writes it back to the shared coupon, persists it
 * and stamps a static time that throttles later check-ins. On back, the redeemed flag and coupon
 * id go back to the caller.
 */
package com.prisalor.layout.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;
import com.prisalor.layout.views.map.LocationView;
import com.prisalor.layout.views.scanning.CaptureActivity;
import com.prisalor.model.CouponItem;
import com.prisalor.model.CouponItem.CouponsLocation;
import com.prisalor.model.InfoItem;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The View class which will be responsible for showing the details of coupon.
 */

public class CouponDetailActivity extends CommonView {
	
	private ImageView couponImage;
	private TextView description;
	private Button redeemButton;
	private Button shareButton;
	
	/**
	 * Set only when the user confirms the redeem dialog; it lives in memory and reaches the caller
	 * only through onBackPressed.
	 */
	private boolean wasRedeemed = false;
	
	private String couponDetailId;
	
	private InfoItem infoItem;

	/**
	 * Check-ins still needed before the coupon unlocks, copied from the coupon's target in
	 * onCreate; zero means the coupon can be redeemed directly.
	 */
	private int checkinCount = 0;

	private boolean isQrCoupon = false;
	/**
	 * Coupon locations with non-empty coordinates, each labelled with the coupon title so the map
	 * view can name them.
	 */
	private List<CouponsLocation> checkinLocations = new ArrayList<CouponItem.CouponsLocation>();
	
	// location data
	private LocationManager locManager;
	private LocationListener locListener;
	/**
	 * Last non-null fix from the listener; gpsCheckin refuses to check in while this is still
	 * null.
	 */
	private Location currentLocation; 

	/**
	 * Shared across instances and must be set through setCoupon before onCreate runs, because
	 * onCreate reads its check-in target right away.
	 */
	private static CouponItem coupon;
	/**
	 * Static, so the check-in throttle spans every instance of this activity and every coupon for
	 * as long as the process lives; it starts at zero.
	 */
	private static long lastChecking;

	public static void setCoupon(CouponItem coupon) {
		CouponDetailActivity.coupon = coupon;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without the flag is treated as a GPS coupon.
        isQrCoupon = getIntent().getBooleanExtra(AppConstants.QR_COUPON_TYPE, false);
        couponDetailId = getIntent().getExtras().getString(AppConstants.COUPONID);
        checkinCount = coupon.getCheckinTarget();
        
        // QR coupons leave locManager null, which makes onStart and removeLocationListener skip
        // location updates entirely.
        if (!isQrCoupon) {        	
        	initLocationManagerAndData();
        }
        
        loadData();
    }
	
	@Override
	protected int getLayoutId() {
		return R.layout.coupon_detail_layout;
	}
	
	private void loadData() {
		couponDetailId = getIntent().getExtras().getString(AppConstants.COUPONID);
		
		// Parses the response into an InfoItem and caches it and its image under the coupon id, so
		// reopening the same coupon skips the request.
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			
			@Override
			public void onResult(String content) {
				infoItem = JsonParserUtils.parseInfo(content);
				cacher().setCouponsInfoItem(couponDetailId, infoItem);
				
				WeakReference<Drawable> imageRef = infoItem.getImage();
				// The image is held weakly and is cached only if it has not already been
				// collected.
				if (imageRef != null && imageRef.get() != null) {
					cacher().setCouponsImage(couponDetailId, imageRef.get());
				}
				
				initViewsWithData();
				stopProgressBar();
			}
		};
		
		// Filled before the cache check so the locations are ready whether the info comes from the
		// cache or the network.
		initCheckinLocations();
		
		if (cacher().getCouponsInfoItem(couponDetailId) == null) {
			showProgressBar();
			// QR and GPS coupons use different detail endpoints, both keyed by the coupon id as a
			// query parameter.
			if (isQrCoupon) {	
				AppHttpUtils.executeGetRequest("http://apps.example/iphone/qrcoupon_detail.php?id=" + couponDetailId, callback);
			} else {
				AppHttpUtils.executeGetRequest("http://www.apps.example/iphone/coupon_detail.php?id=" + couponDetailId, callback);
			}
		} else {
			infoItem = cacher().getCouponsInfoItem(couponDetailId);
			initViewsWithData();
		}
	}
	
	private void initViewsWithData() {
		final TextView title = (TextView) findViewById(R.id.coupon_title_label);
		description = (TextView) findViewById(R.id.coupon_description_label);
		redeemButton = (Button) findViewById(R.id.redeem_button);
		shareButton = (Button) findViewById(R.id.coupon_share_button);
		couponImage = (ImageView) findViewById(R.id.coupon_image);
		
		if (infoItem != null) {			
			title.setText(infoItem.getTitle());
		}
		
		// Sets the description, button label and image according to the remaining check-in count.
		updateRedeemButton();
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailSubjectFormat = getResources().getString(R.string.email_subject_format); 
				String couponInfoFormat = getResources().getString(R.string.share_coupon_info);
				
				// The app name fills the share format, then the store link for this package is
				// appended to form the email body.
				String couponInfo = String.format(couponInfoFormat, getString(R.string.app_name));						
				couponInfo += AppConstants.MARKET_TEMPLATE_URL + getPackageName();
				
				ViewUtils.email(CouponDetailActivity.this, null, 
						String.format(emailSubjectFormat, getString(R.string.app_name)), couponInfo);
			}
		});		
		
		redeemButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// With check-ins outstanding, the button starts a QR scan or a GPS check-in by
				// coupon type; with none left, it asks to confirm redemption.
				if (checkinCount > 0) {
					if (isQrCoupon) {					
						startScanning();
					} else {
						gpsCheckin();
					}
				} else {					
					redeem();
				}
			}
		});
	}
	
	private void updateRedeemButton() {
		// While locked, the description only reports the remaining count through the format string
		// (for example 3 remaining fills the format with 3), and the real description and image
		// stay hidden.
		if (checkinCount > 0) {			
			String format = getResources().getString(R.string.coupons_description_format);
			description.setText(String.format(format, checkinCount));
			if (isQrCoupon) {
				redeemButton.setText(getString(R.string.scan_qr));
			} else {
				redeemButton.setText(getString(R.string.checkin));  
			}
		} else if (checkinCount == 0) {
			description.setText(infoItem.getDescription());
			redeemButton.setText(getString(R.string.redeem));
			WeakReference<Drawable> couponImageRef = cacher().getCouponsImage(couponDetailId);
			if (couponImageRef != null && couponImageRef.get() != null) {				
				couponImage.setBackgroundDrawable(couponImageRef.get());
			}		
		}
	}
	
    @Override
	public void onBackPressed() {    	
    	Intent data = new Intent();
    	data.putExtra(AppConstants.WAS_REDEEMED_EXTRA, wasRedeemed);
    	data.putExtra(AppConstants.COUPONID, couponDetailId);
    	// The caller must compare the result code with 1, which is not the same value as
    	// Activity.RESULT_OK.
    	setResult(1, data);
    	finish();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The request code is the resource id passed in startScanning, so other results, such as
		// the settings screen started with 0, are ignored.
		if (intent != null && requestCode == R.id.scan_activity_code) {
			String uuid = intent.getStringExtra(AppConstants.SCAN_RESULT);
			if (StringUtils.isNotEmpty(uuid)) {
				// If the last check-in was less than CHECKIN_INTERVAL milliseconds ago, the scan
				// is rejected and the interval is shown in hours.
				if ((System.currentTimeMillis() - lastChecking) < AppConstants.CHECKIN_INTERVAL) {
					String checkinIntervalFormat = getResources().getString(R.string.checkin_interval);
					ViewUtils.showDialog(CouponDetailActivity.this, 
							String.format(checkinIntervalFormat, AppConstants.CHECKIN_INTERVAL_IN_HOURS));
				} else {					
					// 1 means unlocked, 0 means counted but more needed, and anything else means
					// the code did not match or nothing was left to count.
					int checkinResult = increaseQrCheckin(uuid);
					if (checkinResult == 1) {
						ViewUtils.showDialog(CouponDetailActivity.this, R.string.have_unlocked_coupon);
						// Refreshes the labels so the unlocked description, image and redeem
						// action appear.
						updateRedeemButton();
					} else if (checkinResult == 0) {
						ViewUtils.showDialog(CouponDetailActivity.this, R.string.checking_more);
					} else {					
						ViewUtils.showDialog(CouponDetailActivity.this, R.string.checking_unsuccess);
					}
				}
			}
		}	
	}
    
    /**
     * A confirmation dialog on a custom layout; "yes" marks the coupon redeemed and shows the
     * redeemed label, "no" just dismisses it.
     */
    private void redeem() {
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		final View view = ViewUtils.loadLayout(getApplicationContext(), R.layout.common_dialog_layout);
		alertBuilder.setView(view);
		alertBuilder.setMessage(R.string.redeem_coupon);
		
		AlertDialog dialog = alertBuilder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						wasRedeemed = true;
						description.setText(infoItem.getDescription());
						findViewById(R.id.redeem_textview).setVisibility(View.VISIBLE);
						ViewUtils.showDialog(CouponDetailActivity.this, R.string.successfull_coupon_redeem);						
					}
					
				});
		
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog.show();
    }


	@Override
	protected void onStart() {
		super.onStart();
		if (locManager != null) {
			// Asks for GPS fixes at most every 1000 ms or 10 m of movement. Updates are registered
			// in onStart and removed in onStop, so they arrive only while the screen is visible.
			locManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 10, 
					getLocationListener());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		removeLocationListener();
	}
	
    private void initCheckinLocations() {
    	List<CouponsLocation> couponLocations = coupon.getLocations();
    	if (couponLocations != null) {    		
    		for (CouponsLocation item : couponLocations) {
    			// Skips locations whose coordinates the helper reports as empty, so they never
    			// appear on the map or get parsed later.
    			if (!StringUtils.checkTextFieldsOnEmpty(item.getLatitude(), item.getLongitude())) {
    				item.setCouponName(coupon.getTitle());
    				checkinLocations.add(item);
    			}
    		}
    	}
    }
    
    /*
	 * GPS Checkin
	 */
	private void initLocationManagerAndData() {    	
		// Check is GPS on
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
    	// Prompts the user to enable GPS if the provider is off; tracking still registers and
    	// simply gets no fixes until it is on.
    	checkGpsEnabling();
	}
	
	private void removeLocationListener() {
		if (locManager != null) {				
			// Removal works only because getLocationListener returns the same instance that
			// onStart registered.
			locManager.removeUpdates(getLocationListener());
		}
	}
	
	private void checkGpsEnabling() {
		final boolean isGPSEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGPSEnabled) {
			buildAlertMessageNoGps();
		}
	}
	
	private void buildAlertMessageNoGps() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.gps_disabled_info)
	           .setCancelable(false)
	           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, final int id) {
				   // Opens the system location settings; its request code 0 does not match the
				   // scan code, so onActivityResult ignores it.
				   Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   startActivityForResult(intent,0);
	               }
	           }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
    
	private LocationListener getLocationListener() {
		// Created lazily once and then reused for both registering and removing updates.
		if (locListener == null) {
			locListener = new MyLocationListener(); 
		}
		return locListener;		
	}
	
    private void updateLocationData(Location location) {
    	// A null fix keeps the previous location rather than clearing it.
    	if (location != null) {    		
    		currentLocation = location;
    	}
    	float distance = 0;
    	for (CouponItem.CouponsLocation checkin : checkinLocations) {
    		// If a coordinate fails to parse, that field keeps the Location default.
    		Location locItem = new Location("");
			try {
				locItem.setLatitude(Double.parseDouble(checkin.getLatitude()));
				locItem.setLongitude(Double.parseDouble(checkin.getLongitude()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			float currentDistance = location.distanceTo(locItem);
			// Zero doubles as "no distance yet", so the first location always sets it and later
			// ones replace it only if nearer.
			if (currentDistance < distance || distance == 0) {
				distance = currentDistance;
			}
		}
    }
    
    private void startScanning() {
    	final Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
    	// This request code is what onActivityResult matches to recognise scan results.
    	startActivityForResult(intent, R.id.scan_activity_code);
    }
    
    private int increaseQrCheckin(String uuid) {
    	boolean checkinWasChanged = false;
    	boolean couponUnlocked = false;
    	// The scanned text must equal the coupon code exactly. Trace: with a count of 2, a match
    	// leaves 1 and returns 0; a second match leaves 0 and returns 1.
    	if (uuid.equals(coupon.getCode())) {
    		if (checkinCount > 0) {
    			--checkinCount;
    			if (checkinCount == 0) {
        			couponUnlocked = true;
        		}
    			
    			coupon.setCheckinTarget(checkinCount);
    			checkinWasChanged = true;
    			
    			// Persists the new target so progress survives leaving the screen.
    			storeCoupon(coupon);
    		}
    	} 
    	if (checkinWasChanged) {	
    		lastChecking = System.currentTimeMillis();
    	}
    	
    	return couponUnlocked ? 1 : (checkinWasChanged ? 0 : -1);
    }
    
    private void gpsCheckin() {
    	// A missing fix is checked before the throttle, so the user learns about the location
    	// problem first.
    	if (currentLocation == null) {
    		ViewUtils.showDialog(CouponDetailActivity.this, R.string.location_absent);
    	} else if ((System.currentTimeMillis() - lastChecking) < AppConstants.CHECKIN_INTERVAL) {
    		String checkinIntervalFormat = getResources().getString(R.string.checkin_interval);
			ViewUtils.showDialog(CouponDetailActivity.this, String.format(checkinIntervalFormat, AppConstants.CHECKIN_INTERVAL_IN_HOURS));
    	} else {    		    				
			int checkinResult = increaseGpsCheckin();				
			if (checkinResult > 0) {
				ViewUtils.showDialog(CouponDetailActivity.this, R.string.have_unlocked_coupon);
				updateRedeemButton();
			} else if (checkinResult == 0) { 
				ViewUtils.showDialog(CouponDetailActivity.this, R.string.checking_more);
			} else if (checkinResult == -1) {				
				// After the failure dialog, opens a map of the user's position and all check-in
				// locations to show where to go.
				ViewUtils.showDialog(CouponDetailActivity.this, getString(R.string.checking_unsuccess), new Runnable() {
					
					@Override
					public void run() {
						final ArrayList<String> longitudes = new ArrayList<String>();
						final ArrayList<String> latitudes = new ArrayList<String>();
						final ArrayList<String> locationsName = new ArrayList<String>();
						final Intent showLocations = new Intent(getApplicationContext(), LocationView.class);
						// The user's own position goes first and is flagged with an extra so the
						// map can tell it apart from coupon locations.
						if (currentLocation != null) {
							showLocations.putExtra("has_user_location", true);
							longitudes.add(currentLocation.getLongitude() + "");
							latitudes.add(currentLocation.getLatitude() + "");
							locationsName.add(getString(R.string.your_location));
						}
						
						for (CouponsLocation item : checkinLocations) {
			    			longitudes.add(item.getLongitude() + "");
			    			latitudes.add(item.getLatitude() + "");
			    			locationsName.add(item.getCouponName());
			    		}					
						
						// The map is launched only if there is at least one point to show.
						if (longitudes.size() > 0) {
							showLocations.putStringArrayListExtra("latitudes", latitudes);
							showLocations.putStringArrayListExtra("longitudes", longitudes);
							showLocations.putStringArrayListExtra("ocations_name", locationsName);									
							startActivity(showLocations);							
						}								 	
					}					
				});
			}
    	}
    }
    
    /*
     * increaseGpsCheckin
     * @return 
     * 		1 - if coupon was unlocked
     * 		0 - if coupon haven't unlocked enough checking
     * 		-1 - if no checkin was made
     */
    private int increaseGpsCheckin() {
    	// At most one check-in per call: the loop stops at the first location within range.
    	boolean checkinWasChanged = false;
    	boolean couponUnlocked = false;
    	List<CouponsLocation> couponLocations = coupon.getLocations();
    	if (couponLocations != null) {		
    		for (CouponsLocation item : couponLocations) {
    			if (!StringUtils.checkTextFieldsOnEmpty(item.getLatitude(), item.getLongitude())) {
    				// Iterates the coupon's raw locations with the same emptiness filter as
    				// initCheckinLocations.
    				Location locItem = new Location("");
    				try {
    					locItem.setLatitude(Double.parseDouble(item.getLatitude()));
    					locItem.setLongitude(Double.parseDouble(item.getLongitude()));
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				float currentDistance = currentLocation.distanceTo(locItem);
    				// The threshold is FEET_DISTANCE converted to meters by dividing by
    				// METER_TO_FEET, because distanceTo returns meters.
    				if (currentDistance < AppConstants.FEET_DISTANCE / AppConstants.METER_TO_FEET) {
    					if (checkinCount > 0) {
    		    			--checkinCount;
    		    			if (checkinCount == 0) {
    		        			couponUnlocked = true;
    		        		}
    		    			
    		    			coupon.setCheckinTarget(checkinCount);
    		    			checkinWasChanged = true;
    		    			
    		    			storeCoupon(coupon);
    		    		}
    					// Stops at the first location in range even when no check-ins remain, so
    					// that case returns -1.
    					break;
    				}
    			}
    		}
    	}
    	if (checkinWasChanged) {	
    		lastChecking = System.currentTimeMillis();
    	}
    	return couponUnlocked ? 1 : (checkinWasChanged ? 0 : -1);
    }
    
    private void storeCoupon(CouponItem coupon) {
		// The coupon is wrapped in a one-element list because the storage call takes a list.
		List<CouponItem> dataToStore = new ArrayList<CouponItem>();
		dataToStore.add(coupon);
		StorageKeeper.instance().addCoupons(dataToStore);
    }
    
    /**
     * Feeds each fix into updateLocationData; the provider and status callbacks do nothing.
     */
    private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			updateLocationData(loc);			
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

    }
    
}
