/*
 * Serves as the entry screen. On create it loads purchase status, starts in-app billing setup
 * unless GOOGLE_IAP_STATUS is 1, and records whether the device supports speech recognition. It
 * then either opens the lists screen directly, when no personal password is stored, or shows a
 * password form. MyListsActivityNew is started for result 25, and its reply code alone decides
 * what happens next: 21 shows the form again with the field cleared, 147 starts the lists screen
 * anew, and anything else finishes this screen. The IPurchaseableActivity callbacks do nothing
 * here, and onDestroy tears down the purchasing helper.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.List;

public class LoginActivity extends ActionBarActivity implements IPurchaseableActivity
{
	/**
	 * Makes the layout and the click listener be set up once; later calls only clear the password
	 * field.
	 */
	private boolean isContentViewSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// This runs before setupIAPOnCreate, which then reads Constants.GOOGLE_IAP_STATUS.
		DBHelper.getDBHelper(this).populateGoogleIAPPurchaseStatus();

		setupIAPOnCreate();
		setSpeechRecognitionCompatibility();

		String currentPassword = DBHelper.getDBHelper(this).getPersonalPassword();

		// A null password means none is set, so the form is skipped and the lists screen opens at
		// once.
		if(currentPassword == null)
		{
			afterSuccesfulLogin();
		}
		else
		{
			initializeActivity();
		}
	}

	/**
	 * Writes 1 or 2 into the static Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT, which the whole
	 * app shares; a query that resolves no activity for ACTION_RECOGNIZE_SPEECH counts the same as
	 * a Throwable.
	 */
	private void setSpeechRecognitionCompatibility()
	{
		try
		{
			// Check to see if a recognition activity is present
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

			if (activities.size() <= 0) 
			{
				// speech recognition is not supported
				Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT = 1;
			}
			else
			{
				// speech recognition is supported
				Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT = 2;
			}
		}
		catch (Throwable t)
		{
			// speech recognition is not supported
			Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT = 1;
		}
	}

	/**
	 * When GOOGLE_IAP_STATUS is 1, no helper is created or initialized here.
	 */
	private void setupIAPOnCreate()
	{
		if(Constants.GOOGLE_IAP_STATUS != 1)
		{
			SolsavioPurchasingHelper solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this);
			solsavioPurchasingHelper.initializeFirstTime();
		}
	}

	private void initializeActivity()
	{
		if(isContentViewSet == false)
		{
			setContentView(R.layout.login_activity);

			registerEnterPasswordListeners();

			isContentViewSet = true;
		}
		else
		{
			EditText enterPasswordText = (EditText)findViewById(R.id.editLoginPasswordTextId);
			enterPasswordText.setText("");
		}
	}

	private void registerEnterPasswordListeners()
	{
		LinearLayout enterPasswordSubmitButton = (LinearLayout)findViewById(R.id.submitPasswordButton);
		enterPasswordSubmitButton.setOnClickListener(enterPasswordSubmitButtonListener);
	}

	/**
	 * A field initializer, so the listener exists before onCreate runs
	 * registerEnterPasswordListeners. Input that GeneralUtility.isValid rejects, empty text
	 * included, does nothing and shows no alert.
	 */
	private View.OnClickListener enterPasswordSubmitButtonListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			EditText enterPasswordText = (EditText)findViewById(R.id.editLoginPasswordTextId);
			String password = enterPasswordText.getText().toString();

			if(GeneralUtility.isValid(password))
			{
				authenticateUser(password);
			}
		}
	};

	/**
	 * Request 25 is never checked in onActivityResult; only the result code is used.
	 */
	private void afterSuccesfulLogin()
	{
		Intent intent = new Intent(this, MyListsActivityNew.class);
		startActivityForResult(intent, 25);
	}

	/**
	 * DBHelper.authorizeUser decides whether the password matches; on a mismatch, an alert whose
	 * OK button does nothing is shown, and the typed text stays in the field.
	 */
	private void authenticateUser(String password)
	{
		DBHelper dbHelper = DBHelper.getDBHelper(this);
		if(dbHelper.authorizeUser(password))
		{
			afterSuccesfulLogin();
		}
		else
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.enterPasswordActivityPasswordIncorrectAlertTitle)
			.setMessage(R.string.enterPasswordActivityPasswordIncorrectAlertMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			}).show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// MyListsActivityNew sends 21 when its resume finds access refused, so the password form
		// is shown or reset so the user can log in again.
		if(resultCode == 21)
		{
			initializeActivity();
		}
		else if(resultCode == 147)
		{
			afterSuccesfulLogin();
		}
		else
		{
			// Any other code, RESULT_CANCELED included, also finishes this screen.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Uses the same context-taking getter as setupIAPOnCreate, even when setup was skipped
		// because GOOGLE_IAP_STATUS was 1.
		SolsavioPurchasingHelper solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this);
		solsavioPurchasingHelper.destroy();
	}

	@Override
	public Activity getActivity()
	{
		return(LoginActivity.this);
	}

	@Override
	public void onUserPreviouslyBoughtUpgrade()
	{
		//do nothing for the current activity
	}

	@Override
	public void onPurchaseSuccess()
	{
		//do nothing for the current activity
	}

	@Override
	public void onPurchaseFail()
	{
		//do nothing for the current activity
	}
}
