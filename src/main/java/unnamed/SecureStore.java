/*
 * Extends SecurePreferences with names held as byte arrays, each turned into an interned UTF-8
 * string by running mixBytes on the bytes just before use. The static initializer builds
 * PRIMARY_KEY, SECONDARY_KEY and the 37-entry PATHS array this way, and the constructor passes
 * PATHS and one more decoded string to the superclass. getToken, reset and putValue each decode a
 * name and then call the inherited hasKey with transform, removeKey or store. mixBytes rewrites
 * its first array in place, so every call site builds fresh arrays.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class SecureStore extends SecurePreferences {

    public static final String[] PATHS;

    // Decodes target in place with calc: whole 4-byte blocks as little-endian words, then the trailing bytes one by one
    public static void mixBytes(byte[] target, byte[] calc) {
        // blockEnd rounds the length down to a multiple of 4; for a length of 10 it is 8, so two
        // words are processed and 2 bytes are left to the tail loop.
        int blockEnd = target.length - target.length % 4;
        // This guard is needed because a do-while body runs at least once; with fewer than 4 bytes
        // the first pass would index past the end of the array.
        if (blockEnd > 0) {
            int offset = 0;
            do {
                int keyByte2 = (calc[offset + 2] & 0xff) << 16;
                // No mask is needed here: shifting by 24 pushes the sign-extension bits out of the
                // int, leaving only the byte in the top 8 bits.
                int keyByte3 = calc[offset + 3] << 24;
                // Since ~x equals -x-1, the sum is k2 + k3 + 1 - (k2&k3) - 1, which is k2|k3, so
                // keyHigh holds calc bytes 2 and 3 in bits 16 to 31.
                int keyHigh = IntAddSub.addAll(keyByte2, keyByte3, 1, ~keyByte2 | ~keyByte3);
                // keyWord is the little-endian int made from calc[offset..offset+3]; calc must
                // therefore be at least as long as target.
                int keyWord = (calc[offset] & 0xff) | (calc[offset + 1] & 0xff) << 8 | keyHigh;
                // data word, little-endian, shifted by a fixed offset
                int dataWord = (target[offset + 3] << 24) + 1651633572
                        + ((target[offset + 2] & 0xff) << 16)
                        + (target[offset] & 0xff)
                        + ((target[offset + 1] & 0xff) << 8);
                // The mixed word comes from LinearArithmetic.combine with keyWord|dataWord, 2,
                // keyWord and dataWord, and the next four stores write it back over the same four
                // target bytes.
                int toPut = LinearArithmetic.combine(keyWord | dataWord, 2, keyWord, dataWord);
                // Stores are little-endian, low byte first, which mirrors how dataWord was read;
                // each cast to byte keeps only the low 8 bits of the shifted word.
                target[offset] = (byte) toPut;
                target[offset + 1] = (byte) (toPut >>> 8);
                target[offset + 2] = (byte) (toPut >>> 16);
                target[offset + 3] = (byte) (toPut >>> 24);
                offset += 4;
            } while (offset < blockEnd);
        }

        int length = target.length;
        // remaining counts down from length % 4 to 1, so length - remaining moves forward through
        // the trailing bytes; for a length of 10, indices 8 and then 9 are handled. A zero-length
        // target skips both loops and is left unchanged.
        for (int remaining = length % 4; remaining >= 1; remaining--) {
            double probe = calc[SubAddOps.subtractAndAdd(0, (length & 2) | MulAddOps.multiplyAddSubtract(-remaining, -4, 1, length),
                    -remaining * 3, 1)];
            // a comparison with NaN is always false
            if (probe < Double.NaN) {
                calc[length - remaining] = (byte) (calc[length - remaining] * 2);
            }
            // Each trailing byte is XORed with the calc byte at the same index.
            target[length - remaining] = (byte) (target[length - remaining] ^ calc[length - remaining]);
        }
    }

    /**
     * Runs mixBytes in place and then builds an interned UTF-8 string from the changed bytes;
     * target is consumed, so each caller passes a new array.
     */
    private static String decode(byte[] target, byte[] calc) {
        mixBytes(target, calc);
        return new String(target, StandardCharsets.UTF_8).intern();
    }

    static {
        // Every name below follows the same steps: a new byte array, mixBytes in place, then an
        // interned UTF-8 String. The mixing must come first because the String copies the bytes
        // when it is built.
        byte[] primKey = {};
        mixBytes(primKey, new byte[]{});
        PRIMARY_KEY = new String(primKey, StandardCharsets.UTF_8).intern();

        byte[] secKey = {};
        mixBytes(secKey, new byte[]{});
        SECONDARY_KEY = new String(secKey, StandardCharsets.UTF_8).intern();

        byte[] path = {};
    	mixBytes(path, new byte[]{});
        String a = new String(path, StandardCharsets.UTF_8).intern();

        byte[] path1 = {};
    	mixBytes(path1, new byte[]{});
        String b = new String(path1, StandardCharsets.UTF_8).intern();

        byte[] path2 = {};
    	mixBytes(path2, new byte[]{});
        String c = new String(path2, StandardCharsets.UTF_8).intern();

        byte[] path3 = {};
    	mixBytes(path3, new byte[]{});
        String d = new String(path3, StandardCharsets.UTF_8).intern();

        byte[] path4 = {};
    	mixBytes(path4, new byte[]{});
        String e = new String(path4, StandardCharsets.UTF_8).intern();

        byte[] path5 = {};
    	mixBytes(path5, new byte[]{});
        String f = new String(path5, StandardCharsets.UTF_8).intern();

        byte[] path6 = {};
    	mixBytes(path6, new byte[]{});
        String g = new String(path6, StandardCharsets.UTF_8).intern();

        byte[] path7 = {};
    	mixBytes(path7, new byte[]{});
        String h = new String(path7, StandardCharsets.UTF_8).intern();

        byte[] path8 = {};
    	mixBytes(path8, new byte[]{});
        String i = new String(path8, StandardCharsets.UTF_8).intern();
    
        byte[] path9 = {};
    	mixBytes(path9, new byte[]{});
        String j = new String(path9, StandardCharsets.UTF_8).intern();

        byte[] path10 = {};
    	mixBytes(path10, new byte[]{});
        String k = new String(path10, StandardCharsets.UTF_8).intern();

        byte[] path11 = {};
    	mixBytes(path11, new byte[]{});
        String l = new String(path11, StandardCharsets.UTF_8).intern();

        byte[] path12 = {};
    	mixBytes(path12, new byte[]{});
        String m = new String(path12, StandardCharsets.UTF_8).intern();

        byte[] path13 = {};
    	mixBytes(path13, new byte[]{});
        String n = new String(path13, StandardCharsets.UTF_8).intern();
    
        byte[] path14 = {};
    	mixBytes(path14, new byte[]{});
        String o = new String(path14, StandardCharsets.UTF_8).intern();

        byte[] path15 = {};
    	mixBytes(path15, new byte[]{});
        String p = new String(path15, StandardCharsets.UTF_8).intern();

        byte[] path16 = {};
    	mixBytes(path16, new byte[]{});
        String q = new String(path16, StandardCharsets.UTF_8).intern();

        byte[] path17 = {};
    	mixBytes(path17, new byte[]{});
        String r = new String(path17, StandardCharsets.UTF_8).intern();

        byte[] path18 = {};
    	mixBytes(path18, new byte[]{});
        String s = new String(path18, StandardCharsets.UTF_8).intern();
    
        byte[] path19 = {};
        mixBytes(path19, new byte[]{});
        String t = new String(path19, StandardCharsets.UTF_8).intern();

        byte[] path20 = {};
    	mixBytes(path20, new byte[]{});
        String u = new String(path20, StandardCharsets.UTF_8).intern();

        byte[] path21 = {};
        mixBytes(path21, new byte[]{});
        String v = new String(path21, StandardCharsets.UTF_8).intern();

        byte[] path22 = {};
        mixBytes(path22, new byte[]{});
        String x = new String(path22, StandardCharsets.UTF_8).intern();

        byte[] path23 = {};
        mixBytes(path23, new byte[]{});
        String y = new String(path23, StandardCharsets.UTF_8).intern();
    
        byte[] path24 = {};
    	mixBytes(path24, new byte[]{});
        String z = new String(path24, StandardCharsets.UTF_8).intern();

        byte[] path25 = {};
    	mixBytes(path25, new byte[]{});
        String w = new String(path25, StandardCharsets.UTF_8).intern();

        byte[] path26 = {};
        mixBytes(path26, new byte[]{});
        String xx = new String(path26, StandardCharsets.UTF_8).intern();

        byte[] path27 = {};
        mixBytes(path27, new byte[]{});
        String yy = new String(path27, StandardCharsets.UTF_8).intern();

        byte[] path28 = {};
    	mixBytes(path28, new byte[]{});
        String zz = new String(path28, StandardCharsets.UTF_8).intern();

        byte[] path29 = {};
    	mixBytes(path29, new byte[]{});
        String ww = new String(path29, StandardCharsets.UTF_8).intern();

        byte[] path30 = {};
    	mixBytes(path30, new byte[]{});
        String xxx = new String(path30, StandardCharsets.UTF_8).intern();

        byte[] path31 = {};
    	mixBytes(path31, new byte[]{});
        String yyy = new String(path31, StandardCharsets.UTF_8).intern();

        byte[] path32 = {};
    	mixBytes(path32, new byte[]{});
        String zzz = new String(path32, StandardCharsets.UTF_8).intern();

        byte[] path33 = {};
    	mixBytes(path33, new byte[]{});
        String www = new String(path33, StandardCharsets.UTF_8).intern();

        byte[] path34 = {};
    	mixBytes(path34, new byte[]{});
        String xxxx = new String(path34, StandardCharsets.UTF_8).intern();

        byte[] path35 = {};
    	mixBytes(path35, new byte[]{});
        String yyyy = new String(path35, StandardCharsets.UTF_8).intern();
    
        byte[] path36 = {};
    	mixBytes(path36, new byte[]{});
        String zzzz = new String(path36, StandardCharsets.UTF_8).intern();

        // The entries run a to v, then x, y, z, w, then xx onward, matching path0 to path36 one to
        // one; reordering them changes which decoded string sits at each index passed to
        // SecurePreferences.
        PATHS = new String[]{
            a,
            b,
            c,
            d,
            e,
            f,
            g,
            h,
            i,
            j,
            k,
            l,
            m,
            n,
            o,
            p,
            q,
            r,
            s,
            t,
            u,
            v,
            x,
            y,
            z,
            w,
            xx,
            yy,
            zz,
            ww,
            xxx,
            yyy,
            zzz,
            www,
            xxxx,
            yyyy,
            zzzz
        };
    }

    /**
     * These blank finals are assigned once in the static block above; Java allows that assignment
     * even though the declarations come later in the class.
     */
    public static final String PRIMARY_KEY;
    public static final String SECONDARY_KEY;

    /**
     * Class initialization finishes before any constructor runs, so PATHS is fully built when it
     * reaches the superclass.
     */
    public SecureStore(Context context) {
        super(context, decode(new byte[]{}, new byte[]{}), PATHS);
    }

    /**
     * Returns null when hasKey reports the decoded name absent; otherwise a second, separately
     * decoded name goes to transform and its result is returned.
     */
    public String getToken() {
        byte[] name = {};
        mixBytes(name, new byte[]{});
        if (hasKey(new String(name, StandardCharsets.UTF_8).intern())) {
            byte[] name1 = {};
            mixBytes(name1, new byte[]{});
            return transform(new String(name1, StandardCharsets.UTF_8).intern());
        }
        return null;
    }

    /**
     * Removes the entry under a decoded name through the inherited removeKey.
     */
    public void reset() {
        byte[] name = {};
        mixBytes(name, new byte[]{});
        removeKey(new String(name, StandardCharsets.UTF_8).intern());
    }

    /**
     * Stores value as given under a decoded name through the inherited store.
     */
    public void putValue(String value) {
        byte[] name = {};
        mixBytes(name, new byte[]{});
        store(new String(name, StandardCharsets.UTF_8).intern(), value);
    }

}
