package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError: an error the service answered, with its
 * type and code.
 */
public class FacebookError extends RuntimeException
{
	private final String errorType;
	private final int errorCode;

	public FacebookError(String message, String type, int code)
	{
		super(message);
		errorType = type;
		errorCode = code;
	}

	public String getErrorType()
	{
		return errorType;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
