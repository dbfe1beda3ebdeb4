package com.openfeint.api.resource;

/**
 * Stand-in for the OpenFeint library's logged-in user (the service is gone).
 */
public class CurrentUser extends User
{
	public CurrentUser(String id, String name)
	{
		super(id, name);
	}
}
