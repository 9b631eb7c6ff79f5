/*
 * Wraps a native SIP call behind the Connection interface. bindIncoming or bindOutgoing must run
 * first to create the inner SipCall; after that, the public methods forward to it, and they do
 * nothing or return -1 once it is null. Native callbacks arrive in SipCall, which relays them to
 * the ConnectionListener and the CallObserver, stamps begin and end times, and adds quality
 * samples into static RtcConst fields. When the call ends by close, failure or local disconnect,
 * uploadLog averages those samples, logs them and posts them as JSON on a background thread, then
 * parameterInitiate resets the shared fields. Because the statistics are static, every RtcCall
 * instance shares them.
 */
package rtc.sdk.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import jni.media.RtcMediaJava;
import jni.sip.Call;
import jni.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid;

import rtc.sdk.clt.RtcClientImpl;
import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.ConnectionListener;

public class RtcCall implements Connection {
	/**
	 * Set by the bind methods and cleared on close, failure, ignore or disconnect; each public
	 * method checks it, so calls after the end are no-ops.
	 */
	public SipCall mSip = null;
    ConnectionListener mListener;
	CallObserver mEvt = null;
	/**
	 * Millisecond timestamps: bindTime is set when bound, beginTime when answered and endTime when
	 * ended; lastLogTime and curLogTime pace the sampling in onNetStatus. A beginTime of zero
	 * means the call was never answered.
	 */
	long beginTime=0,endTime=0,lastLogTime=0,curLogTime=0,bindTime=0;

