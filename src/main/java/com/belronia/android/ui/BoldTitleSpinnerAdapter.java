/*
 * Spinner adapter that binds each map's "text" and "subText" values into a two-line system list
 * row and makes the first line bold. The closed spinner view also colours both lines white when
 * built for the wizard and black otherwise. Drop-down rows are made bold but keep the default
 * colours.
 */
package com.belronia.android.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belronia.android.R;

import java.util.List;
import java.util.Map;

public class BoldTitleSpinnerAdapter extends SimpleAdapter
{
	private final boolean fromWizard;

	public BoldTitleSpinnerAdapter(final Activity context, final List<Map<String, String>> items, final boolean fromWizard)
	{
		super(context, items, android.R.layout.simple_list_item_2, new String[] {"text", "subText"}, new int[] {android.R.id.text1, android.R.id.text2});
		this.fromWizard=fromWizard;
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view = super.getDropDownView(position, convertView, parent);
		final TextView textView = view.findViewById(android.R.id.text1);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		return view;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view = super.getView(position, convertView, parent);
		// The colour follows the constructor flag, white for wizard use and black otherwise, and
		// applies to both text lines.
		final int colorId=this.fromWizard ? R.color.white : R.color.black;
		final TextView textView1=view.findViewById(android.R.id.text1);
		textView1.setTextColor(view.getContext().getColor(colorId));
		((TextView)view.findViewById(android.R.id.text2)).setTextColor(view.getContext().getColor(colorId));
		textView1.setTypeface(Typeface.DEFAULT_BOLD);
		return view;
	}
}
