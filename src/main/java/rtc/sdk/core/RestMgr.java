/*
 * Manages group video calls for one signed-in user. groupCall checks an action code against the
 * current group state and hands each request to a private helper. Each helper posts a Runnable to
 * a single lazily started HandlerThread, which makes the blocking HttpManager request and passes
 * the raw response text to the registered GroupCallListener. Server push messages arrive through
 * onNotifyMsg, which rewrites member identifiers before forwarding them and can trigger a member
 * list refresh. Groups are kept in GrpMap keyed by call ID, with mGrpid naming the current one.
 * Helpers read mGrpid, mUser and the shared RtcConst creator flags when their task runs, not when
 * it is posted, and release stops the worker thread.
 */
package rtc.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

import jni.http.HttpManager;
import jni.http.HttpResult;
import jni.http.RtcHttpClient;
import jni.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.GroupCallListener;
import rtc.sdk.iface.GroupMgr;

public class RestMgr implements CallObserver,GroupMgr 
{
	public String mAppID;
	public String mUser;
	public String mToken;
   private String LOGTAG = "RestMgr";
	
	/**
	 * Groups keyed by call ID. Values are stored as Object and cast back in findGrpByID;
	 * addGrpByID is the only method here that puts into the map, and it always puts a Group.
	 */
	private HashMap<String,Object> GrpMap = new HashMap<String,Object>();
	/**
	 * Call ID of the current group, or null when there is none. The first group added becomes
	 * current, and later additions leave it alone until it is removed.
	 */
	public String mGrpid = null;
	
    /**
     * Removes the group and, if it was current, clears mGrpid so that groupCall will accept a new
     * create (257) or join (263).
     */
    protected void removeGrpByID(String mID)
	{
		GrpMap.remove(mID);
		if (mGrpid != null && mGrpid.equals(mID))
			mGrpid = null;
	}
	protected void addGrpByID(String mID,Group grpInfo)
	{
		GrpMap.put(mID, grpInfo);
		if (mGrpid == null)
			mGrpid = mID;
	}
	protected Group findGrpByID(String mID)
	{
		return (Group)GrpMap.get(mID);
	}
	
	

	/**
	 * Runs when a call closes. If the call's observer is a Group, the group is dropped from the
	 * map, the current ID is cleared when it matched, and the global RtcConst.gCreater is reset to
	 * empty. The observer is detached from the call afterward, for non-group calls as well.
	 */
	public void onClose(RtcCall call,int nType)
	{	
		Utils.PrintLog(5,"RestMgr onClose", "nType:"+nType+" call.info"+call.info());
		CallObserver grpInfo = call.getObserver();
		if (grpInfo != null && (grpInfo instanceof Group))
		{
			Group ci = (Group)grpInfo;
			removeGrpByID(ci.mID);
			if(  GrpMap != null   )
			{
				RtcConst.gCreater="";
				GrpMap.remove(ci.mID);
				Utils.PrintLog(5,"RestMgr onClose", "grpMap.remove"+ci.mID);
			}		
		}
		call.setObserver(null);
	}



