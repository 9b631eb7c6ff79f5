/*
 * Stand-in for the RTC platform's conference server (not the real one): group calls kept in
 * memory. It calls the members through the engine stand-in's loopback network, follows their
 * legs, and tells the members of every change of member status.
 */
package platform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jni.sip.SipNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Conference implements SipNetwork.ServerLeg {
	/** memberStatus: called, in the call, gone */
	private static final int CALLED = 1, JOINED = 2, GONE = 3;
	private final RtcPlatform platform;
	private final String appId;
	private int nextGroup = 1000;
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** leg (call ID) -> the member that it reaches */
	private final Map<Integer, Member> legs = new HashMap<Integer, Member>();
	/** user -> the records of the files that the user uploaded */
	private final Map<String, JSONArray> files = new HashMap<String, JSONArray>();

	private static final class Group {
		final String id;
		int type;
		String name;
		String password;
		String creator;
		/** user -> member */
		final Map<String, Member> members = new LinkedHashMap<String, Member>();
		JSONObject display = new JSONObject();
		final JSONObject record = new JSONObject();

		Group(String id) {
			this.id = id;
		}
	}

	private static final class Member {
		final Group group;
		final String id;
		/** appAccountID, memberStatus and the stream states set on the member */
		final JSONObject state = new JSONObject();

		Member(Group group, String id) throws JSONException {
			this.group = group;
			this.id = id;
			state.put("appAccountID", id).put("memberStatus", CALLED);
		}

		int status() {
			return state.optInt("memberStatus");
		}
	}

	Conference(RtcPlatform platform, String appId) {
		this.platform = platform;
		this.appId = appId;
	}

	/** The user part of an RTC ID, without the terminal type: "accountsystem-user~appid". */
	private String user(String id) {
		int pos = id.lastIndexOf("~" + appId);
		return pos < 0 ? id : id.substring(0, pos + 1 + appId.length());
	}

	/** path: what follows the app's ID, "AppAccountID/{user}/…" */
	synchronized JSONObject handle(String method, List<String> path, String body) throws JSONException {
		if (path.size() < 3 || !path.get(0).equals("AppAccountID"))
			return platform.result(404, "no such resource");
		String user = path.get(1);
		String op = path.get(path.size() - 1);
		JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		if (path.size() == 3)
			return files(user(user), op, req);
		if (op.equals("GroupCall") && path.get(2).equals("GVCType"))
			return create(user, path.get(3), req);
		if (op.equals("QueryGVCList"))
			return groupList(user(user));
		String groupId = op.startsWith("Record") && !op.equals("RecordConf") ? req.optString("callID") : path.get(3);
		Group g = groups.get(groupId);
		if (g == null)
			return platform.result(404, "no such group: " + groupId);
		JSONObject ok = platform.result(0, "OK");
		switch (op) {
		case "GroupCall":
			if (!method.equals("DELETE"))
				break;
			for (Member m : g.members.values())
				hangup(m);
			groups.remove(g.id);
			return ok;
		case "GetMemberlist":
			JSONArray list = new JSONArray();
			for (Member m : g.members.values())
				list.put(m.state);
			return ok.put("memberInfoList", list);
		case "ApplyToJoin":
			if (!g.password.equals(req.optString("gvcpassword")))
				return platform.result(403, "wrong password");
		case "InviteMember":
			JSONArray invited = req.getJSONArray("invitedmemberlist");
			for (int i = 0; i < invited.length(); i++)
				call(g, user(invited.getJSONObject(i).getString("appAccountID")) + "~Any", false);
			return ok;
		case "Quit":
			JSONArray kicked = req.getJSONArray("kickedMemberList");
			for (int i = 0; i < kicked.length(); i++) {
				Member m = g.members.get(user(kicked.getJSONObject(i).getString("appAccountID")));
				if (m == null)
					return platform.result(404, "not a member");
				hangup(m);
			}
			return ok;
		case "AVStreamManagement":
			JSONArray ops = req.getJSONArray("memberOperationList");
			for (int i = 0; i < ops.length(); i++) {
				Member m = g.members.get(user(ops.getJSONObject(i).getString("member")));
				if (m == null)
					return platform.result(404, "not a member");
				merge(m.state, ops.getJSONObject(i), "member");
			}
			return ok;
		case "VideoDisplayManagement":
			g.display = req;
			return ok.put("display", g.display);
		case "RecordConf":
		case "RecordMediaMan":
			merge(g.record, req, "callID");
			return ok;
		case "RecordQueryStatus":
			return ok.put("recordStatus", g.record);
		default:
			break;
		}
		return platform.result(404, "no such resource");
	}

	private JSONObject create(String creator, String pathType, JSONObject req) throws JSONException {
		Group g = new Group(String.valueOf(nextGroup++));
		g.type = Integer.parseInt(pathType);
		g.name = req.optString("gvcname");
		g.password = req.optString("gvcpassword");
		g.creator = req.optString("gvccreator", user(creator));
		groups.put(g.id, g);
		JSONArray invitees = req.getJSONArray("gvcinviteeList");
		for (int i = 0; i < invitees.length(); i++) {
			String id = invitees.getJSONObject(i).getString("appAccountID");
			// the creator is listed with its terminal type, the invitees reach any terminal
			boolean isCreator = user(id).equals(user(g.creator));
			call(g, isCreator ? id : user(id) + "~Any", isCreator);
		}
		return platform.result(0, "OK").put("callId", g.id);
	}

	private void call(Group g, String id, boolean creator) throws JSONException {
		Member m = new Member(g, id);
		g.members.put(user(id), m);
		String alert = (creator ? "autoanswer;" : "") + "gvctype=" + g.type + ";gvcid=" + g.id + ";gvcname=" + g.name;
		String infos = new JSONObject().put("uri", "<sip:conference-" + g.id + "@" + platform.address() + ">")
				.put("alert-info", alert).toString();
		legs.put(SipNetwork.callFromServer(id, infos, g.type > 9 ? 3 : 1, this), m);
	}

	private void hangup(Member m) throws JSONException {
		for (Map.Entry<Integer, Member> leg : legs.entrySet()) {
			if (leg.getValue() == m)
				SipNetwork.hangupFromServer(leg.getKey());
		}
		m.state.put("memberStatus", GONE);
	}

	@Override
	public synchronized void answered(int callID) {
		changed(legs.get(callID), JOINED);
	}

	@Override
	public synchronized void ended(int callID) {
		changed(legs.remove(callID), GONE);
	}

	/** a member's new status, and the notice of it to the group's members */
	private void changed(Member m, int status) {
		if (m == null)
			return;
		try {
			m.state.put("memberStatus", status);
			JSONArray list = new JSONArray().put(new JSONObject().put("appAccountID", m.id).put("memberStatus", status));
			JSONObject changed = new JSONObject().put("callID", m.group.id).put("memberlist", list);
			String notice = new JSONObject()
					.put("msg", new JSONObject().put("ChangedInfo", changed).toString()).toString();
			for (Member other : m.group.members.values()) {
				if (other.status() != GONE || other == m)
					SipNetwork.notifyFromServer(other.id, notice);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject groupList(String user) throws JSONException {
		JSONArray list = new JSONArray();
		for (Group g : groups.values()) {
			Member m = g.members.get(user);
			if (m != null && m.status() != GONE)
				list.put(new JSONObject().put("callId", g.id).put("gvcname", g.name).put("gvctype", g.type)
						.put("gvccreator", g.creator));
		}
		return platform.result(0, "OK").put("gvcList", list);
	}

	/** UploadFile, LocalMediaMan and LocalFileQueryStatus: the user's file records */
	private JSONObject files(String user, String op, JSONObject req) throws JSONException {
		JSONArray records = files.computeIfAbsent(user, u -> new JSONArray());
		switch (op) {
		case "UploadFile":
			JSONObject record = new JSONObject().put("fileId", user + "/" + records.length());
			merge(record, req, "fileId");
			records.put(record);
			return platform.result(0, "OK").put("fileId", record.getString("fileId"));
		case "LocalMediaMan":
			for (int i = 0; i < records.length(); i++) {
				if (records.getJSONObject(i).getString("fileId").equals(req.optString("fileId"))) {
					merge(records.getJSONObject(i), req, "fileId");
					return platform.result(0, "OK");
				}
			}
			return platform.result(404, "no such file");
		case "LocalFileQueryStatus":
			return platform.result(0, "OK").put("fileList", records);
		default:
			return platform.result(404, "no such resource");
		}
	}

	private static void merge(JSONObject into, JSONObject from, String except) throws JSONException {
		for (Iterator<String> keys = from.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!key.equals(except))
				into.put(key, from.get(key));
		}
	}
}
