/*
 * A horizontal two-thumb slider that maps a km range onto the view's width. setRange resets the
 * selection to the whole span, and setSelection restores one afterwards. On touch-down the view
 * picks the thumb near the finger. Each move then drags that thumb, keeps the two thumbs at least
 * 1% of the total apart, redraws and notifies the listener. The dragging field carries the chosen
 * thumb from down through move until up or cancel.
 */
package com.tortavan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** Two-thumb range slider for distance (km). Thumbs can't cross. Start thumb wins on equal distance. */
class RangeSeekBar extends View {
    /**
     * Called on every move step while a thumb is dragged, not only on release.
     */
    interface OnRangeChangeListener {
        void onRangeChanged(float startKm, float endKm);
    }

    /**
     * Starts at 1 so kmsToX has a non-zero divisor before setRange is called.
     */
    private float totalKm = 1f;
    private float startKm = 0f;
    private float endKm = 1f;
    private OnRangeChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final int C_ACCENT = Color.argb(230, 38, 110, 76);
    /**
     * 0 means no thumb, 1 the start thumb and 2 the end thumb.
     */
    private int dragging = 0;

    RangeSeekBar(Context ctx) {
        super(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.argb(80, 200, 200, 200));
        trackPaint.setStrokeWidth(3 * d);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setColor(C_ACCENT);
        activePaint.setStrokeWidth(4 * d);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(Color.WHITE);
        thumbBorder.setColor(C_ACCENT);
        thumbBorder.setStyle(Paint.Style.STROKE);
        thumbBorder.setStrokeWidth(2 * d);
        thumbBorder.setAntiAlias(true);
    }

    void setRange(float totalKm) {
        // The 0.01 km floor keeps totalKm positive for the km/totalKm division.
        this.totalKm = Math.max(0.01f, totalKm);
        this.startKm = 0f;
        this.endKm = this.totalKm;
        invalidate();
    }

    /** Shows an earlier selection again after setRange. */
    void setSelection(float startKm, float endKm) {
        // Values are stored as given with no clamping, and a later setRange overwrites them.
        this.startKm = startKm;
        this.endKm = endKm;
        invalidate();
    }

    void setOnRangeChangeListener(OnRangeChangeListener l) { listener = l; }
    float getStartKm() { return startKm; }
    float getEndKm() { return endKm; }

    /**
     * An 11dp radius, also used as horizontal padding so thumbs at 0 and at totalKm fit inside the
     * view.
     */
    private float thumbR() { return 11f * getResources().getDisplayMetrics().density; }

    private float kmsToX(float km) {
        float pad = thumbR();
        // Example: width 400px at density 2 gives pad 22, so half of totalKm maps to 22 + 0.5*356
        // = 200.
        return pad + (km / totalKm) * (getWidth() - 2 * pad);
    }

    private float xToKm(float x) {
        float pad = thumbR();
        float fx = (x - pad) / (getWidth() - 2 * pad);
        // Inverse of kmsToX, clamped to [0, totalKm] so dragging past either end pins the thumb
        // there.
        return Math.max(0f, Math.min(totalKm, fx * totalKm));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float r = thumbR();
        float sx = kmsToX(startKm), ex = kmsToX(endKm);
        canvas.drawLine(kmsToX(0), cy, kmsToX(totalKm), cy, trackPaint);
        canvas.drawLine(sx, cy, ex, cy, activePaint);
        canvas.drawCircle(sx, cy, r, thumbPaint);
        canvas.drawCircle(sx, cy, r, thumbBorder);
        canvas.drawCircle(ex, cy, r, thumbPaint);
        canvas.drawCircle(ex, cy, r, thumbBorder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float sx = kmsToX(startKm), ex = kmsToX(endKm);
        // The hit radius is 1.8 times the thumb radius, e.g. 39.6px at density 2.
        float touchR = thumbR() * 1.8f;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                boolean nearS = Math.abs(x - sx) < touchR;
                boolean nearE = Math.abs(x - ex) < touchR;
                if (nearS && nearE) {
                    dragging = Math.abs(x - sx) <= Math.abs(x - ex) ? 1 : 2;
                } else if (nearS) dragging = 1;
                else if (nearE) dragging = 2;
                else { dragging = 0; return false; }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging == 0) return false;
                float km = xToKm(x);
                // With a total of 10 km and the end at 5, the start thumb stops at 4.9.
                float gap = totalKm * 0.01f;
                if (dragging == 1) startKm = Math.max(0f, Math.min(km, endKm - gap));
                else endKm = Math.min(totalKm, Math.max(km, startKm + gap));
                invalidate();
                if (listener != null) listener.onRangeChanged(startKm, endKm);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                break;
        }
        // Every event of a gesture that began on a thumb is consumed.
        return true;
    }
}
