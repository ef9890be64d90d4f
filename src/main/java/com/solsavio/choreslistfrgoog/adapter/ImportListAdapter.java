/*
 * Builds the rows of backup-folder lists and reuses recycled row views. The delete listener is
 * attached once, when a row is inflated. The tags, texts and delete visibility are reset on every
 * call, so a recycled row never shows its previous list. Factory lists have the delete button
 * hidden.
 */
package com.solsavio.choreslistfrgoog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.fragments.ImportListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.model.ImportList;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the lists saved in the backup folder: name, type and last-modified date, and a delete
 * button. The row and the button carry the row's ImportList as their tag.
 */
public class ImportListAdapter extends ArrayAdapter<ImportList> {

	private ImportListActivityRightPaneFragment fragment;
	private int resource;

	public ImportListAdapter(ImportListActivityRightPaneFragment fragment, int resource, List<ImportList> importLists) {
		super(fragment.getActivity(), resource, importLists);
		this.fragment = fragment;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			row.findViewById(R.id.importlistrowdelete).setOnClickListener(fragment.deleteButtonListener);
		}
		ImportList importList = getItem(position);
		row.setTag(importList);
		((TextView) row.findViewById(R.id.importlistrowname)).setText(importList.getListName());
		String details = importList.getTypeName();
		Date lastModified = importList.getLastModifiedDate();
		if (lastModified != null) {
			// The date is appended only when known, two spaces after the type name, in the default
			// locale's medium date and short time style.
			details += "  " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastModified);
		}
		((TextView) row.findViewById(R.id.importlistrowdetails)).setText(details);
		View delete = row.findViewById(R.id.importlistrowdelete);
		delete.setTag(importList);
		delete.setVisibility(importList.isFactoryList() ? View.GONE : View.VISIBLE);
		return row;
	}

}
