package com.solsavio.choreslistfrgoog.utility;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.model.ISyncableFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Single shared instance; the amIInuse flag lets at most one sync run at a time, and the fragment
 * is swapped in on each new request.
 */
public class SyncUtility {
	private static SyncUtility syncUtility = null;
	private ISyncableFragment syncableFragment;

	private ProgressDialog syncProgressDialog;

	private boolean isSyncServerFetchInProgress = false;
	private boolean isSyncFetchCanceled = false;
	private boolean isSyncCurrentServerFetchSuccess = false;

	private String syncEmailAddress = null;
	private String syncPassword = null;
	private String syncContent = null;
	private String syncFinalResult = null;
	private int applyChangesStatus = -1;

	private boolean amIInuse = false;

	private SyncUtility() {

	}

	/**
	 * Sync Utility keeps a single static instance of itself and supports only
	 * one sync at a time to the cloud server. If a sync is already in use, the
	 * method returns without doing any sync action. The sync itself runs
	 * asynchronously in background threads, with results handled by handlers.
	 * 
	 * @param syncableFragment
	 *            The caller, which must implement ISyncableFragment.
	 * 
	 * @return boolean Success means the caller got the lock to sync; failure
	 *         otherwise.
	 */
	public static boolean performSync(ISyncableFragment syncableFragment) {
		// Not synchronized: the check and the later set of amIInuse are only safe if every caller
		// is on the main thread.
		if (syncUtility == null) {
			// Construct SyncUtility
			syncUtility = new SyncUtility();
			syncUtility.setSyncableFragment(syncableFragment);
		} else {// There is already a syncUtility Instance present
			if (syncUtility.isAmIInuse()) {// Am I in use, if yes,return false -
											// do nothing
				return false;
			} else {
				syncUtility.setSyncableFragment(syncableFragment);// just set the
																	// fragment
			}
		}
		// Now perform sync
		syncUtility.performSync();
		// True means this call claimed the instance, not that the sync succeeded; results arrive
		// later through the handlers.
		return true;
	}

