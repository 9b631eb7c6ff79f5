package rtc.sdk.iface;

/**
 * A registered device (logged-in account).
 */
public interface Device {
	void setDeviceListener(DeviceListener inListener);

	/** Places a call; parameters: {"uri": remote SIP URI, "t": call type, "ci": call info}. */
	Connection connect(String parameters, ConnectionListener inListener);

	/** Ends all of this device's calls. */
	void disConnectAll();

	GroupMgr getGroup();

	/**
	 * The outcome arrives through onSendIm: 200 when delivered, 404 when there is no such user.
	 */
	int sendIm(String to, String mime, String content);

	/** Online status of users; the answer comes through DeviceListener.onQueryStatus. */
	int queryStatus(String parameters);

	/**
	 * Ends this device's calls with 200, unregisters it and stops its worker thread.
	 */
	void release();
}
