/*
 * Drives search from FileList. openSearch signs in, walks FileList into a folder by tapping rows,
 * then starts SearchFileList from the intent that FileList's search menu produced. The fields
 * fileList, search and started carry that state into each test, and the helpers read dialogs, the
 * result rows and the FileList rows. The tests cover a 501-hit search with its more row and detail
 * dialog, download, rename and delete from the result menu with FileList reloading through its
 * activity result, and the empty-key and no-match cases.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.entity.FileInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Search from FileList, the results and what their menu does, and the way back. */
public class SearchTest extends AppTestBase {
	/**
	 * The FileList controller, kept so tests can restart and resume it after a search.
	 */
	private ActivityController<FileList> fileList;
	private SearchFileList search;
	/**
	 * The intent FileList started for search; it is reused as the request when the result is
	 * delivered back.
	 */
	private Intent started;
	private String email;

	/** FileList at the folder reached by tapping path, then the search screen its menu opens. */
	private void openSearch(String user, String... path) {
		email = signIn(user);
		fileList = open(FileList.class, new Intent(context(), FileList.class));
		for (String p : path) {
			// Each tap waits until the row is listed and more than 550 ms have passed since the
			// previous tap.
			waitFor(() -> rowOf(p) >= 0 && System.currentTimeMillis() - lastTap > 550);
			list().performItemClick(null, rowOf(p), 0);
			lastTap = System.currentTimeMillis();
			// Inside the folder, the first row is the back row and carries the folder's name, so
			// the wait ends once the folder has loaded.
			waitFor(() -> rowOf(p) == 0 && ((FileInfo) list().getAdapter().getItem(0)).getIsBack());
		}
		fileList.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		started = shadowOf(fileList.get()).getNextStartedActivity();
		// FileList is paused and stopped, as it would be when the search screen covers it, before
		// SearchFileList is built from the captured intent.
		fileList.pause().stop();
		search = Robolectric.buildActivity(SearchFileList.class, started).setup().get();
	}

	/**
	 * It starts at 0, so the first tap has no gap to wait for.
	 */
	private long lastTap;

	private ListView list() {
		return (ListView) fileList.get().findViewById(R.id.file_listview);
	}

	private int rowOf(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (name.equals(((FileInfo) list().getAdapter().getItem(i)).getFileName())) return i;
		return -1;
	}

