package unnamed;

/**
 * Reporting base of TrueTimeGuard, built as SettingsPageBase is: the reaction code decides
 * whether the check runs before the startup latch opens.
 */
public abstract class AbstractRecordWriter extends BaseHandler {
    public final ThreatCallback callback;

    public AbstractRecordWriter(EventTracker tracker, ThreatCallback callback) {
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

    public void apply(ThreatState state) {
        reportThreat(callback, SettingsPageBase.DEFAULT_TAG, SettingsPageBase.DEFAULT_KEY, SettingsPageBase.DEFAULT_TAG, state);
    }
}
