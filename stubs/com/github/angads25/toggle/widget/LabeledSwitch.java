// Stand-in for angads25 toggle's LabeledSwitch (com.github.angads25:toggle, not served): a pill
// shaped switch with a round thumb and the "on"/"off" label of its state; a tap flips it and tells
// the OnToggledListener.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  private String labelOn = "ON";
  private String labelOff = "OFF";
  private int colorOn = Color.parseColor("#0099CC");
  private int colorOff = Color.parseColor("#CCCCCC");

  public LabeledSwitch(Context context) {
    this(context, null);
  }

  public LabeledSwitch(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LabeledSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setClickable(true);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public boolean performClick() {
    if (isEnabled()) {
      isOn = !isOn;
      invalidate();
      if (onToggledListener != null) {
        onToggledListener.onSwitched(this, isOn);
      }
    }
    return super.performClick();
  }

  public void setLabelOn(String label) {
    labelOn = label;
    invalidate();
  }

  public void setLabelOff(String label) {
    labelOff = label;
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension(resolveSize(Math.round(72 * density), widthMeasureSpec),
        resolveSize(Math.round(32 * density), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    float radius = height / 2f;
    bounds.set(0, 0, width, height);
    paint.setColor(isOn ? colorOn : colorOff);
    canvas.drawRoundRect(bounds, radius, radius, paint);

    float inset = height * 0.1f;
    float thumbX = isOn ? width - radius : radius;
    paint.setColor(Color.WHITE);
    canvas.drawCircle(thumbX, radius, radius - inset, paint);

    paint.setTextSize(height * 0.4f);
    float textX = isOn ? (width - 2 * radius) / 2f + inset : 2 * radius + (width - 2 * radius) / 2f - inset;
    float textY = radius - (paint.descent() + paint.ascent()) / 2f;
    canvas.drawText(isOn ? labelOn : labelOff, textX, textY, paint);
  }
}
