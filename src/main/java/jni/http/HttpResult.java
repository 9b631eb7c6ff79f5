package jni.http;

/**
 * The outcome of one REST call: the response (raw string or parsed JSON), a status (0 unless a
 * failure sets it) and its message.
 */
public class HttpResult {
	private Object object;
	/**
	 * Starts as success, so a result whose status no failure set reads as succeeded.
	 */
	private int status = HttpManager.HTTP_SUCCESS;
	private String errorMsg;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
