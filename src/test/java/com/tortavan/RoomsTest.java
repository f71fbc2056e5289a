/*
 * Robolectric tests for accounts and rooms against a test backend reached over HTTP. Static
 * helpers act as other devices: http sends raw requests with an optional bearer token and parses
 * the JSON reply. signInElsewhere completes the email-code flow on the server directly, and signIn
 * does the same through the app's account dialog. find walks a view tree to pick a widget by type
 * and position. The tests cover consent boxes gating the code request, position sharing and other
 * members' presence, stale consent versions, API error texts, the upload queue, and presence and
 * consent rules.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /** Another device talking to the server. */
    static JSONObject http(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Env.backend().url(path)).openConnection();
        c.setRequestMethod(method);
        // Only a non-null token adds the Authorization header, so null sends the request
        // unauthenticated.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // Only a non-null body turns on output, so a GET sends none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // Replies with status 400 and up are read from the error stream so their JSON error body
        // still parses; a reply whose body is not JSON throws.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Signs a user in on the server directly; returns its token. */
    static String signInElsewhere(String email, String version) throws Exception {
        // The given version is sent as both consent versions, which lets a test sign in with an
        // outdated one on purpose.
        http("POST", "/auth/request-code", "{\"email\":\"" + email + "\",\"terms_version\":\"" + version
                + "\",\"pd_version\":\"" + version + "\"}", null);
        // The code is read from the backend's printed output, not from any mailbox.
        String code = Env.backend().printed("code for " + email + ": ");
        return http("POST", "/auth/verify", "{\"email\":\"" + email + "\",\"code\":\"" + code + "\"}", null).getString("token");
    }

    /**
     * Matches are gathered depth-first with a parent before its children and children in order, so
     * the index counts in that order; an index past the last match throws from List.get.
     */
    static <T extends View> T find(View v, Class<T> type, int index) {
        java.util.List<T> all = new java.util.ArrayList<>();
        collect(v, type, all);
        return all.get(index);
    }

    private static <T extends View> void collect(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    static View dialogView() { return Ui.dialog().getWindow().getDecorView(); }

    /** Signs in through the account dialog with the code that the server printed. */
    static void signIn(MainActivity a, String email) throws Exception {
        Env.backend();
        Ui.menu(a, "Аккаунт");
        // The first EditText is the email field and both boxes must be ticked, or the code button
        // stays disabled.
        find(dialogView(), EditText.class, 0).setText(email);
        find(dialogView(), CheckBox.class, 0).setChecked(true);
        find(dialogView(), CheckBox.class, 1).setChecked(true);
        Ui.tap("Получить код");
        Env.await(() -> Ui.showing("Код из письма"));
        // On the code screen the first EditText is now the code field.
        find(dialogView(), EditText.class, 0).setText(Env.backend().printed("code for " + email + ": "));
        Ui.tap("Войти");
        Env.await(() -> !a.settings.accountToken().isEmpty());
    }

    @Test
    public void theCodeWaitsForBothBoxesAndAWrongCodeShowsTheServersError() throws Exception {
        Env.backend();
        MainActivity a = Env.start().get();
        Ui.menu(a, "Аккаунт");
        find(dialogView(), EditText.class, 0).setText("rider@tortavan.test");
        // The button is looked up once and checked after each box is ticked, showing it stays
        // disabled until both are.
        View button = Ui.byText(dialogView(), "Получить код");
        assertFalse(button.isEnabled());
        find(dialogView(), CheckBox.class, 0).setChecked(true);
        assertFalse(button.isEnabled());
        find(dialogView(), CheckBox.class, 1).setChecked(true);
        assertTrue(button.isEnabled());
        Ui.tap("Получить код");
        Env.await(() -> Ui.showing("Код из письма"));
        // A malformed code is sent first: the server's error text appears in the dialog, no token
        // is stored, and the same dialog still accepts the right code afterwards.
        find(dialogView(), EditText.class, 0).setText("000000x");
        Ui.tap("Войти");
        Env.await(() -> Ui.byText(dialogView(), "Неверный код") != null);
        assertTrue(a.settings.accountToken().isEmpty());
        find(dialogView(), EditText.class, 0).setText(Env.backend().printed("code for rider@tortavan.test: "));
        Ui.tap("Войти");
        Env.await(() -> !a.settings.accountToken().isEmpty());
        // Email, nick and role come from the server's reply; here the nick is rider and the role
        // is user.
        assertEquals("rider@tortavan.test", a.settings.accountEmail());
        assertEquals("rider", a.settings.accountNick());
        assertEquals("user", a.settings.accountRole());
    }

    @Test
    public void sharedFixesReachTheServerAndAnotherMemberGoesFromOnlineToStale() throws Exception {
        MainActivity a = Env.start().get();
        signIn(a, "owner@tortavan.test");
        Ui.byDescription(a.root, "Комната").performClick();
        Ui.tap("Создать комнату");
        find(dialogView(), EditText.class, 0).setText("Заезд");
        Ui.tap("Готово");
        // The wait needs both the saved room id and the sheet title showing the room name followed
        // by its code.
        Env.await(() -> !a.settings.roomId().isEmpty() && Ui.showing("Заезд · код "));
        assertFalse(a.settings.roomSharing());
        Switch share = find(dialogView(), Switch.class, 0);
        share.setChecked(true);
        assertFalse(share.isChecked());                              // the geo consent comes first
        CheckBox geo = find(dialogView(), CheckBox.class, 0);
        // Accept stays disabled until the geo box is ticked; accepting turns sharing on and stores
        // the current consent version.
        assertFalse(Ui.byText(dialogView(), "Принять").isEnabled());
        geo.setChecked(true);
        Ui.tap("Принять");
        assertTrue(share.isChecked());
        assertTrue(a.settings.roomSharing());
        assertEquals(ConsentGate.VERSION, a.settings.geoConsentVersion());

        // The wait polls the members list until the first member has a lat value, showing the fix
        // was uploaded.
        Env.fix(0, 0);
        String room = a.settings.roomId(), own = a.settings.accountToken();
        Env.await(() -> {
            try {
                JSONArray m = http("GET", "/rooms/" + room + "/members", null, own).getJSONArray("members");
                return !m.getJSONObject(0).isNull("lat");
            } catch (Exception e) { return false; }
        });

        String other = signInElsewhere("friend@tortavan.test", ConsentGate.VERSION);
        http("POST", "/rooms/join", "{\"code\":\"" + a.settings.roomCode() + "\"}", other);
        // The friend posts a position stamped with the current time, so it shows as online.
        http("POST", "/positions", "{\"batch\":[{\"ts\":" + System.currentTimeMillis() + ",\"lat\":55.7,\"lon\":37.6}]}", other);
        // The watcher only joins and reads the members list, which is enough for it to show as
        // online.
        String watcher = signInElsewhere("watcher@tortavan.test", ConsentGate.VERSION);   // app open, not sharing
        http("POST", "/rooms/join", "{\"code\":\"" + a.settings.roomCode() + "\"}", watcher);
        http("GET", "/rooms/" + room + "/members", null, watcher);
        a.reloadRoom();
        Env.await(() -> Ui.byText(dialogView(), "friend") != null && Ui.byText(dialogView(), "friend").getText().toString().contains("онлайн"));
        assertEquals("watcher — онлайн", Ui.byText(dialogView(), "watcher").getText().toString());
        assertNotNull(a.map.getStyle().getLayer("members-emoji"));
        // The debug clock moves the server ahead by 120000 ms, two minutes, after which the
        // friend's position is reported stale while the member source still holds one feature.
        http("POST", "/debug/clock", "{\"advance_ms\":120000}", null);
        a.reloadRoom();
        Env.await(() -> Ui.byText(dialogView(), "friend").getText().toString().contains("позиция устарела"));
        assertEquals(1, ((org.maplibre.android.style.sources.GeoJsonSource) a.map.getStyle().getSource("members-src"))
                .querySourceFeatures(null).size());

        // With the geo consent given, sharing keeps its value in the next room.
        Ui.tap("Покинуть комнату");
        // The second room is made by the friend, so the app joins it by code instead of creating
        // it.
        JSONObject next = http("POST", "/rooms", "{\"name\":\"Второй\"}", other);
        Ui.byDescription(a.root, "Комната").performClick();
        Ui.tap("Войти по коду");
        find(dialogView(), EditText.class, 0).setText(next.getString("code"));
        Ui.tap("Готово");
        Env.await(() -> Ui.showing("Второй · код "));
        assertTrue(find(dialogView(), Switch.class, 0).isChecked());
    }

    @Test
    public void staleConsentVersionsBringTheBoxesBack() throws Exception {
        // The account is signed in with an outdated consent version and written into settings
        // directly. Only the restart runs the consent check that shows the updated terms dialog.
        String token = signInElsewhere("old@tortavan.test", "2020-01-01");
        MainActivity a = Env.start().get();
        a.settings.setAccount(token, "old@tortavan.test", "old", "", "user");
        MainActivity b = Env.restart();
        Env.await(() -> Ui.showing("Обновлены условия"));
        find(dialogView(), CheckBox.class, 0).setChecked(true);
        find(dialogView(), CheckBox.class, 1).setChecked(true);
        Ui.tap("Принять");
        // Accepting must send the new terms version to the server, so the wait polls the user
        // record until it matches.
        Env.await(() -> {
            try { return ConsentGate.VERSION.equals(http("GET", "/users/me", null, token).getString("terms_version")); }
            catch (Exception e) { return false; }
        });
        assertNotNull(b);
    }

    @Test
    public void apiErrorsQueueAndPresenceRules() throws Exception {
        Env.backend();
        MainActivity a = Env.start().get();
        // Two slots take the error strings of two async calls, and the wait ends only when both
        // callbacks have run.
        String[] got = new String[2];
        ApiClient.post(a, "/auth/verify", new JSONObject().put("email", "x@y.z").put("code", "1"), (r, e) -> got[0] = e);
        ApiClient.get(a, "/nowhere", (r, e) -> got[1] = e);
        Env.await(() -> got[0] != null && got[1] != null);
        assertEquals("Неверный код", got[0]);
        // Without an account, the unknown path reports that sign-in is required rather than a 404.
        assertEquals("Требуется вход", got[1]);
        a.settings.setAccount(signInElsewhere("api@tortavan.test", ConsentGate.VERSION), "api@tortavan.test", "api", "", "user");
        got[1] = null;
        ApiClient.get(a, "/nowhere", (r, e) -> got[1] = e);
        // With an account, an unknown path gives a server error with status 404 and the root path
        // gives the no-connection text.
        ApiClient.get(a, "/", (r, e) -> got[0] = e);
        // The first slot still holds the earlier wrong-code text, so the wait checks that it has
        // changed instead of checking for null.
        Env.await(() -> got[1] != null && !"Неверный код".equals(got[0]));
        assertEquals("Ошибка сервера (404)", got[1]);
        assertEquals("Нет связи с сервером", got[0]);

        // A batch the server refuses is dropped, not sent again.
        a.settings.setRoom("nosuchroom", "1", "x");
        a.settings.setAccount("bad-token", "api@tortavan.test", "api", "", "user");
        Env.fix(0, 0);
        // The queue field is not accessible, so it is read by reflection; waiting for it to empty
        // shows the refused batch was dropped.
        java.lang.reflect.Field q = TrackingService.class.getDeclaredField("uploadQueue");
        q.setAccessible(true);
        java.util.Deque<?> queue = (java.util.Deque<?>) q.get(Env.service());
        Env.await(() -> queue.isEmpty());

        // Each compute call pins one presence level; the first two differ only in the last
        // argument, 80000 versus 100000, which moves the result from online to stale.
        assertEquals(RoomPresence.Level.ONLINE, RoomPresence.compute(true, false, 1000, 0, 80_000).level);
        assertEquals(RoomPresence.Level.STALE, RoomPresence.compute(true, false, 1000, 0, 100_000).level);
        assertEquals(RoomPresence.Level.NO_GPS, RoomPresence.compute(true, false, 1000, 300_000, 400_000).level);
        assertEquals(RoomPresence.Level.OFFLINE_KNOWN, RoomPresence.compute(false, false, 0, 1000, 200_000).level);
        assertEquals(RoomPresence.Level.OFFLINE_UNKNOWN, RoomPresence.compute(true, true, 5000, 0, 6000).level);
        // needsTermsUpdate is true when the middle version is empty and false when all three
        // match; canRequestCode is false when its second flag is false.
        assertTrue(ConsentGate.needsTermsUpdate(ConsentGate.VERSION, "", ConsentGate.VERSION));
        assertFalse(ConsentGate.needsTermsUpdate(ConsentGate.VERSION, ConsentGate.VERSION, ConsentGate.VERSION));
        assertFalse(ConsentGate.canRequestCode(true, false));
    }
}
