// Stand-in for appcompat-v7's ActionBarActivity: a support-v4 FragmentActivity whose
// getSupportActionBar() hands back the platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		// Gives the platform bar, unlike appcompat's own ActionBar.
		return getActionBar();
	}
}
