/*
 * Downloads files from FileList in three ways: the long-press menu, multi-select and a folder's
 * menu. It also downloads from SearchFileList results, and compares each local copy under
 * localRoot with the bytes put on the server. Along the way it checks resuming from a partial .kb
 * file and the toasts for an empty or folder-containing selection. It also checks a task left
 * cancelled in the queue when external storage is unmounted, and that a folder download skips its
 * subfolders. A DownloadTasklistener registered on the shared DownloadTask records the first
 * progress size for the resume check.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.downloadtask.DownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent.Task;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Downloads from the file list and from search results land under My Nornevik/<user> equal to the server's. */
public class DownloadTest extends TransferTestBase {
	/**
	 * Size from the first downloadProgress call; stays -1 until then and is set only once.
	 */
	long firstProgress = -1;

	@Test
	public void downloadsFromMenuSelectionAndFolder() throws Exception {
		// a is 100000 bytes, so a 60000-byte partial leaves 40000 to fetch; c is put twice, as
		// c.txt and f.txt.
		byte[] a = bytes(100000, 1), b = bytes(3000, 2), c = bytes(4000, 3), d = bytes(5000, 4);
		FileList list = fileList("dl@nornevik.example", "/a.txt", a, "/b.txt", b, "/c.txt", c, "/f.txt", c, "/docs/d.txt", d,
				"/docs/sub/e.txt", d);
		ListView lv = list.findViewById(R.id.file_listview);
		// a download broken earlier left the first 60000 bytes; the engine goes on from there
		localRoot().mkdirs();
		Files.write(new File(localRoot(), "a.txt.kb").toPath(), Arrays.copyOf(a, 60000));
		// Only downloadProgress does anything; the other callbacks are left empty.
		DownloadTask.getInstance().addListener(new DownloadTasklistener() {
			public void downloadProgress(Task t, int total, int done, long size) { if (firstProgress < 0) firstProgress = size; }
			public void startConnecting(Task t, int total, int done) { }
			public void downloadStarted(Task t, int total, int done, long size) { }
			public void downloadEnded(Task t, int total, int done) { }
			public void endConnecting(Task t, int total, int done, DownloadException e) { }
			public void downloadTaskDone(int total, int done, boolean ok) { }
			public void refreshUI() { }
		});
		longPress(lv, row(lv, "a.txt"), R.id.menu_download_file);
		waitFor(() -> same(new File(localRoot(), "a.txt"), a));
		// Had the engine restarted from zero, the first reported size could not already exceed the
		// 60000 bytes on disk.
		assertTrue(firstProgress > 60000);

		// multi-select: nothing selected, then a folder among the files
		click(list.findViewById(R.id.btn_multichoice));
		expectToast(R.string.message_no_file_selected, () -> click(list.findViewById(R.id.btn_download)));
		tap(lv, row(lv, "docs"));
		tap(lv, row(lv, "b.txt"));
		// docs and b.txt are both selected now, and a folder in the selection is refused with its
		// own toast.
		expectToast(R.string.message_error_download_folder, () -> click(list.findViewById(R.id.btn_download)));

		select(list, lv, "b.txt", "c.txt");
		// Both local copies must equal the server bytes before the storage step starts.
		waitFor(() -> same(new File(localRoot(), "b.txt"), b) && same(new File(localRoot(), "c.txt"), c));

		// without the SD card the download fails and stays in the queue, where a second one is refused
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		longPress(lv, row(lv, "f.txt"), R.id.menu_download_file);
		// The failed task stays in the queue as STATE_CANCEL, which is what the next request runs
		// into.
		waitFor(() -> taskState("f.txt") == Task.STATE_CANCEL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted again first, so the refusal comes from the queued task and not from
		// the missing card.
		expectToast(R.string.downloadfile_have_in_queue, () -> longPress(lv, row(lv, "f.txt"), R.id.menu_download_file));

		// a folder's menu downloads its files; its subfolders are left out with a warning
		expectToast(R.string.message_down_dir_warn, () -> longPress(lv, row(lv, "docs"), R.id.menu_download_file));
		waitFor(() -> same(new File(localRoot(), "docs/d.txt"), d));
		// Only the folder's direct files are fetched; no local subfolder is created.
		assertFalse(new File(localRoot(), "docs/sub").exists());
	}

	@Test
	public void downloadsFromSearchResults() throws Exception {
		byte[] b = bytes(7000, 5);
		FileList list = fileList("find@nornevik.example", "/docs/report.pdf", b, "/other.txt", b);
		// The search item starts SearchFileList and shows the query dialog, read here as the
		// latest dialog.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		SearchFileList search = next(list, SearchFileList.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.search_text)).setText("report");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView results = search.findViewById(R.id.search_file_listview);
		// Exactly one result must come: report.pdf matches the query, other.txt does not.
		waitFor(() -> results.getChildCount() > 0 && results.getAdapter().getCount() == 1);
		longPress(results, 0, R.id.search_menu_download_file);
		// The result keeps its server folder, so the copy lands at docs/report.pdf.
		waitFor(() -> same(new File(localRoot(), "docs/report.pdf"), b));
	}

	/** Multi-select of the named rows, then the download button. */
	private void select(FileList list, ListView lv, String... names) throws InterruptedException {
		click(list.findViewById(R.id.btn_multichoice));
		for (String n : names) tap(lv, row(lv, n));
		click(list.findViewById(R.id.btn_download));
	}

	/**
	 * Toasts are reset first, so waitToast sees only a toast raised by this action.
	 */
	private void expectToast(int stringId, Runnable action) {
		ShadowToast.reset();
		action.run();
		waitToast(stringId);
	}
}
