/*
 * Lays a bitmap over a MapLibre map and lets the user fit it to the ground by dragging, pinching,
 * rotating or pulling one of eight edge handles, then reports the fitted corners. The placement is
 * kept as a geographic transform: a centre latitude/longitude, a rotation, and meters per bitmap
 * pixel. Each touch or camera move recomputes the handle screen points from that transform through
 * the map projection and redraws. startNew or startEdit seeds the transform and builds the views
 * once. Save passes a new PhotoOverlay to onSave; Cancel passes the original to onCancelEdit, and
 * both call onVisibilityChanged(false).
 */
package com.tortavan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

class PhotoOverlayCalibrationPanel {
    private static final int GLASS_RADIUS_DP = 12;
    private static final int IOS_BG = Color.rgb(20, 22, 26);
    private static final int IOS_GLASS = Color.argb(48, 255, 255, 255);
    private static final int IOS_BORDER = Color.argb(45, 255, 255, 255);
    private static final int IOS_TEXT = Color.rgb(235, 235, 240);
    private static final int IOS_TEXT2 = Color.argb(170, 235, 235, 240);
    private static final int IOS_ACCENT = Color.rgb(10, 132, 255);

    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * The projection of this map converts between geo and screen points in every gesture, so all
     * transform math follows the current camera, including zoom and bearing.
     */
    private final MapLibreMap map;
    private final Consumer<PhotoOverlay> onSave;
    private final Consumer<PhotoOverlay> onCancelEdit;
    private final Consumer<Boolean> onVisibilityChanged;
    private final IntSupplier bottomInsetSupplier;

    private Bitmap bitmap;
    /**
     * The transform state below (centre, scale, rotation) is the only source of truth for
     * placement; handle screen points are derived from it and rebuilt on every refresh.
     */
    private double centerLat, centerLon;
    private double metersPerPixel;
    private double rotationDeg;
    private String imageFileName;
    private String editingId;
    private PhotoOverlay editingOriginal;

    private final Matrix bitmapMatrix = new Matrix();
    private final float[] polySrc = new float[8];
    private final float[] polyDst = new float[8];

    /**
     * Fractions of bitmap width and height for the eight handles, clockwise from top-left; even
     * indices are corners (0, 2, 4, 6 are TL, TR, BR, BL). Adding 4 modulo 8 gives the opposite
     * handle, e.g. 1 (top middle) pairs with 5 (bottom middle).
     */
    private static final double[][] HANDLE_FRACTIONS = {
        {0.0, 0.0}, {0.5, 0.0}, {1.0, 0.0},
        {1.0, 0.5}, {1.0, 1.0}, {0.5, 1.0},
        {0.0, 1.0}, {0.0, 0.5}
    };
    /**
     * Screen positions matching HANDLE_FRACTIONS by index; entries stay null until
     * updateHandlePoints first runs, which is why drawing and hit testing skip nulls.
     */
    private final PointF[] handlePoints = new PointF[8];

    private boolean mapNavigationMode = false;
    private float opacity = 0.7f;
    private boolean visible = true;

    private FrameLayout overlay;
    private View gestureView;
    private Paint bitmapPaint, handleFillPaint, handleBorderPaint;

    // Подсказка над сегменткой
    private TextView instructionLabel;
    // Кнопки сегментки «Карта/Фото»
    private Button mapModeBtn;
    private Button photoModeBtn;
    // Нижняя панель с прозрачностью и основными кнопками
    private LinearLayout bottomPanel;
    private SeekBar opacitySeek;
    private Button applyButton;

    /**
     * -1 marks an unused slot. pointer0Id drives single-finger drag; pointer1Id, when set, turns
     * moves into pinch and rotate.
     */
    private int pointer0Id = -1;
    private int pointer1Id = -1;
    private float last0x, last0y, last1x, last1y;
    private boolean draggingHandle = false;
    private int handleDragPointerId = -1;
    private int dragHandleIndex = -1;
    /**
     * Geo position of the handle opposite the dragged one, captured on ACTION_DOWN and held for
     * the whole drag so that point stays fixed while the scale changes.
     */
    private double dragAnchorLat, dragAnchorLon;

