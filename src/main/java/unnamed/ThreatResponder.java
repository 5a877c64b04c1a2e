/*
 * Reacts to callbacks from a threat-detection source by mapping codes to actions: it does nothing,
 * sends an in-process broadcast, sends a broadcast and then kills the app after KILL_DELAY_MS, or
 * kills at once. Suspicious-app reports are forwarded as a local broadcast that carries a threat
 * type and a parcelable list. killApp stops updateMonitor, closes activities or app tasks, kills
 * the process, and calls System.exit. Broadcast actions, extra keys and the system-service name
 * are produced at run time by the static decode routine from byte arrays.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ThreatResponder implements ThreatCallback {

    /**
     * Delay in milliseconds passed to Handler.postDelayed by scheduleKill, so the scheduled kill
     * runs about seven seconds after a code 2 error.
     */
    public static final int KILL_DELAY_MS = 7000;
    public static final String ACTION_THREAT_DETECTED;
    public static final String ACTION_APP_KILL;

    public final Context context;
    /**
     * LocalBroadcastManager delivers intents only to receivers registered inside this process.
     */
    public final LocalBroadcastManager broadcastManager;
    public final SettingsProvider.IntegerSettings reactionSettings;
    public final Startable updateMonitor;
    public final ResultHolder.ProgressListener progressListener;

    static {
        byte[] threatDetectedBytes = {};
        decode(threatDetectedBytes, new byte[] {});
        ACTION_THREAT_DETECTED = new String(threatDetectedBytes, StandardCharsets.UTF_8).intern();
        byte[] appKillBytes = {};
        decode(appKillBytes, new byte[] {});
        ACTION_APP_KILL = new String(appKillBytes, StandardCharsets.UTF_8).intern();
    }

    public ThreatResponder(Context context, SettingsProvider.IntegerSettings reactionSettings, Startable updateMonitor, ResultHolder.ProgressListener progressListener) {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.reactionSettings = reactionSettings;
        this.updateMonitor = updateMonitor;
        this.progressListener = progressListener;
    }

    @Override
    public ResultHolder.ProgressListener getReportModel() {
        return progressListener;
    }

    @Override
    public SettingsProvider.IntegerSettings getStatus() {
        return reactionSettings;
    }

    @Override
    public void reportCode(Integer threatCode) {
        if (updateMonitor == null) {
            return;
        }
        // Null is tested first, so the later comparisons auto-unbox a non-null Integer; a null
        // code never triggers a NullPointerException here.
        if (threatCode == null || threatCode == 3 || threatCode == 2) {
            String report;

            // The report text depends on whether updateMonitor is currently active.
            if (updateMonitor.isActive()) {
                byte[] firstBytes = {};
                decode(firstBytes, new byte[] {});
                new String(firstBytes, StandardCharsets.UTF_8).intern();
                byte[] reportBytes = {};
                decode(reportBytes, new byte[] {});
                report = new String(reportBytes, StandardCharsets.UTF_8);
            } else {
                byte[] firstBytes = {};
                decode(firstBytes, new byte[] {});
                new String(firstBytes, StandardCharsets.UTF_8).intern();
                byte[] reportBytes = {};
                decode(reportBytes, new byte[] {});
                report = new String(reportBytes, StandardCharsets.UTF_8);
            }

            report.intern();
        }
    }

    @Override
    public void reportApps(String threatType, ArrayList<SuspiciousAppInfo> suspiciousApps) {
        broadcastThreats(threatType, suspiciousApps);
    }

    @Override
    public void reportError(Integer errorCode, String message) {
        // A null error code gets the same handling as an unknown one: its strings are decoded and
        // the app is killed immediately.
        if (errorCode == null) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[] {});
            new String(labelBytes, StandardCharsets.UTF_8).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[] {});
            new String(detailBytes, StandardCharsets.UTF_8).intern();
            killApp();
            return;
        }

        // Code 0 does nothing, 1 only broadcasts the message, 2 broadcasts and then schedules a
        // kill, 3 kills at once, and any other value kills at once.
        switch (errorCode) {
            case 0:
                break;
            case 1:
                broadcastMessage(message);
                break;
            case 2:
                broadcastMessage(message);
                // The broadcast is sent before the kill is scheduled, so local receivers can
                // handle the message during the delay.
                scheduleKill();
                break;
            case 3:
                killApp();
                break;
            default:
                byte[] labelBytes = {};
                decode(labelBytes, new byte[] {});
                new String(labelBytes, StandardCharsets.UTF_8).intern();
                byte[] detailBytes = {};
                decode(detailBytes, new byte[] {});
                new String(detailBytes, StandardCharsets.UTF_8).intern();
                killApp();
        }
    }

    public final void broadcastMessage(String message) {
        byte[] actionBytes = {};
        decode(actionBytes, new byte[] {});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        Intent intent = new Intent(action);
        byte[] messageKeyBytes = {};
        decode(messageKeyBytes, new byte[] {});
        String messageKey = new String(messageKeyBytes, StandardCharsets.UTF_8).intern();
        // The message is attached under a decoded extra key; a null message is stored as a null
        // extra rather than being rejected.
        intent.putExtra(messageKey, message);
        broadcastManager.sendBroadcast(intent);
    }

    public final void broadcastThreats(String threatType, ArrayList<SuspiciousAppInfo> suspiciousApps) {
        byte[] actionBytes = {};
        decode(actionBytes, new byte[] {});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        Intent intent = new Intent(action);
        byte[] typeKeyBytes = {};
        decode(typeKeyBytes, new byte[] {});
        String typeKey = new String(typeKeyBytes, StandardCharsets.UTF_8).intern();
        intent.putExtra(typeKey, threatType);
        byte[] appsKeyBytes = {};
        decode(appsKeyBytes, new byte[] {});
        String appsKey = new String(appsKeyBytes, StandardCharsets.UTF_8).intern();
        // SuspiciousAppInfo must be Parcelable for this call to compile, and the list travels with
        // the intent to local receivers.
        intent.putParcelableArrayListExtra(appsKey, suspiciousApps);
        broadcastManager.sendBroadcast(intent);
    }

    public final void scheduleKill() {
        // Posting to the main looper runs killApp on the main thread no matter which thread calls
        // this; the Handler is not kept, so the pending kill cannot be cancelled here.
        new Handler(Looper.getMainLooper()).postDelayed(this::killApp, KILL_DELAY_MS);
    }

    public final void killApp() {
        // updateMonitor is stopped first so it does no further work while the app shuts down; a
        // null monitor is skipped.
        if (updateMonitor != null) {
            updateMonitor.stop();
        }

        // With an Activity context, finishAffinity closes this activity and the ones below it in
        // its task that share its affinity.
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        } else {
            byte[] serviceNameBytes = {};
            decode(serviceNameBytes, new byte[] {});
            String activityServiceName = new String(serviceNameBytes, StandardCharsets.UTF_8).intern();
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(activityServiceName);
            if (manager != null) {
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    // Each task belonging to this app is finished and removed from the
                    // recent-tasks list before the process is killed.
                    task.finishAndRemoveTask();
                }
            }
            Process.killProcess(Process.myPid());
        }

        // Reached on both branches, so the Activity path also ends the VM after finishing its
        // activities.
        System.exit(0);
    }

    // Decodes data in place using key.
    public static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int remaining = 0;
        int offset = 0;
        int current = 0;
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // Each pass derives a case label from state, and an unmatched label falls through to
            // the reset after the switch.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShift = state >>> 8;
            int flag = 1;
            int mixed = IntAddSub.addAll(stateShift, stateBit, 1, -1 - stateShift | -1 - stateBit);
            int selector = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = target.length;
                        int index = 0 - (0 - remaining);
                        double value = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        current = remaining;
                        continue;
                    }
                case -870579640:
                    {
                        // When offset is a multiple of four, index3 works out to offset + 3 and
                        // index2 to offset + 2, so one four-byte word is read from key and data.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyTopPart = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyTopPart | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyTopPart));
                        int index1 = IntAddSub.addThenSubtract(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // The key bytes are assembled little-endian, with keyBytes[offset] as the
                        // low byte and keyBytes[index3] as the top byte.
                        int keyWord = (keyPart1 + keyHigh - (keyPart1 & keyHigh) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) target[index3];
                        int dataTopPart = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataTopPart | (~dataPart2 | 0xaf2f3113)) - (dataPart2 & 0xaf2f3113 | dataTopPart));
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataMid = IntAddSub.addAll(dataPart1, dataHigh, 1, -1 - dataPart1 | -1 - dataHigh);
                        int dataWord = dataMid - 1 - (~(target[offset] & 0xff) | dataMid);
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, and 1 >>>
                        // 31 is 0, so the shift amount is zero.
                        int shifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ b) + (a & b) * 2 equals a + b, so salted is the key word plus
                        // 0xe715d017, with int overflow wrapping.
                        int salted = (shifted ^ 0xe715d017) + (shifted & 0xe715d017) * 2;
                        // a + b - 2*(a & b) equals a ^ b, so the data word is XORed with salted
                        // and written back little-endian across the same four bytes.
                        int result = salted + dataWord - (salted & dataWord) * 2;
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // Adds exactly 4 to offset whether or not bit 2 is set: 0 becomes 4 and 4
                        // becomes 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int tail = PaddingMath.paddingFor(target.length, 4, 0, 0);
                        long position = offset;
                        // (L & ~t) * 2 - (L ^ t) equals L - t, so the word loop stops at the
                        // length minus the tail reported by PaddingMath.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // The length % 4 bytes left after the last whole word are handled one at a
                        // time; a remainder of 0 skips that phase.
                        remaining = target.length % 4;
                        long count = remaining;
                        long one = 1;
                        int less = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negIndex = 0 - current;
                        int keyIndex = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte keyByte = keyBytes[keyIndex];
                        int otherLength = target.length;
                        int posIndex = 0 - negIndex;
                        int combined = posIndex | otherLength;
                        byte otherByte = keyBytes[IntMulAdd.addThenSubtractProduct(posIndex, 2, combined, otherLength ^ posIndex ^ combined)];
                        // (o ^ k) + 2*(o & k) equals o + k, so the caller's key array is changed
                        // in place by adding one key byte into another.
                        keyBytes[keyIndex] = (byte) ((byte) (otherByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negIndex = 0 - current;
                        int otherLength = target.length;
                        int inverted = ~negIndex;
                        byte dataByte = target[(otherLength | negIndex) - (0xd8e528c6 & inverted & otherLength) + ((0xd8e528c6 | negIndex) & otherLength)];
                        int lastLength = target.length;
                        byte keyByte = keyBytes[(lastLength ^ inverted) + (lastLength | negIndex) * 2 + 1];
                        // The write index reduces to length - current, so trailing bytes are
                        // handled starting length - current bytes from the start; the byte is
                        // XORed with keyBytes at that same index, since (k - d) + 2*(~k & d)
                        // equals k ^ d.
                        target[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~current + current*2 equals current - 1, so the count of trailing bytes
                        // still to process drops by one on each pass.
                        remaining = ~current + current * 2;
                        long count = current;
                        long two = 2;
                        // The comparison uses current from before the decrement, so current below
                        // 2 marks the last trailing byte.
                        int less = (count < two ? -1 : count == two ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        // (L & ~t) - (~L & t) equals L - t, which is 0 or less only for fewer than
                        // four bytes; a length of 3, for example, skips the word loop and uses
                        // only the per-byte tail.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // key and target alias the caller's arrays, so both the data and the key
                        // are modified in place.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
