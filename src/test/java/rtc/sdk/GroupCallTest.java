/*
 * Exercises group calls through GroupMgr with two registered devices, alice and bob, each
 * listening through its own Events. Each action goes out as groupCall(code, payload): the int it
 * returns is the immediate verdict (0 accepted, -1 refused in these tests), and the result arrives
 * later as a "response <code> <json>" line. createGroup drives the shared setup: alice invites
 * bob, bob answers, and alice's reply yields the group ID. Most tests then issue further actions
 * and parse the replies through response().
 */
package rtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.GroupMgr;

/** Group calls through GroupMgr, against the platform's conference stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh Host and fresh Events.
	 */
	private final Host host = new Host();
	private final Events alice = new Events();
	private final Events bob = new Events();
	private GroupMgr aliceGroup;
	private GroupMgr bobGroup;

	@Before
	public void start() throws Exception {
		host.start();
		// The client is initialised and onInit awaited before any device is created.
		host.init();
		aliceGroup = host.device("alice", alice, "{}").getGroup();
		aliceGroup.setGroupCallListener(alice);
		bobGroup = host.device("bob", bob, "{}").getGroup();
		bobGroup.setGroupCallListener(bob);
	}

	@After
	public void stop() {
		host.stop();
		// gCreater is static and gets set during group creation; clearing it stops one test's
		// creator leaking into the next, where inviteReachesAMemberWhoseIdEndsTheCreators waits
		// for its own prefix.
		RtcConst.gCreater = "";
	}

	/** the answer to a group action */
	private static JSONObject response(Events events, int action) throws Exception {
		// The trailing space stops code 25 from matching lines for 258; the rest of the line after
		// the prefix is parsed as JSON.
		String prefix = "response " + action + " ";
		// If a reply to the same code is already recorded, the wait ends at once and find returns
		// the newest such line.
		Host.await(() -> events.has(prefix));
		return new JSONObject(events.find(prefix).substring(prefix.length()));
	}

	/** alice creates a video group with bob, and bob answers; the group's ID */
	private String createGroup() throws Exception {
		// The password "pw" set here is the one joinNeedsThePassword must supply.
		assertEquals(0, aliceGroup.groupCall(257, "{\"gvcinviteeList\":\"bob\",\"gvcname\":\"team\",\"gvctype\":11,\"gvcpassword\":\"pw\"}"));
		Host.await(() -> bob.has("create"));
		bob.call.accept(3);
		// The whole notify line must match exactly, key order included; memberStatus 2 is what
		// alice sees once bob has answered.
		Host.await(() -> alice.has("notify [{\"memberStatus\":2,\"appAccountID\":\"bob\"}]"));
		// The group ID comes from alice's reply to 257, which arrives after bob's notify.
		return response(alice, 257).getString("callId");
	}

	private JSONArray members(Events events, GroupMgr group) throws Exception {
		// The return value is ignored here; only the asynchronous reply is read.
		group.groupCall(258, null);
		return response(events, 258).getJSONArray("memberInfoList");
	}

	@Test
	public void createCallsTheMembersAndTheCreatorAnswersByItself() throws Exception {
		String id = createGroup();
		// The creator gets a "create" line of her own, marked grpinviter, for her own leg.
		JSONObject created = new JSONObject(alice.find("create ").substring("create ".length()));
		assertTrue(created.getBoolean("grpinviter"));
		assertEquals(id, created.getString("grpid"));
		assertEquals("team", created.getString("kgrpname"));
		assertTrue(alice.has("notify [{\"memberStatus\":2,\"appAccountID\":\"alice\"}]"));
		JSONObject invited = new JSONObject(bob.find("create ").substring("create ".length()));
		assertFalse(invited.getBoolean("grpinviter"));
		assertEquals(11, invited.getInt("grptype"));
		assertEquals(3, invited.getInt("t"));
		// bob's own answer makes his device fetch the member list
		assertEquals(2, response(bob, 258).getJSONArray("memberInfoList").length());
	}

	@Test
	public void memberListMapsIdsBackToUsers() throws Exception {
		// gCreater holds the creator in RTC ID form, "1-alice~…", the shape
		// RtcRules.userApp2Rtc_new produces.
		createGroup();
		JSONArray list = members(alice, aliceGroup);
		assertEquals("alice", list.getJSONObject(0).getString("appAccountID"));
		assertEquals("bob", list.getJSONObject(1).getString("appAccountID"));
		assertEquals(2, list.getJSONObject(1).getInt("memberStatus"));
		assertTrue(RtcConst.gCreater.startsWith("1-alice~"));
	}

	@Test
	public void inviteAndKick() throws Exception {
		createGroup();
		Events carol = new Events();
		// carol registers only after the group exists, so her only way in is the invite.
		host.device("carol", carol, "{}").getGroup().setGroupCallListener(carol);
		aliceGroup.groupCall(259, "carol");
		assertEquals(0, response(alice, 259).getInt("code"));
		Host.await(() -> carol.has("create"));

		aliceGroup.groupCall(260, "bob");
		assertEquals(0, response(alice, 260).getInt("code"));
		Host.await(() -> alice.has("notify [{\"memberStatus\":3,\"appAccountID\":\"bob\"}]"));
		// Once bob is kicked, his device refuses the member-list request synchronously.
		assertEquals(-1, bobGroup.groupCall(258, null));
	}

	@Test
	public void inviteReachesAMemberWhoseIdEndsTheCreators() throws Exception {
		Events creator = new Events();
		// The creator's RTC ID "1-team1-bob~…" has bob's own prefix "1-bob" as its tail, so this
		// checks that inviting "bob" still reaches bob's device.
		GroupMgr group = host.device("team1-bob", creator, "{}").getGroup();
		group.setGroupCallListener(creator);
		group.groupCall(257, "{\"gvcinviteeList\":\"alice\",\"gvctype\":1}");
		Host.await(() -> alice.has("create"));
		alice.call.accept(1);
		// gCreater is set asynchronously after alice accepts, so the invite waits for it.
		Host.await(() -> RtcConst.gCreater.startsWith("1-team1-bob~"));
		group.groupCall(259, "bob");
		Host.await(() -> bob.has("create"));
	}

	@Test
	public void joinNeedsThePassword() throws Exception {
		String id = createGroup();
		Events carol = new Events();
		GroupMgr carolGroup = host.device("carol", carol, "{}").getGroup();
		carolGroup.setGroupCallListener(carol);
		carolGroup.groupCall(263, "{\"grpid\":\"" + id + "\",\"gvccreator\":false,\"gvcpassword\":\"wrong\"}");
		// A wrong password gets a 403 reply; retrying with "pw" then brings carol's "create" line.
		assertEquals(403, response(carol, 263).getInt("code"));
		carolGroup.groupCall(263, "{\"grpid\":\"" + id + "\",\"gvccreator\":false,\"gvcpassword\":\"pw\"}");
		Host.await(() -> carol.has("create"));
	}

	@Test
	public void streamsAndDisplay() throws Exception {
		createGroup();
		aliceGroup.groupCall(261, "[{\"member\":\"bob\",\"downVideoState\":0}]");
		assertEquals(0, response(alice, 261).getInt("code"));
		assertEquals(0, members(alice, aliceGroup).getJSONObject(1).getInt("downVideoState"));

		aliceGroup.groupCall(265, "{\"screenSplit\":4}");
		assertEquals(4, response(alice, 265).getJSONObject("display").getInt("screenSplit"));
	}

	@Test
	public void recordingAndLocalFiles() throws Exception {
		String id = createGroup();
		aliceGroup.groupCall(272, "{\"recordAction\":1}");
		assertEquals(0, response(alice, 272).getInt("code"));
		aliceGroup.groupCall(273, "{\"callID\":\"" + id + "\"}");
		assertEquals(1, response(alice, 273).getJSONObject("recordStatus").getInt("recordAction"));

		aliceGroup.groupCall(275, "{\"fileName\":\"meeting.mp4\"}");
		String file = response(alice, 275).getString("fileId");
		aliceGroup.groupCall(276, "{\"fileId\":\"" + file + "\",\"shared\":1}");
		assertEquals(0, response(alice, 276).getInt("code"));
		aliceGroup.groupCall(277, "{}");
		JSONObject record = response(alice, 277).getJSONArray("fileList").getJSONObject(0);
		assertEquals("meeting.mp4", record.getString("fileName"));
		assertEquals(1, record.getInt("shared"));
	}

	@Test
	public void groupListAndClose() throws Exception {
		String id = createGroup();
		aliceGroup.groupCall(264, null);
		assertEquals(id, response(alice, 264).getJSONArray("gvcList").getJSONObject(0).getString("callId"));

		aliceGroup.groupCall(262, null);
		assertEquals(0, response(alice, 262).getInt("code"));
		// Closing takes effect asynchronously, so this polls until both devices refuse the
		// member-list request.
		Host.await(() -> aliceGroup.groupCall(258, null) == -1 && bobGroup.groupCall(258, null) == -1);
	}

	@Test
	public void actionsFollowTheGroupState() throws Exception {
		// Before any group exists the request is refused; afterwards alice cannot create a second
		// group, nor can bob join one.
		assertEquals(-1, aliceGroup.groupCall(258, null));
		createGroup();
		assertEquals(-1, aliceGroup.groupCall(257, "{\"gvcinviteeList\":\"bob\"}"));
		assertEquals(-1, bobGroup.groupCall(263, "{}"));
	}
}
