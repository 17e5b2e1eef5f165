/*
 * Drives the file list's menu and back key. The about dialog shows the version, and the what's-new
 * dialog appears only on the first start. The exit prompt ends the screens and stops the transfer
 * threads and the service only when its box is checked, and that choice is kept.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.uploadtask.UploadTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** About and what's new, exit. */
public class AppMenuTest extends AppTestBase {

	/**
	 * Returns the showing alert dialog whose title is the given string, or null; dialogs that were
	 * shown and then closed are skipped.
	 */
	private static AlertDialog shown(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog
					&& context().getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		}
		return null;
	}

	/**
	 * Reads a private field declared on the object's own class, not on a superclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Idling the main looper runs the work the click posted before the test checks anything.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aboutShowsVersionAndWhatsNewShowsOncePerVersion() throws Exception {
		signIn("about@nornevik.example");
		ActivityController<FileList> screen = open(FileList.class, null);
		FileList list = screen.get();
		// The what's-new dialog comes up asynchronously on the first start after sign-in; it is
		// confirmed before the menu is used.
		waitFor(() -> shown(R.string.update_dialog_title) != null);
		press(shown(R.string.update_dialog_title), DialogInterface.BUTTON_POSITIVE);
		shadowOf(list).clickMenuItem(R.id.menu_about);
		AlertDialog about = shown(R.string.setting_about_title);
		assertEquals(context().getString(R.string.about_nornevik_version) + "1.0",
				((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());

		// After a restart, the test waits for mStatisticsThread to end and idles once more, so any
		// dialog the thread posted would be showing by the check.
		restart(screen);
		list = open(FileList.class, null).get();
		Thread check = (Thread) field(list, "mStatisticsThread");
		waitFor(() -> !check.isAlive());
		ShadowLooper.idleMainLooper();
		assertNull(shown(R.string.update_dialog_title));
	}

	@Test
	public void exitClosesScreensAndStopsTransfersOnlyWhenChecked() throws Exception {
		signIn("exit@nornevik.example");
		FileList list = open(FileList.class, null).get();
		Preferences prefs = open(Preferences.class, null).get();
		// The transfer threads are captured before exit, so their liveness can be checked after
		// the screens end.
		Thread download = (Thread) field(DownloadTask.getInstance(), "mThread");
		Thread upload = (Thread) field(UploadTask.getInstance(), "mThread");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog prompt = shown(R.string.app_name);
		CheckBox stop = (CheckBox) prompt.findViewById(R.id.cb_promopt_checked);
		assertEquals(context().getString(R.string.exit_msg), stop.getText().toString());
		// The box is unchecked by default, and cancel leaves the screen running.
		assertFalse(stop.isChecked());
		press(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(list.isFinishing());

		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Confirming with the box unchecked finishes both screens but leaves both threads alive
		// and stops no service.
		press(shown(R.string.app_name), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing() && prefs.isFinishing());
		assertTrue(download.isAlive() && upload.isAlive());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

		list = open(FileList.class, null).get();
		shadowOf(list).clickMenuItem(R.id.menu_exit);
		prompt = shown(R.string.app_name);
		stop = (CheckBox) prompt.findViewById(R.id.cb_promopt_checked);
		// With the box checked, the same confirmation stops both threads and the service started
		// with action "com.nornevik.service".
		stop.performClick();
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		waitFor(() -> !download.isAlive() && !upload.isAlive());
		assertEquals("com.nornevik.service", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getAction());
		// The checked choice survives a restart as the close-task setting.
		restart();
		assertTrue(AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isCloseTask());
	}
}
