package com.solsavio.choreslistfrgoog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;

import com.solsavio.choreslistfrgoog.activity.LoginActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.fragments.MyListsActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.googleiap.IabHelper;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Drives the app's screens as the launcher and a person would, for the tests and the start. */
public class Screens {

	public static final String UPGRADE = "com.solsavio.choreslistfrgoog.google.unlt";

	/** The support CursorLoader delivers on a background thread: idle the main looper until it has. */
	public static void waitFor(ListAdapter adapter, int count) throws InterruptedException {
		// Gives up after 10 s without failing; the caller's checks then fail. A null adapter is
		// waited on like an empty one.
		long deadline = System.currentTimeMillis() + 10000;
		while ((adapter == null || adapter.getCount() < count) && System.currentTimeMillis() < deadline) {
			idle();
			// Leaves the loader thread time to deliver.
			Thread.sleep(10);
		}
		// Runs anything posted after the last check.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds, creates and resumes the activity that the given one started last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return started(from, type).get();
	}

	/** As next, with the controller that can turn the device. */
	public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		// If nothing was started, the null result fails on the field access.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		if (!type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Taps the dialog's OK: the dialog hands the tap on through the main looper, which runs it until the dialog has closed. */
	public static void confirm(AlertDialog dialog) {
		// Runs pending work first, so the tap is not queued behind it.
		idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Stops as soon as the dialog has closed, leaving later tasks queued. This never returns
		// if the dialog never closes.
		while (dialog.isShowing())
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/**
	 * Taps, waits until the worker threads the tap started have ended, then turns the device
	 * before the main looper hands their answer to the screen: the answer reaches the old screen.
	 */
	public static <T extends Activity> T turnWhileWorking(ActivityController<T> screen, Runnable tap) throws InterruptedException {
		// Snapshot of the threads alive before the tap, so only threads the tap started are
		// joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		tap.run();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(10000);
		// Recreated before idling, so the answer the threads posted reaches the old screen.
		screen.recreate();
		idle();
		return screen.get();
	}

	/** A new install: the app's static state back as at a first start (tests share one JVM). */
	public static void reset() {
		DBHelper.cleanup();
		Constants.GOOGLE_IAP_STATUS = 0;
		IabHelper.setPurchasedForTest(UPGRADE, false);
		// The helper may not exist yet on a first start.
		if (SolsavioPurchasingHelper.getSolsavioPurchasingHelper() != null)
			SolsavioPurchasingHelper.getSolsavioPurchasingHelper().destroy();
		LoaderRefreshManager.everythingWasModified();
	}

	/** Buys the upgrade as a person would: the store stand-in is told to answer bought, then the app's purchase offer is accepted. */
	public static void buyUpgrade(MyListsActivityNew activity) {
		// Set before the offer is accepted, so the store answers bought.
		IabHelper.setPurchasedForTest(UPGRADE, true);
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(listsPane(activity)).invokePurchaseOption();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** LoginActivity as the launcher starts it, then the lists screen it opens (no app password set). */
	public static MyListsActivityNew startLists() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return next(login, MyListsActivityNew.class);
	}

	public static MyListsActivityRightPaneFragment listsPane(MyListsActivityNew activity) {
		return (MyListsActivityRightPaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mylistsactivityrightpane);
	}

	/** The values of one column in the rows a cursor adapter shows. */
	public static List<String> column(ListAdapter adapter, String name) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's item is its cursor, moved to row i.
			Cursor row = (Cursor) adapter.getItem(i);
			// Fails on an unknown column name; every value is read as a string.
			out.add(row.getString(row.getColumnIndexOrThrow(name)));
		}
		return out;
	}
}
