/*
 * Hosts the lists home screen, which its right-pane fragment drives, and launches child screens
 * for sharing, category lists, cloud account tasks and rearranging. Replies are routed by request
 * code. The category list (290) or share screen (67) returning 22 with a sel_mylists_link_id extra
 * reopens the category list for that id, and 68 from the category list opens cloud login. Replies
 * from cloud login (46) and account creation (48) notify the fragment or open the next cloud
 * screen. Result 147 from any child is forwarded before these checks, and refused access on resume
 * sends 21 back to LoginActivity.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.MyListsActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;

public class MyListsActivityNew extends ActionBarActivity 
{
	/**
	 * Set when onResume finds access refused, so onPause then skips updateLastAccessed.
	 */
	private boolean accessDenied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mylists_activity_new);
	}

	private void alertBetaExpiration() 
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.betaverstiontitle)
		.setMessage(getResources().getText(R.string.betaverstiontext))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Runs whenever this screen is destroyed, including after it finishes with result 21 or
		// 147.
		DBHelper.cleanup();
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

		// Setting 21 before finish makes LoginActivity show its password form instead of finishing
		// itself.
		if(DBHelper.getDBHelper(this).isAccessGranted() == false)
		{
			accessDenied = true;
			setResult(21);
			finish();
		}
	}

	public void callShareListActivity(String _selMyListsLinkId)
	{
		final Intent shareListIntent = new Intent(this, ShareListActivityNew.class);
		shareListIntent.putExtra("sel_mylists_link_id", _selMyListsLinkId);
		// Request 67 routes the share screen's reply to its own branch of onActivityResult.
		startActivityForResult(shareListIntent, 67);
	}

	public void callCategoryListActivity(String _selMyListsLinkId)
	{
		final Intent categoryListIntent = new Intent(this, CategoryListActivityNew.class);
		categoryListIntent.putExtra("sel_mylists_link_id", _selMyListsLinkId);

		// A failure to start is logged under tag uc_unable_tolocate and then swallowed, and this
		// screen stays as it is; the cloud launchers below do the same.
		try
		{
			startActivityForResult(categoryListIntent, 290);
		}
		catch(Exception e)
		{
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}
	}

	public void callCloudLoginActivity()
	{
		final Intent cloudLoginIntent = new Intent(this, CloudLoginActivity.class);

		try
		{
			startActivityForResult(cloudLoginIntent, 46);
		}
		catch(Exception e)
		{
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}
	}

	public void callCloudChangePasswordActivity()
	{
		final Intent cloudChangePasswordIntent = new Intent(this, CloudChangePasswordActivity.class);

		try
		{
			// Started without a request code, so no reply reaches onActivityResult; the
			// forgot-password and rearrange screens are started the same way.
			startActivity(cloudChangePasswordIntent);
		}
		catch(Exception e)
		{
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}
	}

	public void callCloudUpdateLocalPasswordActivity()
	{
		final Intent cloudUpdateLocalPasswordIntent = new Intent(this, CloudUpdateLocalPasswordActivity.class);

		try
		{
			startActivityForResult(cloudUpdateLocalPasswordIntent, 52);
		}
		catch(Exception e)
		{
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}
	}

	public void callCloudCreateAccountActivity()
	{
		final Intent cloudCreateAccountIntent = new Intent(this, CloudCreateAccountActivity.class);

		try
		{
			startActivityForResult(cloudCreateAccountIntent, 48);
		}
		catch(Exception e)
		{
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}
	}

	public void callCloudForgotPasswordActivity()
	{
		final Intent cloudForgotPasswordIntent = new Intent(this, CloudForgotPasswordActivity.class);

		try
		{
			startActivity(cloudForgotPasswordIntent);
		}
		catch(Exception e)
		{
			Log.e("uc_unable_tolocate", "Unable to locate activity", e);
		}
	}

	public void callRearrangeActivity()
	{
		final Intent rearrangeMyListsIntent = new Intent(this, RearrangeMyListsActivityNew.class);
		startActivity(rearrangeMyListsIntent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Checked before the request code, so 147 from any child is passed up unchanged and this
		// screen closes; LoginActivity answers it by starting this screen anew.
		if(resultCode == 147)
		{
			setResult(147);
			finish();
		}
		else if(requestCode == 290)
		{
			switch(resultCode)
			{
			// Result 22 carries sel_mylists_link_id back; if the bundle or the id is missing,
			// nothing happens, and otherwise the category list opens again for that list.
			case 22:
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					String _selMyListsLinkId = extras.getString("sel_mylists_link_id");
					if(_selMyListsLinkId != null)
					{
						callCategoryListActivity(_selMyListsLinkId);
					}
				}
				break;
			// 68 from the category list starts cloud login under request 46.
			case 68:
				callCloudLoginActivity();
				break;
			default:
				break;
			}
		}
		else if(requestCode == 46)
		{
			switch(resultCode)
			{
			// 47 tells the fragment that login finished; 49 opens account creation under request
			// 48, and 51 opens the forgot-password screen.
			case 47:
				MyListsActivityRightPaneFragment myListsActivityRightPaneFragment = (MyListsActivityRightPaneFragment)(getSupportFragmentManager().findFragmentById(R.id.mylistsactivityrightpane));
				myListsActivityRightPaneFragment.afterSuccesfulLogin();
				break;
			case 49:
				callCloudCreateAccountActivity();
				break;
			case 51:
				callCloudForgotPasswordActivity();
				break;
			default:
				break;
			}
		}
		else if(requestCode == 48)
		{
			switch(resultCode)
			{
			// 50 tells the fragment that an account was created; other codes are ignored.
			case 50:
				MyListsActivityRightPaneFragment myListsActivityRightPaneFragment = (MyListsActivityRightPaneFragment)(getSupportFragmentManager().findFragmentById(R.id.mylistsactivityrightpane));
				myListsActivityRightPaneFragment.afterSuccesfulCreateAccount();
				break;
			default:
				break;
			}
		}
		else if(requestCode == 67)
		{
			switch(resultCode)
			{
			// The share screen returning 22 is handled like the category list's 22: a present
			// sel_mylists_link_id reopens the category list for that list.
			case 22:
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					String _selMyListsLinkId = extras.getString("sel_mylists_link_id");
					if(_selMyListsLinkId != null)
					{
						callCategoryListActivity(_selMyListsLinkId);
					}
				}
				break;
			default:
				break;
			}
		}
		else if(requestCode == 146)
		{
			// The no-argument getter may return null; in that case the result for request 146 is
			// dropped.
			SolsavioPurchasingHelper solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper();

			if(solsavioPurchasingHelper != null)
			{
				solsavioPurchasingHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
