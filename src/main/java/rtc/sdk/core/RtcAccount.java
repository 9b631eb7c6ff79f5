/*
 * Implements Device on top of a native SIP Account. initAccount builds the registration JSON from
 * the caller's parameters and registers. The anonymous Account subclass turns native callbacks
 * (registration, IMs, one-to-one and group calls, notify messages) into DeviceListener events.
 * Network changes from RtcNetwork turn into state codes and re-registration. Calls come from
 * createCallObj and are tracked in mCalls so that disConnectAll can hang them up. Group calls are
 * handed to Group and RestMgr (mRest). Most callbacks do nothing, hang up or return -1 until
 * setDeviceListener has been called.
 */
package rtc.sdk.core;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jni.http.HttpManager;
import jni.http.HttpResult;
import jni.http.RtcHttpClient;
import jni.sip.Account;
import jni.sip.Call;
import jni.sip.JniLib;
import jni.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid;

import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.ConnectionListener;
import rtc.sdk.iface.Device;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.GroupMgr;

public class RtcAccount implements Device {
    DeviceListener mListener = null;
    /**
     * State code reported to the listener: -1001 no network, -1002 network up, -1003 switching. It
     * starts at -1002.
     */
    private int curNettype = -1002;
    private int videoResolution = RtcConst.Video_Resolution;
    private int packetizationMode = RtcConst.Packetization_Moode;
    protected RestMgr mRest = new RestMgr();
    /**
     * Kept only so that switchKa can re-register with a different server. switchKa nulls it after
     * one switch, so later switches do nothing.
     */
    String accParam;
    /**
     * A no-arg Handler binds to the Looper of the thread that builds this object, and switchKa's
     * work runs there.
     */
    Handler aHandler=new Handler(){};

    public Account getSip() {
        return mSip;
    }

    /**
     * Runs only while a listener is set. Losing the network resets the login retry counter to 0.
     * Any other type sets it to 1 and forces a registration refresh before the state is reported.
     */
    Observer mNetworkListener = new Observer(){
        @Override
        public void update(Observable sender, Object data) {
        	RtcNetwork net = (RtcNetwork)sender;
            if (null!=mListener){
            	curNettype = net.getType();
            	switch(curNettype)
            	{
            	case -2:
                    curNettype = -1003; // 正在切换
                    break;
            	case -1:
                    curNettype = -1001; // 无网络
                    netLoginCount = 0;
                    break;
            	default:
            		curNettype = -1002; 
            		netLoginCount = 1;
            		mSip.refresh();
            		break;
            	}
            	mListener.onDeviceStateChanged(curNettype);
            }        	
        }
    };

