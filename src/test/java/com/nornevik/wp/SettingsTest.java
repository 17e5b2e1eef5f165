/*
 * Tests the preferences screen against the UserSettingInfo held by AppInitializer. Toggling each
 * checkbox entry flips its stored value, the image-compress dialog stores its seek bar values,
 * values survive a restart, and the thumbnail job follows the icon preview flag. A second test
 * seeds the SharedPreferences keys of an older install and runs the compatibility migration. It
 * then checks the traffic summary before and after the reset button. KEYS, TITLES and values()
 * share one order, so index i names the same setting in all three.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.SeekBar;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.util.Common;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each settings entry changes what it names, is kept across a restart, and the jobs reading it follow it. */
public class SettingsTest extends AppTestBase {
	/**
	 * Parallel to TITLES and to the array values() returns; a mismatch in order would pair a key
	 * with the wrong flag in the assertions.
	 */
	private static final String[] KEYS = {"image_compress", "icon_preview", "media_monitor", "lan_download", "close_prompt"};
	private static final int[] TITLES = {R.string.setting_image_compress, R.string.setting_icon_preview_sync,
			R.string.setting_monitor_media_folder, R.string.setting_lan_download, R.string.setting_close_ok_prompt};

	/**
	 * Read anew on each call, so callers see values stored since the last read.
	 */
	private static UserSettingInfo setting() {
		return AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
	}

	private static boolean[] values() {
		UserSettingInfo s = setting();
		return new boolean[] {s.isImageCompress(), s.isIconPreview(), s.isMediaMonitor(), s.isLanDownload(), s.isClosePrompt()};
	}

	/**
	 * Clicks a button of the most recent dialog, then idles the main looper so the handler's
	 * posted work is done before the next assertion.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Scans the list's current items and returns false while the list is empty, so waitFor can
	 * poll it.
	 */
	private static boolean shows(ListView files, String name) {
		for (int i = 0; i < files.getCount(); i++)
			if (name.equals(((FileInfo) files.getItemAtPosition(i)).getFileName())) return true;
		return false;
	}

	/**
	 * Finds the row whose title equals the string for title and returns its summary through
	 * String.valueOf, so a null summary comes back as "null". Returns null when no row has that
	 * title.
	 */
	private static String summary(PreferenceActivity screen, int title) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Preference p = (Preference) list.getItemAtPosition(i);
			if (screen.getString(title).equals(p.getTitle())) return String.valueOf(p.getSummary());
		}
		return null;
	}

	/**
	 * True once any recorded server request contains "/thumbnail". The second half of the test
	 * clears the request log, so only later requests count.
	 */
	private boolean thumbnailAsked() {
		return server.requests().stream().anyMatch(r -> r.contains("/thumbnail"));
	}

	@Test
	public void entriesChangeWhatTheyNameAndAreKept() throws Exception {
		String user = signIn("settings@nornevik.example");
		server.putFile(user, "/one.jpg", new byte[] {1, 2, 3});
		ActivityController<FileList> list = open(FileList.class, null);
		ListView files = (ListView) list.get().findViewById(R.id.file_listview);
		waitFor(() -> shows(files, "one.jpg"));
		// Icon previews are on by default: back on the list, its image gets a thumbnail.
		list.pause().resume();
		waitFor(this::thumbnailAsked);

		shadowOf(list.get()).clickMenuItem(R.id.menu_setting);
		Preferences prefs = next(list.get(), Preferences.class);
		clickPreference(prefs, R.string.setting_image_compress_message);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seek_image_quality)).setProgress(40);
		((SeekBar) dialog.findViewById(R.id.seek_image_size)).setProgress(20);
		// After OK, the quality and size read back below are 50 and 30: ten above the progress
		// values 40 and 20 set here.
		press(DialogInterface.BUTTON_POSITIVE);
		// The snapshot is taken after the compress dialog closes, so the flips checked below come
		// only from one click on each of the five titles.
		boolean[] before = values();
		for (int title : TITLES) clickPreference(prefs, title);
		for (int i = 0; i < KEYS.length; i++) assertNotEquals(KEYS[i], before[i], values()[i]);

		// The same checks after restart(list) show the flipped values were kept.
		restart(list);
		for (int i = 0; i < KEYS.length; i++) assertNotEquals(KEYS[i], before[i], values()[i]);
		assertEquals(50, setting().getImageQuality());
		assertEquals(30, setting().getImageSize());
		// A freshly opened screen must show each checkbox in its flipped state.
		prefs = open(Preferences.class, null).get();
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(KEYS[i], !before[i], ((CheckBoxPreference) prefs.findPreference(KEYS[i])).isChecked());
		// Icon previews now off: back on the list, its new image gets no thumbnail.
		server.requests().clear();
		// two.jpg is new, so any thumbnail request would have to be for it.
		server.putFile(user, "/two.jpg", new byte[] {4, 5, 6});
		list = open(FileList.class, null);
		ListView again = (ListView) list.get().findViewById(R.id.file_listview);
		waitFor(() -> shows(again, "two.jpg"));
		list.pause().resume();
		// The looper is idled so work started by resume runs before the negative check, since an
		// absence cannot be waited for.
		ShadowLooper.idleMainLooper();
		assertFalse(thumbnailAsked());
	}

	@Test
	public void trafficOfAnUpgradedInstallIsKeptAndReset() throws Exception {
		// Seeds the keys the older install stores. Traffic is 5L << 20 = 5242880 bytes in total
		// and 2L << 20 = 2097152 bytes this month. The password is stored as its MD5.
		context().getSharedPreferences("nornevik", Context.MODE_PRIVATE).edit().putString("userName", "old@nornevik.example")
				.putString("uid", "1").putString("sid", "s").putString("password", md5(PASSWORD)).putString("upUrl", "u")
				.putString("upgradeUrl", "g").putLong("traffic_total", 5L << 20).putLong("traffic_month", 2L << 20).commit();
		// The migration runs before restart(), so the reopened screen reads whatever it moved.
		NornevikCompatibility.checkoldAccountInfo();
		restart();
		Preferences prefs = open(Preferences.class, null).get();
		// The expected lines use the same formatter as the app, so the test does not depend on its
		// rounding.
		String total = context().getString(R.string.traffic_total, Common.parseFileSizeWithDecimal(5L << 20));
		String month = context().getString(R.string.traffic_month, Common.parseFileSizeWithDecimal(2L << 20));
		assertEquals(total + "\n" + month, summary(prefs, R.string.setting_traffic_stats));
		clickPreference(prefs, R.string.setting_traffic_stats);
		// The neutral button resets. After the restart the month line reads a size of 0 while the
		// total keeps 5 MiB, so the reset clears only the monthly count.
		press(DialogInterface.BUTTON_NEUTRAL);
		restart();
		prefs = open(Preferences.class, null).get();
		month = context().getString(R.string.traffic_month, Common.parseFileSizeWithDecimal(0));
		assertEquals(total + "\n" + month, summary(prefs, R.string.setting_traffic_stats));
	}
}
