/*
 * Reveals a text one character at a time. animateText resets the state and posts a runnable on a
 * Handler; each run shows one more character and reposts itself after mDelay milliseconds until
 * the whole text is shown.
 */
package com.belronia.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypeWriterTextView extends AppCompatTextView {
    private CharSequence mText;
    private int mIndex;
    private long mDelay = 100; // in ms
    private Handler mHandler = new Handler();

    public TypeWriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;

        setText("");
        // Dropping pending runs first keeps an earlier animation from mixing with this one.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    /** Shows the whole text at once, ending any typing still running. */
    public void showText(CharSequence text) {
        mHandler.removeCallbacks(characterAdder);
        setText(text);
    }

    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }

    private Runnable characterAdder = new Runnable() {
        @Override
        public void run(){
            if (mText == null) return;
            // The post-increment compares the old index, and mIndex then counts the characters
            // shown. For "abc" the runs show "a", "ab" and "abc", and a fourth run stops without
            // reposting.
            if (mIndex++ < mText.length()) {
                setText(mText.subSequence(0, mIndex));
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };
}
