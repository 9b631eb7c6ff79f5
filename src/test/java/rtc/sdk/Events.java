/*
 * Records each listener callback as one text line, so a test can wait on and inspect what the SDK
 * reported. Lines go into a list that is locked on this object, because callbacks and the test's
 * polling may run on different threads. has and find match by prefix and return the newest match.
 * onNewCall and onCreate also keep the latest Connection in call, so a test can answer it once it
 * shows up.
 */
package rtc.sdk;

import java.util.ArrayList;
import java.util.List;

import rtc.sdk.iface.ClientListener;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.ConnectionListener;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.GroupCallListener;

/** Records every callback that an app gets, one line each; with a name, prints them too. */
public class Events implements ClientListener, DeviceListener, ConnectionListener, GroupCallListener {
	/**
	 * Read and written only inside synchronized methods; lines() gives callers a copy instead of
	 * this list.
	 */
	private final List<String> lines = new ArrayList<String>();
	private final String name;
	/**
	 * Volatile so a polling test such as await(() -> bob.call != null) sees the value another
	 * thread set; each onNewCall or onCreate overwrites it.
	 */
	public volatile Connection call;

	public Events() {
		this(null);
	}

	public Events(String name) {
		this.name = name;
	}

	/**
	 * Package-private, so only the callbacks below append; with a name each line also goes to
	 * standard output.
	 */
	synchronized void add(String line) {
		lines.add(line);
		if (name != null)
			System.out.println(name + ": " + line);
	}

	public synchronized boolean has(String prefix) {
		return find(prefix) != null;
	}

	/** the last line that starts with the prefix, or null */
	public synchronized String find(String prefix) {
		// Walks backwards so the newest line wins: after "state 401" then "state 200", find("state
		// ") returns "state 200"; a prefix like "create" matches any "create {...}" line.
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).startsWith(prefix))
				return lines.get(i);
		}
		return null;
	}

	public synchronized List<String> lines() {
		// A copy, so the caller can iterate while callbacks keep appending.
		return new ArrayList<String>(lines);
	}

	@Override
	public void onInit(int result) {
		add("onInit " + result);
	}

	@Override
	public void onDeviceStateChanged(int result) {
		add("state " + result);
	}

	@Override
	public void onSendIm(int nStatus) {
		add("sendIm " + nStatus);
	}

	@Override
	public void onReceiveIm(String from, String mime, String content) {
		add("receiveIm " + from + " " + mime + " " + content);
	}

	@Override
	public void onNewCall(Connection call) {
		// Set before the line is added, so a test that waited for "newCall" finds call already
		// set.
		this.call = call;
		add("newCall " + call.info());
	}

	@Override
	public void onQueryStatus(int status, String paramers) {
		add("queryStatus " + status + " " + paramers);
	}

	@Override
	public void onConnecting() {
		add("connecting");
	}

	@Override
	public void onConnected() {
		add("connected");
	}

	@Override
	public void onDisconnected(int code) {
		add("disconnected " + code);
	}

	@Override
	public void onVideo() {
		add("video");
	}

	@Override
	public void onNetStatus(int msg, String info) {
		// Only info is recorded; msg is dropped from the line.
		add("netStatus " + info);
	}

	@Override
	public void onResponse(int action, String parameters) {
		add("response " + action + " " + parameters);
	}

	@Override
	public void onNotify(String parameters) {
		add("notify " + parameters);
	}

	@Override
	public void onCreate(Connection call) {
		// Same order as onNewCall: call is set before "create" appears.
		this.call = call;
		add("create " + call.info());
	}
}
