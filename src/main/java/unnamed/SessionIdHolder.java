/*
 * Lazily creates one random UUID string and returns that same value to every later caller.
 */
package unnamed;

import java.util.UUID;

public class SessionIdHolder {

    public static volatile String sessionId = null;

    public static String getSessionId() {
        // The volatile field plus a second null check under the lock mean that concurrent first
        // callers all get the same id.
        if (sessionId == null) {
            synchronized (SessionIdHolder.class) {
                if (sessionId == null) {
                    sessionId = UUID.randomUUID().toString();
                    return sessionId;
                }
            }
        }
        return sessionId;
    }
}
