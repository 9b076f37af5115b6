package app.mail.ui;

/**
 * Receives the reply of a request: the bytes or the exception, with the request's code.
 */
public interface ResponseListener {
	void onResponse(Exception exception, byte[] data, int code);
}
