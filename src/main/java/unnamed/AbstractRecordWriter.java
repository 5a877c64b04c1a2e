package unnamed;

/**
 * Reporting base of TrueTimeGuard, built as SyncHandler and SettingsPageBase are: the reaction code decides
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
        this.callback.reportCode(this.callback.getStatus().getCode());
        reportState(SettingsPageBase.DEFAULT_TAG, state);
        if (state.isIncomplete()) {
            writeCode(SettingsPageBase.DEFAULT_KEY, this.callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            this.callback.reportError(this.callback.getStatus().getCode(), SettingsPageBase.DEFAULT_TAG);
        }
    }
}
