/*
 * Stand-in for the native SIP/media engine's account (not the real engine): it registers on the
 * in-process loopback network (SipNetwork), sends and receives messages there, and takes its calls.
 */
package jni.sip;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	private final int mObjID = SipNetwork.nextId();
	volatile String mId;
	volatile String mSvr;
	/** the capability token that the registrar checks */
	volatile String mPwd;

	public int getObjID() {
		return mObjID;
	}

	/** Reads acc.uri, acc.svr and acc.pwd and registers; false when the JSON can't be used. */
	public boolean registerFull(String json) {
		try {
			JSONObject args = new JSONObject(json);
			if (!args.has("acc.uri"))
				return false;
			mId = args.getString("acc.uri");
			mSvr = args.optString("acc.svr");
			mPwd = args.optString("acc.pwd");
		} catch (JSONException e) {
			return false;
		}
		SipNetwork.register(this);
		return true;
	}

	public int refresh() {
		if (mId == null)
			return -1;
		SipNetwork.register(this);
		return 0;
	}

	public int release() {
		if (mId != null)
			SipNetwork.unregister(this);
		return 0;
	}

	public int sendIm(String to, String mime, String content) {
		SipNetwork.sendIm(this, to, mime, content);
		return 0;
	}

	protected int onRegister(int nStatus, String desp, int expire) {
		return 0;
	}

	protected int OnSendIm(int nStatus) {
		return 0;
	}

	protected int OnReceiveIm(String from, String mime, String content) {
		return 0;
	}

	protected int onNewCall(int callID, String remoteUri, String callInfo, int callType) {
		return 0;
	}

	protected int onDelCall(int callID) {
		return 0;
	}

	protected int onNewCallEx(int callID, String infos, int callType) {
		return 0;
	}

	protected int onNotifyMsg(int nStatus, String infos) {
		return 0;
	}
}
