/*
 * Lets the signed-in user change their cloud password or ask for a reset email. The account email
 * is never typed: it is the username stored in DBHelper. A button tap validates the input (change
 * only) and copies the email and passwords into fields. changePassword or forgotPassword then
 * shows a cancelable progress dialog and starts a worker thread that posts a form to the server.
 * Both workers write isSuccess and finalResult, then message the same handler, which dismisses the
 * dialog, clears the busy flag and turns the numeric reply into an alert through
 * processServerStatus.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.ConnectionUtility;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudChangePasswordActivityRightPaneFragment extends Fragment {
	/**
	 * Set on the UI thread just before a worker starts and cleared by the handler. While it is
	 * true, taps on either button start nothing.
	 */
	private boolean isFetchInProgress = false;
	/**
	 * Set by the progress dialog's cancel listener. The worker keeps running; the handler only
	 * drops its reply without any alert and resets this to false.
	 */
	private boolean isFetchCanceled = false;
	/**
	 * Written by whichever worker ran last and read by the handler only after that worker's
	 * message arrives.
	 */
	private boolean isSuccess = false;
	/**
	 * Raw reply text from the server, expected to be a decimal status code such as "63".
	 */
	private String finalResult = null;
	private ProgressDialog progressDialog;
	/**
	 * Request inputs captured on the UI thread before a worker starts; the forgot-password path
	 * leaves both passwords null.
	 */
	private String inputEmailAddress = null;
	private String inputCurrentPassword = null;
	private String inputNewPassword = null;
	
	/**
	 * The only item this fragment adds to the menu; selecting it finishes the host activity.
	 */
	private static final int MENU_CANCEL_ID = Menu.FIRST;	

	// Status codes returned by the cloud server
	private static final int HTTP_STATUS_CHANGE_PASSWORD_BAD_REQUEST = 61;
	private static final int HTTP_STATUS_CHANGE_PASSWORD_EMAIL_NOT_FOUND = 62;
	private static final int HTTP_STATUS_CHANGE_PASSWORD_SUCCESS = 63;
	private static final int HTTP_STATUS_CHANGE_PASSWORD_AUTHENTICATION_FAILURE = 64;
	private static final int HTTP_STATUS_FORGOT_PASSWORD_BAD_REQUEST = 71;
	private static final int HTTP_STATUS_FORGOT_PASSWORD_EMAIL_NOT_FOUND = 72;
	private static final int HTTP_STATUS_FORGOT_PASSWORD_ERROR = 73;
	private static final int HTTP_STATUS_FORGOT_PASSWORD_SUCCESS = 74;
	private static final int HTTP_STATUS_APP_REQUIRES_UPGRADE = 94;
	private static final int HTTP_STATUS_MAINTENANCE = 95;
	private static final int HTTP_STATUS_SERVER_ERROR = 96;
	private static final int HTTP_STATUS_INVALID_ACCESS = 99;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View v = inflater.inflate(R.layout.cloud_change_password_activity_rightpane, container, true); 
    
    	return v;
	}
  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true); 
		registerListeners();
		displayTitle();
	}

	private void registerListeners() {
		LinearLayout changePasswordSubmitButton = (LinearLayout) getView().findViewById(R.id.changePasswordButton);
		changePasswordSubmitButton.setOnClickListener(changePasswordSubmitButtonListener);
		
		LinearLayout forgotPasswordSubmitButton = (LinearLayout) getView().findViewById(R.id.changePasswordforgotPasswordButton);
		forgotPasswordSubmitButton.setOnClickListener(forgotPasswordSubmitButtonListener);
	}

	private void displayTitle() {
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));
		((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.changeCloudPassword));		
		// Shows the same stored username that setEmailAddressAndPassword later sends as emailId.
		TextView tv = (TextView) getView().findViewById(R.id.cloudChangePasswordEmailTextId);
		String email = DBHelper.getDBHelper(getActivity()).getUsername();
		tv.setText(email);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		MenuItem menuItem;	
		
		menuItem = menu.add(Menu.NONE, MENU_CANCEL_ID, Menu.FIRST, R.string.cancel);
		menuItem.setIcon(R.drawable.ic_action_cancel);
		
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
 
	@Override
 	public boolean onOptionsItemSelected (MenuItem item) {
 		return onMenuItemsSelected(item);
 	}

 	/**
 	 * Returns true only for the cancel item, so any other item is reported as unhandled.
 	 */
 	public boolean onMenuItemsSelected(MenuItem item) {
 		boolean retVal = false;
		
 		switch (item.getItemId()) {
 		case MENU_CANCEL_ID:
			getActivity().finish();
 			retVal = true;
 			break;
 		default:
 			break;	
		}	
		return retVal;
	}

	private View.OnClickListener changePasswordSubmitButtonListener = new View.OnClickListener()
	{
	    public void onClick(View v)
	    {		
			EditText editTextValue = null;
	    	String currentPassword;
	    	String newPassword;
	    	String retypeNewPassword;
	    	
			editTextValue = (EditText) getView().findViewById(R.id.editCloudChangePasswordCurrentPasswordid);
			currentPassword = editTextValue.getText().toString();
			editTextValue = (EditText) getView().findViewById(R.id.editCloudChangePasswordNewPasswordid);
			newPassword = editTextValue.getText().toString();
			editTextValue = (EditText) getView().findViewById(R.id.editCloudChangePasswordRetypeNewPasswordid);
			retypeNewPassword = editTextValue.getText().toString();

			// The current password only has to pass isValid, while the new one must pass
			// isValidPassword. Both failures show the same invalid-password alert and send
			// nothing.
			if(GeneralUtility.isValid(currentPassword) == false) {
				GeneralUtility.alertInvalidPassword(getActivity());
			} else if(GeneralUtility.isValidPassword(newPassword) == false) {
				GeneralUtility.alertInvalidPassword(getActivity());
			} else if(newPassword.equals(retypeNewPassword) == false) {
				// On a mismatch both new-password fields are cleared so the user types them again;
				// the current password is kept.
				GeneralUtility.alertRetypePasswordMismatch(getActivity());
				editTextValue = (EditText) getView().findViewById(R.id.editCloudChangePasswordNewPasswordid);
				editTextValue.setText("");
				editTextValue = (EditText) getView().findViewById(R.id.editCloudChangePasswordRetypeNewPasswordid);
				editTextValue.setText("");
			} else {
				setEmailAddressAndPassword(currentPassword, newPassword);
				changePassword();
			}
		}
	};

	private View.OnClickListener forgotPasswordSubmitButtonListener = new View.OnClickListener()
	{
	    public void onClick(View v) {		
			setEmailAddressAndPassword(null, null);
			forgotPassword();
	    }
	};

	private void setEmailAddressAndPassword(String currentPassword, String newPassword) {
		// The username is read again on every submit rather than cached from displayTitle.
		inputEmailAddress = DBHelper.getDBHelper(getActivity()).getUsername();
		inputCurrentPassword = currentPassword;
		inputNewPassword  = newPassword;
	}

	private void changePassword() {
		if(!isFetchInProgress) {
			if(GeneralUtility.isNetworkAvailable(getActivity())) {
				// The two true arguments make the dialog indeterminate and cancelable, so Back or
				// an outside touch can trigger the cancel listener.
				progressDialog = ProgressDialog.show(getActivity(),
						getResources().getText(R.string.changePasswordProgressTitle),
						getResources().getText(R.string.changePasswordProgressMessage), true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								isFetchCanceled = true;
							}
						});

				Thread thread = new Thread(new ChangePasswordRetrieveResultsThread());
				// Set here, not on the worker, so a second quick tap is turned away.
				isFetchInProgress = true;
				thread.start();
			} else {
				GeneralUtility.alertEnableNetwork(getActivity());
			}
		}
	}

	private void forgotPassword() {
		if(!isFetchInProgress) {
			if(GeneralUtility.isNetworkAvailable(getActivity())) {
				progressDialog = ProgressDialog.show(getActivity(),
						getResources().getText(R.string.forgotPasswordProgressTitle),
						getResources().getText(R.string.forgotPasswordProgressMessage), true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								isFetchCanceled = true;
							}
						});

				Thread thread = new Thread(new ForgotPasswordRetrieveResultsThread());
				// Set here, not on the worker, so a second quick tap is turned away.
				isFetchInProgress = true;
				thread.start();
			} else {
				GeneralUtility.alertEnableNetwork(getActivity());
			}
		}
	}
	
	private class ChangePasswordRetrieveResultsThread implements Runnable {
		public ChangePasswordRetrieveResultsThread() {
		}

		/**
		 * Runs off the UI thread. The finally block posts to the handler on every path, so the
		 * dialog is dismissed and the busy flag cleared even when the post throws.
		 */
		public void run() {
			try {
				isSuccess = false;

				// Three form fields: the stored email, the current password and the new password
				// under the key "password".
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
				nameValuePair.add(new BasicNameValuePair("emailId", inputEmailAddress));
				nameValuePair.add(new BasicNameValuePair("currentPassword", inputCurrentPassword));
				nameValuePair.add(new BasicNameValuePair("password", inputNewPassword));
				
				finalResult = ConnectionUtility.httpsPostConnect(60000, 60000,
						DBHelper.getDBHelper(getActivity()).getCloudServerChangePasswordUrl(), nameValuePair);

				// Reached only if httpsPostConnect returned without throwing. An empty or null
				// reply still counts as success here and is rejected by the handler.
				isSuccess = true;
			} catch (RuntimeException e) {
				isSuccess = false;
			} catch (Exception ex) {
				isSuccess = false;
            } finally {
            	changePasswordhandler.sendEmptyMessage(0);
            }
		}
	};

	/**
	 * Built without a Looper argument, so it is tied to the thread that creates the fragment, and
	 * handleMessage runs there where dialogs can be shown. Both workers report through it.
	 */
	private Handler changePasswordhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen was turned or closed while the work ran: this fragment is gone.
			if (getActivity() == null) {
				return;
			}
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Cleared before any alert is shown, so the user can submit again right away.
			isFetchInProgress = false;
			
			if(isFetchCanceled == true) {
				isFetchCanceled = false;
			} else {
				if (!isSuccess){
					GeneralUtility.alertNetworkProblem(getActivity());
				} else if((!GeneralUtility.isValid(finalResult))) {
					GeneralUtility.alertNetworkProblem(getActivity());				
				} else {
					try {
						// Integer.valueOf throws on non-numeric text; the Throwable catch turns
						// that into the network-problem alert. A reply of "63" instead reaches
						// processServerStatus as 63.
						int numServerStatus = Integer.valueOf(finalResult);
						processServerStatus(numServerStatus);
					} catch (Throwable e) {
						GeneralUtility.alertNetworkProblem(getActivity());
					}
				}
			}
		}
	};

	/**
	 * One switch covers the codes of both requests because both workers share one handler. A code
	 * not listed here, for example 65, falls to default and the user sees nothing.
	 */
	private void processServerStatus(int numServerStatus) {
		switch(numServerStatus) {
		case HTTP_STATUS_CHANGE_PASSWORD_BAD_REQUEST:
			GeneralUtility.alertInvalidPassword(getActivity());
			break;
		case HTTP_STATUS_CHANGE_PASSWORD_EMAIL_NOT_FOUND:
			GeneralUtility.alertEmailDoesNotExist(getActivity());
			break;
		case HTTP_STATUS_CHANGE_PASSWORD_SUCCESS:
			// The new password is saved locally only after the server reports success, then the
			// success dialog is shown.
			DBHelper.getDBHelper(getActivity()).updateCloudPassword(inputNewPassword);
			alertPasswordChangeSuccessful();
			break;
		case HTTP_STATUS_CHANGE_PASSWORD_AUTHENTICATION_FAILURE:
			GeneralUtility.alertInvalidCurrentPassword(getActivity());
			break;
		case HTTP_STATUS_FORGOT_PASSWORD_BAD_REQUEST:
			// The bad-request and email-not-found codes of the forgot-password reply both show the
			// same missing-email alert.
			GeneralUtility.alertEmailDoesNotExist(getActivity());
			break;
		case HTTP_STATUS_FORGOT_PASSWORD_EMAIL_NOT_FOUND:
			GeneralUtility.alertEmailDoesNotExist(getActivity());
			break;
		case HTTP_STATUS_FORGOT_PASSWORD_ERROR:
			GeneralUtility.alertUnableToSendEmail(getActivity());
			break;
		case HTTP_STATUS_FORGOT_PASSWORD_SUCCESS:
			alertPasswordResetSuccess();
			break;
		case HTTP_STATUS_MAINTENANCE:
			GeneralUtility.alertServerMaintenance(getActivity());
			break;
		case HTTP_STATUS_SERVER_ERROR:
			GeneralUtility.alertServerError(getActivity());
			break;
		case HTTP_STATUS_INVALID_ACCESS:
			GeneralUtility.alertInvalidServerAccess(getActivity());
			break;
		case HTTP_STATUS_APP_REQUIRES_UPGRADE:
			GeneralUtility.alertAppRequiresUpgrade(getActivity());
			break;
		default:
			break;
		}
	}

	private class ForgotPasswordRetrieveResultsThread implements Runnable {
		public ForgotPasswordRetrieveResultsThread() {
		}

		/**
		 * Same pattern as the change-password worker, but only emailId is sent, and the reply goes
		 * to the same handler and switch.
		 */
		public void run() {
			try {
				isSuccess = false;

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair("emailId", inputEmailAddress));
				
				finalResult = ConnectionUtility.httpsPostConnect(60000, 60000,
						DBHelper.getDBHelper(getActivity()).getCloudServerForgotPasswordUrl(), nameValuePair);

				isSuccess = true;
			} catch (RuntimeException e) {
				isSuccess = false;
			} catch (Exception ex) {
				isSuccess = false;
            } finally {
            	changePasswordhandler.sendEmptyMessage(0);
            }
		}
	};
	
	/**
	 * Pressing OK finishes the host activity, so the user leaves this screen only after seeing the
	 * result.
	 */
	private void  alertPasswordChangeSuccessful() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.changePasswordSuccessTitle)
		.setMessage(R.string.changePasswordSuccessMessage)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	getActivity().finish();
	        }
	    }).show();
	}

	private void  alertPasswordResetSuccess() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.forgotPasswordSuccessTitle)
		.setMessage(R.string.forgotPasswordSuccessMessage)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	getActivity().finish();
	        }
	    }).show();
	}
}
