/*
 * Left pane of the list edit screen: its heading reads edit or new depending on whether the intent
 * carries extras, and tapping the pane's lists header asks MyListsEditActivityNew to return to the
 * lists screen.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.MyListsEditActivityNew;

public class MyListsEditActivityLeftPaneFragment extends Fragment
{

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      // The layout is attached directly to the container.
      View v = inflater.inflate(
            R.layout.mylists_edit_activity_leftpane, container, true);
      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // No options menu for this fragment
      setHasOptionsMenu(false);

      Bundle extras = getActivity().getIntent().getExtras();
      Long listId = null;
      if (extras != null)
      {
         // getLong returns a primitive that is boxed into listId, so once extras exist the heading
         // uses the edit text.
         listId = extras.getLong("sel_mylists_id");
      }
      if (listId != null)
      {
         ((TextView)getView().findViewById(R.id.mylistseditleftpaneneworedittitleId)).setText(R.string.editlist);
      }else{
         ((TextView)getView().findViewById(R.id.mylistseditleftpaneneworedittitleId)).setText(R.string.newlist);
      }
      ((LinearLayout)getView().findViewById(R.id.mylistseditleftpanemyliststitleId)).setOnClickListener(myListsListener);
   }
   // Navigates back to the lists screen
   public View.OnClickListener myListsListener = new View.OnClickListener(){
      @Override
      public void onClick(View v) {
         ((MyListsEditActivityNew) getActivity()).callMyListsActivity();
      }
   };

}
