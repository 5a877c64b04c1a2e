/*
 * A security check that can be initialized with a context and queried for its active and enabled
 * status.
 */
package unnamed;

import android.content.Context;

public interface SecurityModule {
    void initialize(Context context);

    boolean isActive();

    boolean isEnabled();
}
