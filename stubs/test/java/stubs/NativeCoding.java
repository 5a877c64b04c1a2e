/*
 * Stand-in helper for the native library's shadows: the coding of every argument and answer of a
 * Natives call, as BaseHandler's codec comment gives it. Each payload byte is XORed with the call's
 * second byte, and one check byte follows: first ^ (XOR of all payload bytes) ^ second. A list of
 * names is one payload, the UTF-8 names joined by a 0 byte. EventTracker.EventQueue.xorEncode codes
 * null as the payload of five 0 bytes.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.BaseHandler;

final class NativeCoding {
    /** The answer payload of a native-side error (BaseHandler.nativeErrorA). */
    static final byte[] ERROR = BaseHandler.nativeErrorA;
    /** The answer payload "nothing found" (BaseHandler.nothingFound). */
    static final byte[] NOTHING = BaseHandler.nothingFound;

    private static final byte[] NULL_PAYLOAD = {0, 0, 0, 0, 0};

    private NativeCoding() {
    }

    /** The payload of a coded argument, or null when it is missing or its check byte is wrong. */
    static byte[] decode(byte[] coded, byte first, byte second) {
        if (coded == null || coded.length == 0) {
            return null;
        }
        byte[] payload = new byte[coded.length - 1];
        byte check = first;
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (coded[i] ^ second);
            check ^= payload[i];
        }
        return (byte) (coded[payload.length] ^ second) == check ? payload : null;
    }

    /** A coded String argument; null stands for xorEncode's null (five 0 bytes) and for a bad check byte. */
    static String decodeString(byte[] coded, byte first, byte second) {
        byte[] payload = decode(coded, first, second);
        if (payload == null || Arrays.equals(payload, NULL_PAYLOAD)) {
            return null;
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** A coded list of names; null when the check byte is wrong. An empty payload is no names. */
    static String[] decodeNames(byte[] coded, byte first, byte second) {
        byte[] payload = decode(coded, first, second);
        if (payload == null) {
            return null;
        }
        return payload.length == 0 ? new String[0] : new String(payload, StandardCharsets.UTF_8).split("\0", -1);
    }

    static byte[] encode(byte[] payload, byte first, byte second) {
        byte[] answer = new byte[payload.length + 1];
        byte check = first;
        for (int i = 0; i < payload.length; i++) {
            answer[i] = (byte) (payload[i] ^ second);
            check ^= payload[i];
        }
        answer[payload.length] = (byte) (check ^ second);
        return answer;
    }

    static byte[] encodeBoolean(boolean value, byte first, byte second) {
        return encode(new byte[]{(byte) (value ? 1 : 0)}, first, second);
    }

    static byte[] encodeInts(int[] values, byte first, byte second) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        buffer.asIntBuffer().put(values);
        return encode(buffer.array(), first, second);
    }

    static byte[] encodeNames(Iterable<String> names, byte first, byte second) {
        return encode(String.join("\0", names).getBytes(StandardCharsets.UTF_8), first, second);
    }

    static byte[] encodeName(String name, byte first, byte second) {
        return encode(name.getBytes(StandardCharsets.UTF_8), first, second);
    }
}
