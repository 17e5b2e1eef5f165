/*
 * Tests that a session survives the server forgetting its sid, through three paths: the periodic
 * auto-login alarm, a delete and a list reload. Each test signs in, records the sid held by the
 * UserInfo singleton, calls server.forgetSessions() and then drives one path. It then polls with
 * waitFor until UserInfo holds a different, non-null sid. In the delete path, the first attempt
 * after the sid is lost only renews the session and leaves the file listed, and a second attempt
 * removes it.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.service.NornevikService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The background auto-login alarm; the re-login when the server no longer knows the sid (on a delete, on a reload). */
public class SessionTest extends AppTestBase {

	/**
	 * The alarm is scheduled asynchronously, so the test polls for it before reading its repeat
	 * interval: 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	@Test
	public void autoLoginAlarmLogsInAgainAndKeepsTheSession() throws Exception {
		signIn("ivy@nornevik.example");
		String sid = UserInfo.getInstances().getSid();
		NornevikService.autoLogin(context());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(10 * 60 * 1000, alarm.interval);
		server.forgetSessions();
		// The stats count is recorded before the alarm fires, so the wait below can require that
		// the re-login sent at least one new stats entry, not only that the sid changed.
		int stats = server.stats().size();
		// Sending the alarm's PendingIntent runs the operation AlarmManager would run when the
		// alarm goes off.
		alarm.operation.send();
		waitFor(() -> UserInfo.getInstances().getSid() != null && !sid.equals(UserInfo.getInstances().getSid())
				&& server.stats().size() > stats);
		// An errno of 0 from a fresh account-info call shows the server accepts the new sid, not
		// just that the client stored one.
		assertEquals(0, NornevikClientHttpApi.getInstance().getAccountInfo(UserInfo.getInstances().getUid(),
				UserInfo.getInstances().getSid()).getErrno());
	}

	@Test
	public void expiredSessionIsRenewedAndTheUserGoesOn() throws Exception {
		String eve = signIn("eve@nornevik.example");
		server.putFile(eve, "/old.txt", "old".getBytes());
		FileList list = open(FileList.class, FileList.actionFileList(context())).get();
		ListView view = list.findViewById(R.id.file_listview);
		waitFor(() -> position(view, "old.txt") >= 0);
		String sid = UserInfo.getInstances().getSid();
		server.forgetSessions();

		// The first delete runs with a forgotten sid. The wait and assertion below expect a new
		// login, with old.txt still listed.
		delete(list, view);
		waitFor(() -> UserInfo.getInstances().getSid() != null && !sid.equals(UserInfo.getInstances().getSid()));
		assertTrue(position(view, "old.txt") >= 0);

		// With the renewed sid the same delete goes through, and the server's root listing no
		// longer has the file.
		delete(list, view);
		waitFor(() -> position(view, "old.txt") < 0);
		assertFalse(serverNames("/").contains("old.txt"));
	}

	@Test
	public void expiredSessionOnReloadLogsInAgain() throws Exception {
		String fay = signIn("fay@nornevik.example");
		server.putFile(fay, "/old.txt", "old".getBytes());
		FileList list = open(FileList.class, FileList.actionFileList(context())).get();
		waitFor(() -> position(list.findViewById(R.id.file_listview), "old.txt") >= 0);
		String sid = UserInfo.getInstances().getSid();
		server.forgetSessions();

		// A reload with the forgotten sid must also end in a new login whose sid the server
		// accepts.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload));
		waitFor(() -> UserInfo.getInstances().getSid() != null && !sid.equals(UserInfo.getInstances().getSid()));
		assertEquals(0, NornevikClientHttpApi.getInstance().getAccountInfo(UserInfo.getInstances().getUid(),
				UserInfo.getInstances().getSid()).getErrno());
	}

	/**
	 * Deletes old.txt through its context menu and confirms. The RoboMenuItem subclass supplies
	 * AdapterContextMenuInfo with the row as both position and id, as a long press would. The
	 * first idle lets the dialog show. Its message must name old.txt before the positive button is
	 * clicked. The second idle runs the work the click posts.
	 */
	private void delete(FileList list, ListView view) {
		int position = position(view, "old.txt");
		list.onContextItemSelected(new RoboMenuItem(R.id.menu_delete_file) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(view, position, position);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(confirm).getMessage()).contains("old.txt"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the row of the named file, or -1. A null adapter also gives -1, so waitFor can poll
	 * before the list is filled. Each item is cast to FileInfo.
	 */
	private static int position(ListView view, String name) {
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (name.equals(((FileInfo) adapter.getItem(i)).getFileName())) return i;
		return -1;
	}
}
