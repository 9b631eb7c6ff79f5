/*
 * Converts between app account names (user@domain) and the identities used on the SIP side, where
 * '@' becomes RtcConst.char_key and the app ID is appended after that separator. The _new forms
 * also add an RtcConst.UEAPPID_Current prefix and an account-type suffix. The Rtc2App methods
 * reverse this: they strip the SIP angle brackets, a fixed domain, then the app suffix, and turn
 * the remaining separators back into '@'. The RemoteUri methods append RtcConst.SvrAddr and a
 * transport parameter chosen by RtcConst.TransType.
 */
package rtc.sdk.core;

import android.util.Log;

import jni.http.RtcHttpClient;
import jni.util.Utils;

import rtc.sdk.common.RtcConst;

public class RtcRules {
    public static String  userApp2Rtc(String user,String appID){//user@domain --> user{char_key}domain{char_key}appID
        Utils.PrintLog(Log.WARN, "RtcRules userApp2Rtc", "user:" + user + "appID:" + appID);

        user = user.replace("@", RtcConst.char_key);

        String str = user + RtcConst.char_key + appID;//appid
        Utils.PrintLog(Log.WARN, "RtcRules userApp2Rtc", "str:" + str);
        return str;
    }

    public static String userRtc2App(String rtc,String appID){

        Utils.PrintLog(Log.WARN, "RtcRules userRtc2App", "before  rtc:" + rtc + "appID:" + appID);
        // The steps run outermost first, so the app suffix is only found once the brackets and
        // domain are gone. Any separator that was already in the user name comes back as '@'.
        if(rtc.startsWith("<sip:"))
            rtc = rtc.substring("<sip:".length(),rtc.length());
        if(rtc.endsWith(">"))
            rtc = rtc.substring(0,rtc.length()-1);
        String rtcSuffix = "@chinartc.com";
        if(rtc.endsWith(rtcSuffix))
            rtc = rtc.substring(0, rtc.length() - rtcSuffix.length());
        rtcSuffix = RtcConst.char_key+appID;
        // If appID does not match, the suffix stays, and its separator is then turned into '@' as
        // well.
        if(rtc.endsWith(rtcSuffix))
            rtc = rtc.substring(0,rtc.length()-rtcSuffix.length());
        rtc = rtc.replace(RtcConst.char_key,"@");

        Utils.PrintLog(Log.WARN, "RtcRules userRtc2App", "end  rtc:" + rtc);
        return rtc;
    }
    public static String UserToRemoteUri(String user,String appID) {
        Utils.PrintLog(Log.WARN, "RtcRules UserToRemoteUri", "user:" + user + "appID:" + appID);
        user = user.replace("@",RtcConst.char_key);
        user += (RtcConst.char_key + appID);		//直接加appid
        String str = user + "@"+RtcConst.SvrAddr;
        // TransType 0, 1 and 2 select UDP, TCP and TLS. Any other value returns the bare
        // "user@server" form without brackets.
        if(RtcConst.TransType == 0){
            str = "<sip:"+str + ";transport=UDP"+">";
        }else
        if(RtcConst.TransType == 1){
            str = "<sip:"+str + ";transport=TCP"+">";
        }else if(RtcConst.TransType == 2){
            str = "<sip:"+str + ";transport=TLS"+">";
        }
        Utils.PrintLog(Log.WARN, "RtcRules UserToRemoteUri", "str:" + str);

        return str;
    }

    /**
     * @brief rtcuid的生成规则：
     *  UEAPPID_Current+"-"+user.replace("@",char_key)+char_key+appID+char_key+acctype
     * @param user
     * @param appID
     * @param acctype
     * @return rtcuid
     */
    public static String userApp2Rtc_new(String user, String appID, String acctype) {
        Utils.PrintLog(Log.WARN, "RtcRules userApp2Rtc", "user:" + user + "  appID:" + appID);
        user = user.replace("@", RtcConst.char_key);

        String str = RtcConst.UEAPPID_Current + "-" + user + RtcConst.char_key + appID + RtcConst.char_key + acctype;
        Utils.PrintLog(Log.WARN, "RtcRules userApp2Rtc", "user:" + str);
        return str;
    }

    /*
 *解析RTCuid 得到用户账号
 * */
    public static String userRtc2App_new(String rtc,String appID){
        if(rtc.startsWith("<sip:"))
            rtc = rtc.substring("<sip:".length(),rtc.length());
        if(rtc.endsWith(">"))
            rtc = rtc.substring(0,rtc.length()-1);
        String rtcSuffix = "@chinartc.com";
        if(rtc.endsWith(rtcSuffix))
            rtc = rtc.substring(0, rtc.length() - rtcSuffix.length());
        int pos = rtc.lastIndexOf(RtcConst.char_key);
        if(pos > 0)
            rtc = rtc.substring(0, pos);

        rtcSuffix = RtcConst.char_key+appID;
        if(rtc.endsWith(rtcSuffix))
            rtc = rtc.substring(0,rtc.length()-rtcSuffix.length());
        rtc = rtc.replace(RtcConst.char_key, "@");
        return rtc;
    }

    /*
     *构造RTCuid的SIP URI
     * */
    public static String UserToRemoteUri_new(String user, String appType) {
        user = user.replace("@",RtcConst.char_key);
        // The app ID comes from RtcHttpClient.APPLICATIONID, not from a parameter.
        String str = RtcConst.UEAPPID_Current + "-" + user
                + RtcConst.char_key + RtcHttpClient.APPLICATIONID + RtcConst.char_key + appType;
        str = str + "@" + RtcConst.SvrAddr;
        if(RtcConst.TransType == 0){
            str = "<sip:"+str + ";transport=UDP"+">";
        }else
        if(RtcConst.TransType == 1){
            str = "<sip:"+str + ";transport=TCP"+">";
        }else if(RtcConst.TransType == 2){
            str = "<sip:"+str + ";transport=TLS"+">";
        }
        return str;
    }
}
