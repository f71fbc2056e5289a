/*
 * Opens the main activity and checks that the map is the root's first child and that the "Меню"
 * button opens a dialog titled TortaVan listing "Треки".
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityShowsMapAndMenu() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map view has to be the root layout's first child.
        assertTrue(a.root.getChildAt(0) instanceof MapView);
        View menu = Ui.byDescription(a.root, "Меню");
        assertNotNull(menu);
        menu.performClick();
        assertEquals("TortaVan", Ui.dialogTitle());
        assertTrue(Ui.dialogTexts().contains("Треки"));
    }
}
