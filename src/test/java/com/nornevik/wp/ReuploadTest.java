/*
 * Puts a 5000-byte file on the server, writes a different 9000-byte copy at its local path, and
 * uploads it through the row's long-press menu. The overwrite prompt, recognised by its checkbox,
 * is confirmed. The test then waits for the list row to show the new length before checking the
 * server file's size and SHA-1 against the local bytes.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.util.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A changed local copy, uploaded from the file's menu over the server's file, gives it the new bytes and size. */
public class ReuploadTest extends TransferTestBase {
	@Test
	public void changedLocalCopyReplacesServerFile() throws Exception {
		byte[] v1 = bytes(5000, 7), v2 = bytes(9000, 8);
		FileList list = fileList("re@nornevik.example", "/notes.txt", v1);
		ListView lv = list.findViewById(R.id.file_listview);
		localRoot().mkdirs();
		Files.write(new File(localRoot(), "notes.txt").toPath(), v2); // the local copy, edited
		longPress(lv, row(lv, "notes.txt"), R.id.menu_upload_local_file);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cb_promopt_checked) != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // cover
		// The list row changing to 9000 bytes shows that the upload has finished and the list has
		// been refreshed.
		waitFor(() -> ((FileInfo) lv.getAdapter().getItem(row(lv, "notes.txt"))).getFileLength() == 9000);
		FileInfo f = serverFile("/notes.txt");
		assertEquals(9000, f.getFileLength());
		// Both hashes are upper-cased, so hex letter case does not matter.
		assertEquals(Common.encryption("SHA-1", v2).toUpperCase(), f.getGcid().toUpperCase());
	}
}
