/*
 * Gives this device one random UUID string on the first getUDID call and stores it in private
 * preferences, so every later call, even after a restart, returns that same value.
 */
package rtc.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's terminal serial: made once, then kept in the app's preferences.
 */
public class UuID {
	private static final String PREFS = "rtc_sdk";
	private static final String KEY = "udid";
	private static UuID instance = null;

	public static synchronized UuID getInstance() {
		if (instance == null) {
			instance = new UuID();
		}
		return instance;
	}

	public synchronized String getUDID(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = prefs.getString(KEY, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// commit writes synchronously, so the value is stored before it is returned.
			prefs.edit().putString(KEY, udid).commit();
		}
		return udid;
	}
}