	/**
	 * Rewrites jinfo in place. The RTC-form "uri" is converted with the app ID, and the result is
	 * split at its first dash into "id" and "uri". For example, a converted value "12-alice"
	 * yields id "12" and uri "alice". A JSONException is only printed.
	 */
	public void filterInfo(RtcCall call, JSONObject jinfo)
	{
		try 
		{
			String remoteUser = jinfo.getString("uri");
			// converted form is "id-uri"
			String idUser = RtcRules.userRtc2App_new(remoteUser, mAppID);
		    jinfo.put("uri",idUser.substring((idUser.indexOf("-") + 1)));
			jinfo.put("id", idUser.substring(0,(idUser.indexOf("-"))));	
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Receives every group-call response and push notification. While it is null, results are
	 * dropped, and NotifyCreateByType tears down an incoming group call.
	 */
	GroupCallListener mGVListener=null;
	/**
	 * Dispatches one push message. The "msg" field of infos is itself a JSON string and is parsed
	 * a second time. Returns -1 when a ChangedInfo names an unknown call, -2 when a
	 * CheckConnection names an unknown conference, and 0 otherwise, including when parsing fails.
	 * kickedBy and multiLogin are reported to mListener as device states -1500 and -1501.
	 */
	public int onNotifyMsg (int nStatus, String infos,DeviceListener mListener)
	{
		Utils.PrintLog(5, "RestMgr","onNotifyMsg:"+nStatus+"   infos:"+infos);
		try 
		{
			JSONObject json = new JSONObject(infos);			
			String msg = json.getString("msg");					
			JSONObject jsonmsg=new JSONObject(msg);
			if (jsonmsg.has("ChangedInfo"))
				{
					JSONObject jsonChanged=jsonmsg.getJSONObject("ChangedInfo");
					String callid=jsonChanged.getString("callID");
					// Member changes are ignored unless the call ID is in GrpMap.
					Group grpinfo=findGrpByID(callid);
					if(grpinfo == null)
					{
						Utils.PrintLog(5, "RestMgr", "notfound grp:"+callid);
						return -1;
					}	
					JSONArray jsonarr=jsonChanged.getJSONArray("memberlist");
					for (int i = 0; i < jsonarr.length(); i++)
							{
								JSONObject itemObject = jsonarr.getJSONObject(i);
								String member= itemObject.getString("appAccountID");
								if(itemObject.has("memberStatus"))
								{
									// Entries without the UEType_Any suffix drive the shared
									// creator record: status 2 sets gCreater to that member, and
									// status 3 clears it.
									if(!member.endsWith(RtcConst.UEType_Any))
									{
										if((itemObject.getInt("memberStatus"))==2)
											RtcConst.gCreater = member;
										else if((itemObject.getInt("memberStatus"))==3)
											RtcConst.gCreater = "";
									}
									else
									{
										// For an entry that has the suffix and starts with this
										// user's name, status 2 triggers a fresh member list
										// request. That call goes straight to the helper, skipping
										// the state check in groupCall, and its reply arrives as
										// action 258.
										if(member.startsWith(mUser))
											if((itemObject.getInt("memberStatus"))==2)
												groupCall_optGetMemberList(258,null);
									}
									
								}
								// Replaces the ID with its app form: the text after the first dash
								// is converted using the global application ID. With no dash,
								// indexOf gives -1, so the +1 keeps the whole string.
								itemObject.remove("appAccountID");
								itemObject.put("appAccountID", RtcRules.userRtc2App_new(member.substring(member.indexOf("-") + 1),RtcHttpClient.APPLICATIONID));	
							}
					// The listener gets only the rewritten member array, not the whole message.
					if (mGVListener != null)
						mGVListener.onNotify(jsonarr.toString());
					return 0;
				}
			else if(jsonmsg.has("CheckConnection"))
				{
					JSONObject jsonConn=jsonmsg.getJSONObject("CheckConnection");
					String confid=jsonConn.getString("ConfID");
					Group grpinfo=findGrpByID(confid);
					if(grpinfo == null)
					{
						Utils.PrintLog(5, "RestMgr", "notfound grp:"+confid);
						return -2;
					}
				}
			else if(jsonmsg.has("kickedBy"))
				mListener.onDeviceStateChanged(-1500);
			else if(jsonmsg.has("multiLogin"))
					mListener.onDeviceStateChanged(-1501);
			return 0;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			Utils.PrintLog(5, "parseNotifyInfo JSONException", e.getMessage()+"");
		}
		return 0;
	}
	

	/**
	 * Entry point for all group actions. Returns -1 when the request does not fit the current
	 * group state, and 0 otherwise. Results come later through mGVListener.onResponse with the
	 * same action code.
	 */
	@Override
	public int groupCall(int action, String parameters)
	{
	  Utils.PrintLog(5, LOGTAG,"groupCall:"+RtcConst.getStringID(action)+"   parameters:"+parameters);
		// these actions do not depend on the current group
		if(action==264)
		{
			groupCall_optQList(action,parameters);
			return 0;
		}
		else if (action==273)
		{
			groupCall_optQRecord(action,parameters);
			return 0;
		}
		else if (action==274)
		{
			groupCall_optMRecord(action,parameters);
			return 0;
		}
		else if ((action>=275) && (action<=277))
		{
			groupCall_optUpLoad(action,parameters);
			return 0;
		}
		// Join (263) is refused while a group is current.
		if(263==action) 
		{
			if(mGrpid != null)
				return -1;
		}
		else
		{
			// Create (257) is allowed only with no current group, and every other action only with
			// one. For 257 with mGrpid null, true^true is false, so it proceeds. For 258 with
			// mGrpid null, false^true is true, so it returns -1.
			if((257==action)^(mGrpid == null))
				return -1;
		}
		
		// Codes not listed here that passed the check above do nothing and still return 0.
		switch(action)
		{
			case  257:
				groupCall_optCreate(action,parameters);
				break;
			case  258:
				groupCall_optGetMemberList(action,parameters);
				break;
			case  259:
				groupCall_optInvitedMemberList(action,parameters);
				break;
			case  260:
				groupCall_optKickedMemberList(action,parameters);
				break;
			case  261:
				groupCall_optStreamManagement(action,parameters);
				break;
			case  262:
				groupCall_optClose(action,parameters);
				break;
			case  263:
				groupCall_optJoin(action,parameters);
				break;
			case  272:
				groupCall_optRecord(action,parameters);
				break;
			case  265:
				groupCall_optMdisp(action,parameters);
				break;
		  	default:
		  		break;
		}
		
		return 0;
	}

	
	
	/**
	 * Creates a group on the worker thread. createGroupCallJson fills jsonobj from the caller's
	 * parameters, and the request is sent under the user name with the current-device suffix. A
	 * reply with code 0 sets the global bCreater, any other code clears it, and an empty or null
	 * reply leaves it unchanged. The returned callId is only logged; mGrpid is not set here. The
	 * raw reply text goes to the listener, or null if parsing threw.
	 */
	private int groupCall_optCreate(final int action , final String parameters)
	{
		post2WorkRunnable(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						Utils.PrintLog(1, LOGTAG, "Runnable groupCall_optCreate");
						JSONObject jsonobj = new JSONObject(parameters);
						HttpManager.getInstance().createGroupCallJson(jsonobj, mUser);
						String username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
						HttpResult httpresult = HttpManager.getInstance().GroupCall(username, jsonobj);
						String jsonresp = (String) httpresult.getObject();
						if((jsonresp == null)||(jsonresp.equals("")))
				            {
				            }
						else
						{
							JSONObject jsonresult = new JSONObject(jsonresp);
						if(jsonresult != null && (jsonresult.getInt("code")==0))
			                {	
							 RtcConst.bCreater = true;
			                  if(!jsonresult.isNull("callId"))
			                  {
			                  	String grpid = jsonresult.getString("callId");
			                  	Log.e("RestMgr", "GroupCall optCreate:" + grpid);
			                  }
							}
						else
							RtcConst.bCreater = false;
						}
						if (mGVListener != null)	
							mGVListener.onResponse(action,jsonresp);
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
						if (mGVListener != null)
							mGVListener.onResponse(action,null);
					}
					}});
			return 0;
	}

	/**
	 * Fetches the members of the current group. When the creator flag is set and the user name
	 * ends with the app ID, the request uses the current-device suffix, as most helpers below do.
	 * A null reply reports null to the listener, while a JSON error reports nothing.
	 */
	private void groupCall_optGetMemberList(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optGetMemberList");
		post2WorkRunnable(new Runnable() 
		{
			@Override
			public void run() 
				{
					Utils.PrintLog(1, LOGTAG, "Runnable groupCall_optGetMemberList");
					String username = mUser;
					// the creator acts with the current-device suffix
					if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
	   								username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
					HttpResult httpresult = HttpManager.getInstance().getGroupMemeberList(username,mGrpid);
					if(httpresult.getObject() == null)
					{
						if (mGVListener != null)
							mGVListener.onResponse(action,null);
					}
					else
					{
					
					try 
					{
						JSONObject jsonrsp = new JSONObject(httpresult.getObject().toString());
						String code=jsonrsp.getString("code");
						// code is compared as a string. For any other value the reply is forwarded
						// without rewriting.
						if(code.equals("0"))
						{
							// Applies the same creator bookkeeping and ID rewriting as onNotifyMsg
							// to memberInfoList before the listener sees it.
							JSONArray jsonArr = jsonrsp.getJSONArray("memberInfoList");
							for (int i = 0; i < jsonArr.length(); i++)
							{
								JSONObject itemObject = jsonArr.getJSONObject(i);
								String member= itemObject.getString("appAccountID");
								if(!member.endsWith(RtcConst.UEType_Any))
								{
										if((itemObject.optInt("memberStatus"))==2)
											RtcConst.gCreater = member;
										else if((itemObject.optInt("memberStatus"))==3)
											RtcConst.gCreater = "";
								}
								itemObject.remove("appAccountID");
								itemObject.put("appAccountID", RtcRules.userRtc2App_new(member.substring(member.indexOf("-") + 1),RtcHttpClient.APPLICATIONID));
								
							}
						}
						
						if (mGVListener != null)	
							mGVListener.onResponse(action,jsonrsp.toString());
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					}
				}  
		});
	}
	
	/**
	 * Invites members to the current group. The body is built from parameters with an empty "mode"
	 * added, then sent for mGrpid.
	 */
	private void groupCall_optInvitedMemberList(final int action ,final String parameters)
	{
		post2WorkRunnable(new Runnable() 
		{
			JSONObject jsonobj;
			@Override
			public void run()
				{
					try 
					{
						jsonobj = HttpManager.getInstance().createMembermanagementJson(259,parameters);
						jsonobj.put("mode", "");
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
						Utils.PrintLog(5, LOGTAG, "groupCall_optInvitedMemberList: "+jsonobj.toString());
						HttpResult httpresult = HttpManager.getInstance().InvitedMembermanagement(username,mGrpid,jsonobj);
						if((httpresult.getObject() == null) && (mGVListener != null))
						{
							mGVListener.onResponse(action,null);
						}
						else
						{
							if (mGVListener != null)	
							mGVListener.onResponse(action,httpresult.getObject().toString());
						}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}	
				}	
			});
    }
	
	/**
	 * Removes members from the current group. It follows the same flow as inviting, with an empty
	 * "replacerMember" added to the body.
	 */
	private void groupCall_optKickedMemberList(final int action ,final String parameters)
	{
		post2WorkRunnable(new Runnable() 
			{
					@Override
					public void run() 
					{
						try 
						{
							Utils.PrintLog(1, LOGTAG, "Runnable groupCall_optKickedMemberList");
							JSONObject jsonobj = HttpManager.getInstance().createMembermanagementJson(260,parameters);
							jsonobj.put("replacerMember", "");
							String username = mUser;
							if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
								username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
							HttpResult httpresult = HttpManager.getInstance().KickedMemberList(username,mGrpid,jsonobj);
							if((httpresult.getObject() == null) && (mGVListener != null))
							{
								mGVListener.onResponse(action,null);
							}
							else
							{
								if (mGVListener != null)	
								mGVListener.onResponse(action,httpresult.getObject().toString());
							}
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
					
	    });
	}
	
	
	/**
	 * Asks the server to close the current group. mGrpid and GrpMap are not changed here; only
	 * removeGrpByID clears them, as in onClose.
	 */
	private void groupCall_optClose(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optClose:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						Utils.PrintLog(1, LOGTAG, "Runnable groupCall_optClose");
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
						HttpResult httpresult = HttpManager.getInstance().CloseGroupCall(username,mGrpid);
						if((httpresult.getObject() == null) && (mGVListener != null))
						{
							mGVListener.onResponse(action,null);
						}
						else
						{
							if (mGVListener != null)	
							mGVListener.onResponse(action,httpresult.getObject().toString());
						}
						
						}
	    });
	}
	
	
	/**
	 * Sends parameters unchanged as a stream management request for the current group.
	 */
	private void groupCall_optStreamManagement(final int action ,final String parameters)
	{
		post2WorkRunnable(new Runnable() 
			{
					@Override
					public void run() 
					{
						Utils.PrintLog(1, LOGTAG, "Runnable groupCall_optStreamManagement");
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
						HttpResult httpresult = HttpManager.getInstance().GrpStreamManagement(username,mGrpid,parameters);
						if((httpresult.getObject() == null) && (mGVListener != null))
						{
							mGVListener.onResponse(action,null);
						}
						else
						{
							if (mGVListener != null)	
							mGVListener.onResponse(action,httpresult.getObject().toString());
						}
					}
	   });
	   
	}
	
	
	/**
	 * Joins the group named by "grpid" in parameters rather than mGrpid, which the dispatcher
	 * requires to be null. The body invites a single member, this user, plus any "gvcpassword".
	 * The device suffix is chosen from the caller's "gvccreator" flag instead of bCreater. A
	 * missing "gvccreator" or "grpid" throws JSONException, and nothing reaches the listener.
	 */
	private void groupCall_optJoin(final int action ,final String parameters)
	{
		post2WorkRunnable(new Runnable() 
				{
					JSONObject jsonobj=new JSONObject();
					@Override
					public void run() 
					{
						try
						{
							JSONArray jsonArr=new JSONArray();
							JSONObject member = new JSONObject();
							
							member.put("appAccountID", mUser);
							jsonArr.put(0, member);
							jsonobj.put("invitedmemberlist", jsonArr);
							jsonobj.put("mode", "");
							JSONObject paramObj = new JSONObject(parameters);
							if (paramObj.has("gvcpassword"))
								jsonobj.put("gvcpassword", paramObj.getString("gvcpassword"));
							String username = mUser;
							
							if (paramObj.getBoolean("gvccreator") && (mUser.endsWith(mAppID)))
								username = mUser+RtcConst.char_key+RtcConst.UEType_Current;	
							Utils.PrintLog(5, LOGTAG, "groupCall_optJoin: "+jsonobj.toString());
							HttpResult httpresult = HttpManager.getInstance().InvitedMembermanagement(username,paramObj.getString("grpid"), jsonobj);
							if((httpresult.getObject() == null) && (mGVListener != null))
							{
								mGVListener.onResponse(action,null);
							}
							else
							{
								if (mGVListener != null)	
								mGVListener.onResponse(action,httpresult.getObject().toString());
							}
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
		});
	}
	
	/**
	 * Queries the group list. It is dispatched before the state check, so mGrpid may be null here.
	 */
	private void groupCall_optQList(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optQList:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						String username = mUser;
						if (RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;	
                     HttpResult httpresult = HttpManager.getInstance().QueryGrouplist(username,mGrpid);
   					if((httpresult.getObject() == null) && (mGVListener != null))
   					{
   						mGVListener.onResponse(action,null);
   					}
   					else
   					{
   						if (mGVListener != null)	
   						mGVListener.onResponse(action,httpresult.getObject().toString());
   					}
					}		
	    });
	}
	
	/**
	 * Sends parameters as a display management request for the current group.
	 */
	private void groupCall_optMdisp(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optMdisp:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
						HttpResult httpresult = HttpManager.getInstance().ManageDisplay(username,mGrpid,parameters);
   					if((httpresult.getObject() == null) && (mGVListener != null))
   					{
   						mGVListener.onResponse(action,null);
   					}
   					else
   					{
   						if (mGVListener != null)	
						mGVListener.onResponse(action,httpresult.getObject().toString());
   					}
					}		
					});
	}
	
	
	/**
	 * Sends parameters as a recording request for the current group.
	 */
	private void groupCall_optRecord(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optRecord:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
							HttpResult httpresult = HttpManager.getInstance().GrpRecord(username,mGrpid,parameters);
   					if((httpresult.getObject() == null) && (mGVListener != null))
   					{
   						mGVListener.onResponse(action,null);
   					}
   					else
   					{
   						if (mGVListener != null)	
   						mGVListener.onResponse(action,httpresult.getObject().toString());
   					}
					}		
	    });
	}
	
	
	/**
	 * Queries recordings with a fixed literal group ID instead of mGrpid. It is dispatched before
	 * the state check, so it runs with or without a current group.
	 */
	private void groupCall_optQRecord(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optQRecord:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
							HttpResult httpresult = HttpManager.getInstance().GrpQRecord(username,"xxx",parameters);
   					if((httpresult.getObject() == null) && (mGVListener != null))
   					{
   						mGVListener.onResponse(action,null);
   					}
   					else
   					{
   						if (mGVListener != null)	
   						mGVListener.onResponse(action,httpresult.getObject().toString());
   					}
					}		
	    });
	}
	
	/**
	 * Follows the same pattern as the recording query, for the recording management request.
	 */
	private void groupCall_optMRecord(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optMRecord:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
							HttpResult httpresult = HttpManager.getInstance().GrpMRecord(username,"xxx",parameters);
   					if((httpresult.getObject() == null) && (mGVListener != null))
					{
						mGVListener.onResponse(action,null);
					}
					else
					{
						if (mGVListener != null)	
						mGVListener.onResponse(action,httpresult.getObject().toString());
					}
					}		
	    });
	}
	
	/**
	 * Handles actions 275 to 277 through one path. The action code is passed on so that
	 * LocalUpLoad can tell them apart.
	 */
	private void groupCall_optUpLoad(final int action ,final String parameters)
	{
		Utils.PrintLog(5, "RestMgr", "groupCall_optUpLoad:");
		post2WorkRunnable(new Runnable() 
				{
					@Override
					public void run() 
					{
						String username = mUser;
						if(RtcConst.bCreater && (mUser.endsWith(mAppID)))
							username = mUser+RtcConst.char_key+RtcConst.UEType_Current;
							HttpResult httpresult = HttpManager.getInstance().LocalUpLoad(action,username,parameters);
					if((httpresult.getObject() == null) && (mGVListener != null))
					{
						mGVListener.onResponse(action,null);
					}
					else
					{
						if (mGVListener != null)	
						mGVListener.onResponse(action,httpresult.getObject().toString());
					}
					}		
	    });
	}
	
	
	@Override
	public void setGroupCallListener(GroupCallListener inListener) 
	{
		mGVListener = inListener;
	}

	
	/**
	 * Reports a newly created group call to the listener. With no listener the call is refused:
	 * the group is detached, the call disconnected and the group removed, which clears mGrpid if
	 * it was current.
	 */
	public void NotifyCreateByType(Group grpInfo)
	{
		if (mGVListener != null)
		{
			mGVListener.onCreate(grpInfo.mCall);
		}
		else
		{
			Log.e(LOGTAG, "NotifyCreateByType grpInfo:"+grpInfo);
			grpInfo.setObserver(null);
			grpInfo.mCall.disconnect();
			grpInfo.mCall = null;
			removeGrpByID(grpInfo.mID);	
		}
	}


	/**
	 * Clears the group map and ends the worker thread. mGrpid is left unchanged.
	 */
	public void release()
	{
		 GrpMap.clear();
		 clearWorkThread();
	}
	
	

	/**
	 * Created lazily on the first post and shared by all helpers, so requests run one at a time in
	 * the order they were posted.
	 */
	Handler mWorkHandler=null;
	HandlerThread mWorkThread=null;
	public Handler getWorkHandler()
	{
		if(mWorkHandler!=null)
			return mWorkHandler;
		
			mWorkHandler=new Handler(getWorkLooper());
			return mWorkHandler;
	}

	/**
	 * Starts the thread on first use. getLooper blocks until the thread's looper is ready.
	 */
	public Looper getWorkLooper()
	{
		if(mWorkThread==null)
		{
			mWorkThread=new HandlerThread("Rtcclient_WorkThread");
			mWorkThread.start();
		}
		return mWorkThread.getLooper();
	}
	
	/**
	 * quit drops pending tasks that have not started. join then waits at most 200 ms for a running
	 * request. The thread is dropped either way, so the next post starts a new one.
	 */
	public void clearWorkThread()
	{
		if(mWorkHandler!=null)
		{
			mWorkHandler=null;
		}
		if(mWorkThread!=null)
		{
			if(mWorkThread.isAlive())
			{
				mWorkThread.quit();
				try {
					mWorkThread.join(200); 
				} catch (InterruptedException e) {
					Log.e("clearWorkThread", "工作线程释放出错");
				}
			}
			mWorkThread=null;
		}
	}
	
	/**
	 * Returns false when the handler's looper has quit and the task was not queued.
	 */
	public boolean post2WorkRunnable(Runnable r)
	{
		return getWorkHandler().post(r);
	}
	
	/**
	 * uptimeMillis uses the SystemClock.uptimeMillis time base, as Handler.postAtTime requires.
	 */
	public boolean post2WorkAtTime(Runnable r, long uptimeMillis) 
	{
		return getWorkHandler().postAtTime(r, uptimeMillis);
	}
	
	public boolean post2WorkDelayed(Runnable r, long delayMillis) 
	{
		return getWorkHandler().postDelayed(r, delayMillis);
	}

}