    private static String getTodayString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        return df.format(new Date());
    }

	/**
	 * Native call subclass whose overridden callbacks relay each event, then return whatever the
	 * superclass callback returns.
	 */
	class SipCall extends Call {
		public SipCall(int callID) {
			super(callID);
		}

		public SipCall(int accID, String remoteUri, String callInfo, int callType) {
			super(accID, remoteUri, callInfo, callType);
		}

		@Override
		protected int onRing() {
			if(mListener!=null) {
				mListener.onConnecting();
			}

			return super.onRing();
		}

		@Override
		protected int onAccept() {
			if(mListener!=null) {
				mListener.onConnected();
				beginTime=System.currentTimeMillis();
				RtcConst.callBuildTime=(int)(beginTime-bindTime);
				Utils.PrintLog(5,"RtcCall","void onAccept beginTime "+beginTime+", callbuildtime="+RtcConst.callBuildTime);
			}
			return super.onAccept();
		}

		@Override
		protected int onClose() {
			// Cleared first so later public calls do nothing and a following onFail skips its own
			// teardown.
			mSip = null;
			endTime=System.currentTimeMillis();
			Utils.PrintLog(5,"RtcCall","void disconnect() endTime"+endTime+" timedur:"+FormatTime(endTime-beginTime));

			if(mListener!=null) {
				// A normal close always reports 200 to the listener.
				mListener.onDisconnected(200);
			}
			if(mEvt!=null) {
				mEvt.onClose(RtcCall.this, 0);
				// Dropped after notifying, so the observer hears about this call only once.
				mEvt = null;
			}
			uploadLog();
			return super.onClose();
		}

		@Override
		protected int onFail(int nStatus, String info) {
			// For 1008 the JSON reason text carries the real code after "cause=". For example,
			// "...cause=486" becomes 486, while "cause=200" and "cause=891" both become 891. If
			// the text after it is not a number, the parse fails and 1008 is kept.
			if(nStatus==1008)
			{
				// the real status code follows "cause=" in the reason text
				try {
					JSONObject obj = new JSONObject(info);
					if(obj.has("reason")){
						String reason = obj.getString("reason");
						String status = reason.substring(reason.indexOf("cause=") + 6, reason.length());
						if(status!=null){
							if(status.equals("200")||status.equals("891"))
								nStatus=891;
							else
								nStatus = Integer.parseInt(status);
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
				Utils.PrintLog(5,"RtcCall","void onFail() nStatus"+nStatus+"   info:"+info);
			}
			// Recorded for every failure, before the live-call check, so the code reaches the next
			// upload.
			RtcConst.errorCode=nStatus;

			// Teardown runs only while the call is still live; a failure after close or disconnect
			// only reaches the superclass.
			if(mSip!=null) {
				mSip = null;

				if(mListener!=null) {
					mListener.onDisconnected(nStatus);
					// A 500 makes the client account call switchKa, but only when a listener is
					// set.
					if(nStatus==500)
					{
						RtcClientImpl.acc.switchKa();
					}
				}
				if(mEvt!=null) {
					mEvt.onClose(RtcCall.this, 0);
					mEvt = null;
				}
				endTime=System.currentTimeMillis();
				Utils.PrintLog(5,"RtcCall","void disconnect() endTime"+endTime+" timedur:"+FormatTime(endTime-beginTime));
				uploadLog();
				return super.onFail(nStatus, info);
			}
			else
				return super.onFail(nStatus,info);
		}

		@Override
		protected int onVideo() {
			if(mListener!=null) {
				mListener.onVideo();
			}

			return super.onVideo();
		}

		@Override
		protected int onNetStatus(int msg, String info) {
			if(mListener!=null) {
				mListener.onNetStatus(msg, info);
				Utils.PrintLog(5, "RtcCall","in onNetStatus");
				if(info==null||TextUtils.isEmpty(info)) {
					return -1;
				}

				try {
					JSONObject json = new JSONObject(info);
					if(json!=null&&json.has("msg")) {
						curLogTime=System.currentTimeMillis();
						if((curLogTime-lastLogTime)>=RtcConst.samplingInterval&&RtcConst.cnt<RtcConst.samplingCounter) {
							lastLogTime=curLogTime;
							RtcConst.avgRtt=RtcConst.avgRtt+json.getInt("rtt");
							// Packet loss arrives scaled by 100 and is stored as a float, so 250
							// is added as 2.5.
							RtcConst.avgPlr=RtcConst.avgPlr+((float)json.getInt("plr")/100);
							RtcConst.avgRecvBitrate=RtcConst.avgRecvBitrate+json.getInt("rb");
							RtcConst.avgRecvFramerate=RtcConst.avgRecvFramerate+json.getInt("rf");
							RtcConst.avgSendBitrate=RtcConst.avgSendBitrate+json.getInt("sb");
							RtcConst.avgSendFramerate=RtcConst.avgSendFramerate+json.getInt("sf");
							RtcConst.cnt++;
						}
						// getString throws if any key is missing; the catch below then leaves the
						// fields assigned before it in place.
						if(json.has("callid")) {
							RtcConst.isCaller=json.getInt("isclr");
							RtcConst.ice_lct=json.getString("lct");
							RtcConst.ice_lip=json.getString("lip");
							RtcConst.ice_rct=json.getString("rct");
							RtcConst.ice_rip=json.getString("rip");
							RtcConst.callID=json.getString("callid");
							RtcConst.local_acc_uri=json.getString("lauri");
							RtcConst.remote_acc_uri=json.getString("rauri");
						}
					}
				} catch (JSONException e) {
					Utils.PrintLog(5, "RtcCall","in onNetStatus info 4");
					e.printStackTrace();
				}
			}
			return 1;
		}
	}

    /**
     * Wraps an existing native call ID, stores the remote URI, info and type on the wrapper, and
     * returns this for chaining.
     */
    public RtcCall bindIncoming(int callID, String remoteUri, String callInfo, int callType)
    {
    	bindTime=System.currentTimeMillis();
    	Utils.PrintLog(5,"RtcCall","bindIncoming: callType="+callType+", bindTime="+bindTime);
    	RtcConst.callType=callType;
        mSip = new SipCall(callID);
        mSip.mCallType=callType;
        mSip.mRemoteUri=remoteUri;
        mSip.mCallInfo=callInfo;
        return this;
    }

	/**
	 * Creates a new native call on the given account and returns this.
	 */
	public RtcCall bindOutgoing(int accID, String remoteUri, String callInfo, int callType) {
		bindTime=System.currentTimeMillis();
    	Utils.PrintLog(5,"RtcCall","bindOutgoing: callType="+callType+", bindTime="+bindTime);
    	RtcConst.callType=callType;
		mSip = new SipCall(accID, remoteUri, callInfo, callType);
		return this;
	}
        
    @Override
    public void setIncomingListener(ConnectionListener inListener) {
        mListener = inListener;
    }

    @Override
    public void accept(int callType) {
    	if(mSip!=null) {
    		if(VideoCaptureDeviceInfoAndroid.bHaveCamera==false) {
    			mSip.accept(RtcConst.CallType_Audio);
    		} else {
    			mSip.accept(callType);
    		}
    		beginTime=System.currentTimeMillis();
			RtcConst.callBuildTime=(int)(beginTime-bindTime);
			Utils.PrintLog(5,"RtcCall","void accept beginTime "+beginTime+", callbuildtime="+RtcConst.callBuildTime);
    	}
    }

    /**
     * Drops the listener and the wrapper without hanging up, uploading statistics or notifying the
     * observer.
     */
    public void ignore() {
        mListener = null;
        mSip = null;
    }

    public void reject() {
        disconnect();
    }

    /**
     * Hangs up and uploads only while the call is live; the observer is notified and cleared in
     * either case.
     */
    public void disconnect() {
    	if(mSip!=null) {
        	mSip.hangup();
        	endTime=System.currentTimeMillis();
        	Utils.PrintLog(5,"RtcCall","void disconnect() endTime"+endTime+" timedur:"+FormatTime(endTime-beginTime));
	        mSip = null;
	        uploadLog();
    	}
        if(mEvt!=null) {
        	mEvt.onClose(this, 0);
        	mEvt = null;
        }
        Utils.PrintLog(5,"RtcCall","disconnect");
    }

    /**
     * Splits a millisecond duration into days, hours, minutes and seconds, and prints that to
     * standard output. The returned string holds only hours, minutes and seconds: 3725000 gives 0
     * days, 1 hour, 2 minutes, 5 seconds and returns "hh:1mm:2ss:5". A zero duration returns null.
     */
    public String FormatTime(long duration) {
    	if(duration!=0) {
    		long day = duration / (24 * 60 * 60 * 1000);
    		long hour = (duration / (60 * 60 * 1000) - day * 24);
    		long min = ((duration / (60 * 1000)) - day * 24 * 60 - hour * 60);
    		long s =(duration / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
    		System.out.println(day + "天" + hour + "小时" + min + "分" + s + "秒");
    		String time="hh:"+hour+"mm:"+min+"ss:"+s;
    		return time;
    	} else {
    		return null;
    	}
    }

	@Override
	public void sendDigits(char inDigits) {
		if (mSip == null) {
			return;
		}
		mSip.sendDtmf(inDigits);
	}

	@Override
	public void buildVideo(Object remoteView) {
		if (mSip == null)
			return;
		mSip.buildVideo(remoteView);
	}

	@Override
	public String info() {
		if (mSip == null) {
			return null;
		}

		JSONObject jinfo = mSip.info();
        if(mEvt != null){
        	mEvt.filterInfo(this, jinfo);
        }
		return jinfo.toString();
	}

	@Override
	public void setMuted(Boolean muted) {
		if (mSip == null) {
			return;
		}
		mSip.muteMic(muted ? 1 : 0);
	}

	public void setObserver(CallObserver evt) {
		mEvt = evt;
	}

	public CallObserver getObserver() {
		return mEvt;
	}

	@Override
	public Object createVideoView(boolean isLocal, Context ctx, boolean bOpenGL) {
		String deviceno=Build.MODEL;
		if((deviceno!=null&&deviceno.equals("HTC 802d"))
				||bOpenGL == false) {
			RtcConst.isGLRender = false;
		}

		return isLocal ? RtcMediaJava.CreateLocalVideo(ctx) : RtcMediaJava.CreateRemoteVideo(ctx,RtcConst.isGLRender);
	}

	@Override
	public Object createVideoPreviewView(Context ctx) {
		return null;
	}

	@Override
	public int takeRemotePicture(String path) {
		if (mSip == null) {
			return -1;
		}
		if(VideoCaptureDeviceInfoAndroid.bHaveCamera==false) {
			return -1;
		}
		if(RtcConst.createFolder(path)) {
			mSip.takeRemotePicture(path);
			if(RtcConst.IsFileExit(path)) {
				Utils.PrintLog(1, "RtcCall","takeRemotePicture success:"+path);
				return 0;
			}
		}
		return -1;
	}

	@Override
	public int callRecordStart(String path) {
		if (mSip == null) {
			return -1;
		}
		if(RtcConst.createFolder(path)) {
			mSip.callRecordStart(path);
			if(RtcConst.IsFileExit(path)) {
				Utils.PrintLog(1, "RtcCall","callRecord success:"+path);
				return 0;
			}
		}
		return -1;
	}

	@Override
	public int callRecordStop() {
		if (mSip == null) {
			return -1;
		}
		return mSip.callRecordStop();
	}

	@Override
	public int fillSend(int nFill) {
		if (mSip == null) {
			return -1;
		}
		return mSip.fillSend(nFill);
	}

	@Override
	public void setCamera(int cameraIndex) {
		if (mSip == null)
			return;
		if(VideoCaptureDeviceInfoAndroid.bHaveCamera==false) {
			return;
		}
		mSip.selectCamera(cameraIndex);
	}


	@Override
	public int setCameraAngle(int nAIndex) {
		if (mSip == null)
			return -1;
		if(VideoCaptureDeviceInfoAndroid.bHaveCamera==false) {
			return -1;
		}
		return mSip.setCameraAngle(nAIndex);
	}

	@Override
	public void ctbriVideoProcessing(int balanceArg, int deNoiseLevel, int colorEnhance) {
		if (mSip == null)
			return;
		if(VideoCaptureDeviceInfoAndroid.bHaveCamera==false) {
			return;
		}
		mSip.ctbriVideoProcessing(balanceArg, deNoiseLevel, colorEnhance);
	}

	@Override
	public void resetVideoViews() {
		if (mSip == null)
			return;
		if(VideoCaptureDeviceInfoAndroid.bHaveCamera==false) {
			return;
		}
		RtcMediaJava.resetCamera();
	}

	@Override
	public long getCallDuration() {
		// a call that was never answered has no duration
		long ret=beginTime==0?0:endTime-beginTime;
		return ret>=0?ret:0;
	}
	
	public static void uploadLog() {
		// averages over the samples taken; none leaves the sums, which are 0
		int samples=Math.max(RtcConst.cnt,1);
		RtcConst.avgRecvFramerate=RtcConst.avgRecvFramerate/samples;
		RtcConst.avgRecvBitrate=RtcConst.avgRecvBitrate/samples;
		RtcConst.avgSendFramerate=RtcConst.avgSendFramerate/samples;
		RtcConst.avgSendBitrate=RtcConst.avgSendBitrate/samples;
		RtcConst.avgPlr=RtcConst.avgPlr/samples;
		RtcConst.avgRtt=RtcConst.avgRtt/samples;

		Utils.PrintLog(5, "RtcCall","DeviceInfo: "+RtcConst.deviceInfo);
		Utils.PrintLog(5, "RtcCall", "videoInfo: errorCode: "+ RtcConst.errorCode +
				", ice local candidate type: "+RtcConst.ice_lct+", ice local ip: "+RtcConst.ice_lip+
				", ice remote candidate type: "+RtcConst.ice_rct+", ice remote ip: "+RtcConst.ice_rip+
				", call ID: "+RtcConst.callID+", isCaller: "+ RtcConst.isCaller+", local acc uri: "+RtcConst.local_acc_uri+
				", remote acc uri: "+RtcConst.remote_acc_uri+", callType: "+RtcConst.callType+", callBuildTime: "+RtcConst.callBuildTime+
				", networkType: "+RtcConst.networkType+", networkStatus: "+RtcConst.networkStatus+", isGroup: "+RtcConst.isGroup);
		Utils.PrintLog(5, "RtcCall","videoInfo: avgRF="+RtcConst.avgRecvFramerate+", avgRB=" +
				RtcConst.avgRecvBitrate+", avgSF="+RtcConst.avgSendFramerate+", avgSB="+RtcConst.avgSendBitrate+", avgplr="+ RtcConst.avgPlr
				+", avgrtt="+RtcConst.avgRtt+", cnt="+RtcConst.cnt);

		// The POST runs on a new thread so the callback or disconnect caller is not blocked by the
		// network; the body is read from the static fields when the thread runs.
		new Thread() {
			public void run() {
				super.run();
				try {
					Utils.PrintLog(5, "RtcCall","Prepare to upload Log to server");
					JSONObject body = new JSONObject();
					body.accumulate("deviceInfo",RtcConst.deviceInfo);
					body.accumulate("local_acc_uri",RtcConst.local_acc_uri);
					body.accumulate("remote_acc_uri",RtcConst.remote_acc_uri);
					body.accumulate("isCaller",RtcConst.isCaller);
					body.accumulate("ice_lct",RtcConst.ice_lct);
					body.accumulate("ice_lip",RtcConst.ice_lip);
					body.accumulate("ice_rct",RtcConst.ice_rct);
					body.accumulate("ice_rip",RtcConst.ice_rip);
					body.accumulate("callID",RtcConst.callID);
					body.accumulate("errorCode",RtcConst.errorCode);
					body.accumulate("callType",RtcConst.callType);
					body.accumulate("callBuildTime",RtcConst.callBuildTime);
					body.accumulate("networkType",RtcConst.networkType);
					body.accumulate("networkStatus",RtcConst.networkStatus);
					body.accumulate("isGroup",RtcConst.isGroup);
					body.accumulate("avgRecvFramerate",RtcConst.avgRecvFramerate);
					body.accumulate("avgSendFramerate",RtcConst.avgSendFramerate);
					body.accumulate("avgRecvBitrate",RtcConst.avgRecvBitrate);
					body.accumulate("avgSendBitrate",RtcConst.avgSendBitrate);
					body.accumulate("avgRtt",RtcConst.avgRtt);
					body.accumulate("avgPlr",RtcConst.avgPlr);
					// Reset after the body is built, so the upload carries this call's values
					// while the next call starts from zero.
					parameterInitiate();
					String input= body.toString();
					int entitySize=input.length();
					Utils.PrintLog(5, "RtcCall","uploadLog:2: EntitySize="+entitySize);
					String restUrl="http://"+RtcConst.SvrAddr_uploadpar+"/logservice/log/upload";
					Utils.PrintLog(5, "RtcCall","uploadLogSvr :"+restUrl);
					HttpPost httpPost = new HttpPost(restUrl);
					httpPost.setHeader("Content-Type", "application/json");
					HttpClient defaultHttpClient = new DefaultHttpClient();
					// Both the read timeout and the connect timeout are 10 seconds, set in
					// milliseconds.
					int timeout=10;
					defaultHttpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							timeout * 1000);
					defaultHttpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							timeout * 1000);
					String responseStr = "";
					httpPost.setEntity(new StringEntity(input,"UTF-8"));
					HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					Utils.PrintLog(5, "RtcCall","ResponseCode:"+responseCode);
					// The response body is read and logged only for 200; any exception, timeouts
					// included, is logged and the upload is dropped.
					if (responseCode == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						if (entity != null) {
							responseStr = EntityUtils.toString(entity, "utf-8");
						}
						Utils.PrintLog(1, "RtcCall", responseStr);
					}
					defaultHttpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Utils.PrintLog(5, "RtcCall","uploadLog fail:"+e.toString());
				}
			}
		}.start();
	}

	/**
	 * Resets every sampled sum, the sample counter, the error code and the call identity fields.
	 * isGroup goes to -1 rather than 0, and the network and rendering fields are left as they are.
	 */
	public static void parameterInitiate() {
		RtcConst.avgRecvFramerate=0;
		RtcConst.avgSendFramerate=0;
		RtcConst.avgRecvBitrate=0;
		RtcConst.avgSendBitrate=0;
		RtcConst.avgRtt=0;
		RtcConst.avgPlr=0;
		RtcConst.cnt=0;
		RtcConst.errorCode=0;
		RtcConst.deviceInfo=null;
		RtcConst.local_acc_uri=null;
		RtcConst.remote_acc_uri=null;
		RtcConst.callID=null;
		RtcConst.ice_lct=null;
		RtcConst.ice_lip=null;
		RtcConst.ice_rct=null;
		RtcConst.ice_rip=null;
		RtcConst.isCaller=0;
		RtcConst.callType=0;
		RtcConst.callBuildTime=0;
		RtcConst.isGroup=-1;
		
	}
}
