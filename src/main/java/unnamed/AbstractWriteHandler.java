package unnamed;

/**
 * Reporting base of RootChecker2, built as EncodedRequestHandler is, with this threat's own progress bit.
 */
public abstract class AbstractWriteHandler extends BaseHandler {
    public static final int PROGRESS_FLAG = 1;

    public final BitBuffer settings;
    public final ThreatCallback callback;

    public AbstractWriteHandler(EventTracker tracker, BitBuffer settings, ThreatCallback callback) {
        super(tracker);
        this.settings = settings;
        this.callback = callback;
    }

    public void report(ThreatState state) {
        ResultHolder.ProgressListener progressListener = this.callback.getReportModel();
        if (progressListener != null) {
            progressListener.onProgress(PROGRESS_FLAG);
        }
        reportThreat(callback, StringTable.rootStateKey, StringTable.rootCodeKey, StringTable.rootErrorMessage, state);
    }

    /** Records the index of each check that the native side found. */
    public void handleNativeHits(int[] hits) {
        for (int hit : hits) {
            storeValue(StringTable.nativeHitKey, String.valueOf(hit));
        }
    }
}
