/*
 * Stand-in for the native SIP/media engine (not the real engine): the option call only logs what
 * the SDK set, under the tag "JniLib", so that a run shows it.
 */
package jni.sip;

import android.util.Log;

public class JniLib {
	public static int OptVal(int id, String value) {
		Log.i("JniLib", "OptVal " + id + " " + value);
		return 0;
	}
}
