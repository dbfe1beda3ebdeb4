package com.openfeint.api.resource;

/**
 * Stand-in for the OpenFeint library's achievement (the service is gone): it completes at 100
 * percent.
 */
public class Achievement
{
	public interface UpdateProgressionCB
	{
		void onSuccess(boolean completed);
	}

	public String id;

	public Achievement(String id)
	{
		this.id = id;
	}

	public void updateProgression(float percent, UpdateProgressionCB cb)
	{
		cb.onSuccess(percent >= 100);
	}
}
