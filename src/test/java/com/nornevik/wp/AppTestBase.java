package com.nornevik.wp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.stubs.NornevikServer;
import com.nornevik.wp.service.NornevikService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Runs the app as its host would: the replacement server as the proxy of every request, the app's
 * started services run, the main looper turning, and the app's singletons new for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static NornevikServer server;
	protected static final String PASSWORD = "secret12";
	private ServiceController<NornevikService> service;
	private int startId;
	private volatile Throwable crash;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new NornevikServer(Files.createTempDirectory("nornevik-server").toFile());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app's crash handler would end the process, and with it the test run: the test fails instead.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/** A network of the given type (named as a device names it), or none for -1; the system's broadcast tells the app. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		if (info != null) ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String md5(String s) {
		return Common.encryption("MD5", s.getBytes());
	}

	/** An account on the server, logged in on the phone through the controller, as Login does. */
	protected String signIn(String email) {
		server.register(email, md5(PASSWORD));
		NornevikController.getInstance().login(email, md5(PASSWORD));
		waitFor(() -> email.equals(UserInfo.getInstances().getUsername()) && UserInfo.getInstances().isLogin());
		AppInitializer.getInstance().getUserInfoPreference().save();
		return email;
	}

	/** The entries of a server folder as the app's own client lists them, null where there is no such folder. */
	protected static List<FileInfo> serverFiles(String dir) {
		try {
			UserInfo u = UserInfo.getInstances();
			UserSpaceInfo info = NornevikClientHttpApi.getInstance().getFileList(u.getUid(), u.getSid(), dir, 0, 0);
			return info.getErrno() != 0 ? null : info.getFileInfo() == null ? new ArrayList<FileInfo>() : info.getFileInfo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The names in a server folder, null where there is no such folder. */
	protected static List<String> serverNames(String dir) {
		List<FileInfo> files = serverFiles(dir);
		return files == null ? null : files.stream().map(FileInfo::getFileName).collect(Collectors.toList());
	}

	/** The server's entry of a file, null where there is none. */
	protected static FileInfo serverFile(String path) {
		List<FileInfo> files = serverFiles(Common.getParentPathFromPath(path));
		for (FileInfo f : files == null ? new ArrayList<FileInfo>() : files)
			if (f.getFileName().equals(Common.getFileName(path))) return f;
		return null;
	}

	/** Local folder of the signed-in user (the app's path constants keep the first test's storage folder). */
	protected File localRoot() {
		return new File(Const.PATH_DIR_ROOT, UserInfo.getInstances().getUsername());
	}

	/** Turns the main looper (its clock 100 ms a step) and runs started services until cond holds. */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			runServices();
			if (cond.getAsBoolean()) return;
			if (crash != null) throw new AssertionError("the app crashed", crash);
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The host's part: each intent the app started its service with reaches the one service. */
	protected void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(NornevikService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** The host's part: the next activity the app started, created and shown. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null && from != null) intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			fail("expected " + type.getSimpleName() + ", got " + intent);
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Clicks the entry of a settings screen with the given title, as a tap on its row does. */
	protected void clickPreference(PreferenceActivity screen, int title) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && screen.getString(title).equals(((Preference) item).getTitle())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no entry " + screen.getString(title));
	}

	/** A restart of the app within a test: the given screens end, its singletons new, the stored settings loaded again. */
	protected void restart(ActivityController<?>... screens) throws Exception {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		resetApp();
		AppInitializer.getInstance().init();
	}

	@After
	public void resetApp() throws Exception {
		if (service != null) service.destroy();
		service = null;
		for (String name : new String[] {"com.nornevik.lib.controller.NornevikController",
				"com.nornevik.lib.downloadtask.DownloadTask", "com.nornevik.lib.uploadtask.UploadTask"}) {
			Object instance = staticOf(Class.forName(name));
			if (instance != null) instance.getClass().getMethod("onDestroy").invoke(instance);
		}
		for (String name : new String[] {"com.nornevik.lib.AppInitializer",
				"com.nornevik.lib.controller.NornevikClientHttpApi", "com.nornevik.lib.controller.NornevikController",
				"com.nornevik.lib.downloadtask.DownloadTask", "com.nornevik.lib.uploadtask.UploadTask",
				"com.nornevik.lib.entity.UserInfo", "com.nornevik.lib.entity.UserSettingInfo",
				"com.nornevik.lib.entity.UserSpaceInfo", "com.nornevik.lib.entity.WeiboShareInfo",
				"com.nornevik.lib.sharepreference.NornevikConfiguration",
				"com.nornevik.lib.sharepreference.NornevikPreference",
				"com.nornevik.lib.sharepreference.UserInfoPreference", "com.nornevik.wp.util.AsyncLoadImage",
				"com.nornevik.wp.activity.ActivityMonitor", "com.nornevik.wp.UploadListener",
				"com.nornevik.wp.DownloadListener", "com.nornevik.wp.NornevikNotificationManager",
				"com.nornevik.wp.TaskController"}) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field listeners = Class.forName("com.nornevik.lib.receiver.ConnectionMonitor").getDeclaredField("sListtener");
		listeners.setAccessible(true);
		((ArrayList<?>) listeners.get(null)).clear();
		Method dispose = Class.forName("com.nornevik.lib.provider.NornevikProvider").getDeclaredMethod("dispose");
		dispose.setAccessible(true);
		dispose.invoke(null); // its one database connection; the next test opens its own database
		Nornevik.mIntent = null;
		Nornevik.FristRun = true;
		Nornevik.AppRun = false;
		Nornevik.cancelProcAppBackToFront = false;
		Nornevik.IsPinVerified = false;
		Nornevik.CurrentPath = Const.PHONE_ROOT_DIR;
		if (crash != null) throw new AssertionError("the app crashed", crash);
	}

	private static Object staticOf(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
				f.setAccessible(true);
				return f.get(null);
			}
		}
		return null;
	}
}
