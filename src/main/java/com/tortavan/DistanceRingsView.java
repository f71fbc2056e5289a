package com.tortavan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/**
 * Семейство концентрических колец вокруг положения пользователя.
 * Индекс N=1 — ближайшее кольцо с круглым числом метров; N=2, N=3... — кругами, диаметр удваивается.
 * Числа линейки и времени — белым в прямоугольном фоне; сами кольца с аккуратными засечками
 * и подписью «С» у северной метки.
 */
public class DistanceRingsView extends View {

    /**
     * Ascending; the nearest ring's distance is the largest entry not above the target. Rings past
     * the first double it, so labels such as 6, 12 or 2400 m can appear even though they are not
     * in the table.
     */
    private static final float[] NICE_METERS = {
            1, 2, 3, 5, 10, 20, 30, 50, 100, 200, 300, 500,
            1000, 2000, 3000, 5000, 10000, 20000, 30000, 50000
    };

    // Состояние камеры
    private double zoom = 14;
    private double latRad = 0;
    private double bearing = 0;
    // Центр кадра (позиция пользователя на экране). NaN = центр вью.
    private float centerX = Float.NaN;
    private float centerY = Float.NaN;
    private float speedMps = 0f;
    // Число видимых колец (N = 1..ringCount)
    private int ringCount = 3;

    /**
     * Captured once at construction and used by setLineWidth; onDraw reads density again from
     * resources.
     */
    private float density = 1f;
    // Доля меньшей стороны вью для подбора радиуса ближайшего кольца (по умолчанию 33%)
    private float scaleFactor = 0.33f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bgRect = new RectF();

    public DistanceRingsView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        float sd = ctx.getResources().getDisplayMetrics().scaledDensity;

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(1.75f * density);
        borderPaint.setStyle(Paint.Style.STROKE);

