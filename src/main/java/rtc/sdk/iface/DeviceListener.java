/*
 * Callbacks for a device's state, sent and received messages, incoming calls and status queries.
 */
package rtc.sdk.iface;

public interface DeviceListener {
	void onDeviceStateChanged(int result);

	void onSendIm(int nStatus);

	void onReceiveIm(String from, String mime, String content);

	void onNewCall(Connection call);

	void onQueryStatus(int status, String paramers);
}
