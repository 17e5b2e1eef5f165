/*
 * Runs a four-digit PIN screen: it either checks the stored PIN or takes the user through setting
 * or changing one. Keypad presses in onClick fill four EditTexts one at a time through setFocus.
 * When the fourth box is filled, handleOperation acts on currentOperation, which setPrompt first
 * reads from the "op" intent extra and later moves from step to step (old, new, again; or set,
 * confirm). The screen shares state with the rest of the app through the Nornevik.AppRun and
 * IsPinVerified flags: onResume clears them, a successful entry sets them, and onStop reads them.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

public class PinLock extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Steps that setFocus adds to currentEditTextIndex: minus one to go back a box, plus one to go
	 * forward.
	 */
	private static final int FLAG_DEL = -1;
	private static final int FLAG_NEXT = 1;
	private TextView textViewPrompt;
	private EditText editTextDigit1;
	private EditText editTextDigit2;
	private EditText editTextDigit3;
	private EditText editTextDigit4;
	private ImageButton btn0;
	private ImageButton btn1;
	private ImageButton btn2;
	private ImageButton btn3;
	private ImageButton btn4;
	private ImageButton btn5;
	private ImageButton btn6;
	private ImageButton btn7;
	private ImageButton btn8;
	private ImageButton btn9;
	private ImageButton btnDel;

	/**
	 * Runs from 0 to 3 for the four boxes. It reaches 4 once the last box is filled, which onClick
	 * takes as a complete entry, and is set to -1 only briefly so the next step lands on 0.
	 */
	private int currentEditTextIndex = 0;// 当前焦点所在位置
	/**
	 * Holds one of the op constants below, or 0 when the intent has no "op" extra. handleOperation
	 * has no case for 0, so a complete entry then does nothing.
	 */
	private int currentOperation = 0;
	/**
	 * Op codes carried in the "op" extra and in currentOperation. The verify modes (BACK_TO_FRONT,
	 * BACK_TO_EXIT, CANCEL_OLD_PASSWORD) only check the PIN; the others move through two-round set
	 * or change flows.
	 */
	public static final int INPUT_OLD_PASSWORD = 3;
	public static final int INPUT_NEW_PASSWORD = 4;
	public static final int INPUT_NEW_PASSWORD_AGAIN = 5;
	public static final int FIRST_SET_PASSWORD = 6;
	public static final int FIRST_SET_PASSRORD_SURE = 7;
	public static final int BACK_TO_FRONT = 2;
	public static final int BACK_TO_EXIT = 10;
	public static final int CANCEL_OLD_PASSWORD = -1;

	/**
	 * Holds the first of two entries between rounds of the set or change flows; the verify modes
	 * also store the entered PIN here.
	 */
	String firstPassword;
	String secondPassword;
	/**
	 * Static and written only by actionPinLock(Activity), so the BACK_TO_EXIT paths that finish it
	 * depend on that overload having been used.
	 */
	private static Activity moldActivity;

	/**
	 * Opens the lock in front mode, where pressing back hides the app instead of unlocking.
	 * NEW_TASK is needed because the context may not be an Activity.
	 */
	public static void actionPinLock(Context context) {
		Intent intent = new Intent(context, PinLock.class);
		intent.putExtra("op", PinLock.BACK_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens the lock in exit mode and records the caller. If the PIN is not verified, both a back
	 * press and onStop finish that caller.
	 */
	public static void actionPinLock(Activity activity) {
		moldActivity = activity;
		Intent intent = new Intent(activity, PinLock.class);
		intent.putExtra("op", PinLock.BACK_TO_EXIT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_lock);
		initView();
		// The view is already built here, but with no stored user name the screen shows a toast
		// and closes at once.
		UserInfo info = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		if (info == null || info.getUsername() == null) {
			Toast.makeText(this, R.string.pin_user_info_null, Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Clears both flags each time the screen shows, so an earlier verification does not carry
	 * over; only handleOperation sets them true again.
	 */
	protected void onResume() {
		super.onResume();
		Nornevik.AppRun = false;
		Nornevik.IsPinVerified = false;
	};

	/**
	 * Only currentOperation is updated here, with 0 when the extra is missing; the prompt text is
	 * left as it was.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			currentOperation = intent.getIntExtra("op", 0);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// When verified, AppRun records whether the app is still in the foreground; otherwise
		// AppRun is forced false.
		if (Nornevik.IsPinVerified) {
			Nornevik.AppRun = Common.isAppRunningOnForeground(this);
		} else {
			Nornevik.AppRun = false;
		}

		// In exit mode, leaving the screen unverified closes both this screen and the one that
		// launched it, so that screen cannot be reached by moving past the lock.
		if (!Nornevik.IsPinVerified && currentOperation == PinLock.BACK_TO_EXIT) {
			moldActivity.finish();
			finish();
		}

	}

	private void initView() {
		textViewPrompt = (TextView) findViewById(R.id.lock_code_prompt);
		editTextDigit1 = (EditText) findViewById(R.id.lock_digit_1);
		editTextDigit2 = (EditText) findViewById(R.id.lock_digit_2);
		editTextDigit3 = (EditText) findViewById(R.id.lock_digit_3);
		editTextDigit4 = (EditText) findViewById(R.id.lock_digit_4);
		editTextDigit1.setOnFocusChangeListener(this);
		editTextDigit2.setOnFocusChangeListener(this);
		editTextDigit3.setOnFocusChangeListener(this);
		editTextDigit4.setOnFocusChangeListener(this);
		btn0 = (ImageButton) findViewById(R.id.pin0);
		btn1 = (ImageButton) findViewById(R.id.pin1);
		btn2 = (ImageButton) findViewById(R.id.pin2);
		btn3 = (ImageButton) findViewById(R.id.pin3);
		btn4 = (ImageButton) findViewById(R.id.pin4);
		btn5 = (ImageButton) findViewById(R.id.pin5);
		btn6 = (ImageButton) findViewById(R.id.pin6);
		btn7 = (ImageButton) findViewById(R.id.pin7);
		btn8 = (ImageButton) findViewById(R.id.pin8);
		btn9 = (ImageButton) findViewById(R.id.pin9);
		btnDel = (ImageButton) findViewById(R.id.pin_del);
		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		btnDel.setOnClickListener(this);
		// Focus goes to the first box before setPrompt(0), which then reads the op from the
		// launching intent and shows the opening prompt.
		editTextDigit1.requestFocus();
		setPrompt(0);
	}

	/**
	 * A nonzero flag sets currentOperation and shows that step's prompt; the verify modes show the
	 * old-password text here. Zero reloads the op from the intent and shows the opening prompt,
	 * which for the verify modes is the generic input text. Ops with no case keep the prompt they
	 * had.
	 */
	private void setPrompt(int flag) {
		if (flag != 0) {
			currentOperation = flag;
			switch (flag) {
			case BACK_TO_FRONT:
			case BACK_TO_EXIT:
			case INPUT_OLD_PASSWORD:
			case CANCEL_OLD_PASSWORD:
				textViewPrompt.setText(R.string.pin_input_old_password);
				break;
			case INPUT_NEW_PASSWORD:
				textViewPrompt.setText(R.string.pin_input_new_password);
				break;
			case INPUT_NEW_PASSWORD_AGAIN:
				textViewPrompt.setText(R.string.pin_input_new_password_again);
				break;
			case FIRST_SET_PASSRORD_SURE:
				textViewPrompt.setText(R.string.pin_set_password_again);
				break;
			case FIRST_SET_PASSWORD:
				textViewPrompt.setText(R.string.pin_set_password);
				break;
			}
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				currentOperation = intent.getIntExtra("op", 0);
			}
			switch (currentOperation) {
			case BACK_TO_FRONT:
			case BACK_TO_EXIT:
			case CANCEL_OLD_PASSWORD:
				textViewPrompt.setText(R.string.pin_input_password);
				break;
			case INPUT_OLD_PASSWORD:
				textViewPrompt.setText(R.string.pin_input_old_password);
				break;
			case FIRST_SET_PASSWORD:
				textViewPrompt.setText(R.string.pin_set_password);
				break;
			}
		}

	}

	/**
	 * Maps index 0–3 to its box. Any other value, such as 4 after a full entry or -1, falls back
	 * to the first box.
	 */
	private EditText getCurrentEditText() {
		EditText currentEditText;
		switch (currentEditTextIndex) {
		case 0:
			currentEditText = editTextDigit1;
			break;
		case 1:
			currentEditText = editTextDigit2;
			break;
		case 2:
			currentEditText = editTextDigit3;
			break;
		case 3:
			currentEditText = editTextDigit4;
			break;
		default:
			currentEditText = editTextDigit1;
		}
		return currentEditText;
	}

	/**
	 * Focus is requested only for indexes 0–3, so reaching 4 moves no focus; onClick checks for
	 * exactly that value. On delete, the box at the new index is also emptied: from index 2, a
	 * step of -1 gives 1 and clears the second box.
	 */
	private void setFocus(int step) {
		currentEditTextIndex = currentEditTextIndex + step;
		switch (currentEditTextIndex) {
		case 0:
			editTextDigit1.requestFocus();
			break;
		case 1:
			editTextDigit2.requestFocus();
			break;
		case 2:
			editTextDigit3.requestFocus();
			break;
		case 3:
			editTextDigit4.requestFocus();
			break;
		}

		if (step == FLAG_DEL) {
			getCurrentEditText().setText("");
		}
	}

	/**
	 * The index is set to 0 after the focus request, so it holds 0 whatever the focus listener
	 * did.
	 */
	private void clearAllEditText() {
		editTextDigit1.setText("");
		editTextDigit2.setText("");
		editTextDigit3.setText("");
		editTextDigit4.setText("");
		editTextDigit1.requestFocus();
		currentEditTextIndex = 0;
	}

	/**
	 * Each digit button writes its digit into the current box and steps forward. Delete does
	 * nothing at the first box; elsewhere it steps back and clears. Pressing 1, 2, 3, 4 moves the
	 * index 0→4, and the check below then passes "1234" on to handleOperation.
	 */
	public void onClick(View buttonView) {
		EditText mEditText = getCurrentEditText();
		if (buttonView == btn0) {
			mEditText.setText("0");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn1) {
			mEditText.setText("1");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn2) {
			mEditText.setText("2");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn3) {
			mEditText.setText("3");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn4) {
			mEditText.setText("4");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn5) {
			mEditText.setText("5");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn6) {
			mEditText.setText("6");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn7) {
			mEditText.setText("7");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn8) {
			mEditText.setText("8");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btn9) {
			mEditText.setText("9");
			setFocus(FLAG_NEXT);
		} else if (buttonView == btnDel) {
			if (currentEditTextIndex == 0)
				return;
			setFocus(FLAG_DEL);
		}
		// At index 4 every box is checked. If one is empty, for example after the user tapped a
		// box directly, the index is set to -1 and stepped to 0, so entry restarts at the first
		// box.
		if (currentEditTextIndex == 4) {
			if (finishInput()) {
				handleOperation();
			} else {
				currentEditTextIndex = -1;
				setFocus(FLAG_NEXT);
			}
		}
	}

	/**
	 * Checks the boxes in order and stops at the first empty one; returns true only when all four
	 * hold non-blank text.
	 */
	private boolean finishInput() {
		boolean filled = true;
		String sText = editTextDigit1.getText().toString().trim();
		if (sText == null || sText.equals("")) {
			filled = false;
		} else {
			sText = editTextDigit2.getText().toString().trim();
			if (sText == null || sText.equals("")) {
				filled = false;
			} else {
				sText = editTextDigit3.getText().toString().trim();
				if (sText == null || sText.equals("")) {
					filled = false;
				} else {
					sText = editTextDigit4.getText().toString().trim();
					if (sText == null || sText.equals("")) {
						filled = false;
					}
				}
			}
		}
		return filled;
	}

	/**
	 * The stored PIN is read fresh on each complete entry. A wrong entry in any verify or old-PIN
	 * step shows an error toast and clears the boxes for another try.
	 */
	private void handleOperation() {

		String oldPassword = AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().getPinPassword();
		String currentPassword = null;

		switch (currentOperation) {
		case CANCEL_OLD_PASSWORD:
		case BACK_TO_FRONT:
		case BACK_TO_EXIT:
			firstPassword = getTexts();
			// If no PIN is stored, no entry can match.
			if ((oldPassword != null && oldPassword.equals(firstPassword))) {
				UserInfoPreference sUserInfoPre;
				// Cancel mode turns the PIN off in the user settings and also writes false to the
				// "PinLock" key in the default SharedPreferences, so both stores agree, then
				// reopens Preferences.
				if (currentOperation == CANCEL_OLD_PASSWORD) {
					sUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
					sUserInfoPre.getUserSettingInfo().setPin_open(false);
					sUserInfoPre.save();
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					sharedPreferences.edit().putBoolean("PinLock", false).commit();
					backToPreferences();
				}
				Nornevik.AppRun = true;
				Nornevik.IsPinVerified = true;
				finish();
			} else {
				Toast.makeText(this, getString(R.string.pin_err_password), Toast.LENGTH_SHORT).show();
				clearAllEditText();
			}
			break;
		// The change flow starts here; a correct old PIN moves it on to entering the new one.
		case INPUT_OLD_PASSWORD:
			currentPassword = getTexts();
			if ((oldPassword != null && oldPassword.equals(currentPassword))) {
				clearAllEditText();
				currentOperation = INPUT_NEW_PASSWORD;
				setPrompt(currentOperation);
			} else {
				Toast.makeText(this, getString(R.string.pin_err_password), Toast.LENGTH_SHORT).show();
				clearAllEditText();
			}
			break;
		case INPUT_NEW_PASSWORD:
			// The boxes are read before clearAllEditText empties them; in the other order the
			// saved entry would be blank.
			currentOperation = INPUT_NEW_PASSWORD_AGAIN;
			setPrompt(currentOperation);
			firstPassword = getTexts();
			clearAllEditText();
			break;
		case INPUT_NEW_PASSWORD_AGAIN:
			secondPassword = getTexts();
			// firstPassword was set in the INPUT_NEW_PASSWORD round. On a mismatch the flow goes
			// back to that round, not to the old-PIN check.
			if (firstPassword.equals(secondPassword)) {
				Toast.makeText(this, getString(R.string.pin_change_password_success),
						Toast.LENGTH_SHORT).show();
				UserInfoPreference sUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
				sUserInfoPre.getUserSettingInfo().setPinPassword(firstPassword);
				sUserInfoPre.save();
				backToPreferences();
				finish();
				Nornevik.IsPinVerified = true;
			} else {
				Toast.makeText(this, getString(R.string.pin_not_match), Toast.LENGTH_SHORT).show();
				currentOperation = INPUT_NEW_PASSWORD;
				setPrompt(currentOperation);
				clearAllEditText();
			}
			break;
		case FIRST_SET_PASSWORD:
			currentOperation = FIRST_SET_PASSRORD_SURE;
			setPrompt(currentOperation);
			firstPassword = getTexts();
			clearAllEditText();
			break;
		case FIRST_SET_PASSRORD_SURE:
			secondPassword = getTexts();
			if (firstPassword.equals(secondPassword)) {
				UserInfoPreference sUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
				// Turns the PIN on and stores it, then writes true to the same "PinLock" key that
				// cancel mode clears.
				sUserInfoPre.getUserSettingInfo().setPin_open(true);
				sUserInfoPre.getUserSettingInfo().setPinPassword(firstPassword);
				sUserInfoPre.save();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				sharedPreferences.edit().putBoolean("PinLock", true).commit();
				Toast.makeText(this, getString(R.string.pin_setting_success), Toast.LENGTH_SHORT).show();
				backToPreferences();
				Nornevik.IsPinVerified = true;
				finish();
			} else {
				Toast.makeText(this, getString(R.string.pin_not_match), Toast.LENGTH_SHORT).show();
				// A mismatch restarts from the first entry, so both entries must be typed again.
				currentOperation = FIRST_SET_PASSWORD;
				setPrompt(currentOperation);
				clearAllEditText();
			}
			break;
		}
	}

	/**
	 * Joins the boxes in order, so "1", "2", "3", "4" gives "1234".
	 */
	private String getTexts() {
		return editTextDigit1.getText().toString() + editTextDigit2.getText().toString()
				+ editTextDigit3.getText().toString() + editTextDigit4.getText().toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// In front mode, back hides the app; in exit mode it also closes the launching screen; in
		// any other mode it returns to Preferences. In every case the screen closes, and false is
		// returned even for the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentOperation == BACK_TO_FRONT) {
				Common.HiddenApp(this);
				finish();
			} else if (currentOperation == BACK_TO_EXIT) {
				moldActivity.finish();
				finish();
			} else {
				backToPreferences();
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	private void backToPreferences() {
		Intent intent = new Intent(this, Preferences.class);
		startActivity(intent);
	}

	/**
	 * A box that gains focus is emptied and the index is moved to it, so tapping a box directly
	 * moves the input position there; losing focus is ignored.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (v == editTextDigit1) {
				editTextDigit1.setText("");
				currentEditTextIndex = 0;
			} else if (v == editTextDigit2) {
				editTextDigit2.setText("");
				currentEditTextIndex = 1;
			} else if (v == editTextDigit3) {
				editTextDigit3.setText("");
				currentEditTextIndex = 2;
			} else if (v == editTextDigit4) {
				editTextDigit4.setText("");
				currentEditTextIndex = 3;
			}
		}
	}

}
