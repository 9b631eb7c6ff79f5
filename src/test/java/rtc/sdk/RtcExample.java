package rtc.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rtc.sdk.common.RtcConst;
import rtc.sdk.core.RtcRules;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.Device;

/**
 * The README's example: an app's flow against the platform stand-in, printing each callback.
 * Run it with: mvn -q test -Dtest=RtcExample
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {
	@Test
	public void run() throws Exception {
		// the host's part: the platform stand-in, the SDK's address server pointed at it
		// (RtcConst.bAddressCfg and getServerDomain), and SdkService for bindService
		Host host = new Host();
		host.start();

		Events client = new Events("client");
		host.client.initialize(host.app, client);
		// Devices are created only after onInit has arrived.
		Host.await(() -> client.has("onInit"));

		// each device gets its user's capability token, then registers
		Events alice = new Events("alice");
		Events bob = new Events("bob");
		Device aliceDevice = host.device("alice", alice, "{}");
		Device bobDevice = host.device("bob", bob, "{}");

		Events aliceCall = new Events("alice's call");
		Events bobCall = new Events("bob's call");
		String bobUri = RtcRules.UserToRemoteUri_new("bob", RtcConst.UEType_Phone);
		Connection call = aliceDevice.connect("{\"uri\":\"" + bobUri + "\",\"t\":1}", aliceCall);
		// bob.call is set by bob's onNewCall; waiting makes sure it is there before it is used.
		Host.await(() -> bob.call != null);
		// The listener goes on before accept, so bobCall records the call from the answer onwards.
		bob.call.setIncomingListener(bobCall);
		bob.call.accept(1);
		Host.await(() -> aliceCall.has("connected"));

		aliceDevice.sendIm(bobUri, "text/plain", "hello bob");
		bobDevice.sendIm(RtcRules.UserToRemoteUri_new("alice", RtcConst.UEType_Phone), "text/plain", "hello alice");
		// Both messages travel asynchronously, so the wait covers both.
		Host.await(() -> bob.has("receiveIm") && alice.has("receiveIm"));

		call.disconnect();
		// Waits for the far side to see the hangup before releasing.
		Host.await(() -> bobCall.has("disconnected"));

		// releases both devices and the client
		host.stop();
	}
}
