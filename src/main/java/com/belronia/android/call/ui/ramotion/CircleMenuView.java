package com.belronia.android.call.ui.ramotion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belronia.android.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Circle menu (after the Ramotion circle-menu view): a central menu button and a ring of buttons,
 * each with a label, laid out evenly on a circle around it. A tap on the menu button opens or
 * closes the ring; a tap on a ring button plays a ripple on it, closes the ring and reports the
 * button's index to the {@link EventListener}.
 *
 * Attributes (R.styleable.CircleMenuView): button_icons, button_colors and button_labels are
 * arrays (one entry per button; the shorter of icons and colors sets the count), distance is the
 * ring radius, duration_open/close/ring the animation lengths, icon_menu/icon_close the central
 * button's icons, icon_color the icons' tint, label_color the labels' text colour, menu_color the
 * central button's colour and ripple_radius the radius of the click ripple.
 */
public class CircleMenuView extends FrameLayout {

    private static final int DEFAULT_DURATION_OPEN = 300;
    private static final int DEFAULT_DURATION_CLOSE = 300;
    private static final int DEFAULT_DURATION_RING = 500;
    private static final float DEFAULT_DISTANCE_DP = 100f;
    private static final float DEFAULT_RIPPLE_RADIUS_DP = 40f;
    private static final float LABEL_OFFSET_DP = 36f;
    private static final float BUTTON_SIZE_DP = 56f;

    /**
     * Callbacks of the menu. Every method does nothing unless overridden.
     */
    public static class EventListener {
        public void onMenuOpenAnimationStart(@NonNull CircleMenuView view) {
        }

        public void onMenuOpenAnimationEnd(@NonNull CircleMenuView view) {
        }

        public void onMenuCloseAnimationStart(@NonNull CircleMenuView view) {
        }

        public void onMenuCloseAnimationEnd(@NonNull CircleMenuView view) {
        }

        public void onButtonClickAnimationStart(@NonNull CircleMenuView view, int buttonIndex) {
        }

        public void onButtonClickAnimationEnd(@NonNull CircleMenuView view, int buttonIndex) {
        }
    }

    private final List<FloatingActionButton> buttons = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    private final List<Integer> iconResources = new ArrayList<>();
    private final List<Integer> iconTintColorResources = new ArrayList<>();
    private final FloatingActionButton menuButton;
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int iconMenu;
    private int iconClose;
    private int durationOpen = DEFAULT_DURATION_OPEN;
    private int durationClose = DEFAULT_DURATION_CLOSE;
    private int durationRing = DEFAULT_DURATION_RING;
    private float distance;
    private float rippleRadius;
    private float partialClose = 1f;

    private boolean isOpened = false;
    private boolean isAnimating = false;
    private Animator runningAnimator;

    private int rippleIndex = -1;
    private float rippleProgress = 0f;

    @Nullable
    private EventListener eventListener;

    public CircleMenuView(@NonNull Context context) {
        this(context, null);
    }

