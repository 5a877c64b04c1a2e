package unnamed;

/**
 * Base for a module that owns two flag bits: one for the device lock, reported as a threat when
 * it is off, and one for a keystore key that was invalidated and made again.
 */
public abstract class PreferenceBase implements SecurityModule {

    public final BitBuffer flags;
    public final ThreatCallback callback;

    public PreferenceBase(BitBuffer flags, ThreatCallback callback) {
        this.flags = flags;
        this.callback = callback;
    }

    public void setDeviceSecure(boolean secure) {
        callback.reportCode(callback.getStatus().getCode());
        flags.applyFlag(PrefKeys.Flag.DEVICE_SECURE, secure);
        if (!secure) {
            callback.reportError(callback.getStatus().getCode(), AbstractSettingsHolder.DECODED_TEXT);
        }
    }

    public final void setKeyRecreated(boolean recreated) {
        flags.applyFlag(PrefKeys.Flag.KEY_RECREATED, recreated);
    }
}
