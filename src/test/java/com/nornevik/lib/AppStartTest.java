/*
 * Checks the application's start-up in one test: the application singleton, the library's resource
 * ids, user preferences written to shared preferences, network status as the connection changes,
 * and the log file.
 */
package com.nornevik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.AppTestBase;
import com.nornevik.wp.Nornevik;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The application's start: Nornevik (a NorneVikApp) sets up AppInitializer's preferences, network status and log. */
public class AppStartTest extends AppTestBase {

	@Test
	public void applicationStartSetsUpTheLibrary() throws Exception {
		assertTrue(NorneVikApp.getInstance() instanceof Nornevik);
		assertSame(context(), NorneVikApp.getInstance());
		AppInitializer app = AppInitializer.getInstance();
		// The library's R fields must carry the app's own resource ids.
		assertEquals(com.nornevik.wp.R.string.net_connect_3g, R.net_connect_3g);

		UserInfoPreference pref = app.getUserInfoPreference();
		assertSame(app.getConfiguration().getUserInfoPreference(), pref);
		pref.getUserInfo().setUsername("pat@nornevik.example");
		pref.save();
		assertEquals("pat@nornevik.example",
				context().getSharedPreferences("nornevikPref", Context.MODE_PRIVATE).getString("username", null));

		assertTrue(app.getNetworkStatus().isConnected());
		// setUpDevice gave a Wi-Fi network, read here as state 1; an EDGE mobile network reads as
		// 2, and no network reads as -1.
		assertEquals(1, app.getNetworkStatus().getNetWorkState());
		// The network type is set before the switch, so the broadcast that setNetwork sends
		// already sees EDGE.
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(2, app.getNetworkStatus().getNetWorkState());
		setNetwork(-1);
		assertFalse(app.getNetworkStatus().isConnected());
		assertEquals(-1, app.getNetworkStatus().getNetWorkState());

		File log = null;
		// The log may be under external storage or under the files folder; when both exist, the
		// later root wins.
		for (File root : new File[] {Environment.getExternalStorageDirectory(), context().getFilesDir()}) {
			File f = new File(root, "My Nornevik/.log/kanboxlog.txt");
			if (f.exists()) log = f;
		}
		assertNotNull(log);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Log file created into"));
	}
}
