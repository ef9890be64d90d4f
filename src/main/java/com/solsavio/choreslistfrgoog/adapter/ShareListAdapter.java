/*
 * Builds rows of the users a list is shared with, showing each email and a delete button whose
 * visibility depends on who is viewing. The delete listener is set once per inflated row; the tag
 * and visibility are reset on every call for recycled rows.
 */
package com.solsavio.choreslistfrgoog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.fragments.ShareListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.model.UserList;

import java.util.List;

/**
 * Rows of the users a list is shared with. The owner can remove every other user; any other user
 * can only remove himself. The delete button carries the row's UserList as its tag.
 */
public class ShareListAdapter extends ArrayAdapter<UserList> {

	private ShareListActivityRightPaneFragment fragment;
	private int resource;
	private boolean amIListOwner;
	private String myEmailId;

	public ShareListAdapter(ShareListActivityRightPaneFragment fragment, int resource, List<UserList> userLists, boolean amIListOwner, String myEmailId) {
		super(fragment.getActivity(), resource, userLists);
		this.fragment = fragment;
		this.resource = resource;
		this.amIListOwner = amIListOwner;
		this.myEmailId = myEmailId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			row.findViewById(R.id.sharelistrowdelete).setOnClickListener(fragment.deleteButtonListener);
		}
		UserList userList = getItem(position);
		((TextView) row.findViewById(R.id.sharelistrowemail)).setText(userList.getEmailId());
		View delete = row.findViewById(R.id.sharelistrowdelete);
		delete.setTag(userList);
		// For the owner, the test is an owner status other than 1. Otherwise the row's email must
		// equal myEmailId exactly, so a null email hides the button.
		boolean canDelete = amIListOwner ? userList.getOwnerStatus() != 1 : userList.getEmailId() != null && userList.getEmailId().equals(myEmailId);
		delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		return row;
	}

}
