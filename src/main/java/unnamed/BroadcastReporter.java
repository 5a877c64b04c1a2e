/*
 * Keeps a set of progress bits reported through the ResultHolder callbacks, logging each new state
 * and broadcasting it as an Intent delivered only within the app's own package. onProgress and
 * onFinish log and broadcast the current flags, and getMessage and getLabel build text from the
 * flags and from the time of the last periodic report. start runs a single background thread that
 * repeatedly sleeps a random while, then logs and broadcasts a randomly chosen message and stamps
 * lastReportMillis; stop cancels that loop. Every tag, message, action and extra key comes from
 * getString, which decrypts a fresh byte array in place and decodes it as UTF-8.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Logs state changes and sends them as a broadcast to this package.
 */
public class BroadcastReporter implements ResultHolder.ProgressListener, ResultHolder.Completable {
    public static final int MASK_ALL = 0xFF;
    public static final int DELAY_MS = 4500;

    public final Context context;
    public final SecureRandom random = new SecureRandom();

    /**
     * Bits reported so far; onProgress adds a bit only when it is not already fully set, so each
     * distinct bit is counted once.
     */
    public int flags;
    /**
     * Null until the first logRandomMessage call, which describeElapsed treats as a separate case.
     */
    public Long lastReportMillis;
    /**
     * Both stay null until start runs, which is why stop checks them.
     */
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> scheduledTask;

    public BroadcastReporter(Context context) {
        this.context = context;
        this.flags = 0;
        this.lastReportMillis = null;
    }

    /**
     * Decrypts data in place: full 4-byte blocks with a 32-round TEA on 16-bit words,
     * the remaining bytes by XOR with the key.
     */
    public static void decrypt(byte[] data, byte[] key) {
        short[] keyWords = new short[4];
        // Builds four 16-bit key words from eight key bytes, little-endian: key[1] is the high
        // byte and key[0] the low byte of the first word.
        for (int i = 0; i < 4; i++) {
            keyWords[i] = (short) (((key[2 * i + 1] & 0xFF) << 8) | (key[2 * i] & 0xFF));
        }
        // Rounds the length down to a multiple of 4; for length 6 the block loop covers bytes 0 to
        // 3 only.
        int blockEnd = data.length - data.length % 4;
        for (int i = 0; i < blockEnd; i += 4) {
            int v0 = (short) (((data[i + 1] & 0xFF) << 8) | (data[i] & 0xFF));
            int v1 = (short) ((data[i + 2] & 0xFF) | (data[i + 3] & 0xFF) << 8);
            // Decryption starts from the sum after 32 rounds and steps it back each round; 0x9E37
            // * 32 = 0x13C6E0, which the cast truncates to 0xC6E0.
            int sum = (short) (0x9E37 * 32);
            for (int round = 0; round < 32; round++) {
                v1 = (short) (v1 - ((short) ((v0 << 4) + keyWords[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + keyWords[3])));
                v0 = (short) (v0 - ((short) ((v1 << 4) + keyWords[0]) ^ (sum + v1) ^ ((v1 >>> 5) + keyWords[1])));
                sum = (short) (sum - 0x9E37);
            }
            data[i] = (byte) (v0 & 0xFF);
            data[i + 1] = (byte) (v0 >> 8 & 0xFF);
            data[i + 2] = (byte) (v1 & 0xFF);
            data[i + 3] = (byte) (v1 >> 8 & 0xFF);
        }
        // Tail bytes are XORed rather than block-decrypted; for length 6 this runs with i = 2,
        // then 1, so byte 4 uses key[2] and byte 5 uses key[1].
        for (int i = data.length % 4; i > 0; i--) {
            data[data.length - i] = (byte) (data[data.length - i] ^ key[i % 8]);
        }
    }

    @Override
    public void onProgress(int flag) {
        // Returns early when every bit of flag is already set, so a repeated report neither logs
        // nor broadcasts; with flags 0x03, flag 0x01 returns, while flag 0x04 gives 0x07.
        if ((flags & flag) == flag) {
            return;
        }
        flags += flag;
        String message = String.format(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), Integer.valueOf(flags));
        LogInstrumentation.v(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), message);
        broadcast(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}) + flags);
    }

    @Override
    public void onFinish() {
        String message = String.format(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), Integer.valueOf(flags));
        LogInstrumentation.v(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), message);
        broadcast(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}) + flags);
        logRandomMessage();
    }

    @Override
    public String getLabel() {
        return describeElapsed(System.currentTimeMillis());
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder();
        // MASK_ALL is reached once all eight low bits have been reported, for example 1, 2, 4 and
        // so on through 128.
        if (flags == MASK_ALL) {
            builder.append(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0})).append(flags);
        } else {
            builder.append(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0})).append(flags);
        }
        return builder.toString();
    }

    public void start() {
        executor = Executors.newScheduledThreadPool(1);
        // The 5 s fixed delay counts from the end of each run, and each run first sleeps 1000 to
        // 4499 ms, so reports come roughly 6 to 9.5 s apart.
        scheduledTask = executor.scheduleWithFixedDelay(() -> {
            sleepRandom();
            logRandomMessage();
        }, 0, 5, TimeUnit.SECONDS);
    }

    public void stop() {
        if (scheduledTask != null) {
            // Cancelling with interruption wakes a run blocked in sleepRandom, which then restores
            // the interrupt flag and returns.
            scheduledTask.cancel(true);
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    public final void sleepRandom() {
        int base = 1000;
        int span = 3500;
        // nextInt(3500) yields 0 to 3499, so the sleep lasts 1000 to 4499 ms.
        long sleepMs = base + random.nextInt(span);
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public final void logRandomMessage() {
        // Case 2 logs at debug level; the other cases log as warnings.
        switch (random.nextInt(4)) {
            case 0:
                LogInstrumentation.w(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
                break;
            case 1:
                LogInstrumentation.w(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
                break;
            case 2:
                LogInstrumentation.d(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
                break;
            case 3:
                LogInstrumentation.w(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
                break;
            default:
                LogInstrumentation.w(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
                break;
        }
        broadcast(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
        // Stamped after the broadcast; getLabel measures elapsed time from this value.
        lastReportMillis = System.currentTimeMillis();
    }

    public final String describeElapsed(long nowMillis) {
        if (lastReportMillis == null) {
            return getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }
        // With a last report at 1000 and now at 8000, delta is 7000, which takes the
        // under-10-second branch; a negative delta means the clock moved backwards.
        long delta = nowMillis - lastReportMillis;
        if (delta < 0) {
            return getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }
        if (delta < 10_000) {
            return getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }
        return getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
    }

    public final void broadcast(String payload) {
        Intent intent = new Intent(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
        // Limiting the Intent to this package keeps other apps from receiving it.
        intent.setPackage(context.getPackageName());
        intent.putExtra(getString(new byte[]{}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}), payload);
        context.sendBroadcast(intent);
    }

    private static String getString(byte[] data, byte[] key) {
        // Decryption alters the array in place, which is acceptable here because each call passes
        // a newly created array.
        decrypt(data, key);
        return new String(data, StandardCharsets.UTF_8).intern();
    }
}
