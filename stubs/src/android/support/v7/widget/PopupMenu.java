// Stand-in for appcompat-v7's PopupMenu: hands on to the platform android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

/**
 * Unlike appcompat's PopupMenu, which is its own class, this stub inherits all of
 * android.widget.PopupMenu and leaves its menus and popup to the platform.
 */
public class PopupMenu extends android.widget.PopupMenu {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	public PopupMenu(Context context, View anchor) {
		super(context, anchor);
	}

	public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
		super.setOnMenuItemClickListener(listener == null ? null : listener::onMenuItemClick);
	}
}
