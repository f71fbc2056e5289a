/*
 * Square saturation/value picker for one hue: saturation runs from 0 at the left to 1 at the
 * right, and value from 1 at the top to 0 at the bottom. A touch sets both from the position
 * clamped to the view, redraws, and notifies the listener. setColor and setHue change the state
 * from outside without notifying the listener. getSV returns a new array each call.
 */
package com.tortavan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

class SVPickerView extends View {

    interface OnChanged { void changed(); }

    private final Paint gradPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float hue = 0, sat = 1f, value = 1f;
    private OnChanged listener;

    SVPickerView(Context ctx) { super(ctx); markerPaint.setStyle(Paint.Style.STROKE); markerPaint.setColor(Color.WHITE); markerPaint.setStrokeWidth(dp(2)); }

    void setColor(float[] hsv) { hue = hsv[0]; sat = hsv[1]; value = hsv[2]; invalidate(); }
    void setHue(float h) { hue = h; invalidate(); }
    float[] getSV() { return new float[]{sat, value}; }

    void setOnChanged(OnChanged l) { listener = l; }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();

        // Horizontal gradient: white -> hue
        int hueColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
        // The white-to-hue horizontal fill is painted first, and the transparent-to-black vertical
        // fill over it darkens lower rows, giving the HSV plane.
        gradPaint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, gradPaint);

        // Vertical gradient: transparent -> black
        gradPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, gradPaint);

        // Marker
        float mx = sat * w, my = (1 - value) * h;
        markerPaint.setColor(Color.WHITE);
        // The white ring has radius 7dp and the black ring 9dp, so the marker stays visible on
        // both light and dark areas.
        c.drawCircle(mx, my, dp(7), markerPaint);
        markerPaint.setColor(Color.BLACK);
        c.drawCircle(mx, my, dp(7) + dp(2), markerPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = Math.max(0, Math.min(getWidth(), e.getX()));
        float y = Math.max(0, Math.min(getHeight(), e.getY()));
        // Example: on a 200-wide view, a touch at x=250 clamps to 200, so sat is 1. A zero-size
        // view gives sat 0 and value 1 instead of dividing by zero.
        sat = getWidth() == 0 ? 0 : x / getWidth();
        value = getHeight() == 0 ? 1 : 1 - y / getHeight();
        invalidate();
        if (listener != null) listener.changed();
        return true;
    }

    /**
     * Converts dp to pixels with the screen density, rounded; at density 2, dp(7) is 14.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
