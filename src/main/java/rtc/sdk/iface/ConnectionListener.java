/*
 * Callbacks that report a call's progress, its video and its network status.
 */
package rtc.sdk.iface;

public interface ConnectionListener {
	void onConnecting();

	void onConnected();

	void onDisconnected(int code);

	void onVideo();

	void onNetStatus(int msg, String info);
}
