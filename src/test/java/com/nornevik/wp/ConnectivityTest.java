/*
 * Drives a signed-in FileList through simulated network changes and checks three things: the mode
 * text in its title bar, the toast each change raises, and that a download requested just before
 * going offline completes once Wi-Fi returns. The test waits for the server file to show in the
 * list, steps the mobile network through UMTS and GPRS, then starts the download, drops the
 * network and restores it.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.provider.NornevikContent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Network changes reach ConnectionMonitor, FileList's title and the transfer engines. */
public class ConnectivityTest extends AppTestBase {

	/**
	 * The mobile subtype is set before setNetwork, so it is already in place when the type
	 * changes. Then the helper waits for the mode view's text and checks the latest toast. For
	 * example, TYPE_MOBILE with UMTS must show connect_mode_link_3g and toast net_connect_3g.
	 */
	private void network(int type, int mobileType, TextView mode, int modeText, int toast) {
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(mobileType);
		setNetwork(type);
		String text = context().getString(modeText);
		waitFor(() -> text.equals(mode.getText().toString()));
		assertEquals(context().getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkShowsInTitleAndDownloadsWaitForIt() throws Exception {
		String user = signIn("net@nornevik.example");
		byte[] data = "offline for a while".getBytes();
		server.putFile(user, "/notes.txt", data);
		FileList list = open(FileList.class, null).get();
		TextView mode = (TextView) list.findViewById(R.id.net_mode);
		ListView files = (ListView) list.findViewById(R.id.file_listview);
		// Rows arrive asynchronously; position gives -1 until notes.txt is in the adapter.
		waitFor(() -> position(files.getAdapter(), "notes.txt") >= 0);
		assertEquals(context().getString(R.string.connect_mode_link_wifi), mode.getText().toString());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, mode,
				R.string.connect_mode_link_3g, R.string.net_connect_3g);
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, mode,
				R.string.connect_mode_link_gprs, R.string.net_connect_gprs);

		// A download asked for just before the network goes waits for it to come back.
		int at = position(files.getAdapter(), "notes.txt");
		files.performItemClick(null, at, files.getAdapter().getItemId(at));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the dialog's OK click posted before the network is
		// dropped.
		ShadowLooper.idleMainLooper();
		network(-1, TelephonyManager.NETWORK_TYPE_UNKNOWN, mode, R.string.connect_mode_unlink, R.string.net_connect_unlink);
		// A Task row with ttype 0 appearing while offline shows the download was queued, not done.
		waitFor(() -> NornevikContent.count(context(), NornevikContent.Task.CONTENT_URI, "ttype = ?", new String[] {"0"}) > 0);
		File local = new File(localRoot(), "notes.txt");
		assertFalse(local.exists());
		network(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_UNKNOWN, mode,
				R.string.connect_mode_link_wifi, R.string.net_connect_wifi);
		// The wait ends when the local copy has the server's length.
		waitFor(() -> local.length() == data.length);
	}

	/**
	 * Linear search for a FileInfo item with that name; other items are skipped, and a null
	 * adapter gives -1.
	 */
	private static int position(ListAdapter adapter, String name) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof FileInfo && name.equals(((FileInfo) item).getFileName())) return i;
		}
		return -1;
	}
}
