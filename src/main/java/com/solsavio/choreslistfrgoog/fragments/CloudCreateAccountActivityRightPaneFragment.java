/*
 * Collects an email and a password typed twice, checks them on the device, and then posts them to
 * a cloud server on a background thread to create an account. The Save menu item and the on-screen
 * button both call processCreateAccount, which copies the inputs into fields before createAccount
 * starts the worker. The worker writes isSuccess and finalResult, then signals the handler on the
 * main thread. The handler dismisses the progress dialog, clears the in-progress flag and turns
 * the server's numeric reply into an alert, or on success saves the credentials and closes the
 * activity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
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

public class CloudCreateAccountActivityRightPaneFragment extends Fragment {
	/**
	 * onMenuItemsSelected switches on these two ids, so they must stay distinct.
	 */
	private static final int MENU_CANCEL_ID = Menu.FIRST;
	private static final int MENU_SAVE_ID = Menu.FIRST + 1;

	private ProgressDialog progressDialog;
	/**
	 * Lets only one request run at a time. It is set before the worker starts and cleared only in
	 * the handler.
	 */
	private boolean isFetchInProgress = false;
	/**
	 * Set when the user cancels the progress dialog. The handler then drops that reply without an
	 * alert and resets the flag for the next request.
	 */
	private boolean isFetchCanceled = false;
	/**
	 * Written by the worker and read by the handler after its message arrives. finalResult holds
	 * the raw reply text, which must parse as an int.
	 */
	private boolean isSuccess = false;
	private String finalResult = null;

	/**
	 * Filled by setEmailAddressAndPassword before the worker starts. The worker reads them for the
	 * request, and status 80 saves them locally.
	 */
	private String inputEmailAddress = null;
	private String inputPassword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With attachToRoot true, inflate adds the layout to container and returns container
		// itself.
		return inflater.inflate(
				R.layout.cloud_create_account_activity_rightpane, container,
				true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Save and Cancel items do not
		// appear.
		setHasOptionsMenu(true);
		// The views from onCreateView exist by now, so getView() can find the button and the link
		// text.
		registerListeners();
		displayTitle();
	}

	private void registerListeners() {
		LinearLayout createAccountSubmitButton = (LinearLayout) getView()
				.findViewById(R.id.createAccountButton);
		createAccountSubmitButton
				.setOnClickListener(createAccountSubmitButtonListener);

		TextView termsandprivacy = (TextView) getView().findViewById(
				R.id.termsandprivacyid);
		// Makes links in the terms text respond to taps.
		termsandprivacy.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void displayTitle() {
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setTitle(getResources().getText(R.string.mylistsleftpanetext));
		((ActionBarActivity) getActivity())
				.getSupportActionBar()
				.setSubtitle(
						getResources()
								.getText(R.string.cloudCreateAccount));
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Save has order 1 and Cancel has order 2, so Save comes first when both fit.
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
	 * Returns true for the two items it handles. Cancel closes the activity without sending
	 * anything, and Save takes the same path as the button. Any other id returns false so the host
	 * can handle it.
	 */
	public boolean onMenuItemsSelected(MenuItem aItem) {
		boolean result = true;
		switch (aItem.getItemId()) {
		case MENU_CANCEL_ID:
			getActivity().finish();
			break;
		case MENU_SAVE_ID:
			processCreateAccount();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private View.OnClickListener createAccountSubmitButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			processCreateAccount();
		}
	};

	private void processCreateAccount() {
		EditText emailEditText = (EditText) getView().findViewById(
				R.id.editCloudCreateAccountEmailTextId);
		String enteredEmail = emailEditText.getText().toString();

		EditText passwordEditText = (EditText) getView().findViewById(
				R.id.editCloudCreateAccountPasswordid);
		String enteredPassword = passwordEditText.getText().toString();

		EditText retypePasswordEditText = (EditText) getView().findViewById(
				R.id.editCloudCreateAccountRetypePasswordid);
		String enteredRetypePassword = retypePasswordEditText.getText()
				.toString();

		// Checks run in order: email, then password format, then the retyped match. Only the first
		// failing check shows its alert. On a mismatch both password boxes are cleared and the
		// email is kept.
		if (!GeneralUtility.isValidEmail(enteredEmail)) {
			GeneralUtility.alertInvalidEmail(getActivity());
		}else if (!GeneralUtility.isValidPassword(enteredPassword)) {
			GeneralUtility.alertInvalidPassword(getActivity());
		} else if (!enteredPassword.equals(enteredRetypePassword)) {
			GeneralUtility.alertRetypePasswordMismatch(getActivity());
			passwordEditText.setText("");
			retypePasswordEditText.setText("");
		}else {
			setEmailAddressAndPassword(enteredEmail,enteredPassword);
			createAccount();
		}

	}

	private void setEmailAddressAndPassword(String email,String password) {
		inputEmailAddress = email;
		inputPassword = password;
	}

	private void createAccount() {
		// Repeat taps do nothing while a request runs. The dialog is indeterminate and can be
		// cancelled, but cancelling only sets isFetchCanceled; the worker keeps running and the
		// handler later discards its reply.
		if (!isFetchInProgress) {
			if (GeneralUtility.isNetworkAvailable(getActivity())) {
				progressDialog = ProgressDialog
						.show(getActivity(),
								getResources().getText(
										R.string.createAccountProgressTitle),
								getResources().getText(
										R.string.createAccountProgressMessage),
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
				// No dialog or thread is created here and isFetchInProgress stays false, so the
				// user can retry.
				GeneralUtility.alertEnableNetwork(getActivity());
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage can dismiss dialogs and show alerts.
	 */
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
				// Three failures share the network-problem alert: the request threw,
				// GeneralUtility.isValid rejected the reply, or the reply did not parse. For
				// example, "82" parses to 82 and goes to processServerStatus, while "ok" throws
				// NumberFormatException and ends in the catch.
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
	 * Runs off the UI thread. It posts the fields emailId and password, with 60000 ms for both
	 * timeouts, to the URL that DBHelper supplies, and keeps the reply text.
	 */
	private class RetrieveResultsThread implements Runnable {

		public RetrieveResultsThread() {
		}

		public void run() {
			try {
				// Reset first so that a failure at any later step leaves it false.
				isSuccess = false;
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("emailId",
						inputEmailAddress));
				nameValuePair.add(new BasicNameValuePair("password",
						inputPassword));

				finalResult = ConnectionUtility.httpsPostConnect(
						60000,
						60000,
						DBHelper.getDBHelper(getActivity())
								.getCloudServerCreateAccountUrl(), nameValuePair);
				isSuccess = true;
			} catch (RuntimeException ex) {
				isSuccess = false;
			} catch (Exception ex) {
				isSuccess = false;
			} finally {
				// Because this is in finally, the handler gets one message whether the post
				// succeeded or threw. Without it the dialog would stay up and isFetchInProgress
				// would stay true, which would block later requests.
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Only 80 stores the email and password through DBHelper and closes the activity with result
	 * code 50. Each other listed code shows its own alert and leaves the form open. Unlisted codes
	 * do nothing, and the dialog is already dismissed by then.
	 */
	private void processServerStatus(int serverStatus) {
		switch (serverStatus) {
		case 81:
			GeneralUtility.alertEmailPasswordSizeIncorrect(getActivity());
			break;
			
		case 82:
			GeneralUtility.alertEmailExists(getActivity());
			break;

		case 80:
			DBHelper.getDBHelper(getActivity()).updateUsernamePassword(inputEmailAddress, inputPassword);
			// Set before finish so the calling activity receives code 50.
			getActivity().setResult(50);
			getActivity().finish();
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
}
