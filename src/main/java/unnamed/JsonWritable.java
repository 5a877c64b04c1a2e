/*
 * Lets an object add its own entries to a supplied JSONObject.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable {
    void writeTo(JSONObject object) throws JSONException;
}
