package com.zallador.talsec_security.security.api;

/**
 * Source of configuration updates that the app may pass to SecurityFacade.getInstance. The library
 * asks for the available version, fetches the configuration when it is newer than the installed one
 * and waits for it at most the update timeout.
 */
public interface RemoteConfigHandler {
    String getAvailableVersion();

    String fetchConfig();

    Long getUpdateTimeoutPeriodInMillis();
}
