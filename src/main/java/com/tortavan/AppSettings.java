/*
 * Wraps one private SharedPreferences file and exposes each stored option as a typed getter with a
 * default, plus a setter that writes the value back with apply(). Many getters check or clamp the
 * raw value as they read it, so a stored value outside the allowed range still yields a usable
 * setting. A few groups of keys are written together in a single edit: account, room, last camera,
 * auto-record state, member marker styles and last-read chat state. Per-room and per-member
 * options use keys built by joining a fixed prefix with the room id or uid. Types that
 * SharedPreferences lacks are encoded: doubles as long bits, category sets as comma-joined
 * strings, and the coordinate history as a JSON array of pairs.
 */
package com.tortavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Настройки приложения: запись маршрута, точки и т.д. Хранятся в SharedPreferences.
 */
class AppSettings {

    /**
     * Name of the preferences file; every AppSettings instance reads and writes this same file.
     */
    private static final String PREFS = "tortavan";
    private final SharedPreferences prefs;

    AppSettings(Context ctx) {
        // With the application context, this object keeps no reference to the Activity or Service
        // that was passed in.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- Record overlay settings ---

    double tripCalibration() {
        // SharedPreferences has no double type, so the value is kept as the long bit pattern of
        // the double. The default is the bits of 0.0, which decode back to 0.0.
        return Double.longBitsToDouble(prefs.getLong("trip_calibration", Double.doubleToLongBits(0.0)));
    }
    void setTripCalibration(double v) {
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // next getter call already sees the new value.
        prefs.edit().putLong("trip_calibration", Double.doubleToLongBits(v)).apply();
    }

    boolean tripVolumeMark() {
        return prefs.getBoolean("trip_volume_mark", true);
    }
    void setTripVolumeMark(boolean v) {
        prefs.edit().putBoolean("trip_volume_mark", v).apply();
    }

    boolean tripHoldReset() {
        return prefs.getBoolean("trip_hold_reset", true);
    }
    void setTripHoldReset(boolean v) {
        prefs.edit().putBoolean("trip_hold_reset", v).apply();
    }

    boolean tripAdjustTotal() {
        return prefs.getBoolean("trip_adjust_total", true);
    }
    void setTripAdjustTotal(boolean v) {
        prefs.edit().putBoolean("trip_adjust_total", v).apply();
    }

    boolean tripHalf() {
        return prefs.getBoolean("trip_half", false);
    }
    void setTripHalf(boolean v) {
        prefs.edit().putBoolean("trip_half", v).apply();
    }

    // --- Point alerts ---

    boolean alertEntry() {
        return prefs.getBoolean("alert_entry", true);
    }

    boolean offlineMap() {
        return prefs.getBoolean("offline_map", false);
    }

    boolean alertDeep() {
        return prefs.getBoolean("alert_deep", true);
    }

    boolean alertExit() {
        return prefs.getBoolean("alert_exit", false);
    }

    int pinColor() {
        // Default pin colour is an opaque RGB value, used until setPinColor stores another.
        return prefs.getInt("pin_color", Color.rgb(0x1A, 0x73, 0xE8));
    }

    boolean newPointRadiusEnabled() {
        return prefs.getBoolean("new_point_radius_on", false);
    }

    /** Радиус виртуального круга для вновь создаваемых точек (м). */
    int newPointRadius() {
        // Nothing clamps this value: whatever setNewPointRadius stored is returned as is.
        return prefs.getInt("new_point_radius", 30);
    }

    /** Вид иконки точки 0..2; старое значение 3 схлопывается к 2. */
    int pointIcon() {
        // Example: stored 3 reads as 2, stored 7 or -1 reads as 0, and stored 1 stays 1.
        int v = prefs.getInt("point_icon", 0);
        if (v == 3) return 2;
        return v < 0 || v > 2 ? 0 : v;
    }

    /** Масштаб иконки точки (хранится как int, в процентах). */
    float pointScale() {
        // Kept as a whole-number percentage; dividing by the float 100f avoids integer division,
        // so stored 150 gives 1.5f and stored 75 gives 0.75f.
        return prefs.getInt("point_scale_100", 100) / 100f;
    }

    /** Автоматический цвет пометки при создании точки. */
    boolean takenColorEnabled() {
        return prefs.getBoolean("taken_color_on", false);
    }

    /** Цвет для пометок. */
    int takenColor() {
        return prefs.getInt("taken_color", Color.rgb(0x34, 0xC7, 0x59));
    }

    /** Линии-направления к ближним точкам. */
    boolean proximityLinesEnabled() {
        return prefs.getBoolean("prox_lines_on", false);
    }

    /** Радиус поиска ближних точек (м), не меньше 10. */
    int proximityLinesMeters() {
        // Only a lower bound is enforced: stored 5 reads as 10, and stored 500 reads as 500.
        return Math.max(10, prefs.getInt("prox_lines_m", 100));
    }

    // --- Sound feedback ---

    /** Профиль звука 0..3. */
    int soundProfile() {
        int v = prefs.getInt("sound_profile", 0);
        // Any value outside 0..3 falls back to profile 0, for example stored 4 reads as 0.
        return v < 0 || v > 3 ? 0 : v;
    }

    /** Громкость звука 0..100. */
    int soundVolume() {
        // Clamped on read, so stored 120 gives 100 and stored -5 gives 0.
        return Math.max(0, Math.min(100, prefs.getInt("sound_volume", 100)));
    }

    // --- Аккаунт ---

    String accountToken() { return prefs.getString("acc_token", ""); }
    String accountUid() {
        // Если под ключом сохранено значение другого типа, getString бросает
        // ClassCastException — в этом случае значение сбрасывается.
        try {
            return prefs.getString("acc_uid", "");
        } catch (ClassCastException e) {
            // The removal is applied in the background while this call returns "" straight away;
            // later reads find no key and also return "".
            prefs.edit().remove("acc_uid").apply();
            return "";
        }
    }
    String accountEmail() { return prefs.getString("acc_email", ""); }
    String accountNick() { return prefs.getString("acc_nick", ""); }
    /**
     * Default "user" matches the fallback that setAccount and setAccountRole write for a null or
     * empty role.
     */
    String accountRole() { return prefs.getString("acc_role", "user"); }
    // Комната.
    String roomId() { return prefs.getString("room_id", ""); }
    String roomCode() { return prefs.getString("room_code", ""); }
    String roomName() { return prefs.getString("room_name", ""); }
    boolean roomIsOwner() { return prefs.getBoolean("room_is_owner", false); }
    boolean roomIsPublic() { return prefs.getBoolean("room_is_public", false); }
    // Состояние тумблера «трансляция» для текущей комнаты. По умолчанию включено.
    boolean roomSharing() { return prefs.getBoolean("room_sharing", true); }

    /**
     * Only cam_lat is checked; because setLastCamera writes all three camera keys in one edit,
     * cam_lat being present means the other two are there as well.
     */
    boolean hasLastCamera() { return prefs.contains("cam_lat"); }
    /**
     * With no saved camera these decode the 0L default to 0.0, so callers check hasLastCamera()
     * before trusting them.
     */
    double lastLat()  { return Double.longBitsToDouble(prefs.getLong("cam_lat",  0L)); }
    double lastLon()  { return Double.longBitsToDouble(prefs.getLong("cam_lon",  0L)); }
    double lastZoom() { return Double.longBitsToDouble(prefs.getLong("cam_zoom", 0L)); }

    void setAlertEntry(boolean v) {
        prefs.edit().putBoolean("alert_entry", v).apply();
    }

    void setOfflineMap(boolean v) {
        prefs.edit().putBoolean("offline_map", v).apply();
    }

    void setAlertDeep(boolean v) {
        prefs.edit().putBoolean("alert_deep", v).apply();
    }

    void setAlertExit(boolean v) {
        prefs.edit().putBoolean("alert_exit", v).apply();
    }

    void setPinColor(int v) {
        prefs.edit().putInt("pin_color", v).apply();
    }

    void setNewPointRadiusEnabled(boolean v) {
        prefs.edit().putBoolean("new_point_radius_on", v).apply();
    }

    void setNewPointRadius(int v) {
        prefs.edit().putInt("new_point_radius", v).apply();
    }

    void setPointIcon(int v) {
        prefs.edit().putInt("point_icon", v).apply();
    }

    void setPointScale100(int v) {
        prefs.edit().putInt("point_scale_100", v).apply();
    }

    void setTakenColorEnabled(boolean v) {
        prefs.edit().putBoolean("taken_color_on", v).apply();
    }

    void setTakenColor(int v) {
        prefs.edit().putInt("taken_color", v).apply();
    }

    void setProximityLinesEnabled(boolean v) {
        prefs.edit().putBoolean("prox_lines_on", v).apply();
    }

    void setProximityLinesMeters(int v) {
        prefs.edit().putInt("prox_lines_m", v).apply();
    }

    void setSoundProfile(int v) {
        prefs.edit().putInt("sound_profile", v).apply();
    }

    void setSoundVolume(int v) {
        prefs.edit().putInt("sound_volume", v).apply();
    }

    // --- Track appearance ---

    /** Цвет записываемого маршрута (ARGB). */
    int trackColor() {
        // The literal carries its alpha in the top byte, so it is a negative int in Java;
        // setTrackColor stores any int unchanged.
        return prefs.getInt("track_color", 0xFFE6641E);
    }

    /** Ширина линии маршрута в dp (1..10). */
    int trackWidthDp() {
        // Example: stored 0 reads as 1, stored 12 reads as 10, and stored 5 stays 5.
        return Math.max(1, Math.min(10, prefs.getInt("track_width_dp", 5)));
    }

    /** Прозрачность маршрута 0..100 (%). */
    int trackOpacity() {
        return Math.max(0, Math.min(100, prefs.getInt("track_opacity", 100)));
    }

    /** Стиль линии маршрута 0..4. */
    int trackLineStyle() {
        int v = prefs.getInt("track_line_style", 0);
        // Any style outside 0..4 reads as style 0.
        return v < 0 || v > 4 ? 0 : v;
    }

    /** Видимость ползунка прозрачности. */
    boolean showOpacitySlider() { return prefs.getBoolean("show_opacity_slider", true); }
    void setShowOpacitySlider(boolean v) { prefs.edit().putBoolean("show_opacity_slider", v).apply(); }

    /** Показывать направление движения на линии маршрута. */
    boolean trackShowDirection() {
        return prefs.getBoolean("track_show_direction", true);
    }

    /** Минимальный шаг GPS-точки записи маршрута (м). Значения 5|10|20|50, дефолт 5. */
    int gpsIntervalMeters() {
        int v = prefs.getInt("gps_interval_m", 5);
        // Only the four listed steps pass; stored 15 or 0 reads as the default 5.
        return (v == 10 || v == 20 || v == 50) ? v : 5;
    }

    /** Авто-остановка записи по простою, минут. 0 = выкл. Допустимые: 0|5|10|15|30. */
    int autoStopMinutes() {
        int v = prefs.getInt("auto_stop_min", 0);
        // Only 5, 10, 15 and 30 pass; any other stored value, such as 20, reads as 0, meaning
        // auto-stop is off.
        return (v == 5 || v == 10 || v == 15 || v == 30) ? v : 0;
    }

    void setTrackColor(int v) {
        prefs.edit().putInt("track_color", v).apply();
    }

    void setTrackWidthDp(int v) {
        // These track setters store the raw value; range checks happen only in the matching
        // getters when the value is read.
        prefs.edit().putInt("track_width_dp", v).apply();
    }

    void setTrackOpacity(int v) {
        prefs.edit().putInt("track_opacity", v).apply();
    }

    void setTrackLineStyle(int v) {
        prefs.edit().putInt("track_line_style", v).apply();
    }

    void setTrackShowDirection(boolean v) {
        prefs.edit().putBoolean("track_show_direction", v).apply();
    }

    void setGpsIntervalMeters(int v) {
        // A value other than 5, 10, 20 or 50 is stored as given and read back as 5 by
        // gpsIntervalMeters.
        prefs.edit().putInt("gps_interval_m", v).apply();
    }

    void setAutoStopMinutes(int v) {
        prefs.edit().putInt("auto_stop_min", v).apply();
    }

    // --- Size/visibility settings ---

    /** Размер круглых кнопок в dp (36..64). */
    int btnSizeDp() {
        // Example: stored 30 reads as 36 and stored 70 reads as 64.
        return Math.max(36, Math.min(64, prefs.getInt("btn_size_dp", 48)));
    }

    /** Размер центрального курсора в dp (24..80). */
    int cursorSizeDp() {
        // Same read-time clamping as the button size, here bounded to 24..80.
        return Math.max(24, Math.min(80, prefs.getInt("cursor_size_dp", 50)));
    }

    /** Какие одиночные кнопки показывать. */
    boolean showZoomBtns()     { return prefs.getBoolean("show_zoom_btns", true); }
    boolean showLocBtn()       { return prefs.getBoolean("show_loc_btn", true); }
    boolean showCenterBtn()    { return prefs.getBoolean("show_center_btn", true); }
    boolean showNorthBtn()     { return prefs.getBoolean("show_north_btn", true); }
    boolean showSearchBtn()    { return prefs.getBoolean("show_search_btn", true); }
    // Кнопка + (быстрое добавление точки).
    boolean showAddPointBtn()  { return prefs.getBoolean("show_add_point_btn", true); }
    boolean showRecordBtn()    { return prefs.getBoolean("show_record_btn", true); }
    boolean showRoomBtn()      { return prefs.getBoolean("show_room_btn", true); }
    /** Строка координат. */
    boolean showCoordBar()     { return prefs.getBoolean("show_coord_bar", true); }
    /** Компас ориентации. По умолчанию включён. */
    boolean headingCompass()   { return prefs.getBoolean("heading_compass", true); }
    /** Вращать карту двумя пальцами. По умолчанию выключено. */
    boolean rotateMap()        { return prefs.getBoolean("rotate_map", false); }
    /** Сдвинуть курсор карты ниже центра (на треть высоты). */
    boolean cursorLowerThird() { return prefs.getBoolean("cursor_lower_third", false); }
    /** Сдвинуть курсор ниже центра на четверть высоты экрана. По умолчанию включено. */
    boolean cursorOffsetQuarter()  { return prefs.getBoolean("cursor_offset_quarter", true); }
    /** Показывать спидометр. */
    boolean showSpeedIndicator()   { return prefs.getBoolean("show_speed_ind", false); }
    /** Показывать высотомер. */
    boolean showAltIndicator()     { return prefs.getBoolean("show_alt_ind", false); }

    /**
     * These size and visibility setters do not clamp; btnSizeDp and cursorSizeDp bound the value
     * when it is read.
     */
    void setBtnSizeDp(int v) { prefs.edit().putInt("btn_size_dp", v).apply(); }
    void setCursorSizeDp(int v) { prefs.edit().putInt("cursor_size_dp", v).apply(); }
    void setShowZoomBtns(boolean v) { prefs.edit().putBoolean("show_zoom_btns", v).apply(); }
    void setShowLocBtn(boolean v) { prefs.edit().putBoolean("show_loc_btn", v).apply(); }
    void setShowCenterBtn(boolean v) { prefs.edit().putBoolean("show_center_btn", v).apply(); }
    void setShowNorthBtn(boolean v) { prefs.edit().putBoolean("show_north_btn", v).apply(); }
    void setShowSearchBtn(boolean v) { prefs.edit().putBoolean("show_search_btn", v).apply(); }
    void setShowAddPointBtn(boolean v) { prefs.edit().putBoolean("show_add_point_btn", v).apply(); }
    void setShowRecordBtn(boolean v) { prefs.edit().putBoolean("show_record_btn", v).apply(); }
    void setShowRoomBtn(boolean v) { prefs.edit().putBoolean("show_room_btn", v).apply(); }
    void setShowCoordBar(boolean v) { prefs.edit().putBoolean("show_coord_bar", v).apply(); }
    void setHeadingCompass(boolean v) { prefs.edit().putBoolean("heading_compass", v).apply(); }
    void setRotateMap(boolean v) { prefs.edit().putBoolean("rotate_map", v).apply(); }
    void setCursorLowerThird(boolean v) { prefs.edit().putBoolean("cursor_lower_third", v).apply(); }
    void setCursorOffsetQuarter(boolean v) { prefs.edit().putBoolean("cursor_offset_quarter", v).apply(); }
    void setShowSpeedIndicator(boolean v) { prefs.edit().putBoolean("show_speed_ind", v).apply(); }
    void setShowAltIndicator(boolean v) { prefs.edit().putBoolean("show_alt_ind", v).apply(); }

    // --- Distance rings settings ---
    boolean distanceRingsEnabled()       { return prefs.getBoolean("dist_rings_on", false); }
    /**
     * Out-of-range counts fall back to the default 3 rather than the nearest bound: stored 0 or 5
     * both read as 3.
     */
    int     distanceRingsCount()         { int v = prefs.getInt("dist_rings_n", 3); return v<1||v>4?3:v; }
    /** Центр колец: 0 или 1. */
    int     distanceRingsCenter()        { return prefs.getInt("dist_rings_center", 0)==1 ? 1 : 0; }
    /**
     * Outside 1..3 the width reads as 1, which is also its default.
     */
    int     distanceRingsWidth()         { int v = prefs.getInt("dist_rings_w", 1); return v<1||v>3?1:v; }
    int     distanceRingsColor()         { return prefs.getInt("dist_rings_color", 0xFF000000); }
    /** Шаг колец 1..3. */
    int     distanceRingsScale()         { int v = prefs.getInt("dist_rings_scale", 2); return v<1||v>3?2:v; }
    void    setDistanceRingsEnabled(boolean v) { prefs.edit().putBoolean("dist_rings_on", v).apply(); }
    /**
     * Unlike the getter, the setter clamps to the nearest bound, so setDistanceRingsCount(0)
     * stores 1 and setDistanceRingsCount(9) stores 4.
     */
    void    setDistanceRingsCount(int v)  { prefs.edit().putInt("dist_rings_n", Math.max(1, Math.min(4, v))).apply(); }
    /**
     * Any value other than 1, including 2 or -1, is stored as 0, which matches the getter's rule.
     */
    void    setDistanceRingsCenter(int v) { prefs.edit().putInt("dist_rings_center", v != 1 ? 0 : 1).apply(); }
    void    setDistanceRingsWidth(int v)  { prefs.edit().putInt("dist_rings_w", Math.max(1, Math.min(3, v))).apply(); }
    void    setDistanceRingsColor(int v)  { prefs.edit().putInt("dist_rings_color", v).apply(); }
    void    setDistanceRingsScale(int v)  { prefs.edit().putInt("dist_rings_scale", Math.max(1, Math.min(3, v))).apply(); }
    /** Масштаб названий на карте 50..200 (%). 100 = стандартный размер. */
    int     mapLabelScale100()           { return Math.max(50, Math.min(200, prefs.getInt("map_label_scale_100", 100))); }
    /**
     * The label scale is bounded to 50..200 both on write and on read.
     */
    void    setMapLabelScale100(int v)   { prefs.edit().putInt("map_label_scale_100", Math.max(50, Math.min(200, v))).apply(); }
    /** Стиль базовой карты 0..1. */
    int     mapStyle()                   { return Math.max(0, Math.min(1, prefs.getInt("map_style", 0))); }
    void    setMapStyle(int v)           { prefs.edit().putInt("map_style", Math.max(0, Math.min(1, v))).apply(); }
    /** Обзорный режим POI. */
    boolean poiOverviewMode()               { return prefs.getBoolean("poi_overview_mode", false); }
    void    setPoiOverviewMode(boolean v)   { prefs.edit().putBoolean("poi_overview_mode", v).apply(); }
    /** Категории режима обзора — набор ID, хранится через запятую. */
    Set<String> poiOverviewCategories() {
        String s = prefs.getString("poi_overview_categories", "");
        // The stored string is split on commas, so an id that contains a comma would come back as
        // two ids. An empty string gives the immutable Collections.emptySet(), so a caller that
        // wants to modify the result must copy it first.
        return s.isEmpty() ? Collections.emptySet() : new HashSet<>(Arrays.asList(s.split(",")));
    }
    void    setPoiOverviewCategories(Set<String> cats) {
        // An empty set joins to "", which the getter turns back into an empty set, so the value
        // round-trips.
        prefs.edit().putString("poi_overview_categories", String.join(",", cats)).apply();
    }
    Set<String> poiHiddenCategories() {
        String s = prefs.getString("poi_hidden_categories", "");
        // Same comma-separated encoding and empty-string rule as poiOverviewCategories.
        return s.isEmpty() ? Collections.emptySet() : new HashSet<>(Arrays.asList(s.split(",")));
    }
    void    setPoiHiddenCategories(Set<String> cats) {
        prefs.edit().putString("poi_hidden_categories", String.join(",", cats)).apply();
    }

    void setAccount(String token, String email, String nick, String uid, String role) {
        // All five account keys are written in one edit, so they become visible together.
        prefs.edit()
                .putString("acc_token",  token)
                .putString("acc_email",  email)
                .putString("acc_nick",   nick)
                .putString("acc_uid",    uid)
                .putString("acc_role",   role != null && !role.isEmpty() ? role : "user")
                .apply();
    }

    /** Обновить ник в кеше. */
    void setAccountNick(String nick) {
        prefs.edit().putString("acc_nick", nick).apply();
    }
    /** Обновить роль в кеше; пустая роль заменяется на "user". */
    void setAccountRole(String role) {
        prefs.edit().putString("acc_role",
                role != null && !role.isEmpty() ? role : "user").apply();
    }
    /** Сохранить uid в кеше. */
    void setAccountUid(String uid) {
        // A null uid is stored as "", the same value accountUid returns when the key is missing.
        prefs.edit().putString("acc_uid", uid == null ? "" : uid).apply();
    }

    /** Версия принятого согласия на обработку геоданных; "" — согласие не давалось. */
    String geoConsentVersion() { return prefs.getString("acc_geo_consent", ""); }
    /**
     * 0 is the default when no consent time has been saved.
     */
    long geoConsentAt() { return prefs.getLong("acc_geo_consent_at", 0); }
    void setGeoConsent(String version, long atEpochMs) {
        // The version and its time are written in one edit; a null version is stored as "", which
        // geoConsentVersion treats as no consent given.
        prefs.edit()
                .putString("acc_geo_consent", version == null ? "" : version)
                .putLong("acc_geo_consent_at", atEpochMs)
                .apply();
    }

    void clearAccount() {
        // Removes the account keys, the geo consent, and the room id, code, name and owner flag.
        // The room_is_public and room_sharing keys are left in place.
        prefs.edit()
                .remove("acc_token").remove("acc_email").remove("acc_nick")
                .remove("acc_role").remove("acc_uid")
                .remove("acc_geo_consent").remove("acc_geo_consent_at")
                .remove("room_id").remove("room_code").remove("room_name")
                .remove("room_is_owner")
                .apply();
    }

    /** Сохранить выбранную комнату. */
    void setRoom(String id, String code, String name) {
        // Both shorter overloads delegate to the five-argument form, so any flag not passed is
        // written as false.
        setRoom(id, code, name, false, false);
    }

    /** Сохранить выбранную комнату и собственность. */
    void setRoom(String id, String code, String name, boolean isOwner) {
        setRoom(id, code, name, isOwner, false);
    }

    /** Сохранить выбранную комнату и оба флага (isOwner, isPublic). */
    void setRoom(String id, String code, String name, boolean isOwner, boolean isPublic) {
        // All five room keys go in one edit, so stale values from an earlier room are overwritten
        // together.
        prefs.edit()
                .putString("room_id",        id)
                .putString("room_code",      code)
                .putString("room_name",      name)
                .putBoolean("room_is_owner", isOwner)
                .putBoolean("room_is_public", isPublic)
                .apply();
    }

    void clearRoom() {
        // room_sharing is not removed, so the sharing toggle keeps its last value across rooms.
        prefs.edit()
                .remove("room_id").remove("room_code").remove("room_name")
                .remove("room_is_owner").remove("room_is_public")
                .apply();
    }

    /** Тумблер «трансляция» для текущей комнаты. */
    void setRoomSharing(boolean v) {
        prefs.edit().putBoolean("room_sharing", v).apply();
    }

    void setLastCamera(double lat, double lon, double zoom) {
        // The raw bit pattern is stored; Double.longBitsToDouble in the getters turns it back into
        // the same double.
        prefs.edit()
                .putLong("cam_lat",  Double.doubleToRawLongBits(lat))
                .putLong("cam_lon",  Double.doubleToRawLongBits(lon))
                .putLong("cam_zoom", Double.doubleToRawLongBits(zoom))
                .apply();
    }

    // --- Автозапись маршрута ---
    int     autoRecState()         { return prefs.getInt ("ar_state",      0); }
    /**
     * A stored time of 0 is also what these return when no auto-record state has been saved.
     */
    long    autoRecStartCreatedAt(){ return prefs.getLong("ar_start_ca",   0L); }
    long    autoRecEndCreatedAt()  { return prefs.getLong("ar_end_ca",     0L); }
    boolean autoRecEnteredStart()  { return prefs.getBoolean("ar_entered", false); }

    /**
     * The state and its three companion values are written together, so a reader never sees a new
     * state paired with old start or end values.
     */
    void setAutoRecState(int state, long startCA, long endCA, boolean entered) {
        prefs.edit()
                .putInt ("ar_state",      state)
                .putLong("ar_start_ca",   startCA)
                .putLong("ar_end_ca",     endCA)
                .putBoolean("ar_entered", entered)
                .apply();
    }

    /** Цвет измерительной линейки (полупрозрачный). */
    int rulerColor() { return prefs.getInt("ruler_color", Color.argb(200, 150, 150, 150)); }
    void setRulerColor(int v) { prefs.edit().putInt("ruler_color", v).apply(); }

    // --- Стиль маркера текущего пользователя в комнате ---
    /** Эмодзи/текст иконки; пусто = не задано. */
    String  memberOwnEmoji()  { return prefs.getString ("member_own_emoji", ""); }
    /** Цвет иконки; -1 = белый. */
    int     memberOwnColor()  { return prefs.getInt    ("member_own_color", -1); }
    boolean memberOwnShowBg() { return prefs.getBoolean("member_own_show_bg", true); }
    /**
     * A null emoji is stored as "", which memberOwnEmoji reports as not set.
     */
    void setMemberOwn(String emoji, int color, boolean showBg) {
        prefs.edit()
                .putString ("member_own_emoji",  emoji != null ? emoji : "")
                .putInt    ("member_own_color",  color)
                .putBoolean("member_own_show_bg", showBg)
                .apply();
    }

    // --- Глобальный множитель размера иконок маркеров участников комнаты ---
    /** 1.0 = стандартный размер. */
    float memberIconScale() { return prefs.getFloat("member_icon_scale", 1.0f); }
    /**
     * Stored as a float with no bounds check.
     */
    void setMemberIconScale(float v) { prefs.edit().putFloat("member_icon_scale", v).apply(); }

    // --- Room: показ маркера/хвоста от самого телефона (по умолчанию OFF) ---
    boolean showSelfMarker() { return prefs.getBoolean("room_show_self_marker", false); }
    boolean showSelfTail()   { return prefs.getBoolean("room_show_self_tail",   false); }
    void    setShowSelfMarker(boolean v) { prefs.edit().putBoolean("room_show_self_marker", v).apply(); }
    void    setShowSelfTail (boolean v) { prefs.edit().putBoolean("room_show_self_tail",   v).apply(); }

    // --- Room: видимость других участников на карте (по умолчанию ON) ---
    boolean showOthersOnMap() { return prefs.getBoolean("room_show_others", true); }
    void    setShowOthersOnMap(boolean v) { prefs.edit().putBoolean("room_show_others", v).apply(); }

    // --- Члены комнаты: per-member override ---
    // Ключ содержит UID — несколько участников с одинаковыми никами не пересекаются.
    String  memberOverrideEmoji  (String uid) { return prefs.getString ("member_ov_" + uid + "_emoji",   ""); }
    /**
     * The uid goes straight into the key: for uid "abc" the keys are member_ov_abc_emoji,
     * member_ov_abc_color and member_ov_abc_show_bg.
     */
    int     memberOverrideColor  (String uid) { return prefs.getInt    ("member_ov_" + uid + "_color",   -1); }
    boolean memberOverrideShowBg (String uid) { return prefs.getBoolean("member_ov_" + uid + "_show_bg", true); }
    /**
     * All three override keys are written together, with a null emoji stored as "".
     */
    void setMemberOverride(String uid, String emoji, int color, boolean showBg) {
        prefs.edit()
                .putString ("member_ov_" + uid + "_emoji",   emoji != null ? emoji : "")
                .putInt    ("member_ov_" + uid + "_color",   color)
                .putBoolean("member_ov_" + uid + "_show_bg", showBg)
                .apply();
    }
    /**
     * Once the three keys are removed, the getters return their defaults: "", -1 and true.
     */
    void clearMemberOverride(String uid) {
        prefs.edit()
                .remove("member_ov_" + uid + "_emoji")
                .remove("member_ov_" + uid + "_color")
                .remove("member_ov_" + uid + "_show_bg")
                .apply();
    }

    // --- Чат: режим уведомлений ---
    int chatNotifMode() { return prefs.getInt("chat_notif_mode", 0); }
    /**
     * The mode is stored and read back with no range check.
     */
    void setChatNotifMode(int m) { prefs.edit().putInt("chat_notif_mode", m).apply(); }

    // --- Чат: кеш счётчика непрочитанных, per-room ---
    int  unreadChatCount(String roomId) { return prefs.getInt("chat_unread_" + roomId, 0); }
    void setUnreadChatCount(String roomId, int n) {
        // Negative counts are stored as 0, so setUnreadChatCount(id, -3) stores 0.
        prefs.edit().putInt("chat_unread_" + roomId, Math.max(0, n)).apply();
    }
    void clearUnreadChatCount(String roomId) {
        // Once the key is removed, unreadChatCount returns its default of 0.
        prefs.edit().remove("chat_unread_" + roomId).apply();
    }

    // --- Чат: кеш имени room ---
    // Если имя не закэшировано, для текущей комнаты берётся room_name.
    String cachedRoomName(String roomId) {
        // roomId must be non-null, because equals is called on it when the cache holds no name.
        // Example: no room_name_r1 key and the current room is r1, so the current room_name is
        // returned.
        String k = prefs.getString("room_name_" + roomId, "");
        if (k.isEmpty() && roomId.equals(roomId())) k = roomName();
        return k;
    }
    /** Кеширует имена всех комнат из JSONArray (поля id и name). */
    void cacheRoomNames(JSONArray rooms) {
        // A null array is a no-op; no keys are changed.
        if (rooms == null) return;
        // One editor gathers every name, and the single apply() at the end writes them all in one
        // commit.
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject r = rooms.optJSONObject(i);
            if (r == null) continue;
            String id = r.optString("id", "");
            String name = r.optString("name", "");
            // Entries that are not objects, or that lack a non-empty id or name, are skipped.
            // Names cached earlier are never removed here.
            if (!id.isEmpty() && !name.isEmpty()) e.putString("room_name_" + id, name);
        }
        e.apply();
    }

