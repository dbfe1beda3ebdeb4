package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenFeint library's score (the service is gone): the service keeps the best
 * score per leaderboard id.
 */
public class Score
{
	public interface SubmitToCB
	{
		void onSuccess(boolean newHighScore);
	}

	/** The best score submitted to each leaderboard id. */
	public static final Map<String, Long> bests = new HashMap<String, Long>();

	public long score;

	public Score(long score)
	{
		this.score = score;
	}

	// A new high score is one that beats the best held for the leaderboard (any first score).
	public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
	{
		Long best = bests.get(leaderboard.id);
		boolean newHighScore = best == null || score > best;
		if (newHighScore)
		{
			bests.put(leaderboard.id, score);
		}
		cb.onSuccess(newHighScore);
	}
}
