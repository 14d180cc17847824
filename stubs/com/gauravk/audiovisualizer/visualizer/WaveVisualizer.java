// Stand-in for gauravk audiovisualizer's WaveVisualizer (com.gauravk.audiovisualizer:
// audiovisualizer, not served): draws the audio bytes as a filled wave rising from the bottom.
package com.gauravk.audiovisualizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.gauravk.audiovisualizer.base.BaseVisualizer;

public class WaveVisualizer extends BaseVisualizer {

  private static final int POINTS = 64;

  private final Path wavePath = new Path();

  public WaveVisualizer(Context context) {
    super(context);
  }

  public WaveVisualizer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WaveVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void init() {
    mPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    byte[] bytes = mRawAudioBytes;
    if (bytes == null || bytes.length == 0) {
      return;
    }
    float width = getWidth();
    float height = getHeight();
    wavePath.reset();
    wavePath.moveTo(0, height);
    for (int i = 0; i <= POINTS; i++) {
      int index = Math.min(bytes.length - 1, i * bytes.length / POINTS);
      float level = Math.abs((bytes[index] & 0xFF) - 128) / 128f;
      wavePath.lineTo(width * i / POINTS, height - level * height);
    }
    wavePath.lineTo(width, height);
    wavePath.close();
    canvas.drawPath(wavePath, mPaint);
  }
}
