package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK's session class (no network here): it plays the service in
 * memory. authorize signs in the player a test or the example sets, graph requests answer that
 * player's data as the Graph API's JSON, and each dialog is recorded and completes with an id or
 * cancels. Listeners are called at once, on the caller's thread.
 */
public class Facebook
{
	/** An account (stand-in only): id, name, picture bytes and friends. */
	public static class Player
	{
		public final String id, name;
		public final byte [] picture;
		public final List<Player> friends;

		public Player(String id, String name, byte [] picture, Player... friends)
		{
			this.id = id;
			this.name = name;
			this.picture = picture;
			this.friends = new ArrayList<Player>(Arrays.asList(friends));
		}
	}

	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** The player authorize signs in; null makes authorize cancel. */
	public static Player player;

	/** When set (a FacebookError or a DialogError), authorize fails with it. */
	public static Throwable authorizeError;

	/** When true, dialogs cancel instead of completing. */
	public static boolean cancelDialogs;

	/** Each dialog opened, in order: its action and its params. */
	public static final List<String> dialogActions = new ArrayList<String>();
	public static final List<Bundle> dialogParams = new ArrayList<Bundle>();

	private Player signedIn;
	private String accessToken;

	/**
	 * The app id is ignored and null is accepted, where the SDK throws IllegalArgumentException.
	 */
	public Facebook(String appId)
	{
	}

	// Fails with authorizeError when set, cancels with no player, else grants the token
	// "token-<player id>".
	public void authorize(Activity activity, String [] permissions, DialogListener listener)
	{
		if (authorizeError instanceof DialogError)
		{
			listener.onError((DialogError) authorizeError);
		}
		else if (authorizeError != null)
		{
			listener.onFacebookError((FacebookError) authorizeError);
		}
		else if (player == null)
		{
			listener.onCancel();
		}
		else
		{
			signedIn = player;
			accessToken = "token-" + player.id;
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			listener.onComplete(values);
		}
	}

	public boolean isSessionValid()
	{
		// Sessions never expire here. The SDK also checks the token's expiry time.
		return accessToken != null;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String logout(Context context) throws IOException
	{
		signedIn = null;
		accessToken = null;
		return "true";
	}

	// Answers "me", "me/friends" and "<friend id>/picture" (the picture's bytes, as ISO-8859-1
	// text) for the signed-in player; anything else, or no session, answers a Graph error.
	public String request(String graphPath) throws IOException
	{
		if (signedIn != null)
		{
			if (graphPath.equals("me"))
			{
				return user(signedIn);
			}
			if (graphPath.equals("me/friends"))
			{
				StringBuilder data = new StringBuilder();
				for (Player f : signedIn.friends)
				{
					data.append(data.length() == 0 ? "" : ",").append(user(f));
				}
				return "{\"data\":[" + data + "]}";
			}
			for (Player f : signedIn.friends)
			{
				if (graphPath.equals(f.id + "/picture"))
				{
					return new String(f.picture, StandardCharsets.ISO_8859_1);
				}
			}
		}
		return "{\"error\":{\"type\":\"OAuthException\",\"code\":190,\"message\":" + JSONObject.quote("Cannot answer " + graphPath) + "}}";
	}

	// Records the dialog; completes with "request" for "apprequests", else "post_id".
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		dialogActions.add(action);
		dialogParams.add(parameters);
		if (cancelDialogs)
		{
			listener.onCancel();
		}
		else
		{
			Bundle values = new Bundle();
			values.putString(action.equals("apprequests") ? "request" : "post_id", String.valueOf(dialogActions.size()));
			listener.onComplete(values);
		}
	}

	private static String user(Player p)
	{
		return "{\"id\":" + JSONObject.quote(p.id) + ",\"name\":" + JSONObject.quote(p.name) + "}";
	}
}
