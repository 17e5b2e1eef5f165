/*
 * Runs the app's update check against the test server. One test publishes version 2, accepts the
 * offered update, checks the downloaded package byte for byte, then checks the installer intent.
 * The other test publishes version 1 and expects no offer and the earlier package deleted.
 * dialog() finds a showing alert by its message text, and both prompts are found that way.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.nornevik.lib.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** On the first run a newer version on the server is offered, downloaded and handed to the installer. */
public class UpgradeTest extends AppTestBase {

	/** The shown dialog with the given message, or null. */
	static AlertDialog dialog(int message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Matches on message text because ShadowDialog lists every dialog shown so far.
			// isShowing() skips those already dismissed.
			if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage())
					.equals(d.getContext().getString(message))) return (AlertDialog) d;
		}
		return null;
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// Uses 300 KiB of one known byte, so the later readAllBytes comparison covers the whole
		// download, not just its length.
		byte[] apk = new byte[300 * 1024];
		Arrays.fill(apk, (byte) 7);
		server.setUpdate(2, "nornevik-2.apk", apk);
		signIn("upgrade@nornevik.example");
		FileList list = Robolectric.buildActivity(FileList.class).setup().get();
		waitFor(() -> dialog(R.string.have_update) != null);
		dialog(R.string.have_update).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Upgrade upgrade = next(list, Upgrade.class);
		waitFor(() -> dialog(R.string.confirm_update) != null);
		File file = new File(Const.UPDATE_DIR, "nornevik-2.apk");
		// The complete package must already be on disk by the time the confirm prompt is showing.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		dialog(R.string.confirm_update).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(upgrade).peekNextStartedActivity() != null);
		Intent installer = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(file.getPath(), installer.getData().getPath());
		// The Upgrade screen finishes itself once it has handed the package to the installer.
		assertTrue(upgrade.isFinishing());
	}

	@Test
	public void sameVersionIsNotOfferedAndItsOldPackageGoes() throws Exception {
		server.setUpdate(1, "nornevik-1.apk", new byte[1024]);
		signIn("current@nornevik.example");
		File old = new File(Const.UPDATE_DIR, "nornevik-1.apk");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[10]);
		FileList list = Robolectric.buildActivity(FileList.class).setup().get();
		// The test only goes on once the app has deleted the stale package for the published
		// version.
		waitFor(() -> !old.exists());
		assertNull(dialog(R.string.have_update));
		assertNull(shadowOf(list).peekNextStartedActivity());
	}
}
