/*
 * Drives the cloud account screens under Robolectric against a CloudServer that newInstall()
 * starts before each test and stopStopServer() stops after it. Each test builds app state with
 * install() or freshInstall(), opens a screen from the lists screen's options menu, types into its
 * fields and taps a button. It then waits for the answer through ask() or turn() and checks the
 * alert title, whether the screen is finishing, what DBHelper stored and the password the server
 * holds. back() hands a finished screen's result to the lists screen, and backAndSync() also waits
 * for the clock check and sync that follow a login or a new account.
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.activity.CloudChangePasswordActivity;
import com.solsavio.choreslistfrgoog.activity.CloudCreateAccountActivity;
import com.solsavio.choreslistfrgoog.activity.CloudForgotPasswordActivity;
import com.solsavio.choreslistfrgoog.activity.CloudLoginActivity;
import com.solsavio.choreslistfrgoog.activity.CloudUpdateLocalPasswordActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.cloudstub.CloudServer;
import com.solsavio.choreslistfrgoog.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Cloud accounts (create, log in, forgot, change and update local password) and the clock check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	// The lists screen's menu ids (MyListsActivityRightPaneFragment).
	private static final int CLOUD_ICON = 16;
	private static final int SYNC_PRO = 17;
	private static final int UPDATE_LOCAL_PASSWORD = 18;
	private static final int CHANGE_PASSWORD = 19;

	/**
	 * The one account email used by every test, both in the screens' fields and as the key for
	 * server.password().
	 */
	private static final String ANN = "ann@example.com";

	/**
	 * A new server for each test; at() builds the app's cloud addresses from it and the tests read
	 * back the password it holds.
	 */
	private CloudServer server;

	@Before
	public void newInstall() {
		Screens.reset();
		server = CloudServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void cloudIconNeedsTheUpgrade() {
		MyListsActivityNew lists = Screens.startLists();
		// Without the upgrade the menu has no cloud item, and the sync item shows the upgrade
		// offer instead.
		assertNull(shadowOf(lists).getOptionsMenu().findItem(CLOUD_ICON));
		shadowOf(lists).clickMenuItem(SYNC_PRO);
		assertAlert(lists, R.string.upgradeoptiontitle);
		Screens.buyUpgrade(lists);
		// The cloud item appears only on a newly started lists screen, which install() also relies
		// on.
		assertNotNull(shadowOf(Screens.startLists()).getOptionsMenu().findItem(CLOUD_ICON));
	}

	/** As a new user would: create an account, log in with it on a fresh install, change its password, log in with the new one. */
	@Test
	public void newUserCreatesAccountLogsInElsewhereChangesPasswordAndLogsInWithIt() throws Exception {
		MyListsActivityNew lists = install();
		createAccount(lists, ANN, "secret1");
		// Creating the account stores its email as the local username.
		assertEquals(ANN, DBHelper.getDBHelper(lists).getUsername());

		// freshInstall() deletes the database, so this login can succeed only from what the server
		// kept.
		lists = freshInstall();
		assertTrue(login(lists, ANN, "secret1").isFinishing());
		assertEquals(ANN, DBHelper.getDBHelper(lists).getUsername());
		assertEquals("secret1", DBHelper.getDBHelper(lists).getCloudPassword());

		CloudChangePasswordActivity change = open(lists, CHANGE_PASSWORD, CloudChangePasswordActivity.class);
		// The change screen shows the email of the account that is logged in.
		assertEquals(ANN, ((TextView) change.findViewById(R.id.cloudChangePasswordEmailTextId)).getText().toString());
		changePassword(change, "secret1", "secret2");
		assertAlert(change, R.string.changePasswordSuccessTitle);
		assertTrue(change.isFinishing());
		// A successful change is copied into the local password as well.
		assertEquals("secret2", DBHelper.getDBHelper(lists).getCloudPassword());

		lists = freshInstall();
		// The old password is now refused by the server, and the username keeps the value a new
		// install has.
		CloudLoginActivity login = login(lists, ANN, "secret1");
		assertAlert(login, R.string.alertinvalidlogintitle);
		assertEquals("TEMP", DBHelper.getDBHelper(lists).getUsername());
		// Finish the refused login screen by hand, since login() calls back() only on success.
		login.finish();
		assertTrue(login(lists, ANN, "secret2").isFinishing());
		assertEquals("secret2", DBHelper.getDBHelper(lists).getCloudPassword());
	}

	@Test
	public void forgotPasswordGivesTemporaryPasswordToLogInWith() throws Exception {
		createAccount(install(), ANN, "secret1");
		MyListsActivityNew lists = freshInstall();
		CloudLoginActivity login = open(lists, CLOUD_ICON, CloudLoginActivity.class);
		login.findViewById(R.id.forgotPasswordButton).performClick();
		// The lists screen opens the forgot screen only after it gets the login screen's result,
		// so back() must come before Screens.next(lists, ...).
		back(lists, login);
		CloudForgotPasswordActivity forgot = Screens.next(lists, CloudForgotPasswordActivity.class);
		// An unknown email gets the does-not-exist alert, and the same screen is reused for the
		// next try.
		type(forgot, R.id.editCloudForgotPasswordEmailTextId, "bob@example.com");
		ask(forgot, R.id.forgotPasswordButton);
		assertAlert(forgot, R.string.alertemaildoesnotexisttitle);
		type(forgot, R.id.editCloudForgotPasswordEmailTextId, ANN);
		ask(forgot, R.id.forgotPasswordButton);
		assertAlert(forgot, R.string.forgotPasswordSuccessTitle);
		assertTrue(forgot.isFinishing());

		// The server now holds a new password that differs from the old one, and a login with it
		// must succeed.
		String temporary = server.password(ANN);
		assertFalse("secret1".equals(temporary));
		assertTrue(login(lists, ANN, temporary).isFinishing());
		assertEquals(ANN, DBHelper.getDBHelper(lists).getUsername());
	}

	/** The password was reset elsewhere (here: the screen's own forgot button); the local one is updated to it. */
	@Test
	public void updateLocalPasswordTakesThePasswordTheServerHas() throws Exception {
		MyListsActivityNew lists = install();
		createAccount(lists, ANN, "secret1");
		CloudUpdateLocalPasswordActivity update = open(lists, UPDATE_LOCAL_PASSWORD, CloudUpdateLocalPasswordActivity.class);
		assertEquals(ANN, ((TextView) update.findViewById(R.id.cloudUpdateLocalPasswordEmailTextId)).getText().toString());
		// The screen's own forgot button resets the password on the server and leaves the local
		// one unchanged, so the local one is now out of date.
		ask(update, R.id.updateLocalPasswordforgotPasswordButton);
		assertAlert(update, R.string.forgotPasswordSuccessTitle);
		String temporary = server.password(ANN);

		update = open(lists, UPDATE_LOCAL_PASSWORD, CloudUpdateLocalPasswordActivity.class);
		// The old local password is refused and stays stored; only the password the server holds
		// is accepted and saved.
		type(update, R.id.editCloudUpdateLocalPasswordid, "secret1");
		ask(update, R.id.updateLocalPasswordButton);
		assertAlert(update, R.string.alertinvalidlogintitle);
		assertEquals("secret1", DBHelper.getDBHelper(lists).getCloudPassword());
		type(update, R.id.editCloudUpdateLocalPasswordid, temporary);
		ask(update, R.id.updateLocalPasswordButton);
		assertAlert(update, R.string.updateLocalPasswordSuccessTitle);
		assertTrue(update.isFinishing());
		assertEquals(temporary, DBHelper.getDBHelper(lists).getCloudPassword());
	}

	/** After a login the time endpoint is asked: the check time and the settings it answers are stored. */
	@Test
	public void clockCheckAfterLoginStoresTimeAndSettings() throws Exception {
		createAccount(install(), ANN, "secret1");
		MyListsActivityNew lists = freshInstall();
		DBHelper db = DBHelper.getDBHelper(lists);
		// A fresh database reports -1, meaning no clock check yet; backAndSync() waits for it to
		// change.
		assertEquals(-1, db.getLastTimeCheck());
		long before = System.currentTimeMillis();
		login(lists, ANN, "secret1");
		// The stored check time must fall between the moments just before and just after the
		// login.
		assertTrue(db.getLastTimeCheck() >= before && db.getLastTimeCheck() <= System.currentTimeMillis());
		// The interval is the one the server answers with.
		assertEquals(CloudServer.TIME_CHECK_INTERVAL, db.getTimeCheckInterval());
		// install() gave the addresses with a trailing "/"; the server names its own without.
		assertEquals(server.url("time"), db.getCloudServerTimeCheckUrl());
		assertEquals(server.url("sync"), db.getCloudServerSyncUrl());
		assertEquals(server.url("changePassword"), db.getCloudServerChangePasswordUrl());
		assertEquals(server.url("createAccount"), db.getCloudServerCreateAccountUrl());
		assertEquals(server.url("forgotPassword"), db.getCloudServerForgotPasswordUrl());
		assertEquals(server.url("login"), db.getCloudServerLoginUrl());
	}

	/** The device turns while the server answers: the server did the work and the new screen stays open. */
	@Test
	public void cloudScreensStayWhenTheScreenTurnsWhileTheServerAnswers() throws Exception {
		MyListsActivityNew lists = install();
		CloudLoginActivity login = open(lists, CLOUD_ICON, CloudLoginActivity.class);
		login.findViewById(R.id.createAccountButton).performClick();
		back(lists, login);
		ActivityController<CloudCreateAccountActivity> create = Screens.started(lists, CloudCreateAccountActivity.class);
		fillCreateAccount(create.get(), ANN, "secret1", "secret1");
		// The turn happens while the server answers, yet the account is still created on the
		// server.
		turn(create, R.id.createAccountButton);
		assertEquals("secret1", server.password(ANN));

		shadowOf(lists).clickMenuItem(CLOUD_ICON);
		ActivityController<CloudLoginActivity> turnedLogin = Screens.started(lists, CloudLoginActivity.class);
		type(turnedLogin.get(), R.id.editCloudLoginEmailTextId, ANN);
		type(turnedLogin.get(), R.id.cloudPasswordid, "secret1");
		// The login is done through turn() only, so no back() or sync wait follows it here.
		turn(turnedLogin, R.id.loginButton);

		// turnedLogin.get() is now the recreated screen, and its forgot button is the one used.
		turnedLogin.get().findViewById(R.id.forgotPasswordButton).performClick();
		back(lists, turnedLogin.get());
		ActivityController<CloudForgotPasswordActivity> forgot = Screens.started(lists, CloudForgotPasswordActivity.class);
		type(forgot.get(), R.id.editCloudForgotPasswordEmailTextId, ANN);
		turn(forgot, R.id.forgotPasswordButton);
		String temporary = server.password(ANN);
		assertFalse("secret1".equals(temporary));

		// A plain login with the temporary password makes the change and update items usable for
		// the rest of the test.
		assertTrue(login(lists, ANN, temporary).isFinishing());
		shadowOf(lists).clickMenuItem(CHANGE_PASSWORD);
		ActivityController<CloudChangePasswordActivity> change = Screens.started(lists, CloudChangePasswordActivity.class);
		type(change.get(), R.id.editCloudChangePasswordCurrentPasswordid, temporary);
		type(change.get(), R.id.editCloudChangePasswordNewPasswordid, "secret2");
		type(change.get(), R.id.editCloudChangePasswordRetypeNewPasswordid, "secret2");
		turn(change, R.id.changePasswordButton);
		assertEquals("secret2", server.password(ANN));

		shadowOf(lists).clickMenuItem(UPDATE_LOCAL_PASSWORD);
		ActivityController<CloudUpdateLocalPasswordActivity> update = Screens.started(lists, CloudUpdateLocalPasswordActivity.class);
		type(update.get(), R.id.editCloudUpdateLocalPasswordid, "secret2");
		// Only the turned screen's staying open is checked here; turn() asserts it.
		turn(update, R.id.updateLocalPasswordButton);
	}

	@Test
	public void serverAnswersExistingEmailAndWrongCurrentPassword() throws Exception {
		MyListsActivityNew lists = install();
		createAccount(lists, ANN, "secret1");
		CloudChangePasswordActivity change = open(lists, CHANGE_PASSWORD, CloudChangePasswordActivity.class);
		// A wrong current password gets its own alert, and the local password stays as it was.
		changePassword(change, "wrong1", "secret2");
		assertAlert(change, R.string.changePasswordActivityCurrPasswordIncorrectAlertTitle);
		assertEquals("secret1", DBHelper.getDBHelper(lists).getCloudPassword());

		lists = freshInstall();
		// Create the account again from a fresh install: the server refuses the existing email,
		// the screen stays open for correction, and neither side changes.
		CloudCreateAccountActivity create = openCreateAccount(lists);
		fillCreateAccount(create, ANN, "other1", "other1");
		ask(create, R.id.createAccountButton);
		assertAlert(create, R.string.alertemailexiststitle);
		assertFalse(create.isFinishing());
		assertEquals("TEMP", DBHelper.getDBHelper(lists).getUsername());
		assertEquals("secret1", server.password(ANN));
	}

	@Test
	public void screensCheckInputAndNetworkBeforeAsking() throws Exception {
		MyListsActivityNew lists = install();
		CloudLoginActivity login = open(lists, CLOUD_ICON, CloudLoginActivity.class);
		// An address in this form is refused before any request is made.
		type(login, R.id.editCloudLoginEmailTextId, "ann.example.com");
		type(login, R.id.cloudPasswordid, "secret1");
		login.findViewById(R.id.loginButton).performClick();
		assertAlert(login, R.string.invalidemailtitle);
		type(login, R.id.editCloudLoginEmailTextId, ANN);
		// Password "short" is refused locally, while "secret1" is accepted throughout these tests.
		type(login, R.id.cloudPasswordid, "short");
		login.findViewById(R.id.loginButton).performClick();
		assertAlert(login, R.string.alertinvalidpasswordtitle);
		login.finish();

		CloudCreateAccountActivity create = openCreateAccount(lists);
		fillCreateAccount(create, ANN, "secret1", "secret2");
		create.findViewById(R.id.createAccountButton).performClick();
		assertAlert(create, R.string.newPasswordActivityPasswordNotEqualAlertTitle);
		// A mismatched retype clears the password field.
		assertEquals("", ((EditText) create.findViewById(R.id.editCloudCreateAccountPasswordid)).getText().toString());

		// With no active network the screen alerts instead of asking, so the server never learns
		// the account.
		shadowOf((ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fillCreateAccount(create, ANN, "secret1", "secret1");
		create.findViewById(R.id.createAccountButton).performClick();
		assertAlert(create, R.string.alertenablenetworktitle);
		assertNull(server.password(ANN));
	}

	/** A new install with the upgrade bought and the cloud addresses at the stand-in server. */
	private MyListsActivityNew install() {
		MyListsActivityNew lists = Screens.startLists();
		// Points every cloud address at the test server, each with a trailing slash, before buying
		// the upgrade.
		DBHelper.getDBHelper(lists).updateCloudSettings(null, at("time"), at("sync"), at("changePassword"), at("createAccount"),
				at("forgotPassword"), at("login"));
		Screens.buyUpgrade(lists);
		// The menu shows the upgrade from the next start of the lists screen.
		return Screens.startLists();
	}

	private String at(String endpoint) {
		// The trailing slash is added here, while server.url() returns the address without it; the
		// clock check test expects the server's reply to replace these.
		return server.url(endpoint) + "/";
	}

	/** The same account on another device: the app's data gone, the server kept. */
	private MyListsActivityNew freshInstall() {
		Screens.reset();
		// Deletes the app's database under its file name, leaving the server's accounts in place.
		RuntimeEnvironment.getApplication().deleteDatabase("j_clf_checklist");
		return install();
	}

	private static <T extends Activity> T open(MyListsActivityNew lists, int menuId, Class<T> screen) {
		Menu menu = shadowOf(lists).getOptionsMenu();
		// Fails on a missing menu item before anything is clicked.
		assertNotNull(menu.findItem(menuId));
		shadowOf(lists).clickMenuItem(menuId);
		return Screens.next(lists, screen);
	}

	private static CloudCreateAccountActivity openCreateAccount(MyListsActivityNew lists) {
		CloudLoginActivity login = open(lists, CLOUD_ICON, CloudLoginActivity.class);
		login.findViewById(R.id.createAccountButton).performClick();
		// The lists screen starts the create screen only after it gets the login screen's result.
		back(lists, login);
		return Screens.next(lists, CloudCreateAccountActivity.class);
	}

	private static void fillCreateAccount(Activity create, String email, String password, String retyped) {
		type(create, R.id.editCloudCreateAccountEmailTextId, email);
		type(create, R.id.editCloudCreateAccountPasswordid, password);
		type(create, R.id.editCloudCreateAccountRetypePasswordid, retyped);
	}

	private static void createAccount(MyListsActivityNew lists, String email, String password) throws InterruptedException {
		CloudCreateAccountActivity create = openCreateAccount(lists);
		fillCreateAccount(create, email, password, password);
		ask(create, R.id.createAccountButton);
		// A successful create finishes the screen; the lists screen then runs its clock check and
		// sync, which backAndSync() waits out.
		assertTrue(create.isFinishing());
		backAndSync(lists, create);
	}

	/** Logs in from the cloud icon; returns the login screen, finished when the login succeeded. */
	private static CloudLoginActivity login(MyListsActivityNew lists, String email, String password) throws InterruptedException {
		CloudLoginActivity login = open(lists, CLOUD_ICON, CloudLoginActivity.class);
		type(login, R.id.editCloudLoginEmailTextId, email);
		type(login, R.id.cloudPasswordid, password);
		ask(login, R.id.loginButton);
		// A refused login leaves the screen open, so no result is passed back and no sync is
		// awaited.
		if (login.isFinishing())
			backAndSync(lists, login);
		return login;
	}

	private static void changePassword(Activity change, String current, String password) throws InterruptedException {
		type(change, R.id.editCloudChangePasswordCurrentPasswordid, current);
		type(change, R.id.editCloudChangePasswordNewPasswordid, password);
		type(change, R.id.editCloudChangePasswordRetypeNewPasswordid, password);
		ask(change, R.id.changePasswordButton);
	}

	/** Taps the button and turns the device before the answer arrives: the new screen stays open. */
	private static void turn(ActivityController<? extends Activity> screen, int button) throws InterruptedException {
		// Kept before the turn so the click goes to the screen that existed when it was tapped;
		// the activity turnWhileWorking() returns is the recreated one, asserted not finishing.
		Activity before = screen.get();
		assertFalse(Screens.turnWhileWorking(screen, () -> before.findViewById(button).performClick()).isFinishing());
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Taps a button that asks the server and waits until the answer is handled (the progress dialog closed). */
	private static void ask(Activity screen, int button) throws InterruptedException {
		screen.findViewById(button).performClick();
		// The progress dialog is taken right after the click, so the wait tracks that dialog and
		// not a later alert.
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> !progress.isShowing());
	}

	/** The lists screen gets the result of the screen it started. */
	private static void back(MyListsActivityNew lists, Activity child) {
		// The child's own intent serves as the request the lists screen started it with.
		shadowOf(lists).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** After a login or a new account the lists screen checks the clock and syncs: wait until both are done. */
	private static void backAndSync(MyListsActivityNew lists, Activity child) throws InterruptedException {
		back(lists, child);
		// Taken right after the result, when the lists screen shows its sync progress.
		Dialog sync = ShadowDialog.getLatestDialog();
		// Both conditions are needed: the dialog closing alone does not show that the time check
		// was stored.
		until(() -> !sync.isShowing() && DBHelper.getDBHelper(lists).getLastTimeCheck() != -1);
		// until() gives up silently after its deadline, so this assertion turns a timeout into a
		// failure.
		assertFalse(sync.isShowing());
	}

	private static void assertAlert(Activity screen, int title) {
		// The newest dialog must be an AlertDialog; its title is compared with the string
		// resource, and it is dismissed with its positive button.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(screen.getString(title), shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the button click posted before the caller checks the screen.
		Screens.idle();
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 10000 ms, idling the main looper every 10 ms so posted results can
		// arrive. It does not fail on timeout; callers assert afterwards.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Screens.idle();
			Thread.sleep(10);
		}
		Screens.idle();
	}
}
