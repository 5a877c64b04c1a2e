package unnamed;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every security module. A module runs its check through {@link #execute}, records what it
 * found with the record methods, and reports the resulting state; each report becomes a telemetry
 * event that the EventTracker queues.
 */
public abstract class BaseHandler implements SecurityModule {

    /** Computes the state of one check. */
    public interface ResultSupplier {
        ThreatState get();
    }

    public final EventTracker tracker;
    /** Findings recorded since the last reported state. */
    public final List<JsonWritable> items = new ArrayList<>();
    /** Diagnostics recorded since the last reported state. */
    public final List<JsonWritable> details = new ArrayList<>();

    public BaseHandler(EventTracker tracker) {
        this.tracker = tracker;
    }

    /** Runs the check and keeps its duration in milliseconds on the state. */
    public ThreatState execute(ResultSupplier supplier) {
        long start = System.currentTimeMillis();
        ThreatState state = supplier.get();
        state.setValue(System.currentTimeMillis() - start);
        return state;
    }

    /** A reaction that ends the app (null, 2 or 3) must be checked before the startup latch opens. */
    public boolean isCodeValid(Integer code) {
        return code == null || code == 2 || code == 3;
    }

    /** Sends the state with everything recorded since the last one. */
    public void reportState(String key, ThreatState state) {
        List<JsonWritable> found;
        List<JsonWritable> notes;
        synchronized (items) {
            items.add(new KeyValuePair(key, String.valueOf(!state.isIncomplete())));
            found = new ArrayList<>(items);
            notes = new ArrayList<>(details);
            items.clear();
            details.clear();
        }
        tracker.queueRequest(key, found, notes);
    }

    /** Sends the reaction code of an incomplete check. */
    public void writeCode(String key, Integer code) {
        List<JsonWritable> found = new ArrayList<>();
        found.add(new KeyValuePair(key, String.valueOf(code)));
        tracker.queueRequest(key, found, new ArrayList<>());
    }

    public void storeValue(String key, String value) {
        addItem(items, new KeyValuePair(key, value));
    }

    public void logMessage(String key, String message) {
        addItem(details, new KeyValuePair(key, message));
    }

    public void storeCertificate(String key, X509Certificate certificate) {
        addItem(items, new CertificateJsonElement(key, certificate));
    }

    public void recordSignatures(String key, List<String> values) {
        addItem(items, new JsonStringList(key, values));
    }

    public void recordHashes(String key, List<X509Certificate> certificates) {
        addItem(items, new CertificateChainAttribute(key, certificates));
    }

    private void addItem(List<JsonWritable> list, JsonWritable item) {
        synchronized (items) {
            list.add(item);
        }
    }
}
