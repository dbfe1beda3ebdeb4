/*
 * Plays the host for the game's bridges under Robolectric and prints what each one answers. It
 * first fakes the Market billing service and the OpenFeint and Facebook players. It then builds
 * GluGameActivity and calls the in-app billing, push, local notification and social bridges
 * through their static entry points. m_app and m_startId are shared with tick, which stands in for
 * the engine's frame loop. The activity must be set up before any bridge is called, because its
 * onCreate sets the activity and services that the bridges read.
 */
package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.facebook.android.Facebook;
import com.nordanix.android.GluGServeCallback;
import com.nordanix.android.GluGameActivity;
import com.nordanix.android.iap.GluGoogleIAP;
import com.nordanix.android.iap.IAPJava;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;
import com.urbanairship.push.IntentReceiver;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays the host's part (Android starts the game as a device would, with the Market
 * app installed; Unity's scripts then call each bridge) and prints what every bridge answers.
 * Lines "Unity <- " and "native <- " are what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	private Application m_app;
	/**
	 * Each startCommand gets the next value, so start ids run 1, 2, 3 and so on in order.
	 */
	private int m_startId = 0;

	@Test
	public void run() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		MarketBillingService.install(m_app);
		CurrentUser player = new CurrentUser("100", "Me");
		player.friends.add(new User("2", "Bob"));
		player.friends.add(new User("1", "alice"));
		OpenFeint.player = player;
		// GluFBConnect's loadFriends sorts friends by name ignoring case, so Ann (902) is reported
		// at index 0 and Zed (901) at index 1.
		Facebook.player = new Facebook.Player("900", "Me", null, new Facebook.Player("901", "Zed", "PZ".getBytes()), new Facebook.Player("902", "Ann", "PA".getBytes()));

		// setup runs onCreate, which sets IAPJava.m_activity; IAP.showToast and the secure save
		// directory go through that activity.
		Robolectric.buildActivity(GluGameActivity.class).setup();

		System.out.println("== In-app billing");
		// Code 1 is IS_IAP_SUPPORTED, which answers even before INIT (code 4) creates the backend.
		System.out.println("1 supported: " + IAPJava.iapEvent(1, 0, null));
		IAPJava.iapEvent(4, 0, "IAPCallbacks".getBytes());
		// Each tick delivers pending broadcasts and runs GluGoogleIAP's queued commands, so the
		// backend can connect before the queries below.
		for (int i = 0; i < 3; i++)
		{
			tick(100);
		}
		// Code 12 is IS_IAP_CONNECTED and code 16 is IS_GOOGLE_SERVICE_CONNECTED.
		System.out.println("12 connected: " + IAPJava.iapEvent(12, 0, null) + ", 16 service: " + IAPJava.iapEvent(16, 0, null));
		// Code 2 is BUY_PRODUCT, with the engine's product id.
		IAPJava.iapEvent(2, 0, "Gems_100".getBytes());
		Thread.sleep(1500);
		tick(100);
		tick(100);

		System.out.println("== Push");
		GluGServeCallback.pushEvent(8, 0, "app-key".getBytes());
		GluGServeCallback.pushEvent(9, 0, "app-secret".getBytes());
		GluGServeCallback.pushEvent(10, 0, null);
		m_app.sendBroadcast(new Intent(PushManager.ACTION_PUSH_RECEIVED).putExtra(PushManager.EXTRA_ALERT, "Your crops are ready").putExtra(IntentReceiver.EXTRA_PAYLOAD, "farm"));
		// Idling delivers the push broadcast before the bridge is asked what it holds.
		idle();
		System.out.println("push on: " + PushManager.isPushEnabled() + ", 4 pending: " + text(GluGServeCallback.pushEvent(4, 0, null))
				+ ", 5 alert: " + text(GluGServeCallback.pushEvent(5, 0, null)) + ", 6 payload: " + text(GluGServeCallback.pushEvent(6, 0, null)));
		GluGServeCallback.pushEvent(7, 0, null);
		System.out.println("after 7, 4 pending: " + text(GluGServeCallback.pushEvent(4, 0, null)));

		System.out.println("== Local notifications");
		// Message 10 loads the notification service; if onCreate already loaded it, the instance
		// is kept.
		GluGServeCallback.notificationEvent(10, 0, 0, null, null);
		long inAnHour = System.currentTimeMillis() + 3600000L;
		System.out.println("1 schedule: " + GluGServeCallback.notificationEvent(1, inAnHour, 0, "Energy full".toCharArray(), "Come back and play".toCharArray()));
		AlarmManager alarms = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		// handleEvent hands its time straight to AlarmManager.set, so both printed numbers should
		// match.
		System.out.println("alarm set for " + shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() + " (" + inAnHour + ")");
		// Cancels the alarms by their request codes, 0 to the count minus 1, and resets the count
		// to 0.
		System.out.println("2 cancel all: " + GluGServeCallback.notificationEvent(2, 0, 0, null, null));

		System.out.println("== OpenFeint");
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_OPENFEINT, GluGServeCallback.SOCIAL_EVENT_SET_SECRET_ID, 0, "secret");
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_OPENFEINT, GluGServeCallback.SOCIAL_EVENT_SET_APP_ID, 0, "key##id##Game");
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_OPENFEINT, GluGServeCallback.SOCIAL_EVENT_LOGIN, 0, null);
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_OPENFEINT, GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS, 0, null);
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_OPENFEINT, GluGServeCallback.SOCIAL_EVENT_REPORT_SCORE, 1200, "board");

		System.out.println("== Facebook");
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_FACEBOOK, GluGServeCallback.SOCIAL_EVENT_SET_APP_ID, 0, "fb-app");
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_FACEBOOK, GluGServeCallback.SOCIAL_EVENT_LOGIN, 0, null);
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_FACEBOOK, GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS, 0, null);
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_FACEBOOK, GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_PICS, 0, null);
		// SEND_FEED opens the feed dialog with this text as its "message".
		social(GluGServeCallback.ANDROID_SOCIAL_TYPE_FACEBOOK, GluGServeCallback.SOCIAL_EVENT_SEND_FEED, 0, "Look at my farm");
	}

	private void social(int type, int event, int paramInt, String text)
	{
		// The byte array is always null; only the text travels, as chars.
		int ret = GluGServeCallback.socialNetworkEvent(type, event, paramInt, null, text == null ? null : text.toCharArray());
		// Runs whatever the bridge posted to the main looper, such as the Facebook UI-thread work,
		// before the answer is printed.
		idle();
		System.out.println("social " + type + " event " + event + " returned " + ret);
	}

	// A tick of the engine, after Android has delivered the Market's broadcasts and run the
	// service commands they start.
	private void tick(int ms)
	{
		idle();
		// Drains every started service intent; only those aimed at GluGoogleIAP are run.
		for (Intent i = shadowOf(m_app).getNextStartedService(); i != null; i = shadowOf(m_app).getNextStartedService())
		{
			if (i.getComponent() != null && i.getComponent().getClassName().equals(GluGoogleIAP.class.getName()))
			{
				Robolectric.buildService(GluGoogleIAP.class, i).create().startCommand(0, ++m_startId);
				// Delivers the broadcasts that each command sends before the next command runs.
				idle();
			}
		}
		// Code 6 is TICK; ms is the time since the last tick.
		IAPJava.iapEvent(6, ms, null);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(byte [] b)
	{
		// Native strings end with a zero byte, which is dropped here, so "farm\0" prints as
		// "farm". A one-byte answer prints as its number, so {1} prints as "1".
		return b == null ? "null" : b.length == 1 ? String.valueOf(b[0]) : new String(b, 0, b.length - 1);
	}
}
