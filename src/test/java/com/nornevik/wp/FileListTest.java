/*
 * Exercises FileList against the test server: browsing and going back, and opening files, which
 * means downloading first, then a viewer or a choice. It also covers creating, renaming, deleting,
 * moving, copying and sorting, the list/grid switch, and deleting only the local copy. Each test
 * signs in, seeds server files and opens FileList, then acts as a user would, through row taps,
 * context-menu items, option-menu items and dialog buttons. Rows are read back from the adapter as
 * display texts, and results are checked both on screen and on the server through serverNames.
 * Every tap goes through tap, which spaces taps using lastTap because FileList drops taps that
 * come too close together.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The remote folder on FileList and what its menus do to it. */
public class FileListTest extends AppTestBase {
	/**
	 * The activity under test, set by open or by a test that opens it itself; every helper reads
	 * from it.
	 */
	private FileList list;
	/**
	 * Account the server files belong to; also used to add files in the middle of a test.
	 */
	private String email;
	/**
	 * Wall-clock time of the last tap; 0 before the first, so the first tap does not wait.
	 */
	private long lastTap;

	/** Signs in with the given server files and opens FileList at the root once its rows came. */
	private void open(String user, String... files) throws Exception {
		email = signIn(user);
		// Each file's content is its own path, so a local copy can be checked by reading the path
		// back, as with doc.pdf.
		for (String f : files) server.putFile(email, f, f.getBytes());
		list = open(FileList.class, new Intent(context(), FileList.class)).get();
		// 手机相册 appears at the root although no server file is put there, so its row signals that
		// the root has loaded.
		waitFor(() -> rows().contains("手机相册"));
	}

	private ListView view() {
		return (ListView) list.findViewById(R.id.file_listview);
	}

