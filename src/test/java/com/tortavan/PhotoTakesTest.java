/*
 * Robolectric tests of photo takes. Tapping a collection point on the map and choosing "Взять"
 * records a take in a per-collection journal. Photos from the camera or a picked file attach to
 * takes and are also written through the media store, which here is FakeMediaStore. Chain mode
 * colours points by whether they are taken, open or closed. Each test starts with a collection
 * "Лес" holding three points at offsets 0, 100 and 200 from Env's origin; the last test calls
 * PhotoTakes, ChainMode and PhotoTakesSheet directly.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoTakesTest {
    /**
     * The activity and the three-point collection, both created before each test.
     */
    private MainActivity a;
    private CollectionInfo forest;

    @Before
    public void collectionOfThree() throws Exception {
        // Each test gets a new gallery folder. Registering under the media authority sends
        // MediaStore inserts and file opens to FakeMediaStore.
        FakeMediaStore.dir = Files.createTempDirectory("gallery").toFile();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        a = Env.start().get();
        forest = a.collections.createCollection("Лес");
        for (int i = 0; i < 3; i++) {
            a.collections.moveToCollection(Env.addPoint(a, i * 100, 0), forest.id);
        }
    }

    /**
     * Sleeps past PhotoTakes.DOUBLE_TAP_MS so this tap counts as a new take. It then centres the
     * map on the point at zoom 17, taps the point and chooses "Взять".
     */
    private void take(int point) throws InterruptedException {
        Thread.sleep(PhotoTakes.DOUBLE_TAP_MS);
        Env.look(a, Env.at(point * 100, 0), 17);
        Env.tapMap(a, Env.at(point * 100, 0));
        Ui.tap("Взять");
    }

    /**
     * Walks up from a view to the nearest ancestor with a click listener, which is the row that
     * reacts to taps.
     */
    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * Counts the ImageViews in the tree under v.
     */
    private static int imageViews(View v) {
        if (v instanceof ImageView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += imageViews(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /**
     * Produces a small, valid 8×8 JPEG, so photo files are never empty.
     */
    private static byte[] jpeg() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void takesGetCameraAndGalleryPhotosInTheJournalTheGalleryAndTheSheet() throws Exception {
        take(0);
        Env.tapMap(a, Env.at(0, 0));
        Ui.tap("Взять");              // a second tap at once is not a take
        take(1);
        // Taking point 0 again makes the third take, which is marked as a repeat.
        take(0);
        // There are three takes in all, because the tap made right after the first one was
        // ignored.
        List<PhotoTakes.Take> list = a.takes.get().takes(forest.id);
        assertEquals(3, list.size());
        assertTrue(list.get(2).repeat);

        a.showCollectionSheet(forest);
        Ui.tap("Взятия");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickable(Ui.byText(sheet, "1 · №1")).performClick();
        Ui.tap("Добавить фото (камера)");
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app passes its target uri as EXTRA_OUTPUT. The test plays the camera by writing a
        // JPEG there through the content resolver, then returns RESULT_OK with no data.
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = a.getContentResolver().openOutputStream(target)) { out.write(jpeg()); }
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

        clickable(Ui.byText(sheet, "2 · №2")).performClick();
        Ui.tap("Добавить из галереи");
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), jpeg());
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The journal on disk holds both photos.
        list = new PhotoTakesStore(a.getFilesDir(), a.getFilesDir()).get().takes(forest.id);
        assertEquals(1, list.get(0).photos.size());
        assertEquals(1, list.get(1).photos.size());
        assertTrue(list.get(1).photos.get(0).gallery);
        assertTrue(a.takes.fileOf(list.get(0).photos.get(0).file).length() > 0);

        // There is one gallery row per photo. The first is the camera photo: it has the name from
        // galleryFileName, the collection's folder under Pictures/TortaVan, and IS_PENDING 0, so
        // it was published.
        assertEquals(2, FakeMediaStore.rows.size());
        ContentValues first = FakeMediaStore.rows.values().iterator().next();
        assertEquals(PhotoTakes.galleryFileName(1, "1", list.get(0).photos.get(0).t, TimeZone.getDefault()),
                first.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/TortaVan/Лес", first.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) first.getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // After the two photos, the sheet shows the count text and two image views.
        assertTrue(Ui.byText(sheet, "3 взятия") != null);
        assertEquals(2, imageViews(sheet));
    }

    @Test
    public void theChainOpensEnteredNumbersAndEndingItSavesTheRecording() throws Exception {
        // Starting the chain from point 1 also starts a recording. Before any take, in cp-src the
        // start point is amber #FFB020 and the rest grey #8E8E93.
        a.showCollectionSheet(forest);
        Ui.tap("«Без жести»");
        Ui.tap("Старт с точки 1");
        assertTrue(Env.service().isRecording());
        GeoJsonSource src = (GeoJsonSource) a.map.getStyle().getSource("cp-src");
        assertEquals("#FFB020", src.querySourceFeatures(null).get(0).getStringProperty("color"));
        assertEquals("#8E8E93", src.querySourceFeatures(null).get(2).getStringProperty("color"));

        Env.fix(0, 0);
        take(0);
        // Entering "3" and pressing "Открыть" records that this take opens point 3.
        Ui.tap("3");
        Ui.tap("Открыть");
        assertEquals(Arrays.asList("3"), a.takes.get().takes(forest.id).get(0).opens);
        // Point 1 is now taken (green #34C759), point 2 stays closed (grey) and point 3 is open
        // (amber). These match the ChainMode states checked in takesRules.
        assertEquals("#34C759", src.querySourceFeatures(null).get(0).getStringProperty("color"));
        assertEquals("#8E8E93", src.querySourceFeatures(null).get(1).getStringProperty("color"));
        assertEquals("#FFB020", src.querySourceFeatures(null).get(2).getStringProperty("color"));
        assertTrue(Ui.byText(a.root, "«Без жести»: взято 1 из 3") != null);
        Env.tapMap(a, Env.at(200, 0));                          // point 3 tells what opened it
        assertTrue(Ui.dialogTexts().contains("Открыта: 1"));
        Ui.dialog().dismiss();

        Env.fix(100, 0);
        a.showCollectionSheet(forest);
        Ui.tap("Взятия");
        assertTrue(Ui.dialogTexts().contains("открыта: старт"));
        // Ending the chain after confirming stops the recording, clears the active chain and saves
        // one track.
        Ui.tap("Завершить «Без жести»");
        Ui.tap("Завершить");
        assertNull(a.takes.get().activeChainKey());
        assertTrue(!Env.service().isRecording());
        assertEquals(1, a.trackInfos.size());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deletingAFolderDropsItsTakesAndPhotos() throws Exception {
        PhotoTakes p = a.takes.get();
        // A take in the collection with a one-byte photo file attached. After deleting, the test
        // can check both the journal entry and the file.
        PhotoTakes.Take t = p.take(forest.id, "x", "1", 1000, 0, 0, true);
        String rel = a.takes.newPhotoPath(t.id);
        try (FileOutputStream out = new FileOutputStream(a.takes.fileOf(rel))) { out.write(1); }
        p.addPhoto(t.id, rel, 1000, false);
        a.showCollectionSheet(forest);
        // Deleting the collection with its contents, once confirmed, removes its takes and the
        // photo file.
        Ui.tap("Удалить вместе с содержимым");
        Ui.tap("Удалить");
        assertTrue(a.takes.get().takes(forest.id).isEmpty());
        assertTrue(!a.takes.fileOf(rel).exists());
    }

    @Test
    public void takesRules() throws Exception {
        PhotoTakes p = new PhotoTakes();
        PhotoTakes.Take t1 = p.take("a", "p1", "07", 1, 0, 0, true);
        PhotoTakes.Take t2 = p.take("a", "p2", "8", 2, 0, 0, false);
        // The same point and number again in one folder count as a repeat. undoLast removes that
        // take and returns it, with n 3.
        assertTrue(p.take("a", "p1", "07", 3, 0, 0, true).repeat);
        assertEquals(3, p.undoLast("a").n);
        p.take("b", "p9", "9", 4, 0, 0, true);
        // After folder a is moved into b, b holds takes numbered 1, 2 and 3, with t1 second. So
        // a's takes follow b's own take and are renumbered.
        p.moveFolder("a", "b");
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(p.takes("b").get(0).n, p.takes("b").get(1).n, p.takes("b").get(2).n));
        assertEquals(t1, p.takes("b").get(1));
        p.take("c", null, null, 5, 0, 0, true);              // a take of no point
        // A null point and number still serialise and read back.
        assertEquals(1, PhotoTakes.fromJson(p.toJson()).takes("c").size());

        p.setPending(t2.id, "takes/x.jpg", null);
        assertNull(p.resolvePending(0, 5, false));              // an empty file is no photo
        // A failed resolve also clears the pending entry.
        assertNull(p.pending());
        p.setPending(t2.id, "takes/x.jpg", null);
        // A 10-byte file resolves to a photo at the pending path.
        assertEquals("takes/x.jpg", p.resolvePending(10, 5, false).file);
        // Setting y.jpg as pending with takes/x.jpg as the third argument, then resolving with
        // true, leaves t2 with one photo, y.jpg. x.jpg is replaced, not joined.
        p.setPending(t2.id, "takes/y.jpg", "takes/x.jpg");
        p.resolvePending(10, 6, true);
        assertEquals(1, t2.photos.size());
        assertEquals("takes/y.jpg", t2.photos.get(0).file);

        p.startChain("b", "07");
        t1.opens = Arrays.asList("3-08", "10");
        // A chain in b starting at 07, plus t1 opening 3-08 and 10, gives the open set 7, 3-8 and
        // 10, with leading zeros dropped in each part. "КП 7" counts as taken 7; 3 is closed
        // because only 3-8 is open.
        assertEquals(new java.util.HashSet<>(Arrays.asList("7", "3-8", "10")), ChainMode.openSet(p, "b"));
        assertEquals(ChainMode.State.TAKEN, ChainMode.state(p, "b", "КП 7"));
        assertEquals(ChainMode.State.OPEN, ChainMode.state(p, "b", "10"));
        assertEquals(ChainMode.State.CLOSED, ChainMode.state(p, "b", "3"));
        // Returns the entries of the first list that are absent from the second, which here is
        // only 3-08.
        assertEquals(Arrays.asList("3-08"), ChainMode.unknown(Arrays.asList("3-08", "7"), Arrays.asList("7", "10")));
        // Russian plural forms: 1 взятие, 12 взятий, 22 взятия.
        assertEquals("1 взятие", PhotoTakesSheet.countText(1));
        assertEquals("12 взятий", PhotoTakesSheet.countText(12));
        assertEquals("22 взятия", PhotoTakesSheet.countText(22));
        // tooSoon holds for a gap of 1400 ms but not for 1500 ms.
        assertTrue(PhotoTakes.tooSoon(1000, 2400));
        assertTrue(!PhotoTakes.tooSoon(1000, 2500));
    }
}
