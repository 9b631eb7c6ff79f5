package jni.util;

import android.util.Log;

public class Utils {
	/**
	 * Writes one line to the Android log; level is an android.util.Log priority.
	 */
	public static void PrintLog(int level, String tag, String msg) {
		// String.valueOf lets a null message log as "null".
		Log.println(level, tag, String.valueOf(msg));
	}
}
