/*
 * Hosts the item list of one category in two panes, a left pane that refreshes from a cursor and a
 * right pane for entry, and acts as their gateway to other screens. Rearranging (28), speech input
 * (30) and item editing (31) are launched for result; replies 22 and 23 are relayed upward with
 * the same code. Result 147 from any child is forwarded before any other check, and request 146
 * goes to the purchasing helper. Switching category is left to the caller: callItemListActivity
 * returns the category's fields with result 26. Access gating through DBHelper matches the other
 * screens.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.ItemListActivityLeftPaneFragment;
import com.solsavio.choreslistfrgoog.fragments.ItemListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.ArrayList;

public class ItemListActivityNew extends ActionBarActivity 
{
	private boolean accessDenied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item_list_activity_new);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed = false;

		switch (item.getItemId()) 
		{
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return(consumed);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		if(accessDenied == false)
		{
			DBHelper.getDBHelper(this).updateLastAccessed();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();        

		if(DBHelper.getDBHelper(this).isAccessGranted() == false)
		{
			accessDenied = true;
			finish();
		}
	}

	/**
	 * Makes the left pane re-query its cursor; the cast relies on the layout placing that fragment
	 * at itemlistleftpane.
	 */
	public void refreshCursorInLeftPane()
	{
		ItemListActivityLeftPaneFragment itemListActivityLeftPaneFragment = (ItemListActivityLeftPaneFragment)getSupportFragmentManager().findFragmentById(R.id.itemlistleftpane);
		itemListActivityLeftPaneFragment.refreshCursor();
	}

	public void callMyListsActivity()
	{
		setResult(23);
		finish();
	}

	/**
	 * Result 22 asks the caller to go back to the previous category list.
	 */
	public void callPreviousCategoryListActivity()
	{
		setResult(22);
		finish();
	}

	/**
	 * No new screen is started here: the chosen category's id, link id, title and list link id go
	 * back with result 26, and this screen finishes so that the caller can open the list for that
	 * category.
	 */
	public void callItemListActivity(Category selCategory)
	{
		final Intent itemListActivityIntent = new Intent();

		itemListActivityIntent.putExtra("sel_cat_id", selCategory.getId());
		itemListActivityIntent.putExtra("sel_cat_link_id", selCategory.getCategoryLinkId());
		itemListActivityIntent.putExtra("sel_cat_title", selCategory.getTitle());
		itemListActivityIntent.putExtra("sel_mylists_link_id", selCategory.getMyListsLinkId());

		setResult(26, itemListActivityIntent);
		finish();
	}	

	/**
	 * Starts free-form recognition under request 30; if starting throws, an alert is shown instead
	 * of the exception escaping.
	 */
	public void callSpeechRecognitionIntent()
	{
		try
		{
			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(speechRecognizerIntent, 30);
		}
		catch(Exception e)
		{
			displayNeedSpeechRecognitionSoftware();
		}
	}	

	private void displayNeedSpeechRecognitionSoftware()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.alertneedspeechapptitle)
		.setMessage(R.string.alertneedspeechapp)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, null).show();
	}

	public void callRearrangeActivity(String _selMyListsLinkId, String _selCatLinkId, String _selcatTitle)
	{
		final Intent rearrangeItemIntent = new Intent(this, RearrangeItemActivityNew.class);

		rearrangeItemIntent.putExtra("sel_mylists_link_id", _selMyListsLinkId);
		rearrangeItemIntent.putExtra("sel_cat_link_id", _selCatLinkId);
		rearrangeItemIntent.putExtra("sel_cat_title", _selcatTitle);

		startActivityForResult(rearrangeItemIntent, 28);
	}

	/**
	 * At most one of the three item ids is sent, in priority order: the item to edit, else the
	 * item to insert after, else the item to insert before. For example, when both _selItemId and
	 * _addAfterThisItemId are valid, only sel_item_id is sent. Ids that GeneralUtility.isValid
	 * rejects are not put at all, so the editor finds the extra missing.
	 */
	public void callItemEditActivity(String _selItemId, String _selCatLinkId, String _selMyListsLinkId, 
			String _quickText, String _selcatTitle, String _addAfterThisItemId, String _addBeforeThisItemId)
	{
		final Intent itemEditIntent = new Intent(this, ItemEditActivityNew.class);

		if(GeneralUtility.isValid(_selItemId))
		{
			itemEditIntent.putExtra("sel_item_id", _selItemId);
		}
		else if(GeneralUtility.isValid(_addAfterThisItemId))
		{
			itemEditIntent.putExtra("sel_add_after_item_id", _addAfterThisItemId);
		}
		else if(GeneralUtility.isValid(_addBeforeThisItemId))
		{
			itemEditIntent.putExtra("sel_add_before_item_id", _addBeforeThisItemId);
		}

		// The category link id, list link id and category title are put on every call, whatever
		// their value.
		itemEditIntent.putExtra("sel_item_cat_link_id", _selCatLinkId);
		itemEditIntent.putExtra("sel_mylists_link_id", _selMyListsLinkId);

		// Text already typed in the entry field becomes the default title only when
		// GeneralUtility.isValid accepts it.
		if(GeneralUtility.isValid(_quickText))
		{
			itemEditIntent.putExtra("sel_item_def_title", _quickText);
		}

		itemEditIntent.putExtra("sel_cat_title", _selcatTitle);

		startActivityForResult(itemEditIntent, 31);
	}	

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base class runs first; in the support library it delivers results of requests that
		// fragments started.
		super.onActivityResult(requestCode, resultCode, data);

		// Checked before the request code, so whichever child sends 147, this screen passes it to
		// its caller unchanged and closes.
		if(resultCode == 147)
		{
			setResult(147);
			finish();
		}
		else if(requestCode == 28)
		{
			// The rearrange and edit screens reply in the same way: 22 or 23 is relayed with the
			// same code, and any other code keeps this screen open.
			switch(resultCode)
			{
			case 22:
				callPreviousCategoryListActivity();
				break;
			case 23:
				callMyListsActivity();
				break;
			default:
				break;
			}
		}
		else if(requestCode == 30)
		{
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				// A null or empty match list is ignored; otherwise the top match goes to the
				// right-pane fragment at itemlistrightpane.
				if((matches != null) && (matches.size() > 0))
				{
					ItemListActivityRightPaneFragment itemListActivityRightPaneFragment = (ItemListActivityRightPaneFragment)(getSupportFragmentManager().findFragmentById(R.id.itemlistrightpane));
					itemListActivityRightPaneFragment.applySpeechRecognizerResult(matches.get(0));
				}
			}
		}
		else if(requestCode == 31)
		{
			switch(resultCode)
			{
			case 22:
				callPreviousCategoryListActivity();
				break;
			case 23:
				callMyListsActivity();
				break;
			default:
				break;
			}
		} 
		else if(requestCode == 146)
		{
			// Request 146 is not started in this class; the no-argument getter is checked for
			// null, and when no helper exists the result is dropped.
			SolsavioPurchasingHelper solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper();

			if(solsavioPurchasingHelper != null)
			{
				solsavioPurchasingHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
