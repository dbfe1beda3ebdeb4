/*
 * Drives the offline notification manager through GluGServeCallback.notificationEvent and checks
 * the alarms and notifications recorded by Robolectric's shadows. launch resets the manager's
 * static enabled flag, its instance and its private alarm count before building the activity, so
 * each launch acts as a new process that keeps only what was saved. fire sends an alarm's pending
 * intent and idles the main looper, so the notification it raises is posted before the checks.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.ShadowGluGServeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineNotificationManagerTest
{
	private static final long HOUR = 3600000;

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager snm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	// A fresh process: on by default, no service yet, no alarm count but the saved one.
	private ActivityController<GluGameActivity> launch() throws Exception
	{
		OfflineNotificationManager.m_onmEnabled = 1;
		OfflineNotificationManager.instance = null;
		Field count = OfflineNotificationManager.class.getDeclaredField("m_scheduledCount");
		count.setAccessible(true);
		count.setInt(null, 0);
		ShadowGluGServeCallback.calls.clear();
		return Robolectric.buildActivity(GluGameActivity.class).setup();
	}

	private int schedule(long time, long expiration)
	{
		// Event 1 schedules a notification with this title and text; it returns 1 when scheduled
		// and 0 while notifications are off.
		return GluGServeCallback.notificationEvent(1, time, expiration, "Energy full".toCharArray(), "Come back and play".toCharArray());
	}

	private void fire(ScheduledAlarm a) throws Exception
	{
		a.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void engineSchedulesANotificationThatOpensTheGame() throws Exception
	{
		ActivityController<GluGameActivity> game = launch();
		// Clearing instance after launch shows that event 10 creates it.
		OfflineNotificationManager.instance = null;

		GluGServeCallback.notificationEvent(10, 0, 0, null, null);
		assertNotNull(OfflineNotificationManager.instance);
		// Set to 0 by hand so that loadONMEnabled is seen to restore the saved setting of 1.
		OfflineNotificationManager.m_onmEnabled = 0;
		OfflineNotificationManager.loadONMEnabled();
		assertEquals(1, OfflineNotificationManager.m_onmEnabled);

		long due = System.currentTimeMillis() + HOUR;
		assertEquals(1, schedule(due, 0));
		ScheduledAlarm a = sam.peekNextScheduledAlarm();
		// The alarm is set for exactly the requested time in milliseconds.
		assertEquals(due, a.getTriggerAtMs());

		fire(a);
		List<Notification> shown = snm.getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's content intent, delivered to the running game, reaches native as
		// social type 0, message 1.
		game.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(1, ShadowGluGServeCallback.calls.size());
		assertEquals(0, ShadowGluGServeCallback.calls.get(0).socialType);
		assertEquals(1, ShadowGluGServeCallback.calls.get(0).messageID);
	}

	@Test
	public void expiredIsNotPostedAndTwoCancelsAllAfterARestart() throws Exception
	{
		launch();
		long now = System.currentTimeMillis();

		// An expiration already past means the alarm fires but posts nothing.
		schedule(now + HOUR, now - 1000);
		fire(sam.peekNextScheduledAlarm());
		assertTrue(snm.getAllNotifications().isEmpty());

		schedule(now + 2 * HOUR, 0);
		// The count of 2 includes the alarm that has already fired.
		assertEquals(2, sam.getScheduledAlarms().size());
		launch();
		// launch reset the in-memory alarm count to 0, yet event 2 still cancels both and returns
		// 1, so the count is read back from what was saved.
		assertEquals(1, GluGServeCallback.notificationEvent(2, 0, 0, null, null));
		assertTrue(sam.getScheduledAlarms().isEmpty());
	}

	@Test
	public void elevenTurnsOffAndTheSettingOutlivesARestart() throws Exception
	{
		launch();
		schedule(System.currentTimeMillis() + HOUR, 0);

		// Event 11 turns notifications off: the existing alarm is cancelled and later schedules
		// return 0.
		GluGServeCallback.notificationEvent(11, 0, 0, null, null);
		assertTrue(sam.getScheduledAlarms().isEmpty());
		assertEquals(0, schedule(System.currentTimeMillis() + HOUR, 0));

		// The off setting is saved, so after a restart the flag is 0, no instance is made and
		// scheduling still does nothing.
		launch();
		assertEquals(0, OfflineNotificationManager.m_onmEnabled);
		assertNull(OfflineNotificationManager.instance);
		assertEquals(0, schedule(System.currentTimeMillis() + HOUR, 0));
		assertTrue(sam.getScheduledAlarms().isEmpty());
	}
}
