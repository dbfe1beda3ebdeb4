package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player class (the engine, not rebuilt here): the running game's activity,
 * and UnitySendMessage, which keeps and prints each message instead of handing it to a script.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each message sent to the engine's scripts, in order: object, method, text. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String object, String method, String text)
	{
		messages.add(new String[] { object, method, text });
		System.out.println("Unity <- " + object + "." + method + "(" + text + ")");
	}
}
