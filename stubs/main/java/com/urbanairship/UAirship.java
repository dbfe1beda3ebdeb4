package com.urbanairship;

import android.app.Application;

/**
 * Stand-in for the push library's entry point (the outside push service's client library, not
 * rebuilt here): takeOff keeps the options it was given; shared() is null until then.
 */
public class UAirship
{
	private static UAirship sm_shared;

	private final AirshipConfigOptions m_options;

	private UAirship(AirshipConfigOptions options)
	{
		m_options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options)
	{
		sm_shared = new UAirship(options);
	}

	public static UAirship shared()
	{
		return sm_shared;
	}

	public AirshipConfigOptions getConfigOptions()
	{
		return m_options;
	}
}
