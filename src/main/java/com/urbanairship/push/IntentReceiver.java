package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.GluEmbeddedPush;
import com.nordanix.android.GluGameActivity;
import com.unity3d.player.UnityPlayer;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

/**
 * The game's receiver for the push library's intents (declared in the manifest with its actions):
 * it hands pushes, opened notifications and the registration's APID to GluEmbeddedPush.
 */
public class IntentReceiver extends BroadcastReceiver
{
	/**
	 * The game's own key in a push, beside the library's alert: the text the engine reads as the
	 * push's extra string. A push without it is never pending.
	 */
	public static final String EXTRA_PAYLOAD = "payload";

	/**
	 * Takes the library off with the game's key and secret from the running activity's
	 * application, then applies the user's saved push setting.
	 */
	public static void Register(String key, String secret)
	{
		AirshipConfigOptions options = new AirshipConfigOptions();
		options.appKey = key;
		options.appSecret = secret;

		// UnityPlayer.currentActivity must be set before this call, or getApplication throws
		// NullPointerException.
		UAirship.takeOff(UnityPlayer.currentActivity.getApplication(), options);
		PushManager.shared().setIntentReceiver(IntentReceiver.class);

		setEnabledDisabled();
	}

	/**
	 * Also called on the user's toggle, which may come before Register; enablePush/disablePush
	 * only set the library's switch, so that is safe.
	 */
	public static void setEnabledDisabled()
	{
		if (GluEmbeddedPush.isPushDisabled() == true)
		{
			PushManager.disablePush();
		}
		else
		{
			PushManager.enablePush();
		}
	}

	/**
	 * An opened notification keeps the push as well and brings the game up marked as opened from
	 * a push; the Activity tells native.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (PushManager.ACTION_PUSH_RECEIVED.equals(action))
		{
			// Alert and payload pass on as received, null when absent.
			GluEmbeddedPush.setPendingData(intent.getStringExtra(PushManager.EXTRA_ALERT), intent.getStringExtra(EXTRA_PAYLOAD));
		}
		else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action))
		{
			GluEmbeddedPush.setPendingData(intent.getStringExtra(PushManager.EXTRA_ALERT), intent.getStringExtra(EXTRA_PAYLOAD));
			// The data is stored before the launch, so the game can read it once it is up.
			GluEmbeddedPush.setNotificationLaunchedGame(true);

			Intent launch = new Intent(context, GluGameActivity.class);
			// This extra lets the activity report to native that a push opened it.
			launch.putExtra(GluGameActivity.EXTRA_FROM_PUSH, true);
			// Needed because the receiver's context is not an Activity; without a new task,
			// startActivity throws.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
		else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action))
		{
			// The APID is null when the extra is absent.
			GluEmbeddedPush.setUserAPID(intent.getStringExtra(PushManager.EXTRA_APID));
		}
	}
}
