package com.solsavio.choreslistfrgoog.db;

/**
 * Remembers which loaders show stale data. Loader ids: 0 lists, 1 categories, 2 items (right
 * panes), 3 lists in the categories screen's left pane, 4 categories in the items screen's left
 * pane.
 */
public class LoaderRefreshManager {
	
	/**
	 * Indexed by loader id, so only ids 0 to 4 are valid. Any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final boolean[] refreshNeeded = new boolean[5];
	
	public static void everythingWasModified() {
		for (int i = 0; i < refreshNeeded.length; i++) {
			refreshNeeded[i] = true;
		}
	}
	
	public static void itemsViewWasModified() {
		// Only the two item loaders are marked. The list and category loaders keep their state.
		refreshNeeded[2] = true;
		refreshNeeded[4] = true;
	}
	
	public static boolean doINeedRefresh(int loaderId) {
		return refreshNeeded[loaderId];
	}
	
	public static void restartComplete(int loaderId) {
		// Call this after the loader restarts, so the next check does not restart it again.
		refreshNeeded[loaderId] = false;
	}
}
