package rtc.sdk.iface;

/**
 * A wrong app key reports 403; a clock 48 hours behind reports 9003.
 */
public interface ClientListener {
	/** 0 when the client is ready, otherwise the error code. */
	void onInit(int result);
}
