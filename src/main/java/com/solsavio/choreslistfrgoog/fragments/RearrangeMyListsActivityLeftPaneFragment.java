/*
 * Side pane for the list-rearranging screen that only makes its My Lists row clickable. A click
 * casts the host activity to RearrangeMyListsActivityNew and calls callMyListsActivity, so this
 * fragment depends on being hosted by that activity. It contributes no options menu.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.RearrangeMyListsActivityNew;

public class RearrangeMyListsActivityLeftPaneFragment extends Fragment {

	public View.OnClickListener myListsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RearrangeMyListsActivityNew activity = (RearrangeMyListsActivityNew) getActivity();
		    activity.callMyListsActivity();
		}
		
	};
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rearrange_mylists_activity_leftpane, container, true);
        return v;
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
 
        setHasOptionsMenu(false);
        
        // getView returns the inflated layout here because onCreateView has already run.
        LinearLayout myListsLinearLayout = (LinearLayout) getView().findViewById(R.id.rearrangemylistsleftpanemyliststitleId);
		myListsLinearLayout.setOnClickListener(this.myListsListener);
		
        
    }
    

}
