/*
 * Robolectric tests that drive the item screen from a fresh install through its menus, row popups,
 * dialogs, editor and voice buttons. open() goes lists screen → "Chores List" → a category and
 * builds ItemListActivityNew from the intent the category screen started, storing lists,
 * categories and itemsScreen for the helpers and for later steps in the same test. Screens the
 * item screen starts are picked up with Screens.next, and their return is replayed by resume() or
 * back(). Results are read from the right pane's O_TITLE and STATE columns or from DBHelper. Work
 * that may finish later is awaited with Screens.idle or waitUntil.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.activity.ItemEditActivityNew;
import com.solsavio.choreslistfrgoog.activity.ItemListActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsEditActivityNew;
import com.solsavio.choreslistfrgoog.activity.RearrangeItemActivityNew;
import com.solsavio.choreslistfrgoog.activity.SaveListActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.model.ItemList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 3, 7-11 and 16 on the item screen: open a category, add, edit, check, delete, copy/move, duplicate, sort, rearrange, speech. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	/**
	 * Kitchen's items in the order a new install shows them; also the expected order when checked
	 * items are shown in place.
	 */
	private static final List<String> KITCHEN = Arrays.asList("Wash the dishes", "Wipe the counters", "Clean the stove", "Take out the trash");

	/**
	 * Set by open() and reused when a test steps back to the lists screen, as the voice test does
	 * with its menu.
	 */
	private MyListsActivityNew lists;
	/**
	 * Set by open(); paste() and back() need it because pasting and category switching happen on
	 * this screen.
	 */
	private CategoryListActivityNew categories;
	/**
	 * Kept as a controller, not just the activity, so resume() can pause and resume it and
	 * turnWhileWorking can recreate it.
	 */
	private ActivityController<ItemListActivityNew> itemsScreen;

	@Before
	public void newInstall() {
		// Runs before every test; the assertions below expect the seeded content of a new install,
		// such as Chores List with Kitchen, Bathroom and Laundry.
		Screens.reset();
	}

	@Test
	public void categoryOpensItsItemsAndLeftPaneSwitchesCategory() throws Exception {
		ItemListActivityNew items = open("Kitchen", false);
		assertEquals("Kitchen", items.getSupportActionBar().getTitle());
		assertEquals(KITCHEN, titles(items));
		// The left pane lists the same list's categories; 3 rows are awaited before clicking, or
		// the click could find no row.
		ListFragment left = (ListFragment) items.getSupportFragmentManager().findFragmentById(R.id.itemlistleftpane);
		Screens.waitFor(left.getListAdapter(), 3);
		shadowOf(left.getListView()).clickFirstItemContainingText("Bathroom");
		// Picking another category finishes this screen, and its result is handed to the category
		// screen, which then starts the Bathroom item screen.
		assertTrue(items.isFinishing());
		back(categories, items);
		ItemListActivityNew bathroom = Screens.next(categories, ItemListActivityNew.class);
		Screens.waitFor(pane(bathroom).getListAdapter(), 4);
		assertEquals("Bathroom", bathroom.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Clean the toilet", "Scrub the shower", "Clean the mirror", "Replace towels"), titles(bathroom));
	}

	@Test
	public void quickAddByTitle() throws Exception {
		ItemListActivityNew items = open("Kitchen", false);
		EditText quick = (EditText) items.findViewById(R.id.quickAddText);
		quick.setText("  Mop the floor ");
		items.findViewById(R.id.quickAddButton).performClick();
		// Four seeded rows plus the new one make 5; the title is trimmed, so "  Mop the floor " is
		// stored as "Mop the floor" at the end.
		Screens.waitFor(pane(items).getListAdapter(), 5);
		assertEquals("Item added.", ShadowToast.getTextOfLatestToast());
		assertEquals("", quick.getText().toString());
		assertEquals("Mop the floor", titles(items).get(4));
		// no speech recognizer installed: no voice button
		assertEquals(View.GONE, items.findViewById(R.id.voiceButton).getVisibility());
	}

	@Test
	public void checkAndUncheckByRowBoxAndAll() throws Exception {
		ItemListActivityNew items = open("Kitchen", false);
		ListView listView = pane(items).getListView();
		shadowOf(listView).clickFirstItemContainingText("Wipe the counters");
		Screens.idle();
		// A row click toggles that row's STATE: Wipe the counters is row 1, so only index 1
		// becomes "1".
		assertEquals(Arrays.asList("0", "1", "0", "0"), Screens.column(listView.getAdapter(), "STATE"));
		// The row's check box toggles too, so clicking it on the same row undoes the row click,
		// and Clean the stove becomes the only checked item.
		row(items, "Wipe the counters").findViewById(R.id.itemlistrowcheck).performClick();
		row(items, "Clean the stove").findViewById(R.id.itemlistrowcheck).performClick();
		Screens.idle();
		assertEquals(Arrays.asList("0", "0", "1", "0"), Screens.column(listView.getAdapter(), "STATE"));
		// 3 of 4 items unchecked gives 3/4, which is 75%.
		assertEquals("To complete: 3/4 (75%)", text(items, R.id.itemlistleftpanecategorystatusId));
		// Menu item 2 checks every item after confirmation, so the counter drops to 0/4; menu item
		// 3 below clears them all.
		shadowOf(items).clickMenuItem(2);
		ok();
		assertEquals(Arrays.asList("1", "1", "1", "1"), Screens.column(listView.getAdapter(), "STATE"));
		assertEquals("To complete: 0/4 (0%)", text(items, R.id.itemlistleftpanecategorystatusId));
		shadowOf(items).clickMenuItem(3);
		ok();
		assertEquals(Arrays.asList("0", "0", "0", "0"), Screens.column(listView.getAdapter(), "STATE"));
	}

	@Test
	public void deleteItemFromItsPopup() throws Exception {
		ItemListActivityNew items = open("Kitchen", false);
		popup(items, "Clean the stove", "Delete");
		ok();
		assertEquals(Arrays.asList("Wash the dishes", "Wipe the counters", "Take out the trash"), titles(items));
	}

	@Test
	public void addItemWithDetailsThenEditIt() throws Exception {
		// Pro is needed here because the free editor hides quantity, amount and unit.
		ItemListActivityNew items = open("Kitchen", true);
		shadowOf(items).clickMenuItem(1);
		ItemEditActivityNew edit = Screens.next(items, ItemEditActivityNew.class);
		assertEquals("Add item", edit.getSupportActionBar().getSubtitle());
		assertEquals("pcs", text(edit, R.id.unitid));
		set(edit, R.id.titletextid, "Buy soap");
		set(edit, R.id.notestextid, "lemon");
		set(edit, R.id.quantityid, "2");
		set(edit, R.id.amountid, "1.5");
		// typing "fl" narrows the unit drop-down to "fl oz (fluid ounces)", which is picked
		final AutoCompleteTextView unit = (AutoCompleteTextView) edit.findViewById(R.id.unitid);
		unit.setText("fl");
		// The drop-down filters asynchronously, so the test polls until only one unit is left
		// before picking position 0.
		waitUntil(() -> unit.getAdapter().getCount() == 1);
		unit.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("fl oz", text(edit, R.id.unitid));
		// In add mode, saving keeps the editor open and clears the title for the next item; menu
		// item 2 then closes it.
		shadowOf(edit).clickMenuItem(1);
		assertEquals("Added successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(edit, R.id.titletextid));
		assertFalse(edit.isFinishing());
		shadowOf(edit).clickMenuItem(2);
		resume();
		assertEquals("Buy soap", titles(items).get(4));
		// The row joins the quantity, printed as a float ("2" → "2.0 qty"), and the amount with
		// its unit.
		assertEquals("2.0 qty    1.5 fl oz", ((TextView) row(items, "Buy soap").findViewById(R.id.itemlistrowdetails)).getText().toString());

		popup(items, "Buy soap", "Edit");
		edit = Screens.next(items, ItemEditActivityNew.class);
		assertEquals(Arrays.asList("Buy soap", "lemon", "2.0", "1.5", "fl oz"), Arrays.asList(text(edit, R.id.titletextid),
				text(edit, R.id.notestextid), text(edit, R.id.quantityid), text(edit, R.id.amountid), text(edit, R.id.unitid)));
		set(edit, R.id.titletextid, "Buy dish soap");
		set(edit, R.id.quantityid, "");
		// In edit mode, the same save entry closes the editor, unlike in add mode above.
		shadowOf(edit).clickMenuItem(1);
		assertTrue(edit.isFinishing());
		resume();
		assertEquals("Buy dish soap", titles(items).get(4));
		// With the quantity emptied, the details keep only the amount part.
		assertEquals("1.5 fl oz", ((TextView) row(items, "Buy dish soap").findViewById(R.id.itemlistrowdetails)).getText().toString());
		// the unit picked last is the default of the next new item
		shadowOf(items).clickMenuItem(1);
		assertEquals("fl oz", text(Screens.next(items, ItemEditActivityNew.class), R.id.unitid));
	}

	@Test
	public void freeEditorSavesTitleOnlyAndItsDetailPanelsOfferThePurchase() throws Exception {
		ItemListActivityNew items = open("Kitchen", false);
		EditText quick = (EditText) items.findViewById(R.id.quickAddText);
		quick.setText("Mop");
		// A long press opens the full editor with the typed text as title, instead of adding at
		// once.
		items.findViewById(R.id.quickAddButton).performLongClick();
		ItemEditActivityNew edit = Screens.next(items, ItemEditActivityNew.class);
		assertEquals("Mop", text(edit, R.id.titletextid));
		assertEquals(View.GONE, edit.findViewById(R.id.notesprolayout).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.qtyprolayout).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.weightprolayout).getVisibility());
		edit.findViewById(R.id.qtyupgradelayout).performClick();
		// Tapping a hidden pro panel's placeholder offers the upgrade instead of showing the
		// fields.
		assertEquals(edit.getString(R.string.upgradeoptiontitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(edit).clickMenuItem(1);
		resume();
		// no quantity and no amount: the sentinel -1999999 is stored and the row shows no details
		ItemList mop = item(items, "Mop");
		assertEquals(-1999999f, mop.getQuantity(), 0f);
		assertEquals(-1999999f, mop.getMeasurementAmount(), 0f);
		assertNull(mop.getMeasurementUnit());
		assertEquals(View.GONE, row(items, "Mop").findViewById(R.id.itemlistrowdetails).getVisibility());
		// the editor's left pane leads back to the lists screen through the item screen
		edit.findViewById(R.id.itemeditleftpanemyliststitleId).performClick();
		back(items, edit);
		// The item screen receives the editor's result, asserted as code 23, and finishes, which
		// sends the user on toward the lists screen.
		assertEquals(23, shadowOf(items).getResultCode());
		assertTrue(items.isFinishing());
	}

	@Test
	public void addAfterAndBeforeAnotherItem() throws Exception {
		ItemListActivityNew items = open("Kitchen", true);
		// Menu item 15 is the sort dialog; option 0 sorts A–Z, as sortItemsThenRearrangeByDrag
		// shows.
		shadowOf(items).clickMenuItem(15);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// adding after an item first asks to switch to the manual order
		popup(items, "Wipe the counters", "Add after this");
		// Confirming the switch stores sort type 2, the manual order, before the editor opens.
		ok();
		assertEquals(2, DBHelper.getDBHelper(items).getItemSortType());
		ItemEditActivityNew edit = Screens.next(items, ItemEditActivityNew.class);
		set(edit, R.id.titletextid, "A1");
		// Two saves in one add-after session insert A1 and then A2, both after Wipe the counters
		// and in that order.
		shadowOf(edit).clickMenuItem(1);
		set(edit, R.id.titletextid, "A2");
		shadowOf(edit).clickMenuItem(1);
		resume();
		popup(items, "Wash the dishes", "Add before this");
		edit = Screens.next(items, ItemEditActivityNew.class);
		set(edit, R.id.titletextid, "B1");
		shadowOf(edit).clickMenuItem(1);
		resume();
		// B1 goes directly before Wash the dishes; the seeded items keep their manual order around
		// the inserts.
		assertEquals(Arrays.asList("B1", "Wash the dishes", "Wipe the counters", "A1", "A2", "Clean the stove", "Take out the trash"), titles(items));
	}

	@Test
	public void copyAndMoveItemsArePastedIntoACategoryOnTheCategoryScreen() throws Exception {
		ItemListActivityNew items = open("Kitchen", true);
		popup(items, "Wash the dishes", "Copy");
		// Copying only stores the item for pasting and shows a dialog; nothing changes in Kitchen
		// yet.
		assertEquals(items.getString(R.string.copysuccessfultitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		paste(categories, "Laundry");
		popup(items, "Clean the stove", "Move");
		paste(categories, "Laundry");
		resume();
		// Copy leaves Wash the dishes in Kitchen, while Move takes Clean the stove out.
		assertEquals(Arrays.asList("Wash the dishes", "Wipe the counters", "Take out the trash"), titles(items));
		ListFragment pane = (ListFragment) categories.getSupportFragmentManager().findFragmentById(R.id.categorylistrightpane);
		shadowOf(pane.getListView()).clickFirstItemContainingText("Laundry");
		ItemListActivityNew laundry = Screens.next(categories, ItemListActivityNew.class);
		Screens.waitFor(pane(laundry).getListAdapter(), 5);
		// Laundry's three seeded items come first, followed by the pasted ones in paste order.
		assertEquals(Arrays.asList("Wash clothes", "Fold and put away", "Change bed sheets", "Wash the dishes", "Clean the stove"), titles(laundry));
	}

	@Test
	public void duplicateItemPlacesTheCopyAfterIt() throws Exception {
		ItemListActivityNew items = open("Kitchen", true);
		popup(items, "Wipe the counters", "Duplicate");
		// Duplication finishes asynchronously, so the test waits for its toast before reading the
		// list.
		waitUntil(() -> "Item duplicated.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("Wash the dishes", "Wipe the counters", "Wipe the counters Copy", "Clean the stove", "Take out the trash"), titles(items));
	}

	@Test
	public void sortItemsThenRearrangeByDrag() throws Exception {
		ItemListActivityNew items = open("Kitchen", true);
		shadowOf(items).clickMenuItem(15);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.idle();
		// Option 0 sorts A–Z, and option 1 below sorts Z–A.
		assertEquals(Arrays.asList("Clean the stove", "Take out the trash", "Wash the dishes", "Wipe the counters"), titles(items));
		shadowOf(items).clickMenuItem(15);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screens.idle();
		assertEquals(Arrays.asList("Wipe the counters", "Wash the dishes", "Take out the trash", "Clean the stove"), titles(items));
		// manual order opens the rearrange screen
		shadowOf(items).clickMenuItem(15);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Choosing the manual order (option 2) opens the rearrange screen instead of sorting in
		// place.
		RearrangeItemActivityNew rearrange = Screens.next(items, RearrangeItemActivityNew.class);
		DragSortListView dragList = (DragSortListView) rearrange.findViewById(R.id.item_list);
		((DragSortListView.DropListener) dragList.getInputAdapter()).drop(0, 3);
		shadowOf(rearrange).clickMenuItem(1);
		waitUntil(rearrange::isFinishing);
		assertEquals("Order saved.", ShadowToast.getTextOfLatestToast());
		resume();
		assertEquals(Arrays.asList("Wipe the counters", "Clean the stove", "Take out the trash", "Wash the dishes"), titles(items));
	}

	@Test
	public void checkedItemsDisplayThenDeleteAllChecked() throws Exception {
		ItemListActivityNew items = open("Kitchen", true);
		ListView listView = pane(items).getListView();
		shadowOf(listView).clickFirstItemContainingText("Wash the dishes");
		shadowOf(listView).clickFirstItemContainingText("Clean the stove");
		Screens.idle();
		List<String> hide = Arrays.asList("Wipe the counters", "Take out the trash");
		List<String> bottom = Arrays.asList("Wipe the counters", "Take out the trash", "Wash the dishes", "Clean the stove");
		List<String> top = Arrays.asList("Wash the dishes", "Clean the stove", "Wipe the counters", "Take out the trash");
		// Options 0–3 of the display dialog, in order: hide checked, checked at the bottom,
		// checked at the top, and checked in place, with Wash and Clean checked.
		List<List<String>> shown = Arrays.asList(hide, bottom, top, KITCHEN);
		for (int option = 0; option < 4; option++) {
			shadowOf(items).clickMenuItem(5);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
			Screens.idle();
			assertEquals(shown.get(option), titles(items));
		}
		// Menu item 4 deletes all checked items after confirmation, which leaves only the two
		// unchecked ones.
		shadowOf(items).clickMenuItem(4);
		ok();
		waitUntil(() -> "Checked items deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(hide, titles(items));
	}

	/** The device turns while an order saves or checked items are deleted: the work is kept and the new screen stays. */
	@Test
	public void orderAndDeleteCheckedKeepTheirWorkWhenTheScreenTurnsMeanwhile() throws Exception {
		ItemListActivityNew items = open("Kitchen", true);
		// Menu item 14 opens the rearrange screen directly; Screens.started returns its controller
		// so it can be recreated while it saves.
		shadowOf(items).clickMenuItem(14);
		ActivityController<RearrangeItemActivityNew> rearrange = Screens.started(items, RearrangeItemActivityNew.class);
		DragSortListView dragList = (DragSortListView) rearrange.get().findViewById(R.id.item_list);
		((DragSortListView.DropListener) dragList.getInputAdapter()).drop(0, 3);
		assertFalse(Screens.turnWhileWorking(rearrange, () -> shadowOf(rearrange.get()).clickMenuItem(1)).isFinishing());
		// Row 0 (Wash the dishes) was dropped at 3, so its stored order value now exceeds that of
		// Take out the trash.
		assertTrue(item(items, "Wash the dishes").getOrder() > item(items, "Take out the trash").getOrder());

		shadowOf(pane(items).getListView()).clickFirstItemContainingText("Wipe the counters");
		Screens.idle();
		shadowOf(items).clickMenuItem(4);
		// itemsScreen may now hold a newly created activity, so the count below reads the database
		// through itemsScreen.get().
		Screens.turnWhileWorking(itemsScreen, () -> Screens.confirm(ShadowAlertDialog.getLatestAlertDialog()));
		// One of the four Kitchen items was checked and deleted, so 3 remain.
		assertEquals(3, DBHelper.getDBHelper(itemsScreen.get()).getAllItems(itemsScreen.getIntent().getStringExtra("sel_cat_link_id")).size());
	}

	@Test
	public void voiceButtonsPutWhatWasSaidIntoTheirFields() throws Exception {
		// A fake recognizer for the speech intent is registered so the voice buttons appear; with
		// none installed they stay GONE, as quickAddByTitle checks.
		Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(recognize, recognizer);
		// External storage is reported as mounted before the screens are built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ItemListActivityNew items = open("Kitchen", true);

		// Each pair below opens a screen, speaks into one voice button and checks that the best
		// match lands in that button's field.
		shadowOf(lists).clickMenuItem(3);
		Activity listName = Screens.next(lists, MyListsEditActivityNew.class);
		assertEquals("Groceries", say(listName, R.id.titlevoiceButton, R.id.titletextid, "Groceries"));
		shadowOf(categories).clickMenuItem(Menu.FIRST + 8);
		Activity fileName = Screens.next(categories, SaveListActivityNew.class);
		assertEquals("weekly chores", say(fileName, R.id.titlevoiceButton, R.id.titletextid, "weekly chores"));
		assertEquals("Garage", say(categories, R.id.voiceButton, R.id.quickAddText, "Garage"));
		assertEquals("Dust shelves", say(items, R.id.voiceButton, R.id.quickAddText, "Dust shelves"));
		shadowOf(items).clickMenuItem(1);
		ItemEditActivityNew edit = Screens.next(items, ItemEditActivityNew.class);
		assertEquals("Water plants", say(edit, R.id.titlevoiceButton, R.id.titletextid, "Water plants"));
		assertEquals("twice a week", say(edit, R.id.notesvoiceButton, R.id.notestextid, "twice a week"));
	}

	// ---- helpers ----

	/** Lists screen (after buying the upgrade when pro), Chores List, then the named category. */
	private ItemListActivityNew open(String category, boolean pro) throws Exception {
		// The pro path buys the upgrade and then starts the lists screen again, so the new screen
		// starts with the purchase already made.
		lists = Screens.startLists();
		if (pro) {
			Screens.buyUpgrade(lists);
			lists = Screens.startLists();
		}
		// Two lists, Help and Chores List, must be shown before clicking, or the click would find
		// no row.
		Screens.waitFor(Screens.listsPane(lists).getListAdapter(), 2);
		shadowOf(Screens.listsPane(lists).getListView()).clickFirstItemContainingText("Chores List");
		categories = Screens.next(lists, CategoryListActivityNew.class);
		ListFragment pane = (ListFragment) categories.getSupportFragmentManager().findFragmentById(R.id.categorylistrightpane);
		Screens.waitFor(pane.getListAdapter(), 3);
		shadowOf(pane.getListView()).clickFirstItemContainingText(category);
		// The item screen is built from the category screen's started intent, so the test holds
		// its controller instead of an activity Robolectric never creates.
		Intent intent = shadowOf(categories).getNextStartedActivityForResult().intent;
		itemsScreen = Robolectric.buildActivity(ItemListActivityNew.class, intent).setup();
		// Waits for at least one row so every caller can read titles at once.
		Screens.waitFor(pane(itemsScreen.get()).getListAdapter(), 1);
		return itemsScreen.get();
	}

	/** The item screen comes back to the front after a screen it started has closed. */
	private void resume() {
		// Screens started from here are never actually finished, so returning is replayed by
		// pausing and resuming; the assertions after each call expect the refreshed list.
		itemsScreen.pause().resume();
		Screens.idle();
	}

	/**
	 * Looks the item up in the database by the category link id from the item screen's intent;
	 * with duplicate titles the first match wins, and a missing title fails the test.
	 */
	private ItemList item(ItemListActivityNew items, String title) {
		for (ItemList item : DBHelper.getDBHelper(items).getAllItems(itemsScreen.getIntent().getStringExtra("sel_cat_link_id")))
			if (title.equals(item.getTitle()))
				return item;
		throw new AssertionError("no item " + title);
	}

	/** Picks the paste entry in a category's popup on the category screen and confirms it. */
	private static void paste(CategoryListActivityNew categories, String category) throws Exception {
		ListFragment pane = (ListFragment) categories.getSupportFragmentManager().findFragmentById(R.id.categorylistrightpane);
		// Uses the category row's own popup button; findItemContainingText takes the first row
		// whose text contains the name.
		shadowOf(pane.getListView()).findItemContainingText(category).findViewById(R.id.categorylist_button_popup).performClick();
		Screens.idle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem first = popup.getMenu().getItem(0);
		// The paste entry must be first while an item is on the clipboard; checking this avoids
		// picking another entry by position.
		assertTrue(first.getTitle().toString().startsWith("Paste item"));
		popup.getMenu().performIdentifierAction(first.getItemId(), 0);
		Screens.idle();
		ok();
		waitUntil(() -> "Pasted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast so the next paste's wait cannot be met by this paste's "Pasted
		// successfully.".
		ShadowToast.reset();
	}

	/** Presses a voice button, answers the recognizer it starts with what was said (best match first) and returns the field's text. */
	private static String say(Activity screen, int button, int field, String words) {
		assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
		screen.findViewById(button).performClick();
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
		// Two results are sent, best first; the field must end up with only the first one.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words, "something else")));
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, heard);
		return text(screen, field);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void set(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static ListFragment pane(ItemListActivityNew items) {
		return (ListFragment) items.getSupportFragmentManager().findFragmentById(R.id.itemlistrightpane);
	}

	private static List<String> titles(ItemListActivityNew items) {
		return Screens.column(pane(items).getListAdapter(), "O_TITLE");
	}

	/**
	 * Idles first so pending list changes are drawn; a title that is part of an earlier row's text
	 * matches that earlier row.
	 */
	private static View row(ItemListActivityNew items, String title) {
		Screens.idle();
		return shadowOf(pane(items).getListView()).findItemContainingText(title);
	}

	/** Opens a row's popup menu and picks the entry with the given title. */
	private static void popup(ItemListActivityNew items, String title, String entry) {
		row(items, title).findViewById(R.id.itemlist_button_popup).performClick();
		Screens.idle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// The menu title is a CharSequence, so contentEquals compares its text; an entry that
			// is not found fails the test.
			if (entry.contentEquals(item.getTitle())) {
				popup.getMenu().performIdentifierAction(item.getItemId(), 0);
				Screens.idle();
				return;
			}
		}
		throw new AssertionError("no popup entry " + entry);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void back(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished screen's intent is the one the caller started it with, so the result goes
		// to the caller's pending request.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		Screens.idle();
	}

	/**
	 * Polls every 10 ms for up to 10 s, running the main looper each time, then asserts, so a
	 * condition still false at the deadline fails the test.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Screens.idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}
}
