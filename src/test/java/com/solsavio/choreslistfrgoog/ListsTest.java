/*
 * Robolectric tests of the lists screen: creating, renaming, deleting, sorting, rearranging,
 * copying, moving and duplicating lists, plus templates, name rules and the free-list cap with its
 * upgrade offer. open() starts LoginActivity, builds MyListsActivityNew from the intent it started
 * and keeps the controller in screen; back() replays a return from a child screen by pausing and
 * resuming it. Jobs that need pro call buyUpgradeAndReopen first. Results are read from the right
 * pane's O_TITLE column and, for contents, from DBHelper through listId() and rows(). Dialogs are
 * reached with latestDialog(), and asynchronous work is waited out with await() or
 * waitUntilShown().
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.activity.LoginActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsEditActivityNew;
import com.solsavio.choreslistfrgoog.activity.RearrangeMyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.SelectTemplateActivity;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.MyListsActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.googleiap.IabHelper;
import com.solsavio.choreslistfrgoog.model.FactoryList;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.ImportList;
import com.solsavio.choreslistfrgoog.model.MyList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The list jobs of the lists screen, driven through its menus, row menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	// menu ids of MyListsActivityRightPaneFragment
	private static final int NEW_LIST = 3, REARRANGE = 13, SORT = 14, DELETE_CHECKED = 15;
	// the save entry of the edit and rearrange screens
	private static final int SAVE = Menu.FIRST;

	/**
	 * The controller from the latest open(); every helper that reads the pane or database goes
	 * through it, so open() must run first.
	 */
	private ActivityController<MyListsActivityNew> screen;

	@Before
	public void newInstall() {
		// Runs before every test; the assertions below expect a new install's two lists, Help and
		// Chores List.
		Screens.reset();
	}

	// ---- the jobs ----

	@Test
	public void newListIsCreatedFromTheMenu() throws Exception {
		MyListsActivityNew lists = open();
		MyListsEditActivityNew edit = newList(lists);
		// Surrounding spaces are trimmed: "  Garden  " is shown as "Garden", added after the
		// existing two.
		typeName(edit, "  Garden  ");
		shadowOf(edit).clickMenuItem(SAVE);
		assertTrue(edit.isFinishing());
		back();
		assertEquals(Arrays.asList("Help", "Chores List", "Garden"), shown(3));
	}

	@Test
	public void renameFromTheContextMenu() throws Exception {
		MyListsActivityNew lists = open();
		shown(2);
		contextMenu(1, "Edit list name");
		MyListsEditActivityNew edit = Screens.next(lists, MyListsEditActivityNew.class);
		EditText name = (EditText) edit.findViewById(R.id.titletextid);
		assertEquals("Chores List", name.getText().toString());
		// The template section is hidden when renaming; it only appears for a new list.
		assertEquals(View.GONE, edit.findViewById(R.id.selecttemplatesectionid).getVisibility());
		typeName(edit, "Weekly Chores");
		shadowOf(edit).clickMenuItem(SAVE);
		back();
		assertEquals(Arrays.asList("Help", "Weekly Chores"), shown(2));
	}

	@Test
	public void deleteAListAfterConfirming() throws Exception {
		open();
		shown(2);
		popupMenu(0, "Delete");
		AlertDialog confirm = latestDialog();
		assertEquals("Delete the list \"Help\" ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes asynchronously, so the pane is polled until only Chores List remains.
		assertEquals(Arrays.asList("Chores List"), waitUntilShown(Arrays.asList("Chores List")));
	}

	@Test
	public void newListFromTheFreeHelpTemplate() throws Exception {
		MyListsActivityNew lists = open();
		MyListsEditActivityNew edit = newList(lists);
		pickTemplate(edit, "Help");
		EditText name = (EditText) edit.findViewById(R.id.titletextid);
		assertEquals("Help", name.getText().toString());
		typeName(edit, "My Help");
		shadowOf(edit).clickMenuItem(SAVE);
		// The template import runs asynchronously; the editor finishes and shows its toast only
		// when it is done.
		await(edit::isFinishing);
		assertEquals("List created.", ShadowToast.getTextOfLatestToast());
		back();
		assertEquals(Arrays.asList("Help", "Chores List", "My Help"), shown(3));
		// The copy must hold the same categories and items in the same order as its template
		// source.
		assertEquals(rows("Help"), rows("My Help"));
	}

	@Test
	public void newListFromAProTemplateWithTheNameOfAnExistingList() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		MyListsEditActivityNew edit = newList(lists);
		pickTemplate(edit, "Vacation");
		assertEquals("Vacation", ((EditText) edit.findViewById(R.id.titletextid)).getText().toString());
		// "chores list" differs from "Chores List" only in case, yet it still counts as existing.
		typeName(edit, "chores list");
		shadowOf(edit).clickMenuItem(SAVE);
		AlertDialog exists = latestDialog();
		assertEquals("List already exists", shadowOf(exists).getTitle().toString());
		// Confirming replaces the old list: the count stays at two, and the list now holds only
		// the Vacation template's rows.
		exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(edit::isFinishing);
		back();
		assertEquals(Arrays.asList("Help", "chores list"), waitUntilShown(Arrays.asList("Help", "chores list")));
		assertEquals(csvRows(R.raw.vacationplanner), rows("chores list"));
	}

	@Test
	public void deleteAllCheckedItemsInAllLists() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		DBHelper db = DBHelper.getDBHelper(lists);
		String help = listId("Help"), chores = listId("Chores List");
		int helpItems = db.getTotalNumberOfItemsInList(help), choresItems = db.getTotalNumberOfItemsInList(chores);
		// Each list gets exactly one checked item, so each should lose exactly one.
		checkFirstItem(help);
		checkFirstItem(chores);
		shadowOf(lists).clickMenuItem(DELETE_CHECKED);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> "Checked items deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(helpItems - 1, db.getTotalNumberOfItemsInList(help));
		assertEquals(choresItems - 1, db.getTotalNumberOfItemsInList(chores));
		// After deleting, nothing in Help is checked, so with 10 items before, row 0 would read
		// 9/9 (100%).
		String status = (helpItems - 1) + "/" + (helpItems - 1);
		// The row text is refreshed later than the database, so the test waits for its start
		// before checking the whole string.
		await(() -> rowStatus(0).startsWith(status));
		assertEquals(status + " (100%)", rowStatus(0));
	}

	@Test
	public void sortAscendingThenDescending() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		assertEquals(Arrays.asList("Help", "Chores List"), shown(2));
		// Option 0 sorts A–Z, option 1 Z–A, and the last choice is stored as the sort type, 1 for
		// Z–A.
		sortBy(lists, 0);
		assertEquals(Arrays.asList("Chores List", "Help"), waitUntilShown(Arrays.asList("Chores List", "Help")));
		sortBy(lists, 1);
		assertEquals(Arrays.asList("Help", "Chores List"), waitUntilShown(Arrays.asList("Help", "Chores List")));
		assertEquals(1, DBHelper.getDBHelper(lists).getMyListsSortType());
	}

	@Test
	public void manualSortRearrangesByDrag() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		shown(2);
		sortBy(lists, 0);
		waitUntilShown(Arrays.asList("Chores List", "Help"));
		sortBy(lists, 2);
		// Option 2, the manual order, opens the rearrange screen instead of sorting.
		RearrangeMyListsActivityNew rearrange = Screens.next(lists, RearrangeMyListsActivityNew.class);
		com.mobeta.android.dslv.DragSortListView drag =
				(com.mobeta.android.dslv.DragSortListView) rearrange.findViewById(R.id.mylists);
		assertEquals(2, drag.getAdapter().getCount());
		// The rearrange list holds the stored manual order (Help, Chores List), not the A–Z
		// display, so moving row 1 to 0 puts Chores List first.
		drag.moveItem(1, 0);
		shadowOf(rearrange).clickMenuItem(SAVE);
		await(rearrange::isFinishing);
		assertEquals("Order saved.", ShadowToast.getTextOfLatestToast());
		back();
		assertEquals(Arrays.asList("Chores List", "Help"), waitUntilShown(Arrays.asList("Chores List", "Help")));
		// the rearrange entry is offered while the sort is manual
		shadowOf(lists).clickMenuItem(REARRANGE);
		Screens.next(lists, RearrangeMyListsActivityNew.class);
	}

	/** The device turns while a template imports, an order saves or checked items are deleted: the work is kept and the new screen stays. */
	@Test
	public void templateOrderAndDeleteCheckedKeepTheirWorkWhenTheScreenTurnsMeanwhile() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		shown(2);
		shadowOf(lists).clickMenuItem(NEW_LIST);
		ActivityController<MyListsEditActivityNew> edit = Screens.started(lists, MyListsEditActivityNew.class);
		pickTemplate(edit.get(), "Help");
		typeName(edit.get(), "My Help");
		// The screen is recreated while the save is still working; the new editor must stay open,
		// and the copy must still be complete.
		Screens.turnWhileWorking(edit, () -> shadowOf(edit.get()).clickMenuItem(SAVE));
		assertFalse(edit.get().isFinishing());
		assertEquals(rows("Help"), rows("My Help"));

		sortBy(lists, 0);
		// The sort is switched to A–Z and then back to manual, so the rearrange screen opens
		// again, this time over three lists.
		sortBy(lists, 2);
		ActivityController<RearrangeMyListsActivityNew> rearrange = Screens.started(lists, RearrangeMyListsActivityNew.class);
		((com.mobeta.android.dslv.DragSortListView) rearrange.get().findViewById(R.id.mylists)).moveItem(2, 0);
		Screens.turnWhileWorking(rearrange, () -> shadowOf(rearrange.get()).clickMenuItem(SAVE));
		assertFalse(rearrange.get().isFinishing());
		assertEquals("My Help", DBHelper.getDBHelper(lists).getAllLists().get(0).getTitle());

		int items = DBHelper.getDBHelper(lists).getTotalNumberOfItemsInList(listId("Help"));
		checkFirstItem(listId("Help"));
		shadowOf(lists).clickMenuItem(DELETE_CHECKED);
		Screens.turnWhileWorking(screen, () -> Screens.confirm(latestDialog()));
		// the screen that went closed the database: the helper opens it again
		assertEquals(items - 1, DBHelper.getDBHelper(screen.get()).getTotalNumberOfItemsInList(listId("Help")));
	}

	@Test
	public void copyAListAndPasteItIntoAnother() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		shown(2);
		List<String> help = rows("Help"), chores = rows("Chores List");
		popupMenu(0, "Copy");
		assertEquals("Copied", shadowOf(latestDialog()).getTitle().toString());
		// After a copy, every row's popup offers pasting the copied list by name.
		popupMenu(1, "Paste list \"Help\"");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> "Pasted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		List<String> both = new ArrayList<String>(chores);
		both.addAll(help);
		// The pasted rows are appended after the target's own rows, and the source stays
		// unchanged.
		assertEquals(both, rows("Chores List"));
		assertEquals(help, rows("Help"));
	}

	@Test
	public void moveAListIntoAnother() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		shown(2);
		int total = DBHelper.getDBHelper(lists).getTotalNumberOfItemsInList(listId("Help"))
				+ DBHelper.getDBHelper(lists).getTotalNumberOfItemsInList(listId("Chores List"));
		popupMenu(0, "Move");
		// Only waits for the move's dialog to appear; the test does not dismiss it.
		latestDialog();
		popupMenu(1, "Paste list \"Help\"");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Chores List"), waitUntilShown(Arrays.asList("Chores List")));
		// The target now holds the items of both lists, and the source list is gone.
		assertEquals(total, DBHelper.getDBHelper(lists).getTotalNumberOfItemsInList(listId("Chores List")));
	}

	@Test
	public void duplicateAList() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		shown(2);
		popupMenu(0, "Duplicate");
		// The duplicate is named with " Copy" appended and placed right after its source.
		assertEquals(Arrays.asList("Help", "Help Copy", "Chores List"),
				waitUntilShown(Arrays.asList("Help", "Help Copy", "Chores List")));
		assertEquals("List duplicated.", ShadowToast.getTextOfLatestToast());
		assertEquals(rows("Help"), rows("Help Copy"));
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void listNameRules() throws Exception {
		MyListsActivityNew lists = open();
		MyListsEditActivityNew edit = newList(lists);
		// A name of only spaces counts as missing, and "help" clashes with Help regardless of
		// case; in both cases the editor stays open.
		typeName(edit, "   ");
		shadowOf(edit).clickMenuItem(SAVE);
		assertEquals("Name missing", shadowOf(latestDialog()).getTitle().toString());
		typeName(edit, "help");
		shadowOf(edit).clickMenuItem(SAVE);
		assertEquals("List already exists", shadowOf(latestDialog()).getTitle().toString());
		assertTrue(!edit.isFinishing());
	}

	@Test
	public void freeAppOffersThePurchasePastTheListCap() throws Exception {
		MyListsActivityNew lists = open();
		shown(2);
		MyListsEditActivityNew edit = newList(lists);
		typeName(edit, "Third");
		shadowOf(edit).clickMenuItem(SAVE);
		back();
		// The third list brings the free app to its cap, so the next New list shows an offer
		// instead of opening the editor.
		shown(Constants.TOTAL_LISTS_SUPPORTED_FOR_FREE_APP);
		shadowOf(lists).clickMenuItem(NEW_LIST);
		AlertDialog offer = latestDialog();
		assertEquals("Upgrade to Pro", shadowOf(offer).getTitle().toString());
		assertEquals(null, shadowOf(lists).getNextStartedActivityForResult());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// No purchase is recorded, so accepting the offer ends in the purchase-failed dialog.
		assertEquals("Purchase failed", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void listCapOfferSellsAfterAListWasOpenedAndClosed() throws Exception {
		MyListsActivityNew lists = open();
		shown(2);
		clickRow(pane().getListView(), 1);
		// Opens Chores List's category screen and takes it through pause, stop and destroy before
		// the cap is reached.
		Robolectric.buildActivity(CategoryListActivityNew.class, shadowOf(lists).getNextStartedActivityForResult().intent)
				.setup().pause().stop().destroy();
		back();
		MyListsEditActivityNew edit = newList(lists);
		typeName(edit, "Camping Trip");
		shadowOf(edit).clickMenuItem(SAVE);
		back();
		shown(Constants.TOTAL_LISTS_SUPPORTED_FOR_FREE_APP);
		// Marks the upgrade as bought, so accepting the offer sets GOOGLE_IAP_STATUS to 1 instead
		// of failing.
		IabHelper.setPurchasedForTest(Screens.UPGRADE, true);
		shadowOf(lists).clickMenuItem(NEW_LIST);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void everyTemplateEntryImportsItsCsv() throws Exception {
		MyListsActivityNew lists = buyUpgradeAndReopen();
		SelectTemplateActivity picker = openTemplates(newList(lists));
		ListAdapter templates = ((ListView) picker.findViewById(android.R.id.list)).getAdapter();
		// All 70 entries are imported, each under its own name so they do not clash as existing
		// lists.
		assertEquals(70, templates.getCount());
		for (int i = 0; i < templates.getCount(); i++) {
			FactoryList template = (FactoryList) templates.getItem(i);
			template.setListName("Template " + i);
			assertTrue(template.importList());
			List<String> rows = rows("Template " + i);
			assertEquals(template.getListName(), csvRows(template.getResourceId()), rows);
			// Each import must match its raw CSV, have at least 6 rows and begin with a category
			// line, not an item.
			assertTrue(template.getListName(), rows.size() >= 6 && !rows.get(0).startsWith(" "));
		}
	}

	@Test
	public void proTemplatesOfferThePurchaseUntilBought() throws Exception {
		SelectTemplateActivity picker = openTemplates(newList(open()));
		ListView templates = (ListView) picker.findViewById(android.R.id.list);
		// A pro template offers the purchase and leaves the picker open; the free Help template is
		// taken at once.
		clickRow(templates, templateRow(picker, "Vacation"));
		AlertDialog offer = latestDialog();
		assertEquals("Upgrade to Pro", shadowOf(offer).getTitle().toString());
		assertTrue(!picker.isFinishing());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("Purchase failed", shadowOf(latestDialog()).getTitle().toString());
		clickRow(templates, templateRow(picker, "Help"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void templatePickerLinksLeadBack() throws Exception {
		MyListsEditActivityNew edit = newList(open());
		SelectTemplateActivity picker = openTemplates(edit);
		// The first link only closes the picker, while the second, which leads to the lists
		// screen, also finishes the editor.
		picker.findViewById(R.id.selecttemplateleftpanemylistsedittitleId).performClick();
		handBack(edit, picker);
		assertTrue(picker.isFinishing() && !edit.isFinishing());
		picker = openTemplates(edit);
		picker.findViewById(R.id.selecttemplateleftpanemyliststitleId).performClick();
		handBack(edit, picker);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void popupAndContextMenuOfferTheSameEntries() throws Exception {
		open();
		shown(2);
		assertEquals(popupMenu(0, null), contextMenu(0, null));
	}

	// ---- helpers ----

	/** The lists screen as LoginActivity opens it, kept with its controller to come back to it. */
	private MyListsActivityNew open() {
		// The screen is built from the intent LoginActivity started, so the test holds its
		// controller.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(MyListsActivityNew.class, intent).setup();
		return screen.get();
	}

	private MyListsActivityNew buyUpgradeAndReopen() {
		// Buys on one screen and then opens a new one, so the new screen starts with the purchase
		// already recorded.
		Screens.buyUpgrade(open());
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		return open();
	}

	/** Back on the lists screen from a screen it opened. */
	private void back() {
		// Child screens are never actually finished, so returning is replayed by pausing and
		// resuming the kept controller.
		screen.pause().resume();
	}

	private MyListsActivityRightPaneFragment pane() {
		return Screens.listsPane(screen.get());
	}

	private List<String> shown(int count) throws InterruptedException {
		// Waits for the count first; reading earlier could return the rows shown before a change.
		Screens.waitFor(pane().getListAdapter(), count);
		return Screens.column(pane().getListAdapter(), "O_TITLE");
	}

	/**
	 * Returns the column even on timeout, so the caller's assertEquals shows what was actually
	 * shown.
	 */
	private List<String> waitUntilShown(List<String> expected) throws InterruptedException {
		await(() -> expected.equals(Screens.column(pane().getListAdapter(), "O_TITLE")));
		return Screens.column(pane().getListAdapter(), "O_TITLE");
	}

	/**
	 * Polls every 10 ms for up to 10 s, running the looper each time; it never fails on its own,
	 * so callers assert afterwards.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Screens.idle();
			Thread.sleep(10);
		}
		Screens.idle();
	}

	private static void sortBy(MyListsActivityNew lists, int option) {
		shadowOf(lists).clickMenuItem(SORT);
		// The sort entry opens a choice dialog; option 0 is A–Z, 1 is Z–A and 2 is manual.
		shadowOf(latestDialog()).clickOnItem(option);
	}

	private MyListsEditActivityNew newList(MyListsActivityNew lists) {
		shadowOf(lists).clickMenuItem(NEW_LIST);
		return Screens.next(lists, MyListsEditActivityNew.class);
	}

	private static SelectTemplateActivity openTemplates(MyListsEditActivityNew edit) {
		edit.findViewById(R.id.selecttemplateid).performClick();
		return Screens.next(edit, SelectTemplateActivity.class);
	}

	private static int templateRow(SelectTemplateActivity picker, String name) {
		ListAdapter templates = ((ListView) picker.findViewById(android.R.id.list)).getAdapter();
		// Matches the template name exactly; a missing name fails the test.
		for (int i = 0; i < templates.getCount(); i++)
			if (name.equals(((ImportList) templates.getItem(i)).getListName()))
				return i;
		throw new AssertionError("no template " + name);
	}

	/** Picks a template in the picker the edit screen opens and hands the picker's result back. */
	private static void pickTemplate(MyListsEditActivityNew edit, String name) {
		SelectTemplateActivity picker = openTemplates(edit);
		clickRow((ListView) picker.findViewById(android.R.id.list), templateRow(picker, name));
		assertTrue(picker.isFinishing());
		// The picker's result reaches the editor only through this step, which fills in the name.
		handBack(edit, picker);
	}

	private static void handBack(MyListsEditActivityNew edit, SelectTemplateActivity picker) {
		// A new intent for SelectTemplateActivity serves as the request intent, matching the one
		// the editor started.
		shadowOf(edit).receiveResult(new Intent(edit, SelectTemplateActivity.class),
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void typeName(Activity edit, String name) {
		((EditText) edit.findViewById(R.id.titletextid)).setText(name);
	}

	private static AlertDialog latestDialog() {
		// A null here means the preceding step opened no dialog, which fails the test.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	private static View row(ListView list, int position) {
		// Scrolls the position to the top and lays the list out at 480×2000 so that row has a
		// child view; its child index is the position minus the first visible position.
		list.setSelectionFromTop(position, 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String rowStatus(int position) {
		return ((TextView) row(pane().getListView(), position).findViewById(R.id.mylistsrowstatus)).getText().toString();
	}

	private static void clickRow(ListView list, int position) {
		// Clicks through the list's item-click path with the row's view and adapter id, as a tap
		// on the row would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Opens a row's popup menu with its button and picks the entry with the given title (none if null). */
	private List<String> popupMenu(int position, String entry) {
		row(pane().getListView(), position).findViewById(R.id.mylists_button_popup).performClick();
		Screens.idle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (entry != null)
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(find(popup.getMenu(), entry));
		Screens.idle();
		return titles(popup.getMenu());
	}

	/** Long-presses a row and picks the entry with the given title from its context menu (none if null). */
	private List<String> contextMenu(int position, String entry) {
		ListView list = pane().getListView();
		// The context menu appears as a dialog whose adapter holds MenuItems, so their titles are
		// read from it.
		assertTrue(list.showContextMenuForChild(row(list, position)));
		AlertDialog menu = latestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		if (entry != null)
			shadowOf(menu).clickOnItem(titles.indexOf(entry));
		Screens.idle();
		return titles;
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		throw new AssertionError("no entry " + title + " in " + titles(menu));
	}

	private static List<String> titles(Menu menu) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	private String listId(String title) {
		for (MyList list : DBHelper.getDBHelper(screen.get()).getAllLists())
			if (title.equals(list.getTitle()))
				return list.getMyListsLinkId();
		throw new AssertionError("no list " + title);
	}

	/** A list's categories and items as "category" and " item" lines, in order. */
	private List<String> rows(String title) {
		List<String> out = new ArrayList<String>();
		for (FileRow row : DBHelper.getDBHelper(screen.get()).getAllCategoriesAndItems(listId(title)))
			out.add(row.getCategory() != null ? row.getCategory() : " " + row.getItem());
		return out;
	}

	/** The rows of a raw template below its header, as rows() gives them. */
	private List<String> csvRows(int raw) throws Exception {
		List<String> out = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(screen.get().getResources().openRawResource(raw)));
		// Skips the header line.
		reader.readLine();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// Quotes are dropped, and the -1 limit keeps empty cells, so "Kitchen," gives
			// "Kitchen" and ",Sweep" gives " Sweep", matching rows().
			String[] cells = line.replace("\"", "").split(",", -1);
			out.add(cells[0].length() > 0 ? cells[0] : " " + cells[1]);
		}
		return out;
	}

	private void checkFirstItem(String myListsLinkId) {
		DBHelper db = DBHelper.getDBHelper(screen.get());
		// Sets the status of the first item in that list's sync rows to 1, the checked state, as
		// the delete-checked tests expect.
		db.updateItemStatus(db.getAllItemsForSync(0, myListsLinkId).get(0).getId(), 1);
	}
}
