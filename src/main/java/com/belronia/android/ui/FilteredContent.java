/*
 * Declares content that can apply a user filter string, with a listener that is notified when the
 * filter text changes.
 */
package com.belronia.android.ui;

public interface FilteredContent
{
	interface Listener
	{
		public void onFilterChanged(final String filterText);
	}

	void applyFilter(String userFilterText);
}
