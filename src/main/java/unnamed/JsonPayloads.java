/*
 * Wraps the app's storage in a ProvisioningRecord and returns that record's JSON; JSONException
 * reaches the caller.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON of the app's provisioning keys.
 */
public final class JsonPayloads {
    private JsonPayloads() {
    }

    public static JSONObject toJson(AppContext appContext) throws JSONException {
        return new ProvisioningRecord(appContext.getStorage()).toJson();
    }
}
