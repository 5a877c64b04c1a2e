/*
 * Reports the state of NativeSecurityCheck's check. schedule first sends progress bit 8 to the
 * session's listener, if there is one, then calls reportThreat with NativeSecurityCheck's tags.
 * setEnabled writes the installer-enabled flag into the shared BitBuffer.
 */
package unnamed;

/**
 * Reporting base of NativeSecurityCheck, built as EncodedRequestHandler is, with this threat's own
 * progress bit and flag.
 */
public abstract class AbstractPreference extends BaseHandler {
    public static final int PROGRESS_FLAG = 8;

    public final BitBuffer settings;
    public final ThreatCallback session;

    public AbstractPreference(EventTracker tracker, BitBuffer settings, ThreatCallback session) {
        super(tracker);
        this.settings = settings;
        this.session = session;
    }

    public void schedule(ThreatState state) {
        ResultHolder.ProgressListener listener = this.session.getReportModel();
        if (listener != null) {
            listener.onProgress(PROGRESS_FLAG);
        }
        // FIRST_TAG serves as both the state key and the partial-state message.
        reportThreat(session, NativeSecurityCheck.FIRST_TAG, NativeSecurityCheck.SECOND_TAG, NativeSecurityCheck.FIRST_TAG, state);
    }

    public void setEnabled(boolean enabled) {
        settings.applyFlag(PrefKeys.Flag.INSTALLER_ENABLED, enabled);
    }
}
