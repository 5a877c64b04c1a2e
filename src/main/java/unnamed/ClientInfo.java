/*
 * Shared context for events. A single lazily built instance holds the secret store's UUID, the
 * preference store, the session id, the request parameters and the config storage, and exposes
 * them through the AppContext getters. getInstance builds it from the context and storage holder
 * on the first call; later calls return the same object and ignore their arguments.
 */
package unnamed;

import android.content.Context;

/**
 * Holds all the common data for events
 */
public class ClientInfo implements AppContext {
    /**
     * Filled from the secret store's UUID in getInstance and returned by getEndpoint.
     */
    public final String endpoint;
    public final String sessionId;
    public final SecureStore deviceInfo;
    public final ApiDescriptor requestParams;
    public final String userAgent;
    public final ConfigKeys storage;
    /**
     * A new empty registry for each instance, not taken from the caller.
     */
    public final MetricsRegistry store;

    public ClientInfo(String endpoint, SecureStore deviceInfo, String sessionId, ApiDescriptor requestParams, 
                       String userAgent, ConfigKeys storage) {
        this.endpoint = endpoint;
        this.deviceInfo = deviceInfo;
        this.sessionId = sessionId;
        this.requestParams = requestParams;
        this.userAgent = userAgent;
        this.storage = storage;
        this.store = new MetricsRegistry();
    }

    /**
     * volatile so the unlocked read in getInstance sees a fully constructed object.
     */
    public static volatile ClientInfo instance;

    public static ClientInfo getInstance(StorageHolder storageHolder, Context context, SettingsProvider.StringLists stringLists) {
        if (instance == null) {
            synchronized (ClientInfo.class) {
                if (instance == null) {
                    ConfigKeys storage = ServiceLocator.instance.locate(context);
                    String sessionId = SessionIdHolder.getSessionId();
                    String installerPackageName = AppContext.getInstallerPackageName(context);
                    String appVersionName = AppContext.getPackageVersion(context);
                    ApiDescriptor requestParams = new ApiDescriptor(context.getPackageName(), stringLists, installerPackageName, appVersionName);
                    // userAgent is passed as null, so getUserAgent returns null for the shared
                    // instance.
                    instance = new ClientInfo(storageHolder.getSecretStore().getUuid(), storageHolder.getPrefStore(), sessionId, requestParams,
                            null, storage);
                }
            }
        }
        return instance;
    }

    @Override
    public ConfigKeys getStorage() {
        return storage;
    }

    @Override
    public MetricsRegistry getStore() {
        return store;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getDeviceId() {
        // Reads the token from the store on each call instead of caching it.
        return deviceInfo.getToken();
    }

    @Override
    public ApiDescriptor getRequestParams() {
        return requestParams;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }
}
