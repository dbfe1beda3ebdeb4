package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.CurrentUser;

/**
 * Stand-in for the OpenFeint library's entry point (the service is gone): it plays the service in
 * memory. Login makes the given player the current user; with no player its login dashboard
 * appears and closes without a login. Callbacks run at once, on the caller's thread.
 */
public class OpenFeint
{
	/** The player that login logs in (with its friends); null means nobody can log in. */
	public static CurrentUser player;

	/** What initializeWithoutLoggingIn was given. */
	public static OpenFeintSettings settings;
	public static OpenFeintDelegate delegate;

	private static CurrentUser currentUser;

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		OpenFeint.settings = settings;
		OpenFeint.delegate = delegate;
	}

	public static boolean isUserLoggedIn()
	{
		return currentUser != null;
	}

	public static CurrentUser getCurrentUser()
	{
		return currentUser;
	}

	// Logs the player in and tells the delegate; with no player the login dashboard opens and is
	// closed without a login. Needs initializeWithoutLoggingIn first (the delegate).
	public static void customLogin()
	{
		if (player != null)
		{
			currentUser = player;
			delegate.userLoggedIn(currentUser);
		}
		else
		{
			delegate.onDashboardAppear();
			delegate.onDashboardDisappear();
		}
	}

	// Clears the current user and tells the delegate who logged out (null if nobody was in).
	public static void logoutUser()
	{
		CurrentUser user = currentUser;
		currentUser = null;
		delegate.userLoggedOut(user);
	}
}
