package rtc.sdk.common;

import java.io.File;

/**
 * The SDK's settings, server addresses and the figures of the current call. The addresses are
 * placeholders until the client's initialisation fetches the real ones (HttpManager.getServerAddress).
 */
public class RtcConst {
	/** separates the parts of an RTC ID: "accountsystem-user~appid~terminaltype" */
	public static String char_key = "~";
	/** the account system, the prefix of every RTC ID */
	public static String UEAPPID_Current = "1";
	/** terminal types: the last part of an RTC ID */
	public static String UEType_Phone = "Phone";
	/** the suffix of an ID that stands for any terminal of that user */
	public static String UEType_Any = "Any";
	/** this device's terminal type; "acc.type" in createDevice's parameters changes it */
	public static String UEType_Current = UEType_Phone;
	/** this device's terminal serial, set by initialize */
	public static String userTerminalSN = "";

	public static final int CallType_Audio = 1;
	/** reported through onDeviceStateChanged when createDevice's parameters can't be used */
	public static final int ErrParameters = -1005;
	public static int NetMaxLoginCount = 3;

	/** video: 0 CIF, 1 QCIF, 2 VGA, 3 720P, 4 1080P, 5 640*480, 6 1280*720, 7 1920*1080 */
	public static int Video_Resolution = 2;
	/**
	 * The name of Video_Resolution's default, 2 (VGA); keep the two in step.
	 */
	public static String VideoResolution = "VGA";
	public static int Packetization_Moode = 1;
	public static boolean isGLRender = true;
	/** {manufacturer, model} of devices known to encode 4CIF and above */
	public static String[][] sDevicesOf4CIF = {
			{ "samsung", "SM-N9100" },
			{ "Xiaomi", "MI 4LTE" },
			{ "HUAWEI", "HUAWEI MT7-TL00" },
	};

	/** REST addresses: use the fetched ones (SvrAddr_REST) */
	public static boolean bNewVersion = true;
	/** take the address server from getServerDomain instead of the settings file */
	public static boolean bAddressCfg = false;
	public static String getServerDomain = "";
	public static boolean bWapNetSupport = false;

	/** 0 UDP, 1 TCP, 2 TLS: the transport to the SIP proxy */
	public static int TransType = 1;
	/**
	 * One proxy address per transport; TransType 1 (TCP) is why SvrAddr starts as the tcp/udp one.
	 */
	public static String SvrAddr_tcpudp = "sip.rtc.example:5060";
	public static String SvrAddr_tls = "sip.rtc.example:5061";
	/** the SIP proxy in use */
	public static String SvrAddr = SvrAddr_tcpudp;
	/**
	 * Replaced on initialisation; the fetched address carries its own scheme, which may be plain
	 * http.
	 */
	public static String SvrAddr_rest = "https://rest.rtc.example:443";
	public static String SvrAddr_turn = "turn.rtc.example:3478";
	public static String SvrAddr_turndns = "turn.rtc.example:3478";
	public static String SvrAddr_uploadpar = "log.rtc.example:80";
	public static String SvrAddr_iceuser = "";
	public static String SvrAddr_icepwd = "";
	/**
	 * Null until the address fetch fills them; code that reads them has to allow for null.
	 */
	public static String[] SvrAddr_UDP = null;
	public static String[] SvrAddr_TCP = null;
	public static String[] SvrAddr_TLS = null;
	public static String[] SvrAddr_REST = null;
	/**
	 * Filled from every TURN item of the address reply, joined by position: [t1,t2] and [t3,t4,t5]
	 * give {"t1;t3","t2;t4","t5"}, and SvrAddr_turn takes the first.
	 */
	public static String[] SvrAddr_TURN = null;
	public static String[] SvrAddr_TURNDNS = null;
	public static String[] SvrAddr_UPLOADPAR = null;

	/** group calls: this device created the current group, and the creator's RTC ID */
	public static boolean bCreater = false;
	public static String gCreater = "";
	/** the current group's type, -1 outside a group */
	public static int isGroup = -1;

	/** call-quality sampling: at most samplingCounter samples, samplingInterval ms apart */
	public static long samplingInterval = 5000;
	/**
	 * With these values sampling covers at most 10 × 5000 ms = 50 s of a call.
	 */
	public static int samplingCounter = 10;
	public static int cnt = 0;
	/**
	 * Static, so every device in the process shares these averages; they go into the uploaded call
	 * record.
	 */
	public static int avgRtt = 0;
	public static float avgPlr = 0;
	public static int avgRecvBitrate = 0;
	public static int avgRecvFramerate = 0;
	public static int avgSendBitrate = 0;
	public static int avgSendFramerate = 0;

	/** the record of the last call, uploaded when it ends */
	public static String deviceInfo = null;
	/**
	 * These fields are named like the call record's keys (callID, ice_rip, local_acc_uri) and hold
	 * only the latest call.
	 */
	public static int errorCode = 0;
	public static String ice_lct = null;
	public static String ice_lip = null;
	public static String ice_rct = null;
	public static String ice_rip = null;
	public static String callID = null;
	public static int isCaller = 0;
	public static String local_acc_uri = null;
	public static String remote_acc_uri = null;
	public static int callType = 0;
	public static int callBuildTime = 0;
	public static int networkType = -1;
	/**
	 * 1 once a network has connected, 0 when none is left.
	 */
	public static int networkStatus = 0;

	/** the name of a GroupMgr.groupCall action, for the log */
	public static String getStringID(int id) {
		// Unknown ids log as their number, so a new action needs a case here only to get a
		// readable name.
		switch (id) {
		case 257: return "GroupCreate";
		case 258: return "GroupMemberList";
		case 259: return "GroupInvite";
		case 260: return "GroupKick";
		case 261: return "GroupStreamManagement";
		case 262: return "GroupClose";
		case 263: return "GroupJoin";
		case 264: return "GroupList";
		case 265: return "GroupDisplay";
		case 272: return "GroupRecord";
		case 273: return "GroupRecordQuery";
		case 274: return "GroupRecordMedia";
		case 275: return "LocalUploadFile";
		case 276: return "LocalMediaMan";
		case 277: return "LocalFileQueryStatus";
		default: return String.valueOf(id);
		}
	}

	/** makes the folder that the file at path goes in; true when it is there */
	public static boolean createFolder(String path) {
		// Null or empty returns false without touching the file system.
		if (path == null || path.isEmpty())
			return false;
		// getAbsoluteFile first, so a bare name such as "a.jpg" still has a parent: the working
		// directory.
		File folder = new File(path).getAbsoluteFile().getParentFile();
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		return folder != null && (folder.isDirectory() || folder.mkdirs());
	}

	/**
	 * True for folders as well as files; null is false.
	 */
	public static boolean IsFileExit(String path) {
		return path != null && new File(path).exists();
	}
}
