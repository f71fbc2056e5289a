package com.tortavan;

/**
 * Состояние записи трека: запись, пауза, остановка.
 * Чистая state-machine без Android; учитывает накопленное время пауз.
 */
public final class TrackRecordingState {

    public enum Phase { STOPPED, RECORDING, PAUSED }

    /**
     * A new instance starts STOPPED, and elapsedMs stays meaningful only after start.
     */
    private Phase phase = Phase.STOPPED;
    private long recordingStartMs;
    private long pausedDurationMs;
    private long pauseStartedAtMs;

    /** Новая запись; сбрасывает накопленные паузы. Работает из любого состояния. */
    public void start(long nowMs) {
        phase = Phase.RECORDING;
        recordingStartMs = nowMs;
        pausedDurationMs = 0L;
        // pauseStartedAtMs is meaningful only while PAUSED; otherwise it is 0.
        pauseStartedAtMs = 0L;
    }

    /** Пауза. Вне записи — молча no-op. */
    public void pause(long nowMs) {
        if (phase != Phase.RECORDING) return;
        phase = Phase.PAUSED;
        pauseStartedAtMs = nowMs;
    }

    /** Возобновление с паузы. */
    public void resume(long nowMs) {
        if (phase != Phase.PAUSED) return;
        // For example, a pause from 10000 to 25000 adds 15000 ms.
        pausedDurationMs += nowMs - pauseStartedAtMs;
        pauseStartedAtMs = 0L;
        phase = Phase.RECORDING;
    }

    public void stop() {
        // Stopping from PAUSED does not add the open pause to pausedDurationMs.
        phase = Phase.STOPPED;
    }

    public Phase phase() {
        return phase;
    }

    /** Точка добавляется только во время записи, на паузе — нет. */
    public boolean shouldAddPoint() {
        return phase == Phase.RECORDING;
    }

    public boolean isSessionOpen() {
        return phase != Phase.STOPPED;
    }

    public boolean isPaused() {
        return phase == Phase.PAUSED;
    }

    /** Чистое время записи: всё с момента старта минус накопленные паузы (текущая пауза — тоже не считается). */
    public long elapsedMs(long nowMs) {
        long pausedTotal = pausedDurationMs + (phase == Phase.PAUSED ? nowMs - pauseStartedAtMs : 0L);
        // For example, start 0, now 60000 and paused 20000 give 40000. The result is clamped to 0
        // if nowMs is before the start.
        return Math.max(0L, nowMs - recordingStartMs - pausedTotal);
    }
}
