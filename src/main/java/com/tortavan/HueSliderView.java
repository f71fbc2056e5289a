/*
 * A vertical hue picker: it paints a top-to-bottom rainbow and draws a marker at the current hue,
 * and dragging sets the hue from the touch height and then tells the listener. Hue maps linearly
 * from 0 at the top to 360 at the bottom, so setHue, onDraw and onTouchEvent all share one scale.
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

class HueSliderView extends View {
    interface OnChanged { void changed(); }

    private final Paint paint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float hue = 0f;
    private OnChanged listener;

    HueSliderView(Context ctx) {
        super(ctx);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(dp(2));
    }

    void setHue(float h) { hue = h; invalidate(); }
    float getHue() { return hue; }
    void setOnChanged(OnChanged l) { listener = l; }

    /**
     * The gradient depends on height, so it is rebuilt on each resize. Its seven stops at hues 0,
     * 60 … 360 sit at i/6, so red appears at both the top and bottom edges.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        int[] colors = new int[7];
        float[] pos = new float[7];
        for (int i = 0; i < 7; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            pos[i] = i / 6f;
        }
        paint.setShader(new LinearGradient(0, 0, 0, h, colors, pos, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        c.drawRect(0, 0, w, h, paint);
        // Example: hue 180 on a 300 px tall view puts the marker at y = 150.
        float y = (hue / 360f) * h;
        markerPaint.setColor(Color.WHITE);
        c.drawRect(0, y - dp(2), w, y + dp(2), markerPaint);
        markerPaint.setColor(Color.BLACK);
        // The black outline is wider than the view by 1 dp on each side and 1 dp taller than the
        // white bar, so the marker stays visible on any hue.
        c.drawRect(-dp(1), y - dp(3), w + dp(1), y + dp(3), markerPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float y = Math.max(0, Math.min(getHeight(), e.getY()));
        hue = getHeight() == 0 ? 0f : (y / getHeight()) * 360f;
        // A touch at the very bottom would give 360, which is the same hue as the top, so it is
        // held just below.
        if (hue >= 360f) hue = 359.999f;
        invalidate();
        if (listener != null) listener.changed();
        // Returning true consumes the down event, so move events keep arriving while the finger
        // drags.
        return true;
    }

    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}
