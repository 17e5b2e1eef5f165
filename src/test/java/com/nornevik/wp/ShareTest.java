/*
 * Tests three share flows against the fake server. The first e-mails a file's download link from
 * the file list's context menu. The second posts a photo to two weibo services, from the file list
 * and from the image viewer. The third opens a share site with the invite short URL. Helpers sign
 * in as USER, put files on the server and build FileList through Robolectric. contextItem fakes
 * the long-press menu info that FileList reads for a row, and next() takes the activity the
 * previous one started. Results are checked through server.mails(), server.requests() and toasts.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.entity.WeiboShareInfo;
import com.nornevik.wp.imageview.ViewImage;
import com.nornevik.wp.share.EmailShare;
import com.nornevik.wp.share.SNSShare;
import com.nornevik.wp.share.WeiboShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;

/** A file's link shared by e-mail, an image shared to weibo, the invite link shared to a site. */
public class ShareTest extends AppTestBase {
	/**
	 * Account used by every test here, and the sender expected in each mail.
	 */
	static final String USER = "share@nornevik.example";

	/** Signs in with one file on the server and opens EmailShare from the file's context menu. */
	EmailShare openEmailShare() throws Exception {
		signIn(USER);
		server.putFile(USER, "/report.txt", "quarterly".getBytes());
		// setup() takes the activity through create, start and resume, so the list starts loading.
		// contextItem then waits for the row.
		FileList list = Robolectric.buildActivity(FileList.class).setup().get();
		list.onContextItemSelected(contextItem(list, "report.txt", R.id.menu_share_by_email));
		return next(list, EmailShare.class);
	}

	/** The position of the named row once the file list shows it. */
	int row(FileList list, String name) {
		ListView view = list.findViewById(R.id.file_listview);
		// A one-element array, because the lambda can only capture effectively final locals. If a
		// name repeats, the last matching index wins.
		int[] row = {-1};
		waitFor(() -> {
			for (int i = 0; i < view.getAdapter().getCount(); i++) {
				if (name.equals(((FileInfo) view.getAdapter().getItem(i)).getFileName())) row[0] = i;
			}
			return row[0] >= 0;
		});
		return row[0];
	}

	/** The context menu item a long press on the named row gives. */
	RoboMenuItem contextItem(FileList list, String name, int id) {
		int row = row(list, name);
		// The menu info carries the row as both position and id, with no target view.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, row);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	void type(EmailShare share, int row, String address) {
		// Each address has its own row (linear_email0, linear_email1, …) holding an
		// et_share_email_address field, so the lookup goes through the row view first.
		TextView field = share.findViewById(row).findViewById(R.id.et_share_email_address);
		field.requestFocus();
		field.setText(address);
	}

