package com.nornevik.wp;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the launcher opens Welcome on a fresh install and the file list with a stored login. */
public class StartTest extends AppTestBase {
	@Test
	public void freshInstallOpensWelcomeWithItsButtons() {
		Activity main = Robolectric.buildActivity(Main.class).create().get();
		Welcome welcome = next(main, Welcome.class);
		waitFor(() -> welcome.findViewById(R.id.btn_user_login).isShown());
		assertTrue(welcome.findViewById(R.id.btn_user_reg).isShown());
	}

	@Test
	public void storedLoginOpensFileList() {
		signIn("start@nornevik.example");
		Activity main = Robolectric.buildActivity(Main.class).create().get();
		FileList list = next(main, FileList.class);
		waitFor(() -> server.stats().stream().anyMatch(s -> s.contains("open")));
		assertFalse(list.isFinishing());
	}
}
