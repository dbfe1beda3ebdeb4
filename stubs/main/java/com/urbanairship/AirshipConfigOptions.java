package com.urbanairship;

/**
 * Stand-in for the push library's configuration (the outside push service's client library, not
 * rebuilt here): the app's key and secret that take the library off.
 */
public class AirshipConfigOptions
{
	public String appKey;
	public String appSecret;
}
