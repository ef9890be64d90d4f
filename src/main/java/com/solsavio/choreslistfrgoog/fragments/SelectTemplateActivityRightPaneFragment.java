/*
 * Shows the right-hand pane of the template picker: a list of built-in checklist templates, each a
 * FactoryList that names a raw resource and carries a display name, a type label, a pro flag and
 * preset category and item counts. When the host activity is created, getAllLists builds that
 * list, a SelectTemplateListAdapter is installed to show it, and the action bar title and subtitle
 * are set. Tapping a row does one of two things. For a pro template while
 * Constants.GOOGLE_IAP_STATUS is not 1, it starts the purchase flow. Otherwise it hands the
 * template to SelectTemplateActivity. A new or earlier purchase finishes the activity with result
 * code 147, and the Cancel menu item finishes it without setting a result. An ad is served into
 * the layout and then paused, resumed and destroyed with the fragment lifecycle, always under this
 * class's name as the key.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.SelectTemplateActivity;
import com.solsavio.choreslistfrgoog.adapter.SelectTemplateListAdapter;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.FactoryList;
import com.solsavio.choreslistfrgoog.model.ImportList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends ListFragment so the adapter, list view and row clicks come from the framework.
 * Implements IPurchaseableActivity so this fragment can be passed to
 * SolsavioPurchasingHelper.getSolsavioPurchasingHelper and carry the three purchase callbacks
 * further down (onPurchaseFail, onPurchaseSuccess, onUserPreviouslyBoughtUpgrade).
 */
public class SelectTemplateActivityRightPaneFragment extends ListFragment implements IPurchaseableActivity
{
	/**
	 * Item id for the Cancel action. onMenuItemsSelected finishes the activity for any item with
	 * this id, so the id must stay distinct from other item ids the host activity adds to the same
	 * menu.
	 */
	private final static int MENU_CANCEL_ID = 2;
		
