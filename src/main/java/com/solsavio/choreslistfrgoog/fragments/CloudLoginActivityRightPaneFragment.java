/*
 * Runs the cloud sign-in pane: the login button reads the email and password fields, checks them
 * with GeneralUtility, copies them into fields and starts a background thread that posts them over
 * HTTPS to the login URL held by DBHelper. The worker leaves the reply in finalResult and
 * isSuccess and always signals the handler, which dismisses the progress dialog, clears the busy
 * flag and turns the reply into either a stored login with result 47 or an alert. The
 * create-account and forgot-password buttons only finish the activity with results 49 and 51, so
 * the calling activity decides what follows.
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

public class CloudLoginActivityRightPaneFragment extends Fragment {

	// Menu bar items
	private static final int MENU_CANCEL_ID       = Menu.FIRST;

    // For displaying progress
    private ProgressDialog progressDialog;

    // Status regarding fetching info from the server
    private boolean isFetchInProgress = false;
    /**
     * Set only by the progress dialog's cancel listener; the handler reads it to drop exactly one
     * reply and then clears it.
     */
    private boolean isFetchCanceled = false;

    /**
     * Written by the worker thread and read by the handler: isSuccess is true only when the post
     * returned without throwing, and finalResult holds the raw reply text, which may still be
     * empty or not a number.
     */
    private boolean isSuccess = false;
    private String finalResult = null;

    // Input email address and password.
    private String inputEmailAddress = null;
    /**
     * Copied in before the worker starts because the worker reads these fields, not the click's
     * locals; status 98 later saves them to the database.
     */
    private String inputPassword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is what getView() returns later, so every lookup in this class depends
		// on it.
		View v = inflater.inflate(R.layout.cloud_login_activity_rightpane, container, true);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listeners and title are set here rather than in onCreateView because they need getView()
		// and the host activity; displayTitle casts the host to ActionBarActivity, so any other
		// host throws ClassCastException.
		super.onActivityCreated(savedInstanceState);

		// Get the options menu in this fragment.
		setHasOptionsMenu(true);

		// Register button listeners
		registerListeners();

		// Display proper title
		displayTitle();
	}

	/**
	 * The three buttons are LinearLayouts in the layout, so the casts fail if those ids are given
	 * another view type.
	 */
	private void registerListeners() {
		((LinearLayout)getView().findViewById(R.id.loginButton)).setOnClickListener(loginSubmitButtonListener);
		((LinearLayout)getView().findViewById(R.id.createAccountButton)).setOnClickListener(createAccountButtonListener);
        ((LinearLayout)getView().findViewById(R.id.forgotPasswordButton)).setOnClickListener(forgotPasswordButtonListener);
	}

	private void displayTitle() {
		((ActionBarActivity)(getActivity())).getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));
		((ActionBarActivity)(getActivity())).getSupportActionBar().setSubtitle(getResources().getText(R.string.cloudLogin));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem item;

		// A single cancel item with order 1, shown in the action bar when there is room.
		item = menu.add(Menu.NONE, MENU_CANCEL_ID, 1, R.string.cancel);
		item.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}

	public boolean onMenuItemsSelected(MenuItem item) {

		boolean selectionComplete;

		// Cancel finishes with no result set and reports the item as handled; any other id returns
		// false so the host or other fragments can handle it.
		switch (item.getItemId()) {
		case MENU_CANCEL_ID:
			getActivity().finish();
			selectionComplete = true;
			break;
		default:
			selectionComplete = false;
			break;
		}

		return selectionComplete;
	}

    /**
     * The email is checked before the password, so input with both wrong shows only the
     * invalid-email alert; a request starts only when both pass.
     */
    private View.OnClickListener loginSubmitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            EditText emailText;
            emailText = (EditText) getView().findViewById(R.id.editCloudLoginEmailTextId);                
            String email = emailText.getText().toString();

            EditText passwordText;
            passwordText = (EditText)getView().findViewById(R.id.cloudPasswordid);
            String password = passwordText.getText().toString();

            if (!GeneralUtility.isValidEmail(email)) {
                GeneralUtility.alertInvalidEmail(getActivity());
            } else {
                if (!GeneralUtility.isValidPassword(password)) {
                    GeneralUtility.alertInvalidPassword(getActivity());
                } else {
                    // Must come before authenticateUser, since the worker reads the stored fields.
                    setEmailAddressAndPassword(email, password);
                    authenticateUser();
                }
            }
        }
    };

    /**
     * Result 49 is all this pane sends; no account screen is opened here.
     */
    private View.OnClickListener createAccountButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            getActivity().setResult(49);
            getActivity().finish();
        }
    };

    /**
     * Likewise returns result 51 and leaves handling to the caller.
     */
    private View.OnClickListener forgotPasswordButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            getActivity().setResult(51);
            getActivity().finish();
        }
    };     
    
    /**
     * Receives the single message the worker sends from its finally block, so it runs once per
     * started request whatever the outcome.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The screen was turned or closed while the work ran: this fragment is gone.
            if (getActivity() == null) {
                return;
            }

            // Dismissed before any alert so the alert is not covered by the spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Cleared before the outcome checks so a new login can start after any result,
            // including a cancel.
            isFetchInProgress = false;
            // A cancelled request's reply is ignored silently, and the flag is reset so the next
            // request is reported normally.
            if (isFetchCanceled) {
                isFetchCanceled = false;
            } else if (isSuccess == false) {
                // Display alert about network problems.
                GeneralUtility.alertNetworkProblem(getActivity());
            } else if (GeneralUtility.isValid(finalResult) == false) {
                // A reply that GeneralUtility.isValid rejects is shown as a network problem, the
                // same as a failed post.
                GeneralUtility.alertNetworkProblem(getActivity());
            } else {
                // First try to figure if the final result is an integer or not.
                // If it is not, then there is no simple way of spotting the error.
                try {
                    // If exception is thrown, then the result is not an integer.
                    int serverStatus = Integer.valueOf(finalResult);
                    // For example the reply "98" parses to 98 and is saved as a login, while "OK"
                    // or " 98" with a space throws NumberFormatException and is shown as a network
                    // problem.
                    processServerStatus(serverStatus);
                } catch (Throwable t) {
                    // Display alert about network problems.
                    GeneralUtility.alertNetworkProblem(getActivity());
                }
            }
        }
    };

    /**
     * Background body for one login request; it shares state with the handler only through the
     * fields above.
     */
    private class RetrieveResultsThread implements Runnable {
        public RetrieveResultsThread() {
        }
        public void run() {
            try {
                // Reset first so a true left by an earlier request cannot pass for this one if the
                // post throws.
                isSuccess = false;

                // Connect timeout and socket timeout in milliseconds.
                int connTimeoutMillis = 60 * 1000;
                // Each timeout is 60 * 1000 = 60000 ms, so a silent server can hold the spinner
                // for about a minute or more.
                int sockTimeoutMillis = 60 * 1000;

                // Prepare the HTTP post
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

                // The server receives the form fields emailId and password.
                NameValuePair emailIdNameValuePair = new BasicNameValuePair("emailId", inputEmailAddress);
                nameValuePair.add(emailIdNameValuePair);

                NameValuePair passwordNameValuePair = new BasicNameValuePair("password", inputPassword);
                nameValuePair.add(passwordNameValuePair);

                // Download the data now.

                finalResult = ConnectionUtility.httpsPostConnect(connTimeoutMillis, sockTimeoutMillis, DBHelper.getDBHelper(getActivity()).getCloudServerLoginUrl(), nameValuePair);

                // Reached only when httpsPostConnect returned normally.
                isSuccess = true;

            } catch (java.lang.RuntimeException e) {
                // Both catches leave isSuccess false; the handler shows a network alert for
                // either.
                isSuccess = false;
            } catch (Exception e) {
                isSuccess = false;
            } finally {
                // In finally so the handler always runs, which is what dismisses the dialog and
                // clears isFetchInProgress after a failure.
                handler.sendEmptyMessage(0);
            }
        }
    }

    private void setEmailAddressAndPassword(String email, String pass) {
        inputEmailAddress = email;
        inputPassword = pass;
    }

    private void authenticateUser() {

        // While a request is running, further login clicks are ignored with no message.
        if (isFetchInProgress) {
            // Reject all subsequent clicks till there is a result.
        } else {
            if (GeneralUtility.isNetworkAvailable(getActivity())) {

                // Indeterminate and cancelable; cancelling only sets isFetchCanceled, so the
                // worker keeps running and its reply is discarded by the handler.
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        getResources().getText(R.string.authenticateUserProgressTitle),
                        getResources().getText(R.string.authenticateUserProgressMessage),
                        true,
                        true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isFetchCanceled = true;
                            };
                        });

                Thread thread = new Thread(new RetrieveResultsThread());
                // Set here, not on the worker, so a second quick tap is turned away.
                isFetchInProgress = true;
                thread.start();

            } else {
                // Without a network nothing is started and the busy flag stays false, so the user
                // can retry at once.
                GeneralUtility.alertEnableNetwork(getActivity());
            }
        }
    }

    /**
     * Maps the numeric reply: 98 stores the email and password in the database and finishes with
     * result 47, each of 97, 96, 95, 99 and 94 shows its own alert, and any other number shows
     * nothing and leaves the screen open.
     */
    private void processServerStatus(int serverStatus) {

        switch (serverStatus) {
        case 98:
            // The login information and password seems to valid.
            DBHelper.getDBHelper(getActivity()).updateUsernamePassword(inputEmailAddress, inputPassword);
            getActivity().setResult(47);
            getActivity().finish();
            break;
        case 97:
            GeneralUtility.alertInvalidLogin(getActivity());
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
        }
    }
}
