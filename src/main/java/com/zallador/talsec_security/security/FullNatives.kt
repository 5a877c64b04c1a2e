/*
 * Declares native functions and adds two Kotlin helpers: nativeCheck passes its arguments to z
 * unchanged, and transformBytes XORs one array in place with another.
 */
package com.zallador.talsec_security.security

import android.content.Context

internal object FullNatives {

    external fun z(context: Context, first: ByteArray, text: String, second: ByteArray, third: ByteArray, value: Long): String

    external fun y(a: ByteArray, b: ByteArray, metadata: ByteArray, signatureBytes: ByteArray): ByteArray

    external fun x(code: Int): Nothing

    fun nativeCheck(context: Context, first: ByteArray, text: String, second: ByteArray, third: ByteArray, value: Long): String {
        return z(
            context,
            first,
            text,
            second,
            third,
            value
        )
    }

    /**
     * XORs each byte of [a] in place with the byte of [b] at the same index.
     */
    @JvmStatic
    fun transformBytes(a: ByteArray, b: ByteArray) {
        // b must be at least as long as a, or indexing throws; XORing twice with the same b
        // restores a, e.g. 0x0F becomes 0xF0 and then 0x0F again with 0xFF.
        for (i in a.indices) {
            a[i] = (a[i].toInt() xor b[i].toInt()).toByte()
        }
    }
}
