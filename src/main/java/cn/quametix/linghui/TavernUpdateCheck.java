package cn.quametix.linghui;

/**
 * Throttles tavern update checks. Times are SystemClock.elapsedRealtime milliseconds.
 */
final class TavernUpdateCheck {
    static final long INTERVAL = 6L * 60L * 60L * 1000L;
    /** After a failed check the next one may come sooner. */
    static final long RETRY = 15L * 60L * 1000L;

    private boolean running;
    private boolean checked;
    private boolean failed;
    private long finished;

    /**
     * False while a check runs and, unless forced, until the interval since the last check has
     * passed. Otherwise the check is marked running.
     */
    synchronized boolean start(long now, boolean force) {
        if (running || !force && checked && now - finished < (failed ? RETRY : INTERVAL)) return false;
        running = true;
        return true;
    }

    synchronized void finish(long now, boolean succeeded) {
        running = false;
        checked = true;
        failed = !succeeded;
        finished = now;
    }
}
