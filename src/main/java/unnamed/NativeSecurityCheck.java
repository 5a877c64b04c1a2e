/*
 * Runs an installer-origin check and a native check for the app described by an ApiDescriptor, and
 * reports both as a ThreatState. runChecks wraps buildResult in execute and hands it to the
 * inherited schedule. buildResult tests the installer package name against built-in and configured
 * prefixes and passes that outcome to setEnabled. It then asks Natives for a verdict tied to two
 * random bytes. A failing check records its evidence through storeValue under a label string that,
 * like every literal here, is held as bytes and restored by decode before use.
 */
package unnamed;

import android.content.Context;

import com.zallador.talsec_security.security.Natives;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

public class NativeSecurityCheck extends AbstractPreference {
   public static final String FIRST_TAG;
   public static final String SECOND_TAG;
   /**
    * Supplies the installer package name and the allowed-installer prefixes read by both checks.
    */
   public final ApiDescriptor appConfig;

   static {
      // Each tag is decoded in place, then read as UTF-8; intern makes equal decoded strings share
      // one instance.
      byte[] firstEncoded = {};
      decode(firstEncoded, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      FIRST_TAG = new String(firstEncoded, charset).intern();
      byte[] secondEncoded = {};
      decode(secondEncoded, new byte[]{});
      SECOND_TAG = new String(secondEncoded, charset).intern();
   }

   /**
    * Reports active unconditionally, unlike isEnabled, which depends on session status.
    */
   @Override
   public boolean isActive() {
      return true;
   }

   public NativeSecurityCheck(EventTracker tracker, BitBuffer buffer, ThreatCallback callback, ApiDescriptor config) {
      super(tracker, buffer, callback);
      this.appConfig = config;
   }

   @Override
   public void initialize(Context context) {
      this.runChecks(context);
   }

   /**
    * Enabled state is derived from the inherited session's current status code as judged by
    * isCodeValid, not from a field in this class.
    */
   @Override
   public boolean isEnabled() {
      return this.isCodeValid(session.getStatus().getCode());
   }

   /**
    * Runs the same installer test as buildResult but leaves the enabled flag alone; a rejection is
    * still recorded through storeValue.
    */
   public final boolean hasAllowedInstaller() {
      return this.isAllowedInstaller(this.appConfig.getInstallerPackageName());
   }

   public final boolean startsWithPrefix(String value, String prefix) {
      return value.startsWith(prefix);
   }

   /**
    * Accepts the installer when it starts with either decoded built-in prefix or any configured
    * prefix. For example, with installer "com.x.store" and allowed list ["com.x"],
    * anyConfiguredMatch becomes true, the method returns true and nothing is stored.
    */
   public final boolean isAllowedInstaller(String installerPackageName) {
      String installer = installerPackageName;
      // A null installer is replaced by a decoded fallback string, so startsWith is never called
      // on null.
      if (installer == null) {
         byte[] fallbackEncoded = {};
         decode(fallbackEncoded, new byte[]{});
         Charset charset = StandardCharsets.UTF_8;
         installer = new String(fallbackEncoded, charset).intern();
      }
      byte[] firstEncoded = {};
      decode(firstEncoded, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      boolean firstMatch = installer.startsWith(new String(firstEncoded, charset).intern());
      byte[] secondEncoded = {};
      decode(secondEncoded, new byte[]{});
      boolean secondMatch = installer.startsWith(new String(secondEncoded, charset).intern());

      // The loop uses |= with no early exit, so every configured prefix is tested; an empty list
      // leaves this false and only the two built-in prefixes can admit the installer.
      boolean anyConfiguredMatch = false;
      for (String allowedInstaller : this.appConfig.getAllowedInstallers()) {
         anyConfiguredMatch |= installer.startsWith(allowedInstaller);
      }

      boolean allowed = firstMatch || secondMatch || anyConfiguredMatch;
      // Only rejections are recorded, and the stored value is the installer after any null
      // fallback was applied.
      if (!allowed) {
         byte[] recordEncoded = {};
         decode(recordEncoded, new byte[]{});
         Charset recordCharset = StandardCharsets.UTF_8;
         this.storeValue(new String(recordEncoded, recordCharset).intern(), installer);
      }

      return allowed;
   }

   /**
    * Two independent random bytes are sent to Natives.i together with the allowed installers
    * encoded by encodeNames using those bytes. The same pair is passed to extractResult to read
    * the answer. A null finding means the check passes.
    */
   public final boolean checkNatives(Context context) {
      Random random = Random.Default;
      byte firstByte = ArraysKt.first(random.nextBytes(1));
      byte secondByte = ArraysKt.first(random.nextBytes(1));
      byte[] answer = Natives.INSTANCE.i(context, encodeNames(this.appConfig.getAllowedInstallers(), firstByte, secondByte), firstByte, secondByte);
      byte[] resultEncoded = {};
      decode(resultEncoded, new byte[]{});
      Charset charset = StandardCharsets.UTF_8;
      String finding = extractResult(answer, firstByte, secondByte, new String(resultEncoded, charset).intern());
      // A non-null finding is stored under a decoded label and the check fails.
      if (finding != null) {
         byte[] recordEncoded = {};
         decode(recordEncoded, new byte[]{});
         this.storeValue(new String(recordEncoded, charset).intern(), finding);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Called from initialize; the result is produced inside the executed task rather than returned
    * here.
    */
   public void runChecks(Context context) {
      super.schedule(execute(() -> buildResult(context)));
   }

   /**
    * Order matters: the installer result is computed and given to setEnabled before the native
    * check runs, so the enabled flag never depends on the native outcome. The third ThreatState
    * argument is always true.
    */
   public final ThreatState buildResult(Context context) {
      boolean installerAllowed = isAllowedInstaller(this.appConfig.getInstallerPackageName());
      this.setEnabled(installerAllowed);
      boolean nativeCheckPassed = this.checkNatives(context);
      return new ThreatState(installerAllowed, nativeCheckPassed, true);
   }

   // Decodes the data array in place using the key array.
   private static void decode(byte[] data, byte[] key) {
      byte[] source = data;
      byte[] keyBytes = null;
      int tail = 0;
      int offset = 0;
      int remainder = 0;
      // Works as a state machine: each pass derives a switch selector from state, each case sets
      // the next state, and only the case that returns ends the loop. Cases that break, and
      // unmatched selectors, fall through to the bottom reset.
      int state = 1516727821;
      byte[] target = null;
      while (true) {
         int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
         int shifted = state >>> 8;
         int mixed = IntAddSub.addThenSubtract(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
         int adjusted = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
         int flag = 1;
         switch (~adjusted + (adjusted | 1) * 2 ^ 0x3962f1ef) {
            case -1896910703: {
               // slot is length - tail; the key byte there is replaced by the byte-wrapped sum of
               // itself and another key byte, because 2*(p|c) - (p^c) equals p + c.
               int length = target.length;
               int negTail = 0 - tail;
               int slot = (length ^ negTail) + (length & negTail) * 2;
               byte current = keyBytes[slot];
               int lengthAgain = target.length;
               int tailBack = 0 - negTail;
               int merged = tailBack | lengthAgain;
               byte previous = keyBytes[IntMulAdd.addThenSubtractProduct(tailBack, 2, merged, lengthAgain ^ tailBack ^ merged)];
               keyBytes[slot] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
               state = -746753280;
               continue;
            }
            case -1725904394: {
               // remainder is the count of bytes past the last full 4-byte block; a value below 1
               // means there are none.
               remainder = target.length % 4;
               long position = remainder;
               long limit = 1;
               if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                  state = -458924450;
                  continue;
               }
               break;
            }
            case -1399959314: {
               // Handles one 4-byte block at offset: the key bytes and the data bytes at these
               // four indices are each assembled into a little-endian word.
               int index3 = IntAddSub.addThenSubtract(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
               byte keyTop = (byte) keyBytes[index3];
               int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
               int before = offset - 1;
               int index2 = before - (offset | 0xfffffffd);
               int keyByte2 = keyBytes[index2] & 0xff;
               int keyMid = keyByte2 * (~keyByte2 & 0x10000);
               int keyUpper = IntAddSub.addAll(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
               int index1 = before - (offset | 0xfffffffe);
               int keyByte1 = keyBytes[index1] & 0xff;
               int keyLow = keyByte1 * (~keyByte1 & 0x100);
               int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
               int keyByte0 = keyBytes[offset] & 0xff;
               int keyWord = IntAddSub.addAll(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
               byte dataTop = (byte) target[index3];
               int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
               int dataByte2 = target[index2] & 0xff;
               int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
               int dataByte1 = target[index1] & 0xff;
               int dataLow = dataByte1 * (~dataByte1 & 0x100);
               int dataPartial = ~((~dataLow | 0x3652d953 | dataUpper) - (dataLow & 0x3652d953 | dataUpper));
               int dataByte0 = target[offset] & 0xff;
               int dataWord = ~((~dataPartial | 0x557285b4 | dataByte0) - (dataPartial & 0x557285b4 | dataByte0));
               double keyValue = keyWord;
               // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is 0, and
               // keyWord is not shifted.
               int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
               int salted = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
               // salted + dataWord - 2*(salted & dataWord) is salted XOR dataWord; the result is
               // written back low byte first.
               int word = salted + dataWord - (salted & dataWord) * 2;
               target[offset] = (byte) word;
               target[index1] = (byte) (word >>> 8);
               target[index2] = (byte) (word >>> 16);
               target[index3] = (byte) (word >>> 24);
               // (offset ^ 4) + (offset & 4)*2 equals offset + 4, the start of the next block.
               offset = (offset ^ 4) + (offset & 4) * 2;
               int length = target.length;
               int rest = 0 - target.length % 4;
               long position = offset;
               long limit = SubAddOps.subtractAndAdd(0, length & 2 | MulAddOps.multiplyAddSubtract(rest, -4, 1, length), rest * 3, 1);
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
            case 180635757: {
               // The test on the next line computes length + rest, which is length rounded down to
               // a multiple of four, e.g. 10 gives 8. Zero means there is no full block, so flag
               // is cleared and a different next state is chosen.
               int length = data.length;
               int rest = 0 - data.length % 4;
               if ((length ^ ~rest) + (length | rest) * 2 + 1 <= 0) {
                  flag = 0;
               }
               state = flag != 0 ? -1605440657 : -365117735;
               if (flag == 0) {
                  state = -169475207;
               }
               // keyBytes aliases key, so later writes to keyBytes also change the caller's array.
               keyBytes = key;
               target = source;
               offset = 0;
               continue;
            }
            case 511524454: {
               // The byte at length - tail is XORed with the key byte at the same index, since k -
               // c + 2*(~k & c) equals k ^ c.
               int length = target.length;
               int negTail = 0 - tail;
               int tailBack = 0 - negTail;
               int currentLength = target.length;
               byte current = target[(currentLength | negTail) * 2 - (currentLength ^ negTail)];
               int keyIndexLength = target.length;
               byte keyByte = keyBytes[(negTail ^ keyIndexLength) + (keyIndexLength & negTail) * 2];
               target[(length ^ tailBack) - (~length & tailBack) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                     + (byte) ((byte) 2 * (byte) (~keyByte & current)));
               remainder = IntMulAdd.multiplyThenAdd(tail, 3, ~tail * 2, 1);
               long position = tail;
               long limit = 2;
               if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                  state = -458924450;
                  continue;
               }
               break;
            }
            case 961838909: {
               int length = target.length;
               int negRemainder = 0 - remainder;
               double value = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
               // The NaN comparison leaves the ternary at 1, so flag is never cleared here; tail
               // then takes remainder to start trailing-byte handling.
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
