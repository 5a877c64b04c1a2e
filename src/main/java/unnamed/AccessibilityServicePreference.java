/*
 * Carries the packages of enabled accessibility services into event JSON. collectEnabledServices
 * queries the platform's AccessibilityManager for services of every feedback type and keeps one
 * entry per app package. toJson adds the set on top of BaseEvent's fields.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that carries the packages of the enabled accessibility services (null when not collected).
 */
public final class AccessibilityServicePreference extends BaseEvent {
    public final Set<String> services;

    public AccessibilityServicePreference(AppContext appContext, ResultHolder report, MetricsRegistry metricsRegistry,
                                          Set<String> services, String eventName, boolean hasToken) {
        super(appContext, report, metricsRegistry, eventName, hasToken);
        this.services = services;
    }

    public static Set<String> collectEnabledServices(Context context) {
        // A missing AccessibilityManager yields an empty set, not null.
        Set<String> packages = new HashSet<>();
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null) {
            return packages;
        }
        List<AccessibilityServiceInfo> enabled = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : enabled) {
            // Several services from one app collapse into one entry in the HashSet. The order in
            // the JSON array follows the set's own order.
            packages.add(info.getResolveInfo().serviceInfo.applicationInfo.packageName);
        }
        return packages;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // A null set leaves out the key entirely, while an empty set writes an empty array.
        if (services != null) {
            json.put("accessibilityServices", new JSONArray(services));
        }
        return json;
    }
}
