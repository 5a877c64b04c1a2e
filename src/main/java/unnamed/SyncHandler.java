/*
 * Defines an abstract handler that, when synced, reports its callback's status code, reports the
 * given ThreatState under a label, and then, based on that state's flags, writes the code or
 * reports an error. The labels and the static DECODED_STRING come from decodeString. decodeString
 * runs a byte array through decodeBytes with a key and interns the UTF-8 text it produces.
 * decodeBytes is one loop that dispatches on an int state. Its cases fill a short schedule from
 * the key, transform the data in blocks of four bytes through rounds, and XOR the remaining tail
 * bytes with key bytes, all in place.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public abstract class SyncHandler extends BaseHandler {
    /**
     * Set once by the constructor and used by every sync call, both to read the status and to send
     * reports.
     */
    public final ThreatCallback callback;
    /**
     * Computed once when the class is initialized, through the same in-place decoding that sync
     * uses for its labels.
     */
    public static final String DECODED_STRING = decodeString(new byte[]{});

    /**
     * The tracker goes to BaseHandler and the callback is kept for sync, so a handler cannot be
     * built without both.
     */
    public SyncHandler(final EventTracker tracker, final ThreatCallback callback) {
        super(tracker);
        this.callback = callback;
    }

    /**
     * Each step fetches the status again through callback.getStatus() instead of keeping one copy,
     * so each report uses whatever code the status holds at that moment.
     */
    public void sync(final ThreatState state) {
        this.callback.reportCode(this.callback.getStatus().getCode());
        // The state is reported before either flag is checked, so it goes out even when neither
        // later branch runs.
        this.reportState(decodeString(new byte[]{}), state);
        // The two flag checks are independent; a state that is both incomplete and partial gets
        // the writeCode call and then the reportError call, in that order.
        if (state.isIncomplete()) {
            this.writeCode(decodeString(new byte[]{}), this.callback.getStatus().getCode());
        }

        if (state.isPartial()) {
            this.callback.reportError(this.callback.getStatus().getCode(), decodeString(new byte[]{}));
        }

    }

    /**
     * Hard-coded to false, whatever the tracker, callback or state.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Also always false, with no dependence on instance fields.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    // Decodes the bytes in place and interns the resulting text.
    private static String decodeString(byte[] data) {
        // A new key array is built on every call and dropped afterwards, so no key is shared
        // between calls; data is changed in place, which is why each caller passes a fresh array.
        decodeBytes(data, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        // Interning returns the canonical instance, so equal decoded labels are the same String
        // object across calls.
        return new String(data, StandardCharsets.UTF_8).intern();
    }

    // Decodes data in place with the given key, driven by a flattened state machine.
    private static void decodeBytes(byte[] data, byte[] key) {
        // Every local set before the loop (index, blockEnd, left, right, sum, round and state)
        // starts from constant expressions. The cases below reassign each of them, so these
        // opening values only matter until the first case that overwrites them.
        int allOnes = ~"".length();
        int index = (~(("".length() | 0x42fdd19 | allOnes) - (allOnes | "".length() & 0xfbd022e6)) & 0x8a042208)
                + ("".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // The salt comes from ClassKeyHasher.subtractNameLength with this class. The same helper
        // is called in several cases, so anything that changes its result for SyncHandler also
        // shifts the derived bounds, offsets and next states.
        int salt = ClassKeyHasher.subtractNameLength(SyncHandler.class, -1);
        int blockEnd = (salt | 0x954fecc5) - ((0x14decc5 | salt) ^ 0x9402a001)
                + (("".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"".length() | 0xdda24923) & 0x10824042)
                + ("".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"".length() | 0xbafdfd77) & 0x68a830cc)
                + ("".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumPart = (~"".length() | 0xe06fe760) & 0x1b3d9201;
        int zero = "".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & zero ^ 0x80400590) + (zero & 0x410) + sumPart;
        int round = (~"".length() | 0xffefbfff) + 689325073
                + ("".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int statePart = (~"".length() | 0x5776618) & 0xc02c8254;
        int stateZero = "".length();
        int state = statePart + (0x905020 | (stateZero | 0xc088c064) - (stateZero ^ 0xc088c064)) ^ 0x58fd1772;
        // schedule stays null until the allocating case runs; the round case indexes into it, so
        // that case must not be reached before the allocation.
        short[] schedule = null;
        // Each pass runs one case. Cases ending in continue set state themselves. Cases ending in
        // break leave breakMask and breakBase for the shared XOR after the switch. Only the case
        // that returns leaves the loop.
        while (true) {
            // These are declared outside the switch so that every break path feeds the single
            // next-state computation below it.
            int breakMask;
            int breakBase;
            int stepTerm;
            int stepOffset;
            int stepBias;
            int jumpMask;
            int jumpBase;
            int altMask;
            int altBase;
            switch (state) {
                case -2143294076:
                    {
                        int ones = ~"".length();
                        // This decides whether another whole block remains below blockEnd. If so,
                        // state is set directly; otherwise the break path chooses what follows the
                        // block phase.
                        if (index < blockEnd) {
                            int low = "".length() & 0x10001102 | 0x11001200;
                            int neg = -((ones | 0xa365f19a) - ((0xa365f098 | ones) ^ 0x20004192));
                            state = (~neg & low) * 2 - (neg ^ low) ^ 0xa529586b;
                            continue;
                        }
                        breakMask = ((ones | 0xd3761f18) & 0x91010410) + ("".length() & 0x40010002 | 0x42900022);
                        breakBase = -375509041;
                        break;
                    }
                case -2038999444:
                    {
                        int ones = ~"".length();
                        // The shift applied to left comes from LinearArithmetic.combine over
                        // shiftBits, not from a literal.
                        int shiftBits = (("".length() & ~ones & 0x2f85c3d8) + 797295576 + ones
                                - (("".length() | ones) & 0x2f85c3d8) & 0x9a04001)
                                + ("".length() & 0x80200029 | 0x800000ac);
                        // leftMix XORs two terms: left shifted plus one schedule entry (truncated
                        // to short), and left plus sum.
                        int leftMix = (short) ((left << LinearArithmetic.combine(shiftBits | 0x89a040a9, 2, -1985986391, shiftBits))
                                + schedule[((~"".length() | 0xbf452a29) & 0x4045f890)
                                + ("".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2]) ^ left + sum;
                        int ones2 = ~"".length();
                        int leftShifted = left >>> ((~(("".length() | 0x255d135a | ones2)
                                - ("".length() & 0xdaa2eca5 | ones2)) & 0x3910d911)
                                + ("".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = schedule[((~"".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        // negShifted holds the negation of leftShifted so that the identity below
                        // can add it back.
                        int negShifted = -leftShifted;
                        int merged = negShifted | keyWord;
                        // With n = negShifted, k = keyWord and m = n | k, the expression m - 2n +
                        // (n ^ k ^ m) reduces to k - n, which is keyWord + leftShifted. For
                        // example, leftShifted 5 and keyWord 3 give n = -5 and a result of 8.
                        int shiftedSum = merged - negShifted * 2 + (negShifted ^ keyWord ^ merged);
                        // The expression s - L - 2(s | ~L) - 2 equals s ^ L, so delta is
                        // -(shiftedSum ^ leftMix). For example, s = 1 and L = 0 give 1 - 0 + 2 - 2
                        // = 1, and delta = -1.
                        int delta = -(shiftedSum - leftMix - (shiftedSum | ~leftMix) * 2 - 2);
                        // right absorbs delta through the IntMulAdd and MulAddOps helpers. The
                        // short cast keeps it in 16-bit range, and left is updated only after this
                        // because its formula reads the new right.
                        right = (short) IntMulAdd.addThenSubtractProduct(right, 3, -(MulAddOps.multiplyAddSubtract(right, -4, 1, delta) | delta & 2), 1);
                        int high = (~"".length() | 0xdf39fdfe) + 1624126210;
                        int low = "".length() & 0x20c60649 | 0x401044a;
                        // left is reduced by a mix of the updated right (shifted and added to a
                        // schedule entry), sum, and right shifted right plus another schedule
                        // entry, then truncated to short.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (low & high) + (high | low)))
                                + schedule[((~"".length() | 0xc40a2f76) & 0x9220045)
                                + ("".length() & 0xd200031 | 0x14000030) ^ 0x1d220075]) ^ (sum | right)
                                - ("".length() & ~right & sum) + (("".length() | right) & sum) ^ (right
                                >>> (((~"".length() | 0xfe323fd5) & 0xa4910442)
                                + ("".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453)) + schedule[((~""
                                .length() | 0xfe9977dc) & 0x314c5004)
                                + ("".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int sumMaskA = (~"".length() | 0xe76c8087) & 0x8b301688;
                        int sumMaskB = "".length() & 0x1812164e | 0x10024046;
                        int negA = -sumMaskA;
                        // The form (~a & b) * 2 - (a ^ b) equals b - a, so step is sumMaskB +
                        // sumMaskA.
                        int step = (~negA & sumMaskB) * 2 - (negA ^ sumMaskB);
                        // sum is stepped once per round and cast to short, so it wraps in 16 bits
                        // instead of growing across rounds.
                        sum = (short) (sum - ((0x64cd3706 & step) * 2 + (-1691170567 - step)));
                        // round counts completed rounds; the round check compares it with its
                        // bound to choose between another round and writing the block back.
                        round++;
                        breakMask = ((~"".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("".length() & 0x90000c9 | 0x8640001);
                        breakBase = 1965034008;
                        break;
                    }
                case -1809249287:
                    {
                        // This case loads one block by reading four data bytes at fixed offsets
                        // from index, then seeds sum and round for the rounds.
                        byte first = data[(((~"".length() | 0x49851a55) & 0x7816f4a)
                                + ("".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b) + index];
                        int mask = ((~"".length() | 0xff938bda) & 0x18044242)
                                + ("".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int saltedFirst = ClassKeyHasher.subtractNameLength(SyncHandler.class, first) + ("".length() & mask);
                        int lowByte = ("".length() | mask) - (first | mask) + saltedFirst;
                        int offset = ((~"".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // The form (a & b) * 2 + (a ^ b) equals a + b, so this reads data[index +
                        // offset].
                        byte second = data[(offset & index) * 2 + (offset ^ index)];
                        Class<SyncHandler> type = SyncHandler.class;
                        int ones = ~"".length();
                        int saltedMask = ClassKeyHasher.subtractNameLength(type, 0x21e66ae5 | ones) + ("".length() & 0x82840061);
                        // left packs the second byte, masked and shifted, together with lowByte,
                        // which is derived from the first byte and the class salt; the short cast
                        // keeps 16 bits.
                        left = (short) ((second & (0x8b85418e ^ ("".length() | 0x82840061) - (ones | 0xa3e66ae5)
                                + saltedMask + ("".length() & 0x83004100 | 0x9014110))) << (((~""
                                .length() | 0xa11abde7) & 0x8626115) + ("".length() & 0x8785410 | 0x189c00)
                                ^ 0x87afd1d) | lowByte);
                        int ones2 = ~"".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~ones2 & 0xde072d27) + ones2 | 0x797d4fbc) - 2038255548
                                + ("".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int merged = negIndex | thirdOffset;
                        // As in the round case, merged - 2·negIndex + (thirdOffset ^ negIndex ^
                        // merged) reduces to thirdOffset + index, so the third byte sits at a
                        // fixed offset past index.
                        byte third = data[merged - negIndex * 2 + (thirdOffset ^ negIndex ^ merged)];
                        int ones3 = ~"".length();
                        int high = (0xf41909d4 | ones3) - 1591672428 - (ones3 | 0xf53909d4);
                        int low = "".length() & 0x1601008 | 0x10401868;
                        int thirdBits = third & (0xb1611903 ^ (low | high) - ("".length() & ~high & low)
                                + (low & (high | "".length())));
                        int fourthHigh = (~"".length() | 0xc3db662f) & 0x20844001;
                        int fourthLow = "".length() & 0x20042840 | 0x2940;
                        int fourthBits = data[(0x20846942 ^ (fourthLow & fourthHigh) + (fourthHigh | fourthLow)) + index]
                                & (((~"".length() | 0x47df7d9) & 0x4a0c04a9) + ("".length() & 0x4a801160 | 0xa0801940)
                                ^ 0xea8c1d16);
                        int zeroShift = "".length();
                        // right is built in the same way, by ORing the masked third byte with the
                        // masked and shifted fourth byte.
                        right = (short) (thirdBits | fourthBits << (((0x6a0f8294 | ~zeroShift - zeroShift + zeroShift) & 0x1ab35a6e)
                                + ("".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int ones4 = ~"".length();
                        // sum and round are reset here at the start of each block, so every block
                        // goes through the same rounds from the same starting point.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | ones4) + 311432716 - (ones4 | 0xbff617ec)
                                + ("".length() & 0x10500249 | 0xc0400841);
                        int ones5 = ~"".length();
                        int roundHigh = 0x540a0512 & ("".length() & ~ones5 & 0x56e9daf) + 91135407 + ones5
                                - ((ones5 | "".length()) & 0x56e9daf);
                        int roundLow = "".length() & 0xd0100010 | 0x833000a0;
                        int negRound = -roundHigh;
                        round = 0xd73a05b2 ^ (~negRound & roundLow) - (negRound & ~roundLow);
                        stepTerm = (~"".length() | 0xdfefffff) - -806798471
                                + ("".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepTerm;
                        stepBias = -1174056571;
                        state = (stepTerm & stepBias) * 2 + stepOffset;
                        continue;
                    }
                case -1740520186:
                    {
                        // The schedule is allocated at a derived length and index is reset, so the
                        // fill loop writes from its first slot.
                        schedule = new short[((~"".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int high = (~"".length() | 0x649dba54) & 0x34011001;
                        int low = "".length() & 0x10006009;
                        altMask = ("".length() & ~low & 0x406008) + 4218888 + low
                                - ((low | "".length()) & 0x406008) + high;
                        altBase = 434661073;
                        state = altBase ^ altMask;
                        continue;
                    }
                case -1489518479:
                    {
                        int zeroOffset = "".length();
                        int offset = (0x85a08468 & 516782023 - zeroOffset + (-(-1 - zeroOffset) - 1 | 0xe1328838))
                                + ("".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // The form (~i & o)·(~o & i) + (o & i)·(o | i) equals o·i, so this key
                        // index is offset times index.
                        int lowByte = key[(~index & offset) * (~offset & index) + (offset & index) * (offset | index)]
                                & (((~"".length() | 0x8fb561ca) & 0xd4011a85) + ("".length() & 0x50101a05 | 0x20900108)
                                ^ 0xf4911b72);
                        int ones = ~"".length();
                        int low = "".length() & 0x2203110 | 0x200d300;
                        int neg = -(0x4622098 & (~ones & 0x965780aa) + ones);
                        byte highSource = key[(0x662f39a ^ (~neg & low) * 2 - (neg ^ low)) * index
                                + ((ClassKeyHasher.subtractNameLength(SyncHandler.class, -1) | 0xfff7dfff) - -67641369
                                + ("".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int ones2 = ~"".length();
                        // One key byte is masked and shifted to form highByte; together with
                        // lowByte it makes a single 16-bit schedule entry.
                        int highByte = (highSource & ((0x279022c0 & ones2 + 1314070430 - (ones2 & 0x4e531f9e))
                                + ("".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassKeyHasher.subtractNameLength(SyncHandler.class, -1) | 0xfdfffffe) - -1107366402
                                + ("".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (a ^ b) + (a & b) equals a | b, so the entry is highByte | lowByte. For
                        // example, 0x0300 and 0x0045 give 0x0345.
                        schedule[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        // This moves to the next slot; a separate bound check decides whether
                        // filling goes on.
                        index++;
                        jumpMask = ((ClassKeyHasher.subtractNameLength(SyncHandler.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("".length() & 0x9843d10 | 0x88801110);
                        jumpBase = -533943416;
                        state = jumpMask ^ jumpBase;
                        continue;
                    }
                case -473033593:
                    {
                        // This tail step works on the element length - index and walks index down
                        // by one on each visit.
                        int length = data.length;
                        int negIndex = -index;
                        int negLength = -length;
                        int merged = negLength | negIndex;
                        byte value = data[data.length - index];
                        int zeroKey = "".length();
                        // Using the same identity as above, the target index reduces to length -
                        // index, the element just read. The byte is therefore replaced in place by
                        // itself XORed with a key byte chosen by index modulo a derived count.
                        data[merged - negLength * 2 + (negLength ^ negIndex ^ merged)] = (byte) (value ^ key[index % (((0xcb9e47bd
                                | zeroKey - 1 - zeroKey * 2) & 0x58d38068)
                                + ("".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int high = (ClassKeyHasher.subtractNameLength(SyncHandler.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int low = "".length() & 0x400c4082;
                        jumpMask = IntAddSub.addAll(low, -low - 1 | 0xeffdfb7c, 268567684, high);
                        jumpBase = 836032333;
                        state = jumpMask ^ jumpBase;
                        continue;
                    }
                case 766056152:
                    {
                        int high = (~"".length() | 0xcaf5a54f) & 0x4989824b;
                        int zeroBound = "".length();
                        int low = zeroBound + 84675108 - (zeroBound | 0x50c0a24);
                        // This compares index with a derived bound to choose between filling
                        // another schedule slot and moving on.
                        if (index < (0x6dcd8f6b ^ (~low & 0x24440d24) + low + high)) {
                            int maskHigh = (~"".length() | 0x6ffb14d6) & 0x72014033;
                            int maskLow = "".length() & 0x10025821 | 0xa1888;
                            jumpMask = IntMulAdd.multiplyThenAdd(maskHigh | maskLow, 2, ~maskHigh ^ maskLow, 1);
                            jumpBase = -717449014;
                            state = jumpMask ^ jumpBase;
                            continue;
                        }
                        jumpMask = ((~"".length() | 0xa7e82fde) & 0xa0612419)
                                + ("".length() & 0x40094861 | 0x50084862);
                        jumpBase = -887872332;
                        state = jumpMask ^ jumpBase;
                        continue;
                    }
                case 974072829:
                    {
                        int length = data.length;
                        int high = (~"".length() | 0x65fe9ca7) & 0xa2648f6;
                        int low = "".length() & 0xf006550 | 0x65003700;
                        int neg = -high;
                        // index becomes a remainder of data.length, which is where the tail loop
                        // starts counting down.
                        index = length % (0x6f267ff2 ^ (~neg & low) - (neg & ~low));
                        jumpMask = ((~"".length() | 0x3b134ac3) & 0x820c1403)
                                + ("".length() & 0x900c5408 | 0x11004008);
                        jumpBase = -195569723;
                        state = jumpMask ^ jumpBase;
                        continue;
                    }
                case 998066383:
                    // This sets index and blockEnd together before the block phase starts.
                    index = ((ClassKeyHasher.subtractNameLength(SyncHandler.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("".length() | 0xfbff7da7) + 67142233 | 0x89000110) ^ 0x9f208b58;
                    // blockEnd rounds data.length down to a multiple of a derived divisor, so
                    // block reads stop short of a partial block at the end.
                    blockEnd = data.length - data.length % (((~"".length() | 0x15dacef5) & 0x501e1a02)
                            + ("".length() & 0xc4049063 | 0x84008061) ^ 0xd41e9a67);
                    jumpMask = ((~"".length() | 0xaef59c61) & 0x2ec1453)
                            + ("".length() & 0x91180012 | 0xb9102a00);
                    jumpBase = 1002689495;
                    state = jumpMask ^ jumpBase;
                    continue;
                case 1314339506:
                    // This is the only exit from the loop; data has been modified in place and
                    // nothing is returned.
                    return;
                case 1734050766:
                    {
                        int ones = ~"".length();
                        // While index is positive, the tail XOR step runs again. At zero, the
                        // other branch picks the next state.
                        if (index > 0) {
                            int zeroJump = "".length();
                            jumpMask = ((ones | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | zeroJump + 402735200 - (zeroJump | 0x18014060));
                            jumpBase = -115901203;
                            state = jumpMask ^ jumpBase;
                            continue;
                        }
                        int low = "".length() & 0x1120000 | 0x21004004;
                        int neg = -((ones | 0x5a0ddfdd) & 0x18120300);
                        altMask = (~neg & low) - (neg & ~low);
                        altBase = 2001041846;
                        state = altBase ^ altMask;
                        continue;
                    }
                case 1771480224:
                    {
                        // Here left and right are split back into bytes with masks and shifts and
                        // stored at fixed offsets from index, overwriting the bytes the block was
                        // loaded from.
                        data[(((~"".length() | 0x422fd499) & 0x4a01800a)
                                + ("".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a) + index] = (byte) ((((~""
                                .length() | 0x5f9a85fe) & 0x1808350)
                                + (("".length() | 0xffebfdfd) + 1311235 | 0x801400a2) ^ 0x8194830d) & left);
                        int secondIndex = (((~"".length() | 0xad39fb88) & 0x2a212880)
                                + ("".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889) + index;
                        int shiftHigh = (~"".length() | 0x15e46274) & 0x20b53110;
                        int zeroShift = "".length();
                        data[secondIndex] = (byte) (left
                                >> (shiftHigh + (zeroShift + 558960896 - (zeroShift | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"".length() | 0x7df43de4) & 0x3d300832)
                                + ("".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int offsetPart = ((~"".length() | 0x2aa0b538) & 0x8230514)
                                + ("".length() & 0x30024 | 0x801010e0);
                        int maskPart = (~"".length() | 0xc3c2f477) & 0x2878811c;
                        int zeroMask = "".length();
                        int maskComplement = ~((zeroMask & 0x38b80309) + 276825601 - (zeroMask & 0x10800201));
                        int negMask = -maskPart;
                        // This index has the form c - p - 2(~p | q) - 2 + index, which evaluates
                        // to a fixed offset plus index, like the other three writes.
                        data[-2009917962 - offsetPart - (~offsetPart | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMask - maskComplement) * 2
                                + (maskComplement + negMask + 1) ^ 0x38f887e2) & right);
                        int fourthIndex = (((~"".length() | 0xbf552bf4) & 0x1a230910)
                                + ("".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16) + index;
                        Class<SyncHandler> type = SyncHandler.class;
                        int ones = ~"".length();
                        int saltedShift = ClassKeyHasher.subtractNameLength(type, 0x4763fdfc | ones) + ("".length() & 0x2831c0e0);
                        int rightShifted = right >> (0x7cbdc0fa ^ ("".length() | 0x2831c0e0) - (ones | 0x6f73fdfc) + saltedShift
                                + ("".length() & 0x68940010 | 0x548c0012));
                        int high = (~"".length() | 0x5f73b59c) & 0x55c844a4;
                        int low = "".length() & 0x20884062 | 0xaa028042;
                        int neg = -high;
                        data[fourthIndex] = (byte) (rightShifted & (0xffcac419 ^ (~neg & low) - (neg & ~low)));
                        // index advances by four, matching the four bytes read and written per
                        // block.
                        index += 4;
                        jumpMask = ((~"".length() | 0xf5bfd72f) & 0x13002210)
                                + ("".length() & 0x2002010 | 0x21402);
                        jumpBase = -1824662634;
                        state = jumpMask ^ jumpBase;
                        continue;
                    }
                case 2093236949:
                    {
                        // If the round count is still below its bound, state loops back for
                        // another round. Otherwise the block is written back.
                        if (round < (((~"".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepTerm = ((~"".length() | 0x4d5991b8) & 0x21320709)
                                    + ("".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepTerm;
                            stepBias = 1287294622;
                            state = (stepTerm & stepBias) * 2 + stepOffset;
                            continue;
                        }
                        int ones = ~"".length();
                        jumpMask = (0x4411012e & -1207265904 + ones + (-ones - 1 | 0x47f56a70))
                                + ("".length() & 0x4d110460 | 0x9000440);
                        jumpBase = 612868558;
                        state = jumpMask ^ jumpBase;
                        continue;
                    }
                default:
                    {
                        // Any state value not matched by a case ends up here and produces
                        // break-path values from constants alone.
                        int ones = ~"".length();
                        int value = (0xed53ecfc | ones) + 45165696 - (ones | 0xeff3ecfc);
                        breakMask = IntMulAdd.addThenSubtractProduct(value, 3,
                                -MulAddOps.multiplyAddSubtract(value, -4, 1, "".length() & 0x2a00020 | 0x94020220), 1);
                        breakBase = -361272203;
                        break;
                    }
            }
            // Every case that ends in break reaches this line, and the next state is the XOR of
            // that case's breakBase and breakMask.
            state = breakBase ^ breakMask;
        }
    }
}
