/*
 * Turns two fixed byte arrays into the public label and message strings when the class loads, and
 * builds a JSONObject from a ResultHolder's secondary listener using keys produced the same way.
 * transformBytes rewrites a byte array in place using a key array. It runs as a loop over an int
 * state: each switch case does one step, then sets the next state as the XOR of a value and key
 * pair. Its cases fill a table of 16-bit words from key, run whole blocks of source through
 * repeated mixing rounds as two 16-bit halves, and XOR the trailing bytes with key. Callers must
 * build any String only after transformBytes returns, because the bytes change in place.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; both public strings are fixed once the static initializer has run.
 */
public final class PairJson {
    /**
     * Set once in the static block from labelBytes after transformBytes rewrites them, then
     * interned so equal strings share one instance.
     */
    public static final String label;
    public static final String message;

    static {
        // Each array is passed to transformBytes before its String is built, because the call
        // overwrites the bytes it is given.
        final byte[] labelBytes = {};
        final byte[] labelKey = {0, 0, 0, 0, 0, 0, 0, 0};
        PairJson.transformBytes(labelBytes, labelKey);
        // The rewritten bytes are read as UTF-8 to form the final string.
        label = new String(labelBytes, StandardCharsets.UTF_8).intern();
        final byte[] messageBytes = {};
        final byte[] messageKey = {0, 0, 0, 0, 0, 0, 0, 0};
        PairJson.transformBytes(messageBytes, messageKey);
        message = new String(messageBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Decodes {@code source} in place with {@code key}.
     *
     * @param source bytes to decode, overwritten with the result
     * @param key    bytes used for decoding
     */
    public static void transformBytes(byte[] source, byte[] key) {
        // index, limit, first, second, sum and round are the loop variables every case shares;
        // they start from fixed expressions here and the cases reassign them as decoding proceeds.
        int ones = ~"".length();
        int index = (~(("".length() | 0x42fdd19 | ones) - (ones | "".length() & 0xfbd022e6)) & 0x8a042208)
                + ("".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // Part of limit is derived from ClassKeyHasher for this class, so that helper's result for
        // PairJson feeds straight into the arithmetic below.
        int classSeed = ClassKeyHasher.subtractNameLength(PairJson.class, -1);
        int limit = (classSeed | 0x954fecc5) - ((0x14decc5 | classSeed) ^ 0x9402a001)
                + (("".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int first = ((~"".length() | 0xdda24923) & 0x10824042)
                + ("".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int second = ((~"".length() | 0xbafdfd77) & 0x68a830cc)
                + ("".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumSeed = (~"".length() | 0xe06fe760) & 0x1b3d9201;
        int zero = "".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & zero ^ 0x80400590) + (zero & 0x410) + sumSeed;
        int round = (~"".length() | 0xffefbfff) + 689325073
                + ("".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateSeed = (~"".length() | 0x5776618) & 0xc02c8254;
        int stateZero = "".length();
        // The starting value of state selects the first case the loop runs.
        int state = stateSeed + (0x905020 | (stateZero | 0xc088c064) - (stateZero ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until case -1740520186 allocates it, so any case that indexes keyWords needs
        // that allocation to have run first or it throws NullPointerException.
        short[] keyWords = null;
        // control flow runs as a state machine keyed on state
        while (true) {
            // Cases that end with break leave nextValue and nextKey for the shared transition at
            // the bottom of the loop; cases that end with continue set state themselves.
            int nextValue;
            int nextKey;
            int stepValue;
            int stepOffset;
            int stepMask;
            int jumpValue;
            int jumpKey;
            int branchValue;
            int branchKey;
            // A state matching no case goes to default, which also ends by computing a next state.
            switch (state) {
                case -2143294076:
                    {
                        int allBits = ~"".length();
                        // Block loop test: while index is below limit another block is processed;
                        // otherwise the case breaks out with a fixed transition.
                        if (index < limit) {
                            int mask = "".length() & 0x10001102 | 0x11001200;
                            int negated = -((allBits | 0xa365f19a) - ((0xa365f098 | allBits) ^ 0x20004192));
                            state = (~negated & mask) * 2 - (negated ^ mask) ^ 0xa529586b;
                            continue;
                        }
                        nextValue = ((allBits | 0xd3761f18) & 0x91010410) + ("".length() & 0x40010002 | 0x42900022);
                        nextKey = -375509041;
                        break;
                    }
                // One mixing round on the current block: each half is changed by a value built
                // from shifts of the other half, a keyWords entry and the running sum.
                case -2038999444:
                    {
                        int allBits = ~"".length();
                        int shiftBase = (("".length() & ~allBits & 0x2f85c3d8) + 797295576 + allBits
                                - (("".length() | allBits) & 0x2f85c3d8) & 0x9a04001)
                                + ("".length() & 0x80200029 | 0x800000ac);
                        // mixed is the short-truncated sum of first shifted left and one table
                        // word, XORed with first plus sum.
                        int mixed = (short) ((first << LinearArithmetic.combine(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase))
                                + keyWords[((~"".length() | 0xbf452a29) & 0x4045f890)
                                + ("".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2]) ^ first + sum;
                        int shiftBits = ~"".length();
                        int shifted = first >>> ((~(("".length() | 0x255d135a | shiftBits)
                                - ("".length() & 0xdaa2eca5 | shiftBits)) & 0x3910d911)
                                + ("".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        // Another fixed slot of keyWords; the table therefore needs at least as
                        // many entries as the largest slot read here.
                        short word = keyWords[((~"".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shifted;
                        int combined = negShifted | word;
                        // The expression reduces to word minus negShifted, that is shifted plus
                        // word, because (a|b) plus (a^b^(a|b)) equals a plus b.
                        int added = combined - negShifted * 2 + (negShifted ^ word ^ combined);
                        // This reduces to the negation of added XOR mixed, since a minus b minus
                        // 2(a|~b) minus 2 equals a^b.
                        int feistel = -(added - mixed - (added | ~mixed) * 2 - 2);
                        // second is rebuilt from feistel through the IntMulAdd and MulAddOps
                        // helpers and cast to short, so it stays within 16 bits.
                        second = (short) IntMulAdd.addThenSubtractProduct(second, 3,
                                -(MulAddOps.multiplyAddSubtract(second, -4, 1, feistel) | feistel & 2), 1);
                        int shiftHigh = (~"".length() | 0xdf39fdfe) + 1624126210;
                        int shiftLow = "".length() & 0x20c60649 | 0x401044a;
                        // first is reduced by a short-truncated value formed from second shifted
                        // both ways, two table words and sum, then cast back to short.
                        first = (short) (first - ((short) ((second << (0x64cf374f ^ (shiftLow & shiftHigh) + (shiftHigh | shiftLow)))
                                + keyWords[((~"".length() | 0xc40a2f76) & 0x9220045)
                                + ("".length() & 0xd200031 | 0x14000030) ^ 0x1d220075]) ^ (sum | second)
                                - ("".length() & ~second & sum) + (("".length() | second) & sum) ^ (second
                                >>> (((~"".length() | 0xfe323fd5) & 0xa4910442)
                                + ("".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453)) + keyWords[((~""
                                .length() | 0xfe9977dc) & 0x314c5004)
                                + ("".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaHigh = (~"".length() | 0xe76c8087) & 0x8b301688;
                        int deltaLow = "".length() & 0x1812164e | 0x10024046;
                        int negDeltaHigh = -deltaHigh;
                        // Equals deltaLow plus deltaHigh, since 2(~n&l) minus (n^l) is l minus n
                        // and n is the negated deltaHigh.
                        int delta = (~negDeltaHigh & deltaLow) * 2 - (negDeltaHigh ^ deltaLow);
                        // sum moves by a fixed amount each round and is truncated to short like
                        // the halves.
                        sum = (short) (sum - ((0x64cd3706 & delta) * 2 + (-1691170567 - delta)));
                        // Counts finished rounds; case 2093236949 compares it with the round
                        // limit.
                        round++;
                        nextValue = ((~"".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("".length() & 0x90000c9 | 0x8640001);
                        nextKey = 1965034008;
                        break;
                    }
                // Loads one block: two bytes at fixed offsets from index form first, two more form
                // second, and sum and round are reset for the new block.
                case -1809249287:
                    {
                        byte firstLow = source[(((~"".length() | 0x49851a55) & 0x7816f4a)
                                + ("".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b) + index];
                        int byteMask = ((~"".length() | 0xff938bda) & 0x18044242)
                                + ("".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        // The byte is combined with a ClassKeyHasher result for this class, so
                        // firstLowBits depends on that helper as well as on the source byte.
                        int seeded = ClassKeyHasher.subtractNameLength(PairJson.class, firstLow) + ("".length() & byteMask);
                        int firstLowBits = ("".length() | byteMask) - (firstLow | byteMask) + seeded;
                        int nextOffset = ((~"".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // The position reduces to nextOffset plus index, by the identity 2(a&b)
                        // plus (a^b) equals a plus b.
                        byte firstHigh = source[(nextOffset & index) * 2 + (nextOffset ^ index)];
                        Class<PairJson> type = PairJson.class;
                        int allBits = ~"".length();
                        int seededMask = ClassKeyHasher.subtractNameLength(type, 0x21e66ae5 | allBits) + ("".length() & 0x82840061);
                        // The high byte is masked, shifted left and ORed with the low bits, giving
                        // a 16-bit half once cast to short.
                        first = (short) ((firstHigh & (0x8b85418e ^ ("".length() | 0x82840061) - (allBits | 0xa3e66ae5)
                                + seededMask + ("".length() & 0x83004100 | 0x9014110))) << (((~""
                                .length() | 0xa11abde7) & 0x8626115) + ("".length() & 0x8785410 | 0x189c00)
                                ^ 0x87afd1d) | firstLowBits);
                        int offsetBits = ~"".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~offsetBits & 0xde072d27) + offsetBits | 0x797d4fbc) - 2038255548
                                + ("".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int indexOr = negIndex | thirdOffset;
                        // This position also reduces to thirdOffset plus index, using the same
                        // (a|b) and (a&b) identity as above.
                        byte secondLow = source[indexOr - negIndex * 2 + (thirdOffset ^ negIndex ^ indexOr)];
                        int maskBits = ~"".length();
                        int maskHigh = (0xf41909d4 | maskBits) - 1591672428 - (maskBits | 0xf53909d4);
                        int maskLow = "".length() & 0x1601008 | 0x10401868;
                        int secondLowBits = secondLow & (0xb1611903 ^ (maskLow | maskHigh) - ("".length() & ~maskHigh & maskLow)
                                + (maskLow & (maskHigh | "".length())));
                        int offsetHigh = (~"".length() | 0xc3db662f) & 0x20844001;
                        int offsetLow = "".length() & 0x20042840 | 0x2940;
                        int secondHighBits = source[(0x20846942 ^ (offsetLow & offsetHigh) + (offsetHigh | offsetLow)) + index] & (((~"".length()
                                | 0x47df7d9) & 0x4a0c04a9) + ("".length() & 0x4a801160 | 0xa0801940)
                                ^ 0xea8c1d16);
                        int emptyLength = "".length();
                        // second joins its masked low byte with the high byte shifted left,
                        // mirroring how first is assembled.
                        second = (short) (secondLowBits | secondHighBits << (((0x6a0f8294 | ~emptyLength - emptyLength + emptyLength) & 0x1ab35a6e)
                                + ("".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumBits = ~"".length();
                        // sum is reset from constants only, so every block starts its rounds with
                        // the same sum.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumBits) + 311432716 - (sumBits | 0xbff617ec)
                                + ("".length() & 0x10500249 | 0xc0400841);
                        int roundBits = ~"".length();
                        int roundHigh = 0x540a0512 & ("".length() & ~roundBits & 0x56e9daf) + 91135407 + roundBits
                                - ((roundBits | "".length()) & 0x56e9daf);
                        int roundLow = "".length() & 0xd0100010 | 0x833000a0;
                        int negRoundHigh = -roundHigh;
                        // round is reset from constants only, so every block gets the same number
                        // of rounds.
                        round = 0xd73a05b2 ^ (~negRoundHigh & roundLow) - (negRoundHigh & ~roundLow);
                        stepValue = (~"".length() | 0xdfefffff) - -806798471
                                + ("".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepValue;
                        stepMask = -1174056571;
                        state = (stepValue & stepMask) * 2 + stepOffset;
                        continue;
                    }
                // Allocates the key table at a fixed size and sets index to the first slot the
                // table-filling case writes.
                case -1740520186:
                    {
                        keyWords = new short[((~"".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int stateHigh = (~"".length() | 0x649dba54) & 0x34011001;
                        int stateLow = "".length() & 0x10006009;
                        branchValue = ("".length() & ~stateLow & 0x406008) + 4218888 + stateLow
                                - ((stateLow | "".length()) & 0x406008) + stateHigh;
                        branchKey = 434661073;
                        state = branchKey ^ branchValue;
                        continue;
                    }
                // Fills one table entry from two key bytes, then advances index.
                case -1489518479:
                    {
                        int emptyLength = "".length();
                        int pairOffset = (0x85a08468 & 516782023 - emptyLength + (-(-1 - emptyLength) - 1 | 0xe1328838))
                                + ("".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // The key position equals pairOffset times index, by the identity a*b =
                        // (a&b)*(a|b) + (a&~b)*(~a&b).
                        int lowKeyBits = key[(~index & pairOffset) * (~pairOffset & index) + (pairOffset & index) * (pairOffset | index)] & (((~"".length()
                                | 0x8fb561ca) & 0xd4011a85) + ("".length() & 0x50101a05 | 0x20900108)
                                ^ 0xf4911b72);
                        int allBits = ~"".length();
                        int strideLow = "".length() & 0x2203110 | 0x200d300;
                        int strideHigh = -(0x4622098 & (~allBits & 0x965780aa) + allBits);
                        // The second key byte's position is a fixed multiple of index plus an
                        // offset that again depends on ClassKeyHasher.
                        byte highKeyByte = key[(0x662f39a ^ (~strideHigh & strideLow) * 2 - (strideHigh ^ strideLow)) * index
                                + ((ClassKeyHasher.subtractNameLength(PairJson.class, -1) | 0xfff7dfff) - -67641369
                                + ("".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int maskBits = ~"".length();
                        int highKeyBits = (highKeyByte & ((0x279022c0 & maskBits + 1314070430 - (maskBits & 0x4e531f9e))
                                + ("".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassKeyHasher.subtractNameLength(PairJson.class, -1) | 0xfdfffffe) - -1107366402
                                + ("".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (h^l) plus (h&l) equals h|l, so the stored word is the shifted high key
                        // bits ORed with the masked low key bits.
                        keyWords[index] = (short) ((highKeyBits ^ lowKeyBits) + (lowKeyBits & highKeyBits));
                        index++;
                        jumpValue = ((ClassKeyHasher.subtractNameLength(PairJson.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("".length() & 0x9843d10 | 0x88801110);
                        jumpKey = -533943416;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Handles trailing bytes: XORs source[length - index] with a key byte chosen by
                // index modulo a fixed value, then decrements index.
                case -473033593:
                    {
                        int sourceLength = source.length;
                        int negIndex = -index;
                        int negLength = -sourceLength;
                        int negCombined = negLength | negIndex;
                        // Valid only while index is between 1 and source.length; the
                        // positive-index test in case 1734050766 guards the lower end.
                        byte current = source[source.length - index];
                        int emptyLength = "".length();
                        // The write position simplifies to sourceLength minus index, so the byte
                        // is replaced in place where it was read.
                        source[negCombined - negLength * 2 + (negLength ^ negIndex ^ negCombined)] = (byte) (current ^ key[index % (((0xcb9e47bd
                                | emptyLength - 1 - emptyLength * 2) & 0x58d38068)
                                + ("".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        // As index falls, length minus index rises, so the trailing bytes are
                        // handled front to back and the last one is at source.length - 1.
                        index--;
                        int jumpHigh = (ClassKeyHasher.subtractNameLength(PairJson.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int jumpLow = "".length() & 0x400c4082;
                        jumpValue = IntAddSub.addAll(jumpLow, -jumpLow - 1 | 0xeffdfb7c, 268567684, jumpHigh);
                        jumpKey = 836032333;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 766056152:
                    {
                        int boundHigh = (~"".length() | 0xcaf5a54f) & 0x4989824b;
                        int emptyLength = "".length();
                        int boundLow = emptyLength + 84675108 - (emptyLength | 0x50c0a24);
                        // Table loop test: while index is below the fixed bound another entry is
                        // filled; otherwise the case moves on by a different jump.
                        if (index < (0x6dcd8f6b ^ (~boundLow & 0x24440d24) + boundLow + boundHigh)) {
                            int jumpHigh = (~"".length() | 0x6ffb14d6) & 0x72014033;
                            int jumpLow = "".length() & 0x10025821 | 0xa1888;
                            jumpValue = IntMulAdd.multiplyThenAdd(jumpHigh | jumpLow, 2, ~jumpHigh ^ jumpLow, 1);
                            jumpKey = -717449014;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        jumpValue = ((~"".length() | 0xa7e82fde) & 0xa0612419)
                                + ("".length() & 0x40094861 | 0x50084862);
                        jumpKey = -887872332;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 974072829:
                    {
                        int sourceLength = source.length;
                        int modHigh = (~"".length() | 0x65fe9ca7) & 0xa2648f6;
                        int modLow = "".length() & 0xf006550 | 0x65003700;
                        int negModHigh = -modHigh;
                        // index becomes source.length modulo a fixed value, which is the count
                        // that the trailing-byte loop works down to zero.
                        index = sourceLength % (0x6f267ff2 ^ (~negModHigh & modLow) - (negModHigh & ~modLow));
                        jumpValue = ((~"".length() | 0x3b134ac3) & 0x820c1403)
                                + ("".length() & 0x900c5408 | 0x11004008);
                        jumpKey = -195569723;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 998066383:
                    // Prepares the block pass: index gets its start value and limit becomes the
                    // length rounded down to a multiple of a fixed divisor d.
                    index = ((ClassKeyHasher.subtractNameLength(PairJson.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("".length() | 0xfbff7da7) + 67142233 | 0x89000110) ^ 0x9f208b58;
                    // For example, length 10 with d = 4 gives 10 - 10 % 4 = 8, so a block starting
                    // past limit is never read.
                    limit = source.length - source.length % (((~"".length() | 0x15dacef5) & 0x501e1a02)
                            + ("".length() & 0xc4049063 | 0x84008061) ^ 0xd41e9a67);
                    jumpValue = ((~"".length() | 0xaef59c61) & 0x2ec1453)
                            + ("".length() & 0x91180012 | 0xb9102a00);
                    jumpKey = 1002689495;
                    state = jumpValue ^ jumpKey;
                    continue;
                // The only exit from the loop; the method otherwise leaves only by an exception.
                case 1314339506:
                    return;
                case 1734050766:
                    {
                        int allBits = ~"".length();
                        // Trailing-byte loop test: a positive index means another byte remains to
                        // be XORed.
                        if (index > 0) {
                            int emptyLength = "".length();
                            jumpValue = ((allBits | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | emptyLength + 402735200 - (emptyLength | 0x18014060));
                            jumpKey = -115901203;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        int branchLow = "".length() & 0x1120000 | 0x21004004;
                        int branchHigh = -((allBits | 0x5a0ddfdd) & 0x18120300);
                        branchValue = (~branchHigh & branchLow) - (branchHigh & ~branchLow);
                        branchKey = 2001041846;
                        state = branchKey ^ branchValue;
                        continue;
                    }
                // Stores the block: writes the two bytes of first and the two of second at fixed
                // offsets from index, then steps index forward by 4.
                case 1771480224:
                    {
                        source[(((~"".length() | 0x422fd499) & 0x4a01800a)
                                + ("".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a) + index] = (byte) ((((~""
                                .length() | 0x5f9a85fe) & 0x1808350)
                                + (("".length() | 0xffebfdfd) + 1311235 | 0x801400a2) ^ 0x8194830d) & first);
                        int secondIndex = (((~"".length() | 0xad39fb88) & 0x2a212880)
                                + ("".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889) + index;
                        int shiftHigh = (~"".length() | 0x15e46274) & 0x20b53110;
                        int emptyLength = "".length();
                        source[secondIndex] = (byte) (first
                                >> (shiftHigh + (emptyLength + 558960896 - (emptyLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"".length() | 0x7df43de4) & 0x3d300832)
                                + ("".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int offsetHigh = ((~"".length() | 0x2aa0b538) & 0x8230514)
                                + ("".length() & 0x30024 | 0x801010e0);
                        int offsetBits = (~"".length() | 0xc3c2f477) & 0x2878811c;
                        int otherEmpty = "".length();
                        int offsetMask = ~((otherEmpty & 0x38b80309) + 276825601 - (otherEmpty & 0x10800201));
                        int negOffsetBits = -offsetBits;
                        // The position is a fixed offset plus index; the stored value is second
                        // masked to its low bits.
                        source[-2009917962 - offsetHigh - (~offsetHigh | 0x883315f6) * 2 - 2 + index] = (byte) (((~negOffsetBits - offsetMask) * 2
                                + (offsetMask + negOffsetBits + 1) ^ 0x38f887e2) & second);
                        int lastIndex = (((~"".length() | 0xbf552bf4) & 0x1a230910)
                                + ("".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16) + index;
                        Class<PairJson> type = PairJson.class;
                        int allBits = ~"".length();
                        // The shift applied to second depends on a ClassKeyHasher result for this
                        // class, like several offsets above.
                        int seededShift = ClassKeyHasher.subtractNameLength(type, 0x4763fdfc | allBits) + ("".length() & 0x2831c0e0);
                        int shiftedSecond = second >> (0x7cbdc0fa ^ ("".length() | 0x2831c0e0) - (allBits | 0x6f73fdfc) + seededShift
                                + ("".length() & 0x68940010 | 0x548c0012));
                        int maskHigh = (~"".length() | 0x5f73b59c) & 0x55c844a4;
                        int maskLow = "".length() & 0x20884062 | 0xaa028042;
                        int negMaskHigh = -maskHigh;
                        source[lastIndex] = (byte) (shiftedSecond & (0xffcac419 ^ (~negMaskHigh & maskLow) - (negMaskHigh & ~maskLow)));
                        // Moves to the next block, which case -2143294076 tests against limit.
                        index += 4;
                        jumpValue = ((~"".length() | 0xf5bfd72f) & 0x13002210)
                                + ("".length() & 0x2002010 | 0x21402);
                        jumpKey = -1824662634;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 2093236949:
                    {
                        // Round loop test: while round is below the fixed count another round
                        // runs; otherwise the case jumps on to store the block.
                        if (round < (((~"".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepValue = ((~"".length() | 0x4d5991b8) & 0x21320709)
                                    + ("".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepValue;
                            stepMask = 1287294622;
                            state = (stepValue & stepMask) * 2 + stepOffset;
                            continue;
                        }
                        int allBits = ~"".length();
                        jumpValue = (0x4411012e & -1207265904 + allBits + (-allBits - 1 | 0x47f56a70))
                                + ("".length() & 0x4d110460 | 0x9000440);
                        jumpKey = 612868558;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                default:
                    {
                        // Reached for any state without its own case; it derives nextValue through
                        // the IntMulAdd and MulAddOps helpers.
                        int allBits = ~"".length();
                        int seed = (0xed53ecfc | allBits) + 45165696 - (allBits | 0xeff3ecfc);
                        nextValue = IntMulAdd.addThenSubtractProduct(seed, 3,
                                -MulAddOps.multiplyAddSubtract(seed, -4, 1, "".length() & 0x2a00020 | 0x94020220), 1);
                        nextKey = -361272203;
                        break;
                    }
            }
            // Shared transition for the cases that break out of the switch instead of setting
            // state themselves.
            state = nextKey ^ nextValue;
        }
    }

    /**
     * Returns an empty object when the holder has no secondary listener; otherwise it adds the
     * listener's label and message.
     */
    public static JSONObject toJson(ResultHolder holder) throws JSONException {
        // writes the secondary entry's two values under decoded keys
        final JSONObject object = new JSONObject();
        ResultHolder.ProgressListener secondary = holder.getSecondary();
        if (secondary != null) {
            // A new array literal is made on every call, which matters because transformBytes
            // rewrites its input in place.
            final byte[] labelBytes = {};
            final byte[] labelKey = {0, 0, 0, 0, 0, 0, 0, 0};
            PairJson.transformBytes(labelBytes, labelKey);
            // The key is built only after transformBytes returns and is interned, like the static
            // label field.
            object.put(new String(labelBytes, StandardCharsets.UTF_8).intern(), secondary.getLabel());
            final byte[] messageBytes = {};
            final byte[] messageKey = {0, 0, 0, 0, 0, 0, 0, 0};
            PairJson.transformBytes(messageBytes, messageKey);
            object.put(new String(messageBytes, StandardCharsets.UTF_8).intern(), secondary.getMessage());
        }
        // The caller receives a new JSONObject on each call.
        return object;
    }
}