    // --- Чат: последнее прочитанное сообщение для каждого room ---
    String lastReadMsgId(String roomId) { return prefs.getString("chat_last_read_id_" + roomId, ""); }
    long   lastReadMsgTs(String roomId) { return prefs.getLong("chat_last_read_ts_" + roomId, 0L); }
    void setLastRead(String roomId, String msgId, long ts) {
        // The id and timestamp are written together, with a null message id stored as "".
        prefs.edit()
                .putString("chat_last_read_id_" + roomId, msgId != null ? msgId : "")
                .putLong  ("chat_last_read_ts_" + roomId, ts)
                .apply();
    }

    // --- Локально скрытые shared items ---
    // Per-room набор item_id, скрытых с карты.

    /** Копия набора всех скрытых item_id в комнате. */
    Set<String> hiddenSharedItemIds(String roomId) {
        // The set returned by getStringSet must not be modified, so a new HashSet is built;
        // setSharedItemHidden changes this copy and writes it back.
        return new HashSet<>(prefs.getStringSet("shared_hidden_" + roomId, Collections.emptySet()));
    }
    boolean sharedItemHidden(String roomId, String itemId) {
        // Each call reads and copies the whole set for the room.
        return hiddenSharedItemIds(roomId).contains(itemId);
    }
    void setSharedItemHidden(String roomId, String itemId, boolean hidden) {
        // Read-modify-write: adding an id already present or removing one that is absent leaves
        // the set unchanged, but it is still written back.
        Set<String> cur = hiddenSharedItemIds(roomId);
        if (hidden) cur.add(itemId); else cur.remove(itemId);
        prefs.edit().putStringSet("shared_hidden_" + roomId, cur).apply();
    }

