package unnamed;

/**
 * Reporting base of LocationSpoofDetector, built as SettingsPageBase is: the reaction code decides
 * whether the check runs before the startup latch opens.
 */
public abstract class AbstractRecordEditor extends BaseHandler {
    public final ThreatCallback callback;

    public AbstractRecordEditor(EventTracker tracker, ThreatCallback callback) {
        super(tracker);
        this.callback = callback;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return isCodeValid(callback.getStatus().getCode());
    }

    public void audit(ThreatState state) {
        reportThreat(callback, LocationSpoofDetector.LOG_TAG, LocationSpoofDetector.LOG_TAG, LocationSpoofDetector.LOG_TAG, state);
    }
}
