/*
 * Holds an installed package's PackageInfo together with the reason it was flagged, and makes that
 * pair Parcelable so it can be written to and rebuilt from a Parcel. Equality and hashing look
 * only at the package name, so two entries for one package with different reasons count as the
 * same. toString assembles its text from three byte arrays that decodeBytes transforms in place
 * before they are read as UTF-8. decodeBytes is a loop over an integer state. One branch sets up
 * the buffers, one combines data and key four bytes at a time, and others handle the leftover tail
 * bytes before the method returns.
 */
package com.zallador.talsec_security.security.api

import android.content.pm.PackageInfo
import android.os.Parcel
import android.os.Parcelable
import java.nio.charset.StandardCharsets
import unnamed.IntAddSub
import unnamed.IntMulAdd
import unnamed.MulAddOps
import unnamed.PaddingMath
import unnamed.SubAddOps

/**
 * Wrapper around the PackageManager PackageInfo and a reason, why the particular package is marked
 * suspicious.
 */
data class SuspiciousAppInfo(val packageInfo: PackageInfo, val reason: String): Parcelable {
    /**
     * NOTE: Unlike the regular equals method, this one will compare only package names.
     */
    override fun equals(other: Any?) = other is SuspiciousAppInfo &&
            (this === other || packageInfo.packageName == other.packageInfo.packageName)

