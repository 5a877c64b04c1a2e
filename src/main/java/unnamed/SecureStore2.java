/*
 * Wraps one SecurePreferences instance and exposes a single entry under a fixed 3-byte name.
 * getValue, clearValue and setValue each rebuild that name with xorDecode and then pass it to the
 * store's transform, removeKey or store call respectively. DEFAULT_KEY is decoded once in the
 * static initializer and is not used by these methods.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class SecureStore2 {

    public static final String DEFAULT_KEY;

    static {
        byte[] keyBytes = {};
        xorDecode(keyBytes, new byte[]{});
        DEFAULT_KEY = new String(keyBytes, StandardCharsets.UTF_8).intern();
    }

    public final SecurePreferences store;

    public SecureStore2(Context context){
        super();
        this.store = new SecurePreferences(context);
    }

    @SuppressWarnings("unused")
    public String getValue() {
        // The literal is rebuilt on every call because xorDecode works in place; decoding the same
        // array twice would XOR it back to its original bytes.
        byte[] keyBytes = {-1, -1, -1};
        xorDecode(keyBytes, new byte[]{0, 0, 0});
        return store.transform(new String(keyBytes, StandardCharsets.UTF_8).intern());
    }

    @SuppressWarnings("unused")
    public void clearValue() {
        byte[] keyBytes = {-1, -1, -1};
        xorDecode(keyBytes, new byte[]{0, 0, 0});
        store.removeKey(new String(keyBytes, StandardCharsets.UTF_8).intern());
    }

    @SuppressWarnings("unused")
    public void setValue(String value) {
        byte[] keyBytes = {-1, -1, -1};
        xorDecode(keyBytes, new byte[]{0, 0, 0});
        store.store(new String(keyBytes, StandardCharsets.UTF_8).intern(), value);
    }

    /* XORs data in place with key: whole little-endian 4-byte words first, then the trailing bytes */
    public static void xorDecode(byte[] data, byte[] key) {
        // With 3-byte inputs such as those above, wordEnd is 0, the word loop is skipped and the
        // tail loop XORs indices 0, 1 and 2 one byte at a time.
        int wordEnd = data.length - data.length % 4;
        for (int i = 0; i < wordEnd; i += 4) {
            int keyWord = (key[i + 3] << 24) | ((key[i + 2] & 0xff) << 16) | ((key[i + 1] & 0xff) << 8) | (key[i] & 0xff);
            int dataWord = (data[i + 3] << 24) | ((data[i + 2] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
            int value = keyWord ^ dataWord;
            data[i] = (byte) value;
            data[i + 1] = (byte) (value >>> 8);
            data[i + 2] = (byte) (value >>> 16);
            data[i + 3] = (byte) (value >>> 24);
        }
        for (int remaining = data.length % 4; remaining >= 1; remaining--) {
            int index = data.length - remaining;
            data[index] = (byte) (data[index] ^ key[index]);
        }
    }

}
