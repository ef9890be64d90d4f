/*
 * Drives the category screen through Robolectric the way a person would, starting each test from
 * the lists screen and checking what rows, toasts and dialogs show and what DBHelper then holds.
 * Tests reach other screens only through Screens.started and hand results back with back, so each
 * screen gets intents and results as it would on a device. Work done on worker threads is awaited
 * with settle, which polls until the progress dialog has closed, while main-looper work only needs
 * Screens.idle. Tests that need paid features call openPro first, which replaces the lists screen.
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
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solsavio.choreslistfrgoog.activity.CategoryEditActivityNew;
import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.activity.ItemListActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.RearrangeCategoryActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.CategoryListActivityLeftPaneFragment;
import com.solsavio.choreslistfrgoog.fragments.CategoryListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.fragments.ItemListActivityRightPaneFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The category screen's jobs, run from the lists screen as a person does. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	/**
	 * The lists screen that every list is opened from; openPro replaces it after the upgrade is
	 * bought, so helpers read this field rather than keep an earlier copy.
	 */
	private MyListsActivityNew lists;

	/**
	 * Runs before each test, so each starts from Screens.reset and a newly started lists screen,
	 * with nothing carried over from the test before.
	 */
	@Before
	public void newInstall() {
		Screens.reset();
		lists = Screens.startLists();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void openingAListShowsItsCategoriesWithCountsAndTheListsInTheLeftPane() throws Exception {
		// The seeded list holds Kitchen with 4 items, Bathroom with 4 and Laundry with 3, all
		// unchecked, which is where the 11/11 totals in these tests come from.
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		assertEquals(Arrays.asList("Kitchen", "Bathroom", "Laundry"), titles(screen.get()));
		assertEquals("Chores List", screen.get().getActionBar().getTitle());
		// Row counts read unchecked over total: nothing is checked yet, so 3 of Laundry's 3
		// remain, and 3*100/3 gives 100%.
		assertEquals("3/3 (100%)", status(screen.get(), "Laundry"));
		CategoryListActivityLeftPaneFragment left = leftPane(screen.get());
		assertEquals("To complete: 11/11 (100%)", text(left.getView(), R.id.categorylistleftpaneliststatusId));
		assertEquals(Arrays.asList("Help", "Chores List"), Screens.column(left.getListAdapter(), "O_TITLE"));

		// the left pane switches to another list through the lists screen
		tap(left.getListView(), 0);
		// The result is handed back before the new screen is looked up, since the lists screen
		// opens Help's categories only in reply to it.
		back(lists, screen.get());
		assertEquals(Arrays.asList("Getting started", "Lists", "Items"), titles(Screens.started(lists, CategoryListActivityNew.class).get()));
	}

	@Test
	public void addAndEditACategoryOnTheEditScreen() throws Exception {
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		menu(screen.get(), R.string.addcategory);
		CategoryEditActivityNew edit = Screens.started(screen.get(), CategoryEditActivityNew.class).get();
		// The subtitle tells adding from editing: the add title here, the edit title further down.
		assertEquals(string(R.string.addcategory), edit.getActionBar().getSubtitle());
		assertEquals("Chores List", text(edit.getWindow().getDecorView(), R.id.categoryeditleftpanelistnametitleId));
		// The padded title checks that saving trims it, as the row later reads "Garden".
		type(edit, R.id.titletextid, "  Garden ");
		menu(edit, R.string.save);
		// Adding keeps the edit screen open with the title cleared for the next entry, whereas a
		// successful edit below finishes the screen.
		assertEquals(string(R.string.additemsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(edit.getWindow().getDecorView(), R.id.titletextid));
		back(screen, edit);
		assertEquals(Arrays.asList("Kitchen", "Bathroom", "Laundry", "Garden"), titles(screen.get()));

		rowMenu(screen.get(), "Garden", R.string.edit);
		edit = Screens.started(screen.get(), CategoryEditActivityNew.class).get();
		assertEquals(string(R.string.editcategorytitle), edit.getActionBar().getSubtitle());
		assertEquals("Garden", text(edit.getWindow().getDecorView(), R.id.titletextid));
		// A blank title is not saved: the screen stays open until a real title is typed.
		type(edit, R.id.titletextid, "   ");
		menu(edit, R.string.save);
		assertFalse(edit.isFinishing());
		type(edit, R.id.titletextid, "Yard");
		menu(edit, R.string.save);
		assertTrue(edit.isFinishing());
		back(screen, edit);
		assertEquals(Arrays.asList("Kitchen", "Bathroom", "Laundry", "Yard"), titles(screen.get()));
	}

	@Test
	public void quickAddAddsACategoryAndALongPressOpensTheEditScreenWithTheText() throws Exception {
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		// Spaces around the quick-add text are dropped, as the resulting "Garage" title shows.
		type(screen.get(), R.id.quickAddText, " Garage ");
		screen.get().findViewById(R.id.quickAddButton).performClick();
		Screens.idle();
		assertEquals(string(R.string.quickaddcategorysuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Kitchen", "Bathroom", "Laundry", "Garage"), titles(screen.get()));

		// Blank quick-add text adds nothing, so the count stays at 4.
		type(screen.get(), R.id.quickAddText, "   ");
		screen.get().findViewById(R.id.quickAddButton).performClick();
		Screens.idle();
		assertEquals(4, titles(screen.get()).size());

		type(screen.get(), R.id.quickAddText, "Attic");
		// A long press hands the typed text to the edit screen instead of saving it, and empties
		// the quick-add field.
		screen.get().findViewById(R.id.quickAddButton).performLongClick();
		CategoryEditActivityNew edit = Screens.started(screen.get(), CategoryEditActivityNew.class).get();
		assertEquals("Attic", text(edit.getWindow().getDecorView(), R.id.titletextid));
		assertEquals("", text(screen.get().getWindow().getDecorView(), R.id.quickAddText));
	}

	@Test
	public void deleteACategoryWithItsItemsAfterConfirming() throws Exception {
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		// The id is read before deleting, since the row is gone afterwards; it lets the test check
		// that the items went too, not just the row.
		String kitchen = category(screen.get(), "Kitchen");
		longPress(screen.get(), "Kitchen", R.string.delete);
		// The confirmation puts the category name in quotes after the question text.
		assertEquals(string(R.string.confirmdeletecategoryqns) + " \"Kitchen\" ?", message());
		ok();
		assertEquals(Arrays.asList("Bathroom", "Laundry"), titles(screen.get()));
		assertEquals(0, db().getNumberOfItems(kitchen));
		// Removing Kitchen's 4 items leaves 11 - 4 = 7 to complete.
		assertEquals("To complete: 7/7 (100%)", text(leftPane(screen.get()).getView(), R.id.categorylistleftpaneliststatusId));
	}

	@Test
	public void checkAllAndUncheckAllItemsOfTheList() throws Exception {
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		// Check all asks first and ok accepts; afterwards every count shows nothing left, e.g.
		// Kitchen 0/4.
		menu(screen.get(), R.string.checkall);
		ok();
		assertEquals("0/4 (0%)", status(screen.get(), "Kitchen"));
		assertEquals("To complete: 0/11 (0%)", text(leftPane(screen.get()).getView(), R.id.categorylistleftpaneliststatusId));
		// Help's id comes from the left pane to show that check all touches only the open list:
		// Help still has 10 unchecked items.
		String help = Screens.column(leftPane(screen.get()).getListAdapter(), "ML_ID").get(0);
		assertEquals(10, db().getTotalNumberOfUnCheckedItemsInList(help));
		menu(screen.get(), R.string.uncheckall);
		ok();
		assertEquals("3/3 (100%)", status(screen.get(), "Laundry"));
		// Uncheck all brings every item back, so all 11 are unchecked again.
		assertEquals(11, db().getTotalNumberOfUnCheckedItemsInList(listId(screen.get())));
	}

	@Test
	public void deleteCheckedIsOfferedForPurchaseUntilBoughtThenDeletesTheCheckedItemsOfTheList() throws Exception {
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		// Without the upgrade the entry only offers the purchase: the dialog shows the upgrade
		// text and Kitchen keeps its 4 items.
		menu(screen.get(), R.string.deleteallcheckedpro);
		assertEquals(string(R.string.generalupgradeoptiontext), message());
		assertEquals(4, db().getNumberOfItems(category(screen.get(), "Kitchen")));

		screen = openPro("Chores List");
		// One Kitchen item is checked so there is exactly one to remove: Kitchen becomes 3/3 and
		// the list holds 11 - 1 = 10.
		checkItem(screen, "Kitchen", 0);
		menu(screen.get(), R.string.deleteallchecked);
		assertEquals(string(R.string.deleteallcheckedcatview), message());
		ok();
		// Deleting runs behind a progress dialog, so settle waits for it before the toast is read.
		settle();
		assertEquals(string(R.string.deleteallcheckedsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("3/3 (100%)", status(screen.get(), "Kitchen"));
		assertEquals(10, db().getTotalNumberOfItemsInList(listId(screen.get())));
	}

	@Test
	public void sortCategoriesAscendingDescendingAndManualOpensRearrange() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		menu(screen.get(), R.string.picksortoptiontitle);
		// Entry 1 of the sort dialog orders by name descending, entry 0 ascending and entry 2
		// manual, as the orders and the stored sort type 2 below show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Screens.idle();
		assertEquals(Arrays.asList("Laundry", "Kitchen", "Bathroom"), titles(screen.get()));
		// With an order by name the arrange entry is left out of the options menu.
		assertFalse(hasMenu(screen.get(), R.string.arrange));
		menu(screen.get(), R.string.picksortoptiontitle);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Screens.idle();
		assertEquals(Arrays.asList("Bathroom", "Kitchen", "Laundry"), titles(screen.get()));
		menu(screen.get(), R.string.picksortoptiontitle);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Screens.idle();
		assertEquals(2, db().getCategorySortType());
		// Picking manual both stores sort type 2 and opens the rearrange screen.
		Screens.started(screen.get(), RearrangeCategoryActivityNew.class);
	}

	@Test
	public void rearrangeCategoriesByDragAndSave() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		menu(screen.get(), R.string.arrange);
		RearrangeCategoryActivityNew rearrange = Screens.started(screen.get(), RearrangeCategoryActivityNew.class).get();
		DragSortListView list = (DragSortListView) rearrange.findViewById(R.id.category_list);
		assertEquals(3, list.getAdapter().getCount());
		// Moving row 0 to position 2 puts Kitchen last, so the saved order is Bathroom, Laundry,
		// Kitchen.
		list.moveItem(0, 2);
		menu(rearrange, R.string.save);
		settle();
		assertEquals(string(R.string.updateordersuccess), ShadowToast.getTextOfLatestToast());
		// Saving finishes the rearrange screen once the worker has reported success.
		assertTrue(rearrange.isFinishing());
		back(screen, rearrange);
		assertEquals(Arrays.asList("Bathroom", "Laundry", "Kitchen"), titles(screen.get()));
	}

	@Test
	public void copyACategoryAndPasteItsItemsIntoAnotherCategory() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		// Copy keeps Laundry for pasting; the paste entry in another row's menu then names it in
		// quotes.
		rowMenu(screen.get(), "Laundry", R.string.copy);
		assertEquals(string(R.string.copysuccessfulCategorytext), message());
		rowMenu(screen.get(), "Kitchen", string(R.string.pastecategory) + " \"Laundry\"");
		// The question names the copied category first and the target second.
		assertEquals("Copy the items of category \"Laundry\" into category \"Kitchen\"?", message());
		ok();
		settle();
		assertEquals(string(R.string.generalPasteSuccessToast), ShadowToast.getTextOfLatestToast());
		// Copying adds Laundry's 3 items to Kitchen's 4, giving 7/7, while Laundry itself stays.
		assertEquals("7/7 (100%)", status(screen.get(), "Kitchen"));
		assertEquals(Arrays.asList("Kitchen", "Bathroom", "Laundry"), titles(screen.get()));
		// After the paste nothing is left to paste.
		assertEquals(null, db().getPasteable());
	}

	@Test
	public void moveACategoryIntoAnotherListFromTheListsScreen() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		// Move only marks Laundry; nothing changes until it is pasted elsewhere.
		rowMenu(screen.get(), "Laundry", R.string.move);
		assertEquals(string(R.string.movesuccessfulCategorytext), message());
		back(lists, screen.get());

		ListView rows = Screens.listsPane(lists).getListView();
		// Row 0 of the lists pane is Help; the paste entry sits in that row's popup menu.
		rowMenu(rows, 0, R.id.mylists_button_popup, string(R.string.pastecategory) + " \"Laundry\"");
		assertEquals("Move category \"Laundry\" into list \"Help\"?", message());
		ok();
		settle();
		assertEquals(string(R.string.generalPasteSuccessToast), ShadowToast.getTextOfLatestToast());
		screen = open("Help");
		// Laundry joins after Help's own 3 categories, its 3 items still unchecked.
		assertEquals(Arrays.asList("Getting started", "Lists", "Items", "Laundry"), titles(screen.get()));
		assertEquals("3/3 (100%)", status(screen.get(), "Laundry"));
		back(lists, screen.get());
		// The source list loses the category, leaving only Kitchen and Bathroom.
		assertEquals(Arrays.asList("Kitchen", "Bathroom"), titles(open("Chores List").get()));
	}

	@Test
	public void moveAnItemOnTheItemsScreenAndPasteItIntoACategory() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		// Row 0 is Kitchen; its first item is the one moved.
		tap(pane(screen.get()).getListView(), 0);
		ItemListActivityNew items = Screens.started(screen.get(), ItemListActivityNew.class).get();
		ItemListActivityRightPaneFragment itemPane = (ItemListActivityRightPaneFragment) items.getSupportFragmentManager().findFragmentById(R.id.itemlistrightpane);
		// Waits for Kitchen's 4 item rows before opening the first row's menu.
		Screens.waitFor(itemPane.getListAdapter(), 4);
		rowMenu(itemPane.getListView(), 0, R.id.itemlist_button_popup, string(R.string.move));
		back(screen, items);

		rowMenu(screen.get(), "Laundry", string(R.string.pasteitem) + " \"Wash the dishes\"");
		assertEquals("Move item \"Wash the dishes\" into category \"Laundry\"?", message());
		ok();
		settle();
		// One item leaves Kitchen for Laundry: 3 + 1 = 4 there and 4 - 1 = 3 in Kitchen.
		assertEquals("4/4 (100%)", status(screen.get(), "Laundry"));
		assertEquals("3/3 (100%)", status(screen.get(), "Kitchen"));
	}

	@Test
	public void duplicateACategoryWithItsItemsRightAfterIt() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		rowMenu(screen.get(), "Kitchen", R.string.duplicate);
		settle();
		assertEquals(string(R.string.duplicatecategorysuccesstoast), ShadowToast.getTextOfLatestToast());
		// The copy takes the name plus " Copy", sits right after its source and holds the same 4
		// items.
		assertEquals(Arrays.asList("Kitchen", "Kitchen Copy", "Bathroom", "Laundry"), titles(screen.get()));
		assertEquals("4/4 (100%)", status(screen.get(), "Kitchen Copy"));

		// the last category has none after it: its copy ends the list
		rowMenu(screen.get(), "Laundry", R.string.duplicate);
		settle();
		assertEquals(Arrays.asList("Kitchen", "Kitchen Copy", "Bathroom", "Laundry", "Laundry Copy"), titles(screen.get()));
	}

	@Test
	public void sendToSharesTheListAsText() throws Exception {
		ActivityController<CategoryListActivityNew> screen = open("Chores List");
		// Checking Laundry's second item shows how checked items are written: "[x]" against "[ ]".
		checkItem(screen, "Laundry", 1);
		menu(screen.get(), R.string.sendto);
		settle();
		// The send goes through a chooser; the send intent itself rides in the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Chores List", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text starts with the list name and a blank line, then each category with its items
		// indented by three spaces.
		assertTrue(text, text.startsWith("Chores List\n\nKitchen\n   [ ] Wash the dishes\n"));
		assertTrue(text, text.contains("Laundry\n   [ ] Wash clothes\n   [x] Fold and put away\n"));
	}

	/** The device turns while the text to send is made, an order saves or checked items are deleted: the work is kept and the new screen stays. */
	@Test
	public void sendToOrderAndDeleteCheckedKeepTheirWorkWhenTheScreenTurnsMeanwhile() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		// The old screen is kept because screen.get() gives the new activity after the turn, while
		// the menu must be picked on the one that was showing.
		CategoryListActivityNew before = screen.get();
		// select rather than menu, so the work is only started and the turn comes before the
		// looper runs it.
		Screens.turnWhileWorking(screen, () -> select(before, R.string.sendto));
		// Waits on the new screen's adapter, since the turn replaced the old screen.
		Screens.waitFor(categories(screen.get()), 3);
		assertEquals(Arrays.asList("Kitchen", "Bathroom", "Laundry"), titles(screen.get()));

		menu(screen.get(), R.string.arrange);
		ActivityController<RearrangeCategoryActivityNew> rearrange = Screens.started(screen.get(), RearrangeCategoryActivityNew.class);
		((DragSortListView) rearrange.get().findViewById(R.id.category_list)).moveItem(0, 2);
		RearrangeCategoryActivityNew arranging = rearrange.get();
		// The rearrange screen that replaced the turned one stays open, yet the order being saved
		// is stored.
		assertFalse(Screens.turnWhileWorking(rearrange, () -> select(arranging, R.string.save)).isFinishing());
		// Read from the database, since the rearrange screen did not finish: Kitchen comes last.
		Cursor order = db().getAllCategoriesCursorInSortedOrder(listId(screen.get()));
		order.moveToLast();
		assertEquals("Kitchen", order.getString(order.getColumnIndexOrThrow("O_TITLE")));
		order.close();

		checkItem(screen, "Laundry", 0);
		menu(screen.get(), R.string.deleteallchecked);
		// The confirm happens inside the turn, so deleting runs across it; Laundry's one checked
		// item is gone, leaving 10.
		Screens.turnWhileWorking(screen, () -> Screens.confirm((AlertDialog) ShadowDialog.getLatestDialog()));
		assertEquals(10, db().getTotalNumberOfItemsInList(listId(screen.get())));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void movingACategoryIntoAnotherMovesItsItemsAndRemovesIt() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		String laundry = category(screen.get(), "Laundry");
		rowMenu(screen.get(), "Laundry", R.string.move);
		rowMenu(screen.get(), "Bathroom", string(R.string.pastecategory) + " \"Laundry\"");
		// Pasting a moved category onto another category moves its items rather than the category
		// itself.
		assertEquals("Move the items of category \"Laundry\" into category \"Bathroom\"?", message());
		ok();
		settle();
		assertEquals(Arrays.asList("Kitchen", "Bathroom"), titles(screen.get()));
		assertEquals("7/7 (100%)", status(screen.get(), "Bathroom"));
		// Laundry ends empty and removed while the list total stays 11, so no item was lost or
		// doubled.
		assertEquals(0, db().getNumberOfItems(laundry));
		assertEquals(11, db().getTotalNumberOfItemsInList(listId(screen.get())));
	}

	@Test
	public void deleteCheckedWarnsWhenTheListIsShared() throws Exception {
		ActivityController<CategoryListActivityNew> screen = openPro("Chores List");
		// as the share screen records the accounts a list is shared with
		db().addNewUserList("owner@example.com", listId(screen.get()));
		db().addNewUserList("friend@example.com", listId(screen.get()));
		// With two accounts recorded the list counts as shared, and delete checked shows the
		// shared-list warning instead of the plain confirmation.
		menu(screen.get(), R.string.deleteallchecked);
		assertEquals(string(R.string.deleteallcheckedcatforsharedlistview), message());
	}

	// ---------------------------------------------------------------- helpers

	private static DBHelper db() {
		// DBHelper for the Robolectric application, through which the assertions check what the
		// screens stored.
		return DBHelper.getDBHelper(RuntimeEnvironment.getApplication());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Buys the upgrade through the app's offer, then starts again from the lists screen and opens the list. */
	private ActivityController<CategoryListActivityNew> openPro(String list) throws Exception {
		// The upgrade is bought from the current lists screen, then a new lists screen is started
		// and kept in lists so open goes through it.
		Screens.buyUpgrade(lists);
		lists = Screens.startLists();
		return open(list);
	}

	/** Taps the list's row on the lists screen; its category screen opens. */
	private ActivityController<CategoryListActivityNew> open(String list) throws Exception {
		ListAdapter rows = Screens.listsPane(lists).getListAdapter();
		// Waits for both lists, Help and Chores List, before looking one up by title.
		Screens.waitFor(rows, 2);
		tap(Screens.listsPane(lists).getListView(), Screens.column(rows, "O_TITLE").indexOf(list));
		ActivityController<CategoryListActivityNew> screen = Screens.started(lists, CategoryListActivityNew.class);
		// Waits for at least one category row, as the rows fill in after the screen starts.
		Screens.waitFor(categories(screen.get()), 1);
		return screen;
	}

	/** The child screen closes: its caller gets the child's result. */
	private static void back(Activity caller, Activity child) {
		// The shadow call hands the child's result code and intent to the caller, with the child's
		// own intent as the request.
		child.finish();
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Screens.idle();
	}

	/** As above, for a caller that was paused while the child showed and then resumes. */
	private static void back(ActivityController<?> caller, Activity child) {
		// The caller is paused first and resumed after, so it sees the pause, result and resume
		// order of a device.
		caller.pause();
		back(caller.get(), child);
		caller.resume();
		Screens.idle();
	}

	private static CategoryListActivityRightPaneFragment pane(CategoryListActivityNew screen) {
		return (CategoryListActivityRightPaneFragment) screen.getSupportFragmentManager().findFragmentById(R.id.categorylistrightpane);
	}

	private static CategoryListActivityLeftPaneFragment leftPane(CategoryListActivityNew screen) {
		return (CategoryListActivityLeftPaneFragment) screen.getSupportFragmentManager().findFragmentById(R.id.categorylistleftpane);
	}

	private static ListAdapter categories(CategoryListActivityNew screen) {
		return pane(screen).getListAdapter();
	}

	private static List<String> titles(CategoryListActivityNew screen) {
		// Titles from the O_TITLE column of the category adapter, in row order.
		return Screens.column(categories(screen), "O_TITLE");
	}

	private static String category(CategoryListActivityNew screen, String title) {
		// C_ID is read at the index of the title, as both columns come from the same adapter rows.
		return Screens.column(categories(screen), "C_ID").get(titles(screen).indexOf(title));
	}

	private static String listId(CategoryListActivityNew screen) {
		// The list id the lists screen put in this screen's intent.
		return screen.getIntent().getStringExtra("sel_mylists_link_id");
	}

	/** The count a category's row shows. */
	private static String status(CategoryListActivityNew screen, String title) {
		return text(row(pane(screen).getListView(), titles(screen).indexOf(title)), R.id.categoryrowstatus);
	}

	/** Checks the given item of a category as the items screen's check box does, then comes back. */
	private static void checkItem(ActivityController<CategoryListActivityNew> screen, String category, int item) throws Exception {
		// Opens the category's items screen by tapping its row.
		tap(pane(screen.get()).getListView(), titles(screen.get()).indexOf(category));
		ItemListActivityNew items = Screens.started(screen.get(), ItemListActivityNew.class).get();
		ItemListActivityRightPaneFragment itemPane = (ItemListActivityRightPaneFragment) items.getSupportFragmentManager().findFragmentById(R.id.itemlistrightpane);
		// Waits for item + 1 rows so the row at index item exists.
		Screens.waitFor(itemPane.getListAdapter(), item + 1);
		row(itemPane.getListView(), item).findViewById(R.id.itemlistrowcheck).performClick();
		Screens.idle();
		// Returns to the category screen so the following steps act on it again.
		back(screen, items);
	}

	private static View row(ListView list, int position) {
		// indexOf gives -1 for an unknown title; this fails with a clear message instead of a
		// later null view.
		assertTrue("no row " + position, position >= 0);
		// setSelection scrolls the row into view; getChildAt counts from the first visible row, so
		// position 5 with row 3 first visible is child 2.
		list.setSelection(position);
		Screens.idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(ListView list, int position) {
		// Passes the row view, position and adapter id, as a real tap on the row would.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		Screens.idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens a row's menu button and picks the entry with the given title. */
	private static void rowMenu(ListView list, int position, int button, String entry) {
		// The row's own button shows the popup; ShadowPopupMenu keeps the latest one so its
		// listener can be called with the matching item.
		row(list, position).findViewById(button).performClick();
		Screens.idle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(find(popup.getMenu(), entry));
		Screens.idle();
	}

	private static void rowMenu(CategoryListActivityNew screen, String category, String entry) {
		rowMenu(pane(screen).getListView(), titles(screen).indexOf(category), R.id.categorylist_button_popup, entry);
	}

	private static void rowMenu(CategoryListActivityNew screen, String category, int entry) {
		rowMenu(screen, category, string(entry));
	}

	/** Long-presses a category's row and picks the entry with the given title in its context menu. */
	private static void longPress(CategoryListActivityNew screen, String category, int entry) {
		ListView list = pane(screen).getListView();
		// showContextMenuForChild is true only when a menu was shown; Robolectric shows it as an
		// AlertDialog whose title is the category.
		assertTrue(list.showContextMenuForChild(row(list, titles(screen).indexOf(category))));
		Screens.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(category, String.valueOf(shadowOf(menu).getTitle()));
		// Entries are MenuItems in the dialog's list; the one whose title matches is clicked by
		// its index.
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (string(entry).equals(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()))) {
				shadowOf(menu).clickOnItem(i);
				Screens.idle();
				return;
			}
		throw new AssertionError("no context menu entry " + string(entry));
	}

	private static Menu optionsMenu(Activity activity) {
		// A fresh menu is built on each call, so it reflects the screen's current state, such as a
		// hidden arrange entry.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private static boolean hasMenu(Activity activity, int entry) {
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++)
			if (string(entry).equals(String.valueOf(menu.getItem(i).getTitle())))
				return true;
		return false;
	}

	/** Picks the options menu entry with the given title. */
	private static void menu(Activity activity, int entry) {
		select(activity, entry);
		Screens.idle();
	}

	/** As menu, leaving what the entry starts to the main looper. */
	private static void select(Activity activity, int entry) {
		// Goes through onMenuItemSelected so the activity's own menu handling runs.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(optionsMenu(activity), string(entry)));
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		// Fails the test naming the title that no entry has.
		throw new AssertionError("no menu entry " + title);
	}

	private static String message() {
		// The message view of whichever dialog opened last.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	/** Waits for a worker thread: until its progress dialog has closed on the main looper. */
	private static void settle() throws InterruptedException {
		// Gives the worker up to 10 seconds; if the dialog is still up then, the loop stops and
		// later assertions fail instead of the test hanging.
		long deadline = System.currentTimeMillis() + 10000;
		Dialog dialog;
		// Loops only while the latest dialog is a showing ProgressDialog; idling lets its
		// dismissal run on the main looper, and the short sleep gives the worker thread time.
		while ((dialog = ShadowDialog.getLatestDialog()) instanceof ProgressDialog && dialog.isShowing()
				&& System.currentTimeMillis() < deadline) {
			Screens.idle();
			Thread.sleep(10);
		}
		// One last idle runs what the worker posted to the main looper after the dialog closed.
		Screens.idle();
	}
}
