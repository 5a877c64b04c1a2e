/*
 * Writes a named list of X.509 certificates into a JSON object as an array stored under that name,
 * converting each certificate with the inherited toJson.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateChainAttribute
        extends CertificateInfo {
    public final String name;
    public final List<X509Certificate> certificates;

    public CertificateChainAttribute(String attributeName, List<X509Certificate> list) {
        name = attributeName;
        certificates = list;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (X509Certificate certificate : certificates) {
            // Null entries are skipped, so the array can be shorter than the list.
            if (certificate != null) {
                array.put(toJson(certificate));
            }
        }
        json.put(name, array);
    }
}
