/*
 * Base for checks that push results to a ThreatCallback. apply reports the callback's current
 * status code, then reports the ThreatState under a decoded label. An incomplete state
 * additionally writes the code, and a partial state additionally reports an error. The two flags
 * are tested independently, so a state that is both gets both. The defaults report neither enabled
 * nor active unless a subclass overrides them.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class SecurityCheck extends BaseHandler {
   public static final String TAG;
   /**
    * Receives the reports and also supplies the status whose code is read again at each use in
    * apply.
    */
   public final ThreatCallback callback;

   static {
      // The tag bytes are decoded in place and read as UTF-8 before interning.
      byte[] encoded = {};
      decode(encoded, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      TAG = new String(encoded, charset).intern();
   }

   public SecurityCheck(EventTracker tracker, ThreatCallback callback) {
      super(tracker);
      this.callback = callback;
   }

   @Override
   public boolean isEnabled() {
      return false;
   }

   @Override
   public boolean isActive() {
      return false;
   }

   public void apply(ThreatState state) {
      this.callback.reportCode(callback.getStatus().getCode());
      byte[] stateEncoded = {};
      decode(stateEncoded, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      this.reportState(new String(stateEncoded, charset).intern(), state);
      if (state.isIncomplete()) {
         byte[] codeEncoded = {};
         decode(codeEncoded, new byte[]{});
         this.writeCode(new String(codeEncoded, charset).intern(), callback.getStatus().getCode());
      }

      if (state.isPartial()) {
         Integer code = callback.getStatus().getCode();
         byte[] errorEncoded = {};
         decode(errorEncoded, new byte[]{});
         callback.reportError(code, new String(errorEncoded, charset).intern());
      }
   }

   // Decodes the data array in place using the key array.
   private static void decode(byte[] data, byte[] key) {
      byte[] source = data;
      byte[] keyBytes = null;
      int remainder = 0;
      int offset = 0;
      int tail = 0;
      // A switch inside an endless loop is steered by state; each pass turns state into a
      // selector, and the loop ends only at the returning case.
      int state = 1180709023;
      byte[] target = null;
      while (true) {
         int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
         int shifted = state >>> 8;
         int flag = 1;
         int mixed = IntAddSub.addAll(shifted, high, 1, -1 - shifted | -1 - high);
         int selector = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
         switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
            case -2000520841: {
               // Loads the key byte at length - remainder; the NaN comparison always gives 1, so
               // flag is never cleared, and tail takes remainder.
               int length = target.length;
               int back = 0 - (0 - remainder);
               double value = (byte) keyBytes[(length & ~back) * 2 - (length ^ back)];
               if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                  flag = 0;
               }
               state = flag != 0 ? 1565752577 : 1621215041;
               if (flag == 0) {
                  state = -1164716566;
               }
               tail = remainder;
               continue;
            }
            case -870579640: {
               // While offset is a multiple of four, index3 reduces to offset + 3 and index2 to
               // offset + 2.
               int index3 = offset - 1 - (offset | 0xfffffffc);
               byte keyTop = (byte) keyBytes[index3];
               int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
               int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
               int keyByte2 = keyBytes[index2] & 0xff;
               int keyMid = keyByte2 * (~keyByte2 & 0x10000);
               int keyUpper = ~((keyHigh | (~keyMid | 0xb46b5cf6)) - (keyMid & 0xb46b5cf6 | keyHigh));
               int index1 = IntAddSub.addThenSubtract(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
               int keyByte1 = keyBytes[index1] & 0xff;
               int keyLow = keyByte1 * (~keyByte1 & 0x100);
               int keyByte0 = keyBytes[offset] & 0xff;
               // The key bytes are combined by OR into a little-endian word, since a + b - (a & b)
               // is a | b and (x & ~k) + k is x | k.
               int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
               byte dataTop = (byte) target[index3];
               int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
               int dataByte2 = target[index2] & 0xff;
               int dataMid = dataByte2 * (~dataByte2 & 0x10000);
               int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataHigh));
               int dataByte1 = target[index1] & 0xff;
               int dataLow = dataByte1 * (~dataByte1 & 0x100);
               int dataPartial = IntAddSub.addAll(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
               int dataWord = dataPartial - 1 - (~(target[offset] & 0xff) | dataPartial);
               double keyValue = keyWord;
               int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
               // (s ^ C) + 2*(s & C) equals s + C, so a fixed constant is added to the key word
               // with int wraparound.
               int salted = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
               // The salted key word is XORed with the data word, then stored back low byte first.
               int word = salted + dataWord - (salted & dataWord) * 2;
               target[offset] = (byte) word;
               target[index1] = (byte) (word >>> 8);
               target[index2] = (byte) (word >>> 16);
               target[index3] = (byte) (word >>> 24);
               // Advances offset by exactly 4.
               offset = (offset ^ 4) + (offset & 4) * 2;
               int length = target.length;
               int trailing = PaddingMath.paddingFor(target.length, 4, 0, 0);
               long position = offset;
               // limit works out to length - trailing, the end of the last full block.
               long limit = (length & ~trailing) * 2 - (length ^ trailing);
               if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                  state = 1910359311;
                  continue;
               }
               break;
            }
            case -97532338: {
               // remainder counts the bytes left after full blocks, from 0 to 3.
               remainder = target.length % 4;
               long position = remainder;
               long limit = 1;
               int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
               state = below != 0 ? 986083301 : 1621215041;
               if (below != 0) {
                  continue;
               }
               state = -1138188205;
               continue;
            }
            case 298177592: {
               // The key byte at slot is replaced by the byte-wrapped sum of itself and another
               // key byte, since (p ^ c) + 2*(p & c) equals p + c.
               int length = target.length;
               int negTail = 0 - tail;
               int slot = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(negTail, -4, 1, length), negTail * 3, 1);
               byte current = keyBytes[slot];
               int lengthAgain = target.length;
               int tailBack = 0 - negTail;
               int merged = tailBack | lengthAgain;
               byte previous = keyBytes[IntMulAdd.addThenSubtractProduct(tailBack, 2, merged, lengthAgain ^ tailBack ^ merged)];
               keyBytes[slot] = (byte) ((byte) (previous ^ current) + (byte) ((byte) 2 * (byte) (previous & current)));
               state = 1565752577;
               continue;
            }
            case 373627814:
               return;
            case 975213712: {
               // XORs the byte at length - tail with the key byte at the same index. remainder
               // becomes tail - 1, e.g. 3 gives 2, and tail is compared with 2 to pick the next
               // state.
               int length = target.length;
               int negTail = 0 - tail;
               int currentLength = target.length;
               int inverted = ~negTail;
               byte current = target[(currentLength | negTail) - (0xd8e528c6 & inverted & currentLength) + ((0xd8e528c6 | negTail) & currentLength)];
               int keyIndexLength = target.length;
               byte keyByte = keyBytes[(keyIndexLength ^ inverted) + (keyIndexLength | negTail) * 2 + 1];
               target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) current)
                     + (byte) ((byte) 2 * (byte) (~keyByte & current)));
               remainder = ~tail + tail * 2;
               long position = tail;
               long limit = 2;
               int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
               state = below != 0 ? 986083301 : 1621215041;
               if (below != 0) {
                  continue;
               }
               state = -1138188205;
               continue;
            }
            case 1548321255: {
               // length - length % 4 is the full-block bound, e.g. 7 gives 4; when it is zero,
               // flag is cleared and block processing is not selected.
               int length = data.length;
               int rest = 0 - (0 - data.length % 4);
               if ((length & ~rest) - (~length & rest) <= 0) {
                  flag = 0;
               }
               if (flag != 0) {
                  state = 1910359311;
               } else {
                  state = 1621215041;
               }
               // keyBytes refers to the caller's key array, so the key-byte updates alter it.
               keyBytes = key;
               target = source;
               offset = 0;
               continue;
            }
            default:
               break;
         }
         state = 1621215041;
      }
   }
}
