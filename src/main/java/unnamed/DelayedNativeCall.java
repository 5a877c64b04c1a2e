/*
 * Schedules a native call: each accepted int code is passed to FullNatives.INSTANCE.x on the main
 * thread's looper after DELAY_MS (8000 ms), and accept returns at once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.zallador.talsec_security.security.FullNatives;

import java.util.function.IntConsumer;

public class DelayedNativeCall implements IntConsumer {
    public static final int DELAY_MS = 8000;

    @Override
    public void accept(int code) {

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            FullNatives.INSTANCE.x(code);
        }, DELAY_MS);
    }
}
