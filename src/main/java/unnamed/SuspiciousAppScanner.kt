/*
 * Scans the installed packages for apps that match a configured threat list, and reports the
 * matches. scan runs collectSuspicious, which first checks SecretStore to skip packages already
 * marked clean at their current update time. For each remaining package it calls findThreat, which
 * tries the name and APK digest checks, then granted permissions together with the install source,
 * then the install source alone. Each check adds its evidence to that package's own JsonEntrySet.
 * The evidence sets and SuspiciousAppInfo records build up in two sets that are shared through the
 * call, and are then passed to reportEntries and reportSuspiciousApps.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.zallador.talsec_security.security.api.SuspiciousAppInfo
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * A null config turns scanning off completely. When scanGate reports active, the stored skip state
 * is cleared before a scan runs.
 */
class SuspiciousAppScanner(
    eventTracker: EventTracker,
    callback: ThreatCallback,
    val config: KeyListSource?,
    val scanGate: Startable?,
) : AbstractScanReporter(eventTracker, callback) {

    override fun initialize(context: Context) = scan(context)

    fun scan(context: Context) {
        // With no config nothing is scanned and nothing is reported, not even an empty result.
        config ?: return

        // Both sets start empty on each scan and are filled only inside collectSuspicious.
        val entries = mutableSetOf<JsonEntrySet>()
        val flagged = mutableSetOf<SuspiciousAppInfo>()

        val pm: PackageManager = context.packageManager

        // Arguments are evaluated left to right, so the ArrayList copy of flagged is taken after
        // execute returns; it holds the matches only if execute runs the block before returning.
        reportSuspiciousApps(
            execute { collectSuspicious(pm, this, entries, flagged) },
            ArrayList(flagged)
        )
    }

    /**
     * Branches are tried in order and the first that holds picks the label; null means no check
     * matched. The || short-circuit means the APK is hashed only when the package name did not
     * match.
     */
    fun findThreat(
        pm: PackageManager,
        pkg: PackageInfo,
        sink: JsonEntrySet,
    ): String? = when {
        matchPackageName(pkg, sink) || matchApkHash(pkg, sink) ->
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        // checkPermissions writes its matched group into sink even when checkInstaller then fails;
        // collectSuspicious drops that sink when the result stays null. In that case
        // checkInstaller runs a second time in the next branch.
        checkPermissions(pkg, sink) && checkInstaller(pm, pkg, sink) ->
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        checkInstaller(pm, pkg, sink) ->
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        else -> null
    }

    /**
     * Records the position in the configured list as evidence. For example, with packageNames [a,
     * b] and package b, indexOf gives 1 and the value "1" is stored. A null or empty list gives -1
     * and false; for duplicates the first position is used.
     */
    fun matchPackageName(pkg: PackageInfo, sink: JsonEntrySet): Boolean {
        val index = config?.packageNames?.takeIf { it.isNotEmpty() }?.indexOf(pkg.packageName) ?: -1
        return (index >= 0).also {
            if (it) sink.addEntry(
                KeyValuePair(
                    String(byteArrayOf().also { bytes -> decode(bytes, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                    index.toString()
                )
            )
        }
    }

    fun matchApkHash(pkg: PackageInfo, sink: JsonEntrySet): Boolean {
        // With no configured hashes the APK is never read.
        val hashSet = config?.hashes?.takeIf { it.isNotEmpty() } ?: return false
        val sourceDir = pkg.applicationInfo?.sourceDir ?: return false
        // hashFile returns null on any read or digest failure, and the result of contains then
        // decides the match.
        val hash = hashFile(File(sourceDir))
        return hashSet.contains(hash).also {
            if (it)
                sink.addEntry(
                    KeyValuePair(
                        String(byteArrayOf().also { bytes -> decode(bytes, byteArrayOf()) }, StandardCharsets.UTF_8).intern(),
                        hash
                    )
                )
        }
    }

    /**
     * A configured group matches only when every permission in it is granted; empty groups are
     * ignored and the first matching group wins.
     */
    fun checkPermissions(pkg: PackageInfo, sink: JsonEntrySet): Boolean {
        val requested = pkg.requestedPermissions ?: return false
        val requestedFlags = pkg.requestedPermissionsFlags ?: return false
        val configured = config?.permissions?.takeIf { it.isNotEmpty() } ?: return false

        val granted = mutableSetOf<String>()
        var i = 0
        // requestedPermissionsFlags is read in step with requestedPermissions, one flag per
        // requested name.
        while (i < requested.size) {
            // Permissions that were requested but not granted do not count. For example, with
            // requested [A, B], only A granted, and groups [[A, B], [A]], the second group is the
            // one recorded.
            if ((requestedFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                granted += requested[i]
            }
            i++
        }

        val matched = configured.firstOrNull { group ->
            group.isNotEmpty() && group.all { it in granted }
        } ?: return false

        sink.addEntry(
            JsonStringList(
                String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(), matched
            )
        )
        return true
    }

    fun checkInstaller(
        pm: PackageManager,
        pkg: PackageInfo,
        sink: JsonEntrySet,
    ): Boolean {
        // System packages, judged by flags or install directory, are never flagged by install
        // source.
        if (isSystemPackage(pkg)) return false

        // From API 30 the initiating package from install source info is used, and before that the
        // older installer lookup. A null answer or any exception, such as a package removed
        // mid-scan, falls back to the same fixed string.
        val installer: String = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg.packageName)
                    .initiatingPackageName
                    ?: String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg.packageName)
                    ?: String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            }
        } catch (e: Exception) {
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        }

        // Only an installer judged untrusted is recorded as evidence.
        if (!isUntrustedInstaller(installer)) return false

        sink.addEntry(
            KeyValuePair(
                String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern(), installer
            )
        )
        return true
    }

    /**
     * True if either the system flag or the updated-system flag is set; a null applicationInfo
     * counts as non-system.
     */
    fun isSystemApp(pkg: PackageInfo): Boolean =
        pkg.applicationInfo?.let {
            (it.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
        } ?: false

    fun isInSystemDir(pkg: PackageInfo): Boolean {
        val sourceDir = pkg.applicationInfo?.sourceDir
        // A null sourceDir makes both prefix tests false.
        return (sourceDir?.startsWith(
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        ) ?: false) || (sourceDir?.startsWith(
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        ) ?: false)
    }

    fun isSystemPackage(pkg: PackageInfo): Boolean =
        isSystemApp(pkg) || isInSystemDir(pkg)

    /**
     * Untrusted means the value is neither the fixed string nor one of the configured installation
     * sources. A null list is treated as empty, so then only the fixed string is accepted.
     */
    fun isUntrustedInstaller(source: String): Boolean =
        source != String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern() &&
            source !in (config?.installationSources ?: emptyList())

    /**
     * The algorithm name comes from a fixed string. Any failure, such as an unknown algorithm or
     * an unreadable file, yields null instead of throwing.
     */
    fun hashFile(file: File): String? = try {
        String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern().let { algo ->
            val md = MessageDigest.getInstance(algo)
            // Reading in 8 KB chunks keeps memory use fixed whatever the APK size.
            val buf = ByteArray(8192)
            file.inputStream().use { fis ->
                var n: Int
                // read returns -1 at end of stream; only the n bytes actually read are fed to the
                // digest.
                while (fis.read(buf).also { n = it } != -1) {
                    md.update(buf, 0, n)
                }
            }
            md.digest().toHex()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Each byte is formatted with the same pattern string and the pieces are joined with no
     * separator.
     */
    fun ByteArray.toHex(): String =
        joinToString("") { b ->
            String(byteArrayOf().also { bytes -> decode(bytes, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
                .format(b)
        }

    companion object {
        fun collectSuspicious(
            pm: PackageManager,
            scanner: SuspiciousAppScanner,
            entries: MutableSet<JsonEntrySet>,
            suspicious: MutableSet<SuspiciousAppInfo>
        ): ThreatState {
            // GET_PERMISSIONS is needed for requestedPermissions and its flags to be filled in for
            // checkPermissions.
            val installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA)
            // The clears run before the loop, so no isSkipped or hasCleanUpdateTime lookup in this
            // pass sees earlier entries that they remove.
            if (scanner.scanGate?.isActive() == true) {
                val store = SecretStore
                store.clearPrimary()
                store.clearSecondary()
            }

            for (pkg in installed) {
                val packageName = pkg.packageName
                val store = SecretStore

                if (store.isSkipped(packageName)) continue
                // Works with putCleanUpdateTime below, which receives the same name and
                // lastUpdateTime for packages that produced no result, so unchanged clean packages
                // are not checked again.
                if (store.hasCleanUpdateTime(packageName, pkg.lastUpdateTime)) continue

                // A fresh evidence set per package keeps one app's evidence from mixing with
                // another's.
                val breakdown = JsonEntrySet()
                val result = scanner.findThreat(pm, pkg, breakdown)

                if (result != null) {
                    if (breakdown.entries.isNotEmpty()) entries.add(breakdown)
                    suspicious.add(SuspiciousAppInfo(pkg, result))

                }
                else store.putCleanUpdateTime(packageName, pkg.lastUpdateTime)

            }
            // Evidence is reported once per scan, after the loop, and only if some package
            // produced any.
            if (entries.isNotEmpty()) scanner.reportEntries(entries)
            // The first flag is true only when no app was flagged; the other two are always true.
            return ThreatState(suspicious.isEmpty(),
                true, true)
        }

        // Transforms the given buffer in place, using (and rewriting) the key bytes.
        private fun decode(data: ByteArray, key: ByteArray) {
            val source = data
            var keyBytes: ByteArray? = null
            var state = -1003175592
            var tail = 0
            var position = 0
            var offset = 0
            var buffer: ByteArray? = null
            // Each pass derives a selector from state and runs one branch. A branch either
            // continues with a new state or falls through to the shared state set at the bottom.
            while (true) {
                val high = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val mixed = ((shifted.inv() or 0xbeb383ec.toInt() or high) -
                    ((shifted and 0xbeb383ec.toInt()) or high)).inv()
                val selector = -1171264002 - ((mixed and 2) or (-130029571 - mixed))
                // state is reset to a fixed value before dispatch, so a branch that does not
                // assign state still leaves it defined.
                state = 935800592
                var flag = 1
                when (0xbdd888e4.toInt() xor (selector.inv() + (selector or 1) * 2)) {
                    -1922532006 -> {
                        val size = buffer!!.size
                        val back = 0 - tail
                        val value = keyBytes!![SubAddOps.subtractAndAdd(
                            0,
                            (size and 2) or MulAddOps.multiplyAddSubtract(back, -4, 1, size),
                            back * 3,
                            1
                        )].toInt().toDouble()
                        // Every comparison with NaN is false, so order is always 1 and flag stays
                        // 1 here.
                        val order = if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1
                        if (order <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 935800592 else -1671996003
                        position = tail
                        continue
                    }
                    -1486048729 -> {
                        val size = data.size
                        // rem is size % 4, and the expression below equals size - rem. For
                        // example, size 3 gives 0, so there are no whole 4-byte words and the word
                        // loop is skipped.
                        val rem = 0 - (0 - data.size % 4)
                        if ((size and rem.inv()) - (size.inv() and rem) <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) -1515449616 else 935800592
                        if (flag == 0) {
                            state = -10521562
                        }
                        // The buffer and key are bound here and offset starts at 0 before any word
                        // or tail step reads them.
                        keyBytes = key
                        buffer = source
                        offset = 0
                        continue
                    }
                    -497756741 -> {
                        val buf = buffer!!
                        val k = keyBytes!!
                        val size = buf.size
                        val back = 0 - position
                        // This equals size - position, the same index the tail step uses.
                        val index = (size or back) * 2 - (size xor back)
                        val current = k[index]
                        val other = k[(back or buf.size) - (0x45569591 and back.inv() and buf.size) +
                            ((back or 0x45569591) and buf.size)]
                        val mixedByte = (other.toInt() xor current.toInt().inv()).toByte()
                        val doubled = (2 * (other.toInt() or current.toInt()).toByte()).toByte()
                        k[index] = ((mixedByte + doubled).toByte() + 1).toByte()
                        state = 935800592
                        continue
                    }
                    256719606 -> {
                        val buf = buffer!!
                        val k = keyBytes!!
                        // For an offset that is a multiple of 4, these indexes work out to offset
                        // + 3, offset + 2 and offset + 1.
                        val byte3Index = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyTop = k[byte3Index].toInt()
                        val keyHigh = (keyTop and 0x1000000) * (keyTop or 0x1000000) +
                            (keyTop and 0xfeffffff.toInt()) * (keyTop.inv() and 0x1000000)
                        val plusTwo = offset + 2
                        val byte2Index = plusTwo - (offset and 2)
                        val keyByte2 = k[byte2Index].toInt() and 0xff
                        val keyMid = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = IntAddSub.addAll(keyMid, keyHigh, 1, (-1 - keyMid) or (-1 - keyHigh))
                        val byte1Index = plusTwo + ((-1 - offset) or 0xfffffffe.toInt())
                        val keyByte1 = k[byte1Index].toInt() and 0xff
                        val keyLow = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyPartial = keyLow - 1 - (keyUpper.inv() or keyLow)
                        val keyByte0 = k[offset].toInt() and 0xff
                        val keyWord = ((keyByte0 or (keyPartial.inv() or 0xd2faa664.toInt())) -
                            ((keyPartial and 0xd2faa664.toInt()) or keyByte0)).inv()
                        val dataTop = buf[byte3Index].toInt()
                        val dataHigh = (dataTop and 0x1000000) * (dataTop or 0x1000000) +
                            (dataTop and 0xfeffffff.toInt()) * (dataTop.inv() and 0x1000000)
                        val dataByte2 = buf[byte2Index].toInt() and 0xff
                        val dataMid = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataByte1 = buf[byte1Index].toInt() and 0xff
                        val dataLow = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataByte0 = buf[offset].toInt() and 0xff
                        val keyWordValue = keyWord.toDouble()
                        // As above, comparison with NaN always gives 1, so keyShifted equals
                        // keyWord.
                        val order = if (keyWordValue < Double.NaN) -1 else if (keyWordValue == Double.NaN) 0 else 1
                        val keyShifted = keyWord shl (order ushr 31)
                        val partA = -659933419 - ((1983400305 - dataHigh) or (dataHigh and 2))
                        val partB = (partA xor dataMid.inv()) + (partA or dataMid) * 2 + 1
                        val partC = (partB xor dataByte0) + (partB and dataByte0) * 2
                        val dataWord = (partC or dataLow) - (0x8249843b.toInt() and dataLow.inv() and partC) +
                            ((dataLow or 0x8249843b.toInt()) and partC)
                        val word = LinearArithmetic.combine(keyShifted or dataWord, 2, keyShifted, dataWord)
                        // The combined word is written back low byte first into the same four
                        // positions it was read from.
                        buf[offset] = word.toByte()
                        buf[byte1Index] = (word ushr 8).toByte()
                        buf[byte2Index] = (word ushr 16).toByte()
                        buf[byte3Index] = (word ushr 24).toByte()
                        // This equals offset + 4; for example, offset 4 gives 0 + 4 * 2 = 8.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val size = buf.size
                        val negRem = 0 - buf.size % 4
                        val current = offset.toLong()
                        // limit equals size - size % 4, the end of the last whole word; size 10
                        // gives 8, so words start at 0 and 4 only.
                        val limit = ((size or negRem) * 2 - (size xor negRem)).toLong()
                        val more = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (more != 0) -1515449616 else 935800592
                        if (more != 0) {
                            continue
                        }
                        state = -10521562
                        continue
                    }
                    1429728656 -> {
                        // tail is the count of bytes left after the whole words; with none left,
                        // processing finishes.
                        tail = buffer!!.size % 4
                        val current = tail.toLong()
                        val limit = 1L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (below != 0) {
                            state = -1216566512
                        }
                        if (below != 0) {
                            continue
                        }
                    }
                    1870596681 -> return
                    1879000533 -> {
                        val buf = buffer!!
                        val k = keyBytes!!
                        val size = buf.size
                        val back = 0 - position
                        val forward = 0 - back
                        val merged = forward or size
                        // The read index, key index and write index all reduce to size - position,
                        // so each tail byte is updated in place.
                        val current = buf[(forward xor buf.size) - (buf.size.inv() and forward) * 2]
                        val keyByte = k[(back or buf.size) * 2 - (buf.size xor back)]
                        buf[merged - forward * 2 + (size xor forward xor merged)] =
                            ((keyByte.toInt().inv().toByte() + (2 * (keyByte.toInt() or 1).toByte()).toByte())
                                xor current.toInt() xor 1).toByte()
                        // This equals position - 1; the tail loop continues while position is at
                        // least 2.
                        tail = position.inv() + position * 2
                        val currentPos = position.toLong()
                        val limit = 2L
                        val below = ((if (currentPos < limit) -1 else if (currentPos == limit) 0 else 1) ushr 31) and 1
                        if (below != 0) {
                            state = -1216566512
                        }
                        if (below != 0) {
                            continue
                        }
                    }
                    else -> continue
                }
                state = -1058029970
            }
        }
    }
}
