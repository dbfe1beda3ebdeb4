package com.openfeint.api.resource;

/**
 * Stand-in for the OpenFeint library's leaderboard (the service is gone): its id.
 */
public class Leaderboard
{
	public String id;

	public Leaderboard(String id)
	{
		this.id = id;
	}
}
