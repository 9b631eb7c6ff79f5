/*
 * Declares what an app does with one call: answer, reject or end it, mute it and send digits,
 * build video views, switch and tune the camera, take snapshots and record, and read its
 * description and duration; the call's events reach the ConnectionListener set on it.
 */
package rtc.sdk.iface;

import android.content.Context;

/**
 * One call, placed or received.
 */
public interface Connection {
	void setIncomingListener(ConnectionListener inListener);

	void accept(int callType);

	void reject();

	void disconnect();

	void sendDigits(char inDigits);

	void buildVideo(Object remoteView);

	String info();

	void setMuted(Boolean muted);

	Object createVideoView(boolean isLocal, Context ctx, boolean bOpenGL);

	Object createVideoPreviewView(Context ctx);

	int takeRemotePicture(String path);

	int callRecordStart(String path);

	int callRecordStop();

	int fillSend(int nFill);

	void setCamera(int cameraIndex);

	int setCameraAngle(int nAIndex);

	void ctbriVideoProcessing(int balanceArg, int deNoiseLevel, int colorEnhance);

	void resetVideoViews();

	long getCallDuration();
}
