package com.nordanix.android;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Facebook bridge driven by native events, the twin of GluOpenFeint. Every event is ignored until
 * SET_APP_ID creates the session object; SDK calls run on the UI thread and answers reach native
 * through javaToNativeFacebook.
 */
public class GluFBConnect
{
	/**
	 * Values sent with LOGIN_STATUS.
	 */
	public static final int FACEBOOK_LOGIN_LOGGED_IN 		= 1;
	public static final int FACEBOOK_LOGIN_FAILED 			= 5;
	
	/**
	 * Values sent with DIALOG_STATUS.
	 */
	public static final int FACEBOOK_DIALOG_SUCCESS 		= 1;
	public static final int FACEBOOK_DIALOG_CANCELLED 		= 2;
	public static final int FACEBOOK_DIALOG_FAILURE 		= 3;
	
	private static Facebook m_facebook = null;
	
	/**
	 * Friends last loaded: name by UID, and the UIDs in the order native got them (a picture's
	 * index). 0 as the request size means all friends.
	 */
	private static Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable<String, String>();
	private static List<String> m_friendUIDs = new ArrayList<String>();
	private static Hashtable<String, byte []> m_friendPics = new Hashtable<String, byte []>();
	/**
	 * Stays in force for every later load until it is set again, not only for the next one.
	 */
	private static int m_friendRequestSize = 0;
	
	/**
	 * Feed dialog params queued until SUBMIT_QUEUED_FEED / SUBMIT_QUEUED_FRIEND_FEED.
	 */
	private static Bundle m_feed = new Bundle();
	private static Bundle m_friendFeed = new Bundle();
	
