/*
 * Base for handlers that forward a ThreatState to a ThreatCallback. report first sends the
 * callback's current status code and records the state. Then, depending on two flags of the state,
 * it writes the code and reports an error with a message. Keys and messages are byte arrays that
 * the private in-place transform turns into interned UTF-8 strings.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ResultReporter extends BaseHandler {

    /**
     * Computed once, when the class is loaded.
     */
    public static final String DECODED_TEXT;

    static {
        byte[] input = {};
        byte[] key = {};
        transformBytes(input, key);
        Charset charset = StandardCharsets.UTF_8;
        DECODED_TEXT = new String(input, charset).intern();
    }

    /**
     * Receives the status codes and errors. Its getStatus is read again at each use in report
     * rather than cached.
     */
    public final ThreatCallback sink;

    public ResultReporter(EventTracker tracker, ThreatCallback threatCallback) {
        super(tracker);
        this.sink = threatCallback;
    }

    public void report(ThreatState state) {
        // The code is reported every time, before the state is recorded.
        this.sink.reportCode(this.sink.getStatus().getCode());

        byte[] input = {};
        byte[] key = {};
        transformBytes(input, key);
        Charset charset = StandardCharsets.UTF_8;
        String stateKey = new String(input, charset).intern();
        reportState(stateKey, state);
        // isIncomplete and isPartial are checked independently, so a state with both flags set
        // triggers both the code write and the error report.
        if (state.isIncomplete()) {
            byte[] input2 = {};
            byte[] key2 = {};
            transformBytes(input2, key2);
            String codeKey = new String(input2, charset).intern();
            writeCode(codeKey, this.sink.getStatus().getCode());
        }

        if (state.isPartial()) {
            Integer code = this.sink.getStatus().getCode();
            byte[] input3 = {};
            byte[] key3 = {};
            transformBytes(input3, key3);
            String message = new String(input3, charset).intern();
            this.sink.reportError(code, message);
        }

    }

    /**
     * Returns false here; subclasses can override it.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    // Decodes the bytes of input in place, using key.
    private static void transformBytes(byte[] input, byte[] key) {
        byte[] keyBuf = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] dataBuf = null;
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            // State is reset before the switch, so a case that does not assign state itself falls
            // back to this value.
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte b = keyBuf[index];
                        int negated = (byte) 0 - (byte) b;
                        keyBuf[index] = (byte) ((byte) (b & ~negated) - (byte) (~b & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double d = (byte) keyBuf[next];
                        if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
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
                    if (input.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    // An empty input clears flag and selects a different next state. The working
                    // references are set and next starts at zero.
                    dataBuf = input;
                    keyBuf = key;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte b = dataBuf[index];
                        byte k = keyBuf[index];
                        // (k + b) - 2*(k & b) equals k ^ b, so each data byte is XORed with the
                        // key byte at the same index. The key must be at least as long as the
                        // data.
                        dataBuf[index] = (byte) ((byte) ((byte) k + (byte) b) - (byte) ((byte) 2 * (byte) (k & b)));
                        // Even index: index+1+0; odd index: index-1+2. So next is always index+1;
                        // for example, 6 gives 7 and 7 gives 8.
                        next = (index ^ 1) + (index & 1) * 2;
                        long position = next;
                        long length = dataBuf.length;
                        // The loop continues only while next < length, because only then does the
                        // comparison yield -1, whose top bit is set.
                        if (((position < length ? -1 : position == length ? 0 : 1) >>> 31 & 1) != 0) {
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
