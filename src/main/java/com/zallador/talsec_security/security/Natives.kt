package com.zallador.talsec_security.security

import android.content.Context

/**
 * The native library's checks. Every argument and answer is XOR-encoded with the two random bytes
 * of the call, the answer ending in a check byte (EventTracker.EventQueue.xorEncode).
 */
internal object Natives {

    external fun a(first: Byte, second: Byte): ByteArray?

    external fun b(first: Byte, second: Byte): ByteArray?

    external fun c(dirs: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun d(host: ByteArray, path: ByteArray, digest: ByteArray, body: ByteArray, token: ByteArray, data: ByteArray, first: Byte, second: Byte)

    external fun h(context: Context, packageNames: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun i(context: Context, installers: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun j(context: Context, signatures: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun l(first: Byte, second: Byte): ByteArray?

    external fun m(first: Byte, second: Byte): ByteArray?

    external fun n(path: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun p(packageName: String, first: Byte, second: Byte): ByteArray?

    external fun q(first: Byte, second: Byte): ByteArray?
}
