package com.tortavan;

/** Статус присутствия участника комнаты по двум сигналам: возрасту последней геопозиции
 *  и возрасту последнего подтверждения присутствия. */
final class RoomPresence {

    private RoomPresence() {}

    /** Период сигнала присутствия; подтверждение младше этого считается свежим. */
    static final long HEARTBEAT_MS = 120_000L;

    /** Геопозиция младше этого — участник онлайн. */
    static final long ONLINE_MS = HEARTBEAT_MS * 3 / 4;

    /** Геопозиция старше этого — уже не считается даже устаревшей. */
    static final long STALE_MS = 300_000L;

    /**
     * ONLINE_MS is 90 s. OFFLINE_KNOWN means a presence confirmation was seen at some time;
     * OFFLINE_UNKNOWN means none ever was.
     */
    enum Level { ONLINE, STALE, NO_GPS, OFFLINE_KNOWN, OFFLINE_UNKNOWN }

    static final class Result {
        final Level level;
        /** Возраст геопозиции; Long.MAX_VALUE — координат не было ни разу. */
        final long posAge;
        /** Возраст последнего подтверждения присутствия; Long.MAX_VALUE — не было ни разу. */
        final long seenAge;
        Result(Level level, long posAge, long seenAge) {
            this.level = level; this.posAge = posAge; this.seenAge = seenAge;
        }
    }

    /** Чистая функция. Если участник не делится позицией (или позиции скрыты), статус
     *  определяется только по подтверждению присутствия. */
    static Result compute(boolean sharing, boolean positionsHidden, long lastPosTs, long lastSeenTs, long serverTime) {
        // A timestamp of 0 or less means "never" and becomes Long.MAX_VALUE, which fails every
        // threshold. Future timestamps clamp to age 0.
        long posAge = lastPosTs > 0 ? Math.max(0, serverTime - lastPosTs) : Long.MAX_VALUE;
        long seenAge = lastSeenTs > 0 ? Math.max(0, serverTime - lastSeenTs) : Long.MAX_VALUE;
        // Hidden or unshared positions ignore posAge for the level but still return it.
        if (!sharing || positionsHidden) {
            if (seenAge < HEARTBEAT_MS) return new Result(Level.ONLINE, posAge, seenAge);
            if (lastSeenTs > 0) return new Result(Level.OFFLINE_KNOWN, posAge, seenAge);
            return new Result(Level.OFFLINE_UNKNOWN, posAge, seenAge);
        }
        // Позицией делится: сначала смотрим на свежесть геопозиции, затем — на подтверждение
        // присутствия (клиент жив, но GPS не ловится).
        if (posAge < ONLINE_MS) return new Result(Level.ONLINE, posAge, seenAge);
        // A position between 90 s and 5 min old is STALE even when the presence confirmation is
        // fresh.
        if (posAge < STALE_MS) return new Result(Level.STALE, posAge, seenAge);
        if (seenAge < HEARTBEAT_MS) return new Result(Level.NO_GPS, posAge, seenAge);
        if (lastSeenTs > 0) return new Result(Level.OFFLINE_KNOWN, posAge, seenAge);
        return new Result(Level.OFFLINE_UNKNOWN, posAge, seenAge);
    }
}
