/*
 * Launches GluGameActivity once and checks the static hooks it sets up: the IAP and Unity activity
 * references point at it, the OpenFeint bridge exists, and the push setting is read from the saved
 * ep file.
 */
package com.nordanix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.nordanix.android.iap.IAPJava;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GluGameActivityTest
{
	@Test
	public void launchSetsUpTheBridges() throws Exception
	{
		// An earlier run saved push as switched off.
		File dir = RuntimeEnvironment.getApplication().getDir("etc", Context.MODE_PRIVATE);
		FileOutputStream fos = new FileOutputStream(new File(dir, "ep"));
		// 256 zero bytes in ep is what the push toggle writes for off, and this file is in place
		// before the launch, so the launch must leave GluEmbeddedPush.ENABLED false.
		fos.write(new byte[256]);
		fos.close();

		GluGameActivity activity = Robolectric.buildActivity(GluGameActivity.class).setup().get();

		assertSame(activity, IAPJava.m_activity);
		assertSame(activity, UnityPlayer.currentActivity);
		assertNotNull(GluOpenFeint.instance);
		assertFalse(GluEmbeddedPush.ENABLED);
	}
}
