/*
 * Sets up a real-time call client on Android and turns its video, audio and speaker settings into
 * native options. initialize fetches a server-address response on a background thread, checks its
 * code and age, and binds the local service; the ServiceConnection stores the binder and reports
 * the outcome to the listener through onInit. createDevice works only once that binder is set: it
 * builds a DeviceImpl and calls setVideoAttr. setVideoAttr picks a size from a resolution index,
 * times the CPU on its first run, and may lower the size or frame rate before sending JSON to
 * JniLib.OptVal. Instance fields such as width, height, codec choice and cpuEvaluated carry state
 * between these calls.
 */
package rtc.sdk.clt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import jni.http.HttpResult;
import jni.sip.JniLib;
import jni.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import rtc.sdk.common.RtcConst;
import rtc.sdk.common.UuID;
import rtc.sdk.iface.ClientListener;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.RtcClient;
import rtc.sdk.impl.SdkService;

public class RtcClientImpl implements RtcClient {

	Context mCtx = null; // Store the context

	IBinder mSvr = null; // Store the service binder
	boolean mBound = false; // bindService succeeded and release has not unbound yet
	ClientListener mListener;
	private final static String TAG = "RtcClientImpl";

	/**
	 * Holds the sum of the elapsed milliseconds of all ten benchmark runs, not their average. For
	 * example, ten runs of 52 ms each give 520, which falls in the 8 fps band of
	 * DowngradeVideoFramerate. It is volatile because the thread waiting in setVideoAttr reads it
	 * while worker threads add to it.
	 */
	volatile int diff_ms = 0;
	/**
	 * Counts finished benchmark runs. setVideoAttr polls until it reaches 10 and sets it back to 0
	 * at the end.
	 */
	volatile int test_num = 0;
	int frameRate = 0;
	int width = 0;
	int height =0;
	int useHardwareCodec = 0;
	/**
	 * Only 0 or 1 is ever stored here, because setVideoAdapt rejects other values; setAdapt sends
	 * it as "adapt".
	 */
	int useResolutionAdaptive = 1;
	int audioCodec = 0;
	int videoCodec = 1;
	/**
	 * Becomes true after the first setVideoAttr that gets past the wait, so later calls reuse the
	 * stored diff_ms instead of timing the CPU again.
	 */
	boolean cpuEvaluated = false;
	/**
	 * Replaced by every createDevice call that passes the initialization check, even when init
	 * fails and null is returned.
	 */
	public static DeviceImpl acc = null;

