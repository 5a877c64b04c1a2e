/*
 * Listens for one broadcast action on the application context, turns the extras of each intent
 * into calls on a SecurityMonitor, and ties its own registration to the process lifecycle. start
 * registers the receiver, starts the monitor and attaches the lifecycle observer. After that,
 * resume registers and restarts, and pause unregisters; unregister stops the monitor on every
 * call. The registered flag, read and written by the synchronized register and unregister, keeps
 * the platform from seeing a double registration or an unregister of a receiver it does not hold.
 * Every key and the filter action come from byte arrays rewritten by transformBytes and read as
 * UTF-8.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zallador.talsec_security.security.LifecycleObserver;

import java.nio.charset.StandardCharsets;

/**
 * Receiver that is registered while the process is in the foreground and
 * unregistered when it goes to the background.
 */
public class ForegroundReceiver extends BroadcastReceiver implements LifecycleObserver.PauseResumeListener {

    /**
     * Context used by onResume and onPause. register and unregister always call
     * getApplicationContext on whatever context they are given.
     */
    public final Context context;
    public final SecurityMonitor monitor;
    /**
     * Gets onFinish on every resume, before the receiver is registered again.
     */
    public final ResultHolder.Completable callback;
    /**
     * Process-wide lifecycle, so pause and resume follow the whole app moving between background
     * and foreground rather than a single screen.
     */
    public final Lifecycle lifecycle;
    /**
     * True only between a successful register and the matching unregister. Both methods read and
     * write it under the instance lock.
     */
    public boolean registered = false;
    /**
     * Built with this receiver as its pause/resume listener. It is attached in start and detached
     * in stop.
     */
    public final LifecycleObserver lifecycleObserver = new LifecycleObserver(this);

    /**
     * Extra keys decoded once when the class loads. Each is interned, so equal strings share one
     * instance.
     */
    public static final String extraKeyOne;
    public static final String extraKeyTwo;
    public static final String extraKeyThree;
    public static final String extraKeyFour;
    public static final String extraKeyFive;

    /**
     * Matches only the single action decoded at the end of the static block, and every
     * registration uses it.
     */
    public static final IntentFilter receiverFilter;
    static {
        byte[] bytes;

        // Each string is produced the same way: transformBytes rewrites the first array in place
        // using the second, and the result is read as UTF-8.
        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

        extraKeyOne = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

        extraKeyTwo = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

        extraKeyThree = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

        extraKeyFour = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

        extraKeyFive = new String(bytes, StandardCharsets.UTF_8).intern();

        String action;
        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

        action = new String(bytes, StandardCharsets.UTF_8).intern();

        receiverFilter = new IntentFilter(action);
    }

    /**
     * Checks three extras in a fixed order and handles only the first one present, returning after
     * it. An intent carrying several of them is therefore treated as the first kind only. A null
     * intent is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] bytes;

        if (intent == null) {
            return;
        }

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});
        // First kind is a string naming an action, forwarded to handleAction. A null value ends
        // handling without falling through to the later checks.
        if (intent.hasExtra(new String(bytes, StandardCharsets.UTF_8).intern())) {
            bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

            String action = intent.getStringExtra(new String(bytes, StandardCharsets.UTF_8).intern());
            if (action != null) {
                handleAction(action);
            }
            return;
        }

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});
        // Second kind is an error message, passed to monitor.onFailure.
        if (intent.hasExtra(new String(bytes, StandardCharsets.UTF_8).intern())) {
            bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

            String errorMessage = intent.getStringExtra(new String(bytes, StandardCharsets.UTF_8).intern());
            if (errorMessage != null) {
                monitor.onFailure(errorMessage);
            }
            return;
        }

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});
        // Third kind: when the value equals a decoded expected string, the receiver unregisters
        // itself, which also stops the monitor. Any other value is ignored.
        if (intent.hasExtra(new String(bytes, StandardCharsets.UTF_8).intern())) {
            bytes = new byte[] {}; transformBytes(bytes, new byte[] {});

            String value = intent.getStringExtra(new String(bytes, StandardCharsets.UTF_8).intern());
            if (value != null) {
                byte[] expected = new byte[] {}; transformBytes(expected, new byte[] {});
                if (value.equals(new String(expected, StandardCharsets.UTF_8).intern())) {
                    unregister(context);
                }
            }
        }
    }

    /**
     * Order on resume is to signal the callback, register again, then restart the monitor.
     * register ignores the call if the receiver is still registered.
     */
    @Override
    public void onResume() {
        callback.onFinish();
        register(context);
        monitor.start();
    }

    /**
     * Going to the background unregisters, and unregister stops the monitor as well.
     */
    @Override
    public void onPause() {
        unregister(context);
    }

    /**
     * Only stores collaborators and looks up the process lifecycle. Nothing is registered until
     * start is called.
     */
    public ForegroundReceiver(Context context, SecurityMonitor monitor, ResultHolder.Completable callback) {
        this.context = context;
        this.monitor = monitor;
        this.callback = callback;
        this.lifecycle = ProcessLifecycleOwner.get().getLifecycle();
    }

    /**
     * Registers with the given context, starts the monitor, then attaches the observer so that
     * later pause and resume events manage registration.
     */
    public void start(Context context) {
        register(context);
        monitor.start();
        lifecycle.addObserver(lifecycleObserver);
    }

    public void stop() {
        // Detaching first keeps a later resume from registering the receiver again after stop.
        lifecycle.removeObserver(lifecycleObserver);
        unregister(context);
    }