    PhotoOverlayCalibrationPanel(Context context,
                                 FrameLayout rootLayout,
                                 MapLibreMap map,
                                 Consumer<PhotoOverlay> onSave,
                                 Consumer<PhotoOverlay> onCancelEdit,
                                 Consumer<Boolean> onVisibilityChanged,
                                 IntSupplier bottomInsetSupplier) {
        this.context = context;
        this.rootLayout = rootLayout;
        this.map = map;
        this.onSave = onSave;
        this.onCancelEdit = onCancelEdit;
        this.onVisibilityChanged = onVisibilityChanged;
        this.bottomInsetSupplier = bottomInsetSupplier;
        // Registered once for the panel's lifetime; while shown, it reprojects the handles so the
        // image stays glued to the ground as the camera pans or zooms.
        map.addOnCameraMoveListener(() -> {
            if (isVisible()) refreshOverlay();
        });
    }

    boolean isVisible() {
        // overlay is null until the first start call, so this is false before any build.
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    void startNew(Bitmap bitmap, String imageFileName) {
        this.bitmap = bitmap;
        this.imageFileName = imageFileName;
        this.editingId = null;
        this.editingOriginal = null;
        this.opacity = 0.7f;
        this.visible = true;
        this.mapNavigationMode = false;
        this.draggingHandle = false;
        // Runs before buildOverlayIfNeeded because it needs only the map and rootLayout; show then
        // relies on the views that buildOverlayIfNeeded creates.
        initTransformFromMapCenter();
        buildOverlayIfNeeded();
        show();
    }

    void startEdit(PhotoOverlay existing, Bitmap bitmap) {
        // Opacity and visibility come from the saved overlay, so saving again keeps them unless
        // the slider changes opacity.
        this.bitmap = bitmap;
        this.imageFileName = existing.imageFileName;
        this.editingId = existing.id;
        this.editingOriginal = existing;
        this.opacity = existing.opacity;
        this.visible = existing.visible;
        this.mapNavigationMode = false;
        this.draggingHandle = false;
        initTransformFromCorners(existing);
        buildOverlayIfNeeded();
        show();
    }

    void dismiss() {
        // Set only in edit mode and cleared by the Save handler before it calls here, so
        // onCancelEdit fires only on a real cancel of an edit.
        if (editingOriginal != null) {
            onCancelEdit.accept(editingOriginal);
        }
        editingOriginal = null;
        // Clearing the pointer slots stops a half-finished gesture from carrying over into the
        // next session.
        pointer0Id = -1;
        pointer1Id = -1;
        if (overlay != null) overlay.setVisibility(View.GONE);
        onVisibilityChanged.accept(false);
    }

    private void show() {
        // When the progress value changes, the slider listener rewrites opacity as progress/100,
        // so an opacity of 0.734 becomes 0.73.
        opacitySeek.setProgress(Math.round(opacity * 100));
        // Bottom padding is recomputed on each show as 12dp plus the current inset from the
        // supplier, so a changed inset applies on the next show.
        bottomPanel.setPadding(bottomPanel.getPaddingLeft(), bottomPanel.getPaddingTop(),
            bottomPanel.getPaddingRight(), dp(12) + bottomInsetSupplier.getAsInt());
        overlay.setVisibility(View.VISIBLE);
        onVisibilityChanged.accept(true);
        updateModeButtons();
        refreshOverlay();
    }

    private void setMapNavigationMode(boolean nav) {
        // Dropping the tracked pointers means that on return to photo mode a move cannot use stale
        // last positions and jump the image.
        mapNavigationMode = nav;
        pointer0Id = -1;
        pointer1Id = -1;
        updateModeButtons();
    }

    private void updateModeButtons() {
        styleSegmentButton(mapModeBtn, mapNavigationMode);
        styleSegmentButton(photoModeBtn, !mapNavigationMode);
        instructionLabel.setText(mapNavigationMode
            ? "Обычная навигация: приблизьте/подвиньте карту, затем переключитесь обратно на «Фото»"
            : "Перетащите фото пальцем, потяните за белую точку на угле/стороне для точного масштаба, или разведите/сведите и поверните двумя пальцами");
        // Redraw is needed because handles are drawn only outside navigation mode.
        gestureView.invalidate();
    }

    // Кнопка-сегмент: выбранная — сплошной акцент, невыбранная — прозрачная.
    // Сам контейнер-фон рисуется отдельным GradientDrawable в buildOverlayIfNeeded.
    private void styleSegmentButton(Button button, boolean selected) {
        // A fresh drawable per call lets the two segments differ; each call replaces the button's
        // background outright.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(selected ? IOS_ACCENT : Color.TRANSPARENT);
        button.setBackground(bg);
        button.setTextColor(selected ? Color.WHITE : IOS_TEXT2);
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    // Кнопка «Отмена» — стеклянная (прозрачный фон + тонкая полупрозрачная рамка),
    // «Сохранить» — сплошной системный синий (основное действие).
    private Button glassActionButton(String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        // Removing the state list animator removes the default press elevation and shadow, which
        // would clash with the flat rounded background.
        button.setStateListAnimator(null);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        if (primary) {
            bg.setColor(IOS_ACCENT);
            button.setTextColor(Color.WHITE);
        } else {
            bg.setColor(IOS_GLASS);
            // dp(1)/2 is 0 at density 1, so max keeps the stroke at least one pixel; at density 3
            // it is 1.
            bg.setStroke(Math.max(1, dp(1) / 2), IOS_BORDER);
            button.setTextColor(IOS_TEXT);
        }
        button.setBackground(bg);
        return button;
    }

    // Стиль слайдера прозрачности под тёмный glass-тон диалога: тонкая светлая дорожка,
    // системно-синяя заполненная часть, мелкий белый кружок-ручка.
    private void styleOpacitySeekBar(SeekBar seek) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.argb(90, 235, 235, 240));
        bg.setCornerRadius(dp(2));

        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setColor(IOS_ACCENT);
        fill.setCornerRadius(dp(2));

        // ClipDrawable reveals the blue fill from the start edge in proportion to the SeekBar
        // level, which is how progress shows.
        ClipDrawable fillClip = new ClipDrawable(fill, Gravity.START,
            ClipDrawable.HORIZONTAL);
        LayerDrawable track = new LayerDrawable(new Drawable[]{bg, fillClip});
        // SeekBar finds its track and progress layers by these ids; without them the fill would
        // not follow progress.
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        track.setLayerHeight(0, dp(3));
        track.setLayerHeight(1, dp(3));
        track.setLayerGravity(0, Gravity.CENTER_VERTICAL);
        track.setLayerGravity(1, Gravity.CENTER_VERTICAL);
        seek.setProgressDrawable(track);

        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        thumb.setSize(dp(16), dp(16));
        thumb.setStroke(Math.max(1, dp(1) / 2), Color.argb(60, 0, 0, 0));
        seek.setThumb(thumb);
        seek.setThumbOffset(dp(1));
        // Without disabling the split track the track would be drawn with a gap around the thumb.
        seek.setSplitTrack(false);
        seek.setPadding(dp(6), dp(4), dp(6), dp(4));
    }

