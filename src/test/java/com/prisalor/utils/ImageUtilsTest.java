/*
 * Tests the static image cache through its shared fields, which each test resets first so earlier
 * loads count toward neither size nor order. Each image is fetched by URL into a fresh ImageView
 * and read back from its drawable once the view turns visible. The eviction test also restarts the
 * test server on a temporary folder that holds a generated image.
 */
package com.prisalor.utils;

import static com.prisalor.utils.ImageUtils.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prisalor.AppTestCase;
import com.prisalor.layout.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageUtilsTest extends AppTestCase {

	static final String URL = "http://www.appbuilder.example/gallery_images/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clear() {
		cache.clear();
		imageCacheRequestedOrder.clear();
		overallSize = 0;
	}

	private Bitmap load(String url, boolean reflect) throws Exception {
		final ImageView v = new ImageView(RuntimeEnvironment.getApplication());
		updateImage(URL + url, v, new ProgressBar(v.getContext()), reflect);
		// 0 is View.VISIBLE, so the drawable is read only after this wait ends.
		waitUntil(() -> v.getVisibility() == 0);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** A second load comes from the cache, the reflection is 1.5 times as tall, suffixes give button styles. */
	@Test
	public void cacheAndStyles() throws Exception {
		final Bitmap first = load("7.jpg", false);
		assertSame(first, load("7.jpg", false));
		// A 100-pixel-tall image must reflect to 150 pixels; integer division rounds odd heights
		// down.
		assertEquals(first.getHeight() * 3 / 2, load("7.jpg", true).getHeight());
		ButtonData data = defineDrawableStructure("b6OIX1gAAAABJRU5ErkJggg==");
		assertEquals(R.drawable.button_blue_src, data.getDrawableResourceId());
		assertEquals(0xffffffff, data.getTextColorId());
		data = defineDrawableStructure("bIOTmdMgAAAAASUVORK5CYII=");
		assertEquals(R.drawable.button_light_gray_src, data.getDrawableResourceId());
		assertEquals(0xff000000, data.getTextColorId());
		assertNull(defineDrawableStructure("b"));
	}

	/** Past MAX_STORAGE_SIZE the least recently used bitmap goes; one over MAX_BITMAP_SIZE is not kept. */
	@Test
	public void eviction() throws Exception {
		// The query strings make distinct cache keys for one image file.
		load("7.jpg?a", false);
		load("7.jpg?b", false);
		// The reload of a runs before the assignment, which leaves b least recently used; the
		// total is then set so that one more bitmap of the same size overflows, and loading c
		// evicts b.
		overallSize = MAX_STORAGE_SIZE - load("7.jpg?a", false).getByteCount() + 1;
		load("7.jpg?c", false);
		assertEquals(List.of(URL + "7.jpg?a", URL + "7.jpg?c"), imageCacheRequestedOrder);
		assertEquals(2, cache.size());
		// Type 1 is TYPE_INT_RGB; the empty data file shares this temporary folder with
		// gallery_images.
		ImageIO.write(new BufferedImage(2000, 60, 1), "png", new File(tmp.newFolder("gallery_images"), "9.jpg"));
		final File data = tmp.newFile();
		Files.writeString(data.toPath(), "{}");
		server.stop();
		server = startServer(data);
		assertEquals(2000, load("9.jpg", false).getWidth());
		assertFalse(cache.containsKey(URL + "9.jpg"));
	}
}
