/*
 * A round microphone button, drawn by hand, with a halo that grows with the microphone's level.
 * Each touch stores its position, resets record on a new press and goes to the listener from
 * setTouchListener. That listener is expected to call moveStateDrawing as the finger moves and
 * then read isRecord to learn whether the press was cancelled. Between startRecord and stopRecord,
 * a runnable posts itself every 60 ms, reads the peak level from the MediaRecorder and smooths it
 * into level, which onDraw turns into the halo's radius.
 */
package com.zalrebex.wisp.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.zangi.core.util.Logger;

/**
 * The chat's hold-to-record button: a round microphone button with a halo that follows the
 * microphone's level; sliding the finger well off the button cancels the recording.
 */
public class ProgressRecorder extends View {
    private static final String TAG = ProgressRecorder.class.getSimpleName();
    /**
     * At 60 ms a frame, the halo updates about 16 times a second.
     */
    private static final long LEVEL_FRAME_MS = 60;
    /**
     * This is the largest 16-bit sample value, so dividing the recorder's peak by it gives a level
     * from 0 to 1.
     */
    private static final float MAX_AMPLITUDE = 32767f;

    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint micPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF micRect = new RectF();
    private OnTouchListener touchListener;
    private MediaRecorder mediaRecorder;
    private boolean recording;
    /**
     * Stays true for the whole press until the finger slides too far away, and is reset only by
     * the next ACTION_DOWN.
     */
    private boolean record = true;
    private int buttonAlpha = 255;
    /**
     * Smoothed level from 0 to 1; it sets how far the halo reaches past the button.
     */
    private float level;
    private float touchX;
    private float touchY;

    private final Runnable levelFrame = new Runnable() {
        @Override
        public void run() {
            // A frame that still runs after stopRecord ends the loop here without posting itself
            // again.
            if (!recording) {
                return;
            }
            float target = 0f;
            if (mediaRecorder != null) {
                try {
                    // getMaxAmplitude returns the peak since its last call, so each frame sees
                    // about the last 60 ms; the result is capped at 1. An exception from the
                    // recorder is logged, and that frame uses 0.
                    target = Math.min(1f, mediaRecorder.getMaxAmplitude() / MAX_AMPLITUDE);
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "level: " + e.getMessage());
                }
            }
            // Half the old level plus half the new one: a steady full input takes level from 0 to
            // 0.5, 0.75, 0.875, so the halo eases in and out instead of jumping.
            level = level * 0.5f + target * 0.5f;
            invalidate();
            postDelayed(this, LEVEL_FRAME_MS);
        }
    };

    public ProgressRecorder(Context context) {
        this(context, null);
    }

    public ProgressRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        // Blue is used unless the theme gives colorAccent as a plain colour.
        int color = Color.parseColor("#2196F3");
        // The type check makes sure data holds an ARGB int and not some other kind of value.
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = accent.data;
        }
        buttonPaint.setColor(color);
        haloPaint.setColor(color);
        // 70 of 255 is about 27% opacity, so the halo shows faintly behind the button.
        haloPaint.setAlpha(70);
        micPaint.setColor(Color.WHITE);
        micPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Who handles this button's touches; null locks the button. */
    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /** The recorder whose level the halo shows while recording; null when there is none. */
    public void setMediaRecorder(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    /** Whether the current press still records, that is, the finger has not slid off to cancel. */
    public boolean isRecord() {
        return record;
    }

    public void startRecord() {
        recording = true;
        // Removing any queued frame first stops a second startRecord from running two loops at
        // double speed.
        removeCallbacks(levelFrame);
        post(levelFrame);
    }

    public void stopRecord() {
        recording = false;
        // Resets the halo, so the next recording starts from the button's own size.
        level = 0f;
        removeCallbacks(levelFrame);
        invalidate();
    }

    /** 255 for the usable button, less to show it locked. */
    public void setButtonAlpha(int alpha) {
        buttonAlpha = alpha;
        invalidate();
    }

    /**
     * Follows the finger during a press: once it is more than the button's size away from the
     * button the press no longer records, and the button shows it greyed.
     */
    public void moveStateDrawing() {
        // The allowed area is the larger side beyond each edge: for a 100×100 view the finger may
        // move from -100 to 200 on both axes.
        float slop = Math.max(getWidth(), getHeight());
        boolean inside = touchX >= -slop && touchX <= getWidth() + slop && touchY >= -slop && touchY <= getHeight() + slop;
        // Once cancelled, the press stays cancelled even if the finger slides back.
        if (record && !inside) {
            record = false;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The position is stored before the listener runs, so a moveStateDrawing call made from
        // the listener tests this event.
        touchX = event.getX();
        touchY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            record = true;
        }
        if (touchListener == null) {
            // With no listener the view declines the gesture, so Android sends it no further
            // events of that gesture.
            return false;
        }
        touchListener.onTouch(this, event);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the level loop, so frames stop posting once the view is detached.
        removeCallbacks(levelFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = Math.min(cx, cy);
        // The button takes 70% of half the smaller side, and the halo spans from there to the full
        // half. For a 100×80 view, outer is 40 and radius is 28; at level 0.5 the halo radius is
        // 34.
        float radius = outer * 0.7f;
        if (recording) {
            canvas.drawCircle(cx, cy, radius + (outer - radius) * level, haloPaint);
        }
        // A cancelled press draws at half alpha, for example 255 becomes 127.
        int alpha = record ? buttonAlpha : buttonAlpha / 2;
        buttonPaint.setAlpha(alpha);
        micPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, buttonPaint);
        float micWidth = radius * 0.36f;
        float micHeight = radius * 0.7f;
        // The mic body reaches 0.75 of micHeight above the centre and 0.25 below; the two lines
        // then draw its stem and base down to 0.5 below the centre.
        micRect.set(cx - micWidth / 2, cy - micHeight * 0.75f, cx + micWidth / 2, cy + micHeight * 0.25f);
        canvas.drawRoundRect(micRect, micWidth / 2, micWidth / 2, micPaint);
        micPaint.setStrokeWidth(radius * 0.08f);
        canvas.drawLine(cx, cy + micHeight * 0.25f, cx, cy + micHeight * 0.5f, micPaint);
        canvas.drawLine(cx - micWidth / 2, cy + micHeight * 0.5f, cx + micWidth / 2, cy + micHeight * 0.5f, micPaint);
    }
}
