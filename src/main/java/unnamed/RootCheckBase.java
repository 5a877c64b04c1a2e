package unnamed;

/**
 * Reporting base of RootChecker, built as SyncHandler and SettingsPageBase are: the reaction code decides
 * whether the check runs before the startup latch opens.
 */
public abstract class RootCheckBase extends BaseHandler {
    public final ThreatCallback callback;

    public RootCheckBase(EventTracker tracker, ThreatCallback callback) {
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

    public void report(ThreatState state) {
        this.callback.reportCode(this.callback.getStatus().getCode());
        reportState(ResultReporter.DECODED_TEXT, state);
        if (state.isIncomplete()) {
            writeCode(ResultReporter.DECODED_TEXT, this.callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            this.callback.reportError(this.callback.getStatus().getCode(), ResultReporter.DECODED_TEXT);
        }
    }
}
