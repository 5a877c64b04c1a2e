package unnamed;

/**
 * Reporting base of LocationSpoofDetector, built as SyncHandler and SettingsPageBase are: the reaction code decides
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
        this.callback.reportCode(this.callback.getStatus().getCode());
        reportState(LocationSpoofDetector.LOG_TAG, state);
        if (state.isIncomplete()) {
            writeCode(LocationSpoofDetector.LOG_TAG, this.callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            this.callback.reportError(this.callback.getStatus().getCode(), LocationSpoofDetector.LOG_TAG);
        }
    }
}
