package com.prisalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.prisalor.api.AppHttpUtils;

/**
 * Downloads an image on a background thread, decodes it no smaller than the given size and hands
 * it to the requester on the main thread (null on failure).
 */
public class ImageDownloader {

	public interface BitmapRequester {
		void onBitmap(Bitmap bitmap);
	}

	/**
	 * The download starts in the constructor, so the object need not be kept.
	 */
	public ImageDownloader(final String url, final int width, final int height, final BitmapRequester requester) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					final byte[] data = AppHttpUtils.download(url);
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// This pass reads only the size and allocates no pixels. Data that is not an
					// image leaves both sizes at -1, so the loop stays at 1 and the decode below
					// gives null.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					int sampleSize = 1;
					// Doubles while one more halving still meets both bounds. Example: a 1000x800
					// image asked for at 200x200 gives 4, decoding to about 250x200.
					while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
						sampleSize *= 2;
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				// The result always reaches the requester on the main thread.
				handler.post(new Runnable() {
					public void run() {
						requester.onBitmap(result);
					}
				});
			}
		}).start();
	}
}
