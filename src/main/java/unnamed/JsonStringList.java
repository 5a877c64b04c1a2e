/*
 * Pairs a key with a list of strings and writes them into a JSONObject as one JSON array under
 * that key, as a JsonWritable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStringList implements JsonWritable {

    public final String key;
    public final List<String> values;

    public JsonStringList(String key, List<String> values) {
        this.key = key;
        // A null list becomes an empty ArrayList, so writeTo emits an empty array instead of
        // failing while iterating; a non-null list is kept by reference, so later changes to it
        // show in equals, hashCode and the output.
        if (values == null) {
            this.values = new ArrayList<>();
        } else {
            this.values = values;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JsonStringList that = (JsonStringList) o;
        // Equality checks the key and the list contents element by element, and hashCode uses the
        // same two fields, so equal instances hash alike.
        return Objects.equals(key, that.key) && Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, values);
    }

    @Override
    public void writeTo(JSONObject jsonObject) throws JSONException {
        JSONArray arr = new JSONArray();

        // Items keep their list order in the array, and null items are added as they are.
        for (String item : values) {
            arr.put(item);
        }

        // put replaces any value already stored under the same key in jsonObject.
        jsonObject.put(key, arr);
    }
}
