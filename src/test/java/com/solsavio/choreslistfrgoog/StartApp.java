/*
 * Opens the lists screen under Robolectric and waits on its right pane's adapter through
 * Screens.waitFor. It prints the action bar title and the O_TITLE of each list row, then draws the
 * window's decor view into a bitmap and writes it to target/lists-screen.png.
 */
package com.solsavio.choreslistfrgoog;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.fragments.MyListsActivityRightPaneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: runs the app in its host as the launcher does and shows its lists screen (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MyListsActivityNew activity = Screens.startLists();
		MyListsActivityRightPaneFragment pane = Screens.listsPane(activity);
		Screens.waitFor(pane.getListAdapter(), 1);
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		for (String title : Screens.column(pane.getListAdapter(), "O_TITLE"))
			System.out.println("List: " + title);
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode on the class
		// makes the Canvas render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/lists-screen.png")) {
			// compress returns false when the PNG cannot be written, which fails the test; PNG is
			// lossless, so the quality of 100 is ignored.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Screenshot: target/lists-screen.png");
	}
}
