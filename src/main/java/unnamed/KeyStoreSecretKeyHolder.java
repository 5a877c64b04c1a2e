/*
 * Extends SecretKeyEntryFactory with a check that a KeyStore alias holds a secret-key entry, plus
 * a static routine that rewrites a data array in place using a key array. hasSecretKeyEntry first
 * asks containsAlias, then loads the entry and compares its exact class, turning lookup failures
 * into KeyStoreException whose message bytes pass through unscramble. unscramble runs as a loop
 * over an int state: each pass turns the state into a case selector, and each case does one step
 * and sets the next state.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class KeyStoreSecretKeyHolder extends SecretKeyEntryFactory {
    /**
     * The same parameters and store handed to the superclass, kept here for hasSecretKeyEntry.
     */
    public final KeyStoreKeyManager.KeyAliasPair aliasHolder;

    public final KeyStore keyStore2;

    public KeyStoreSecretKeyHolder(SecretKeyEntryFactory.SecretKeyParams parameters, KeyStore keyStore) {
        super(parameters, keyStore);
        aliasHolder = parameters;
        keyStore2 = keyStore;
    }

    @Override
    public boolean hasSecretKeyEntry() throws KeyStoreException {
        if (!keyStore2.containsAlias(aliasHolder.getAlias())) {
            return false;
        } else {
            Class<?> entryClass;

            try {
                // A null protection parameter loads the entry without a password; getEntry may
                // return null, which makes getClass throw the NullPointerException caught below.
                entryClass = keyStore2
                        .getEntry(aliasHolder.getAlias(), null)
                        .getClass();
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException
                    | UnsupportedOperationException e) {
                byte[] message = {};
                unscramble(message, new byte[] {});
                throw new KeyStoreException(new String(message, StandardCharsets.UTF_8).intern());
            } catch (NullPointerException e) {
                byte[] message = {};
                unscramble(message, new byte[] {});
                throw new KeyStoreException(
                        new String(message, StandardCharsets.UTF_8)
                                .intern(), e);
            }

            // Exact class equality, so a subclass of SecretKeyEntry would give false.
            return entryClass.equals(
                    KeyStore.SecretKeyEntry.class);
        }
    }

    // Transforms data in place, using key.
    public static void unscramble(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            // Equals state << 24: when bit 24 is set the second term is zero, otherwise the first
            // is, and multiplying by 0x1000000 shifts left by 24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            // (a ^ b) + (a & b) * 2 is a + b, an identity used throughout this loop.
            int folded = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            // ~f + (f | 1) * 2 is f ^ 1; a case that breaks falls to the state assignment after
            // the switch.
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703: {
                    int length = dataBytes.length;
                    int negTail = 0 - tail;
                    // length + (-tail), so target is length - tail; for example, length 7 and tail
                    // 3 give 4.
                    int target = (length ^ negTail) + (length & negTail) * 2;
                    byte current = keyBytes[target];
                    int sameLength = dataBytes.length;
                    int posTail = 0 - negTail;
                    int combined = posTail | sameLength;
                    byte other = keyBytes[IntMulAdd.addThenSubtractProduct(posTail, 2, combined, sameLength ^ posTail ^ combined)];
                    // 2 * (a | b) - (a ^ b) is a + b, so this key byte becomes its wrapping byte
                    // sum with another key byte, which changes the caller's key array.
                    keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                    state = -746753280;
                    continue;
                }
                case -1725904394: {
                    remainder = dataBytes.length % 4;
                    long count = remainder;
                    long one = 1;
                    // The sign bit of the three-way compare is set only when remainder is 0, that
                    // is, when the length is a multiple of four.
                    if (((count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1) != 0) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case -1399959314: {
                    int third = IntAddSub.addThenSubtract(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                    byte keyHigh = (byte) keyBytes[third];
                    int keyWord0 = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                    int before = offset - 1;
                    // offset - 1 - (offset | ~2) is offset + (~offset & 2), which is offset + 2
                    // while offset is a multiple of four; the same form below gives offset + 1.
                    int second = before - (offset | 0xfffffffd);
                    int keyByte2 = keyBytes[second] & 0xff;
                    // keyByte2 is at most 255, so ~keyByte2 & 0x10000 is 0x10000 and this is
                    // keyByte2 << 16; the later step shifts by 8 the same way.
                    int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyWord1 = IntAddSub.addAll(keyShift2, keyWord0, 1, -1 - keyShift2 | -1 - keyWord0);
                    int first = before - (offset | 0xfffffffe);
                    int keyByte1 = keyBytes[first] & 0xff;
                    int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                    int keyWord2 = keyShift1 - 1 - (~keyWord1 | keyShift1);
                    int keyByte0 = keyBytes[offset] & 0xff;
                    int keyWord = IntAddSub.addAll(keyWord2, keyByte0, 1, -1 - keyWord2 | -1 - keyByte0);
                    byte dataHigh = (byte) dataBytes[third];
                    int dataWord0 = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                    int dataByte2 = dataBytes[second] & 0xff;
                    int dataWord1 = (dataByte2 * (~dataByte2 & 0x10000) & ~dataWord0) + dataWord0;
                    int dataByte1 = dataBytes[first] & 0xff;
                    int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataWord2 = ~((~dataShift1 | 0x3652d953 | dataWord1) - (dataShift1 & 0x3652d953 | dataWord1));
                    int dataByte0 = dataBytes[offset] & 0xff;
                    int dataWord = ~((~dataWord2 | 0x557285b4 | dataByte0) - (dataWord2 & 0x557285b4 | dataByte0));
                    double keyValue = keyWord;
                    // Any comparison with NaN is false, so the compare yields 1, >>> 31 gives 0,
                    // and the key word is shifted by zero.
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    int mask = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                    // m + d - (m & d) * 2 is m ^ d, so the data word is XORed with a mask built
                    // from the key word and written back low byte first.
                    int result = mask + dataWord - (mask & dataWord) * 2;
                    dataBytes[offset] = (byte) result;
                    dataBytes[first] = (byte) (result >>> 8);
                    dataBytes[second] = (byte) (result >>> 16);
                    dataBytes[third] = (byte) (result >>> 24);
                    // (x ^ 4) + (x & 4) * 2 is x + 4, so offset moves to the next group.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = dataBytes.length;
                    int negRemainder = 0 - dataBytes.length % 4;
                    long position = offset;
                    long limit = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length), negRemainder * 3, 1);
                    int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                    state = below != 0 ? -1605440657 : -365117735;
                    if (below != 0) {
                        continue;
                    }
                    state = -169475207;
                    continue;
                }
                case -1135475043: {
                    return;
                }
                case 180635757: {
                    int length = data.length;
                    int negRemainder = 0 - data.length % 4;
                    // The left side equals length - length % 4; 3 bytes give 0, which drops flag
                    // to 0, and 10 bytes give 8.
                    if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1605440657 : -365117735;
                    if (flag == 0) {
                        state = -169475207;
                    }
                    // The group and tail steps read the key at the data positions, so a key
                    // shorter than the data throws ArrayIndexOutOfBoundsException.
                    keyBytes = key;
                    dataBytes = source;
                    offset = 0;
                    continue;
                }
                case 511524454: {
                    int length = dataBytes.length;
                    int negTail = 0 - tail;
                    int posTail = 0 - negTail;
                    int sameLength = dataBytes.length;
                    byte current = dataBytes[(sameLength | negTail) * 2 - (sameLength ^ negTail)];
                    int lastLength = dataBytes.length;
                    byte keyByte = keyBytes[(negTail ^ lastLength) + (lastLength & negTail) * 2];
                    // Both read indexes and the write index, (a ^ b) - (~a & b) * 2 = a - b, are
                    // length - tail; k - c + 2 * (~k & c) is k ^ c.
                    dataBytes[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                            + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                    remainder = IntMulAdd.multiplyThenAdd(tail, 3, ~tail * 2, 1);
                    long count = tail;
                    long two = 2;
                    if (((count < two ? -1 : count == two ? 0 : 1) >>> 31 & 1) != 0) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case 961838909: {
                    int length = dataBytes.length;
                    int negRemainder = 0 - remainder;
                    double value = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                    // A comparison with NaN is always false, so flag stays 1 and state ends at
                    // -746753280.
                    if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    state = flag != 0 ? -365117735 : 1093626513;
                    if (flag != 0) {
                        state = -746753280;
                    }
                    tail = remainder;
                    continue;
                }
                default: {
                    break;
                }
            }

            state = -365117735;
        }
    }
}
