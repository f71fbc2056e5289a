/*
 * Robolectric tests of where the app keeps its data and of its zip backups. One moves the data
 * into a folder picked through FolderDocumentsProvider, restarts from there and moves it back to
 * internal storage; another writes a backup, restores it after a wipe, and feeds broken, cut and
 * non-zip files that must leave the current data alone. The pickers are answered by hand with the
 * result the system would give. migrationAndBackupRules calls MigrationTask and BackupManager
 * directly for name clashes, rollback, manifest version, the compression-ratio guard and a round
 * trip.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Builds the shared start state: a collection "Лес", two points with the first moved into it,
     * and one saved track of two fixes 40 m apart.
     */
    private static MainActivity withTrackAndPoints() {
        MainActivity a = Env.start().get();
        a.collections.createCollection("Лес");
        Env.addPoint(a, 0, 0);
        Env.addPoint(a, 0, 0);
        a.collections.moveToCollection(a.cpOverlays.get(0), a.collections.getCollections().get(0).id);
        Ui.byDescription(a.root, "Запись").performClick();
        Env.fix(0, 0);
        Env.fix(40, 0);
        Ui.byDescription(a.root, "Запись").performClick();
        Ui.tap("Остановить и сохранить");
        return a;
    }

    /** Answers the picker that the menu opened with a result, as the system would. */
    private static void answer(MainActivity a, String action, Uri result) {
        // The menu must have started an activity for result just before, as this takes the next
        // one and checks its action.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(result));
    }

    private static List<String> sorted(String[] names) {
        // Arrays.asList is backed by the array, so the sort reorders the names in place; directory
        // listings come in no fixed order, hence the sort before comparing.
        List<String> l = Arrays.asList(names);
        Collections.sort(l);
        return l;
    }

    @Test
    public void theDataMovesToAPickedFolderAndBack() throws Exception {
        MainActivity a = withTrackAndPoints();
        String gpx = a.trackInfos.get(0).fileName;
        Uri tree = FolderDocumentsProvider.install();
        Ui.menu(a, "Папка хранения", "Выбрать папку");
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        // The move runs asynchronously, so the test waits for the mode to switch to SAF.
        Env.await(() -> a.storage.mode() == AppStorage.Mode.SAF);
        // The folder receives the two JSON data files, the track's GPX and the track state, and
        // nothing else.
        assertEquals(Arrays.asList("checkpoints.json", "collections.json", gpx, "tracks_state.json"),
                sorted(FolderDocumentsProvider.dir.list()));
        assertEquals(tree.toString(), a.settings.storageUri());
        // Answers the follow-up question by deleting the internal copies.
        Ui.tap("Удалить");                                        // the old copies go
        File tracks = new File(a.getExternalFilesDir(null), "tracks");
        // Both the internal checkpoints file and every file in the tracks folder must be gone.
        Env.await(() -> !new File(a.getFilesDir(), "checkpoints.json").exists() && tracks.list().length == 0);

        // After a restart the data is loaded from the picked folder alone, as the internal copies
        // were deleted.
        MainActivity b = Env.restart();                            // starts from the folder
        assertEquals(AppStorage.Mode.SAF, b.storage.mode());
        assertEquals(2, b.cpOverlays.size());
        assertEquals(1, b.trackInfos.size());
        assertEquals("Лес", b.collections.getCollections().get(0).name);

        Ui.menu(b, "Папка хранения", "Вернуть во внутреннее хранилище");
        Env.await(() -> b.storage.mode() == AppStorage.Mode.INTERNAL);
        assertTrue(new File(tracks, gpx).exists());
        assertTrue(new File(b.getFilesDir(), "checkpoints.json").exists());
        // No temporary ".migrating.gpx" file is left behind after moving back.
        assertFalse(new File(b.getFilesDir(), gpx.replace(".gpx", ".migrating.gpx")).exists());
        assertEquals(1, b.trackInfos.size());
        // Back in internal storage the saved folder URI is cleared to an empty string.
        assertEquals("", b.settings.storageUri());
    }

    @Test
    public void aBackupRestoresOnAFreshStartAndADamagedZipIsRefused() throws Exception {
        MainActivity a = withTrackAndPoints();
        String trackName = a.trackInfos.get(0).name;
        File zip = File.createTempFile("backup", ".zip");
        Ui.menu(a, "Резервная копия");
        // The backup is written to the file the picker answers with.
        answer(a, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip));
        assertEquals("Резервная копия сохранена", ShadowToast.getTextOfLatestToast());

        // A fresh start: everything is gone, then the backup comes back.
        for (MainActivity.TrackInfo t : a.trackInfos) a.storage.delete(t.fileName);
        for (String n : new String[]{"collections.json", "checkpoints.json", "tracks_state.json"}) a.storage.delete(n);
        MainActivity b = Env.restart();
        assertTrue(b.cpOverlays.isEmpty() && b.trackInfos.isEmpty());
        Ui.menu(b, "Восстановить");
        answer(b, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        // Restoring asks for confirmation before it replaces anything.
        Ui.tap("Восстановить");
        assertEquals(2, b.cpOverlays.size());
        assertEquals(1, b.trackInfos.size());
        assertEquals(trackName, b.trackInfos.get(0).name);
        assertEquals(2, b.trackInfos.get(0).points.size());
        assertEquals("Лес", b.collections.getCollections().get(0).name);
        // The restored points reach the service as well.
        assertEquals(2, Env.service().getCheckpoints().size());

        // A backup whose track state is broken fails, and only the failure is reported.
        File broken = File.createTempFile("broken", ".zip");
        // The track state maps T1 to a number, which the restore cannot use; the rest of the zip
        // is well formed.
        Files.write(broken.toPath(), zipOf(new String[][]{{"manifest.json", "{\"formatVersion\":1}"},
                {"collections.json", "[]"}, {"checkpoints.json", "[]"}, {"tracks_state.json", "{\"T1\":5}"},
                {"tracks/T1.gpx", "<gpx/>"}}, 9));
        Ui.menu(b, "Восстановить");
        answer(b, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(broken));
        Ui.tap("Восстановить");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось восстановить: "));
        assertEquals(2, b.cpOverlays.size());
        // A failed restore keeps the current data: still two points and the one two-point track.
        assertEquals(1, b.trackInfos.size());                     // the current track stays
        assertEquals(2, b.trackInfos.get(0).points.size());

        byte[] whole = Files.readAllBytes(zip.toPath());
        // Cut at 36 bytes, within the first entry's header, and at half the file, within an
        // entry's data; both count as a damaged file.
        for (int length : new int[]{36, whole.length / 2}) {       // cut in a header, in an entry
            File cut = File.createTempFile("cut", ".zip");
            Files.write(cut.toPath(), Arrays.copyOf(whole, length));
            Ui.menu(b, "Восстановить");
            answer(b, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(cut));
            assertEquals("Повреждённый файл бэкапа", ShadowToast.getTextOfLatestToast());
            assertEquals(2, b.cpOverlays.size());
            assertEquals(1, b.trackInfos.size());
        }

        File bad = File.createTempFile("bad", ".zip");
        Files.write(bad.toPath(), "not a zip".getBytes());
        Ui.menu(b, "Восстановить");
        answer(b, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(bad));
        // Bytes that are not a zip get the not-a-backup message rather than the damaged-file one.
        assertEquals("Это не похоже на бэкап TortaVan (или неподдерживаемая версия формата)", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a zip in memory from name and content pairs; level 0 stores the data uncompressed and
     * level 9 packs it as tightly as deflate can.
     */
    private static byte[] zipOf(String[][] entries, int level) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.setLevel(level);
            for (String[] e : entries) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1].getBytes());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    public void migrationAndBackupRules() throws Exception {
        MainActivity a = Env.start().get();
        // A name that the destination already holds gets " (2)".
        try (java.io.OutputStream o = a.storage.openWrite("t.gpx")) { o.write("<gpx/>".getBytes()); }
        Uri tree = FolderDocumentsProvider.install();
        // The folder already holds a t.gpx, so the copy must take a new name.
        Files.write(new File(FolderDocumentsProvider.dir, "t.gpx").toPath(), "old".getBytes());
        // The setting names the folder only while the second storage is built and is cleared right
        // after, so it is not left set.
        a.settings.setStorageUri(tree.toString());
        AppStorage saf = new AppStorage(a, a.settings);
        a.settings.setStorageUri("");
        // A one-element array lets the callback hand its result back to the test.
        MigrationTask.Result[] done = new MigrationTask.Result[1];
        MigrationTask.Callback cb = new MigrationTask.Callback() {
            @Override public void onProgress(int d, int t) {}
            @Override public void onDone(MigrationTask.Result r) { done[0] = r; }
        };
        MigrationTask.migrateAsync(a.storage, saf, Collections.singletonList("t.gpx"), cb);
        Env.await(() -> done[0] != null);
        assertEquals(Collections.singletonList("t (2).gpx"), done[0].copiedNames);
        // A file that can't be read fails the move, and what was copied is rolled back.
        done[0] = null;
        // The second file does not exist, so the move fails after t.gpx was already copied, and
        // that copy has to be removed again.
        MigrationTask.migrateAsync(a.storage, saf, Arrays.asList("t.gpx", "missing.gpx"), cb);
        Env.await(() -> done[0] != null);
        assertFalse(done[0].success);
        // Only the earlier "t (2).gpx" and the original t.gpx are left: the copy from the failed
        // move is gone.
        assertEquals(Arrays.asList("t (2).gpx", "t.gpx"), sorted(FolderDocumentsProvider.dir.list()));

        // The manifest's version must match.
        byte[] v2 = zipOf(new String[][]{{"manifest.json", "{\"formatVersion\":2}"}, {"collections.json", "[]"},
                {"checkpoints.json", "[]"}, {"tracks_state.json", "{}"}}, 0);
        try {
            BackupManager.readBackup(new ByteArrayInputStream(v2));
            throw new AssertionError("version 2 must be refused");
        } catch (IOException expected) {}
        // An entry that unpacks far beyond what was read is refused as a bomb.
        StringBuilder big = new StringBuilder();
        // 21 MiB of one repeated character compresses at level 9 to a tiny entry, giving the
        // extreme ratio the reader refuses.
        for (int i = 0; i < 21 * 1024 * 1024; i++) big.append('0');
        byte[] bomb = zipOf(new String[][]{{"manifest.json", "{\"formatVersion\":1}"}, {"tracks/x.gpx", big.toString()}}, 9);
        try {
            BackupManager.readBackup(new ByteArrayInputStream(bomb));
            throw new AssertionError("a bomb must be refused");
        } catch (IOException e) {
            assertEquals("Файл бэкапа выглядит повреждённым (аномальная степень сжатия)", e.getMessage());
        }
        // The state is keyed by file name with the track id inside; after writing and reading,
        // both the state and the GPX are keyed by the id T1.
        JSONObject state = new JSONObject().put("t.gpx", new JSONObject().put("id", "T1").put("name", "t"));
        File out = File.createTempFile("backup", ".zip");
        BackupManager.writeBackup(out, a.storage, new JSONArray(), new JSONArray(), state);
        BackupManager.ParsedBackup p = BackupManager.readBackup(new java.io.FileInputStream(out));
        assertEquals("t", p.tracksState.getJSONObject("T1").getString("name"));
        assertEquals("<gpx/>", new String(p.trackGpx.get("T1")));
    }
}
