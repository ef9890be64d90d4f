/*
 * Sets, changes or removes the personal password, and the form shown depends on whether DBHelper
 * reports a password as already set. With none set, Save stores an MD5 hash of the typed password
 * once it matches the retyped copy. With one set, Save first checks the current entry against the
 * stored hash, then updates it. An extra menu item clears the password after a confirmation
 * dialog. Each successful path toasts and finishes the activity, while a mismatch or a wrong
 * current password shows an alert and leaves the screen open.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class SecurityActivityRightPaneFragment extends Fragment {
		
	   	/**
	   	 * Item ids for this fragment's menu; the third one exists only while a password is set.
	   	 */
	   	private static final int MENU_SAVE_ID = Menu.FIRST;
	   	private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
	   	private static final int MENU_NO_SECURITY_ID = Menu.FIRST + 2;
	   	
	   	@Override
	   	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   		
	   		View v = inflater.inflate(R.layout.security_activity_rightpane, container, true);		
	   		return  v;
	   	}
	     
	   	@Override
	   	public void onActivityCreated(Bundle savedInstanceState) {
		    super.onActivityCreated(savedInstanceState);
		    setHasOptionsMenu(true);
		    DBHelper helper = DBHelper.getDBHelper(getActivity());
		    // Two sets of input layouts share one screen, and whichever set does not apply to the
		    // current state is hidden.
		    if(helper.isPasswordSet()) {
		    	getView().findViewById(R.id.passwordlayoutid).setVisibility(View.GONE);
		    	getView().findViewById(R.id.retypepasswordlayoutid).setVisibility(View.GONE);
		    }
		    else {
		    	getView().findViewById(R.id.currentpasswordlayoutid).setVisibility(View.GONE);
		    	getView().findViewById(R.id.newpasswordlayoutid).setVisibility(View.GONE);
		    	getView().findViewById(R.id.retypenewpasswordlayoutid).setVisibility(View.GONE);
		    }
		    
		    displayTitle();
	   	}
	   	
	   	private void displayTitle() {
	   		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));
	   		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.security));
	   	}
	   	  	
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        MenuItem item;
	        item = menu.add(Menu.NONE, MENU_SAVE_ID, 1, R.string.save);
	        item.setIcon(R.drawable.ic_action_accept);
	        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	        item = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel);
	        item.setIcon(R.drawable.ic_action_cancel);
	        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	        // The state is checked when the menu is built, so Remove Security shows only if a
	        // password existed at that moment.
	        DBHelper helper = DBHelper.getDBHelper(getActivity());
	        if(helper.isPasswordSet()) {
	        	item = menu.add(Menu.NONE, MENU_NO_SECURITY_ID, 3, R.string.removesecurity);
		        item.setIcon(R.drawable.ic_action_not_secure);
		        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	        }
	        super.onCreateOptionsMenu(menu, inflater);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        return onMenuItemsSelected(item);
	    }
	    
	    public boolean onMenuItemsSelected(MenuItem item) {
	        boolean result = true;
	        switch (item.getItemId()) {
	            case MENU_SAVE_ID:
	                // The state is read again at click time to choose between updating and
	                // inserting.
	                DBHelper helper = DBHelper.getDBHelper(getActivity());
	    		    if(helper.isPasswordSet()) {
	                	modifyPassword();
	    		    }
	    		    else {
	    		    	savePassword();
	    		    }
	                
	                break;
	            case MENU_NO_SECURITY_ID:
		                removeSecurity();
		            break;
	            case MENU_CANCEL_ID:
	                getActivity().finish();
	                break;
	            default:
	                result = false;
	                break;
	        }
	        return result;
	    }
	    
	    /**
	     * The current password is checked first; a wrong one returns before the new fields are
	     * even read.
	     */
	    public void modifyPassword() {
	    	EditText editText = (EditText)getView().findViewById(R.id.currentpasswordid);
			String currentPassword = editText.getText().toString();
			if(!verifyCurrentPassword(currentPassword)) {
				alertCurrentPasswordNotValid();
				return;
			}
	    	editText = (EditText)getView().findViewById(R.id.newpasswordid);
			String password = editText.getText().toString();
			
			EditText editText2 = (EditText)getView().findViewById(R.id.retypenewpasswordid);
			String retypepassword = editText2.getText().toString();
			
			// An invalid new password ends the method with no alert, and nothing is stored.
			if(GeneralUtility.isValid(password)) {
				if(!password.equals(retypepassword)) {
					alertPasswordNotEqual();
					// Both new fields are cleared on a mismatch, so the user must retype both.
					editText2.setText("");
					editText.setText("");
				}
				else {
					updatePassword(retypepassword);
					String message = getResources().getText(R.string.changePasswordActivityPasswordSavedToast).toString();
					toastMessage(message);
					getActivity().finish();
				}
				
			}
	    }
	    
	    /**
	     * Hashes the typed text and compares it with the stored hash; when no valid stored hash
	     * exists, the result is false for any input.
	     */
	    private boolean verifyCurrentPassword(String password) {
	    	String hashedPassword = GeneralUtility.md5(password);
			DBHelper helper = DBHelper.getDBHelper(getActivity());
			String dbHashedPassword = helper.getPersonalPassword();
			return GeneralUtility.isValid(dbHashedPassword) && hashedPassword.equals(dbHashedPassword);
		}
		
		/**
		 * The OK listener is empty, so pressing it only closes the alert.
		 */
		private void alertCurrentPasswordNotValid() {
			new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.changePasswordActivityCurrPasswordIncorrectAlertTitle)
		    .setMessage(R.string.changePasswordActivityCurrPasswordIncorrectAlertMessage)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }})
		    .show();
		}
		
		/**
		 * Replaces the stored hash with the hash of the new password.
		 */
		private void updatePassword(String password) {
			String hashedPassword = GeneralUtility.md5(password);
			DBHelper helper = DBHelper.getDBHelper(getActivity());
			helper.updatePersonalPassword(hashedPassword);
		}
	    
		/**
		 * Follows the same checks as modifyPassword, but without the current-password step, and it
		 * inserts instead of updating.
		 */
		public void savePassword() {
			EditText editText = (EditText)getView().findViewById(R.id.passwordid);
			String password = editText.getText().toString();
			
			EditText editText2 = (EditText)getView().findViewById(R.id.retypepasswordid);
			String retypepassword = editText2.getText().toString();
			
			if(GeneralUtility.isValid(password)) {
				if(!password.equals(retypepassword)) {
					alertPasswordNotEqual();
					editText2.setText("");
					editText.setText("");
				}
				else {
					insertNewPassword(retypepassword);
					String message = getResources().getText(R.string.newPasswordActivityPasswordSavedToast).toString();
					toastMessage(message);
					getActivity().finish();
				}
				
			}
		}
	    
	    private void alertPasswordNotEqual() {
			new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.newPasswordActivityPasswordNotEqualAlertTitle)
		    .setMessage(R.string.newPasswordActivityPasswordNotEqualAlertMessage)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }})
		    .show();
		}
		
		/**
		 * Uses LENGTH_LONG so that the message is still visible after finish() closes the screen.
		 */
		private void toastMessage(CharSequence message) {
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(getActivity(), message, duration);
			toast.show();
		}
		
		/**
		 * Stores only the hash, never the typed text.
		 */
		private void insertNewPassword(String password) {
			String hashedPassword = GeneralUtility.md5(password);
			DBHelper helper = DBHelper.getDBHelper(getActivity());
			helper.insertPersonalPassword(hashedPassword);
		}
		
		/**
		 * Reads the same current-password field as modifyPassword, and nothing is cleared until it
		 * verifies.
		 */
		public void removeSecurity() {
			EditText editText = (EditText)getView().findViewById(R.id.currentpasswordid);
			String currentPassword = editText.getText().toString();

			if(!verifyCurrentPassword(currentPassword)) {
				alertCurrentPasswordNotValid();
			}
			else {
				confirmAndClearPassword();
			}
		}
		
		/**
		 * The password is cleared only when OK is pressed; Cancel leaves it in place.
		 */
		private void confirmAndClearPassword() {
			new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.changePasswordActivityPasswordClearAlertTitle)
		    .setMessage(getResources().getText(R.string.changePasswordActivityPasswordClearAlertMessage))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int whichButton) {
		        	clearPasswordFromDb();
		        	String message = getResources().getText(R.string.changePasswordActivityPasswordClearedToast).toString();
		        	toastMessage(message);
		        	getActivity().finish();
		        }
		    })
		    .setNegativeButton(android.R.string.cancel, null)
		    .show();
		}
		
		/**
		 * Removes the stored hash; afterwards isPasswordSet decides which form the next visit
		 * shows.
		 */
		private void clearPasswordFromDb() {
			DBHelper helper = DBHelper.getDBHelper(getActivity());
			helper.clearPersonalPassword();
		}
}