    /**
     * Hashes the package name only, to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return packageInfo.packageName.hashCode()
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order (PackageInfo first, then reason) must match the read order in
     * Creator.createFromParcel, or the fields are misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(packageInfo, flags)
        parcel.writeString(reason)
    }

    override fun toString(): String {
        // Each text piece comes from its own data array, which decodeBytes rewrites in place with
        // a matching key. The array is only read as a string after that call returns.
        val prefixBytes = byteArrayOf()
        decodeBytes(prefixBytes, byteArrayOf())
        val prefix = String(prefixBytes, StandardCharsets.UTF_8).intern()
        val separatorBytes = byteArrayOf()
        decodeBytes(separatorBytes, byteArrayOf())
        val separator = String(separatorBytes, StandardCharsets.UTF_8).intern()
        val suffixBytes = byteArrayOf()
        decodeBytes(suffixBytes, byteArrayOf())
        val suffix = String(suffixBytes, StandardCharsets.UTF_8).intern()
        // packageInfo is added through its own toString.
        return prefix + packageInfo + separator + reason + suffix
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SuspiciousAppInfo> = SuspiciousAppInfo.Creator()

        /**
         * Decodes [data] in place with the help of [key], driven by a flattened state machine.
         */
        @JvmStatic
        fun decodeBytes(data: ByteArray, key: ByteArray) {
            // Both data and the key array are changed in place. Callers must not reuse either
            // array after the call.
            val source = data
            var keyBytes: ByteArray? = null
            var remainder = 0
            var offset = 0
            var tail = 0
            // Every pass derives a dispatch value from state, and each branch sets the next state.
            var state = 1180709023
            var buffer: ByteArray? = null
            while (true) {
                // For any int, both products reduce to state times 0x1000000, so mixed equals
                // state shl 24. high is state ushr 8.
                val mixed = (state and 0x1000000) * (state or 0x1000000) +
                        (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val high = state ushr 8
                var flag = 1
                val combined = IntAddSub.addAll(high, mixed, 1, (-1 - high) or (-1 - mixed))
                // (c xor K) + (c and K) * 2 equals c + K for any c.
                val shifted = (combined xor 0xf3f8baed.toInt()) + (combined and 0xf3f8baed.toInt()) * 2
                when (shifted - 814310662 - (shifted and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        // Both index expressions reduce to a difference, (length and ~rem) * 2 -
                        // (length xor rem) = length - rem, so this reads keyBytes[size -
                        // remainder]. For example, size 10 and remainder 2 gives index 8.
                        val length = buffer!!.size
                        val rem = 0 - (0 - remainder)
                        val value = keyBytes!![(length and rem.inv()) * 2 - (length xor rem)].toInt().toDouble()
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        // tail keeps the count of bytes that the four-byte pass did not cover.
                        tail = remainder
                        continue
                    }

                    -870579640 -> {
                        // Processes one four-byte block starting at offset, which is always a
                        // multiple of 4.
                        val keyArray = keyBytes!!
                        // offset 0 gives 0 - 1 - (-4) = 3, and offset 4 gives 7, so index3 is
                        // offset + 3. Likewise, index2 below works out to offset + 2.
                        val index3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyByte3 = keyArray[index3].toInt()
                        // As with mixed, this equals keyByte3 shl 24, whatever its sign. keyMid
                        // and keyLow are keyByte2 shl 16 and keyByte1 shl 8, because the mask bit
                        // is always set for a value in 0..255.
                        val keyHigh = (keyByte3 and 0x1000000) * (keyByte3 or 0x1000000) +
                                (keyByte3 and 0xfeffffff.toInt()) * (keyByte3.inv() and 0x1000000)
                        val index2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val keyByte2 = keyArray[index2].toInt() and 0xff
                        val keyMid = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = ((keyHigh or (keyMid.inv() or 0xb46b5cf6.toInt())) -
                                ((keyMid and 0xb46b5cf6.toInt()) or keyHigh)).inv()
                        val index1 = IntAddSub.addThenSubtract(
                            0xf821c5cc.toInt() and offset,
                            offset,
                            1,
                            0xf821c5cd.toInt() and offset
                        )
                        val keyByte1 = keyArray[index1].toInt() and 0xff
                        val keyLow = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyByte0 = keyArray[offset].toInt() and 0xff
                        // a + b - (a and b) is a or b, and (x and ~b0) + b0 is x or b0, so the
                        // byte at offset becomes the low byte of keyWord.
                        val keyWord = ((keyLow + keyUpper - (keyLow and keyUpper)) and keyByte0.inv()) + keyByte0
                        val dataArray = buffer!!
                        val dataByte3 = dataArray[index3].toInt()
                        val dataHigh = (dataByte3 and 0x1000000) * (dataByte3 or 0x1000000) +
                                (dataByte3 and 0xfeffffff.toInt()) * (dataByte3.inv() and 0x1000000)
                        val dataByte2 = dataArray[index2].toInt() and 0xff
                        val dataMid = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataUpper = ((dataHigh or (dataMid.inv() or 0xaf2f3113.toInt())) -
                                ((dataMid and 0xaf2f3113.toInt()) or dataHigh)).inv()
                        val dataByte1 = dataArray[index1].toInt() and 0xff
                        val dataLow = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataPartial = IntAddSub.addAll(dataLow, dataUpper, 1, (-1 - dataLow) or (-1 - dataUpper))
                        // P - 1 - (~b0 or P) equals P or b0, which puts the data byte at offset
                        // into the low position.
                        val dataWord = dataPartial - 1 - ((dataArray[offset].toInt() and 0xff).inv() or dataPartial)
                        val keyValue = keyWord.toDouble()
                        val keyShifted = keyWord shl
                                ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) ushr 31)
                        val keyMixed = (keyShifted xor 0xe715d017.toInt()) + (keyShifted and 0xe715d017.toInt()) * 2
                        // a + b - 2(a and b) is a xor b, so the block becomes dataWord xor
                        // keyMixed.
                        val word = keyMixed + dataWord - (keyMixed and dataWord) * 2
                        // Bytes are stored back low byte first, in the same order they were read.
                        dataArray[offset] = word.toByte()
                        dataArray[index1] = (word ushr 8).toByte()
                        dataArray[index2] = (word ushr 16).toByte()
                        dataArray[index3] = (word ushr 24).toByte()
                        // (o xor 4) + (o and 4) * 2 equals o + 4. For example, 0 becomes 4 and 4
                        // becomes 8.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = dataArray.size
                        val padding = PaddingMath.paddingFor(dataArray.size, 4, 0, 0)
                        val position = offset.toLong()
                        // This is length - padding, written as (a and ~b) * 2 - (a xor b). The
                        // block loop repeats only while offset is below it.
                        val bound = ((length and padding.inv()) * 2 - (length xor padding)).toLong()
                        if (((if (position < bound) -1 else if (position == bound) 0 else 1) ushr 31 and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }

                    -97532338 -> {
                        // This counts the bytes left after the whole blocks. A remainder of 0
                        // takes the other branch.
                        remainder = buffer!!.size % 4
                        val current = remainder.toLong()
                        val limit = 1L
                        val below = (if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31 and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }

                    298177592 -> {
                        val length = buffer!!.size
                        val negTail = 0 - tail
                        // The target index comes from helpers that are not defined in this file.
                        // What this branch does is add another key byte into key[target], so later
                        // tail bytes see a changed key.
                        val target = SubAddOps.subtractAndAdd(
                            0,
                            (length and 2) or MulAddOps.multiplyAddSubtract(negTail, -4, 1, length),
                            negTail * 3,
                            1
                        )
                        val keyArray = keyBytes!!
                        val current = keyArray[target].toInt()
                        val sameLength = buffer!!.size
                        val posTail = 0 - negTail
                        val joined = posTail or sameLength
                        val other = keyArray[IntMulAdd.addThenSubtractProduct(posTail, 2, joined, sameLength xor posTail xor joined)].toInt()
                        // (a xor b) + 2(a and b) is a + b, truncated to a byte.
                        keyArray[target] = ((other xor current).toByte() + (2 * (other and current).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }

                    // This is the only exit from the loop.
                    373627814 -> return

                    975213712 -> {
                        val dataArray = buffer!!
                        val length = dataArray.size
                        val negTail = 0 - tail
                        val sameLength = dataArray.size
                        val notNegTail = negTail.inv()
                        // Both this read index and the write index work out to size - tail. For
                        // example, size 7 with tail 3 reads and writes index 4.
                        val dataByte = dataArray[(sameLength or negTail) -
                                (0xd8e528c6.toInt() and notNegTail and sameLength) +
                                ((0xd8e528c6.toInt() or negTail) and sameLength)].toInt()
                        val lengthAgain = dataArray.size
                        // (L xor ~n) + (L or n) * 2 + 1 reduces to L + n, that is size - tail,
                        // matching the data index.
                        val keyByte = keyBytes!![(lengthAgain xor notNegTail) + (lengthAgain or negTail) * 2 + 1].toInt()
                        dataArray[(length or negTail) * 2 - (length xor negTail)] =
                            ((keyByte - dataByte).toByte() + (2 * (keyByte.inv() and dataByte).toByte()).toByte()).toByte()
                        // ~tail + tail * 2 is tail - 1. For example, 3 becomes 2, so the next tail
                        // byte is one position further right.
                        remainder = tail.inv() + tail * 2
                        val current = tail.toLong()
                        val limit = 2L
                        val below = (if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31 and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }

                    1548321255 -> {
                        val length = data.size
                        // rem is size % 4, and the test below is size - rem <= 0. So data shorter
                        // than 4 bytes, such as size 3, skips the block pass and clears flag.
                        val rem = 0 - (0 - data.size % 4)
                        if ((length and rem.inv()) - (length.inv() and rem) <= 0) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = 1910359311
                        } else {
                            state = 1621215041
                        }
                        // These assignments happen before the first block or tail step runs, so
                        // those branches can safely dereference buffer and keyBytes.
                        keyBytes = key
                        buffer = source
                        offset = 0
                        continue
                    }
                }
                // Reached after any pass that does not continue, including the block branch once
                // offset reaches its bound.
                state = 1621215041
            }
        }
    }

    class Creator : Parcelable.Creator<SuspiciousAppInfo> {
        /**
         * Reads the fields in the order writeToParcel wrote them. The class loader of this class
         * is used to resolve the PackageInfo.
         */
        override fun createFromParcel(parcel: Parcel): SuspiciousAppInfo {
            val packageInfo: PackageInfo? = parcel.readParcelable(
                SuspiciousAppInfo::class.java.classLoader
            )
            val reason = parcel.readString()
            // If either field was read as null, the !! throws a NullPointerException instead of
            // building a partial object.
            return SuspiciousAppInfo(packageInfo!!, reason!!)
        }

        override fun newArray(size: Int): Array<SuspiciousAppInfo?> {
            // Only allocates the array. Its slots stay null until the Parcel machinery fills them.
            return arrayOfNulls(size)
        }
    }
}
