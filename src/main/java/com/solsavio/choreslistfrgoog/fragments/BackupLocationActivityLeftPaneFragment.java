/*
 * Builds the left navigation pane of the backup-location screen. It inflates its layout, reads the
 * integer extra "cal_activity" from the hosting activity's intent, and shows or hides navigation
 * entries according to that value. The click listeners forward to methods on
 * BackupLocationActivity, so the fragment only works when that activity hosts it. View lookups
 * happen in onActivityCreated because getView() returns null until onCreateView has returned.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.BackupLocationActivity;

public class BackupLocationActivityLeftPaneFragment extends Fragment 
{
    /**
     * Holds the "cal_activity" extra. It stays 0 when the intent has no extras, and Bundle.getInt
     * also yields 0 for a missing key, so both cases fall to the default branch of the switch.
     */
    private int callingActivity;

    public View.OnClickListener myListsListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            ((BackupLocationActivity)getActivity()).callMyListsActivity();
        }
    };
    public View.OnClickListener importListListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            ((BackupLocationActivity)getActivity()).callImportListActivity();
        }
    };
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// With attachToRoot set to true, the layout is added to container, and inflate returns
		// container itself rather than the layout's root.
		View v = inflater.inflate(R.layout.backup_location_activity_leftpane, container, true);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false); 

        Bundle bundle = getActivity().getIntent().getExtras();	 
        if (bundle != null) 
		{
          this.callingActivity  = bundle.getInt("cal_activity");
    	}
        
        // For 0 or any other unlisted value nothing is hidden and the import-list title gets no
        // click listener. The my-lists entry below is wired in every case.
        switch(callingActivity)
        {
            // opened from the import list screen
            case 1:
            {
                LinearLayout importListTitleLayout = (LinearLayout)getView().findViewById(R.id.backuplocleftpaneimportlisttitleId);	 
                importListTitleLayout.setOnClickListener(importListListener);      
                // Only the view with id backuplocleftpaneeditbackupwithoutimportlistId is hidden
                // here; the "with import list" variant stays visible.
                getView().findViewById(R.id.backuplocleftpaneeditbackupwithoutimportlistId).setVisibility(View.GONE);
            }
            break;
            // opened from the my lists screen
            case 2:
            {
                LinearLayout importListTitleLayout = (LinearLayout)getView().findViewById(R.id.backuplocleftpaneimportlisttitleId);	 
                // The import-list title, its separator and the "with import list" variant are all
                // hidden, which leaves the my-lists entry as the only navigation target.
                importListTitleLayout.setVisibility(View.GONE); 
                getView().findViewById(R.id.backuplocleftpaneimportlistsepId).setVisibility(View.GONE);
                getView().findViewById(R.id.backuplocleftpaneeditbackupwithimportlistId).setVisibility(View.GONE);
            }
            break;
            default:
            {
            }
            break;
        }
        LinearLayout myListsTitleLayout = (LinearLayout)getView().findViewById(R.id.backuplocleftpanemyliststitleId);	        
        myListsTitleLayout.setOnClickListener(myListsListener);
	}
	


}
