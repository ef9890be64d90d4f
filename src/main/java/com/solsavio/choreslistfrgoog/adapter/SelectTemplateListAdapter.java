/*
 * Builds template picker rows from ImportList entries. It reuses a recycled row when one is given
 * and resets its tag and both texts every time.
 */
package com.solsavio.choreslistfrgoog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.model.ImportList;

import java.util.List;

/**
 * Rows of the template picker: name, then type, counts and a pro mark. The row carries its
 * template (a FactoryList) as its tag.
 */
public class SelectTemplateListAdapter extends ArrayAdapter<ImportList> {

	private int resource;

	public SelectTemplateListAdapter(Context context, int resource, List<ImportList> templates) {
		super(context, resource, templates);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ImportList template = getItem(position);
		// The tag holds the template itself and is replaced on every call, so a recycled row
		// points at its current entry.
		row.setTag(template);
		((TextView) row.findViewById(R.id.selecttemplaterowname)).setText(template.getListName());
		// The format string takes the category count first, then the item count. The pro mark is
		// appended only for pro templates, separated by two spaces.
		String details = template.getTypeName() + "  "
				+ getContext().getString(R.string.rowtemplatecounts, template.getCategoryCount(), template.getItemCount());
		if (template.isProList()) {
			details += "  " + getContext().getString(R.string.rowpro);
		}
		((TextView) row.findViewById(R.id.selecttemplaterowdetails)).setText(details);
		return row;
	}

}
