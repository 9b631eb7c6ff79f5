/*
 * Callbacks a call uses to report its close with a type code and to add fields to its info JSON.
 */
package rtc.sdk.core;

import org.json.JSONObject;

public interface CallObserver
{
    void onClose(RtcCall call, int nType);
    void filterInfo(RtcCall call, JSONObject jinfo);//主要用于把group信息塞入call以便校验
}
