package unnamed;

import java.nio.ByteBuffer;

/**
 * The persisted flag bits that the modules set and the app reads through SecurityFacade.getBuffer().
 */
public final class PrefKeys {
    public final BitBuffer keys;

    public PrefKeys(InstallIdStore store) {
        this.keys = new BitBuffer(store);
    }

    public ByteBuffer getBuffer() {
        return keys.toReadOnlyBuffer();
    }

    /** A flag's place in the two stored bytes. */
    public enum Flag {
        ENABLED(0, 0),
        VERBOSE(0, 1),
        PARTIAL(0, 2),
        GLOBAL_SETTING_ENABLED(0, 3),
        SIGNATURE_INVALID(0, 4),
        DEVICE_SECURE(0, 5),
        KEY_RECREATED(0, 6),
        INSTALLER_ENABLED(0, 7);

        public final int index;
        public final int bit;

        Flag(int index, int bit) {
            this.index = index;
            this.bit = bit;
        }
    }
}
