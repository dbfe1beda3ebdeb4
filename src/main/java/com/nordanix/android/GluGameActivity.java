package com.nordanix.android;

import android.content.Intent;
import android.os.Bundle;

import com.nordanix.android.iap.GluGoogleIAP;
import com.nordanix.android.iap.IAPJava;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Activity: Unity's player, and the start of every bridge. The engine's scripts drive
 * the bridges from here on; this only sets up what they read and tells native how the game was
 * opened.
 */
public class GluGameActivity extends UnityPlayerActivity
{
	/**
	 * Boolean extras that mark the intent when a push or a local notification opened the game.
	 */
	public static final String EXTRA_FROM_PUSH	= "com.nordanix.android.FROM_PUSH";
	public static final String EXTRA_FROM_LOCAL	= "com.nordanix.android.FROM_LOCAL";

	/**
	 * IAPJava.m_activity is set first: the secure save directory that the settings below are read
	 * from goes through it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IAPJava.m_activity = this;

		new GluOpenFeint();

		GluEmbeddedPush.InitPushNotification();

		// Read first, because it also restores the alarm count that the service cancels by.
		OfflineNotificationManager.loadONMEnabled();
		// 1 means on, which is also the value when no file was saved.
		if (OfflineNotificationManager.m_onmEnabled == 1)
		{
			OfflineNotificationManager.loadONMService(this);
		}

		// Push is checked first, so an intent marked with both reports only the push.
		tellNativeHowOpened(getIntent());
	}

	/**
	 * The Activity is single-task, so a notification opened while the game runs arrives here.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Later getIntent() calls then see the notification's intent, not the one that first
		// started the game.
		setIntent(intent);
		tellNativeHowOpened(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Null until the IAP backend exists.
		if (GluGoogleIAP.instance != null)
		{
			GluGoogleIAP.instance.onAppStart();
		}
	}

	@Override
	protected void onStop()
	{
		if (GluGoogleIAP.instance != null)
		{
			GluGoogleIAP.instance.onAppStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (GluGoogleIAP.instance != null)
		{
			GluGoogleIAP.instance.onIAPDestroy();
		}
		super.onDestroy();
	}

	private void tellNativeHowOpened(Intent intent)
	{
		if (intent.getBooleanExtra(EXTRA_FROM_PUSH, false))
		{
			GluGServeCallback.SendPushNotification();
		}
		else if (intent.getBooleanExtra(EXTRA_FROM_LOCAL, false))
		{
			GluGServeCallback.SendLocalNotification();
		}
	}
}
