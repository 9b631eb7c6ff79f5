/*
 * Sets up what the host system would supply in a test run: it starts RtcPlatform, points the SDK's
 * address lookup at it, and creates SdkService so Robolectric's bindService returns its binder.
 * Expected order: start, then init or client.initialize, then device for each user, then stop.
 * device() fetches a capability token for the user and registers through the shared client. await
 * pumps the main looper while polling a condition.
 */
package rtc.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jni.http.HttpManager;
import jni.http.RtcHttpClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import platform.RtcPlatform;
import rtc.sdk.clt.RtcClientImpl;
import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.Device;
import rtc.sdk.impl.SdkService;

/**
 * The host's part in tests: the platform stand-in, the SdkService that the system would create
 * and bind, and a main looper that runs while a test waits.
 */
public class Host {
	/**
	 * Built with the same app ID and key the token requests use, so the platform accepts them.
	 */
	public final RtcPlatform platform = new RtcPlatform(RtcHttpClient.APPLICATIONID, RtcHttpClient.APP_Key);
	public final Application app = RuntimeEnvironment.getApplication();
	public final RtcClientImpl client = new RtcClientImpl();
	private ServiceController<SdkService> service;
	private final List<Device> devices = new ArrayList<Device>();

	public void start() throws Exception {
		platform.start();
		RtcConst.bAddressCfg = true;
		// With bAddressCfg set, the SDK's server-domain lookup goes to the platform's HTTP
		// address.
		RtcConst.getServerDomain = "http://" + platform.address();
		service = Robolectric.buildService(SdkService.class).create();
		// No system creates the service here, so Robolectric is told to hand this binder to any
		// bindService for that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SdkService.class),
				service.get().onBind(null));
	}

	/** initialises the client; the events hold onInit's result */
	public Events init() {
		Events events = new Events();
		client.initialize(app, events);
		await(() -> events.has("onInit"));
		return events;
	}

	public String token(String user) throws Exception {
		// The token comes from the platform over HttpManager and is passed to the device as
		// acc.pwd.
		JSONObject request = HttpManager.getInstance().CreateTokenJson(1, user, RtcHttpClient.grantedCapabiltyID, "");
		JSONObject answer = (JSONObject) HttpManager.getInstance()
				.getCapabilityToken(request, RtcHttpClient.APPLICATIONID, RtcHttpClient.APP_Key).getObject();
		return answer.getString("capabilityToken");
	}

	/** a device of the user, registered; extra: more parameters, such as "acc.type" */
	public Device device(String user, Events events, String extra) throws Exception {
		JSONObject params = new JSONObject(extra);
		// These keys are put after extra is parsed, so they override any same-named keys in extra.
		params.put("acc.appid", RtcHttpClient.APPLICATIONID).put("acc.user", user).put("acc.pwd", token(user));
		Device device = client.createDevice(params.toString(), events);
		// Recorded before the wait, so stop releases the device even if registration times out.
		devices.add(device);
		// If no "state 200" line arrives, await throws after 10 s.
		await(() -> events.has("state 200"));
		return device;
	}

	/**
	 * Lets stop skip a second client.release after a test called releaseClient.
	 */
	private boolean released;

	public void releaseClient() {
		client.release();
		released = true;
	}

	public void stop() {
		// Teardown order: devices, then the client, then the service, then the platform.
		for (Device device : devices)
			device.release();
		if (!released)
			client.release();
		service.destroy();
		platform.stop();
		// Static RtcConst values are restored so the next test starts from the defaults.
		RtcConst.bAddressCfg = false;
		RtcConst.UEType_Current = RtcConst.UEType_Phone;
	}

	/** waits up to 10 s for the condition, running the main looper meanwhile */
	public static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			// Runs queued main-looper tasks, which Robolectric doesn't run while the test thread
			// is busy here; the condition is checked first, so one already true returns without
			// idling.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt turns into a test failure instead of ending the wait early.
				throw new AssertionError(e);
			}
		}
	}
}
