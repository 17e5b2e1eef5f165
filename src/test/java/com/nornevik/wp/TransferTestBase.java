package com.nornevik.wp;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.provider.NornevikContent.Task;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** What the transfer tests share: server files, the file list's rows, long-press menus, taps, toasts. */
abstract class TransferTestBase extends AppTestBase {
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	static boolean same(File f, byte[] b) {
		try {
			return f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), b);
		} catch (Exception e) {
			return false;
		}
	}

	ActivityController<FileList> listScreen;

	/** Signed in with the given server files, the file list open on / with all of them shown. */
	FileList fileList(String user, Object... pathsAndBytes) throws Exception {
		if (!user.equals(UserInfo.getInstances().getUsername())) signIn(user);
		for (int i = 0; i < pathsAndBytes.length; i += 2) server.putFile(user, (String) pathsAndBytes[i], (byte[]) pathsAndBytes[i + 1]);
		listScreen = open(FileList.class, FileList.actionFileList(context()));
		FileList list = listScreen.get();
		ListView lv = list.findViewById(R.id.file_listview);
		waitFor(() -> lv.getAdapter().getCount() > 1 && lv.getChildCount() > 0);
		return list;
	}

	/** State of the queue's task for the named file, -1 when there is none. */
	static int taskState(String name) {
		try (Cursor c = context().getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION, "tname = ?",
				new String[] {name}, null)) {
			return c.moveToFirst() ? new Task().restore(c).state : -1;
		}
	}

	static int row(AdapterView<?> lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (name.equals(o instanceof Task ? ((Task) o).fileName : ((FileInfo) o).getFileName())) return i;
		}
		fail("no row " + name);
		return -1;
	}

	/** A tap on a row, later than the last one by more than the list's double-tap guard (real time). */
	static void tap(ListView lv, int position) throws InterruptedException {
		Thread.sleep(510);
		ShadowLooper.idleMainLooper();
		lv.performItemClick(show(lv, position), position, 0);
	}

	/** The row's view, the list scrolled to it. */
	static View show(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** Long-press on a row, then the item of the context menu the host shows. */
	void longPress(ListView lv, int position, int itemId) {
		lv.showContextMenuForChild(show(lv, position));
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) items.getAdapter().getItem(i);
			if (item.getItemId() == itemId && item.isEnabled()) {
				items.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no enabled menu item " + itemId);
	}

	void click(View v) {
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The toast with the string shown since ShadowToast.reset(). */
	void waitToast(int stringId) {
		waitFor(() -> ShadowToast.showedToast(context().getString(stringId)));
	}
}
