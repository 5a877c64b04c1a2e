/*
 * Holds one parsed configuration object and its version. Both are loaded from a private
 * SharedPreferences file at construction and replaced together by install. Each getter builds its
 * answer from the object current at call time. The static helpers fall back to a StringConstants2
 * value, or to null, when a field is missing or JSON null. getInstance shares one registry, which
 * ServiceLocator hands out as ConfigKeys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration: the build-time constants of {@link StringConstants2}, overridden by
 * the configuration last installed from a RemoteConfigHandler. An installed configuration is a JSON
 * object whose fields are named after the getters they feed (see the getters below); it is kept in
 * SharedPreferences, so it survives a restart. Every getter reads the current configuration, so an
 * install is visible at once.
 */
public final class SettingsRegistry implements SettingsProvider, ConfigKeys {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built registry to
     * other threads.
     */
    public static volatile SettingsRegistry instance;

    public static final String PAYLOAD = "payload";
    public static final String VERSION = "version";

    public final SharedPreferences preferences;
    /**
     * Replaced whole by install and never edited in place, so a getter that reads it once works on
     * one consistent configuration.
     */
    public volatile JSONObject installed;
    public volatile String version;

    public SettingsRegistry(Context context) {
        preferences = context.getSharedPreferences(SettingsRegistry.class.getName(), Context.MODE_PRIVATE);
        JSONObject stored;
        // A payload that was never stored parses as "{}", so every getter returns its fallback.
        try {
            stored = new JSONObject(preferences.getString(PAYLOAD, "{}"));
        } catch (JSONException e) {
            // A stored payload that no longer parses is treated as empty, instead of failing
            // construction.
            stored = new JSONObject();
        }
        installed = stored;
        // null until the first install.
        version = preferences.getString(VERSION, null);
    }

