package com.nordanix.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Offline (local) notifications: the engine schedules them through instance, AlarmManager keeps
 * them, and this receiver (declared in the manifest) posts each one when it is due, whether the
 * game runs or not.
 */
public class OfflineNotificationManager extends BroadcastReceiver
{
	private static final int ONM_EVENT_SCHEDULE		= 1;
	private static final int ONM_EVENT_CANCEL_ALL	= 2;

	private static final String EXTRA_ALERT			= "com.nordanix.android.ONM_ALERT";
	private static final String EXTRA_TEXT			= "com.nordanix.android.ONM_TEXT";
	private static final String EXTRA_EXPIRATION	= "com.nordanix.android.ONM_EXPIRATION";

	private static final int NOTIFICATION_ID = 1;

	private static final String ONM_FILENAME = "onm";

	/**
	 * 1 is on. With any other value the Activity does not load the service.
	 */
	public static int m_onmEnabled = 1;

	public static OfflineNotificationManager instance = null;

	/**
	 * The alarms set since the last cancel have the request codes 0 to m_scheduledCount - 1. It is
	 * saved with the setting, so a restarted game can still cancel them.
	 */
	private static int m_scheduledCount = 0;

	/**
	 * The application context, so the kept instance does not hold on to the Activity.
	 */
	private Context m_context;

	/**
	 * The name is appended directly to the secure save directory, which ends with a separator.
	 */
	private static java.io.File getFile ()
	{
		// Example: a directory "/d/" gives "/d/onm".
		return new java.io.File(GluGServeUtil.getSecureSaveDirectory() + ONM_FILENAME);
	}

	/**
	 * File layout is the setting then the alarm count, one int each. A missing file leaves both as
	 * they are (on by default); a read failure is only logged.
	 */
	public static void loadONMEnabled ()
	{
		java.io.File f = getFile();

		if (f.exists() == true)
		{
			try
			{
				java.io.FileInputStream fis = new java.io.FileInputStream(f);

				try
				{
					// Read in the order saveONMEnabled writes them.
					m_onmEnabled = GluGServeUtil.readInt(fis);
					m_scheduledCount = GluGServeUtil.readInt(fis);
				}
				finally
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
				GServeDebug.log("Failed to read file for some reason: " + f.getAbsolutePath());
			}
		}
	}

	/**
	 * Overwrites the file; a write failure is only logged.
	 */
	public static void saveONMEnabled ()
	{
		java.io.File f = getFile();

		try
		{
			// false truncates, so the file holds only the two ints.
			java.io.FileOutputStream fos = new java.io.FileOutputStream(f, false);

			try
			{
				GluGServeUtil.writeInt(fos, m_onmEnabled);
				GluGServeUtil.writeInt(fos, m_scheduledCount);
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			GServeDebug.log("Failed to write file for some reason: " + f.getAbsolutePath());
		}
	}

	/**
	 * Message 10 may come when the start Activity has loaded it already: the instance is kept, so
	 * the alarms it set can still be cancelled.
	 */
	public static void loadONMService (Activity activity)
	{
		if (instance == null)
		{
			// Built here rather than by Android. This instance only schedules and cancels;
			// onReceive runs in the receiver the system creates for each due alarm.
			instance = new OfflineNotificationManager();
			instance.m_context = activity.getApplicationContext();
		}
	}

	public static void unloadONMService ()
	{
		if (instance != null)
		{
			instance.cancelAll();
			instance = null;
		}
	}

	/**
	 * Message 1 schedules alert and text for time (ms since the epoch); expiration (same scale, 0
	 * for none) is checked when it is due. Message 2 cancels every scheduled one. Returns 1 when it
	 * acted, else 0.
	 */
	public int handleEvent (int messageID, long time, long expiration, char [] alert, char [] text)
	{
		if (messageID == ONM_EVENT_SCHEDULE)
		{
			Intent intent = new Intent(m_context, OfflineNotificationManager.class);
			// alert and text must not be null.
			intent.putExtra(EXTRA_ALERT, new String(alert));
			intent.putExtra(EXTRA_TEXT, new String(text));
			intent.putExtra(EXTRA_EXPIRATION, expiration);

			// Each alarm needs its own request code, or it would replace the one before it.
			PendingIntent pi = PendingIntent.getBroadcast(m_context, m_scheduledCount++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP takes wall-clock time and wakes the device when the alarm is due.
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, time, pi);
			saveONMEnabled();
			return 1;
		}
		else if (messageID == ONM_EVENT_CANCEL_ALL)
		{
			cancelAll();
			return 1;
		}

		return 0;
	}

	private void cancelAll ()
	{
		// An alarm's PendingIntent is found again by its request code and its receiver.
		for (int i = 0; i < m_scheduledCount; i++)
		{
			// Extras take no part in PendingIntent matching, so a bare intent to this receiver
			// with the same code finds the alarm.
			getAlarmManager().cancel(PendingIntent.getBroadcast(m_context, i, new Intent(m_context, OfflineNotificationManager.class), 0));
		}
		// Saved as 0, so the next alarm starts again at code 0 and a restarted game reads 0.
		m_scheduledCount = 0;
		saveONMEnabled();
	}

	private AlarmManager getAlarmManager ()
	{
		return (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The alarm is due: posts the notification unless its expiration has passed. Opening it brings
	 * the game's Activity up marked as opened from a local notification. A later one replaces an
	 * earlier one still shown.
	 */
	@Override
	public void onReceive (Context context, Intent intent)
	{
		long expiration = intent.getLongExtra(EXTRA_EXPIRATION, 0);
		// 0 means no expiration. A notification past its expiration is dropped without a trace.
		if (expiration != 0 && expiration < System.currentTimeMillis())
		{
			return;
		}

		Intent open = new Intent(context, GluGameActivity.class);
		open.putExtra(GluGameActivity.EXTRA_FROM_LOCAL, true);
		// Needed to start an Activity from a receiver's context.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification notification = new Notification.Builder(context)
			.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(intent.getStringExtra(EXTRA_ALERT))
			.setContentText(intent.getStringExtra(EXTRA_TEXT))
			.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
			.setAutoCancel(true)
			.build();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}
}
