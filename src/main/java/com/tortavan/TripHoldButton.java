package com.tortavan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Кнопка с удержанием: пока палец прижат, по кругу идёт дуга; на полном
 * обороте — одно срабатывание {@link #setAction}, отпуск или уход за
 * границу кнопки — отмена. При {@code holdEnabled == false} работает
 * обычное нажатие.
 *
 * <p>Кольцо рисуется в {@link #onDraw(Canvas)} самого TextView, так что
 * подпись кнопки остаётся читаемой поверх. За дугой — полупрозрачное
 * кольцо-дорожка.
 */
final class TripHoldButton extends TextView {

    private Runnable action;
    private boolean holdEnabled = true;
    private long holdMs = 1000L;
    /**
     * −1 means no hold is in progress. The ticker and onDraw both use this value.
     */
    private long downAt = -1L;
    private boolean fired;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Runs once per animation frame while held. It fires once the elapsed time reaches holdMs, and
     * stops after firing or cancelling.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (downAt < 0 || fired) return;
            if (SystemClock.uptimeMillis() - downAt >= holdMs) {
                fire();
                return;
            }
            // пока держат — перерисовка на каждом кадре анимации
            invalidate();
            postOnAnimation(this);
        }
    };

    TripHoldButton(Context ctx) {
        super(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f * d);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4f * d);
        setRingColor(0xFF3DDC84); // зелёный по умолчанию
        setClickable(true);
    }

    void setAction(Runnable r) { this.action = r; }

    /** Без удержания срабатывает обычное нажатие. */
    void setHoldEnabled(boolean on) { this.holdEnabled = on; }

    /** Длительность удержания, мс (не меньше 100). */
    void setHoldMs(long ms) { this.holdMs = Math.max(100L, ms); }

    /** Цвет кольца (дорожка — тот же цвет на 20 %). */
    void setRingColor(int rgb) {
        ringPaint.setColor(rgb);
        // Keeps the RGB and replaces the alpha with 0x33 (51/255, about 20 %).
        trackPaint.setColor((rgb & 0x00FFFFFF) | 0x33000000);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f); // неактивная кнопка полупрозрачна
        // Disabling mid-hold stops the ticker, so a disabled button cannot fire.
        if (!enabled) cancelHold();
    }

    private void fire() {
        // fired is set first so the ticker stops and the following UP does not click a second
        // time. downAt −1 stops the ring from drawing.
        fired = true;
        downAt = -1L;
        setPressed(false);
        invalidate();
        // тактильный отклик на срабатывание удержания
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        performClick(); // стандартно отмечает клик (a11y и т. п.)
    }

    /**
     * All clicks lead here: a completed hold, a plain tap, and accessibility clicks. So an
     * accessibility click runs the action without any hold.
     */
    @Override public boolean performClick() {
        super.performClick();
        if (action != null) action.run();
        return true;
    }

    private void cancelHold() {
        downAt = -1L;
        removeCallbacks(ticker);
        setPressed(false);
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // A disabled button consumes no touches.
        if (!isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fired = false;
                setPressed(true);
                if (holdEnabled) {
                    downAt = SystemClock.uptimeMillis();
                    removeCallbacks(ticker);
                    postOnAnimation(ticker);
                } // без удержания нажатие срабатывает на UP
                return true;
            case MotionEvent.ACTION_UP:
                boolean inside = isPressed(); // уход за границу сбрасывает нажатое состояние
                cancelHold();
                // A plain tap clicks only if the finger stayed inside and no click has fired yet.
                if (!holdEnabled && inside && !fired) {
                    fired = true;
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = e.getX(), y = e.getY();
                // Leaving the bounds cancels the hold, and coming back does not restart it. A new
                // press is needed.
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) cancelHold();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelHold();
                return true;
            default:
                return true; // остальные события поглощаем
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any pending ticker so it does not keep running after the view leaves the window.
        cancelHold();
    }

    @Override protected void onDraw(Canvas c) {
        if (downAt >= 0 && holdEnabled) {
            // Progress is clamped to 1, e.g. holdMs 1000 held for 250 ms gives 0.25, a 90° arc.
            float p = Math.min(1f, (float) (SystemClock.uptimeMillis() - downAt) / holdMs);
            float sw = ringPaint.getStrokeWidth();
            // The radius is inset by two stroke widths so the round-capped stroke stays inside the
            // view.
            float r = Math.min(getWidth(), getHeight()) / 2f - sw * 2f;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            c.drawOval(oval, trackPaint); // дорожка под дугой
            // Starts at −90°, the top, and sweeps clockwise.
            c.drawArc(oval, -90f, p * 360f, false, ringPaint);
        }
        // The label is drawn after the ring, so the text stays on top.
        super.onDraw(c);
    }
}
