/*
 * Drives the push bridge end to end under Robolectric. Each test launches GluGameActivity, sends
 * engine events through GluGServeCallback.pushEvent and push-library broadcasts to IntentReceiver,
 * then checks what the engine reads back and what the library holds. Broadcasts and posted work
 * run only when the main looper is idled, so each step that depends on them idles before its
 * assertions. GluEmbeddedPush.ENABLED is static and outlives each activity, so launch resets it.
 */
package com.nordanix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.ShadowGluGServeCallback;
import com.urbanairship.UAirship;
import com.urbanairship.push.IntentReceiver;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GluEmbeddedPushTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The single byte the engine reads back for a yes; a no comes back as null, as the assertNull
	 * checks show.
	 */
	private final byte [] YES = { 1 };

	// A fresh process: push on until the saved setting says otherwise.
	private ActivityController<GluGameActivity> launch()
	{
		GluEmbeddedPush.ENABLED = true;
		// setup() takes the activity through create, start and resume, so the saved push setting
		// is already loaded when the test goes on.
		return Robolectric.buildActivity(GluGameActivity.class).setup();
	}

	private void send(String action, String alert, String payload)
	{
		// Both strings travel as extras under the keys IntentReceiver reads; the idle lets the
		// registered receiver run before any assertion.
		app.sendBroadcast(new Intent(action).putExtra(PushManager.EXTRA_ALERT, alert).putExtra(IntentReceiver.EXTRA_PAYLOAD, payload));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void engineRegistersAndHandsOverAPush()
	{
		ActivityController<GluGameActivity> game = launch();
		// Switched off first, so the later isPushEnabled check shows that registering turned it
		// back on from the saved setting.
		PushManager.disablePush();
		GluGServeCallback.pushEvent(8, 0, "key".getBytes(UTF_8));
		GluGServeCallback.pushEvent(9, 0, "secret".getBytes(UTF_8));
		GluGServeCallback.pushEvent(10, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After events 8, 9 and 10 and the idle, the library's config holds the key and secret the
		// engine sent as UTF-8 bytes.
		assertEquals("key", UAirship.shared().getConfigOptions().appKey);
		assertEquals("secret", UAirship.shared().getConfigOptions().appSecret);
		assertTrue(PushManager.isPushEnabled());

		send(PushManager.ACTION_PUSH_RECEIVED, "Your crops are ready", "farm");
		// With both alert and payload given, event 4 answers yes and events 5 and 6 return them as
		// NUL-terminated UTF-8; event 7 then clears them, so 4 and 5 come back null.
		assertArrayEquals(YES, GluGServeCallback.pushEvent(4, 0, null));
		assertArrayEquals("Your crops are ready\0".getBytes(UTF_8), GluGServeCallback.pushEvent(5, 0, null));
		assertArrayEquals("farm\0".getBytes(UTF_8), GluGServeCallback.pushEvent(6, 0, null));
		GluGServeCallback.pushEvent(7, 0, null);
		assertNull(GluGServeCallback.pushEvent(4, 0, null));
		assertNull(GluGServeCallback.pushEvent(5, 0, null));

		// Cleared so that the one native call counted below is the one the opened-notification
		// launch makes.
		ShadowGluGServeCallback.calls.clear();
		send(PushManager.ACTION_NOTIFICATION_OPENED, "Your crops are ready", "farm");
		// The receiver starts the activity with a new-task intent; handing it to newIntent
		// delivers it to the running game, which reports social type 0, message 0, and the push
		// stays pending.
		game.newIntent(shadowOf(app).getNextStartedActivity());
		assertEquals(1, ShadowGluGServeCallback.calls.size());
		assertEquals(0, ShadowGluGServeCallback.calls.get(0).socialType);
		assertEquals(0, ShadowGluGServeCallback.calls.get(0).messageID);
		assertArrayEquals(YES, GluGServeCallback.pushEvent(4, 0, null));

		app.sendBroadcast(new Intent(PushManager.ACTION_REGISTRATION_FINISHED).putExtra(PushManager.EXTRA_APID, "apid-7"));
		shadowOf(Looper.getMainLooper()).idle();
		// The APID is handed back NUL-terminated, like the push strings.
		assertArrayEquals("apid-7\0".getBytes(UTF_8), GluEmbeddedPush.getUserAPID());
	}

	@Test
	public void toggleIsSavedAndSurvivesARestart() throws Exception
	{
		launch();
		// No ep file exists yet and push starts on, so event 2 answers null.
		assertNull(GluGServeCallback.pushEvent(2, 0, null));
		PushManager.enablePush();

		// Param 0 switches push off: event 2 then answers yes, the library's switch is off despite
		// the enablePush just before, and ep holds 256 zero bytes.
		GluGServeCallback.pushEvent(3, 0, null);
		assertArrayEquals(YES, GluGServeCallback.pushEvent(2, 0, null));
		assertFalse(PushManager.isPushEnabled());
		File ep = new File(app.getDir("etc", 0), "ep");
		assertArrayEquals(new byte[256], Files.readAllBytes(ep.toPath()));

		// A second launch reads ep back, so the off setting survives the restart.
		launch();
		assertArrayEquals(YES, GluGServeCallback.pushEvent(2, 0, null));

		// Param 1 switches push on again and writes 1 into the file's first byte.
		GluGServeCallback.pushEvent(3, 1, null);
		assertNull(GluGServeCallback.pushEvent(2, 0, null));
		assertTrue(PushManager.isPushEnabled());
		assertEquals(1, Files.readAllBytes(ep.toPath())[0]);
	}

	@Test
	public void pendingOnlyWithAlertAndPayload()
	{
		// Each broadcast lacks one of the two strings, and either gap leaves nothing pending for
		// event 4.
		launch();
		send(PushManager.ACTION_PUSH_RECEIVED, "Your crops are ready", null);
		assertNull(GluGServeCallback.pushEvent(4, 0, null));
		send(PushManager.ACTION_PUSH_RECEIVED, null, "farm");
		assertNull(GluGServeCallback.pushEvent(4, 0, null));
	}
}
