package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.util.Common;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Upload jobs: the phone's media store (Robolectric's stand-in), the file list, and the server's view of a folder. */
public abstract class UploadTestBase extends AppTestBase {

	@Before
	public void setUpMediaStore() {
		Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY);
	}

	/** A media row as the phone's scanner makes it (folder relative to the SD card; the store picks the name) and its file. */
	protected Uri addMedia(Uri table, String dir, String name, byte[] data) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		Uri row = context().getContentResolver().insert(table, v);
		File f = new File(mediaPath(row));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return row;
	}

	protected String mediaName(Uri row) {
		return new File(mediaPath(row)).getName();
	}

	protected String mediaPath(Uri row) {
		try (Cursor c = context().getContentResolver().query(row, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	protected static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The signed-in user's file list, entered into the given folder (null: the root). */
	protected FileList openFileList(String folder) {
		FileList list = Robolectric.buildActivity(FileList.class).setup().get();
		ListView view = list.findViewById(R.id.file_listview);
		waitFor(() -> position(view, "手机相册") >= 0);
		if (folder != null) {
			waitFor(() -> position(view, folder) >= 0);
			int p = position(view, folder);
			view.performItemClick(null, p, p);
			waitFor(() -> view.getCount() > 0 && ((FileInfo) view.getItemAtPosition(0)).getIsBack());
		}
		return list;
	}

	/** The file list's upload dialog, item 0 image, 1 video, 2 phone storage. */
	protected <T extends android.app.Activity> T chooseUpload(FileList list, int item, Class<T> type) {
		shadowOf(list).clickMenuItem(R.id.menu_upload);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(list, type);
	}

	private static int position(AdapterView<?> view, String name) {
		for (int i = 0; i < view.getCount(); i++)
			if (name.equals(((FileInfo) view.getItemAtPosition(i)).getFileName())) return i;
		return -1;
	}

	/** The files of a server folder as the app's own client lists them: name to gcid. */
	protected Map<String, String> onServer(String dir) {
		Map<String, String> files = new HashMap<>();
		List<FileInfo> all = serverFiles(dir);
		for (FileInfo f : all == null ? new ArrayList<FileInfo>() : all) // null: no such folder (yet)
			if (f.getFileType() == 0) files.put(f.getFileName(), f.getGcid().toLowerCase());
		return files;
	}

	/** Waits until the server folder holds the file with these bytes. */
	protected void assertUploaded(String dir, String name, byte[] data) {
		waitFor(() -> onServer(dir).containsKey(name));
		assertEquals(Common.encryption("SHA-1", data).toLowerCase(), onServer(dir).get(name));
	}
}