	/**
	 * Inflates the pane layout and hands its adlayout container to AdServer. The key is this
	 * class's fully qualified name, and onPause, onResume and onDestroy pass that same key to
	 * reach the same ad.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.select_template_activity_rightpane,container,true);
		// The ad is requested as soon as the view exists, before onActivityCreated fills the list.
		// An exception thrown by AdServer here would stop the view from being returned.
		AdServer.serveAds(this.getClass().getName(),(ViewGroup)v.findViewById(R.id.adlayout), getActivity());
		return v;
	}
	
	/**
	 * Runs once the host activity exists, so getActivity can be used for the adapter, for every
	 * FactoryList constructor in getAllLists and for the action bar cast in displayTitle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without this call the framework never calls onCreateOptionsMenu for this fragment, so
		// the Cancel item would not appear and onOptionsItemSelected would never see it.
		setHasOptionsMenu(true);
		// The template list is rebuilt each time the activity is created, for example after a
		// configuration change. select_template_row is passed as the row layout, and the adapter
		// receives the list in the order getAllLists returns it.
		setListAdapter(new SelectTemplateListAdapter(getActivity(),R.layout.select_template_row, getAllLists()));
		displayTitle();
	}
	
	/**
	 * Casts the host to ActionBarActivity, so this fragment only works inside such an activity;
	 * any other host throws ClassCastException. Title and subtitle are read from string resources
	 * and follow the device locale.
	 */
	private void displayTitle()
	{
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.newlist));
		((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.selecttemplate));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds Cancel with no group and order 2. The order value decides where it sits among other
		// items in the same menu, including items the host activity adds.
		MenuItem item = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel);

		item.setIcon(R.drawable.ic_action_cancel);
		// SHOW_AS_ACTION_IF_ROOM places the item, with the icon set above, in the action bar when
		// there is space and otherwise in the overflow menu. MenuItemCompat applies the flag
		// through the support library.
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// The superclass call comes after the item is added, and this fragment does not inflate a
		// menu resource.
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * 
	 * This function lists the Factory CL/Templates available to user.
	 * 
	 * 
	 */
	private List<ImportList> getAllLists()
	{
		// Each template is built by hand and appended in the order written below. That order is
		// the display order unless the sort at the end runs.
		List<ImportList> allImportLists = new ArrayList<ImportList>();

        // Each entry gets its own FactoryList built with the activity as context, and the variable
        // is reassigned for the next one. Help is the only entry that skips setProList(true).
        // Every other template is flagged pro and goes through the purchase check in
        // onListItemClick.
        FactoryList factoryList = new FactoryList(getActivity());
		factoryList.setResourceId(R.raw.help);
		factoryList.setListName("Help");
		// The type label is read from the same string resource for every entry, so all rows share
		// one type text.
		factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
		// Category and item counts are literal numbers. Nothing in this method opens the raw
		// resource, so these values must be edited by hand when a resource's contents change.
		// Otherwise the row shows counts that differ from what the resource holds.
		factoryList.setCategoryCount(13);
        factoryList.setItemCount(63);
		allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.collegesupplieslist);
        factoryList.setListName("College Supplies List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        // Pro flag. A tap on this entry goes to the purchase flow unless
        // Constants.GOOGLE_IAP_STATUS is exactly 1.
        factoryList.setProList(true);
        factoryList.setCategoryCount(14);
        factoryList.setItemCount(442);
        allImportLists.add(factoryList);

		factoryList = new FactoryList(getActivity());
		factoryList.setResourceId(R.raw.rvingplanner);
		factoryList.setListName("RV Trip");
		factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
		factoryList.setProList(true);
		factoryList.setCategoryCount(16);
        factoryList.setItemCount(423);
		allImportLists.add(factoryList);

        // Uses grocerydrugstorelist, the same resource and the same 37/413 counts as the later
        // Grocery List entry. The two rows differ only in their display name.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.grocerydrugstorelist);
        factoryList.setListName("Shopping List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(37);
        factoryList.setItemCount(413);
        allImportLists.add(factoryList);

		factoryList = new FactoryList(getActivity());
		factoryList.setResourceId(R.raw.campingtripplanner);
		factoryList.setListName("Camping Trip");
		factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
		factoryList.setProList(true);
		factoryList.setCategoryCount(15);
        factoryList.setItemCount(228);
		allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.weddingplanner);
        factoryList.setListName("Wedding checklist");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(12);
        factoryList.setItemCount(139);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.cruisetripplanner);
        factoryList.setListName("Cruise Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(18);
        factoryList.setItemCount(284);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.movielist);
        factoryList.setListName("Movie List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(19);
        factoryList.setItemCount(305);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.emergencykit);
        factoryList.setListName("Emergency Kit");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(14);
        factoryList.setItemCount(153);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.carmaintenancelist);
        factoryList.setListName("Car Maintenance");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(3);
        factoryList.setItemCount(156);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.huntingtripplanner);
        factoryList.setListName("Hunting Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(16);
        factoryList.setItemCount(270);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.scubadivingplanner);
        factoryList.setListName("Scuba Diving");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(25);
        factoryList.setItemCount(341);
        allImportLists.add(factoryList);

        // Shares apartmentrentalinspection and its 8/136 counts with the later Rental Inspection
        // entry.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.apartmentrentalinspection);
        factoryList.setListName("Apartment Inspection");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(8);
        factoryList.setItemCount(136);
        allImportLists.add(factoryList);

        // Boating Trip sets the same 25/341 counts as Scuba Diving but names its own resource.
        // Counts are set per entry and are never copied from another one.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.boatingtripplanner);
        factoryList.setListName("Boating Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(25);
        factoryList.setItemCount(341);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.babypackinglist);
        factoryList.setListName("Travel with baby");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(7);
        factoryList.setItemCount(78);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.babyshowerplanner);
        factoryList.setListName("Baby Shower");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(8);
        factoryList.setItemCount(130);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.backpackingplanner);
        factoryList.setListName("Backpacking");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(17);
        factoryList.setItemCount(251);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.bbqplanner);
        factoryList.setListName("Bbq or Barbecue Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(20);
        factoryList.setItemCount(363);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.beachtripplanner);
        factoryList.setListName("Beach Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(10);
        factoryList.setItemCount(109);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.beforeidie);
        factoryList.setListName("Bucket List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(7);
        factoryList.setItemCount(49);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.birthdayplanner);
        factoryList.setListName("Birthday Party");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(6);
        factoryList.setItemCount(92);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.bridallist);
        factoryList.setListName("Bridal List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(12);
        factoryList.setItemCount(143);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.carinspectionlist);
        factoryList.setListName("Car Inspection");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(11);
        factoryList.setItemCount(129);
        allImportLists.add(factoryList);

        // Shares carryonpackinglist and its 9/103 counts with the later Packing List entry.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.carryonpackinglist);
        factoryList.setListName("Carry-On Packing");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(103);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.cartripplanner);
        factoryList.setListName("Car Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(11);
        factoryList.setItemCount(236);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.childsafetylist);
        factoryList.setListName("Child Safety");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(26);
        factoryList.setItemCount(158);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.christmasplanner);
        factoryList.setListName("Christmas Party");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(23);
        factoryList.setItemCount(266);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.collegepackinglist);
        factoryList.setListName("College Packing List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(14);
        factoryList.setItemCount(399);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.daycarechecklist);
        factoryList.setListName("Daycare checklist");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(11);
        factoryList.setItemCount(172);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.divorcelist);
        factoryList.setListName("Divorce");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(13);
        factoryList.setItemCount(339);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.dormlist);
        factoryList.setListName("Dorm List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(14);
        factoryList.setItemCount(399);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.firstaidchecklist);
        factoryList.setListName("First Aid Checklist");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(7);
        factoryList.setItemCount(140);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.fishingtripplanner);
        factoryList.setListName("Fishing Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(16);
        factoryList.setItemCount(233);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.flighttripplanner);
        factoryList.setListName("Flight Travel");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(10);
        factoryList.setItemCount(108);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.funerallist);
        factoryList.setListName("Funeral List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(15);
        factoryList.setItemCount(241);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.golftripplanner);
        factoryList.setListName("Golf Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(178);
        allImportLists.add(factoryList);

        // Second row backed by grocerydrugstorelist, matching Shopping List above. Changing the
        // resource changes both rows.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.grocerydrugstorelist);
        factoryList.setListName("Grocery List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(37);
        factoryList.setItemCount(413);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.halloweenplanner);
        factoryList.setListName("Halloween Party");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(17);
        factoryList.setItemCount(186);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.hikingplanner);
        factoryList.setListName("Hiking Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(17);
        factoryList.setItemCount(251);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.holidaytripplanner);
        factoryList.setListName("Holiday Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(121);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.homebrewlist);
        factoryList.setListName("Home Brew List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(5);
        factoryList.setItemCount(52);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.homebuyingplanner);
        factoryList.setListName("Home Buying");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(200);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.homeinspectionlist);
        factoryList.setListName("Home Inspection");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(17);
        factoryList.setItemCount(161);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.honeymoonplanner);
        factoryList.setListName("Honeymoon Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(18);
        factoryList.setItemCount(276);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.horseshowlist);
        factoryList.setListName("Horse Show List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(7);
        factoryList.setItemCount(194);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.householdchores);
        factoryList.setListName("Household Chores or House Cleaning");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(10);
        factoryList.setItemCount(155);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.hurricanelist);
        factoryList.setListName("Hurricane Preparedness");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(18);
        factoryList.setItemCount(198);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.kayakingplanner);
        factoryList.setListName("Kayaking Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(15);
        factoryList.setItemCount(262);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.kinkyloveplanner);
        factoryList.setListName("Kinky Love");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(7);
        factoryList.setItemCount(132);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.marriageplanner);
        factoryList.setListName("Marriage");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(12);
        factoryList.setItemCount(131);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.mountainclimbingplanner);
        factoryList.setListName("Mountain Climbing");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(12);
        factoryList.setItemCount(196);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.movingplanner);
        factoryList.setListName("Moving");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(18);
        factoryList.setItemCount(214);
        allImportLists.add(factoryList);

        // Shares newbornplanner and its 13/106 counts with the later Pregnancy Planning entry.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.newbornplanner);
        factoryList.setListName("Newborn Preparedness");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(13);
        factoryList.setItemCount(106);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.newyearplanner);
        factoryList.setListName("New Year Party");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(16);
        factoryList.setItemCount(207);
        allImportLists.add(factoryList);

        // Same resource and counts as Carry-On Packing, listed again under a different name.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.carryonpackinglist);
        factoryList.setListName("Packing List");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(103);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.partyplanner);
        factoryList.setListName("Party");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(6);
        factoryList.setItemCount(82);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.picnicplanner);
        factoryList.setListName("Picnic");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(15);
        factoryList.setItemCount(278);
        allImportLists.add(factoryList);

        // Same resource and counts as Newborn Preparedness, so both rows lead to the same template
        // content.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.newbornplanner);
        factoryList.setListName("Pregnancy Planning");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(13);
        factoryList.setItemCount(106);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.realestateplanner);
        factoryList.setListName("Real Estate Purchasing");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(200);
        allImportLists.add(factoryList);

        // Same resource and counts as Apartment Inspection.
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.apartmentrentalinspection);
        factoryList.setListName("Rental Inspection");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(8);
        factoryList.setItemCount(136);
        allImportLists.add(factoryList);

        // Road Trip and Car Trip both set 11/236 but name different resources (roadtripplanner and
        // cartripplanner).
        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.roadtripplanner);
        factoryList.setListName("Road Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(11);
        factoryList.setItemCount(236);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.romanceplanner);
        factoryList.setListName("Romance");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(8);
        factoryList.setItemCount(138);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.skitripplanner);
        factoryList.setListName("Ski Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(16);
        factoryList.setItemCount(301);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.tailgatingplanner);
        factoryList.setListName("Tailgating");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(11);
        factoryList.setItemCount(220);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.thanksgivingplanner);
        factoryList.setListName("Thanksgiving Party");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(14);
        factoryList.setItemCount(163);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.travelplanner);
        factoryList.setListName("Travel");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(8);
        factoryList.setItemCount(79);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.trekkingplanner);
        factoryList.setListName("Trekking");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(17);
        factoryList.setItemCount(251);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.tripplanner);
        factoryList.setListName("Trip");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(8);
        factoryList.setItemCount(83);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.usedcarinspectionlist);
        factoryList.setListName("Used Car Inspection");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(7);
        factoryList.setItemCount(126);
        allImportLists.add(factoryList);

        factoryList = new FactoryList(getActivity());
        factoryList.setResourceId(R.raw.vacationplanner);
        factoryList.setListName("Vacation");
        factoryList.setTypeName(getResources().getText(R.string.factorylisttype).toString());
        factoryList.setProList(true);
        factoryList.setCategoryCount(9);
        factoryList.setItemCount(121);
        allImportLists.add(factoryList);
		
		// Only sorted once the upgrade has been bought
		if (Constants.GOOGLE_IAP_STATUS == 1) Collections.sort(allImportLists);
		
		// Returns the list to onActivityCreated. When GOOGLE_IAP_STATUS is anything other than 1,
		// Help stays first and the rest keep the order written above. When it is 1, the order
		// follows ImportList's compareTo, and Collections.sort is stable, so equal entries keep
		// their relative order.
		return allImportLists;
	}
	
	/**
	 * Delegates to onMenuItemsSelected. A false return for ids it does not know lets the host
	 * activity or other fragments handle those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuItemsSelected(item);
	}

	
	/**
	 * Returns true only for the Cancel id, after finishing the host activity. Any other id sets
	 * bHandled to false and changes nothing.
	 */
	public boolean onMenuItemsSelected(MenuItem item)
	{
		boolean bHandled = true;
		switch (item.getItemId()) 
		{
			case MENU_CANCEL_ID:
			{
                // No setResult call comes before this, unlike in onPurchaseSuccess. The caller
                // therefore gets whatever result the activity already held, which by default is
                // RESULT_CANCELED.
                getActivity().finish();
				break;
			}
			default:{bHandled = false;break;}
		}
		return bHandled;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Reads the tapped template from the row view's tag, not from the list by position, so the
		// row view must carry the FactoryList as its tag. A tag of another type fails the cast,
		// and a null tag fails at isProList.
		FactoryList selectedFactoryList = (FactoryList) v.getTag();
		// Example: Help is not flagged pro, so it always opens. Ski Trip opens when
		// GOOGLE_IAP_STATUS is 1; with any other status it starts the purchase flow instead, and
		// the template is not passed on.
		if (selectedFactoryList.isProList() && Constants.GOOGLE_IAP_STATUS != 1)
		{
			// The helper is fetched through a static accessor that takes this fragment.
			// onPurchaseFail and onDestroy reach it the same way.
			SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
		}
		else
		{
            ((SelectTemplateActivity)getActivity()).callMyListsEditActivityWithResult(selectedFactoryList);
		}
		// The superclass call runs on both branches, after the selection has been handled.
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onPurchaseFail()
	{
		// Nothing in this fragment changes on failure. The list stays as it is, and the response
		// is left to the helper's invokeOnPurchaseFailed.
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
	}
	
	@Override
	public void onPurchaseSuccess()
	{
        // 147 is the only result code this fragment sets. A caller that started this activity for
        // a result receives it once finish runs.
        getActivity().setResult(147);
        // The list is not rebuilt here. The activity closes right after the result is set, so the
        // caller decides what happens after the upgrade.
        getActivity().finish();
	}
	
	@Override
	public void onDestroy()
	{
		// Releases the ad and the purchasing helper. Both are reached through static calls, so
		// they must use the same class-name key and the same fragment argument as when they were
		// set up.
		super.onDestroy();
		AdServer.destroyAd(this.getClass().getName());
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the ad under the class-name key. onResume resumes the same key, so these two
		// calls and serveAds in onCreateView must keep using one key.
		AdServer.pauseAd(this.getClass().getName());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the ad paused in onPause, after the superclass has resumed the fragment.
		AdServer.resumeAd(this.getClass().getName());
	}

	@Override
	public void onUserPreviouslyBoughtUpgrade()
	{
		// A purchase found from earlier is handled exactly like a new one: result 147 is set and
		// the activity closes.
		onPurchaseSuccess();
	}
}
