/*
 * Checks the app password end to end under Robolectric: setting, changing and removing it through
 * the Security screen's menu, unlocking through the login form, and the lock that returns after
 * time away. Each test starts from a fresh install through Screens.reset. It then either buys the
 * upgrade so the Security entry opens its screen, or writes a hashed password straight into the
 * database before LoginActivity is built. Assertions read the stored value back through DBHelper
 * and compare it with GeneralUtility.md5 of the typed text. The relock test rewrites the stored
 * access time between pause and resume to make time pass.
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.solsavio.choreslistfrgoog.activity.LoginActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.SecurityActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app password: set, change and remove it on the Security screen; the login form; the relock. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * Menu item ids passed to clickMenuItem on the lists and Security screens.
	 */
	private static final int MENU_SECURITY = 8, MENU_SAVE = 1, MENU_REMOVE = 3;

	@Before
	public void newInstall() {
		// Tests share one JVM, so the database helper and the static purchase status are cleared
		// before each one.
		Screens.reset();
	}

	private static DBHelper db() {
		return DBHelper.getDBHelper(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String latestAlertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The Security screen as the pro menu entry of the lists screen opens it. */
	private static SecurityActivityNew openSecurity(MyListsActivityNew lists) {
		// Cleared first so that latestAlertTitle afterwards can only see a dialog raised on this
		// Security screen.
		ShadowAlertDialog.reset();
		shadowOf(lists).clickMenuItem(MENU_SECURITY);
		return Screens.next(lists, SecurityActivityNew.class);
	}

	/** Moves the stored last access time back, as if the person had been away that long. */
	private static void awayFor(long millis) {
		// Opens the app's database file directly, read-write, beside the app's own helper.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("j_clf_checklist").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		sql.execSQL("UPDATE clf_settings SET SE_VALUE = ? WHERE SE_KEY = 'l_a'", new Object[] { System.currentTimeMillis() - millis });
		sql.close();
	}

	/**
	 * The screen reuses its fields between saves, so only the fields that change are retyped.
	 */
	@Test
	public void setChangeAndRemovePasswordOnSecurityScreen() {
		MyListsActivityNew lists = Screens.startLists();
		Screens.buyUpgrade(lists);
		// A fresh lists screen is started after the purchase so that its pro entry opens Security
		// rather than the offer.
		lists = Screens.startLists();

		// set: typed twice, a mismatch alerts and stores nothing
		SecurityActivityNew security = openSecurity(lists);
		type(security, R.id.passwordid, "secret");
		type(security, R.id.retypepasswordid, "secreT");
		shadowOf(security).clickMenuItem(MENU_SAVE);
		// "secret" and "secreT" differ only in case, so the comparison is case-sensitive.
		assertEquals("Passwords differ", latestAlertTitle());
		assertFalse(db().isPasswordSet());
		type(security, R.id.passwordid, "secret");
		type(security, R.id.retypepasswordid, "secret");
		shadowOf(security).clickMenuItem(MENU_SAVE);
		assertTrue(security.isFinishing());
		assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());
		// The database holds the md5 of the password, not the typed text.
		assertEquals(GeneralUtility.md5("secret"), db().getPersonalPassword());

		// change: the current password is checked first
		security = openSecurity(lists);
		type(security, R.id.currentpasswordid, "wrong");
		type(security, R.id.newpasswordid, "other");
		type(security, R.id.retypenewpasswordid, "other");
		shadowOf(security).clickMenuItem(MENU_SAVE);
		assertEquals("Incorrect password", latestAlertTitle());
		// A wrong current password leaves the stored hash as it was.
		assertEquals(GeneralUtility.md5("secret"), db().getPersonalPassword());
		// The new and retyped fields still hold "other", so fixing the current password is enough
		// for this save to pass.
		type(security, R.id.currentpasswordid, "secret");
		shadowOf(security).clickMenuItem(MENU_SAVE);
		assertTrue(security.isFinishing());
		assertEquals(GeneralUtility.md5("other"), db().getPersonalPassword());

		// remove: current password, then the confirmation
		security = openSecurity(lists);
		type(security, R.id.currentpasswordid, "other");
		shadowOf(security).clickMenuItem(MENU_REMOVE);
		// The remove entry asks first; the flow is confirmed here, and idle runs the work the tap
		// posts before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(security.isFinishing());
		assertFalse(db().isPasswordSet());
		assertEquals("Password removed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginFormOpensListsOnlyWithTheRightPassword() {
		db().insertPersonalPassword(GeneralUtility.md5("secret"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With a password stored, the login form stays up instead of going straight to the lists.
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.editLoginPasswordTextId, "");
		login.findViewById(R.id.submitPasswordButton).performClick();
		// Empty input raises no alert and opens nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.editLoginPasswordTextId, "wrong");
		login.findViewById(R.id.submitPasswordButton).performClick();
		assertEquals("Incorrect password", latestAlertTitle());
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.editLoginPasswordTextId, "secret");
		login.findViewById(R.id.submitPasswordButton).performClick();
		// Fails with an AssertionError unless the next started screen is the lists screen.
		Screens.next(login, MyListsActivityNew.class);
	}

	@Test
	public void listsScreenRelocksAfterFiveMinutesAway() {
		db().insertPersonalPassword(GeneralUtility.md5("secret"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editLoginPasswordTextId, "secret");
		login.findViewById(R.id.submitPasswordButton).performClick();
		// The intent is kept so the lists screen can be built with it and its result sent back to
		// this login.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		ActivityController<MyListsActivityNew> lists = Robolectric.buildActivity(MyListsActivityNew.class, started).setup();

		// four minutes away: still open
		lists.pause();
		awayFor(4 * 60000L);
		lists.resume();
		// Four minutes away is under the threshold, so the screen stays open after resume.
		assertFalse(lists.get().isFinishing());

		// six minutes away: the lists screen closes with 21 and the login form shows again, cleared
		lists.pause();
		awayFor(6 * 60000L);
		lists.resume();
		assertTrue(lists.get().isFinishing());
		assertEquals(21, shadowOf(lists.get()).getResultCode());
		// Hands result 21 to the login as the answer to the lists intent, as the system would on
		// return.
		shadowOf(login).receiveResult(started, 21, null);
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		assertEquals("", ((EditText) login.findViewById(R.id.editLoginPasswordTextId)).getText().toString());
		assertFalse(login.isFinishing());
	}
}
