package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StringTable {

    public static final String rootStateKey;
    public static final String rootCodeKey;
    public static final String rootErrorMessage;
    public static final String nativeHitKey;
    public static final String rootUserTag;
    public static final String tokenF;
    public static final String[] rootFileNames;
    public static final String[] commandPrefixes;
    public static final String[] readOnlyPaths;
    public static final String[] rootPathPrefixes;
    public static final String[] rootBinaryPaths;
    public static final String[] rootPackageNames;
    public static final String[] extendedPackageNames;

    static {
        byte[] encoded0 = {};
        decrypt(encoded0, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        rootStateKey = new String(encoded0, charset).intern();
        byte[] encoded1 = {};
        decrypt(encoded1, new byte[]{});
        rootCodeKey = new String(encoded1, charset).intern();
        byte[] encoded2 = {};
        decrypt(encoded2, new byte[]{});
        rootErrorMessage = new String(encoded2, charset).intern();
        byte[] encoded3 = {};
        decrypt(encoded3, new byte[]{});
        nativeHitKey = new String(encoded3, charset).intern();
        byte[] encoded4 = {};
        decrypt(encoded4, new byte[]{});
        rootUserTag = new String(encoded4, charset).intern();
        byte[] encoded5 = {};
        decrypt(encoded5, new byte[]{});
        tokenF = new String(encoded5, charset).intern();
        byte[] encoded6 = {};
        decrypt(encoded6, new byte[]{});
        String value0 = new String(encoded6, charset).intern();
        byte[] encoded7 = {};
        decrypt(encoded7, new byte[]{});
        String value1 = new String(encoded7, charset).intern();
        byte[] encoded8 = {};
        decrypt(encoded8, new byte[]{});
        rootFileNames = new String[]{value0, value1, new String(encoded8, charset).intern()};
        byte[] encoded9 = {};
        decrypt(encoded9, new byte[]{});
        String value2 = new String(encoded9, charset).intern();
        byte[] encoded10 = {};
        decrypt(encoded10, new byte[]{});
        String value3 = new String(encoded10, charset).intern();
        byte[] encoded11 = {};
        decrypt(encoded11, new byte[]{});
        commandPrefixes = new String[]{value2, value3, new String(encoded11, charset).intern()};
        byte[] encoded12 = {};
        decrypt(encoded12, new byte[]{});
        String value4 = new String(encoded12, charset).intern();
        byte[] encoded13 = {};
        decrypt(encoded13, new byte[]{});
        String value5 = new String(encoded13, charset).intern();
        byte[] encoded14 = {};
        decrypt(encoded14, new byte[]{});
        String value6 = new String(encoded14, charset).intern();
        byte[] encoded15 = {};
        decrypt(encoded15, new byte[]{});
        String value7 = new String(encoded15, charset).intern();
        byte[] encoded16 = {};
        decrypt(encoded16, new byte[]{});
        String value8 = new String(encoded16, charset).intern();
        byte[] encoded17 = {};
        decrypt(encoded17, new byte[]{});
        readOnlyPaths = new String[]{value4, value5, value6, value7, value8, new String(encoded17, charset).intern()};
        byte[] encoded18 = {};
        decrypt(encoded18, new byte[]{});
        String value9 = new String(encoded18, charset).intern();
        byte[] encoded19 = {};
        decrypt(encoded19, new byte[]{});
        String value10 = new String(encoded19, charset).intern();
        byte[] encoded20 = {};
        decrypt(encoded20, new byte[]{});
        String value11 = new String(encoded20, charset).intern();
        byte[] encoded21 = {};
        decrypt(encoded21, new byte[]{});
        String value12 = new String(encoded21, charset).intern();
        byte[] encoded22 = {};
        decrypt(encoded22, new byte[]{});
        String value13 = new String(encoded22, charset).intern();
        byte[] encoded23 = {};
        decrypt(encoded23, new byte[]{});
        String value14 = new String(encoded23, charset).intern();
        byte[] encoded24 = {};
        decrypt(encoded24, new byte[]{});
        String value15 = new String(encoded24, charset).intern();
        byte[] encoded25 = {};
        decrypt(encoded25, new byte[]{});
        String value16 = new String(encoded25, charset).intern();
        byte[] encoded26 = {};
        decrypt(encoded26, new byte[]{});
        String value17 = new String(encoded26, charset).intern();
        byte[] encoded27 = {};
        decrypt(encoded27, new byte[]{});
        String value18 = new String(encoded27, charset).intern();
        byte[] encoded28 = {};
        decrypt(encoded28, new byte[]{});
        String value19 = new String(encoded28, charset).intern();
        byte[] encoded29 = {};
        decrypt(encoded29, new byte[]{});
        String value20 = new String(encoded29, charset).intern();
        byte[] encoded30 = {};
        decrypt(encoded30, new byte[]{});
        String value21 = new String(encoded30, charset).intern();
        byte[] encoded31 = {};
        decrypt(encoded31, new byte[]{});
        String value22 = new String(encoded31, charset).intern();
        byte[] encoded32 = {};
        decrypt(encoded32, new byte[]{});
        String value23 = new String(encoded32, charset).intern();
        byte[] encoded33 = {};
        decrypt(encoded33, new byte[]{});
        rootPathPrefixes = new String[]{value9, value10, value11, value12, value13, value14, value15, value16, value17,
                value18, value19, value20, value21, value22, value23, new String(encoded33, charset).intern()};
        byte[] encoded34 = {};
        decrypt(encoded34, new byte[]{});
        String value24 = new String(encoded34, charset).intern();
        byte[] encoded35 = {};
        decrypt(encoded35, new byte[]{});
        String value25 = new String(encoded35, charset).intern();
        byte[] encoded36 = {};
        decrypt(encoded36, new byte[]{});
        String value26 = new String(encoded36, charset).intern();
        byte[] encoded37 = {};
        decrypt(encoded37, new byte[]{});
        String value27 = new String(encoded37, charset).intern();
        byte[] encoded38 = {};
        decrypt(encoded38, new byte[]{});
        String value28 = new String(encoded38, charset).intern();
        byte[] encoded39 = {};
        decrypt(encoded39, new byte[]{});
        String value29 = new String(encoded39, charset).intern();
        byte[] encoded40 = {};
        decrypt(encoded40, new byte[]{});
        String value30 = new String(encoded40, charset).intern();
        byte[] encoded41 = {};
        decrypt(encoded41, new byte[]{});
        String value31 = new String(encoded41, charset).intern();
        byte[] encoded42 = {};
        decrypt(encoded42, new byte[]{});
        String value32 = new String(encoded42, charset).intern();
        byte[] encoded43 = {};
        decrypt(encoded43, new byte[]{});
        String value33 = new String(encoded43, charset).intern();
        byte[] encoded44 = {};
        decrypt(encoded44, new byte[]{});
        String value34 = new String(encoded44, charset).intern();
        byte[] encoded45 = {};
        decrypt(encoded45, new byte[]{});
        rootBinaryPaths = new String[]{value24, value25, value26, value27, value28, value29, value30, value31, value32,
                value33, value34, new String(encoded45, charset).intern()};
        byte[] encoded46 = {};
        decrypt(encoded46, new byte[]{});
        String value35 = new String(encoded46, charset).intern();
        byte[] encoded47 = {};
        decrypt(encoded47, new byte[]{});
        String value36 = new String(encoded47, charset).intern();
        byte[] encoded48 = {};
        decrypt(encoded48, new byte[]{});
        String value37 = new String(encoded48, charset).intern();
        byte[] encoded49 = {};
        decrypt(encoded49, new byte[]{});
        String value38 = new String(encoded49, charset).intern();
        byte[] encoded50 = {};
        decrypt(encoded50, new byte[]{});
        String value39 = new String(encoded50, charset).intern();
        byte[] encoded51 = {};
        decrypt(encoded51, new byte[]{});
        String value40 = new String(encoded51, charset).intern();
        byte[] encoded52 = {};
        decrypt(encoded52, new byte[]{});
        String value41 = new String(encoded52, charset).intern();
        byte[] encoded53 = {};
        decrypt(encoded53, new byte[]{});
        String value42 = new String(encoded53, charset).intern();
        byte[] encoded54 = {};
        decrypt(encoded54, new byte[]{});
        String value43 = new String(encoded54, charset).intern();
        byte[] encoded55 = {};
        decrypt(encoded55, new byte[]{});
        String value44 = new String(encoded55, charset).intern();
        byte[] encoded56 = {};
        decrypt(encoded56, new byte[]{});
        String value45 = new String(encoded56, charset).intern();
        byte[] encoded57 = {};
        decrypt(encoded57, new byte[]{});
        String value46 = new String(encoded57, charset).intern();
        byte[] encoded58 = {};
        decrypt(encoded58, new byte[]{});
        String value47 = new String(encoded58, charset).intern();
        byte[] encoded59 = {};
        decrypt(encoded59, new byte[]{});
        String value48 = new String(encoded59, charset).intern();
        byte[] encoded60 = {};
        decrypt(encoded60, new byte[]{});
        String value49 = new String(encoded60, charset).intern();
        byte[] encoded61 = {};
        decrypt(encoded61, new byte[]{});
        String value50 = new String(encoded61, charset).intern();
        byte[] encoded62 = {};
        decrypt(encoded62, new byte[]{});
        String value51 = new String(encoded62, charset).intern();
        byte[] encoded63 = {};
        decrypt(encoded63, new byte[]{});
        String value52 = new String(encoded63, charset).intern();
        byte[] encoded64 = {};
        decrypt(encoded64, new byte[]{});
        String value53 = new String(encoded64, charset).intern();
        byte[] encoded65 = {};
        decrypt(encoded65, new byte[]{});
        String value54 = new String(encoded65, charset).intern();
        byte[] encoded66 = {};
        decrypt(encoded66, new byte[]{});
        String value55 = new String(encoded66, charset).intern();
        byte[] encoded67 = {};
        decrypt(encoded67, new byte[]{});
        String value56 = new String(encoded67, charset).intern();
        byte[] encoded68 = {};
        decrypt(encoded68, new byte[]{});
        String value57 = new String(encoded68, charset).intern();
        byte[] encoded69 = {};
        decrypt(encoded69, new byte[]{});
        String value58 = new String(encoded69, charset).intern();
        byte[] encoded70 = {};
        decrypt(encoded70, new byte[]{});
        String value59 = new String(encoded70, charset).intern();
        byte[] encoded71 = {};
        decrypt(encoded71, new byte[]{});
        String value60 = new String(encoded71, charset).intern();
        byte[] encoded72 = {};
        decrypt(encoded72, new byte[]{});
        String value61 = new String(encoded72, charset).intern();
        byte[] encoded73 = {};
        decrypt(encoded73, new byte[]{});
        String value62 = new String(encoded73, charset).intern();
        byte[] encoded74 = {};
        decrypt(encoded74, new byte[]{});
        String value63 = new String(encoded74, charset).intern();
        byte[] encoded75 = {};
        decrypt(encoded75, new byte[]{});
        String value64 = new String(encoded75, charset).intern();
        byte[] encoded76 = {};
        decrypt(encoded76, new byte[]{});
        String value65 = new String(encoded76, charset).intern();
        byte[] encoded77 = {};
        decrypt(encoded77, new byte[]{});
        String value66 = new String(encoded77, charset).intern();
        byte[] encoded78 = {};
        decrypt(encoded78, new byte[]{});
        String value67 = new String(encoded78, charset).intern();
        byte[] encoded79 = {};
        decrypt(encoded79, new byte[]{});
        String value68 = new String(encoded79, charset).intern();
        byte[] encoded80 = {};
        decrypt(encoded80, new byte[]{});
        String value69 = new String(encoded80, charset).intern();
        byte[] encoded81 = {};
        decrypt(encoded81, new byte[]{});
        String value70 = new String(encoded81, charset).intern();
        byte[] encoded82 = {};
        decrypt(encoded82, new byte[]{});
        String value71 = new String(encoded82, charset).intern();
        byte[] encoded83 = {};
        decrypt(encoded83, new byte[]{});
        String value72 = new String(encoded83, charset).intern();
        byte[] encoded84 = {};
        decrypt(encoded84, new byte[]{});
        String value73 = new String(encoded84, charset).intern();
        byte[] encoded85 = {};
        decrypt(encoded85, new byte[]{});
        String value74 = new String(encoded85, charset).intern();
        byte[] encoded86 = {};
        decrypt(encoded86, new byte[]{});
        String value75 = new String(encoded86, charset).intern();
        byte[] encoded87 = {};
        decrypt(encoded87, new byte[]{});
        String value76 = new String(encoded87, charset).intern();
        byte[] encoded88 = {};
        decrypt(encoded88, new byte[]{});
        String value77 = new String(encoded88, charset).intern();
        byte[] encoded89 = {};
        decrypt(encoded89, new byte[]{});
        String value78 = new String(encoded89, charset).intern();
        byte[] encoded90 = {};
        decrypt(encoded90, new byte[]{});
        String value79 = new String(encoded90, charset).intern();
        byte[] encoded91 = {};
        decrypt(encoded91, new byte[]{});
        String value80 = new String(encoded91, charset).intern();
        byte[] encoded92 = {};
        decrypt(encoded92, new byte[]{});
        String value81 = new String(encoded92, charset).intern();
        byte[] encoded93 = {};
        decrypt(encoded93, new byte[]{});
        String value82 = new String(encoded93, charset).intern();
        byte[] encoded94 = {};
        decrypt(encoded94, new byte[]{});
        String value83 = new String(encoded94, charset).intern();
        byte[] encoded95 = {};
        decrypt(encoded95, new byte[]{});
        String value84 = new String(encoded95, charset).intern();
        byte[] encoded96 = {};
        decrypt(encoded96, new byte[]{});
        String value85 = new String(encoded96, charset).intern();
        byte[] encoded97 = {};
        decrypt(encoded97, new byte[]{});
        rootPackageNames = new String[]{value35, value36, value37, value38, value39, value40, value41, value42, value43,
                value44, value45, value46, value47, value48, value49, value50, value51, value52, value53, value54,
                value55, value56, value57, value58, value59, value60, value61, value62, value63, value64, value65,
                value66, value67, value68, value69, value70, value71, value72, value73, value74, value75, value76,
                value77, value78, value79, value80, value81, value82, value83, value84, value85,
                new String(encoded97, charset).intern()};
        extendedPackageNames = new String[0];
    }

    // Decodes data in place with the given key, driven by a flattened state machine.
    public static void decrypt(byte[] data, byte[] keyShuffleSeed) {
        byte[] workingArray = data;
        byte[] key = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] bytes = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~stateHigh & shiftedState, shiftedState, stateHigh,
                    (stateHigh | 0x26cc2060) & shiftedState);
            int sum = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            switch (~sum + (sum | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = bytes.length;
                        int negTail = 0 - tail;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = key[index];
                        int lengthAgain = bytes.length;
                        int positiveTail = 0 - negTail;
                        int combined = positiveTail | lengthAgain;
                        byte other = key[IntMulAdd.addThenSubtractProduct(positiveTail, 2, combined,
                                lengthAgain ^ positiveTail ^ combined)];
                        key[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        remainder = bytes.length % 4;
                        long wide = remainder;
                        long bound = 1;
                        if (((wide < bound ? -1 : wide == bound ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index0 = IntAddSub.addThenSubtract(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyHigh = (byte) key[index0];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                                + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int previous = offset - 1;
                        int index1 = previous - (offset | 0xfffffffd);
                        int keyByte1 = key[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x10000);
                        int keyAcc1 = IntAddSub.addAll(keyPart1, keyHighShifted, 1,
                                -1 - keyPart1 | -1 - keyHighShifted);
                        int index2 = previous - (offset | 0xfffffffe);
                        int keyByte2 = key[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x100);
                        int keyAcc2 = keyPart2 - 1 - (~keyAcc1 | keyPart2);
                        int keyByte3 = key[offset] & 0xff;
                        int keyWord = IntAddSub.addAll(keyAcc2, keyByte3, 1, -1 - keyAcc2 | -1 - keyByte3);
                        byte dataHigh = (byte) bytes[index0];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                                + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataByte1 = bytes[index1] & 0xff;
                        int dataAcc1 = (dataByte1 * (~dataByte1 & 0x10000) & ~dataHighShifted) + dataHighShifted;
                        int dataByte2 = bytes[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x100);
                        int dataAcc2 = ~((~dataPart2 | 0x3652d953 | dataAcc1) - (dataPart2 & 0x3652d953 | dataAcc1));
                        int dataByte3 = bytes[offset] & 0xff;
                        int dataWord = ~((~dataAcc2 | 0x557285b4 | dataByte3) - (dataAcc2 & 0x557285b4 | dataByte3));
                        double keyWordValue = keyWord;
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1
                                : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyTerm = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        int result = keyTerm + dataWord - (keyTerm & dataWord) * 2;
                        bytes[offset] = (byte) result;
                        bytes[index2] = (byte) (result >>> 8);
                        bytes[index1] = (byte) (result >>> 16);
                        bytes[index0] = (byte) (result >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = bytes.length;
                        int negRemainder = 0 - bytes.length % 4;
                        long position = offset;
                        long limit = SubAddOps.subtractAndAdd(0,
                                length & 2 | MulAddOps.multiplyAddSubtract(negRemainder, -4, 1, length),
                                negRemainder * 3, 1);
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        key = keyShuffleSeed;
                        bytes = workingArray;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = bytes.length;
                        int negTail = 0 - tail;
                        int positiveTail = 0 - negTail;
                        int lengthAgain = bytes.length;
                        byte current = bytes[(lengthAgain | negTail) * 2 - (lengthAgain ^ negTail)];
                        int lengthThird = bytes.length;
                        byte keyValue = key[(negTail ^ lengthThird) + (lengthThird & negTail) * 2];
                        bytes[(length ^ positiveTail) - (~length & positiveTail) * 2] = (byte) ((byte) ((byte) keyValue - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyValue & current)));
                        remainder = IntMulAdd.multiplyThenAdd(tail, 3, ~tail * 2, 1);
                        long wide = tail;
                        long bound = 2;
                        if (((wide < bound ? -1 : wide == bound ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = bytes.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) key[(length | negRemainder) - (0x9dab291 & ~negRemainder & length)
                                + ((negRemainder | 0x9dab291) & length)];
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
                default:
                    break;
            }
            state = -365117735;
        }
    }
}