    private void initTransformFromMapCenter() {
        // The new photo starts centred on the camera target with no rotation.
        LatLng center = map.getCameraPosition().target;
        centerLat = center.getLatitude();
        centerLon = center.getLongitude();
        rotationDeg = 0;

        PointF centerScreen = map.getProjection().toScreenLocation(center);
        // Before layout rootLayout is 0 wide, so the full display width is used instead.
        int screenWidth = rootLayout.getWidth() > 0 ? rootLayout.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        // Measures 35% of the screen width east of centre in meters, so the photo starts about 70%
        // of the screen wide. Example: if 350 px map to 350 m, the width is 700 m, and a 1400 px
        // bitmap gets 0.5 m/px.
        LatLng rightEdge = map.getProjection().fromScreenLocation(new PointF(centerScreen.x + screenWidth * 0.35f, centerScreen.y));
        double halfWidthMeters = PhotoOverlayGeoreferencer.haversineMeters(centerLat, centerLon, rightEdge.getLatitude(), rightEdge.getLongitude());
        // The floor of 0.001 keeps the scale positive if the projection returns a zero distance.
        metersPerPixel = Math.max(0.001, (2.0 * halfWidthMeters) / bitmap.getWidth());
    }

    private void initTransformFromCorners(PhotoOverlay photo) {
        // The centre is the plain average of the four corners; for a rectangle this is where the
        // diagonals cross.
        centerLat = (photo.cornerTopLeftLat + photo.cornerTopRightLat
            + photo.cornerBottomRightLat + photo.cornerBottomLeftLat) / 4.0;
        centerLon = (photo.cornerTopLeftLon + photo.cornerTopRightLon
            + photo.cornerBottomRightLon + photo.cornerBottomLeftLon) / 4.0;

        double[] tl = PhotoOverlayGeoreferencer.toLocalMeters(photo.cornerTopLeftLat, photo.cornerTopLeftLon, centerLat, centerLon);
        double[] tr = PhotoOverlayGeoreferencer.toLocalMeters(photo.cornerTopRightLat, photo.cornerTopRightLon, centerLat, centerLon);
        double[] bl = PhotoOverlayGeoreferencer.toLocalMeters(photo.cornerBottomLeftLat, photo.cornerBottomLeftLon, centerLat, centerLon);

        // Only the top-left, top-right and bottom-left corners are used: the top edge gives width
        // and angle, the left edge gives height.
        double dxTop = tr[0] - tl[0];
        double dyTop = tr[1] - tl[1];
        double dxLeft = bl[0] - tl[0];
        double dyLeft = bl[1] - tl[1];
        double topWidthMeters = Math.hypot(dxTop, dyTop);
        double leftHeightMeters = Math.hypot(dxLeft, dyLeft);
        // Averages the two scale estimates, e.g. a 100 m top over 200 px (0.5) and a 60 m left
        // over 100 px (0.6) give 0.55 m/px.
        metersPerPixel = Math.max(0.001, (topWidthMeters / bitmap.getWidth() + leftHeightMeters / bitmap.getHeight()) / 2.0);

        // Rotation is taken from the top edge alone.
        // pointFromTransform turns counter-clockwise for positive angles, as atan2 measures.
        rotationDeg = Math.toDegrees(Math.atan2(dyTop, dxTop));
    }

