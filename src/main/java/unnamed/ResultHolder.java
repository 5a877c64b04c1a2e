/*
 * Holds a DeviceSecurityInfo together with an optional ProgressListener and declares the callback
 * interfaces used around them; both fields are final and are set only by the constructors.
 */
package unnamed;

public class ResultHolder {

    public final DeviceSecurityInfo primary;
    public final ProgressListener secondary;

    /**
     * Leaves secondary null, so callers of getSecondary must allow for that.
     */
    public ResultHolder(DeviceSecurityInfo primary) {
        this.primary = primary;
        this.secondary = null;
    }

    public DeviceSecurityInfo getPrimary() {
        return primary;
    }

    public ProgressListener getSecondary() {
        return secondary;
    }

    public ResultHolder(DeviceSecurityInfo primary, ProgressListener secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public interface Completable {
        void onFinish();
    }

    public interface ProgressListener {
        void onProgress(int progress);

        String getLabel();

        String getMessage();
    }

    public interface ResultCallback {
        void onComplete();

        void onFailure(String message);
    }
}
