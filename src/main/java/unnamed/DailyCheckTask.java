/*
 * A security check that keeps a daily write counter in a KeyValueStore and then reports a fixed
 * ThreatState through the inherited apply. checkAndRotate first clears the store's marker when the
 * stored timestamp is more than a day old. It then writes one decoded key/value pair while the
 * counter is below MAX_ENTRIES, and finally applies the state whatever the counter was. The static
 * unscramble rewrites byte arrays in place to produce STORAGE_KEY and the stored pair.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class DailyCheckTask extends SecurityCheck {

    public static final String STORAGE_KEY;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix keeps the product in long arithmetic.
     */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    public static final int MAX_ENTRIES = 10;
    public final KeyValueStore store;

    static {
        byte[] bytes = {};
        unscramble(bytes, new byte[] {});
        STORAGE_KEY = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public DailyCheckTask(
            EventTracker tracker, ThreatCallback callback, KeyValueStore store) {
        super(tracker, callback);
        this.store = store;
    }

    /** Decodes {@code source} in place with {@code buffer}; the steps run through a scrambled state machine. */
    private static void unscramble(byte[] source, byte[] buffer) {
        // Works byte by byte: dataBytes aliases source and keyBytes aliases buffer, so buffer
        // needs at least as many entries as source.
        byte[] keyBytes = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] dataBytes = null;
        while (true) {
            int low = state >>> 8;
            int flag = 1;
            int rotated = low - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | low);
            int mixed = -1700147435 - (rotated & 2 | 2028104049 - rotated);
            state = -1396193641;
            switch (0xaebb822b ^ ~mixed + (mixed | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[index];
                        int negated = (byte) 0 - (byte) current;
                        // (a & ~b) - (~a & b) equals a - b, so the key byte becomes current -
                        // (-current): it is doubled and wrapped to a byte.
                        keyBytes[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) keyBytes[next];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = next;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // An empty source sets flag to 0 and selects a different next state than a
                    // non-empty one.
                    if (source.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    dataBytes = source;
                    keyBytes = buffer;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte current = dataBytes[index];
                        byte other = keyBytes[index];
                        // a + b - 2*(a & b) equals a ^ b, so each source byte is XORed with the
                        // buffer byte at the same index. (i ^ 1) + 2*(i & 1) is i + 1, and the
                        // comparison idiom below is true only while next is below the length.
                        dataBytes[index] = (byte) ((byte) ((byte) other + (byte) current) - (byte) ((byte) 2 * (byte) (other & current)));
                        next = (index ^ 1) + (index & 1) * 2;
                        long position = next;
                        long limit = dataBytes.length;
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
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

    public void checkAndRotate() {
        long timestamp = System.currentTimeMillis();
        Long lastTimestamp = store.readLongValue();
        // A null timestamp skips the reset. Otherwise the gap must strictly exceed one day: 25
        // hours (90,000,000 ms) resets, but exactly 24 hours does not.
        if (lastTimestamp != null && timestamp - lastTimestamp > ONE_DAY_MILLIS) {
            store.resetMarker();
        }

        int count = store.readCounter();
        // The counter is read once before incrementing, so at most one pair is written per call;
        // once it reads 10 or more, nothing is written.
        if (count < MAX_ENTRIES) {
            store.incrementCounter();
            byte[] keyBytes = {};
            unscramble(keyBytes, new byte[] {});
            String key = new String(keyBytes, StandardCharsets.UTF_8).intern();
            byte[] valueBytes = {};
            unscramble(valueBytes, new byte[] {});
            storeValue(key, new String(valueBytes, StandardCharsets.UTF_8).intern());
        }

        // Runs on every call, including when the counter limit has stopped the write.
        super.apply(new ThreatState(false, true, true));
    }

    @Override
    public void initialize(Context context) {

    }
}
