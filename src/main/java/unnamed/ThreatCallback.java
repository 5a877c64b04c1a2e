/*
 * Lets checks report result codes, errors with messages and suspicious apps per threat type, and
 * fetch the report model and settings.
 */
package unnamed;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;

public interface ThreatCallback {

    ResultHolder.ProgressListener getReportModel();

    void reportCode(Integer code);

    void reportError(Integer code, String message);

    void reportApps(String threatType, ArrayList<SuspiciousAppInfo> suspiciousApps);

    SettingsProvider.IntegerSettings getStatus();
}
