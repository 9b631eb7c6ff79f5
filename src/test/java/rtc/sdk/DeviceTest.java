/*
 * Drives a client and its devices end to end against a local platform that Host runs: init,
 * device, token and releaseClient take the app's initialise, register and release steps. Events
 * records each callback as a line of text such as "state 200" or "disconnected 603", read through
 * has, find and lines, and Host.await waits until a condition holds. RtcConst is static and shared
 * by both devices of the process, so tests check its fields right after the step that sets them.
 */
package rtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jni.http.HttpManager;
import jni.http.RtcHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid;

import rtc.sdk.common.RtcConst;
import rtc.sdk.core.RestMgr;
import rtc.sdk.core.RtcRules;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.Device;

/** A client and its devices against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * host runs the platform and the client; alice and bob collect two users' device callbacks,
	 * and bob.call holds the call offered to bob's device.
	 */
	private final Host host = new Host();
	private final Events alice = new Events();
	private final Events bob = new Events();

	@Before
	public void start() throws Exception {
		host.start();
		// The flag is static and inCallControls clears it, so it is set again before every test.
		VideoCaptureDeviceInfoAndroid.bHaveCamera = true;
	}

	@After
	public void stop() {
		// Runs after every test, including a failed one, so the next test starts a new platform.
		host.stop();
	}

	private static String uri(String user) {
		// The SIP URI of a user's phone terminal, the form that connect's "uri" and sendIm take.
		return RtcRules.UserToRemoteUri_new(user, RtcConst.UEType_Phone);
	}

	private static String callTo(String user, int type) {
		// With type 3 the calls below carry video; with type 1 they are audio only.
		return "{\"uri\":\"" + uri(user) + "\",\"t\":" + type + "}";
	}

	/** alice calls bob, and bob answers */
	private Connection[] answeredCall(Device from, Events bobCall, int type) {
		// alice's device listener also serves as the caller's call listener, so "connecting" and
		// "connected" land in alice's lines.
		Events aliceCall = alice;
		Connection out = from.connect(callTo("bob", type), aliceCall);
		Host.await(() -> bob.call != null);
		bob.call.setIncomingListener(bobCall);
		bob.call.accept(type);
		// Waits for the caller's "connected" and for the callee's first network report, so the
		// media is up before the test goes on.
		Host.await(() -> aliceCall.has("connected") && bobCall.has("netStatus"));
		return new Connection[] { out, bob.call };
	}

	@Test
	public void initialiseFetchesTheAddressesAndBindsTheService() {
		// onInit 0 means the address fetch worked: REST now points at the platform over plain
		// http, and exactly one service connection is bound.
		assertEquals("onInit 0", host.init().find("onInit"));
		assertEquals("http://" + host.platform.address(), RtcConst.SvrAddr_rest);
		assertEquals(host.platform.address(), RtcConst.SvrAddr_uploadpar);
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void initialiseReportsThePlatformsErrorsAndOldAnswers() {
		String key = RtcHttpClient.APP_Key;
		// A wrong APP_Key gets 403 from the platform, passed on through onInit; finally puts the
		// static key back so that later tests still authenticate.
		RtcHttpClient.APP_Key = "wrong";
		try {
			assertEquals("onInit 403", host.init().find("onInit"));
		} finally {
			RtcHttpClient.APP_Key = key;
		}
		// With the platform's clock 48 hours behind, the answer is refused with 9003, while 47
		// hours is still accepted, so the limit lies between the two.
		host.platform.clockSkewMs = -48L * 3600 * 1000;
		assertEquals("onInit 9003", host.init().find("onInit"));
		host.platform.clockSkewMs = -47L * 3600 * 1000;
		assertEquals("onInit 0", host.init().find("onInit"));
	}

	/** points the address requests at a server that answers each with the body */
	private HttpServer answering(String body) throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		RtcConst.getServerDomain = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
		return server;
	}

	@Test
	public void addressRepliesJoinTheTurnItemsAndMalformedOnesFail() throws Exception {
		String turn = "{\"serverType\":\"%s\",\"transPortType\":\"DEFAULT\",\"address\":%s}";
		// Items of the same type are joined by position with ';': [t1,t2] and [t3,t4,t5] give
		// t1;t3, t2;t4 and t5 alone, since the second list is longer; TURNDNS items are joined in
		// the same way.
		HttpServer server = answering("{\"code\":\"0\",\"reason\":\"OK\",\"serverInfolist\":["
				+ String.format(turn, "TURN", "[\"t1\",\"t2\"]") + "," + String.format(turn, "TURN", "[\"t3\",\"t4\",\"t5\"]") + ","
				+ String.format(turn, "TURNDNS", "[\"d1\",\"d2\"]") + "," + String.format(turn, "TURNDNS", "[\"d3\",\"d4\",\"d5\"]") + "]}");
		assertEquals(0, HttpManager.getInstance().getServerAddress().getStatus());
		server.stop(0);
		assertEquals(List.of("t1;t3", "t2;t4", "t5"), List.of(RtcConst.SvrAddr_TURN));
		// The first joined entry becomes the TURN address in use.
		assertEquals("t1;t3", RtcConst.SvrAddr_turn);
		assertEquals(List.of("d1;d3", "d2;d4", "d5"), List.of(RtcConst.SvrAddr_TURNDNS));

		// A reply with code 0 but no serverInfolist fails with ERROR_JSON_EXCEPTION, both from
		// getServerAddress and through onInit.
		server = answering("{\"code\":\"0\"}");
		assertEquals(HttpManager.ERROR_JSON_EXCEPTION, HttpManager.getInstance().getServerAddress().getStatus());
		assertEquals("onInit " + HttpManager.ERROR_JSON_EXCEPTION, host.init().find("onInit"));
		server.stop(0);
	}

	@Test
	public void tokenIsIssuedOnlyWithTheAppKey() throws Exception {
		host.init();
		assertFalse(host.token("alice").isEmpty());
		// The account id is the account system, '-' and the user: 1-alice.
		JSONObject request = HttpManager.getInstance().CreateTokenJson(1, "alice", "100", "");
		assertEquals("1-alice", request.getString("appAccountID"));
		// The same request with a wrong key is refused with 403.
		assertEquals(403, HttpManager.getInstance().getCapabilityToken(request, RtcHttpClient.APPLICATIONID, "wrong").getStatus());
	}

	@Test
	public void registerReportsTheStateAndRefusesBadParameters() throws Exception {
		host.init();
		// Empty parameters: createDevice returns null and reports ErrParameters (-1005) through
		// the listener; the next call, with usable parameters, registers and reports 200.
		assertNull(host.client.createDevice("{}", alice));
		Host.await(() -> alice.has("state " + RtcConst.ErrParameters));
		host.device("alice", alice, "{}");
		assertEquals("state 200", alice.find("state 200"));
		// last: the device's token becomes the one for every later REST call
		for (String token : new String[] { "forged-token", host.token("bob") }) {
			Events carol = new Events();
			Device device = host.client.createDevice(new JSONObject().put("acc.appid", RtcHttpClient.APPLICATIONID)
					.put("acc.user", "carol").put("acc.pwd", token).toString(), carol);
			Host.await(() -> carol.has("state -1004"));
			// Exactly one callback comes, -1004, with no retry before or after it; each failed
			// device is then released.
			assertEquals(List.of("state -1004"), carol.lines());
			device.release();
		}
	}

	@Test
	public void callPlacedAndAnswered() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		host.device("bob", bob, "{}");
		Events bobCall = new Events();
		// Both sides report video, and the callee's info names the caller by user name, alice, not
		// by URI.
		Connection[] call = answeredCall(a, bobCall, 3);
		assertTrue(alice.lines().containsAll(List.of("connecting", "connected", "video")));
		assertTrue(bobCall.has("video"));
		assertEquals("alice", new JSONObject(call[1].info()).getString("uri"));
		call[0].disconnect();
		// Hanging up on the caller's side reaches the callee as disconnected 200.
		Host.await(() -> bobCall.has("disconnected 200"));
	}

	@Test
	public void callRefusedOrUnansweredOrToNobody() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		Device b = host.device("bob", bob, "{}");
		Events refused = new Events();
		Connection refusedCall = a.connect(callTo("bob", 1), refused);
		Host.await(() -> bob.call != null);
		// A rejection comes back to the caller as 603, and because the call never started, its
		// duration is 0.
		bob.call.reject();
		Host.await(() -> refused.has("disconnected 603"));
		assertEquals(0, refusedCall.getCallDuration());

		// With no listener on bob's device the incoming call goes unanswered, and the caller is
		// still expected to see 603.
		b.setDeviceListener(null);
		Events unanswered = new Events();
		a.connect(callTo("bob", 1), unanswered);
		Host.await(() -> unanswered.has("disconnected 603"));

		Events nobody = new Events();
		// carol has no device, so the call ends with 404.
		a.connect(callTo("carol", 1), nobody);
		Host.await(() -> nobody.has("disconnected 404"));
	}

	@Test
	public void inCallControls() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		host.device("bob", bob, "{}");
		Connection call = answeredCall(a, new Events(), 3)[0];
		call.setMuted(true);
		call.sendDigits('5');
		call.setCamera(1);
		// The local view is a SurfaceView and, with bOpenGL true, the remote one is a
		// GLSurfaceView.
		assertTrue(call.createVideoView(true, host.app, true) instanceof SurfaceView);
		assertTrue(call.createVideoView(false, host.app, true) instanceof GLSurfaceView);
		// The shots and records folders don't exist yet, so picture and recording must create them
		// before they write.
		File picture = new File(folder.getRoot(), "shots/remote.jpg");
		assertEquals(0, call.takeRemotePicture(picture.getPath()));
		assertTrue(picture.exists());
		File record = new File(folder.getRoot(), "records/call.mp4");
		assertEquals(0, call.callRecordStart(record.getPath()));
		assertTrue(record.exists());
		assertEquals(0, call.callRecordStop());
		JSONObject info = new JSONObject(call.info());
		assertEquals("bob", info.getString("uri"));
		// info() gives the remote user and the call id "1".
		assertEquals("1", info.getString("id"));

		VideoCaptureDeviceInfoAndroid.bHaveCamera = false;
		// Without a camera the picture fails with -1; after disconnect, recording fails with -1
		// and info() returns null, while the duration stays non-negative.
		assertEquals(-1, call.takeRemotePicture(picture.getPath()));
		call.disconnect();
		assertTrue(call.getCallDuration() >= 0);
		assertEquals(-1, call.callRecordStart(record.getPath()));
		assertNull(call.info());
	}

	@Test
	public void callRecordIsUploadedWhenTheCallEnds() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		host.device("bob", bob, "{}");
		answeredCall(a, new Events(), 1)[0].disconnect();
		// both devices of this process share the figures: one of the two uploads carries them
		Host.await(() -> host.platform.callLogs().stream().anyMatch(record -> record.has("callID")));
		JSONObject record = host.platform.callLogs().stream().filter(r -> r.has("callID")).findFirst().get();
		assertEquals(1, record.getInt("callType"));
		// The local RTC ID carries the application id between the '~' separators, here 123.
		assertTrue(record.getString("local_acc_uri").contains("~123~"));
		assertEquals("127.0.0.1", record.getString("ice_rip"));
		assertEquals(0, record.getInt("avgPlr"));
	}

	@Test
	public void instantMessagesBothWaysAndToNobody() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		Device b = host.device("bob", bob, "{}");
		a.sendIm(uri("bob"), "text/plain", "hello");
		// The sender gets 200 and the receiver sees the sender's user name, not its URI.
		Host.await(() -> bob.has("receiveIm alice text/plain hello") && alice.has("sendIm 200"));
		b.sendIm(uri("alice"), "text/plain", "hi");
		Host.await(() -> alice.has("receiveIm bob text/plain hi"));
		a.sendIm(uri("carol"), "text/plain", "anyone?");
		// A message to a user without a device fails with 404 through onSendIm.
		Host.await(() -> alice.has("sendIm 404"));
	}

	@Test
	public void userStatus() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		host.device("bob", bob, "{}");
		String bobId = RtcRules.userApp2Rtc_new("bob", RtcHttpClient.APPLICATIONID, RtcConst.UEType_Phone);
		String carolId = RtcRules.userApp2Rtc_new("carol", RtcHttpClient.APPLICATIONID, RtcConst.UEType_Phone);
		// One query carries both comma-separated RTC IDs; userStatusList answers in the same
		// order: bob online, carol offline.
		a.queryStatus(HttpManager.getInstance().CreateQueryUserStatus(bobId + "," + carolId, 0).toString());
		Host.await(() -> alice.has("queryStatus"));
		JSONObject answer = new JSONObject(alice.find("queryStatus 0 ").substring("queryStatus 0 ".length()));
		assertEquals("online", answer.getJSONArray("userStatusList").getJSONObject(0).getString("presence"));
		assertEquals("offline", answer.getJSONArray("userStatusList").getJSONObject(1).getString("presence"));
	}

	private void network(int type, NetworkInfo.State state) {
		// Sends the app the broadcast that a connectivity change would carry, so that the network
		// tracking started with SdkService sees it.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	@Test
	public void networkChangeReregisters() throws Exception {
		host.init();
		host.device("alice", alice, "{}");
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		Host.await(() -> alice.lines().lastIndexOf("state 200") > 0);
		// A new WiFi connection drops the registration (-1002), then registers again (200).
		assertEquals(List.of("state 200", "state -1002", "state 200"), alice.lines());
		// networkStatus is 1 while a network is up and 0 once none is left.
		assertEquals(1, RtcConst.networkStatus);
	}

	@Test
	public void sameNetworkAgainIsPoorAndNoNetworkIsToldApart() throws Exception {
		host.init();
		host.device("alice", alice, "{}");
		WifiInfo accessPoint = ShadowWifiInfo.newInstance();
		// With a fixed access point, a second identical WiFi report is treated as the same network
		// and reported as -1003, not as a fresh change.
		shadowOf(accessPoint).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(accessPoint);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		Host.await(() -> alice.has("state -1002"));
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		Host.await(() -> alice.has("state -1003"));
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is marked disconnected too, so losing WiFi leaves no network at all: -1001.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		Host.await(() -> alice.has("state -1001"));
		assertEquals(0, RtcConst.networkStatus);

		// a device without WiFi gets a mobile network
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// With no WiFi info at all, a mobile connection counts as a change again, so a -1002
		// follows the -1001.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		Host.await(() -> alice.lines().lastIndexOf("state -1002") > alice.lines().indexOf("state -1001"));
	}

	@Test
	public void unreachableProxyFailsOverToTheBackup() throws Exception {
		host.init();
		// A proxy on port 1 can't be reached, so the first registration fails with 500; the client
		// then registers through the platform's backup proxy, which becomes RtcConst.SvrAddr.
		host.device("alice", alice, "{\"acc.svr\":\"127.0.0.1:1\"}");
		assertEquals(List.of("state 500", "state 200"), alice.lines());
		assertEquals(host.platform.backupProxy(), RtcConst.SvrAddr);
	}

	@Test
	public void secondLoginKicksTheFirstAndOtherTerminalsAreTold() throws Exception {
		host.init();
		host.device("alice", alice, "{}");
		Events phone = new Events();
		host.device("alice", phone, "{}");
		// A second Phone login of alice kicks the first with -1500; a PC login of alice then tells
		// the phone terminal already logged in with -1501.
		Host.await(() -> alice.has("state -1500"));
		host.device("alice", new Events(), "{\"acc.type\":\"PC\"}");
		Host.await(() -> phone.has("state -1501"));
	}

	@Test
	public void releaseEndsCallsAndUnregisters() throws Exception {
		host.init();
		Device a = host.device("alice", alice, "{}");
		Device b = host.device("bob", bob, "{}");
		Events bobCall = new Events();
		answeredCall(a, bobCall, 1);
		// getGroup's object is a RestMgr with its own worker looper; release must end that thread
		// as well as the call.
		Thread worker = ((RestMgr) a.getGroup()).getWorkLooper().getThread();
		a.release();
		Host.await(() -> bobCall.has("disconnected 200") && !worker.isAlive());
		Events toAlice = new Events();
		// After release alice is no longer registered, so calling her fails with 404.
		b.connect(callTo("alice", 1), toAlice);
		Host.await(() -> toAlice.has("disconnected 404"));
		host.releaseClient();
		// Releasing the client unbinds the service and leaves the client uninitialised, so
		// createDevice returns null again.
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
		assertFalse(host.client.isInitialized());
		assertNull(host.client.createDevice("{}", new Events()));
	}
}
