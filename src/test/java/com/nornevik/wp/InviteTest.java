/*
 * Tests the invite flow from a first upload to the invite received by the fake server. Uploading a
 * local file through SelectFile raises the invite notification. Its saved intent opens FileList,
 * which starts InviteOthers, where a name is entered and contacts are chosen. Contacts is an
 * in-memory provider registered under the contacts authority, so the invite screen reads the rows
 * the test adds; the invite the server records is then decrypted and its fields checked. The
 * second test covers a refused name and an empty contact list, with nothing sent.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.entity.LocalFileInfo;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.selector.SelectFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Predicate;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** After the first upload the invite notification leads to InviteOthers, which sends chosen contacts. */
public class InviteTest extends AppTestBase {
	static final String USER = "invite@nornevik.example";

	/** The phone's contacts app, as far as the invite reads it: contacts and their data rows. */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database that lives only as long as the provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
			// data1 holds the name or the number, and mimetype says which kind of row it is.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
			return db.query(uri.getLastPathSegment(), cols, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The contacts row is added with CONFLICT_IGNORE because each contact arrives as two
			// data rows; the second insert for the same id is skipped rather than failing.
			db.insertWithOnConflict("contacts", null, idOf(values.getAsLong("contact_id")), SQLiteDatabase.CONFLICT_IGNORE);
			// Returns the URI with the new data row's id appended.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
		}

		private static ContentValues idOf(long id) {
			ContentValues v = new ContentValues();
			v.put("_id", id);
			return v;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/**
	 * Adds two data rows per contact, a name row and a phone row, both sharing the contact id.
	 */
	void addContact(long id, String name, String number) {
		for (String[] row : new String[][] {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name},
				{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number}}) {
			ContentValues v = new ContentValues();
			v.put("contact_id", id);
			v.put("mimetype", row[0]);
			v.put("data1", row[1]);
			// Inserts through the resolver, so this works only after the provider is registered.
			context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}

	/** A dialog on screen that matches. */
	static AlertDialog shown(Predicate<AlertDialog> match) {
		// The isShowing check skips shown dialogs that are no longer on screen.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && match.test((AlertDialog) d)) return (AlertDialog) d;
		}
		return null;
	}

	/**
	 * Fills the name, presses OK and returns the same screen so calls can be chained.
	 */
	InviteOthers enterName(InviteOthers invite, String name) {
		((EditText) invite.findViewById(R.id.invite_user_name)).setText(name);
		invite.findViewById(R.id.btn_invited_ok).performClick();
		return invite;
	}

	@Test
	public void invitesTheChosenContactsAfterTheFirstUpload() throws Exception {
		signIn(USER);
		// Counts the server's invites first so the test looks only at ones added during the test.
		int before = server.invites().size();
		File local = new File(Const.SDCARD, "hello.txt");
		Files.write(local.toPath(), "hello".getBytes());
		SelectFile select = Robolectric.buildActivity(SelectFile.class,
				new android.content.Intent().putExtra("serverPath", "/")).setup().get();
		ListView files = select.findViewById(R.id.local_file_listview);
		// A one-element array lets the lambda record the row it found.
		int[] row = {-1};
		waitFor(() -> {
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if ("hello.txt".equals(((LocalFileInfo) files.getAdapter().getItem(i)).getFileName())) row[0] = i;
			}
			return row[0] >= 0;
		});
		// Tapping the file uploads it to the root given in the serverPath extra, which is the
		// first upload.
		files.performItemClick(null, row[0], row[0]);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(NornevikNotificationManager.NOTIFICATION_ID_INVITE) != null);
		Notification n = shadowOf(nm).getNotification(NornevikNotificationManager.NOTIFICATION_ID_INVITE);
		// Replays the notification's saved content intent as the intent that builds FileList.
		FileList list = Robolectric.buildActivity(FileList.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		InviteOthers invite = next(list, InviteOthers.class);

		// The provider is registered after InviteOthers opens but before the name is entered, so
		// the contacts are read when OK is pressed.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		addContact(1, "王芳", "13800138000");
		addContact(2, "李强", "13900139000");
		addContact(3, "赵敏", "010-1234");
		enterName(invite, "张伟");
		waitFor(() -> shown(d -> d.getListView() != null) != null);
		AlertDialog choose = shown(d -> d.getListView() != null);
		// Three rows: "all" and the two contacts with valid numbers. The third contact's number
		// doesn't count.
		assertEquals(3, choose.getListView().getCount()); // "all" and the two valid numbers
		// Selects row 2; the decrypted fields below fix which contact this is.
		choose.getListView().performItemClick(null, 2, 2);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.invites().size() > before);
		assertNotNull(shown(d -> invite.getString(R.string.invited_over_message).equals(shadowOf(d).getMessage())));
		// The recorded invite is split on spaces, and its second token is hex-encoded ciphertext.
		String[] sent = server.invites().get(before).split(" ");
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is the md5 string's bytes, cut or zero-padded to 16 by copyOf;
		// AES/ECB/PKCS5Padding decryption works only if the app used the same key.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(md5(PASSWORD).getBytes(), 16), "AES"));
		// The fields are separated by semicolons: the inviter's name in Base64, the contact as
		// "name (number)" in Base64, and the bare number. Exactly three fields means one contact
		// was sent.
		String[] p = new String(aes.doFinal(HexFormat.of().parseHex(sent[1])), StandardCharsets.UTF_8).split(";");
		assertEquals("张伟", new String(Base64.getDecoder().decode(p[0]), StandardCharsets.UTF_8));
		assertEquals("王芳 (13800138000)", new String(Base64.getDecoder().decode(p[1]), StandardCharsets.UTF_8));
		assertEquals("13800138000", p[2]);
		assertEquals(3, p.length);
	}

	@Test
	public void refusesANameAndFindsNoContacts() {
		signIn(USER);
		int before = server.invites().size();
		// actionFileListByInvite builds the intent directly, without the notification.
		FileList list = Robolectric.buildActivity(FileList.class, FileList.actionFileListByInvite(context())).setup().get();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		// A Latin-letter name is refused with the invalid-name toast.
		InviteOthers invite = enterName(next(list, InviteOthers.class), "Zhang Wei");
		assertEquals(invite.getString(R.string.invited_user_name_invalid), ShadowToast.getTextOfLatestToast());
		// This time no contacts are added, so the provider is empty.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		enterName(invite, "张伟");
		waitFor(() -> shown(d -> invite.getString(R.string.invited_contacts_empty).equals(shadowOf(d).getMessage())) != null);
		// Neither the refused name nor the empty list sends an invite.
		assertEquals(before, server.invites().size());
	}
}
