/*
 * Keeps a random per-install UUID and a Base64-encoded byte blob in the inherited preference
 * store, and exposes a path taken from an AssetVerifier. The constructor reads the UUID through
 * the inherited transform call. When that returns null it generates a UUID and writes it with
 * store, and only then builds the verifier. Every preference key, and both static texts, are
 * produced at run time: transformBytes runs over a byte array and a companion array, and the
 * result is decoded as UTF-8. transformBytes is a switch-driven state loop that handles whole
 * 4-byte words first and then the trailing bytes.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class InstallIdStore extends SecurePreferences {
    /**
     * Assigned only in the static block below and not read anywhere in this class.
     */
    public static final String firstText;
    public static final String secondText;
    /**
     * Source of the value returned by getInstallId.
     */
    public final AssetVerifier assetVerifier;
    /**
     * Either the UUID read back in the constructor or the one generated there.
     */
    public final String installUuid;

    static {
        // Each text comes from transforming a byte array with a same-length companion array,
        // decoding it as UTF-8 and interning it, so equal texts share one instance.
        byte[] firstBytes = {};
        transformBytes(firstBytes, new byte[] {  });
        Charset charset = StandardCharsets.UTF_8;
        firstText = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        transformBytes(secondBytes, new byte[] {  });
        secondText = new String(secondBytes, charset).intern();
    }

    public InstallIdStore(Context context) {
        super(context);
        // The key arrays are built fresh on each use because transformBytes rewrites both
        // arguments in place.
        byte[] idKeyBytes = {-1};
        transformBytes(idKeyBytes, new byte[] { 0 });
        Charset charset = StandardCharsets.UTF_8;
        // A null result is taken to mean that no id is stored yet.
        String installId = transform(new String(idKeyBytes, charset).intern());
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            byte[] storeKeyBytes = {-1};
            transformBytes(storeKeyBytes, new byte[] { 0 });
            // The write key comes from the same input bytes as the lookup key above, so the
            // transform produces the same text for both.
            store(new String(storeKeyBytes, charset).intern(), installId);
        }
        installUuid = installId;
        assetVerifier = new AssetVerifier(context);
    }

    /**
     * NO_WRAP leaves line breaks out of the encoded text, which matches the flag getDecodedBytes
     * decodes with.
     */
    public void storeEncodedBytes(byte[] bytes) {
        byte[] keyBytes = {-1, -1};
        transformBytes(keyBytes, new byte[] { 0, 0 });
        store(new String(keyBytes, StandardCharsets.UTF_8).intern(), Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Returns the verifier's path, not installUuid; getUuid returns the UUID.
     */
    public String getInstallId() {
        return assetVerifier.getPath();
    }

    public String getUuid() {
        return installUuid;
    }

    /**
     * The presence-check key and the read key come from the same bytes that storeEncodedBytes
     * uses.
     */
    public byte[] getDecodedBytes() {
        byte[] keyBytes = {-1, -1};
        transformBytes(keyBytes, new byte[] { 0, 0 });
        Charset charset = StandardCharsets.UTF_8;
        if (!hasKey(new String(keyBytes, charset).intern())) {
            // With nothing stored, this returns two zero bytes rather than null, so callers cannot
            // tell this case from a stored value of two zero bytes.
            return new byte[2];
        }
        byte[] valueKeyBytes = {-1, -1};
        transformBytes(valueKeyBytes, new byte[] { 0, 0 });
        return Base64.decode(transform(new String(valueKeyBytes, charset).intern()), Base64.NO_WRAP);
    }

    // Transforms the first array in place with the second one; the second array is changed as well.
    public static void transformBytes(byte[] data, byte[] result) {
        byte[] source = data;
        byte[] key = null;
        int current = 0;
        int position = 0;
        int remaining = 0;
        // Each pass through the loop derives a case label from state, and the case that runs picks
        // the next state; only the bare return case leaves the loop.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            // (s & 2^24) * (s | 2^24) + (s & ~2^24) * (~s & 2^24) equals s * 2^24, that is, state
            // << 24; ORed with state >>> 8 in rotated, this rotates state right by 8.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int rotated = low + high - (low & high);
            int mixed = (rotated ^ 0x56e7650f) + (rotated & 0x56e7650f) * 2;
            // Default next state, kept by cases that do not overwrite it.
            state = -34715366;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                // keyIndex and the index used for otherByte both reduce to length - current, so
                // key[length - current] is rewritten from its own value, which doubles it modulo
                // 256.
                case -1970406716: {
                    int length = target.length;
                    int negated = 0 - current;
                    int inverted = ~negated;
                    int keyIndex = (length | negated) - (0x23ed3929 & inverted & length)
                            + ((negated | 0x23ed3929) & length);
                    byte keyByte = key[keyIndex];
                    int targetLength = target.length;
                    byte otherByte = key[(targetLength ^ inverted) + (negated | targetLength) * 2 + 1];
                    int negByte = (byte) 0 - (byte) keyByte;
                    key[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherByte & ~negByte))
                            - (byte) (otherByte ^ negByte));
                    continue;
                }
                // Reads key and target at position..position+3 and assembles each as a
                // little-endian int; for a position that is a multiple of 4, idx1, idx2 and idx3
                // are position+1, +2 and +3.
                case -1882653318: {
                    int idx3 = position - 1 - (position | 0xfffffffc);
                    byte key3 = (byte) key[idx3];
                    int keyHigh = (key3 & 0x1000000) * (key3 | 0x1000000) + (key3 & 0xfeffffff) * (~key3 & 0x1000000);
                    int idx2 = position + 3 + (-1 - position | 0xfffffffd);
                    int key2 = key[idx2] & 0xff;
                    // key2 is at most 255, so bit 16 of ~key2 is always set and this is key2 <<
                    // 16.
                    int key2Shifted = key2 * (~key2 & 0x10000);
                    int keyUpper = ~((keyHigh | (0x45bca602 | ~key2Shifted)) - (key2Shifted & 0x45bca602 | keyHigh));
                    int idx1 = IntAddSub.addThenSubtract(0x29123d34 & position, position, 1, 0x29123d35 & position);
                    int key1 = key[idx1] & 0xff;
                    int keyUpper3 = (~keyUpper & key1 * (~key1 & 0x100)) + keyUpper;
                    int keyWord = keyUpper3 - 1 - (~(key[position] & 0xff) | keyUpper3);
                    byte data3 = (byte) target[idx3];
                    int dataHigh = (data3 & 0x1000000) * (data3 | 0x1000000) + (data3 & 0xfeffffff) * (~data3 & 0x1000000);
                    int data2 = target[idx2] & 0xff;
                    int data2Shifted = data2 * (~data2 & 0x10000);
                    int dataUpper = ~((dataHigh | (0xe56f6087 | ~data2Shifted)) - (data2Shifted & 0xe56f6087 | dataHigh));
                    int data1 = target[idx1] & 0xff;
                    int data1Shifted = data1 * (~data1 & 0x100);
                    int data0 = target[position] & 0xff;
                    int dataWord = (data1Shifted + dataUpper - (data1Shifted & dataUpper) & ~data0) + data0;
                    double wordValue = keyWord;
                    // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is 0,
                    // and the key word is used unshifted.
                    int shiftedKey = keyWord << ((wordValue < Double.NaN ? -1 : wordValue == Double.NaN ? 0 : 1) >>> 31);
                    // a + b - 2(a & b) is a ^ b.
                    int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                    int mixedWord = 659933421 - (xored & 2 | -1983400303 - xored);
                    // The mixed word goes back into the same four bytes, little-endian.
                    target[position] = (byte) mixedWord;
                    target[idx1] = (byte) (mixedWord >>> 8);
                    target[idx2] = (byte) (mixedWord >>> 16);
                    target[idx3] = (byte) (mixedWord >>> 24);
                    // Adds 4: at 0, (0^4) + 0 = 4; at 4, (4^4) + (4&4)*2 = 8.
                    position = (position ^ 4) + (position & 4) * 2;
                    int length = target.length;
                    int negRest = 0 - target.length % 4;
                    long pos = position;
                    // Equals length - length % 4, the end of the last whole word; for length 10
                    // the limit is 8, so words at 0 and 4 run and two bytes are left for the tail.
                    long limit = (length ^ negRest) + (length & negRest) * 2;
                    int more = 1 & (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31;
                    state = more != 0 ? 196573321 : 145880015;
                    if (more != 0) {
                        state = -826922365;
                    }
                    continue;
                }
                case -625567707:
                    return;
                case 172635213: {
                    int length = target.length;
                    int negated = 0 - remaining;
                    double value = (byte) key[(length ^ negated) + (length & negated) * 2];
                    // The NaN comparison again yields 1, so flag stays 1.
                    if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = -34715366;
                    } else {
                        state = 196573321;
                    }
                    current = remaining;
                    continue;
                }
                // Tail step: both reads use index length - current, and k + d - 2(k & d) is k ^ d;
                // for length 10 and current 2 the write index also comes to 8.
                case 614184219: {
                    int length = target.length;
                    int negated = 0 - current;
                    int scaled = MulAddOps.multiplyAddSubtract(negated, -4, 1, length);
                    int dataLength = target.length;
                    byte dataByte = target[(dataLength ^ negated) + (dataLength & negated) * 2];
                    int targetLength = target.length;
                    int back = 0 - negated;
                    byte keyByte = key[(~back & targetLength) * 2 - (targetLength ^ back)];
                    target[SubAddOps.subtractAndAdd(0, length & 2 | scaled, negated * 3, 1)] = (byte) ((byte) ((byte) keyByte
                            + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                    // The two constants are bitwise complements, so (c | m) + (c | ~m) is c - 1;
                    // for c = 2 this gives 1.
                    remaining = (0xebda5001 | current) + (0x1425affe | current);
                    long cur = current;
                    long two = 2;
                    // The tail ends after the step where current is below 2, that is, after byte
                    // length - 1.
                    int less = (cur < two ? -1 : cur == two ? 0 : 1) >>> 31 & 1;
                    state = less != 0 ? 196573321 : 1298988808;
                    if (less != 0) {
                        break;
                    }
                    continue;
                }
                case 835516413: {
                    int length = data.length;
                    // rest is length % 4, and (length ^ rest) - 2(~length & rest) is length -
                    // rest, so the word phase runs only when at least one whole 4-byte word
                    // exists.
                    int rest = 0 - (0 - data.length % 4);
                    if ((length ^ rest) - (~length & rest) * 2 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? 196573321 : 145880015;
                    if (flag != 0) {
                        state = -826922365;
                    }
                    // From here on, key and target are the caller's second and first arrays, so
                    // both change in place.
                    key = result;
                    target = source;
                    position = 0;
                    continue;
                }
                case 1888416065: {
                    // A remainder of 0 means there are no trailing bytes to process.
                    remaining = target.length % 4;
                    long rest = remaining;
                    long one = 1;
                    int less = (rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1;
                    state = less != 0 ? 196573321 : 1298988808;
                    if (less != 0) {
                        break;
                    }
                    continue;
                }
                default:
                    state = 196573321;
                    continue;
            }
            // Cases that break out of the switch, rather than continue, all end up with this
            // state.
            state = -518432968;
        }
    }
}
