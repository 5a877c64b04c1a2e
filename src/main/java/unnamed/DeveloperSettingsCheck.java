/*
 * When initialized, reads two Settings.Global switches and reports them together in one
 * ThreatState. Its first two fields are true when the matching switch is off. isSettingOn records
 * the name of each switch it finds on, before report hands the state to reportThreat.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * Developer settings check, the Settings.Global sibling of SecureSettingCheck: developer options turned on, and
 * USB debugging turned on.
 */
public class DeveloperSettingsCheck extends BaseHandler {
    public final ThreatCallback callback;

    public DeveloperSettingsCheck(EventTracker tracker, ThreatCallback callback) {
        super(tracker);
        this.callback = callback;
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
        start(context);
    }

    public void start(Context context) {
        // The negations turn "switch on" into a failing field. For example, developer options on
        // and USB debugging off give (false, true, true).
        report(execute(() -> new ThreatState(!isSettingOn(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
                !isSettingOn(context, Settings.Global.ADB_ENABLED), true)));
    }

    public final boolean isSettingOn(Context context, String name) {
        // A setting that was never written reads as the default 0, so it counts as off.
        boolean on = Settings.Global.getInt(context.getContentResolver(), name, 0) == 1;
        if (on) {
            storeValue(SyncHandler.DECODED_STRING, name);
        }
        return on;
    }

    public void report(ThreatState state) {
        reportThreat(callback, SyncHandler.DECODED_STRING, SyncHandler.DECODED_STRING, SyncHandler.DECODED_STRING, state);
    }
}
