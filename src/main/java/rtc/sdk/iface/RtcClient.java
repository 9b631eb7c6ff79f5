package rtc.sdk.iface;

import android.content.Context;
import android.media.AudioManager;

/**
 * The SDK's entry point for an app: initialise, then create devices.
 */
public interface RtcClient {
	/** Fetches the server addresses; the result comes through ClientListener.onInit. */
	int initialize(Context inContext, ClientListener inListener);

	/** Registers a device; null before onInit(0) or when the parameters can't be used. */
	Device createDevice(String parameters, DeviceListener inListener);

	/**
	 * Unbinds the service; afterwards the client is uninitialised and createDevice returns null.
	 */
	void release();

	/** Engine log to this file; null or empty turns it off. */
	void enableLog(String sFile);

	/** Routes call audio to the speaker (true) or the earpiece (false). */
	int enableSpeaker(AudioManager mAudioManager, Boolean isSpeakerOn);
}
