package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the reports and events: the app's identity, and whether a token goes with them.
 */
public class DeviceInfoBase {
    public final AppContext appContext;
    public final boolean hasToken;

    public DeviceInfoBase(AppContext appContext, boolean hasToken) {
        this.appContext = appContext;
        this.hasToken = hasToken;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("endpoint", appContext.getEndpoint());
        json.put("deviceId", appContext.getDeviceId());
        json.put("hasToken", hasToken);
        return json;
    }
}
