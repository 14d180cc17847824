/*
 * Reports direction changes of a RecyclerView scroll to the main activity. onScrolledDown is
 * called when downward scrolling begins, and onScrolledUp when scrolling turns upward or stops.
 * The last reported direction is kept in a static field, so all instances share it. A weak
 * reference avoids keeping the activity alive, and callbacks are skipped once it is gone.
 */
package com.belronia.android.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belronia.android.ui.main.BelroNiaMainActivity;

import java.lang.ref.WeakReference;

public class MainActivityScrollDetector extends RecyclerView.OnScrollListener
{
	private static final Integer UP=1;
	private static final Integer DOWN=0;
	/**
	 * -1 means nothing has been reported yet, so the first movement in either direction triggers a
	 * call.
	 */
	private static int direction=-1;
	private final WeakReference<BelroNiaMainActivity> mainActivity;

	public MainActivityScrollDetector(final BelroNiaMainActivity mainActivity)
	{
		this.mainActivity=new WeakReference<>(mainActivity);
	}

	@Override
	public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
	{
		final BelroNiaMainActivity mainActivity=this.mainActivity.get();
		if (mainActivity==null)
		{
			return;
		}
		if (newState==RecyclerView.SCROLL_STATE_IDLE)
		{
			// Stopping always reports up and resets the direction, so the next downward scroll
			// reports down again.
			MainActivityScrollDetector.direction=UP;
			mainActivity.onScrolledUp();
		}
	}

	@Override
	public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
	{
		super.onScrolled(recyclerView, dx, dy);

		final BelroNiaMainActivity mainActivity=this.mainActivity.get();
		if (mainActivity==null)
		{
			return;
		}

		try
		{
			if (dy>0&&MainActivityScrollDetector.direction!=DOWN)
			{
				MainActivityScrollDetector.direction=DOWN;
				if (mainActivity.isFinishing())
				{
					return;
				}
				mainActivity.onScrolledDown();
			}

			if (dy<0&&MainActivityScrollDetector.direction!=UP)
			{
				MainActivityScrollDetector.direction=UP;
				if (mainActivity.isFinishing())
				{
					return;
				}
				mainActivity.onScrolledUp();
			}
		}
		catch (Exception ex)
		{
			// Exceptions from the activity callbacks are logged instead of escaping the scroll
			// handler.
			this.mainActivity.get().getEvents().logError("onScrolled", ex);
		}
	}
}
