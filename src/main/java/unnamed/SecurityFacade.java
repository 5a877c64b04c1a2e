/*
 * Process-wide entry point that builds the security engine once and forwards lifecycle,
 * input-event, secret-vault and cryptogram calls to it. The constructor wires settings, a storage
 * holder, client info and a key store, and passes the store's keys and the install id into the
 * engine.
 */
package unnamed;

import android.content.Context;
import android.view.InputEvent;

import com.zallador.talsec_security.security.api.CryptogramResult;
import com.zallador.talsec_security.security.api.RemoteConfigHandler;
import com.zallador.talsec_security.security.api.SecretVaultResult;

import java.nio.ByteBuffer;

public final class SecurityFacade {
    public static volatile SecurityFacade instance;

    public final Talsec engine;
    public final PrefKeys store;

    public SecurityFacade(Context context, RemoteConfigHandler remoteConfigHandler) {
        SettingsProvider settings = SettingsRegistry.getInstance(context);
        StorageHolder storageHolder = new StorageHolder(context);
        ClientInfo clientInfo = ClientInfo.getInstance(storageHolder, context, settings.getStringLists());
        // store is built from the same secretStore before the engine, which receives store.keys.
        store = new PrefKeys(storageHolder.secretStore);
        engine = new Talsec(context, store.keys,
       storageHolder.secretStore.getInstallId(), clientInfo, settings, remoteConfigHandler);
    }

    /**
     * Returns null once the current time passes StringConstants2.nullLong2 (when that is set),
     * even if an instance exists. Later calls reuse the first instance and ignore their arguments.
     */
    public static SecurityFacade getInstance(Context context, RemoteConfigHandler remoteConfigHandler) {
        if (StringConstants2.nullLong2 != null) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > StringConstants2.nullLong2) {
                return null;
            }
        }
        // Double-checked locking relies on instance being volatile, so other threads see a fully
        // built object. runChecks runs once, while the class lock is held.
        if (instance == null) {
            synchronized (SecurityFacade.class) {
                if (instance == null) {
                    instance = new SecurityFacade(context, remoteConfigHandler);
                    instance.engine.runChecks();
                }
            }
        }
        return instance;
    }

    public void stop() {
        if (engine != null) {
            engine.reportStop();
        }
    }

    public void start() {
        if (engine != null) {
            engine.reportStart();
        }
    }

    public boolean handleInputEvent(InputEvent event) {
        // Each forwarding method returns false or null when engine is null.
        if (engine != null) {
            return engine.checkInputEvent(event);
        }
        return false;
    }

    public void refresh() {
        if (engine != null) {
            engine.startInBackground();
        }
    }

    public SecretVaultResult<String> getSecret(String key) {
        if (engine != null) {
            return engine.secretVault.readString(key);
        }
        return null;
    }

    public SecretVaultResult<Integer> getVaultStatus() {
        if (engine != null) {
            return engine.secretVault.readInt();
        }
        return null;
    }

    public CryptogramResult encrypt(String plainText) {
        if (engine != null) {
            return engine.cryptogramProvider.waitForCryptogram(plainText);
        }
        return null;
    }

    public void reset() {
        if (engine != null) {
            engine.cancelScheduledCheck();
            engine.pauseMonitors();
        }
    }

    /**
     * Reads from store directly, not through the engine.
     */
    public ByteBuffer getBuffer() {
        return store.getBuffer();
    }
}
