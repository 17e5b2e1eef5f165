/*
 * Runs each client call against the test server and checks the parsed objects, for a user with two
 * files, one of them inside a folder.
 */
package com.nornevik.lib.parsers;

import static org.junit.Assert.*;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.stubs.NornevikServer;
import com.nornevik.wp.AppTestBase;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The parsers read the server's replies as the client API hands them over: login, file list, search, errors. */
public class ServerReplyParsersTest extends AppTestBase {

	@Test
	public void repliesAreReadIntoTheLibrarysObjects() throws Exception {
		NornevikClientHttpApi api = NornevikClientHttpApi.getInstance();
		// The server keeps the MD5 of the password, the same digest that login sends.
		server.register("sam@nornevik.example", md5(PASSWORD));
		byte[] data = "quarterly report".getBytes();
		server.putFile("sam@nornevik.example", "/docs/report.pdf", data);
		server.putFile("sam@nornevik.example", "/notes.txt", "n".getBytes());

		UserInfo user = api.login("sam@nornevik.example", md5(PASSWORD), "1.0");
		assertEquals(0, user.getErrno());
		assertNotNull(user.getSid());
		assertArrayEquals(new String[] {NornevikServer.DL_URL}, user.getDownLoadUrl());
		assertEquals(NornevikServer.UP_URL, user.getUpUrl());

		UserSpaceInfo list = api.getFileList(user.getUid(), user.getSid(), "/", 0, 0);
		assertEquals(0, list.getErrno());
		assertEquals(1, list.getStatus());
		assertEquals(NornevikServer.QUOTA, list.getTotal());
		Map<String, FileInfo> byName = new HashMap<>();
		for (FileInfo f : list.getFileInfo()) byName.put(f.getFileName(), f);
		// "docs" is listed as a folder even though only a file inside it was put.
		assertEquals(FileInfo.DIR, byName.get("docs").getFileType());
		FileInfo notes = byName.get("notes.txt");
		assertEquals(FileInfo.FILE, notes.getFileType());
		assertEquals(1, notes.getFileLength());
		// For this one-chunk file, the gcid equals the SHA-1 of its content.
		assertTrue(Common.encryption("SHA-1", "n".getBytes()).equalsIgnoreCase(notes.getGcid()));
		// Asking again with the listing's own modification time gives status 0, against 1 for the
		// first listing.
		assertEquals(0, api.getFileList(user.getUid(), user.getSid(), "/", 0, list.getModiTime()).getStatus());

		// Searching for "report" from "/" finds the file inside the subfolder and gives its full
		// path.
		SearchFile found = api.searchNetworkFile(user.getUid(), user.getSid(), new String[] {"report"}, 0, 500, 0, 21, "/");
		assertEquals(1, found.getTotalNumber());
		FileInfo hit = found.getSearchFile().get(0);
		assertEquals("report.pdf", hit.getFileName());
		assertEquals("/docs/report.pdf", hit.getFilePath());
		assertEquals(data.length, hit.getFileLength());

		// A wrong password and an unknown session id come back as error numbers in the reply
		// rather than as exceptions.
		assertEquals(10211, api.login("sam@nornevik.example", md5("wrongpass"), "1.0").getErrno());
		assertEquals(10304, api.getFileList(user.getUid(), "nosuchsid", "/", 0, 0).getErrno());
	}
}
