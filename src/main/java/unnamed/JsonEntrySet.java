package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The evidence found on one app: the entries are written into one JSON object.
 */
public class JsonEntrySet {
    public final List<JsonWritable> entries = new ArrayList<>();

    public void addEntry(JsonWritable entry) {
        entries.add(entry);
    }

    /** The entries as one JSON object, or null when one of them cannot be written. */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (JsonWritable entry : entries) {
                entry.writeTo(jsonObject);
            }
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(entries, ((JsonEntrySet) o).entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries);
    }
}
