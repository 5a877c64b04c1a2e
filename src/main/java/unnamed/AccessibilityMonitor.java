/*
 * Polls the device's enabled accessibility services on a background schedule and reports whether
 * each one belongs to an allow list made of settings tokens plus a fixed package list. The
 * singleton from getInstance is shared. Registering the first UpdateCallback starts a scheduled
 * executor that runs createCheckTask, and removing the last one cancels and shuts it down. Each
 * check calls areServicesAllowed, which records unknown packages only when their set differs from
 * the last recorded one, then reports a ThreatState and passes the result to
 * onServicesAllowedChanged, which notifies listeners only on a change. The listener set and cached
 * result are changed under the class lock, and a newly added listener at once receives the cached
 * result.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.zallador.talsec_security.security.api.TalsecWarning;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AccessibilityMonitor extends BaseHandler implements ResultListener {
    /**
     * Delay in seconds between the end of one check and the start of the next, since it is used
     * with scheduleWithFixedDelay.
     */
    public static final int POLL_INTERVAL_SECONDS = 3;
    /**
     * Volatile so that the unlocked null test in getInstance sees a fully built monitor published
     * by another thread.
     */
    public static volatile AccessibilityMonitor instance = null;
    public final AccessibilityManager accessibilityManager;
    /**
     * Null until the first result reaches onServicesAllowedChanged; after that it holds the last
     * value delivered to listeners.
     */
    public Boolean lastServicesAllowed;
    /**
     * Set of non-allowed packages last recorded by areServicesAllowed. It starts empty and is
     * replaced rather than cleared, so it keeps its value across checks in which every service is
     * allowed.
     */
    public Set<String> lastServicePackages;
    public final HashSet<UpdateCallback> listeners;
    /**
     * Created on the first addListener and shut down when the last listener is removed; a later
     * first listener gets a new executor.
     */
    public ScheduledExecutorService pollExecutor;
    public ScheduledFuture<?> pollFuture;
    public final SettingsProvider.ExpiryInfo serviceSettings;
    /**
     * Copied from the tracker's hasToken at construction; it decides whether recorded events carry
     * the unknown package names or an empty list.
     */
    public final boolean sendFullList;
    public static final String textConstant;
    public static final List<String> allowedPackages;

    static {
        // Each constant is produced by running decodeBytes over a byte array with its key and
        // reading the result as UTF-8; interning makes equal strings share one instance.
        byte[] textBytes = {};
        decodeBytes(textBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        textConstant = new String(textBytes, charset).intern();
        byte[] pkgBytes1 = {};
        decodeBytes(pkgBytes1, new byte[]{});
        String pkg1 = new String(pkgBytes1, charset).intern();
        byte[] pkgBytes2 = {};
        decodeBytes(pkgBytes2, new byte[]{});
        String pkg2 = new String(pkgBytes2, charset).intern();
        byte[] pkgBytes3 = {};
        decodeBytes(pkgBytes3, new byte[]{});
        String pkg3 = new String(pkgBytes3, charset).intern();
        byte[] pkgBytes4 = {};
        decodeBytes(pkgBytes4, new byte[]{});
        String pkg4 = new String(pkgBytes4, charset).intern();
        byte[] pkgBytes5 = {};
        decodeBytes(pkgBytes5, new byte[]{});
        String pkg5 = new String(pkgBytes5, charset).intern();
        byte[] pkgBytes6 = {};
        decodeBytes(pkgBytes6, new byte[]{});
        String pkg6 = new String(pkgBytes6, charset).intern();
        byte[] pkgBytes7 = {};
        decodeBytes(pkgBytes7, new byte[]{});
        String pkg7 = new String(pkgBytes7, charset).intern();
        byte[] pkgBytes8 = {};
        decodeBytes(pkgBytes8, new byte[]{});
        String pkg8 = new String(pkgBytes8, charset).intern();
        byte[] pkgBytes9 = {};
        decodeBytes(pkgBytes9, new byte[]{});
        String pkg9 = new String(pkgBytes9, charset).intern();
        byte[] pkgBytes10 = {};
        decodeBytes(pkgBytes10, new byte[]{});
        String pkg10 = new String(pkgBytes10, charset).intern();
        byte[] pkgBytes11 = {};
        decodeBytes(pkgBytes11, new byte[]{});
        String pkg11 = new String(pkgBytes11, charset).intern();
        byte[] pkgBytes12 = {};
        decodeBytes(pkgBytes12, new byte[]{});
        String pkg12 = new String(pkgBytes12, charset).intern();
        byte[] pkgBytes13 = {};
        decodeBytes(pkgBytes13, new byte[]{});
        String pkg13 = new String(pkgBytes13, charset).intern();
        byte[] pkgBytes14 = {};
        decodeBytes(pkgBytes14, new byte[]{});
        String pkg14 = new String(pkgBytes14, charset).intern();
        byte[] pkgBytes15 = {};
        decodeBytes(pkgBytes15, new byte[]{});
        String pkg15 = new String(pkgBytes15, charset).intern();
        byte[] pkgBytes16 = {};
        decodeBytes(pkgBytes16, new byte[]{});
        String pkg16 = new String(pkgBytes16, charset).intern();
        byte[] pkgBytes17 = {};
        decodeBytes(pkgBytes17, new byte[]{});
        String pkg17 = new String(pkgBytes17, charset).intern();
        byte[] pkgBytes18 = {};
        decodeBytes(pkgBytes18, new byte[]{});
        String pkg18 = new String(pkgBytes18, charset).intern();
        byte[] pkgBytes19 = {};
        decodeBytes(pkgBytes19, new byte[]{});
        String pkg19 = new String(pkgBytes19, charset).intern();
        byte[] pkgBytes20 = {};
        decodeBytes(pkgBytes20, new byte[]{});
        String pkg20 = new String(pkgBytes20, charset).intern();
        byte[] pkgBytes21 = {};
        decodeBytes(pkgBytes21, new byte[]{});
        String pkg21 = new String(pkgBytes21, charset).intern();
        byte[] pkgBytes22 = {};
        decodeBytes(pkgBytes22, new byte[]{});
        String pkg22 = new String(pkgBytes22, charset).intern();
        byte[] pkgBytes23 = {};
        decodeBytes(pkgBytes23, new byte[]{});
        String pkg23 = new String(pkgBytes23, charset).intern();
        byte[] pkgBytes24 = {};
        decodeBytes(pkgBytes24, new byte[]{});
        String pkg24 = new String(pkgBytes24, charset).intern();
        byte[] pkgBytes25 = {};
        decodeBytes(pkgBytes25, new byte[]{});
        String pkg25 = new String(pkgBytes25, charset).intern();
        byte[] pkgBytes26 = {};
        decodeBytes(pkgBytes26, new byte[]{});
        String pkg26 = new String(pkgBytes26, charset).intern();
        byte[] pkgBytes27 = {};
        decodeBytes(pkgBytes27, new byte[]{});
        String pkg27 = new String(pkgBytes27, charset).intern();
        byte[] pkgBytes28 = {};
        decodeBytes(pkgBytes28, new byte[]{});
        String pkg28 = new String(pkgBytes28, charset).intern();
        byte[] pkgBytes29 = {};
        decodeBytes(pkgBytes29, new byte[]{});
        String pkg29 = new String(pkgBytes29, charset).intern();
        byte[] pkgBytes30 = {};
        decodeBytes(pkgBytes30, new byte[]{});
        String pkg30 = new String(pkgBytes30, charset).intern();
        byte[] pkgBytes31 = {};
        decodeBytes(pkgBytes31, new byte[]{});
        String pkg31 = new String(pkgBytes31, charset).intern();
        byte[] pkgBytes32 = {};
        decodeBytes(pkgBytes32, new byte[]{});
        String pkg32 = new String(pkgBytes32, charset).intern();
        byte[] pkgBytes33 = {};
        decodeBytes(pkgBytes33, new byte[]{});
        String pkg33 = new String(pkgBytes33, charset).intern();
        byte[] pkgBytes34 = {};
        decodeBytes(pkgBytes34, new byte[]{});
        String pkg34 = new String(pkgBytes34, charset).intern();
        byte[] pkgBytes35 = {};
        decodeBytes(pkgBytes35, new byte[]{});
        String pkg35 = new String(pkgBytes35, charset).intern();
        byte[] pkgBytes36 = {};
        decodeBytes(pkgBytes36, new byte[]{});
        String pkg36 = new String(pkgBytes36, charset).intern();
        byte[] pkgBytes37 = {};
        decodeBytes(pkgBytes37, new byte[]{});
        String pkg37 = new String(pkgBytes37, charset).intern();
        byte[] pkgBytes38 = {};
        decodeBytes(pkgBytes38, new byte[]{});
        String pkg38 = new String(pkgBytes38, charset).intern();
        byte[] pkgBytes39 = {};
        decodeBytes(pkgBytes39, new byte[]{});
        String pkg39 = new String(pkgBytes39, charset).intern();
        byte[] pkgBytes40 = {};
        decodeBytes(pkgBytes40, new byte[]{});
        String pkg40 = new String(pkgBytes40, charset).intern();
        byte[] pkgBytes41 = {};
        decodeBytes(pkgBytes41, new byte[]{});
        String pkg41 = new String(pkgBytes41, charset).intern();
        byte[] pkgBytes42 = {};
        decodeBytes(pkgBytes42, new byte[]{});
        String pkg42 = new String(pkgBytes42, charset).intern();
        byte[] pkgBytes43 = {};
        decodeBytes(pkgBytes43, new byte[]{});
        // Arrays.asList returns a fixed-size list, so this static list can be read and copied, as
        // buildAllowedList does, but not grown.
        allowedPackages = Arrays.asList(new String[]{pkg1, pkg2, pkg3, pkg4, pkg5, pkg6, pkg7, pkg8, pkg9, pkg10,
                pkg11, pkg12, pkg13, pkg14, pkg15, pkg16, pkg17, pkg18, pkg19, pkg20, pkg21, pkg22, pkg23, pkg24,
                pkg25, pkg26, pkg27, pkg28, pkg29, pkg30, pkg31, pkg32, pkg33, pkg34, pkg35, pkg36, pkg37, pkg38,
                pkg39, pkg40, pkg41, pkg42, new String(pkgBytes43, charset).intern()});
    }

    /**
     * Nothing is set up here; the constructor and getInstance supply every collaborator.
     */
    @Override
    public void initialize(Context context) {
    }

    @Override
    public boolean isActive() {
        // Reports inactive whether or not polling is running.
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Reports disabled unconditionally.
        return false;
    }

    // Decodes data in place, driven by a state machine; the key array is modified as well.
    private static void decodeBytes(byte[] data, byte[] key) {
        // Works on the array in place. One step points target at data and keyBytes at key and
        // starts pos at 0. A word step combines four data bytes with four key bytes and advances
        // pos by 4. Tail steps then handle the bytes past the last full word before the method
        // returns.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int pos = 0;
        int tail = 0;
        int state = 1516727821;
        byte[] target = null;
        while (true) {
            // Each pass turns state into a switch selector with fixed bit arithmetic, so a state
            // constant and the case label it reaches must be changed together.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int masked = IntAddSub.addThenSubtract(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            int mixed = (masked ^ 0x264c5215) + (masked & 0x264c5215) * 2;
            int flag = 1;
            switch (~mixed + (mixed | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Key update for a tail byte: index is length - tailIndex, and 2*(a|b) -
                        // (a^b) equals a + b, so the key byte there becomes the byte sum of itself
                        // and a second key byte.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[index];
                        int lengthAgain = target.length;
                        int offset = 0 - negTail;
                        int combined = offset | lengthAgain;
                        byte other = keyBytes[IntMulAdd.addThenSubtractProduct(offset, 2, combined, lengthAgain ^ offset ^ combined)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Count of bytes left after the full 4-byte words. The sign-bit test below
                        // is true only when tail is below 1, that is zero, and then state
                        // -458924450 follows.
                        tail = target.length % 4;
                        long tailLong = tail;
                        long one = 1;
                        if (((tailLong < one ? -1 : tailLong == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // With pos a multiple of 4, idx1 works out to pos+2 and idx2 to pos+1,
                        // because pos | 0xfffffffd is -3 and pos | 0xfffffffe is -2. For pos = 8,
                        // idx1 = 7 - (-3) = 10 and idx2 = 7 - (-2) = 9.
                        int idx0 = IntAddSub.addThenSubtract(0xb82b9fa4 & pos, pos, 3, 0xb82b9fa7 & pos);
                        byte keyTop = (byte) keyBytes[idx0];
                        int keyWord = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int before = pos - 1;
                        int idx1 = before - (pos | 0xfffffffd);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x10000);
                        int keyAcc1 = IntAddSub.addAll(keyPart1, keyWord, 1, -1 - keyPart1 | -1 - keyWord);
                        int idx2 = before - (pos | 0xfffffffe);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x100);
                        int keyAcc2 = keyPart2 - 1 - (~keyAcc1 | keyPart2);
                        int keyByte3 = keyBytes[pos] & 0xff;
                        int keyValue = IntAddSub.addAll(keyAcc2, keyByte3, 1, -1 - keyAcc2 | -1 - keyByte3);
                        byte dataTop = (byte) target[idx0];
                        int dataWord = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte1 = target[idx1] & 0xff;
                        int dataAcc1 = (dataByte1 * (~dataByte1 & 0x10000) & ~dataWord) + dataWord;
                        int dataByte2 = target[idx2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x100);
                        int dataAcc2 = ~((~dataPart2 | 0x3652d953 | dataAcc1) - (dataPart2 & 0x3652d953 | dataAcc1));
                        int dataByte3 = target[pos] & 0xff;
                        int dataValue = ~((~dataAcc2 | 0x557285b4 | dataByte3) - (dataAcc2 & 0x557285b4 | dataByte3));
                        // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and shiftedKey equals keyValue.
                        double keyAsDouble = keyValue;
                        int shiftedKey = keyValue << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // (a + b) - 2*(a & b) equals a ^ b, so the data word is XORed with the
                        // adjusted key word.
                        int result = adjustedKey + dataValue - (adjustedKey & dataValue) * 2;
                        // The word is written back low byte first: pos gets bits 0-7 and idx0 gets
                        // bits 24-31.
                        target[pos] = (byte) result;
                        target[idx2] = (byte) (result >>> 8);
                        target[idx1] = (byte) (result >>> 16);
                        target[idx0] = (byte) (result >>> 24);
                        // (a ^ b) + 2*(a & b) equals a + b, so pos advances by 4 to the next word.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long posLong = pos;
                        long limit = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        // 1 while pos is still below the limit, which keeps state at -1605440657
                        // for another word. Otherwise state -169475207 follows, the same state
                        // chosen at the start when there is no full word.
                        int below = (posLong < limit ? -1 : posLong == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // The sum below is length + (-(length % 4)), the number of bytes in full
                        // words. For length 10 it gives (10 ^ 1) + (-2)*2 + 1 = 8. When it is 0 or
                        // less, the word step is skipped by choosing state -169475207.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        target = source;
                        pos = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int offset = 0 - negTail;
                        int readLength = target.length;
                        // Both indices reduce to length - tailIndex; for length 10 and tailIndex 2
                        // that is byte 8.
                        byte current = target[(readLength | negTail) * 2 - (readLength ^ negTail)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negTail ^ keyLength) + (keyLength & negTail) * 2];
                        // (k - c) + 2*(~k & c) equals k ^ c, so the data byte is XORed with the
                        // key byte at the same index.
                        target[(length ^ offset) - (~length & offset) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        tail = IntMulAdd.multiplyThenAdd(tailIndex, 3, ~tailIndex * 2, 1);
                        long indexLong = tailIndex;
                        long two = 2;
                        // Sign-bit test of the comparison: it is true only while tailIndex is
                        // below 2.
                        if (((indexLong < two ? -1 : indexLong == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        double value = (byte) keyBytes[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                        // Comparisons with NaN are false, so the ternary gives 1, the test fails,
                        // flag stays 1 and state becomes -746753280. tailIndex starts at the
                        // leftover byte count.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = tail;
                        continue;
                    }
                default:
                    break;
            }
            // Reached from default and from the tail steps that break instead of continuing.
            state = -365117735;
        }
    }

    /**
     * Starts with an empty package set and no cached result, so the first check's outcome is
     * delivered to listeners.
     */
    public AccessibilityMonitor(AccessibilityManager accessibilityManager, EventTracker eventTracker, SettingsProvider.ExpiryInfo expiryInfo) {
        super(eventTracker);
        this.lastServicePackages = new HashSet();
        this.listeners = new HashSet<>();
        this.lastServicesAllowed = null;
        this.sendFullList = eventTracker.hasToken;
        this.accessibilityManager = accessibilityManager;
        this.serviceSettings = expiryInfo;
    }

    @Override
    public void addListener(UpdateCallback updateCallback) {
        // A duplicate registration returns before the grace-period check and before the executor
        // is touched.
        if (this.listeners.contains(updateCallback)) {
            return;
        }
        // The grace-period check with the settings' expiry date runs before the listener is
        // stored.
        TalsecWarning.INSTANCE.checkGracePeriod(this.serviceSettings.getExpiryDate());
        synchronized (AccessibilityMonitor.class) {
            this.listeners.add(updateCallback);
            if (this.lastServicesAllowed != null) {
                // Replays the cached result so that a late listener does not wait for the next
                // change.
                updateCallback.update(this.lastServicesAllowed.booleanValue());
            }
            // A size of 1 right after adding means this is the first listener, so polling starts
            // with no initial delay; later listeners share the same schedule.
            if (this.listeners.size() == 1) {
                this.pollExecutor = Executors.newScheduledThreadPool(4);
                this.pollFuture = this.pollExecutor.scheduleWithFixedDelay(createCheckTask(), 0L, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void removeListener(UpdateCallback updateCallback) {
        if (!this.listeners.contains(updateCallback)) {
            return;
        }
        synchronized (AccessibilityMonitor.class) {
            this.listeners.remove(updateCallback);
            if (this.listeners.isEmpty()) {
                // cancel(true) may interrupt a check that is running; shutdown then lets the
                // four-thread pool end.
                this.pollFuture.cancel(true);
                this.pollExecutor.shutdown();
            }
        }
    }

    @Override
    public void onServicesAllowedChanged(boolean servicesAllowed) {
        Boolean lastState = this.lastServicesAllowed;
        // A null cache never matches, so the first result goes out. Identical repeats return
        // without taking the lock.
        if (lastState != null && lastState.equals(Boolean.valueOf(servicesAllowed))) {
            return;
        }
        synchronized (AccessibilityMonitor.class) {
            Iterator<UpdateCallback> it = this.listeners.iterator();
            while (it.hasNext()) {
                it.next().update(servicesAllowed);
            }
            // Cached only after every listener was called, inside the same lock that addListener's
            // replay uses.
            this.lastServicesAllowed = Boolean.valueOf(servicesAllowed);
        }
    }

    public final boolean areServicesAllowed() {
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type.
        List<AccessibilityServiceInfo> enabledServices = this.accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        boolean allAllowed = true;
        HashSet unknownPackages = new HashSet();
        List<String> allowedList = buildAllowedList();
        // A package with several enabled services is added once because unknownPackages is a set,
        // but any single unknown service makes the result false.
        for (AccessibilityServiceInfo service : enabledServices) {
            String packageName = service.getResolveInfo().serviceInfo.applicationInfo.packageName;
            if (!allowedList.contains(packageName)) {
                unknownPackages.add(service.getResolveInfo().serviceInfo.applicationInfo.packageName);
                allAllowed = false;
            }
        }
        // Example: allowed package A and unknown packages B and C give {B, C} and false. The next
        // poll with the same set still returns false but records nothing, while {B} alone would
        // differ and be recorded.
        if (!allAllowed && !matchesLastServices(unknownPackages)) {
            String event;
            LinkedList services;
            // With sendFullList the event carries the unknown names; otherwise it carries an empty
            // list.
            if (this.sendFullList) {
                byte[] eventBytes = {};
                decodeBytes(eventBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                event = new String(eventBytes, charset).intern();
                services = new LinkedList<>(unknownPackages);
            } else {
                byte[] eventBytes = {};
                decodeBytes(eventBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                event = new String(eventBytes, charset).intern();
                services = new LinkedList<>();
            }
            recordSignatures(event, services);
            // Stored after the event is recorded, so the next identical set is filtered out by
            // matchesLastServices.
            this.lastServicePackages = unknownPackages;
            byte[] statusBytes = {};
            decodeBytes(statusBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            storeValue(new String(statusBytes, charset).intern());
        }
        return allAllowed;
    }

    public final boolean matchesLastServices(Set<String> packages) {
        // Set equality ignores order, so the same packages found in a different order still match.
        return this.lastServicePackages.equals(packages);
    }

    public final Runnable createCheckTask() {
        return () -> {
            // Every Exception is caught because a scheduleWithFixedDelay task that throws
            // suppresses all later runs, which would stop polling.
            try {
                // Each run checks, reports the state, then notifies; repeats of the same result
                // are filtered in onServicesAllowedChanged.
                boolean servicesAllowed = areServicesAllowed();
                byte[] stateBytes = {};
                decodeBytes(stateBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                // servicesAllowed is passed as the middle ThreatState argument, between two true
                // values.
                reportState(new String(stateBytes, charset).intern(), new ThreatState(true, servicesAllowed, true));
                onServicesAllowedChanged(servicesAllowed);
            } catch (Exception e) {
                // The decoded strings are not used further.
                byte[] unusedBytes = {};
                decodeBytes(unusedBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                new String(unusedBytes, charset).intern();
                byte[] unusedBytes2 = {};
                decodeBytes(unusedBytes2, new byte[]{});
                new String(unusedBytes2, charset).intern();
            }
        };
    }

    public final List<String> buildAllowedList() {
        // A new list is built on every check, with settings tokens first and the static packages
        // after; contains on this LinkedList is a linear scan.
        LinkedList allowedList = new LinkedList(Arrays.asList(this.serviceSettings.getTokens()));
        allowedList.addAll(allowedPackages);
        return allowedList;
    }

    public static AccessibilityMonitor getInstance(AccessibilityManager accessibilityManager, Context context) {
        // Double-checked locking: the unlocked test skips the lock once an instance exists, and
        // the second test inside keeps two threads from both building one.
        if (instance == null) {
            synchronized (AccessibilityMonitor.class) {
                if (instance == null) {
                    SettingsProvider registry = SettingsRegistry.getInstance(context);
                    ClientInfo clientInfo = ClientInfo.getInstance(new StorageHolder(context), context, registry.getStringLists());
                    String assetPath = new AssetVerifier(context).path;
                    DeviceSecurityInfo deviceSecurityInfo = new DeviceSecurityInfo(context);
                    // All collaborators are built before the expiry check, so they are built again
                    // on each call while no instance exists.
                    EventTracker eventTracker = new EventTracker(clientInfo, new ResultHolder(deviceSecurityInfo), assetPath, registry, CryptogramProvider.getInstance(context.getApplicationContext(), registry, new ThreatReportPayload(clientInfo, deviceSecurityInfo, assetPath != null)));
                    // Without expiry info no monitor is created and null is returned; the next
                    // call tries again.
                    if (registry.getExpiryInfo() != null) {
                        instance = new AccessibilityMonitor(accessibilityManager, eventTracker, registry.getExpiryInfo());
                    }
                }
            }
        }
        return instance;
    }
}
