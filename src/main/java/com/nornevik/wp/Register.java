/*
 * Drives account sign-up. The e-mail and password fields are checked as focus leaves them and
 * again when the register button is pressed, and a warning dialog must be confirmed before the
 * controller's register is called. The nested listener receives the controller's callbacks. A
 * finished registration immediately triggers a login with the MD5 digest of the same password, and
 * a finished login resets the stored preferences and marks a first login. Callback outcomes become
 * Handler messages that close the progress dialog and show the matching alert, whose button then
 * opens the guide or the login screen, or clears the e-mail field.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ConstErrorCode;
import com.nornevik.wp.adapter.AutoCompleteAdapter;
import com.nornevik.wp.util.Util;

import java.util.ArrayList;

public class Register extends Activity implements View.OnClickListener,
		android.content.DialogInterface.OnClickListener {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog. They are numbered apart from the
	 * HANDLER_ message codes, so HANDLER_REG_ERROR (0) leads to DIALOG_REG_ERROR (2), not to
	 * DIALOG_WARN (0).
	 */
	private static final int DIALOG_WARN = 0;
	private static final int DIALOG_NET_ERROR = 1;
	private static final int DIALOG_REG_ERROR = 2;
	private static final int DIALOG_REG_OK = 3;
	private static final int DIALOG_LOGIN_ERROR = 4;
	private static final int DIALOG_REG_USER_EXISTS = 5;
	private ProgressDialog mProgressDialog;
	private registerNornevikListener mregisterNornevikListener;
	/**
	 * Kept by onCreateDialog so onClick(DialogInterface, int) can tell dialogs apart by identity.
	 * The network and registration error dialogs are not kept, so their button press matches no
	 * branch there.
	 */
	private AlertDialog dialog_warn;
	private AlertDialog dialog_reg_ok;
	private AlertDialog dialog_login_error;
	private AlertDialog dialog_user_exists;
	protected Button btn_reg;
	protected AutoCompleteTextView reg_mail;
	protected EditText reg_pwd;
	protected EditText reg_pwd_confirm;
	protected TextView reg_login;
	protected TextView reg_email_exists;
	/**
	 * Captured when the warning dialog is confirmed, then read again in registerCallback, which
	 * needs them to log in right after registration.
	 */
	private String mUserName;
	private String mUserPwd;
	/**
	 * Message codes sent from the listener's callbacks to mHandler.
	 */
	private final int HANDLER_REG_ERROR = 0;
	private final int HANDLER_REG_OK = 1;
	private final int HANDLER_NET_ERROR = 2;
	private final int HANDLER_LOGIN_ERROR = 3;
	private final int HANDLER_REG_USER_EXISTS = 4;

	/**
	 * Turns callback results into UI. Every message first closes the progress dialog opened on
	 * confirmation, then shows the dialog matching msg.what; an unknown code only closes it. The
	 * no-argument Handler is bound to the looper of the thread that builds the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			case HANDLER_REG_ERROR:
				showDialog(DIALOG_REG_ERROR);
				break;
			case HANDLER_REG_OK:
				showDialog(DIALOG_REG_OK);
				break;
			case HANDLER_NET_ERROR:
				showDialog(DIALOG_NET_ERROR);
				break;
			case HANDLER_LOGIN_ERROR:
				showDialog(DIALOG_LOGIN_ERROR);
				break;
			case HANDLER_REG_USER_EXISTS:
				showDialog(DIALOG_REG_USER_EXISTS);
				break;
			}
		};
	};

	/**
	 * Suggestion list for the e-mail field, refilled on each text change and handed to a new
	 * adapter.
	 */
	private ArrayList<String> mregisterList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mregisterNornevikListener = new registerNornevikListener();
		controlInit();
	}

	/**
	 * Paired with onStop: the controller holds this screen's listener only from resume until stop.
	 */
	@Override
	protected void onResume() {
		// 增加注册监听
		super.onResume();
		NornevikController.getInstance().addListener(mregisterNornevikListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 去除注册监听
		NornevikController.getInstance().removeListener(mregisterNornevikListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static intent field on Nornevik once this screen is destroyed.
		Nornevik.mIntent = null;
	}

	private void controlInit() {
		btn_reg = (Button) findViewById(R.id.btn_reg);
		reg_mail = (AutoCompleteTextView) findViewById(R.id.reg_mail);
		reg_pwd = (EditText) findViewById(R.id.reg_pwd);
		reg_pwd_confirm = (EditText) findViewById(R.id.reg_pwd_confirm);
		reg_login = (TextView) findViewById(R.id.reg_login);
		reg_email_exists = (TextView) findViewById(R.id.reg_email_exists);
		btn_reg.setOnClickListener(this);
		reg_login.setOnClickListener(this);
		reg_email_exists.setOnClickListener(this);
		reg_mail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Acts only when focus leaves the field. An invalid address gets the delete icon
				// on the right and an error message; a valid one has both removed.
				if (!hasFocus) {
					String mail = reg_mail.getText().toString().trim();
					if (!Common.isEmail(mail)) {
						reg_mail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								android.R.drawable.ic_delete, 0);
						reg_mail.setError(getString(R.string.email_err));
					} else {
						reg_mail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								0, 0);
						reg_mail.setError(null);
					}
				}

			}
		});

		reg_mail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = String.valueOf(s);
				// Empty text leaves the previous list and adapter in place. Typing "bob" gives the
				// stored addresses plus "bob@" followed by each entry of R.array.email_address.
				// Typing "bob@gm" keeps only "bob", the text before the first "@", so the same
				// completions appear rather than "bob@gm@...".
				if (str.length() > 0) {
					// Built anew for each change: the stored addresses, then this text's suggestions.
					mregisterList.clear();
					mregisterList.addAll(AppInitializer.getInstance().getNornevikPreference().getEmailAddressList());
					int index;
					String[] strs = getResources().getStringArray(
							R.array.email_address);
					if (str.contains("@")) {
						index = str.indexOf("@");
						String subStr = str.substring(0, index);
						for (int i = 0; i < strs.length; i++) {
							mregisterList.add(subStr + "@" + strs[i]);
						}
					} else {
						for (int i = 0; i < strs.length; i++) {
							strs[i] = s + "@" + strs[i];
							mregisterList.add(strs[i]);
						}
					}

					// A new adapter is made on each change so the dropdown shows the rebuilt list.
					reg_mail.setAdapter(new AutoCompleteAdapter<>(
							Register.this, mregisterList, true));
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		reg_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String pwd = reg_pwd.getText().toString().trim();
					// The trimmed text must be 6 to 34 characters long, inclusive: 5 characters
					// fail, 6 and 34 pass, and 35 fail.
					if (pwd.length() < 6 || pwd.length() > 34) {
						reg_pwd.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								android.R.drawable.ic_delete, 0);
						reg_pwd.setError(getString(R.string.pwd_err));
					} else {
						reg_pwd.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								0, 0);
						reg_pwd.setError(null);
					}

				}

			}
		});

		reg_pwd_confirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String pwd_confirm = reg_pwd_confirm.getText().toString()
							.trim();
					String pwd = reg_pwd.getText().toString().trim();
					// Both texts are trimmed before comparing, so a trailing space typed in only
					// one field still counts as a match.
					if (!pwd.equals(pwd_confirm)) {
						reg_pwd_confirm.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, android.R.drawable.ic_delete, 0);
						reg_pwd_confirm
								.setError(getString(R.string.pwd_confirm_err));
					} else {
						reg_pwd_confirm
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
						reg_pwd_confirm.setError(null);
					}
				}

			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Dialogs are told apart by the references stored in onCreateDialog. showDialog builds
		// each id once and then reuses it, so the same instance comes back here.
		if (dialog == dialog_warn) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// Indeterminate and not cancelable. Only mHandler or the refused-login path in
				// loginCallback closes it.
				mProgressDialog = ProgressDialog.show(this,
						getString(R.string.app_name),
						getString(R.string.progressdialog_reg), true, false);
				// Read after confirmation, so edits made while the warning was open are what get
				// registered.
				mUserName = reg_mail.getText().toString().trim();
				mUserPwd = reg_pwd.getText().toString().trim();
				NornevikController.getInstance().register(mUserName, mUserPwd);
			}
		} else if (dialog == dialog_reg_ok) {
			// A confirmed success goes to FirstLoginGuide and finishes registration, so Back does
			// not return here.
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent();
				intent.setClass(this, FirstLoginGuide.class);
				startActivity(intent);
				finish();
			}
		} else if (dialog == dialog_login_error) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent();
				intent.setClass(this, Login.class);
				startActivity(intent);
				finish();
			}
		} else if (dialog == dialog_user_exists) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// Clears the taken address so the user can type another; the password fields keep
				// their text.
				reg_mail.setText("");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case builds an alert titled with the app name whose buttons report back to this
		// activity.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WARN:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.register_warn)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			this.dialog_warn = (AlertDialog) dialog;
			break;
		case DIALOG_NET_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.net_error)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_REG_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name).setMessage(R.string.reg_err)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_REG_OK:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name).setMessage(R.string.reg_ok)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			this.dialog_reg_ok = (AlertDialog) dialog;
			break;
		case DIALOG_LOGIN_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.login_other_err)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			this.dialog_login_error = (AlertDialog) dialog;
			break;
		case DIALOG_REG_USER_EXISTS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.reg_user_exists)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			this.dialog_user_exists = (AlertDialog) dialog;
			break;
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// The login link opens Login and finishes this screen; the third link opens a web page
		// through Util.openUrl.
		if (v == reg_login) {
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			startActivity(intent);
			finish();
		} else if (v == btn_reg) {
			// With no network, validation is skipped and the network error dialog is shown at
			// once.
			if (AppInitializer
					.getInstance().getNetworkStatus().isConnected()) {
				if (checkRegUserInfo()) {
					showDialog(DIALOG_WARN);
				}
			} else {
				showDialog(DIALOG_NET_ERROR);
			}

		} else if (v == reg_email_exists) {
			Util.openUrl(this, "http://www.filebox.example/register/reg/findpwd");
		}

	}

	/**
	 * Checks the e-mail, then the password length, then the match, and stops at the first failure,
	 * so only one field shows an error. The rules match the focus listeners (trimmed text, length
	 * 6 to 34), but no delete icon is set here.
	 */
	public boolean checkRegUserInfo() {
		boolean isok = true;
		String mail = reg_mail.getText().toString().trim();
		String pwd = reg_pwd.getText().toString().trim();
		String pwd_confirm = reg_pwd_confirm.getText().toString().trim();
		if (!Common.isEmail(mail)) {
			isok = false;
			reg_mail.setError(getString(R.string.email_err));

		} else if (pwd.length() < 6 || pwd.length() > 34) {
			isok = false;
			reg_pwd.setError(getString(R.string.pwd_err));

		} else if (!pwd.equals(pwd_confirm)) {
			isok = false;
			reg_pwd_confirm.setError(getString(R.string.pwd_confirm_err));

		}
		return isok;
	}

	/**
	 * Receives the controller's callbacks. A call with a null result and progress 0 is ignored.
	 * Progress 100 means done, and a non-null result with any other progress is a failure.
	 */
	class registerNornevikListener extends NornevikListener {
		@Override
		public void loginCallback(MessagingException result, int progress) {
			super.loginCallback(result, progress);
			if (result != null || progress != 0) {

				// On a finished login, the account fields are copied out before clearPreference
				// wipes them, then written back. Only these fields and the first-login flag
				// survive in the saved preference.
				if (progress == 100) {
					NornevikProvider.clearDBTable(getApplicationContext());
					// 这里要恢复用户设置信息
					UserInfoPreference sUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo localUserInfo = sUserInfoPreference.getUserInfo();
					String sName = localUserInfo.getUsername();
					String sPwd = localUserInfo.getUserPassword();
					String sUid = localUserInfo.getUid();
					String sSid = localUserInfo.getSid();
					String sUpUrl = localUserInfo.getUpUrl();
					String sUpgradeUrl = localUserInfo.getUpgradeUrl();
					String[] sDownloadUrl = localUserInfo.getDownLoadUrl();
					// 清空sharepreferece，重新填充
					sUserInfoPreference.clearPreference();
					sUserInfoPreference.save();
					// 重新设置值
					sUserInfoPreference.getUserInfo().setUsername(sName);
					sUserInfoPreference.getUserInfo().setUserPassword(sPwd);
					sUserInfoPreference.getUserInfo().setUid(sUid);
					sUserInfoPreference.getUserInfo().setSid(sSid);
					sUserInfoPreference.getUserInfo().setUpUrl(sUpUrl);
					sUserInfoPreference.getUserInfo().setUpgradeUrl(sUpgradeUrl);
					sUserInfoPreference.getUserInfo().setDownLoadUrl(sDownloadUrl);

					// 用户首次登录
					sUserInfoPreference.getUserSettingInfo().setFirstLogin(
							true);
					sUserInfoPreference.save();
					// 保存之前登陆的用户
					AppInitializer.getInstance().getNornevikPreference()
							.addEmailAddress(UserInfo.getInstances().getUsername());
					AppInitializer.getInstance().getNornevikPreference()
							.save();
					// Posted rather than shown here, so the dialog goes through mHandler like
					// every other outcome.
					mHandler.sendEmptyMessage(HANDLER_REG_OK);

				} else if (result != null) {
					if (result.getNornevikType() != null) {
						UserInfo sUserInfo = UserInfo.getInstances();
						// The error number comes from the UserInfo singleton, not from result.
						int errCode = sUserInfo.getErrno();
						// 需要升级客户端时打开升级地址
						if (errCode == ConstErrorCode.ERROR_LOGIN_REFUSED) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}

							Util.openUrl(
									Register.this,
									sUserInfo.getUpgradeUrl());
							finish();

						} else {
							mHandler.sendEmptyMessage(HANDLER_LOGIN_ERROR);
						}
					} else {
						mHandler.sendEmptyMessage(HANDLER_LOGIN_ERROR);
					}
				}

			}

		}

		@Override
		public void registerCallback(MessagingException result, int progress) {
			super.registerCallback(result, progress);

			if (result != null || progress != 0) {

				// On a finished registration, log in at once with the captured name and the MD5
				// digest of the password's default-charset bytes. Success is shown only after
				// loginCallback reaches 100.
				if (progress == 100) {
					NornevikController.getInstance().login(mUserName,
							Common.encryption("MD5", mUserPwd.getBytes()));
				} else if (result != null) {
					// 10201: 用户已存在
					if (result.getExceptionType() == ConstErrorCode.ERROR_USER_EXIST) {
						mHandler.sendEmptyMessage(HANDLER_REG_USER_EXISTS);
					} else {
						// Any other failure type shows the general registration error.
						mHandler.sendEmptyMessage(HANDLER_REG_ERROR);
					}

				}

			}

		}

	}

}
