/*
 * Tracks which network the device is using (its type plus a subtype name, Wi-Fi BSSID or type
 * name) and tells observers when it changes. initCurrentNetwork registers a connectivity broadcast
 * receiver, may take a Wi-Fi lock, records the currently active network, and publishes itself as
 * the static instance that AddListener and DelListener act on. release undoes this. The receiver
 * filters events by network type and updates the RtcConst globals. When the same network
 * reconnects it signals a brief drop through NotifyPoorNet. Otherwise it records the new network,
 * calls into JniLib and notifies observers.
 */
package rtc.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

import jni.sip.JniLib;
import jni.util.Utils;

import rtc.sdk.common.RtcConst;

public class RtcNetwork extends Observable {
    /**
     * Holds the first initialised instance. While it is null, AddListener and DelListener do
     * nothing, so listeners added before initCurrentNetwork or after release are lost.
     */
    static RtcNetwork s_instance = null;
    public static  void AddListener(Observer listener){
        Utils.PrintLog(Log.WARN, "RtcNetwork", "AddListener,instance="+s_instance+"listener="+listener);
        if(null!=s_instance)
            s_instance.addObserver(listener);
    }
    public static void DelListener(Observer listener){
        Utils.PrintLog(Log.WARN, "RtcNetwork", "DelListener,instance="+s_instance+"listener="+listener);
        if(null!=s_instance)
            s_instance.deleteObserver(listener);
    }
    /**
     * -1 means no recorded network, and -2 appears only while NotifyPoorNet is notifying. mInfo
     * holds the subtype name for mobile, the BSSID for Wi-Fi and the type name for Ethernet.
     */
    int mType = -1;
    String mInfo = "";
    String mSubInfo = "";
    /**
     * Non-null exactly while the receiver is registered, which keeps initCurrentNetwork from
     * registering twice and release from unregistering twice.
     */
    Context mCtx = null;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    // 判断系统API版本
    private boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Set at the end of acquireResources whether or not the lock was taken, so a lock skipped
     * because Wi-Fi was not connected yet is not tried again until release clears the flag.
     */
    private boolean holdResources = false;

    private synchronized void acquireResources(Context ctx) {

        if (holdResources) return;

        // WiFi lock
        WifiManager wman = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);
        // The lock is created once and reused across release and init cycles;
        // non-reference-counted means a single release() frees it however often acquire ran.
        if (wifiLock == null) {

            // On API 12 and up this requests the high-performance mode, otherwise WIFI_MODE_FULL.
            wifiLock = wman
                    .createWifiLock(isCompatible(Build.VERSION_CODES.HONEYCOMB_MR1) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL,
                            "com.sip.rtcclient.lock");
            // Set ref counted to false so we can issue release multiple times
            wifiLock.setReferenceCounted(false);
        }

        if (wifiLock == null) {
            Utils.PrintLog(Log.WARN, "RtcNetwork", "gslv debug: create wake lock for wifi failed ");
        }
        // The lock is taken only if the supplicant state maps to OBTAINING_IPADDR or CONNECTED,
        // that is, Wi-Fi is associating or already associated.
        if (!wifiLock.isHeld()) {
            WifiInfo winfo = wman.getConnectionInfo();

            if (winfo != null) {
                NetworkInfo.DetailedState dstate =
                        WifiInfo.getDetailedStateOf(winfo.getSupplicantState());

                if (dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR
                        || dstate == NetworkInfo.DetailedState.CONNECTED) {

                    if (!wifiLock.isHeld()) {
                        Utils.PrintLog(Log.WARN, "RtcNetwork", "gslv debug: acquire wake lock for wifi");
                        wifiLock.acquire();
                    }
                }
            }
        }

