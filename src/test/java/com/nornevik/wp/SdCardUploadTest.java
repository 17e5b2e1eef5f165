/*
 * Uploads from the SD-card picker opened from FileList's work folder. The tests cover a single
 * tap, multi-choice with the upload button, a folder through its context menu, an empty folder,
 * and a prompt dismissed with back. Local files are written under Const.SDCARD and picked by name.
 * tap and contextItem find a row by file name and call the list's click or the activity's context
 * handler directly, as the framework would.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornevik.lib.entity.LocalFileInfo;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.selector.SelectFile;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Files of the SD card uploaded one by one, several at once and a folder's worth into the folder on screen. */
public class SdCardUploadTest extends UploadTestBase {

	@Test
	public void fileSeveralFilesAndAFolderUploadToTheOpenFolder() throws Exception {
		String user = signIn("sdcard@nornevik.example");
		server.putFile(user, "/work/keep.txt", "k".getBytes());
		File docs = new File(Const.SDCARD, "j21docs");
		byte[] a = write(docs, "a.txt", "alpha"), b = write(docs, "b.txt", "bravo"), d = write(docs, "d.txt", "delta");
		// A subfolder with one direct file, used for the folder upload.
		byte[] c = write(new File(docs, "sub"), "c.txt", "charlie");
		// This file sits a level below sub, and the folder upload of sub is expected to leave it
		// out.
		write(new File(docs, "sub/deeper"), "x.txt", "skipped");
		// A folder with no files, used for the empty-folder message.
		new File(docs, "empty").mkdirs();
		SelectFile select = chooseUpload(openFileList("work"), 2, SelectFile.class);
		ListView rows = select.findViewById(R.id.local_file_listview);

		tap(rows, "j21docs");
		tap(rows, "a.txt"); // a tap on a file uploads it
		assertUploaded("/work", "a.txt", a);

		// Multi-choice mode changes what a row tap does: it selects the row, and the upload button
		// sends the selection.
		select.findViewById(R.id.btn_local_multichoice).performClick();
		assertFalse(select.findViewById(R.id.btn_upload).isEnabled()); // nothing selected: no upload
		tap(rows, "b.txt");
		tap(rows, "d.txt");
		select.findViewById(R.id.btn_upload).performClick();
		assertUploaded("/work", "b.txt", b);
		assertUploaded("/work", "d.txt", d);

		contextItem(select, rows, "sub", R.id.menu_upload_local_dir);
		assertUploaded("/work/sub", "c.txt", c);
		assertEquals(1, onServer("/work/sub").size()); // the subfolder's own folder is left out
		assertEquals(4, onServer("/work").size());

		// Uploading a folder with no files shows message_dir_null instead.
		contextItem(select, rows, "empty", R.id.menu_upload_local_dir);
		assertEquals(context().getString(R.string.message_dir_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPromptLeftWithBackLeavesTheNextUploadWhole() throws Exception {
		String user = signIn("sdback@nornevik.example");
		server.putFile(user, "/work/a.txt", "old".getBytes());
		File docs = new File(Const.SDCARD, "j21back");
		write(docs, "a.txt", "alpha");
		byte[] b = write(docs, "b.txt", "bravo");
		SelectFile select = chooseUpload(openFileList("work"), 2, SelectFile.class);
		ListView rows = select.findViewById(R.id.local_file_listview);
		tap(rows, "j21back");
		tap(rows, "a.txt"); // on the server already: the prompt
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cb_promopt_checked) != null);
		ShadowDialog.getLatestDialog().cancel(); // the back key
		tap(rows, "b.txt");
		// After the cancelled prompt, the next file uploads with its full contents.
		assertUploaded("/work", "b.txt", b);
	}

	/**
	 * Creates the folder if needed and returns the bytes written, so the caller can compare them
	 * with the server copy.
	 */
	private static byte[] write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes());
		return text.getBytes();
	}

	/**
	 * Linear search over the adapter's LocalFileInfo rows. An AssertionError names the file when
	 * no row matches.
	 */
	private static int position(AdapterView<?> rows, String name) {
		for (int i = 0; i < rows.getCount(); i++)
			if (name.equals(((LocalFileInfo) rows.getItemAtPosition(i)).getFileName())) return i;
		throw new AssertionError(name + " not listed");
	}

	private static void tap(AdapterView<?> rows, String name) {
		int p = position(rows, name);
		// The view is passed as null; the position and id are both the row index.
		rows.performItemClick(null, p, p);
	}

	/** A context menu item on a row, with the menu info the list gives. */
	private static void contextItem(SelectFile select, AdapterView<?> rows, String name, int id) {
		// The info carries only the row position, which the activity's context handler reads
		// through getMenuInfo.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position(rows, name), 0);
		select.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}
}
