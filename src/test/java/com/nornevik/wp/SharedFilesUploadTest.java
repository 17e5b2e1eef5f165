/*
 * Tests how TaskCategories takes files other apps share. ACTION_SEND and ACTION_SEND_MULTIPLE
 * intents are resolved through the manifest, each readable stream is uploaded to the root, and tab
 * 1 is selected. Unreadable input ends with the refusal toast and the activity finishing. When
 * nobody is signed in, the share goes through Welcome and Login, and a later TaskCategories then
 * uploads it. Media rows come from addMedia and uploads are checked with assertUploaded.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Files another app shares are queued to the root and the upload tab is shown; logged out, after Welcome and login. */
public class SharedFilesUploadTest extends UploadTestBase {

	/** The host hands the share to the activity whose filter in the manifest takes it. */
	private static TaskCategories share(Intent send) {
		// resolveActivity matches intent filters, so the assertion proves the manifest routes this
		// share to TaskCategories. setClassName then makes the built intent explicit.
		ActivityInfo target = context().getPackageManager().resolveActivity(send, 0).activityInfo;
		assertEquals(TaskCategories.class.getName(), target.name);
		return Robolectric.buildActivity(TaskCategories.class, send.setClassName(target.packageName, target.name)).setup().get();
	}

	@Test
	public void sharedStreamsAreQueuedAndAMissingOneIsRefused() throws Exception {
		signIn("share@nornevik.example");
		TaskCategories bad = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///data/local/missing.txt")));
		assertTrue(ShadowToast.showedToast("文件不存在或不可读！"));
		assertTrue(bad.isFinishing());

		// Two JPEGs of different sizes, so each upload can be matched to its own bytes.
		byte[] one = jpeg(20, 10), two = jpeg(10, 20);
		Uri first = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Shared/", "one.jpg", one);
		Uri second = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Shared/", "two.jpg", two);
		TaskCategories tasks = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second))));
		assertEquals(1, tasks.getTabHost().getCurrentTab());
		assertUploaded("/", mediaName(first), one);
		assertUploaded("/", mediaName(second), two);
	}

	@Test
	public void aSharedDocumentOfTheFilesTableIsRefused() throws Exception {
		signIn("doc@nornevik.example");
		// A PDF row in the general Files table, not the Images table; the test expects the same
		// refusal as a missing file.
		Uri doc = addMedia(MediaStore.Files.getContentUri("external"), "Documents/", "notes.pdf", "notes".getBytes());
		TaskCategories tasks = share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, doc));
		assertTrue(ShadowToast.showedToast("文件不存在或不可读！"));
		assertTrue(tasks.isFinishing());
	}

	@Test
	public void loggedOutShareGoesThroughWelcomeAndLoginFirst() throws Exception {
		String user = "later@nornevik.example";
		// The account exists on the server, but nothing is stored locally, so the share starts
		// logged out.
		server.register(user, md5(PASSWORD));
		byte[] photo = jpeg(16, 16);
		Uri row = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "p.jpg", photo);
		TaskCategories first = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, row));
		// Logged out, the first TaskCategories finishes at once and starts Welcome.
		assertTrue(first.isFinishing());

		Welcome welcome = next(first, Welcome.class);
		waitFor(() -> welcome.findViewById(R.id.btn_user_login).isShown());
		welcome.findViewById(R.id.btn_user_login).performClick();
		Login login = next(welcome, Login.class);
		((EditText) login.findViewById(R.id.login_mail)).setText(user);
		((EditText) login.findViewById(R.id.login_pwd)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// Login starts its next activity asynchronously, so the application's queue of started
		// activities is polled.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

		// The TaskCategories started after login still carries the shared photo, selects tab 1 and
		// uploads the photo.
		TaskCategories tasks = next(login, TaskCategories.class);
		assertEquals(1, tasks.getTabHost().getCurrentTab());
		assertUploaded("/", mediaName(row), photo);
	}
}
