/*
 * ViewPager whose page changes come only from code and never animate. Measuring and page changes
 * that throw are caught and logged through the application's event use case instead of
 * propagating.
 */
package com.belronia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.party.events.EventsUseCase;

/**
 * A {@link ViewPager} that cannot be paged by touch and never animates page
 * changes.
 */
public class NoSlideViewPager extends ViewPager
{
	public NoSlideViewPager(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private EventsUseCase getEvents()
	{
		// Casts the application context, so the app must run with BelroNiaApplication as its
		// Application class.
		return ((BelroNiaApplication) getContext().getApplicationContext()).getEvents();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (Exception ex)
		{
			getEvents().logError("onMeasure", ex);
		}
	}

	@Override
	public void setCurrentItem(final int item)
	{
		try
		{
			super.setCurrentItem(item, false);
		}
		catch (Exception ex)
		{
			getEvents().logError("setCurrentItem", ex);
		}
	}

	@Override
	public void setCurrentItem(final int item, final boolean smoothScroll)
	{
		try
		{
			// The smoothScroll argument is ignored; every page change jumps directly.
			super.setCurrentItem(item, false);
		}
		catch (Exception ex)
		{
			getEvents().logError("setCurrentItem", ex);
		}
	}

	/** Never intercepts a {@link MotionEvent}, so swiping cannot change pages.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return false;
	}

	/** Ignores all touch events.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		return false;
	}
}
