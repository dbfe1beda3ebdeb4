package com.urbanairship.push;

/**
 * Stand-in for the push library's push manager (the outside push service's client library, not
 * rebuilt here): it keeps the app's receiver class and whether push is on (off until enablePush),
 * and names the intents the library broadcasts to that receiver. Delivering a push, opening its
 * notification and finishing registration are the service's part: a test or the example plays it
 * by broadcasting these actions with these extras.
 */
public class PushManager
{
	public static final String ACTION_PUSH_RECEIVED			= "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED	= "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String ACTION_REGISTRATION_FINISHED	= "com.urbanairship.push.REGISTRATION_FINISHED";

	/** The push's alert text (push received, notification opened). */
	public static final String EXTRA_ALERT	= "com.urbanairship.push.ALERT";
	/** The device's push id (registration finished). */
	public static final String EXTRA_APID	= "com.urbanairship.push.APID";

	private static final PushManager sm_shared = new PushManager();
	private static boolean sm_pushEnabled = false;

	private Class<?> m_intentReceiver;

	public static PushManager shared()
	{
		return sm_shared;
	}

	public void setIntentReceiver(Class<?> receiver)
	{
		m_intentReceiver = receiver;
	}

	public Class<?> getIntentReceiver()
	{
		return m_intentReceiver;
	}

	public static void enablePush()
	{
		sm_pushEnabled = true;
	}

	public static void disablePush()
	{
		sm_pushEnabled = false;
	}

	public static boolean isPushEnabled()
	{
		return sm_pushEnabled;
	}
}
