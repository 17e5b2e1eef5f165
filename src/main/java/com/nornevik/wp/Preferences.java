/*
 * Builds the settings screen in code as three categories: account, personal options and about. It
 * wires every entry back to this activity's click and change handlers. Checkbox toggles and the
 * image dialog write into mSetting and save through mUserInfoPre. Server work (fetching account
 * info, logging out) is sent through NornevikController. Its answers arrive on mListener, which is
 * registered only between onResume and onPause and passes them to mHandler, so summaries and
 * dialogs are updated on the activity's thread. Clearing local data runs on its own thread and
 * reports back the same way.
 */
package com.nornevik.wp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.BasePreferenceActivity;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.share.SNSShare;
import com.nornevik.wp.util.Util;

import java.io.File;
import java.net.URLEncoder;

/**
 * Settings screen, built in code. Every change goes into UserSettingInfo and is saved through
 * UserInfoPreference at once. PIN changes are left to PinLock, which comes back here when done.
 */
public class Preferences extends BasePreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	/**
	 * Message code for a finished account-info request. It shares mHandler's switch with
	 * Const.LOGOUT and Const.CLEAR_LOCAL_DATA, so it must differ from both or the switch will not
	 * compile.
	 */
	private static final int HANDLER_ACCOUNT_INFO = 1;

	private UserInfoPreference mUserInfoPre;
	/**
	 * Settings object that every toggle and the image dialog change; each change is followed by
	 * mUserInfoPre.save().
	 */
	private UserSettingInfo mSetting;
	private Preference mSpacePref, mTrafficPref, mImagePref, mChangePinPref, mShareLinkPref,
			mLogoutPref, mClearPref, mHelpPref, mBbsPref, mWebPref, mBlogPref, mFeedbackPref;
	private CheckBoxPreference mPinPref, mCompressPref, mPreviewPref, mMonitorPref, mLanPref,
			mClosePromptPref;
	/**
	 * Shown only while a logout request is pending and dismissed when its answer arrives; it stays
	 * null until the first logout.
	 */
	private ProgressDialog mProgress;
	private PreferencesListener mListener = new PreferencesListener();

	/**
	 * Controller callbacks and the clear-data thread post here, so Toasts and summary changes run
	 * on the thread that created the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ACCOUNT_INFO:
				// Saves the user preferences before rereading the used/total space for the space
				// entry's summary.
				mUserInfoPre.save();
				mSpacePref.setSummary(getSpaceText());
				break;
			case Const.LOGOUT:
				if (mProgress != null) {
					mProgress.dismiss();
				}
				// arg1 carries the callback's progress. 100 means the server finished the logout;
				// a failure reported with any other progress only shows the error toast and keeps
				// the user signed in.
				if (msg.arg1 == 100) {
					logout();
				} else {
					Toast.makeText(mContext, R.string.logout_err, Toast.LENGTH_SHORT).show();
				}
				break;
			case Const.CLEAR_LOCAL_DATA:
				Toast.makeText(mContext, R.string.setting_clear_local_data_ok, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mUserInfoPre and mSetting must be set before the entries are built, because getSpaceText
		// and getImageText read them.
		mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
		mSetting = mUserInfoPre.getUserSettingInfo();
		UserInfo user = mUserInfoPre.getUserInfo();

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		PreferenceCategory account = category(root, R.string.setting_user_title);
		item(account, R.string.setting_user_name).setSummary(user.getUsername());
		mSpacePref = item(account, R.string.setting_space);
		mSpacePref.setSummary(getSpaceText());
		mShareLinkPref = item(account, R.string.setting_share_account_link);
		// Without a short URL the share entry is disabled, since its click passes that URL to
		// SNSShare.
		mShareLinkPref.setEnabled(mSetting.getShortUrl() != null);
		mLogoutPref = item(account, R.string.setting_unlink);

		PreferenceCategory self = category(root, R.string.setting_self);
		// Key "PinLock" is the default preference PinLock itself writes, so both stay in step.
		mPinPref = check(self, "PinLock", R.string.setting_open_pin_lock, mSetting.isPin_open());
		mChangePinPref = item(self, R.string.setting_change_pin_password);
		// The dependency greys this entry out while the PinLock box is unchecked. Android looks
		// the key up in the screen when the dependency is set, so mPinPref has to be added first.
		mChangePinPref.setDependency("PinLock");
		mCompressPref = check(self, "image_compress", R.string.setting_image_compress, mSetting.isImageCompress());
		mImagePref = item(self, R.string.setting_image_compress_message);
		mImagePref.setSummary(getImageText());
		// The quality/size entry is enabled only while the image_compress box is checked.
		mImagePref.setDependency("image_compress");
		mPreviewPref = check(self, "icon_preview", R.string.setting_icon_preview_sync, mSetting.isIconPreview());
		mMonitorPref = check(self, "media_monitor", R.string.setting_monitor_media_folder, mSetting.isMediaMonitor());
		mLanPref = check(self, "lan_download", R.string.setting_lan_download, mSetting.isLanDownload());
		mClosePromptPref = check(self, "close_prompt", R.string.setting_close_ok_prompt, mSetting.isClosePrompt());
		mTrafficPref = item(self, R.string.setting_traffic_stats);
		mTrafficPref.setSummary(getTrafficText());
		mClearPref = item(self, R.string.setting_clear_local_data);

		PreferenceCategory about = category(root, R.string.setting_about_title);
		mHelpPref = item(about, R.string.setting_help);
		mBbsPref = item(about, R.string.setting_bbs);
		mWebPref = item(about, R.string.setting_web_site);
		mBlogPref = item(about, R.string.setting_mblog);
		mFeedbackPref = item(about, R.string.setting_feedback);
		item(about, R.string.setting_version).setSummary(Common.getSoftwareVersionName(this));

		// Account info is requested only when online and logged in; the reply comes back through
		// mListener as HANDLER_ACCOUNT_INFO and refreshes the space summary.
		if (mIsConnection && user.isLogin()) {
			NornevikController.getInstance().getAccountInfo(user.getUid(), user.getSid());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached only while the screen is in front; callbacks that arrive while
		// it is paused do not reach mHandler.
		NornevikController.getInstance().addListener(mListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NornevikController.getInstance().removeListener(mListener);
	}

	private PreferenceCategory category(PreferenceScreen root, int title) {
		PreferenceCategory c = new PreferenceCategory(this);
		c.setTitle(title);
		root.addPreference(c);
		return c;
	}

	private Preference item(PreferenceCategory parent, int title) {
		Preference p = new Preference(this);
		p.setTitle(title);
		p.setOnPreferenceClickListener(this);
		parent.addPreference(p);
		return p;
	}

	private CheckBoxPreference check(PreferenceCategory parent, String key, int title, boolean value) {
		CheckBoxPreference p = new CheckBoxPreference(this);
		p.setKey(key);
		// Only the PinLock box is written to the default SharedPreferences; the other boxes live
		// only in mSetting.
		p.setPersistent(key.equals("PinLock"));
		p.setTitle(title);
		p.setOnPreferenceChangeListener(this);
		parent.addPreference(p);
		// setChecked comes after the key and parent are set, so for PinLock the stored value is
		// also persisted. It does not call onPreferenceChange, so building the screen saves
		// nothing through mUserInfoPre.
		p.setChecked(value);
		return p;
	}

	private String getSpaceText() {
		UserSpaceInfo space = mUserInfoPre.getUserspaceInfo();
		return Common.parseFileSizeWithDecimal(space.getUsed()) + " / "
				+ Common.parseFileSizeWithDecimal(space.getTotal());
	}

	private String getImageText() {
		// Example: quality 80 and size 50 give "<quality label> 80%, <size label> 50%".
		return getString(R.string.setting_image_quality) + " " + mSetting.getImageQuality() + "%, "
				+ getString(R.string.setting_image_size) + " " + mSetting.getImageSize() + "%";
	}

	private String getTrafficText() {
		NornevikPreference pref = AppInitializer.getInstance().getNornevikPreference();
		// Index 0 is the total and index 1 the month figure, matching the two strings below; the
		// counters are refreshed and saved each time the text is built.
		long[] traffic = pref.refreshTrafficInfo();
		pref.save();
		return getString(R.string.traffic_total, Common.parseFileSizeWithDecimal(traffic[0])) + "\n"
				+ getString(R.string.traffic_month, Common.parseFileSizeWithDecimal(traffic[1]));
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only boxes made by check() get this listener, so newValue is always a Boolean.
		boolean value = (Boolean) newValue;
		if (preference == mPinPref) {
			// PinLock stores the result and opens a new settings screen, so this one closes.
			startPinLock(value ? PinLock.FIRST_SET_PASSWORD : PinLock.CANCEL_OLD_PASSWORD);
			// Returning false leaves the box as it was. Nothing is saved here, because
			// startPinLock closes this screen.
			return false;
		} else if (preference == mCompressPref) {
			mSetting.setImageCompress(value);
		} else if (preference == mPreviewPref) {
			mSetting.setIconPreview(value);
		} else if (preference == mMonitorPref) {
			mSetting.setMediaMonitor(value);
		} else if (preference == mLanPref) {
			mSetting.setLanDownload(value);
		} else if (preference == mClosePromptPref) {
			mSetting.setClosePrompt(value);
		}
		// Reached for every box except PinLock, including boxes that match no branch; it then
		// saves without changing anything.
		mUserInfoPre.save();
		return true;
	}

	public boolean onPreferenceClick(Preference preference) {
		// The user is read at click time so the forum link uses the current uid, sid and name.
		UserInfo user = mUserInfoPre.getUserInfo();
		if (preference == mChangePinPref) {
			startPinLock(PinLock.INPUT_OLD_PASSWORD);
		} else if (preference == mImagePref) {
			showImageDialog();
		} else if (preference == mTrafficPref) {
			showTrafficDialog();
		} else if (preference == mClearPref) {
			showConfirm(R.string.setting_clear_local_data, R.string.setting_claer_local_data_msg,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							clearLocalData();
						}
					});
		} else if (preference == mShareLinkPref) {
			Intent intent = new Intent(this, SNSShare.class);
			intent.putExtra("url", mSetting.getShortUrl());
			startActivity(intent);
		} else if (preference == mLogoutPref) {
			showConfirm(R.string.logout_title, R.string.logout_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// When there is no network, no dialog is shown and no request is sent.
					if (Util.checkNetWorkStateWithToast(mContext)) {
						UserInfo u = mUserInfoPre.getUserInfo();
						mProgress = ProgressDialog.show(mContext, null, getString(R.string.progress_wait), true);
						NornevikController.getInstance().logout(u.getSid(), u.getUid());
					}
				}
			});
		} else if (preference == mHelpPref) {
			Util.openUrl(this, Const.URL_HELP);
		} else if (preference == mBbsPref) {
			// Fills Const.URL_BBS with uid, sid, an empty third value and the URL-encoded user
			// name.
			Util.openUrl(this, String.format(Const.URL_BBS, user.getUid(), user.getSid(), "",
					URLEncoder.encode(user.getUsername())));
		} else if (preference == mWebPref) {
			Util.openUrl(this, Const.URL_WEB_SITE);
		} else if (preference == mBlogPref) {
			Util.openUrl(this, Const.URL_ANDROID_MICRO_BLOG);
		} else if (preference == mFeedbackPref) {
			// Builds a mailto link whose subject is URI-encoded so spaces and symbols survive.
			Util.openUrl(this, "mailto:" + Const.URL_FEEDBACK_EMAIL + "?subject="
					+ android.net.Uri.encode(getString(R.string.setting_feedback_email_title)));
		}
		return true;
	}

	private void startPinLock(int op) {
		Intent intent = new Intent(this, PinLock.class);
		intent.putExtra("op", op);
		startActivity(intent);
		// This screen closes after starting PinLock, so the next settings screen is built from the
		// updated state.
		finish();
	}

	private void showConfirm(int title, int message, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.dialog_btn_ok, ok)
				.setNegativeButton(R.string.dialog_btn_cancel, null).show();
	}

	/**
	 * Quality and size are percentages kept between 10 and 100; the bars run 0..90.
	 */
	private void showImageDialog() {
		View view = getLayoutInflater().inflate(R.layout.image_setting, null);
		final TextView tvQuality = (TextView) view.findViewById(R.id.tv_image_quality);
		final TextView tvSize = (TextView) view.findViewById(R.id.tv_image_size);
		final SeekBar seekQuality = (SeekBar) view.findViewById(R.id.seek_image_quality);
		final SeekBar seekSize = (SeekBar) view.findViewById(R.id.seek_image_size);
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView tv = seekBar == seekQuality ? tvQuality : tvSize;
				int title = seekBar == seekQuality ? R.string.setting_image_quality : R.string.setting_image_size;
				tv.setText(getString(title) + " " + (progress + 10) + "%");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		seekQuality.setOnSeekBarChangeListener(listener);
		seekSize.setOnSeekBarChangeListener(listener);
		// The bar holds the percentage minus 10. Example: quality 80 puts the bar at 70, and the
		// OK handler adds 10 back.
		seekQuality.setProgress(mSetting.getImageQuality() - 10);
		seekSize.setProgress(mSetting.getImageSize() - 10);
		// setProgress does not report a value that is already set (a stored 10% gives progress 0),
		// so both labels are filled by hand here.
		listener.onProgressChanged(seekQuality, seekQuality.getProgress(), false);
		listener.onProgressChanged(seekSize, seekSize.getProgress(), false);
		new AlertDialog.Builder(this).setTitle(R.string.setting_image_compress).setView(view)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A bar at 0 saves 10% and a bar at 90 saves 100%, keeping the stored
						// values inside 10..100.
						mSetting.setImageQuality(seekQuality.getProgress() + 10);
						mSetting.setImageSize(seekSize.getProgress() + 10);
						mUserInfoPre.save();
						mImagePref.setSummary(getImageText());
					}
				}).setNegativeButton(R.string.dialog_btn_cancel, null).show();
	}

	private void showTrafficDialog() {
		DialogInterface.OnClickListener reset = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The positive button resets the total counter and the neutral button resets the
				// month counter. Cancel has no listener and never reaches this code.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					AppInitializer.getInstance().getNornevikPreference().setTrafficTotal(0);
				} else {
					AppInitializer.getInstance().getNornevikPreference().setTrafficMonth(0);
				}
				// Rebuilding the summary refreshes and saves the counters again after the reset.
				mTrafficPref.setSummary(getTrafficText());
			}
		};
		// The dialog text is read once when it opens and does not change after a reset.
		new AlertDialog.Builder(this).setTitle(R.string.traffic_title).setMessage(getTrafficText())
				.setPositiveButton(R.string.traffic_reset_total, reset)
				.setNeutralButton(R.string.traffic_reset_month, reset)
				.setNegativeButton(R.string.dialog_btn_cancel, null).show();
	}

	/**
	 * Deletes the user's local copies and thumbnails under My Nornevik/<user>, keeping the folders
	 * FileList expects.
	 */
	private void clearLocalData() {
		final File dir = new File(Const.PATH_DIR_ROOT, mUserInfoPre.getUserInfo().getUsername());
		// Deleting files runs off the activity's thread; the result is shown by posting
		// CLEAR_LOCAL_DATA to mHandler.
		new Thread() {
			public void run() {
				// With self false, the user's folder itself stays and only its contents go.
				delete(dir, false);
				// The thumbnail folder is created again after everything under the user's folder
				// is gone.
				new File(dir, Const.THUMBNAIL_DIR_NAME).mkdirs();
				mHandler.sendEmptyMessage(Const.CLEAR_LOCAL_DATA);
			}
		}.start();
	}

	/**
	 * Deletes depth-first because File.delete cannot remove a non-empty folder. listFiles returns
	 * null for plain files and unreadable folders, which ends the recursion.
	 */
	private static void delete(File file, boolean self) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child, true);
			}
		}
		if (self) {
			file.delete();
		}
	}

	/**
	 * The server has ended the session: the local state follows, the backups that Login restores
	 * are written, and the app starts again at Welcome.
	 */
	private void logout() {
		// The name is read before the user info is logged out, because saveDB needs it afterwards.
		String userName = mUserInfoPre.getUserInfo().getUsername();
		NornevikService.unautoLogin(getApplicationContext());
		mUserInfoPre.getUserInfo().logout();
		mSetting.logout();
		NornevikNotificationManager.gerInstance().logout();
		// The logged-out user and setting state are saved before the database and configuration
		// are written.
		mUserInfoPre.save();
		NornevikProvider.saveDB(getApplicationContext(), userName);
		NornevikConfiguration.getInstance(getApplicationContext()).savePref();
		Toast.makeText(mContext, R.string.logout_ok, Toast.LENGTH_SHORT).show();
		// The current path goes back to the phone root so the next session does not start in this
		// user's folder.
		Nornevik.CurrentPath = Const.PHONE_ROOT_DIR;
		Welcome.actionMain(this);
		ActivityMonitor.getInstance().finishActivity();
	}

	class PreferencesListener extends NornevikListener {
		@Override
		public void accountInfoCallback(MessagingException result, int progress) {
			// Only a completed request triggers a refresh; failed or partial answers are ignored.
			if (progress == 100) {
				mHandler.sendEmptyMessage(HANDLER_ACCOUNT_INFO);
			}
		}

		@Override
		public void logoutCallback(MessagingException result, int progress) {
			// A failure is forwarded as well, so the progress dialog is dismissed and the error
			// toast is shown.
			if (progress == 100 || result != null) {
				mHandler.sendMessage(mHandler.obtainMessage(Const.LOGOUT, progress, 0));
			}
		}
	}
}