	/** Texts of the rows on screen: the name, or "back" for the back row. */
	private List<String> rows() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < view().getAdapter().getCount(); i++) {
			// A new row view is built each time with no convertView, so the texts come from the
			// adapter's current data.
			View v = view().getAdapter().getView(i, null, view());
			// A row shows the back arrow, a folder name or a file name; the name view read depends
			// on whether the folder icon is visible.
			if (v.findViewById(R.id.ret_parent).getVisibility() == View.VISIBLE) r.add("back");
			else r.add(text(v, v.findViewById(R.id.ftype_dir).getVisibility() == View.VISIBLE ? R.id.dir_name : R.id.file_name));
		}
		return r;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A tap on a row; FileList ignores taps less than 500 ms (wall clock) apart. */
	private void tap(String name) {
		// 550 ms leaves a margin over the 500 ms FileList ignores; for example, after a tap at
		// t=1000 the next one waits until after t=1550.
		waitFor(() -> rows().contains(name) && System.currentTimeMillis() - lastTap > 550);
		int pos = rows().indexOf(name);
		// The position doubles as the item id.
		view().performItemClick(null, pos, pos);
		lastTap = System.currentTimeMillis();
	}

	private Intent viewer() {
		Intent[] i = new Intent[1];
		// The one-element array lets the lambda keep the intent it found; this polls until
		// FileList starts an activity.
		waitFor(() -> (i[0] = shadowOf(list).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, i[0].getAction());
		return i[0];
	}

	private AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** A context menu item on a row, with the menu info a long press gives. */
	private void ctx(String name, int id) {
		int pos = rows().indexOf(name);
		// getMenuInfo supplies what a long press would: the row index as both position and id,
		// with no target view.
		list.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
	}

	private void click(int id) {
		list.findViewById(id).performClick();
	}

	/** Types into the field of the dialog on screen and presses its OK button. */
	private void enter(int field, String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(field)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void toastIs(int id, Object... args) {
		// The expected text is formatted with args as the app's string would be, e.g. makedir_ok
		// with music; the reset keeps the next toastIs from matching this toast.
		String want = list.getString(id, args);
		waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private void menu(int id) {
		list.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private String nullHint() {
		TextView t = (TextView) list.findViewById(R.id.folder_is_null_text);
		// Gives null while the empty-folder hint is hidden, so tests can compare with the hint
		// text directly.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void browseOpensFoldersGoesBackHomeAndReloads() throws Exception {
		open("browse@nornevik.example", "/docs/a.txt", "/docs/inner/b.txt", "/top.bin");
		// On screen, folders are listed before files.
		assertEquals(List.of("docs", "手机相册", "top.bin"), rows());
		View top = view().getAdapter().getView(2, null, view());
		// top.bin holds its own 8-byte path "/top.bin", shown as 8B.
		assertEquals("8B", text(top, R.id.file_size));
		assertTrue(text(top, R.id.file_modify_last_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		tap("docs");
		waitFor(() -> rows().equals(List.of("back", "inner", "a.txt")));
		assertEquals("/docs", ((TextView) list.findViewById(R.id.curr_path)).getText().toString());
		tap("inner");
		waitFor(() -> rows().equals(List.of("back", "b.txt")));
		tap("back");
		waitFor(() -> rows().equals(List.of("back", "inner", "a.txt")));
		tap("inner");
		waitFor(() -> rows().equals(List.of("back", "b.txt")));
		menu(R.id.menu_home);
		waitFor(() -> rows().equals(List.of("docs", "手机相册", "top.bin")));
		tap("手机相册");
		// 手机相册 is empty on the server, so only the back row and the empty-folder hint show.
		waitFor(() -> list.getString(R.string.folder_null).equals(nullHint()));
		assertEquals(List.of("back"), rows());
		int asked = server.requests().size();
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The rising request count shows that back asks the server again even though the rows stay
		// as before.
		waitFor(() -> server.requests().size() > asked); // the root is unchanged since home: its cached rows stay
		waitFor(() -> rows().equals(List.of("docs", "手机相册", "top.bin")));
		server.putFile(email, "/new.txt", new byte[3]);
		menu(R.id.menu_reload);
		// new.txt shows only after reload, among the files before top.bin.
		waitFor(() -> rows().equals(List.of("docs", "手机相册", "new.txt", "top.bin")));
	}

	@Test
	public void openFileDownloadsFirstThenOpensOrOffersChoice() throws Exception {
		open("open@nornevik.example", "/doc.pdf", "/a.txt", "/clip.wmv");
		View clip = view().getAdapter().getView(rows().indexOf("clip.wmv"), null, view());
		// The .wmv file gets the video drawable.
		assertEquals(R.drawable.video, shadowOf(((ImageView) clip.findViewById(R.id.file_type_icon)).getDrawable()).getCreatedFromResId());
		tap("doc.pdf");
		// doc.pdf is not on the phone yet, so the tap shows the first-download dialog instead of a
		// viewer.
		AlertDialog first = dialog();
		ctx("a.txt", R.id.menu_download_file); // another download ends first: doc.pdf is still the one opened
		waitFor(() -> new File(localRoot(), "a.txt").exists());
		// The message is checked after the other download finished, to show the dialog was not
		// replaced.
		assertEquals(list.getString(R.string.dialog_message_first_download), shadowOf(first).getMessage().toString());
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent view = viewer();
		File local = new File(localRoot(), "doc.pdf");
		// The viewer gets a file URI for the local copy and the PDF MIME type, and the copy holds
		// the server content "/doc.pdf".
		assertEquals(Uri.fromFile(local), view.getData());
		assertEquals("application/pdf", view.getType());
		assertEquals("/doc.pdf", new String(Files.readAllBytes(local.toPath())));
		// With an unchanged local copy, the tap goes straight to the viewer.
		tap("doc.pdf");
		assertEquals(Uri.fromFile(local), viewer().getData());
		// Once the local bytes differ, the next tap offers upload (positive) and cover (neutral);
		// negative opens the local copy as it is.
		Files.write(local.toPath(), "changed here".getBytes());
		tap("doc.pdf");
		AlertDialog choice = dialog();
		assertEquals(list.getString(R.string.dialog_message_local_is_new), shadowOf(choice).getMessage().toString());
		assertEquals(list.getString(R.string.dialog_btn_upload), choice.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(list.getString(R.string.dialog_btn_cover), choice.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Uri.fromFile(local), viewer().getData());
	}

	@Test
	public void createFolderRefusesBadNames() throws Exception {
		open("mkdir@nornevik.example", "/docs/a.txt");
		menu(R.id.menu_new);
		menu(R.id.menu_new_folder);
		// Surrounding spaces are trimmed: both the toast and the server name read music.
		enter(R.id.edit_dirname, " music ");
		toastIs(R.string.makedir_ok, "music");
		waitFor(() -> rows().equals(List.of("docs", "music", "手机相册")));
		assertEquals(List.of("docs", "music", "手机相册"), serverNames("/"));
		// Each pair is an input and the string id of the toast it must raise, held as text so one
		// array fits both.
		String[][] mistakes = {{"", "" + R.string.message_make_dir_empty}, {"a*b", "" + R.string.message_invalid_folder_name},
				{"手机相册", "" + R.string.message_keep_name_error}};
		for (String[] m : mistakes) {
			menu(R.id.menu_new_folder);
			enter(R.id.edit_dirname, m[0]);
			toastIs(Integer.parseInt(m[1]));
		}
		menu(R.id.menu_new_folder);
		enter(R.id.edit_dirname, "DOCS");
		// Names are matched without case: DOCS is refused, and the toast names the existing docs.
		toastIs(R.string.makedir_exists, "docs");
		assertEquals(List.of("docs", "music", "手机相册"), serverNames("/"));
	}

	@Test
	public void renameFileAndFolderRefusesBadNames() throws Exception {
		open("rename@nornevik.example", "/docs/a.txt", "/docs/inner/e.txt", "/b.txt");
		ctx("b.txt", R.id.menu_rename_file);
		EditText field = (EditText) dialog().findViewById(R.id.edit_rename);
		assertEquals("b.txt", field.getText().toString());
		// The selection ends after the one-letter base name b, before .txt, so typing replaces
		// only the name.
		assertEquals(1, field.getSelectionEnd());
		enter(R.id.edit_rename, "c.txt");
		// The rename toast names the old name.
		toastIs(R.string.rename_ok, "b.txt");
		waitFor(() -> rows().equals(List.of("docs", "手机相册", "c.txt")));
		ctx("docs", R.id.menu_rename_dir);
		enter(R.id.edit_rename, "papers");
		toastIs(R.string.rename_ok, "docs");
		waitFor(() -> rows().equals(List.of("papers", "手机相册", "c.txt")));
		assertEquals(List.of("c.txt", "papers", "手机相册"), serverNames("/"));
		// The renamed folder keeps its contents under the new path.
		assertEquals(List.of("a.txt", "inner"), serverNames("/papers"));
		ctx("c.txt", R.id.menu_rename_file);
		enter(R.id.edit_rename, "");
		toastIs(R.string.message_make_dir_empty);
		ctx("c.txt", R.id.menu_rename_file);
		enter(R.id.edit_rename, "c?.txt");
		toastIs(R.string.message_invalid_folder_name);
		ctx("c.txt", R.id.menu_rename_file);
		enter(R.id.edit_rename, "Papers");
		// A file cannot take a folder's name in any case: Papers collides with papers.
		toastIs(R.string.rename_exists, "papers");
		assertEquals(List.of("c.txt", "papers", "手机相册"), serverNames("/"));
		ctx("c.txt", R.id.menu_move_file); // into a subfolder of the renamed folder
		tap("papers");
		tap("inner");
		waitFor(() -> rows().contains("e.txt"));
		click(R.id.btn_paste);
		confirm();
		waitFor(() -> rows().contains("c.txt"));
		// Paste needs a confirm; c.txt then sits in inner beside e.txt.
		assertEquals(List.of("c.txt", "e.txt"), serverNames("/papers/inner"));
	}

	@Test
	public void deleteFileFolderAndSelectedRows() throws Exception {
		open("delete@nornevik.example", "/docs/a.txt", "/docs/inner/b.txt", "/docsx/c.txt", "/x.txt", "/y.txt", "/z.txt");
		tap("docsx"); // seen once, so its rows are kept on the phone
		waitFor(() -> rows().contains("c.txt"));
		tap("back");
		waitFor(() -> !rows().contains("back"));
		ctx("x.txt", R.id.menu_delete_file);
		confirm();
		waitFor(() -> !rows().contains("x.txt"));
		ctx("docs", R.id.menu_delete_dir);
		confirm();
		waitFor(() -> !rows().contains("docs"));
		// serverNames gives null for paths that no longer exist, both the folder and its
		// subfolder.
		assertNull(serverNames("/docs"));
		assertNull(serverNames("/docs/inner"));
		tap("docsx"); // a sibling whose name begins with the folder's keeps its rows
		waitFor(() -> rows().contains("c.txt"));
		tap("back");
		click(R.id.btn_multichoice);
		click(R.id.btn_delete);
		toastIs(R.string.message_no_file_selected);
		// With nothing selected, delete only toasts and the operation bar stays on screen.
		assertTrue(list.findViewById(R.id.linear_operation).isShown());
		tap("y.txt");
		tap("z.txt");
		click(R.id.btn_delete);
		confirm();
		waitFor(() -> rows().equals(List.of("docsx", "手机相册")));
		// Only docsx and 手机相册 remain once x.txt, docs, y.txt and z.txt are gone.
		assertEquals(List.of("docsx", "手机相册"), serverNames("/"));
	}

	@Test
	public void reloadDropsTheCacheOfAVanishedSubfolderAlone() throws Exception {
		open("vanish@nornevik.example", "/docs/inner/a.txt", "/docs/innerx/b.txt");
		tap("docs");
		tap("inner");
		waitFor(() -> rows().equals(List.of("back", "a.txt")));
		tap("back");
		tap("innerx");
		waitFor(() -> rows().equals(List.of("back", "b.txt")));
		tap("back");
		FileInfo inner = serverFile("/docs/inner"); // deleted from another device
		// The folder is deleted through the HTTP API, not through FileList, with its entry's path
		// set to the parent /docs first.
		inner.setFilePath("/docs");
		UserInfo u = UserInfo.getInstances();
		NornevikClientHttpApi.getInstance().delete(u.getUid(), u.getSid(), new ArrayList<>(List.of(inner)));
		menu(R.id.menu_reload);
		// Reload must notice the folder is gone from /docs.
		waitFor(() -> rows().equals(List.of("back", "innerx")));
		// Cached rows under /docs/inner go, while /docs/innerx, whose path begins with the same
		// text, keeps its own.
		assertFalse(NornevikContent.File.fileExist(list, Common.computeFingerprint("/docs/inner/a.txt")));
		assertTrue(NornevikContent.File.fileExist(list, Common.computeFingerprint("/docs/innerx/b.txt")));
	}

	/** Through the paste bar into folder dst, confirmed. */
	private void pasteInto(String dst, String shown) {
		// Expects the copied toast raised by the move or copy item and the paste bar on screen.
		toastIs(R.string.message_have_copyed);
		assertTrue(list.findViewById(R.id.linear_paste).isShown());
		tap(dst);
		// The back row appears once the target folder's rows have loaded.
		waitFor(() -> rows().contains("back"));
		click(R.id.btn_paste);
		confirm();
		waitFor(() -> rows().contains(shown));
		// Returns to the root, so the next step starts there.
		tap("back");
		waitFor(() -> !rows().contains("back"));
	}

	private void select(String... names) {
		click(R.id.btn_multichoice);
		for (String n : names) tap(n);
	}

	@Test
	public void moveAndCopyFilesAndFolders() throws Exception {
		open("paste@nornevik.example", "/a.txt", "/b.txt", "/c.txt", "/docs/d.txt", "/dst/keep.txt");
		ctx("a.txt", R.id.menu_move_file);
		pasteInto("dst", "a.txt");
		select("docs", "b.txt");
		click(R.id.btn_move);
		pasteInto("dst", "docs");
		waitFor(() -> rows().equals(List.of("dst", "手机相册", "c.txt")));
		// Moving docs moves its contents too: d.txt ends up under /dst/docs.
		assertEquals(List.of("a.txt", "b.txt", "docs", "keep.txt"), serverNames("/dst"));
		assertEquals(List.of("d.txt"), serverNames("/dst/docs"));
		ctx("dst", R.id.menu_copy_dir);
		// Copying dst into 手机相册 copies the whole tree, down to /手机相册/dst/docs/d.txt.
		pasteInto("手机相册", "dst");
		select("c.txt");
		click(R.id.btn_copy);
		pasteInto("手机相册", "c.txt");
		assertEquals(List.of("c.txt", "dst", "手机相册"), serverNames("/"));
		assertEquals(List.of("c.txt", "dst"), serverNames("/手机相册"));
		assertEquals(List.of("d.txt"), serverNames("/手机相册/dst/docs"));
	}

	/** Pastes what the context menu item picked in the folder reached by tapping path, and confirms. */
	private void wrongPaste(String name, int item, int message, String... path) {
		menu(R.id.menu_home);
		waitFor(() -> !rows().contains("back") && rows().contains(name));
		ctx(name, item);
		for (String p : path) tap(p);
		// With no path to tap, the paste happens in the root, where the item was picked.
		waitFor(() -> path.length == 0 || rows().contains("back"));
		click(R.id.btn_paste);
		// Pasting into the same folder is refused at once with no confirm dialog; the other
		// refusals come after confirming.
		if (message != R.string.message_to_same_dir) confirm();
		toastIs(message);
	}

	@Test
	public void moveOrCopyIntoSameFolderItselfOrSubfolderIsRefused() throws Exception {
		open("wrongpaste@nornevik.example", "/x.txt", "/docs/a.txt", "/docs/inner/b.txt", "/docsx/c.txt");
		ShadowToast.reset();
		// The cases target, in turn, the folder the item is already in, the folder itself and its
		// subfolder inner.
		wrongPaste("x.txt", R.id.menu_move_file, R.string.message_to_same_dir);
		wrongPaste("docs", R.id.menu_move_dir, R.string.message_to_current_dir, "docs");
		wrongPaste("docs", R.id.menu_move_dir, R.string.message_to_sub_dir, "docs", "inner");
		wrongPaste("docs", R.id.menu_copy_dir, R.string.message_to_current_dir, "docs");
		wrongPaste("docs", R.id.menu_copy_dir, R.string.message_to_sub_dir, "docs", "inner");
		// Every refusal leaves the server tree as it was.
		assertEquals(List.of("docs", "docsx", "x.txt", "手机相册"), serverNames("/"));
		assertEquals(List.of("a.txt", "inner"), serverNames("/docs"));
		assertEquals(List.of("b.txt"), serverNames("/docs/inner"));
		menu(R.id.menu_home);
		waitFor(() -> !rows().contains("back"));
		ctx("docs", R.id.menu_move_dir);
		pasteInto("docsx", "docs"); // a sibling whose name begins with the folder's is no subfolder
		assertEquals(List.of("c.txt", "docs"), serverNames("/docsx"));
	}

	/**
	 * The list item picks the criterion and the button picks the direction: positive ascending,
	 * negative descending.
	 */
	private void sort(int item, int button) {
		click(R.id.btn_sort);
		AlertDialog d = dialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(button).performClick();
	}

	@Test
	public void sortByNameSizeDateAndSwitchToGrid() throws Exception {
		email = signIn("sort@nornevik.example");
		String[][] files = {{"/c.txt", "0123456789"}, {"/a.txt", "012345678901234567890123456789"}, {"/b.txt", "0"}};
		for (String[] f : files) { // each a second later than the one before, the server's date unit
			long second = System.currentTimeMillis() / 1000;
			// Waits until the clock enters the next second, so the dates run c oldest, then a,
			// then b.
			waitFor(() -> System.currentTimeMillis() / 1000 > second);
			server.putFile(email, f[0], f[1].getBytes());
		}
		server.putFile(email, "/docs/d.txt", new byte[1]);
		list = open(FileList.class, new Intent(context(), FileList.class)).get();
		waitFor(() -> rows().equals(List.of("docs", "手机相册", "a.txt", "b.txt", "c.txt")));
		int asc = DialogInterface.BUTTON_POSITIVE, desc = DialogInterface.BUTTON_NEGATIVE;
		// Each entry holds a criterion index, a direction and the expected file order. Index 0
		// sorts by name, 1 by size (b 1 byte, c 10, a 30) and 2 by date (c, a, b).
		Object[][] orders = {{0, desc, "c.txt", "b.txt", "a.txt"}, {1, asc, "b.txt", "c.txt", "a.txt"},
				{1, desc, "a.txt", "c.txt", "b.txt"}, {2, asc, "c.txt", "a.txt", "b.txt"}, {2, desc, "b.txt", "a.txt", "c.txt"},
				{0, asc, "a.txt", "b.txt", "c.txt"}};
		for (Object[] o : orders) {
			sort((Integer) o[0], (Integer) o[1]);
			// Folders stay above files in every order.
			waitFor(() -> rows().equals(List.of("docs", "手机相册", o[2], o[3], o[4])));
		}
		click(R.id.btn_change_view);
		GridView grid = (GridView) list.findViewById(R.id.file_gridview);
		assertTrue(grid.isShown());
		assertFalse(view().isShown());
		// The grid keeps the list's order: index 2, after the two folders, is a.txt from the final
		// ascending name sort.
		View cell = grid.getAdapter().getView(2, null, grid);
		assertEquals("a.txt", text(cell, R.id.file_name));
		click(R.id.btn_change_view);
		assertTrue(view().isShown());
		assertFalse(grid.isShown());
	}

	@Test
	public void deleteLocalCopyKeepsServerFile() throws Exception {
		open("local@nornevik.example", "/note.txt");
		File local = new File(localRoot(), "note.txt");
		// The local copy holds the same bytes as the server file.
		Files.write(local.toPath(), "/note.txt".getBytes());
		ctx("note.txt", R.id.menu_delete_local_file);
		confirm();
		toastIs(R.string.message_local_file_operate_del_ok);
		assertFalse(local.exists());
		// The server file and its row remain; only the phone copy is gone.
		assertEquals(List.of("note.txt", "手机相册"), serverNames("/"));
		assertTrue(rows().contains("note.txt"));
	}
}
