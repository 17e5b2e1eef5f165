/*
 * Tests where launch leads. Main starts Welcome on a fresh install and FileList with a stored
 * login, and Welcome logs in again silently when a login is stored. Returning from uninstalling a
 * package of the same app under another name opens FileList exactly once. Activities are driven
 * through Robolectric controllers, and what they started is read from shadows of the application
 * or the activity.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.nornevik.lib.entity.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher opens Welcome on a fresh install and the file list with a stored login. */
public class StartTest extends AppTestBase {
	@Test
	public void freshInstallOpensWelcomeWithItsButtons() {
		// Only create() runs, so the routing to Welcome happens during creation.
		Activity main = Robolectric.buildActivity(Main.class).create().get();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), intent.getComponent().getClassName());
		ActivityController<Welcome> welcome = open(Welcome.class, intent);
		waitFor(() -> welcome.get().findViewById(R.id.btn_user_login).isShown());
		assertTrue(welcome.get().findViewById(R.id.btn_user_reg).isShown());
		// A pause and resume plus at least two stats entries; the shortcut broadcast must still be
		// counted once.
		welcome.pause().resume();
		waitFor(() -> server.stats().size() >= 2);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
	}

	@Test
	public void storedLoginOpensFileList() {
		signIn("start@nornevik.example");
		Activity main = Robolectric.buildActivity(Main.class).create().get();
		FileList list = next(main, FileList.class);
		// The wait needs a stats entry containing "open" before checking that FileList stays open.
		waitFor(() -> server.stats().stream().anyMatch(s -> s.contains("open")));
		assertFalse(list.isFinishing());
	}

	@Test
	public void welcomeLogsInAgainSilentlyWithTheStoredLogin() {
		signIn("again@nornevik.example");
		String sid = UserInfo.getInstances().getSid();
		Welcome welcome = open(Welcome.class, null).get();
		// Welcome finishes only after it has replaced the sid, and it then starts FileList.
		waitFor(() -> welcome.isFinishing() && !sid.equals(UserInfo.getInstances().getSid()));
		assertEquals(FileList.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void returnFromUninstallingTheOldAppOpensFileListOnce() {
		signIn("old@nornevik.example");
		PackageInfo old = new PackageInfo();
		// A package under this name being installed makes Welcome show the dialog whose positive
		// button asks to uninstall it.
		old.packageName = "com.daishu.wp";
		shadowOf(context().getPackageManager()).installPackage(old);
		ActivityController<Welcome> welcome = open(Welcome.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(welcome.get()).peekNextStartedActivityForResult() != null);
		Intent uninstall = shadowOf(welcome.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Stop, package removal, restart, the result delivery, then resume: the sequence of coming
		// back from the system uninstaller with the package gone.
		welcome.pause().stop();
		shadowOf(context().getPackageManager()).removePackage("com.daishu.wp");
		welcome.restart();
		shadowOf(welcome.get()).receiveResult(uninstall, Activity.RESULT_OK, null);
		welcome.resume();
		waitFor(() -> welcome.get().isFinishing());
		// Idling one second lets delayed starts run before counting.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Every queued FileList start is counted; a second one would fail the check.
		int opened = 0;
		for (Intent i; (i = shadowOf(welcome.get()).getNextStartedActivity()) != null; )
			if (new ComponentName(context(), FileList.class).equals(i.getComponent())) opened++;
		assertEquals(1, opened);
	}
}
