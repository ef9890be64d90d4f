// Stand-in for the Google Play in-app billing helper (IabHelper). It talks to no store: setup
// succeeds, the inventory holds no purchase and every purchase flow fails as unavailable, unless a
// test has called setPurchasedForTest. Listeners are called back synchronously.
package com.solsavio.choreslistfrgoog.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// skus a test has marked bought, and the purchases made for them
	private static final Set<String> boughtForTest = new HashSet<String>();
	private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	private final String signatureBase64;

	/**
	 * Context is ignored, and the key verifies no signature, unlike the Play helper.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		this.signatureBase64 = base64PublicKey;
	}

	/**
	 * Test hook, for tests only: while a sku is marked bought, launchPurchaseFlow for it succeeds
	 * and queryInventoryAsync then holds that purchase. Unmarking also forgets the purchase.
	 */
	public static void setPurchasedForTest(String sku, boolean bought) {
		if (bought) {
			boughtForTest.add(sku);
		} else {
			boughtForTest.remove(sku);
			purchases.remove(sku);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(purchases));
	}

	/**
	 * The Play helper throws if not set up or already disposed; this one never checks.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!boughtForTest.contains(sku)) {
			// 4 is Play billing's "item unavailable": there is no store to buy from
			listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable."), null);
			return;
		}
		long now = System.currentTimeMillis();
		Purchase purchase = new Purchase(sku, extraData, "TEST." + now, now);
		purchases.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
	}

	// No purchase flow is ever left pending (results are delivered at once), so no activity
	// result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
