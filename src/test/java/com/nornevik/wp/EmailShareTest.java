package com.nornevik.wp;

import static org.junit.Assert.*;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.wp.share.EmailShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** J29: a file's link shared by e-mail from the file list's context menu. */
public class EmailShareTest extends AppTestBase {
	static final String USER = "share@nornevik.example";

	/** Signs in with one file on the server and opens EmailShare from the file's context menu. */
	EmailShare openEmailShare() throws Exception {
		signIn(USER);
		server.putFile(USER, "/report.txt", "quarterly".getBytes());
		FileList list = Robolectric.buildActivity(FileList.class).setup().get();
		list.onContextItemSelected(contextItem(list, "report.txt", R.id.menu_share_by_email));
		return next(list, EmailShare.class);
	}

	/** The context menu item a long press on the named row of the file list gives. */
	RoboMenuItem contextItem(FileList list, String name, int id) {
		ListView view = list.findViewById(R.id.file_listview);
		int[] row = {-1};
		waitFor(() -> {
			for (int i = 0; i < view.getAdapter().getCount(); i++) {
				if (name.equals(((FileInfo) view.getAdapter().getItem(i)).getFileName())) row[0] = i;
			}
			return row[0] >= 0;
		});
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row[0], row[0]);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	void type(EmailShare share, int row, String address) {
		TextView field = share.findViewById(row).findViewById(R.id.et_share_email_address);
		field.requestFocus();
		field.setText(address);
	}

	@Test
	public void sendsTheLinkToBothAddresses() throws Exception {
		EmailShare share = openEmailShare();
		share.findViewById(R.id.iv_add_one_email).performClick();
		type(share, R.id.linear_email0, "ann@mail.example");
		type(share, R.id.linear_email1, "bob@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		waitFor(share::isFinishing);
		assertEquals(share.getString(R.string.message_send_mail_list_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.mails().size());
		for (String to : new String[] {"ann", "bob"}) {
			assertTrue(server.mails().stream().anyMatch(m -> m.startsWith("to:" + to + "@mail.example from:" + USER
					+ " file:report.txt size:9 link:http://dl1.cloudbox.example/gcid2?gcid=")));
		}
	}

	@Test
	public void refusesBadRepeatedAndTooManyAddresses() throws Exception {
		EmailShare share = openEmailShare();
		share.findViewById(R.id.iv_add_one_email).performClick();
		type(share, R.id.linear_email0, "ann@mail");
		type(share, R.id.linear_email1, "bob@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		assertEquals(share.getString(R.string.email_err), ShadowToast.getTextOfLatestToast());
		type(share, R.id.linear_email0, "bob@mail.example");
		share.findViewById(R.id.btn_send_email_ok).performClick();
		assertEquals(share.getString(R.string.message_mail_repeat), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) share.findViewById(R.id.iv_add_one_email).performClick();
		assertTrue(share.findViewById(R.id.linear_email4).isShown());
		share.findViewById(R.id.iv_add_one_email).performClick();
		assertEquals(share.getString(R.string.message_max_mail_count), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		assertTrue(server.mails().isEmpty());
	}
}
