/*
 * Plays two devices in one JVM by swapping the app's database files between named installs, and
 * drives each one through real screen clicks against an in-memory CloudServer. Each test starts a
 * server on a free port with accounts A and B. Helpers chain screens: open taps a titled row and
 * builds the activity it starts, and sync clicks a menu item and then waits in awaitSync until the
 * progress dialog closes. until idles the main looper between polls. Merge results are then read
 * straight from the current install's database through DBHelper.
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.activity.CloudLoginActivity;
import com.solsavio.choreslistfrgoog.activity.ItemListActivityNew;
import com.solsavio.choreslistfrgoog.activity.LoginActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsEditActivityNew;
import com.solsavio.choreslistfrgoog.activity.ShareListActivityNew;
import com.solsavio.choreslistfrgoog.activity.ShareListAddAccountActivity;
import com.solsavio.choreslistfrgoog.cloudstub.CloudServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.ConnectionUtility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sync and sharing against the stand-in cloud server. "Installs" are app databases swapped in
 * turn under the app's database name, each started as the launcher starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncShareTest {

	/**
	 * Both accounts get the same password in setUp; the install names "A" and "B" are separate
	 * from these e-mails.
	 */
	private static final String A = "anna@example.com";
	private static final String B = "ben@example.com";
	private static final String PASSWORD = "secret1";

	// Menu ids as the fragments add them.
	private static final int LISTS_NEW = 3, LISTS_LOGIN = 16, LISTS_SYNC = 17;
	private static final int CATEGORIES_SHARE = 12, CATEGORIES_SYNC = 21, ITEMS_SYNC = 18;
	/**
	 * Ids only have meaning on their own screen, so SHARE_ADD_USER and LISTS_NEW can both be 3;
	 * SAVE serves the edit and add-user screens.
	 */
	private static final int SHARE_ADD_USER = 3, SHARE_SYNC = 4, SAVE = 1;

	/**
	 * A new server is made for each test; a test may stop it and set this to null.
	 */
	private CloudServer server;
	/**
	 * Suffix of the parked copy for the install now under the database name; null before the first
	 * install, so that call parks nothing.
	 */
	private String installed;

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		server = CloudServer.start(0);
		// The status answers are not checked here.
		post("createAccount", "emailId", A, "password", PASSWORD);
		post("createAccount", "emailId", B, "password", PASSWORD);
	}

	@After
	public void tearDown() {
		DBHelper.cleanup();
		// Null when the test has already stopped the server itself.
		if (server != null)
			server.stop();
	}

	@Test
	public void twoInstallsShareSyncCheckAndRemoveAMember() throws Exception {
		shareParty();

		// B logs in; the first sync brings the list shared with B.
		MyListsActivityNew b = install("B").get();
		login(b, B);
		// After B's first sync, B's lists pane has three rows (Help, Chores List, Party), and
		// Party's category pane has one row, Food.
		ItemListActivityNew bItems = open(open(b, R.id.mylistsactivityrightpane, 3, "Party", CategoryListActivityNew.class),
				R.id.categorylistrightpane, 1, "Food", ItemListActivityNew.class);
		ListFragment bItemPane = pane(bItems, R.id.itemlistrightpane);
		assertEquals(Arrays.asList("Chips", "Soda"), titles(bItemPane, 2));
		// getView builds a row bound to the adapter, so the click runs that row's own check
		// handler; row 0 is Chips.
		bItemPane.getListAdapter().getView(0, null, bItemPane.getListView()).findViewById(R.id.itemlistrowcheck).performClick();
		sync(bItems, ITEMS_SYNC);

		// A syncs on the open item screen, which then shows the item checked.
		MyListsActivityNew a = install("A").get();
		CategoryListActivityNew aCategories = open(a, R.id.mylistsactivityrightpane, 3, "Party", CategoryListActivityNew.class);
		ItemListActivityNew aItems = open(aCategories, R.id.categorylistrightpane, 1, "Food", ItemListActivityNew.class);
		ListFragment aItemPane = pane(aItems, R.id.itemlistrightpane);
		titles(aItemPane, 2);
		// A has not synced yet, so both items are still unchecked.
		assertEquals(Arrays.asList("0", "0"), Screens.column(aItemPane.getListAdapter(), "STATE"));
		sync(aItems, ITEMS_SYNC);
		// Rows are polled because the open screen refreshes after the sync. Chips, row 0, must
		// then be checked and Soda not.
		until(() -> Screens.column(aItemPane.getListAdapter(), "STATE").contains("1"));
		assertEquals(Arrays.asList("1", "0"), Screens.column(aItemPane.getListAdapter(), "STATE"));

		// A removes B on the share screen and syncs there.
		shadowOf(aCategories).clickMenuItem(CATEGORIES_SHARE);
		ShareListActivityNew share = Screens.next(aCategories, ShareListActivityNew.class);
		assertEquals(new HashSet<String>(Arrays.asList(A, B)), emails(share));
		// B drops off the share screen at once, before any sync.
		removeRow(share, B);
		assertEquals(new HashSet<String>(Arrays.asList(A)), emails(share));
		sync(share, SHARE_SYNC);

		// B syncs and the list is gone.
		ActivityController<MyListsActivityNew> bAgain = install("B");
		ListFragment bLists = pane(bAgain.get(), R.id.mylistsactivityrightpane);
		// Until it syncs, B's install still shows Party.
		assertTrue(titles(bLists, 3).contains("Party"));
		sync(bAgain.get(), LISTS_SYNC);
		assertEquals(Arrays.asList("Help", "Chores List"), titles(bLists, 2));
		// list also finds hidden lists, so null here means the row is gone from the database, not
		// just hidden.
		assertEquals(null, list("Party"));
	}

	@Test
	public void aMemberLeavesASharedList() throws Exception {
		shareParty();
		ActivityController<MyListsActivityNew> b = install("B");
		login(b.get(), B);
		ListFragment bLists = pane(b.get(), R.id.mylistsactivityrightpane);
		int party = titles(bLists, 3).indexOf("Party");
		// Only a shared list's row shows the share button.
		bLists.getListAdapter().getView(party, null, bLists.getListView()).findViewById(R.id.mylistsrowshare).performClick();
		ShareListActivityNew share = Screens.next(b.get(), ShareListActivityNew.class);
		removeRow(share, B);
		// Removing one's own row makes the share screen finish with result code 23.
		assertEquals(23, shadowOf(share).getResultCode());
		// Pausing and resuming reloads the lists pane, which now leaves Party out even before a
		// sync.
		b.pause().resume();
		assertEquals(Arrays.asList("Help", "Chores List"), titles(bLists, 2));
		sync(b.get(), LISTS_SYNC);
		assertEquals(null, list("Party"));

		// A's share screen drops B once it syncs.
		MyListsActivityNew a = install("A").get();
		CategoryListActivityNew categories = open(a, R.id.mylistsactivityrightpane, 3, "Party", CategoryListActivityNew.class);
		shadowOf(categories).clickMenuItem(CATEGORIES_SHARE);
		ShareListActivityNew aShare = Screens.next(categories, ShareListActivityNew.class);
		// A's install still holds B's row until it syncs B's removal.
		assertEquals(new HashSet<String>(Arrays.asList(A, B)), emails(aShare));
		sync(aShare, SHARE_SYNC);
		assertEquals(new HashSet<String>(Arrays.asList(A)), emails(aShare));
	}

	@Test
	public void addUserRefusesAnInvalidEmailAndOneAlreadySharedWith() throws Exception {
		MyListsActivityNew a = install("A").get();
		login(a, A);
		// Only Help and Chores List exist, so the pane has two rows.
		CategoryListActivityNew categories = open(a, R.id.mylistsactivityrightpane, 2, "Chores List", CategoryListActivityNew.class);
		shadowOf(categories).clickMenuItem(CATEGORIES_SHARE);
		ShareListActivityNew share = Screens.next(categories, ShareListActivityNew.class);
		shadowOf(share).clickMenuItem(SHARE_ADD_USER);
		ShareListAddAccountActivity add = Screens.next(share, ShareListAddAccountActivity.class);
		// The first address has no dot after the @ sign, and A is already on the list; each save
		// must leave the add screen open.
		for (String email : new String[] { "ben@example", A }) {
			((EditText) add.findViewById(R.id.emailtextid)).setText(email);
			shadowOf(add).clickMenuItem(SAVE);
			assertFalse(add.isFinishing());
		}
		// messages(2) takes the last two dialogs shown, oldest first, so the order matches the
		// loop.
		assertEquals(Arrays.asList(add.getString(R.string.adduserinvalidemail), add.getString(R.string.adduseremailexistsmessage)),
				messages(2));
		// Neither save added a share row to the list.
		assertEquals(new HashSet<String>(Arrays.asList(A)), activeEmails(list("Chores List").getMyListsLinkId()));
	}

	@Test
	public void syncAlertsOnAWrongPasswordAndOnNoServer() throws Exception {
		MyListsActivityNew a = install("A").get();
		login(a, A);
		// The password is changed on the server directly, so the one the install stored no longer
		// logs in.
		post("changePassword", "emailId", A, "currentPassword", PASSWORD, "password", "changed1");
		syncFails(a, R.string.alertinvalidloginmessage);
		server.stop();
		// Nulling it keeps tearDown from stopping the server a second time; the next sync then
		// finds nothing listening.
		server = null;
		syncFails(a, R.string.alertnetworkproblemmessage);
	}

	/** The merge: a newer edit wins whichever install syncs first, fields merge one by one, new and deleted rows travel, and a member cannot remove the owner. */
	@Test
	public void newerEditWinsAndNewAndDeletedRowsReachTheOtherInstall() throws Exception {
		shareParty();
		MyListsActivityNew b = install("B").get();
		login(b, B);
		String party = list("Party").getMyListsLinkId();
		// B renames the list and removes A's share row. The server merges a member's changes only
		// on that member's own row, so the removal of A never spreads.
		DBHelper.getDBHelper(b).updateListName(list("Party").getId(), "Ben's party");
		DBHelper.getDBHelper(b).deleteUserShare(A, party);
		// The sleep makes A's edits below carry later LMDs than B's rename, so A's name wins on
		// each side.
		Thread.sleep(5);

		MyListsActivityNew a = install("A").get();
		DBHelper.getDBHelper(a).updateListName(list("Party").getId(), "Anna's party");
		DBHelper.getDBHelper(a).deleteItem(item(party, "Soda").getId());
		DBHelper.getDBHelper(a).addNewCategory(party, "Drinks");
		// A syncs first; when B syncs later, its older rename loses to the stored LMD and is
		// dropped.
		sync(a, LISTS_SYNC);

		// B syncs on the list's open category screen, which then shows the new category.
		b = install("B").get();
		// B checks Chips before syncing; that field merges on its own, apart from the name.
		DBHelper.getDBHelper(b).updateItemStatus(item(party, "Chips").getId(), 1);
		// Before it syncs, B still shows its own name for the list.
		CategoryListActivityNew categories = open(b, R.id.mylistsactivityrightpane, 3, "Ben's party", CategoryListActivityNew.class);
		sync(categories, CATEGORIES_SYNC);
		assertEquals(Arrays.asList("Food", "Drinks"), titles(pane(categories, R.id.categorylistrightpane), 2));
		assertEquals("Anna's party", DBHelper.getDBHelper(b).getListName(party));
		// A's deleteItem reaches B as status 2 on Soda.
		assertEquals(2, item(party, "Soda").getStatus());

		a = install("A").get();
		sync(a, LISTS_SYNC);
		assertEquals("Anna's party", DBHelper.getDBHelper(a).getListName(party));
		// B's check of Chips, state 1, comes back to A.
		assertEquals(1, item(party, "Chips").getState());
		// Both share rows stay active because the server refused B's removal of A.
		assertEquals(new HashSet<String>(Arrays.asList(A, B)), activeEmails(party));
	}

	/** Install A logs in, makes "Party" with category "Food" and items "Chips" and "Soda", shares it with B on the share screen and syncs there. */
	private void shareParty() throws Exception {
		ActivityController<MyListsActivityNew> lists = install("A");
		MyListsActivityNew a = lists.get();
		login(a, A);
		shadowOf(a).clickMenuItem(LISTS_NEW);
		MyListsEditActivityNew edit = Screens.next(a, MyListsEditActivityNew.class);
		((EditText) edit.findViewById(R.id.titletextid)).setText("Party");
		shadowOf(edit).clickMenuItem(SAVE);
		// Pausing and resuming reloads the lists pane so it shows Party as a third row.
		lists.pause().resume();
		CategoryListActivityNew categories = open(a, R.id.mylistsactivityrightpane, 3, "Party", CategoryListActivityNew.class);
		quickAdd(categories, "Food");
		ItemListActivityNew items = open(categories, R.id.categorylistrightpane, 1, "Food", ItemListActivityNew.class);
		quickAdd(items, "Chips");
		quickAdd(items, "Soda");
		// Waits until both items show before the test moves on to the share screen.
		titles(pane(items, R.id.itemlistrightpane), 2);

		shadowOf(categories).clickMenuItem(CATEGORIES_SHARE);
		ShareListActivityNew share = Screens.next(categories, ShareListActivityNew.class);
		shadowOf(share).clickMenuItem(SHARE_ADD_USER);
		ShareListAddAccountActivity add = Screens.next(share, ShareListAddAccountActivity.class);
		((EditText) add.findViewById(R.id.emailtextid)).setText(B);
		shadowOf(add).clickMenuItem(SAVE);
		// Robolectric does not pass activity results back by itself, so the add screen's result is
		// handed to the share screen here.
		shadowOf(share).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
		assertEquals(new HashSet<String>(Arrays.asList(A, B)), emails(share));
		sync(share, SHARE_SYNC);
	}

	/** Parks the current install's database, puts the named one in place (new the first time), points it at the server and starts the app; a new install buys the upgrade. */
	private ActivityController<MyListsActivityNew> install(String name) {
		DBHelper.cleanup();
		File db = RuntimeEnvironment.getApplication().getDatabasePath("j_clf_checklist");
		// The suffixes cover SQLite's journal and WAL side files, so each install's whole database
		// moves together.
		for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
			File file = new File(db.getPath() + suffix);
			if (installed != null)
				file.renameTo(new File(file.getPath() + "." + installed));
			// On a name's first use there is no parked copy, so renameTo fails without error and
			// the app starts on no file. For example, install A, then B, then A gives B an empty
			// database and brings A's back.
			new File(file.getPath() + "." + name).renameTo(file);
		}
		installed = name;
		Screens.reset();
		// The cloud URLs are written before any screen starts, so login and sync go to this test's
		// server.
		DBHelper.getDBHelper(RuntimeEnvironment.getApplication()).updateCloudSettings(null, server.url("time"), server.url("sync"),
				server.url("changePassword"), server.url("createAccount"), server.url("forgotPassword"), server.url("login"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		// The lists screen is built from the intent that LoginActivity started it with, so it gets
		// the same extras as a launch through the launcher.
		ActivityController<MyListsActivityNew> lists = Robolectric.buildActivity(MyListsActivityNew.class, intent).setup();
		if (Constants.GOOGLE_IAP_STATUS != 1)
			Screens.buyUpgrade(lists.get());
		return lists;
	}

	/** Logs in on the cloud login screen from the lists screen's menu; the lists screen then runs its first sync. */
	private void login(MyListsActivityNew lists, String email) throws Exception {
		shadowOf(lists).clickMenuItem(LISTS_LOGIN);
		CloudLoginActivity login = Screens.next(lists, CloudLoginActivity.class);
		((EditText) login.findViewById(R.id.editCloudLoginEmailTextId)).setText(email);
		((EditText) login.findViewById(R.id.cloudPasswordid)).setText(PASSWORD);
		login.findViewById(R.id.loginButton).performClick();
		// Polls until the login request finishes the screen.
		until(login::isFinishing);
		shadowOf(lists).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		// A login makes the lists screen run a sync, so its dialog and toast are awaited here.
		awaitSync("Sync completed.");
	}

	private static void sync(Activity screen, int menuId) throws Exception {
		shadowOf(screen).clickMenuItem(menuId);
		awaitSync("Sync completed.");
	}

	private static void syncFails(Activity screen, int messageId) throws Exception {
		shadowOf(screen).clickMenuItem(LISTS_SYNC);
		// Sends only LISTS_SYNC, so the screen must be a lists screen. A failed sync shows no
		// toast, only an alert dialog.
		awaitSync(null);
		assertEquals(screen.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Idles until the sync's progress dialog closes, then checks its toast (none on failure). */
	private static void awaitSync(String toast) throws Exception {
		// Clears earlier toasts so a previous "Sync completed." cannot pass the check.
		ShadowToast.reset();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The click must open the progress dialog straight away, or this finds an older dialog.
		assertTrue(progress instanceof ProgressDialog);
		until(() -> !progress.isShowing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// After 20 s the loop just stops; the caller's next assertion is what fails.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Screens.idle();
			Thread.sleep(10);
		}
		// A final idle runs any work queued when the condition became true.
		Screens.idle();
	}

	private static ListFragment pane(Activity activity, int id) {
		return (ListFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
	}

	/** The titles a pane shows once it shows exactly count rows. */
	private static List<String> titles(ListFragment pane, int count) throws InterruptedException {
		// The adapter can be null until the fragment loads its rows.
		until(() -> pane.getListAdapter() != null && pane.getListAdapter().getCount() == count);
		return Screens.column(pane.getListAdapter(), "O_TITLE");
	}

	/** Taps the row with this title in a pane of count rows and builds the screen it opens. */
	private static <T extends Activity> T open(Activity from, int paneId, int count, String title, Class<T> type) throws Exception {
		ListFragment pane = pane(from, paneId);
		int at = titles(pane, count).indexOf(title);
		// The click passes only a position and row id, with no row view.
		pane.getListView().performItemClick(null, at, pane.getListAdapter().getItemId(at));
		return Screens.next(from, type);
	}

	private static void quickAdd(Activity screen, String title) {
		((EditText) screen.findViewById(R.id.quickAddText)).setText(title);
		screen.findViewById(R.id.quickAddButton).performClick();
	}

	private static HashSet<String> emails(ShareListActivityNew share) {
		ListAdapter rows = pane(share, R.id.sharelistrightpane).getListAdapter();
		HashSet<String> emails = new HashSet<String>();
		for (int i = 0; i < rows.getCount(); i++)
			emails.add(((UserList) rows.getItem(i)).getEmailId());
		return emails;
	}

	/** Taps the delete button on this e-mail's row and confirms. */
	private static void removeRow(ShareListActivityNew share, String email) {
		ListFragment pane = pane(share, R.id.sharelistrightpane);
		ListAdapter rows = pane.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (((UserList) rows.getItem(i)).getEmailId().equals(email))
				rows.getView(i, null, pane.getListView()).findViewById(R.id.sharelistrowdelete).performClick();
		}
		// Confirms the dialog the delete tap opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	private static List<String> messages(int last) {
		List<String> messages = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Every one of the last dialogs must be an AlertDialog, or the cast throws.
		for (Dialog dialog : shown.subList(shown.size() - last, shown.size()))
			messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
		return messages;
	}

	private static DBHelper db() {
		return DBHelper.getDBHelper(RuntimeEnvironment.getApplication());
	}

	/** A list of the current install by title, hidden ones too; null when it has none. */
	private static MyList list(String title) {
		for (MyList list : db().getAllListsForSync())
			if (list.getTitle().equals(title))
				return list;
		return null;
	}

	private static ItemList item(String listId, String title) {
		for (ItemList item : db().getAllItemsForSync(0, listId))
			if (item.getTitle().equals(title))
				return item;
		return null;
	}

	private static HashSet<String> activeEmails(String listId) {
		HashSet<String> emails = new HashSet<String>();
		// Only share rows not marked deleted are counted.
		for (UserList row : db().getAllUnDeletedUserListsForSync(listId))
			emails.add(row.getEmailId());
		return emails;
	}

	private String post(String endpoint, String... fields) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Fields alternate name and value; for example, ("emailId", A, "password", PASSWORD) gives
		// two pairs, and an odd count throws.
		for (int i = 0; i < fields.length; i += 2)
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		// Connect and read timeouts are both 5000 ms; the server's status answer is returned as
		// text.
		return ConnectionUtility.httpsPostConnect(5000, 5000, server.url(endpoint), form);
	}
}
