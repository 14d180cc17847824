/*
 * Closes the previously open SwipeLayout row when another row opens, tracking the open row in an
 * AtomicReference that the caller supplies and can share. When a row starts opening, the tracked
 * row is closed and the new row is recorded. When the tracked row closes, the reference is
 * cleared. A nested click listener toggles a tapped row open or closed unless swiping is disabled
 * for it.
 */
package com.belronia.android.ui;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.concurrent.atomic.AtomicReference;

public class BelroNiaRowSwipeListener implements SwipeLayout.SwipeListener
{
	private final AtomicReference<SwipeLayout> currentSwipeLayout;

	public BelroNiaRowSwipeListener(final AtomicReference<SwipeLayout> currentSwipeLayout)
	{
		this.currentSwipeLayout=currentSwipeLayout;
	}
	
	/**
	 * Casts the clicked view to SwipeLayout, so it must only be set on SwipeLayout views.
	 */
	public static class SwipeLayoutOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View view)
		{
			final SwipeLayout swipeLayout = (SwipeLayout) view;
			if (!swipeLayout.isSwipeEnabled())
			{
				return;
			}
			
			if (!swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Open))
			{
				swipeLayout.open(true, true);
			}
			else
			{
				swipeLayout.close(true, true);
			}
		}
	}

	@Override
	public void onClose(final SwipeLayout swipeLayout)
	{
		// Clears the reference only if the closing row is the tracked one, so a late close of an
		// older row does not erase the newer open row.
		if (swipeLayout.equals(currentSwipeLayout.get()))
		{
			currentSwipeLayout.set(null);
		}
	}

	@Override
	public void onOpen(final SwipeLayout swipeLayout)
	{
		final SwipeLayout swipeLayoutBefore=currentSwipeLayout.get();
		if (!swipeLayout.equals(swipeLayoutBefore))
		{
			swipeLayoutBefore.close(true, false);
		}
		currentSwipeLayout.set(swipeLayout);
	}

	@Override
	public void onStartOpen(final SwipeLayout swipeLayout)
	{
		final SwipeLayout swipeLayoutBefore=currentSwipeLayout.get();
		if (swipeLayoutBefore != null)
		{
			swipeLayoutBefore.close(true, false);
		}
		currentSwipeLayout.set(swipeLayout);
	}

	@Override
	public void onHandRelease(final SwipeLayout swipeLayout, final float arg1, final float arg2)
	{
	}

	@Override
	public void onStartClose(final SwipeLayout swipeLayout)
	{
	}

	@Override
	public void onUpdate(final SwipeLayout swipeLayout, final int arg1, final int arg2)
	{
	}
}
