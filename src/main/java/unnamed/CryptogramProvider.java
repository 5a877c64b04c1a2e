/*
 * Produces a cryptogram for a caller's challenge by passing a serialized threat report, its CRC32
 * checksum, the challenge bytes, and the configured public key and key id to a native routine. One
 * instance is shared through getInstance. waitForCryptogram blocks on initLatch until other code
 * counts it down through getInitLatch, then delegates to buildCryptogram. The failures it checks
 * for (timeout, interrupt, missing key or id, null or prefixed native output) come back as
 * CryptogramResult.Error rather than as thrown exceptions. getCryptogram reduces the result to a
 * string or null for the StringCodec interface.
 */
package unnamed;

import android.content.Context;

import com.zallador.talsec_security.security.FullNatives;
import com.zallador.talsec_security.security.api.CryptogramResult;
import com.zallador.talsec_security.security.api.TalsecWarning;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class CryptogramProvider implements StringCodec {

    /**
     * Key cycled by xorBytes: byte i uses xorKey[i % xorKey.length], so the array must never be
     * empty.
     */
    public static final byte[] xorKey = {0};

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    public static volatile CryptogramProvider instance = null;

    /**
     * It starts with a count of one, so a single countDown through getInitLatch releases every
     * thread waiting in waitForCryptogram.
     */
    public final CountDownLatch initLatch;

    public final SettingsProvider stateHolder;

    public final Context context;

    public final ThreatReportPayload jsonSource;

    public CryptogramProvider(Context context, SettingsProvider stateHolder, ThreatReportPayload jsonSource) {
        this.stateHolder = stateHolder;
        this.context = context;
        this.jsonSource = jsonSource;
        this.initLatch = new CountDownLatch(1);
    }

    /**
     * Returns the unsigned 32-bit CRC of every byte as a long, so the value lies between 0 and
     * 2^32-1 and is never negative.
     */
    public static long crc32(byte[] bytes) {
        final CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }

    /**
     * Returns a new array of the same length and leaves input untouched. With a three-byte key,
     * byte 4 is XORed with key byte 1.
     */
    public static byte[] xorBytes(byte[] input) {
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            output[i] = (byte) (input[i] ^ xorKey[i % xorKey.length]);
        }
        return output;
    }

    public CryptogramResult waitForCryptogram(String challenge) {
        // The grace-period check runs before any waiting, and only when expiry information is set.
        if (stateHolder.getExpiryInfo() != null) {
            TalsecWarning.INSTANCE.checkGracePeriod(stateHolder.getExpiryInfo().getExpiryDate());
        }


        try {
            // Waits at most 120 seconds. await returns false on timeout, and that case becomes an
            // Error result instead of blocking forever.
            if (!initLatch.await(120, TimeUnit.SECONDS)) {
                byte[] input = {};
                byte[] key = {};
                transformBytes(input, key);
                return new CryptogramResult.Error(new String(input, StandardCharsets.UTF_8).intern());
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as an Error in the same way.
            byte[] input = {};
            byte[] key = {};
            transformBytes(input, key);
            return new CryptogramResult.Error(new String(input, StandardCharsets.UTF_8).intern());
        }

        return buildCryptogram(challenge);
    }

    public CountDownLatch getInitLatch() {
        return this.initLatch;
    }

    /**
     * Assumes getKeyInfo returns a SettingsRegistry.PublicKeyInfo; any other type fails the cast
     * with ClassCastException. It does not wait on initLatch, so callers that depend on
     * initialization should go through waitForCryptogram.
     */
    public CryptogramResult buildCryptogram(String challenge) {
        SettingsRegistry.PublicKeyInfo keyInfo = (SettingsRegistry.PublicKeyInfo) stateHolder.getKeyInfo();
        final Key key = keyInfo.getPublicKey();
        final String keyId = keyInfo.getKeyId();
        // The native call needs both the key and its id, so either one being null ends the method
        // with an Error before any report is built.
        if (key == null || keyId == null) {
            byte[] input = {};
            byte[] key1 = {};
            transformBytes(input, key1);
            return new CryptogramResult.Error(new String(input, StandardCharsets.UTF_8).intern());
        }

        String reportString = "";
        try {
            Object reportJson = null;
            // The report is built with the expiry date when expiry information exists, and with
            // null otherwise.
            if (stateHolder.getExpiryInfo() == null) {
                reportJson = jsonSource.toJson(null);
            } else {
                reportJson = jsonSource.toJson(stateHolder.getExpiryInfo().getExpiryDate());
            }
            // A JSONObject is serialized through the instrumentation wrapper; any other object is
            // serialized through toString.
            reportString = !(reportJson instanceof JSONObject) ? reportJson.toString() : JSONObjectInstrumentation.toString((JSONObject) reportJson);
        } catch (Exception e) {
        }
        // If building or serializing the report throws, reportString keeps its initial value and
        // the cryptogram is still requested.
        Charset charset = StandardCharsets.UTF_8;
        byte[] report = reportString.getBytes(charset);

        // The CRC is taken over the report bytes before xorBytes transforms them.
        long crc32 = crc32(report);
        byte[] challengeBytes = challenge.getBytes(charset);
        byte[] xorReport = xorBytes(report);

        // The public key is passed in its encoded byte form, together with the key id, the
        // challenge, the transformed report and the checksum.
        String cryptogram = FullNatives.INSTANCE.nativeCheck(context, key.getEncoded(), keyId, challengeBytes, xorReport, crc32);

        if (cryptogram == null) {
            byte[] input = {};
            byte[] key1 = {};
            transformBytes(input, key1);
            return new CryptogramResult.Error(new String(input, charset).intern());
        }

        // The prefix is built by the same in-place transform from a one-byte input. Native output
        // that starts with it is returned as an Error that carries the whole native text.
        byte[] input = {-1};
        byte[] key1 = {0};
        transformBytes(input, key1);
        String errorPrefix = new String(input, charset).intern();
        if (cryptogram.startsWith(errorPrefix)) {
            return new CryptogramResult.Error(cryptogram);
        }

        return new CryptogramResult.Success(cryptogram);
    }

    @Override
    public String getCryptogram(String challenge) {
        // Calls buildCryptogram directly, which skips the latch wait and the grace-period check
        // done in waitForCryptogram.
        final CryptogramResult result = buildCryptogram(challenge);
        if (result instanceof CryptogramResult.Success) {
            return ((CryptogramResult.Success) result).getCryptogram();
        } else if (result instanceof CryptogramResult.Error) {
            byte[] input1 = {};
            byte[] key1 = {};
            transformBytes(input1, key1);
            Charset charset = StandardCharsets.UTF_8;
            new String(input1, charset).intern();
            byte[] input2 = {};
            byte[] key2 = {};
            transformBytes(input2, key2);
            new String(input2, charset).intern();

            ((CryptogramResult.Error) result).getErrorMsg();
        } else {
            byte[] input1 = {};
            byte[] key1 = {};
            transformBytes(input1, key1);
            Charset charset = StandardCharsets.UTF_8;
            new String(input1, charset).intern();
            byte[] input2 = {};
            byte[] key2 = {};
            transformBytes(input2, key2);
            new String(input2, charset).intern();
        }
        // Every result other than Success ends here, so callers see null and the error message is
        // not passed on.
        return null;
    }

    public static CryptogramProvider getInstance(Context context,
                                                 SettingsProvider stateHolder,
                                                 ThreatReportPayload jsonSource) {
        // The unlocked read avoids locking once the instance is set, and the second check inside
        // the lock stops two racing threads from both constructing it. Once an instance exists,
        // the arguments of later calls are ignored.
        if (instance == null) {
            synchronized (CryptogramProvider.class) {
                if (instance == null) {
                    instance = new CryptogramProvider(context, stateHolder, jsonSource);
                    return instance;
                }
            }
        }
        return instance;
    }

    // Decodes the bytes of input in place, using key.
    public static void transformBytes(byte[] input, byte[] key) {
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
                    // An empty input clears flag and selects a different next state than a
                    // non-empty one. The working references are set and next starts at zero.
                    dataBuf = input;
                    keyBuf = key;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte b = dataBuf[index];
                        byte k = keyBuf[index];
                        // (k + b) - 2*(k & b) equals k ^ b, so each data byte is XORed with the
                        // key byte at the same index. This means the key must be at least as long
                        // as the data.
                        dataBuf[index] = (byte) ((byte) ((byte) k + (byte) b) - (byte) ((byte) 2 * (byte) (k & b)));
                        // For an even index this gives index+1+0, and for an odd index it gives
                        // index-1+2, so next is always index+1: for example, 4 gives 5 and 5 gives
                        // 6.
                        next = (index ^ 1) + (index & 1) * 2;
                        long position = next;
                        long length = dataBuf.length;
                        // The comparison yields -1 only when next < length, and (-1 >>> 31) & 1 is
                        // 1, so the loop keeps going while bytes remain.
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
