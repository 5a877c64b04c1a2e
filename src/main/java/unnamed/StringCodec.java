package unnamed;

/**
 * Encodes a string, e.g. the digest of a telemetry body into its cryptogram.
 */
public interface StringCodec {
    String getCryptogram(String value);
}
