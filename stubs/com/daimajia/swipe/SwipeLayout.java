// Stand-in for daimajia's SwipeLayout (com.daimajia.swipe:library, not served): a FrameLayout
// whose last child is the surface and whose drag views (added with addDrag) lie under or beside
// it; dragging the surface sideways, or open()/close(), reveals or hides the drag view, and
// SwipeListeners hear onStartOpen/onOpen/onStartClose/onClose/onUpdate/onHandRelease as in the
// library. This stand-in handles the Left and Right edges.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

  public enum DragEdge {
    Left,
    Top,
    Right,
    Bottom
  }

  public enum ShowMode {
    LayDown,
    PullOut
  }

  public enum Status {
    Middle,
    Open,
    Close
  }

  public interface SwipeListener {
    void onStartOpen(SwipeLayout layout);

    void onOpen(SwipeLayout layout);

    void onStartClose(SwipeLayout layout);

    void onClose(SwipeLayout layout);

    void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

    void onHandRelease(SwipeLayout layout, float xvel, float yvel);
  }

  private final LinkedHashMap<DragEdge, View> dragEdges = new LinkedHashMap<>();
  private final List<SwipeListener> swipeListeners = new ArrayList<>();
  private final ViewDragHelper dragHelper;
  private ShowMode showMode = ShowMode.PullOut;
  private DragEdge currentDragEdge = DragEdge.Right;
  private boolean swipeEnabled = true;
  private int eventCounter;
  private int surfaceOffset;
  private boolean openWhenLaidOut;

  public SwipeLayout(Context context) {
    this(context, null);
  }

  public SwipeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dragHelper = ViewDragHelper.create(this, new DragCallback());
  }

  public void addSwipeListener(SwipeListener listener) {
    swipeListeners.add(listener);
  }

  public void setShowMode(ShowMode mode) {
    showMode = mode;
    requestLayout();
  }

  public Map<DragEdge, View> getDragEdgeMap() {
    return dragEdges;
  }

  public void addDrag(DragEdge dragEdge, View child) {
    dragEdges.put(dragEdge, child);
    if (child != null && child.getParent() == null) {
      addView(child, 0);
    }
    if (dragEdges.size() == 1 || currentDragEdge == null || !dragEdges.containsKey(currentDragEdge)) {
      currentDragEdge = dragEdge;
    }
    requestLayout();
  }

  public boolean isSwipeEnabled() {
    return swipeEnabled;
  }

  /** Closed when the surface is in place, open when it has moved by the drag view's width. */
  public Status getOpenStatus() {
    View surface = getSurfaceView();
    if (surface == null) {
      return Status.Close;
    }
    int left = surface.getLeft();
    if (left == getPaddingLeft()) {
      return Status.Close;
    }
    if (left == openLeft()) {
      return Status.Open;
    }
    return Status.Middle;
  }

  public void open(boolean smooth, boolean notify) {
    moveSurface(openLeft(), smooth, notify, true);
  }

  public void close(boolean smooth, boolean notify) {
    moveSurface(getPaddingLeft(), smooth, notify, false);
  }

  private void moveSurface(int targetLeft, boolean smooth, boolean notify, boolean opening) {
    View surface = getSurfaceView();
    if (surface == null) {
      return;
    }
    if (getWidth() == 0 && opening) {
      openWhenLaidOut = true;
      return;
    }
    if (smooth) {
      if (dragHelper.smoothSlideViewTo(surface, targetLeft, surface.getTop())) {
        ViewCompat.postInvalidateOnAnimation(this);
      }
      return;
    }
    surface.offsetLeftAndRight(targetLeft - surface.getLeft());
    surfaceOffset = surface.getLeft() - getPaddingLeft();
    placeDragView();
    if (notify) {
      dispatchSwipeEvent(surface.getLeft(), surface.getTop(), opening);
    }
    invalidate();
  }

  private View getSurfaceView() {
    return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
  }

  private View getCurrentDragView() {
    return currentDragEdge == null ? null : dragEdges.get(currentDragEdge);
  }

  private int dragDistance() {
    View drag = getCurrentDragView();
    return drag == null ? 0 : drag.getMeasuredWidth();
  }

  private int openLeft() {
    return currentDragEdge == DragEdge.Left
        ? getPaddingLeft() + dragDistance()
        : getPaddingLeft() - dragDistance();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    View surface = getSurfaceView();
    if (surface != null) {
      if (openWhenLaidOut) {
        openWhenLaidOut = false;
        surfaceOffset = openLeft() - getPaddingLeft();
      }
      surface.offsetLeftAndRight(surfaceOffset);
    }
    placeDragView();
  }

  /** PullOut keeps the drag view next to the surface; LayDown leaves it under it, at its edge. */
  private void placeDragView() {
    View surface = getSurfaceView();
    View drag = getCurrentDragView();
    if (surface == null || drag == null) {
      return;
    }
    int width = drag.getMeasuredWidth();
    int targetLeft;
    if (currentDragEdge == DragEdge.Left) {
      targetLeft = showMode == ShowMode.PullOut ? surface.getLeft() - width : getPaddingLeft();
    } else {
      targetLeft = showMode == ShowMode.PullOut
          ? surface.getRight()
          : getWidth() - getPaddingRight() - width;
    }
    drag.offsetLeftAndRight(targetLeft - drag.getLeft());
    for (View other : dragEdges.values()) {
      if (other != null && other != drag) {
        other.setVisibility(INVISIBLE);
      }
    }
    drag.setVisibility(VISIBLE);
  }

  private void dispatchSwipeEvent(int surfaceLeft, int surfaceTop, boolean opening) {
    Status status = getOpenStatus();
    if (swipeListeners.isEmpty()) {
      return;
    }
    eventCounter++;
    for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
      if (eventCounter == 1) {
        if (opening) {
          listener.onStartOpen(this);
        } else {
          listener.onStartClose(this);
        }
      }
      listener.onUpdate(this, surfaceLeft - getPaddingLeft(), surfaceTop - getPaddingTop());
    }
    if (status == Status.Close) {
      for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
        listener.onClose(this);
      }
      eventCounter = 0;
    } else if (status == Status.Open) {
      for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
        listener.onOpen(this);
      }
      eventCounter = 0;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (!swipeEnabled || getCurrentDragView() == null) {
      return false;
    }
    return dragHelper.shouldInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!swipeEnabled || getCurrentDragView() == null) {
      return super.onTouchEvent(event);
    }
    dragHelper.processTouchEvent(event);
    if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
      // A tap that did not become a drag is still a click on the layout.
      super.onTouchEvent(event);
    } else {
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancel);
      cancel.recycle();
    }
    return true;
  }

  @Override
  public void computeScroll() {
    if (dragHelper.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  private final class DragCallback extends ViewDragHelper.Callback {
    private int lastLeft;

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      return child == getSurfaceView();
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
      return dragDistance();
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      int closed = getPaddingLeft();
      int open = openLeft();
      return Math.max(Math.min(closed, open), Math.min(Math.max(closed, open), left));
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      return child.getTop();
    }

    @Override
    public void onViewCaptured(View capturedChild, int activePointerId) {
      lastLeft = capturedChild.getLeft();
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      surfaceOffset = left - getPaddingLeft();
      placeDragView();
      boolean movingAway = Math.abs(left - getPaddingLeft()) > Math.abs(lastLeft - getPaddingLeft());
      lastLeft = left;
      dispatchSwipeEvent(left, top, movingAway);
      invalidate();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
      for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
        listener.onHandRelease(SwipeLayout.this, xvel, yvel);
      }
      int distance = dragDistance();
      int moved = Math.abs(releasedChild.getLeft() - getPaddingLeft());
      boolean towardsOpen = currentDragEdge == DragEdge.Left ? xvel > 0 : xvel < 0;
      boolean open = Math.abs(xvel) > dragHelper.getMinVelocity() ? towardsOpen : moved > distance / 4;
      dragHelper.settleCapturedViewAt(open ? openLeft() : getPaddingLeft(), releasedChild.getTop());
      invalidate();
    }
  }
}
