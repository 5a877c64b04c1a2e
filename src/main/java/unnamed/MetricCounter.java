/*
 * Keeps a running total per metric type in an EnumMap, which the constructor seeds with the given
 * value or with one. Both increment and toJson lock the counter, so a snapshot sees whole merges
 * only.
 */
package unnamed;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts one metric by type: each increment adds an amount, or one.
 */
public final class MetricCounter {
    public enum MetricType {
    }

    public final Map<MetricType, Long> values = new EnumMap<>(MetricType.class);

    public MetricCounter(MetricType type, Long value) {
        if (value != null) {
            increment(type, value.longValue());
        } else {
            increment(type);
        }
    }

    public synchronized void increment(MetricType type, long amount) {
        // merge stores the amount for a type not yet seen, and otherwise adds it to the total: 3
        // then 4 gives 7.
        values.merge(type, amount, Long::sum);
    }

    public void increment(MetricType type) {
        increment(type, 1L);
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<MetricType, Long> entry : values.entrySet()) {
            json.put(entry.getKey().name(), entry.getValue());
        }
        return json;
    }
}
