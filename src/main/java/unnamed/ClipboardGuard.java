package unnamed;

import android.content.Context;

/**
 * The twin of DailyCheckTask on KeyValueStore's second counter set: an event that the app signals (through
 * SecurityFacade.start) is reported as a threat each time, and recorded at most MAX_ENTRIES times a day.
 */
public class ClipboardGuard extends BaseHandler {
    public final ThreatCallback callback;
    public final KeyValueStore store;

    public ClipboardGuard(EventTracker tracker, ThreatCallback callback, KeyValueStore store) {
        super(tracker);
        this.callback = callback;
        this.store = store;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void initialize(Context context) {

    }

    public void stop() {
        long timestamp = System.currentTimeMillis();
        Long lastTimestamp = store.readTimestamp();
        if (lastTimestamp != null && timestamp - lastTimestamp > DailyCheckTask.ONE_DAY_MILLIS) {
            store.resetFlag();
        }
        if (store.readSecondCounter() < DailyCheckTask.MAX_ENTRIES) {
            store.bumpCounter();
            storeValue(DailyCheckTask.STORAGE_KEY);
        }
        report(new ThreatState(false, true, true));
    }

    public void report(ThreatState state) {
        reportThreat(callback, DailyCheckTask.STORAGE_KEY, DailyCheckTask.STORAGE_KEY, DailyCheckTask.STORAGE_KEY, state);
    }
}