        holdResources = true;
    }

    /**
     * Seeding mType and mInfo here lets the receiver's same-network checks compare the first
     * broadcast against the network already in use. A repeat call with mCtx set only reaches the
     * instance assignment.
     */
    public void initCurrentNetwork(Context ctx) {
        if (null == mCtx) {
            mCtx = ctx;
            IntentFilter   filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            ctx.registerReceiver(mNetwork, filter);

            acquireResources(ctx);
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        this.setInfo(info.getType(), info.getSubtypeName());
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        // Wifi Manager
                        WifiManager mWifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
                        // Wifi Info
                        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
                        // Storing the BSSID means moving to another access point of the same SSID
                        // counts as a change.
                        this.setInfo(info.getType(), mWifiInfo.getBSSID());
                        break;
                    case ConnectivityManager.TYPE_WIMAX:

                        break;
                    default:
                        break;
                }
            }
        }
        if(s_instance==null)
            s_instance =this;
    }

    /**
     * Observers are removed here, so listeners must be added again after a later
     * initCurrentNetwork.
     */
    public void release() {

        if (null != wifiLock && wifiLock.isHeld())
            wifiLock.release();

        holdResources = false;
        if (null != mCtx) {
            this.deleteObservers();
            clearInfo();
            mCtx.unregisterReceiver(mNetwork);
            mCtx = null;
        }
        if(s_instance==this)
            s_instance =null;
    }

    BroadcastReceiver mNetwork = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            // The broadcast carries the NetworkInfo of the network whose state changed, which need
            // not be the active one.
            NetworkInfo curInfo = (NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            Utils.PrintLog(Log.WARN, "RtcNetwork", "onReceive,info="+curInfo);
            if (null == curInfo)
                return;

            switch (curInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE_DUN:		//拨号网络
                case ConnectivityManager.TYPE_MOBILE_HIPRI:	//高速网络
                case ConnectivityManager.TYPE_MOBILE_MMS:		//彩信网络
                case ConnectivityManager.TYPE_MOBILE_SUPL:	//辅助定位
                case ConnectivityManager.TYPE_WIMAX:			//wimax网络
                case ConnectivityManager.TYPE_BLUETOOTH:		//蓝牙网络
                case ConnectivityManager.TYPE_DUMMY:			//无效网络
                    return;
                case ConnectivityManager.TYPE_MOBILE:			//2G,3G,4G网络
                case ConnectivityManager.TYPE_WIFI:			//wifi网络
                default:
                    break;
            }
            ConnectivityManager connManager =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiinfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // These globals change for every event that passes the type filter, even when the
            // event is later treated as a brief drop or ignored. States other than CONNECTED and
            // DISCONNECTED, such as CONNECTING, leave networkStatus as it was.
            RtcConst.networkType = curInfo.getType();
            if (curInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                RtcConst.networkStatus = 0;
                Utils.PrintLog(Log.WARN, "RtcNetwork", "networkStatus="+RtcConst.networkStatus);
            } else if (curInfo.getState() == NetworkInfo.State.CONNECTED) {
                RtcConst.networkStatus = 1;
                Utils.PrintLog(Log.WARN, "RtcNetwork", "networkStatus="+RtcConst.networkStatus);
            }
            switch (curInfo.getType()){
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile events are ignored while Wi-Fi is connected, so Wi-Fi stays the
                    // recorded network.
                    if(null!=wifiinfo&&NetworkInfo.State.CONNECTED == wifiinfo.getState())
                        return;
                    if (curInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // For example, with mType mobile and mInfo "LTE", an LTE CONNECTED event
                        // is treated as a brief drop. A DISCONNECTED in between runs clearInfo, so
                        // the next connect is reported as a real change.
                        if (mType == ConnectivityManager.TYPE_MOBILE && mInfo.equals(curInfo.getSubtypeName())){
                            Utils.PrintLog(Log.WARN, "RtcNetwork", "mobile 网络闪断不重连");
                            NotifyPoorNet();
                            return;
                        }
                        setInfo(ConnectivityManager.TYPE_MOBILE, curInfo.getSubtypeName());
                    }
                    else {
                        clearInfo();
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
                    if (curInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // The BSSID is read from WifiManager rather than from the event's
                        // NetworkInfo.
                        if (mType == ConnectivityManager.TYPE_WIFI&& mInfo != null && mInfo.equals(mWifiInfo.getBSSID())){
                            Utils.PrintLog(Log.WARN, "RtcNetwork", "wifi闪断不重连,"+mWifiInfo.getSSID()+" "+mWifiInfo.getBSSID());
                            NotifyPoorNet();
                            return;
                        }
                        setInfo(ConnectivityManager.TYPE_WIFI, mWifiInfo.getBSSID());
                    }
                    else{
                        // When Wi-Fi goes down but mobile is connected, mobile is recorded, so
                        // observers see the switch and not a loss.
                        NetworkInfo mobileinfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if(null!=mobileinfo&&mobileinfo.getState() == NetworkInfo.State.CONNECTED)
                            setInfo(ConnectivityManager.TYPE_MOBILE, mobileinfo.getSubtypeName());
                        else
                            clearInfo();
                    }
                    break;
                case	ConnectivityManager.TYPE_ETHERNET:
                    if (curInfo.getState() == NetworkInfo.State.CONNECTED) {
                        setInfo(ConnectivityManager.TYPE_ETHERNET, curInfo.getTypeName());
                    }
                    else {
                        //wifi仍连接时，不要remove
                        if(null!=wifiinfo&&NetworkInfo.State.CONNECTED == wifiinfo.getState())
                            return;
                        clearInfo();
                    }
                    break;
                default:
                    // Types other than mobile, Wi-Fi and Ethernet end here without touching mType
                    // or notifying anyone.
                    return;

            }
            Utils.PrintLog(Log.WARN, "RtcNetwork", "网络已变更,notify");
            // The native layer is told before the Java observers are notified.
            JniLib.OptVal(101, null);
            // java.util.Observable ignores notifyObservers unless setChanged was called first.
            setChanged();
            notifyObservers(RtcNetwork.this);
        }
    };
    void setInfo(int nType, String info) {
        mType = nType;
        mInfo = info;
    }
    void clearInfo() {
        setInfo(-1, "");
    }
    public int getType() {
        return mType;
    }

    /**
     * notifyObservers runs synchronously, so observers that call getType() see -2 only during this
     * call. Restoring mType afterwards keeps the next same-network check working.
     */
    void NotifyPoorNet(){
        Utils.PrintLog(Log.WARN, "RtcNetwork", "NotifyPoorNet,notify");
        int type = mType;
        mType = -2;//-2 通知观察者网络闪断
        setChanged();
        notifyObservers(this);
        mType = type;
    }
}
