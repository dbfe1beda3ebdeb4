package com.openfeint.api.ui;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenFeint library's dashboard (the service is gone): opening one tells the
 * delegate it appeared; it stays open (nothing closes it).
 */
public class Dashboard
{
	/** Each dashboard opened, in order: "main", "achievements" or "leaderboards". */
	public static final List<String> opened = new ArrayList<String>();

	public static void open()
	{
		show("main");
	}

	public static void openAchievements()
	{
		show("achievements");
	}

	public static void openLeaderboards()
	{
		show("leaderboards");
	}

	private static void show(String which)
	{
		opened.add(which);
		OpenFeint.delegate.onDashboardAppear();
	}
}
