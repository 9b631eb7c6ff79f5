/*
 * Stand-in for the native engine's camera lookup (not the real engine): whether the device has a
 * camera at all.
 */
package org.webrtc.videoengine;

import android.hardware.Camera;

public class VideoCaptureDeviceInfoAndroid {
	@SuppressWarnings("deprecation")
	public static boolean bHaveCamera = Camera.getNumberOfCameras() > 0;
}
