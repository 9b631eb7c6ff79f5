/*
 * Holds one group call's state and acts as the observer of the call bound to it. In this document,
 * RtcAccount.onNewCallEx creates a Group and fills it from the fields that ParseCallInfos pulls
 * out of a native incoming-call string. It then registers the Group with its group manager as the
 * observer, binds a call to it and makes the Group that call's observer. After that, filterInfo
 * copies the group fields into the call's info object, and onClose passes the close on to the
 * registered observer.
 */
package rtc.sdk.core;

import jni.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements CallObserver {
	public String mID;
	public int mType=-1;	//-1未定义
	public Group(String sID){
		mID = sID;
	}
	public RtcCall mCall;
	public JSONObject mMembers;
	public boolean mbGrpInviter=false;
	public String mgvcname;
	public String mcreator;
	CallObserver mEvt = null;
	public void setObserver(CallObserver evt){
		mEvt = evt;
	}
	
	/**
	 * Never returns null. If the text is not JSON, lacks "uri" or "alert-info", or has too few ';'
	 * fields, the exception is caught and the result keeps only the keys set so far. The field
	 * positions shift by one when "autoanswer" is present. Without it, the alert-info
	 * "gvctype=mediacall;conference=x;gvcname=g" gives grptype "mediacall", grpid "x" and kgrpname
	 * "g".
	 */
	public static JSONObject ParseCallInfos(String infos){
        JSONObject jsonresult = new JSONObject();
		try {
			JSONObject obj = new JSONObject(infos);
	        if(obj!=null)
	        {
		        String uri = obj.getString("uri");
		        jsonresult.put("uri", uri);
		        String alertInfo = obj.getString("alert-info");
		        //含autoanswer标识的是创建者
		        boolean bAutoAnswer = infos.contains("autoanswer");
		        if(bAutoAnswer){
		        	jsonresult.put("grpinviter", true);
		        }else{
		        	jsonresult.put("grpinviter", false);
		        }
		        //gvctype=mediacall;conference=mediacall-registed grpid-id;requirealert=0;gvcname=gmare 讨论组集合
		        //gvcid是讨论组集合的id，cgvcid是讨论组id
		        boolean bgrptype = alertInfo.contains("gvctype");
		        if(bgrptype)
		        {
			        String[] els = alertInfo.split(";");
			        String gvctype = null;
			        String gvcid = null;
			        String gvcname = null;
			        if(bAutoAnswer){//收到的是创建
			        	gvctype = els[1].replace("gvctype=", "");
			        	// The "gvcid" test also scans the whole string. When it is absent, the id
			        	// is read from the "conference=" field at the same position.
			        	if(infos.contains("gvcid")){
			        		gvcid = els[2].replace("gvcid=", "");
			        	}else{
			        		gvcid = els[2].replace("conference=", "");
			        	}
			        	if(els.length>3){
			        		gvcname = els[3].replace("gvcname=", "");
			        	}
			        }else{//收到的是呼叫
			        	gvctype = els[0].replace("gvctype=", "");
			        	if(infos.contains("gvcid")){
			        		gvcid = els[1].replace("gvcid=", "");
			        	}else{
			        		gvcid = els[1].replace("conference=", "");
			        	}
			        	if(els.length>2){
			        		gvcname = els[2].replace("gvcname=", "");
			        	}
			        	
			        }
			        Utils.PrintLog(5,"Group", "ParseCallInfos grp Grptype:"+gvctype);
			        // grptype is stored as the raw string. Callers that use getInt rely on
			        // org.json converting numeric strings.
			        jsonresult.put("grptype", gvctype);
			        jsonresult.put("grpid", gvcid);
			        jsonresult.put("kgrpname", gvcname);
		        }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return jsonresult;
	}
	
	@Override
	public void onClose(RtcCall call, int nType) {
		Utils.PrintLog(5,"Group onClose", "nType:"+nType);
		// The observer is cleared after the first forward, so later closes of the same group are
		// not passed on.
		if(mEvt!=null){mEvt.onClose(call, nType);mEvt=null;}	
	}

	@Override
	public void filterInfo(RtcCall call, JSONObject jinfo) {
		try {
			Utils.PrintLog(5,"Group filterInfo", "GrpType:"+mType);
			jinfo.put("grpid", mID);
			jinfo.put("grptype", mType);
			jinfo.put("grpmembers", mMembers);
			jinfo.put("grpinviter", mbGrpInviter);
			jinfo.put("kgrpname", mgvcname);
			jinfo.put("gvccreator", mcreator);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

}
