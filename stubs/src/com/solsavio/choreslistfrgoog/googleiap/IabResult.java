// Stand-in for the Google Play billing helper's IabResult (part of the billing stand-in, see IabHelper).
package com.solsavio.choreslistfrgoog.googleiap;

public class IabResult {
	private final int response;
	private final String message;

	// response 0 is success, as in Play billing
	public IabResult(int response, String message) {
		this.response = response;
		// Kept as given; the Play helper appends the response's description.
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
