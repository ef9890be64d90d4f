/*
 * Callbacks a billing helper uses to reach its host activity about upgrade purchases.
 */
package com.solsavio.choreslistfrgoog.iap;

import android.app.Activity;

public interface IPurchaseableActivity {
	Activity getActivity();
	void onPurchaseSuccess();
	void onPurchaseFail();
	void onUserPreviouslyBoughtUpgrade();
}
