/*
 * Lets callers refresh all shown data and reach the hosting Activity.
 */
package com.solsavio.choreslistfrgoog.model;

import android.app.Activity;

public interface ISyncableFragment {
	public void refreshAll();
	public Activity getActivity();
}
