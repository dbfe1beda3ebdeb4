/*
 * Bridges native code and the Java social, push and notification handlers. Native methods carry
 * messages to native code: a plain message, or a social message tagged with a network type, a
 * message ID, an int, bytes and an array of char arrays. In the other direction, static entry
 * points take messages from native code. socialNetworkEvent routes by social type to GluFBConnect
 * or GluOpenFeint, pushEvent maps push event IDs onto GluEmbeddedPush calls, and notificationEvent
 * toggles or forwards to OfflineNotificationManager. In GluOpenFeint, SOCIAL_EVENT_* IDs arrive
 * from native code and NATIVE_SOCIAL_EVENT_* IDs are sent to it.
 */
package com.nordanix.android;

import com.unity3d.player.UnityPlayer;

public class GluGServeCallback 
{
	/**
	 * A friend list goes out flattened, two entries per friend. Friend i has its UID at i*2+0 and
	 * its name at i*2+1.
	 */
	public static final int SOCIAL_NUM_FRIENDS_INDEXES			= 2;
	public static final int SOCIAL_FRIENDS_UID_INDEX			= 0;
	public static final int SOCIAL_FRIENDS_NAME_INDEX			= 1;
	public static final int SOCIAL_EVENT_DISPLAY_LEADERBOARDS	= 26;
	
	public static final int SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS	= 25;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_ACHIEVEMENT = 14;
	public static final int SOCIAL_EVENT_ACHIEVEMENT_PROGRESS	= 28;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_SCORE	= 13;
	public static final int SOCIAL_EVENT_REPORT_SCORE			= 27;
	public static final int NATIVE_SOCIAL_EVENT_LOAD_FRIENDS	= 9;
	public static final int SOCIAL_EVENT_REQUEST_LOAD_FRIENDS	= 6;
	public static final int NATIVE_SOCIAL_EVENT_LOGIN_STATUS	= 4;
	public static final int NATIVE_SOCIAL_EVENT_LOGOUT_STATUS	= 12;
	public static final int SOCIAL_EVENT_LOGIN					= 1;
	public static final int SOCIAL_EVENT_LOGOUT					= 2;
	
	/**
	 * IDs are only unique within one direction. For example, 4 is both SOCIAL_EVENT_SEND_FEED and
	 * NATIVE_SOCIAL_EVENT_LOGIN_STATUS, and 5 is shared as well.
	 */
	public static final int SOCIAL_EVENT_SEND_FEED				= 4;
	public static final int SOCIAL_EVENT_SEND_INVITE			= 5;
	public static final int NATIVE_SOCIAL_EVENT_DIALOG_STATUS	= 5;
	
	public static final int SOCIAL_EVENT_QUEUE_FEED_PROMPT		= 10;
	public static final int SOCIAL_EVENT_QUEUE_FEED_HEADER		= 11;
	public static final int SOCIAL_EVENT_QUEUE_FEED_CAPTION		= 24;
	public static final int SOCIAL_EVENT_QUEUE_FEED_BODY		= 12;
	public static final int SOCIAL_EVENT_SUBMIT_QUEUED_FEED		= 13;
	
	public static final int SOCIAL_EVENT_DISPLAY_FRIENDREQUEST  = 29;
	
	/**
	 * Selects the handler in socialNetworkEvent and is the first argument of every
	 * javaToNativeSocialNetwork call made here.
	 */
	public static final int ANDROID_SOCIAL_TYPE_FACEBOOK		= 1;
	public static final int ANDROID_SOCIAL_TYPE_OPENFEINT		= 2;
	
	public static final int NATIVE_SOCIAL_EVENT_ERROR_CODE				= 1;
	public static final int NATIVE_SOCIAL_EVENT_ERROR_DESCRIPTION		= 2;
	public static final int NATIVE_SOCIAL_EVENT_ERROR_REASON			= 3;
	
	public static final int NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME	= 10;
	
	public static final int SOCIAL_EVENT_REQUEST_FRIEND_PICS	= 8;
	public static final int SOCIAL_EVENT_FREE_ALL_FRIEND_PICS	= 9;
	public static final int SOCIAL_EVENT_REQUEST_USER_INFO		= 3;
	
	public static final int NATIVE_SOCIAL_EVENT_REPORT_UID		= 6;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_SID		= 7;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_USERNAME	= 8;
	
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_UID				= 15;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_LINK				= 16;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK		= 17;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_IMAGE_URL			= 18;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_MESSAGE			= 14;
	
	public static final int SOCIAL_EVENT_SUBMIT_QUEUED_FRIEND_FEED		= 19;
	
	public static final int SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID	= 20;
	public static final int NATIVE_SOCIAL_EVENT_LOADPIC_DONE			= 11;
	
	public static final int SOCIAL_EVENT_SET_APP_ID						= 7;
	
	public static final int SOCIAL_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE	= 21;
	
	public static final int SOCIAL_EVENT_SET_SECRET_ID					= 22;
	
	public static final int SOCIAL_EVENT_SESSION_VALID					= 23;
	
	/**
	 * Implemented in the native library, which must be loaded before any native method here is
	 * called, or the call throws UnsatisfiedLinkError.
	 */
	public static native void javaToNativeSendMessage (int messageID, int paramInt);
	
