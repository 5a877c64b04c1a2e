package unnamed;

/**
 * A String store: reads a value by its key name, writes one, and tells whether one is stored.
 */
public interface StringTransform {
    String transform(String key);

    void store(String key, String value);

    boolean hasKey(String key);
}