    /**
     * Synchronized with unregister so the flag check, the platform call and the flag update happen
     * together. If getApplicationContext returns null, nothing is registered and the flag stays
     * false.
     */
    public final synchronized void register(Context context) {
        if (!registered) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                // From Android 13 the platform overload taking a flag is called directly, and
                // older versions go through ContextCompat. Both pass not-exported, so broadcasts
                // from other apps are not delivered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(this, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(appContext, this, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                registered = true;
            }
        }
    }

    /**
     * Unregisters only when a context is given and the flag says registered, so repeated calls do
     * not make the platform throw for an unknown receiver. monitor.stop runs on every call, even
     * when nothing was unregistered.
     */
    public synchronized void unregister(Context context) {
        if (context != null && registered) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                appContext.unregisterReceiver(this);
                registered = false;
            }
        }
        monitor.stop();
    }

    /**
     * Only one decoded action has an effect: it reports completion to the monitor. Any other
     * action returns without calling the monitor.
     */
    public final void handleAction(String action) {
        byte[] bytes = new byte[] {}; transformBytes(bytes, new byte[] {});
        if (action.equals(new String(bytes, StandardCharsets.UTF_8).intern())) {
            monitor.onComplete();
            return;
        }
        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});
        new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[] {}; transformBytes(bytes, new byte[] {});
        new String(bytes, StandardCharsets.UTF_8).intern();
    }

    // Transforms the given bytes in place using the key bytes (control flow is flattened into a state machine).
    public static void transformBytes(byte[] data, byte[] key) {
        byte[] dataRef = data;
        byte[] keyBytes = null;
        int pos = 0;
        int offset = 0;
        int tail = 0;
        // Dispatch state. Each pass of the loop maps it to one switch case, and that case sets the
        // state for the next pass.
        int state = -894652659;
        byte[] dataBytes = null;
        while (true) {
            int upper = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = shifted + upper - (shifted & upper);
            int selector = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
            state = -34715366;
            int flag = 1;
            switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = dataBytes.length;
                        int negPos = 0 - pos;
                        int notNegPos = ~negPos;
                        int target = (length | negPos) - (0x23ed3929 & notNegPos & length) + ((negPos | 0x23ed3929) & length);
                        byte current = keyBytes[target];
                        int nextLength = dataBytes.length;
                        byte next = keyBytes[(nextLength ^ notNegPos) + (negPos | nextLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negCurrent)) - (byte) (next ^ negCurrent));
                        continue;
                    }
                case -1882653318:
                    {
                        // Word step. It gathers the key bytes and data bytes at offset to offset+3
                        // into 32-bit words, lowest byte at offset. For example, data 01 02 03 04
                        // becomes 0x04030201. It combines the two words and writes the result back
                        // in the same byte order.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int idx1 = IntAddSub.addThenSubtract(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) dataBytes[idx3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBytes[idx2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (0xe56f6087 | ~dataMid)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = dataBytes[idx1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataWord = (dataLow + dataUpper - (dataLow & dataUpper) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // Sum minus twice the shared bits is exclusive or. For 0x0F and 0x35 this
                        // gives 0x44 - 0x0A = 0x3A.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        dataBytes[offset] = (byte) result;
                        dataBytes[idx1] = (byte) (result >>> 8);
                        dataBytes[idx2] = (byte) (result >>> 16);
                        dataBytes[idx3] = (byte) (result >>> 24);
                        // Adds 4, since xor plus twice the and equals the sum. The loop continues
                        // while offset is below length - length % 4. For 10 bytes, words start at
                        // 0 and 4, and bytes 8 and 9 are left to the byte step.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long current = offset;
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int more = 1 & (current < limit ? -1 : current == limit ? 0 : 1) >>> 31;
                        state = more != 0 ? 196573321 : 145880015;
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                // Exit. By now the data array has been rewritten in place.
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        double value = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        pos = tail;
                        continue;
                    }
                case 614184219:
                    {
                        int length = dataBytes.length;
                        int negPos = 0 - pos;
                        int target = MulAddOps.multiplyAddSubtract(negPos, -4, 1, length);
                        int dataLength = dataBytes.length;
                        // Byte step. The index formula equals length - pos, and the key byte is
                        // read at that same index. The two are combined as key + data - 2(key &
                        // data), which is their exclusive or.
                        byte dataByte = dataBytes[(dataLength ^ negPos) + (dataLength & negPos) * 2];
                        int lengthAgain = dataBytes.length;
                        int restored = 0 - negPos;
                        byte keyByte = keyBytes[(~restored & lengthAgain) * 2 - (lengthAgain ^ restored)];
                        dataBytes[SubAddOps.subtractAndAdd(0, length & 2 | target, negPos * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        tail = (0xebda5001 | pos) + (0x1425affe | pos);
                        long current = pos;
                        long limit = 2;
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? 196573321 : 1298988808;
                        if (more != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        // Setup. The word loop runs only when at least one whole 4-byte word
                        // exists, that is when length - length % 4 > 0. For a 3-byte array it is
                        // skipped.
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        dataBytes = dataRef;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Number of bytes left after the last whole word, from 0 to 3. The byte
                        // step works through these.
                        tail = dataBytes.length % 4;
                        long current = tail;
                        long limit = 1;
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? 196573321 : 1298988808;
                        if (more != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            state = -518432968;
        }
    }

}
