/*
 * Callbacks for group-call answers, notifications and the call a group creates.
 */
package rtc.sdk.iface;

public interface GroupCallListener {
	void onResponse(int action, String parameters);

	void onNotify(String parameters);

	void onCreate(Connection call);
}
