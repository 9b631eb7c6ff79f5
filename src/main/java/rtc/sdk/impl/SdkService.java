package rtc.sdk.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import rtc.sdk.core.RtcNetwork;

/**
 * Bound by an initialised client: it follows the device's network while the client lives.
 */
public class SdkService extends Service {
	private final IBinder mBinder = new Binder();
	/**
	 * One network watcher per service instance: it starts in onCreate and stops in onDestroy.
	 */
	private final RtcNetwork mNetwork = new RtcNetwork();

	@Override
	public void onCreate() {
		super.onCreate();
		mNetwork.initCurrentNetwork(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A plain Binder: clients bind only to keep the service, and so its watcher, alive.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Released before super.onDestroy, while the service's context is still in place.
		mNetwork.release();
		super.onDestroy();
	}
}
