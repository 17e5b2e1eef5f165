/*
 * Drives a logout through the Preferences screen and checks that it ends the session on the device
 * and on the server. It then checks that another user's login starts from empty file rows and
 * default settings, while the first user's next login brings back both its file row and its
 * turned-off LAN download setting. The single test shares server, UserInfo and AppInitializer
 * state across its steps, so their order matters: the uid and sid are captured before logout so
 * the server can be asked about the ended session afterwards. Helpers open Login, count provider
 * rows by file name, read the settings and find preferences by title.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.provider.NornevikContent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out from Preferences; the next login of that user brings back its data and settings. */
public class LogoutTest extends AppTestBase {

	@Test
	public void logoutEndsTheSessionAndTheUsersNextLoginRestoresItsData() throws Exception {
		String ann = signIn("ann@nornevik.example");
		server.putFile(ann, "/keep.txt", "kept".getBytes());
		// Loading the root list is what puts the server's keep.txt into the local provider, and
		// the wait ends once that row exists.
		NornevikController.getInstance().loadFileList("/", 0, 0);
		waitFor(() -> rows("keep.txt") == 1);
		// Both values are read while the session is still live; after logout they are only used to
		// ask the server about the old session.
		String uid = UserInfo.getInstances().getUid(), sid = UserInfo.getInstances().getSid();

		Preferences prefs = open(Preferences.class, null).get();
		// Turning LAN download off gives the first user a non-default setting whose return is
		// checked after the second user's login.
		click(prefs, R.string.setting_lan_download);
		assertFalse(settings().isLanDownload());
		click(prefs, R.string.setting_unlink);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation dialog must carry the logout message before its positive button is
		// pressed.
		assertEquals(prefs.getString(R.string.logout_msg), String.valueOf(shadowOf(confirm).getMessage()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(prefs::isFinishing);
		assertFalse(AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin());
		assertEquals(Welcome.class.getName(), nextStarted().getComponent().getClassName());
		// The server rejects the captured uid and sid with error 10304 once logout has gone
		// through.
		assertEquals(10304, NornevikClientHttpApi.getInstance().getAccountInfo(uid, sid).getErrno());

		server.register("bob@nornevik.example", md5(PASSWORD));
		logIn("bob@nornevik.example");
		// The second user starts with no row from the first user's files, and the default LAN
		// download setting is back on.
		assertEquals(0, rows("keep.txt"));
		assertEquals(1, rows("root")); // the emptied tables get their root row once
		assertTrue(settings().isLanDownload());
		// Logging back in as the first user restores both its file row and its own LAN download
		// choice.
		logIn(ann);
		assertEquals(1, rows("keep.txt"));
		assertFalse(settings().isLanDownload());
		assertEquals(ann, AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUsername());
	}

	/**
	 * Fills the mail and password fields, taps login and waits until the screen is finishing and
	 * UserInfo reports a login. It then ends the screen's lifecycle and expects FileList to be the
	 * next activity started.
	 */
	private void logIn(String email) {
		ActivityController<Login> screen = open(Login.class, null);
		Login login = screen.get();
		((EditText) login.findViewById(R.id.login_mail)).setText(email);
		((EditText) login.findViewById(R.id.login_pwd)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing() && UserInfo.getInstances().isLogin());
		screen.pause().stop().destroy(); // as the host ends a finished screen, its listener leaves the controller
		assertEquals(FileList.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call looks at the next
	 * activity started since the previous call.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static UserSettingInfo settings() {
		return AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
	}

	/**
	 * Counts the provider's File rows whose fname equals the name. The cursor is closed by
	 * try-with-resources.
	 */
	private static int rows(String name) {
		try (Cursor c = context().getContentResolver().query(NornevikContent.File.CONTENT_URI, null, "fname = ?",
				new String[] {name}, null)) {
			return c.getCount();
		}
	}

	/**
	 * The preference is found by its visible title. The main looper is then idled so that work the
	 * click posted, such as a dialog or a setting change, has run before the caller asserts.
	 */
	private static void click(Preferences prefs, int title) {
		find(prefs.getPreferenceScreen(), prefs.getString(title)).performClick(prefs.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A depth-first search in screen order that returns the first preference whose title matches,
	 * looking inside nested groups. It returns null when nothing in the tree matches.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (title.equals(String.valueOf(p.getTitle()))) return p;
			if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null)
				return find((PreferenceGroup) p, title);
		}
		return null;
	}
}
