package com.zalvaria.wnotify.util;

import java.util.ArrayList;

/**
 * Process-wide state of the notification list: how many notifications arrived unseen, their
 * lines for the inbox-style notification, and whether the list is on screen.
 */
public class TrackUI {
	public static int numMessages = 0;
	public static ArrayList<String> inbox = new ArrayList<String>();
	private static boolean activityVisible = false;

	public static void activityCreated() {
		activityVisible = true;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}
}
