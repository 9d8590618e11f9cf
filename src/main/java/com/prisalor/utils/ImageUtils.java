/*
 * Loads remote images into views through a static in-memory bitmap cache with least-recently-used
 * eviction, and maps button image strings to a text color and drawable pair. updateImage looks up
 * the URL first. On a hit it shows the bitmap at once. On a miss it starts an ImageDownloader
 * whose callback caches the result and then passes it to a view-specific setter. cache,
 * imageCacheRequestedOrder and overallSize are shared static state that storeBitmap and
 * restoreBitmap keep in step. Helpers also decode down-sampled files and build mirrored
 * reflections, and ButtonData carries the result of defineDrawableStructure.
 */
package com.prisalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prisalor.layout.R;
import com.prisalor.utils.ImageDownloader.BitmapRequester;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImageUtils {

	public static final int ImageSize = 100;
	
	/**
	 * Bitmaps whose estimated size (width × height × 4 bytes) exceeds this are never cached;
	 * 300×300×4 = 360000 fits, 400×300×4 = 480000 does not.
	 */
	final static long MAX_BITMAP_SIZE = 450000;
	/**
	 * Upper bound on the summed estimated size of cached bitmaps, equal to 25 bitmaps of the
	 * largest cacheable size (11250000 / 450000).
	 */
	final static long MAX_STORAGE_SIZE = 11250000;

	/**
	 * Cache keys in access order, least recently used at the head; storeBitmap appends a key only
	 * when it was not already cached, and restoreBitmap moves it to the tail, so each key appears
	 * once.
	 */
	static List<String> imageCacheRequestedOrder = new LinkedList<String>();
	/**
	 * Keyed by image URL.
	 */
	static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * Running total of the estimated sizes of the cached bitmaps, counted at 4 bytes per pixel.
	 */
	static long overallSize = 0;

	public static ImageDownloader updateImage(String url, ImageView imageView, ProgressBar progressBar) {
		return updateImage(url, imageView, progressBar, false);
	}
	
	/**
	 * On a hit, shows the cached image, hides the progress bar and returns null; on a miss, shows
	 * the progress bar and returns the started downloader, whose callback fills the view later.
	 */
	public static ImageDownloader updateImage(String url, final ImageView imageView, ProgressBar progressBar, boolean useImageReflection) {
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! thumbnail url = "+url);
		Bitmap bitmap = restoreBitmap(url);
		
		// Shows the progress bar before the cache result is known; the hit branch swaps back, so a
		// hit never leaves the bar showing.
		switchVisibility(progressBar, imageView);
		
		ImageDownloader imageDownloader = null;
		if(bitmap == null) {
			// Requests the image at a fixed 50 by 50; the callback caches it, sets it on the view
			// and swaps visibility back.
			imageDownloader = requestBitmap(getImageViewBitmapSetter(imageView, progressBar, useImageReflection), 50, 50, url);
		} else {
			switchVisibility(imageView, progressBar);
		}
		// On a miss the bitmap is null and createReflectedImages passes null through, so the view
		// is cleared until the download callback runs.
		imageView.setImageBitmap(useImageReflection?createReflectedImages(bitmap):bitmap);

		return imageDownloader;
	}
	
	/**
	 * Shows the image as the view's background, with no progress indicator; returns null on a
	 * cache hit.
	 */
	public static ImageDownloader updateImage(String url, View view) {
		
		Bitmap bitmap = restoreBitmap(url);
		
		ImageDownloader imageDownloader = null;
		if(bitmap == null) {
			imageDownloader = requestBitmap(getViewBitmapSetter(view), 50, 50, url);
		} 
		// Runs before any download finishes, so on a miss it gets the null bitmap; the setter from
		// getViewBitmapSetter replaces the background when the image arrives.
		view.setBackgroundDrawable(new BitmapDrawable(bitmap));

		return imageDownloader;
	}

	/**
	 * Decodes in two passes, first bounds only, then pixels with a sample factor from the smaller
	 * ratio; a 2000×1000 file with height 200 and width 200 gives min(1000/200, 2000/200) = 5,
	 * which the decoder may round down to a power of two.
	 */
	public static Bitmap getBitmapByPath(String imagePath, int height, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outHeight and outWidth without allocating pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.min(options.outHeight / height, options.outWidth / width);
		return BitmapFactory.decodeFile(imagePath, options);
	}
	
	/**
	 * Tests the end of buttonImage against fixed suffixes in order and returns the first match's
	 * text color and background drawable; returns null when none match and throws
	 * NullPointerException on a null argument.
	 */
	public static ButtonData defineDrawableStructure(String buttonImage) {
		ButtonData resultData = null;
		
		if (buttonImage.endsWith("IOTmdMgAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_light_gray_src);
		} else if (buttonImage.endsWith("6OIX1gAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_blue_src);
		} else if (buttonImage.endsWith("Hi2+x6AAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_light_green_src);
		} else if (buttonImage.endsWith("OweKgAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_green_src);
		} else if (buttonImage.endsWith("bDLs+QAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_light_blue_src);
		} else if (buttonImage.endsWith("KlTeXW6gAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_purple_src);
		} else if (buttonImage.endsWith("X73BbwEGAAiwWzbf/TokAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_orange_src);
		} else if (buttonImage.endsWith("+8CDACMseYJGAH4fwAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_blue_turquoise_src);
		} else if (buttonImage.endsWith("ADUXgBOozxYZQAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_turquoise_src);
		} else if (buttonImage.endsWith("4IsAAVi10QtNWoUYAAAAASUVORK5CYII=")) {
			// The only entry that sets needInvertIcon; all others leave it false.
			resultData = new ButtonData(Color.BLACK, R.drawable.button_white_gray_src, true);
		} else if (buttonImage.endsWith("PwUYAIXg5w17P5dCAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_gray_src);
		} else if (buttonImage.endsWith("cFPAQYA4aeuzu4JEkUAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_dark_blue_src);
		} else if (buttonImage.endsWith("7ghwADACN3Mm5BI/5wAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_pink_red_src);
		} else if (buttonImage.endsWith("f4IcAAJvF/WWrFyAEAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_light_dark_green_src);
		} else if (buttonImage.endsWith("EGAAF4Hu7F/OFIAAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_bright_green_src);
		} else if (buttonImage.endsWith("AfYVHUm3ZDfAAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_light_dark_blue_src);
		} else if (buttonImage.endsWith("gjwAAygVj5tPK8KAAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_drak_orange_src);
		} else if (buttonImage.endsWith("AAwD23VzxkcobXAAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_yellow_src);
		} else if (buttonImage.endsWith("4MfAgwAlvBaRNN5LLAAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_light_red_src);
		} else if (buttonImage.endsWith("fBTgAEAds9aDVOX220AAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_bright_pink_src);
		} else if (buttonImage.endsWith("Wk72zwS4ABAKaCjYgOczy1AAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_bright_light_dark_src);
		} else if (buttonImage .endsWith("spmbvp/wswAB4hrpJtrLrXAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_icon1_src);
		
		} else if (buttonImage .endsWith("1Y9W62/wUYAO/rWvIpTePSAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon2_src);
		} else if (buttonImage .endsWith("6Lr0v8CDAArgqZvk9gFAAAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon3_src);
		} else if (buttonImage .endsWith("9rJsJ0DvtPwIMAJouqsqC4IooAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon4_src);
		} else if (buttonImage .endsWith("CFxlqRr/nwADAMDebinjdAtkAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.WHITE, R.drawable.button_icon5_src);
		} else if (buttonImage .endsWith("XKrzvpPgAEAcXYLfE1qh/sAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon6_src);
		} else if (buttonImage .endsWith("N9k8O/AgwAxUpWx1Brd3oAAAAASUVORK5CYII=")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon7_src);
		} else if (buttonImage .endsWith("MmDA/4TYAD4DlmFi17FNAAAAABJRU5ErkJggg==")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon8_src);
		} else if (buttonImage .endsWith("0pxIbCz6V4ABAKsWznFslKLnAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon9_src);
		} else if (buttonImage .endsWith("okj0sX+R4ABALPOID8OTn/lAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon10_src);
		} else if (buttonImage .endsWith("8Vzx0hfwUYAI8Ee5ushPHrAAAAAElFTkSuQmCC")) {
			resultData = new ButtonData(Color.BLACK, R.drawable.button_icon11_src);
		}
		return resultData;
	}

	/**
	 * Wraps the caller's callback so each delivered bitmap is cached under its URL before the
	 * caller receives it.
	 */
	private static ImageDownloader requestBitmap(final BitmapRequester requestor,
			final int w, final int h, final String url) {
		return new ImageDownloader(url, w, h, new BitmapRequester() {
			public void onBitmap(Bitmap bitmap) {
				// Caching before delivery means a later updateImage for the same URL is served
				// from the cache.
				storeBitmap(url, bitmap);
				requestor.onBitmap(bitmap);
			}
		});
		
	}

	/**
	 * Ignores null keys or bitmaps and oversized bitmaps, evicts from the least recently used end
	 * until the new bitmap fits, then inserts it.
	 */
	private static void storeBitmap(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		// For example, 200×150 pixels gives 200 × 150 × 4 = 120000.
		long bitmapSize = bitmap.getWidth() * bitmap.getHeight() * 4;
		if (bitmapSize > MAX_BITMAP_SIZE)
			return;
		// Stops once the order list is empty, so a bitmap is still added even when it cannot fit
		// within the limit.
		while ((overallSize + bitmapSize) > MAX_STORAGE_SIZE
				&& imageCacheRequestedOrder.size() > 0) {
			String keyToRemove = imageCacheRequestedOrder.remove(0);
			Bitmap bitmapToRemove = cache.get(keyToRemove);
			cache.remove(keyToRemove);
			// A listed key with no cached bitmap subtracts nothing from the running total.
			if (bitmapToRemove != null) {
				long bitmapToRemoveSize = bitmapToRemove.getWidth()
						* bitmapToRemove.getHeight() * 4;
				overallSize -= bitmapToRemoveSize;
			}
		}
		overallSize += bitmapSize;
		Log.d("ImageCache",
				String.format("current size of cache: %d", overallSize));
		// A key that was already cached keeps its place in the order list, so the list is not
		// given a second copy.
		Bitmap oldBitmapWithThisKey = cache.put(key, bitmap);
		if (oldBitmapWithThisKey == null) {
			imageCacheRequestedOrder.add(key);
		}
	}

	/**
	 * Returns the cached bitmap and marks it most recently used by moving its key to the tail; on
	 * a miss, returns null and leaves the order unchanged.
	 */
	private static Bitmap restoreBitmap(String key) {
		Bitmap output = cache.get(key);
		if (output == null) {
			return null;
		} else {
			// LinkedList.remove(Object) scans the list, so each hit costs time linear in the
			// number of cached keys.
			imageCacheRequestedOrder.remove(key);
			imageCacheRequestedOrder.add(key);
			return output;
		}
	}

	/**
	 * Builds the download callback for an ImageView: sets the bitmap, reflected if requested, then
	 * hides the progress bar.
	 */
	private static BitmapRequester getImageViewBitmapSetter(final ImageView imageView, final ProgressBar progressBar, final boolean useReflection) {
		BitmapRequester requestor = new BitmapRequester() {
			public void onBitmap(Bitmap bitmap) {
				imageView.setImageBitmap(useReflection?createReflectedImages(bitmap):bitmap);
				switchVisibility(imageView, progressBar);
			}
		};

		return requestor;
	}
	
	private static BitmapRequester getViewBitmapSetter(final View view) {
		BitmapRequester requestor = new BitmapRequester() {
			public void onBitmap(Bitmap bitmap) {
				view.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		};

		return requestor;
	}
	
	
	/**
	 * Does nothing unless both views are non-null, so a null progress bar leaves both views'
	 * visibility as it was.
	 */
	private static void switchVisibility(View viewToShow, View viewToHide) {
		if(viewToHide != null && viewToShow != null) {
			viewToHide.setVisibility(View.GONE);
			viewToShow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns a bitmap 1.5 times as tall: the original on top and its lower half flipped below a
	 * 4-pixel gap, faded out; a 100×80 image gives a 100×120 result with rows 40–79 mirrored
	 * starting at y = 84.
	 */
	private static Bitmap createReflectedImages(Bitmap originalImage) {
        
		if(originalImage == null) return null;
		
		final int reflectionGap = 4;
		final float imageReflectionRatio = 0.5f;
        
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        
        Matrix matrix = new Matrix();
        // Flips vertically, so the last row of the source half becomes the first row of the
        // reflection.
        matrix.preScale(1, -1);
        
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, (int)(height*imageReflectionRatio), 
        											width, (int)(height - height*imageReflectionRatio), matrix, false);
        Bitmap withReflection = Bitmap.createBitmap(width, (int)(height + height* imageReflectionRatio), Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(withReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
        
        Paint paint = new Paint();
        // Alpha runs from 0x70 at the original's bottom edge down to zero at the bottom of the
        // output.
        LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, 
        		withReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, 
        		Shader.TileMode.CLAMP);
        
        paint.setShader(shader);
        // DST_IN keeps the pixels already drawn and scales them by the gradient's alpha, fading
        // the reflection instead of painting white over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        canvas.drawRect(0, height, width, withReflection.getHeight() + reflectionGap, paint);
        
        return withReflection;
	}

	/**
	 * Result of defineDrawableStructure; textColorId holds a color value such as Color.BLACK, not
	 * a resource id, while drawableResourceId is a drawable resource.
	 */
	public static class ButtonData {
		private int textColorId;
		private int drawableResourceId;
		/**
		 * Stays false when the two-argument constructor is used.
		 */
		private boolean needInvertIcon;
		
		public ButtonData(int textColorId, int drawableResourceId) {
			this.textColorId = textColorId;
			this.drawableResourceId = drawableResourceId;
		}
		
		public ButtonData(int textColorId, int drawableResourceId, boolean needInvertIcon) {
			this(textColorId, drawableResourceId);
			this.needInvertIcon = needInvertIcon;
		}

		public int getTextColorId() {
			return textColorId;
		}

		public void setTextColorId(int textColorId) {
			this.textColorId = textColorId;
		}

		public int getDrawableResourceId() {
			return drawableResourceId;
		}

		public void setDrawableResourceId(int drawableResourceId) {
			this.drawableResourceId = drawableResourceId;
		}

		public boolean isNeedInvertIcon() {
			return needInvertIcon;
		}

		public void setNeedInvertIcon(boolean needInvertIcon) {
			this.needInvertIcon = needInvertIcon;
		}
	}
}
