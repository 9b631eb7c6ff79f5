/*
 * Builds JSON request bodies and sends them through RtcHttpClient to REST paths under an
 * application ID, wrapping each reply in an HttpResult with a status and a message. Builder
 * methods return objects that callers pass on to the matching senders. Member IDs are rewritten
 * into the prefixed form through RtcRules.userApp2Rtc, and any ID that matches RtcConst.gCreater
 * is replaced by it. getServerAddress fetches the server list and hands each item to
 * parser_serverAddrItemNew, which fills the static address arrays and TURN credentials in
 * RtcConst. It then picks the active addresses from those arrays, and the parser's counters are
 * instance state that each such call resets.
 */
package jni.http;

import jni.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rtc.sdk.common.RtcConst;
import rtc.sdk.core.RtcRules;

public class HttpManager {
	private static HttpManager instance = null;
	/**
	 * Last path segment of the capability-token URL. It is public and not final, so changing it
	 * changes the path that getCapabilityToken builds.
	 */
	public static String CapabilityToken = "CapabilityToken";
	/**
	 * Statuses this class sets itself: ERROR_RECEIVE_NULL for a null or empty body,
	 * ERROR_HTTP_EXCEPTION or -1 when RtcHttpClient throws RTCException, and ERROR_JSON_EXCEPTION
	 * or -1 when parsing fails. Otherwise a parsing method copies the server's code field into the
	 * status.
	 */
	public static final int HTTP_SUCCESS = 0;
	public static final int ERROR_NET_NOT_CONNECTEED  = 9000 ;
	public static final int ERROR_OTHER = 9001 ;
	public static final int ERROR_SEND_PARAM = 9002;
	public static final int ERROR_HTTP_EXCEPTION = 9003;
	public static final int ERROR_JSON_EXCEPTION = 9004;
	public static final int ERROR_SQL_EXCEPTION = 9005;
	public static final int ERROR_NO_LOGIN = 9006 ;
	public static final int ERROR_RECEIVE_NULL = 9007 ;
	public static final int HTTP_RESULT = 10000;
	public static final int HTTP_SESSIONOUT =100004;
	/**
	 * Message texts stored in HttpResult alongside the statuses above. Several methods use
	 * http_error for an empty body as well as for a transport failure.
	 */
	public static final String http_error = "网络异常";
	public static final String send_error = "网输入内容有误异常";
	public static final String json_error ="网未获取到数据异常";
	public static final String sql_error = "网数据库操作异常异常";
	public static final String no_login_error = "网应用还没有用户登陆过异常";
	public static final String receive_null = "接收内容空";
	public static final String receive_error = "接收内容错误";
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so its
	 * counters and grptype are shared by every caller.
	 */
	public static HttpManager getInstance() {
		if (instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}
	/**
	 * Builds the token request body. appAccountID is the account prefixed with
	 * RtcConst.UEAPPID_Current and a hyphen, so appaccId u1 becomes UEAPPID_Current-u1. A
	 * JSONException is only printed, and the partly filled object is still returned.
	 */
	public JSONObject CreateTokenJson(int authType,String appaccId,String grantedCapabiltyID,String callbackurl) {
		JSONObject jsonObj = new JSONObject();
		try {
			Utils.PrintLog(5, LOGTAG, "getCapabilityToken:" + appaccId);
			jsonObj.put("authType", authType);
			jsonObj.put("appAccountID", RtcConst.UEAPPID_Current+"-"+appaccId);
			jsonObj.put("grantedCapabiltyID", grantedCapabiltyID);
			jsonObj.put("callbackURL", callbackurl);
			jsonObj.put("userTerminalSN",RtcConst.userTerminalSN);
			jsonObj.put("userTerminalType", RtcConst.UEType_Current);
			Utils.PrintLog(5, LOGTAG, "CreateTokenJson:"+jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	/**
	 * Posts the body to appid/CapabilityToken and passes appid and appkey to the client, where the
	 * other senders use RtcHttpClient.APPLICATIONID paths. Unlike them, it stores the parsed
	 * JSONObject rather than the raw string as the result object.
	 */
	public HttpResult getCapabilityToken (JSONObject jsonObj,String appid,String appkey){
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		int result = - 1 ;
		String url = appid+"/"+CapabilityToken;
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,jsonObj.toString(),appid,appkey);
			// the response carries the token, so only its length is logged
			Utils.PrintLog(5,LOGTAG,"RestHttpPost:json_result length:"+(json_result==null?0:json_result.length()));
			if(json_result!=null&&!json_result.equals("")){
				JSONObject json = new JSONObject(json_result);
				// The object is stored before code and reason are read. If either key is missing,
				// the caller still gets the parsed JSON, with status -1.
				httpresult.setObject(json);

				int errorcode = json.getInt("code");
				String errormsg = json.getString("reason");
				httpresult.setErrorMsg(errormsg);
				result = errorcode ;		
				httpresult.setStatus(result);
			}else{
				httpresult.setErrorMsg(receive_null);
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				return httpresult;
			}
		} catch (RTCException e) {
			Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			result = ERROR_HTTP_EXCEPTION;
			httpresult.setStatus(-1);
			httpresult.setErrorMsg(http_error);
		} catch (JSONException e) {
			Utils.PrintLog(5, LOGTAG, "JSONException:");
			e.printStackTrace();
			result = ERROR_JSON_EXCEPTION;
			httpresult.setStatus(-1);
			httpresult.setErrorMsg(json_error);
		}
		return httpresult;
	}
	/**
	 * Fills the caller's object in place and returns that same object. gvcinviteeList must be
	 * present as a comma-separated string, and it is replaced by an array whose index 0 is the
	 * creator and whose later entries are the invitees in order. Without that key getString
	 * throws, the exception is only printed, and the object comes back with the creator fields set
	 * but the list untouched.
	 */
	public JSONObject createGroupCallJson(JSONObject jsonObj,String gvccreater){
		Utils.PrintLog(5, LOGTAG, "createGroupVoiceCallJson() list:" + gvccreater);
		try {
			jsonObj.put("gvccreator", gvccreater);
			jsonObj.put("gvccreatorTerminalType", RtcConst.UEType_Current);
			jsonObj.put("gvcmaxmember", "16");
			jsonObj.put("gvcattendingPolicy", 1);
			// A password the caller already set is kept; only a missing one gets the default
			// value.
			if(!jsonObj.has("gvcpassword")){
				jsonObj.put("gvcpassword", "kong");
			}
			jsonObj.put("gvccreatorCalbackURL", "http://www.baidu.com");
			jsonObj.put("gvccreatorCalbackMethod", "Post");
			JSONArray jsonArr = new JSONArray();
			JSONObject member = new JSONObject();
			// The creator entry is the raw creator name joined to the terminal type by
			// RtcConst.char_key. It is not mapped through userApp2Rtc like the invitees.
			member.put("appAccountID",gvccreater+RtcConst.char_key+RtcConst.UEType_Current);
			jsonArr.put(0,member);
			
			String[] els = null;
			String str = jsonObj.getString("gvcinviteeList");
			jsonObj.remove("gvcinviteeList");
			
			// An empty string still splits into one element, so "" produces a single invitee built
			// from an empty name. For example, "a,b" gives three entries: the creator at 0, a at 1
			// and b at 2.
			els = str.split(",");
			if(els!=null)
			{
				for(int i=0; i<els.length; i++)
				{
					member = new JSONObject();
					member.put("appAccountID", RtcConst.UEAPPID_Current+"-"+RtcRules.userApp2Rtc(els[i], RtcHttpClient.APPLICATIONID));
					jsonArr.put(i+1,member);
				}
			}

			jsonObj.put("gvcinviteeList", jsonArr);
			Utils.PrintLog(5, LOGTAG, "createGroupVoiceCallJson:"+jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	/**
	 * Posts to APPLICATIONID/AppAccountID/<username>/GVCType/<gvctype>/GroupCall, so with gvctype
	 * 1 and user u1 the path ends in u1/GVCType/1/GroupCall. optInt yields 0 when gvctype is
	 * absent, and the value is also kept in grptype. The raw response is stored even when null or
	 * empty, and the server code is not parsed, so the status is set only on an empty body or an
	 * RTCException.
	 */
	public HttpResult GroupCall(String username,JSONObject jsonObj){
		HttpResult httpresult = new HttpResult();
		int result = - 1 ;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		grptype = jsonObj.optInt("gvctype");
		url = url+username+"/GVCType/"+grptype+"/GroupCall";
		Utils.PrintLog(1, LOGTAG, "GroupCall url:" + url);
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			String json_result = rtcrestapi.RestHttpPost(url,jsonObj.toString());
			Utils.PrintLog(5,LOGTAG,"RestHttpPost:json_result:"+json_result);
			httpresult.setObject(json_result);
			if(json_result==null||json_result.equals("")){
				httpresult.setErrorMsg("返回包体为空");
				httpresult.setStatus(ERROR_RECEIVE_NULL);
			}	
		} catch (RTCException e) {
			Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			result = ERROR_HTTP_EXCEPTION;
			httpresult.setStatus(result);
			httpresult.setErrorMsg(http_error);
		}
		return httpresult;
	}
	/**
	 * GETs the member list for call grpid and parses code and reason into the status and message.
	 * The raw string stays as the result object.
	 */
	public HttpResult  getGroupMemeberList(String username,String grpid){
		Utils.PrintLog(5, LOGTAG, "getGroupMemeberList:" + grpid);
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		int result = - 1 ;
		try {
			String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
			url = url + username + "/CallID/"+grpid+"/MemberManagement/GetMemberlist";

			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpGet(url, false);
			Utils.PrintLog(5,LOGTAG,"getGroupMemeberList:json_result:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
				JSONObject json = new JSONObject(json_result);
				int errorcode = json.getInt("code");
				String errormsg = json.getString("reason");
				httpresult.setErrorMsg(errormsg);
				result = errorcode ;		
				httpresult.setStatus(result);	
			}else{
				httpresult.setErrorMsg("接收为空");
				result = ERROR_RECEIVE_NULL;
				httpresult.setStatus(result);	
				return httpresult;
			}
		} catch (RTCException e) {
			Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			result = ERROR_HTTP_EXCEPTION;
			httpresult.setStatus(-1);
			httpresult.setErrorMsg("http error");
		} catch (JSONException e) {
			Utils.PrintLog(5,LOGTAG,"JSONException:");
			e.printStackTrace();
			result = ERROR_JSON_EXCEPTION;
			httpresult.setStatus(-1);
			httpresult.setErrorMsg(" json error");
		}
		return httpresult;
	}
	/** whether the mapped ID is the creator's: gCreater is that ID, with or without a terminal suffix */
	private static boolean isCreator(String id){
		return RtcConst.gCreater.equals(id)||RtcConst.gCreater.startsWith(id+RtcConst.char_key);
	}

	/**
	 * Builds the member body for the management senders. Action 259 puts the array under
	 * invitedmemberlist, 260 puts it under kickedMemberList, and any other value returns an empty
	 * object. Each comma-separated entry becomes UEAPPID_Current-<mapped id>. A null remoteruri
	 * makes split throw a NullPointerException, which is not caught here.
	 */
	public JSONObject createMembermanagementJson(int action,String remoteruri){
		Utils.PrintLog(5, LOGTAG, "createMembermanagementJson()");
		JSONObject jsonObj = new JSONObject();
		try {
			String[] els = remoteruri.split(",");
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < els.length; i++) {
				JSONObject member = new JSONObject();
				member.put("appAccountID",RtcConst.UEAPPID_Current+"-"+RtcRules.userApp2Rtc(els[i], RtcHttpClient.APPLICATIONID));
				// The creator is replaced by gCreater, so the creator is addressed exactly as the
				// server knows it.
				if(isCreator(member.getString("appAccountID"))){
					member.remove("appAccountID");
					member.put("appAccountID",RtcConst.gCreater);
				}
				jsonArr.put(i, member);
			}
			if(action==259){
				jsonObj.put("invitedmemberlist", jsonArr);
			}else if(action==260){
				jsonObj.put("kickedMemberList", jsonArr);
			}
			Utils.PrintLog(5, LOGTAG, "createMembermanagementJson:"+jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Chooses ApplyToJoin when the body contains gvcpassword and InviteMember otherwise.
	 * createMembermanagementJson never adds that key, so its output goes to InviteMember unless
	 * the caller adds one. On success only the raw response is stored and the status is not
	 * touched.
	 */
	public HttpResult InvitedMembermanagement(String username,String grpid,JSONObject jsonObj){
		Utils.PrintLog(5,LOGTAG,"InvitedMembermanagement");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/MemberManagement/";
		if(jsonObj.has("gvcpassword")){
			url += "ApplyToJoin";
		}else{
			url += "InviteMember";
		}
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,jsonObj.toString());
			Utils.PrintLog(5,LOGTAG,"RestHttpPost:json_result:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}
			else
			{
				httpresult.setErrorMsg("接收内容空");
				httpresult.setStatus(ERROR_RECEIVE_NULL);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Posts to the Quit path of the member-management API for call grpid, normally with the
	 * kickedMemberList body from createMembermanagementJson. The response is stored raw and not
	 * parsed.
	 */
	public HttpResult KickedMemberList(String username,String grpid,JSONObject jsonObj){
		Utils.PrintLog(5,LOGTAG,"KickedMemberList");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/MemberManagement/Quit";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,jsonObj.toString());
			Utils.PrintLog(5,LOGTAG,"KickedMemberList:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Ends the group call by sending DELETE with an empty body to the call's GroupCall path. The
	 * response is stored raw.
	 */
	public HttpResult CloseGroupCall(String username,String grpid){
		Utils.PrintLog(5,LOGTAG,"CloseGroupCall");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/GroupCall";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpDelete(url,"");
			Utils.PrintLog(5,LOGTAG,"CloseGroupCall:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Rewrites each member field of the parsed array in place into the same prefixed,
	 * creator-aware ID that createMembermanagementJson builds. It then wraps the array as
	 * memberOperationList and posts it to the call's AVStreamManagement path.
	 */
	public HttpResult GrpStreamManagement(String username,String grpid,String param){
		 JSONObject jsonObj = new JSONObject();
			try {
				// param must be a JSON array of objects, each with a "member" field. On a parse
				// error nothing is sent.
				JSONArray jsonArr = new JSONArray(param);
				for(int i=0; i<jsonArr.length(); i++)
				{
					JSONObject itemObject = jsonArr.getJSONObject(i);
					// An item without member makes getString throw, so one bad item fails the
					// whole request through the catch below.
					String mem = itemObject.getString("member");
					mem = RtcConst.UEAPPID_Current+"-"+RtcRules.userApp2Rtc(mem,RtcHttpClient.APPLICATIONID);
					if(isCreator(mem)){
						mem = RtcConst.gCreater;
					}
					itemObject.remove("member");  
					itemObject.put("member",mem); 
				}
				jsonObj.put("memberOperationList", jsonArr);
			} catch (JSONException e) {
				e.printStackTrace();
				HttpResult failed = new HttpResult();
				failed.setStatus(ERROR_JSON_EXCEPTION);
				failed.setErrorMsg(json_error);
				return failed;
			}

			HttpResult httpresult = new HttpResult();
			String json_result = null;
			String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
			url = url + username + "/CallID/"+grpid+"/AVStreamManagement";
			Utils.PrintLog(1, LOGTAG, "GroupCall url:" + url);
			try {
				RtcHttpClient rtcrestapi = new RtcHttpClient();
				json_result = rtcrestapi.RestHttpPost(url,jsonObj.toString());
				Utils.PrintLog(5,LOGTAG,"RestHttpPost:json_result:"+json_result);
				if(json_result!=null&&!json_result.equals("")){
					httpresult.setObject(json_result);
				}else{
					httpresult.setStatus(ERROR_RECEIVE_NULL);
					httpresult.setErrorMsg(http_error);
				}	
	        } catch (RTCException e) {
	        	Utils.PrintLog(5,LOGTAG,"RTCException:");
				e.printStackTrace();
				httpresult.setStatus(ERROR_HTTP_EXCEPTION);
				httpresult.setErrorMsg(http_error);
	        }
			return httpresult;
	}
	
	/**
	 * ManageDisplay, GrpRecord, GrpQRecord and GrpMRecord share one flow. param is posted verbatim
	 * as the body to a path under the call, and the raw response becomes the result object. The
	 * status is set only for an empty body or an RTCException.
	 */
	public HttpResult ManageDisplay(String username,String grpid,String param){
		Utils.PrintLog(5,LOGTAG,"ManageDisplay");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/VideoDisplayManagement";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,param);
			Utils.PrintLog(5,LOGTAG,"ManageDisplay:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Same flow as ManageDisplay, on the RecordConf path.
	 */
	public HttpResult GrpRecord(String username,String grpid,String param){
		Utils.PrintLog(5,LOGTAG,"GrpRecord");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/RecordConf";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,param);
			Utils.PrintLog(5,LOGTAG,"GrpRecord:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Same flow as ManageDisplay, on the RecordQueryStatus path.
	 */
	public HttpResult GrpQRecord(String username,String grpid,String param){
		Utils.PrintLog(5,LOGTAG,"GrpQRecord");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/RecordQueryStatus";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,param);
			Utils.PrintLog(5,LOGTAG,"GrpQRecord:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Same flow as ManageDisplay, on the RecordMediaMan path.
	 */
	public HttpResult GrpMRecord(String username,String grpid,String param){
		Utils.PrintLog(5,LOGTAG,"GrpMRecord");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/"+grpid+"/RecordMediaMan";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,param);
			Utils.PrintLog(5,LOGTAG,"GrpMRecord:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * Picks the path under the user from action: 275 gives UploadFile, 276 LocalMediaMan and 277
	 * LocalFileQueryStatus, with no CallID segment. Any other action leaves act null, and string
	 * concatenation then puts the text null at the end of the path.
	 */
	public HttpResult LocalUpLoad(int action,String username,String param){
		Utils.PrintLog(5,LOGTAG,"LocalUpLoad");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		String act = null;
		if(action==275){
			act = "UploadFile";
		}else if(action==276){
			act = "LocalMediaMan";
		}else if(action==277){
			act = "LocalFileQueryStatus";
		}
		url = url + username + "/"+act;
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpPost(url,param);
			Utils.PrintLog(5,LOGTAG,"LocalUpLoad:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
			}	
        } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
        }
		return httpresult;
	}
	
	/**
	 * GETs the group-call list for the user. The CallID segment in the path is a fixed value.
	 */
	public HttpResult QueryGrouplist(String username,String grpid){
		Utils.PrintLog(5, LOGTAG, "QueryGrouplist");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String url = RtcHttpClient.APPLICATIONID + "/AppAccountID/";
		url = url + username + "/CallID/123/MemberManagement/QueryGVCList";
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpGet(url, false);
			Utils.PrintLog(5,LOGTAG,"QueryGrouplist:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
			}
			else{
				httpresult.setErrorMsg(http_error);
				httpresult.setStatus(ERROR_RECEIVE_NULL);
			}
			
         } catch (RTCException e) {
        	Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg(http_error);
         }
		return httpresult;
	}
	/**
	 * Holds the gvctype from the most recent GroupCall.
	 */
	private int grptype;
	/**
	 * Counts of the TURN, TURNDNS and TCP proxy items seen so far in one response.
	 * getServerAddress resets all three to zero before parsing, and parser_serverAddrItemNew takes
	 * zero to mean it must allocate a fresh array.
	 */
	private int turn_cnt = 0 ;
	private int turndns_cnt = 0 ;
	private int proxcytcp_cnt = 0;
	private String LOGTAG="HttpManager";
	
	/**
	 * Builds the body for QueryUserStatus. useid goes in unchanged as appAccountidListStr, with no
	 * prefixing or splitting, together with the flag.
	 */
	public JSONObject CreateQueryUserStatus(String useid,int Flag) {
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("appAccountidListStr", useid);
			jsonobj.put("flag", Flag);
			Utils.PrintLog(5, LOGTAG, "CreateQueryUserStatus:"+jsonobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonobj ;
	}
	
	/**
	 * Posts to APPLICATIONID/UserStatus, stores the raw response, then copies code and reason into
	 * the status and message. A missing key or a malformed body gives status -1, with the raw
	 * string still attached.
	 */
	public HttpResult QueryUserStatus(JSONObject jsonObj){
		HttpResult httpresult = new HttpResult();
		int result = - 1 ;
		String url = RtcHttpClient.APPLICATIONID + "/"+"UserStatus";
		Utils.PrintLog(5, LOGTAG, "QueryUserStatus url:" + url);
		try {
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			String json_result = rtcrestapi.RestHttpPost(url,jsonObj.toString());
			Utils.PrintLog(5,LOGTAG,"RestHttpPost:json_result:"+json_result);
			if(json_result!=null&&!json_result.equals("")){
				httpresult.setObject(json_result);
				JSONObject json = new JSONObject(json_result);
				int errorcode = json.getInt("code");
				String errormsg = json.getString("reason");
				httpresult.setErrorMsg(errormsg);
				result = errorcode ;		
				httpresult.setStatus(result);
			}else{
				httpresult.setStatus(ERROR_RECEIVE_NULL);
				httpresult.setErrorMsg(http_error);
				return httpresult;
			}
		} catch (RTCException e) {
			Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(-1);
			httpresult.setErrorMsg(http_error);
		} catch (JSONException e) {
			Utils.PrintLog(5, LOGTAG, "JSONException:");
			e.printStackTrace();
			httpresult.setStatus(-1);
			httpresult.setErrorMsg(json_error);
		}
		return httpresult;
	}
	
	/*
	 	获取服务器地址
	 */
	public HttpResult getServerAddress() {
		// GETs the server list and, when code is 0, rebuilds the address state in RtcConst from
		// it. The HttpResult carries only the raw response and, on failure, an error status.
		Utils.PrintLog(5,LOGTAG,"getServerAddress");
		HttpResult httpresult = new HttpResult();
		String json_result = null;
		String jsonrsp = null;
		try {
			String url = RtcHttpClient.APPLICATIONID + "/ServerAddress";
			RtcHttpClient rtcrestapi = new RtcHttpClient();
			json_result = rtcrestapi.RestHttpGet(url, true);
			// the response carries TURN credentials, so only its length is logged
			Utils.PrintLog(5,LOGTAG,"getServerAddress length:"+(json_result==null?0:json_result.length()));
			if (json_result != null && !json_result.equals("")) {
				httpresult.setObject(json_result);
				JSONObject jsonrsp_obj = new JSONObject(json_result);
				jsonrsp = jsonrsp_obj.getString("code");
				// The value is discarded. The call only requires that reason exists, since a
				// missing key throws and the catch returns ERROR_JSON_EXCEPTION.
				jsonrsp_obj.getString("reason");
				Utils.PrintLog(5, LOGTAG,
						"getServerAddress: code:" + jsonrsp);
				// For any other code nothing in RtcConst changes, and the status is left as
				// HttpResult set it.
				if (jsonrsp != null && jsonrsp.equals("0")) {
					Utils.PrintLog(5,LOGTAG,"getServerAddress: code!=null && code.equals(0)");
					JSONArray jsonarr = jsonrsp_obj.getJSONArray("serverInfolist");
					// The counters are reset so that the first TURN, TURNDNS and TCP item of this
					// response allocates a new array. Without the reset, those items would append
					// to the previous response's values.
					turn_cnt = 0 ;
					turndns_cnt = 0 ;
					proxcytcp_cnt = 0;
					for (int i = 0; i < jsonarr.length(); i++) {
						JSONObject jsonitem = jsonarr.getJSONObject(i);
						String servertype = "";
						// An item names its kind under serverType or, failing that, type. With
						// neither key getString throws, and the rest of the list is abandoned.
						if (jsonitem.has("serverType")) {
							servertype = jsonitem.getString("serverType");
						}else{
							servertype = jsonitem.getString("type");
						}
						String TransPortType = "";
						String serverConfig = "";
						if(jsonitem.has("serverConfig")){
							serverConfig = jsonitem.getString("serverConfig");
						}
						// Items without transPortType are skipped entirely, whatever their type.
						// serverConfig defaults to an empty string, which the parser treats as no
						// credentials.
						if (jsonitem.has("transPortType")) {
							TransPortType = jsonitem.getString("transPortType");
							parser_serverAddrItemNew(serverConfig,servertype,TransPortType,jsonitem);
						}
					}
					
					// TransType holds whatever the last proxy item in the list set (0 UDP, 1 TCP,
					// 2 TLS), or its earlier value if none appeared. The first address of that
					// transport becomes SvrAddr, and an array that is still null falls back to
					// SvrAddr_tcpudp or SvrAddr_tls. Arrays are not cleared between calls, so a
					// transport missing from this response keeps the addresses of an earlier one.
					if (RtcConst.TransType == 0) {
						if (RtcConst.SvrAddr_UDP != null) {
							RtcConst.SvrAddr = RtcConst.SvrAddr_UDP[0];
						} else {
							RtcConst.SvrAddr = RtcConst.SvrAddr_tcpudp;
						}
					} else if (RtcConst.TransType == 1) {
						if (RtcConst.SvrAddr_TCP != null) {
							RtcConst.SvrAddr = RtcConst.SvrAddr_TCP[0];
						} else {
							RtcConst.SvrAddr = RtcConst.SvrAddr_tcpudp;
						}
					} else if (RtcConst.TransType == 2) {
						if (RtcConst.SvrAddr_TLS != null) {
							RtcConst.SvrAddr = RtcConst.SvrAddr_TLS[0];
						} else {
							RtcConst.SvrAddr = RtcConst.SvrAddr_tls;
						}
					}
					Utils.PrintLog(5,LOGTAG, 
							"RtcConst.SvrAddr:" + RtcConst.SvrAddr +"TransType:"+RtcConst.TransType);
					// Each of these takes element 0. For TURN and TURNDNS that slot may hold
					// several addresses joined by semicolons.
					if (RtcConst.SvrAddr_REST != null) {
						RtcConst.SvrAddr_rest = RtcConst.SvrAddr_REST[0];
					}
					if (RtcConst.SvrAddr_TURN != null) {
						RtcConst.SvrAddr_turn = RtcConst.SvrAddr_TURN[0];
					}
					if (RtcConst.SvrAddr_TURNDNS != null) {
						RtcConst.SvrAddr_turndns = RtcConst.SvrAddr_TURNDNS[0];
					}
					if (RtcConst.SvrAddr_UPLOADPAR != null) {
						RtcConst.SvrAddr_uploadpar = RtcConst.SvrAddr_UPLOADPAR[0];
					}

					Utils.PrintLog(5,LOGTAG,"SvrAddr_type(default:0=udp 1=tcp 2=tls):"
							+ RtcConst.TransType);
					Utils.PrintLog(5,LOGTAG,"SvrAddr:" + RtcConst.SvrAddr);
					Utils.PrintLog(5,LOGTAG,"SvrAddr_rest:" + RtcConst.SvrAddr_rest);
					Utils.PrintLog(5,LOGTAG,"SvrAddr_turn:" + RtcConst.SvrAddr_turn);
					Utils.PrintLog(5,LOGTAG,"SvrAddr_turndns:" + RtcConst.SvrAddr_turndns);

				}
			}else{
				// On a null or empty body no address state changes.
				httpresult.setErrorMsg("接收为空");
				httpresult.setStatus(ERROR_RECEIVE_NULL);
			}

		} catch (RTCException e) {
			Utils.PrintLog(5,LOGTAG,"RTCException:");
			e.printStackTrace();
			httpresult.setStatus(ERROR_HTTP_EXCEPTION);
			httpresult.setErrorMsg("http error");
		} catch (JSONException e) {
			e.printStackTrace();
			httpresult.setStatus(ERROR_JSON_EXCEPTION);
			httpresult.setErrorMsg(json_error);
		}

		return httpresult;
	}
	
	/**
	 * These are matched with equals, so case matters: a proxy item must say Proxy exactly, and an
	 * upload item uploadPar. TURN and TURNDNS items are accepted only with the DEFAULT transport.
	 */
	private String TransPT_PROXYUDP = "UDP";
	private String TransPT_PROXYTCP = "TCP";
	private String TransPT_PROXYTLS = "TLS";
	private String TransPT_RESTHTTP = "HTTP";
	private String TransPT_RESTHTTPS = "HTTPS";
	private String TransPT_TURN = "DEFAULT";
	private String SerType_TURN = "TURN";
	private String SerType_TURNDNS = "TURNDNS";
	private String SerType_PROXY = "Proxy";
	private String SerType_REST = "REST";
	private String SerType_UPLOADPAR = "uploadPar";
	

	/**
	 * Dispatches one item, by its type and transport, to a single RtcConst target. Every item must
	 * hold an address array, and without it nothing is changed. Any JSON error here is printed,
	 * and getServerAddress goes on with the next item.
	 */
	private void parser_serverAddrItemNew(String serverConfig,String Servertype,String TransPortType,JSONObject jsonitem){
		// the item itself is not logged because serverConfig holds the TURN credentials
		Utils.PrintLog(5,LOGTAG,
				"parser_serverAddrItem Servertype:" + Servertype
				+ "TransPortType:" + TransPortType);
		try {
			JSONArray TransPortArr = jsonitem.getJSONArray("address");
			if(Servertype.equals(SerType_TURN)&&TransPortType.equals(TransPT_TURN)){
				Utils.PrintLog(5,LOGTAG,
						"parser_serverAddrItem SerType_TURN");
				String username = "";
				String userpwd = "";
				// Credentials are replaced only when serverConfig is non-empty; otherwise the
				// earlier SvrAddr_iceuser and SvrAddr_icepwd stay.
				if(serverConfig!=null&&!serverConfig.equals("")){
					// serverConfig has the form "user~password"
					int sep = serverConfig.indexOf('~');
					username = serverConfig.substring(0, sep);
					userpwd = serverConfig.substring(sep+1, serverConfig.length());
					RtcConst.SvrAddr_iceuser = username;
					RtcConst.SvrAddr_icepwd = userpwd;
				}
				// The first TURN item after getServerAddress resets turn_cnt sizes the array. Later
				// TURN items append to the same slots, and one with more addresses grows it.
				if(turn_cnt==0){
					RtcConst.SvrAddr_TURN = new String[TransPortArr.length()];
				}else if(RtcConst.SvrAddr_TURN.length<TransPortArr.length()){
					RtcConst.SvrAddr_TURN = java.util.Arrays.copyOf(RtcConst.SvrAddr_TURN, TransPortArr.length());
				}
				turn_cnt++;
				// Addresses are merged by position. After items ["h1","h2"] and then ["h3"], the
				// array is ["h1;h3","h2"]. A longer later item grows the array, and its extra
				// entries start fresh.
				for(int k=0;k<TransPortArr.length();k++){
					if(RtcConst.SvrAddr_TURN[k]!=null){
						RtcConst.SvrAddr_TURN[k] = RtcConst.SvrAddr_TURN[k]+";"+TransPortArr.getString(k);
					}else{
						RtcConst.SvrAddr_TURN[k] = TransPortArr.getString(k);
					}
					Utils.PrintLog(5,LOGTAG,
							"parser_serverAddrItemNew SvrAddr_TURN["+k+"] is: "+RtcConst.SvrAddr_TURN[k]);
				}
			}else if(Servertype.equals(SerType_TURNDNS)&&TransPortType.equals(TransPT_TURN)){
				Utils.PrintLog(5,LOGTAG,
						"parser_serverAddrItem SerType_TURNDNS");
				// Uses the same positional merge as TURN, without credentials.
				if(turndns_cnt==0){
					RtcConst.SvrAddr_TURNDNS = new String[TransPortArr.length()];
				}else if(RtcConst.SvrAddr_TURNDNS.length<TransPortArr.length()){
					RtcConst.SvrAddr_TURNDNS = java.util.Arrays.copyOf(RtcConst.SvrAddr_TURNDNS, TransPortArr.length());
				}
				turndns_cnt++;
				for(int k=0;k<TransPortArr.length();k++){
					if(RtcConst.SvrAddr_TURNDNS[k]!=null){
						RtcConst.SvrAddr_TURNDNS[k] = RtcConst.SvrAddr_TURNDNS[k]+";"+TransPortArr.getString(k);
					}else{
						RtcConst.SvrAddr_TURNDNS[k] = TransPortArr.getString(k);
					}
					Utils.PrintLog(5,LOGTAG,
							"parser_serverAddrItemNew SvrAddr_TURNDNS["+k+"] is: "+RtcConst.SvrAddr_TURNDNS[k]);
				}
			}else if(Servertype.equals(SerType_REST)){
				RtcConst.SvrAddr_REST = new String[TransPortArr.length()];
				for(int k=0;k<TransPortArr.length();k++){
					String address = TransPortArr.getString(k);
					if(TransPortType.equals(TransPT_RESTHTTP)){
						RtcConst.SvrAddr_REST[k]  = "http://"+address;
					}else if(TransPortType.equals(TransPT_RESTHTTPS)){
						RtcConst.SvrAddr_REST[k] = "https://"+address;
					}else{
						RtcConst.SvrAddr_REST[k] = address;
					}
					Utils.PrintLog(5,LOGTAG,
							"parser_serverAddrItemNew SvrAddr_REST["+k+"] is: "+RtcConst.SvrAddr_REST[k]);
				}
			}else if(Servertype.equals(SerType_PROXY)&&TransPortType.equals(TransPT_PROXYTLS)){
				// Each proxy branch overwrites TransType, so the order of the proxy items decides
				// the transport that getServerAddress selects.
				RtcConst.TransType = 2;
				RtcConst.SvrAddr_TLS = new String[TransPortArr.length()];
				for(int k=0;k<TransPortArr.length();k++){
					RtcConst.SvrAddr_TLS[k] = TransPortArr.getString(k);
					Utils.PrintLog(5,LOGTAG,
							"parser_serverAddrItemNew SvrAddr_TLS["+k+"] is: "+RtcConst.SvrAddr_TLS[k]);
				}
			}else if(Servertype.equals(SerType_PROXY)&&TransPortType.equals(TransPT_PROXYTCP)){
				RtcConst.TransType = 1;
				// Only the first address of each TCP item is kept, in slot proxcytcp_cnt. The
				// array has room for two items per response.
				if(proxcytcp_cnt==0){
					RtcConst.SvrAddr_TCP = new String[2];
				}
				RtcConst.SvrAddr_TCP[proxcytcp_cnt] = TransPortArr.getString(0);
				Utils.PrintLog(5,LOGTAG,
						"parser_serverAddrItemNew SvrAddr_TCP["+proxcytcp_cnt+"] is: "+RtcConst.SvrAddr_TCP[proxcytcp_cnt]);
				proxcytcp_cnt++;
			}else if(Servertype.equals(SerType_PROXY)&&TransPortType.equals(TransPT_PROXYUDP)){
				RtcConst.TransType = 0;
				// The array is replaced for each UDP item, so only the last item's addresses
				// remain.
				RtcConst.SvrAddr_UDP = new String[TransPortArr.length()];
				for(int k=0;k<TransPortArr.length();k++){
					RtcConst.SvrAddr_UDP[k] = TransPortArr.getString(k);
					Utils.PrintLog(5,LOGTAG,
							"parser_serverAddrItemNew SvrAddr_UDP["+k+"] is: "+RtcConst.SvrAddr_UDP[k]);
				}
			}else if(Servertype.equals(SerType_UPLOADPAR)&&TransPortType.equals(TransPT_RESTHTTP)){
				// Taken only with HTTP transport, and stored without a scheme prefix, unlike REST.
				RtcConst.SvrAddr_UPLOADPAR = new String[TransPortArr.length()];
				for(int k=0;k<TransPortArr.length();k++){
					RtcConst.SvrAddr_UPLOADPAR[k] = TransPortArr.getString(k);
					Utils.PrintLog(5,LOGTAG,
							"parser_serverAddrItemNew SvrAddr_UPLOADPAR["+k+"] is: "+RtcConst.SvrAddr_UPLOADPAR[k]);
				}
			}else{
				Utils.PrintLog(5,LOGTAG,
						"parser_serverAddrItemNew SvrAddr unknown message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
