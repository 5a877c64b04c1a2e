package unnamed;

/**
 * Base for a module that owns two flag bits: one for the device lock, reported as a threat when
 * it is off, and one for a keystore key that was invalidated and made again.
 */
public abstract class PreferenceBase implements SecurityModule {

    public final BitBuffer store;
    public final ThreatCallback session;

    public PreferenceBase(BitBuffer bits, ThreatCallback threatCallback) {
        this.store = bits;
        this.session = threatCallback;
    }

    public void setAltOptionResetting(boolean secure) {
        session.reportCode(session.getStatus().getCode());
        store.applyFlag(PrefKeys.Flag.DEVICE_SECURE, secure);
        if (!secure) {
            session.reportError(session.getStatus().getCode(), AbstractSettingsHolder.DECODED_TEXT);
        }
    }

    public final void setOptionResetting(boolean recreated) {
        store.applyFlag(PrefKeys.Flag.KEY_RECREATED, recreated);
    }
}
