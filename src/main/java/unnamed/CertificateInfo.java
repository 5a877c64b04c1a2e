/*
 * Turns an X509Certificate into a JSONObject holding the issuer and subject distinguished names,
 * their alternative names, their unique IDs and the serial number. toJson drives the path: it
 * calls issuerAltNamesJson and subjectAltNamesJson, which both hand the certificate's name
 * collections to namesToJsonArray, and it calls booleansToString for the unique-ID bit arrays.
 * Every JSON key, the text for each unique-ID bit and the seven public constants are produced at
 * run time by the static unscramble method. unscramble rewrites a byte array in place using a
 * second buffer, and the array is then read as UTF-8 and interned.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CertificateInfo implements JsonWritable {
    /**
     * Set once during class initialization from decoded bytes; because the text is interned, equal
     * interned strings elsewhere are the same object.
     */
    public static final String FIRST_TEXT;
    public static final String SECOND_TEXT;
    public static final String THIRD_TEXT;
    public static final String FOURTH_TEXT;
    public static final String FIFTH_TEXT;
    public static final String SIXTH_TEXT;
    public static final String SEVENTH_TEXT;

    static {
        byte[] bytes = {};
        // unscramble must run before the String is built, because it rewrites the array in place
        // and the String constructor reads whatever the array holds at that moment.
        unscramble(bytes, new byte[] {});
        FIRST_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        SECOND_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        THIRD_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        FOURTH_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        FIFTH_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        SIXTH_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        SEVENTH_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Builds a fresh JSONObject on every call. The two distinguished-name entries are added only
     * when the certificate returns a non-null principal; put is called for the other five every
     * time.
     */
    public JSONObject toJson(X509Certificate cert) throws JSONException {
        JSONObject json = new JSONObject();
        byte[] bytes;
        if (cert.getIssuerDN() != null) {
            bytes = new byte[] {};
            unscramble(bytes, new byte[] {});
            json.put(new String(bytes, StandardCharsets.UTF_8).intern(), cert.getIssuerDN().getName());
        }
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        // Alternative names never throw out of here: a parsing failure or an absent extension
        // yields an empty array rather than an exception.
        json.put(new String(bytes, StandardCharsets.UTF_8).intern(), issuerAltNamesJson(cert));
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        // getIssuerUniqueID returns null when the certificate has no issuer unique ID, and
        // booleansToString passes that null on; org.json removes the key instead of storing a
        // null.
        json.put(new String(bytes, StandardCharsets.UTF_8).intern(), booleansToString(cert.getIssuerUniqueID()));
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        // The serial number goes in as the BigInteger the certificate returns, not as a string.
        json.put(new String(bytes, StandardCharsets.UTF_8).intern(), cert.getSerialNumber());
        if (cert.getSubjectDN() != null) {
            bytes = new byte[] {};
            unscramble(bytes, new byte[] {});
            json.put(new String(bytes, StandardCharsets.UTF_8).intern(), cert.getSubjectDN().getName());
        }
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        json.put(new String(bytes, StandardCharsets.UTF_8).intern(), subjectAltNamesJson(cert));
        bytes = new byte[] {};
        unscramble(bytes, new byte[] {});
        json.put(new String(bytes, StandardCharsets.UTF_8).intern(), booleansToString(cert.getSubjectUniqueID()));
        return json;
    }

    /**
     * Declared final, so every subclass shares this handling; any exception from reading the
     * extension, including CertificateParsingException, becomes an empty array.
     */
    public final JSONArray issuerAltNamesJson(X509Certificate cert) {
        try {
            return namesToJsonArray(cert.getIssuerAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public final JSONArray subjectAltNamesJson(X509Certificate cert) {
        try {
            return namesToJsonArray(cert.getSubjectAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each entry of an X509Certificate alternative-name collection is a two-element list of an
     * Integer name type and its value, so toString yields text such as "[2, host.example]" for a
     * DNS name. A null collection, meaning the extension is absent, gives an empty array.
     */
    public final JSONArray namesToJsonArray(Collection<List<?>> names) {
        JSONArray json = new JSONArray();
        if (names != null) {
            for (List<?> altName : names) {
                json.put(altName.toString());
            }
        }
        return json;
    }

    /**
     * Maps a unique-ID bit array to one string, with one decoded piece per element in bit order;
     * null in gives null out, and an empty array gives an empty string.
     */
    public final String booleansToString(boolean[] booleans) {
        if (booleans == null) return null;
        StringBuilder builder = new StringBuilder();
        for (boolean b : booleans) {
            String s;
            // True and false bits each have their own byte array, decoded again for every element.
            if (b) {
                byte[] bytes = {};
                unscramble(bytes, new byte[] {});
                s = new String(bytes, StandardCharsets.UTF_8);
            } else {
                byte[] bytes = {};
                unscramble(bytes, new byte[] {});
                s = new String(bytes, StandardCharsets.UTF_8);
            }
            builder.append(s.intern());
        }
        return builder.toString();
    }

    /** Decodes {@code source} in place with {@code buffer}; the steps run through a scrambled state machine. */
    public static void unscramble(byte[] source, byte[] buffer) {
        // All working values live in locals that persist across loop passes. pending and dataBytes
        // alias source, and keyBytes aliases buffer, so every write below lands in the caller's
        // arrays.
        byte[] pending = source;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remaining = 0;
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            // Each pass derives the switch key from state by fixed arithmetic. A case stores the
            // next state and continues; a break or an unmatched key falls through to the reset at
            // the end of the loop, and only the return case leaves the method.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int rotated = IntAddSub.addThenSubtract(0x26cc2060 & ~high & low, low, high, (high | 0x26cc2060) & low);
            int shifted = (rotated ^ 0x264c5215) + (rotated & 0x264c5215) * 2;
            int flag = 1;
            switch (~shifted + (shifted | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int position = (length ^ negTail) + (length & negTail) * 2;
                        // Key bytes are indexed by data positions, so buffer needs at least as
                        // many entries as source.
                        byte current = keyBytes[position];
                        int dataLength = dataBytes.length;
                        int index = 0 - negTail;
                        int combined = index | dataLength;
                        byte other = keyBytes[IntMulAdd.addThenSubtractProduct(index, 2, combined, dataLength ^ index ^ combined)];
                        // The key byte at length minus tail is updated. Because 2*(a|b) - (a^b)
                        // equals a + b, it becomes the byte sum of itself and the key byte at the
                        // index that IntMulAdd computes.
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Counts the bytes left over after whole 4-byte words; a 10-byte source
                        // leaves 2.
                        remaining = dataBytes.length % 4;
                        long count = remaining;
                        long limit = 1;
                        // The ternary gives -1, 0 or 1, and bit 31 is set only for -1. The test is
                        // therefore true exactly when remaining is below 1, that is, when the
                        // length is a multiple of four.
                        if (((count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index3 = IntAddSub.addThenSubtract(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyPart3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        // These indices assume offset is a multiple of four. Then offset |
                        // 0xfffffffe is -2 and offset | 0xfffffffd is -3, so index1 and index2
                        // come out as offset+1 and offset+2.
                        int before = offset - 1;
                        int index2 = before - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntAddSub.addAll(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                        int index1 = before - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyHead = keyPart1 - 1 - (~keyUpper | keyPart1);
                        // The byte at offset is the least significant part of each word; the
                        // result is written back below in the same low-to-high byte order.
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = IntAddSub.addAll(keyHead, keyByte0, 1, -1 - keyHead | -1 - keyByte0);
                        byte dataTop = (byte) dataBytes[index3];
                        int dataPart3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBytes[index2] & 0xff;
                        int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataPart3) + dataPart3;
                        int dataByte1 = dataBytes[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataHead = ~((~dataPart1 | 0x3652d953 | dataUpper) - (dataPart1 & 0x3652d953 | dataUpper));
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataWord = ~((~dataHead | 0x557285b4 | dataByte0) - (dataHead & 0x557285b4 | dataByte0));
                        double keyValue = keyWord;
                        // Any comparison with Double.NaN is false, so the ternary gives 1. Since 1
                        // >>> 31 is 0, keyWord is shifted by zero places.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2*(a & b) equals a ^ b, so the data word is XORed with the
                        // masked key word.
                        int result = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        dataBytes[offset] = (byte) result;
                        dataBytes[index1] = (byte) (result >>> 8);
                        dataBytes[index2] = (byte) (result >>> 16);
                        dataBytes[index3] = (byte) (result >>> 24);
                        // (a ^ 4) + 2*(a & 4) is a + 4, which moves offset to the next word and
                        // keeps it a multiple of four.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long position = offset;
                        long end = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        // more is 1 only while offset is below the end bound computed by SubAddOps
                        // and MulAddOps, and it picks between two next states.
                        int more = (position < end ? -1 : position == end ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = source.length;
                        int negRemainder = 0 - source.length % 4;
                        // (a ^ ~b) + 2*(a | b) + 1 equals a + b, so the test is on length minus
                        // length % 4, the number of bytes covered by whole words. A 10-byte source
                        // gives 8; a source of 0 to 3 bytes gives 0, which sets flag to 0 and
                        // selects a different next state.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // From here on, the key is read from buffer and results are written into
                        // source, starting at the first word.
                        keyBytes = buffer;
                        dataBytes = pending;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int index = 0 - negTail;
                        int dataLength = dataBytes.length;
                        // (a | b)*2 - (a ^ b) is a + b, and (a ^ b) - 2*(~a & b) is a - b. Both
                        // the read and the write therefore use index length - tail; a 10-byte
                        // source with tail 2 uses index 8.
                        byte current = dataBytes[(dataLength | negTail) * 2 - (dataLength ^ negTail)];
                        int totalLength = dataBytes.length;
                        byte other = keyBytes[(negTail ^ totalLength) + (totalLength & negTail) * 2];
                        // (o - c) + 2*(~o & c) equals o ^ c, so the data byte is XORed with the
                        // key byte at the same index.
                        dataBytes[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) other - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~other & current)));
                        // 3t + 2*~t + 1 is t - 1, so remaining counts the tail down by one; the
                        // test that follows is true while tail is below 2.
                        remaining = IntMulAdd.multiplyThenAdd(tail, 3, ~tail * 2, 1);
                        long count = tail;
                        long limit = 2;
                        if (((count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = dataBytes.length;
                        int negRemaining = 0 - remaining;
                        double value = (byte) keyBytes[(length | negRemaining) - (0x9dab291 & ~negRemaining & length) + ((negRemaining | 0x9dab291) & length)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // Carries the leftover count into tail, which the per-byte cases use to
                        // reach index length - tail.
                        tail = remaining;
                        continue;
                    }
                default:
                    break;
            }
            // A break or an unmatched key resets state to this fixed value before the next pass.
            state = -365117735;
        }
    }
}