	/**
	 * Starts the sync: collects local changes, uploads them to the cloud and
	 * applies the changes returned by the cloud.
	 */
	private void performSync() {
		// A sync that is still fetching or was cancelled but not yet reset is left alone, so the
		// retry for status 52 does nothing in those states.
		if (!isSyncServerFetchInProgress && !isSyncFetchCanceled) {
			// Mark our self - inuse
			amIInuse = true;
			// Initialize Instance scope variables - because the object is re-used.
			initializeSyncMemberVariables();
			if (GeneralUtility.isNetworkAvailable(syncableFragment
					.getActivity())) {
				// Network available, simply go ahead with sync
				// Show full screen progress dialog when sync starts
				if (syncProgressDialog != null) {
					syncProgressDialog
							.setMessage(syncableFragment
									.getActivity()
									.getResources()
									.getText(
											R.string.syncProgressCollectingLocalDataMessage));
				} else {
					// Indeterminate and cancelable dialog; cancelling only raises a flag that each
					// worker and handler checks at its next step, so an HTTP call already in
					// flight still runs to its end.
					syncProgressDialog = ProgressDialog
							.show(syncableFragment
									.getActivity(),
									syncableFragment.getActivity()
											.getResources()
											.getText(
													R.string.syncProgressTitle),
									syncableFragment
											.getActivity()
											.getResources()
											.getText(
													R.string.syncProgressCollectingLocalDataMessage),
									true, true,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											isSyncFetchCanceled = true;
										}
									});
				}
				// Retrieve Required Contents
				Thread t = new Thread(new SyncIdentifyLocalChangesThread());
				t.start();
			} else {
				// No network in activity
				syncIsDone();
				GeneralUtility.alertEnableNetwork(syncableFragment
						.getActivity());
			}
		}
	}

	private void initializeSyncMemberVariables() {
		isSyncServerFetchInProgress = false;
		isSyncFetchCanceled = false;
		isSyncCurrentServerFetchSuccess = false;
		syncEmailAddress = null;
		syncPassword = null;
		syncContent = null;
		syncFinalResult = null;
		applyChangesStatus = -1;
	}

	/**
	 * Every path that ends a sync must call this; otherwise amIInuse stays true and all later
	 * syncs return false.
	 */
	private void syncIsDone() {
		if (syncProgressDialog != null) {
			syncProgressDialog.dismiss();
			syncProgressDialog = null;// Ready For Another sync
		}
		// Initialize anything you would have changed after last sync, that are
		// instance variables
		initializeSyncMemberVariables();
		// Mark yourself not in use
		amIInuse = false;
	}

	private void retrieveSyncableData() {
		// Retrieve User
		syncEmailAddress = DBHelper.getDBHelper(
				syncableFragment.getActivity()).getUsername();
		// Retrieve Password
		syncPassword = DBHelper.getDBHelper(syncableFragment.getActivity())
				.getCloudPassword();
		// Retrieve Sync Content
		syncContent = DBHelper.getDBHelper(syncableFragment.getActivity())
				.getSyncableContent();
	}

	/**
	 * Handlers are built on the thread that creates this object, so the steps below run on that
	 * thread while the Runnables do the blocking work off it.
	 */
	private Handler syncIdentifyLocalChangesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isSyncFetchCanceled) {// Message from sync identify local
										// changes thread
				// User canceled
				syncIsDone();
			} else {
				// Handle null values - Database not open or some exception
				if (GeneralUtility.isValid(syncContent)) {// Good we have value
					// on our hand
					if (syncProgressDialog != null) {
						syncProgressDialog
								.setMessage(syncableFragment
										.getActivity()
										.getResources()
										.getText(
												R.string.syncProgressUploadingLocalChangesMessage));
					}
					// Retrieve results from server
					Thread t = new Thread(new SyncServerRetrieveResultsThread());
					t.start();
				} else {
					// No local content to sync
					syncIsDone();
					// Show alert dialog box with said message
					GeneralUtility.alertSyncLocked(syncableFragment
							.getActivity());
				}
			}
		}
	};// end syncHandler

	/**
	 * Runs on the handler thread after the HTTP post, whether it succeeded or threw.
	 */
	private Handler syncServerRetrieveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isSyncFetchCanceled) {// Message from sync server fetch results
										// thread
				// User canceled
				syncIsDone();
			} else {
				// Cleared before the result checks so that a retry through performSync is not
				// blocked.
				isSyncServerFetchInProgress = false;
				if (isSyncCurrentServerFetchSuccess) {
					// Might Be Success
					if (GeneralUtility.isValid(syncFinalResult)) {// Good we
																	// have
						// value on our hand
						if (syncFinalResult.startsWith("{")) {// parse as JSON
							// Apply Server Changes
							if (syncProgressDialog != null) {
								syncProgressDialog
										.setMessage(syncableFragment
												.getActivity()
												.getResources()
												.getText(
														R.string.syncProgressApplyingCloudChangesMessage));
							}
							// Apply The Updates
							Thread t = new Thread(
									new SyncApplyServerChangesThread());
							t.start();
						} else {
							// Server / network issue
							syncIsDone();
							GeneralUtility
									.alertNetworkProblem(syncableFragment
											.getActivity());
						}
					} else {
						// Handle value null error - poor network/server issue
						syncIsDone();
						GeneralUtility.alertNetworkProblem(syncableFragment
								.getActivity());
					}
				} else {
					// Sync Fail - Alert Error Message
					// Server / network issue
					syncIsDone();
					GeneralUtility.alertNetworkProblem(syncableFragment
							.getActivity());
				}
			} // end of else
		}// end handleMessage
	};// end syncHandler

	private Handler syncApplyServerChangesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isSyncFetchCanceled) {// Message from SyncApplyServerChanges
										// Thread
				// User canceled
				syncIsDone();
			} else {
				processApplyChangesStatus();
			}
		}
	};

	/**
	 * applyChangesStatus starts at -1 and is set to -1 again on any exception, so -1 always means
	 * the apply step itself failed.
	 */
	private void processApplyChangesStatus() {
		switch (applyChangesStatus) {
		case -1:
			// Applying the changes failed
			syncIsDone();
			GeneralUtility.alertSyncFailure(syncableFragment.getActivity());
			break;
		case 51:
			// Account Locked
			syncIsDone();
			GeneralUtility.alertSyncLocked(syncableFragment.getActivity());
			break;
		case 52:
			// Retry the sync
			performSync();
			break;
		case 55:
			// Its a success
			DBHelper.getDBHelper(syncableFragment.getActivity())
					.purgeNotSharedLists();
			syncIsDone();
			toastSyncSuccess();
			// Refresh everything coming to view after the sync
			syncableFragment.refreshAll();
			break;
		case 56:
			// Server Version Lower Than Apps
			syncIsDone();
			GeneralUtility.alertSyncServerVersionLowerThanClient(syncableFragment
					.getActivity());
			break;
		case 57:
			syncIsDone();
			GeneralUtility.alertSyncFailure(syncableFragment.getActivity());
			break;
		case 58:
			syncIsDone();
			GeneralUtility.alertSyncFailure(syncableFragment.getActivity());
			break;
		case 94:
			// Application requires Upgrade
			syncIsDone();
			GeneralUtility.alertAppRequiresUpgrade(syncableFragment
					.getActivity());
			break;
		case 95:
			// Server In Maintenance
			syncIsDone();
			GeneralUtility
					.alertServerMaintenance(syncableFragment.getActivity());
			break;
		case 96:
			// Somethings wrong with the server
			syncIsDone();
			GeneralUtility.alertServerError(syncableFragment.getActivity());
			break;
		case 97:
			// Invalid login
			syncIsDone();
			GeneralUtility.alertInvalidLogin(syncableFragment.getActivity());
			break;
		case 99:
			// Invalid server access
			syncIsDone();
			GeneralUtility.alertInvalidServerAccess(syncableFragment
					.getActivity());
			break;
		// An unlisted status never calls syncIsDone, which leaves the dialog open and the instance
		// marked in use.
		default:
			break;
		}
	}

	// Sync Apply Server Changes Thread
	private class SyncApplyServerChangesThread implements Runnable {
		public SyncApplyServerChangesThread() {

		}

		public void run() {
			try {
				// A cancel seen here leaves the flags as they are; the finally block still posts the
				// message, and the handler ends the sync.
				if (isSyncFetchCanceled) {
					// User canceled
					return;
				}
				applyChangesStatus = DBHelper.getDBHelper(
						syncableFragment.getActivity()).applyCloudSyncChanges(
						syncFinalResult);
			} catch (RuntimeException e) {
				applyChangesStatus = -1;
			} catch (Exception e) {
				applyChangesStatus = -1;
			} finally {
				// Always posts, even after an early return or an exception, so the main thread can
				// move on or clean up.
				syncApplyServerChangesHandler.sendEmptyMessage(0);
			}// end try catch finally
		}// end run
	}// end private class SyncApplyServerChangesThread implements Runnable

	// End Sync Apply Server Changes Thread

	// Sync Identify Local Changes Thread
	private class SyncIdentifyLocalChangesThread implements Runnable {
		public SyncIdentifyLocalChangesThread() {

		}

		public void run() {
			try {
				if (isSyncFetchCanceled) {
					// User canceled
					return;
				}
				retrieveSyncableData();
			} catch (RuntimeException e) {
				syncContent = null;
			} catch (Exception e) {
				syncContent = null;
			} finally {
				// Always posts, so the handler decides between cancel, failure and the next step.
				syncIdentifyLocalChangesHandler.sendEmptyMessage(0);
			}// end try catch finally
		}// end run
	}// end private class SyncIdentifyLocalChangesThread implements Runnable

	// End Sync Identify Local Changes Thread

	// Sync Server Result Thread
	private class SyncServerRetrieveResultsThread implements Runnable {
		public SyncServerRetrieveResultsThread() {

		}

		public void run() {
			try {
				if (isSyncFetchCanceled) {// Message from sync server fetch
											// results thread
					// User canceled
					return;
				}
				// Reset so that an exception thrown before the post finishes reports failure, not
				// a stale success.
				isSyncCurrentServerFetchSuccess = false;
				List<NameValuePair> syncRequestTempList = new ArrayList<NameValuePair>(
						3);
				syncRequestTempList
						.add(new BasicNameValuePair("emailId", syncEmailAddress));
				syncRequestTempList
						.add(new BasicNameValuePair("password", syncPassword));
				syncRequestTempList
						.add(new BasicNameValuePair("syncContent", syncContent));
				// Set just before the blocking call; performSync will not start again while it
				// stays true.
				isSyncServerFetchInProgress = true;
				syncFinalResult = ConnectionUtility
						.httpsPostConnect(
								60000,
								60000,
								DBHelper.getDBHelper(
										syncableFragment.getActivity())
										.getCloudServerSyncUrl(),
								syncRequestTempList);
				// Reached only when httpsPostConnect returns without throwing; its body, which may
				// still be null, is checked in the handler.
				isSyncCurrentServerFetchSuccess = true;
			} catch (RuntimeException e) {
				// Catches intended and accidental runtimeExceptions
				isSyncCurrentServerFetchSuccess = false;
			} catch (Exception e) {
				// Catches intended and accidental Exceptions
				isSyncCurrentServerFetchSuccess = false;
			} finally {
				syncServerRetrieveHandler.sendEmptyMessage(0);
			}// end try catch finally
		}// end run
	}// end private class SyncServerRetrieveResultsThread implements Runnable

	// End Sync Server Result Thread

	private void toastSyncSuccess() {
		Toast.makeText(
				syncableFragment.getActivity(),
				syncableFragment.getActivity().getResources()
						.getText(R.string.toastsyncsuccess), Toast.LENGTH_SHORT)
				.show();
	}

	private void setSyncableFragment(ISyncableFragment syncableFragment) {
		this.syncableFragment = syncableFragment;
	}

	private boolean isAmIInuse() {
		return amIInuse;
	}

}// End Class
