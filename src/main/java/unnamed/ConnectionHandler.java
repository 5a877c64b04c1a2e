/*
 * Reports one ThreatState through the injected ThreatCallback. dispatch first signals the progress
 * listener with PROGRESS_FLAG and reports the current status code. It then reports the state under
 * a decoded label, writes a code when the state is incomplete, and reports an error when it is
 * partial. Every label, including defaultKey, comes from decodeBytes, which XORs a byte array in
 * place against a key before the bytes are read as UTF-8 text. isActive and isEnabled return false
 * for every instance.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Handler that reports progress and status to the provided ThreatCallback.
 */
public abstract class ConnectionHandler extends BaseHandler {

    /**
     * Value passed to the progress listener's onProgress at the start of every dispatch.
     */
    public final static int PROGRESS_FLAG = 128;
    public static final String defaultKey;

    public final ThreatCallback callback;

    public ConnectionHandler(EventTracker tracker, ThreatCallback callback) {
        super(tracker);
        this.callback = callback;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled(){
        return false;
    }

    public void dispatch(ThreatState state) {
        // The listener may be absent; a null return only skips the progress signal.
        ResultHolder.ProgressListener progressListener = callback.getReportModel();
        if (progressListener != null) {
            progressListener.onProgress(PROGRESS_FLAG);
        }

        callback.reportCode(callback.getStatus().getCode());

        final byte[] ciphertext = new byte[]{};
        final byte[] key = new byte[]{};
        // decodeBytes rewrites ciphertext in place, so the String must be built from the array
        // only after this call returns.
        decodeBytes(ciphertext, key);
        reportState(new String(ciphertext, StandardCharsets.UTF_8).intern(), state);
        if (state.isIncomplete()) {
            final byte[] ciphertext2 = new byte[]{};
            final byte[] key2 = new byte[]{};
            decodeBytes(ciphertext2, key2);
            writeCode(new String(ciphertext2, StandardCharsets.UTF_8).intern(), callback.getStatus().getCode());
        }

        // Non-partial states stop here; only partial ones go on to reportError.
        if (!state.isPartial()) {
            return;
        }

        Integer code = callback.getStatus().getCode();
        final byte[] ciphertext3 = new byte[]{};
        final byte[] key3 = new byte[]{};
        decodeBytes(ciphertext3, key3);
        callback.reportError(code, new String(ciphertext3, StandardCharsets.UTF_8).intern());
    }
    static {
        final byte[] ciphertext = new byte[]{};
        final byte[] key = new byte[]{};
        decodeBytes(ciphertext, key);
        defaultKey = new String(ciphertext, StandardCharsets.UTF_8).intern();
    }

    /**
     * Decodes {@code data} in place with the given key, one byte at a time.
     */
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int nextIndex = 0;
        // Seed of the dispatch state; each pass mixes state into a switch selector, and each case
        // sets the state for the next pass before continuing.
        int state = -1850458006;
        byte[] dataBytes = null;
        while (true) {
            int high = state >>> 8;
            int flag = 1;
            int mixed = high - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | high);
            int scrambled = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~scrambled + (scrambled | 1) * 2) {
                case -1940167324: {
                    byte keyByte = keyBytes[index];
                    int negated = (byte) 0 - (byte) keyByte;
                    keyBytes[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                    state = 614229416;
                    continue;
                }
                case -360299937: {
                    double d = (byte) keyBytes[nextIndex];
                    if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag == 0) {
                        state = 427928065;
                    }
                    if (flag != 0) {
                        state = 614229416;
                    }
                    index = nextIndex;
                    continue;
                }
                case 399486784:
                    return;
                case 585276366:
                    // An empty data array clears flag, so the per-byte case is never reached and
                    // nothing is written.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    dataBytes = data;
                    keyBytes = key;
                    nextIndex = 0;
                    continue;
                case 1733787683: {
                    byte dataByte = dataBytes[index];
                    byte keyByte = keyBytes[index];
                    // key + data - 2*(key & data) equals key XOR data, so each data byte is XORed
                    // with the key byte at the same index; for 0x0F and 0x3C that is 0x4B - 0x18 =
                    // 0x33.
                    dataBytes[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                    // (i ^ 1) + (i & 1) * 2 equals i + 1; for i = 5 it gives 4 + 2 = 6.
                    nextIndex = (index ^ 1) + (index & 1) * 2;
                    long current = nextIndex;
                    long limit = dataBytes.length;
                    // The sign bit of the -1/0/1 comparison is set only while nextIndex < length,
                    // which loops back for the next byte; otherwise break falls through to the
                    // reset below.
                    if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                        state = 1985663266;
                        continue;
                    }
                    break;
                }
                default:
                    break;
            }
            state = -1396193641;
        }
    }
}