	@Override
	public int initialize(Context inContext, ClientListener inListener) {

		// The method returns 0 at once; the real result reaches the listener later through onInit,
		// either from this thread or from mConnection.
		mCtx = inContext;
		mListener = inListener;

		// Sets the shared terminal serial before the network request, so it is set even if the
		// server call fails.
		RtcConst.userTerminalSN=UuID.getInstance().getUDID(mCtx);
		Utils.PrintLog(5, TAG, "initialize userTerminalSN:"+RtcConst.userTerminalSN);

		Thread thread = new Thread() {
			@Override
			public void run(){
				super.run();

				// Runs on the new thread so the blocking HTTP call stays off the caller's thread.
				HttpResult ret = jni.http.HttpManager.getInstance().getServerAddress();
				Utils.PrintLog(5, TAG, "getServerAddress status:"+ret.getStatus());
				String resultString = (String)ret.getObject();
				// A null or empty body passes the HTTP status to onInit as the init result.
				if (resultString != null && !resultString.equals("")) {
					JSONObject jsonrsp = null;
					try {
						jsonrsp = new JSONObject(resultString);
						String code = jsonrsp.getString("code");
						String reason = jsonrsp.getString("reason");
						Utils.PrintLog(5, TAG, "getServerAddress code:"+code+" reason:"+reason);

						// requestId is read as a timestamp in the format below. If parsing fails,
						// the exception is caught and code keeps the server's value.
						String requestId=jsonrsp.getString("requestId");

						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
						try {
							Date requestTime = formatter.parse(requestId);
							Date curDate=new Date();

							// responses two or more days old are treated as error 9003
							long days=(curDate.getTime()-requestTime.getTime())/(24*60*60*1000);
							// Integer division rounds down. A response 47 hours old gives 1 and
							// keeps its code; one 49 hours old gives 2 and becomes 9003.
							if(days>=2){
								code="9003";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Only code "0" binds the service. Success is reported later by
						// onServiceConnected, not here. mBound keeps the bindService result so
						// release unbinds only after a successful bind.
						if(code.equals("0")){
							mBound = inContext.bindService(new Intent(inContext, SdkService.class), mConnection, Context.BIND_AUTO_CREATE);
						} else {
							// Any other code is parsed as an int and passed to onInit unchanged; a
							// stale response passes 9003.
							if (mListener != null)
								mListener.onInit(Integer.parseInt(code));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Malformed JSON, or a missing code, reason or requestId key, ends up
						// here.
						if (mListener != null)
							mListener.onInit(jni.http.HttpManager.ERROR_JSON_EXCEPTION);
					}
				} else {
					if (mListener != null)
						mListener.onInit(ret.getStatus());
				}
			}
		};
		thread.start();
		
		return 0;
	}

	/**
	 * mSvr is set only in onServiceConnected and cleared by onServiceDisconnected or release, so
	 * this is false before the bind completes.
	 */
	public boolean isInitialized() {
		if (mSvr != null)
			return true;
		return false;
	}


	@Override
	public DeviceImpl createDevice(String parameters, DeviceListener inListener) {
		int ret = -1;

		// Before the service connects, returns null without touching acc or the video settings.
		if (!isInitialized())
			return null;
		
		acc = new DeviceImpl();
		// Only a return of 1 counts as success. The video attributes below are pushed even when
		// init fails.
		ret = acc.init(parameters, inListener);

		// Sends the current global resolution index again, so the first device created also
		// triggers the one-time CPU benchmark.
		setVideoAttr(RtcConst.Video_Resolution);
		if (ret == 1)
			return acc;

		return null;
	}


	@Override
	public void release() {
		if (mBound) {
			// Unbinds only while bound, also after the service died. Context, binder and listener
			// are cleared either way, so later callbacks see a null listener.
			mCtx.unbindService(mConnection);
			mBound = false;
		}
		mCtx = null;
		mSvr = null;
		mListener = null;
	}


	@Override
	public void enableLog(String sFile) {
		try {
			// A null or empty path sends {"enable":0}; otherwise enable is 1 and file holds the
			// path. Both go to native option 100.
			JSONObject opt = new JSONObject();
			if (sFile == null || sFile.isEmpty()) {
				opt.put("enable", 0);
			} else {
				opt.put("enable", 1);
				opt.put("file", sFile);
			}
			JniLib.OptVal(100, opt.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Times a fixed loop of one million steps and adds the milliseconds to diff_ms. Because the
	 * method is synchronized on this instance, the ten benchmark threads run it one after another,
	 * so diff_ms adds up serial runs.
	 */
	public synchronized void estimateCPUCapbility()
	{
		long lastTime = System.currentTimeMillis();
		double j = 1.1;
		for(int i = 0 ; i < 1000000; i++)
		{
			j = (j*1.01 + 1.02)/2.0;
		}
		// j goes into the log line below, so the loop's result is used.
		j = j + 1;
		diff_ms = diff_ms + (int)(System.currentTimeMillis() - lastTime);
		test_num++;
		
		Utils.PrintLog(5, TAG, "devA debug: estimateCPUCapbility " + diff_ms + j);
		
	}
	/**
	 * Maps a resolution index to width and height and sets frameRate to 15. On the first call it
	 * runs the CPU benchmark, then may shrink the size or frame rate and sends the JSON to native
	 * option 1002. It blocks the caller while the benchmark runs.
	 */
	public void setVideoAttr(int w_h) {
		Utils.PrintLog(5, TAG, "setVideoAttr" + w_h);
		boolean bSupport = false;
		// Stored globally so that later createDevice calls reapply the same index.
		RtcConst.Video_Resolution = w_h;
		
		// For indexes 0 to 4, the phone UE type gets portrait order (width below height) and
		// others get landscape. Indexes 5 to 7 are always landscape.
		switch (w_h) {
			case 0:
				if (RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)) {
					width = 288;
					height = 352;
				} else {
					width = 352;
					height = 288;
				}
				break;
			case 1:
				if (RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)) {
					width = 144;
					height = 176;
				} else {
					width = 176;
					height = 144;
				}
				break;
			// Any value not listed, including 2 and negatives, gives VGA.
			default://default is VGA
				if (RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)) {
					width = 480;
					height = 640;
				} else {
					width = 640;
					height = 480;
				}
				break;
			case 3:
				if (RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)) {
					width = 720;
					height = 1280;
				} else {
					width = 1280;
					height = 720;
				}
				break;
			case 4:
				if (RtcConst.UEType_Current.equals(RtcConst.UEType_Phone)) {
					width = 1080;
					height = 1920;
				} else {
					width = 1920;
					height = 1080;
				}
				break;
			case 5:
				width = 640;
				height = 480;
				break;
			case 6:
				width = 1280;
				height = 720;
				break;
			case 7:
				width = 1920;
				height = 1080;
				break;
		}
		// Reset on every call; any lowering below is written into attr only, not into this field.
		frameRate = 15;

		Utils.PrintLog(5, "RtcClientImpl ", "devA debug: RtcConst.UEType_Current=" + RtcConst.UEType_Current + " width=" + width + " height=" + height + " frameRate=" + frameRate);
		String attr = null;
		try {
			// For index 2 on a non-phone this gives w 640, h 480, f 15, nack 1 and pktmd 1. The
			// later converters find sizes by matching text such as ":640" in this string.
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("w", width);
			jsonobj.put("h", height);
			jsonobj.put("f", frameRate);
			jsonobj.put("nack", 1);//support nack
			jsonobj.put("pktmd", 1);//support packetization
			attr = jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			// Nothing is sent and the benchmark does not run; cpuEvaluated stays as it was.
			return;
		}

		if(!cpuEvaluated)
		{
			// run the CPU benchmark on 10 threads and wait for all of them
			diff_ms = 0;
			test_num = 0;
			// Ten runs go to separate threads, but the synchronized benchmark runs them one at a
			// time.
			for(int i = 0; i < 10;i++)
			{
				Thread thread = new Thread(){					
					public void run(){
						super.run();
						estimateCPUCapbility();
					}
				};
				thread.start();
			}
			
			// Polls every 100 ms. An interrupt returns before cpuEvaluated is set, so the next
			// call runs the benchmark again and nothing is sent this time.
			while(test_num < 10)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
			attr = capbilityVerifyForManufacturer(attr);
			Utils.PrintLog(5, "RtcClientImpl ", "devA debug: diff_ms =" + diff_ms);
		}

		cpuEvaluated=true;
		
		// The landscape-only cases 5 to 7 skip all downscaling. Only the manufacturer workaround
		// below applies to them.
		if (w_h < 5) {
			//if resolution is at least 4cif
			if(width*height >= 405504){
				bSupport = is4CIFSupported();
				Utils.PrintLog(5, "RtcClientImpl ", "devB debug: bSupport=" + bSupport);
				// A size exactly equal to the 4CIF area on a supported device is left as is.
				if(bSupport && width*height > 405504){
					attr = convertVideoAttrFromHiTo4Cif(attr);
				} else if(!bSupport){
					//if not support 4CIF
				  if(diff_ms > 450)//かなり遅い端末、遅い年代
				  {
					  // The downgrade rebuilds attr from the width and height fields, which still
					  // hold the high size; the VGA conversion then rewrites those numbers in the
					  // new string.
					  attr = DowngradeVideoFramerate(attr,diff_ms);
				  }
				  attr = convertVideoAttrFromHiToVGA(attr);
				}
			}else{
				//if resolution <= VGA
				  if(diff_ms > 450 && width * height > 176*144)
				  {
					attr = DowngradeVideoFramerate(attr,diff_ms);				  
				  }
			}
		}

		attr = capbilityVerifyForManufacturer(attr);
		// test_num is cleared after sending, ready for the count of any later benchmark.
		JniLib.OptVal(1002, attr);
		test_num =0;
	}
	
	/**
	 * Frame-rate bands by total benchmark time: above 550 ms gives 6, above 500 gives 8, and
	 * anything else gives 10; the callers only reach this above 450. The result keeps only w, h, f
	 * and nack, dropping pktmd and every other key of the incoming attr.
	 */
	private String DowngradeVideoFramerate(String attr,int diff_ms)
	{
		if(diff_ms > 550)	//极其慢的端末
			attr = "{\"w\":"+width+",\"h\":"+ height + ",\"f\":"+6+",\"nack\":1}";
		else if(diff_ms > 500)
			attr = "{\"w\":"+width+",\"h\":"+ height + ",\"f\":"+8+",\"nack\":1}";
		else 
			attr = "{\"w\":"+width+",\"h\":"+ height + ",\"f\":"+10+",\"nack\":1}";
		Utils.PrintLog(5, TAG, "devA debug: attr " + attr); 
		return attr;
	}

	/** return cpu cores count
	 * 
	 */
	private int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // Counts entries in the sysfs cpu directory whose names are "cpu" followed by exactly one
        // digit. Any exception, including a null listing, returns 1.
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            Log.d(TAG, "CPU Count: "+files.length);
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Print exception
            Log.d(TAG, "CPU Count: Failed.");
            e.printStackTrace();
            //Default to return 1 core
            return 1;
        } 
    
	}
	/** return cpu max frequence
	 * 
	 */
	public static long getCpuFrequence()
	{
        // Reads the first line of cpuinfo_max_freq through a cat process. No output gives the
        // value 1000000, an IOException gives 0, and any other text is parsed as a long.
        ProcessBuilder cmd;
	    String result="";

        try{
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
	        cmd = new ProcessBuilder(args);

	        Process process = cmd.start();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        result=reader.readLine();   
	        reader.close();
	        process.destroy();
	        if(result != null){
	            Log.d(TAG, "CPU Max Frep: "+result);
	        }
            else{
                result="1000000";
                Log.d(TAG, "Get CPU Max Frep failed");
            }
	             
	    }catch (IOException ex){
	        ex.printStackTrace();
	            return  0;
	    }

        return Long.parseLong(result);

	}
	/** return cpu cur frequence
	 * 
	 */
  public  static String  getCurCpuFreq() { 
         // Returns "N/A" when the file cannot be opened or read; otherwise the first line,
         // trimmed.
         String result = "N/A";
            try { 
                FileReader fr = new FileReader( 
                        "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"); 
                BufferedReader br = new BufferedReader(fr); 
                String text = br.readLine(); 
                result = text.trim(); 
                br.close();
            } catch (FileNotFoundException e) { 
                e.printStackTrace(); 
            } catch (IOException e) { 
                e.printStackTrace(); 
            } 
            Log.d(TAG, "CPU Cur Frep: "+result);
            return result;
     } 
	/** return cpu name
	 * 
	 */
     public  static String  getCpuName()
    {
		// Takes the first line of /proc/cpuinfo and returns the text after its first colon and
		// following whitespace; for "Processor : X" it returns "X". An I/O failure returns null.
		try {
			FileReader fr = new FileReader(
					"/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			String[] array = text.split(":\\s+", 2);
			br.close();
            Log.d(TAG, "CPU Name: "+array[1]);
            return array[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	return null;
    }

	public boolean isHighResolutionSupported(){
		// Calling this also rewrites RtcConst.deviceInfo, as is4CIFSupported does.
		return is4CIFSupported();
	}

  /**
   * Hi definition resolution check
   * 
   * @return <b>true</b> if Hi definition video is supported
   */
  private boolean is720PSupported(){
      // Compares the configured resolution name case-insensitively; any other text, such as
      // "4CIF", gives false.
      if(RtcConst.VideoResolution.equalsIgnoreCase("720P")){
      	return true;
      }	
      else{
      	return false;
      }
  }
  private boolean isHWCodecSupported(){
      Utils.PrintLog(5, TAG, "MANUFACTURER is "+Build.MANUFACTURER + "!!! DEVICE is " + Build.MODEL + " !!! "+RtcConst.sDevicesOf4CIF.length);
      String sManufacturerName =  Build.MANUFACTURER;
      String sDeviceName = Build.MODEL;
      sManufacturerName = sManufacturerName.trim();
      sDeviceName = sDeviceName.trim();
      // Uses the same list as is4CIFSupported, matching trimmed manufacturer and model
      // case-insensitively, but with no CPU-based fallback.
      for (int i = 0; i < RtcConst.sDevicesOf4CIF.length; i++) {
          if(sManufacturerName.equalsIgnoreCase(RtcConst.sDevicesOf4CIF[i][0]) && sDeviceName.equalsIgnoreCase(RtcConst.sDevicesOf4CIF[i][1])){
              return true;
          }
      }
      return false;
  }
  private boolean is4CIFSupported(){
      Utils.PrintLog(5, TAG, "MANUFACTURER is "+Build.MANUFACTURER + "!!! DEVICE is " + Build.MODEL + " !!! "+RtcConst.sDevicesOf4CIF.length);
      String sManufacturerName =  Build.MANUFACTURER;
      String sDeviceName = Build.MODEL;
      // Stores the untrimmed model. CPU details are appended below only when the list lookup
      // misses.
      RtcConst.deviceInfo = sDeviceName;
      sManufacturerName = sManufacturerName.trim();
      sDeviceName = sDeviceName.trim();
      for (int i = 0; i < RtcConst.sDevicesOf4CIF.length; i++) {
          if(sManufacturerName.equalsIgnoreCase(RtcConst.sDevicesOf4CIF[i][0]) && sDeviceName.equalsIgnoreCase(RtcConst.sDevicesOf4CIF[i][1])){
              return true;
          }
      }
      int numCore = getNumCores();
      long cpuFreq = getCpuFrequence();
      String cpuName = getCpuName();

      Utils.PrintLog(5, TAG, " numCore is "+numCore + " cpuFreq is " + cpuFreq  +" cpuName is " + cpuName);
      RtcConst.deviceInfo += " numCore is" + numCore + " cpuFreq is " + cpuFreq  +" cpuName is " + cpuName;

      // Fallback by CPU figures: 4 cores above 1500000 passes, 8 cores above 1200000 passes, and 4
      // cores at 1300000 fails. A frequency read error (0) fails both tests.
      if(((numCore >= 4) && (cpuFreq > 1500000L) ) ||
	     ((numCore >= 8) && (cpuFreq > 1200000L))){
          return true;
      }

      return false;
  }
  private String capbilityVerifyForManufacturer(String attr)
  {
	//workaround for TP-LINK rk30sdk devices
	  if(Build.MANUFACTURER.equals("TP-LINK")&&Build.DEVICE.equals("rk30sdk")) {
		  attr = convertVideoAttrToVga(attr);
	  }
	  return attr;
  }
  
  private String convertVideoAttrFromHiToCif(String attr)
  {
	// Rewrites sizes by plain text replacement in the JSON string, trying the pairs in order; only
	// the first matching pair is changed. Input with no listed pair is returned unchanged.
	if(attr.contains(":704") && attr.contains(":576")) {
		Utils.PrintLog(5, TAG, "convert video attr from 4cif to cif");
		attr = attr.replace(":704", ":352");
		attr = attr.replace(":576", ":288");
	} else if(attr.contains(":1080") && attr.contains(":720")) {
		  //special case: from 720p to cif		  
		  Utils.PrintLog(5, TAG, "convert video attr from 720p to cif");

		  attr = attr.replace(":1080", ":352");
		  attr = attr.replace(":720", ":288");
      } else if(attr.contains(":1280") && attr.contains(":720")) {
		  //special case: from 720p to cif
		  
		  Utils.PrintLog(5, TAG, "convert video attr from 720p to cif");

		  attr = attr.replace(":1280", ":352");
		  attr = attr.replace(":720", ":288");
      }else if(attr.contains(":1920") && attr.contains(":1080")) {
		  //special case: from 1080p to cif
		  
		  Utils.PrintLog(5, TAG, "convert video attr from 1080p to cif");

		  attr = attr.replace(":1920", ":352");
		  attr = attr.replace(":1080", ":288");
       }
	  return attr;
			  
  }

  private String convertVideoAttrFromHiToVGA(String attr)
  {
	// Portrait order is kept. A phone 720x1280 string matches the ":1280"/":720" branch and
	// becomes w 480, h 640. A phone 1080x1920 has no ":720", so it reaches the last branch and
	// also becomes 480x640.
	if(attr.contains(":704") && attr.contains(":576")) {
		Utils.PrintLog(5, TAG, "convert video attr from 4cif to vga");
		attr = attr.replace(":704", ":640");
		attr = attr.replace(":576", ":480");
	} else if(attr.contains(":1080") && attr.contains(":720")) {
		  //special case: from 720p to vga		  
		  Utils.PrintLog(5, TAG, "convert video attr from 720p to vga");

		  attr = attr.replace(":1080", ":640");
		  attr = attr.replace(":720", ":480");
      } else if(attr.contains(":1280") && attr.contains(":720")) {
		  //special case: from 720p to vga
		  
		  Utils.PrintLog(5, TAG, "convert video attr from 720p to vga");

		  attr = attr.replace(":1280", ":640");
		  attr = attr.replace(":720", ":480");
      }else if(attr.contains(":1920") && attr.contains(":1080")) {
		  //special case: from 1080p to vga
		  
		  Utils.PrintLog(5, TAG, "convert video attr from 1080p to vga");

		  attr = attr.replace(":1920", ":640");
		  attr = attr.replace(":1080", ":480");
       }
	  return attr;
			  
  }

  private String convertVideoAttrFromHiTo4Cif(String attr)
  {
	 // For example, landscape 1280x720 becomes 704x576, and phone 720x1280 becomes w 576, h 704.
	 // Strings that are already 4CIF or smaller do not match.
	 if(attr.contains(":1080") && attr.contains(":720")) {
		  //special case: from 720p to 4cif		  
		  Utils.PrintLog(5, TAG, "convert video attr from 720p to cif");

		  attr = attr.replace(":1080", ":704");
		  attr = attr.replace(":720", ":576");
      } else if(attr.contains(":1280") && attr.contains(":720")) {
		  //special case: from 720p to 4cif
		  
		  Utils.PrintLog(5, TAG, "convert video attr from 720p to cif");

		  attr = attr.replace(":1280", ":704");
		  attr = attr.replace(":720", ":576");
      }else if(attr.contains(":1920") && attr.contains(":1080")) {
		  //special case: from 1080p to 4cif
		  
		  Utils.PrintLog(5, TAG, "convert video attr from 1080p to cif");

		  attr = attr.replace(":1920", ":704");
		  attr = attr.replace(":1080", ":576");
       }
	  return attr;		  
  }
  
  private String convertVideoAttrToVga(String attr)
  {
	// Each listed size moves to a nearby one, such as 352x288 to 320x240 and 704x576 to 640x480.
	// Phone QCIF (144x176) becomes w 160, h 240, because the replacement follows the values, not
	// their keys.
	if(attr.contains(":176") && attr.contains(":144")) {
		//special case: from cif to 240*160
		Utils.PrintLog(5, TAG, "convert video attr from cif to 240*160");
		attr = attr.replace(":176", ":240");
		attr = attr.replace(":144", ":160");
	} else if(attr.contains(":352") && attr.contains(":288")) {
		//special case: from cif to qvga
		Utils.PrintLog(5, TAG, "convert video attr from cif to QVGA");
		attr = attr.replace(":352", ":320");
		attr = attr.replace(":288", ":240");
	} else if(attr.contains(":704") && attr.contains(":576")) {
		//special case: from 4cif to 640*480
		Utils.PrintLog(5, TAG, "convert video attr from cif to 640*480");
		attr = attr.replace(":704", ":640");
		attr = attr.replace(":576", ":480");
	}else if(attr.contains(":1080") && attr.contains(":720")) {
		//special case: from 720p to 1024*768
		Utils.PrintLog(5, TAG, "convert video attr from cif to 1024*768");
		attr = attr.replace(":1080", ":1024");
		attr = attr.replace(":720", ":768");
	}else if(attr.contains(":1280") && attr.contains(":720")) {
		//special case: from 720p to 1024*768
		Utils.PrintLog(5, TAG, "convert video attr from cif to 1024*768");
		attr = attr.replace(":1280", ":1024");
		attr = attr.replace(":720", ":768");
	}
	  return attr;
  }

	private String setOPUS(int enable) {
		// {"name":"OPUS", "pt":120, "enable":1}
		try {
			// Returns null if the JSON cannot be built; setAudioCodec passes that result straight
			// to OptVal.
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("name", "OPUS");
			jsonobj.put("pt", 120);
			jsonobj.put("enable", enable);
			return jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private String setILBC(int enable) {
		// {"name":"iLBC", "pt":97, "enable":1}
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("name", "iLBC");
			jsonobj.put("pt", 97);
			jsonobj.put("enable", enable);
			return jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	private String setISAC(int enable) {
		// {"name":"ISAC", "pt":108, "enable":1}
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("name", "ISAC");
			jsonobj.put("pt", 108);
			jsonobj.put("enable", enable);
			return jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends the baseline entries first (iLBC 1, ISAC 0, OPUS 1) and then marks one codec with
	 * enable 3. Codec 1 marks iLBC; every other value, including 0, marks OPUS.
	 */
	public void setAudioCodec(int codec) {
		audioCodec = codec;

		JniLib.OptVal(1000, setILBC(1));
		JniLib.OptVal(1000, setISAC(0));
		JniLib.OptVal(1000, setOPUS(1));
		switch(codec ){
			case 1:
				JniLib.OptVal(1000, setILBC(3));
				break;
			default:
				JniLib.OptVal(1000, setOPUS(3));
				break;
		}
	}
	
	private String setH264(int enable) {
		// {"hw":1,"name":"H264","pt":102, "enable":1}
		try {
			JSONObject jsonobj = new JSONObject();
			// The hw flag is read when the JSON is built, so setVideoCodec must set
			// useHardwareCodec before calling this.
			jsonobj.put("hw", useHardwareCodec);
			jsonobj.put("name", "H264");
			jsonobj.put("pt", 102);
			jsonobj.put("enable", enable);
			return jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private String setVp8(int enable) {
		// {"hw":1,"name":"VP8","pt":106, "enable":1}
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("hw", useHardwareCodec);
			jsonobj.put("name", "VP8");
			jsonobj.put("pt", 106);
			jsonobj.put("enable", enable);
			return jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private String setAdapt() {
		// {"adapt":1}
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("adapt", useResolutionAdaptive);
			return jsonobj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	public void setVideoAdapt(int adapt) {
		//only support 1 or 0
		if(adapt!=0 && adapt != 1) return;

		useResolutionAdaptive = adapt;
        JniLib.OptVal(1003, setAdapt());
	}

	public void setVideoCodec(int codec) {
		videoCodec = codec;
		// Codec 0 sends VP8 as 1 and H264 as 3; codec 1 sends the reverse, both with hw 0. Any
		// other value (for example 2) sets hw 1 and sends H264 as 3 and VP8 as 1.
		if (codec == 0) {
			//disable hardware codec
			useHardwareCodec = 0;
			JniLib.OptVal(1001, setVp8(1));
			JniLib.OptVal(1001, setH264(3));
		} else if(codec == 1){
			useHardwareCodec = 0;
			JniLib.OptVal(1001, setH264(1));
			JniLib.OptVal(1001, setVp8(3));
		} else {
			useHardwareCodec = 1;
			JniLib.OptVal(1001, setH264(3));
			JniLib.OptVal(1001, setVp8(1));
		}
	}
	
	public int getAudioCodec() {
		return audioCodec;
	}
	
	public int getVideoCodec(){
		return videoCodec;
	}

	public int getVideoWidth() {
		return width;
	}
	
	public int getVideoHeight() {
		return height;
	}

	private boolean isCompatible(int apiLevel) {
		return android.os.Build.VERSION.SDK_INT >= apiLevel;
	}

	private boolean shouldUseRoutingApi() {
		Utils.PrintLog(5, "RtcCall", "Current device " + Build.BRAND+ " - "+ Build.DEVICE);

        // Returns true for a fixed set of product and device names, for any device name starting
        // with "GT-S" in any letter case, or for SDK levels below DONUT.
        if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic"))
            return true;
        if (Build.DEVICE.equalsIgnoreCase("joe"))
            return true;
        else if(Build.DEVICE.equalsIgnoreCase("hwC8813Q"))
        	return true;
        else if(Build.DEVICE.toUpperCase().startsWith("GT-S"))
        	return true;
        else if (!isCompatible(Build.VERSION_CODES.DONUT)) {// for android 1.5 or less
            return true; // use router
        }

        return false;
	}

	@Override
	public int enableSpeaker(AudioManager mAudioManager, Boolean isSpeakerOn) {

		// The first matching branch wins, so the order of the checks matters. The branches differ
		// only in the AudioManager mode chosen and in whether setMode runs before or after
		// setSpeakerphoneOn. The brand test is exact and case-sensitive, while fingerprint tests
		// match substrings.
		if (shouldUseRoutingApi()) {
			Utils.PrintLog(5, "RtcCall", "Use route api to enable/disable speaker");
			mAudioManager.setRouting(AudioManager.MODE_IN_CALL, isSpeakerOn ? AudioManager.ROUTE_SPEAKER : AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		} else if (Build.BRAND.equals("Samsung")) {
			if (isSpeakerOn) {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Huawei/D2-2010")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Huawei/P7-L09")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Huawei/P6-C00")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Xiaomi/mione_plus")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Huawei/C8815")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Huawei/C8813")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else if (Build.FINGERPRINT.contains("Xiaomi/latte")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else if (Build.FINGERPRINT.contains("htc_europe/shooteru")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("lge/b1w_open_tw")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("MOTO/XT882_CT")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("motorola/XT928_ct_cn")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else if (Build.FINGERPRINT.contains("Xiaomi/aries")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else if (Build.FINGERPRINT.contains("Xiaomi/cancro")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else if (Build.FINGERPRINT.contains("Xiaomi/cancro_wc_lte")) {
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		}else if(Build.FINGERPRINT.contains("htccn_chs/htc_shooteru")){
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else if(Build.FINGERPRINT.contains("vivo/msm8974")){
			if (isSpeakerOn) {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			}
		} else if(Build.FINGERPRINT.contains("samsung/e7ltezc")){
            if (isSpeakerOn) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(isSpeakerOn);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setSpeakerphoneOn(isSpeakerOn);
            }
        } else if(Build.FINGERPRINT.contains("vivo/bbk6752_lwt_kk")){
            if (isSpeakerOn) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(isSpeakerOn);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setSpeakerphoneOn(isSpeakerOn);
            }
        } else if(Build.FINGERPRINT.contains("Meizu/meizu_mx3")){
            if (isSpeakerOn) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(isSpeakerOn);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setSpeakerphoneOn(isSpeakerOn);
            }
        }  else if(Build.FINGERPRINT.contains("Xiaomi/pisces")){
			if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
			} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else {
			// Devices matching no branch: on LOLLIPOP and later, IN_COMMUNICATION is set before
			// turning the speaker on and IN_CALL after turning it off. Older versions use IN_CALL
			// both ways.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (isSpeakerOn) {
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				} else {
					mAudioManager.setSpeakerphoneOn(isSpeakerOn);
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			} else {
				if (isSpeakerOn) {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				} else {
				mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			}
		}

        // Every path returns 0; failures inside AudioManager are not reported here.
        return 0;
	}


	// Active callbck when bind to our service
	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is stored before onInit(0), so the listener can call createDevice from
			// inside that callback.
			mSvr = service;

			if (mListener != null)
				mListener.onInit(0);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The listener hears -1 while mSvr is still set, so isInitialized is true during this
			// callback and false after it.
			if (mListener != null)
				mListener.onInit(-1);

			mSvr = null;
		}
	};

}
