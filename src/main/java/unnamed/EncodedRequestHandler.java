/*
 * Runs a threat check that takes its status code from a ThreatCallback and keeps its flags in a
 * BitBuffer. prepare reports progress, the current status code and the given ThreatState, then
 * adds a code entry if the state is incomplete and an error report if it is partial. Its label
 * strings and the two static keys are built at run time by passing byte arrays through
 * transformBytes and interning the UTF-8 result. isEnabled depends on the callback's current
 * status code, and isActive always returns true.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class EncodedRequestHandler extends BaseHandler {
    /**
     * Value sent to the report model's onProgress at the start of prepare.
     */
    public static final int PROGRESS_FLAG = 16;
    public static final String PRIMARY_KEY;
    public static final String SECONDARY_KEY;

    public final BitBuffer settings;
    public final ThreatCallback callback;

    static {
        // transformBytes changes each array in place, so the call must come before the String is
        // built from that array.
        byte[] firstBytes = {};
        transformBytes(firstBytes, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        PRIMARY_KEY = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        transformBytes(secondBytes, new byte[] {});
        SECONDARY_KEY = new String(secondBytes, charset).intern();
    }

    public EncodedRequestHandler(EventTracker tracker, BitBuffer settings, ThreatCallback callback) {
        super(tracker);
        this.settings = settings;
        this.callback = callback;
    }

    public void prepare(ThreatState state) {
        // The report model may be null; prepare then skips only the progress report.
        ResultHolder.ProgressListener log = this.callback.getReportModel();
        if (log != null) {
            log.onProgress(PROGRESS_FLAG);
        }
        this.callback.reportCode(this.callback.getStatus().getCode());
        byte[] stateBytes = {};
        transformBytes(stateBytes, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        reportState(new String(stateBytes, charset).intern(), state);

        // The incomplete and partial checks are independent, so a state that is both gets a code
        // entry and an error report.
        if (state.isIncomplete()) {
            byte[] codeBytes = {};
            transformBytes(codeBytes, new byte[] {});
            writeCode(new String(codeBytes, charset).intern(), this.callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            Integer code = this.callback.getStatus().getCode();
            byte[] errorBytes = {};
            transformBytes(errorBytes, new byte[] {});
            this.callback.reportError(code, new String(errorBytes, charset).intern());
        }
    }

    @Override
    public boolean isEnabled() {
        return isCodeValid(callback.getStatus().getCode());
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Both setters only record a flag in the shared BitBuffer.
     */
    public void setEnabled(boolean enabled) {
        settings.applyFlag(PrefKeys.Flag.ENABLED, enabled);
    }

    public void setVerbose(boolean enabled) {
        settings.applyFlag(PrefKeys.Flag.VERBOSE, enabled);
    }

    // Decodes input in place with mask.
    private static void transformBytes(byte[] input, byte[] mask) {
        byte[] buffer = null;
        int idx = 0;
        int acc = 0;
        int state = -1850458006;
        byte[] target = null;
        // A state value picks each step through the switch, and the loop ends only through the
        // returning case.
        while (true) {
            int high = state >>> 8;
            int flag = 1;
            int mixed = high - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | high);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte b1 = buffer[idx];
                        int negated = (byte) 0 - (byte) b1;
                        buffer[idx] = (byte) ((byte) (b1 & ~negated) - (byte) (~b1 & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) buffer[acc];
                        // Every comparison with NaN is false, so this expression is 1, flag stays
                        // 1 and state becomes 614229416.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        idx = acc;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // The length test picks the next state, and target and buffer are bound to
                    // input and mask before any per-byte step.
                    if (input.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    target = input;
                    buffer = mask;
                    acc = 0;
                    continue;
                case 1733787683:
                    {
                        byte b2 = target[idx];
                        byte b3 = buffer[idx];
                        // b3 + b2 - 2*(b3 & b2) equals b3 XOR b2, for example 6 and 3 give 9 - 4 =
                        // 5. Mask is read at the same index, so it must be at least as long as
                        // input.
                        target[idx] = (byte) ((byte) ((byte) b3 + (byte) b2) - (byte) ((byte) 2 * (byte) (b3 & b2)));
                        // This equals idx + 1. For idx 4 it is 5 + 0 = 5, and for idx 5 it is 4 +
                        // 2 = 6.
                        acc = (idx ^ 1) + (idx & 1) * 2;
                        long next = acc;
                        long length = target.length;
                        if (((next < length ? -1 : next == length ? 0 : 1) >>> 31 & 1) != 0) {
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