	/**
	 * paramCA holds several char arrays at once, such as a flattened friend list or a single
	 * username.
	 */
	public static native void javaToNativeSocialNetwork (int socialType, int messageID, int paramInt, byte [] paramBA, char [][] paramCA);
	
	public static void javaToNativeFacebook(final int messageID, final int paramInt, final byte [] paramBA, final char [][] paramCA)
	{
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_FACEBOOK, messageID, paramInt, paramBA, paramCA);
	}
	
	public static void javaToNativeFacebook(final int messageID, final int paramInt, final byte [] paramBA)
	{
		// The three-argument overloads send no char arrays and pass null for paramCA.
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_FACEBOOK, messageID, paramInt, paramBA, null);
	}
	
	public static void javaToNativeOpenFeint(final int messageID, final int paramInt, final byte [] paramBA, final char [][] paramCA)
	{
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_OPENFEINT, messageID, paramInt, paramBA, paramCA);
	}
	
	public static void javaToNativeOpenFeint(final int messageID, final int paramInt, final byte [] paramBA)
	{
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_OPENFEINT, messageID, paramInt, paramBA, null);
	}

	public static int socialNetworkEvent (int socialType, int messageID, int paramInt, byte [] paramBA, char [] paramCA)
	{
		if (socialType == ANDROID_SOCIAL_TYPE_FACEBOOK)
		{
			// Incoming messages carry one char array, unlike the two-dimensional array used for
			// outgoing messages.
			return GluFBConnect.facebookEvent(messageID, paramInt, paramBA, paramCA);
		}
		else if (socialType == ANDROID_SOCIAL_TYPE_OPENFEINT)
		{
			return GluOpenFeint.openFeintEvent(messageID, paramInt, paramBA, paramCA);
		}
		
		// Any unknown social type returns 0 without calling a handler.
		return 0;
	}
	
	public static native int isGamePaused();
	
	
	/**
	 * ANDROID Specific stuff
	 */
	
	public static void SendPushNotification() 
	{
		// Both notification senders pass a fixed message ID, 0 here and 1 below, with param 0.
		javaToNativeSendMessage(0, 0);
	}
	
	public static void SendLocalNotification()
	{
		javaToNativeSendMessage(1, 0);
	}
	
	/**
	 * Returns bytes for the string queries, one byte holding 1 for the refused query when push is
	 * disabled or for the pending query when a push is pending, or null. A false answer is null
	 * rather than a zero byte, because only a non-zero iRet builds an array.
	 */
	public static byte[] pushEvent (int event, int iParam, byte [] b)
	{
		byte [] ret = null;
		int iRet = 0;
		
		if (event == GluEmbeddedPush.PUSH_EVENT_SETUP_KEY)
		{
			// new String(b) decodes with the platform default charset, and b must be non-null for
			// the key and secret events.
			GluEmbeddedPush.SetupKey(new String(b));
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_SETUP_SECRET)
		{
			GluEmbeddedPush.SetupSecret(new String(b));
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_REGISTER)
		{
			GluEmbeddedPush.Register();
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_GET_EVENT_STRING)
		{
			ret = GluEmbeddedPush.getCurrentAlert();
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_GET_EXTRA_STRING)
		{
			ret = GluEmbeddedPush.getCurrentPayload();
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_REFUSED)
		{
			// Worked case: push disabled gives iRet 1, which becomes the array {1}; push enabled
			// leaves iRet 0 and returns null.
			iRet = GluEmbeddedPush.isPushDisabled() == true ? 1 : 0;
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_USER_REQUESTED_PUSH)
		{
			// iParam 1 turns push on; any other value turns it off and is saved.
			GluEmbeddedPush.togglePushSetting(iParam);
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_PENDING)
		{
			iRet = GluEmbeddedPush.isPushPending();
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_CONSUME_CURRENT_EVENT)
		{
			GluEmbeddedPush.consumeEvent();
		}
		
		// The string events set ret directly and leave iRet at 0, so their result is not
		// overwritten here.
		if (iRet != 0)
		{
			ret = new byte[1];
			ret[0] = (byte) iRet;
		}
		
		return ret;
	}
	
	public static int notificationEvent (int messageID, long time, long expiration, char [] alertString, char [] notificationString)
	{
		// ID 11 sets m_onmEnabled to 0, saves it, then unloads the service; the state is stored
		// before the service is torn down.
		if (messageID == 11)
		{
		    OfflineNotificationManager.m_onmEnabled = 0;
		    OfflineNotificationManager.saveONMEnabled();
		    OfflineNotificationManager.unloadONMService();
		}
		else if (messageID == 10)
		{
		    // ID 10 loads the service with the Unity activity before saving the enabled state.
		    OfflineNotificationManager.m_onmEnabled = 1;
		    OfflineNotificationManager.loadONMService(UnityPlayer.currentActivity);
		    OfflineNotificationManager.saveONMEnabled();
		}
		else if (OfflineNotificationManager.instance == null)
		{
			// Any other ID with no manager instance is logged and answered with 0.
			GServeDebug.log("Notification mgr null.");
		}
		else
		{
			// Only here is the manager's own return value passed back; both toggle IDs return 0.
			return OfflineNotificationManager.instance.handleEvent(messageID, time, expiration, alertString, notificationString);
		}
		
		return 0;
	}
}