	/**
	 * Names of the FileList rows, leaving out the back row.
	 */
	private List<String> fileListNames() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			FileInfo f = (FileInfo) list().getAdapter().getItem(i);
			if (!f.getIsBack()) r.add(f.getFileName());
		}
		return r;
	}

	private AlertDialog dialog() {
		// The latest dialog must be an AlertDialog that is showing; the cast and the assertion
		// fail otherwise.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/**
	 * Types into the given field of the showing dialog and presses its positive button.
	 */
	private void enter(int field, String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(field)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private ListView results() {
		return (ListView) search.findViewById(R.id.search_file_listview);
	}

	/** Names of the result rows; "more" for the row that loads the next page. */
	private List<String> rows() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < results().getAdapter().getCount(); i++) {
			// Each row's view is built through the adapter, so the check reads what the row would
			// display.
			View v = results().getAdapter().getView(i, null, results());
			TextView name = (TextView) v.findViewById(R.id.search_file_name);
			r.add(name == null ? "more" : name.getText().toString());
		}
		return r;
	}

	private void ctx(int pos, int id) {
		search.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info carries the result position as both position and id.
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
	}


	private void toastIs(int id) {
		String want = search.getString(id);
		// Waits until the latest toast carries the given string.
		waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchShowsCountMorePageAndDetails() throws Exception {
		String user = "search@nornevik.example";
		server.register(user, md5(PASSWORD));
		// 500 hits, report000 through report499, plus inner/report.txt make 501 matches under
		// /docs. note.txt does not match, and report-outside.txt lies outside the folder.
		for (int i = 0; i < 500; i++) server.putFile(user, String.format("/docs/report%03d.txt", i), new byte[5]);
		server.putFile(user, "/docs/inner/report.txt", new byte[3 * 1024]);
		server.putFile(user, "/docs/note.txt", new byte[5]);
		server.putFile(user, "/report-outside.txt", new byte[5]);
		openSearch(user, "docs");
		EditText key = (EditText) dialog().findViewById(R.id.search_text);
		assertEquals(search.getString(R.string.search_append) + "docs", key.getHint().toString());
		// Upper-case REPORT still finds the lower-case names, so the match ignores case.
		enter(R.id.search_text, "REPORT");
		// 501 rows means the first page holds 500 results plus the more row.
		waitFor(() -> rows().size() == 501);
		assertEquals("Search in \"docs\" (501 found)", search.getTitle().toString());
		assertEquals("report.txt", rows().get(0));
		assertEquals("more", rows().get(500));
		ctx(0, R.id.search_menu_detail);
		AlertDialog detail = dialog();
		assertEquals(search.getString(R.string.search_file_detail_name) + "report.txt",
				((TextView) detail.findViewById(R.id.file_detail_name)).getText().toString());
		assertEquals(search.getString(R.string.search_file_detail_path) + "/docs/inner",
				((TextView) detail.findViewById(R.id.file_detail_path)).getText().toString());
		// The 3 × 1024-byte file is shown as 3KB.
		assertEquals(search.getString(R.string.search_file_detail_size) + "3KB",
				((TextView) detail.findViewById(R.id.file_detail_size)).getText().toString());
		// Tapping the more row at position 500 loads the next page, which replaces the rows with
		// the one remaining hit.
		results().performItemClick(null, 500, 500);
		waitFor(() -> rows().equals(List.of("report499.txt")));
	}

	@Test
	public void downloadRenameDeleteFromResultsThenFileListReloads() throws Exception {
		String user = "results@nornevik.example";
		server.register(user, md5(PASSWORD));
		for (String f : new String[] {"/docs/a-report.txt", "/docs/b-report.txt", "/docs/c-report.txt"})
			server.putFile(user, f, f.getBytes());
		openSearch(user, "docs");
		enter(R.id.search_text, "report");
		waitFor(() -> rows().equals(List.of("a-report.txt", "b-report.txt", "c-report.txt")));
		ctx(0, R.id.search_menu_download_file);
		// The download lands under the local root at the same path the file has on the server.
		File local = new File(localRoot(), "docs/a-report.txt");
		// Each file's content is its own path, and "/docs/a-report.txt" is 18 bytes long.
		waitFor(() -> local.length() == 18);
		assertEquals("/docs/a-report.txt", new String(Files.readAllBytes(local.toPath())));
		ctx(1, R.id.search_menu_rename_file);
		enter(R.id.edit_rename, "b-new.txt");
		waitFor(() -> rows().equals(List.of("a-report.txt", "b-new.txt", "c-report.txt")));
		ctx(2, R.id.search_menu_delete_file);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows().equals(List.of("a-report.txt", "b-new.txt")));
		assertEquals(List.of("a-report.txt", "b-new.txt"), serverNames("/docs"));
		search.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_back));
		assertTrue(search.isFinishing());
		// Leaving search returns a result with refresh set to true, which FileList acts on.
		assertTrue(shadowOf(search).getResultIntent().getBooleanExtra("refresh", false));
		// On a device the reload that the result starts reaches FileList's listener, which onResume adds, since
		// the controller's background-priority thread runs after the main thread's resume; resumed first here,
		// the test does not hang on thread timing.
		fileList.restart().resume();
		// The result is delivered against the intent FileList started, as the framework would do
		// on return.
		shadowOf(fileList.get()).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		waitFor(() -> fileListNames().equals(List.of("a-report.txt", "b-new.txt")));
	}

	@Test
	public void emptyKeyClosesAndNoMatchSaysSo() throws Exception {
		String user = "nomatch@nornevik.example";
		server.register(user, md5(PASSWORD));
		server.putFile(user, "/a.txt", new byte[1]);
		openSearch(user);
		// A key made only of spaces counts as empty: the search_key_hint toast appears and the
		// search screen closes.
		enter(R.id.search_text, "  ");
		toastIs(R.string.search_key_hint);
		assertTrue(search.isFinishing());
		// FileList is brought back before a second search is started from its menu.
		fileList.restart().resume();
		fileList.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		search = Robolectric.buildActivity(SearchFileList.class, shadowOf(fileList.get()).getNextStartedActivity()).setup().get();
		enter(R.id.search_text, "zzz");
		toastIs(R.string.search_no_file);
		// With no match, the empty-folder view is shown and the result list has no rows.
		waitFor(() -> search.findViewById(R.id.search_folder_is_null).isShown());
		assertEquals(List.of(), rows());
	}
}
