/*
 * Acts as the hub for one list's categories. It hosts left and right pane fragments and starts
 * child screens (share, category edit, item list, rearrange, save list, speech input), each under
 * its own request code, whose results onActivityResult routes. Result 23 from a child makes it
 * call callMyListsActivity, which sets 23 on itself and finishes, so that code passes back through
 * each screen in the stack; 147 is relayed the same way whatever the request. The same access
 * check as the other screens closes it on resume when DBHelper refuses access.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.CategoryListActivityLeftPaneFragment;
import com.solsavio.choreslistfrgoog.fragments.CategoryListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.ArrayList;

public class CategoryListActivityNew extends ActionBarActivity {

	/**
	 * Marks a close forced by the access check, so onPause does not call updateLastAccessed during
	 * that finish().
	 */
	private boolean accessDenied = false;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_list_activity_new);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if ( ! accessDenied ) {
			DBHelper dbHelper = DBHelper.getDBHelper(this);
			dbHelper.updateLastAccessed();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		DBHelper dbHelper = DBHelper.getDBHelper(this);
		if ( ! dbHelper.isAccessGranted() ) {

			accessDenied = true;
			finish();

		}

	}

	// Refresh cursor in left pane
	public void refreshCursorInLeftPane() {

		// The left pane is found by its layout id, and the cast assumes it is a
		// CategoryListActivityLeftPaneFragment.
		CategoryListActivityLeftPaneFragment categoryListLeftPaneFragment;
		categoryListLeftPaneFragment = (CategoryListActivityLeftPaneFragment) getSupportFragmentManager().findFragmentById(R.id.categorylistleftpane);
		categoryListLeftPaneFragment.refreshCursor();

	}

	public void callMyListsActivity() {

		setResult(23);
		finish();

	}

	public void callCloudLoginActivity() {

		setResult(68);
		finish();

	}

	public void callShareListActivity(String sel_mylists_link_id) {

		Intent i = new Intent(this, ShareListActivityNew.class);
		i.putExtra("sel_mylists_link_id",sel_mylists_link_id);
		startActivityForResult(i, 67);

	}
	
	public void callCategoryListActivity(String sel_mylists_link_id) {

		// The list link id travels back in the result Intent with code 22, so the launching
		// activity receives it along with the code.
		Intent data = new Intent();
		data.putExtra("sel_mylists_link_id",sel_mylists_link_id);
		setResult( 22, data);
		finish();

	}	

	public void callCategoryEditActivity(String cat_id, String cat_def_title, String sel_mylists_link_id) {

		Intent i = new Intent(this, CategoryEditActivityNew.class);
		// Each optional extra is added only when GeneralUtility.isValid accepts it, so a rejected
		// id or title is left out of the Intent rather than sent; the list link id is always
		// passed.
		if ( GeneralUtility.isValid(cat_id) ) {
			i.putExtra("sel_cat_id", cat_id);
		}
		i.putExtra("sel_mylists_link_id",sel_mylists_link_id);
		if ( GeneralUtility.isValid(cat_def_title) ) {
			i.putExtra("sel_cat_def_title", cat_def_title);
		}
		startActivityForResult(i,45);

	}

	public void callItemListActivity(Category category) {

		Intent i = new Intent(this,ItemListActivityNew.class);
		i.putExtra("sel_cat_id",category.getId());
		i.putExtra("sel_cat_link_id",category.getCategoryLinkId());
		i.putExtra("sel_cat_title",category.getTitle());
		i.putExtra("sel_mylists_link_id",category.getMyListsLinkId());			

		// A failure to start the item list is logged and swallowed, leaving this screen open.
		try {
			this.startActivityForResult(i, 25);
		}
		catch (Exception e) {
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}

	}

	public void callRearrangeActivity(String sel_mylists_link_id, String sel_mylists_title) {

		Intent i = new Intent(this, RearrangeCategoryActivityNew.class);
		i.putExtra("sel_mylists_link_id",sel_mylists_link_id);
		i.putExtra("sel_mylists_title",sel_mylists_title);
		startActivityForResult(i, 29);

	}

	public void callSaveListActivity(String myListsLinkId, String listTitle) {

		Intent i = new Intent(this, SaveListActivityNew.class);
		i.putExtra("def_list_name",listTitle);
		i.putExtra("sel_mylists_link_id",myListsLinkId);
		i.putExtra("cal_activity",3);
		startActivityForResult(i, 43);

	}	
	
	public void callSpeechRecognitionIntent() {

		// If no app can handle the recognize action the start throws, and the catch shows an alert
		// instead.
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, 30);
		}
		catch (Exception e) {
			displayNeedSpeechRecognitionSoftware();
		}

	}

	private void displayNeedSpeechRecognitionSoftware() {

		// display alert indicating that a speech recognition software needs
		// to be installed
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertneedspeechapptitle).setMessage(R.string.alertneedspeechapp)
					   .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();

	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Checked before the request code, so a 147 from any child, even one under a request code
		// not listed below, closes this screen and passes 147 on to its own caller.
		if ( resultCode == 147) {

				// Pass the result on to the calling activity
				setResult(147);
				finish();

		}
		else if ( requestCode == 25 ) {

			switch ( resultCode ) {

				case 23: {

					callMyListsActivity();
					break;

				}
				// Result 26 carries a category in its extras; the category is rebuilt and the item
				// list opened again for it, so one item list can hand over to another. A missing
				// sel_cat_id reads as 0 from Bundle.getLong, and with no extras nothing opens.
				case 26: {

					Bundle sel_category_info = data.getExtras();
					if ( sel_category_info != null ) {

						Category category = new Category();
						category.setId(sel_category_info.getLong("sel_cat_id"));
						category.setCategoryLinkId(sel_category_info.getString("sel_cat_link_id"));
						category.setTitle(sel_category_info.getString("sel_cat_title"));
						category.setMyListsLinkId(sel_category_info.getString("sel_mylists_link_id"));
						callItemListActivity(category);

					}

					break;

				}

			}

		}
		else if ( requestCode == 29 ) {

			switch ( resultCode ) {

				case 23: {

					callMyListsActivity();
					break;

				}

			}

		}
		else if ( requestCode == 30) {

			if ( resultCode == Activity.RESULT_OK ) {

				// Only the first recognizer candidate goes to the right-pane fragment; a null or
				// empty list is ignored.
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if ((matches != null) && ( matches.size() > 0 )) {

					CategoryListActivityRightPaneFragment categoryListFragment;
					categoryListFragment = (CategoryListActivityRightPaneFragment) getSupportFragmentManager().findFragmentById(R.id.categorylistrightpane);
					categoryListFragment.applySpeechRecognizerResult(matches.get(0));

				}

			}
		}
		else if ( requestCode == 43 ) {

			switch ( resultCode ) {

				case 23: {

					// Return to my list activity
					callMyListsActivity();
					break;

				}
				default: {

					break;

				}

			}

		}
		else if ( requestCode == 45 ) {

			switch ( resultCode ) {

				case 23: {

					// Return to my list activity
					callMyListsActivity();
					break;

				}
				default: {

					break;

				}

			}

		}
		else if ( requestCode == 146) {

			// The result for request 146 is forwarded to the purchasing helper, and dropped when
			// getSolsavioPurchasingHelper returns null.
			final SolsavioPurchasingHelper solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper();
			if ( solsavioPurchasingHelper != null ) {
				solsavioPurchasingHelper.onActivityResult(requestCode, resultCode, data);
			}

		}
		else if ( requestCode == 67 ) {

			switch ( resultCode ) {

				case 23: {

					// Return to my list activity
					callMyListsActivity();
					break;

				}
				default: {

					break;

				}

			}

		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch ( item.getItemId() ) {
			// Up in the action bar just finishes, setting no result code, unlike
			// callMyListsActivity; other items go to the superclass.
			case android.R.id.home: {
				finish();
				result = true;
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

}