    private void buildOverlayIfNeeded() {
        // Views are built once and reused; later starts only refill state and show the same
        // overlay.
        if (overlay != null) return;

        overlay = new FrameLayout(context);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleFillPaint.setColor(Color.WHITE);
        handleFillPaint.setStyle(Paint.Style.FILL);

        handleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleBorderPaint.setColor(Color.argb(230, 38, 110, 76));
        handleBorderPaint.setStyle(Paint.Style.STROKE);
        handleBorderPaint.setStrokeWidth(dp(2));

        // This full-screen view both draws the photo and handles and receives the calibration
        // touches.
        gestureView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                PointF tl = handlePoints[0];
                PointF tr = handlePoints[2];
                PointF br = handlePoints[4];
                PointF bl = handlePoints[6];
                // Draws only after updateHandlePoints has filled all four corners.
                if (bitmap != null && tl != null && tr != null && br != null && bl != null) {
                    polySrc[0] = 0; polySrc[1] = 0;
                    polySrc[2] = bitmap.getWidth(); polySrc[3] = 0;
                    polySrc[4] = bitmap.getWidth(); polySrc[5] = bitmap.getHeight();
                    polySrc[6] = 0; polySrc[7] = bitmap.getHeight();
                    polyDst[0] = tl.x; polyDst[1] = tl.y;
                    polyDst[2] = tr.x; polyDst[3] = tr.y;
                    polyDst[4] = br.x; polyDst[5] = br.y;
                    polyDst[6] = bl.x; polyDst[7] = bl.y;
                    // Maps the bitmap's four corners onto the four corner handles. With four point
                    // pairs the matrix may include perspective, so the image follows whatever
                    // quadrilateral the projection yields.
                    bitmapMatrix.setPolyToPoly(polySrc, 0, polyDst, 0, 4);
                    // Example: opacity 0.7 gives alpha round(178.5) = 179.
                    bitmapPaint.setAlpha(Math.round(opacity * 255));
                    canvas.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
                }
                if (!mapNavigationMode) {
                    // Точки-ручки рисуем только в режиме «Фото», чтобы было видно,
                    // за что можно тянуть.
                    for (PointF p : handlePoints) {
                        if (p == null) continue;
                        canvas.drawCircle(p.x, p.y, dp(7), handleFillPaint);
                        canvas.drawCircle(p.x, p.y, dp(7), handleBorderPaint);
                    }
                }
            }
        };
        // All touches on the photo layer go to onTouch, which claims them only in photo mode.
        gestureView.setOnTouchListener(this::onTouch);
        overlay.addView(gestureView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Нижняя glass-панель: скруглённые верхние углы, полупрозрачный тёмный
        // фон и тонкая полупрозрачная рамка.
        bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.argb(235, 20, 22, 26));
        panelBg.setCornerRadii(new float[]{dp(20), dp(20), dp(20), dp(20), 0, 0, 0, 0});
        panelBg.setStroke(Math.max(1, dp(1) / 2), IOS_BORDER);
        bottomPanel.setBackground(panelBg);
        bottomPanel.setPadding(dp(16), dp(14), dp(16), dp(12));

        // Инструкция — над сегменткой.
        instructionLabel = new TextView(context);
        instructionLabel.setTextColor(IOS_TEXT2);
        instructionLabel.setTextSize(13);
        instructionLabel.setLineSpacing(dp(2), 1.0f);
        bottomPanel.addView(instructionLabel);

        // Сегментка «Карта / Фото»: единый стеклянный контейнер с двумя
        // равноширокими секциями, выбранная — сплошной системный синий.
        LinearLayout modeRow = new LinearLayout(context);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable modeRowBg = new GradientDrawable();
        modeRowBg.setColor(IOS_GLASS);
        modeRowBg.setCornerRadius(dp(12));
        modeRowBg.setStroke(Math.max(1, dp(1) / 2), IOS_BORDER);
        modeRow.setBackground(modeRowBg);
        modeRow.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout.LayoutParams modeRowLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeRowLp.topMargin = dp(12);
        modeRow.setLayoutParams(modeRowLp);

        mapModeBtn = new Button(context);
        mapModeBtn.setText("Карта");
        mapModeBtn.setAllCaps(false);
        mapModeBtn.setTextSize(14);
        mapModeBtn.setStateListAnimator(null);
        mapModeBtn.setPadding(0, dp(9), 0, dp(9));
        // Both segment buttons only flip the mode; styling and instruction text follow through
        // updateModeButtons.
        mapModeBtn.setOnClickListener(v -> setMapNavigationMode(true));
        modeRow.addView(mapModeBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        photoModeBtn = new Button(context);
        photoModeBtn.setText("Фото");
        photoModeBtn.setAllCaps(false);
        photoModeBtn.setTextSize(14);
        photoModeBtn.setStateListAnimator(null);
        photoModeBtn.setPadding(0, dp(9), 0, dp(9));
        photoModeBtn.setOnClickListener(v -> setMapNavigationMode(false));
        modeRow.addView(photoModeBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        bottomPanel.addView(modeRow);

        // Прозрачность.
        opacitySeek = new SeekBar(context);
        opacitySeek.setMax(100);
        styleOpacitySeekBar(opacitySeek);
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity is read during drawing, so an invalidate suffices; nothing is saved
                // until Save.
                opacity = progress / 100f;
                gestureView.invalidate();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.topMargin = dp(10);
        opacitySeek.setLayoutParams(seekLp);
        bottomPanel.addView(opacitySeek);

        // Кнопки «Отмена» / «Сохранить».
        LinearLayout buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsRowLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsRowLp.topMargin = dp(12);
        buttonsRow.setLayoutParams(buttonsRowLp);

        Button cancelButton = glassActionButton("Отмена", false);
        cancelButton.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        cancelLp.rightMargin = dp(8);
        buttonsRow.addView(cancelButton, cancelLp);

        applyButton = glassActionButton("Сохранить", true);
        applyButton.setOnClickListener(v -> {
            // A new photo gets a random UUID; an edit keeps its id so the caller can replace the
            // existing entry.
            String finalId = editingId != null ? editingId : UUID.randomUUID().toString();
            onSave.accept(buildOverlay(finalId));
            // Cleared before dismiss so a successful save does not also fire onCancelEdit.
            editingOriginal = null;
            dismiss();
        });
        buttonsRow.addView(applyButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        bottomPanel.addView(buttonsRow);

        overlay.addView(bottomPanel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Added last and matching parent so it sits over the earlier children of rootLayout.
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so views beneath the overlay can receive
        // it.
        if (mapNavigationMode) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Handles are checked first; a touch near one starts a resize instead of a move.
                int hit = hitTestHandle(event.getX(), event.getY());
                if (hit >= 0) {
                    draggingHandle = true;
                    dragHandleIndex = hit;
                    handleDragPointerId = event.getPointerId(0);
                    // «Закрепляем» противоположную ручку в гео-координатах на старте.
                    int anchorIdx = (hit + 4) % 8;
                    int w = bitmap.getWidth(), h = bitmap.getHeight();
                    // The anchor is computed from the transform, not read from handlePoints, so it
                    // is the exact geo point and not a rounded screen projection.
                    double[] anchorLL = PhotoOverlayGeoreferencer.pointFromTransform(
                        centerLat, centerLon, rotationDeg, metersPerPixel,
                        HANDLE_FRACTIONS[anchorIdx][0] * w, HANDLE_FRACTIONS[anchorIdx][1] * h, w, h);
                    dragAnchorLat = anchorLL[0];
                    dragAnchorLon = anchorLL[1];
                    // Claiming the DOWN event is what makes later MOVE and UP events arrive at
                    // this view.
                    return true;
                }
                draggingHandle = false;
                pointer0Id = event.getPointerId(0);
                last0x = event.getX();
                last0y = event.getY();
                pointer1Id = -1;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggingHandle) {
                    int idx = event.findPointerIndex(handleDragPointerId);
                    // The drag pointer may be missing from an event; the move is skipped rather
                    // than reading a wrong index.
                    if (idx < 0) return true;
                    resizeKeepingAnchorFixed(event.getX(idx), event.getY(idx));
                    refreshOverlay();
                    return true;
                }
                int idx0 = pointer0Id >= 0 ? event.findPointerIndex(pointer0Id) : -1;
                int idx1 = pointer1Id >= 0 ? event.findPointerIndex(pointer1Id) : -1;
                if (idx0 < 0) return true;
                float cur0x = event.getX(idx0), cur0y = event.getY(idx0);
                if (idx1 < 0) {
                    // One finger: the centre moves by the finger's screen delta through
                    // translateScreen.
                    translateScreen(cur0x - last0x, cur0y - last0y);
                    last0x = cur0x; last0y = cur0y;
                } else {
                    float cur1x = event.getX(idx1), cur1y = event.getY(idx1);
                    // Two fingers: the midpoint shift pans, the change in finger spacing scales,
                    // and the change in angle between fingers rotates.
                    float prevMidX = (last0x + last1x) / 2f, prevMidY = (last0y + last1y) / 2f;
                    float curMidX = (cur0x + cur1x) / 2f, curMidY = (cur0y + cur1y) / 2f;
                    translateScreen(curMidX - prevMidX, curMidY - prevMidY);
                    double prevVecX = last1x - last0x, prevVecY = last1y - last0y;
                    double curVecX = cur1x - cur0x, curVecY = cur1y - cur0y;
                    double prevLen = Math.hypot(prevVecX, prevVecY), curLen = Math.hypot(curVecX, curVecY);
                    // Fingers almost on top of each other would divide by near zero and give an
                    // unstable angle, so scale and rotation skip that step.
                    if (prevLen > 0.001) {
                        double scaleFactor = curLen / prevLen;
                        // Example: fingers going from 100 px apart to 150 px gives factor 1.5, so
                        // each bitmap pixel covers 1.5 times the meters and the photo grows.
                        metersPerPixel = Math.max(0.0001, metersPerPixel * scaleFactor);
                        double prevAngle = Math.atan2(prevVecY, prevVecX);
                        double curAngle = Math.atan2(curVecY, curVecX);
                        // Subtracted because screen y points down, so an angle from atan2 on
                        // screen vectors runs opposite to the counter-clockwise sense used by the
                        // transform.
                        rotationDeg -= Math.toDegrees(curAngle - prevAngle);
                    }
                    // Stored positions advance each move so the next deltas are incremental.
                    last0x = cur0x; last0y = cur0y;
                    last1x = cur1x; last1y = cur1y;
                }
                refreshOverlay();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (draggingHandle) return true;
                // Only the first extra finger is tracked; a third one is ignored while pointer1Id
                // is set.
                if (pointer1Id == -1) {
                    int idx0 = event.findPointerIndex(pointer0Id);
                    // Resyncing the first finger here keeps the first midpoint and spacing from
                    // mixing stale and fresh positions.
                    if (idx0 >= 0) { last0x = event.getX(idx0); last0y = event.getY(idx0); }
                    int newIdx = event.getActionIndex();
                    pointer1Id = event.getPointerId(newIdx);
                    last1x = event.getX(newIdx); last1y = event.getY(newIdx);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                if (draggingHandle) return true;
                int upIdx = event.getActionIndex();
                int upId = event.getPointerId(upIdx);
                if (upId == pointer1Id) {
                    pointer1Id = -1;
                } else if (upId == pointer0Id) {
                    // When the first finger lifts, the second takes over its slot and last
                    // position, so the single-finger drag carries on without a jump.
                    pointer0Id = pointer1Id;
                    last0x = last1x; last0y = last1y;
                    pointer1Id = -1;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingHandle = false;
                handleDragPointerId = -1;
                dragHandleIndex = -1;
                pointer0Id = -1;
                pointer1Id = -1;
                return true;
            default:
                return true;
        }
    }

    private int hitTestHandle(float x, float y) {
        // The touch radius is 20dp while handles are drawn at 7dp, giving a larger target; on
        // overlap the lowest index wins.
        float radius = dp(20);
        for (int i = 0; i < handlePoints.length; i++) {
            PointF p = handlePoints[i];
            if (p == null) continue;
            if (Math.hypot(x - p.x, y - p.y) <= radius) return i;
        }
        return -1;
    }

    private void updateHandlePoints() {
        // Each handle is placed by turning its bitmap pixel position into geo and then into screen
        // coordinates, so its screen point depends on the current camera.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        for (int i = 0; i < HANDLE_FRACTIONS.length; i++) {
            double[] ll = PhotoOverlayGeoreferencer.pointFromTransform(
                centerLat, centerLon, rotationDeg, metersPerPixel,
                HANDLE_FRACTIONS[i][0] * w, HANDLE_FRACTIONS[i][1] * h, w, h);
            handlePoints[i] = map.getProjection().toScreenLocation(new LatLng(ll[0], ll[1]));
        }
    }

    // Перетаскивание точки-ручки меняет масштаб+позицию так, чтобы выбранная
    // ручка встала под палец, а противоположная — строго там, где стояла в
    // момент нажатия (та же точка в гео-координатах). Поворот при этом не меняется.
    private void resizeKeepingAnchorFixed(float touchScreenX, float touchScreenY) {
        // The finger is taken to geo, then to east/north meters relative to the fixed anchor.
        LatLng touchGeo = map.getProjection().fromScreenLocation(new PointF(touchScreenX, touchScreenY));
        double[] localOffset = PhotoOverlayGeoreferencer.toLocalMeters(
            touchGeo.getLatitude(), touchGeo.getLongitude(), dragAnchorLat, dragAnchorLon);
        double dE = localOffset[0], dN = localOffset[1];
        double rad = Math.toRadians(rotationDeg);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // В локальную (не повёрнутую) систему координат фото, начало — якорь-ручка.
        double localE = dE * cos + dN * sin;
        double localN = -dE * sin + dN * cos;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Ручка, противоположная перетаскиваемой (0/4, 1/5, 2/6, 3/7 — пары
        // противоположностей по индексу в HANDLE_FRACTIONS).
        int anchorIdx = (dragHandleIndex + 4) % 8;
        double anchorPx = HANDLE_FRACTIONS[anchorIdx][0] * w;
        double anchorPy = HANDLE_FRACTIONS[anchorIdx][1] * h;
        double handlePx = HANDLE_FRACTIONS[dragHandleIndex][0] * w;
        double handlePy = HANDLE_FRACTIONS[dragHandleIndex][1] * h;
        // Pixel distance from anchor to dragged handle within the bitmap, e.g. corner 4 against
        // corner 0 on a 200x100 bitmap gives about 223.6 px.
        double pixelDist = Math.hypot(handlePx - anchorPx, handlePy - anchorPy);
        // Guards against dividing by zero; with the 4-apart pairing the distance is never zero for
        // a non-empty bitmap.
        if (pixelDist < 1e-6) return;
        // Only the offset's length sets the scale, so width and height change together and the
        // aspect ratio stays. Example: a 447.2 m offset over 223.6 px gives 2 m/px.
        double newMpp = Math.max(0.0001, Math.hypot(localE, localN) / pixelDist);
        // Центр фото в локальной системе (метры) относительно якоря.
        double centerLocalE = (w / 2.0 - anchorPx) * newMpp;
        // Negated because bitmap y grows downward while north grows upward. Continuing the example
        // with anchor 0: the centre is 200 m east and 100 m south of the anchor before rotation.
        double centerLocalN = -(h / 2.0 - anchorPy) * newMpp;
        // Проецируем обратно в реальную (повёрнутую) систему метров.
        double centerRealE = centerLocalE * cos - centerLocalN * sin;
        double centerRealN = centerLocalE * sin + centerLocalN * cos;
        double[] newCenter = PhotoOverlayGeoreferencer.fromLocalMeters(centerRealE, centerRealN, dragAnchorLat, dragAnchorLon);
        metersPerPixel = newMpp;
        centerLat = newCenter[0];
        centerLon = newCenter[1];
    }

    private void translateScreen(float dx, float dy) {
        // Moving the centre's screen point and projecting back makes the image follow the finger
        // at any zoom or bearing.
        PointF centerScreen = map.getProjection().toScreenLocation(new LatLng(centerLat, centerLon));
        LatLng moved = map.getProjection().fromScreenLocation(new PointF(centerScreen.x + dx, centerScreen.y + dy));
        centerLat = moved.getLatitude();
        centerLon = moved.getLongitude();
    }

    private void refreshOverlay() {
        // Handles must be recomputed before the redraw, as onDraw reads only handlePoints.
        updateHandlePoints();
        gestureView.invalidate();
    }

    private PhotoOverlay buildOverlay(String id) {
        PhotoOverlay o = new PhotoOverlay(id, "Фото-карта", imageFileName);
        o.opacity = opacity;
        o.visible = visible;
        // Corners come from the same transform that placed the handles, so the saved overlay
        // matches what was on screen.
        PhotoOverlayGeoreferencer.Corners corners = PhotoOverlayGeoreferencer.cornersFromTransform(
            centerLat, centerLon, rotationDeg, metersPerPixel, bitmap.getWidth(), bitmap.getHeight());
        o.cornerTopLeftLat = corners.topLeftLat;
        o.cornerTopLeftLon = corners.topLeftLon;
        o.cornerTopRightLat = corners.topRightLat;
        o.cornerTopRightLon = corners.topRightLon;
        o.cornerBottomRightLat = corners.bottomRightLat;
        o.cornerBottomRightLon = corners.bottomRightLon;
        o.cornerBottomLeftLat = corners.bottomLeftLat;
        o.cornerBottomLeftLon = corners.bottomLeftLon;
        return o;
    }

    private int dp(int v) {
        // Rounds to whole pixels, e.g. dp(7) at density 2.75 is 19.25, which gives 19.
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }
}
