/*
 * Stand-in for the native SIP/media engine's call (not the real engine): one leg of a call on the
 * in-process loopback network (SipNetwork). The media controls do nothing; a picture or a
 * recording is an empty file at the path given.
 */
package jni.sip;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class Call {
	public int mCallType;
	public String mRemoteUri;
	public String mCallInfo;
	private final SipNetwork.Session mSession;

	/** attaches to the incoming leg that onNewCall or onNewCallEx announced */
	public Call(int callID) {
		mSession = SipNetwork.attach(callID, this);
	}

	/** places a call from the account with that object ID */
	public Call(int accID, String remoteUri, String callInfo, int callType) {
		mRemoteUri = remoteUri;
		mCallInfo = callInfo;
		mCallType = callType;
		mSession = SipNetwork.dial(accID, remoteUri, callInfo, callType, this);
	}

	public int accept(int callType) {
		mCallType = callType;
		SipNetwork.accept(mSession, callType);
		return 0;
	}

	public int hangup() {
		SipNetwork.hangup(mSession, this);
		return 0;
	}

	public JSONObject info() {
		JSONObject json = new JSONObject();
		try {
			json.put("uri", mRemoteUri);
			json.put("t", mCallType);
			json.put("ci", mCallInfo);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public int takeRemotePicture(String path) {
		return touch(path);
	}

	public int callRecordStart(String path) {
		return touch(path);
	}

	private static int touch(String path) {
		try {
			new File(path).createNewFile();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int callRecordStop() {
		return 0;
	}

	public int sendDtmf(char digit) {
		return 0;
	}

	public int buildVideo(Object remoteView) {
		return 0;
	}

	public int muteMic(int mute) {
		return 0;
	}

	public int fillSend(int nFill) {
		return 0;
	}

	public int selectCamera(int cameraIndex) {
		return 0;
	}

	public int setCameraAngle(int nAIndex) {
		return 0;
	}

	public int ctbriVideoProcessing(int balanceArg, int deNoiseLevel, int colorEnhance) {
		return 0;
	}

	protected int onRing() {
		return 0;
	}

	protected int onAccept() {
		return 0;
	}

	protected int onClose() {
		return 0;
	}

	protected int onFail(int nStatus, String info) {
		return 0;
	}

	protected int onVideo() {
		return 0;
	}

	protected int onNetStatus(int msg, String info) {
		return 0;
	}
}
