/*
 * Checks that the lists screen's pane ends up showing exactly "Help" then "Chores List" in
 * O_TITLE. Screens.reset runs before each test, so the check starts from that reset state.
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newInstall() {
		Screens.reset();
	}

	@Test
	public void newInstallStartsOnListsScreenWithHelpAndChoresList() throws Exception {
		MyListsActivityNew activity = Screens.startLists();
		ListAdapter lists = Screens.listsPane(activity).getListAdapter();
		// Waits until the adapter holds two rows before the titles are read.
		Screens.waitFor(lists, 2);
		assertEquals(Arrays.asList("Help", "Chores List"), Screens.column(lists, "O_TITLE"));
	}

}
