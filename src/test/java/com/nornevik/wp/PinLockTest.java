/*
 * Covers the PIN lock screen in two tests. The first sets a PIN directly in the user settings and
 * checks that it is asked for when FileList starts, again after BACK sends the app home and it
 * comes back, and again after a screen-off broadcast. The second sets, changes and turns off the
 * PIN from Preferences, with each step passing through PinLock and back to Preferences. Digits are
 * typed by clicking keypad buttons, and the static Nornevik.IsPinVerified is read to see whether
 * the lock has been passed.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserSettingInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** PIN unlock; PIN set, change and disable. */
public class PinLockTest extends AppTestBase {
	/**
	 * Indexed by digit, so KEYS[d] is the button for digit d.
	 */
	private static final int[] KEYS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5,
			R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

	private static void type(PinLock lock, String digits) {
		// c - '0' maps '0' to 0 through '9' to 9; for example, "1234" clicks pin1, pin2, pin3 and
		// pin4. A non-digit character would fall outside the array.
		for (char c : digits.toCharArray()) lock.findViewById(KEYS[c - '0']).performClick();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static String text(int id) {
		return context().getString(id);
	}

	/**
	 * Waits for an activity start recorded on the application or, when from is given, on that
	 * activity. With a null from, as after screen off, only the application is checked.
	 */
	private PinLock lock(android.app.Activity from) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| from != null && shadowOf(from).peekNextStartedActivity() != null);
		return next(from, PinLock.class);
	}

	private static UserSettingInfo setting() {
		return AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
	}

	@Test
	public void pinAskedOnStartOnReturnAndOnScreenOff() {
		signIn("pin@nornevik.example");
		// The PIN is set straight in the settings, not through the UI, so FileList's start is the
		// first thing to ask for it.
		setting().setPin_open(true);
		setting().setPinPassword("1234");
		ActivityController<FileList> list = open(FileList.class, null);
		PinLock lock = lock(list.get());
		assertEquals(text(R.string.pin_input_password), ((TextView) lock.findViewById(R.id.lock_code_prompt)).getText().toString());
		// One wrong digit among four gives the error toast, clears the last digit box and leaves
		// the lock up and unverified.
		type(lock, "1235");
		assertEquals(text(R.string.pin_err_password), toast());
		assertEquals("", ((EditText) lock.findViewById(R.id.lock_digit_4)).getText().toString());
		assertFalse(lock.isFinishing() || Nornevik.IsPinVerified);
		// BACK hides the app; coming back to it asks again.
		lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lock.isFinishing());
		// Leaving with BACK starts an intent with the HOME category rather than returning to
		// FileList.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Bringing FileList back through restart and resume triggers the lock again.
		list.pause().stop().restart().start().resume();
		lock = lock(list.get());
		type(lock, "1234");
		assertTrue(lock.isFinishing() && Nornevik.IsPinVerified);
		// Screen off locks the running app again.
		context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		lock = lock(null);
		// The screen-off broadcast clears the verified flag as well as starting the lock.
		assertFalse(Nornevik.IsPinVerified);
		type(lock, "1234");
		assertTrue(lock.isFinishing() && Nornevik.IsPinVerified);
	}

	@Test
	public void pinSetChangedAndTurnedOffFromPreferences() {
		signIn("pinset@nornevik.example");
		Preferences prefs = open(Preferences.class, null).get();
		// Turning the lock on from Preferences finishes Preferences and starts PinLock in set
		// mode.
		clickPreference(prefs, R.string.setting_open_pin_lock);
		assertTrue(prefs.isFinishing());
		PinLock lock = next(prefs, PinLock.class);
		// Two entries that differ are rejected with pin_not_match, and the prompt goes back to
		// asking for a new PIN.
		type(lock, "1234");
		type(lock, "4321");
		assertEquals(text(R.string.pin_not_match), toast());
		assertEquals(text(R.string.pin_set_password), ((TextView) lock.findViewById(R.id.lock_code_prompt)).getText().toString());
		type(lock, "1234");
		type(lock, "1234");
		assertEquals(text(R.string.pin_setting_success), toast());
		assertTrue(setting().isPin_open() && "1234".equals(setting().getPinPassword()));
		prefs = next(lock, Preferences.class);
		// The checkbox is keyed "PinLock", the same key that is later read from the default shared
		// preferences.
		assertTrue(((CheckBoxPreference) prefs.findPreference("PinLock")).isChecked());

		// Changing the PIN takes the current one first: 0000 is refused, 1234 is accepted, and
		// then the new PIN is entered twice.
		clickPreference(prefs, R.string.setting_change_pin_password);
		lock = next(prefs, PinLock.class);
		type(lock, "0000");
		assertEquals(text(R.string.pin_err_password), toast());
		type(lock, "1234");
		type(lock, "5678");
		type(lock, "5678");
		assertEquals(text(R.string.pin_change_password_success), toast());
		assertEquals("5678", setting().getPinPassword());

		prefs = next(lock, Preferences.class);
		// Clicking the lock preference while it is on asks for the current PIN and turns the lock
		// off.
		clickPreference(prefs, R.string.setting_open_pin_lock);
		lock = next(prefs, PinLock.class);
		type(lock, "5678");
		assertFalse(setting().isPin_open());
		// The default of true makes a missing key fail, so only a stored false passes.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("PinLock", true));
		prefs = next(lock, Preferences.class);
		assertFalse(((CheckBoxPreference) prefs.findPreference("PinLock")).isChecked());
	}
}
