package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

/**
 * Stand-in for the OpenFeint library's delegate (the service is gone): the callbacks the service
 * makes; each does nothing unless overridden.
 */
public class OpenFeintDelegate
{
	public void onDashboardAppear()
	{
	}

	public void onDashboardDisappear()
	{
	}

	public void userLoggedIn(CurrentUser user)
	{
	}

	public void userLoggedOut(User user)
	{
	}
}
