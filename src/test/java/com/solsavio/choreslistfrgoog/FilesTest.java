/*
 * Exercises the file features under Robolectric with external storage mounted: writing one list or
 * all lists as CSV files into the backup folder, the reminder toast when the stored backup time is
 * eight days old, importing a CSV as a new list, deleting a CSV and choosing the backup folder.
 * Tests start the app through start() or startPro(), reach screens by menu ids and list popups,
 * and poll with waitUntil() until the background work finishes. Content is compared as strings:
 * rows() reads a list through DBHelper and readAll() parses a CSV with CsvReader into the same
 * form, so a single assertEquals shows that export and import agree.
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
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.activity.BackupLocationActivity;
import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.activity.ImportListActivityNew;
import com.solsavio.choreslistfrgoog.activity.ImportListCreateActivity;
import com.solsavio.choreslistfrgoog.activity.LoginActivity;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.SaveListActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.CsvReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 12-14: export a list, export all, the weekly reminder, import, delete a CSV, backup location. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Rows whose first field is filled are categories, and the others are items under the category
	 * above them. Quoted fields carry commas, and the Music item has quote marks inside quoted
	 * fields without doubling; the import test expects them kept as written. Cola's empty notes,
	 * value and unit test the defaults.
	 */
	private static final String PARTY = "category,item,checked,notes,quantity,value,unit\n"
			+ "\"Food, drinks\",\n"
			+ ",\"Chips\",\"y\",\"salted, large\",\"3.0\",\"1.5\",\"kg (kilograms)\"\n"
			+ ",\"Cola\",\"n\",,\"2.0\",,\n"
			+ "\"Music\",\n"
			+ ",\"12\" records\",\"n\",\"the \"best\" ones\",,,\n";

	/**
	 * The default backup folder; exports that do not change the location are expected to land
	 * here.
	 */
	private File backup;
	/**
	 * Controller of the latest lists screen, kept for pause/resume in importFile() and for turning
	 * during export all.
	 */
	private ActivityController<MyListsActivityNew> listsScreen;

	@Before
	public void newInstall() {
		Screens.reset();
		// Exports need mounted storage; one test unmounts it afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backup = new File(Environment.getExternalStorageDirectory(), "solsavio");
	}

	@Test
	public void exportListFromListsScreenWritesItsCsv() throws Exception {
		MyListsActivityNew lists = start();
		popup(lists, "Chores List", "Export");
		SaveListActivityNew save = Screens.next(lists, SaveListActivityNew.class);
		assertEquals("Chores List", text(save, R.id.titletextid));
		// The default location is shown with a trailing slash.
		assertEquals(backup.getPath() + "/", text(save, R.id.backuplocid));
		shadowOf(save).clickMenuItem(Menu.FIRST);
		waitUntil(save::isFinishing);
		assertEquals("List saved.", ShadowToast.getTextOfLatestToast());
		// The file name replaces the space in "Chores List" with a hyphen.
		List<String> lines = Files.readAllLines(new File(backup, "Chores-List.csv").toPath());
		// Header, then a category row with a trailing comma, then an item row whose empty fields
		// stay empty.
		assertEquals(Arrays.asList("category,item,checked,notes,quantity,value,unit", "\"Kitchen\",",
				",\"Wash the dishes\",\"n\",,,,"), lines.subList(0, 3));
	}

	@Test
	public void exportListFromCategoryScreenUnderTypedName() throws Exception {
		MyListsActivityNew lists = start();
		ListView listView = Screens.listsPane(lists).getListView();
		shadowOf(listView).clickFirstItemContainingText("Help");
		CategoryListActivityNew categories = Screens.next(lists, CategoryListActivityNew.class);
		// Menu.FIRST + 8 on the category screen opens the save screen for that list.
		shadowOf(categories).clickMenuItem(Menu.FIRST + 8);
		SaveListActivityNew save = Screens.next(categories, SaveListActivityNew.class);
		assertEquals("Help", text(save, R.id.titletextid));
		((EditText) save.findViewById(R.id.titletextid)).setText("My  help");
		shadowOf(save).clickMenuItem(Menu.FIRST);
		waitUntil(save::isFinishing);
		assertEquals(rows("Help"), readAll(new File(backup, "My-help.csv")));
	}

	@Test
	public void exportAllWritesOneCsvPerList() throws Exception {
		MyListsActivityNew lists = start();
		// Item 2 asks to export all; ok() confirms, and the work ends with the toast awaited
		// below.
		shadowOf(lists).clickMenuItem(2);
		ok();
		waitUntil(() -> "All lists were saved to the backup location.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(rows("Help"), readAll(new File(backup, "Help.csv")));
		assertEquals(rows("Chores List"), readAll(new File(backup, "Chores-List.csv")));
	}

	@Test
	public void weeklyBackupReminder() throws Exception {
		start();
		assertNull(ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("j_clf_checklist").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Moves the stored value under key l_b back 8 days, 8 * 24 * 3600 * 1000 = 691200000 ms,
		// so the next start finds the backup overdue.
		db.execSQL("UPDATE clf_settings SET SE_VALUE = ? WHERE SE_KEY = 'l_b'", new Object[] { System.currentTimeMillis() - 8L * 24 * 3600 * 1000 });
		db.close();
		start();
		assertEquals("Your lists have not been backed up for a week. Use Export all to back them up.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		start();
		// A third start shows no toast, so the reminder does not repeat on every start.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importOffersThePurchaseWhenNotBought() throws Exception {
		MyListsActivityNew lists = start();
		shadowOf(lists).clickMenuItem(1);
		// Import without the upgrade shows the upgrade offer instead of the import screen.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgradeoptiontitle), title());
	}

	/** Done when an exported list, imported under a new name as a new user would, shows the same content. */
	@Test
	public void importThenExportThenImportUnderNewNameGivesTheSameList() throws Exception {
		MyListsActivityNew lists = startPro();
		backup.mkdir();
		write(new File(backup, "Party-2024.csv"), PARTY);
		// null keeps the offered name: the file Party-2024.csv is listed and offered as "Party
		// 2024".
		importFile(lists, "Party 2024", null);
		// "y" becomes true, an empty note or unit becomes null, and an empty quantity or value
		// becomes -1999999.0.
		assertEquals(Arrays.asList("Food, drinks", "Chips|true|salted, large|3.0|1.5|kg (kilograms)", "Cola|false|null|2.0|-1999999.0|null",
				"Music", "12\" records|false|the \"best\" ones|-1999999.0|-1999999.0|null"), rows("Party 2024"));

		popup(lists, "Party 2024", "Export");
		SaveListActivityNew save = Screens.next(lists, SaveListActivityNew.class);
		((EditText) save.findViewById(R.id.titletextid)).setText("Party copy");
		shadowOf(save).clickMenuItem(Menu.FIRST);
		waitUntil(save::isFinishing);

		// Re-import the exported copy under a third name; it must match the first import row for
		// row.
		importFile(lists, "Party copy", "Party again");
		assertEquals(rows("Party 2024"), rows("Party again"));
	}

	/** The device turns while an export, an import or an export of all runs: the work is kept and the new screen stays. */
	@Test
	public void exportAndImportKeepTheirWorkWhenTheScreenTurnsMeanwhile() throws Exception {
		MyListsActivityNew lists = startPro();
		popup(lists, "Help", "Export");
		ActivityController<SaveListActivityNew> save = Screens.started(lists, SaveListActivityNew.class);
		// The turn comes while the save runs; the file is still written and the recreated screen
		// stays open.
		Screens.turnWhileWorking(save, () -> shadowOf(save.get()).clickMenuItem(Menu.FIRST));
		assertFalse(save.get().isFinishing());
		assertEquals(rows("Help"), readAll(new File(backup, "Help.csv")));

		shadowOf(lists).clickMenuItem(1);
		ImportListActivityNew imports = Screens.next(lists, ImportListActivityNew.class);
		ListView listView = (ListView) imports.findViewById(android.R.id.list);
		shadowOf(listView).performItemClick(shadowOf(listView).findIndexOfItemContainingText("Help"));
		ActivityController<ImportListCreateActivity> create = Screens.started(imports, ImportListCreateActivity.class);
		((EditText) create.get().findViewById(R.id.titletextid)).setText("Help again");
		Screens.turnWhileWorking(create, () -> shadowOf(create.get()).clickMenuItem(Menu.FIRST));
		assertFalse(create.get().isFinishing());
		assertEquals(rows("Help"), rows("Help again"));

		shadowOf(lists).clickMenuItem(2);
		// Confirms the export-all dialog while the lists screen turns; the files are still
		// written.
		Screens.turnWhileWorking(listsScreen, () -> Screens.confirm(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(rows("Help again"), readAll(new File(backup, "Help-again.csv")));
	}

	@Test
	public void importScreenDeletesACsvAndShowsWhenNoneAreLeft() throws Exception {
		MyListsActivityNew lists = startPro();
		backup.mkdir();
		write(new File(backup, "Old.csv"), PARTY);
		shadowOf(lists).clickMenuItem(1);
		ImportListActivityNew imports = Screens.next(lists, ImportListActivityNew.class);
		ListView listView = (ListView) imports.findViewById(android.R.id.list);
		View row = shadowOf(listView).findItemContainingText("Old");
		// The row's delete button asks first; ok() confirms before the file is removed.
		row.findViewById(R.id.importlistrowdelete).performClick();
		ok();
		assertFalse(new File(backup, "Old.csv").exists());
		assertEquals("List deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, listView.getAdapter().getCount());
	}

	@Test
	public void backupLocationChangedFromListsMenuIsUsedByExportsAndResetOffersTheDefault() throws Exception {
		MyListsActivityNew lists = start();
		// Item 7 opens the backup location screen.
		shadowOf(lists).clickMenuItem(7);
		BackupLocationActivity location = Screens.next(lists, BackupLocationActivity.class);
		assertEquals(backup.getPath() + "/", text(location, R.id.titletextid));
		File other = new File(Environment.getExternalStorageDirectory(), "other");
		((EditText) location.findViewById(R.id.titletextid)).setText(other.getPath());
		shadowOf(location).clickMenuItem(Menu.FIRST);
		assertTrue(location.isFinishing());
		// The stored path gains a trailing slash.
		assertEquals(other.getPath() + "/", DBHelper.getDBHelper(lists).getCurrentExportPath());

		shadowOf(lists).clickMenuItem(2);
		ok();
		// Export all now writes into the new folder.
		waitUntil(() -> new File(other, "Help.csv").exists() && ShadowToast.getTextOfLatestToast() != null);

		shadowOf(lists).clickMenuItem(7);
		location = Screens.next(lists, BackupLocationActivity.class);
		// Menu.FIRST + 2 puts the default folder back into the field.
		shadowOf(location).clickMenuItem(Menu.FIRST + 2);
		assertEquals(backup.getPath() + "/", text(location, R.id.titletextid));
	}

	@Test
	public void backupLocationChangedFromImportScreenRefreshesTheFilesShown() throws Exception {
		MyListsActivityNew lists = startPro();
		File other = new File(Environment.getExternalStorageDirectory(), "other");
		other.mkdir();
		write(new File(other, "Elsewhere.csv"), PARTY);
		shadowOf(lists).clickMenuItem(1);
		ImportListActivityNew imports = Screens.next(lists, ImportListActivityNew.class);
		ListView listView = (ListView) imports.findViewById(android.R.id.list);
		// Only the default folder is read at first, so the file in the other folder is not listed
		// and the empty text explains why.
		assertEquals(0, listView.getAdapter().getCount());
		assertEquals("No saved lists were found in the backup location.", text(imports, android.R.id.empty));

		shadowOf(imports).clickMenuItem(Menu.FIRST + 2);
		BackupLocationActivity location = Screens.next(imports, BackupLocationActivity.class);
		((EditText) location.findViewById(R.id.titletextid)).setText(other.getPath());
		shadowOf(location).clickMenuItem(Menu.FIRST);
		// The location screen's result is passed to the import screen by hand, which then reloads
		// and lists the file.
		shadowOf(imports).receiveResult(new Intent(imports, BackupLocationActivity.class), shadowOf(location).getResultCode(), null);
		assertEquals(1, listView.getAdapter().getCount());
	}

	@Test
	public void importStopsAtABlankLineKeepingTheRowsBeforeIt() throws Exception {
		MyListsActivityNew lists = startPro();
		backup.mkdir();
		// The blank line follows row x; the rows after it never reach the list.
		write(new File(backup, "Broken.csv"), "category,item\n\"A\",\n,\"x\",\"n\"\n\n\"B\",\n,\"y\",\"n\"\n");
		shadowOf(lists).clickMenuItem(1);
		ImportListActivityNew imports = Screens.next(lists, ImportListActivityNew.class);
		shadowOf((ListView) imports.findViewById(android.R.id.list)).performItemClick(0);
		ImportListCreateActivity create = Screens.next(imports, ImportListCreateActivity.class);
		shadowOf(create).clickMenuItem(Menu.FIRST);
		// Import ends with the "Create failed" alert and the screen stays open, yet the list
		// exists with the rows read before the blank line.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Create failed".equals(title()));
		assertFalse(create.isFinishing());
		assertEquals(Arrays.asList("A", "x|false|null|-1999999.0|-1999999.0|null"), rows("Broken"));
	}

	@Test
	public void fileNamesAndPathsAreValidatedAndAnExistingFileIsReplacedOnlyWhenConfirmed() throws Exception {
		MyListsActivityNew lists = start();
		popup(lists, "Help", "Export");
		SaveListActivityNew save = Screens.next(lists, SaveListActivityNew.class);
		((EditText) save.findViewById(R.id.titletextid)).setText("  ");
		shadowOf(save).clickMenuItem(Menu.FIRST);
		assertEquals("Name missing", title());
		((EditText) save.findViewById(R.id.titletextid)).setText("a/b");
		shadowOf(save).clickMenuItem(Menu.FIRST);
		assertEquals("Invalid name", title());
		((EditText) save.findViewById(R.id.titletextid)).setText("Help");
		((EditText) save.findViewById(R.id.backuplocid)).setText("bad:place");
		shadowOf(save).clickMenuItem(Menu.FIRST);
		assertEquals("Invalid folder", title());
		assertFalse(save.isFinishing());
		assertFalse(backup.exists());

		backup.mkdir();
		write(new File(backup, "Help.csv"), "old");
		((EditText) save.findViewById(R.id.backuplocid)).setText(backup.getPath());
		// An existing file asks before it is replaced; ok() lets the export overwrite it.
		shadowOf(save).clickMenuItem(Menu.FIRST);
		assertEquals("File already exists", title());
		ok();
		waitUntil(save::isFinishing);
		assertEquals(rows("Help"), readAll(new File(backup, "Help.csv")));

		shadowOf(lists).clickMenuItem(7);
		BackupLocationActivity location = Screens.next(lists, BackupLocationActivity.class);
		((EditText) location.findViewById(R.id.titletextid)).setText("/sdcard/a*b");
		shadowOf(location).clickMenuItem(Menu.FIRST);
		assertEquals("Invalid folder", title());
		assertFalse(location.isFinishing());
		assertEquals(backup.getPath() + "/", DBHelper.getDBHelper(lists).getCurrentExportPath());
	}

	@Test
	public void withoutWritableStorageExportsAlertAndImportCannotReadTheFolder() throws Exception {
		MyListsActivityNew lists = startPro();
		// Unmounted storage makes export all and a single export alert instead of starting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(lists).clickMenuItem(2);
		assertEquals("Storage not available", title());
		// Clears the first alert so title() reads the one from the popup export.
		ShadowAlertDialog.reset();
		popup(lists, "Help", "Export");
		assertEquals("Storage not available", title());
		shadowOf(lists).clickMenuItem(1);
		ImportListActivityNew imports = Screens.next(lists, ImportListActivityNew.class);
		// The import screen's empty text reports that the folder could not be read.
		assertEquals("Unable to read the backup location.", text(imports, android.R.id.empty));
	}

	/** LoginActivity as the launcher starts it, then the lists screen it opens, kept to come back to. */
	private MyListsActivityNew start() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Builds the lists screen from the intent that LoginActivity started for a result, as the
		// launcher flow would.
		listsScreen = Robolectric.buildActivity(MyListsActivityNew.class, shadowOf(login).getNextStartedActivityForResult().intent).setup();
		MyListsActivityNew lists = listsScreen.get();
		// Waits until the lists pane's adapter holds two entries.
		Screens.waitFor(Screens.listsPane(lists).getListAdapter(), 2);
		return lists;
	}

	private MyListsActivityNew startPro() throws Exception {
		// The menu shows the upgrade only on a newly started lists screen, so start() runs twice.
		Screens.buyUpgrade(start());
		return start();
	}

	/** Import screen, the row of the file, the create screen under the given name (null keeps the offered one), Save. */
	private void importFile(MyListsActivityNew lists, String shown, String newName) throws Exception {
		shadowOf(lists).clickMenuItem(1);
		ImportListActivityNew imports = Screens.next(lists, ImportListActivityNew.class);
		ListView listView = (ListView) imports.findViewById(android.R.id.list);
		int position = shadowOf(listView).findIndexOfItemContainingText(shown);
		shadowOf(listView).performItemClick(position);
		ImportListCreateActivity create = Screens.next(imports, ImportListCreateActivity.class);
		assertEquals(shown, text(create, R.id.titletextid));
		if (newName != null)
			((EditText) create.findViewById(R.id.titletextid)).setText(newName);
		shadowOf(create).clickMenuItem(Menu.FIRST);
		waitUntil(create::isFinishing);
		assertEquals("List created.", ShadowToast.getTextOfLatestToast());
		// Passing the create screen's result to the import screen makes it finish.
		shadowOf(imports).receiveResult(new Intent(imports, ImportListCreateActivity.class), shadowOf(create).getResultCode(), null);
		assertTrue(imports.isFinishing());
		ListAdapter listed = Screens.listsPane(lists).getListAdapter();
		int before = listed.getCount();
		// Pause and resume make the lists screen reload; the wait then expects exactly one more
		// list than before.
		listsScreen.pause().resume();
		Screens.waitFor(listed, before + 1);
		assertTrue(Screens.column(listed, "O_TITLE").contains(newName != null ? newName : shown));
	}

	private static void popup(MyListsActivityNew lists, String list, String entry) {
		ListView listView = Screens.listsPane(lists).getListView();
		// Opens the popup of the first row containing the list name.
		shadowOf(listView).findItemContainingText(list).findViewById(R.id.mylists_button_popup).performClick();
		Screens.idle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// Picks the entry by its title and runs its action; an entry that is not found fails
			// the test.
			if (entry.contentEquals(item.getTitle())) {
				popup.getMenu().performIdentifierAction(item.getItemId(), 0);
				return;
			}
		}
		throw new AssertionError("no popup entry " + entry);
	}

	private static List<String> rows(String listName) {
		DBHelper dbh = DBHelper.getDBHelper(RuntimeEnvironment.getApplication());
		for (MyList list : dbh.getAllLists()) {
			if (list.getTitle().equals(listName)) {
				List<String> out = new ArrayList<String>();
				for (FileRow row : dbh.getAllCategoriesAndItems(list.getMyListsLinkId()))
					out.add(row.getCategory() != null ? row.getCategory() : row.getItem() + "|" + row.isChecked() + "|" + row.getNotes()
							+ "|" + row.getQuantity() + "|" + row.getMeasurementAmount() + "|" + row.getMeasurementUnit());
				return out;
			}
		}
		throw new AssertionError("no list " + listName);
	}

	/** The rows of a CSV as the import would take them, in the form rows() gives. */
	private static List<String> readAll(File file) throws Exception {
		List<String> out = new ArrayList<String>();
		CsvReader reader = new CsvReader(new FileReader(file));
		// The first read skips the header line.
		String[] line = reader.readNext();
		while ((line = reader.readNext()) != null) {
			// A filled first field marks a category row.
			if (!line[0].isEmpty()) {
				out.add(line[0]);
			} else {
				// Maps "y" to true and empty fields to null or -1999999.0, the forms rows() gives
				// for an import, so exported files can be compared to lists directly.
				out.add(line[1] + "|" + "y".equals(line[2]) + "|" + (line[3].isEmpty() ? null : line[3]) + "|" + (line[4].isEmpty() ? "-1999999.0" : line[4])
						+ "|" + (line[5].isEmpty() ? "-1999999.0" : line[5]) + "|" + (line[6].isEmpty() ? null : line[6]));
			}
		}
		reader.close();
		return out;
	}

	private static void write(File file, String text) throws Exception {
		// try-with-resources closes the writer, so the file is complete before the app reads it.
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String title() {
		// The title of the newest AlertDialog shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void ok() {
		// Taps the positive button of the newest alert, then idles so its action runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls for up to 10000 ms every 10 ms, idling the main looper, then fails with "timed
		// out" if the condition still does not hold.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < deadline) {
			Screens.idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.call());
	}
}
