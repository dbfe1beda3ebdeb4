package com.unity3d.player;

import com.nordanix.android.GluGServeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's native library (not rebuilt here): a Robolectric shadow of
 * GluGServeCallback's native methods that keeps and prints what Java sends. The game is never
 * paused.
 */
@Implements(GluGServeCallback.class)
public class ShadowGluGServeCallback
{
	/** One call from Java: socialType 0 for javaToNativeSendMessage; texts without their zero terminator. */
	public static class Call
	{
		public int socialType, messageID, paramInt;
		public String text;
		public String [] texts;

		@Override
		public String toString()
		{
			return "native <- social " + socialType + " message " + messageID + " param " + paramInt
					+ (text == null ? "" : " \"" + text + "\"") + (texts == null ? "" : " " + java.util.Arrays.toString(texts));
		}
	}

	public static final List<Call> calls = new ArrayList<Call>();

	@Implementation
	protected static void javaToNativeSendMessage(int messageID, int paramInt)
	{
		javaToNativeSocialNetwork(0, messageID, paramInt, null, null);
	}

	@Implementation
	protected static void javaToNativeSocialNetwork(int socialType, int messageID, int paramInt, byte [] paramBA, char [][] paramCA)
	{
		Call c = new Call();
		c.socialType = socialType;
		c.messageID = messageID;
		c.paramInt = paramInt;
		c.text = paramBA == null ? null : new String(paramBA, StandardCharsets.UTF_8).replace("\0", "");
		if (paramCA != null)
		{
			c.texts = new String[paramCA.length];
			for (int i = 0; i < paramCA.length; i++)
			{
				c.texts[i] = paramCA[i] == null ? null : new String(paramCA[i]).replace("\0", "");
			}
		}
		calls.add(c);
		System.out.println(c);
	}

	@Implementation
	protected static int isGamePaused()
	{
		return 0;
	}
}
