/*
 * Exercises the Register screen and the first-login guide. register fills the three fields and
 * presses the button; a warning dialog must be confirmed before the request goes out. Success logs
 * the user in, marks the first login and leads to the guide, while a taken address shows an error
 * dialog and clears the mail field. The guide tests send made-up touch gestures: a tap or a left
 * fling moves forward and a right fling moves back. In both guide tests the guide leaves for
 * FileList on the second tap made on 4/4 since last arriving there.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register and its mistakes; the first-login guide. */
public class RegisterTest extends AppTestBase {

	private void register(Register reg, String email, String pwd, String confirm) {
		((EditText) reg.findViewById(R.id.reg_mail)).setText(email);
		((EditText) reg.findViewById(R.id.reg_pwd)).setText(pwd);
		((EditText) reg.findViewById(R.id.reg_pwd_confirm)).setText(confirm);
		reg.findViewById(R.id.btn_reg).performClick();
	}

	/**
	 * Asserts that the latest dialog shows the given message, then returns it so the caller can
	 * press its button.
	 */
	private AlertDialog dialog(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(message), String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	private void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button click posted, such as the request or the
		// next dialog, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerLogsInAndOpensTheGuide() {
		Register reg = open(Register.class, null).get();
		register(reg, "new@nornevik.example", PASSWORD, PASSWORD);
		ok(dialog(R.string.register_warn));
		// The wait ends only when the reg_ok dialog is the latest one and is showing, after the
		// request has come back.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& context().getString(R.string.reg_ok).equals(
						String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("new@nornevik.example", UserInfo.getInstances().getUsername());
		assertTrue(UserInfo.getInstances().isLogin());
		assertTrue(AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isFirstLogin());
		// A second server registration of the same address now returns 10201, which the test takes
		// as proof that the account was created.
		assertEquals(10201, server.register("new@nornevik.example", md5(PASSWORD)));
		ok(dialog(R.string.reg_ok));
		next(reg, FirstLoginGuide.class);
	}

	@Test
	public void mistakesAreShown() {
		server.register("taken@nornevik.example", md5(PASSWORD));
		Register reg = open(Register.class, null).get();
		EditText mail = reg.findViewById(R.id.reg_mail);
		// A mismatched confirmation is caught on the field itself, and no dialog appears, so this
		// check runs before the warning.
		register(reg, "taken@nornevik.example", PASSWORD, "secret13");
		assertEquals(reg.getString(R.string.pwd_confirm_err),
				String.valueOf(((EditText) reg.findViewById(R.id.reg_pwd_confirm)).getError()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		register(reg, "taken@nornevik.example", PASSWORD, PASSWORD);
		ok(dialog(R.string.register_warn));
		waitFor(() -> context().getString(R.string.reg_user_exists).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// After the taken-address error, the mail field is emptied and no login has happened.
		assertEquals("", mail.getText().toString());
		assertFalse(UserInfo.getInstances().isLogin());
	}

	@Test
	public void guidePagesByTapAndFlingEndInFileList() {
		FirstLoginGuide guide = open(FirstLoginGuide.class, null).get();
		TextView page = guide.findViewById(R.id.net_mode);
		assertEquals("1/4", page.getText().toString());
		String[] after = {"2/4", "3/4", "2/4", "3/4", "4/4", "4/4", "4/4"};
		// Each move gives the page shown after that gesture; 0 is a tap, -300 a left fling and 300
		// a right fling.
		float[] moves = {0, -300, 300, 0, 0, 0, 0}; // tap, left fling, right fling, taps
		for (int i = 0; i < after.length; i++) {
			// Nothing may start before the last gesture, so the guide stays open through every
			// earlier page change.
			assertNull(shadowOf(guide).getNextStartedActivity());
			gesture(guide, moves[i]);
			assertEquals(after[i], page.getText().toString());
		}
		assertTrue(guide.isFinishing());
		next(guide, FileList.class);
	}

	@Test
	public void guideLeavesFromTheLastPageAfterGoingBackFromIt() {
		FirstLoginGuide guide = open(FirstLoginGuide.class, null).get();
		// The pages go 2, 3, 4, 4 (a tap), 3, 4, 4, and the guide stays open because the tap count
		// on 4/4 started over after the fling back.
		for (float dx : new float[] {0, 0, 0, 0, 300, 0, 0}) gesture(guide, dx); // to 4/4, a tap there, back, to 4/4, a tap
		assertEquals("4/4", ((TextView) guide.findViewById(R.id.net_mode)).getText().toString());
		assertFalse(guide.isFinishing());
		gesture(guide, 0);
		assertTrue(guide.isFinishing());
		next(guide, FileList.class);
	}

	/**
	 * Sends DOWN at (400, 300), a MOVE halfway when dx is not 0, and UP at 400 + dx 20 ms later.
	 * For dx 300, that is 300 pixels in 20 ms; for dx 0, a tap with no move.
	 */
	private void gesture(FirstLoginGuide guide, float dx) {
		long t = SystemClock.uptimeMillis();
		guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		if (dx != 0) guide.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
		guide.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
	}
}
