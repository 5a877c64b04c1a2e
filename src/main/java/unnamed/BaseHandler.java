package unnamed;

import android.content.pm.Signature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Base of every security module. A module runs its check through {@link #execute}, records what it
 * found with the record methods, and reports the resulting state; each report becomes a telemetry
 * event that the EventTracker queues.
 */
public abstract class BaseHandler implements SecurityModule {

    /** Computes the state of one check. */
    public interface ResultSupplier {
        ThreatState get();
    }

    public final EventTracker tracker;
    /** Findings recorded since the last reported state. */
    public final List<JsonWritable> items = new ArrayList<>();
    /** Diagnostics recorded since the last reported state. */
    public final List<JsonWritable> details = new ArrayList<>();

    public BaseHandler(EventTracker tracker) {
        this.tracker = tracker;
    }

    /** Runs the check and keeps its duration in milliseconds on the state. */
    public ThreatState execute(ResultSupplier supplier) {
        long start = System.currentTimeMillis();
        ThreatState state = supplier.get();
        state.setValue(System.currentTimeMillis() - start);
        return state;
    }

    /** A reaction that ends the app (null, 2 or 3) must be checked before the startup latch opens. */
    public boolean isCodeValid(Integer code) {
        return code == null || code == 2 || code == 3;
    }

    /** Sends the state with everything recorded since the last one. */
    public void reportState(String key, ThreatState state) {
        List<JsonWritable> found;
        List<JsonWritable> notes;
        synchronized (items) {
            items.add(new KeyValuePair(key, String.valueOf(!state.isIncomplete())));
            found = new ArrayList<>(items);
            notes = new ArrayList<>(details);
            items.clear();
            details.clear();
        }
        tracker.queueRequest(key, found, notes);
    }

    /** Sends the reaction code of an incomplete check. */
    public void writeCode(String key, Integer code) {
        List<JsonWritable> found = new ArrayList<>();
        found.add(new KeyValuePair(key, String.valueOf(code)));
        tracker.queueRequest(key, found, new ArrayList<>());
    }

    /**
     * Reports a check's state as every module base does: the reaction code, the state, the code when
     * the state is incomplete, and the reaction when it is partial.
     */
    public void reportThreat(ThreatCallback callback, String stateKey, String codeKey, String message, ThreatState state) {
        callback.reportCode(callback.getStatus().getCode());
        reportState(stateKey, state);
        if (state.isIncomplete()) {
            writeCode(codeKey, callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            callback.reportError(callback.getStatus().getCode(), message);
        }
    }

    public void storeValue(String key, String value) {
        addItem(items, new KeyValuePair(key, value));
    }

    /** A finding without a detail: KeyValuePair writes its default value. */
    public void storeValue(String key) {
        storeValue(key, null);
    }

    public void logMessage(String key, String message) {
        addItem(details, new KeyValuePair(key, message));
    }

    public void storeCertificate(String key, X509Certificate certificate) {
        addItem(items, new CertificateJsonElement(key, certificate));
    }

    public void recordSignatures(String key, List<String> values) {
        addItem(items, new JsonStringList(key, values));
    }

    public void recordHashes(String key, List<X509Certificate> certificates) {
        addItem(items, new CertificateChainAttribute(key, certificates));
    }

    /** The per-app evidence of a scan. */
    public void reportEntries(Set<JsonEntrySet> entries) {
        addItem(items, new JsonAppListWriter(entries));
    }

    /*
     * Native answers. Every argument and answer of a Natives call is coded with the call's two random
     * bytes (first, second) as EventTracker.EventQueue.xorEncode codes a String: each payload byte is
     * XORed with second, and one check byte follows, first ^ (XOR of all payload bytes) ^ second.
     * A list of names is one payload: the names' UTF-8 bytes joined by a 0 byte (encodeNames).
     * An answer is null when the call failed. A well-formed answer whose payload is nativeErrorA or
     * nativeErrorB is an error of the native side; nothingFound means "nothing found".
     * Otherwise the payload is, by decoder:
     *   decodeBoolean         one byte, 1 = true, 0 = false
     *   decodeInts            big-endian 4-byte ints (none: empty payload); parseDescriptor: exactly one
     *   decodeStrings         UTF-8 names joined by a 0 byte (none: empty payload)
     *   extractResult         one UTF-8 name
     *   parseCertificatePair  a UTF-8 name, a 0 byte, then the DER bytes of an X.509 certificate
 *                         (parsed by SignatureIntegrityChecker.toCertificate; unparsable: null certificate)
 * The error payloads are two bytes starting with 0xFF, which no other payload can be (0xFF is never
 * in UTF-8, a boolean is one byte, ints are four). RootChecker decodes Natives.p's boolean inline
 * in this same format.
     * A decoder returns null for a failed, erroneous, "nothing found" or malformed answer, and logs
     * every one of them but "nothing found" under its tag, with the raw answer as the text.
     */
    public static final byte[] nativeErrorA = {-1, 1};
    public static final byte[] nativeErrorB = {-1, 2};
    public static final byte[] nothingFound = {-1, 3};

    public byte[] encodeNames(String[] names, byte first, byte second) {
        return EventTracker.EventQueue.xorEncode(names == null ? null : String.join("\0", names), first, second);
    }

    public Boolean decodeBoolean(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = decodeAnswer(answer, first, second, tag);
        if (payload == null) {
            return null;
        }
        if (payload.length != 1 || (payload[0] != 0 && payload[0] != 1)) {
            logMessage(tag, Arrays.toString(answer));
            return null;
        }
        return payload[0] == 1;
    }

    public int[] decodeInts(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = decodeAnswer(answer, first, second, tag);
        if (payload == null) {
            return null;
        }
        if (payload.length % 4 != 0) {
            logMessage(tag, Arrays.toString(answer));
            return null;
        }
        int[] values = new int[payload.length / 4];
        ByteBuffer.wrap(payload).asIntBuffer().get(values);
        return values;
    }

    public Integer parseDescriptor(byte[] answer, byte first, byte second, String tag) {
        int[] values = decodeInts(answer, first, second, tag);
        if (values == null) {
            return null;
        }
        if (values.length != 1) {
            logMessage(tag, Arrays.toString(answer));
            return null;
        }
        return values[0];
    }

    public String[] decodeStrings(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = decodeAnswer(answer, first, second, tag);
        if (payload == null) {
            return null;
        }
        return payload.length == 0 ? new String[0] : new String(payload, StandardCharsets.UTF_8).split("\0", -1);
    }

    public String extractResult(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = decodeAnswer(answer, first, second, tag);
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    public kotlin.Pair<String, X509Certificate> parseCertificatePair(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = decodeAnswer(answer, first, second, tag);
        if (payload == null) {
            return null;
        }
        int end = 0;
        while (end < payload.length && payload[end] != 0) {
            end++;
        }
        if (end == payload.length) {
            logMessage(tag, Arrays.toString(answer));
            return null;
        }
        X509Certificate certificate;
        try {
            certificate = SignatureIntegrityChecker.toCertificate(new Signature(Arrays.copyOfRange(payload, end + 1, payload.length)));
        } catch (Exception e) {
            logMessage(tag, e.toString());
            certificate = null;
        }
        return new kotlin.Pair<>(new String(payload, 0, end, StandardCharsets.UTF_8), certificate);
    }

    /** The payload of a well-formed answer, or null (see above). */
    private byte[] decodeAnswer(byte[] answer, byte first, byte second, String tag) {
        if (answer == null || answer.length == 0) {
            logMessage(tag, Arrays.toString(answer));
            return null;
        }
        byte[] payload = new byte[answer.length - 1];
        byte check = first;
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (answer[i] ^ second);
            check ^= payload[i];
        }
        if ((byte) (answer[payload.length] ^ second) != check
                || Arrays.equals(payload, nativeErrorA) || Arrays.equals(payload, nativeErrorB)) {
            logMessage(tag, Arrays.toString(answer));
            return null;
        }
        return Arrays.equals(payload, nothingFound) ? null : payload;
    }

    private void addItem(List<JsonWritable> list, JsonWritable item) {
        synchronized (items) {
            list.add(item);
        }
    }
}
