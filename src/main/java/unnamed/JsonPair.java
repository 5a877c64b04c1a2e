/*
 * Writes one named JSON object into a target object under its key, and uses an empty object when
 * the value given is null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPair implements JsonWritable {

    public final String key;

    public final JSONObject value;

    public JsonPair(String key, JSONObject value) {
        this.key = key;
        if (value == null) {
            this.value = new JSONObject();
        } else {
            this.value = value;
        }
    }

    @Override
    public void writeTo(JSONObject jsonObject) throws JSONException {
        // JSONObject.put replaces any entry already stored under the same key.
        jsonObject.put(key, value);
    }
}
