package com.solsavio.choreslistfrgoog.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

/**
 * Runs a job on a worker thread behind a progress dialog and does a post-process after that job has completed
 * */
public class AsynchronousJob {
	private Context context;
	private IAsynchronousJobCaller jobCaller;
	
	/**
	 * Job code: 1 duplicate list, 2 paste into list, 3 duplicate category, 4 paste into category,
	 * 5 duplicate item. Any other code runs nothing and ends as a failure.
	 */
	private int action;
	private Long fromId;
	private Long toId;
	private IPasteable pasteable;
	
	private ProgressDialog progressDialog;
	private int progressDialogTitle;
	private int progressDialogText;
	
	private int errorTitle;
	private int errorMessage;
	private int successMessage;
	
	/**
	 * Written by the worker thread and read by the handler once the worker has posted its message.
	 */
	private boolean isSuccess;
	
	/**
	 * Constructor that stores the job settings; the ProgressDialog is shown once the job starts.
	 * @param jobCaller the class that starts the process; its cursor is refreshed on success
	 * @param errorTitle the title of the alert shown on failure of the job
	 * @param errorMessage the error message on failure of the job
	 * @param successMessage the success message on success of the job
	 * @param fromId ID to use as the source item for the job
	 * @param toId ID for the destination list for the job
	 */
	public AsynchronousJob(Context context, IAsynchronousJobCaller jobCaller, int action, int errorTitle, int errorMessage, int successMessage, Long fromId, Long toId, IPasteable pasteable) {
		this.context = context;
		this.jobCaller = jobCaller;
		
		// Set up the progress dialog
		this.progressDialogTitle = R.string.generalprogresstitle;
		this.progressDialogText = R.string.generalprogresstext;
		
		this.errorTitle = errorTitle;
		this.errorMessage = errorMessage;
		this.successMessage = successMessage;
		
		// Stays false unless a job case sets it, so an unknown action reports an error.
		this.isSuccess = false;
		
		this.action = action;
		this.fromId = fromId;
		this.toId = toId;
		this.pasteable = pasteable;
	}
	
	/**
	 * With a pasteable, only actions 2 and 4 go ahead, and only after the user confirms; any other
	 * action with a pasteable does nothing at all. Without a pasteable the job starts at once.
	 */
	public void processJob() {
		if (pasteable != null) {
			switch (action){
			// 2. Confirm pasting into the list
			case 2:
				new AlertDialog.Builder(context)
	            .setTitle(R.string.confirmactiontitle)
	            .setMessage(pasteable.getAlertMessageForPasteIntoList(fromId))
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			startJob();
	        		}
	        		
	        	})
	            .setNegativeButton(android.R.string.cancel, null)
	            .show();	
				break;
			// 4. Confirm pasting into a specific category
			case 4:
				new AlertDialog.Builder(context)
	            .setTitle(R.string.confirmactiontitle)
	            .setMessage(pasteable.getAlertMessageForPasteIntoCategory(fromId))
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			startJob();
	        		}
	        		
	        	})
	            .setNegativeButton(android.R.string.cancel, null)
	            .show();
				break;
			// nothing happens for other actions
			default:
				break;
			}
		}
		else
			startJob();
	}
	/**
	 * The dialog is indeterminate and not cancelable, so it stays up until the handler dismisses
	 * it.
	 */
	private void startJob() {
		// Display progress dialog
		progressDialog = ProgressDialog.show(context, context.getResources().getText(progressDialogTitle),
				context.getResources().getText(progressDialogText), true, false);
		
		// Then run the job in a new thread
		Thread thread = new Thread(new JobThread());
		thread.start();
	}
	
	// Runs the job on a worker thread
	private class JobThread implements Runnable {
		public JobThread() {
		}

		@Override
		public void run() {
			// Any exception counts as a failure rather than ending the thread without reporting
			// back.
			try {
				switch (action) {
				// 1. Duplicate List
				case 1:
					isSuccess = DBHelper.getDBHelper(context).duplicateList(fromId);
					break;	
				// 2. Paste into the List
				case 2:
					isSuccess = pasteable.pasteIntoList(fromId);
					break;	
				// 3. Duplicate Category
				case 3:
					isSuccess = DBHelper.getDBHelper(context).duplicateCategory(fromId);
					break;
				// 4. Paste into Specific Category
				case 4:
					isSuccess = pasteable.pasteIntoCategory(fromId);
					break;
				// 5. Duplicate Item
				case 5:
					isSuccess = DBHelper.getDBHelper(context).duplicateItem(fromId);
					break;	
				// nothing happens
				default:
					break;
				}
			} catch (Exception e) {
				isSuccess = false;
			}
			finally {
				// Hands control back to main thread control
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	// Dismiss the progress dialog and display the result
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// On failure clear the copy/move table and show an error, otherwise toast and refresh the caller
			if (!isSuccess) {
				// Runs on every failure, including an unknown action code.
				DBHelper.getDBHelper(context).clearCopyMoveTable();
				new AlertDialog.Builder(context)
				.setTitle(errorTitle)
				.setMessage(errorMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			} else {
				toastMessage();
				// Refreshed only on success; after a failure the caller's data is left as it was.
				jobCaller.refreshCursor();
			}
		}
	};
	
	private void toastMessage() {
		Toast.makeText(context, context.getResources().getText(successMessage), Toast.LENGTH_LONG).show();
	}
}
