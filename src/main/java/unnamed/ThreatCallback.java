package unnamed;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;

public interface ThreatCallback {

    Security.Status reportModel();

    void reportCode(Integer code);

    void reportCodeWithMessage(Integer code, String message);

    void reportApps(String reason, ArrayList<SuspiciousAppInfo> threatDetails);

    SettingsProvider.IntegerSettings getBiometricSetting();
}
