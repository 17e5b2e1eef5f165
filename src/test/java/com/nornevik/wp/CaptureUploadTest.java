package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Camera photos and videos uploaded; the first-run prompt to back up new camera images. Its name has
 * no "Camera": Robolectric names its storage folder after a test, and the app counts media under such paths as camera media.
 */
public class CaptureUploadTest extends UploadTestBase {

	private static Intent camera(FileList list, String action) {
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(action, started.intent.getAction());
		return started.intent;
	}

	@Test
	public void photoIsCompressedAsSetAndGoesToThePhoneAlbum() throws Exception {
		String user = signIn("camera@nornevik.example");
		FileList list = openFileList(null);
		shadowOf(list).clickMenuItem(R.id.menu_new_image);
		Intent capture = camera(list, MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera app writes the picture into the media store's file it was given and answers OK.
		File picture = new File(mediaPath(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals(new File(Const.PATH_DIR_ROOT, user + "/手机相册"), picture.getParentFile());
		Files.write(picture.toPath(), jpeg(200, 100));
		shadowOf(list).receiveResult(capture, Activity.RESULT_OK, null);

		assertUploaded("/手机相册", picture.getName(), Files.readAllBytes(picture.toPath()));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture.getPath(), size);
		int percent = AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().getImageSize();
		assertEquals(200 * percent / 100, size.outWidth);
		assertTrue(onServer("/").isEmpty());

		// The camera opens again for the next shot; cancelling it uploads nothing more.
		Intent again = camera(list, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(list).receiveResult(again, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(list).getNextStartedActivityForResult());
		assertEquals(1, onServer("/手机相册").size());
	}

	@Test
	public void recordedVideoGoesToTheOpenFolder() throws Exception {
		String user = signIn("recorder@nornevik.example");
		server.putFile(user, "/clips/old.txt", "o".getBytes());
		FileList list = openFileList("clips");
		shadowOf(list).clickMenuItem(R.id.menu_new_video);
		Intent record = camera(list, MediaStore.ACTION_VIDEO_CAPTURE);

		// The recorder files its video in the media store and answers with the row.
		byte[] video = "recorded video bytes".getBytes();
		Uri row = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "rec.mp4", video);
		shadowOf(list).receiveResult(record, Activity.RESULT_OK, new Intent().setData(row));
		assertUploaded("/clips", mediaName(row), video);

		// The recorder reopens; an answer without a video is reported.
		shadowOf(list).receiveResult(camera(list, MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_OK, null);
		waitFor(() -> ShadowToast.showedToast(context().getString(R.string.message_fail_get_video)));
	}

	@Test
	public void newCameraImagesArePromptedUploadedAndNeverStopsTheMonitor() throws Exception {
		signIn("backup@nornevik.example");
		byte[] one = jpeg(20, 20), two = jpeg(30, 20);
		Uri first = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "one.jpg", one);
		Uri second = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "two.jpg", two);
		FileList list = openFileList(null);
		click(prompt(list), DialogInterface.BUTTON_POSITIVE);
		assertUploaded("/手机相册", mediaName(first), one);
		assertUploaded("/手机相册", mediaName(second), two);
		waitFor(() -> uploadedMedia() == 2);
		list.finish();

		// Next start: only the new image is offered; Never turns the monitor off.
		Uri third = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "three.jpg", jpeg(10, 10));
		Nornevik.FristRun = true;
		AlertDialog prompt = prompt(openFileList(null));
		assertEquals(String.format(context().getString(R.string.dialog_message_upload_photo), 1)
				+ context().getString(R.string.dialog_message_upload_media_prompt), shadowOf(prompt).getMessage().toString());
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isMediaMonitor());
		assertFalse(onServer("/手机相册").containsKey(mediaName(third)));
	}

	/** The backup prompt; a "what's new" dialog shown first is closed once the scan for new media ended. */
	private AlertDialog prompt(FileList list) throws Exception {
		Field scanned = FileList.class.getDeclaredField("isShowDialog");
		scanned.setAccessible(true);
		waitFor(() -> {
			try {
				return scanned.getBoolean(list) && (shown(R.string.update_dialog_title) != null || shown(0) != null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		if (shown(R.string.update_dialog_title) != null) click(shown(R.string.update_dialog_title), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(0) != null);
		return shown(0);
	}

	/** The showing dialog with that title; for 0, the one that asks to back up new media. */
	private static AlertDialog shown(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && (title == 0
					? String.valueOf(shadowOf((AlertDialog) d).getMessage()).endsWith(context().getString(R.string.dialog_message_upload_media_prompt))
					: context().getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))))
				return (AlertDialog) d;
		}
		return null;
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int uploadedMedia() {
		try (Cursor c = context().getContentResolver().query(NornevikContent.Media.CONTENT_URI, null, "mstate = 1", null, null)) {
			return c.getCount();
		}
	}
}
