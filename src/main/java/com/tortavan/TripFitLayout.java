package com.tortavan;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Адаптивная обёртка шторки Калькулятора.
 * <ul>
 *   <li>портрет — {@link TripFitLayout}: если содержимое не влезает по высоте, оно
 *       уменьшается масштабом (не ниже 0.55);</li>
 *   <li>ландшафт — {@link ScrollView}: содержимое прокручивается целиком.</li>
 * </ul>
 */
final class TripFitLayout extends FrameLayout {

    /** Нижний предел масштаба. */
    private static final float MIN_SCALE = 0.55f;

    /** Обёртка для шторки Калькулятора в зависимости от ориентации. */
    static View wrap(Context ctx, View sheet) {
        if (ctx.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            ScrollView sv = new ScrollView(ctx);
            sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            sv.setVerticalScrollBarEnabled(false);
            sv.addView(sheet);
            return sv;
        }
        TripFitLayout fit = new TripFitLayout(ctx);
        fit.addView(sheet);
        return fit;
    }

    TripFitLayout(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        int w = MeasureSpec.getSize(widthSpec);
        int innerW = Math.max(0, w - padH);
        // With unspecified height availH is unlimited, so no scaling ever happens.
        int availH = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(heightSpec) - padV);

        // Сначала меряем с полной шириной и неограниченной высотой.
        child.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        float scale = 1f;

        // The > 0 check keeps the division below from using a zero height.
        if (child.getMeasuredHeight() > availH && child.getMeasuredHeight() > 0) {
            // MIN_SCALE can leave the content taller than availH; the height is then capped below.
            scale = Math.max(MIN_SCALE, availH / (float) child.getMeasuredHeight());
            // Measuring at innerW / scale makes the scaled child exactly innerW wide. For example,
            // 540 at 0.6 is measured at 900.
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(innerW / scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // При большей ширине высота могла измениться — пересчитываем масштаб ещё раз.
            if (child.getMeasuredHeight() * scale > availH) {
                // Only one correction pass is made. Its result is again floored by MIN_SCALE.
                scale = Math.max(MIN_SCALE, availH / (float) child.getMeasuredHeight());
                child.measure(MeasureSpec.makeMeasureSpec(Math.round(innerW / scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        // Pivot 0,0 shrinks the child toward the top-left corner, which matches the padding origin
        // used in onLayout.
        child.setPivotX(0f);
        child.setPivotY(0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // When the floor is reached, the part below availH is cut off.
        int h = Math.min(availH, Math.round(child.getMeasuredHeight() * scale));
        setMeasuredDimension(w, h + padV);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) return;
        int x = getPaddingLeft(), y = getPaddingTop();
        // Размеры до масштаба; масштаб применяется от левого верхнего угла (pivot 0,0).
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }
}