        ringPaint.setColor(Color.BLACK);
        ringPaint.setStrokeWidth(0.94f * density);
        ringPaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * sd);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(3f, 0f, 0f, Color.argb(153, 0, 0, 0));

        bgPaint.setColor(Color.argb(100, 20, 22, 26));
        bgPaint.setStyle(Paint.Style.FILL);
    }

    /** centerX/Y — позиция пользователя на экране. NaN = центр вью. */
    public void update(double zoom, double latDeg, float centerX, float centerY, float speedMps, double bearingDeg) {
        this.zoom = zoom;
        this.latRad = Math.toRadians(latDeg);
        this.bearing = bearingDeg;
        this.centerX = centerX;
        this.centerY = centerY;
        this.speedMps = speedMps;
        invalidate();
    }

    public void setRingCount(int n) {
        // Clamped to 1..4, so the outermost ring is at most 8 times the base distance.
        ringCount = Math.max(1, Math.min(4, n));
        invalidate();
    }

    public void setRingColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    /** scaleLevel: 1=маленькое (22%), 2=среднее (33%), 3=большое (50%). Дефолт — 33%. */
    public void setScale(int scaleLevel) {
        // Any level other than 1 or 3 falls back to 33%.
        switch (scaleLevel) {
            case 1:
                scaleFactor = 0.22f;
                break;
            case 3:
                scaleFactor = 0.50f;
                break;
            default:
                scaleFactor = 0.33f;
                break;
        }
        invalidate();
    }

    /** lineLevel: 1=тонкие (0.94/1.75 dp), 2=средние (1.5/2.5 dp), 3=толстые (2.25/3.5 dp) */
    public void setLineWidth(int lineLevel) {
        float d = density;
        // Unknown levels fall back to the thin widths.
        switch (lineLevel) {
            case 2:
                ringPaint.setStrokeWidth(1.5f * d);
                borderPaint.setStrokeWidth(2.5f * d);
                break;
            case 3:
                ringPaint.setStrokeWidth(2.25f * d);
                borderPaint.setStrokeWidth(3.5f * d);
                break;
            case 1:
            default:
                ringPaint.setStrokeWidth(0.94f * d);
                borderPaint.setStrokeWidth(1.75f * d);
                break;
        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Skip drawing before layout, while the size is still zero.
        if (w == 0 || h == 0) return;

        float cx = Float.isNaN(centerX) ? w / 2f : centerX;
        float cy = Float.isNaN(centerY) ? h / 2f : centerY;
        float d = getResources().getDisplayMetrics().density;
        float gap = 3f * d; // отступ подписей от кольца

        // Direction to north in canvas space (determined by bearing)
        double upAngle = Math.toRadians(-90 - bearing);

        // 1) Подобрать базовый шаг в метрах
        final double mpp = Math.cos(latRad) * 78271.51696 / Math.pow(2, zoom);
        // Target radius in dp. Example: a 1080×2000 px view at density 2.75 and 33% gives
        // 1080·0.33/2.75 ≈ 129.6 dp ≈ 619 m at zoom 14, so base = 500.
        double targetPx = Math.min(w, h) * scaleFactor / d;
        double targetMeters = mpp * targetPx;
        // If the target is under 1 m, base stays at the first entry.
        float base = NICE_METERS[0];
        for (float m : NICE_METERS) {
            if (m <= targetMeters) base = m;
            else break;
        }

        // Tick direction: along upAngle so it rotates with the rings
        float tickPerpX = (float) Math.cos(upAngle);
        float tickPerpY = (float) Math.sin(upAngle);
        float tickHalf = 6f * d; // full length of each tick (6dp)

        // 2) Нарисовать кольца: N=1 — ближайшее, радиус удваивается с каждым следующим N
        for (int n = 1; n <= ringCount; n++) {
            float meters = base * (1 << (n - 1));
            // Meters → dp → px. The 500 m example gives 500/4.777·2.75 ≈ 288 px.
            float radiusPx = (float) ((meters / mpp) * d);
            // The wider white stroke goes first and the ring colour is drawn over it, so the ring
            // shows an outline on any map. The tick below uses the same order.
            canvas.drawCircle(cx, cy, radiusPx, borderPaint);
            canvas.drawCircle(cx, cy, radiusPx, ringPaint);

            // Tick mark on the north side of this ring
            float tInX = tickPerpX * (radiusPx - tickHalf / 2f);
            float tInY = tickPerpY * (radiusPx - tickHalf / 2f);
            float tOutX = tickPerpX * (radiusPx + tickHalf / 2f);
            float tOutY = tickPerpY * (radiusPx + tickHalf / 2f);
            canvas.drawLine(cx + tInX, cy + tInY, cx + tOutX, cy + tOutY, borderPaint);
            canvas.drawLine(cx + tInX, cy + tInY, cx + tOutX, cy + tOutY, ringPaint);

            // Подписи метров (под кольцом) и времени (над кольцом)
            String distLabel = formatDistance(meters);
            drawLabel(canvas, distLabel, cx, cy + radiusPx + gap, true, d);
            // A zero or negative speed shows a dash instead of a time. Example: 500 m at 1.4 m/s
            // is 357 s, shown as "5 мин".
            String timeLabel = speedMps > 0 ? formatTime(meters / speedMps) : "—";
            drawLabel(canvas, timeLabel, cx, cy - radiusPx - gap, false, d);
        }

        // 3) Марка севера "С" возле самого наружного кольца
        float np = (float) ((1 << (ringCount - 1)) * base / mpp * d);
        float outerHalf = tickHalf / 2f;
        float gap2 = 3f * d;

        float labelSize = textPaint.getTextSize();
        // The more north points up the screen, the further out the letter goes, past the outer
        // ring's time label and its background.
        float nlr = outerHalf + np + gap2 + Math.max(0f, -tickPerpY) * (labelSize * 1.35f + gap2);
        float tx = cx + nlr * tickPerpX;
        float ty = cy + nlr * tickPerpY;
        // drawText places the baseline at y. Shifting it down by 0.35 of the text size roughly
        // centres the glyph on the computed point.
        canvas.drawText("\u0421", tx, ty + labelSize * 0.35f, textPaint);
    }

    /** Фоновый прямоугольник + текст, центрированные по x; below — подпись под anchorY, иначе базовая линия на anchorY. */
    private void drawLabel(Canvas canvas, String text, float x, float anchorY, boolean below, float d) {
        float tw = textPaint.measureText(text);
        float th = textPaint.getTextSize();
        float pad = 3f * d;
        float padH = 5f * d;
        float top = below ? anchorY + th : anchorY;
        bgRect.set(x - tw / 2f - padH, top - th - pad, x + tw / 2f + padH, top + pad);
        canvas.drawRoundRect(bgRect, 4f * d, 4f * d, bgPaint);
        canvas.drawText(text, x, top, textPaint);
    }

    static String formatDistance(float meters) {
        // Values are truncated, not rounded. Whole kilometres drop the decimal, e.g. 2000 → "2 км"
        // but 1200 → "1.2 км". Locale.US keeps '.' as the separator.
        if (meters < 1000) return (int) meters + " м";
        float km = meters / 1000f;
        if (km == (int) km) return (int) km + " км";
        return String.format(Locale.US, "%.1f км", km);
    }

    static String formatTime(double seconds) {
        // Truncates at every step. Example: 3720 s → 62 min → "1 ч 2 мин", and 7200 s → "2 ч".
        if (seconds < 60) return (int) seconds + " с";
        int m = (int) (seconds / 60);
        if (m < 60) return m + " мин";
        int h = m / 60, rm = m % 60;
        return rm > 0 ? h + " ч " + rm + " мин" : h + " ч";
    }
}
