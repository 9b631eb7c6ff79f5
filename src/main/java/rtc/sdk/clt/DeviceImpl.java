package rtc.sdk.clt;

import rtc.sdk.core.RtcAccount;
import rtc.sdk.iface.DeviceListener;

/**
 * The device that RtcClientImpl.createDevice hands an app.
 */
public class DeviceImpl extends RtcAccount {
	/** @return 1 when the registration was sent, -1 when the parameters can't be used */
	public int init(String parameters, DeviceListener inListener) {
		// Set before initAccount starts registering, so the registration's state reports already
		// have a listener.
		setDeviceListener(inListener);
		return initAccount(parameters);
	}
}
