/*
 * Touch listener that records the Y position of the first move in a gesture and of each later
 * move, and ends the gesture on up or cancel. reset() lets a caller force the next move to start a
 * new gesture.
 */
package com.belronia.android.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

public class ScrollingDetector implements View.OnTouchListener
{
	private boolean active=false;
	private float initialY;
	private float finalY;

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		final boolean ret;
		switch (MotionEventCompat.getActionMasked(event))
		{
			case MotionEvent.ACTION_MOVE:
				if (!this.active)
				{
					this.initialY=event.getY();
					this.active=true;
					ret=false;
					break;
				}
				this.finalY=event.getY();
				ret=false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.active=false;
				ret=false;
				break;
			default:
				ret=false;
				break;
		}

		// Returns false in every case, so the view still receives and handles each touch.
		return ret;
	}

	public void reset()
	{
		this.active=false;
	}
}
