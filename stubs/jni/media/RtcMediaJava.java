/*
 * Stand-in for the native engine's video views (not the real engine): plain views made from the
 * context, with nothing rendered into them.
 */
package jni.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

public class RtcMediaJava {
	public static SurfaceView CreateLocalVideo(Context ctx) {
		return new SurfaceView(ctx);
	}

	public static SurfaceView CreateRemoteVideo(Context ctx, boolean bOpenGL) {
		return bOpenGL ? new GLSurfaceView(ctx) : new SurfaceView(ctx);
	}

	public static void resetCamera() {
	}
}
