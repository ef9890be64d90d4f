/*
 * Builds the add/edit form for a single item: the intent's extras decide whether a stored item is
 * loaded into the fields for editing, or whether a new one will be placed after an item, before an
 * item, or simply into a category and list. The Save action reads the form back through
 * extractItemList and writes it with DBHelper, then flags every loader for refresh. Adding keeps
 * the screen open and clears the fields for the next entry, while editing or cancelling finishes
 * the activity. The unit field auto-completes from a resource array, and the index of the last
 * chosen unit is stored as the default. Ads and the purchase helper follow the fragment lifecycle,
 * and a purchase status constant decides whether upgrade panels or the pro fields are shown.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ItemEditActivityNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.Arrays;

public class ItemEditActivityRightPaneFragment extends Fragment implements IPurchaseableActivity
{

   /**
    * Anchors for placing a new item. When both are set, the after anchor wins, and each is
    * replaced by the id its DB call returns once an add succeeds.
    */
   private Long	afterThisItemId;
   private Long	beforeThisItemId;
   private String	categoryLinkId;
   private String	myListsLinkId;
   /**
    * Null means add mode and non-null means edit mode; this decides both the save branch and the
    * action bar subtitle.
    */
   private Long	itemId;

   // Menu option constants
   private final static int MENU_SAVE_ID = Menu.FIRST;
   /**
    * Both ids are handled in onMenuItemsSelected; any other menu id falls through to return false.
    */
   private final static int MENU_CANCEL_ID = Menu.FIRST + 1;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      // The ad is keyed by the class name, and onPause, onResume and onDestroy must use that same
      // key to reach it.
      View v = inflater.inflate(R.layout.item_edit_activity_rightpane,
            container, true);
      AdServer.serveAds(getClass().getName(),
            (ViewGroup) v.findViewById(R.id.adlayout), getActivity());
      return v;
   }
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Set Option menu visible for this fragment
      setHasOptionsMenu(true);

      // The extras bundle is dereferenced without a check, so the intent must carry one. Each id
      // string that passes GeneralUtility.isValid goes through Long.valueOf, which throws
      // NumberFormatException on non-numeric text; otherwise the field stays null.
      Bundle extras = getActivity().getIntent().getExtras();
      String strItemId = extras.getString("sel_item_id");
      if(GeneralUtility.isValid(strItemId)){itemId = Long.valueOf(strItemId);}else{itemId = null;}
      String strAfterThisItemId = extras.getString("sel_add_after_item_id");
      if(GeneralUtility.isValid(strAfterThisItemId)){afterThisItemId = Long.valueOf(strAfterThisItemId);}else{afterThisItemId = null;}
      String strBeforeThisItemId = extras.getString("sel_add_before_item_id");
      if(GeneralUtility.isValid(strBeforeThisItemId)){beforeThisItemId = Long.valueOf(strBeforeThisItemId);}else{beforeThisItemId = null;}
      categoryLinkId = extras.getString("sel_item_cat_link_id");
      myListsLinkId = extras.getString("sel_mylists_link_id");
      String categoryTitle = extras.getString("sel_cat_title");
      String defaultTitle = extras
            .getString("sel_item_def_title");
      // Becomes false only when the stored item already has a unit, so the saved default does not
      // overwrite it.
      boolean bDefaultMeasurementUnits = true;
      if (itemId != null){
         ItemList existingItem = DBHelper.getDBHelper(getActivity())
               .getItem(itemId);
         // If the id matches no stored item, setup stops here, so the title, unit adapter, voice
         // buttons, action bar and upgrade panels are left as inflated.
         if(existingItem == null){
        	 return;
         }
         // In edit mode the stored title replaces any default title from the extras.
         defaultTitle = existingItem.getTitle();
         if(GeneralUtility.isValid(existingItem.getNotes())){((EditText) getView().findViewById(R.id.notestextid)).setText(existingItem.getNotes());}
         if(GeneralUtility.isValid(existingItem.getQuantity())){((EditText) getView().findViewById(R.id.quantityid)).setText(""+existingItem.getQuantity());}
         if(GeneralUtility.isValid(existingItem.getMeasurementAmount())){((EditText) getView().findViewById(R.id.amountid)).setText(""+existingItem.getMeasurementAmount());}
         if(GeneralUtility.isValid(existingItem.getMeasurementUnit())){bDefaultMeasurementUnits = false; ((EditText) getView().findViewById(R.id.unitid)).setText(existingItem.getMeasurementUnit());}
      }

      if(GeneralUtility.isValid(defaultTitle)){EditText editTextView = ((EditText) getView().findViewById(R.id.titletextid)); editTextView.setText(defaultTitle);}// Set edit text to default title

      // The adapter must exist before setMeasurementUnitTextBasedOnSelPosition runs below, because
      // that method reads its entry from this adapter.
      measurementUnitsAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.measurementunits, R.layout.item_edit_unit_choice_row);
      AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)getView().findViewById(R.id.unitid);
      autoCompleteTextView.setAdapter(measurementUnitsAdapter);
      autoCompleteTextView.setOnTouchListener(measurementUnitOnTouchListener);
      autoCompleteTextView.setOnItemClickListener(measurementUnitOnItemClickListener);
      
      if(bDefaultMeasurementUnits){
         // Set default measurement unit text based on last choice
         int position = DBHelper.getDBHelper(getActivity()).getDefaultMeasurementUnitIndex();
         // The stored value is an index into the whole array. Using it as an adapter position
         // works here because nothing has been filtered yet, so positions equal array indices; for
         // example, index 3 gives the fourth unit.
         setMeasurementUnitTextBasedOnSelPosition(position);
      }
      
      // Check if we have speech recognition support
      if(Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2){
    	  // Hook up listeners
    	  ((ImageButton) getView().findViewById(R.id.titlevoiceButton)).setOnClickListener(titleVoiceButtonListener);
      } else {
    	  ((ImageButton) getView().findViewById(R.id.titlevoiceButton)).setVisibility(View.GONE);
      }
      
      // Check if we really can do speech recognition
      if(Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2){
    	  // Hook up listeners
    	  ((ImageButton) getView().findViewById(R.id.notesvoiceButton)).setOnClickListener(notesVoiceButtonListener);
      } else {
    	  ((ImageButton) getView().findViewById(R.id.notesvoiceButton)).setVisibility(View.GONE);
      }
      
      // The action bar title and subtitle change only when a category title was passed.
      displayCategoryName(categoryTitle);

      // Show the upgrade layouts and hook up their click listeners unless the upgrade was bought
      if(Constants.GOOGLE_IAP_STATUS != 1){
    	  // Set visibility
    	  LinearLayout notesupgradeLayout = ((LinearLayout) getView().findViewById(R.id.notesupgradelayout));
    	  notesupgradeLayout.setVisibility(View.VISIBLE);
    	  // All three upgrade panels share one listener that starts the purchase flow.
    	  notesupgradeLayout.setOnClickListener(upgradeListener);
    	  
    	  LinearLayout qtyupgradeLayout = ((LinearLayout) getView().findViewById(R.id.qtyupgradelayout));
    	  qtyupgradeLayout.setVisibility(View.VISIBLE);
    	  qtyupgradeLayout.setOnClickListener(upgradeListener);
    	  
    	  LinearLayout weightupgradeLayout = ((LinearLayout) getView().findViewById(R.id.weightupgradelayout));
    	  weightupgradeLayout.setVisibility(View.VISIBLE);
    	  weightupgradeLayout.setOnClickListener(upgradeListener);
    	  
    	  // Setting these invisible since the version is free
    	  ((LinearLayout) getView().findViewById(R.id.notesprolayout)).setVisibility(View.GONE);
    	  ((LinearLayout) getView().findViewById(R.id.qtyprolayout)).setVisibility(View.GONE);
    	  ((LinearLayout) getView().findViewById(R.id.weightprolayout)).setVisibility(View.GONE);
      } else {
    	  // Setting these visible since the version is pro
    	  ((LinearLayout) getView().findViewById(R.id.notesprolayout)).setVisibility(View.VISIBLE);
    	  ((LinearLayout) getView().findViewById(R.id.qtyprolayout)).setVisibility(View.VISIBLE);
    	  ((LinearLayout) getView().findViewById(R.id.weightprolayout)).setVisibility(View.VISIBLE);
    	  
    	  // Setting these invisible since the version is pro
    	  ((LinearLayout) getView().findViewById(R.id.notesupgradelayout)).setVisibility(View.GONE);
    	  ((LinearLayout) getView().findViewById(R.id.qtyupgradelayout)).setVisibility(View.GONE);
    	  ((LinearLayout) getView().findViewById(R.id.weightupgradelayout)).setVisibility(View.GONE);
      }
   }

    /**
     * Recognizer text replaces the whole title rather than being appended to it.
     */
    public void applyTitleSpeechRecognizerResult(String result)
    {
           ((EditText) getView().findViewById(R.id.titletextid)).setText(result);
    }
    /**
     * Same replace-not-append rule, applied to the notes field.
     */
    public void applyNotesSpeechRecognizerResult(String result)
    {
           ((EditText) getView().findViewById(R.id.notestextid)).setText(result);
    }
   
   /**
    * Shared by the touch, item-click and default-unit code. It is filled from
    * R.array.measurementunits in onActivityCreated, so it is null before then.
    */
   ArrayAdapter<CharSequence> measurementUnitsAdapter;
   private View.OnTouchListener measurementUnitOnTouchListener = new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
    	  AutoCompleteTextView unitTextView=(AutoCompleteTextView) getView().findViewById(R.id.unitid);
    	  unitTextView.showDropDown();
    	  // Returning false lets the text view go on handling the touch normally after the
    	  // drop-down opens.
    	  return false;
      }
   };
   
   
   private AdapterView.OnItemClickListener measurementUnitOnItemClickListener = new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
            long id)
      {
    	  // The chosen unit is saved as the new default, so the next new item starts with this
    	  // unit. pos counts in the drop-down's filtered entries; the default is the unit's index in
    	  // the whole array.
    	  int index = Arrays.asList(getResources().getStringArray(R.array.measurementunits)).indexOf(measurementUnitsAdapter.getItem(pos).toString());
    	  setMeasurementUnitTextBasedOnSelPosition(pos);
    	  // The index stored here is the same kind of value that onActivityCreated reads back as
    	  // the default for the next form.
    	  DBHelper.getDBHelper(getActivity()).updateDefaultMeasurementUnitIndex(index);
      }
   };
   
   /**
    * pos must be a position in the adapter's current entries, which may be filtered by what was
    * typed.
    */
   private void setMeasurementUnitTextBasedOnSelPosition(int pos){
	      String selectedUnit = measurementUnitsAdapter.getItem(pos).toString();
	      // The field shows the entry after GeneralUtility.getTextOutsideBrackets, not the raw
	      // array text.
	      selectedUnit = GeneralUtility.getTextOutsideBrackets(selectedUnit);
	      ((EditText) getView().findViewById(R.id.unitid)).setText(selectedUnit);
	   
   }
   private void displayCategoryName(String categoryName)
   {
         if (categoryName != null)
         {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(categoryName);
            // The subtitle follows the mode: edit text when an item id is set, add text otherwise.
            if (itemId != null)
            {
               ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(
                     getResources().getText(R.string.edititemtitle));
            } else
            {
               ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(
                     getResources().getText(R.string.additem));
            }
         }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      // Order values 1 and 2 keep Save ahead of Cancel, and both appear as action buttons when
      // there is room.
      MenuItem item = menu.add(Menu.NONE, MENU_SAVE_ID, 1, R.string.save);
      item.setIcon(R.drawable.ic_action_accept);
      MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
      item = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel);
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
    * Builds an unsaved ItemList from the trimmed field texts. Title and notes are set only when
    * they pass isValid, so empty ones are left unset.
    */
   public ItemList extractItemList()
   {
      ItemList itemList = new ItemList();
      String title = ((EditText) getView().findViewById(R.id.titletextid)).getText().toString().trim();
      if (GeneralUtility.isValid(title))
      {
         itemList.setTitle(title);
      }
      String notes = ((EditText) getView().findViewById(R.id.notestextid)).getText().toString().trim();
      if (GeneralUtility.isValid(notes))
      {
         itemList.setNotes(notes);
      }
      String quantityStr = ((EditText) getView().findViewById(R.id.quantityid)).getText().toString().trim();
      // Quantity is always set, even for empty input, from whatever GeneralUtility.getFloatValue
      // returns for the text.
      itemList.setQuantity(GeneralUtility.getFloatValue(quantityStr));
      String measurementAmount = ((EditText) getView().findViewById(R.id.amountid)).getText().toString().trim();
      // The parsed amount, not the raw text, decides below whether the unit is kept. For example,
      // an empty amount with "kg" typed as the unit saves a null unit.
      float measurementAmountFloat = GeneralUtility.getFloatValue(measurementAmount);
      itemList.setMeasurementAmount(measurementAmountFloat);
      if(!GeneralUtility.isValid(measurementAmountFloat)){
    	  // Blow away measurement units. Measurement amount is not valid and therefore the unit doesn't make any sense.
    	  itemList.setMeasurementUnit(null);
      } else {
    	  String measurementUnit = ((EditText) getView().findViewById(R.id.unitid)).getText().toString().trim();
    	  if (GeneralUtility.isValid(measurementUnit)){
   		  itemList.setMeasurementUnit(measurementUnit);
   	  }
      }

      return itemList;
   }

   /**
    * Readies the form for another entry. The unit field is not cleared, so consecutive adds keep
    * the same unit.
    */
   public void clearEntries()
   {
      ((EditText) getView().findViewById(R.id.titletextid)).setText("");
      ((EditText) getView().findViewById(R.id.notestextid)).setText("");
      ((EditText) getView().findViewById(R.id.quantityid)).setText("");
      ((EditText) getView().findViewById(R.id.amountid)).setText("");
      itemId = null;
   }

   public boolean onMenuItemsSelected(MenuItem item)
   {
      // Handle item selection
      switch (item.getItemId())
      {
      case MENU_SAVE_ID:
         // A title that fails isValid skips all saving but still returns true, so nothing is
         // written and the screen stays open with no message.
         ItemList itemList = extractItemList();
         // Save it to database
         if (GeneralUtility.isValid(itemList.getTitle()))
         {
            if (itemId == null)
            {
               // Keeping the returned id means the next add in this session uses it as its anchor.
               if(afterThisItemId != null){
            	   afterThisItemId = DBHelper.getDBHelper(getActivity()).addNewItemAfterThis(afterThisItemId, itemList.getTitle(),
                           categoryLinkId, myListsLinkId, itemList.getNotes(), itemList.getQuantity(),
                           itemList.getMeasurementAmount(), itemList.getMeasurementUnit());
               } else if(beforeThisItemId != null){
            	   beforeThisItemId = DBHelper.getDBHelper(getActivity()).addNewItemBeforeThis(beforeThisItemId, itemList.getTitle(),
                           categoryLinkId, myListsLinkId, itemList.getNotes(), itemList.getQuantity(),
                           itemList.getMeasurementAmount(), itemList.getMeasurementUnit());
               } else {
            	   DBHelper.getDBHelper(getActivity()).addNewItem(itemList.getTitle(),
                           categoryLinkId, myListsLinkId, itemList.getNotes(), itemList.getQuantity(),
                           itemList.getMeasurementAmount(), itemList.getMeasurementUnit());
               }
               // Marks all loaders stale so other screens reload. The fields are then cleared
               // while the activity stays open for more adds.
               LoaderRefreshManager.everythingWasModified();
               clearEntries();
               Toast.makeText(getActivity(), getResources().getText(R.string.additemsuccess), Toast.LENGTH_SHORT).show();
            } else
            {
               // An edit passes only the text and amount fields, so the item's category, list and
               // position are not touched.
               DBHelper.getDBHelper(getActivity()).editItem(itemId,
                     itemList.getTitle(), itemList.getNotes(), itemList.getQuantity(),
                     itemList.getMeasurementAmount(), itemList.getMeasurementUnit());
               LoaderRefreshManager.everythingWasModified();
               getActivity().finish();
            }
         }
         return true;
      case MENU_CANCEL_ID:
         getActivity().finish();
         return true;

      }
      return false;
   }

   /**
    * The helper is looked up with this fragment, which receives the purchase callbacks through
    * IPurchaseableActivity.
    */
   private void invokePurchaseOption(){
	   SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
   }
   
   public View.OnClickListener upgradeListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
    	   invokePurchaseOption();
       }
	};
   
	// Listener callbacks for speech recognition
	public View.OnClickListener titleVoiceButtonListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
    	   ((ItemEditActivityNew)getActivity()).callTitleSpeechRecognitionIntent();
       }
	};
	public View.OnClickListener notesVoiceButtonListener = new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
	    	   ((ItemEditActivityNew)getActivity()).callNotesSpeechRecognitionIntent();
	       }
		};

	@Override
	public void onDestroy() {
        super.onDestroy();
        // Releases the ad under the class-name key and tears down the purchase helper obtained for
        // this fragment.
        AdServer.destroyAd(getClass().getName());
        
        // Destroy the SolsavioPurchasingHelper
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
    }
	
    @Override
    public void onPause() {
        super.onPause();
        AdServer.pauseAd(getClass().getName());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AdServer.resumeAd(getClass().getName());
    }

	/**
	 * Failure handling is left entirely to the purchase helper.
	 */
	@Override
	public void onPurchaseFail() {
		// Invoke the purchase failed method
    	SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
		
	}

	/**
	 * Hands result code 147 back to the calling activity and closes this screen.
	 */
	@Override
	public void onPurchaseSuccess() {
    	// Finish the activity with a custom result code
    	getActivity().setResult(147);
    	getActivity().finish();
		
	}

	@Override
	public void onUserPreviouslyBoughtUpgrade() {
    	// A purchase made earlier is handled exactly like a new one.
    	onPurchaseSuccess();
		
	}
}
