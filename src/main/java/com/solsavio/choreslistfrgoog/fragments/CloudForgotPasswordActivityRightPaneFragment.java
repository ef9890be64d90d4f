/*
 * Sends a password-reset request for a typed email address to a cloud server on a background
 * thread. The Save menu item and the on-screen button both call processRecoverPassword, which
 * checks the email and stores it before recoverPassword starts the worker. The worker leaves
 * isSuccess and finalResult for the main-thread handler. The handler dismisses the progress
 * dialog, clears the in-progress flag and maps the numeric reply to an alert, or on success to a
 * dialog whose OK button closes the activity.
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

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.ConnectionUtility;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudForgotPasswordActivityRightPaneFragment extends Fragment {
	private static final int MENU_CANCEL_ID = Menu.FIRST;
	private static final int MENU_SAVE_ID = Menu.FIRST + 1;

	private ProgressDialog progressDialog;
	/**
	 * Lets only one request run at a time. It is set before the worker starts and cleared only in
	 * the handler.
	 */
	private boolean isFetchInProgress = false;
	/**
	 * Set by cancelling the progress dialog. The handler then discards the reply without an alert
	 * and resets the flag.
	 */
	private boolean isFetchCanceled = false;
	/**
	 * Written by the worker and read by the handler after its message arrives. finalResult must
	 * parse as an int to count as a server status.
	 */
	private boolean isSuccess = false;
	private String finalResult = null;

	private String inputEmailAddress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.cloud_forgot_password_activity_rightpane, container,
				true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Save and Cancel items are
		// missing.
		setHasOptionsMenu(true);
		registerListeners();
		displayTitle();
	}

	private void registerListeners() {
		LinearLayout forgotPasswordSubmitButton = (LinearLayout) getView()
				.findViewById(R.id.forgotPasswordButton);
		forgotPasswordSubmitButton
				.setOnClickListener(forgotPasswordSubmitButtonListener);
	}

	private void displayTitle() {
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setTitle(getResources().getText(R.string.mylistsleftpanetext));
		((ActionBarActivity) getActivity())
				.getSupportActionBar()
				.setSubtitle(
						getResources()
								.getText(R.string.cloudForgotPassword));
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Save has order 1 and Cancel has order 2, so Save is listed first.
		MenuItem item = menu.add(0, MENU_SAVE_ID, 1, R.string.save);
		item.setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item = menu.add(0, MENU_CANCEL_ID, 2, R.string.cancel);
		item.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}

	/**
	 * Returns true for Cancel, which closes the activity without a request, and for Save, which
	 * takes the same path as the button. Returns false for any other id so the host can handle it.
	 */
	public boolean onMenuItemsSelected(MenuItem aItem) {
		boolean result = true;
		switch (aItem.getItemId()) {
		case MENU_CANCEL_ID:
			getActivity().finish();
			break;
		case MENU_SAVE_ID:
			processRecoverPassword();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private View.OnClickListener forgotPasswordSubmitButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			processRecoverPassword();
		}
	};

	private void processRecoverPassword() {
		EditText emailEditText = (EditText) getView().findViewById(
				R.id.editCloudForgotPasswordEmailTextId);
		String enteredEmail = emailEditText.getText().toString();

		// A badly formed email gets the same alert as an unknown one, and no request is sent.
		if (!GeneralUtility.isValidEmail(enteredEmail)) {
			GeneralUtility.alertEmailDoesNotExist(getActivity());
		}else {
			setEmailAddress(enteredEmail);
			recoverPassword();
		}

	}

	/**
	 * Only the email is stored, since this request sends no password.
	 */
	private void setEmailAddress(String email) {
		inputEmailAddress = email;
	}

	private void recoverPassword() {
		// Repeat taps are ignored while a request runs. Cancelling the dialog does not stop the
		// worker; it only makes the handler drop the reply.
		if (!isFetchInProgress) {
			if (GeneralUtility.isNetworkAvailable(getActivity())) {
				progressDialog = ProgressDialog
						.show(getActivity(),
								getResources().getText(
										R.string.forgotPasswordProgressTitle),
								getResources().getText(
										R.string.forgotPasswordProgressMessage),
								true, true,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										isFetchCanceled = true;
									}
								});
				Thread retrieveThread = new Thread(
						new RetrieveResultsThread());
				// Set here, not on the worker, so a second quick tap is turned away.
				isFetchInProgress = true;
				retrieveThread.start();
			}else {
				// No thread starts here, so isFetchInProgress stays false and the user can try
				// again.
				GeneralUtility.alertEnableNetwork(getActivity());
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen was turned or closed while the work ran: this fragment is gone.
			if (getActivity() == null) {
				return;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			isFetchInProgress = false;
			if (isFetchCanceled) {
				isFetchCanceled = false;
			} else {
				// The network-problem alert covers three cases: the request threw,
				// GeneralUtility.isValid rejected the reply, or the reply did not parse. For
				// example, "74" becomes 74 and reaches processServerStatus, while an empty or text
				// reply never gets that far.
				if (!isSuccess) {
					GeneralUtility.alertNetworkProblem(getActivity());
				} else if (!GeneralUtility.isValid(finalResult)) {
					GeneralUtility.alertNetworkProblem(getActivity());
				} else {
					try {
						int serverStatus = (Integer.valueOf(
								finalResult).intValue()) ;
						processServerStatus(serverStatus);
					} catch (Throwable throwable) {
						// An Invalid server result.
						GeneralUtility.alertNetworkProblem(getActivity());
					}
				}
			}
			
		}
	};

	/**
	 * Runs off the UI thread. It posts only the emailId field, with 60000 ms for both timeouts, to
	 * the URL that DBHelper supplies.
	 */
	private class RetrieveResultsThread implements Runnable {

		public RetrieveResultsThread() {
		}

		public void run() {
			try {
				// Cleared first so that an exception at any later step leaves it false.
				isSuccess = false;
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						1);
				nameValuePair.add(new BasicNameValuePair("emailId",
						inputEmailAddress));

				finalResult = ConnectionUtility.httpsPostConnect(
						60000,
						60000,
						DBHelper.getDBHelper(getActivity())
								.getCloudServerForgotPasswordUrl(), nameValuePair);
				isSuccess = true;
			} catch (RuntimeException ex) {
				isSuccess = false;
			} catch (Exception ex) {
				isSuccess = false;
			} finally {
				// In finally, so each run sends exactly one message. Otherwise the dialog would
				// stay open and isFetchInProgress would block every later request.
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * 71 and 72 give the same alert. Only 74 leads to the success dialog, and unlisted codes do
	 * nothing.
	 */
	private void processServerStatus(int serverStatus) {
		switch (serverStatus) {
		case 71:
			GeneralUtility.alertEmailDoesNotExist(getActivity());
			break;
		case 72:
			GeneralUtility.alertEmailDoesNotExist(getActivity());
			break;
		case 73:
			GeneralUtility.alertUnableToSendEmail(getActivity());
			break;
			
		case 74:
			alertPasswordResetSuccess();
			break;
			
		case 96:
			GeneralUtility.alertServerError(getActivity());
			break;
		case 95:
			GeneralUtility.alertServerMaintenance(getActivity());
			break;
		case 99:
			GeneralUtility.alertInvalidServerAccess(getActivity());
			break;	
		case 94:
			GeneralUtility.alertAppRequiresUpgrade(getActivity());
			break;	
		default:
			break;
		}
	}

	/**
	 * The activity closes only when OK is pressed, so the success message stays visible until the
	 * user dismisses it.
	 */
	private void alertPasswordResetSuccess() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.forgotPasswordSuccessTitle)
				.setMessage(R.string.forgotPasswordSuccessMessage)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
							}
						}).show();
	}
}
