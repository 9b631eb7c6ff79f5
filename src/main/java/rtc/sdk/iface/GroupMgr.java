package rtc.sdk.iface;

/**
 * Group calls: actions 257 to 277; answers come through GroupCallListener.onResponse.
 */
public interface GroupMgr {
	/**
	 * The answer comes later through onResponse, with the same action.
	 */
	int groupCall(int action, String parameters);

	void setGroupCallListener(GroupCallListener inListener);
}
