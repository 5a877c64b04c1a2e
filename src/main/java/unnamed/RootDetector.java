/*
 * When initialized, start runs isRootUser inside execute and passes the resulting ThreatState to
 * report; its first field is false when the process runs as root. report passes this threat's
 * progress bit to the callback's report model, if present, before reportThreat. isEnabled follows
 * whether the callback's current reaction code is valid.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

/**
 * Root check: the app's own process runs with the root user id (Process.ROOT_UID).
 */
public class RootDetector extends BaseHandler {
    /** This threat's own progress bit; the other seven reporting bases hold 1, 2, 4, 8, 16, 64 and 128. */
    public static final int PROGRESS_FLAG = 32;

    public final ThreatCallback callback;

    public RootDetector(EventTracker tracker, BitBuffer settings, ThreatCallback callback) {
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

    @Override
    public void initialize(Context context) {
        start(context);
    }

    public void start(Context context) {
        report(execute(() -> new ThreatState(!isRootUser(), true, true)));
    }

    public final boolean isRootUser() {
        int uid = Process.myUid();
        // Only a uid equal to ROOT_UID counts. That uid is then stored as text under rootUserTag
        // as evidence.
        if (uid == Process.ROOT_UID) {
            storeValue(StringTable.rootUserTag, String.valueOf(uid));
            return true;
        }
        return false;
    }

    public void report(ThreatState state) {
        ResultHolder.ProgressListener progressListener = this.callback.getReportModel();
        if (progressListener != null) {
            progressListener.onProgress(PROGRESS_FLAG);
        }
        reportThreat(callback, StringTable.rootUserTag, StringTable.rootUserTag, StringTable.rootUserTag, state);
    }
}
