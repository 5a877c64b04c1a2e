/*
 * Stores string values under keys that are digested and Base64-encoded, with reads and removals
 * also falling back to the plain key. The static block builds a file name and a key list by
 * passing byte arrays through decode, which runs mixBytes and interns the result. hashKey builds a
 * digest algorithm name the same way; store, transform, hasKey and removeKey all pass their key
 * through it before touching the inherited prefs.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kotlin.text.Charsets;

public class SecurePreferences extends PreferenceStore implements StringTransform {
    public static final String fileName;
    public static final String[] keys;

    static {
        fileName = decode(new byte[]{}, new byte[]{});
        // The array is built in the static initializer, so it exists before any constructor can
        // pass it to the superclass.
        keys = new String[]{
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}),
                decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{})};
    }

    public static String hashKey(String key) {
        try {
            byte[] algorithmBytes = new byte[]{};
            // mixBytes rewrites algorithmBytes in place, so the algorithm name is read only after
            // this call.
            mixBytes(algorithmBytes, new byte[]{});
            return Base64.encodeToString(MessageDigest.getInstance(new String(algorithmBytes, StandardCharsets.UTF_8).intern()).digest(key.getBytes(Charsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure here, such as an unknown algorithm or a null key, returns the key
            // unchanged, so that entry is stored under its plain name; a null key comes back as
            // null.
            return key;
        }
    }

    public SecurePreferences(Context context) {
        // The preferences name is decoded again here rather than read from fileName, while the key
        // list is the shared static array.
        super(context, decode(new byte[]{}, new byte[]{}), keys);
    }

    public SecurePreferences(Context context, String preferencesName, String[] keyList) {
        super(context, preferencesName, keyList);
    }

    @Override // unnamed.PreferenceStore
    public void clear() {
        super.clear();
    }

    @Override // unnamed.PreferenceStore
    public void store(String key, String value) {
        // Only the hashed key is written, so an older value under the plain key stays until
        // removeKey deletes it.
        super.store(hashKey(key), value);
    }

    @Override
    public boolean hasKey(String key) {
        // True when either the hashed or the plain entry has a non-null string, since transform
        // falls back to the plain key.
        return transform(key) != null;
    }

    @Override // unnamed.PreferenceStore
    public void removeKey(String key) {
        super.removeKey(hashKey(key));
        // The plain key is removed as well, so entries written without hashing, for example after
        // a hash failure, are cleared too.
        super.removeKey(key);
    }

    @Override
    public String transform(String key) {
        String hashedKey = hashKey(key);
        // The hashed entry wins whenever it exists, even if a plain entry is also present.
        if (this.prefs.contains(hashedKey)) {
            return this.prefs.getString(hashedKey, null);
        }
        return this.prefs.getString(key, null);
    }

    /**
     * The data array is changed in place, so callers must not reuse it; interning makes equal
     * results share one instance.
     */
    private static String decode(byte[] data, byte[] key) {
        mixBytes(data, key);
        return new String(data, StandardCharsets.UTF_8).intern();
    }

    // Decodes data in place with key: each whole 4-byte word is merged with the key word at the
    // same offset through LinearArithmetic, the trailing bytes are XORed with the key bytes.
    public static void mixBytes(byte[] data, byte[] key) {
        // Rounds the length down to a multiple of 4: for length 10 blockEnd is 8, so bytes 0 to 7
        // form two words and bytes 8 and 9 go to the tail loop.
        int blockEnd = data.length - data.length % 4;
        for (int offset = 0; offset < blockEnd; offset += 4) {
            int keyHigh = key[offset + 3] << 24;
            int keyThird = (key[offset + 2] & 0xff) << 16;
            int keyUpper = IntAddSub.addAll(keyThird, keyHigh, 1, ~keyThird | ~keyHigh);
            int keySecond = (key[offset + 1] & 0xff) << 8;
            // Bytes are read little-endian, with the byte at offset as the lowest eight bits.
            int keyWord = keySecond | keyUpper | (key[offset] & 0xff);

            int dataHigh = data[offset + 3] << 24;
            int dataThird = (data[offset + 2] & 0xff) << 16;
            int dataSecond = (data[offset + 1] & 0xff) << 8;
            int dataLow = data[offset] & 0xff;
            int dataWord = -659933419 - (1983400305 - dataHigh) + dataThird + dataLow + dataSecond;

            int mixed = LinearArithmetic.combine(keyWord | dataWord, 2, keyWord, dataWord);
            // Written back little-endian, matching the order in which the word was read.
            data[offset] = (byte) mixed;
            data[offset + 1] = (byte) (mixed >>> 8);
            data[offset + 2] = (byte) (mixed >>> 16);
            data[offset + 3] = (byte) (mixed >>> 24);
        }

        int length = data.length;
        // Runs length % 4 times: for length 10, remaining is 2 then 1, giving indices 8 and 9.
        for (int remaining = length % 4; remaining >= 1; remaining--) {
            double probe = key[SubAddOps.subtractAndAdd(0,
                    length & 2 | MulAddOps.multiplyAddSubtract(-remaining, -4, 1, length), -remaining * 3, 1)];
            int index = length - remaining;
            // Never true: every comparison with NaN is false.
            if (probe < Double.NaN) {
                key[index] = (byte) (key[index] + key[index]);
            }
            // The key must be at least as long as data here, or indexing it throws
            // ArrayIndexOutOfBoundsException.
            data[index] = (byte) (data[index] ^ key[index]);
        }
    }
}
