/*
 * Downloads a JSON configuration over HTTP once per instance, caches it, and answers the security
 * library's version query from one string field of that JSON. Subclasses supply the endpoint and
 * an optional header, and fetchBody turns them into a request run through the OkHttp
 * instrumentation wrappers. loadConfig fetches only while config is null, so the first
 * getAvailableVersion call does the network work and later calls reuse the parsed object. Field
 * names and error texts are built at runtime by mixBytes, a state-driven loop that rewrites a byte
 * array in place using a key array.
 */
package unnamed

import com.zallador.talsec_security.security.api.RemoteConfigHandler
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import java.io.IOException
import java.nio.charset.StandardCharsets
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Subclasses must implement getEndpoint and getHeaderPair, and each instance keeps its own client
 * and cached config.
 */
abstract class AbstractRemoteConfigFetcher(
    val url: String?
) : RemoteConfigHandler {

    /**
     * One client per instance, reused by every fetchBody call.
     */
    val client = OkHttpClient()
    /**
     * Null until loadConfig succeeds, and it stays null if fetching or parsing throws, so the next
     * call tries again.
     */
    var config: JSONObject? = null

    /**
     * Network, HTTP and JSON failures from loadConfig propagate out of this method, and getString
     * throws JSONException when the field is absent instead of returning null.
     */
    override fun getAvailableVersion(): String? {
        loadConfig()
        val version = config?.getString(byteArrayOf().also { mixBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
        byteArrayOf().also { mixBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern() + version
        return version
    }

    fun fetchBody(): String {
        // A null endpoint fails here, before any request is built.
        val endpoint = getEndpoint() ?: throw IllegalArgumentException(byteArrayOf().also { mixBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())

        // The pair is read as name at index 0 and value at index 1, so an array shorter than two
        // elements throws, and a null pair sends the request without the extra header.
        val builder = Request.Builder().url(endpoint).apply {
            getHeaderPair()?.let { headerPair ->
                header(headerPair[0], headerPair[1])
            }
        }
        // Built and called through the instrumentation wrappers rather than directly, so the agent
        // can observe this request.
        val request = OkHttp3Instrumentation.build(builder)

        // execute blocks the calling thread, so on Android this must run off the main thread; use
        // closes the response on every path, including the throws below.
        OkHttp3Instrumentation.newCall(client, request).execute().use { response ->
            if (!response.isSuccessful) throw IOException(byteArrayOf().also { mixBytes(it, byteArrayOf()) }
                .toString(StandardCharsets.UTF_8).intern() + endpoint + byteArrayOf().also { mixBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern() + response.code)
            // The body is read inside use because it cannot be read once the response is closed.
            return response.body?.string() ?: throw IOException(byteArrayOf().also { mixBytes(it, byteArrayOf()) }
                .toString(StandardCharsets.UTF_8).intern() + endpoint + byteArrayOf().also { mixBytes(it, byteArrayOf()) }.toString(StandardCharsets.UTF_8).intern())
        }
    }

    fun loadConfig() {
        if (config == null) {
            byteArrayOf().also { mixBytes(it, byteArrayOf()) }
                .toString(StandardCharsets.UTF_8).intern()
            // JSONObject throws JSONException if the body is not a JSON object, leaving config
            // null.
            config = JSONObject(fetchBody())
        }
    }

    /**
     * Returning null means no extra header is sent.
     */
    abstract fun getHeaderPair(): Array<String>?
    abstract fun getEndpoint(): String?
    companion object {

        // Transforms data in place with key; steps are driven by an encoded state value.
        @JvmStatic
        fun mixBytes(data: ByteArray, key: ByteArray) {
            // These locals carry values from one state branch to the next, and keyBytes and
            // dataBytes stay null until the setup branch assigns them.
            var keyBytes: ByteArray? = null
            var remainder = 0
            var offset = 0
            var tailCount = 0
            var state = 1180709023
            var dataBytes: ByteArray? = null
            while (true) {
                // The when below is selected by a value computed from state, not by state itself,
                // so the numbers in state assignments and branch labels are not directly
                // comparable.
                val stateHigh = (state and 0x1000000) * (state or 0x1000000) + (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateShifted = state ushr 8
                var flag = 1
                val combined = IntAddSub.addAll(stateShifted, stateHigh, 1, (-1 - stateShifted) or (-1 - stateHigh))
                val mixed = (combined xor 0xf3f8baed.toInt()) + (combined and 0xf3f8baed.toInt()) * 2
                when (mixed - 814310662 - (mixed and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        val length = dataBytes!!.size
                        val remainderCopy = 0 - (0 - remainder)
                        val value = keyBytes!![(length and remainderCopy.inv()) * 2 - (length xor remainderCopy)].toInt().toDouble()
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        // Records how many trailing bytes were left after the 4-byte passes.
                        tailCount = remainder
                        continue
                    }
                    -870579640 -> {
                        // With offset a multiple of 4, which holds because it starts at 0 and
                        // grows by 4, index3 is offset+3 and index2 is offset+2, so offset 8 gives
                        // 11 and 10.
                        val index3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyB3 = keyBytes!![index3].toInt()
                        val keyHigh = (keyB3 and 0x1000000) * (keyB3 or 0x1000000) + (keyB3 and 0xfeffffff.toInt()) * (keyB3.inv() and 0x1000000)
                        val index2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val keyB2 = keyBytes[index2].toInt() and 0xff
                        val keyMid = keyB2 * (keyB2.inv() and 0x10000)
                        val keyUpper = ((keyHigh or (keyMid.inv() or 0xb46b5cf6.toInt())) - ((keyMid and 0xb46b5cf6.toInt()) or keyHigh)).inv()
                        val index1 = IntAddSub.addThenSubtract(0xf821c5cc.toInt() and offset, offset, 1, 0xf821c5cd.toInt() and offset)
                        val keyB1 = keyBytes[index1].toInt() and 0xff
                        val keyLow = keyB1 * (keyB1.inv() and 0x100)
                        val keyB0 = keyBytes[offset].toInt() and 0xff
                        // (a+b-(a and b)) equals a or b, and (x and not b)+b equals x or b, so the
                        // key word is the OR of the shifted key bytes, with the byte at offset in
                        // the low position and index1's byte shifted left by 8.
                        val keyWord = ((keyLow + keyUpper - (keyLow and keyUpper)) and keyB0.inv()) + keyB0
                        val dataB3 = dataBytes!![index3].toInt()
                        val dataHigh = (dataB3 and 0x1000000) * (dataB3 or 0x1000000) + (dataB3 and 0xfeffffff.toInt()) * (dataB3.inv() and 0x1000000)
                        val dataB2 = dataBytes[index2].toInt() and 0xff
                        val dataMid = dataB2 * (dataB2.inv() and 0x10000)
                        val dataUpper = ((dataHigh or (dataMid.inv() or 0xaf2f3113.toInt())) - ((dataMid and 0xaf2f3113.toInt()) or dataHigh)).inv()
                        val dataB1 = dataBytes[index1].toInt() and 0xff
                        val dataLow = dataB1 * (dataB1.inv() and 0x100)
                        val dataPartial = IntAddSub.addAll(dataLow, dataUpper, 1, (-1 - dataLow) or (-1 - dataUpper))
                        val dataWord = dataPartial - 1 - ((dataBytes[offset].toInt() and 0xff).inv() or dataPartial)
                        val keyWordDouble = keyWord.toDouble()
                        val shiftedKey = keyWord shl ((if (keyWordDouble < Double.NaN) -1 else if (keyWordDouble == Double.NaN) 0 else 1) ushr 31)
                        // (x xor c)+(x and c)*2 equals x+c, so this adds a fixed constant to the
                        // key word.
                        val salted = (shiftedKey xor 0xe715d017.toInt()) + (shiftedKey and 0xe715d017.toInt()) * 2
                        // s+d-(s and d)*2 equals s xor d, so the data word is XORed with the
                        // salted key word.
                        val result = salted + dataWord - (salted and dataWord) * 2
                        // The result is written back low byte first: offset gets bits 0 to 7,
                        // index1 gets bits 8 to 15, and so on.
                        dataBytes[offset] = result.toByte()
                        dataBytes[index1] = (result ushr 8).toByte()
                        dataBytes[index2] = (result ushr 16).toByte()
                        dataBytes[index3] = (result ushr 24).toByte()
                        // Equal to offset+4 by the same add identity, so offset 8 becomes 12.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = dataBytes.size
                        val limit = PaddingMath.paddingFor(dataBytes.size, 4, 0, 0)
                        val current = offset.toLong()
                        val bound = ((length and limit.inv()) * 2 - (length xor limit)).toLong()
                        // The word loop continues while offset is below the computed bound.
                        if ((((if (current < bound) -1 else if (current == bound) 0 else 1) ushr 31) and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }
                    -97532338 -> {
                        // Leftover bytes not covered by whole words, so a 10-byte array gives 2.
                        remainder = dataBytes!!.size % 4
                        val current = remainder.toLong()
                        val one = 1L
                        val below = ((if (current < one) -1 else if (current == one) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    298177592 -> {
                        val length = dataBytes!!.size
                        val negTail = 0 - tailCount
                        // The single tail branch updates one key byte per pass, before the
                        // matching data byte is rewritten.
                        val targetIndex = SubAddOps.subtractAndAdd(0, (length and 2) or MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1)
                        val current = keyBytes!![targetIndex]
                        val length1 = dataBytes.size
                        val tail = 0 - negTail
                        val combinedIndex = tail or length1
                        val other = keyBytes[IntMulAdd.addThenSubtractProduct(tail, 2, combinedIndex, length1 xor tail xor combinedIndex)]
                        // The xor-plus-twice-and form is byte addition mod 256, so the target key
                        // byte becomes other + current truncated to a byte.
                        keyBytes[targetIndex] = ((other.toInt() xor current.toInt()).toByte() + (2 * (other.toInt() and current.toInt()).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }
                    // The only exit from the loop.
                    373627814 -> return
                    975213712 -> {
                        val length = dataBytes!!.size
                        val negTail = 0 - tailCount
                        val length1 = dataBytes.size
                        val notNegTail = negTail.inv()
                        val dataByte = dataBytes[(length1 or negTail) - (0xd8e528c6.toInt() and notNegTail and length1) + ((0xd8e528c6.toInt() or negTail) and length1)]
                        val length2 = dataBytes.size
                        val keyByte = keyBytes!![(length2 xor notNegTail) + (length2 or negTail) * 2 + 1]
                        dataBytes[(length or negTail) * 2 - (length xor negTail)] =
                            ((keyByte - dataByte).toByte() + (2 * (keyByte.toInt().inv() and dataByte.toInt()).toByte()).toByte()).toByte()
                        // Equal to tailCount-1, so a tail of 3 leaves 2.
                        remainder = tailCount.inv() + tailCount * 2
                        val current = tailCount.toLong()
                        val two = 2L
                        // Another tail byte is processed only while tailCount is at least 2.
                        val below = ((if (current < two) -1 else if (current == two) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    // The setup branch binds both arrays, resets offset to 0, and chooses the next
                    // state from data.size and data.size % 4.
                    1548321255 -> {
                        val length = data.size
                        val remainderCopy = 0 - (0 - data.size % 4)
                        if ((length and remainderCopy.inv()) - (length.inv() and remainderCopy) <= 0) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = 1910359311
                        } else {
                            state = 1621215041
                        }
                        keyBytes = key
                        dataBytes = data
                        offset = 0
                        continue
                    }
                }
                // Branches that do not continue, and any unmatched selector, fall through to this
                // reset.
                state = 1621215041
            }
        }

    }
}
