/*
 * Contract for supplying three key strings: primary, secondary and tertiary.
 */
package unnamed;

public interface ConfigKeys {
    String getPrimaryKey();

    String getSecondaryKey();

    String getTertiaryKey();
}
