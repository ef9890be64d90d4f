/*
 * Checks the upgrade purchase from the lists screen's pro entry through to the stored record. The
 * store's answer is set with IabHelper.setPurchasedForTest, or by placing a Purchase directly in
 * IabHelper's static map. The menu entry title, the static Constants.GOOGLE_IAP_STATUS and a
 * database read then show whether the upgrade took effect. restart clears static state and the
 * store's purchase, so the last check can only pass if the status is read from the database
 * record.
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import com.solsavio.choreslistfrgoog.activity.LoginActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.SecurityActivityNew;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.googleiap.IabHelper;
import com.solsavio.choreslistfrgoog.googleiap.Purchase;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/** The upgrade purchase through the app's offer and the billing stand-in; a later start reads the record. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private static final int MENU_SECURITY = 8;

	@Before
	public void newInstall() {
		Screens.reset();
	}

	/** The title of a lists screen's options menu entry. */
	private static String menuTitle(MyListsActivityNew lists, int id) {
		// A fresh menu is filled on each call, so the title reflects the purchase status at that
		// moment.
		Menu menu = new RoboMenu(lists);
		lists.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.findItem(id).getTitle().toString();
	}

	/** Whether the settings hold a purchase record (the static status is read back from it). */
	private static boolean purchaseRecorded() {
		int status = Constants.GOOGLE_IAP_STATUS;
		DBHelper.getDBHelper(RuntimeEnvironment.getApplication()).populateGoogleIAPPurchaseStatus();
		// populateGoogleIAPPurchaseStatus writes the stored record into the static status; 1 means
		// a record was found.
		boolean recorded = Constants.GOOGLE_IAP_STATUS == 1;
		// The previous value is put back so that this check does not change what the app or later
		// assertions see.
		Constants.GOOGLE_IAP_STATUS = status;
		return recorded;
	}

	/** The pro entry's offer, accepted. */
	private static void acceptOffer(MyListsActivityNew lists) {
		// Cleared so that the dialog read next is the one this click opens.
		ShadowAlertDialog.reset();
		shadowOf(lists).clickMenuItem(MENU_SECURITY);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to Pro", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the purchase flow the tap posts to the main looper before anything is asserted.
		Screens.idle();
	}

	/** The app's static state cleared as at a process restart; the store forgets the purchase. */
	private static void restart() {
		// Clears the helper and purchase singletons so that the next start builds new ones.
		DBHelper.cleanup();
		Constants.GOOGLE_IAP_STATUS = 0;
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper().destroy();
		// With the store answering not bought, a status of 1 after restart can only come from the
		// database.
		IabHelper.setPurchasedForTest(Screens.UPGRADE, false);
	}

	@Test
	public void proEntryOffersPurchaseWhichEndsUnpaid() {
		MyListsActivityNew lists = Screens.startLists();
		assertEquals("Security (Pro)", menuTitle(lists, MENU_SECURITY));
		acceptOffer(lists);
		assertEquals("Purchase failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(lists.isFinishing());
		assertFalse(purchaseRecorded());
		assertEquals("Security (Pro)", menuTitle(lists, MENU_SECURITY));
		assertNull(shadowOf(lists).getNextStartedActivityForResult());
	}

	@Test
	public void boughtUpgradeUnlocksProEntriesAndLaterStartsReadTheRecord() {
		// Built by hand rather than through Screens.startLists so that the login can later receive
		// the lists screen's result.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		MyListsActivityNew lists = Robolectric.buildActivity(MyListsActivityNew.class, started).setup().get();
		// Set after the lists screen has started, so that start saw no purchase and the entry
		// still offers the upgrade.
		IabHelper.setPurchasedForTest(Screens.UPGRADE, true);
		acceptOffer(lists);
		assertTrue(purchaseRecorded());
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertTrue(lists.isFinishing());
		assertEquals(147, shadowOf(lists).getResultCode());

		// Delivering result 147 makes the login open a new lists screen, which now shows the plain
		// Security entry.
		shadowOf(login).receiveResult(started, 147, null);
		lists = Screens.next(login, MyListsActivityNew.class);
		assertEquals("Security", menuTitle(lists, MENU_SECURITY));
		shadowOf(lists).clickMenuItem(MENU_SECURITY);
		Screens.next(lists, SecurityActivityNew.class);

		restart();
		lists = Screens.startLists();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertEquals("Security", menuTitle(lists, MENU_SECURITY));
	}

	@Test
	public void storePurchaseUnderAnotherPayloadUnlocksNothing() throws Exception {
		// the store holds a purchase of the upgrade made under another payload than the app's
		Constructor<Purchase> purchase = Purchase.class.getDeclaredConstructor(String.class, String.class, String.class, long.class);
		// The constructor is not public, so reflection opens it to build a store purchase.
		purchase.setAccessible(true);
		Field held = IabHelper.class.getDeclaredField("purchases");
		held.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Purchase> store = (Map<String, Purchase>) held.get(null);
		store.put(Screens.UPGRADE, purchase.newInstance(Screens.UPGRADE, "other.app", "GPA.1", 1L));

		MyListsActivityNew lists = Screens.startLists();
		// The start sees this store purchase, sets the status to 2, writes no record and keeps the
		// entry locked.
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		assertFalse(purchaseRecorded());
		assertEquals("Security (Pro)", menuTitle(lists, MENU_SECURITY));
	}
}
