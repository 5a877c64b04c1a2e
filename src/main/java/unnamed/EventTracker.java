/*
 * Builds telemetry events from this tracker's session, identity, metrics registry, settings
 * version and token presence, and either delivers them at once or puts them on a queue. EventQueue
 * keeps a synchronized linked list that a single-thread scheduled executor drains every five
 * seconds, calling deliverEvent for each event it polls. deliverEvent turns the event into JSON
 * and, when the SettingsProvider connection is enabled, hands the body, host, path, an optional
 * digest and the token to reportNative. reportNative XOR-codes each string with two fresh random
 * bytes before calling Natives. The static initializer loads a native library before any
 * EventQueue is used, and the library name and digest algorithm are decoded at run time by
 * decrypt.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.zallador.talsec_security.security.Natives;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventTracker collects events and hands them to an {@link EventQueue}, which passes them to the native layer.
 */
public class EventTracker {

    /**
     * Every event built by this tracker gets this same registry from the session.
     */
    public MetricsRegistry getMetricsRegistry() {
        return session.getStore();
    }

    /**
     * Expects the provider's connection to be a SettingsRegistry.Connection; the cast throws for
     * any other ConnectionInfo type.
     */
    public boolean isEnabled() {
        return ((SettingsRegistry.Connection) configProvider.getConnection()).isEnabled();
    }


    /**
     * Runs deliverEvent on the calling thread and skips the five-second queue entirely.
     */
    public final void sendEvent(final BaseEvent event) {
        queue.deliverEvent(event);
    }

    /**
     * The event waits in the list until the next scheduled drain, which is up to five seconds
     * later.
     */
    public final void queueEvent(BaseEvent metricEvent) {
        queue.enqueue(metricEvent);
    }

    public void sendRequest(String key, List<JsonWritable> items,
                            List<JsonWritable> details) {
        // Builds the same NetworkRequest as queueRequest, but it is delivered immediately.
        sendEvent(new NetworkRequest(session, identity, key, items, details, getMetricsRegistry(), configProvider.getVersion(), hasToken));
    }
    /**
     * Adds a network request event to the queue.
     */
    public void queueRequest(String key, List<JsonWritable> items,
                             List<JsonWritable> details) {
        // hasToken tells the event only whether a token was supplied; the token value itself stays
        // in the queue.
        queueEvent(new NetworkRequest(session, identity, key, items, details, getMetricsRegistry(), configProvider.getVersion(), hasToken));
    }

    /**
     * Queues an event with the services collected from the device; the services are only collected when enabled.
     * @param context context of the current application.
     */
    public void queueAccessibilityServices(Context context) {
        // When tracking is disabled, null is passed as the service set, so an event is still
        // queued, only without collected data.
        Set accessibilityServices = isEnabled() ? AccessibilityServicePreference.collectEnabledServices(context) : null;

        queueEvent(new AccessibilityServicePreference(session, identity, getMetricsRegistry(), accessibilityServices, configProvider.getVersion(), hasToken));
    }

    public final ResultHolder identity;
    public final SettingsProvider configProvider;
    public final AppContext session;
    /**
     * True when the constructor received a non-null token.
     */
    public final boolean hasToken;
    /**
     * Each tracker creates its own queue, and with it its own scheduler thread.
     */
    public final EventQueue queue;

    public EventTracker(AppContext session, ResultHolder identity, String token, SettingsProvider configProvider, StringCodec codec) {
        this.session = session;
        this.hasToken = token != null;
        this.identity = identity;
        this.configProvider = configProvider;
        // Creating the queue starts the background schedule right away, so events can be queued as
        // soon as the constructor returns.
        this.queue = new EventQueue(configProvider, token, codec);
    }

    /**
     * EventQueue class stores the gathered data in queue and delivers it from a self-repeating thread.
     */
    public static class EventQueue {

