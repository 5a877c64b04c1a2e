package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Checks that a completion callback keeps arriving by running a periodic time check and reporting
 * each result through dispatchResult. start replaces any running schedule with a single-thread
 * scheduler that calls runCheck 15 seconds after start, then 10 seconds after each run ends.
 * onComplete refreshes lastUpdateTime, which checkTimeIntegrity compares with the clock. onFailure
 * reports an error message from a new thread, and both reporting paths lock this instance so their
 * dispatches do not interleave. The static decode routine rebuilds every label and tag from byte
 * arrays and builds the two public constants once when the class loads.
 */
public class SecurityMonitor extends BaseHandler implements ResultHolder.ResultCallback {
    public static final String CONST_STRING_A;
    public static final String CONST_STRING_B;
    /**
     * Delay in seconds between the end of one check and the start of the next, as used by
     * scheduleWithFixedDelay.
     */
    public static final int PERIOD_SECONDS = 10;
    /**
     * Seconds from start until the first check.
     */
    public static final int INITIAL_DELAY_SECONDS = 15;

    /**
     * Supplies the status code that dispatchResult writes or reports, and receives reportError
     * calls.
     */
    public final ThreatCallback callback;
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> scheduledTask;
    /**
     * Set when the object is created and again on each onComplete, so the first check measures the
     * time since construction if no completion has arrived yet.
     */
    public long lastUpdateTime = System.currentTimeMillis();

    static {
        // Each constant is decoded into its own array, then turned into a UTF-8 string and
        // interned.
        byte[] first = {};
        decode(first, new byte[]{});
        CONST_STRING_A = new String(first, StandardCharsets.UTF_8).intern();
        byte[] second = {};
        decode(second, new byte[]{});
        CONST_STRING_B = new String(second, StandardCharsets.UTF_8).intern();
    }

    public SecurityMonitor(EventTracker tracker, ThreatCallback callback) {
        super(tracker);
        this.callback = callback;
    }


    /**
     * Always reports the state under a decoded label first. An incomplete state also writes the
     * callback's current status code, and a partial state sends that code to callback.reportError;
     * when both conditions hold, both happen in that order.
     */
    public final void dispatchResult(final ThreatState state) {
        byte[] label = {};
        decode(label, new byte[]{});
        reportState(new String(label, StandardCharsets.UTF_8).intern(), state);
        if (state.isIncomplete()) {
            byte[] codeLabel = {};
            decode(codeLabel, new byte[]{});
            writeCode(new String(codeLabel, StandardCharsets.UTF_8).intern(), callback.getStatus().getCode());
        }
        if (state.isPartial()) {
            Integer code = callback.getStatus().getCode();
            byte[] errorLabel = {};
            decode(errorLabel, new byte[]{});
            callback.reportError(code, new String(errorLabel, StandardCharsets.UTF_8).intern());
        }
    }

