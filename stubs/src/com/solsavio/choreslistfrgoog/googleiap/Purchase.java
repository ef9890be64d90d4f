// Stand-in for the Google Play billing helper's Purchase (part of the billing stand-in, see IabHelper).
package com.solsavio.choreslistfrgoog.googleiap;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String orderId;
	private final long purchaseTime;

	/**
	 * Takes fields directly; the helper's Purchase parses them from signed purchase JSON.
	 */
	Purchase(String sku, String developerPayload, String orderId, long purchaseTime) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku + " " + orderId;
	}
}
