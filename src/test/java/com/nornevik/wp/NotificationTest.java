/*
 * Downloads two server files from the file list in multi-choice mode and follows the download
 * notification through its two stages. While the downloads run, the notification is ongoing, uses
 * the progress layout and opens the task queue on its first tab. Once both files are done, it is
 * auto-cancel, a toast counts the finished files, and tapping it opens the file list. Holding the
 * server's monitor keeps the first download from finishing, so the network can be dropped and
 * restored and the notification seen before any file completes.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.provider.NornevikContent.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Running downloads show a progress notification that opens the queue; when done, one that opens the file list. */
public class NotificationTest extends TransferTestBase {
	@Test
	public void downloadNotificationsOpenQueueThenFileList() throws Exception {
		byte[] a = bytes(3000, 1), b = bytes(4000, 2);
		FileList list = fileList("note@nornevik.example", "/a.txt", a, "/b.txt", b);
		ListView lv = list.findViewById(R.id.file_listview);
		ShadowNotificationManager notes = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
		synchronized (server) { // the server is busy: a waits on it
			click(list.findViewById(R.id.btn_multichoice));
			tap(lv, row(lv, "a.txt"));
			tap(lv, row(lv, "b.txt"));
			click(list.findViewById(R.id.btn_download));
			// The test goes on only when the first file is ongoing and DownloadListener is the
			// task's active listener.
			waitFor(() -> taskState("a.txt") == Task.STATE_ONGOING
					&& DownloadTask.getInstance().isActiveListener(DownloadListener.getInstance()));
			// the network drops and comes back: a starts again, now with the notification's listener attached
			setNetwork(-1);
			waitFor(() -> taskState("a.txt") == Task.STATE_WAIT);
			setNetwork(ConnectivityManager.TYPE_WIFI);
			waitFor(() -> notes.getNotification(NornevikNotificationManager.NOTIFICATION_ID_DOWNLOAD) != null);
			// Toasts from the paused phase are cleared, so the later check for the done toast can
			// only match one shown after the server is released.
			ShadowToast.reset();
		}
		Notification running = notes.getNotification(NornevikNotificationManager.NOTIFICATION_ID_DOWNLOAD);
		// FLAG_ONGOING_EVENT is a bit in flags, so it is tested with a mask rather than by
		// equality.
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.layout.sync_progress, running.contentView.getLayoutId());
		Intent queue = tapped(running);
		// The default of -1 makes a missing extra fail; 0 is the queue's first tab.
		assertEquals(0, queue.getIntExtra("nornevik.tab", -1));
		assertEquals(TaskCategories.class, next(null, TaskCategories.class).getClass());

		// The done notification reuses the download id. The wait ends once b.txt on disk matches
		// its bytes and the notification under that id carries FLAG_AUTO_CANCEL.
		waitFor(() -> same(new File(localRoot(), "b.txt"), b) && notes.getNotification(NornevikNotificationManager.NOTIFICATION_ID_DOWNLOAD) != null
				&& (notes.getNotification(NornevikNotificationManager.NOTIFICATION_ID_DOWNLOAD).flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The done message is formatted with a count of 2, one for each downloaded file.
		waitFor(() -> ShadowToast.showedToast(String.format(context().getString(R.string.notification_download_done), 2)));
		tapped(notes.getNotification(NornevikNotificationManager.NOTIFICATION_ID_DOWNLOAD));
		next(null, FileList.class);
	}

	/** The notification tapped: its intent sent as the system would. */
	private static Intent tapped(Notification n) throws PendingIntent.CanceledException {
		// Sending the PendingIntent fires it as a tap would. Robolectric keeps the intent it
		// wraps, and the next line reads it back.
		n.contentIntent.send();
		return shadowOf(n.contentIntent).getSavedIntent();
	}
}
