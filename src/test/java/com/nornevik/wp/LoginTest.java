/*
 * Drives the Login and Register screens against the fake server. Correct credentials finish Login,
 * open FileList and remember the email both as prefilled text and as a suggestion. Bad input shows
 * a field error or a toast and leaves the user logged out, and an unknown user is sent to
 * Register. Deleted suggestions stay gone after a restart, and both find-password links start a
 * view intent for the same page.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Log in and its mistakes; the find-password links of Login and Register. */
public class LoginTest extends AppTestBase {

	/**
	 * Fills both fields and presses the button, so each call replaces the previous input.
	 */
	private void logIn(Login login, String email, String pwd) {
		((AutoCompleteTextView) login.findViewById(R.id.login_mail)).setText(email);
		((EditText) login.findViewById(R.id.login_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void loginOpensFileListAndKeepsTheEmail() {
		server.register("kim@nornevik.example", md5(PASSWORD));
		Login login = open(Login.class, null).get();
		logIn(login, "kim@nornevik.example", PASSWORD);
		// Login finishes only after the server accepts, which happens asynchronously, so the test
		// waits.
		waitFor(login::isFinishing);
		next(login, FileList.class);
		assertEquals("kim@nornevik.example", UserInfo.getInstances().getUsername());
		assertTrue(UserInfo.getInstances().isLogin());
		// A new Login screen must come prefilled with the address, which is also its first
		// suggestion.
		AutoCompleteTextView mail = open(Login.class, null).get().findViewById(R.id.login_mail);
		assertEquals("kim@nornevik.example", mail.getText().toString());
		assertEquals("kim@nornevik.example", mail.getAdapter().getItem(0));
	}

	@Test
	public void mistakesAreShownAndNoLoginHappens() {
		server.register("lee@nornevik.example", md5(PASSWORD));
		Login login = open(Login.class, null).get();
		AutoCompleteTextView mail = login.findViewById(R.id.login_mail);
		EditText pwd = login.findViewById(R.id.login_pwd);
		// A malformed address is shown as an error on the email field.
		logIn(login, "abc", PASSWORD);
		assertEquals(login.getString(R.string.email_err), String.valueOf(mail.getError()));
		// A five-character password is shown as an error on the password field.
		logIn(login, "lee@nornevik.example", "12345");
		assertEquals(login.getString(R.string.pwd_err), String.valueOf(pwd.getError()));

		// Passes the local checks, so it reaches the server, which rejects it with a toast.
		logIn(login, "lee@nornevik.example", "wrongpass");
		waitFor(() -> login.getString(R.string.login_password_err).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(UserInfo.getInstances().isLogin());

		// An unknown user finishes Login with a toast and goes on to Register.
		logIn(login, "nobody@nornevik.example", PASSWORD);
		waitFor(login::isFinishing);
		assertEquals(login.getString(R.string.user_not_exists), ShadowToast.getTextOfLatestToast());
		next(login, Register.class);
	}

	@Test
	public void aDeletedSuggestionGoesAndTheOtherAddressesStay() throws Exception {
		for (String e : new String[] {"a@nornevik.example", "b@nornevik.example", "c@nornevik.example"})
			AppInitializer.getInstance().getNornevikPreference().addEmailAddress(e); // as three logins keep them
		ActivityController<Login> screen = open(Login.class, null);
		AutoCompleteTextView mail = screen.get().findViewById(R.id.login_mail);
		// Inserting a character starts the filtering, which fills the suggestion adapter.
		mail.getText().insert(0, "a"); // typed: the suggestions, the kept addresses with a delete icon
		// Presses the delete icon of the first suggestion, the first address.
		mail.getAdapter().getView(0, null, null).findViewById(R.id.auto_imageview).performClick();
		// The restart and the new screen show that the deletion was saved.
		restart(screen);
		mail = open(Login.class, null).get().findViewById(R.id.login_mail);
		assertEquals(2, mail.getAdapter().getCount());
		assertEquals("b@nornevik.example", mail.getAdapter().getItem(0));
		assertEquals("c@nornevik.example", mail.getAdapter().getItem(1));
	}

	@Test
	public void forgotPasswordLinksOpenTheFindPasswordPage() {
		Login login = open(Login.class, null).get();
		login.findViewById(R.id.login_forget_password).performClick();
		Register register = open(Register.class, null).get();
		register.findViewById(R.id.reg_email_exists).performClick();
		// Both links must open the same page in a browser view intent.
		for (Intent intent : new Intent[] {shadowOf(login).getNextStartedActivity(),
				shadowOf(register).getNextStartedActivity()}) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://www.filebox.example/register/reg/findpwd", intent.getDataString());
		}
	}
}
