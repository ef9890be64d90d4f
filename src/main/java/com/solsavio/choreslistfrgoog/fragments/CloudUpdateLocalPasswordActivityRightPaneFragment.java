/*
 * Runs the pane that refreshes the locally stored cloud password: it shows the username saved in
 * DBHelper, and its update button posts that name with the typed password to the cloud login URL
 * on a background thread. The forgot-password button instead posts only the saved name to the
 * forgot-password URL. Both workers write the same isSuccess and finalResult fields and signal the
 * same handler, so one isFetchInProgress flag keeps them from overlapping and one
 * processServerStatus switch handles the codes from both. A 98 reply saves the typed password
 * locally and shows a dialog whose OK finishes the activity; a 74 reply shows a reset dialog that
 * also finishes it.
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

public class CloudUpdateLocalPasswordActivityRightPaneFragment extends Fragment {

	// Menu bar items
	private static final int MENU_CANCEL_ID       = Menu.FIRST;

    // For displaying progress
    private ProgressDialog progressDialog;

    // Status regarding fetching info from the server
    private boolean isFetchInProgress = false;
    /**
     * Shared by both progress dialogs; the handler drops one reply when it is set and then clears
     * it.
     */
    private boolean isFetchCanceled = false;

    /**
     * Written by whichever worker ran last and read by the one handler; only one worker runs at a
     * time because of isFetchInProgress.
     */
    private boolean isSuccess = false;
    private String finalResult = null;

    // Input email address and password.
    private String inputEmailAddress = null;
    /**
     * Holds the typed password for an update and null for a forgot-password request; only status
     * 98 writes it to the database.
     */
    private String inputCurrentPassword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Returned view is what the getView() lookups in this class read.
		View v = inflater.inflate(R.layout.cloud_update_local_password_activity_rightpane, container, true);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listener setup and displayTitle need getView() and the host, which is why they run here
		// and not in onCreateView.
		super.onActivityCreated(savedInstanceState);

		// Get the options menu in this fragment.
		setHasOptionsMenu(true);

		// Register button listeners
		registerListeners();

		// Display proper title
		displayTitle();
	}

	/**
	 * Both buttons are LinearLayouts in the layout; the casts depend on that.
	 */
	private void registerListeners() {
		((LinearLayout)getView().findViewById(R.id.updateLocalPasswordButton)).setOnClickListener(updateLocalPasswordSubmitButtonListener);
        ((LinearLayout)getView().findViewById(R.id.updateLocalPasswordforgotPasswordButton)).setOnClickListener(forgotPasswordSubmitButtonListener);
	}

	/**
	 * Besides the action bar text this fills the read-only email line from the database, and it
	 * needs an ActionBarActivity host or the cast throws.
	 */
	private void displayTitle() {
		((ActionBarActivity)(getActivity())).getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));
        ((ActionBarActivity)(getActivity())).getSupportActionBar().setSubtitle(getResources().getText(R.string.updateLocalCloudPassword));

        // Set the email address from the local database.
        ((TextView)getView().findViewById(R.id.cloudUpdateLocalPasswordEmailTextId)).setText(DBHelper.getDBHelper(getActivity()).getUsername());
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem item;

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

		switch (item.getItemId()) {
		// Cancel finishes with no result set and consumes the click; other ids return false.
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
     * Only GeneralUtility.isValid is applied to the password here; the email is never typed on
     * this screen.
     */
    private View.OnClickListener updateLocalPasswordSubmitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            EditText passwordText;
            passwordText = (EditText)getView().findViewById(R.id.editCloudUpdateLocalPasswordid);
            String password = passwordText.getText().toString();

            if (!GeneralUtility.isValid(password)) {
                GeneralUtility.alertInvalidPassword(getActivity());
            } else {
                // The email is read fresh from the database at every click, together with the
                // typed password.
                setEmailAddressAndPassword(password);
                updateLocalPassword();
            }
        }
    };

    /**
     * Reads no input: the password field is set to null and only the saved email goes to the
     * server.
     */
    private View.OnClickListener forgotPasswordSubmitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            setEmailAddressAndPassword(null);
            forgotPassword();
        }
    };     

    /**
     * Handles replies from both workers, once per request, since each worker sends its message
     * from finally.
     */
    private Handler updateLocalPasswordhandler = new Handler() {
        public void handleMessage(Message msg) {
            // The screen was turned or closed while the work ran: this fragment is gone.
            if (getActivity() == null) {
                return;
            }

            // Dismissed before any alert or success dialog is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Cleared before the checks so either button works again after any outcome, including
            // a cancel.
            isFetchInProgress = false;
            // A cancelled request's reply is discarded silently, and the flag is reset for the
            // next request.
            if (isFetchCanceled) {
                isFetchCanceled = false;
            } else if (isSuccess == false) {
                // Display alert about network problems.
                GeneralUtility.alertNetworkProblem(getActivity());
            } else if (GeneralUtility.isValid(finalResult) == false) {
                // A reply that GeneralUtility.isValid rejects counts as a network problem.
                GeneralUtility.alertNetworkProblem(getActivity());
            } else {
                // First try to figure if the final result is an integer or not.
                // If it is not, then there is no simple way of spotting the error.
                try {
                    // If exception is thrown, then the result is not an integer.
                    int serverStatus = Integer.valueOf(finalResult);
                    // For example "74" becomes 74 and opens the reset dialog, while "74\n" or any
                    // non-numeric text throws and shows a network alert.
                    processServerStatus(serverStatus);
                } catch (Throwable t) {
                    // Display alert about network problems.
                    GeneralUtility.alertNetworkProblem(getActivity());
                }
            }
        }
    };

    /**
     * Checks the typed password by posting it to the same login URL the cloud login screen uses.
     */
    private class UpdateLocalPasswordRetrieveResultsThread implements Runnable {
        public UpdateLocalPasswordRetrieveResultsThread() {
        }
        public void run() {
            try {
                // Reset first so a true from an earlier request cannot carry over if this post
                // throws.
                isSuccess = false;

                // Connect timeout and socket timeout in milliseconds.
                int connTimeoutMillis = 60 * 1000;
                // Each timeout is 60 * 1000 = 60000 ms.
                int sockTimeoutMillis = 60 * 1000;

                // Prepare the HTTP post
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

                // Get login information from the local cloud table.
                NameValuePair emailIdNameValuePair = new BasicNameValuePair("emailId", inputEmailAddress);
                // Sent as form field emailId; the value was read from the database on the click.
                nameValuePair.add(emailIdNameValuePair);

                // For running server functions, we pass a password containing the current password.
                NameValuePair passwordNameValuePair = new BasicNameValuePair("password", inputCurrentPassword);
                // Sent as form field password.
                nameValuePair.add(passwordNameValuePair);

                // Download the data now.

                finalResult = ConnectionUtility.httpsPostConnect(connTimeoutMillis, sockTimeoutMillis, DBHelper.getDBHelper(getActivity()).getCloudServerLoginUrl(), nameValuePair);

                // Reached only when the post returned without throwing.
                isSuccess = true;

            } catch (java.lang.RuntimeException e) {
                // Either catch leaves isSuccess false, which the handler reports as a network
                // problem.
                isSuccess = false;
            } catch (Exception e) {
                isSuccess = false;
            } finally {
                // Always signals the handler so the dialog is dismissed and the busy flag cleared
                // even on failure.
                updateLocalPasswordhandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Sends a list with only the email to the forgot-password URL from DBHelper; no password is
     * sent.
     */
    private class ForgotPasswordRetrieveResultsThread implements Runnable {
        public ForgotPasswordRetrieveResultsThread() {
        }
        public void run() {
            try {
                isSuccess = false;

                // Connect timeout and socket timeout in milliseconds.
                int connTimeoutMillis = 60 * 1000;
                int sockTimeoutMillis = 60 * 1000;

                // Prepare the HTTP post
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

                // Get login information from the local cloud table.
                NameValuePair emailIdNameValuePair = new BasicNameValuePair("emailId", inputEmailAddress);
                nameValuePair.add(emailIdNameValuePair);

                // Download the data now.

                finalResult = ConnectionUtility.httpsPostConnect(connTimeoutMillis, sockTimeoutMillis, DBHelper.getDBHelper(getActivity()).getCloudServerForgotPasswordUrl(), nameValuePair);

                // Set only after the post returns; the reply code is checked later by
                // processServerStatus.
                isSuccess = true;

            } catch (java.lang.RuntimeException e) {
                isSuccess = false;
            } catch (Exception e) {
                isSuccess = false;
            } finally {
                // Uses the same handler as the update request, so both kinds of reply reach the
                // one status switch.
                updateLocalPasswordhandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Takes only the password; the email always comes from the database username, so both requests
     * use the saved account.
     */
    private void setEmailAddressAndPassword(String currentPassword) {
        inputEmailAddress = DBHelper.getDBHelper(getActivity()).getUsername();
        inputCurrentPassword = currentPassword;
    }

    private void updateLocalPassword() {

        // Clicks on either button are ignored while any request is running.
        if (isFetchInProgress) {
            // Reject all subsquent clicks till there is a result.
        } else {
            if (GeneralUtility.isNetworkAvailable(getActivity())) {
                // Cancelable; cancelling only flags the reply to be dropped, and the worker keeps
                // running until it returns.
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        getResources().getText(R.string.updateLocalPasswordProgressTitle),
                        getResources().getText(R.string.updateLocalPasswordProgressMessage),
                        true,
                        true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isFetchCanceled = true;
                            };
                        });

                Thread thread = new Thread(new UpdateLocalPasswordRetrieveResultsThread());
                // Set here, not on the worker, so a second quick tap is turned away.
                isFetchInProgress = true;
                thread.start();

            } else {
                GeneralUtility.alertEnableNetwork(getActivity());
            }
        }
    }

    /**
     * Same guard, network check and progress handling as updateLocalPassword, but with its own
     * texts and worker.
     */
    private void forgotPassword() {

        if (isFetchInProgress) {
            // Reject all subsquent clicks till there is a result.
        } else {
            if (GeneralUtility.isNetworkAvailable(getActivity())) {
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        getResources().getText(R.string.forgotPasswordProgressTitle),
                        getResources().getText(R.string.forgotPasswordProgressMessage),
                        true,
                        true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isFetchCanceled = true;
                            };
                        });

                Thread thread = new Thread(new ForgotPasswordRetrieveResultsThread());
                // Set here, not on the worker, so a second quick tap is turned away.
                isFetchInProgress = true;
                thread.start();

            } else {
                // Without a network nothing starts and the busy flag stays false.
                GeneralUtility.alertEnableNetwork(getActivity());
            }
        }
    }    

    /**
     * The switch does not record which request was sent, so each case acts the same for either
     * button; any number not listed shows nothing and leaves the screen open.
     */
    private void processServerStatus(int serverStatus) {

        switch (serverStatus) {
        // Writes the typed password to the local database before the dialog appears, so it is
        // stored even if the dialog is dismissed without pressing OK.
        case 98:
            // The login information and password seems to valid.
            DBHelper.getDBHelper(getActivity()).updateCloudPassword(inputCurrentPassword);
            alertPasswordLocalUpdateSuccessful();
            break;
        // Shows a dialog whose OK finishes the activity; nothing is stored locally.
        case 74:
            // At this point, the user has to be informed that the password has been sent to his or her email address.
            alertPasswordResetSuccess();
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
        // 71 and 72 lead to the same email-not-found alert.
        case 71:
            GeneralUtility.alertEmailDoesNotExist(getActivity());
            break;
        case 72:
            GeneralUtility.alertEmailDoesNotExist(getActivity());
            break;
        case 94:
            GeneralUtility.alertAppRequiresUpgrade(getActivity());
            break;
        // 73 shows the unable-to-send-email alert and leaves the screen open.
        case 73:
            GeneralUtility.alertUnableToSendEmail(getActivity());
            break;
        }
    }

    /**
     * Only the OK button finishes the activity; dismissing the dialog another way leaves the
     * screen open with the new password already stored.
     */
    private void alertPasswordLocalUpdateSuccessful() {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.updateLocalPasswordSuccessTitle)
            .setMessage(R.string.updateLocalPasswordSuccessMessage)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The result code is the resource id
                    // R.id.cloud_update_local_password_activity, which the calling activity must
                    // compare against.
                    getActivity().setResult(R.id.cloud_update_local_password_activity);
                    getActivity().finish();
                }
            })
            .show();
    }

    /**
     * OK finishes without setResult, so the caller gets the activity's default result,
     * RESULT_CANCELED unless set earlier.
     */
    private void alertPasswordResetSuccess() {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.forgotPasswordSuccessTitle)
            .setMessage(R.string.forgotPasswordSuccessMessage)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            })
            .show();
    }
}
