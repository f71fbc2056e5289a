/*
 * Runs location tracking as an Android service. Each GPS fix from a single LocationManager
 * registration passes through the listener into checkpoint proximity zones, gate-crossing
 * detection, the trip computer, the room upload queue and, while the recording accepts points, the
 * track list. The checkpoints, track, trip and auto-rec state are fields shared by all of these
 * paths, and a bound activity receives events through Callback. isActive() decides whether the
 * service stays foreground and running. Methods that create a reason to run call ensureSticky
 * before updateForegroundState, and methods that end one call stopSelfIfIdle after it. Trip
 * sessions, auto-rec state and an auto-rec track are persisted so that a recreated service can
 * restore them.
 */
package com.tortavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingService extends Service {

    /**
     * Event indices: each one selects a column in every SOUND_TONES row and an entry in SOUND_DUR
     * when passed to play().
     */
    static final int EV_ENTRY = 0;
    static final int EV_DEEP  = 1;
    static final int EV_EXIT  = 2;
    static final int EV_GATE  = 3;
    static final int EV_WRONG = 4;

    /**
     * play() picks a row with settings.soundProfile() and a column with an EV_ constant, and
     * passes that entry to ToneGenerator.startTone as the tone type.
     */
    static final int[][] SOUND_TONES = {
        { 28, 25, 24, 27, 97 },
        { 53, 54, 55, 44, 37 },
        {  5,  8,  2,  9,  0 },
        { 24, 27, 26, 25, 21 },
    };
    /**
     * Tone length in milliseconds for each event, using the same EV_ index as the columns above;
     * for example, EV_DEEP plays for 500 ms.
     */
    static final int[] SOUND_DUR = { 400, 500, 300, 500, 500 };

    private static final int    NOTIF_ID           = 1;
    private static final String CHANNEL_ID         = "tortavan_tracking";
    private static final long   GPS_INTERVAL_MS      = 2_000;   // GPS request outside a trip
    private static final long   GPS_TRIP_INTERVAL_MS = 1_000;   // GPS request while a trip runs
    private static final float  GPS_MIN_DIST_M         = 3;
    /**
     * A zero distance filter means fixes arrive on the 1 s interval during a trip even when
     * standing still.
     */
    private static final float  GPS_TRIP_MIN_DIST_M    = 0;
    /**
     * maybeUpload uses this as the minimum gap between upload attempts, whether the last attempt
     * succeeded or failed.
     */
    private static final long   UPLOAD_INTERVAL_MS     = 5_000;
    /**
     * handleTrip writes the running session to disk at most this often, and only on fixes that add
     * distance.
     */
    private static final long   TRIP_SAVE_INTERVAL_MS  = 10_000;
    /**
     * Bound on queued room fixes; once it is reached, the oldest fix is dropped before the new one
     * is appended.
     */
    private static final int    QUEUE_CAP        = 2000;

    // The service is needed while ANY of these is true: an open recording,
    // room sharing, armed auto-rec or a running trip.
    private boolean isActive() {
        // Sharing counts only when a room id is set and the sharing toggle is on; settings is null
        // until onCreate runs.
        boolean sharing = settings != null
                && !settings.roomId().isEmpty() && settings.roomSharing();
        return recState.isSessionOpen() || sharing
                || autoRecState != 0
                || (trip != null && trip.running());
    }

    /**
     * Every onBind returns this same binder, and LocalBinder hands the caller the service instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private Callback callback;
    private ToneGenerator toneGenerator;
    /**
     * Volume the current ToneGenerator was built with; -1 forces a generator to be created on
     * first use.
     */
    private int currentVolume100 = -1;

    /**
     * Callbacks report checkpoints by list index, while gate mates and the auto-rec start and end
     * are looked up by createdAt.
     */
    private final List<CheckpointData> checkpoints = new ArrayList<>();

    /**
     * shouldAddPoint gates both track points and the auto-stop check; isSessionOpen keeps the
     * service active while a recording exists.
     */
    private final TrackRecordingState recState = new TrackRecordingState();
    private final Handler autoStopHandler = new Handler(Looper.getMainLooper());

    // Auto-stop fires once no track point has been added for the configured
    // number of minutes; each added point re-posts this check.
    private long lastTrackPointMs;
    private final Runnable autoStopCheck = () -> {
        // Does nothing once recState stops accepting points, so a check posted before a pause or
        // stop is harmless.
        if (!recState.shouldAddPoint() || this.settings == null) return;
        int mins = this.settings.autoStopMinutes();
        if (mins <= 0) return;
        long silent = System.currentTimeMillis() - lastTrackPointMs;
        // Example: with 10 minutes set, a point added at time t posts this check for t + 605 s;
        // silent is then 605000, which is at least 600000, so the recording stops.
        if (silent >= mins * 60_000L) {
            stopRecording();
            if (callback != null) callback.onStatus("Запись остановлена автоматически");
        }
    };

    // ── Track ──────────────────────────────────────────────────────────────────
    private final List<Location> track = new ArrayList<>();
    /**
     * Sum of straight-line distances between consecutive kept track points; startRecording resets
     * it.
     */
    private float trackDistanceM = 0f;

    // ── Trip computer ──────────────────────────────────────────────────────────
    private TripSession trip;                            // current session, or null
    private TripStore tripStore;
    private TripOdometer odometer;
    private long lastTripSaveMs;
    /**
     * Set only after requestLocationUpdates succeeds, so a failed registration (for example, a
     * missing permission) is retried on the next applyGpsRate call.
     */
    private boolean gpsRegistered;
    private boolean gpsFast;                             // 1s-interval registration active?

    private final Handler tripHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself each second only while the trip runs, so the chain ends on its own once the
     * trip stops or becomes null.
     */
    private final Runnable tripTick = new Runnable() {
        @Override public void run() {
            if (trip != null && trip.running()) {
                if (callback != null) callback.onTripUpdate();
                tripHandler.postDelayed(this, 1000);
            }
        }
    };

    // ── Auto-rec ───────────────────────────────────────────────────────────────
    private int  autoRecState           = 0;
    /**
     * createdAt keys of the start and end checkpoints for auto-rec; 0 is stored when auto-rec is
     * cleared.
     */
    private long autoRecStartCreatedAt  = 0;
    private long autoRecEndCreatedAt    = 0;
    /**
     * Auto-rec state 1 waits until this is true; leaving the start zone afterwards starts the
     * recording. State 2 records until the end zone is reached with all other checkpoints taken.
     */
    private boolean autoRecEnteredStart = false;

    // Set by TrackingService when auto-rec ends the session; Activity picks it up after binding.
    private List<Location> pendingGpxTrack = null;

    // ── Gate crossing state ────────────────────────────────────────────────────
    private Location prevLocation;

    // ── Proximity alerts ───────────────────────────────────────────────────────
    // Zone model — the single state a checkpoint can be in:
    //   0 = outside everything, 1 = in main zone, 2 = in deep zone.
    // Alerts fire only when the zone changes (entry, deep, exit), so staying
    // inside a zone repeats nothing.
    static final int ZONE_OUTSIDE = 0;
    static final int ZONE_INNER   = 1;
    static final int ZONE_DEEP    = 2;

    // ── Room live – own position upload ───────────────────────────────────────
    private AppSettings settings;
    /**
     * The upload thread removes entries from this queue while the listener appends to it, so every
     * access locks the queue itself.
     */
    private final ArrayDeque<JSONObject> uploadQueue = new ArrayDeque<>();
    /**
     * Written in the upload thread's finally block and read on the listener's thread, hence
     * volatile.
     */
    private volatile boolean uploading;
    private long lastUploadAttempt;
    private static final long MIN_ROOM_MS = 1_900;       // ≈ the 2 s GPS period
    /**
     * Starting at half of Long.MIN_VALUE makes the first el - lastRoomQueuedElapsedMs a large
     * positive number that cannot overflow, so the first fix is always queued.
     */
    private long lastRoomQueuedElapsedMs = Long.MIN_VALUE / 2; // monotonic clock

    // Appends the current fix to the room upload queue when this device shares
    // its position in a room; the queue is capped and posted in batches.
    private void queueForRoom(Location loc) {
        AppSettings st = settings;
        // Nothing is queued without an account token, a room id and sharing turned on.
        if (st.accountToken().isEmpty() || st.roomId().isEmpty() || !st.roomSharing()) return;

        // With the fast (trip) GPS rate, enqueue at most one fix per ~1.9 s.
        long el = SystemClock.elapsedRealtime();
        // Throttling applies only at the fast trip rate. Example with fixes 1000 ms apart: the fix
        // at 0 is queued, the one at 1000 is skipped (1000 < 1900), and the one at 2000 is queued.
        if (gpsFast && (el - lastRoomQueuedElapsedMs) < MIN_ROOM_MS) return;
        lastRoomQueuedElapsedMs = el;

        try {
            JSONObject p = new JSONObject();
            // ts is the fix's own wall-clock time in ms, not the time it was queued.
            p.put("ts", loc.getTime());
            p.put("lat", loc.getLatitude());
            p.put("lon", loc.getLongitude());
            if (loc.hasAltitude()) p.put("ele", loc.getAltitude());
            // Speed is converted from m/s to km/h, so 10 m/s is sent as 36.0.
            if (loc.hasSpeed()) p.put("speed", loc.getSpeed() * 3.6);
            String own = st.memberOwnEmoji();
            p.put("emoji", own != null ? own : "");
            p.put("show_bg", st.memberOwnShowBg() ? 1 : 0);
            int ownColor = st.memberOwnColor();
            // -1 means no own color is chosen. Otherwise only the low 24 bits are formatted as six
            // hex digits, so alpha is dropped: 0xFF00FF00 becomes "#00FF00".
            if (ownColor != -1) {
                p.put("color", String.format(Locale.US, "#%06X", ownColor & 0xFFFFFF));
            }

            synchronized (uploadQueue) {
                if (uploadQueue.size() >= QUEUE_CAP) uploadQueue.pollFirst();
                uploadQueue.addLast(p);
            }
        } catch (Exception ignored) {}

        // Runs even when this fix was not queued, so earlier fixes still get sent.
        maybeUpload();
    }

    /**
     * Sends the whole queue as one {"batch": [...]} post on a new thread. The uploading flag and
     * UPLOAD_INTERVAL_MS limit this to one post in flight and one attempt per 5 s.
     */
    private void maybeUpload() {
        if (uploading) return;
        if (System.currentTimeMillis() - lastUploadAttempt < UPLOAD_INTERVAL_MS) return;
        final List<JSONObject> batch;
        synchronized (uploadQueue) {
            if (uploadQueue.isEmpty()) return;
            // The batch is a copy, so fixes queued during the post stay in the queue for the next
            // batch.
            batch = new ArrayList<>(uploadQueue);
        }
        uploading = true;
        // Stamped before the post, so a failed attempt also waits the full interval before
        // retrying.
        lastUploadAttempt = System.currentTimeMillis();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("batch", new JSONArray(batch));
                ApiClient.postSync(this, "/positions", body);
                synchronized (uploadQueue) {
                    // The batch was copied from the head, so it is removed from the head after a
                    // successful post; entries that the cap has already dropped are passed over.
                    // The loop stops early if the queue runs empty.
                    for (int i = 0; i < batch.size() && !uploadQueue.isEmpty(); i++) {
                        // Example: the queue is [A,B,C] and the batch is [A,B,C]; during the post
                        // the cap drops A and D is appended. At i=0 the head B is not A; at i=1 B
                        // is polled; at i=2 C is polled. D remains.
                        if (uploadQueue.peekFirst() == batch.get(i)) uploadQueue.pollFirst();
                    }
                }
            } catch (ApiClient.ApiError e) {
                // API error — drop the batch so it is not retried
                synchronized (uploadQueue) {
                    for (int i = 0; i < batch.size() && !uploadQueue.isEmpty(); i++) {
                        if (uploadQueue.peekFirst() == batch.get(i)) uploadQueue.pollFirst();
                    }
                }
            } catch (Exception e) {
                // other failures keep the batch for retry
            } finally {
                // Clears the flag on every outcome, so the next fix can start another attempt.
                uploading = false;
            }
        }, "room-upload").start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        settings = new AppSettings(this);
        createNotificationChannel();

        // trip computer: stores + calibration, and restore an in-progress session
        // so a kill mid-trip recovers to within the last 10 s save.
        tripStore = new TripStore(new File(getFilesDir(), "trip"));
        // The odometer starts with the calibration percent stored in settings; setTripCalibration
        // keeps the two in step.
        odometer = new TripOdometer(settings.tripCalibration());
        trip = tripStore.loadSession();
        // Restarts the one-second UI tick for a restored session that was still running.
        if (trip != null && trip.running()) tripHandler.postDelayed(tripTick, 1000);

        // Restores auto-rec from settings, so background auto-rec continues after the service is
        // recreated.
        autoRecState          = settings.autoRecState();
        autoRecStartCreatedAt = settings.autoRecStartCreatedAt();
        autoRecEndCreatedAt   = settings.autoRecEndCreatedAt();
        autoRecEnteredStart   = settings.autoRecEnteredStart();

        // Reconcile the GPS registration with whatever trip state was restored.
        applyGpsRate();
    }

    // A single registration: 1s + 0m while a trip runs, otherwise 2s + 3m.
    // Re-registering swaps interval/distance tuning in place.
    private void applyGpsRate() {
        boolean fast = trip != null && trip.running();
        // Returns early when a registration already exists at the wanted rate.
        if (gpsRegistered && fast == gpsFast) return;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    fast ? GPS_TRIP_INTERVAL_MS : GPS_INTERVAL_MS,
                    fast ? GPS_TRIP_MIN_DIST_M : GPS_MIN_DIST_M,
                    locationListener);
            gpsRegistered = true;
            gpsFast = fast;
        } catch (SecurityException | IllegalArgumentException ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request re-evaluates the foreground state. START_STICKY lets the system
        // recreate the service, and onCreate then restores the trip and auto-rec.
        updateForegroundState();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        autoStopHandler.removeCallbacks(autoStopCheck);
        tripHandler.removeCallbacks(tripTick);
        if (tripStore != null) {
            // Saves a running session before flushing, so the next onCreate resumes it.
            if (trip != null && trip.running()) tripStore.saveSession(trip);
            tripStore.flush();
        }
        super.onDestroy();
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            isForeground = false;
        }
        // Location updates stop only here; an idle service that is still bound keeps receiving
        // fixes.
        locationManager.removeUpdates(locationListener);
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (Exception ignored) {}
            toneGenerator = null;
        }
    }

    // ── Callback ───────────────────────────────────────────────────────────────

    void setCallback(Callback cb) { this.callback = cb; }
    /**
     * With no callback set, checkProximity drives auto-rec and events reach the user only as
     * sounds and vibration.
     */
    void removeCallback() { this.callback = null; }

    // ── Recording control ──────────────────────────────────────────────────────

    void startRecording() {
        // Begins a new session and discards any earlier track points and distance.
        recState.start(System.currentTimeMillis());
        track.clear();
        trackDistanceM = 0f;
        ensureSticky();          // keep the service running for the session
        updateForegroundState(); // open the notification
    }

    void pauseRecording() {
        recState.pause(System.currentTimeMillis());
        // Updates the notification so it shows the pause prefix.
        if (isForeground) refreshNotification();
    }

    void resumeRecording() {
        recState.resume(System.currentTimeMillis());
        if (isForeground) refreshNotification();
    }

    void stopRecording() {
        autoStopHandler.removeCallbacks(autoStopCheck);
        recState.stop();
        updateForegroundState(); // close the notification
        stopSelfIfIdle();        // close when nothing else needs the service
    }

    boolean isRecording()       { return recState.isSessionOpen(); }
    boolean isPaused()          { return recState.isPaused(); }
    /**
     * Elapsed time comes from recState and is computed against the current wall clock.
     */
    long    getElapsedMs()      { return recState.elapsedMs(System.currentTimeMillis()); }
    int     getTrackSize()      { return track.size(); }
    float   getTrackDistanceM() { return trackDistanceM; }
    /**
     * Returns a copy, so the caller's list does not grow as fixes arrive.
     */
    List<Location> getTrackSnapshot() { return new ArrayList<>(track); }

    // ── Trip-computer control ──────────────────────────────────────────────────

    TripSession tripSession() { return trip; }
    TripStore tripStore() { return tripStore; }

    void tripStart(double originLat, double originLon) {
        // Reuses the existing session object when there is one and restarts it with the new
        // origin.
        if (trip == null) trip = new TripSession();
        trip.start(System.currentTimeMillis(), originLat, originLon);
        odometer.reset();
        // Saves at once and resets lastTripSaveMs, so handleTrip's 10 s throttle counts from the
        // start.
        tripStore.saveSession(trip);
        lastTripSaveMs = System.currentTimeMillis();
        // Removes any pending tick first, so repeated starts never run two tick chains.
        tripHandler.removeCallbacks(tripTick);
        tripHandler.postDelayed(tripTick, 1000);
        applyGpsRate(); // switch the single registration to 1s/0m
        ensureSticky();
        updateForegroundState();
        if (callback != null) callback.onTripUpdate();
    }

    /** End the session: archive it, then wipe the in-progress record. */
    void tripFinish() {
        tripHandler.removeCallbacks(tripTick);
        if (trip != null) {
            trip.finish(System.currentTimeMillis());
            tripStore.archive(trip);
        }
        // Deletes the in-progress record even when no session existed.
        tripStore.deleteSession();
        tripStore.flush();
        // Must be cleared before applyGpsRate and updateForegroundState, since both read trip to
        // choose the slow rate and to decide whether to stay foreground.
        trip = null;
        applyGpsRate(); // back to the 2s/3m registration
        updateForegroundState();
        stopSelfIfIdle();
        if (callback != null) callback.onTripUpdate();
    }

    /** Called after editing a live session: persist it and notify. */
    void tripChanged() {
        if (trip == null) return;
        // Also resets the save clock, so the next periodic save in handleTrip is a full 10 s away.
        tripStore.saveSession(trip);
        lastTripSaveMs = System.currentTimeMillis();
        if (callback != null) callback.onTripUpdate();
    }

    void setTripCalibration(double percent) {
        // Persisted for the next onCreate and applied to the live odometer when one exists.
        settings.setTripCalibration(percent);
        if (odometer != null) odometer.setCalibrationPercent(percent);
    }

    // ── Trip accounting (per fix, only while a session runs) ───────────────────

    private void handleTrip(Location loc) {
        if (trip == null || !trip.running() || odometer == null) return;
        // TripOdometer works on the elapsedRealtime clock, so the fix time is
        // taken on that clock (fixElapsed) and mapped to wall clock (tsWall)
        // for the session.
        long nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        long fixElapsed = loc.getElapsedRealtimeNanos() / 1_000_000L;
        // Falls back to now when the fix has no elapsed timestamp (0) or one that lies in the
        // future.
        if (fixElapsed <= 0 || fixElapsed > nowElapsed) fixElapsed = nowElapsed;
        // Example: nowWall 1,000,000, nowElapsed 50,000 and fixElapsed 49,200 give tsWall 999,200.
        long tsWall = nowWall - (nowElapsed - fixElapsed);    // fix time, wall clock

        // Speed is trusted only from fixes accurate to 25 m or better.
        boolean accuracyOk = loc.hasAccuracy() && loc.getAccuracy() <= 25f;
        boolean changed = false;

        if (loc.hasAccuracy()) {
            // Every fix that has an accuracy goes to the odometer, which returns the metres to
            // credit; 0 or less adds nothing.
            double dM = odometer.accept(loc.getLatitude(), loc.getLongitude(),
                    loc.getAccuracy(), loc.getSpeed(), loc.hasSpeed(), fixElapsed);
            if (dM > 0) {
                // The odometer reports the interval start on the elapsed clock;
                // map it to wall clock the same way as the fix time.
                long tsFrom = nowWall - (nowElapsed - odometer.lastDeltaFromMs());
                trip.onMoved(dM, loc.getLatitude(), loc.getLongitude(), tsFrom, tsWall);
                changed = true;
                // Altitude is recorded only on fixes that added distance.
                if (loc.hasAltitude()) trip.onAltitude(loc.getAltitude());
            }
        }
        // Speeds above 70 m/s (252 km/h) are discarded; the rest go to the session in km/h, so 20
        // m/s becomes 72.
        if (accuracyOk && loc.hasSpeed() && loc.getSpeed() <= 70.0) {
            trip.onSpeed(loc.getSpeed() * 3.6);
        }

        if (changed && callback != null) callback.onTripUpdate();
        // Saves only on fixes that moved, and at most every TRIP_SAVE_INTERVAL_MS.
        if (changed && nowWall - lastTripSaveMs >= TRIP_SAVE_INTERVAL_MS) {
            tripStore.saveSession(trip);
            lastTripSaveMs = nowWall;
        }
    }

    // ── Checkpoint management ──────────────────────────────────────────────────

    void addCheckpoint(CheckpointData cp)  { checkpoints.add(cp); }
    /**
     * Out-of-range indices are ignored. Removal shifts the indices that later callbacks report.
     */
    void removeCheckpoint(int i)           { if (i >= 0 && i < checkpoints.size()) checkpoints.remove(i); }
    void clearCheckpoints()                { checkpoints.clear(); }
    /**
     * Read-only view of the live list, so it reflects later adds and removals.
     */
    List<CheckpointData> getCheckpoints()  { return Collections.unmodifiableList(checkpoints); }

    void setAutoRec(int state, long startCA, long endCA, boolean entered) {
        autoRecState          = state;
        autoRecStartCreatedAt = startCA;
        autoRecEndCreatedAt   = endCA;
        autoRecEnteredStart   = entered;
        // Persisted at once, so onCreate restores the same auto-rec after the service is
        // recreated.
        settings.setAutoRecState(state, startCA, endCA, entered);
        if (isForeground) refreshNotification();
    }

    // Called when the app leaves the foreground: keeps the service running;
    // auto-rec is driven here while no callback is set.
    void armForBackground() {
        if (isActive()) ensureSticky(); // a started service must enter the foreground
        updateForegroundState();
    }

    // Foreground resume: auto-rec is reset and no longer driven by the service.
    void disarmFromBackground() {
        // Clears the in-memory and stored auto-rec state in one step.
        autoRecState        = 0;
        autoRecEnteredStart = false;
        settings.setAutoRecState(0, 0, 0, false);
        updateForegroundState();
        stopSelfIfIdle();
    }

    int getAutoRecState()        { return autoRecState; }
    boolean isAutoRecEnteredStart() { return autoRecEnteredStart; }

    /**
     * Consumes the auto-rec track once. The in-memory copy is preferred and the file copy is then
     * deleted; otherwise the file is read, and reading deletes it. Returns null when neither
     * exists.
     */
    List<Location> takePendingGpxTrack() {
        List<Location> t = pendingGpxTrack;
        pendingGpxTrack = null;
        if (t == null) t = readPendingTrackFile();
        else new File(getFilesDir(), "pending_track.bin").delete();
        return t;
    }

    private static final String PENDING_TRACK_FILE = "pending_track.bin";

    private void writePendingTrackFile() {
        // An empty track writes nothing.
        if (track.isEmpty()) return;
        try {
            File f = new File(getFilesDir(), PENDING_TRACK_FILE);
            try (DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(f))) {
                // Layout: an int point count, then per point the latitude, longitude, an altitude
                // flag, the altitude only when the flag is set, and the time.
                out.writeInt(track.size());
                for (Location loc : track) {
                    out.writeDouble(loc.getLatitude());
                    out.writeDouble(loc.getLongitude());
                    out.writeBoolean(loc.hasAltitude());
                    if (loc.hasAltitude()) out.writeDouble(loc.getAltitude());
                    out.writeLong(loc.getTime());
                }
            }
        } catch (Exception ignored) {}
    }

    private List<Location> readPendingTrackFile() {
        File f = new File(getFilesDir(), PENDING_TRACK_FILE);
        if (!f.exists()) return null;
        try (DataInputStream in = new DataInputStream(
                new FileInputStream(f))) {
            // Reads fields in the same order they were written. Any read failure returns null, and
            // the finally block deletes the file either way, so a broken file is not read twice.
            int n = in.readInt();
            List<Location> pts = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Restored points carry only position, optional altitude and time, under the "gps"
                // provider name.
                Location loc = new Location("gps");
                loc.setLatitude(in.readDouble());
                loc.setLongitude(in.readDouble());
                if (in.readBoolean()) loc.setAltitude(in.readDouble());
                loc.setTime(in.readLong());
                pts.add(loc);
            }
            return pts;
        } catch (Exception e) {
            return null;
        } finally {
            f.delete();
        }
    }

    // ── Location listener ──────────────────────────────────────────────────────

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The activity sees every fix, including fixes that no recording or trip uses.
            if (callback != null) callback.onLocationUpdate(location);

            checkProximity(location);
            checkGateCrossings(location);
            // Must follow checkGateCrossings, which tests the segment from the previous fix to
            // this one.
            prevLocation = location;

            // Trip computer before track recording: it has its own rejection and
            // must not be gated by the track-recording interval/start logic below.
            handleTrip(location);
            queueForRoom(location);

            if (recState.shouldAddPoint()) {
                int minDist = settings.gpsIntervalMeters();
                // The first point is always kept. Later points are compared with the last kept
                // point, so short steps build up. With minDist 5, a fix 4 m away is skipped and a
                // later one 6 m away is kept.
                boolean addPoint = track.isEmpty() || location.distanceTo(track.get(track.size() - 1)) >= minDist;

                if (addPoint) {
                    if (!track.isEmpty()) trackDistanceM += location.distanceTo(track.get(track.size() - 1));
                    track.add(location);
                    lastTrackPointMs = System.currentTimeMillis();
                    if (callback != null) callback.onTrackPoint(location);

                    int mins = settings.autoStopMinutes();
                    if (mins > 0) {
                        autoStopHandler.removeCallbacks(autoStopCheck);
                        // Re-posting replaces the pending check. The extra 5 s lets the check run
                        // just after the silence threshold is reached.
                        autoStopHandler.postDelayed(autoStopCheck, mins * 60_000L + 5_000L);
                    }
                }
            }

            // Refreshes the notification on every fix so elapsed time and distance stay current.
            if (isForeground) refreshNotification();
        }

        @Override public void onStatusChanged(String p, int s, Bundle e) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
    };

    // ── Proximity alerts ───────────────────────────────────────────────────────

    private void checkProximity(Location location) {
        // A one-element array reused for Location.distanceBetween's output.
        float[] dist = new float[1];
        for (int i = 0; i < checkpoints.size(); i++) {
            CheckpointData cp = checkpoints.get(i);
            // Disabled or hidden checkpoints are skipped, so their stored zone stays as it was.
            if (!cp.radiusEnabled || cp.hidden) continue;

            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    cp.lat, cp.lon, dist);

            // Nearest approach while inside the main zone.
            if (dist[0] <= cp.radiusMeters
                    && (cp.minDistanceM < 0 || dist[0] < cp.minDistanceM)) {
                // A negative minDistanceM means no approach has been recorded yet.
                cp.minDistanceM = dist[0];
            }

            boolean inMain = dist[0] <= cp.radiusMeters;
            // The deep zone is the inner half of the radius; with a 100 m radius it starts at 50
            // m.
            boolean inDeep = dist[0] <= cp.radiusMeters * 0.5f;
            int newZone = inDeep ? ZONE_DEEP : inMain ? ZONE_INNER : ZONE_OUTSIDE;
            int oldZone = cp.proximityZone;
            if (newZone == oldZone) continue;

            cp.proximityZone = newZone;
            // Jumping straight from outside to deep fires the entry alerts and then the deep
            // alerts in the same fix.
            if (oldZone == ZONE_OUTSIDE && newZone >= ZONE_INNER) {
                cp.taken = true; // first contact marks the checkpoint as taken
                if (cp.alertEntry) playEntry();
                if (callback != null) callback.onCheckpointEntry(i, cp.title);
                if (newZone == ZONE_DEEP) {
                    if (cp.alertDeep) playDeep();
                    if (callback != null) callback.onCheckpointDeep(i, cp.title);
                }
            } else if (oldZone == ZONE_INNER && newZone == ZONE_DEEP) {
                if (cp.alertDeep) playDeep();
                if (callback != null) callback.onCheckpointDeep(i, cp.title);
            } else if (oldZone >= ZONE_INNER && newZone == ZONE_OUTSIDE) {
                if (cp.alertExit) playExit();
                if (callback != null) callback.onCheckpointExit(i, cp.title);
            }
        }

        // Auto-rec runs only while no activity callback is attached.
        if (autoRecState != 0 && callback == null) {
            if (autoRecState == 1) {
                // Recording starts when the user leaves the start zone after entering it.
                CheckpointData start = findByCreatedAt(autoRecStartCreatedAt);
                if (start != null) {
                    if (start.proximityZone > ZONE_OUTSIDE && !autoRecEnteredStart) {
                        autoRecEnteredStart = true;
                        settings.setAutoRecState(autoRecState, autoRecStartCreatedAt,
                                autoRecEndCreatedAt, true);
                    }
                    // Being marked as entered requires being inside the zone, so leaving can only
                    // be detected on a later fix.
                    if (autoRecEnteredStart && start.proximityZone == ZONE_OUTSIDE) {
                        autoRecState = 2;
                        settings.setAutoRecState(autoRecState, autoRecStartCreatedAt,
                                autoRecEndCreatedAt, true);
                        startRecording();
                    }
                }
            } else if (autoRecState == 2) {
                CheckpointData end = findByCreatedAt(autoRecEndCreatedAt);
                // The end checkpoint must be inside its zone; a missing end checkpoint leaves
                // auto-rec waiting.
                if (end == null || end.proximityZone <= ZONE_OUTSIDE) return;
                boolean allTaken = true;
                for (CheckpointData cp : checkpoints) {
                    // Checks the taken flags set by proximity or gates on every other checkpoint,
                    // hidden ones included; only the end checkpoint is exempt.
                    if (cp.createdAt != end.createdAt && !cp.taken) { allTaken = false; break; }
                }
                if (allTaken) {
                    // Copied before stopRecording and also written to a file, so
                    // takePendingGpxTrack still finds it after the service is recreated.
                    pendingGpxTrack = new ArrayList<>(track);
                    writePendingTrackFile();
                    autoRecState        = 0;
                    autoRecEnteredStart = false;
                    settings.setAutoRecState(0, 0, 0, false);
                    stopRecording();
                }
            }
        }
    }

    // ── Gate crossing detection ────────────────────────────────────────────────

    private void checkGateCrossings(Location cur) {
        // The first fix only sets prevLocation, so no crossing can be detected from it.
        if (prevLocation == null) return;

        // Each gate is a pair of checkpoints linked by gateMateCreatedAt;
        // a pair is checked once.
        Set<Long> processed = new HashSet<>();
        for (int i = 0; i < checkpoints.size(); i++) {
            CheckpointData a = checkpoints.get(i);
            // A gateMateCreatedAt of 0 marks a checkpoint that is not part of a gate.
            if (a.gateMateCreatedAt == 0) continue;
            if (a.hidden) continue;
            if (processed.contains(a.createdAt)) continue;

            CheckpointData b = findByCreatedAt(a.gateMateCreatedAt);
            if (b == null) continue;
            if (b.hidden) continue;
            // Both ends are marked, so the mate's own turn in the loop is skipped.
            processed.add(a.createdAt);
            processed.add(b.createdAt);

            // Movement segment vs gate line, with longitude as x and latitude as y.
            double px1 = prevLocation.getLongitude(), py1 = prevLocation.getLatitude();
            double px2 = cur.getLongitude(),          py2 = cur.getLatitude();
            double gx1 = a.lon, gy1 = a.lat;
            double gx2 = b.lon, gy2 = b.lat;

            // Crossing is strict, so touching an endpoint or moving along the gate line does not
            // count.
            if (!segmentsIntersect(px1, py1, px2, py2, gx1, gy1, gx2, gy2)) continue;

            // Direction check: the previous fix must lie on the expected side of
            // the line a→b — on the right for gateSide 1, otherwise on the left.
            boolean correct = true;
            if (a.gateDirectional && a.gateSide != 0) {
                double ex = gx2 - gx1, ey = gy2 - gy1;
                double ux = px1 - gx1, uy = py1 - gy1;
                // cross > 0 puts the previous fix to the left of a→b. Example: a=(0,0), b=(0,1)
                // and prev=(-1,0.5) give ex=0, ey=1, ux=-1, uy=0.5, so cross = 0·0.5 − 1·(−1) = 1,
                // which is left.
                double cross = ex * uy - ey * ux;
                boolean prevOnLeft = cross > 0;
                boolean expectedPrevLeft = (a.gateSide != 1);
                correct = (prevOnLeft == expectedPrevLeft);
            }

            int ai = i;
            // Index of the mate at call time, reported alongside a's index.
            int bi = checkpoints.indexOf(b);

            if (correct) {
                a.taken = b.taken = true;
                // A correct crossing sounds only when either end has entry alerts on; a
                // wrong-direction crossing always plays its alert.
                if (a.alertEntry || b.alertEntry) playGateCross();
                if (callback != null) callback.onGateCrossed(ai, bi, a.title, b.title, true);
            } else {
                playGateWrongDirection();
                if (callback != null) callback.onGateCrossed(ai, bi, a.title, b.title, false);
            }
        }
    }

    private CheckpointData findByCreatedAt(long createdAt) {
        // Returns the first checkpoint with a matching key, or null.
        for (CheckpointData cp : checkpoints) if (cp.createdAt == createdAt) return cp;
        return null;
    }

    /**
     * Each segment's endpoints must lie strictly on opposite sides of the other segment's line.
     */
    private static boolean segmentsIntersect(
            double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4
    ) {
        double d1 = crossSign(x3, y3, x4, y4, x1, y1);
        double d2 = crossSign(x3, y3, x4, y4, x2, y2);
        double d3 = crossSign(x1, y1, x2, y2, x3, y3);
        double d4 = crossSign(x1, y1, x2, y2, x4, y4);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
            && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static double crossSign(double ax, double ay, double bx, double by, double cx, double cy) {
        // The z component of (b−a)×(c−a), which is positive when c lies to the left of a→b.
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    // ── Sound ──────────────────────────────────────────────────────────────────

    private ToneGenerator toneGen() {
        // Defaults to full volume without settings, and rebuilds the generator whenever the
        // configured volume changes.
        int vol = settings != null ? settings.soundVolume() : 100;
        if (toneGenerator == null || vol != currentVolume100) {
            if (toneGenerator != null) {
                try { toneGenerator.release(); } catch (Exception ignored) {}
            }
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, vol);
            currentVolume100 = vol;
        }
        return toneGenerator;
    }

    private void play(int ev) {
        if (settings == null) return;
        int profile = settings.soundProfile();
        // The profile index comes straight from settings and picks the SOUND_TONES row.
        int tone    = SOUND_TONES[profile][ev];
        int dur     = SOUND_DUR[ev];
        try { toneGen().startTone(tone, dur); } catch (Exception ignored) {}
    }

    /**
     * Plays the tone for the given event without vibration, for the user to hear a sample.
     */
    void playSampleTone(int ev) { play(ev); }
    private void playGateCross()        { play(EV_GATE);  vibrate(250); }
    private void playGateWrongDirection() { play(EV_WRONG); vibrate(500); }
    private void playEntry()            { play(EV_ENTRY); vibrate(200); }
    private void playDeep()             { play(EV_DEEP);  vibrate(400); }
    private void playExit()             { play(EV_EXIT);  vibrate(100); }

    private void vibrate(int ms) {
        // Skipped without error when no vibrator service is returned.
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // ── Foreground notification ────────────────────────────────────────────────

    private static final String CHANNEL_ID_TRACKING = CHANNEL_ID;

    /**
     * Tracks whether startForeground has been called and not yet undone, so stopForeground runs
     * only once.
     */
    private boolean isForeground = false;

    private void updateForegroundState() {
        if (isActive()) {
            // Calling startForeground again while already foreground also replaces the
            // notification content.
            startForeground(NOTIF_ID, buildNotification());
            isForeground = true;
        } else if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            isForeground = false;
        }
    }

    private void createNotificationChannel() {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID_TRACKING, "Активная работа", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Показывается только при записи трека или трансляции позиций");
        getSystemService(NotificationManager.class).createNotificationChannel(ch);

        // The chat notification channels are set up here as well.
        TortaVanMessagingService.ensureChatChannels(
                getSystemService(NotificationManager.class));
    }

    private Notification buildNotification() {
        // Tapping the notification opens MainActivity.
        PendingIntent tap = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        String body;
        // The body follows a fixed priority: recording, then a running trip, then auto-rec state,
        // and finally room sharing.
        if (recState.isSessionOpen()) {
            long ms = recState.elapsedMs(System.currentTimeMillis());
            long h   = ms / 3_600_000;
            long min = (ms % 3_600_000) / 60_000;
            // Example: 3,725,000 ms gives h=1 and min=2, so hours and minutes are shown; 125,000
            // ms gives 2 minutes and "05" seconds.
            long sec = (ms % 60_000) / 1_000;
            String time = h > 0
                    ? String.format(Locale.US, "%d ч %d мин", h, min)
                    : String.format(Locale.US, "%d мин %02d с", min, sec);
            // Under 1 km the distance shows whole metres (999), otherwise one decimal in km
            // (1234.5 becomes 1.2).
            String dist = trackDistanceM < 1000
                    ? String.format(Locale.US, "%.0f м", trackDistanceM)
                    : String.format(Locale.US, "%.1f км", trackDistanceM / 1000);
            String prefix = recState.isPaused() ? "Пауза  ·  " : "";
            String pts = "  ·  " + track.size() + " точек";
            body = prefix + time + "  ·  " + dist + pts;
        } else if (trip != null && trip.running()) {
            // Three decimals with a comma separator, so 12,345 m is shown as "12,345".
            body = "Трип-компьютер  ·  "
                    + String.format(Locale.US, "%.3f",
                            trip.totalM() / 1000.0).replace('.', ',') + " км";
        } else if (autoRecState == 1) {
            body = "Ожидание входа в стартовую зону";
        } else if (autoRecState == 2) {
            body = "Маршрут активен";
        } else {
            body = "Трансляция позиций в комнату";
        }

        return new Notification.Builder(this, CHANNEL_ID_TRACKING)
                .setContentTitle("TortaVan")
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
    }

    private void refreshNotification() {
        // Reuses NOTIF_ID, so this replaces the foreground notification in place.
        getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification());
    }

    // ── Lifetime helpers ───────────────────────────────────────────────────────

    /** Re-evaluate after the room-sharing toggle changes (foreground or not). */
    void refreshStatusNotification() {
        if (isActive()) ensureSticky(); // a running service is required
        updateForegroundState();        // drops the notification once idle
        stopSelfIfIdle();
    }

    // Starts the service as a foreground service so it keeps running while
    // there is a reason to (session / sharing / auto-rec / trip). The
    // notification is shown/hidden separately based on isActive().
    private void ensureSticky() {
        // The start request reaches onStartCommand, which runs updateForegroundState. Exceptions
        // from the request are swallowed.
        try {
            Context ctx = getApplicationContext();
            ctx.startForegroundService(new Intent(ctx, TrackingService.class));
        } catch (Exception ignored) {}
    }

    // Stops the service once nothing needs it.
    private void stopSelfIfIdle() {
        // Runs only after updateForegroundState has had a chance to drop the notification.
        if (!isActive()) stopSelf();
    }

    // ── Callback interface ─────────────────────────────────────────────────────

    interface Callback {
        /**
         * Indices in these callbacks are positions in the checkpoint list at the time of the call.
         */
        void onLocationUpdate(Location loc);
        void onTrackPoint(Location loc);
        void onTripUpdate();
        void onCheckpointEntry(int idx, String title);
        void onCheckpointDeep(int idx, String title);
        void onCheckpointExit(int idx, String title);
        void onGateCrossed(int idxA, int idxB, String titleA, String titleB, boolean correct);
        void onStatus(String msg);
    }

    class LocalBinder extends Binder {
        /**
         * Returns the running service instance, so a bound activity calls its methods directly.
         */
        TrackingService getService() { return TrackingService.this; }
    }
}