    // --- Папка хранения данных ---
    /** URI выбранной папки хранения. Может быть пустой строкой. */
    String storageUri() { return prefs.getString("storage_uri", ""); }
    void setStorageUri(String uri) {
        // A null or empty uri removes the key, so storageUri() returns its "" default afterwards.
        if (uri == null || uri.isEmpty()) prefs.edit().remove("storage_uri").apply();
        else prefs.edit().putString("storage_uri", uri).apply();
    }

    // --- История поиска по координатам ---
    /** Список недавно использованных координат (lat, lon), не больше 10. */
    private static final int COORD_SEARCH_HISTORY_MAX = 10;
    List<double[]> coordSearchHistory() {
        List<double[]> out = new ArrayList<>();
        try {
            // The history is a JSON array of [lat, lon] arrays, and "[]" is used when nothing is
            // stored. Pairs are appended one at a time, so if parsing fails part-way through, the
            // pairs read before the bad element are still returned.
            JSONArray arr = new JSONArray(prefs.getString("coord_search_history", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                // getJSONArray and getDouble throw JSONException when an element is not a pair of
                // numbers, which ends the loop.
                JSONArray pair = arr.getJSONArray(i);
                out.add(new double[]{pair.getDouble(0), pair.getDouble(1)});
            }
        } catch (JSONException ignore) {}
        return out;
    }
    void addCoordSearchHistory(double lat, double lon) {
        // Works on a fresh list parsed from storage, so the method does a full read, change and
        // write on each call.
        List<double[]> list = coordSearchHistory();
        // Удаляем совпадение (с точностью 1e-9).
        for (Iterator<double[]> it = list.iterator(); it.hasNext(); ) {
            double[] p = it.next();
            // A repeated coordinate is removed here before it is put back at the front, so
            // searching an existing point again moves it to the top instead of adding a duplicate.
            if (Math.abs(p[0] - lat) < 1e-9 && Math.abs(p[1] - lon) < 1e-9) it.remove();
        }
        // Newest first. Example: with 10 entries stored, adding a new point makes 11, and the loop
        // below drops the oldest one to return to 10.
        list.add(0, new double[]{lat, lon});
        // Усекаем до лимита.
        while (list.size() > COORD_SEARCH_HISTORY_MAX) list.remove(list.size() - 1);
        JSONArray arr = new JSONArray();
        try {
            for (double[] p : list) {
                JSONArray pair = new JSONArray();
                // JSONArray.put(double) throws JSONException for NaN or infinite values; the catch
                // then lets the pairs built so far be saved.
                pair.put(p[0]); pair.put(p[1]);
                arr.put(pair);
            }
        } catch (JSONException ignore) {}
        // The whole history is stored again as one JSON string that replaces the previous value.
        prefs.edit().putString("coord_search_history", arr.toString()).apply();
    }

}
