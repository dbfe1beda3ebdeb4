/*
 * Keeps the push-notification state that native code queries through GluGServeCallback.pushEvent:
 * a pending event and extra string, the user's APID, and the key and secret that Register hands to
 * IntentReceiver on the Unity activity's UI thread. The ENABLED flag is saved together with a
 * reserved byte block to one file in the secure save directory. InitPushNotification zeroes that
 * block and loads the file, and togglePushSetting changes the flag, saves it and then tells
 * IntentReceiver. Pending data stays in place until consumeEvent clears it.
 */
package com.nordanix.android;

import com.unity3d.player.UnityPlayer;
import com.urbanairship.push.IntentReceiver;

public class GluEmbeddedPush 
{
	public static final int PUSH_EVENT_GET_MENU_ITEM_STRING	= 1;
	public static final int PUSH_EVENT_QUERY_PUSH_REFUSED	= 2;
	public static final int PUSH_EVENT_USER_REQUESTED_PUSH	= 3;
	public static final int PUSH_EVENT_QUERY_PUSH_PENDING	= 4;
	public static final int PUSH_EVENT_GET_EVENT_STRING		= 5;
	public static final int PUSH_EVENT_GET_EXTRA_STRING		= 6;
	public static final int PUSH_EVENT_CONSUME_CURRENT_EVENT = 7;
	public static final int PUSH_EVENT_SETUP_KEY 			= 8;
	public static final int PUSH_EVENT_SETUP_SECRET			= 9;
	public static final int PUSH_EVENT_REGISTER				= 10;
	
	/**
	 * Set as a pair by setPendingData and cleared as a pair by consumeEvent; isPushPending needs
	 * both to be non-null.
	 */
	private static String sm_pendingEvent = null;
	private static String sm_pendingExtra = null;
	
	private static String sm_key;
	private static String sm_secret;
	
	public static void setPendingData (String event, String extra)
	{
		sm_pendingEvent = event;
		sm_pendingExtra = extra;
	}
	
	private static java.io.File getFile ()
	{
		return new java.io.File(GluGServeUtil.getSecureSaveDirectory() + EMBEDDED_PUSH_FILENAME);

	}
	
	private static final String EMBEDDED_PUSH_FILENAME = "ep";
	
    /**
     * Starts true, so push counts as enabled until a saved file says otherwise or the user toggles
     * it.
     */
    public static boolean ENABLED = true;
    
	/**
	 * Written after the flag and read back into this same array, so the file holds one boolean
	 * followed by these 255 bytes; the read order and the write order must stay matched.
	 */
	private static byte [] sm_reserved = new byte[255];
	
	private static String sm_userAPID = null;
	private static boolean sm_notificationLaunchedGame = false;
	
	public static void setUserAPID (String apid)
	{
		sm_userAPID = apid;
	}
	
	public static void setNotificationLaunchedGame (boolean didIt)
	{
		sm_notificationLaunchedGame = didIt;
	}
	
	public static void InitPushNotification ()
	{
		// Zeroed first so the block holds zeros when no settings file exists yet.
		GluGServeUtil.zero(sm_reserved);
	    
	    loadPushSettings();
	}
	
	public static void SetupKey (String key)
	{
		sm_key = key;
	}
	
	public static void SetupSecret (String secret)
	{
		sm_secret = secret;
	}
	
	public static void Register ()
	{
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					// sm_key and sm_secret are read when this runnable runs on the UI thread, not
					// when it is posted, so SetupKey and SetupSecret must have been called before
					// Register.
					IntentReceiver.Register(sm_key, sm_secret);
				}
			}
		);	
	}
	
	public static int isPushPending ()
	{
		// Returns an int for the native side: 1 only when push is enabled and both pending strings
		// are set. For example, an event with a null extra gives 0.
		return (ENABLED == true && sm_pendingEvent != null && sm_pendingExtra != null) ? 1 : 0;
	}
	
	public static byte [] getCurrentAlert()
	{
		// These getters return null when nothing is stored; otherwise zero-terminated UTF-8.
		return sm_pendingEvent == null ? null : GluGServeUtil.utf16ToUtf8(sm_pendingEvent, true);
	}
	
	public static byte [] getUserAPID()
	{
		return sm_userAPID == null ? null : GluGServeUtil.utf16ToUtf8(sm_userAPID, true);
	}
	
	public static byte [] getCurrentPayload ()
	{
		return sm_pendingExtra == null ? null : GluGServeUtil.utf16ToUtf8(sm_pendingExtra, true);
	}
	
	public static void consumeEvent ()
	{
		sm_pendingEvent = null;
		sm_pendingExtra = null;
	}
	
	public static void togglePushSetting (int iParam)
	{
		// Only 1 enables push; 0 or any other value disables it. The new setting is saved before
		// IntentReceiver is told.
		ENABLED = iParam == 1;
		savePushSettings();
		
	    IntentReceiver.setEnabledDisabled();
	}
	
	public static boolean isPushDisabled ()
	{
		return ENABLED == false;
	}
	
	public static boolean hasPushBeenSet ()
	{
		// True once savePushSettings has opened the file for writing, even if its later writes
		// failed.
		return getFile().exists();
	}
	
	public static void loadPushSettings ()
	{
		java.io.File f = getFile();
		
		if (f.exists() == true)
		{
			try
			{
				java.io.FileInputStream fis = new java.io.FileInputStream(f);
				
				try
				{
					// If the reserved read fails after this line, the newly read flag stays set
					// and the error is only logged.
					ENABLED = GluGServeUtil.readBoolean(fis);
					
					GluGServeUtil.readByteArray(fis, sm_reserved);
				}
				finally
				{
					// Closed in finally so the stream is released even when a read throws.
					fis.close();
				}
			}
			catch (Exception e)
			{
				GServeDebug.log("Failed to read file for some reason: " + f.getAbsolutePath());
			}
		}
	}
	
	public static void savePushSettings ()
	{
		java.io.File f = getFile();
		
		try
		{
			// false truncates the file, so each save replaces the previous settings instead of
			// appending to them.
			java.io.FileOutputStream fos = new java.io.FileOutputStream(f, false);
			
			try
			{
				GluGServeUtil.writeBoolean(fos, ENABLED);
				
				GluGServeUtil.writeByteArray(fos, sm_reserved);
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
}
