package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.zallador.talsec_security.security.FullNatives;

public class DelayedNativeCall implements IntCallback {
    public static final int DELAY_MS = 8000;

    @Override
    public void accept(int value) {

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            FullNatives.ࠈؾ.x(value);
        }, 8000L);
    }
}
