/*
 * A FrameLayout whose subtree is shown to or hidden from accessibility services based on callbacks
 * from an AccessibilityMonitor. Every constructor calls initAccessibility, which hides the subtree
 * and then looks up the AccessibilityManager and a monitor for it. While the view is attached to a
 * window, it is registered with that monitor. The monitor's update() calls are posted through the
 * handler to setAccessibilityEnabled. The view therefore stays hidden until a callback passes
 * true.
 */
package com.zallador.talsec_security.security.api;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

import unnamed.AccessibilityMonitor;
import unnamed.IntAddSub;
import unnamed.MulAddOps;
import unnamed.SubAddOps;
import unnamed.UpdateCallback;

public class TalsecView extends FrameLayout implements UpdateCallback {
    /**
     * Set only when the context returns an AccessibilityManager. Otherwise it stays null, and the
     * attach and detach hooks skip registration.
     */
    public AccessibilityMonitor accessibilityMonitor;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the view, and update() posts its changes there.
     */
    public final Handler handler = new Handler();

    public TalsecView(Context context) {
        super(context);
        initAccessibility();
    }

    // Decodes the given bytes in place with the key.
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuffer = null;
        int tailOffset = 0;
        int offset = 0;
        int remaining = 0;
        // Works as a state machine. Each pass turns state into a case key with the arithmetic
        // below, each case sets state to choose the next case, and only the case that returns ends
        // the loop.
        int state = -894652659;
        byte[] buffer = null;
        while (true) {
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = shifted + highBits - (shifted & highBits);
            int mixed = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
            // Fallback for the next pass, used by any case that leaves state unchanged.
            state = -34715366;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                // Rewrites one key byte at an index derived from buffer.length and tailOffset. It
                // mixes in the key byte at buffer.length - tailOffset, because (n ^ ~m) + 2 * (m |
                // n) + 1 equals n + m with m = -tailOffset.
                case -1970406716:
                    {
                        int length = buffer.length;
                        int negOffset = 0 - tailOffset;
                        int inverted = ~negOffset;
                        int index = (length | negOffset) - (0x23ed3929 & inverted & length)
                                + ((negOffset | 0x23ed3929) & length);
                        byte current = keyBuffer[index];
                        int nextLength = buffer.length;
                        byte next = keyBuffer[(nextLength ^ inverted) + (negOffset | nextLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBuffer[index] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negated)) - (byte) (next ^ negated));
                        continue;
                    }
                // Handles one whole 4-byte group. For offset 4 the three index expressions give 5,
                // 6 and 7. Key and data bytes at those positions are packed into words with byte
                // offset lowest, combined, and written back lowest byte first.
                case -1882653318:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int index1 = IntAddSub.addThenSubtract(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBuffer[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (0xe56f6087 | ~dataMid)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataWord = (dataLow + dataUpper - (dataLow & dataUpper) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1, and 1 >>> 31
                        // makes the shift amount zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Equals offset + 4, since x ^ y plus twice x & y is x + y.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = 0 - buffer.length % 4;
                        long current = offset;
                        // The length rounded down to a multiple of 4. For 10 bytes this limit is
                        // 8, so groups start only at 0 and 4.
                        long limit = (length ^ negTail) + (length & negTail) * 2;
                        // A negative comparison result has its top bit set, so more is 1 only
                        // while offset < limit.
                        int more = 1 & (current < limit ? -1 : current == limit ? 0 : 1) >>> 31;
                        state = more != 0 ? 196573321 : 145880015;
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = buffer.length;
                        int negRemaining = 0 - remaining;
                        // The index is buffer.length - remaining.
                        double keyValue = (byte) keyBuffer[(length ^ negRemaining) + (length & negRemaining) * 2];
                        // The NaN comparison always yields 1, so flag stays 1 and state becomes
                        // -34715366.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailOffset = remaining;
                        continue;
                    }
                // Handles one trailing byte. The data and key bytes are read at buffer.length -
                // tailOffset, combined, and written back through the helper-computed index.
                case 614184219:
                    {
                        int length = buffer.length;
                        int negOffset = 0 - tailOffset;
                        int partial = MulAddOps.multiplyAddSubtract(negOffset, -4, 1, length);
                        int dataLength = buffer.length;
                        byte dataByte = buffer[(dataLength ^ negOffset) + (dataLength & negOffset) * 2];
                        int keyLength = buffer.length;
                        int position = 0 - negOffset;
                        byte keyByte = keyBuffer[(~position & keyLength) * 2 - (keyLength ^ position)];
                        buffer[SubAddOps.subtractAndAdd(0, length & 2 | partial, negOffset * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants cover complementary bits and sum to -1, so (c | t) +
                        // (~c | t) equals t - 1. For tailOffset 3 this gives 2.
                        remaining = (0xebda5001 | tailOffset) + (0x1425affe | tailOffset);
                        long current = tailOffset;
                        long limit = 2;
                        // Stops once tailOffset < 2, so with 3 trailing bytes the cases run for
                        // tailOffset 3, 2 and 1.
                        int done = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = done != 0 ? 196573321 : 1298988808;
                        if (done != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Set-up step. flag drops to 0 when length - length % 4 is not positive,
                        // e.g. a 3-byte input with no whole group. It then binds the buffers and
                        // starts at offset 0.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length ^ tail) - (~length & tail) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // remaining counts the bytes after the last whole group. Zero leaves done
                        // at 0, and the break leads to the tail-free path.
                        remaining = buffer.length % 4;
                        long current = remaining;
                        long limit = 1;
                        int done = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = done != 0 ? 196573321 : 1298988808;
                        if (done != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // A key that matches no case falls back to this state.
                    state = 196573321;
                    continue;
            }
            // Reached only through a break out of the switch.
            state = -518432968;
        }
    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        AccessibilityMonitor accessibilityMonitor = this.accessibilityMonitor;
        if (accessibilityMonitor != null) {
            // Registration lets the monitor call update() while the view is on screen. The
            // matching removal on detach stops callbacks to a detached view.
            accessibilityMonitor.addListener(this);
        }
        super.onAttachedToWindow();
    }

    @Override // android.view.View
    public void onDetachedFromWindow() {
        AccessibilityMonitor accessibilityMonitor = this.accessibilityMonitor;
        if (accessibilityMonitor != null) {
            accessibilityMonitor.removeListener(this);
        }
        super.onDetachedFromWindow();
    }

    public final void enableAccessibility() {
        // AUTO lets the system decide whether the view is exposed.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
    public final void initAccessibility() {
        byte[] serviceName = {};
        byte[] serviceKey = {};
        // Decodes the service name in place. Its bytes then name the system service whose result
        // is cast to AccessibilityManager.
        decodeBytes(serviceName, serviceKey);
        final AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(new String(serviceName, StandardCharsets.UTF_8).intern());
        // Hidden before the monitor is fetched, so the view starts hidden even when no manager is
        // returned.
        hideFromAccessibility();
        if (accessibilityManager != null) {
            this.accessibilityMonitor = AccessibilityMonitor.getInstance(accessibilityManager, getContext());
        }
    }

    public TalsecView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAccessibility();
    }

    /**
     * true restores AUTO importance. false hides this view together with its descendants.
     */
    public final void setAccessibilityEnabled(boolean isAccessibilityEnabled) {
        if (isAccessibilityEnabled) {
            enableAccessibility();
        } else {
            hideFromAccessibility();
        }
    }

    public TalsecView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initAccessibility();
    }

    public TalsecView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initAccessibility();
    }
    public final void hideFromAccessibility() {
        // NO_HIDE_DESCENDANTS removes this view and its whole subtree from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override // unnamed.UpdateCallback
    public void update(boolean servicesAllowed) {
        // Posting moves the change onto the handler's thread, so a callback from another thread
        // never touches the view directly. The lambda keeps the flag value passed at call time.
        this.handler.post(() -> setAccessibilityEnabled(servicesAllowed));
    }
}