    /**
     * Returns 1 once registerFull succeeds. On a JSON error or a failed registration it reports
     * ErrParameters to any listener and returns -1. The network observer is added only on success.
     */
    public int initAccount(String parameters){
        //获取APPID，USERID,UserType
    	boolean ret = false;
    	accParam = parameters;
        try {
        	JSONObject jargs = new JSONObject(parameters);
        	
        	RtcHttpClient.APPLICATIONID = mRest.mAppID = jargs.getString("acc.appid");
        	// acc.appid is removed so that it is not passed to registerFull.
        	jargs.remove("acc.appid");
        	
        	RtcHttpClient.capabailityToken = mRest.mToken=jargs.getString("acc.pwd");
        	mRest.mUser = jargs.getString("acc.user");
        	if (!jargs.has("acc.uri")) {
        		jargs.remove("acc.user");
        		if(jargs.has("acc.type")){
        			// This overwrites the global UE type, which also decides the portrait or
        			// landscape sizes in setVideoAttr and the suffix length cut below.
        			RtcConst.UEType_Current = jargs.getString("acc.type");
        		}
				jargs.put("acc.uri", RtcRules.userApp2Rtc_new(mRest.mUser, mRest.mAppID, RtcConst.UEType_Current));
			}
        	RtcHttpClient.accoutId = mRest.mUser = jargs.getString("acc.uri");
        	// Strips the last (UE type length + char_key length) characters from the URI. For a
        	// 12-character URI with a 3-character type and a 1-character key, mUser keeps the
        	// first 8.
        	mRest.mUser = mRest.mUser.substring(0, mRest.mUser.length()-RtcConst.UEType_Current.length()-RtcConst.char_key.length());
        	
        	if(!jargs.has("acc.svr")){
        		jargs.put("acc.svr", RtcConst.SvrAddr);
        	}
        	ret = mSip.registerFull(jargs.toString());
        	if(ret){
                RtcNetwork.AddListener(mNetworkListener);
        		return 1;//返回1代表成功
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(mListener !=null ){
        	mListener.onDeviceStateChanged(RtcConst.ErrParameters);
        }
        return -1;
    }
    
	/**
	 * Maps a resolution code to a frame size. The phone UE type gets portrait sizes for codes 0,
	 * 1, 3 and 4, so code 3 on a phone gives 720x1280 and elsewhere 1280x720. Unknown codes, such
	 * as the 2 used for group calls, give 480x640. The frame rate is fixed at 15 and nack at 1.
	 */
	public void setVideoAttr(int w_h, int pktmd) {
		Utils.PrintLog(5,"RtcAccount ", "setVideoAttr w_h="+w_h+" RtcConst.Video_Resolution="+RtcConst.Video_Resolution);
		int width=0;
		int height=0;
		int frameRate = 15;
		switch (w_h) {
		case 5:width=640;height=480;break;
		case 3:
			if(RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)){
				width = 720; height = 1280;
			}else{
				width = 1280; height = 720;
			}
			break;
		case 0:
			if(RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)){
			width = 288; height = 352;
			}else{
			width = 352; height = 288;
			}
			break;					
		case 6:width = 1280; height = 720;break;
		case 4:
			if(RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)){
				width = 1080; height = 1920;
			}else{
				width = 1920; height = 1080;
			}
			break;
		case 1:
			if(RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)){
				width = 144; height = 176;
			}else{
				width = 176; height = 144;
			}
			break;
		case 7://1920 x 1080
			width = 1920; height = 1080;
			break;
		default:
			if(RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)){
				width = 480; height = 640;
			}
			else{
				width = 480; height = 640;
			}
			break;
		}
		Utils.PrintLog(5,"RtcAccount ", "gslv debug: "+"RtcConst.UEType_Current="+RtcConst.UEType_Current+" width="+width+" height="+height+" frameRate="+frameRate);
		String attr;
		try {
 			JSONObject jsonobj = new JSONObject();
			jsonobj.put("w", width);
			jsonobj.put("h", height);
			jsonobj.put("f", frameRate);
			jsonobj.put("nack", 1);
			jsonobj.put("pktmd", pktmd);
 			
			attr = jsonobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The stored code and mode change only after the JSON has been built, so a build failure
		// leaves them as they were.
		videoResolution = w_h;
		packetizationMode = pktmd;
		JniLib.OptVal(1002, attr);
	}
    
    /**
     * Counts registration refreshes retried after rejected registrations. The network observer
     * resets it.
     */
    int netLoginCount = 0;
    Account mSip = new Account(){
		@Override
		protected int onRegister(int nStatus, String desp, int expire) {
            if(null!=mListener ){
            	Utils.PrintLog(5,"RtcAccount", "onRegister:" +nStatus);
                // && binds tighter than ||, so 200 and every status other than 401, 403, 404 and
                // 407 go to the listener. Those four trigger a refresh while the counter is at or
                // below NetMaxLoginCount. Starting from 0 that allows NetMaxLoginCount+1
                // refreshes, and then -1004 is reported.
                if(nStatus==200 ||nStatus!=404&&nStatus!=403&&nStatus!=407&&nStatus!=401)
                {
                    mListener.onDeviceStateChanged(nStatus);//把400之上的错误号通知出去      
                }else{
                	if(netLoginCount <= RtcConst.NetMaxLoginCount ){
                		++netLoginCount;
                		mSip.refresh();
                		Utils.PrintLog(5,"RtcAccount","NetLoginCount:" +netLoginCount);
                	}else{
                		mListener.onDeviceStateChanged(-1004);
                	}
                }
                //500代表返回TCP连接失败，切换备用域名连接
                if(nStatus == 500){
                	// This is reached only when a listener is set, and only after the 500 has
                	// already been reported.
                	switchKa();
                }
            }
            return 0;
		} 
		
		@Override
		protected int OnSendIm(int nStatus) {
            if(null!=mListener ){
                mListener.onSendIm(nStatus);
                return 0;
            }else
                return -1;
		}

		@Override
		protected int OnReceiveIm(String from, String mime, String content) {
            if(null!=mListener ){
                from = RtcRules.userRtc2App_new(from, mRest.mAppID);
                // Passes on the text after the first '-'. If there is no '-', indexOf gives -1 and
                // the whole converted string is kept.
                mListener.onReceiveIm(from.substring(from.indexOf("-")+1), mime, content);
                return 0;
            }else
                return -1;
		}
		
		
		@Override
		protected int onNewCall(int callID, String remoteUri, String callInfo,int callType) {
		       if(null!=mListener ){
                   Utils.PrintLog(5,"RtcAccount", "onNewCall:" +"callType="+callType);
                   // The video attributes are reset to the default resolution with packetization 1
                   // before the call is built.
                   setVideoAttr(RtcConst.Video_Resolution, 1);
                   RtcCall call = createCallObj();
                   call.setObserver(mRest);
                   call.bindIncoming(callID, remoteUri, callInfo, callType);
                   mListener.onNewCall(call);
               }
               else{
            	   //没有监听者时直接挂断来电
            	   Call call = new Call(callID);
            	   call.hangup();
               }
               return 0;
		}
		
		@Override
		protected int onDelCall(int callID) {
		    return 0;
		}
		

		@Override
		protected int onNewCallEx(int callID,String infos, int callType) {
	        Utils.PrintLog(5,"RtcAccount::onNewCallEx","callID="+callID+",callType="+callType+",infos="+infos);
            JSONObject jinfo = Group.ParseCallInfos(infos);
            Utils.PrintLog(5,"RtcAccount", "onNewCallEx:" +jinfo.toString());
			try {
				// Group type 29 gets packetization mode 0 and all others get 1. Code 2 falls to
				// the 480x640 default.
				if (29 == jinfo.getInt("grptype")) {
					setVideoAttr(2, 0);
				} else {
					setVideoAttr(2, 1);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            //了解对方的会议类型，我方会议id
            try {
            	//如果本地会议已经存在则使用这个对象
            	Group grpInfo = mRest.findGrpByID(jinfo.getString("grpid"));
            	// An existing group is reused only when this side is the inviter. Otherwise a new
            	// Group replaces it under the same id in mRest.
            	if(null!=grpInfo&&jinfo.getBoolean("grpinviter")){//如果已经存在会议也判断是否是呼叫方
            	    Utils.PrintLog(5,"RtcAccount", "onNewCallEx grpInfo!=null is grpcreater");
            	}else{
            		if(jinfo.getBoolean("grpinviter")){
            		    Utils.PrintLog(5,"RtcAccount ", "onNewCallEx 收到了来电，却还未收到响应？");
            		}
                	grpInfo = new Group(jinfo.getString("grpid"));
     				mRest.addGrpByID(grpInfo.mID, grpInfo);
					grpInfo.setObserver(mRest);
					grpInfo.mType = jinfo.getInt("grptype");
					Utils.PrintLog(5,"onNewCallEx:", "会议类型:"+grpInfo.mType);
					RtcConst.isGroup=grpInfo.mType;//给会议类型赋值  不同类型的会议会议类型不一样
            	}
                if( jinfo.has("kgrpname")){
	            	grpInfo.mgvcname=jinfo.getString("kgrpname");
	            }
                Utils.PrintLog(5,"RtcAccount:", "onNewCallEx:"+grpInfo.mType+"grpname:"+grpInfo.mgvcname);
                // The native callType argument is ignored. Types above 9 use call type 3, all
                // others use audio.
                if(grpInfo.mType>9){
                	callType = 3;
                }else{
                	callType = RtcConst.CallType_Audio;
                }
                grpInfo.mCall = createCallObj();
            	// With the Group as observer, its filterInfo adds the group fields to the call
            	// info, and its onClose forwards to mRest.
            	grpInfo.mCall.setObserver(grpInfo);			
				grpInfo.mCall.bindIncoming(callID, jinfo.getString("uri"), null, callType);//callInfo可以为null
            	if(jinfo.getBoolean("grpinviter")){
            		grpInfo.mbGrpInviter = true;
            		//这里其实是自己创建的会议
            		RtcConst.bCreater=true;
            	}else{
            		//这里收到其实是别人创建的会议
            		RtcConst.bCreater=false;
            	}
    			// 不管你是否是开启方、加入方都先上报incoming
	        	mRest.NotifyCreateByType(grpInfo);
            	if(grpInfo.mbGrpInviter){
            		Utils.PrintLog(5,"RtcAccount:", "kGrpInviter is true  mCall.accept");
            		// Only the inviter accepts automatically. An invited member's call waits for
            		// an accept from elsewhere.
            		grpInfo.mCall.accept(callType);
            	}
            	
            }catch (JSONException e) {
	            e.printStackTrace();
	        }
    		return 0;
		}

		@Override
		protected int onNotifyMsg(int nStatus, String infos) {
		    Utils.PrintLog(5,"DeviceImpl::onNotifyMsg", "nStatus="+nStatus+",infos="+infos);
		    // The status code and infos are passed to mRest together with the current listener.
		    return mRest.onNotifyMsg(nStatus, infos,mListener);
		}
    };
    
    @Override
    public void setDeviceListener(DeviceListener inListener) {
        mListener = inListener;
    }

    @Override
    public void release() {
        // Order: stop network events, hang up the tracked calls, then release the SIP account and
        // the group manager. After this connect returns null.
        RtcNetwork.DelListener(mNetworkListener);
    	if(null != mSip)
    	{
        	disConnectAll();
    		mSip.release();
    		mSip = null;
    	}
    	if(null != mRest)
    	{
    		mRest.release();
    		mRest = null;
    	}
    }
    
    // 切换到ka注册
    public void switchKa(){
    	// Runs later on the handler's thread. It releases the current account, moves the global
    	// server address to the second TCP entry and reruns initAccount with the new acc.svr.
    	// Because accParam is nulled afterwards, a second 500 does not switch again.
    	aHandler.post(new Runnable() {
			@Override
			public void run() {
				if(null == RtcAccount.this.accParam){
					return;
				}
				mSip.release();
				RtcConst.SvrAddr = RtcConst.SvrAddr_TCP[1];
				try {
					JSONObject jargs = new JSONObject(accParam);
					jargs.remove("acc.svr");
		        	jargs.put("acc.svr", RtcConst.SvrAddr);
		        	RtcAccount.this.initAccount(jargs.toString());
		        	accParam = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
	
	@Override
    public RtcCall connect(String parameters,ConnectionListener inListener) {
    	RtcCall call = null;
    	if(null != mSip)
    	{
    		 try {
				JSONObject callinfo = new JSONObject(parameters);
				Utils.PrintLog(5,"RtcAccount", "connect callType="+callinfo.getInt("t"));
				setVideoAttr(RtcConst.Video_Resolution, 1);
				call = createCallObj();
				call.setObserver(mRest);

                if(null!=inListener)
                    call.setIncomingListener(inListener);
                
                String remoteUri = callinfo.getString("uri");
                String cInfo = "";
                if(callinfo.has("ci")){
                	cInfo = callinfo.getString("ci");
                }
                // Without a camera the call is forced to audio whatever "t" asks for.
                if (!VideoCaptureDeviceInfoAndroid.bHaveCamera) {//无摄像头时只走音频
                	return call.bindOutgoing(mSip.getObjID(), remoteUri,
                			cInfo, RtcConst.CallType_Audio);
                }
                return call.bindOutgoing(mSip.getObjID(), remoteUri,
                			cInfo,callinfo.getInt("t"));
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
		return null;
    }

    @Override
	public void disConnectAll() {
		synchronized (mCalls) {
			for (RtcCall call : mCalls) {
				if (call.mSip != null)
					call.disconnect();
			}
			mCalls.clear();
		}
	}

	@Override
	public GroupMgr getGroup() {
		return mRest;
	}
	
	// the device's calls, so that disConnectAll can end the live ones
	private final List<RtcCall> mCalls = new ArrayList<RtcCall>();

	/**
	 * Calls whose native object is gone are pruned before each add, so the list holds only calls
	 * that may still be live.
	 */
	protected RtcCall createCallObj() {
		RtcCall call = new RtcCall();
		synchronized (mCalls) {
			mCalls.removeIf(ended -> ended.mSip == null);
			mCalls.add(call);
		}
		return call;
	}
	
	//发送即时消息
	@Override
	public int sendIm(String to,String mime,String content) {
		// Returns the native result at once. The delivery status comes later through OnSendIm.
		return mSip.sendIm(to,mime,content);
	}

	@Override
	public int queryStatus(String parameters) {
		// Returns 0 at once and does the HTTP query on mRest's worker. The listener then gets the
		// response body on success, or the error message or the JSON error code on failure.
		mRest.post2WorkRunnable(new Runnable(){
			@Override
			public void run() {
				
				// no listener to take the result
				if (mListener == null)
					return;
				try {
					Utils.PrintLog(1,"RtcAccount","Runnable queryStatus");
					JSONObject jsonobj = new JSONObject(parameters);
					Log.e("queryStatus","param:"+parameters);
					HttpResult httpresult = HttpManager.getInstance().QueryUserStatus(jsonobj);
					String jsonresp = (String)httpresult.getObject();
					int resCode = httpresult.getStatus();
					String resReason = httpresult.getErrorMsg();
					Utils.PrintLog(5,"RtcAccount queryStatus","jsonresp:"+jsonresp);
					if(resCode == HttpManager.HTTP_SUCCESS){
						mListener.onQueryStatus(resCode, jsonresp);
					}else{
						mListener.onQueryStatus(resCode, resReason);
					}
				} catch (JSONException e) {
					mListener.onQueryStatus(HttpManager.ERROR_JSON_EXCEPTION, HttpManager.json_error);
					e.printStackTrace();
				}				
			}});
		return 0;
	}
}