	@Test
	public void sendsTheLinkToBothAddresses() throws Exception {
		EmailShare share = openEmailShare();
		// One added field gives the second row, linear_email1.
		share.findViewById(R.id.iv_add_one_email).performClick();
		type(share, R.id.linear_email0, "ann@mail.example");
		type(share, R.id.linear_email1, "bob@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		waitFor(share::isFinishing);
		assertTrue(ShadowToast.showedToast(share.getString(R.string.message_send_mail_list_ok)));
		assertEquals(2, server.mails().size());
		for (String to : new String[] {"ann", "bob"}) {
			// The prefix pins recipient, sender, name, size 9 (the length of "quarterly") and the
			// link host; the gcid value after it is left open.
			assertTrue(server.mails().stream().anyMatch(m -> m.startsWith("to:" + to + "@mail.example from:" + USER
					+ " file:report.txt size:9 link:http://dl1.cloudbox.example/gcid2?gcid=")));
		}
	}

	@Test
	public void anAddressWithAPlusGetsTheLinkAsTyped() throws Exception {
		EmailShare share = openEmailShare();
		type(share, R.id.linear_email0, "ann+files@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		waitFor(share::isFinishing);
		// The plus sign must reach the server unchanged in the recipient.
		assertTrue(server.mails().stream().anyMatch(m -> m.startsWith("to:ann+files@mail.example from:" + USER + " file:")));
	}

	@Test
	public void refusesBadRepeatedAndTooManyAddresses() throws Exception {
		EmailShare share = openEmailShare();
		share.findViewById(R.id.iv_add_one_email).performClick();
		// "ann@mail" is refused with email_err even though the second address is valid.
		type(share, R.id.linear_email0, "ann@mail");
		type(share, R.id.linear_email1, "bob@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		assertEquals(share.getString(R.string.email_err), ShadowToast.getTextOfLatestToast());
		// Typing bob's address into the first row makes both rows equal, which is refused as a
		// repeat.
		type(share, R.id.linear_email0, "bob@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		assertEquals(share.getString(R.string.message_mail_repeat), ShadowToast.getTextOfLatestToast());
		// One field was already added, so three more clicks reach linear_email4, five address
		// rows. The next click is refused with the maximum-count toast.
		for (int i = 0; i < 3; i++) share.findViewById(R.id.iv_add_one_email).performClick();
		assertTrue(share.findViewById(R.id.linear_email4).isShown());
		share.findViewById(R.id.iv_add_one_email).performClick();
		assertEquals(share.getString(R.string.message_max_mail_count), ShadowToast.getTextOfLatestToast());
		// None of the refused attempts closed the screen or sent mail.
		assertFalse(share.isFinishing());
		assertTrue(server.mails().isEmpty());
	}


	/** Signs in with a 1024x768 photo on the server and opens the file list. */
	FileList listWithPhoto() throws Exception {
		signIn(USER);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// ImageIO encodes an all-black 1024x768 JPEG, so the app gets a decodable image.
		ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		server.putFile(USER, "/beach.jpg", jpg.toByteArray());
		return Robolectric.buildActivity(FileList.class).setup().get();
	}

	@Test
	public void sharesFromTheFileListAfterItsLargeThumbnail() throws Exception {
		FileList list = listWithPhoto();
		list.onContextItemSelected(contextItem(list, "beach.jpg", R.id.menu_share_image_by_weibo));
		// The weibo screen starts after the large thumbnail is fetched: waiting for a started
		// activity and then checking the request log confirms that order.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertTrue(server.requests().contains("GET dl1.cloudbox.example/thumbnail"));
		WeiboShare share = next(list, WeiboShare.class);
		String icon = share.getIntent().getStringExtra("icon");
		// The icon's name is "KT2I" followed by the image file's name without its first three
		// characters; for example, "abcbeach.jpg" gives "KT2Ibeach.jpg".
		assertTrue(icon.endsWith("/.thumbnail/KT2I" + new File(share.getIntent().getStringExtra("path")).getName().substring(3)));
		assertTrue(new File(icon).length() > 0);
		share.findViewById(R.id.share_btn_share).performClick();
		// With no service ticked, sharing is refused with share_text_shareto. With both ticked and
		// empty text, it is refused with share_content_null.
		assertEquals(share.getString(R.string.share_text_shareto), ShadowToast.getTextOfLatestToast());
		((CheckBox) share.findViewById(R.id.checkBox_sina)).setChecked(true);
		((CheckBox) share.findViewById(R.id.checkBox_qq)).setChecked(true);
		share.findViewById(R.id.share_btn_share).performClick();
		assertEquals(share.getString(R.string.share_content_null), ShadowToast.getTextOfLatestToast());
		post(share, "At the beach", R.string.share_sina_upload_success, R.string.share_qq_upload_success);
		// The first share authorizes both services, shows the oauth toast and stores both accounts
		// in WeiboShareInfo.
		assertTrue(ShadowToast.showedToast(share.getString(R.string.share_oauth_success)));
		WeiboShareInfo info = WeiboShareInfo.getInstances();
		assertTrue(info.isSinaShare() && info.isQqShare());
		assertEquals(share.getString(R.string.share_username, info.getQqAccount()),
				((TextView) share.findViewById(R.id.text_qq)).getText().toString());

		// Tokens are kept before the restart. A second share must reuse them: no oauth toast, same
		// tokens afterwards.
		String sina = info.getSinaAccessToken(), qq = info.getQqAccessToken();
		restart();
		// Clears earlier toasts so the oauth check sees only the second share.
		ShadowToast.reset();
		// Reusing the first screen's intent gives the same image path and icon.
		WeiboShare again = Robolectric.buildActivity(WeiboShare.class, share.getIntent()).setup().get();
		((CheckBox) again.findViewById(R.id.checkBox_sina)).setChecked(true);
		((CheckBox) again.findViewById(R.id.checkBox_qq)).setChecked(true);
		post(again, "Again", R.string.share_sina_upload_success, R.string.share_qq_upload_success);
		assertFalse(ShadowToast.showedToast(share.getString(R.string.share_oauth_success)));
		assertEquals(sina, WeiboShareInfo.getInstances().getSinaAccessToken());
		assertEquals(qq, WeiboShareInfo.getInstances().getQqAccessToken());
	}

	/** Types the text and shares; each ticked service's success toast shows and the screen closes. */
	void post(WeiboShare share, String text, int... toasts) {
		((TextView) share.findViewById(R.id.share_content)).setText(text);
		share.findViewById(R.id.share_btn_share).performClick();
		waitFor(share::isFinishing);
		// All listed toasts are checked only after the screen has finished.
		for (int toast : toasts) assertTrue(ShadowToast.showedToast(share.getString(toast)));
	}

	@Test
	public void sharesFromTheImageViewer() throws Exception {
		FileList list = listWithPhoto();
		int row = row(list, "beach.jpg");
		((ListView) list.findViewById(R.id.file_listview)).performItemClick(null, row, row);
		ViewImage viewer = next(list, ViewImage.class);
		waitFor(() -> viewer.findViewById(R.id.image_view_loading).getVisibility() == View.GONE);
		viewer.findViewById(R.id.layout_image_share).performClick();
		WeiboShare share = next(viewer, WeiboShare.class);
		// The viewer hands WeiboShare the path of a non-empty local image file.
		assertTrue(new File(share.getIntent().getStringExtra("path")).length() > 0);
		((CheckBox) share.findViewById(R.id.checkBox_qq)).setChecked(true);
		post(share, "Seen full size", R.string.share_qq_upload_success);
	}

	@Test
	public void sharesTheInviteLinkTheServerShortened() {
		signIn(USER);
		FileList list = Robolectric.buildActivity(FileList.class).setup().get();
		UserSettingInfo setting = AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
		// The short URL arrives in the background after the list opens, so it is polled. The regex
		// requires a digits-only path under short.example/s/.
		waitFor(() -> setting.getShortUrl() != null);
		assertTrue(setting.getShortUrl().matches("http://short\\.example/s/\\d+"));
		shadowOf(list).clickMenuItem(R.id.menu_setting);
		Preferences prefs = next(list, Preferences.class);
		clickPreference(prefs, R.string.setting_share_account_link);
		SNSShare sns = next(prefs, SNSShare.class);
		((GridView) sns.findViewById(R.id.share_gridview)).performItemClick(null, 1, 1);
		Intent site = shadowOf(sns).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("v.t.sina.com.cn", site.getData().getHost());
		assertEquals(setting.getShortUrl(), site.getData().getQueryParameter("url"));
	}
}
