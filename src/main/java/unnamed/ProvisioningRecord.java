/*
 * Holds three strings read from ConfigKeys and writes the non-null ones into a JSON object, each
 * under a field name made by passing a byte array through the class's own unscramble. The static
 * block builds three constant names the same way when the class loads. unscramble walks the data
 * one byte at a time in a loop over an int state, where each case does one step and sets the next
 * state.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProvisioningRecord {

    public static final String FIRST_KEY;
    public static final String SECOND_KEY;
    public static final String THIRD_KEY;

    static {
        byte[] first = {};
        unscramble(first, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        FIRST_KEY = new String(first, charset).intern();
        byte[] second = {};
        unscramble(second, new byte[] {});
        SECOND_KEY = new String(second, charset).intern();
        byte[] third = {};
        unscramble(third, new byte[] {});
        THIRD_KEY = new String(third, charset).intern();
    }

    public final String certificate;
    public final String publicKey;
    public final String attestation;

    public ProvisioningRecord(ConfigKeys configKeys) {
        this.certificate = configKeys.getSecondaryKey();
        this.publicKey = configKeys.getPrimaryKey();
        this.attestation = configKeys.getTertiaryKey();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // A null field is left out of the JSON rather than written as null.
        if (this.certificate != null) {
            byte[] name = {};
            // The names are rebuilt on each call; intern makes equal names share one String
            // instance.
            unscramble(name, new byte[] {});
            json.put(new String(name, StandardCharsets.UTF_8).intern(), this.certificate);
        }
        if (this.publicKey != null) {
            byte[] name = {};
            unscramble(name, new byte[] {});
            json.put(new String(name, StandardCharsets.UTF_8).intern(), this.publicKey);
        }
        if (this.attestation != null) {
            byte[] name = {};
            unscramble(name, new byte[] {});
            json.put(new String(name, StandardCharsets.UTF_8).intern(), this.attestation);
        }

        return json;
    }

    // Transforms data in place, using key.
    public static void unscramble(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] dataBytes = null;
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int folded = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            // The selector comes from state through fixed arithmetic; a case that breaks falls to
            // the state assignment after the switch.
            switch (0xaebb822b ^ ~folded + (folded | 1) * 2) {
                case -1940167324: {
                    byte current = keyBytes[index];
                    int negated = (byte) 0 - (byte) current;
                    // (a & ~b) - (~a & b) is a - b, and b is -current here, so the key byte is
                    // doubled with byte wraparound, changing the caller's key array.
                    keyBytes[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                    state = 614229416;
                    continue;
                }
                case -360299937: {
                    double value = (byte) keyBytes[next];
                    // A comparison with NaN is always false, so flag stays 1 and state becomes
                    // 614229416.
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
                case 399486784: {
                    return;
                }
                case 585276366: {
                    // An empty data array takes the other successor state.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    dataBytes = data;
                    // The key is read at the same indexes as the data, so a key shorter than the
                    // data throws ArrayIndexOutOfBoundsException.
                    keyBytes = key;
                    next = 0;
                    continue;
                }
                case 1733787683: {
                    byte dataByte = dataBytes[index];
                    byte keyByte = keyBytes[index];
                    // k + d - 2 * (k & d) is k ^ d, so each data byte is XORed with the key byte
                    // at the same index.
                    dataBytes[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                    // (i ^ 1) + (i & 1) * 2 is i + 1; state 1985663266, the one chosen for
                    // non-empty data at the start, is kept while next is below the data length.
                    next = (index ^ 1) + (index & 1) * 2;
                    long position = next;
                    long limit = dataBytes.length;
                    if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                        state = 1985663266;
                        continue;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            state = -1396193641;
        }
    }
}
