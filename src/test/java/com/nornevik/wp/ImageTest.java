/*
 * Checks image thumbnails end to end against a fake server that returns scaled-down images. A
 * folder of generated PNGs is served, the viewer is opened from a list row and swiped, and images
 * are queued for download. The files under the local .thumbnail directory and the bitmaps on
 * screen are then compared with the sizes the server sends. Files named KT2 plus the gcid hold the
 * viewer's large thumbnails, and KT plus the gcid the list's small ones. Decoding and downloads
 * run off the main thread, so results are polled with waitFor.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.imageview.ViewImage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Images of a folder open in the viewer with the server's large thumbnails; list rows get small ones. */
public class ImageTest extends TransferTestBase {
	/**
	 * Draws a one-pixel diagonal in the given colour on black, so images of one size still differ
	 * in content. For 2048x1024, x = 2000 puts the pixel at y = 2000 * 1024 / 2048 = 1000.
	 */
	static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) img.setRGB(x, x * h / w, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	@Test
	public void viewerShowsLargeThumbnailsSwipesAndDownloads() throws Exception {
		byte[] p1 = png(2048, 1024, 0xff0000), p2 = png(2048, 1024, 0x00ff00), p3 = png(2048, 1024, 0x0000ff);
		// fileList takes path and byte pairs; t.txt reuses p1's bytes but is a text row.
		FileList list = fileList("pics@nornevik.example", "/p1.png", p1, "/p2.png", p2, "/p3.png", p3, "/t.txt", p1);
		ListView lv = list.findViewById(R.id.file_listview);
		tap(lv, row(lv, "p2.png"));
		ViewImage viewer = next(list, ViewImage.class);
		ViewSwitcher pictures = viewer.findViewById(R.id.viewswitcher);
		FileInfo f2 = (FileInfo) lv.getAdapter().getItem(row(lv, "p2.png"));
		// The large thumbnail is stored under the local root as .thumbnail/KT2 followed by the
		// gcid and .jpg.
		File large = new File(localRoot(), ".thumbnail/KT2" + f2.getGcid() + ".jpg");
		waitFor(() -> shown(pictures) != null);
		// The original is 2048 wide, so a 1024-wide file proves the viewer stored the server's
		// thumbnail and not the original.
		assertEquals(1024, ImageIO.read(large).getWidth()); // the server's type 2 thumbnail, 1024x512
		// The bitmap shown keeps the 2:1 shape of the source image.
		assertEquals(shown(pictures).getWidth(), 2 * shown(pictures).getHeight()); // decoded from it for the screen

		// With direction -1 the swipe goes from p2 to p3, which is then downloaded; the two swipes
		// back reach p1.
		swipe(pictures, -1); // to the next image
		downloadShown(viewer);
		waitFor(() -> same(new File(localRoot(), "p3.png"), p3));
		swipe(pictures, 1); // back twice: p1
		swipe(pictures, 1);
		downloadShown(viewer);
		waitFor(() -> same(new File(localRoot(), "p1.png"), p1));
		// p2 was only viewed, so no download of it should exist.
		assertFalse(new File(localRoot(), "p2.png").exists());
	}

	@Test
	public void leavingTheViewerStopsItsThumbnailDownloads() throws Exception {
		// Twelve path and byte pairs, each with its own colour: i = 0 gives 0x101010 and i = 11
		// gives 0xc0c0c0.
		Object[] files = new Object[24];
		for (int i = 0; i < 12; i++) {
			files[2 * i] = "/q" + i + ".png";
			files[2 * i + 1] = png(64, 32, 0x101010 * (i + 1));
		}
		FileList list = fileList("leave@nornevik.example", files);
		ListView lv = list.findViewById(R.id.file_listview);
		tap(lv, row(lv, "q0.png"));
		// The viewer is paused, stopped and destroyed straight after it starts.
		open(ViewImage.class, shadowOf(list).getNextStartedActivity()).pause().stop().destroy(); // left at once
		// Sleeps in real time so that any fetches that kept running would have written their files
		// by now.
		Thread.sleep(4000);
		String[] fetched = new File(localRoot(), ".thumbnail").list((d, n) -> n.startsWith("KT2"));
		// The list is null if the directory was never made; fewer than 12 files means the fetches
		// did not all complete.
		assertTrue(fetched == null || fetched.length < 12);
	}

	@Test
	public void listRowsShowSmallThumbnailsWhenPreviewIsOn() throws Exception {
		byte[] wide = png(200, 100, 0xff0000);
		signIn("icons@nornevik.example");
		// Preview is turned off before the list is built, so its rows start without thumbnails.
		preview(false);
		FileList list = fileList("icons@nornevik.example", "/wide.png", wide, "/t.txt", wide);
		ListView lv = list.findViewById(R.id.file_listview);
		// Pausing and resuming brings the screen back, which is when visible rows would ask for
		// their thumbnails.
		listScreen.pause().resume(); // back on the screen: visible image rows would get their thumbnails
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		FileInfo f = (FileInfo) lv.getAdapter().getItem(row(lv, "wide.png"));
		assertFalse(new File(localRoot(), ".thumbnail/KT" + f.getGcid() + ".jpg").exists()); // not fetched
		assertNull(icon(lv, "wide.png"));

		preview(true);
		listScreen.pause().resume();
		waitFor(() -> icon(lv, "wide.png") != null);
		// The 200x100 image comes back as the server's 50x25 small thumbnail.
		assertEquals(50, icon(lv, "wide.png").getWidth()); // the server's type 0 thumbnail, 50x25
		assertEquals(25, icon(lv, "wide.png").getHeight());
	}

	@Test
	public void gridCellsScrolledToGetTheirThumbnails() throws Exception {
		Object[] files = new Object[40];
		for (int i = 0; i < 20; i++) {
			// %02d gives the names g00 to g19.
			files[2 * i] = String.format("/g%02d.png", i);
			files[2 * i + 1] = png(40, 20, 0x10 * (i + 1));
		}
		FileList list = fileList("grid@nornevik.example", files);
		click(list.findViewById(R.id.btn_change_view));
		GridView grid = list.findViewById(R.id.file_gridview);
		// Moves the grid to position 20, the item whose small thumbnail is expected below.
		grid.setSelection(20);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Calls the list's scroll callback directly with the idle state, standing in for the end
		// of a scroll.
		list.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the grid's scroll ends at its last cell
		FileInfo last = (FileInfo) grid.getAdapter().getItem(20);
		waitFor(() -> new File(localRoot(), ".thumbnail/KT" + last.getGcid() + ".jpg").exists());
	}

	/** The setting as the settings screen stores it. */
	private static void preview(boolean on) {
		// Changes the user settings object and saves it, the same way the settings screen stores
		// the flag.
		UserInfoPreference settings = AppInitializer.getInstance().getUserInfoPreference();
		settings.getUserSettingInfo().setIconPreview(on);
		settings.save();
	}

	/** The row's thumbnail, null while it shows the icon of its file type. */
	private static Bitmap icon(ListView lv, String name) {
		int i = row(lv, name);
		ImageView v = show(lv, i).findViewById(R.id.file_type_icon);
		// getIcon true means the row holds a thumbnail, whose drawable is then read as a
		// BitmapDrawable.
		return ((FileInfo) lv.getAdapter().getItem(i)).getIcon() ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	private static Bitmap shown(ViewSwitcher pictures) {
		ImageView v = (ImageView) pictures.getCurrentView();
		// Returns null until the switcher's current view has a bitmap drawable.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** A quick horizontal swipe on the picture: direction -1 to the left, 1 to the right. */
	private void swipe(ViewSwitcher pictures, int direction) {
		View v = pictures.getCurrentView();
		long t = SystemClock.uptimeMillis();
		// The gesture is centred on x = 240: direction -1 runs 390, 240, 90 and direction 1 runs
		// 90, 240, 390, each within 40 ms.
		float x = 240 - direction * 150;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + direction * 150, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + direction * 300, 300, 0));
		// Idling the looper runs the handlers posted by the gesture before the next check.
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the picture shows the bar, whose download button queues the image shown. */
	private void downloadShown(ViewImage viewer) {
		View v = ((ViewSwitcher) viewer.findViewById(R.id.viewswitcher)).getCurrentView();
		long t = SystemClock.uptimeMillis();
		// The tap is sent only when the bar is hidden, so a download right after another reuses
		// the bar already shown.
		if (viewer.findViewById(R.id.image_brower_menu).getVisibility() != View.VISIBLE) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 300, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 300, 0));
			// Advances the main looper half a second so that delayed tap handling runs before the
			// bar is checked.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.image_brower_menu).getVisibility());
		click(viewer.findViewById(R.id.layout_image_download));
		// The toast confirms that the image was added to the download list.
		waitToast(R.string.message_add_down_list);
	}
}