    public CircleMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        List<Integer> icons = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<CharSequence> texts = new ArrayList<>();
        int iconColor = Color.WHITE;
        int labelColor = Color.BLACK;
        int menuColor = Color.TRANSPARENT;
        boolean hasMenuColor = false;
        distance = dp(DEFAULT_DISTANCE_DP);
        rippleRadius = dp(DEFAULT_RIPPLE_RADIUS_DP);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleMenuView, defStyleAttr, 0);
        try {
            int iconArrayId = a.getResourceId(R.styleable.CircleMenuView_button_icons, 0);
            int colorArrayId = a.getResourceId(R.styleable.CircleMenuView_button_colors, 0);
            int labelArrayId = a.getResourceId(R.styleable.CircleMenuView_button_labels, 0);
            if (iconArrayId != 0 && colorArrayId != 0) {
                TypedArray iconIds = getResources().obtainTypedArray(iconArrayId);
                TypedArray colorIds = getResources().obtainTypedArray(colorArrayId);
                int count = Math.min(iconIds.length(), colorIds.length());
                for (int i = 0; i < count; i++) {
                    icons.add(iconIds.getResourceId(i, 0));
                    colors.add(colorIds.getColor(i, 0));
                }
                iconIds.recycle();
                colorIds.recycle();
            }
            if (labelArrayId != 0) {
                Collections.addAll(texts, getResources().getTextArray(labelArrayId));
            }
            iconMenu = a.getResourceId(R.styleable.CircleMenuView_icon_menu, android.R.drawable.ic_menu_more);
            iconClose = a.getResourceId(R.styleable.CircleMenuView_icon_close, android.R.drawable.ic_menu_close_clear_cancel);
            durationOpen = a.getInteger(R.styleable.CircleMenuView_duration_open, DEFAULT_DURATION_OPEN);
            durationClose = a.getInteger(R.styleable.CircleMenuView_duration_close, DEFAULT_DURATION_CLOSE);
            durationRing = a.getInteger(R.styleable.CircleMenuView_duration_ring, DEFAULT_DURATION_RING);
            distance = a.getDimension(R.styleable.CircleMenuView_distance, distance);
            rippleRadius = a.getDimension(R.styleable.CircleMenuView_ripple_radius, rippleRadius);
            iconColor = a.getColor(R.styleable.CircleMenuView_icon_color, iconColor);
            labelColor = a.getColor(R.styleable.CircleMenuView_label_color, labelColor);
            hasMenuColor = a.hasValue(R.styleable.CircleMenuView_menu_color);
            menuColor = a.getColor(R.styleable.CircleMenuView_menu_color, menuColor);
        } finally {
            a.recycle();
        }

        for (int i = 0; i < icons.size(); i++) {
            final int index = i;
            FloatingActionButton button = new FloatingActionButton(context);
            button.setImageResource(icons.get(i));
            button.setImageTintList(ColorStateList.valueOf(iconColor));
            button.setBackgroundTintList(ColorStateList.valueOf(colors.get(i)));
            button.setClickable(true);
            button.setOnClickListener(v -> onButtonClick(index));
            button.setVisibility(View.INVISIBLE);
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            buttons.add(button);
            iconResources.add(icons.get(i));
            iconTintColorResources.add(colors.get(i));

            TextView label = new TextView(context);
            label.setTextColor(labelColor);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setGravity(Gravity.CENTER);
            if (i < texts.size()) {
                label.setText(texts.get(i));
            }
            label.setVisibility(View.INVISIBLE);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            labels.add(label);
        }

        menuButton = new FloatingActionButton(context);
        menuButton.setImageResource(iconMenu);
        menuButton.setImageTintList(ColorStateList.valueOf(iconColor));
        if (hasMenuColor) {
            menuButton.setBackgroundTintList(ColorStateList.valueOf(menuColor));
        }
        menuButton.setOnClickListener(v -> {
            if (isAnimating) {
                return;
            }
            if (isOpened) {
                close(true);
            } else {
                open(true);
            }
        });
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    // -- Members read by the callers

    /**
     * The ring buttons, in the order of the button_icons array.
     */
    @NonNull
    public List<FloatingActionButton> getButtons() {
        return buttons;
    }

    /**
     * One label per ring button, same order.
     */
    @NonNull
    public List<TextView> getLabels() {
        return labels;
    }

    /**
     * The central button that opens and closes the ring.
     */
    @NonNull
    public FloatingActionButton getMenuButton() {
        return menuButton;
    }

    /**
     * The drawable resource of each ring button as given by button_icons.
     */
    @NonNull
    public List<Integer> getIconResources() {
        return iconResources;
    }

    /**
     * The colour of each ring button as given by button_colors.
     */
    @NonNull
    public List<Integer> getIconTintColorResources() {
        return iconTintColorResources;
    }

    @Nullable
    public EventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(@Nullable EventListener listener) {
        eventListener = listener;
    }

    public void setDurationOpen(int duration) {
        durationOpen = duration;
    }

    public void setDurationClose(int duration) {
        durationClose = duration;
    }

    public void setDurationRing(int duration) {
        durationRing = duration;
    }

    public int getDurationOpen() {
        return durationOpen;
    }

    public int getDurationClose() {
        return durationClose;
    }

    public int getDurationRing() {
        return durationRing;
    }

    /**
     * The touch listener takes over the central button: it decides itself when to open or close
     * (e.g. the wheel tells a drag from a tap).
     */
    public void setCentralButtonClickListener(@Nullable View.OnTouchListener listener) {
        menuButton.setOnTouchListener(listener);
    }

    /**
     * Each label takes the colour assigned to its button.
     */
    public void setTextColorFromAssignedColors() {
        for (int i = 0; i < labels.size() && i < iconTintColorResources.size(); i++) {
            labels.get(i).setTextColor(iconTintColorResources.get(i));
        }
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Pulls the open ring towards the centre: 1 is the full distance, 0.7 seventy per cent of it.
     */
    public void doPartialClose(float fraction) {
        partialClose = fraction;
        if (isOpened && !isAnimating) {
            placeRing(1f);
        }
    }

    /**
     * Opens the ring. Without animation the buttons are placed at once; the listener hears the
     * start and end of the opening either way.
     */
    public void open(boolean animate) {
        cancelRunning();
        isOpened = true;
        menuButton.setImageResource(iconClose);
        if (eventListener != null) {
            eventListener.onMenuOpenAnimationStart(this);
        }
        setRingVisibility(View.VISIBLE);
        if (!animate || durationOpen <= 0) {
            placeRing(1f);
            onOpenEnd();
            return;
        }
        animateRing(0f, 1f, durationOpen, this::onOpenEnd);
    }

    /**
     * Closes the ring back into the central button.
     */
    public void close(boolean animate) {
        cancelRunning();
        isOpened = false;
        menuButton.setImageResource(iconMenu);
        if (eventListener != null) {
            eventListener.onMenuCloseAnimationStart(this);
        }
        if (!animate || durationClose <= 0) {
            placeRing(0f);
            onCloseEnd();
            return;
        }
        animateRing(1f, 0f, durationClose, this::onCloseEnd);
    }

    // -- Internals

    /**
     * Moves the ring from one placement to another over the duration; onEnd runs unless the
     * animation is cancelled.
     */
    private void animateRing(float from, float to, long duration, final Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(va -> placeRing((float) va.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    onEnd.run();
                }
            }
        });
        start(animator);
    }

    private void onOpenEnd() {
        isAnimating = false;
        runningAnimator = null;
        if (eventListener != null) {
            eventListener.onMenuOpenAnimationEnd(this);
        }
    }

    private void onCloseEnd() {
        isAnimating = false;
        runningAnimator = null;
        setRingVisibility(View.INVISIBLE);
        if (eventListener != null) {
            eventListener.onMenuCloseAnimationEnd(this);
        }
    }

    /**
     * A click plays the ripple on the button for the ring duration, then the ring closes without
     * its own close callbacks and the listener hears the end of the click.
     */
    private void onButtonClick(final int index) {
        if (isAnimating || !isOpened) {
            return;
        }
        cancelRunning();
        if (eventListener != null) {
            eventListener.onButtonClickAnimationStart(this, index);
        }
        rippleIndex = index;
        ripplePaint.setColor(index < iconTintColorResources.size() ? iconTintColorResources.get(index) : Color.GRAY);
        final FloatingActionButton button = buttons.get(index);
        ValueAnimator ripple = ValueAnimator.ofFloat(0f, 1f);
        ripple.addUpdateListener(va -> {
            rippleProgress = (float) va.getAnimatedValue();
            invalidate();
        });
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ripple,
                ObjectAnimator.ofFloat(button, View.SCALE_X, 1f, 1.2f, 1f),
                ObjectAnimator.ofFloat(button, View.SCALE_Y, 1f, 1.2f, 1f));
        set.setDuration(Math.max(durationRing, 0));
        set.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rippleIndex = -1;
                rippleProgress = 0f;
                invalidate();
                if (cancelled) {
                    return;
                }
                isAnimating = false;
                runningAnimator = null;
                isOpened = false;
                menuButton.setImageResource(iconMenu);
                placeRing(0f);
                setRingVisibility(View.INVISIBLE);
                if (eventListener != null) {
                    eventListener.onButtonClickAnimationEnd(CircleMenuView.this, index);
                }
            }
        });
        start(set);
    }

    private void start(Animator animator) {
        isAnimating = true;
        runningAnimator = animator;
        animator.start();
    }

    private void cancelRunning() {
        Animator running = runningAnimator;
        runningAnimator = null;
        isAnimating = false;
        if (running != null) {
            running.cancel();
        }
    }

    private void setRingVisibility(int visibility) {
        for (View v : buttons) {
            v.setVisibility(visibility);
        }
        for (View v : labels) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Places every button on the circle, the first at the top and the rest clockwise; progress 0
     * is the centre, 1 the full (partial-close scaled) distance. Labels sit below their buttons.
     */
    private void placeRing(float progress) {
        int count = buttons.size();
        if (count == 0) {
            return;
        }
        float radius = distance * partialClose * progress;
        float labelOffset = dp(LABEL_OFFSET_DP) * progress;
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(-90.0 + 360.0 * i / count);
            float x = (float) (radius * Math.cos(angle));
            float y = (float) (radius * Math.sin(angle));
            View button = buttons.get(i);
            button.setTranslationX(x);
            button.setTranslationY(y);
            button.setAlpha(progress);
            View label = labels.get(i);
            label.setTranslationX(x);
            label.setTranslationY(y + labelOffset);
            label.setAlpha(progress);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) (2 * (distance + dp(BUTTON_SIZE_DP) + dp(LABEL_OFFSET_DP)));
        int width = resolveSize(Math.max(desired, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(desired, getSuggestedMinimumHeight()), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleIndex < 0 || rippleIndex >= buttons.size()) {
            return;
        }
        View button = buttons.get(rippleIndex);
        float cx = getWidth() / 2f + button.getTranslationX();
        float cy = getHeight() / 2f + button.getTranslationY();
        ripplePaint.setAlpha((int) (255 * (1f - rippleProgress)));
        canvas.drawCircle(cx, cy, rippleRadius * rippleProgress, ripplePaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
