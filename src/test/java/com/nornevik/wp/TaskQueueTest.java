/*
 * Tests the transfer queue screen. Four downloads are queued from the file list, and one is paused
 * and one deleted while the server is held. The rest then finish, and the paused one resumes only
 * when online. Finished tasks open, delete in a batch and clear. TaskCategories hosts the tabs,
 * tab() builds the TaskManager a tab would show, and rows are read through ListView adapters and
 * taskState.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.provider.NornevikContent.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The transfer queue's tabs show running, waiting and finished tasks; pause, resume, delete, clear, open. */
public class TaskQueueTest extends TransferTestBase {
	@Test
	public void queueShowsAndManagesTasks() throws Exception {
		// 3000, 4000 and 5000 bytes; f.txt reuses c's content.
		byte[] a = bytes(3000, 1), b = bytes(4000, 2), c = bytes(5000, 3);
		FileList list = fileList("queue@nornevik.example", "/a.txt", a, "/b.txt", b, "/c.txt", c, "/f.txt", c);
		ListView lv = list.findViewById(R.id.file_listview);
		TaskCategories tabs;
		TaskManager down;
		ListView tl;
		synchronized (server) { // the server is busy: the first download waits on it, the others in the queue
			click(list.findViewById(R.id.btn_multichoice));
			for (String n : new String[] {"a.txt", "b.txt", "c.txt", "f.txt"}) tap(lv, row(lv, n));
			click(list.findViewById(R.id.btn_download));
			list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_manager));
			tabs = next(list, TaskCategories.class);
			down = tab(tabs, 0);
			ListView rows = tl = down.findViewById(R.id.task_listview);
			// Four rows with a.txt ongoing: a shows the prepare text, the others the wait text.
			waitFor(() -> taskState("a.txt") == Task.STATE_ONGOING && rows.getAdapter().getCount() == 4);
			assertEquals(down.getString(R.string.progress_download_prepare), progressText(tl, "a.txt"));
			assertEquals(down.getString(R.string.progress_wait), progressText(tl, "c.txt"));
			longPress(tl, row(tl, "c.txt"), R.id.menu_task_pause);
			waitFor(() -> ((Task) rows.getAdapter().getItem(row(rows, "c.txt"))).state == Task.STATE_PAUSE);
			longPress(tl, row(tl, "f.txt"), R.id.menu_task_delete);
			// A taskState of -1 means no task exists for that name; the running tab drops to three
			// rows.
			waitFor(() -> taskState("f.txt") == -1 && rows.getAdapter().getCount() == 3);
		}
		// Once the server is released, a and b download, leaving only the paused c (count 1),
		// still not on disk.
		waitFor(() -> same(new File(localRoot(), "b.txt"), b) && tl.getAdapter().getCount() == 1);
		assertFalse(new File(localRoot(), "c.txt").exists());
		setNetwork(-1); // offline a paused task is not resumed
		ShadowToast.reset();
		tap(tl, row(tl, "c.txt"));
		waitToast(R.string.net_connect_unlink);
		assertEquals(Task.STATE_PAUSE, taskState("c.txt"));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Back on wifi the same tap resumes c, which downloads and empties the running tab. f was
		// deleted before starting, so it never appears.
		tap(tl, row(tl, "c.txt")); // a paused task resumes when tapped
		waitFor(() -> same(new File(localRoot(), "c.txt"), c) && tl.getAdapter().getCount() == 0);
		assertFalse(new File(localRoot(), "f.txt").exists());

		// Tab 2 lists the three finished tasks, a, b and c.
		TaskManager done = tab(tabs, 2);
		ListView dl = done.findViewById(R.id.task_listview);
		waitFor(() -> dl.getAdapter().getCount() == 3);
		// Tapping a finished row starts ACTION_VIEW on its local file.
		tap(dl, row(dl, "a.txt")); // a finished file opens
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(localRoot(), "a.txt")), view.getData());
		// In multichoice, a and b are selected and deleted, leaving one row, and a's task is gone.
		click(done.findViewById(R.id.btn_task_multichoice));
		tap(dl, row(dl, "a.txt"));
		tap(dl, row(dl, "b.txt"));
		click(done.findViewById(R.id.btn_task_delete));
		waitFor(() -> dl.getAdapter().getCount() == 1 && taskState("a.txt") == -1);
		// Clear-all needs the confirm dialog's positive button before c's task is removed.
		done.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_clear_all));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> dl.getAdapter().getCount() == 0 && taskState("c.txt") == -1);
	}

	/** The tab shown, its activity (TaskManager) created by the host from the tab's intent. */
	private static TaskManager tab(TaskCategories tabs, int i) {
		tabs.getTabHost().setCurrentTab(i);
		ShadowTabHost host = Shadow.extract(tabs.getTabHost());
		ShadowTabSpec spec = Shadow.extract(host.getCurrentTabSpec());
		// The activity is built from the tab's content intent, the intent the host would use.
		return Robolectric.buildActivity(TaskManager.class, spec.getContentAsIntent()).setup().get();
	}

	/**
	 * show() gives the row's view, whose progress text is returned as a string.
	 */
	private static String progressText(ListView tl, String name) {
		return ((TextView) show(tl, row(tl, name)).findViewById(R.id.task_progress_text)).getText().toString();
	}
}
