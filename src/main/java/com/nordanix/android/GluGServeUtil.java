package com.nordanix.android;

import com.nordanix.android.iap.GluUtil;

/**
 * GluUtil's file helpers, and the conversions of strings that go to native: every one ends with
 * a zero terminator.
 */
public class GluGServeUtil extends GluUtil
{
	public static void zero (byte [] b)
	{
		java.util.Arrays.fill(b, (byte) 0);
	}

	/**
	 * UTF-8 bytes of s, followed by a zero byte when terminate is true.
	 */
	public static byte [] utf16ToUtf8 (String s, boolean terminate)
	{
		byte [] utf8 = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// copyOf pads with a zero byte: "ab" becomes a, b, 0.
		return terminate ? java.util.Arrays.copyOf(utf8, utf8.length + 1) : utf8;
	}

	public static byte [] stringToNativeByteArray (String s)
	{
		return utf16ToUtf8(s, true);
	}

	public static char [] stringToNativeCharArray (String s)
	{
		// The same with a zero char: "ab" gives 3 chars.
		return java.util.Arrays.copyOf(s.toCharArray(), s.length() + 1);
	}
}
