/*
 * Shows one gallery image full screen and lets horizontal flings step through a list held in a
 * static field. The launching intent supplies the first item and its position. galleryItems must
 * be set through setGalleryItems before a fling, since each step reads the next item from it by
 * currentPos.
 */
package com.prisalor.layout.views;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prisalor.layout.R;
import com.prisalor.model.GalleryData;
import com.prisalor.utils.ImageUtils;

import java.util.List;

public class GalleryPreview extends CommonView {

	public static final String GALLERY_PREVIEW_EXTRA = "gallery_preview_extra";
	public static final String GALLERY_CURRENT_POS_EXTRA = "gallery_current_position_extra";

	/**
	 * A fling counts only when it moves more than GESTURE_MIN_DISTANCE pixels sideways and faster
	 * than this many pixels per second.
	 */
	public static final int GESTURE_VELOCITY = 200;
	public static final int GESTURE_MIN_DISTANCE = 120;

	/**
	 * Static, so it is shared by every preview and outlives each one.
	 */
	private static List<GalleryData.Item> galleryItems;

	private ImageView imageView;
	private ProgressBar imageProgressBar;
	private int currentPos = 0;
	private final GestureDetector gestureDetector = new GestureDetector(new ImageGestureListener());
	
	public static List<GalleryData.Item> getGalleryItems() {
		return galleryItems;
	}

	public static void setGalleryItems(List<GalleryData.Item> galleryItems) {
		GalleryPreview.galleryItems = galleryItems;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.gallery_preview_layout;
	}
	
	@Override
	protected boolean shouldShowTabMenu() {
		return false;
	}
	
	@Override
	protected boolean hasTitleBar() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imageView = (ImageView) findViewById(R.id.gallery_image_preview);
		imageProgressBar = (ProgressBar) findViewById(R.id.gallery_preview_progressbar);
		
		final GalleryData.Item item = (GalleryData.Item) getIntent().getSerializableExtra(GALLERY_PREVIEW_EXTRA);
		currentPos = getIntent().getIntExtra(GALLERY_CURRENT_POS_EXTRA, 0);
		setImage(item);
		
		final ViewGroup rootView = (ViewGroup) findViewById(R.id.gallery_preview_root);
		rootView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning true claims the whole touch stream, so the detector gets the down
				// event it needs to report a fling.
				return true;
			}
		});
	}

	private void setImage(final GalleryData.Item item) {
		if (item != null) {
			// The image address is built from the item id; a null item leaves the current image.
			final String url = String.format("http://www.appbuilder.example/gallery_images/%s.jpg", item.getId());
			ImageUtils.updateImage(url, imageView, imageProgressBar);
		}
	}
	
	private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Right-to-left moves forward: a swipe from x 400 to 200 at 900 px/s passes both
			// tests. With 5 items, position 4 stays put; -1 blocks moving forward and 0 blocks
			// moving back.
			if (e1.getX() - e2.getX() > GESTURE_MIN_DISTANCE && Math.abs(velocityX) > GESTURE_VELOCITY) {
				// fling to the next image
				if (currentPos != -1 && currentPos + 1 < galleryItems.size()) {
					currentPos++;
					GalleryData.Item item = galleryItems.get(currentPos);
					setImage(item);
				}
            } else if (e2.getX() - e1.getX() > GESTURE_MIN_DISTANCE && Math.abs(velocityX) > GESTURE_VELOCITY) {
            	// fling to the previous image
            	if (currentPos > 0) {
            		currentPos--;
            		GalleryData.Item item = galleryItems.get(currentPos);
					setImage(item);	
            	}
            }
			return true;
		}
	}
}
