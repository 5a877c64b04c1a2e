package unnamed;

/**
 * Reporting base of RootChecker, built as SettingsPageBase is: the reaction code decides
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
        reportThreat(callback, ResultReporter.DECODED_TEXT, ResultReporter.DECODED_TEXT, ResultReporter.DECODED_TEXT, state);
    }
}
