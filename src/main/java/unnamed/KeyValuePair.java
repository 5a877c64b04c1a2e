/*
 * Holds an immutable pair of strings that compares and hashes by both strings and writes itself
 * into a JSON object as one property. When no value is given, the constructor builds one by
 * running decode on a fixed byte array with a fixed key, then turns the result into an interned
 * UTF-8 string. decode rewrites its array in place through a loop whose switch on state picks each
 * step. It fills a table of 16-bit words from the key, mixes four-byte blocks as two 16-bit halves
 * over several rounds, writes each block back, and finally XORs the leftover tail bytes with the
 * key. ClassKeyHasher, LinearArithmetic, IntMulAdd, MulAddOps and IntAddSub supply values for the state
 * and index arithmetic.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both fields are public and final, so a pair never changes after construction, and equals,
 * hashCode and writeTo all read the same two fields.
 */
public class KeyValuePair implements JsonWritable {
    /**
     * Stored exactly as passed, so it may be null; equals and hashCode handle a null key through
     * Objects.equals and Objects.hash.
     */
    public final String pairKey;
    /**
     * Never null after construction, because a null argument is replaced by the decoded default
     * string.
     */
    public final String pairValue;

    public KeyValuePair(String pairKey, String pairValue) {
        this.pairKey = pairKey;
        // Only a null value triggers decoding; an empty string is kept as given.
        if (pairValue == null) {
            // Fall back to an encoded default value
            byte[] byteArray = {-84, 77, 30, -1};
            // decode changes byteArray in place and returns nothing, so this call must come before
            // the String is built from the same array.
            decode(byteArray, new byte[]{94, 28, 90, 62, 18, 96, 109, 2});
            // Interning makes every pair built without a value share one String instance; equality
            // still goes through equals, so this does not change comparisons.
            this.pairValue = new String(byteArray, StandardCharsets.UTF_8).intern();
        } else {
            // The caller's string is kept as is, with no copy or trimming.
            this.pairValue = pairValue;
        }
    }

