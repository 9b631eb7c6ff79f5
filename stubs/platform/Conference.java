/*
 * Stand-in for the RTC platform's conference server (not the real one): group calls, kept in
 * memory.
 */
package platform;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Conference {
	private final RtcPlatform platform;

	Conference(RtcPlatform platform) {
		this.platform = platform;
	}

	JSONObject handle(String method, List<String> path, String body) throws JSONException {
		return platform.result(404, "no such resource");
	}
}
