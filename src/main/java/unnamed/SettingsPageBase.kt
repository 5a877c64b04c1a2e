/*
 * Provides a base handler that turns a threat state into a fixed sequence of reports to a
 * controller and a stored flag. Its text labels are produced at run time by decodeBytes, a loop
 * driven by an integer state that rewrites the given byte array with a key and returns it as text.
 * apply reads the controller's current status code, reports progress and that code, stores the
 * partial flag, and then makes further reports depending on the threat state. isEnabled and
 * isActive give the handler's status without side effects.
 */
package unnamed

import java.nio.charset.StandardCharsets

/**
 * storage receives the partial flag in setPartial; controller supplies the status code, the
 * optional progress listener and the reporting calls; tracker is only passed on to BaseHandler.
 */
abstract class SettingsPageBase(
    tracker: EventTracker,
    @JvmField val storage: BitBuffer,
    @JvmField val controller: ThreatCallback) : BaseHandler(tracker) {

    companion object {
        /**
         * Value handed to the progress listener at the start of apply.
         */
        const val PROGRESS_FLAG = 0x00000004
        @JvmField
        val DEFAULT_TAG = decodeBytes(byteArrayOf(), byteArrayOf()).intern()
        @JvmField
        val DEFAULT_KEY = decodeBytes(byteArrayOf(), byteArrayOf()).intern()

        // Decodes [data] in place with [key] and returns the result as UTF-8 text.
        private fun decodeBytes(data: ByteArray, key: ByteArray): String {
            // Loop state kept across passes: keyBytes and buffer are bound by the first branch,
            // offset walks whole 4-byte words, and remainder and tailIndex count down the bytes
            // left after the last whole word.
            var keyBytes: ByteArray? = null
            var buffer: ByteArray? = null
            var remainder = 0
            var offset = 0
            var tailIndex = 0
            var state = 1180709023
            // On every pass a case label is derived from state and one branch runs; a branch picks
            // its successor only through the value it leaves in state, and a pass that reaches the
            // end of the when falls back to state 1621215041.
            while (true) {
                val mixed = (state and 0x1000000) * (state or 0x1000000) +
                        (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                var flag = 1
                val combined = IntAddSub.addAll(shifted, mixed, 1, (-1 - shifted) or (-1 - mixed))
                val selector = (combined xor 0xf3f8baed.toInt()) + (combined and 0xf3f8baed.toInt()) * 2
                when (selector - 814310662 - (selector and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        val keyData = keyBytes!!
                        val length = buffer!!.size
                        // index equals remainder, so the key byte read below sits at buffer size
                        // minus remainder.
                        val index = 0 - (0 - remainder)
                        val d = keyData[(length and index.inv()) * 2 - (length xor index)].toDouble()
                        val cmp = if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1
                        if (cmp <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        // Hands the count of leftover bytes to the tail branches, which work
                        // through them one at a time.
                        tailIndex = remainder
                        continue
                    }
                    -870579640 -> {
                        val keyData = keyBytes!!
                        val target = buffer!!
                        // For a word-aligned offset, i9 is offset + 3 and i11 below is offset + 2;
                        // for example offset 8 gives 11 and 10.
                        val i9 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val b = keyData[i9].toInt()
                        val i10 = (b and 0x1000000) * (b or 0x1000000) +
                                (b and 0xfeffffff.toInt()) * (b.inv() and 0x1000000)
                        val i11 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val i12 = keyData[i11].toInt() and 0xff
                        val i13 = i12 * (i12.inv() and 0x10000)
                        val i14 = ((i10 or (i13.inv() or 0xb46b5cf6.toInt())) -
                                ((i13 and 0xb46b5cf6.toInt()) or i10)).inv()
                        val i15 = IntAddSub.addThenSubtract(0xf821c5cc.toInt() and offset, offset, 1,
                                0xf821c5cd.toInt() and offset)
                        val i16 = keyData[i15].toInt() and 0xff
                        val i17 = i16 * (i16.inv() and 0x100)
                        val i18 = keyData[offset].toInt() and 0xff
                        val i19 = ((i17 + i14 - (i17 and i14)) and i18.inv()) + i18
                        val b1 = target[i9].toInt()
                        val i20 = (b1 and 0x1000000) * (b1 or 0x1000000) +
                                (b1 and 0xfeffffff.toInt()) * (b1.inv() and 0x1000000)
                        val i21 = target[i11].toInt() and 0xff
                        val i22 = i21 * (i21.inv() and 0x10000)
                        val i23 = ((i20 or (i22.inv() or 0xaf2f3113.toInt())) -
                                ((i22 and 0xaf2f3113.toInt()) or i20)).inv()
                        val i24 = target[i15].toInt() and 0xff
                        val i25 = i24 * (i24.inv() and 0x100)
                        val i26 = IntAddSub.addAll(i25, i23, 1, (-1 - i25) or (-1 - i23))
                        val i27 = i26 - 1 - ((target[offset].toInt() and 0xff).inv() or i26)
                        val d = i19.toDouble()
                        val cmp = if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1
                        val i28 = i19 shl (cmp ushr 31)
                        val i29 = (i28 xor 0xe715d017.toInt()) + (i28 and 0xe715d017.toInt()) * 2
                        val i30 = i29 + i27 - (i29 and i27) * 2
                        // The combined word goes back into the same four positions it was read
                        // from, least significant byte first.
                        target[offset] = i30.toByte()
                        target[i15] = (i30 ushr 8).toByte()
                        target[i11] = (i30 ushr 16).toByte()
                        target[i9] = (i30 ushr 24).toByte()
                        // xor plus twice the and is addition, so this advances offset by 4, for
                        // example from 8 to 12.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = target.size
                        val i31 = PaddingMath.paddingFor(target.size, 4, 0, 0)
                        val l = offset.toLong()
                        // l1 works out to buffer size minus the PaddingMath.paddingFor value, and
                        // another word is processed only while offset is below it.
                        val l1 = ((length and i31.inv()) * 2 - (length xor i31)).toLong()
                        if (((l.compareTo(l1) ushr 31) and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }
                    -97532338 -> {
                        // Bytes beyond the last whole word; a 10-byte buffer leaves 2, and a value
                        // below 1 leads to the exit state.
                        remainder = buffer!!.size % 4
                        val l = remainder.toLong()
                        val l1 = 1L
                        val below = (l.compareTo(l1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    298177592 -> {
                        val keyData = keyBytes!!
                        val target = buffer!!
                        val length = target.size
                        val i9 = 0 - tailIndex
                        // Position of the key byte that is updated for this leftover byte, derived
                        // from the buffer size and tailIndex.
                        val i10 = SubAddOps.subtractAndAdd(0, (length and 2) or MulAddOps.multiplyAddSubtract(i9, -4, 1, length),
                                i9 * 3, 1)
                        val b = keyData[i10].toInt()
                        val length1 = target.size
                        val i11 = 0 - i9
                        val i12 = i11 or length1
                        val b1 = keyData[IntMulAdd.addThenSubtractProduct(i11, 2, i12, length1 xor i11 xor i12)].toInt()
                        // xor plus twice the and is addition, so this byte becomes the sum of two
                        // key bytes; the key array passed in is modified.
                        keyData[i10] = ((b1 xor b).toByte() + (2 * (b1 and b).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }
                    // data is the array bound to buffer, so every in-place change made above is
                    // part of the returned text.
                    373627814 -> return String(data, StandardCharsets.UTF_8)
                    975213712 -> {
                        val keyData = keyBytes!!
                        val target = buffer!!
                        val length = target.size
                        val i9 = 0 - tailIndex
                        val length1 = target.size
                        val i10 = i9.inv()
                        val b = target[(length1 or i9) - (0xd8e528c6.toInt() and i10 and length1) +
                                ((0xd8e528c6.toInt() or i9) and length1)].toInt()
                        val length2 = target.size
                        val b1 = keyData[(length2 xor i10) + (length2 or i9) * 2 + 1].toInt()
                        // The index simplifies to size minus tailIndex, and the stored value
                        // equals the key byte XOR the data byte; for example size 10 and tailIndex
                        // 2 write position 8.
                        target[(length or i9) * 2 - (length xor i9)] =
                                ((b1 - b).toByte() + (2 * (b1.inv() and b).toByte()).toByte()).toByte()
                        // Equivalent to tailIndex - 1; when tailIndex was below 2 this was the
                        // last leftover byte and the loop heads to its exit.
                        remainder = tailIndex.inv() + tailIndex * 2
                        val l = tailIndex.toLong()
                        val l1 = 2L
                        val below = (l.compareTo(l1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    1548321255 -> {
                        val length = data.size
                        // i9 is data.size % 4, so the test below asks whether any whole word
                        // exists: size 3 gives 0 and skips the word loop, size 10 gives 8 and
                        // enters it.
                        val i9 = 0 - (0 - data.size % 4)
                        if ((length and i9.inv()) - (length.inv() and i9) <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 1910359311 else 1621215041
                        keyBytes = key
                        buffer = data
                        offset = 0
                        continue
                    }
                    else -> {
                    }
                }
                state = 1621215041
            }
        }
    }

    override fun isEnabled(): Boolean {
        // Checks the status code the controller holds at the time of the call.
        return isCodeValid(controller.getStatus().getCode())
    }

    override fun isActive(): Boolean {
        // Always returns false, whatever the controller's state.
        return false
    }

    fun apply(threatState: ThreatState) {
        // The listener may be absent, in which case no progress is sent.
        val reportModel: ResultHolder.ProgressListener? = controller.getReportModel()
        reportModel?.onProgress(PROGRESS_FLAG)
        controller.reportCode(controller.getStatus().getCode())
        // Stored before anything else is reported, so the flag in storage already matches
        // threatState when the later reports run.
        setPartial(threatState.isPartial())
        // Each label is decoded again and interned on every call to apply.
        reportState(decodeBytes(byteArrayOf(), byteArrayOf()).intern(), threatState)
        // The status code is read from the controller again here rather than reused from the
        // earlier report.
        if (threatState.isIncomplete()) {
            val code = controller.getStatus().getCode()
            writeCode(decodeBytes(byteArrayOf(), byteArrayOf()).intern(), code)
        }
        // Independent of the incomplete check, so a state that is both incomplete and partial
        // triggers both reports.
        if (threatState.isPartial()) {
            val code: Int? = controller.getStatus().getCode()
            controller.reportError(code, decodeBytes(byteArrayOf(), byteArrayOf()).intern())
        }
    }

    fun setPartial(partial: Boolean) {
        // Writes the value under PrefKeys.Flag.PARTIAL in storage, both for apply and for direct
        // callers.
        storage.applyFlag(PrefKeys.Flag.PARTIAL, partial)
    }
}
