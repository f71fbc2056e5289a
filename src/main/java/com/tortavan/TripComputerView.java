package com.tortavan;

import android.content.Context;
import android.widget.LinearLayout;

/** Приборная панель трип-компьютера: ряды плиток TripInstrumentView над картой. */
class TripComputerView extends LinearLayout {

    /** Значения последнего фикса, которые читают плитки. */
    static class TripValues {
        long now;
        boolean hasFix;
        float speedKmh = Float.NaN;
        float course = Float.NaN;
        double alt = Double.NaN, lat, lon;
    }

    TripComputerView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
    }
}
