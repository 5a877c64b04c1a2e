package unnamed;

/**
 * The library's security configuration: reaction codes, expiry, update settings, the client's
 * lists, the telemetry connection, the cryptogram key and the secrets payload. A fetched
 * configuration update is installed into it as an {@link Installer}.
 */
public interface SettingsProvider extends Installer {
    IntegerSettings getCounters();

    ExpiryInfo getExpiryInfo();

    UpdateSettings getUpdateSettings();

    StringLists getStringLists();

    ConnectionInfo getConnection();

    KeyInfo getKeyInfo();

    Object getResponseMeta();

    String getName();

    /** The reaction code of a detected threat: 0 nothing, 1 broadcast, 2 broadcast then end the app, else end the app. */
    interface IntegerSettings {
        Integer getCode();
    }

    interface ExpiryInfo {
        Long getExpiryDate();

        String[] getTokens();
    }

    interface StringLists {
        String[] getAllowedHosts();

        String[] getRequiredScopes();

        String[] getExcludedPaths();
    }

    interface UpdateSettings {
        Long getUpdateTimeoutPeriodInMillis();

        String getUpdateEndpoint();
    }

    interface ConnectionInfo {
    }

    interface KeyInfo {
    }
}
