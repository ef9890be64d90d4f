/*
 * Builds the editing pane of the category editor, where the user types a category title and saves
 * it into the list identified by "sel_mylists_link_id". onActivityCreated chooses between adding
 * and editing from the "sel_cat_id" extra, prefills the title, wires the speech button and sets
 * the action bar text; the options menu then saves or cancels. Saving a new category clears the
 * form and keeps the screen open for the next entry, while saving an edit closes the activity.
 * Both kinds of save notify LoaderRefreshManager. The hosting activity can write a speech result
 * into the title field through applyTitleSpeechRecognizerResult.
 */
package com.solsavio.choreslistfrgoog.fragments;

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
import android.widget.ImageButton;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CategoryEditActivityNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class CategoryEditActivityRightPaneFragment extends Fragment 
{
	private String myListsLinkId; 
    /**
     * Null means add mode; a non-null value is the row id of the category being edited.
     * clearEntries resets it to null, so later saves go back to add mode.
     */
    private Long categoryId;
	private static final int MENU_SAVE_ID   = Menu.FIRST; 
	private static final int MENU_CANCEL_ID = Menu.FIRST+1; 
    /**
     * Forwards to the hosting activity to start speech recognition. It is attached only when the
     * device-support constant reports recognition as available.
     */
    public View.OnClickListener titleVoiceButtonListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            ((CategoryEditActivityNew)getActivity()).callTitleSpeechRecognitionIntent();
        }
    };
   	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.category_edit_activity_rightpane, container, true);
	    AdServer.serveAds(this.getClass().getName(), (ViewGroup)v.findViewById(R.id.adlayout), getActivity());
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true); 
	 
		// The extras are read directly, so the intent must carry them. getString returns null for
		// any absent key.
		Bundle bundle = getActivity().getIntent().getExtras();	 
      	 String strCategoryId  = bundle.getString("sel_cat_id");
         if(GeneralUtility.isValid(strCategoryId))
         {
            // The id string must parse as a long; Long.valueOf throws NumberFormatException
            // otherwise.
            this.categoryId  = Long.valueOf(strCategoryId);
         }
         else
         {
           this.categoryId  = null;
         }
    	 this.myListsLinkId  = bundle.getString("sel_mylists_link_id");
    	 // Default title for add mode. In edit mode it is replaced by the stored title of the
    	 // category.
    	 String categoryDefaultTitle = bundle.getString("sel_cat_def_title");
      	
         if(this.categoryId != null)
         {
         	//Editing the existing category
            Category category = DBHelper.getDBHelper(getActivity()).getCategory(categoryId);
            // If no category exists for the id, the method returns here. The field is then not
            // prefilled, the voice button is left unconfigured and displayTitle is not called.
            if(category == null)
            {
              return;
            }
            else
            {
              categoryDefaultTitle = category.getTitle();
            }
         }
         else
         {
        	 //Add new category
         }
         
         // Only a title passing isValid is written; otherwise the field keeps its layout default.
         if(GeneralUtility.isValid(categoryDefaultTitle))
         {
    	     EditText editTextView  = (EditText)getView().findViewById(R.id.titletextid);
    	     editTextView.setText(categoryDefaultTitle);
         }
     
         // 2 means the device supports speech recognition
         if (Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2) 
         {         
        	 ImageButton titleSpeechVoiceButton  = (ImageButton)getView().findViewById(R.id.titlevoiceButton);
        	 titleSpeechVoiceButton.setOnClickListener(titleVoiceButtonListener);
         } 
         else 
         {
        	 ImageButton titleSpeechVoiceButton  = (ImageButton)getView().findViewById(R.id.titlevoiceButton);
        	 titleSpeechVoiceButton.setVisibility(View.GONE);
         }
        
         displayTitle();
	}

	/**
	 * Replaces the whole field with the recognized text rather than appending to what was typed.
	 */
	public void applyTitleSpeechRecognizerResult(String resultTitle) 
	{
		    EditText editTitleTextView  = (EditText)getView().findViewById(R.id.titletextid);
		    editTitleTextView.setText(resultTitle);
	}
	/**
	 * The action bar title is the owning list's name. The subtitle reflects categoryId at the time
	 * of the call: the edit text when it is set, the add text when it is null.
	 */
	private void displayTitle() 
	{
        String listTitle = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
   	    ActionBarActivity actionBarActivity = (ActionBarActivity)getActivity();           
        actionBarActivity.getSupportActionBar().setTitle(listTitle);
        
     if(categoryId != null)
     {  	
         actionBarActivity.getSupportActionBar().setSubtitle(getResources().getText(R.string.editcategorytitle));
     }	
     else
     {
        actionBarActivity.getSupportActionBar().setSubtitle(getResources().getText(R.string.addcategory));
     }
		
		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		MenuItem  item; 

		item = menu.add(0, MENU_SAVE_ID, 1, R.string.save);
	    item.setIcon(R.drawable.ic_action_accept);  	
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		item = menu.add(0, MENU_CANCEL_ID, 2, R.string.cancel);
	    item.setIcon(R.drawable.ic_action_cancel);  	
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		super.onCreateOptionsMenu(menu, inflater); 
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return onMenuItemsSelected(item);
	}
	/**
	 * Empties the field and drops categoryId, so the next Save adds a new category instead of
	 * updating a previous one.
	 */
	public void clearEntries()
	{
	     EditText editTitleTextView  = (EditText)getView().findViewById(R.id.titletextid);
		 editTitleTextView.setText("");
	     categoryId = null;
	}
	 public boolean onMenuItemsSelected(MenuItem item)
	 {
	  boolean bIsHandled=true;
      switch (item.getItemId()) 
      {       
      	 case MENU_SAVE_ID:
		 {
			 EditText editTitleTextView  = (EditText)getView().findViewById(R.id.titletextid);
	    	 String title = editTitleTextView.getText().toString().trim();
	    	 // A title that fails GeneralUtility.isValid after trimming is ignored without any
	    	 // message, and the item is still reported as handled.
	    	 if(GeneralUtility.isValid(title))
	    	 {
	    		 if(categoryId == null)
	    		 {
    	    		 DBHelper.getDBHelper(getActivity()).addNewCategory(myListsLinkId, title);   
    	    		 // Notifies LoaderRefreshManager of the change. Screens such as the category
    	    		 // list left pane consult it through doINeedRefresh before restarting their
    	    		 // loaders.
    	    		 LoaderRefreshManager.everythingWasModified();
    			     // The form is reset and the activity stays open, so another category can be
    			     // added right away.
    			     clearEntries();
        			 Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.additemsuccess), Toast.LENGTH_SHORT);
        			 toast.show();		 
	    		 }
	    		 else
	    		 {
	    			 //Update existing category
    	    		 DBHelper.getDBHelper(getActivity()).editCategory(categoryId, title);   
    	    		 // Unlike adding, editing closes the activity once the change is stored and
    	    		 // flagged.
    	    		 LoaderRefreshManager.everythingWasModified();
	    			 getActivity().finish();
	    		 }
	    	 }
		 }
		 break;
	     case MENU_CANCEL_ID:
		 {
		     getActivity().finish();
		 }
		 break;
	     default:
	       {
		     // Unknown ids return false so the framework can pass the item on.
		     bIsHandled = false;
		   }
		   break;
	     }        
	return bIsHandled;		
	}	
	@Override
	public void onDestroy() 
	{
	    // The ad lifecycle calls use the class name as key, matching serveAds in onCreateView.
	    AdServer.destroyAd(this.getClass().getName());
		super.onDestroy();
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	    AdServer.pauseAd(this.getClass().getName());
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	    AdServer.resumeAd(this.getClass().getName());
	}

}
