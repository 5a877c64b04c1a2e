package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * The user's consent, kept in the preferences under the name of its state; PENDING while none is kept.
 */
public final class ConsentManager {

    public enum ConsentState {
        GRANTED,
        PENDING,
        DENIED,
        REVOKED
    }

    public static final String STATE_KEY;

    static {
        byte[] keyBytes = {-1, -1, -1, -1};
        SecurePreferences.mixBytes(keyBytes, new byte[]{92, 18, -114, -99});
        STATE_KEY = new String(keyBytes, StandardCharsets.UTF_8).intern();
    }

    public final SecurePreferences store;

    public ConsentManager(Context context) {
        this.store = new SecurePreferences(context);
    }

    public ConsentState getState() {
        String state = store.transform(STATE_KEY);
        return state == null ? ConsentState.PENDING : ConsentState.valueOf(state);
    }
}
