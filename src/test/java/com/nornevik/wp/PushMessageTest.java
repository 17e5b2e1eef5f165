/*
 * Follows a server notice from fetch to display. After sign-in and a FileList start, the test
 * fires the service's load alarm, which stores the message and its page file, then the hint alarm,
 * which posts the message notification once. Tapping that notification through FileList opens
 * PushMessage. Its check button opens Web on the online URL, or on the saved page file when the
 * network is off, and its cancel button closes it and deletes the page file. fire and
 * tapNotification do what the system would do with the alarm and the notification.
 */
package com.nornevik.wp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The service's alarms fetch the user's notices with their pages and notify one; it opens in Web. */
public class PushMessageTest extends AppTestBase {
	/**
	 * The page the server returns for the notice; the stored file must hold exactly this text.
	 */
	static final String PAGE = "<html><body>Double space this week</body></html>";

	/** The host's part: the alarm the app set for this service action goes off. */
	void fire(String action) throws Exception {
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// A one-element array lets the lambda store the match. If several alarms have the action,
		// the last one scanned is kept.
		ShadowAlarmManager.ScheduledAlarm[] alarm = {null};
		waitFor(() -> {
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
				if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) alarm[0] = a;
			}
			return alarm[0] != null;
		});
		// Each alarm repeats every 2 hours: 2 × 60 × 60 × 1000 = 7,200,000 ms.
		assertEquals(2 * 60 * 60 * 1000, alarm[0].getIntervalMs());
		alarm[0].operation.send();
	}

	/** The user taps the message notification: FileList opens PushMessage with the message. */
	PushMessage tapNotification(Notification n) {
		// FileList is built with the notification's own intent and hands the message on to
		// PushMessage, which the next lines wait for.
		FileList list = Robolectric.buildActivity(FileList.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		return next(list, PushMessage.class);
	}

	@Test
	public void noticeIsFetchedNotifiedAndOpenedOnlineAndOffline() throws Exception {
		signIn("push@nornevik.example");
		server.addNotice("vip", 501, "Offer", "Double space", PAGE);
		Robolectric.buildActivity(FileList.class).setup();
		fire("com.nornevik.pushmessage.loadgoing");
		// The page is stored in a file named after the message id, 501.
		File page = new File(Const.DIR_MESSAGE, "501");
		waitFor(() -> NornevikContent.Message.loadMessageByMsgId(context(), 501) != null);
		// The stored page must equal the served HTML, read as UTF-8.
		assertEquals(PAGE, new String(Files.readAllBytes(page.toPath()), "UTF-8"));
		fire("com.nornevik.pushmessage.hintgoing");
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(NornevikNotificationManager.NOTIFICATION_ID_MESSAEG) != null);
		Notification n = shadowOf(nm).getNotification(NornevikNotificationManager.NOTIFICATION_ID_MESSAEG);
		waitFor(() -> NornevikContent.Message.loadHintMessage(context()) == null); // shown once

		PushMessage message = tapNotification(n);
		assertEquals("Offer", ((TextView) message.findViewById(R.id.text_title)).getText().toString());
		assertEquals("Double space", ((TextView) message.findViewById(R.id.text_content)).getText().toString());
		message.findViewById(R.id.btn_check).performClick();
		Web web = next(message, Web.class);
		// Online, the check button loads the notice URL built from the notice's type and id.
		assertEquals("http://" + "notice.nornevik.com/v3/vip/501.html", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

		setNetwork(-1);
		message = tapNotification(n);
		message.findViewById(R.id.btn_check).performClick();
		web = next(message, Web.class);
		// With the network off, Web loads the saved page file instead.
		assertEquals("file://" + page.getPath(), shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		assertTrue(page.exists());
		// The page has no history, so back and forward each give their error toast.
		shadowOf(web).clickMenuItem(R.id.menu_web_back);
		assertEquals(web.getString(R.string.web_goback_err), ShadowToast.getTextOfLatestToast());
		shadowOf(web).clickMenuItem(R.id.menu_web_pre);
		assertEquals(web.getString(R.string.web_goforward_err), ShadowToast.getTextOfLatestToast());
		shadowOf(web).clickMenuItem(R.id.menu_web_clear_cache);
		assertEquals(web.getString(R.string.web_clear_cache_ok), ShadowToast.getTextOfLatestToast());
		shadowOf(web).clickMenuItem(R.id.menu_web_exit);
		assertTrue(web.isFinishing());

		message = tapNotification(n);
		message.findViewById(R.id.btn_cancel).performClick();
		assertTrue(message.isFinishing());
		// Cancelling the message removes its stored page file.
		assertFalse(page.exists());
	}
}
