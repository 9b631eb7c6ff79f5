/*
 * Checked exception that can carry a numeric error code. Only the message-and-code constructor
 * sets it, so every other constructor leaves getCode() returning -1. The four public constants are
 * the codes offered to callers.
 */
package jni.http;

/**
 * RTC exception
 * 
 * 
 */

public class RTCException extends Exception {
	
	private static final long serialVersionUID = -766925913950371724L;
	
	public static final int E_PARAMETER = 9002;
	
	public static final int E_HTTP = 9003;
	
	public static final int E_JSON = 9004;
	
	public static final int E_SQL = 9005;
	
	private int code = -1;

	public RTCException() {

	}

	public RTCException(String msg) {
		super(msg);
	}
	
	public RTCException(String msg, int code) {
		super(msg);
		this.code = code;
	}

	public RTCException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public RTCException(Throwable cause) {
		super(cause);
	}

	public int getCode() {
		return code;
	}
}
