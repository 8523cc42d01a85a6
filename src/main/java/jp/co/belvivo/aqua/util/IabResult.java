/*
 * Holds a response code and a message, with the code's description from getResponseDesc appended
 * once at construction. For example, (-1003, "Signature verification failed.") gives "Signature
 * verification failed. (response: -1003:Verification failed)".
 */
package jp.co.belvivo.aqua.util;

/**
 * The outcome of an in-app billing operation: a response code (Google Play's, or one of
 * IabHelper's own negative codes) and a message for the user or the log.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