    // Decodes data in place with the given key
    public static void decode(byte[] data, byte[] key) {
        // Most expressions in this method combine the length of this two-character literal with
        // constants, so many of their results are fixed when the method starts.
        int i = ~"\u3994\u3786".length();
        int index = (~(("\u3994\u3786".length() | 0x42fdd19 | i) - (i | "\u3994\u3786".length() & 0xfbd022e6)) & 0x8a042208)
                + ("\u3994\u3786".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // i2 depends on ClassKeyHasher.subtractNameLength, so limit's starting value is computed at
        // run time rather than from constants alone.
        int i2 = ClassKeyHasher.subtractNameLength(KeyValuePair.class, -1);
        int limit = (i2 | 0x954fecc5) - ((0x14decc5 | i2) ^ 0x9402a001)
                + (("\u3994\u3786".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"\u3994\u3786".length() | 0xdda24923) & 0x10824042)
                + ("\u3994\u3786".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"\u3994\u3786".length() | 0xbafdfd77) & 0x68a830cc)
                + ("\u3994\u3786".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int i6 = (~"\u3994\u3786".length() | 0xe06fe760) & 0x1b3d9201;
        int length = "\u3994\u3786".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & length ^ 0x80400590) + (length & 0x410) + i6;
        int round = (~"\u3994\u3786".length() | 0xffefbfff) + 689325073
                + ("\u3994\u3786".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int i9 = (~"\u3994\u3786".length() | 0x5776618) & 0xc02c8254;
        int length1 = "\u3994\u3786".length();
        int state = i9 + (0x905020 | (length1 | 0xc088c064) - (length1 ^ 0xc088c064)) ^ 0x58fd1772;
        // table stays null until the allocating case runs; any case that reads table before then
        // would throw NullPointerException, so the state order must reach allocation first.
        short[] table = null;
        // Each pass runs one case. Cases either set state and continue, or set i11 and i12 and
        // break to the shared update after the switch. Only case 1314339506 leaves the loop.
        while (true) {
            int i11;
            int i12;
            int i13;
            int i14;
            int i15;
            int i16;
            int i17;
            int i18;
            int i19;
            switch (state) {
                // Block-phase test: while index is below limit, state moves on to process another
                // block; otherwise i11 and i12 choose the next state through the shared update.
                case -2143294076:
                    {
                        int i20 = ~"\u3994\u3786".length();
                        if (index < limit) {
                            int i21 = "\u3994\u3786".length() & 0x10001102 | 0x11001200;
                            int i22 = -((i20 | 0xa365f19a) - ((0xa365f098 | i20) ^ 0x20004192));
                            state = (~i22 & i21) * 2 - (i22 ^ i21) ^ 0xa529586b;
                            continue;
                        }
                        i11 = ((i20 | 0xd3761f18) & 0x91010410) + ("\u3994\u3786".length() & 0x40010002 | 0x42900022);
                        i12 = -375509041;
                        break;
                    }
                // One mixing round. A new right is derived from left, sum and three table entries
                // through shifts and the mix helpers. Then left is reduced by a value built from
                // the new right, and sum changes by a fixed step.
                case -2038999444:
                    {
                        int i20 = ~"\u3994\u3786".length();
                        int i21 = (("\u3994\u3786".length() & ~i20 & 0x2f85c3d8) + 797295576 + i20
                                - (("\u3994\u3786".length() | i20) & 0x2f85c3d8) & 0x9a04001)
                                + ("\u3994\u3786".length() & 0x80200029 | 0x800000ac);
                        // The short cast keeps the result to 16 bits; every update of left, right
                        // and sum is cast the same way, so the halves always stay within 16-bit
                        // range.
                        int i22 = (short) ((left << LinearArithmetic.combine(i21 | 0x89a040a9, 2, -1985986391, i21))
                                + table[((~"\u3994\u3786".length() | 0xbf452a29) & 0x4045f890)
                                + ("\u3994\u3786".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2]) ^ left + sum;
                        int i23 = ~"\u3994\u3786".length();
                        int i24 = left >>> ((~(("\u3994\u3786".length() | 0x255d135a | i23)
                                - ("\u3994\u3786".length() & 0xdaa2eca5 | i23)) & 0x3910d911)
                                + ("\u3994\u3786".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short s = table[((~"\u3994\u3786".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("\u3994\u3786".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int i25 = -i24;
                        int i26 = i25 | s;
                        // With a = i25 and b = s, (a | b) - 2a + (a ^ b ^ (a | b)) reduces to b -
                        // a, because a ^ b ^ (a | b) equals a & b. So i27 is s + i24.
                        int i27 = i26 - i25 * 2 + (i25 ^ s ^ i26);
                        int i28 = -(i27 - i22 - (i27 | ~i22) * 2 - 2);
                        // right is updated before left on purpose: the update of left below reads
                        // this new right, so swapping the two steps would change every output
                        // byte.
                        right = (short) IntMulAdd.addThenSubtractProduct(right, 3, -(MulAddOps.multiplyAddSubtract(right, -4, 1, i28) | i28 & 2), 1);
                        int i29 = (~"\u3994\u3786".length() | 0xdf39fdfe) + 1624126210;
                        int i30 = "\u3994\u3786".length() & 0x20c60649 | 0x401044a;
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (i30 & i29) + (i29 | i30)))
                                + table[((~"\u3994\u3786".length() | 0xc40a2f76) & 0x9220045)
                                + ("\u3994\u3786".length() & 0xd200031 | 0x14000030) ^ 0x1d220075]) ^ (sum | right)
                                - ("\u3994\u3786".length() & ~right & sum) + (("\u3994\u3786".length() | right) & sum) ^ (right
                                >>> (((~"\u3994\u3786".length() | 0xfe323fd5) & 0xa4910442)
                                + ("\u3994\u3786".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453)) + table[((~"\u3994\u3786"
                                .length() | 0xfe9977dc) & 0x314c5004)
                                + ("\u3994\u3786".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int i31 = (~"\u3994\u3786".length() | 0xe76c8087) & 0x8b301688;
                        int i32 = "\u3994\u3786".length() & 0x1812164e | 0x10024046;
                        int i33 = -i31;
                        int i34 = (~i33 & i32) * 2 - (i33 ^ i32);
                        // sum is moved by a fixed amount after each round and then cut to 16 bits,
                        // so each round mixes with a different sum.
                        sum = (short) (sum - ((0x64cd3706 & i34) * 2 + (-1691170567 - i34)));
                        // round counts finished rounds for the bound check in case 2093236949.
                        round++;
                        i11 = ((~"\u3994\u3786".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("\u3994\u3786".length() & 0x90000c9 | 0x8640001);
                        i12 = 1965034008;
                        break;
                    }
                // Loads one block. Two bytes at index plus fixed offsets are packed into left,
                // with one byte shifted up, and two more into right. sum and round are then reset,
                // so every block starts from the same mixing state.
                case -1809249287:
                    {
                        byte b = data[(((~"\u3994\u3786".length() | 0x49851a55) & 0x7816f4a)
                                + ("\u3994\u3786".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b) + index];
                        int i20 = ((~"\u3994\u3786".length() | 0xff938bda) & 0x18044242)
                                + ("\u3994\u3786".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int i21 = ClassKeyHasher.subtractNameLength(KeyValuePair.class, b) + ("\u3994\u3786".length() & i20);
                        int i22 = ("\u3994\u3786".length() | i20) - (b | i20) + i21;
                        int i23 = ((~"\u3994\u3786".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("\u3994\u3786".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (i23 & index) * 2 + (i23 ^ index) equals i23 + index, so this reads the
                        // byte a fixed offset past index.
                        byte b1 = data[(i23 & index) * 2 + (i23 ^ index)];
                        Class<KeyValuePair> c = KeyValuePair.class;
                        int i24 = ~"\u3994\u3786".length();
                        int i25 = ClassKeyHasher.subtractNameLength(c, 0x21e66ae5 | i24) + ("\u3994\u3786".length() & 0x82840061);
                        // Each byte is ANDed with a computed mask before the shift and OR, so a
                        // negative byte's sign extension does not spread into the other byte's
                        // bits.
                        left = (short) ((b1 & (0x8b85418e ^ ("\u3994\u3786".length() | 0x82840061) - (i24 | 0xa3e66ae5)
                                + i25 + ("\u3994\u3786".length() & 0x83004100 | 0x9014110))) << (((~"\u3994\u3786"
                                .length() | 0xa11abde7) & 0x8626115) + ("\u3994\u3786".length() & 0x8785410 | 0x189c00)
                                ^ 0x87afd1d) | i22);
                        int i26 = ~"\u3994\u3786".length();
                        int i27 = 0x8ea7bb41 ^ ((~i26 & 0xde072d27) + i26 | 0x797d4fbc) - 2038255548
                                + ("\u3994\u3786".length() & 0x8a19240 | 0x8250b00);
                        // i28 is -index, so the array index below reduces to i27 + index, another
                        // fixed offset from the block start.
                        int i28 = -index;
                        int i29 = i28 | i27;
                        byte b2 = data[i29 - i28 * 2 + (i27 ^ i28 ^ i29)];
                        int i30 = ~"\u3994\u3786".length();
                        int i31 = (0xf41909d4 | i30) - 1591672428 - (i30 | 0xf53909d4);
                        int i32 = "\u3994\u3786".length() & 0x1601008 | 0x10401868;
                        int i33 = b2 & (0xb1611903 ^ (i32 | i31) - ("\u3994\u3786".length() & ~i31 & i32)
                                + (i32 & (i31 | "\u3994\u3786".length())));
                        int i34 = (~"\u3994\u3786".length() | 0xc3db662f) & 0x20844001;
                        int i35 = "\u3994\u3786".length() & 0x20042840 | 0x2940;
                        int i36 = data[(0x20846942 ^ (i35 & i34) + (i34 | i35)) + index] & (((~"\u3994\u3786".length()
                                | 0x47df7d9) & 0x4a0c04a9) + ("\u3994\u3786".length() & 0x4a801160 | 0xa0801940)
                                ^ 0xea8c1d16);
                        int length2 = "\u3994\u3786".length();
                        // right is packed the same way as left: one masked byte ORed with the
                        // other masked byte shifted up.
                        right = (short) (i33 | i36 << (((0x6a0f8294 | ~length2 - length2 + length2) & 0x1ab35a6e)
                                + ("\u3994\u3786".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int i37 = ~"\u3994\u3786".length();
                        // sum is reset to its per-block starting value, so the result for one
                        // block never depends on earlier blocks.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | i37) + 311432716 - (i37 | 0xbff617ec)
                                + ("\u3994\u3786".length() & 0x10500249 | 0xc0400841);
                        int i38 = ~"\u3994\u3786".length();
                        int i39 = 0x540a0512 & ("\u3994\u3786".length() & ~i38 & 0x56e9daf) + 91135407 + i38
                                - ((i38 | "\u3994\u3786".length()) & 0x56e9daf);
                        int i40 = "\u3994\u3786".length() & 0xd0100010 | 0x833000a0;
                        int i41 = -i39;
                        // round is reset so that each block gets the full number of rounds.
                        round = 0xd73a05b2 ^ (~i41 & i40) - (i41 & ~i40);
                        i13 = (~"\u3994\u3786".length() | 0xdfefffff) - -806798471
                                + ("\u3994\u3786".length() & 0x28382801 | 0x9282829);
                        i14 = 1174056570 - i13;
                        i15 = -1174056571;
                        state = (i13 & i15) * 2 + i14;
                        continue;
                    }
                // Allocates a fresh table on each call and resets index to 0, so the filling case
                // below writes the table from its first slot.
                case -1740520186:
                    {
                        table = new short[((~"\u3994\u3786".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("\u3994\u3786".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"\u3994\u3786".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("\u3994\u3786".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int i20 = (~"\u3994\u3786".length() | 0x649dba54) & 0x34011001;
                        int i21 = "\u3994\u3786".length() & 0x10006009;
                        i18 = ("\u3994\u3786".length() & ~i21 & 0x406008) + 4218888 + i21
                                - ((i21 | "\u3994\u3786".length()) & 0x406008) + i20;
                        i19 = 434661073;
                        state = i19 ^ i18;
                        continue;
                    }
                // Fills one table entry from two key bytes, one shifted up and combined with the
                // other, then advances index. The key must be long enough for every position that
                // index reaches here, or an ArrayIndexOutOfBoundsException is thrown.
                case -1489518479:
                    {
                        int length2 = "\u3994\u3786".length();
                        int i20 = (0x85a08468 & 516782023 - length2 + (-(-1 - length2) - 1 | 0xe1328838))
                                + ("\u3994\u3786".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        int i21 = key[(~index & i20) * (~i20 & index) + (i20 & index) * (i20 | index)] & (((~"\u3994\u3786".length()
                                | 0x8fb561ca) & 0xd4011a85) + ("\u3994\u3786".length() & 0x50101a05 | 0x20900108)
                                ^ 0xf4911b72);
                        int i22 = ~"\u3994\u3786".length();
                        int i23 = "\u3994\u3786".length() & 0x2203110 | 0x200d300;
                        int i24 = -(0x4622098 & (~i22 & 0x965780aa) + i22);
                        byte b = key[(0x662f39a ^ (~i24 & i23) * 2 - (i24 ^ i23)) * index
                                + ((ClassKeyHasher.subtractNameLength(KeyValuePair.class, -1) | 0xfff7dfff) - -67641369
                                + ("\u3994\u3786".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int i25 = ~"\u3994\u3786".length();
                        int i26 = (b & ((0x279022c0 & i25 + 1314070430 - (i25 & 0x4e531f9e))
                                + ("\u3994\u3786".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassKeyHasher.subtractNameLength(KeyValuePair.class, -1) | 0xfdfffffe) - -1107366402
                                + ("\u3994\u3786".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (a ^ b) + (a & b) equals a | b; for example, 0x0300 and 0x0041 give
                        // 0x0341 + 0 = 0x0341.
                        table[index] = (short) ((i26 ^ i21) + (i21 & i26));
                        // Advancing index after the store is what lets the fill stop once the
                        // table is full.
                        index++;
                        i16 = ((ClassKeyHasher.subtractNameLength(KeyValuePair.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("\u3994\u3786".length() & 0x9843d10 | 0x88801110);
                        i17 = -533943416;
                        state = i16 ^ i17;
                        continue;
                    }
                // Tail step: the byte at data.length - index is XORed with a key byte chosen by
                // index modulo a computed divisor, then stored back. Both the read and the write
                // use the same position.
                case -473033593:
                    {
                        int length2 = data.length;
                        int i20 = -index;
                        int i21 = -length2;
                        int i22 = i21 | i20;
                        byte b = data[data.length - index];
                        int length3 = "\u3994\u3786".length();
                        // With a = -data.length and b = -index, the write index (a | b) - 2a + (a
                        // & b) reduces to b - a = data.length - index. For a 10-byte array and
                        // index 3, both the read and the write use position 7.
                        data[i22 - i21 * 2 + (i21 ^ i20 ^ i22)] = (byte) (b ^ key[index % (((0xcb9e47bd
                                | length3 - 1 - length3 * 2) & 0x58d38068)
                                + ("\u3994\u3786".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        // index counts down, so the tail is walked from the first leftover byte to
                        // the last array byte; index 1 reaches data.length - 1.
                        index--;
                        int i23 = (ClassKeyHasher.subtractNameLength(KeyValuePair.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int i24 = "\u3994\u3786".length() & 0x400c4082;
                        i16 = IntAddSub.addAll(i24, -i24 - 1 | 0xeffdfb7c, 268567684, i23);
                        i17 = 836032333;
                        state = i16 ^ i17;
                        continue;
                    }
                // Compares index with a computed bound and picks the next state through
                // IntMulAdd.multiplyThenAdd, or takes a second route when the bound is reached.
                case 766056152:
                    {
                        int i20 = (~"\u3994\u3786".length() | 0xcaf5a54f) & 0x4989824b;
                        int length2 = "\u3994\u3786".length();
                        int i21 = length2 + 84675108 - (length2 | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~i21 & 0x24440d24) + i21 + i20)) {
                            int i22 = (~"\u3994\u3786".length() | 0x6ffb14d6) & 0x72014033;
                            int i23 = "\u3994\u3786".length() & 0x10025821 | 0xa1888;
                            i16 = IntMulAdd.multiplyThenAdd(i22 | i23, 2, ~i22 ^ i23, 1);
                            i17 = -717449014;
                            state = i16 ^ i17;
                            continue;
                        }
                        i16 = ((~"\u3994\u3786".length() | 0xa7e82fde) & 0xa0612419)
                                + ("\u3994\u3786".length() & 0x40094861 | 0x50084862);
                        i17 = -887872332;
                        state = i16 ^ i17;
                        continue;
                    }
                // index becomes data.length modulo a computed divisor, so it is always smaller
                // than that divisor and is 0 when the length divides evenly. That is the number of
                // bytes the tail step later handles from the end.
                case 974072829:
                    {
                        int length2 = data.length;
                        int i20 = (~"\u3994\u3786".length() | 0x65fe9ca7) & 0xa2648f6;
                        int i21 = "\u3994\u3786".length() & 0xf006550 | 0x65003700;
                        int i22 = -i20;
                        // For a 10-byte array and a divisor of 4, index is 2, and the tail step
                        // then handles positions 8 and 9.
                        index = length2 % (0x6f267ff2 ^ (~i22 & i21) - (i22 & ~i21));
                        i16 = ((~"\u3994\u3786".length() | 0x3b134ac3) & 0x820c1403)
                                + ("\u3994\u3786".length() & 0x900c5408 | 0x11004008);
                        i17 = -195569723;
                        state = i16 ^ i17;
                        continue;
                    }
                // Starts the block phase. limit is data.length rounded down to a multiple of a
                // divisor, so a whole block never reads past the array. For example, with a
                // divisor of 4, a 10-byte array gives limit 10 - 2 = 8.
                case 998066383:
                    index = ((ClassKeyHasher.subtractNameLength(KeyValuePair.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("\u3994\u3786".length() | 0xfbff7da7) + 67142233 | 0x89000110) ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"\u3994\u3786".length() | 0x15dacef5) & 0x501e1a02)
                            + ("\u3994\u3786".length() & 0xc4049063 | 0x84008061) ^ 0xd41e9a67);
                    i16 = ((~"\u3994\u3786".length() | 0xaef59c61) & 0x2ec1453)
                            + ("\u3994\u3786".length() & 0x91180012 | 0xb9102a00);
                    i17 = 1002689495;
                    state = i16 ^ i17;
                    continue;
                // The only exit from the loop; data already holds the result here.
                case 1314339506:
                    return;
                // Tail-loop test: while index is above 0, state routes to another tail step. At 0,
                // including when there are no tail bytes at all, it routes elsewhere.
                case 1734050766:
                    {
                        int i20 = ~"\u3994\u3786".length();
                        if (index > 0) {
                            int length2 = "\u3994\u3786".length();
                            i16 = ((i20 | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | length2 + 402735200 - (length2 | 0x18014060));
                            i17 = -115901203;
                            state = i16 ^ i17;
                            continue;
                        }
                        int i21 = "\u3994\u3786".length() & 0x1120000 | 0x21004004;
                        int i22 = -((i20 | 0x5a0ddfdd) & 0x18120300);
                        i18 = (~i22 & i21) - (i22 & ~i21);
                        i19 = 2001041846;
                        state = i19 ^ i18;
                        continue;
                    }
                // Writes the mixed block back as the low and high bytes of left, then of right,
                // into four positions starting at index. Each byte cast keeps only the low 8 bits
                // of its shifted and masked value.
                case 1771480224:
                    {
                        data[(((~"\u3994\u3786".length() | 0x422fd499) & 0x4a01800a)
                                + ("\u3994\u3786".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a) + index] = (byte) ((((~"\u3994\u3786"
                                .length() | 0x5f9a85fe) & 0x1808350)
                                + (("\u3994\u3786".length() | 0xffebfdfd) + 1311235 | 0x801400a2) ^ 0x8194830d) & left);
                        int i20 = (((~"\u3994\u3786".length() | 0xad39fb88) & 0x2a212880)
                                + ("\u3994\u3786".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889) + index;
                        int i21 = (~"\u3994\u3786".length() | 0x15e46274) & 0x20b53110;
                        int length2 = "\u3994\u3786".length();
                        data[i20] = (byte) (left
                                >> (i21 + (length2 + 558960896 - (length2 | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"\u3994\u3786".length() | 0x7df43de4) & 0x3d300832)
                                + ("\u3994\u3786".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int i22 = ((~"\u3994\u3786".length() | 0x2aa0b538) & 0x8230514)
                                + ("\u3994\u3786".length() & 0x30024 | 0x801010e0);
                        int i23 = (~"\u3994\u3786".length() | 0xc3c2f477) & 0x2878811c;
                        int length3 = "\u3994\u3786".length();
                        int i24 = ~((length3 & 0x38b80309) + 276825601 - (length3 & 0x10800201));
                        int i25 = -i23;
                        data[-2009917962 - i22 - (~i22 | 0x883315f6) * 2 - 2 + index] = (byte) (((~i25 - i24) * 2
                                + (i24 + i25 + 1) ^ 0x38f887e2) & right);
                        int i26 = (((~"\u3994\u3786".length() | 0xbf552bf4) & 0x1a230910)
                                + ("\u3994\u3786".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16) + index;
                        Class<KeyValuePair> c = KeyValuePair.class;
                        int i27 = ~"\u3994\u3786".length();
                        int i28 = ClassKeyHasher.subtractNameLength(c, 0x4763fdfc | i27) + ("\u3994\u3786".length() & 0x2831c0e0);
                        int i29 = right >> (0x7cbdc0fa ^ ("\u3994\u3786".length() | 0x2831c0e0) - (i27 | 0x6f73fdfc) + i28
                                + ("\u3994\u3786".length() & 0x68940010 | 0x548c0012));
                        int i30 = (~"\u3994\u3786".length() | 0x5f73b59c) & 0x55c844a4;
                        int i31 = "\u3994\u3786".length() & 0x20884062 | 0xaa028042;
                        int i32 = -i30;
                        data[i26] = (byte) (i29 & (0xffcac419 ^ (~i32 & i31) - (i32 & ~i31)));
                        // Moves index past the four bytes just written, ready for the next
                        // block-phase test against limit.
                        index += 4;
                        i16 = ((~"\u3994\u3786".length() | 0xf5bfd72f) & 0x13002210)
                                + ("\u3994\u3786".length() & 0x2002010 | 0x21402);
                        i17 = -1824662634;
                        state = i16 ^ i17;
                        continue;
                    }
                // While round is below a computed bound, state routes back for another mixing
                // round; otherwise it moves on to the write-out.
                case 2093236949:
                    {
                        if (round < (((~"\u3994\u3786".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("\u3994\u3786".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            i13 = ((~"\u3994\u3786".length() | 0x4d5991b8) & 0x21320709)
                                    + ("\u3994\u3786".length() & 0x34222601 | 0x14002004);
                            i14 = -1287294623 - i13;
                            i15 = 1287294622;
                            state = (i13 & i15) * 2 + i14;
                            continue;
                        }
                        int i20 = ~"\u3994\u3786".length();
                        i16 = (0x4411012e & -1207265904 + i20 + (-i20 - 1 | 0x47f56a70))
                                + ("\u3994\u3786".length() & 0x4d110460 | 0x9000440);
                        i17 = 612868558;
                        state = i16 ^ i17;
                        continue;
                    }
                // Any state value not listed gets i11 from IntMulAdd and MulAddOps and falls through
                // to the shared update, instead of ending the loop.
                default:
                    {
                        int i20 = ~"\u3994\u3786".length();
                        int i21 = (0xed53ecfc | i20) + 45165696 - (i20 | 0xeff3ecfc);
                        i11 = IntMulAdd.addThenSubtractProduct(i21, 3,
                                -MulAddOps.multiplyAddSubtract(i21, -4, 1, "\u3994\u3786".length() & 0x2a00020 | 0x94020220), 1);
                        i12 = -361272203;
                        break;
                    }
            }
            // Every case that breaks rather than continues gets its next state here, as the XOR of
            // the i12 and i11 it set.
            state = i12 ^ i11;
        }
    }

    /**
     * Pairs are equal only when they are the same class and both fields match under
     * Objects.equals, so a subclass instance never equals a KeyValuePair, and null keys match only
     * null keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        KeyValuePair other = (KeyValuePair) obj;
        return Objects.equals(this.pairKey, other.pairKey) && Objects.equals(this.pairValue, other.pairValue);
    }

    /**
     * Uses the same two fields as equals, so equal pairs always have equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.pairKey, this.pairValue);
    }

    /**
     * Stores pairKey mapped to pairValue in the given object. JSONObject.put replaces any value
     * already held under the same key, so writing several pairs that share a key keeps only the
     * last one.
     */
    @Override // unnamed.JsonWritable
    public void writeTo(JSONObject json) throws JSONException {
        json.put(this.pairKey, this.pairValue);
    }
}
