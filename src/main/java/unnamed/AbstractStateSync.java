package unnamed;

/**
 * Reporting base of WifiSecurityChecker, built as SettingsPageBase is: the reaction code decides
 * whether the check runs before the startup latch opens.
 */
public abstract class AbstractStateSync extends BaseHandler {
    public final ThreatCallback callback;

    public AbstractStateSync(EventTracker tracker, ThreatCallback callback) {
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

    public void applyChanges(ThreatState state) {
        reportThreat(callback, WifiSecurityChecker.literalOne, WifiSecurityChecker.literalTwo, WifiSecurityChecker.literalThree, state);
    }
}
