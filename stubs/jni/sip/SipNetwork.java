/*
 * Stand-in for the native SIP/media engine and the platform's SIP registrar/proxy (not the real
 * engine): an in-process loopback SIP network, so that devices in one process reach each other.
 * Every state change and every callback runs on one engine thread, a few milliseconds after the
 * call that caused it, never inside that call. No media flows.
 */
package jni.sip;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SipNetwork {
	private static final String TAG = "SipNetwork";
	/** the platform's RTC IDs: "accountsystem-user~appid~terminaltype" */
	static final String SEP = "~";
	/** the terminal type that stands for any terminal of the user */
	static final String ANY = "Any";
	private static final long LATENCY_MS = 5;

	private static final ScheduledExecutorService engine = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "sip-engine");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger ids = new AtomicInteger(1);
	/** the proxy addresses that the platform serves; registrations elsewhere fail */
	private static final Set<String> proxies = new HashSet<String>();
	/** capability token -> the RTC user it was issued for, without terminal type (engine thread only) */
	private static final Map<String, String> tokens = new HashMap<String, String>();
	/** RTC ID -> its registered account, in the order of registration (engine thread only) */
	private static final Map<String, Account> bindings = new LinkedHashMap<String, Account>();
	private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

	/** the server end of a call that the conference places */
	public interface ServerLeg {
		void answered(int callID);

		void ended(int callID);
	}

	static final class Session {
		final int id;
		volatile Call caller;
		volatile Call callee;
		ServerLeg server;
		String callerUri;
		String calleeUri;
		boolean answered;
		boolean ended;

		Session(int id) {
			this.id = id;
		}
	}

	static int nextId() {
		return ids.getAndIncrement();
	}

	interface Task {
		void run() throws JSONException;
	}

	static void post(Task r) {
		engine.schedule(() -> {
			try {
				r.run();
			} catch (JSONException | RuntimeException e) {
				Log.e(TAG, "engine task failed", e);
			}
		}, LATENCY_MS, TimeUnit.MILLISECONDS);
	}

	private static <T> T ask(Callable<T> question) {
		try {
			return engine.schedule(question, 0, TimeUnit.MILLISECONDS).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The platform hands these proxy addresses out; only they take registrations. */
	public static void serveProxies(Collection<String> addresses) {
		ask(() -> {
			proxies.clear();
			proxies.addAll(addresses);
			return null;
		});
	}

	/** The platform issued the token to "accountsystem-user~appid"; it admits that user's terminals. */
	public static void issueToken(String token, String user) {
		ask(() -> tokens.put(token, user));
	}

	/** Whether an RTC ID (or, for an any-terminal ID, one of the user's terminals) is registered. */
	public static boolean isOnline(String id) {
		return ask(() -> find(id) != null);
	}

	/** The RTC ID inside a SIP URI such as "<sip:ID@host:port;transport=TCP>", or the ID itself. */
	static String idOf(String uri) {
		String id = uri.trim();
		if (id.startsWith("<"))
			id = id.substring(1);
		if (id.startsWith("sip:"))
			id = id.substring(4);
		int at = id.indexOf('@');
		if (at >= 0)
			id = id.substring(0, at);
		int end = id.indexOf('>');
		return end >= 0 ? id.substring(0, end) : id;
	}

	private static String userOf(String id) {
		int pos = id.lastIndexOf(SEP);
		return pos > 0 ? id.substring(0, pos) : id;
	}

	static String uriOf(Account acc) {
		return "<sip:" + acc.mId + "@" + acc.mSvr + ">";
	}

	private static Account find(String id) {
		Account acc = bindings.get(id);
		if (acc == null && id.endsWith(SEP + ANY)) {
			for (Account a : bindings.values()) {
				if (userOf(a.mId).equals(userOf(id)))
					return a;
			}
		}
		return acc;
	}

	private static String notice(String key, String value) {
		try {
			return new JSONObject().put("msg", new JSONObject().put(key, value).toString()).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static void register(Account acc) {
		post(() -> {
			if (!proxies.contains(acc.mSvr)) {
				acc.onRegister(500, "no proxy at " + acc.mSvr, 0);
				return;
			}
			if (!userOf(acc.mId).equals(tokens.get(acc.mPwd))) {
				acc.onRegister(403, "Forbidden", 0);
				return;
			}
			Account earlier = bindings.put(acc.mId, acc);
			if (earlier != null && earlier != acc)
				earlier.onNotifyMsg(0, notice("kickedBy", acc.mId));
			for (Account other : new ArrayList<Account>(bindings.values())) {
				if (other != acc && userOf(other.mId).equals(userOf(acc.mId)))
					other.onNotifyMsg(0, notice("multiLogin", acc.mId));
			}
			acc.onRegister(200, "OK", 3600);
		});
	}

	static void unregister(Account acc) {
		post(() -> bindings.remove(acc.mId, acc));
	}

	static void sendIm(Account from, String to, String mime, String content) {
		post(() -> {
			Account target = bindings.get(from.mId) == from ? find(idOf(to)) : null;
			if (target == null) {
				from.OnSendIm(404);
				return;
			}
			target.OnReceiveIm(uriOf(from), mime, content);
			from.OnSendIm(200);
		});
	}

	static Session dial(int accID, String remoteUri, String callInfo, int callType, Call caller) {
		Session s = new Session(nextId());
		s.caller = caller;
		sessions.put(s.id, s);
		post(() -> {
			Account from = null;
			for (Account a : bindings.values()) {
				if (a.getObjID() == accID)
					from = a;
			}
			Account target = find(idOf(remoteUri));
			if (from == null || target == null) {
				fail(s, from == null ? 403 : 404, from == null ? "Forbidden" : "Not Found");
				return;
			}
			s.callerUri = uriOf(from);
			s.calleeUri = uriOf(target);
			target.onNewCall(s.id, s.callerUri, callInfo, callType);
			if (!s.ended)
				caller.onRing();
		});
		return s;
	}

	/**
	 * The conference calls a member: onNewCallEx(callID, infos, callType). The leg ends at once
	 * when nobody is registered there.
	 */
	public static int callFromServer(String id, String infos, int callType, ServerLeg server) {
		Session s = new Session(nextId());
		s.server = server;
		sessions.put(s.id, s);
		post(() -> {
			Account target = find(id);
			if (target == null) {
				end(s, null);
				return;
			}
			s.callerUri = new JSONObject(infos).optString("uri");
			s.calleeUri = uriOf(target);
			target.onNewCallEx(s.id, infos, callType);
		});
		return s.id;
	}

	/** The conference's notice to a member: onNotifyMsg(0, infos). */
	public static void notifyFromServer(String id, String infos) {
		post(() -> {
			Account target = find(id);
			if (target != null)
				target.onNotifyMsg(0, infos);
		});
	}

	/** The conference ends a member's leg. */
	public static void hangupFromServer(int callID) {
		post(() -> {
			Session s = sessions.get(callID);
			if (s != null)
				end(s, null);
		});
	}

	static Session attach(int callID, Call callee) {
		Session s = sessions.get(callID);
		if (s == null) {
			s = new Session(callID);
			s.ended = true;
		}
		s.callee = callee;
		return s;
	}

	static void accept(Session s, int callType) {
		post(() -> {
			if (s.ended || s.answered)
				return;
			s.answered = true;
			if (s.caller != null)
				s.caller.onAccept();
			if (s.server != null)
				s.server.answered(s.id);
			if ((callType & 2) != 0) {
				if (s.caller != null)
					s.caller.onVideo();
				s.callee.onVideo();
			}
			if (s.caller != null)
				s.caller.onNetStatus(0, netStatus(s, true));
			s.callee.onNetStatus(0, netStatus(s, false));
		});
	}

	static void hangup(Session s, Call leg) {
		post(() -> end(s, leg));
	}

	private static void end(Session s, Call leg) {
		if (s.ended)
			return;
		s.ended = true;
		sessions.remove(s.id);
		if (s.server != null)
			s.server.ended(s.id);
		if (leg == s.callee && !s.answered) {
			if (s.caller != null)
				s.caller.onFail(603, "{\"reason\":\"Decline\"}");
			return;
		}
		Call other = leg == s.caller ? s.callee : s.caller;
		if (other != null)
			other.onClose();
	}

	private static void fail(Session s, int code, String reason) {
		s.ended = true;
		sessions.remove(s.id);
		s.caller.onFail(code, "{\"reason\":\"" + reason + "\"}");
	}

	/** The loopback's own figures: no loss, no delay, no media. */
	private static String netStatus(Session s, boolean caller) {
		try {
			JSONObject json = new JSONObject();
			json.put("msg", "netstatus");
			json.put("rtt", 0).put("plr", 0).put("rb", 0).put("rf", 0).put("sb", 0).put("sf", 0);
			json.put("callid", String.valueOf(s.id));
			json.put("isclr", caller ? 1 : 0);
			json.put("lct", "host").put("lip", "127.0.0.1").put("rct", "host").put("rip", "127.0.0.1");
			json.put("lauri", caller ? s.callerUri : s.calleeUri);
			json.put("rauri", caller ? s.calleeUri : s.callerUri);
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
