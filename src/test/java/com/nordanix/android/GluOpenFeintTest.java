/*
 * Checks the OpenFeint bridge by sending engine events through
 * GluGServeCallback.socialNetworkEvent with the OpenFeint social type, then comparing each return
 * value and the native calls it caused. launch resets GluOpenFeint's private isRunning flag by
 * reflection, along with the OpenFeint, Score and Dashboard statics, so each test starts
 * uninitialized. ev strips the common prefix of each recorded call, so an answer reads as the
 * return value followed by message, param and text.
 */
package com.nordanix.android;

import static com.nordanix.android.GluGServeCallback.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;
import com.unity3d.player.ShadowGluGServeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GluOpenFeintTest
{
	@Test
	public void playsTheServiceForTheEngine() throws Exception
	{
		CurrentUser p = new CurrentUser("100", "Me");
		p.friends.add(new User("3", "Cy"));
		p.friends.add(new User("1", "bob"));
		p.friends.add(new User("2", "Al"));
		launch(p);

		// Before the app ID is set, login returns 0 and sends nothing.
		assertEquals("0 []", ev(SOCIAL_EVENT_LOGIN, 0, null));
		ev(SOCIAL_EVENT_SET_SECRET_ID, 0, "sec");
		// The app ID carries key, id and name joined by ##; the secret set just before is kept
		// alongside them.
		ev(SOCIAL_EVENT_SET_APP_ID, 0, "key##id##name");
		assertEquals("key id name sec", OpenFeint.settings.key + " " + OpenFeint.settings.id + " " + OpenFeint.settings.name + " " + OpenFeint.settings.secret);

		// Login answers uid, then name, then status 4 with 1.
		assertEquals("0 [6 param 0 \"100\", 8 param 0 [Me], 4 param 1]", ev(SOCIAL_EVENT_LOGIN, 0, null));
		assertEquals("1 []", ev(SOCIAL_EVENT_SESSION_VALID, 0, null));
		// Friends were added as Cy, bob, Al; they come back as uid and name pairs ordered Al, bob,
		// Cy, so the sort ignores case, with the count 3 in param.
		assertEquals("0 [9 param 3 [2, Al, 1, bob, 3, Cy]]", ev(SOCIAL_EVENT_REQUEST_LOAD_FRIENDS, 0, null));
		assertEquals("0 [10 param 0 \"bob\"]", ev(SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID, 0, "1"));
		// An unknown uid answers message 10 with no text.
		assertEquals("0 [10 param 0]", ev(SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID, 0, "9"));
		// A score of 50 answers 13 with 1, while the lower 40 on the same board answers 13 with 0.
		assertEquals("0 [13 param 1]", ev(SOCIAL_EVENT_REPORT_SCORE, 50, "lb"));
		assertEquals("0 [13 param 0]", ev(SOCIAL_EVENT_REPORT_SCORE, 40, "lb"));
		assertEquals("0 [14 param 1]", ev(SOCIAL_EVENT_ACHIEVEMENT_PROGRESS, 100, "a"));
		ev(SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS, 0, null);
		ev(SOCIAL_EVENT_DISPLAY_LEADERBOARDS, 0, null);
		ev(SOCIAL_EVENT_DISPLAY_FRIENDREQUEST, 0, null);
		// Achievements and leaderboards each open their own dashboard; the friend-request event
		// opens the main one.
		assertEquals("[achievements, leaderboards, main]", Dashboard.opened.toString());
		assertEquals("0 [12 param 0]", ev(SOCIAL_EVENT_LOGOUT, 0, null));
		assertEquals("0 []", ev(SOCIAL_EVENT_SESSION_VALID, 0, null));
	}

	@Test
	public void withoutALoginEventsDoNothing() throws Exception
	{
		launch(null);
		ev(SOCIAL_EVENT_SET_APP_ID, 0, "key##id##name");
		// Logging out directly leaves no current user, so every event after this finds nobody
		// logged in.
		OpenFeint.logoutUser();

		// The login dashboard closes with nobody logged in.
		assertEquals("0 [4 param 5]", ev(SOCIAL_EVENT_LOGIN, 0, null));
		assertEquals("0 []", ev(SOCIAL_EVENT_SESSION_VALID, 0, null));
		assertEquals("0 []", ev(SOCIAL_EVENT_REQUEST_LOAD_FRIENDS, 0, null));
		// With no user, friend loads, scores and achievements send nothing and no dashboard opens.
		assertEquals("0 []", ev(SOCIAL_EVENT_REPORT_SCORE, 50, "lb"));
		assertEquals("0 []", ev(SOCIAL_EVENT_ACHIEVEMENT_PROGRESS, 100, "a"));
		ev(SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS, 0, null);
		ev(SOCIAL_EVENT_DISPLAY_LEADERBOARDS, 0, null);
		ev(SOCIAL_EVENT_DISPLAY_FRIENDREQUEST, 0, null);
		assertEquals(0, Dashboard.opened.size());
	}

	@Test
	public void aShortAppIdKeepsTheEarlierParts() throws Exception
	{
		launch(null);
		// An ID with only two parts sets key and id and leaves name empty.
		ev(SOCIAL_EVENT_SET_APP_ID, 0, "k##7");
		assertEquals("k 7", OpenFeint.settings.key + " " + OpenFeint.settings.id);
		assertEquals("", OpenFeint.settings.name);
	}

	// A new process: not yet initialized, the given player, empty records.
	private void launch(CurrentUser player) throws Exception
	{
		Field running = GluOpenFeint.class.getDeclaredField("isRunning");
		running.setAccessible(true);
		running.setBoolean(null, false);
		OpenFeint.player = player;
		Score.bests.clear();
		Dashboard.opened.clear();
		Robolectric.buildActivity(GluGameActivity.class).setup();
	}

	// Sends an engine event, lets the UI thread run; answers "returned [what native got]".
	private String ev(int id, int param, String text)
	{
		ShadowGluGServeCallback.calls.clear();
		int r = GluGServeCallback.socialNetworkEvent(ANDROID_SOCIAL_TYPE_OPENFEINT, id, param, null, text == null ? null : text.toCharArray());
		shadowOf(Looper.getMainLooper()).idle();
		return (r + " " + ShadowGluGServeCallback.calls).replace("native <- social 2 message ", "");
	}
}
