/*
 * Exercises the Facebook bridge through GluGServeCallback.socialNetworkEvent and records what it
 * sends back to native. setUp launches the game, clears the private static session in GluFBConnect
 * by reflection, and resets the Facebook class's static player, error, cancel switch and recorded
 * dialogs, because all of them persist between tests in one process. Each fb call idles the main
 * looper, so callbacks posted to the UI thread have run before answers() reads and clears the
 * recorded native calls.
 */
package com.nordanix.android;

import static com.nordanix.android.GluGServeCallback.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.ShadowGluGServeCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GluFBConnectTest
{
	@Before
	public void setUp() throws Exception
	{
		Robolectric.buildActivity(GluGameActivity.class).setup();
		Field session = GluFBConnect.class.getDeclaredField("m_facebook");
		session.setAccessible(true);
		session.set(null, null);
		Facebook.player = null;
		Facebook.authorizeError = null;
		Facebook.cancelDialogs = false;
		Facebook.dialogActions.clear();
		Facebook.dialogParams.clear();
		ShadowGluGServeCallback.calls.clear();
	}

	@Test
	public void loginFriendsPicturesAndFeedsReachNative()
	{
		// Ann is the logged-in player, with no picture, and her three friends are given as zed,
		// Bob, cat; the answers below show Bob then cat, with zed cut off by the request size of
		// 2.
		Facebook.player = new Facebook.Player("1", "Ann", null, new Facebook.Player("30", "zed", "z".getBytes()),
				new Facebook.Player("10", "Bob", "b".getBytes()), new Facebook.Player("20", "cat", "c".getBytes()));
		// Before an app ID is set, login and a friend load both return 0 and send native nothing.
		assertEquals(0, fb(SOCIAL_EVENT_LOGIN, 0, null));
		assertEquals(0, fb(SOCIAL_EVENT_REQUEST_LOAD_FRIENDS, 0, null));
		assertEquals(List.of(), answers());

		fb(SOCIAL_EVENT_SET_APP_ID, 0, "app");
		fb(SOCIAL_EVENT_LOGIN, 0, null);
		// 6 UID, 7 SID, 8 USERNAME, 4 LOGIN_STATUS
		assertEquals(List.of("6 0 1", "7 0 token-1", "8 0 null [Ann]", "4 1 null"), answers());
		// Session valid returns 1 while logged in and 0 after logout.
		assertEquals(1, fb(SOCIAL_EVENT_SESSION_VALID, 0, null));

		fb(SOCIAL_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE, 2, null);
		fb(SOCIAL_EVENT_REQUEST_LOAD_FRIENDS, 0, null);
		// Uid 20 is a loaded friend and answers cat; 30 was cut by the size limit and answers
		// message 10 with a null text.
		fb(SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID, 0, "20");
		fb(SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID, 0, "30");
		// Pictures go only for loaded friends, each as message 11 with its index in paramInt and
		// its picture bytes as text: b at index 0, c at index 1.
		fb(SOCIAL_EVENT_REQUEST_FRIEND_PICS, 0, null);
		assertEquals(List.of("9 2 null [10, Bob, 20, cat]", "10 0 cat", "10 0 null", "11 0 b", "11 1 c"), answers());

		fb(SOCIAL_EVENT_QUEUE_FEED_PROMPT, 0, "p");
		fb(SOCIAL_EVENT_QUEUE_FEED_HEADER, 0, "h");
		fb(SOCIAL_EVENT_QUEUE_FEED_CAPTION, 0, "c");
		fb(SOCIAL_EVENT_QUEUE_FEED_BODY, 0, "b");
		// The submit opens one feed dialog in which the queued prompt, header, caption and body
		// become message, name, caption and description.
		fb(SOCIAL_EVENT_SUBMIT_QUEUED_FEED, 0, null);
		fb(SOCIAL_EVENT_QUEUE_FRIEND_UID, 0, "20");
		fb(SOCIAL_EVENT_QUEUE_FRIEND_LINK, 0, "l");
		fb(SOCIAL_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK, 0, "t");
		fb(SOCIAL_EVENT_QUEUE_FRIEND_IMAGE_URL, 0, "i");
		fb(SOCIAL_EVENT_QUEUE_FRIEND_MESSAGE, 0, "m");
		// The friend feed maps uid, link, link text, image URL and message onto to, link, name,
		// picture and message.
		fb(SOCIAL_EVENT_SUBMIT_QUEUED_FRIEND_FEED, 0, null);
		assertEquals(List.of("feed", "feed"), Facebook.dialogActions);
		assertEquals("Bundle[{description=b, name=h, caption=c, message=p}]", Facebook.dialogParams.get(0).toString());
		assertEquals("Bundle[{picture=i, to=20, link=l, name=t, message=m}]", Facebook.dialogParams.get(1).toString());
		// Each dialog that completes answers message 5 with 1.
		assertEquals(List.of("5 1 null", "5 1 null"), answers());

		fb(SOCIAL_EVENT_LOGOUT, 0, null);
		assertEquals(List.of("12 0 null"), answers());
		assertEquals(0, fb(SOCIAL_EVENT_SESSION_VALID, 0, null));
	}

	@Test
	public void cancelReportsFailedLoginAndCancelledDialog()
	{
		fb(SOCIAL_EVENT_SET_APP_ID, 0, "app");
		// setUp left Facebook.player null, so this login fails and answers 4 with 5.
		fb(SOCIAL_EVENT_LOGIN, 0, null);
		Facebook.cancelDialogs = true;
		fb(SOCIAL_EVENT_QUEUE_FEED_PROMPT, 0, "p");
		fb(SOCIAL_EVENT_SUBMIT_QUEUED_FEED, 0, null);
		fb(SOCIAL_EVENT_SUBMIT_QUEUED_FEED, 0, null);
		// With dialogs cancelled, each submit answers 5 with 2; the second dialog's empty bundle
		// shows the first submit used up the queued fields.
		assertEquals(List.of("4 5 null", "5 2 null", "5 2 null"), answers());
		assertEquals("Bundle[{message=p}]", Facebook.dialogParams.get(0).toString());
		assertEquals(0, Facebook.dialogParams.get(1).size());
	}

	@Test
	public void errorReportsCodeDescriptionReasonThenStatus5()
	{
		// A FacebookError sends its code, message and type; the DialogError after it fills the
		// same three messages from its code, message and URL, each run ending in 4 with 5.
		Facebook.authorizeError = new FacebookError("bad token", "OAuthException", 190);
		fb(SOCIAL_EVENT_SET_APP_ID, 0, "app");
		fb(SOCIAL_EVENT_LOGIN, 0, null);
		Facebook.authorizeError = new DialogError("no page", -2, "http://x");
		fb(SOCIAL_EVENT_LOGIN, 0, null);
		// 1 ERROR_CODE, 2 ERROR_DESCRIPTION, 3 ERROR_REASON
		assertEquals(List.of("1 190 null", "2 0 bad token", "3 0 OAuthException", "4 5 null",
				"1 -2 null", "2 0 no page", "3 0 http://x", "4 5 null"), answers());
	}

	private static int fb(int messageID, int paramInt, String text)
	{
		// Text goes over as a char array, or null when there is none; every call here uses the
		// Facebook social type.
		int ret = socialNetworkEvent(ANDROID_SOCIAL_TYPE_FACEBOOK, messageID, paramInt, null, text == null ? null : text.toCharArray());
		shadowOf(Looper.getMainLooper()).idle();
		return ret;
	}

	// What native got since the last look, as "messageID paramInt text [texts]".
	private static List<String> answers()
	{
		List<String> list = new ArrayList<String>();
		for (ShadowGluGServeCallback.Call c : ShadowGluGServeCallback.calls)
		{
			assertEquals(ANDROID_SOCIAL_TYPE_FACEBOOK, c.socialType);
			// paramInt and text are always printed, so a missing text shows as null; the texts
			// array is appended only when present.
			list.add(c.messageID + " " + c.paramInt + " " + c.text + (c.texts == null ? "" : " " + Arrays.toString(c.texts)));
		}
		ShadowGluGServeCallback.calls.clear();
		return list;
	}
}
