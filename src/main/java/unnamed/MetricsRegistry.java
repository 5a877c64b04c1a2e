/*
 * Keeps named MetricCounter objects in a map, creating one on the first value for a key and
 * updating it after that. It writes them all out as one JSON object; toJson and the string-keyed
 * applyValue lock on the registry.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsRegistry {

    public final Map<String, MetricCounter> counters = new HashMap<>(15);

    public synchronized JSONObject toJson() throws JSONException {

        JSONObject result = new JSONObject();
        for (Map.Entry<String, MetricCounter> entry: counters.entrySet()) {
            result.put(
                    entry.getKey(),
                    entry.getValue()
                            .toJson()
            );
        }

        return result;
    }

    public final void applyValue(MetricCounter metricCounter,
                            MetricCounter.MetricType type, Long value) {
        // A null value calls the increment that takes no amount; otherwise the unboxed value is
        // passed.
        if (value != null) {
            metricCounter.increment(type, value.longValue());
        } else {
            metricCounter.increment(type);
        }
    }

    public synchronized void applyValue(String metricsKey, MetricCounter.MetricType type, Long value) {
        MetricCounter counter = counters.get(metricsKey);
        if (counter != null) {
            applyValue(counter, type, value);
        } else {
            // The first value for a key goes to the constructor as is, null included.
            counter = new MetricCounter(type, value);
            counters.put(metricsKey, counter);
        }
    }

}