	public static int facebookEvent (int messageID, int paramInt, byte [] paramBA, char [] paramCA)
	{
		// paramCA holds the app id; each SET_APP_ID starts a new, logged-out session object.
		if (messageID == GluGServeCallback.SOCIAL_EVENT_SET_APP_ID)
		{
			m_facebook = new Facebook(new String(paramCA));
		}
		else if (m_facebook == null)
		{
			return 0;
		}
		// With a valid session the user is reported at once; otherwise authorizing reports it, or
		// the cancel or the error.
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_LOGIN)
		{
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						// A valid session skips the dialog.
						if (m_facebook.isSessionValid() == true)
						{
							reportUser(true);
							return;
						}
						// No extra permissions are asked for.
						m_facebook.authorize(UnityPlayer.currentActivity, new String[0], new Facebook.DialogListener() 
						{
							public void onComplete(Bundle values) 
							{
								reportUser(true);
							}
							
							public void onFacebookError(FacebookError e) 
							{
								loginFailed(e.getErrorCode(), e.getMessage(), e.getErrorType());
							}
							
							public void onError(DialogError e) 
							{
								loginFailed(e.getErrorCode(), e.getMessage(), e.getFailingUrl());
							}
							
							public void onCancel() 
							{
								// A cancel sends only the failed status, with none of the error
								// events that loginFailed sends.
								GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_FAILED, null);
							}
						});
					}
				}
			);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_LOGOUT)
		{
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						// The SDK drops the token before it tells the server, so a failure here
						// still leaves the user logged out.
						try
						{
							m_facebook.logout(UnityPlayer.currentActivity);
						}
						catch (IOException e)
						{
							GServeDebug.log("FB logout", e);
						}
						// Sent whether or not logout threw.
						GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGOUT_STATUS, 0, null);
					}
				}
			);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SESSION_VALID)
		{
			// The only event whose answer is in the return value. All others return 0 and answer
			// through javaToNativeFacebook.
			return m_facebook.isSessionValid() == true ? 1 : 0;
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REQUEST_USER_INFO)
		{
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						reportUser(false);
					}
				}
			);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE)
		{
			// A value of 0 or below means all friends.
			m_friendRequestSize = paramInt;
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS)
		{
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						loadFriends();
					}
				}
			);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID)
		{
			// Answers from the last friend list only; an unknown UID reports null.
			String name = m_quickAccessFriendInfo.get(new String(paramCA));
			
			// Sent as zero-terminated UTF-8.
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME, 0, name == null ? null : GluGServeUtil.utf16ToUtf8(name, true));
		}
		// Each picture of the last friend list is kept and reported as LOADPIC_DONE with the
		// friend's index in that list and the picture's bytes; one that fails is logged and skipped.
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_PICS)
		{
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						// Indexes match the last LOAD_FRIENDS report, since m_friendUIDs was
						// filled in that order. Before any load, nothing is reported.
						for (int i = 0; i < m_friendUIDs.size(); ++i)
						{
							try
							{
								// The Graph API answers "<uid>/picture" with the image's bytes.
								byte [] pic = m_facebook.request(m_friendUIDs.get(i) + "/picture").getBytes(StandardCharsets.ISO_8859_1);
								m_friendPics.put(m_friendUIDs.get(i), pic);
								GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOADPIC_DONE, i, pic);
							}
							catch (IOException e)
							{
								GServeDebug.log("FB picture", e);
							}
						}
					}
				}
			);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_FREE_ALL_FRIEND_PICS)
		{
			m_friendPics.clear();
		}
		// paramCA, when given, is the dialog's message.
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SEND_FEED || messageID == GluGServeCallback.SOCIAL_EVENT_SEND_INVITE)
		{
			Bundle params = new Bundle();
			if (paramCA != null)
			{
				params.putString("message", new String(paramCA));
			}
			// SEND_FEED opens "feed" and SEND_INVITE opens "apprequests". Each gets its own
			// Bundle, so the queued feeds stay untouched.
			openDialog(messageID == GluGServeCallback.SOCIAL_EVENT_SEND_FEED ? "feed" : "apprequests", params);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_PROMPT)
		{
			// The queue events need paramCA, and a null one throws. Each key keeps only the last
			// text queued for it.
			m_feed.putString("message", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_HEADER)
		{
			m_feed.putString("name", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_CAPTION)
		{
			m_feed.putString("caption", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FEED_BODY)
		{
			m_feed.putString("description", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SUBMIT_QUEUED_FEED)
		{
			openDialog("feed", m_feed);
			// A new Bundle rather than clear(): the dialog opens later on the UI thread and still
			// reads the Bundle it was given.
			m_feed = new Bundle();
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_UID)
		{
			m_friendFeed.putString("to", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_LINK)
		{
			m_friendFeed.putString("link", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK)
		{
			m_friendFeed.putString("name", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_IMAGE_URL)
		{
			m_friendFeed.putString("picture", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_QUEUE_FRIEND_MESSAGE)
		{
			m_friendFeed.putString("message", new String(paramCA));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SUBMIT_QUEUED_FRIEND_FEED)
		{
			openDialog("feed", m_friendFeed);
			// Same as for the feed: the posted dialog keeps the old Bundle.
			m_friendFeed = new Bundle();
		}
		
		return 0;
	}
	
	/**
	 * Reads "me" and reports its UID and username; for a login also the access token as SID and
	 * the logged-in status, or the failure. Runs on the UI thread.
	 */
	private static void reportUser (boolean login)
	{
		try
		{
			JSONObject me = graph("me");
			
			// Native sees the UID first, then the SID for a login, then the username, and the
			// logged-in status last.
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, GluGServeUtil.stringToNativeByteArray(me.getString("id")));
			if (login == true)
			{
				GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_SID, 0, GluGServeUtil.stringToNativeByteArray(m_facebook.getAccessToken()));
			}
			char [][] userNameArray = new char[1][];
			userNameArray[0] = GluGServeUtil.stringToNativeCharArray(me.getString("name"));
			// The username goes as the only entry of a char array array.
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, userNameArray);
			if (login == true)
			{
				GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGGED_IN, null);
			}
		}
		catch (FacebookError e)
		{
			// An error answer reports its own code and type. Any other failure reports code 0 and
			// no reason.
			GServeDebug.log("FB me", e);
			if (login == true)
			{
				loginFailed(e.getErrorCode(), e.getMessage(), e.getErrorType());
			}
		}
		catch (Exception e)
		{
			GServeDebug.log("FB me", e);
			if (login == true)
			{
				loginFailed(0, e.getMessage(), null);
			}
		}
	}
	
	/**
	 * Reports the error's code, description and reason (null ones as null), then the failed status.
	 */
	private static void loginFailed (int code, String description, String reason)
	{
		GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_ERROR_CODE, code, null);
		GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_ERROR_DESCRIPTION, 0, description == null ? null : GluGServeUtil.utf16ToUtf8(description, true));
		GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_ERROR_REASON, 0, reason == null ? null : GluGServeUtil.utf16ToUtf8(reason, true));
		GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_FAILED, null);
	}
	
	/**
	 * Loads "me/friends", sorts them by name ignoring case, keeps at most the request size and
	 * reports them as GluOpenFeint does: the UID at 2i and the name at 2i+1. They replace the last
	 * list. A failure is only logged. Runs on the UI thread.
	 */
	private static void loadFriends ()
	{
		try
		{
			JSONArray data = graph("me/friends").getJSONArray("data");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < data.length(); ++i)
			{
				list.add(data.getJSONObject(i));
			}
			Collections.sort(list, new Comparator<JSONObject>() 
			{
				public int compare(JSONObject o1, JSONObject o2) 
				{
					// optString gives "" for a missing name, so such an entry compares as the
					// empty string.
					return o1.optString("name").compareToIgnoreCase(o2.optString("name"));
				}
			});
			// Example: a request size of 2 with 5 friends reports 2; a size of 0 reports all 5.
			int numFriends = m_friendRequestSize > 0 ? Math.min(m_friendRequestSize, list.size()) : list.size();
			
			// Two entries per friend, UID then name, so 3 friends make 6.
			char [][] friendInfo = new char[numFriends * GluGServeCallback.SOCIAL_NUM_FRIENDS_INDEXES][];
			// Cleared only after the answer is read and sorted, so a load that fails before this
			// point keeps the last list.
			m_quickAccessFriendInfo.clear();
			m_friendUIDs.clear();
			for (int i = 0; i < numFriends; ++i)
			{
				String uid = list.get(i).getString("id");
				String name = list.get(i).getString("name");
				friendInfo[i * GluGServeCallback.SOCIAL_NUM_FRIENDS_INDEXES + GluGServeCallback.SOCIAL_FRIENDS_UID_INDEX] = GluGServeUtil.stringToNativeCharArray(uid);
				friendInfo[i * GluGServeCallback.SOCIAL_NUM_FRIENDS_INDEXES + GluGServeCallback.SOCIAL_FRIENDS_NAME_INDEX] = GluGServeUtil.stringToNativeCharArray(name);
				m_quickAccessFriendInfo.put(uid, name);
				m_friendUIDs.add(uid);
			}
			
			// With no friends the count is 0 and the array is null.
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, numFriends, null, numFriends > 0 ? friendInfo : null);
		}
		catch (Exception e)
		{
			GServeDebug.log("FB friends", e);
		}
	}
	
	/**
	 * A Graph answer as JSON; an answer holding "error" throws it as a FacebookError.
	 */
	private static JSONObject graph (String path) throws Exception
	{
		// An answer that is not JSON throws here, and callers treat it like any other failure.
		JSONObject answer = new JSONObject(m_facebook.request(path));
		JSONObject error = answer.optJSONObject("error");
		if (error != null)
		{
			throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
		}
		return answer;
	}
	
	/**
	 * Opens the SDK dialog on the UI thread; its end reaches native as DIALOG_STATUS. A dialog the
	 * user skipped completes with no id, and counts as cancelled.
	 */
	private static void openDialog (final String action, final Bundle params)
	{
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					m_facebook.dialog(UnityPlayer.currentActivity, action, params, new Facebook.DialogListener() 
					{
						public void onComplete(Bundle values) 
						{
							dialogStatus(values.isEmpty() ? FACEBOOK_DIALOG_CANCELLED : FACEBOOK_DIALOG_SUCCESS);
						}
						
						public void onFacebookError(FacebookError e) 
						{
							dialogStatus(FACEBOOK_DIALOG_FAILURE);
						}
						
						public void onError(DialogError e) 
						{
							dialogStatus(FACEBOOK_DIALOG_FAILURE);
						}
						
						public void onCancel() 
						{
							dialogStatus(FACEBOOK_DIALOG_CANCELLED);
						}
					});
				}
			}
		);
	}
	
	private static void dialogStatus (int status)
	{
		GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, status, null);
	}
}
