/*
 * Checks, under Robolectric, what RtcClientImpl passes to the engine for media settings, and how
 * it routes call audio. Each setter is expected to log "OptVal <id> <json>" under the tag JniLib,
 * so options(id) collects those JSON strings in order and lastOption parses the newest. The tests
 * shape the device through ShadowBuild and the terminal type through the static
 * RtcConst.UEType_Current, which restore() puts back after each test.
 */
package rtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import rtc.sdk.clt.RtcClientImpl;
import rtc.sdk.common.RtcConst;

/** Media settings, speaker routing and the high-resolution check. */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsTest {
	private final RtcClientImpl client = new RtcClientImpl();

	@Before
	public void clearLog() {
		// Clears the shadow log so that options() sees only the lines logged by this test.
		ShadowLog.clear();
	}

	@After
	public void restore() {
		// UEType_Current is static and some tests set it to "PC"; without this reset, later tests
		// would get the PC's video sizes.
		RtcConst.UEType_Current = RtcConst.UEType_Phone;
	}

	/** the values that the engine received for one option, in order */
	static List<String> options(int id) {
		List<String> values = new java.util.ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JniLib")) {
			// The trailing space keeps id 100 from also matching the lines for 1000, 1001 and so
			// on.
			if (item.msg.startsWith("OptVal " + id + " "))
				values.add(item.msg.substring(("OptVal " + id + " ").length()));
		}
		return values;
	}

	static JSONObject lastOption(int id) throws Exception {
		List<String> values = options(id);
		// Throws when the option was never logged, since get(-1) on an empty list fails.
		return new JSONObject(values.get(values.size() - 1));
	}

	@Test
	public void videoSizeFollowsTheTerminalType() throws Exception {
		// A phone gets CIF with its sides swapped, w 288 and h 352, while a PC gets 352 by 288.
		client.setVideoAttr(0);
		JSONObject phone = lastOption(1002);
		assertEquals(288, phone.getInt("w"));
		assertEquals(352, phone.getInt("h"));

		RtcConst.UEType_Current = "PC";
		client.setVideoAttr(0);
		JSONObject pc = lastOption(1002);
		assertEquals(352, pc.getInt("w"));
		assertEquals(288, pc.getInt("h"));
		// setVideoAttr also keeps the chosen index in RtcConst.Video_Resolution.
		assertEquals(0, RtcConst.Video_Resolution);
	}

	@Test
	public void highResolutionsFollowTheDeviceAndUnknownOnesTakeVga() throws Exception {
		// not listed, and the CPU frequency can't be read here: VGA at most
		client.setVideoAttr(4);
		// Asked for 1080P (4) on an unlisted device, the size falls back to VGA, again with its
		// sides swapped: 480 by 640.
		assertEquals(480, lastOption(1002).getInt("w"));
		assertEquals(640, lastOption(1002).getInt("h"));
		// A pair listed in RtcConst.sDevicesOf4CIF unlocks higher sizes; for index 4 on this phone
		// the test expects 576 by 704, not full 1080P.
		ShadowBuild.setManufacturer("Xiaomi");
		ShadowBuild.setModel("MI 4LTE");
		client.setVideoAttr(4);
		assertEquals(576, lastOption(1002).getInt("w"));
		assertEquals(704, lastOption(1002).getInt("h"));
		client.setVideoAttr(6);
		assertEquals(1280, lastOption(1002).getInt("w"));
		// An index outside the table, such as -1, also ends at VGA.
		client.setVideoAttr(-1);
		assertEquals(480, lastOption(1002).getInt("w"));
		assertEquals(640, lastOption(1002).getInt("h"));
	}

	@Test
	public void manufacturerWorkaroundTurnsCifIntoQvga() throws Exception {
		// This manufacturer and board are expected to turn a PC's CIF into 320 by 240.
		ShadowBuild.setManufacturer("TP-LINK");
		ShadowBuild.setDevice("rk30sdk");
		RtcConst.UEType_Current = "PC";
		client.setVideoAttr(0);
		assertEquals(320, lastOption(1002).getInt("w"));
		assertEquals(240, lastOption(1002).getInt("h"));
	}

	@Test
	public void codecsAdaptationAndLog() throws Exception {
		client.setAudioCodec(1);
		List<String> audio = options(1000);
		// setAudioCodec logs four codec entries; the fourth is the chosen one, iLBC, with enable
		// 3.
		assertEquals(4, audio.size());
		JSONObject chosen = new JSONObject(audio.get(3));
		assertEquals("iLBC", chosen.getString("name"));
		assertEquals(3, chosen.getInt("enable"));

		// Video codec 2 is expected to be hardware H264, with hw 1 and enable 3.
		client.setVideoCodec(2);
		JSONObject h264 = new JSONObject(options(1001).get(0));
		assertEquals("H264", h264.getString("name"));
		assertEquals(1, h264.getInt("hw"));
		assertEquals(3, h264.getInt("enable"));

		client.setVideoAdapt(5);
		// An adaptation mode of 5 is refused and nothing reaches the engine, while 0 is sent as
		// adapt 0.
		assertTrue(options(1003).isEmpty());
		client.setVideoAdapt(0);
		assertEquals(0, lastOption(1003).getInt("adapt"));

		client.enableLog("/tmp/engine.log");
		assertEquals("/tmp/engine.log", lastOption(100).getString("file"));
		// An empty file name turns the engine log off, and it is sent as enable 0.
		client.enableLog("");
		assertEquals(0, lastOption(100).getInt("enable"));
	}

	@Test
	public void speakerOnAndOff() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		client.enableSpeaker(audio, true);
		assertTrue(audio.isSpeakerphoneOn());
		// On a build that is not listed, the speaker uses MODE_IN_COMMUNICATION and the earpiece
		// uses MODE_IN_CALL.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		client.enableSpeaker(audio, false);
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
	}

	@Test
	public void listedDevicesKeepCommunicationModeForTheEarpiece() {
		// With this fingerprint both modes move one step: the speaker uses MODE_NORMAL and the
		// earpiece keeps MODE_IN_COMMUNICATION.
		ShadowBuild.setFingerprint("Xiaomi/aries/aries:4.4.4");
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		client.enableSpeaker(audio, true);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		client.enableSpeaker(audio, false);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
	}

	@Test
	public void highResolutionForListedDevicesOnly() {
		ShadowBuild.setManufacturer("Xiaomi");
		ShadowBuild.setModel("MI 4LTE");
		assertTrue(client.isHighResolutionSupported());

		ShadowBuild.setModel("unlisted");
		// not listed: decided by the CPU, whose frequency can't be read here
		assertFalse(client.isHighResolutionSupported());
		// The CPU fallback records the model and the core count in RtcConst.deviceInfo, the field
		// that the call record carries.
		assertTrue(RtcConst.deviceInfo.startsWith("unlisted numCore is"));
	}
}
