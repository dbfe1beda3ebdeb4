package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's DialogError: a dialog's page failed to load, with the
 * error code and the failing URL.
 */
public class DialogError extends Throwable
{
	private final int errorCode;
	private final String failingUrl;

	public DialogError(String message, int errorCode, String failingUrl)
	{
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getFailingUrl()
	{
		return failingUrl;
	}
}
