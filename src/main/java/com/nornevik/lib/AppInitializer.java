/*
 * Lazily created singleton that holds the application context and, once init runs, loads the
 * shared NornevikConfiguration, builds a NetworkStatus, takes a Wi-Fi lock and sets up logging to
 * a file (plus logcat on a simulator). Its configuration and network getters return null until
 * init or initObject has run. dispose only drops the static reference, so the next getInstance
 * builds a fresh instance with no lock or configuration.
 */
package com.nornevik.lib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.nornevik.lib.log.AndroidLog;
import com.nornevik.lib.log.FileLog;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.log.MultipleLog;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.AndroidUtils;

import java.io.File;

public class AppInitializer {

	public static final boolean DEBUG = false;

	// Logging
	private static final boolean lockLogLevel = true;
	private static final int logLevel = 2;

	private final static String TAG_LOG = "AppInitializer";

	private WifiManager.WifiLock wifiLock = null;

	private NetworkStatus mNetworkStatus;

	private NornevikConfiguration mNornevikConfiguration;

	private Context mContext;

	private static AppInitializer minstance;

	private AppInitializer(Context context) {
		mContext = context;
	}

	public static AppInitializer getInstance() {
		if (minstance == null) {
			// Takes its context from NorneVikApp.getInstance(), so NorneVikApp.onCreate must already
			// have stored the running Application.
			minstance = new AppInitializer(NorneVikApp.getInstance().getApplicationContext());
		}
		return minstance;
	}

	public static void dispose() {
		minstance = null;
	}

	/** 初始化操作 */
	public synchronized void init() {
		// initObject comes first so the configuration and NetworkStatus exist before anything else
		// is set up.
		initObject(mContext);
		initWifiLock();
		initLog(mContext);
	}

	public void initObject(Context context) {
		mNornevikConfiguration = NornevikConfiguration.getInstance(context);
		mNetworkStatus = new NetworkStatus(context);
	}

	private void initWifiLock() {
		acquireWiFiLock();
	}

	// Initialize log
	private void initLog(final Context context) {
		MultipleLog multipleLog = new MultipleLog();

		String LOG_FILE_NAME = "kanboxlog.txt";
		// With a card mounted this gives "<external>/My Nornevik/.log/", and otherwise "<files
		// dir>/My Nornevik/.log/". The trailing separator lets LOG_PATH + LOG_FILE_NAME form the
		// full path.
		String LOG_PATH = (AndroidUtils.isSDCardMounted() ? Environment.getExternalStorageDirectory().getPath()
				: context.getFilesDir().getAbsolutePath())
				+ File.separator
				+ "My Nornevik"
				+ File.separator
				+ ".log"
				+ File.separator;

		// FileLog receives the directory and the file name separately; the full path is LOG_PATH +
		// LOG_FILE_NAME.
		FileLog fileAppender = new FileLog(LOG_PATH, LOG_FILE_NAME);
		// Passes true only when no card is mounted, which is when the log lives under the app's
		// files directory.
		fileAppender.setLogContentType(!AndroidUtils.isSDCardMounted());
		multipleLog.addAppender(fileAppender);

		// Only a simulator also logs to logcat; on a device the file appender is the only output.
		if (AndroidUtils.isSimulator(context)) {
			AndroidLog androidLog = new AndroidLog("nornevik");
			multipleLog.addAppender(androidLog);
		}

		// Log is given level 3 here, but lockLogLevel is then called with logLevel (2), so that
		// constant is the last level passed.
		Log.initLog(multipleLog, 3);
		Log.lockLogLevel(logLevel);

		if (Log.isLoggable(1)) {
			Log.info(TAG_LOG, "Memory card present: " + AndroidUtils.isSDCardMounted());
		}

		if (Log.isLoggable(1)) {
			Log.info(TAG_LOG, "Log file created into: " + LOG_PATH + LOG_FILE_NAME);
		}
	}

	public void acquireWiFiLock() {
		// The lock is created once per instance and reused on later calls.
		if (wifiLock == null) {
			final WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "nornevik");
		}

		// Only an unheld lock is acquired, so repeated calls do not stack. With reference counting
		// off, one release undoes it.
		if (!wifiLock.isHeld()) {
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
			Log.info(TAG_LOG, "wifi lock=" + wifiLock.toString());

		}
	}

	public void releaseWiFiLock() {
		// The null check covers a release before any acquire.
		if (wifiLock != null && wifiLock.isHeld()) {
			Log.info(TAG_LOG, "Releasing wifi lock");
			wifiLock.release();
		}
	}

	/**
	 * mNornevikConfiguration is null until initObject runs, so these two getters throw
	 * NullPointerException before then.
	 */
	public NornevikPreference getNornevikPreference() {
		return mNornevikConfiguration.getNornevikPreference();
	}

	public UserInfoPreference getUserInfoPreference() {
		return mNornevikConfiguration.getUserInfoPreference();
	}

	public NornevikConfiguration getConfiguration() {
		return mNornevikConfiguration;
	}

	public NetworkStatus getNetworkStatus() {
		return mNetworkStatus;
	}

	/**
	 * Always reads the external storage root, whether or not a card is mounted, and builds a new
	 * FileSystemInfo on each call.
	 */
	public FileSystemInfo getFileSystemInfoBySdcard() {
		return new FileSystemInfo(Environment.getExternalStorageDirectory().toString());
	}
}
