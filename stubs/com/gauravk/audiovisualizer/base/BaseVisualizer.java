// Stand-in for gauravk audiovisualizer's BaseVisualizer (com.gauravk.audiovisualizer:
// audiovisualizer, not served): a View that draws audio bytes, given directly with
// setRawAudioBytes or captured from an audio session with android.media.audiofx.Visualizer.
// The bytes are 8-bit waveform samples centred on 128, as Visualizer delivers them.
package com.gauravk.audiovisualizer.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseVisualizer extends View {

  protected byte[] mRawAudioBytes;
  protected Paint mPaint;
  protected Visualizer mVisualizer;
  protected int mColor = Color.BLUE;

  public BaseVisualizer(Context context) {
    this(context, null);
  }

  public BaseVisualizer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setColor(mColor);
    init();
  }

  /** Sets up the paint of the concrete visualizer. */
  protected abstract void init();

  public void setRawAudioBytes(byte[] bytes) {
    mRawAudioBytes = bytes;
    invalidate();
  }

  /** Captures the waveform of an audio session and redraws on each capture. */
  public void setAudioSessionId(int audioSessionId) {
    if (mVisualizer != null) {
      release();
    }
    mVisualizer = new Visualizer(audioSessionId);
    mVisualizer.setEnabled(false);
    mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
    mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
      @Override
      public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        mRawAudioBytes = bytes;
        invalidate();
      }

      @Override
      public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
      }
    }, Visualizer.getMaxCaptureRate() / 2, true, false);
    mVisualizer.setEnabled(true);
  }

  public void release() {
    if (mVisualizer != null) {
      mVisualizer.release();
      mVisualizer = null;
    }
  }

  /** Makes the visualizer visible and resumes capture, if a session is attached. */
  public void show() {
    setVisibility(VISIBLE);
    if (mVisualizer != null) {
      mVisualizer.setEnabled(true);
    }
  }
}
