/*
 * Assembles a JSON report by extending the base object from DeviceInfoBase.toJson() with a
 * threat-state object from SettingsJson and a device-info object from JsonPayloads, after removing
 * two keys from the device info. When a timestamp is supplied, a nested object also carries that
 * timestamp and an expiry flag from isExpired. Every JSON key name is produced at run time by
 * passing a byte array and a key array through the static decode routine and reading the result as
 * UTF-8. The constructor hands the device info and token flag to the base class and keeps its own
 * references for toJson.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatReportPayload extends DeviceInfoBase {

    public static final String KEY_PAYLOAD;
    public static final String KEY_SUMMARY;
    public static final String KEY_TIMESTAMP;
    public static final String KEY_DETAILS;
    public static final String KEY_SOURCE;
    /**
     * Holds exactly two keys, which toJson removes from the device-info JSON before nesting it in
     * the report.
     */
    public static final String[] EXCLUDED_KEYS;

    public final AppContext deviceInfo;
    public final DeviceSecurityInfo threatState;

    static {
        // Each constant is built the same way: decode rewrites the byte array in place, and the
        // result is read as UTF-8 and interned so equal strings share one instance.
        byte[] payloadBytes = {};
        decode(payloadBytes, new byte[] {});
        KEY_PAYLOAD = new String(payloadBytes, StandardCharsets.UTF_8).intern();
        byte[] summaryBytes = {};
        decode(summaryBytes, new byte[] {});
        KEY_SUMMARY = new String(summaryBytes, StandardCharsets.UTF_8).intern();
        byte[] timestampBytes = {};
        decode(timestampBytes, new byte[] {});
        KEY_TIMESTAMP = new String(timestampBytes, StandardCharsets.UTF_8).intern();
        byte[] detailsBytes = {};
        decode(detailsBytes, new byte[] {});
        KEY_DETAILS = new String(detailsBytes, StandardCharsets.UTF_8).intern();
        byte[] sourceBytes = {};
        decode(sourceBytes, new byte[] {});
        KEY_SOURCE = new String(sourceBytes, StandardCharsets.UTF_8).intern();
        byte[] firstExcludedBytes = {};
        decode(firstExcludedBytes, new byte[] {});
        String firstExcludedKey = new String(firstExcludedBytes, StandardCharsets.UTF_8).intern();
        byte[] secondExcludedBytes = {};
        decode(secondExcludedBytes, new byte[] {});
        EXCLUDED_KEYS = new String[] {
                firstExcludedKey,
                new String(secondExcludedBytes, StandardCharsets.UTF_8).intern()
        };
    }

    public ThreatReportPayload(
            AppContext deviceInfo,
            DeviceSecurityInfo threatState,
            boolean hasToken
    ) {
        // The base class receives the same device info and the token flag, and it supplies the
        // root object that toJson extends.
        super(deviceInfo, hasToken);
        this.deviceInfo = deviceInfo;
        this.threatState = threatState;
    }

    // Decodes data in place using key.
    public static void decode(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] target = null;
        // Runs as a state machine: each pass derives a case label from state, and any label
        // without a case falls through to the reset of state after the switch.
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[index];
                        int negated = (byte) 0 - (byte) current;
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
                    // An empty data array sets flag to 0, so the per-byte step is never chosen and
                    // nothing is written.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    // target and keyBytes alias the caller's arrays, so all writes land in the
                    // caller's data and key.
                    target = data;
                    keyBytes = key;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = target[index];
                        byte keyByte = keyBytes[index];
                        // Uses the identity (k + d) - 2*(k & d) = k ^ d, so each data byte is
                        // XORed with the key byte at the same index.
                        target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (index ^ 1) + (index & 1) * 2 equals index + 1 for every index, so the
                        // walk is sequential; 0 gives 1 and 1 gives 2.
                        next = (index ^ 1) + (index & 1) * 2;
                        long position = next;
                        long limit = target.length;
                        // The step repeats only while next is below target.length; otherwise break
                        // reaches the state reset at the bottom of the loop.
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

    /**
     * timestamp may be null, in which case the report holds no timestamp block.
     */
    public JSONObject toJson(Long timestamp) throws JSONException {
        JSONObject root = super.toJson();
        byte[] threatStateKeyBytes = {};
        decode(threatStateKeyBytes, new byte[] {});
        String threatStateKey = new String(threatStateKeyBytes, StandardCharsets.UTF_8).intern();
        root.put(threatStateKey, SettingsJson.toJson(threatState));

        JSONObject deviceInfoJson = JsonPayloads.toJson(deviceInfo);
        // org.json remove is a no-op for an absent key, so excluded keys that are missing cause no
        // error.
        for (String key : EXCLUDED_KEYS) {
            deviceInfoJson.remove(key);
        }
        byte[] deviceKeyBytes = {};
        decode(deviceKeyBytes, new byte[] {});
        String payloadDeviceKey = new String(deviceKeyBytes, StandardCharsets.UTF_8).intern();
        root.put(payloadDeviceKey, deviceInfoJson);

        if (timestamp != null) {
            JSONObject payloadInfo = new JSONObject();
            byte[] timestampKeyBytes = {};
            decode(timestampKeyBytes, new byte[] {});
            String timestampKey = new String(timestampKeyBytes, StandardCharsets.UTF_8).intern();
            payloadInfo.put(timestampKey, timestamp);
            byte[] expiredKeyBytes = {};
            decode(expiredKeyBytes, new byte[] {});
            String expiredKey = new String(expiredKeyBytes, StandardCharsets.UTF_8).intern();
            // The flag is computed against the device clock at the moment toJson runs, not at
            // construction.
            payloadInfo.put(expiredKey, isExpired(timestamp.longValue()));
            byte[] payloadInfoKeyBytes = {};
            decode(payloadInfoKeyBytes, new byte[] {});
            String payloadInfoKey = new String(payloadInfoKeyBytes, StandardCharsets.UTF_8).intern();
            root.put(payloadInfoKey, payloadInfo);
        }

        return root;
    }

    /**
     * Returns true only when the clock is strictly past timestamp: with timestamp 1000, a clock of
     * 1001 gives true and a clock of 1000 gives false.
     */
    public final boolean isExpired(long timestamp) {
        return System.currentTimeMillis() > timestamp;
    }
}
