/*
 * Checks in the background whether the remote configuration offers a newer version and, if it
 * does, hands the fetched payload to the installer. start submits one task to a single-thread
 * executor. That task compares the installer's current version with the remote available version
 * and fetches the config only when SecureConfigStore reports the candidate as newer. isActive is
 * the polling side: it waits up to the remote timeout for that task, installs a non-null payload
 * and sets done, so the result is acted on at most once. stop shuts the executor down and cancels
 * the task.
 */
package unnamed;

import android.content.Context;

import com.zallador.talsec_security.security.api.RemoteConfigHandler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AsyncUpdateChecker implements Startable {

    /**
     * A single worker thread, so at most one fetch runs at a time; a task from a second start call
     * queues behind the first.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final RemoteConfigHandler remoteConfig;
    public final Installer installer;
    public final Context context;

    /**
     * Assigned by start and read by isActive and stop. It is null until start runs, and isActive
     * treats that as nothing to report without setting done.
     */
    public Future<String> pendingFetch;
    /**
     * Latch set by isActive on every path once pendingFetch exists (success, missing timeout, null
     * payload, timeout or any exception), so after the first real poll isActive always returns
     * false; nothing in this class resets it.
     */
    public boolean done = false;

    public AsyncUpdateChecker(RemoteConfigHandler remoteConfig,
                              Installer installer,
                              Context context) {
        this.remoteConfig = remoteConfig;
        this.installer = installer;
        this.context = context;
    }

    @Override
    public void start() {
        // The lambda runs on the executor thread and touches only the final fields, so done and
        // pendingFetch are only read and written by the caller's thread.
        pendingFetch = executor.submit(() -> {
            try {
                byte[] remoteTagBytes = {};
                unpack(remoteTagBytes, new byte[]{});
                new String(remoteTagBytes, StandardCharsets.UTF_8).intern();
                byte[] localTagBytes = {};
                unpack(localTagBytes, new byte[]{});
                new String(localTagBytes, StandardCharsets.UTF_8).intern();

                // Both versions are read on the worker thread at fetch time, not when the checker
                // is built.
                String current = installer.getVersion();
                String candidate = remoteConfig.getAvailableVersion();

                // The config is fetched only when the candidate counts as newer; otherwise the
                // task falls through to return null.
                if (SecureConfigStore.isVersionNewer(candidate, current)) {
                    return remoteConfig.fetchConfig();
                }
            } catch (Exception e) {
                byte[] tagBytes = {};
                unpack(tagBytes, new byte[]{});
                new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] errBytes = {};
                unpack(errBytes, new byte[]{});
                new String(errBytes, StandardCharsets.UTF_8).intern();
                e.toString();
            }
            return null;
        });
    }

    @Override
    public boolean isActive() {
        try {
            // start has not run yet, so there is nothing to wait for; done stays false so a poll
            // after start still works.
            if (done || pendingFetch == null) {
                return false;
            }

            Long timeout = remoteConfig.getUpdateTimeoutPeriodInMillis();
            // Without a timeout period there is no bounded wait, so the check ends for good.
            if (timeout == null) {
                done = true;
                return false;
            }

            // Blocks the calling thread for up to the timeout; with 3000 it waits at most 3
            // seconds. A TimeoutException goes to the catch below and sets done, so a slow fetch
            // is never collected later.
            String payload = pendingFetch.get(timeout, TimeUnit.MILLISECONDS);
            // Null covers both "no newer version" and "fetch failed" from the worker task.
            if (payload == null) {
                done = true;
                return false;
            }

            // The available version is read again at install time. install receives a second read
            // of getAvailableVersion rather than this local.
            String version = remoteConfig.getAvailableVersion();
            if (version == null) {
                done = true;
                return false;
            }

            // This is the only path that returns true; if install throws, the catch turns it into
            // false with done set.
            installer.install(payload, remoteConfig.getAvailableVersion(), context);
            done = true;
            return true;

        } catch (Exception e) {
            done = true;
            return false;
        }
    }

    @Override
    public void stop() {
        // shutdownNow interrupts a running task. cancel(true) also marks an unfinished future as
        // cancelled, so a later isActive gets an exception from get and sets done.
        executor.shutdownNow();
        if (pendingFetch != null) {
            pendingFetch.cancel(true);
        }
    }

    // Decodes data in place using keyData; keyData is modified as well
    public static void unpack(byte[] data, byte[] keyData) {
        // The loop below is a state machine. Each pass mixes state into a switch key, and the
        // chosen case does one step and assigns the next state. A break or an unmatched key resets
        // state to the value at the loop's end.
        byte[] source = data;
        byte[] key = null;
        int remaining = 0;
        int wordIndex = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // Whether bit 24 of state is set or clear, one of the two products is zero and the
            // other equals state << 24. Together with state >>> 8 this gives the two halves of an
            // 8-bit right rotation.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateLow = state >>> 8;
            int flag = 1;
            int stateMix = IntAddSub.addAll(stateLow, stateHigh, 1, -1 - stateLow | -1 - stateHigh);
            // (x ^ c) + (x & c) * 2 equals x + c, so stateKey is stateMix plus the constant,
            // wrapping on overflow.
            int stateKey = (stateMix ^ 0xf3f8baed) + (stateMix & 0xf3f8baed) * 2;
            switch (stateKey - 814310662 - (stateKey & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // (length & ~tail) * 2 - (length ^ tail) equals length - tail, so this
                        // reads the key byte at the first trailing position.
                        int length = target.length;
                        int tail = 0 - (0 - remaining);
                        double probe = (byte) key[(length & ~tail) * 2 - (length ^ tail)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex counts down the trailing bytes that follow the last full
                        // 4-byte word.
                        tailIndex = remaining;
                        continue;
                    }
                case -870579640:
                    {
                        // For a wordIndex that is a multiple of 4, the OR gives -4, so index3 is
                        // wordIndex + 3; likewise index2 below comes out as wordIndex + 2.
                        int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) key[index3];
                        // The same product trick as for state yields keyByte3 << 24 for both
                        // negative and non-negative bytes.
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyByte2 = key[index2] & 0xff;
                        // keyByte2 is at most 255, so bit 16 of ~keyByte2 is always set and the
                        // product is keyByte2 << 16; keyPart1 is keyByte1 << 8 the same way.
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyPart3 | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int index1 = IntAddSub.addThenSubtract(0xf821c5cc & wordIndex, wordIndex, 1, 0xf821c5cd & wordIndex);
                        int keyByte1 = key[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = key[wordIndex] & 0xff;
                        // a + b - (a & b) is a | b, and (x & ~k) + k is x | k, so byte 0 is ORed
                        // into the low bits to finish the key word.
                        int keyWord = (keyPart1 + keyUpper - (keyPart1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) target[index3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (dataPart2 & 0xaf2f3113 | dataPart3));
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpperMid = IntAddSub.addAll(dataPart1, dataUpper, 1, -1 - dataPart1 | -1 - dataUpper);
                        // dataWord is assembled from the four target bytes at the same positions
                        // as the key word.
                        int dataWord = dataUpperMid - 1 - (~(target[wordIndex] & 0xff) | dataUpperMid);
                        double keyProbe = keyWord;
                        // Both NaN comparisons are false, so the ternary is 1 and the shift amount
                        // 1 >>> 31 is 0; shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyProbe < Double.NaN ? -1 : keyProbe == Double.NaN ? 0 : 1) >>> 31);
                        int keyMix = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - (a & b) * 2 equals a ^ b, so result is keyMix (shiftedKey plus a
                        // constant) XOR the data word.
                        int result = keyMix + dataWord - (keyMix & dataWord) * 2;
                        // The result goes back low byte first into the same four positions that
                        // were read, so data is overwritten in place.
                        target[wordIndex] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // (w ^ 4) + (w & 4) * 2 equals w + 4, advancing to the next word.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int tailLength = PaddingMath.paddingFor(target.length, 4, 0, 0);
                        long position = wordIndex;
                        // This equals length - tailLength; for a length of 10 with a tail of 2 the
                        // limit is 8, so words start at 0 and 4.
                        long limit = (length & ~tailLength) * 2 - (length ^ tailLength);
                        // Another word is processed only while wordIndex is below the limit.
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // A length divisible by 4 leaves no trailing bytes and takes the finishing
                        // path; otherwise tail processing starts.
                        remaining = target.length % 4;
                        long position = remaining;
                        long limit = 1;
                        int finished = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = finished != 0 ? 986083301 : 1621215041;
                        if (finished != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int keyIndex = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = key[keyIndex];
                        int len2 = target.length;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | len2;
                        byte next = key[IntMulAdd.addThenSubtractProduct(tail, 2, tailOrLength, len2 ^ tail ^ tailOrLength)];
                        // (a ^ b) + 2 * (a & b) equals a + b, so this key byte becomes the byte
                        // sum of two key bytes, wrapping modulo 256.
                        key[keyIndex] = (byte) ((byte) (next ^ current) + (byte) ((byte) 2 * (byte) (next & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int len2 = target.length;
                        int notNegTail = ~negTail;
                        byte current = target[(len2 | negTail) - (0xd8e528c6 & notNegTail & len2) + ((0xd8e528c6 | negTail) & len2)];
                        int len3 = target.length;
                        byte keyByte = key[(len3 ^ notNegTail) + (len3 | negTail) * 2 + 1];
                        // (k - c) + 2 * (~k & c) equals k ^ c, so each trailing byte is XORed with
                        // a key byte and written at length - tailIndex; with length 10 and 2
                        // trailing bytes it writes index 8, then 9.
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        // ~t + 2t equals t - 1, counting the tail down by one.
                        remaining = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        // The tail ends once tailIndex is below 2, that is, after the last byte
                        // has been written.
                        int finished = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = finished != 0 ? 986083301 : 1621215041;
                        if (finished != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        // This equals length - (length % 4). A result of 0 or less means there is
                        // no full word, as with a length of 3, so the word loop is skipped.
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // key and target stay null until this case binds them, so it must run
                        // before any case that reads them.
                        key = keyData;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