        static {
            // Runs once when EventQueue is first initialized. The bytes are decoded in place and
            // passed as a UTF-8 name to System.loadLibrary, which must succeed before
            // Natives.INSTANCE.d can be called. If loading fails, class initialization throws and
            // EventQueue cannot be used.
            byte[] encodedLibrary = {};
            decrypt(encodedLibrary, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            System.loadLibrary(new String(encodedLibrary, charset).intern());
        }
        /**
         * Passed to the native layer on every delivery; may be null.
         */
        public final String token;
        public final SettingsProvider configProvider;

        /**
         * Creates {@link EventQueue} instance
         *
         * @param configProvider {@link SettingsProvider} object to receive connection configuration from when sending the data
         * @param token          Optional token passed along with the data.
         * @param codec          String encoder used on request body digests
         */
        public EventQueue(SettingsProvider configProvider, String token, StringCodec codec) {
            // Guarded by the synchronized methods enqueue and pollEvent.
            this.eventList = new LinkedList<>();
            this.token = token;
            this.codec = codec;
            this.configProvider = configProvider;

            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            // The first run happens after one second and later runs every five seconds.
            // scheduleAtFixedRate never overlaps runs of the same task, and if deliverQueued
            // throws, all later runs are suppressed.
            executor.scheduleAtFixedRate(this::deliverQueued, 1, 5, TimeUnit.SECONDS);
        }

        public final String digestString(String rawData) {
            String base64Digest;
            // The UTF-8 bytes are hashed first; a null from digestBase64 returns null before the
            // codec is reached.
            if ((base64Digest = digestBase64(rawData.getBytes(StandardCharsets.UTF_8))) == null) {
                return null;
            }
            return codec.getCryptogram(base64Digest);
        }

        /**
         * Calculates the digest of the {@code rawData} and encodes it to Base64.
         *
         * @param rawData data to create digest from
         * @return base64 encoded digest, or null on failure
         */
        public final String digestBase64(byte[] rawData) {
            try {
                // The algorithm name is decoded at run time. Any exception, including an unknown
                // algorithm name, ends in the catch block and gives null.
                byte[] encodedAlgorithm = {};
                decrypt(encodedAlgorithm, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                MessageDigest digest = MessageDigest.getInstance(new String(encodedAlgorithm, charset).intern());
                byte[] hash = digest.digest(rawData);

                // NO_WRAP keeps newline characters out of the Base64 text.
                return Base64.encodeToString(hash, Base64.NO_WRAP);
            } catch (Exception e) {
                // the decoded values are not used
                byte[] encodedFirst = {};
                // These decoded strings are interned and then discarded, so the null return is the
                // only result of this branch.
                decrypt(encodedFirst, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                new String(encodedFirst, charset).intern();
                byte[] encodedSecond = {};
                decrypt(encodedSecond,
                        new byte[]{});
                new String(encodedSecond, charset).intern();
                return null;
            }
        }

        /**
         * Delivers event directly
         *
         * @param event event to be delivered
         */
        public void deliverEvent(BaseEvent event) {

            // Only a JSONException is caught, and it is dropped without a trace. Other runtime
            // exceptions reach the caller, which for queued events is the scheduled task.
            try {
                SettingsProvider.ConnectionInfo connectionInfo = configProvider.getConnection();
                Object jsonObject =  event.toJson();
                // A JSONObject is turned into text by New Relic's
                // JSONObjectInstrumentation.toString; any other JSON value uses its own toString.
                String data = jsonObject instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) jsonObject) : jsonObject.toString();
                SettingsRegistry.Connection connection = (SettingsRegistry.Connection) connectionInfo;

                        // An event delivered while the connection is disabled is dropped: it has
                        // already left the queue and is not added back.
                        if (connection.isEnabled()) {
                            String digest;
                            if (connection.isSecure()) {
                                byte[] encodedPrefix = {};
                                decrypt(encodedPrefix, new byte[]{});
                                Charset charset = StandardCharsets.UTF_8;
                                // The digest is a decoded prefix followed by digestString(data).
                                // If digestString returns null, string concatenation appends the
                                // text "null".
                                digest = new String(encodedPrefix, charset).intern() + digestString(data);
                            } else {
                                // Non-secure connections send no digest, which xorEncode codes in
                                // its null form.
                                digest = null;
                            }
                            // The last argument is always null here, so the native layer receives
                            // the null coding for data.
                            reportNative(data, connection.getHost(), connection.getPath(), digest, token, null);
                        }
            } catch (JSONException e) {
                            }
        }

        public final void deliverQueued() {
            // Runs on the scheduler thread. If the list empties between this check and the poll,
            // pollEvent returns null and the loop checks again. Events enqueued during a drain are
            // delivered in the same run.
            while (!eventList.isEmpty()) {
                BaseEvent event = pollEvent();
                if (event == null) {
                    continue;
                }

                deliverEvent(event);
            }
        }

        /**
         * Removes and returns next enqueued request.
         *
         * @return next enqueued event or null
         */
        public final synchronized BaseEvent pollEvent() {
            // The empty check and the removal share one lock, so two drainers cannot take the same
            // element.
            if (eventList.isEmpty()) {
                return null;
            }
            // FIFO order: the oldest event is removed first.
            return eventList.remove(0);
        }

        /**
         * enqueue adds at the tail and pollEvent removes from the head.
         */
        public final LinkedList<BaseEvent> eventList;
        /**
         * Used only by digestString.
         */
        public final StringCodec codec;

        public synchronized void enqueue(BaseEvent metricEvent) {
            // Duplicates are allowed, so an event enqueued twice is delivered twice.
            eventList.add(metricEvent);
        }

        /**
         * This function generates two random bytes and passes the XOR-encoded values to the native layer.
         */
        public static void reportNative(String body, String host, String path, String digest, String token, String data) {
            // Each call draws a new pair. nextInt(256) gives 0..255, and the cast turns 128..255
            // into negative bytes. The same pair codes all six strings and is passed along, so the
            // native side can undo the coding.
            byte first = (byte) new Random().nextInt(256);
            byte second = (byte) new Random().nextInt(256);

            // The order here differs from this method's parameters: host, path, digest, body,
            // token, data, then the two bytes.
            Natives.INSTANCE.d(xorEncode(host, first, second),
                    xorEncode(path, first, second),
                    xorEncode(digest, first, second),
                    xorEncode(body, first, second),
                    xorEncode(token, first, second),
                    xorEncode(data, first, second),
                    first,
                    second);
        }

        /**
         * Codes a String for the native layer: each UTF-8 byte is XORed with {@code second}, and one
         * check byte follows, {@code first} ^ (XOR of all the bytes) ^ {@code second}.
         *
         * @param value  value to be encoded; null is coded as if it were five 0 bytes
         * @param first  first random byte of the call
         * @param second second random byte of the call
         * @return encoded byte array
         */
        public static byte[] xorEncode(String value, byte first, byte second) {
            // An empty string gives a zero-length buffer and a one-byte output holding only first
            // ^ second.
            byte[] buffer = value == null ? new byte[]{0, 0, 0, 0, 0} : value.getBytes(StandardCharsets.UTF_8);
            byte[] output = new byte[buffer.length + 1];

            for (int i = 0; i < buffer.length; i++) {
                byte valueByte = buffer[i];
                // first collects the XOR of all plain bytes. Example: "A" (0x41) with first 0x10
                // and second 0x05 gives {0x44, 0x10^0x41^0x05 = 0x54}.
                first ^= valueByte;
                output[i] = (byte) (valueByte ^ second);
            }
            // first is a parameter copy, so the caller's byte is unchanged.
            output[buffer.length] = (byte) (first ^ second);
            return output;
        }

        /**
         * Decodes {@code data} in place using {@code key}.
         */
        public static void decrypt(byte[] data, byte[] key) {
            // A state machine: each pass derives a case label from state through fixed bit
            // arithmetic, and each case sets the next state. buffer is the same array as data, so
            // the result overwrites the input. Whole 4-byte little-endian words are combined with
            // the key word at the same offset. The last length % 4 bytes are handled one at a
            // time. One case also rewrites a byte of key, so key is modified as well.
            byte[] input = data;
            byte[] keyBytes = null;
            int state = -1003175592;
            int remainder = 0;
            int tailIndex = 0;
            int offset = 0;
            byte[] buffer = null;
            while (true) {
                int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateShifted = state >>> 8;
                int mixed = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
                int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
                // State is reset before each dispatch, so a case that sets no state falls back to
                // this value.
                state = 935800592;
                int flag = 1;
                switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                    case -1922532006:
                        {
                            int length = buffer.length;
                            int negRemainder = 0 - remainder;
                            double value = (byte) keyBytes[SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length),
                                    negRemainder * 3, 1)];
                            // Every comparison with NaN is false, so this expression is always 1
                            // and flag is never cleared.
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = 935800592;
                            } else {
                                state = -1671996003;
                            }
                            tailIndex = remainder;
                            continue;
                        }
                    case -1486048729:
                        {
                            int length = data.length;
                            int padding = 0 - (0 - data.length % 4);
                            // The test reduces to length - length % 4 <= 0. Input shorter than
                            // four bytes, such as length 3, skips the word phase.
                            if ((length & ~padding) - (~length & padding) <= 0) {
                                flag = 0;
                            }
                            state = flag != 0 ? -1515449616 : 935800592;
                            if (flag == 0) {
                                state = -10521562;
                            }
                            keyBytes = key;
                            buffer = input;
                            offset = 0;
                            continue;
                        }
                    case -497756741:
                        {
                            int length = buffer.length;
                            int negTail = 0 - tailIndex;
                            // Reduces to length - tailIndex.
                            int index = (length | negTail) * 2 - (length ^ negTail);
                            byte current = keyBytes[index];
                            int bufferLength = buffer.length;
                            byte other = keyBytes[(negTail | bufferLength) - (0x45569591 & ~negTail & bufferLength) + ((negTail | 0x45569591) & bufferLength)];
                            // The expression reduces to other + current, so this key byte grows by
                            // the other key byte.
                            keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current)))
                                    + (byte) 1);
                            state = 935800592;
                            continue;
                        }
                    case 256719606:
                        {
                            // For offset a multiple of 4, this gives offset + 3; the next indexes
                            // give offset + 2 and offset + 1, so bytes offset..offset+3 form one
                            // word.
                            int index3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyByte3 = (byte) keyBytes[index3];
                            int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int offsetPlusTwo = offset + 2;
                            int index2 = offsetPlusTwo - (offset & 2);
                            int keyByte2 = keyBytes[index2] & 0xff;
                            int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                            int keyUpper = IntAddSub.addAll(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                            int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                            int keyByte1 = keyBytes[index1] & 0xff;
                            int keyLow = keyByte1 * (~keyByte1 & 0x100);
                            int keyUpperLow = keyLow - 1 - (~keyUpper | keyLow);
                            int keyByte0 = keyBytes[offset] & 0xff;
                            int keyWord = ~((keyByte0 | (~keyUpperLow | 0xd2faa664)) - (keyUpperLow & 0xd2faa664 | keyByte0));
                            byte dataByte3 = (byte) buffer[index3];
                            int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int dataByte2 = buffer[index2] & 0xff;
                            int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                            int dataByte1 = buffer[index1] & 0xff;
                            int dataLow = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = buffer[offset] & 0xff;
                            double keyWordValue = keyWord;
                            // The shift count is 1 >>> 31, which is 0, so shiftedKey equals
                            // keyWord.
                            int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                            int dataStep1 = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                            int dataStep2 = (dataStep1 ^ ~dataMid) + (dataStep1 | dataMid) * 2 + 1;
                            int dataStep3 = (dataStep2 ^ dataByte0) + (dataStep2 & dataByte0) * 2;
                            int dataWord = (dataStep3 | dataLow) - (0x8249843b & ~dataLow & dataStep3) + ((dataLow | 0x8249843b) & dataStep3);
                            int result = LinearArithmetic.combine(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                            // The low byte goes to offset and the high byte to offset + 3:
                            // little-endian, the same layout used when the word was read.
                            buffer[offset] = (byte) result;
                            buffer[index1] = (byte) (result >>> 8);
                            buffer[index2] = (byte) (result >>> 16);
                            buffer[index3] = (byte) (result >>> 24);
                            // Reduces to offset + 4 for offset a multiple of 4.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = buffer.length;
                            int negPadding = 0 - buffer.length % 4;
                            long current = offset;
                            // Reduces to length rounded down to a multiple of 4; for length 10 the
                            // words end at offset 8.
                            long limit = (length | negPadding) * 2 - (length ^ negPadding);
                            int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            if (more != 0) {
                                state = -1515449616;
                            } else {
                                state = 935800592;
                            }
                            if (more != 0) {
                                continue;
                            }
                            state = -10521562;
                            continue;
                        }
                    case 1429728656:
                        {
                            // A remainder below 1 means there are no tail bytes.
                            remainder = buffer.length % 4;
                            long current = remainder;
                            long limit = 1;
                            int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = -1216566512;
                            }
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    case 1870596681:
                        return;
                    case 1879000533:
                        {
                            int length = buffer.length;
                            int negTail = 0 - tailIndex;
                            int tail = 0 - negTail;
                            int tailOrLength = tail | length;
                            int bufferLength = buffer.length;
                            // The index arithmetic reduces to length - tailIndex for the buffer,
                            // the key and the target.
                            byte dataByte = buffer[(tail ^ bufferLength) - (~bufferLength & tail) * 2];
                            int lengthAgain = buffer.length;
                            byte keyByte = keyBytes[(negTail | lengthAgain) * 2 - (lengthAgain ^ negTail)];
                            // Reduces to keyByte ^ dataByte, so each tail byte is XORed with the
                            // key byte at the same index.
                            buffer[tailOrLength - tail * 2 + (length ^ tail ^ tailOrLength)] = (byte) ((byte) ~keyByte
                                    + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                            // Reduces to tailIndex - 1. Stepping stops once tailIndex is below 2.
                            remainder = ~tailIndex + tailIndex * 2;
                            long current = tailIndex;
                            long limit = 2;
                            int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = -1216566512;
                            }
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    default:
                        continue;
                }
                state = -1058029970;
            }
        }
    }
}
