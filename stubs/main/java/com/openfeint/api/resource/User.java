package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenFeint library's user (the service is gone): an id, a name and the friends
 * the service holds for it.
 */
public class User
{
	public interface GetFriendsCB
	{
		void onSuccess(List<User> friends);
	}

	public String name;
	public final List<User> friends = new ArrayList<User>();

	private String m_id;

	public User(String id, String name)
	{
		m_id = id;
		this.name = name;
	}

	public String userID()
	{
		return m_id;
	}

	// Answers at once with a copy of the friends, so the caller may sort it.
	public void getFriends(GetFriendsCB cb)
	{
		cb.onSuccess(new ArrayList<User>(friends));
	}
}
