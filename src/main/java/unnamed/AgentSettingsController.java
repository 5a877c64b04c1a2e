/*
 * Derives the enabled state from the consent state held by a ConsentManager built from the Android
 * context, and passes it to the inherited setEnabled, which writes the flag and reports to the
 * threat callback. initialize runs this once. mixBuffers is a static routine that XORs a source
 * array in place, byte by byte, with a key array, driven by a selector loop like the parent's
 * transformBytes.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AgentSettingsController extends AbstractSettingsHolder {
    /**
     * Created in the constructor from the context and read on every updateEnabledState call.
     */
    public final ConsentManager consentManager;

    public AgentSettingsController(Context context, BitBuffer bits, ThreatCallback threatCallback) {
        super(bits, threatCallback);
        this.consentManager = new ConsentManager(context);
    }

    public void updateEnabledState() {
        ConsentManager.ConsentState state = consentManager.getState();
        boolean enabled = true;
        // GRANTED and PENDING keep enabled true. The default branch has no break, so it falls
        // through into DENIED/REVOKED, and every other consent state also disables.
        switch (state) {
            case GRANTED:
            case PENDING:
                break;
            default: {
                byte[] firstBytes = {};
                mixBuffers(firstBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                new String(firstBytes, charset).intern();
                byte[] secondBytes = {};
                mixBuffers(secondBytes, new byte[]{});
                new String(secondBytes, charset).intern();
                state.toString();
            }
            case DENIED:
            case REVOKED:
                enabled = false;
                break;
        }
        // Goes through the parent's setEnabled, so each update reports a status code and a disable
        // also sends an error report.
        super.setEnabled(enabled);
    }

    @Override
    public void initialize(Context context) {
        // Consent is evaluated once, when initialize is called.
        updateEnabledState();
    }

    // Decodes the given bytes in place with the key bytes, driven by an obfuscated state machine.
    public static void mixBuffers(byte[] source, byte[] input) {
        byte[] keyData = null;
        int index = 0;
        int nextIndex = 0;
        int state = -1850458006;
        byte[] data = null;
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000)
                    + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int folded = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~folded + (folded | 1) * 2) {
                case -1940167324: {
                    byte keyByte = keyData[index];
                    int negated = (byte) 0 - (byte) keyByte;
                    // (k & ~n) - (~k & n) equals k - n, and n is -k, so the key byte becomes twice
                    // its value, truncated to a byte.
                    keyData[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                    state = 614229416;
                    continue;
                }
                case -360299937: {
                    double keyValue = (byte) keyData[nextIndex];
                    // A comparison with NaN is always false, so the ternary yields 1, flag stays
                    // 1, and state ends up 614229416.
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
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
                    // An empty source clears flag, so the per-byte step is not selected next.
                    if (source.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    data = source;
                    keyData = input;
                    nextIndex = 0;
                    continue;
                case 1733787683: {
                    byte dataByte = data[index];
                    byte keyByte = keyData[index];
                    // k + d - 2(k & d) equals k ^ d, so each data byte is XORed with the key byte
                    // at the same index.
                    data[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                            - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                    // (i ^ 1) + (i & 1) * 2 equals i + 1 for even and odd i alike; for example, 3
                    // gives 2 + 2 = 4.
                    nextIndex = (index ^ 1) + (index & 1) * 2;
                    long current = nextIndex;
                    long limit = data.length;
                    // The per-byte step repeats while nextIndex is below data.length, and
                    // otherwise the case breaks out.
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