    /**
     * Only the first caller's context is used to open the preferences file; later contexts are
     * ignored.
     */
    public static SettingsRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsRegistry.class) {
                if (instance == null) {
                    instance = new SettingsRegistry(context);
                }
            }
        }
        return instance;
    }

    /** Installs a fetched configuration (a JSON object) under the version it was offered as. */
    @Override
    public void install(String payload, String version, Context context) throws Exception {
        // Parsing first means a malformed payload throws JSONException before anything is written,
        // leaving the stored and in-memory configuration as they were.
        JSONObject config = new JSONObject(payload);
        // apply persists in the background; the fields below take effect at once, whether or not
        // the write has finished.
        preferences.edit().putString(PAYLOAD, payload).putString(VERSION, version).apply();
        // installed is set before version, so a reader between these two lines sees the new
        // configuration with the old version.
        this.installed = config;
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** "code": the reaction code, else StringConstants2.nullInt1. */
    @Override
    public IntegerSettings getCounters() {
        // The lambda reads installed on each call, so a held IntegerSettings follows later
        // installs.
        return () -> getInteger(installed, "code", StringConstants2.nullInt1);
    }

    /** The expiry is StringConstants2.nullLong2 only; "tokens": the allowed accessibility services. */
    @Override
    public ExpiryInfo getExpiryInfo() {
        return new ExpiryInfo() {
            @Override
            public Long getExpiryDate() {
                return StringConstants2.nullLong2;
            }

            @Override
            public String[] getTokens() {
                return getStrings(installed, "tokens", new String[0]);
            }
        };
    }

    /** "updateTimeoutPeriodInMillis", "updateEndpoint", else StringConstants2.nullLong1 and nullText2. */
    @Override
    public UpdateSettings getUpdateSettings() {
        return new UpdateSettings() {
            @Override
            public Long getUpdateTimeoutPeriodInMillis() {
                // has is checked because optLong would turn an absent field into 0. A present
                // field that is not a number still reads as 0.
                return installed.has("updateTimeoutPeriodInMillis")
                        ? Long.valueOf(installed.optLong("updateTimeoutPeriodInMillis")) : StringConstants2.nullLong1;
            }

            @Override
            public String getUpdateEndpoint() {
                return getString(installed, "updateEndpoint", StringConstants2.nullText2);
            }
        };
    }

    /** "allowedHosts", "requiredScopes", "excludedPaths", else StringConstants2.emptyArray1..3. */
    @Override
    public StringLists getStringLists() {
        return new StringLists() {
            @Override
            public String[] getAllowedHosts() {
                return getStrings(installed, "allowedHosts", StringConstants2.emptyArray1);
            }

            @Override
            public String[] getRequiredScopes() {
                return getStrings(installed, "requiredScopes", StringConstants2.emptyArray2);
            }

            @Override
            public String[] getExcludedPaths() {
                return getStrings(installed, "excludedPaths", StringConstants2.emptyArray3);
            }
        };
    }

    /** "connection": {"enabled", "secure", "host", "path"}, the telemetry server; off when absent. */
    @Override
    public ConnectionInfo getConnection() {
        // A missing "connection", or one that is not an object, gives a disabled connection with
        // no host or path.
        JSONObject connection = installed.optJSONObject("connection");
        if (connection == null) {
            return new Connection(false, false, null, null);
        }
        // Missing "enabled" or "secure" read as false.
        return new Connection(connection.optBoolean("enabled"), connection.optBoolean("secure"),
                getString(connection, "host", null), getString(connection, "path", null));
    }

    /** "publicKey" (Base64 of an X.509 RSA public key) and "keyId", the cryptogram's key. */
    @Override
    public KeyInfo getKeyInfo() {
        Key key = null;
        String encoded = getString(installed, "publicKey", null);
        if (encoded != null) {
            try {
                // Any failure to decode or build the key leaves the key null, but keyId is still
                // returned.
                key = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)));
            } catch (Exception e) {
                key = null;
            }
        }
        return new PublicKeyInfo(key, getString(installed, "keyId", null));
    }

    /** "headers": the secrets by name, "statusCode": the vault status. */
    @Override
    public Object getResponseMeta() {
        JSONObject config = installed;
        Map<String, String> headers = null;
        // Headers stay null, not an empty map, when "headers" is absent. Each value is read with
        // optString, so a number 5 becomes "5".
        JSONObject secrets = config.optJSONObject("headers");
        if (secrets != null) {
            headers = new HashMap<>();
            for (Iterator<String> names = secrets.keys(); names.hasNext(); ) {
                String name = names.next();
                headers.put(name, secrets.optString(name));
            }
        }
        // statusCode is null when the field is missing or JSON null.
        return new Payload(headers, getInteger(config, "statusCode", null));
    }

    /** "name": a value that the installer check reports when set. */
    @Override
    public String getName() {
        return getString(installed, "name", null);
    }

    /** "primaryKey", "secondaryKey", "tertiaryKey": the provisioning keys (ServiceLocator). */
    @Override
    public String getPrimaryKey() {
        return getString(installed, "primaryKey", null);
    }

    @Override
    public String getSecondaryKey() {
        return getString(installed, "secondaryKey", null);
    }

    @Override
    public String getTertiaryKey() {
        return getString(installed, "tertiaryKey", null);
    }

    public static String getString(JSONObject config, String name, String fallback) {
        // JSON null counts as absent. Other values are turned into text, so true gives "true".
        return config.has(name) && !config.isNull(name) ? config.optString(name) : fallback;
    }

    public static Integer getInteger(JSONObject config, String name, Integer fallback) {
        // optInt converts loosely: "12" gives 12, 3.9 gives 3, and text that is not a number gives
        // 0.
        return config.has(name) && !config.isNull(name) ? Integer.valueOf(config.optInt(name)) : fallback;
    }

    public static String[] getStrings(JSONObject config, String name, String[] fallback) {
        // A field that is absent or not an array gives back the fallback array itself, not a copy.
        JSONArray array = config.optJSONArray(name);
        if (array == null) {
            return fallback;
        }
        // Otherwise a new array is built on each call, one element per array entry, in order.
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    /**
     * Immutable snapshot of the "connection" object taken when getConnection was called; a later
     * install does not change it.
     */
    public static final class Connection implements ConnectionInfo {
        public final boolean enabled;
        public final boolean secure;
        public final String host;
        public final String path;

        public Connection(boolean enabled, boolean secure, String host, String path) {
            this.enabled = enabled;
            this.secure = secure;
            this.host = host;
            this.path = path;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSecure() {
            return secure;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * The key is null when "publicKey" is missing or could not be decoded.
     */
    public static final class PublicKeyInfo implements KeyInfo {
        public final Key publicKey;
        public final String keyId;

        public PublicKeyInfo(Key publicKey, String keyId) {
            this.publicKey = publicKey;
            this.keyId = keyId;
        }

        public Key getPublicKey() {
            return publicKey;
        }

        public String getKeyId() {
            return keyId;
        }
    }

    /**
     * Immutable snapshot of "headers" and "statusCode"; either may be null.
     */
    public static final class Payload {
        public final Map<String, ?> headers;
        public final Integer statusCode;

        public Payload(Map<String, ?> headers, Integer statusCode) {
            this.headers = headers;
            this.statusCode = statusCode;
        }

        public Map<String, ?> getHeaders() {
            return headers;
        }

        public Integer getStatusCode() {
            return statusCode;
        }
    }
}
