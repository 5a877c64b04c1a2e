/*
 * Sends one DebugDetector result. handle first passes this threat's progress bit to the callback's
 * report model, when one is set. It then hands the state to reportThreat, with SecurityCheck.TAG
 * in all three tag places.
 */
package unnamed;

/**
 * Reporting base of DebugDetector, built as EncodedRequestHandler is, with this threat's own progress bit.
 */
public abstract class DebugDetectorBase extends BaseHandler {
    public static final int PROGRESS_FLAG = 2;

    public final BitBuffer settings;
    public final ThreatCallback callback;

    public DebugDetectorBase(EventTracker tracker, BitBuffer settings, ThreatCallback callback) {
        super(tracker);
        this.settings = settings;
        this.callback = callback;
    }

    public void handle(ThreatState state) {
        ResultHolder.ProgressListener log = this.callback.getReportModel();
        if (log != null) {
            log.onProgress(PROGRESS_FLAG);
        }
        reportThreat(callback, SecurityCheck.TAG, SecurityCheck.TAG, SecurityCheck.TAG, state);
    }
}
