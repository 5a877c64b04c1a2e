/*
 * Runs a set of root and tamper probes on an Android device and reports the combined outcome
 * through the inherited execute and report calls. initialize calls runChecks, which evaluates
 * buildPrimaryState and keeps the resulting ThreatState in result. runPackageCheck later runs the
 * package-fingerprint scan unless that stored result reports isPartial. Most probes record what
 * they found with storeValue or logMessage before returning true. packageCache carries a flagged
 * package name between runs so it is rechecked first, and every constant comes from decodeString,
 * which rewrites its byte array in place through unscramble.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.zallador.talsec_security.security.Natives;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

public class RootChecker2 extends AbstractWriteHandler {
    /**
     * Holds the name of the last package that checkIntentHandlers flagged; checkPackageManager
     * tries it first and clears it once that package no longer matches the fingerprint.
     */
    public final SecureStore2 packageCache;
    /**
     * Status code taken from the callback at construction; isEnabled validates it, and
     * buildPrimaryState runs reportIfFound only when it equals 2 or 3, so null skips that probe.
     */
    public final Integer reactionCode;
    /**
     * Copied from tracker.isEnabled(); when true, findings carry the matched package, process or
     * command name, otherwise a fixed decoded placeholder is reported instead.
     */
    public final boolean verbose;
    /**
     * Null until runChecks has run, so a runPackageCheck call made before then never skips.
     */
    public ThreatState result;

    public RootChecker2(EventTracker tracker, BitBuffer settings, ThreatCallback callback, SecureStore2 storage) {
        super(tracker, settings, callback);
        this.reactionCode = callback.getStatus().getCode();
        this.verbose = tracker.isEnabled();
        this.packageCache = storage;
    }

    public final boolean checkTestKeys() {
        String tags = android.os.Build.TAGS;
        // A null Build.TAGS counts as no hit; on a hit the whole tag string is stored, not just
        // the matched part.
        boolean hasTestKeys = tags != null && tags.contains(decodeString(new byte[]{}, new byte[]{}));
        if (hasTestKeys) {
            storeValue(decodeString(new byte[]{}, new byte[]{}), tags);
        }
        return hasTestKeys;
    }

    public final boolean checkNativeRoot() {
        // A fresh pair of random bytes is drawn on each call and the same pair is handed both to
        // the native call and to decodeInts.
        byte first = ArraysKt.first(Random.Default.nextBytes(1));
        byte second = ArraysKt.first(Random.Default.nextBytes(1));

        int[] results = decodeInts(Natives.INSTANCE.l(first, second),
                first,
                second,
                decodeString(new byte[]{}, new byte[]{})
        );

        // Null and empty results both mean no hit; only a non-empty array is passed to
        // handleNativeHits.
        if (results != null && results.length > 0) {

            handleNativeHits(results);

            return true;
        }

        return false;
    }

    /**
     * Matches an installed package against a fixed fingerprint: not a system app, exactly 2
     * activities, 2 services, 1 receiver and 1 provider, at least 8 requested permissions covering
     * all of one of three permission sets, and an APK size in one of two windows. Each test
     * returns false as soon as it fails, so the cheaper checks run first.
     */
    public final boolean isSuspiciousPackage(PackageManager pm, String packageName) {
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                    | PackageManager.GET_PERMISSIONS);
            if (pkgInfo == null) return false;

            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return false;
            }

            // Any null component array ends the check here, which also keeps the length tests
            // below from dereferencing null.
            if (pkgInfo.activities == null || pkgInfo.services == null ||
                    pkgInfo.receivers == null || pkgInfo.providers == null) {
                return false;
            }

            if (!(pkgInfo.activities.length == 2 &&
                    pkgInfo.services.length == 2 &&
                    pkgInfo.receivers.length == 1 &&
                    pkgInfo.providers.length == 1)) {
                return false;
            }

            // Cheap length test before the three sets are built; a package with fewer than 8
            // requested permissions is rejected without them.
            if (pkgInfo.requestedPermissions == null || pkgInfo.requestedPermissions.length < 8) {
                return false;
            }


            Set<String> requiredSet1 = new HashSet<>(Arrays.asList(
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{})
            ));

            Set<String> requiredSet2 = new HashSet<>(Arrays.asList(
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{})
            ));

            Set<String> requiredSet3 = new HashSet<>(Arrays.asList(
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})
            ));
            // Duplicates in the manifest collapse here, so only distinct permission names take
            // part in containsAll.
            Set<String> actualPerms = new HashSet<>(Arrays.asList(pkgInfo.requestedPermissions));

            // Passes when at least one of the three sets is fully contained; extra permissions
            // beyond a set do not matter.
            if (!actualPerms.containsAll(requiredSet1) &&
                    !actualPerms.containsAll(requiredSet2) &&
                    !actualPerms.containsAll(requiredSet3)
            ) {
                return false;
            }

            // Size in KiB by integer division, so the fraction is dropped: 41,983 bytes gives 40
            // and falls in the first window, while 41,984 gives 41 and falls in neither. The
            // second window covers 9 MiB through 20 MiB, for example 15,000,000 bytes gives
            // 14,648.
            long sizeKB = new File(appInfo.sourceDir).length() / 1024L;
            if ((sizeKB >= 20 && sizeKB <= 40) || (sizeKB >= 9216 && sizeKB <= 20480)) {
                String tag = decodeString(new byte[]{}, new byte[]{});
                // The real package name is stored only in verbose mode.
                String reported = verbose ? packageName : decodeString(new byte[]{}, new byte[]{});
                storeValue(tag, reported);
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }


    /**
     * Gets a list of package names from native call b, maps them to APK paths with getSourceDirs,
     * encodes those paths and passes them to native call c, whose decoded Boolean is the result.
     * Every step uses the same random byte pair.
     */
    public final boolean checkNativeBinaries(Context context) {
        byte first = ArraysKt.first(Random.Default.nextBytes(1));
        byte second = ArraysKt.first(Random.Default.nextBytes(1));

        String[] values = decodeStrings(Natives.INSTANCE.b(first, second),
                first,
                second,
                decodeString(new byte[]{}, new byte[]{})
        );

        // A null name list stops before any package lookup or second native call.
        if (values == null) {
            return false;
        }

        Boolean detected = decodeBoolean(
                Natives.INSTANCE.c(encodeNames(getSourceDirs(context, values), first, second), first, second),
                first,
                second,
                decodeString(new byte[]{}, new byte[]{}));

        // A null Boolean is treated the same as false, both here and in the return value.
        if (detected != null && detected) {
            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}));
        }
        return detected != null && detected;
    }


    /**
     * Keeps only packages that are installed and have a sourceDir, in input order, so the result
     * can be shorter than names; unknown names are skipped silently.
     */
    public final String[] getSourceDirs(Context context, String[] names) {
        ArrayList<String> sourceDirs = new ArrayList<>();
        for (String packageName : names) {
            ApplicationInfo info = findApplicationInfo(context, packageName);
            if (info == null || info.sourceDir == null) {
                continue;
            }
            sourceDirs.add(info.sourceDir);
        }
        return sourceDirs.toArray(new String[sourceDirs.size()]);
    }

    public final boolean checkRootProperties() {
        // The && chain short-circuits: probing stops at the first property pair that matches, so
        // only that pair is stored by checkPropertyEquals.
        if (!checkPropertyEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})) &&
                !checkPropertyEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})) &&
                !checkPropertyEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})) &&
                !checkPropertyEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}))) {
            return false;
        }
        return true;
    }

    public final boolean checkNativeSu() {
        byte first = ArraysKt.first(Random.Default.nextBytes(1));
        byte second = ArraysKt.first(Random.Default.nextBytes(1));

        // Same random-pair handshake as the other native probes; a null result counts as no hit.
        Boolean detected = decodeBoolean(
                Natives.INSTANCE.a(first, second),
                first,
                second,
                decodeString(new byte[]{}, new byte[]{})
        );

        if (detected != null && detected) {

            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}));

            return true;
        }

        return false;
    }


    /**
     * Counts as a hit when the decoded path does not exist; its presence returns false and stores
     * nothing.
     */
    public final boolean checkBinaryFile() {
        File file = new File(decodeString(new byte[]{}, new byte[]{}));
        boolean exists = file.exists();
        boolean detected = !exists;
        if (!exists) {
            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}));
        }
        return detected;
    }

    public final boolean checkRootPaths() {
        // Each file name is tried under every prefix by checkRootPrefixedFile; the first existing
        // combination ends the whole scan.
        for (String suffix : StringTable.rootFileNames) {
            if (checkRootPrefixedFile(suffix)) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkSystemProperty() {
        // Compares the whole command output to three decoded values; null output means the command
        // produced nothing and counts as no hit. A match is reported through logMessage, not
        // storeValue.
        String value = CommandUtils.runCommandOutput(decodeString(new byte[]{}, new byte[]{}));
        if (value == null) {
            return false;
        }
        if (value.equals(decodeString(new byte[]{}, new byte[]{})) ||
                value.equals(decodeString(new byte[]{}, new byte[]{})) ||
                value.equals(decodeString(new byte[]{}, new byte[]{}))) {
            logMessage(decodeString(new byte[]{}, new byte[]{}), value);
            return true;
        }
        return false;
    }

    public final boolean checkPathEnvironment() {
        // Reads an environment variable, splits it on a decoded separator and looks for a decoded
        // file name in each entry; the first directory containing it is stored and ends the
        // search.
        String path = System.getenv(decodeString(new byte[]{}, new byte[]{}));
        if (path == null) {
            return false;
        }
        for (String dir : path.split(decodeString(new byte[]{}, new byte[]{}))) {
            File file = new File(dir, decodeString(new byte[]{}, new byte[]{}));
            if (file.exists()) {
                storeValue(decodeString(new byte[]{}, new byte[]{}), dir);
                return true;
            }
        }
        return false;
    }


    public final boolean checkNativeHooks() {
        byte first = ArraysKt.first(Random.Default.nextBytes(1));
        byte second = ArraysKt.first(Random.Default.nextBytes(1));

        // Native call m, read back through decodeBoolean with the same random pair; null is no
        // hit.
        Boolean detected = decodeBoolean(
                Natives.INSTANCE.m(first, second),
                first,
                second,
                decodeString(new byte[]{}, new byte[]{})
        );

        if (detected != null && detected) {
            storeValue(
                    decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{})
            );
            return true;
        }

        return false;
    }

    public boolean checkPropertyValue() {
        String value = CommandUtils.runCommandOutput(decodeString(new byte[]{}, new byte[]{}));
        if (value == null) {
            return false;
        }
        // Only an exact match of the whole output counts; the finding goes to logMessage with a
        // fixed detail.
        if (value.equals(decodeString(new byte[]{}, new byte[]{}))) {
            logMessage(decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}));
            return true;
        }
        return false;
    }

    public final boolean checkDebugProperty() {
        // Only a property value of exactly 1 counts as a hit.
        if (Integer.valueOf(CommandUtils.getIntSystemProperty(decodeString(new byte[]{}, new byte[]{}))).equals(1)) {
            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}));
            return true;
        }
        return false;
    }

    /**
     * Counts as a hit when an activity in a decoded package and class can be started; any
     * exception, including no such activity, returns false.
     */
    public final boolean checkActivityLaunch(Context context) {
        Intent intent = new Intent();
        // Needed because startActivity from a non-Activity context throws without
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(decodeString(new byte[]{}, new byte[]{}),
                decodeString(new byte[]{}, new byte[]{}));
        try {
            context.startActivity(intent);
            logMessage(decodeString(new byte[]{}, new byte[]{}),
                    decodeString(new byte[]{}, new byte[]{}));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final boolean checkPropertyFlag() {
        String name = decodeString(new byte[]{}, new byte[]{});
        Integer flag = CommandUtils.getIntSystemProperty(name);
        if (flag.equals(1)) {
            // Stored detail is the property name, a decoded separator and the value, so a hit
            // always ends in 1.
            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    name + decodeString(new byte[]{}, new byte[]{}) + flag);
            return true;
        }
        return false;
    }

    public final boolean checkSuBinaries() {
        // The first existing path is stored and ends the scan; later paths are not checked.
        for (String path : StringTable.rootBinaryPaths) {
            if (new File(path).exists()) {
                storeValue(decodeString(new byte[]{}, new byte[]{}), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkBinaryPaths(String binary) {
        for (String prefix : StringTable.commandPrefixes) {
            // Each prefix is joined to the binary name with a decoded separator and run; any
            // non-null output counts as found, whatever its content.
            String output = CommandUtils.runCommandOutput(prefix + decodeString(new byte[]{}, new byte[]{}) + binary);
            if (output != null) {
                storeValue(decodeString(new byte[]{}, new byte[]{}),
                        prefix + decodeString(new byte[]{}, new byte[]{}) + binary);
                return true;
            }
        }
        return false;
    }


    public final boolean checkWritablePaths() {
        for (String file : StringTable.readOnlyPaths) {
            // canWrite reflects whether this process may write the path; the first writable one is
            // stored.
            if (new File(file).canWrite()) {
                storeValue(decodeString(new byte[]{}, new byte[]{}), file);
                return true;
            }
        }
        return false;
    }

    public final boolean checkNativeResult() {
        byte first = ArraysKt.first(Random.Default.nextBytes(1));
        byte second = ArraysKt.first(Random.Default.nextBytes(1));

        // Same shape as checkNativeRoot but uses native call q; a non-empty result is also passed
        // to handleNativeHits.
        int[] results = decodeInts(Natives.INSTANCE.q(first, second),
                first,
                second,
                decodeString(new byte[]{}, new byte[]{})
        );
        if (results != null && results.length > 0) {
            handleNativeHits(results);
            return true;
        }
        return false;
    }

    public final boolean checkRootPrefixedFile(String fileName) {
        for (String prefix : StringTable.rootPathPrefixes) {
            // Prefix and name are joined by plain concatenation, with no separator added between
            // them.
            if (new File(prefix + fileName).exists()) {
                storeValue(decodeString(new byte[]{}, new byte[]{}), prefix + fileName);
                return true;
            }
        }
        return false;
    }

    public final boolean checkPropertyEquals(String prop, String expected) {
        // A decoded command is prefixed to the property name; only output exactly equal to
        // expected counts, and a null output never matches.
        String output = CommandUtils.runCommandOutput(decodeString(new byte[]{}, new byte[]{}) + prop);
        boolean match = output != null && output.equals(expected);
        if (match) {
            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    prop + decodeString(new byte[]{}, new byte[]{}) + expected);
        }
        return match;
    }

    /**
     * Returns null when there is no PackageManager or the package is not installed, so callers can
     * treat null as absent.
     */
    public final ApplicationInfo findApplicationInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            // On API 33 and later the ApplicationInfoFlags overload is used, because the int-flag
            // overload is deprecated there.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
                    : pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Tries the cached package first and skips the full intent query when it still matches;
     * otherwise the full scan runs and may cache a new name.
     */
    public final boolean checkPackageManager(PackageManager pm) {
        if (pm == null) {
            return false;
        }
        String cached = packageCache.getValue();
        if (cached != null) {
            if (isSuspiciousPackage(pm, cached)) {
                return true;
            }
            // Clearing keeps a package that no longer matches from being retried on every later
            // run.
            packageCache.clearValue();
        }
        return checkIntentHandlers(pm);
    }

    public final boolean checkIntentHandlers(PackageManager pm) {
        try {
            // MATCH_ALL widens the query to handlers that would otherwise be filtered out; each
            // handler's package goes through the full fingerprint test.
            List<ResolveInfo> handlers = pm.queryIntentActivities(
                    new Intent(decodeString(new byte[]{}, new byte[]{})),
                    PackageManager.MATCH_ALL
            );
            for (ResolveInfo resolveInfo : handlers) {
                ActivityInfo activity = resolveInfo.activityInfo;
                if (activity == null) {
                    continue;
                }
                String packageName = activity.packageName;
                if (packageName != null && isSuspiciousPackage(pm, packageName)) {
                    // The first matching package is cached for checkPackageManager and ends the
                    // scan.
                    packageCache.setValue(packageName);
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void runChecks(Context context) {
        // The primary state is kept in result before being reported, so runPackageCheck can read
        // it afterwards.
        super.report(
                result = execute(
                        () -> buildPrimaryState(context)));
    }

    @Override
    public boolean isEnabled() {
        return isCodeValid(reactionCode);
    }

    public void runPackageCheck(Context context) {
        // Skips the package scan when the stored primary result reports isPartial; a null result
        // lets it run.
        if (result != null && result.isPartial()) {
            return;
        }
        super.report(
                execute(
                        () -> buildSecondaryState(context)));
    }

    /**
     * The first ThreatState argument becomes false when a suspicious package is found; the other
     * two are always true here.
     */
    private ThreatState buildSecondaryState(Context context) {
        boolean packageFlag = false;
        packageFlag |= checkPackageManager(context.getPackageManager());

        return new ThreatState(
                !packageFlag,
                true,
                true
        );
    }

    private ThreatState buildPrimaryState(Context context) {
        boolean binaryFlag = false;

        // Single | instead of || makes every probe run even after a hit, so each can record its
        // own finding; binaryFlag is true if any one returned true.
        binaryFlag |= checkTestKeys()
                | checkNativeBinaries(context)
                | checkPropertyEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}))
                | checkSuBinaries()
                | checkRootPaths()
                | checkPathEnvironment();

        // The command-availability probe runs only for reaction codes 2 and 3.
        if (reactionCode != null &&
                (reactionCode == 2 || reactionCode == 3)) {
            binaryFlag |= reportIfFound(decodeString(new byte[]{}, new byte[]{}));
        }

        // All four scans run with extendedScan false, so only the root name lists and the extra
        // markers are matched.
        binaryFlag |= checkBinaryFile()
                | checkWritablePaths()
                | scanRunningProcesses(context, false)
                | scanPropertyValues(false)
                | scanInstalledApps(context, false)
                | scanUsageStats(context, false)
                | checkNativeHooks()
                | checkPropertyFlag();
        binaryFlag |= checkNativeRoot() | checkNativeResult() | checkSystemProperty() | checkPropertyValue() | checkDebugProperty();

        // These three probes form a separate group whose result feeds the second ThreatState
        // argument; again all three always run.
        boolean suFlag = checkNativeSu()
                | checkBinaryPaths(decodeString(new byte[]{}, new byte[]{}))
                | checkRootProperties();

        return new ThreatState(
                !binaryFlag,
                !suFlag,
                true
        );
    }

    public final boolean reportIfFound(String command) {
        // Any exception while starting the process counts as unavailable; on success the command
        // itself is stored.
        boolean detected = isCommandAvailable(command);
        if (detected) {
            storeValue(decodeString(new byte[]{}, new byte[]{}),
                    command);
        }
        return detected;
    }

    public final boolean isCommandAvailable(String command) {
        try {
            // Success means startProcess returned a non-null process; its output and exit code are
            // not inspected.
            return CommandUtils.startProcess(command) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void initialize(Context context) {
        // Only the primary checks run at initialization; the package fingerprint scan needs a
        // separate runPackageCheck call.
        runChecks(context);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Runs three decoded commands and searches each output in order: extended names when
     * extendedScan is set, reported through logMessage, then root package names and one extra
     * decoded marker, reported through storeValue. The first hit in any command ends the scan.
     */
    public final boolean scanPropertyValues(boolean extendedScan) {
        String tag = decodeString(new byte[]{}, new byte[]{});
        String[] commands = {
                decodeString(new byte[]{}, new byte[]{}),
                decodeString(new byte[]{}, new byte[]{}),
                decodeString(new byte[]{}, new byte[]{})
        };

        for (String command : commands) {
            String output = CommandUtils.runCommandOutput(command);
            // A command with no output is skipped rather than ending the scan.
            if (output == null) {
                continue;
            }
            if (extendedScan) {
                for (String value : StringTable.extendedPackageNames) {
                    if (output.contains(value)) {
                        String detail = verbose
                                ? command + decodeString(new byte[]{}, new byte[]{}) + value
                                : command;
                        logMessage(tag, detail);
                        return true;
                    }
                }
            }
            for (String pattern : StringTable.rootPackageNames) {
                if (output.contains(pattern)) {
                    String detail = verbose
                            ? command + decodeString(new byte[]{}, new byte[]{}) + pattern
                            : command;
                    storeValue(tag, detail);
                    return true;
                }
            }
            if (output.contains(decodeString(new byte[]{}, new byte[]{}))) {
                String detail = verbose
                        ? command + decodeString(new byte[]{}, new byte[]{}) + decodeString(new byte[]{}, new byte[]{})
                        : command;
                storeValue(tag, detail);
                return true;
            }
        }

        return false;
    }

    /**
     * Looks each candidate name up as an installed package; extended names are only tried when
     * extendedScan is set and are reported through logMessage, root names through storeValue.
     */
    public final boolean scanInstalledApps(Context context, boolean extendedScan) {
        String tag = decodeString(new byte[]{}, new byte[]{});
        if (extendedScan) {
            for (String candidate : StringTable.extendedPackageNames) {
                ApplicationInfo info = findApplicationInfo(context, candidate);
                if (info != null) {
                    String report = verbose ? candidate : decodeString(new byte[]{}, new byte[]{});
                    logMessage(tag, report);
                    return true;
                }
            }
        }
        for (String candidate : StringTable.rootPackageNames) {
            ApplicationInfo info = findApplicationInfo(context, candidate);
            if (info != null) {
                String report = verbose ? candidate : decodeString(new byte[]{}, new byte[]{});
                storeValue(tag, report);
                return true;
            }
        }
        return false;
    }

    /**
     * Substring-matches each running process name against the same lists as scanPropertyValues,
     * including the extra decoded marker, and stops at the first hit.
     */
    public final boolean scanRunningProcesses(Context context, boolean extendedScan) {
        String tag = decodeString(new byte[]{}, new byte[]{});
        ActivityManager manager = (ActivityManager) context
                .getSystemService(decodeString(new byte[]{}, new byte[]{}));
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A missing service or a null process list counts as no hit.
        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo proc : processes) {
            String name = proc.processName;
            if (name == null) {
                continue;
            }
            if (extendedScan) {
                for (String candidate : StringTable.extendedPackageNames) {
                    if (name.contains(candidate)) {
                        String report = verbose ? name
                                : decodeString(new byte[]{}, new byte[]{});
                        logMessage(tag, report);
                        return true;
                    }
                }
            }
            for (String candidate : StringTable.rootPackageNames) {
                if (name.contains(candidate)) {
                    String report = verbose ? name
                            : decodeString(new byte[]{}, new byte[]{});
                    storeValue(tag, report);
                    return true;
                }
            }
            if (name.contains(decodeString(new byte[]{}, new byte[]{}))) {
                String report = verbose ? name
                        : decodeString(new byte[]{}, new byte[]{});
                storeValue(tag, report);
                return true;
            }
        }

        return false;
    }


    /**
     * Substring-matches package names from recent daily usage stats against the same lists, with
     * the same order and reporting as scanRunningProcesses.
     */
    public final boolean scanUsageStats(Context context, boolean extendedScan) {
        String tag = decodeString(new byte[]{}, new byte[]{});
        UsageStatsManager usageManager = (UsageStatsManager) context
                .getSystemService(decodeString(new byte[]{}, new byte[]{}));
        if (usageManager == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The window is 100,000,000 ms, about 27.8 hours back from now; without usage-access
        // permission the list can be empty, which gives no hit.
        List<UsageStats> stats = usageManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                now - 100000000L,
                now
        );
        if (stats == null) {
            return false;
        }

        for (UsageStats stat : stats) {
            String packageName = stat.getPackageName();
            if (packageName == null) {
                continue;
            }

            if (extendedScan) {
                for (String candidate : StringTable.extendedPackageNames) {
                    if (packageName.contains(candidate)) {
                        String report = verbose ? packageName
                                : decodeString(new byte[]{}, new byte[]{});
                        logMessage(tag, report);
                        return true;
                    }
                }
            }

            for (String candidate : StringTable.rootPackageNames) {
                if (packageName.contains(candidate)) {
                    String report = verbose ? packageName
                            : decodeString(new byte[]{}, new byte[]{});
                    storeValue(tag, report);
                    return true;
                }
            }

            if (packageName.contains(decodeString(new byte[]{}, new byte[]{}))) {
                String report = verbose ? packageName
                        : decodeString(new byte[]{}, new byte[]{});
                storeValue(tag, report);
                return true;
            }
        }

        return false;
    }

    // Decodes the bytes in place and returns them as an interned UTF-8 string.
    private static String decodeString(byte[] data, byte[] key) {
        // The array is rewritten in place, so each call site passes a fresh array literal; running
        // the same array through twice would transform it again.
        unscramble(data, key);
        // intern returns one shared instance for equal results, so repeated decodes of the same
        // constant do not pile up copies.
        return new String(data, StandardCharsets.UTF_8).intern();
    }

    // Reverses the string obfuscation of the data bytes in place, using the key bytes.
    private static void unscramble(byte[] data, byte[] key) {
        // Transforms data in place with key, 4 bytes at a time, then handles the length % 4
        // trailing bytes one at a time. Key bytes are read at the same positions as data bytes, so
        // key must be at least as long as data.
        byte[] input = data;
        byte[] buffer = null;
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int tailCount = 0;
        byte[] keyBuffer = null;
        // On every pass, selector is derived from state and picks one block; each block sets state
        // for the next pass, and only the 769572960 block leaves the loop.
        while (true) {
            int shifted = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int masked = ~((~high | 0xf1cb17fb | shifted) - (high & 0xf1cb17fb | shifted));
            int scrambled = -1081514022 - (masked & 2 | -10362931 - masked);
            int selector = LinearArithmetic.combine(scrambled | 0xe67a7917, 2, scrambled, -428181225);
            // Baseline next state; the blocks below overwrite it before continuing.
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        // Tail step: with tailIndex t the byte at length - t is combined with the
                        // key byte at the same index, written through the identity (a & ~b) - (~a
                        // & b) = a - b and its relatives.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int sourceLength = buffer.length;
                        int index = 0 - negIndex;
                        byte dataByte = buffer[(sourceLength & ~index) - (~sourceLength & index)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(keyLength | negIndex) - (0x9bfb9859 & ~negIndex & keyLength)
                                + ((negIndex | 0x9bfb9859) & keyLength)];
                        // 2 * (k | d) - k - d equals k ^ d, so the tail byte becomes data XOR key.
                        buffer[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // For tailIndex 1, 2 and 3 this gives 0, 1 and 2, so tailCount = tailIndex
                        // - 1. With length 7 the tail indices 3, 2, 1 touch bytes 4, 5 and 6.
                        tailCount = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        // This compare idiom yields 1 only when current < limit, because only -1
                        // has its top bit set.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        // (length | r) - (c & ~r & length) + ((r | c) & length) reduces to length
                        // + r, so this tests length - length % 4 <= 0. For length 3 it is 0 and
                        // the word loop is skipped; for length 7 it is 4.
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length)
                                + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // Buffers are bound and offset reset here, before any word or tail step
                        // reads them.
                        keyBuffer = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        // Rewrites the key byte at length - tailIndex from two reads of that same
                        // byte; position and the second index reduce to the same value.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length | negIndex) - (0xe14783f0 & ~negIndex & length) + ((negIndex | 0xe14783f0) & length);
                        byte current = keyBuffer[position];
                        int otherLength = buffer.length;
                        byte other = keyBuffer[(negIndex | otherLength) * 2 - (otherLength ^ negIndex)];
                        int negated = (byte) 0 - (byte) current;
                        int combined = negated | other;
                        keyBuffer[position] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (other ^ negated ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // With offset a multiple of 4, pos3, pos2 and pos1 reduce to offset + 3, +
                        // 2 and + 1.
                        int pos3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyTop = keyBuffer[pos3];
                        // Equals keyTop << 24 for either sign of the byte: the first product
                        // covers negative bytes and the second covers the rest.
                        int keyTopBits = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int lowBits = offset & 2;
                        int pos2 = offset + 2 - lowBits;
                        int key2 = keyBuffer[pos2] & 0xff;
                        // key2 is at most 255, so bit 16 of ~key2 is always set and this equals
                        // key2 << 16; key1Bits below is likewise key1 << 8.
                        int key2Bits = key2 * (~key2 & 0x10000);
                        int keyUpper = ~((keyTopBits | (~key2Bits | 0x1bdaa809)) - (key2Bits & 0x1bdaa809 | keyTopBits));
                        int pos1 = offset + 1 - (offset & 1);
                        int key1 = keyBuffer[pos1] & 0xff;
                        int key1Bits = key1 * (~key1 & 0x100);
                        int keyHigh = ~((keyUpper | (~key1Bits | 0x4f34c9ef)) - (key1Bits & 0x4f34c9ef | keyUpper));
                        int key0 = keyBuffer[offset] & 0xff;
                        int keyWord = IntAddSub.addAll(keyHigh, key0, 1, -1 - keyHigh | -1 - key0);
                        // The same packing as for the key is applied to the four data bytes at
                        // offset.
                        byte dataTop = buffer[pos3];
                        int dataTopBits = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int data2 = buffer[pos2] & 0xff;
                        int data2Bits = data2 * (~data2 & 0x10000);
                        int dataUpper = IntAddSub.addThenSubtract(~dataTopBits & 0x622bed86 & data2Bits, data2Bits, dataTopBits,
                                (0x622bed86 | dataTopBits) & data2Bits);
                        int data1 = buffer[pos1] & 0xff;
                        int data1Bits = data1 * (~data1 & 0x100);
                        int dataHigh = ~((dataUpper | (~data1Bits | 0x853f6546)) - (0x853f6546 & data1Bits | dataUpper));
                        int data0 = buffer[offset] & 0xff;
                        int dataWord = IntAddSub.addAll(dataHigh, data0, 1, -1 - dataHigh | -1 - data0);
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the expression is 1, 1 >>> 31 is 0,
                        // and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b, so mixed is dataWord XOR keyWord.
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // Written back lowest byte first, at the same four positions it was read
                        // from.
                        buffer[offset] = (byte) mixed;
                        buffer[pos1] = (byte) (mixed >>> 8);
                        buffer[pos2] = (byte) (mixed >>> 16);
                        buffer[pos3] = (byte) (mixed >>> 24);
                        // With lowBits 0 this reduces to offset + 4; for example offset 0 becomes
                        // 4.
                        offset = -11 - (-15 - offset | lowBits);
                        int length = buffer.length;
                        int remainder = PaddingMath.paddingFor(buffer.length, 4, 0, 0);
                        long current = offset;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so the word loop continues while
                        // offset < length - remainder.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = buffer.length;
                        int negCount = 0 - tailCount;
                        // The index reduces to length - tailCount, the same byte position as in
                        // the tail step.
                        double value = keyBuffer[(length | negCount) - (~negCount & 0x310b7971 & length)
                                + ((0x310b7971 | negCount) & length)];
                        // A comparison with NaN never yields -1, so flag stays 1 here.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        // Carries the count left by the tail step into tailIndex for the next tail
                        // byte.
                        tailIndex = tailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // Number of trailing bytes not covered by whole words, 0 to 3; below is 1
                        // only when it is 0.
                        tailCount = buffer.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any unmatched selector falls back to the baseline state and loops again.
                    state = -897645243;
                    continue;
            }
            // Reached only through the break statements in the tail and tail-count blocks.
            state = -2079636786;
        }
    }

}
