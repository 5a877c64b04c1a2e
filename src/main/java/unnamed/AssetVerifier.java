/*
 * Copies a bundled app asset into the app's private files directory and accepts the copy only if
 * its digest matches an expected value. Each name it needs (the digest algorithm, the file and
 * asset names, the expected Base64 digest) and the three public constants are held as byte arrays.
 * transformBytes turns each array into text in place, combining it with a key. The constructor
 * runs extractAsset once and keeps the absolute path it returns. extractAsset streams the asset
 * through digestAndCopy, which writes and hashes in one pass, and returns null when extraction or
 * the digest check fails.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetVerifier {
    public static final String DECODED_PRIMARY;
    public static final String DECODED_SECONDARY;
    public static final String DECODED_TERTIARY;

    // Transforms data in place, combining it with key (key is modified as well).
    public static void transformBytes(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBuf = null;
        int tailIndex = 0;
        int pos = 0;
        int tailCount = 0;
        // state selects the step that runs next; each pass maps it through bit arithmetic to one
        // case label, and the loop leaves only through the return case.
        int state = 1516727821;
        byte[] buf = null;

        while (true) {
            // Both branches reduce to state << 24: whichever way bit 24 is set, one product is
            // zero and the other multiplies by 0x1000000.
            int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~stateLow & stateHigh, stateHigh, stateLow, (stateLow | 0x26cc2060) & stateHigh);
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            // ~s + (s | 1) * 2 equals s ^ 1 (5 gives 4, 6 gives 7), so the label compared is s ^ 1
            // ^ 0x3962f1ef.
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                // keyIndex works out to buf.length - tailIndex, and 2 * (a | b) - (a ^ b) equals a
                // + b, so that key byte gains a second key byte before the tail is processed.
                case -1896910703: {
                    int length = buf.length;
                    int negIndex = 0 - tailIndex;
                    int keyIndex = (length ^ negIndex) + (length & negIndex) * 2;
                    byte current = keyBuf[keyIndex];
                    int length1 = buf.length;
                    int index = 0 - negIndex;
                    int combined = index | length1;
                    byte next = keyBuf[IntMulAdd.addThenSubtractProduct(index, 2, combined, length1 ^ index ^ combined)];
                    keyBuf[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (next | current)) - (byte) (next ^ current));
                    state = -746753280;
                    continue;
                }
                case -1725904394: {
                    // Bytes left after the last full 4-byte group, e.g. 0 for 8 bytes and 2 for
                    // 10; zero sends the loop to a different state.
                    tailCount = buf.length % 4;
                    if (tailCount < 1) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                // One 4-byte group starting at pos; because pos is a multiple of 4, index2 and
                // index1 come to pos + 2 and pos + 1 (pos 4: 4 | 0xfffffffd is -3, and 3 - (-3) =
                // 6).
                case -1399959314: {
                    int index3 = IntAddSub.addThenSubtract(0xb82b9fa4 & pos, pos, 3, 0xb82b9fa7 & pos);
                    byte keyHigh = (byte) keyBuf[index3];
                    // For a byte value this reduces to keyHigh << 24, whether or not its sign bit
                    // is set.
                    int keyByte3 = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                    int prev = pos - 1;
                    int index2 = prev - (pos | 0xfffffffd);
                    int keyByte2 = keyBuf[index2] & 0xff;
                    // keyByte2 is at most 255, so ~keyByte2 & 0x10000 is 0x10000 and the product
                    // is keyByte2 << 16; the same pattern gives << 8 for the next byte.
                    int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyPart = IntAddSub.addAll(keyShift2, keyByte3, 1, -1 - keyShift2 | -1 - keyByte3);
                    int index1 = prev - (pos | 0xfffffffe);
                    int keyByte1 = keyBuf[index1] & 0xff;
                    int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                    int keyPart1 = keyShift1 - 1 - (~keyPart | keyShift1);
                    int keyByte0 = keyBuf[pos] & 0xff;
                    int keyWord = IntAddSub.addAll(keyPart1, keyByte0, 1, -1 - keyPart1 | -1 - keyByte0);
                    byte dataHigh = (byte) buf[index3];
                    int dataByte3 = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                    int dataByte2 = buf[index2] & 0xff;
                    int dataPart = (dataByte2 * (~dataByte2 & 0x10000) & ~dataByte3) + dataByte3;
                    int dataByte1 = buf[index1] & 0xff;
                    int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataPart1 = ~((~dataShift1 | 0x3652d953 | dataPart) - (dataShift1 & 0x3652d953 | dataPart));
                    int dataByte0 = buf[pos] & 0xff;
                    int dataWord = ~((~dataPart1 | 0x557285b4 | dataByte0) - (dataPart1 & 0x557285b4 | dataByte0));
                    double d = keyWord;
                    // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is 0,
                    // and keyWord is shifted by zero.
                    int shiftedKey = keyWord << ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) >>> 31);
                    int keyMix = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                    // a + b - 2 * (a & b) equals a ^ b, so the data word is XORed with keyMix.
                    int result = keyMix + dataWord - (keyMix & dataWord) * 2;
                    // The result goes back little-endian, with the lowest byte at pos and the
                    // highest at index3.
                    buf[pos] = (byte) result;
                    buf[index1] = (byte) (result >>> 8);
                    buf[index2] = (byte) (result >>> 16);
                    buf[index3] = (byte) (result >>> 24);
                    // (pos ^ 4) + (pos & 4) * 2 equals pos + 4.
                    pos = (pos ^ 4) + (pos & 4) * 2;
                    int length = buf.length;
                    int negTail = 0 - buf.length % 4;
                    long bound = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1);
                    state = pos < bound ? -1605440657 : -169475207;
                    continue;
                }
                case -1135475043:
                    return;
                // (a ^ ~b) + (a | b) * 2 + 1 equals length - length % 4. When that is 0 (fewer
                // than 4 bytes, e.g. length 3), flag 0 picks the state the word loop picks once
                // pos reaches its bound, so no group is processed. keyBuf and buf alias the
                // caller's arrays, so every change lands in data and key.
                case 180635757: {
                    int length = data.length;
                    int negTail = 0 - data.length % 4;
                    if ((length ^ ~negTail) + (length | negTail) * 2 + 1 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1605440657 : -365117735;
                    if (flag == 0) {
                        state = -169475207;
                    }
                    keyBuf = key;
                    buf = input;
                    pos = 0;
                    continue;
                }
                // All three indices come to buf.length - tailIndex, and (k - d) + 2 * (~k & d)
                // equals k ^ d, so that data byte becomes its XOR with the key byte at the same
                // index.
                case 511524454: {
                    int length = buf.length;
                    int negIndex = 0 - tailIndex;
                    int index = 0 - negIndex;
                    int length1 = buf.length;
                    byte dataByte = buf[(length1 | negIndex) * 2 - (length1 ^ negIndex)];
                    int length2 = buf.length;
                    byte keyByte = keyBuf[(negIndex ^ length2) + (length2 & negIndex) * 2];
                    buf[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                            + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                    tailCount = IntMulAdd.multiplyThenAdd(tailIndex, 3, ~tailIndex * 2, 1);
                    if (tailIndex < 2) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case 961838909: {
                    int length = buf.length;
                    int negTail = 0 - tailCount;
                    double d = (byte) keyBuf[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                    // d < NaN and d == NaN are both false, so the ternary gives 1 and flag stays
                    // 1; the second assignment then sets state to -746753280.
                    if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    state = flag != 0 ? -365117735 : 1093626513;
                    if (flag != 0) {
                        state = -746753280;
                    }
                    tailIndex = tailCount;
                    continue;
                }
                default:
                    break;
            }
            // The default case and every case that breaks out end here with the same fallback
            // state.
            state = -365117735;
        }
    }

    static {
        // Each constant is produced by transforming its bytes in place and reading them as UTF-8;
        // interning makes equal strings share one instance.
        byte[] primaryBytes = new byte[]{};
        AssetVerifier.transformBytes(primaryBytes, new byte[]{});
        DECODED_PRIMARY = new String(primaryBytes, StandardCharsets.UTF_8).intern();

        byte[] secondaryBytes = new byte[]{};
        AssetVerifier.transformBytes(secondaryBytes, new byte[]{});
        DECODED_SECONDARY = new String(secondaryBytes, StandardCharsets.UTF_8).intern();

        byte[] tertiaryBytes = new byte[]{};
        AssetVerifier.transformBytes(tertiaryBytes, new byte[]{});
        DECODED_TERTIARY = new String(tertiaryBytes, StandardCharsets.UTF_8).intern();
    }

    public final String path;

    /**
     * Building this object does asset and file I/O on the calling thread.
     */
    public AssetVerifier(Context context) {
        String extractedPath = null;
        try {
            extractedPath = extractAsset(context);
        } catch (Exception e) {
            // extraction failure leaves the path null
        }
        path = extractedPath;
    }

    /**
     * Hashes exactly the bytes it writes. The algorithm name is decoded on every call, and
     * getInstance throws NoSuchAlgorithmException if the platform lacks that algorithm. Neither
     * stream is closed here.
     */
    public final byte[] digestAndCopy(InputStream input, OutputStream output) throws IOException, NoSuchAlgorithmException {
        byte[] algorithmBytes = new byte[]{};
        AssetVerifier.transformBytes(algorithmBytes, new byte[]{});
        MessageDigest digest = MessageDigest.getInstance(new String(algorithmBytes, StandardCharsets.UTF_8).intern());
        byte[] buffer = new byte[8192];
        int bytesRead;

        // Stops when read returns -1 at end of stream; 8 KiB chunks keep memory use flat for large
        // assets.
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
            digest.update(buffer, 0, bytesRead);
        }

        return digest.digest();
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the absolute path of the verified copy, or null on any failure.
     */
    public final String extractAsset(Context context) {
        File filesDir = context.getFilesDir();
        byte[] fileNameBytes = new byte[]{};
        AssetVerifier.transformBytes(fileNameBytes, new byte[]{});
        File destFile = new File(filesDir, new String(fileNameBytes, StandardCharsets.UTF_8).intern());
        // A leftover copy is removed first; if it cannot be deleted, the method returns null.
        if (destFile.exists() && !destFile.delete()) {
            return null;
        }

        try {
            byte[] assetNameBytes = new byte[]{};
            AssetVerifier.transformBytes(assetNameBytes, new byte[]{});
            // try-with-resources closes both streams on every path.
            try (InputStream input = context.getAssets().open(new String(assetNameBytes, StandardCharsets.UTF_8).intern());
                    OutputStream output = new FileOutputStream(destFile)) {
                byte[] hashBytes = digestAndCopy(input, output);
                byte[] expectedHashBytes = new byte[]{};
                AssetVerifier.transformBytes(expectedHashBytes, new byte[]{});
                String expectedHash = new String(expectedHashBytes, StandardCharsets.UTF_8).intern();
                // NO_WRAP keeps the Base64 text on one line, so it can be compared with the
                // expected string directly.
                String computedHash = Base64.encodeToString(hashBytes, Base64.NO_WRAP);

                // On a mismatch the written file stays in place; only the null return tells the
                // caller.
                if (!expectedHash.equals(computedHash)) {
                    return null;
                }

                output.flush();
                return destFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // Any asset lookup, I/O or digest exception also ends in null.
            return null;
        }
    }
}
