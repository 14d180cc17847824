// Stand-in for myinnos' IndexFastScrollRecyclerView (in.myinnos:alphabetsindex-fast-scrollrecycler,
// not served): a RecyclerView that draws an index bar of its adapter's sections (the adapter
// implements android.widget.SectionIndexer) along its right edge; touching or dragging on the
// bar scrolls to the section under the finger.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

  private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF barRect = new RectF();
  private final float density;
  private boolean indexBarVisible = true;
  private int barColor = Color.BLACK;
  private float barTransparentValue = 0.6f;
  private float barMargin;
  private boolean scrollingByBar;

  public IndexFastScrollRecyclerView(Context context) {
    this(context, null);
  }

  public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    density = context.getResources().getDisplayMetrics().density;
    barMargin = 5 * density;
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
  }

  public void setIndexBarColor(int colorRes) {
    barColor = ContextCompat.getColor(getContext(), colorRes);
    invalidate();
  }

  public void setIndexBarTextColor(int colorRes) {
    textPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
    invalidate();
  }

  public void setIndexBarTransparentValue(float value) {
    barTransparentValue = value;
    invalidate();
  }

  public void setIndexbarMargin(float margin) {
    barMargin = margin;
    invalidate();
  }

  public void setIndexBarVisibility(boolean shown) {
    indexBarVisible = shown;
    invalidate();
  }

  private Object[] sections() {
    Adapter<?> adapter = getAdapter();
    if (!(adapter instanceof SectionIndexer)) {
      return null;
    }
    Object[] sections = ((SectionIndexer) adapter).getSections();
    return sections == null || sections.length == 0 ? null : sections;
  }

  private boolean layoutBar() {
    if (!indexBarVisible || sections() == null) {
      return false;
    }
    float width = 20 * density;
    barRect.set(getWidth() - barMargin - width, barMargin, getWidth() - barMargin, getHeight() - barMargin);
    return barRect.height() > 0;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (!layoutBar()) {
      return;
    }
    Object[] sections = sections();
    barPaint.setColor(barColor);
    barPaint.setAlpha(Math.round(255 * barTransparentValue));
    canvas.drawRoundRect(barRect, 5 * density, 5 * density, barPaint);
    float step = barRect.height() / sections.length;
    for (int i = 0; i < sections.length; i++) {
      float y = barRect.top + step * i + step / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
      canvas.drawText(String.valueOf(sections[i]), barRect.centerX(), y, textPaint);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && layoutBar()
        && barRect.contains(event.getX(), event.getY())) {
      return true;
    }
    return super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (layoutBar() && barRect.contains(event.getX(), event.getY())) {
          scrollingByBar = true;
          scrollToSectionAt(event.getY());
          return true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (scrollingByBar) {
          scrollToSectionAt(event.getY());
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (scrollingByBar) {
          scrollingByBar = false;
          return true;
        }
        break;
      default:
        break;
    }
    return super.onTouchEvent(event);
  }

  private void scrollToSectionAt(float y) {
    Object[] sections = sections();
    if (sections == null || !layoutBar()) {
      return;
    }
    int section = (int) ((y - barRect.top) / (barRect.height() / sections.length));
    section = Math.max(0, Math.min(sections.length - 1, section));
    int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
    if (position < 0) {
      return;
    }
    LayoutManager layoutManager = getLayoutManager();
    if (layoutManager instanceof LinearLayoutManager) {
      ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
    } else {
      scrollToPosition(position);
    }
  }
}
