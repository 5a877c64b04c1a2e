package unnamed;

/**
 * Reporting base of DebugDetector, built as EncodedRequestHandler is, with this threat's own progress bit.
 */
public abstract class SecurityCheck2 extends BaseHandler {
    public static final int LEVEL_LIMIT = 2;

    public final BitBuffer settings;
    public final ThreatCallback callback;

    public SecurityCheck2(EventTracker tracker, BitBuffer settings, ThreatCallback callback) {
        super(tracker);
        this.settings = settings;
        this.callback = callback;
    }

    public void handle(ThreatState state) {
        ResultHolder.ProgressListener log = this.callback.getReportModel();
        if (log != null) {
            log.onProgress(LEVEL_LIMIT);
        }
        this.callback.reportCode(this.callback.getStatus().getCode());
        reportState(SecurityCheck.TAG, state);
        if (state.isIncomplete()) {
            writeCode(SecurityCheck.TAG, this.callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            Integer code = this.callback.getStatus().getCode();
            this.callback.reportError(code, SecurityCheck.TAG);
        }
    }
}
