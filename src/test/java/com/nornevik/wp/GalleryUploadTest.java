/*
 * Drives the gallery upload pickers through Robolectric and checks what reaches the fake server.
 * Each test adds media rows, opens a folder in the file list and picks an upload kind to reach an
 * album or video grid. It then taps cells, presses the upload button and compares the server's
 * files with the bytes that were added. The UploadTestBase helpers share the signed-in user and
 * the server, so each test signs in first and waits for the grids to fill before tapping.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;

import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nornevik.lib.entity.ImageGroupInfo;
import com.nornevik.wp.adapter.ImageListAdapter;
import com.nornevik.wp.selector.SelectImage;
import com.nornevik.wp.selector.SelectImageGroup;
import com.nornevik.wp.selector.SelectVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Images and videos of the phone's gallery uploaded into the folder on screen. */
public class GalleryUploadTest extends UploadTestBase {

	/**
	 * Builds the cell's view through the adapter and passes it to performItemClick, so the grid's
	 * item listener runs as it would for a real tap; the position also serves as the row id.
	 */
	private static void tap(AdapterView<?> view, int position) {
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void selectedAlbumImagesUploadToTheOpenFolder() throws Exception {
		String user = signIn("gallery@nornevik.example");
		server.putFile(user, "/trip/notes.txt", "n".getBytes());
		byte[] beach = jpeg(64, 48), dune = jpeg(40, 40);
		String first = mediaName(addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Holiday/", "beach.jpg", beach));
		String second = mediaName(addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Holiday/", "dune.jpg", dune));
		// A third image in another album; it must not show up among the Holiday images or on the
		// server.
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "cat.jpg", jpeg(30, 30));
		FileList list = openFileList("trip");

		SelectImageGroup albums = chooseUpload(list, 0, SelectImageGroup.class);
		GridView albumGrid = albums.findViewById(R.id.gridview);
		// Two albums are expected, Holiday and Camera. The grid fills after the gallery query, so
		// the test polls its count.
		waitFor(() -> albumGrid.getCount() == 2);
		// The test doesn't rely on album order. If item 0's display name is Holiday the index is
		// 0, otherwise 1.
		int holiday = "Holiday".equals(((ImageGroupInfo) albumGrid.getAdapter().getItem(0)).getDisplay_name()) ? 0 : 1;
		tap(albumGrid, holiday);
		SelectImage images = next(albums, SelectImage.class);
		GridView grid = images.findViewById(R.id.gridview);
		waitFor(() -> ((ImageListAdapter) grid.getAdapter()).getAllItems().size() == 2);
		assertFalse(images.findViewById(R.id.image_upload).isEnabled()); // nothing selected: no upload
		tap(grid, 0);
		tap(grid, 1);
		images.findViewById(R.id.image_upload).performClick();
		// The uploaded toast marks the end of the upload; checking the server any earlier could
		// find only part of it.
		waitFor(() -> ShadowToast.showedToast(getString(R.string.message_uploaded)));

		assertUploaded("/trip", first, beach);
		assertUploaded("/trip", second, dune);
		assertEquals(3, onServer("/trip").size()); // notes.txt and the two, not the other album's
		// The root stays empty because uploads go to the folder that was open.
		assertTrue(onServer("/").isEmpty());
	}

	@Test
	public void aPromptLeftWithBackLeavesTheNextUploadWhole() throws Exception {
		String user = signIn("galleryback@nornevik.example");
		String kept = mediaName(addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Back/", "old.jpg", jpeg(20, 20)));
		byte[] fresh = jpeg(30, 20);
		String name = mediaName(addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Back/", "new.jpg", fresh));
		// old.jpg's media name is put on the server first, so uploading it raises the
		// existing-file prompt.
		server.putFile(user, "/trip/" + kept, "old".getBytes());
		SelectImageGroup albums = chooseUpload(openFileList("trip"), 0, SelectImageGroup.class);
		GridView albumGrid = albums.findViewById(R.id.gridview);
		waitFor(() -> albumGrid.getCount() == 1);
		tap(albumGrid, 0);
		SelectImage images = next(albums, SelectImage.class);
		GridView grid = images.findViewById(R.id.gridview);
		ImageListAdapter adapter = (ImageListAdapter) grid.getAdapter();
		waitFor(() -> adapter.getAllItems().size() == 2);
		// Finds old.jpg's cell by matching the end of its media path; the other cell, 1 - old,
		// holds new.jpg.
		int old = adapter.getAllItems().get(0).getMediaPath().endsWith(kept) ? 0 : 1;
		tap(grid, old);
		images.findViewById(R.id.image_upload).performClick(); // on the server already: the prompt
		// The latest dialog must be showing and hold the checkbox view, which tells the prompt
		// apart from other dialogs.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cb_promopt_checked) != null);
		ShadowDialog.getLatestDialog().cancel(); // the back key
		// After the prompt is cancelled the fresh image is selected and uploaded; only its arrival
		// on the server is asserted.
		tap(grid, 1 - old);
		images.findViewById(R.id.image_upload).performClick();
		assertUploaded("/trip", name, fresh);
	}

	@Test
	public void selectedVideosUploadAndNothingSelectedIsRefused() throws Exception {
		signIn("video@nornevik.example");
		byte[] clip = "not really an mp4 but bytes".getBytes();
		String name = mediaName(addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4", clip));
		// With no folder open, the upload targets the root.
		FileList list = openFileList(null);

		// Entry 1 of the upload chooser leads to the video picker, while entry 0 leads to the
		// album picker used above.
		SelectVideo videos = chooseUpload(list, 1, SelectVideo.class);
		GridView grid = videos.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 1);
		// Pressing upload with nothing selected must show the no-file toast instead of uploading.
		videos.findViewById(R.id.image_upload).performClick();
		assertEquals(getString(R.string.message_no_file_selected), ShadowToast.getTextOfLatestToast());
		tap(grid, 0);
		videos.findViewById(R.id.image_upload).performClick();

		assertUploaded("/", name, clip);
	}

	/**
	 * Resolves the id with the shared context so the text matches what the app's toasts show.
	 */
	private static String getString(int id) {
		return context().getString(id);
	}
}
