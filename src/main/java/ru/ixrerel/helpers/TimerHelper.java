/*
 * Logs the elapsed wall-clock seconds between calls, using one static timestamp shared by all
 * callers.
 */
package ru.ixrerel.helpers;

import android.util.Log;

public class TimerHelper {

	private static long time;

	private static final String TAG = "App.Timer";

	public static void startTimer() {
		time = System.currentTimeMillis();
	}

	public static void reportElapsedTime(String title) {
		long newTime = System.currentTimeMillis();
		Log.d(TAG , title + " " + (newTime - time)/1000.0);
		// Resets the mark, so successive reports give per-step times. For example, 1500 ms logs
		// 1.5.
		time = newTime;
	}
}
