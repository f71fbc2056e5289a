package com.tortavan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

/**
 * The callout a tapped trip mark expands into: a small tooltip-style card
 * anchored just above the mark it describes.
 *
 * <p>Screen-positioned entirely through translation: {@link #reposition}
 * projects the mark's {@link LatLng}, so it follows the map as it pans and
 * zooms. Its speech-bubble shape (a rounded body with a down-pointing tail
 * whose tip is the anchor) is drawn into the view itself. The {@link #shape}
 * path is rebuilt from the size in {@code onSizeChanged}.
 *
 * <p>Each line is styled independently: a title, a smaller muted caption
 * under it, and an optional action button.
 */
final class TripMarkCallout extends LinearLayout {

    private static final int C_BG = 0xF0141816;
    private static final float RADIUS_DP = 10f;
    private static final float ARROW_DP = 7f;

    private final float density;
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final TextView title;
    private final TextView sub;
    private final TextView action;
    private Runnable onAction;

    // What the callout currently describes (the overlay's click handling needs
    // to know whether a mark is already expanded).
    private int index = -1;
    private boolean history;
    private long markTimeMs;

    private LatLng at;

    TripMarkCallout(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // A ViewGroup skips onDraw unless this is cleared, and the bubble shape is painted there.
        setWillNotDraw(false);
        // Bottom padding also spans the arrow so the children sit above it.
        setPadding(dp(10), dp(5), dp(10), dp(5) + dp(ARROW_DP));
        bg.setColor(C_BG);

        title = new TextView(ctx);
        title.setTextSize(13);
        title.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        title.setTextColor(0xFFFFB020);
        title.setMaxLines(1);
        addView(title);

        sub = new TextView(ctx);
        sub.setTextSize(11);
        sub.setTypeface(Typeface.MONOSPACE);
        sub.setTextColor(0xFFA9B1AD);
        sub.setMaxLines(1);
        addView(sub);

        action = new TextView(ctx);
        action.setTextSize(12);
        action.setTypeface(Typeface.DEFAULT_BOLD);
        action.setTextColor(0xFF1A1200);
        action.setGravity(Gravity.CENTER);
        action.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable ab = new GradientDrawable();
        ab.setColor(0xFFFFB020);
        ab.setCornerRadius(dp(8));
        action.setBackground(ab);
        action.setOnClickListener(v -> {
            // Read the callback before hide(), which clears onAction; reading it afterwards would
            // always see null.
            Runnable r = onAction;
            hide();
            if (r != null) r.run();
        });
        LayoutParams alp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(5);
        addView(action, alp);
        // Starts hidden, so index() reports -1 until the first show().
        setVisibility(GONE);
        // Tapping the callout itself only closes it; the button is the
        // explicit action.
        setOnClickListener(v -> hide());
    }

    /**
     * Reports -1 whenever the callout is not visible, so a hidden callout never counts as an
     * expanded mark.
     */
    int index() { return getVisibility() == VISIBLE ? index : -1; }
    boolean isHistory() { return history; }
    long markTimeMs() { return markTimeMs; }

    /** Expand the callout above a mark. {@code map} is used to place it. */
    void show(int index, boolean history, long markTimeMs, LatLng at,
              String titleText, String subText, String actionText,
              Runnable onAction, MapLibreMap map) {
        this.index = index;
        this.history = history;
        this.markTimeMs = markTimeMs;
        this.at = at;
        this.onAction = onAction;
        title.setText(titleText);
        // History marks use their own title colour.
        title.setTextColor(history ? 0xFFF2F4F3 : 0xFFFFB020);
        sub.setText(subText);
        // Null and empty captions both collapse the line so it takes no height.
        sub.setVisibility(subText == null || subText.isEmpty() ? GONE : VISIBLE);
        action.setText(actionText);
        // Only null hides the button; an empty string still shows an empty pill.
        action.setVisibility(actionText != null ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        // Position after the next layout pass, once the size is known. A no-op
        // if it has been hidden by then.
        post(() -> reposition(map));
    }

    void hide() {
        setVisibility(GONE);
        index = -1;
        at = null;
        onAction = null;
    }

    /**
     * Keep the callout parked above its mark as the map pans/zooms. Uses
     * translation only: the view's bottom sits above the mark by a fixed
     * offset, horizontally centred on it.
     */
    void reposition(MapLibreMap map) {
        if (getVisibility() != VISIBLE || at == null || map == null) return;
        PointF p = map.getProjection().toScreenLocation(at);
        // The cast requires a FrameLayout parent; any other layout-params type throws here.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp == null) return;
        // The view is laid out by its FrameLayout parent with layout-params
        // margins; translation offsets from that.
        setTranslationX(p.x - getWidth() / 2f - lp.leftMargin);
        // The bottom edge, which is the tail tip, sits dp(17) above the mark. At density 2 with
        // p.y 500, height 80 and topMargin 0, this gives 500 - 80 - 34 = 386.
        setTranslationY(p.y - getHeight() - dp(17f) - lp.topMargin);
    }

    // ── rounded body + down-pointing tail, rebuilt whenever the size changes ──

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        float a = dp(ARROW_DP);
        float r = dp(RADIUS_DP);
        shape.reset();
        // The body stops one arrow height above the bottom, and the tail fills that strip.
        shape.addRoundRect(new RectF(0, 0, w, h - a), r, r, Path.Direction.CW);
        Path arrow = new Path();
        // The tail's base starts one pixel inside the body, so the union has no gap at the join.
        arrow.moveTo(w / 2f - a, h - a - 1f);
        arrow.lineTo(w / 2f, h);
        arrow.lineTo(w / 2f + a, h - a - 1f);
        arrow.close();
        shape.op(arrow, Path.Op.UNION);
    }

    @Override
    protected void onDraw(Canvas c) {
        // The shape is painted before the superclass draws, so it stays underneath the text.
        c.drawPath(shape, bg);
        super.onDraw(c);
    }

    /**
     * Rounds to whole pixels. For example, density 2.625 × 7 = 18.375 gives 18.
     */
    private int dp(float v) { return Math.round(density * v); }
}
