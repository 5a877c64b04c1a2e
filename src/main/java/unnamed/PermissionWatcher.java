package unnamed;

import android.content.Context;
import android.view.InputEvent;
import android.view.MotionEvent;

/**
 * Input check (SecurityFacade.handleInputEvent): a touch that reached the app through a window that another
 * window covered, wholly or in part (an overlay, as in tapjacking). It has no ThreatCallback, so a hit is only
 * reported to telemetry and returned to the app.
 */
public class PermissionWatcher extends BaseHandler {

    public PermissionWatcher(EventTracker tracker, Context context) {
        super(tracker);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void initialize(Context context) {

    }

    /** True when the event came through an obscured window: the app should not act on it. */
    public boolean check(InputEvent event) {
        boolean obscured = event instanceof MotionEvent && (((MotionEvent) event).getFlags()
                & (MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0;
        if (obscured) {
            reportState(ConnectionHandler.defaultKey, new ThreatState(false, true, true));
        }
        return obscured;
    }
}