    public void start() {
        // stop runs first and cancels any previous task and shuts down its executor, so repeated
        // start calls leave one schedule running.
        stop();
        executor = Executors.newScheduledThreadPool(1);
        // With a fixed delay, a slow check pushes later checks back instead of overlapping them.
        scheduledTask = executor.scheduleWithFixedDelay(this::runCheck, INITIAL_DELAY_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public final void runCheck() {
        // Holding the instance lock keeps this dispatch from interleaving with one made by an
        // onFailure thread.
        synchronized (this) {
            // The boolean from checkTimeIntegrity becomes the first ThreatState argument
            // unchanged, with true meaning the last update is recent enough.
            dispatchResult(execute(() -> new ThreatState(checkTimeIntegrity(), true, true)));
        }
    }

    // Returns false once lastUpdateTime is more than ten seconds old.
    public final boolean checkTimeIntegrity() {
        long lastTime = this.lastUpdateTime;
        long currentTime = System.currentTimeMillis();

        // A lastUpdateTime ahead of the clock counts as passing, so a clock set back never causes
        // a failure here.
        if (lastTime > currentTime) {
            // The clock went backwards; the strings are built but not used.
            byte[] tag = {};
            decode(tag, new byte[]{});
            new String(tag, StandardCharsets.UTF_8).intern();
            byte[] message = {};
            decode(message, new byte[]{});
            new String(message, StandardCharsets.UTF_8).intern();
            return true;
        }
        long timeDiff = currentTime - lastTime;
        // Only a gap strictly above 10000 ms fails. With lastUpdateTime at 0, a check at 15000
        // sees a gap of 15000, stores the tag and returns false; an onComplete at 8000 leaves a
        // gap of 7000 and the check returns true. A gap of exactly 10000 still passes.
        if (timeDiff > 10000) {
            byte[] tag = {};
            decode(tag, new byte[]{});
            String tagText = new String(tag, StandardCharsets.UTF_8).intern();
            byte[] message = {};
            decode(message, new byte[]{});
            storeValue(tagText, new String(message, StandardCharsets.UTF_8).intern());
            return false;
        }
        return true;
    }

    public void stop() {
        if (scheduledTask != null) {
            // cancel(true) interrupts a check that is already running; the future is cleared so a
            // second stop skips this branch.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        if (executor != null) {
            // shutdown stops new runs from starting but does not wait for a run in progress.
            executor.shutdown();
        }
    }

    // Decodes data in place with key; the key array is modified as well.
    public static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tailPos = 0;
        int wordPos = 0;
        int tailCount = 0;
        // Same dispatcher pattern: each pass turns state into a case key and runs one step. The
        // method returns through one case only, and a step that breaks picks up the state assigned
        // after the switch.
        int state = -894652659;
        byte[] buffer = null;
        while (true) {
            int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            // stateLow is state shifted left by 24 and stateHigh is state shifted right by 8
            // without sign. Their OR, written as a + b - (a & b), rotates state right by 8 bits
            // before the constant is added to form selector.
            int mixed = stateHigh + stateLow - (stateHigh & stateLow);
            int selector = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            // This preset is the next state for any step that continues without assigning its own,
            // such as the key update case.
            state = -34715366;
            int flag = 1;
            switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
                case -1970406716: {
                    int length = buffer.length;
                    int negPos = 0 - tailPos;
                    int invPos = ~negPos;
                    // Key update: previous is read at buffer.length - tailPos, because (x ^ ~y) +
                    // 2*(x | y) + 1 equals x + y with y = -tailPos. 2*(a & ~b) - (a ^ b) equals a
                    // - b, so subtracting -current stores previous + current.
                    int target = (length | negPos) - (0x23ed3929 & invPos & length) + ((negPos | 0x23ed3929) & length);
                    byte current = keyBytes[target];
                    int otherLength = buffer.length;
                    byte previous = keyBytes[(otherLength ^ invPos) + (negPos | otherLength) * 2 + 1];
                    int negCurrent = (byte) 0 - (byte) current;
                    keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                    continue;
                }
                case -1882653318: {
                    // index3 is wordPos + (~wordPos & 3), which is wordPos+3 for a word-aligned
                    // position; index2 works out to wordPos+2 in the same way.
                    int index3 = wordPos - 1 - (wordPos | 0xfffffffc);
                    byte keyByte3 = (byte) keyBytes[index3];
                    int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                    int index2 = wordPos + 3 + (-1 - wordPos | 0xfffffffd);
                    int keyByte2 = keyBytes[index2] & 0xff;
                    int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyHigh = ~((keyPart3 | (0x45bca602 | ~keyPart2)) - (keyPart2 & 0x45bca602 | keyPart3));
                    int index1 = IntAddSub.addThenSubtract(0x29123d34 & wordPos, wordPos, 1, 0x29123d35 & wordPos);
                    int keyByte1 = keyBytes[index1] & 0xff;
                    int keyUpper = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                    // keyUpper and keyWord merge in the lower key bytes, since a + (b & ~a) and a
                    // - 1 - (~b | a) both equal a | b.
                    int keyWord = keyUpper - 1 - (~(keyBytes[wordPos] & 0xff) | keyUpper);
                    byte dataByte3 = (byte) buffer[index3];
                    int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                    int dataByte2 = buffer[index2] & 0xff;
                    int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                    int dataHigh = ~((dataPart3 | (0xe56f6087 | ~dataPart2)) - (dataPart2 & 0xe56f6087 | dataPart3));
                    int dataByte1 = buffer[index1] & 0xff;
                    int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataByte0 = buffer[wordPos] & 0xff;
                    int dataWord = (dataPart1 + dataHigh - (dataPart1 & dataHigh) & ~dataByte0) + dataByte0;
                    double keyValue = keyWord;
                    // A comparison with NaN is always false, so the shift count is 0 and
                    // shiftedKey equals keyWord.
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    // The sum minus twice the AND is the XOR of the key and data words; result is
                    // then written back little-endian from wordPos to index3.
                    int combined = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                    int result = 659933421 - (combined & 2 | -1983400303 - combined);
                    buffer[wordPos] = (byte) result;
                    buffer[index1] = (byte) (result >>> 8);
                    buffer[index2] = (byte) (result >>> 16);
                    buffer[index3] = (byte) (result >>> 24);
                    // wordPos advances by 4, and the limit is length - length % 4, the end of the
                    // last full word. A length of 10 processes the words at 0 and 4 and stops at
                    // 8.
                    wordPos = (wordPos ^ 4) + (wordPos & 4) * 2;
                    int length = buffer.length;
                    int negTail = 0 - buffer.length % 4;
                    long position = wordPos;
                    long limit = (length ^ negTail) + (length & negTail) * 2;
                    int more = 1 & (position < limit ? -1 : position == limit ? 0 : 1) >>> 31;
                    state = more != 0 ? 196573321 : 145880015;
                    if (more != 0) {
                        state = -826922365;
                    }
                    continue;
                }
                case -625567707:
                    return;
                case 172635213: {
                    int length = buffer.length;
                    int negCount = 0 - tailCount;
                    // The key byte at buffer.length - tailCount is compared with NaN. Both
                    // comparisons are false, so flag stays 1, the next state is -34715366, and
                    // tailPos takes the value of tailCount.
                    double keyValue = (byte) keyBytes[(length ^ negCount) + (length & negCount) * 2];
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = -34715366;
                    } else {
                        state = 196573321;
                    }
                    tailPos = tailCount;
                    continue;
                }
                case 614184219: {
                    int length = buffer.length;
                    int negPos = 0 - tailPos;
                    int offset = MulAddOps.multiplyAddSubtract(negPos, -4, 1, length);
                    int dataLength = buffer.length;
                    // Tail step: the data byte is read at buffer.length - tailPos, and the key
                    // byte at buffer.length - pos, the same position. k + d - 2*(k & d) is k ^ d,
                    // and that value is written into buffer.
                    byte dataByte = buffer[(dataLength ^ negPos) + (dataLength & negPos) * 2];
                    int tailLength = buffer.length;
                    int pos = 0 - negPos;
                    byte keyByte = keyBytes[(~pos & tailLength) * 2 - (tailLength ^ pos)];
                    buffer[SubAddOps.subtractAndAdd(0, length & 2 | offset, negPos * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                            - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                    tailCount = (0xebda5001 | tailPos) + (0x1425affe | tailPos);
                    long position = tailPos;
                    long limit = 2;
                    // When tailPos is below 2, the break hands control to the state assigned after
                    // the switch; otherwise the step continues with 1298988808.
                    int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                    state = done != 0 ? 196573321 : 1298988808;
                    if (done != 0) {
                        break;
                    }
                    continue;
                }
                case 835516413: {
                    int length = data.length;
                    // tail is data.length % 4, and the test value is data.length - tail. Fewer
                    // than 4 bytes clears flag and chooses a different next state; in both cases
                    // keyBytes and buffer then alias the caller's arrays.
                    int tail = 0 - (0 - data.length % 4);
                    if ((length ^ tail) - (~length & tail) * 2 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? 196573321 : 145880015;
                    if (flag != 0) {
                        state = -826922365;
                    }
                    keyBytes = key;
                    buffer = source;
                    wordPos = 0;
                    continue;
                }
                case 1888416065: {
                    // With no tail bytes, the break leads to the state set after the switch;
                    // otherwise the step continues with 1298988808.
                    tailCount = buffer.length % 4;
                    long count = tailCount;
                    long one = 1;
                    int none = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                    state = none != 0 ? 196573321 : 1298988808;
                    if (none != 0) {
                        break;
                    }
                    continue;
                }
                default:
                    // A key that matches no case resets state and loops again.
                    state = 196573321;
                    continue;
            }
            state = -518432968;
        }
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void onFailure(String errMsg) {
        // The report runs on a new thread, so the caller returns at once. That thread takes the
        // same lock as runCheck, stores errMsg under a decoded tag and dispatches a ThreatState
        // whose first argument is false.
        new Thread(() -> {
            synchronized (SecurityMonitor.this) {
                dispatchResult(execute(() -> {
                    byte[] tag = {};
                    decode(tag, new byte[]{});
                    storeValue(new String(tag, StandardCharsets.UTF_8).intern(), errMsg);
                    return new ThreatState(false, true, true);
                }));
            }
        }).start();
    }

    @Override
    public boolean isEnabled() {
        // Always false, as is isActive below.
        return false;
    }

    @Override
    public void onComplete() {
        // Each completion resets the time that checkTimeIntegrity measures; if completions stop
        // for more than 10 seconds, the next scheduled check returns false.
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
