/*
 * Links native social messages to OpenFeint. openFeintEvent, reached through
 * GluGServeCallback.socialNetworkEvent, dispatches on message ID, and the delegate callbacks
 * report login, logout and dashboard results back through javaToNativeOpenFeint. The constructor
 * stores the instance and blank settings; until it runs, every event returns 0. SET_SECRET_ID and
 * SET_APP_ID fill the settings, and SET_APP_ID starts initialization on the UI thread, which sets
 * isRunning. After that, both setup events are ignored. Most other events need isRunning and a
 * logged-in user, and they post their OpenFeint call to the UI thread. Loaded friends are cached
 * by UID for name lookups.
 */
package com.nordanix.android;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class GluOpenFeint extends OpenFeintDelegate
{
	/**
	 * Sent as paramInt of NATIVE_SOCIAL_EVENT_LOGIN_STATUS and also kept in m_openFeintState;
	 * LOGGING_IN and LOGGING_OUT are only stored, never sent.
	 */
	public static final int OPENFEINT_LOGIN_LOGGED_IN 		= 1;
	public static final int OPENFEINT_LOGIN_LOGGING_IN 		= 2;
	public static final int OPENFEINT_LOGIN_LOGGING_OUT 	= 3;
	public static final int OPENFEINT_LOGIN_LOGGED_OUT 		= 4;
	public static final int OPENFEINT_LOGIN_LOGIN_FAILED 	= 5;
	
	public static final int OPENFEINT_DIALOG_SUCCESS 		= 1;
	public static final int OPENFEINT_DIALOG_CANCELLED 		= 2;
	public static final int OPENFEINT_DIALOG_FAILURE 		= 3;
	
	/**
	 * Created blank in the constructor, filled by the setup events, and read on the UI thread when
	 * initialization runs.
	 */
	private static OpenFeintSettings settings;
	/**
	 * Maps UID to name. It is rebuilt from each non-empty friend load, written on the friends
	 * callback and read when a name is requested; Hashtable synchronizes each call.
	 */
	private static Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable<String, String>();
	
	/**
	 * Tracks login progress so that onDashboardDisappear can tell a login that was started but
	 * never finished.
	 */
	private static int m_openFeintState;
	
	/**
	 * Static, though the code reads it through instance. It becomes true only after
	 * initializeWithoutLoggingIn returns on the UI thread.
	 */
	private static boolean isRunning = false;
	
	public static GluOpenFeint instance = null;
	
	/**
	 * Only SOCIAL_EVENT_SESSION_VALID yields a non-zero return; other results reach native code
	 * later through javaToNativeOpenFeint.
	 */
	public static int openFeintEvent (int messageID, int paramInt, byte [] paramBA, char [] paramCA)
	{
		if (instance == null)
		{
			return 0;
		}
		
		if (messageID == GluGServeCallback.SOCIAL_EVENT_LOGIN)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
		    if (OpenFeint.isUserLoggedIn() == true)
		    {
		    	// An already logged-in user is reported at once as UID, then username, then
		    	// LOGGED_IN, which is the same order userLoggedIn uses.
		    	GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, GluGServeUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()));
		    	char [][] userNameArray = new char[1][];
				userNameArray[0] = GluGServeUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name);
				GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, userNameArray);
		    	GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, OPENFEINT_LOGIN_LOGGED_IN, null);
		    }
		    else
		    {
		    	// The state is set before the login is posted, so a dashboard closed without a
		    	// login can be reported as failed.
		    	m_openFeintState = OPENFEINT_LOGIN_LOGGING_IN;
		    	UnityPlayer.currentActivity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
					    	// Log the user in.
					    	OpenFeint.customLogin();
						}
					}
				);
		    }
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_LOGOUT)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
			m_openFeintState = OPENFEINT_LOGIN_LOGGING_OUT;
	    	UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						OpenFeint.logoutUser();
					}
				}
			);
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SESSION_VALID)
		{
			// 1 only when OpenFeint is running and a user is logged in; otherwise 0.
			return instance.isRunning == false ? 0 : OpenFeint.isUserLoggedIn() == true ? 1 : 0;
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SET_APP_ID)
		{
			if (instance.isRunning == false)
			{
				if (paramCA == null)
				{
					// A null string clears key, name and id but leaves any secret already set.
					settings.key = null;
					settings.name = null;
					settings.id = null;
				}
				else
				{
					/**
					 * key##id##name
					 */
					try
					{
						// Format key##id##name. For example, "k##12##Game" sets key "k", id "12"
						// and name "Game", while "k" alone sets only key and leaves the other two
						// fields unchanged.
						String [] value = (new String(paramCA)).split("##");
						if (value.length > 0)
							settings.key = value[0];
						if (value.length > 1)
							settings.id = value[1];
						if (value.length > 2)
							settings.name = value[2];
					}
					catch (Exception e)
					{
						GServeDebug.log("Error openFeint key format");
					}
				}
					
			    // Initialize
			    UnityPlayer.currentActivity.runOnUiThread(
				    new Runnable() 
				    {
				    	public void run() 
			    		{
							// settings is read when this runs, so a secret must arrive before this
							// runnable executes; once isRunning is true, SET_SECRET_ID is ignored.
							OpenFeint.initializeWithoutLoggingIn(UnityPlayer.currentActivity, settings, instance);
							// Set only after initialization returns, so events arriving between
							// posting and running still see false and are dropped.
							instance.isRunning = true;
			    		}
			    	}
			    );
			}
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_SET_SECRET_ID)
		{
			if (instance.isRunning == false)
			{
				/**
				 * secret
				 */
				settings.secret = paramCA == null ? null : new String(paramCA);
			}
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
		    if (OpenFeint.isUserLoggedIn() == false)
		    {
		    	return 0;
		    }
		    
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable() 
				{
		    		public void run() 
		    		{
					    OpenFeint.getCurrentUser().getFriends(new User.GetFriendsCB() 
					    {
					        @Override
					        public void onSuccess(List<User> list) 
					        {
					        	// A null list is treated as zero friends.
					        	int numFriends = list != null ? list.size() : 0;
					        	
					        	if (numFriends > 0) 
					        	{
					        		// Sorted by name, ignoring case, so native code receives
					        		// friends in alphabetical order.
					        		Collections.sort(list, new Comparator () {

										@Override
										public int compare(Object o1, Object o2) {
											User p1 = (User) o1;
											User p2 = (User) o2;
											return p1.name.compareToIgnoreCase(p2.name);
										}
	
					        		});
					        		
					        		// For example, 3 friends give 6 entries: uid0, name0, uid1,
					        		// name1, uid2, name2. paramInt carries the count 3, not the
					        		// length 6.
					        		char [][] friendInfo = new char[numFriends * GluGServeCallback.SOCIAL_NUM_FRIENDS_INDEXES][];
					        		
					        		// Cleared only on a non-empty result, so an empty load keeps
					        		// the previous cache.
					        		m_quickAccessFriendInfo.clear();
					        		
					        		int i = 0;
					        		for (i = 0; i < numFriends; ++i) 
					        		{
					        			User s = list.get(i);
					        			
					        			/**
					        			 * UID - index 0
					        			 * Name - index 1
					        			 */
					        			friendInfo[i * GluGServeCallback.SOCIAL_NUM_FRIENDS_INDEXES + GluGServeCallback.SOCIAL_FRIENDS_UID_INDEX] = GluGServeUtil.stringToNativeCharArray(s.userID());
					        			friendInfo[i * GluGServeCallback.SOCIAL_NUM_FRIENDS_INDEXES + GluGServeCallback.SOCIAL_FRIENDS_NAME_INDEX] = GluGServeUtil.stringToNativeCharArray(s.name);
					        			
					        			// If a UID appears twice, the later name replaces the
					        			// earlier one.
					        			m_quickAccessFriendInfo.put(s.userID(), s.name);
					        			
					        		}
					        		
					        		GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, numFriends, null, friendInfo);
					        		
					        	} 
					        	else 
					        	{
					                // No friends is reported as count 0 with a null array.
					                GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, 0, null, null);
					        	}

					        }
					    });
					}
				}
		    );
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID)
		{
			// Answered from the cache without checking isRunning or login state; an unknown UID
			// sends null bytes.
			String name = m_quickAccessFriendInfo.get(new String(paramCA));
			
			GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME, 0, name == null ? null : GluGServeUtil.utf16ToUtf8(name, true));
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
			// Each of the three dashboard events returns 0 silently unless OpenFeint is running
			// and a user is logged in.
			if (OpenFeint.isUserLoggedIn() == false)
			{
				return 0;
			}
			
			UnityPlayer.currentActivity.runOnUiThread(
					new Runnable() 
					{
			    		public void run() 
			    		{
					    	Dashboard.openAchievements();
			    		}
					}
			    );
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_DISPLAY_LEADERBOARDS)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
			if (OpenFeint.isUserLoggedIn() == false)
			{
				return 0;
			}
			
			UnityPlayer.currentActivity.runOnUiThread(
					new Runnable() 
					{
			    		public void run() 
			    		{
							Dashboard.openLeaderboards();
			    		}
					}
			    );
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_DISPLAY_FRIENDREQUEST)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
			if (OpenFeint.isUserLoggedIn() == false)
			{
				return 0;
			}
			
			UnityPlayer.currentActivity.runOnUiThread(
					new Runnable() 
					{
			    		public void run() 
			    		{
							// The friend-request event opens the main dashboard.
							Dashboard.open();
			    		}
					}
			    );
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_REPORT_SCORE)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
			// paramInt is the score and paramCA the leaderboard ID. This runs on the caller's
			// thread, not the UI thread, and without a logged-in user nothing is sent back.
			if (OpenFeint.isUserLoggedIn() == true)
			{
				/**
				 * LB ID
				 */
			    Score score = new Score(paramInt);
			    score.submitTo(new Leaderboard(new String(paramCA)), new Score.SubmitToCB() {
			        @Override
			        public void onSuccess(boolean newHighScore) 
			        {
						// Reports 1 for a new high score and 0 otherwise.
						GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_SCORE, newHighScore ? 1 : 0, null);
			        }
			    });
			}
		}
		else if (messageID == GluGServeCallback.SOCIAL_EVENT_ACHIEVEMENT_PROGRESS)
		{
			if (instance.isRunning == false)
			{
				return 0;
			}
			
			if (OpenFeint.isUserLoggedIn() == true)
			{
				/**
				 * ACHIEVEMENT ID
				 */
				Achievement achievement = new Achievement(new String(paramCA));
				// paramInt is the progression and paramCA the achievement ID; the callback reports
				// 1 once the achievement is completed.
				achievement.updateProgression(paramInt, new Achievement.UpdateProgressionCB() 
				{
					@Override
					public void onSuccess(boolean completed)
			        {
						GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_ACHIEVEMENT, completed ? 1 : 0, null);
					}
				});
			}
		}
		
		// Every handled event except SESSION_VALID ends here with 0.
		return 0;
	}
	
	public GluOpenFeint ()
	{
		instance = this;
		
		// Blank values stay in place until the setup events replace them.
		settings = new OpenFeintSettings("", "", "", "");
		
		/**
		 * Default state
		 */
		m_openFeintState = OPENFEINT_LOGIN_LOGGED_OUT;
	}
	
    /**
     * OpenFeint callback when the dashboard appears.
     */
    @Override
    public void onDashboardAppear() 
    {
    	GServeDebug.log("dashboard appear");
    }

    /**
     * OpenFeint callback when the dashboard is dismissed.
     */
    @Override
    public void onDashboardDisappear() 
    {
    	GServeDebug.log("dashboard dismissed");
    		    
    	// Callbacks that arrive before initialization has finished are ignored.
    	if (instance.isRunning == false)
    	{
    		return;
    	}
    	
        // A login was in progress but the dashboard closed without the user logging in.
        if (!OpenFeint.isUserLoggedIn() && m_openFeintState == OPENFEINT_LOGIN_LOGGING_IN) 
        {
        	GServeDebug.log("user didn't login");
        	
        	m_openFeintState = OPENFEINT_LOGIN_LOGIN_FAILED;
        	
        	// Reports the cancelled login as a failed login, so native stops waiting.
        	GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, OPENFEINT_LOGIN_LOGIN_FAILED, null);
        }
    }

    /**
     * OpenFeint callback when the user successfully logs in.
     */
    @Override
    public void userLoggedIn(CurrentUser user) 
    {
    	GServeDebug.log("OF: User logged in...");

    	// Sends UID, then username, then LOGGED_IN status, the same sequence the
    	// SOCIAL_EVENT_LOGIN path uses for a user who is already logged in.
    	m_openFeintState = OPENFEINT_LOGIN_LOGGED_IN;
    	
    	/**
    	 * UID - index 0
    	 */
    	GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, GluGServeUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()));
    	
		/**
		 * Username - index 0
		 */
		char [][] userNameArray = new char[1][];
		userNameArray[0] = GluGServeUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name);
		GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, userNameArray);

    	
    	GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, OPENFEINT_LOGIN_LOGGED_IN, null);
    }
    
    @Override
    public void userLoggedOut (User userThatLoggedOut)
    {
    	GServeDebug.log("OF: User logged out...");
    	
    	// Logout is reported with param 0; m_openFeintState is not changed here, so it stays at
    	// whatever the last logout or login request set.
    	GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGOUT_STATUS, 0, null);
    }

}
