/*
 * Drives the upload engine through NornevikService against the test server. The first test puts a
 * two-chunk file whose first chunk the server already partly holds. It checks that the upload
 * resumes past that point and that the server's gcid combines both chunk ids. The second test
 * makes the server forget its sessions before the upload starts.
 */
package com.nornevik.lib;

import static org.junit.Assert.*;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.service.NornevikService;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.Common;
import com.nornevik.stubs.NornevikServer;
import com.nornevik.wp.AppTestBase;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** The upload engine against the replacement server, where no screen test takes its path (files of several chunks, a broken chunk). */
public class UploadEngineTest extends AppTestBase {
	/**
	 * A file of CHUNK + 5000 bytes splits into a 4194304-byte chunk 0 and a 5000-byte chunk 1;
	 * BROKEN_AT is the 1048576 bytes of chunk 0 already sent.
	 */
	static final int CHUNK = 4 * 1024 * 1024, BROKEN_AT = 1024 * 1024;
	/**
	 * Size given by the first progress report, or -1 until one arrives; later reports are ignored.
	 */
	long firstProgress = -1;

	@Test
	public void uploadOfTwoChunksResumesABrokenChunk() throws Exception {
		signIn("engine@nornevik.example");
		UserInfo u = UserInfo.getInstances();
		byte[] data = new byte[CHUNK + 5000];
		// A fixed seed gives the same bytes, and so the same chunk ids, on every run.
		new Random(9).nextBytes(data);
		File file = new File(localRoot(), "big.bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		// Each chunk id is the SHA-1 of that chunk's bytes alone.
		String cid0 = Common.encryption("SHA-1", Arrays.copyOf(data, CHUNK)), cid1 = Common.encryption("SHA-1", Arrays.copyOfRange(data, CHUNK, data.length));
		// an earlier run broke off after the first MiB of chunk 0, which the server keeps
		NornevikClientHttpApi.getInstance().uploadFile(NornevikServer.UP_URL + "?userid=" + u.getUid() + "&sessionid=" + u.getSid()
				+ "&actionid=old&filesize=" + data.length + "&type=2&phonetype=0&chunkCount=2&fileName=" + URLEncoder.encode("/big.bin")
				+ "&pos=0&chunkIndex=0&chunkCid=" + cid0 + "&chunkLength=" + CHUNK + "&dataoffset=0", null)
				.upload(new ByteArrayInputStream(data), data.length, 0, BROKEN_AT);

		UploadTask.getInstance().addListener(new UploadTasklistener() {
			public void uploadProgress(Task t, int total, int done, long size) { if (firstProgress < 0) firstProgress = size; }
			public void startConnecting(Task t, int total, int done) { }
			public void uploadStarted(Task t, int total, int done, long size) { }
			public void uploadEnded(Task t, int total, int done) { }
			public void uploadCommit(Task t, int total, int done) { }
			public void endConnecting(Task t, int total, int done, UploadException e) { }
			public void uploadTaskDone(int total, int done, boolean ok) { }
			public void refreshUI() { }
		});
		Task task = new Task();
		task.nodeID = Common.computeFingerprint("/big.bin");
		task.parentNodeID = Common.computeFingerprint("/");
		task.fileName = "big.bin";
		task.filePath = file.getParent();
		task.fileLength = data.length;
		task.serverPath = "/big.bin";
		// The task reaches the engine through the service; waitFor runs the started service and
		// turns the looper until the server lists the file.
		NornevikService.addUploadTask(context(), new ArrayList<Task>(Arrays.asList(task)));
		waitFor(() -> serverFile("/big.bin") != null);
		// A first progress above 1048576 shows that chunk 0 went on from the server's offset
		// instead of byte 0.
		assertTrue("chunk 0 went on from the server's offset", firstProgress > BROKEN_AT);
		// The expected gcid is the SHA-1 of the two 20-byte chunk ids, decoded from hex and joined
		// in chunk order. Case is ignored on both sides.
		ByteArrayOutputStream cids = new ByteArrayOutputStream();
		cids.write(Common.hexStringToByteArray(cid0));
		cids.write(Common.hexStringToByteArray(cid1));
		FileInfo f = serverFile("/big.bin");
		assertEquals(data.length, f.getFileLength());
		assertEquals(Common.encryption("SHA-1", cids.toByteArray()).toUpperCase(), f.getGcid().toUpperCase());
	}

	@Test
	public void uploadGoesOnAfterTheSessionExpired() throws Exception {
		signIn("late@nornevik.example");
		File file = new File(localRoot(), "late.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "late".getBytes());
		server.forgetSessions(); // chunk query and chunk meet the expired sid, the app logs in again
		Task task = new Task();
		task.nodeID = Common.computeFingerprint("/late.txt");
		task.parentNodeID = Common.computeFingerprint("/");
		task.fileName = "late.txt";
		task.filePath = file.getParent();
		task.fileLength = file.length();
		task.serverPath = "/late.txt";
		NornevikService.addUploadTask(context(), new ArrayList<Task>(Arrays.asList(task)));
		// The test passes once the file reaches the server, which needs the app to log in again
		// after the sessions were dropped.
		waitFor(() -> serverFile("/late.txt") != null);
	}

}
