/*
 * Wraps an IabHelper in a shared singleton that sells and restores one upgrade for whichever
 * IPurchaseableActivity last requested the helper. Setup, the inventory query and the purchase all
 * finish asynchronously in listeners. Their outcomes go into the shared
 * Constants.GOOGLE_IAP_STATUS: 1 once a purchase is recorded, 2 after setup succeeds and 3 after a
 * failure. Callers initialize first and then offer or launch the purchase. Activity results are
 * passed to onActivityResult, and destroy releases the helper.
 */
package com.solsavio.choreslistfrgoog.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.googleiap.IabHelper;
import com.solsavio.choreslistfrgoog.googleiap.IabResult;
import com.solsavio.choreslistfrgoog.googleiap.Inventory;
import com.solsavio.choreslistfrgoog.googleiap.Purchase;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class SolsavioPurchasingHelper {
	/**
	 * Created by the first call to the one-argument getter.
	 */
	private static SolsavioPurchasingHelper solsavioPurchasingHelper = null;
	/**
	 * Replaced on every later getter call, so callbacks reach the most recently registered
	 * activity.
	 */
	private IPurchaseableActivity purchaseableActivity = null;
	private IabHelper mHelper = null;

	private SolsavioPurchasingHelper(IPurchaseableActivity purchaseableActivity) {
		this.purchaseableActivity = purchaseableActivity;
	}

	/**
	 * On the first call this creates the instance and fills in the billing key if the constant is
	 * not valid. Later calls only swap the activity, so an existing IabHelper keeps the activity
	 * it was built with.
	 */
	public static SolsavioPurchasingHelper getSolsavioPurchasingHelper(IPurchaseableActivity purchaseableActivity) {
		if (solsavioPurchasingHelper == null) {
			solsavioPurchasingHelper = new SolsavioPurchasingHelper(purchaseableActivity);
			// Fall back to the built-in billing public key
			if (!GeneralUtility.isValid(Constants.DOODLY_APP))
				Constants.DOODLY_APP = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		}
		else {
			solsavioPurchasingHelper.purchaseableActivity = purchaseableActivity;
		}
		return solsavioPurchasingHelper;
	}

	/**
	 * Returns null until the one-argument overload has run.
	 */
	public static SolsavioPurchasingHelper getSolsavioPurchasingHelper() {
		return solsavioPurchasingHelper;
	}

	public void initializeFirstTime() {
		// Status 1 means the upgrade is already recorded, so setup is skipped.
		if (Constants.GOOGLE_IAP_STATUS == 1) {
			return;
		}
		// Stops a second setup; destroy clears mHelper so that setup can run again.
		if (mHelper != null) {
			return;
		}
		try {
			mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d("uc_google_iap", "Setup finished.");
					if (!result.isSuccess()) {
						Constants.GOOGLE_IAP_STATUS = 3;
						return;
					}
					Constants.GOOGLE_IAP_STATUS = 2;

					// destroy may have cleared mHelper before this callback runs.
					if (mHelper != null) {
						Log.d("uc_google_iap", "Setup successful. Querying inventory.");
						// Unlike initialize, this path also checks for an upgrade the user bought
						// earlier.
						mHelper.queryInventoryAsync(false, mGotInventoryListener);
					}
				}
			});
		}
		catch (Throwable e) {
			// Any exception marks billing as failed, so displayPurchaseOption will show the
			// unavailable dialog.
			Constants.GOOGLE_IAP_STATUS = 3;
		}
	}

	/**
	 * Same setup as initializeFirstTime, but it does not query the inventory.
	 */
	public void initialize() {
		if (Constants.GOOGLE_IAP_STATUS == 1) {
			return;
		}
		if (mHelper != null) {
			return;
		}
		try {
			mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d("uc_google_iap", "Setup finished.");
					if (!result.isSuccess()) {
						Constants.GOOGLE_IAP_STATUS = 3;
						return;
					}
					Constants.GOOGLE_IAP_STATUS = 2;
				}
			});
		}
		catch (Throwable e) {
			Constants.GOOGLE_IAP_STATUS = 3;
		}
	}

	/**
	 * Restores the upgrade when the inventory holds a purchase with the expected payload.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				Log.d("uc_google_iap", "Query inventory finished.");

				if (mHelper == null) {
					return;
				}

				if (result.isFailure()) {
					Log.e("uc_google_iap", "**** Failed to query inventory : " + result);
					Constants.GOOGLE_IAP_STATUS = 3;
					return;
				}

				Log.d("uc_google_iap", "Query inventory was successful.");

				Purchase googleIAPPurchase = inventory.getPurchase("com.solsavio.choreslistfrgoog.google.unlt");

				// If the SKU is not owned and getPurchase yields null, verification fails and
				// nothing is recorded.
				if (verifyDeveloperPayload(googleIAPPurchase)) {
					Log.d("uc_google_iap", "User has purchased upgrade.");
					recordPurchase(googleIAPPurchase);

					if (purchaseableActivity != null)
						purchaseableActivity.onUserPreviouslyBoughtUpgrade();
				}
			}
			catch (Throwable e) {
				Constants.GOOGLE_IAP_STATUS = 3;
			}
		}
	};

	public void displayPurchaseOption() {
		// Only status 2, set when setup succeeds, launches the flow. Any other value, including
		// setup that has not finished yet, shows the unavailable dialog.
		if (Constants.GOOGLE_IAP_STATUS == 2) {
			try {
				Log.d("uc_google_iap", "Launching purchase flow for upgrade.");
				// The final argument is the payload that verifyDeveloperPayload later requires.
				// 146 is the request code that comes back through onActivityResult.
				mHelper.launchPurchaseFlow(purchaseableActivity.getActivity(), "com.solsavio.choreslistfrgoog.google.unlt", 146, mPurchaseFinishedListener, "com.solsavio.choreslistfrgoog.goog");
			}
			catch (Throwable e) {
				if (purchaseableActivity != null) {
					purchaseableActivity.onPurchaseFail();
				}
			}
		}
		else {
			new AlertDialog.Builder(purchaseableActivity.getActivity()).setTitle(R.string.unlockmoretemplatesunavailabletitle).setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesunavailabletext)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * Failures and payload mismatches report onPurchaseFail. A verified purchase of the upgrade
	 * SKU is recorded before onPurchaseSuccess is called.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			try {
				Log.d("uc_google_iap", "Purchase finished: " + result + ", purchase: " + purchase);

				if (mHelper == null) {
					return;
				}

				if (result.isFailure()) {
					Log.d("uc_google_iap", "Error purchasing: " + result);
					if (purchaseableActivity != null)
						purchaseableActivity.onPurchaseFail();
					return;
				}
				else if (!verifyDeveloperPayload(purchase)) {
					Log.d("uc_google_iap", "Error purchasing. Authenticity verification failed.");
					if (purchaseableActivity != null)
						purchaseableActivity.onPurchaseFail();
					return;
				}
				else {
					Log.d("uc_google_iap", "Purchase successful.");

					// A verified purchase of any other SKU triggers no callback.
					if (purchase.getSku().equals("com.solsavio.choreslistfrgoog.google.unlt")) {
						recordPurchase(purchase);
						Log.d("uc_google_iap", "Purchase is premium upgrade. Congratulating user.");
						if (purchaseableActivity != null)
							purchaseableActivity.onPurchaseSuccess();
					}
				}
			}
			catch (Throwable e) {
				// recordPurchase sets status 1 before the database insert, so a failing insert
				// still leaves status 1 while the activity receives onPurchaseFail.
				if (purchaseableActivity != null)
					purchaseableActivity.onPurchaseFail();
			}
		}
	};

	public void invokeOnPurchaseSuccess() {
	}

	public void invokeOnPurchaseFailed() {
		new AlertDialog.Builder(purchaseableActivity.getActivity()).setTitle(R.string.unlockmoretemplatesfailedpurchasetitle).setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesfailedpurchasetext)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Once the upgrade is recorded this does nothing. Otherwise it starts setup if needed, asks
	 * the user, and leaves the launch to the Yes button.
	 */
	public void invokePurchaseOption() {
		if (Constants.GOOGLE_IAP_STATUS == 1) {
			return;
		}
		initialize();
		new AlertDialog.Builder(purchaseableActivity.getActivity()).setTitle(R.string.upgradeoptiontitle).setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.generalupgradeoptiontext)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				displayPurchaseOption();
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Returns true only for a non-null purchase whose payload exactly equals the string passed at
	 * launch. A null or different payload gives false.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		boolean verified = false;
		if (p != null) {
			String payload = p.getDeveloperPayload();
			verified = GeneralUtility.isValid(payload) && ("com.solsavio.choreslistfrgoog.goog".equals(payload));
		}
		return verified;
	}

	private void recordPurchase(Purchase p) {
		long purchaseDate = p.getPurchaseTime();
		String receiptId = p.getOrderId();
		// For example, order A1 bought at time 1500 is stored as "A1,1500".
		String storableString = receiptId + "," + purchaseDate;
		// Status 1 makes later initialize and invokePurchaseOption calls return early.
		Constants.GOOGLE_IAP_STATUS = 1;
		DBHelper.getDBHelper(purchaseableActivity.getActivity()).insertGoogleIAPPurchaseRecord(storableString);
	}

	/**
	 * Returns true only when the helper exists and handles the result. A null helper or any
	 * exception returns false, so the caller handles the result itself.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Log.d("uc_google_iap", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			if (mHelper != null) {
				if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
					Log.d("uc_google_iap", "onActivityResult handled by IABUtil.");
					return true;
				}
			}
		}
		catch (Throwable e) {
		}
		return false;
	}

	public void destroy() {
		try {
			Log.d("uc_google_iap", "Destroying helper.");
			if (mHelper != null) {
				mHelper.dispose();
				// Clearing the field makes pending listeners return early and lets initialize
				// build a new helper.
				mHelper = null;
			}
		}
		catch (Throwable e) {
		}
	}
}
