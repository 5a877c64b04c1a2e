/*
 * Pairs a JSON key with an X.509 certificate and, when written, puts the certificate's JSON form
 * from the inherited toJson into the target object under that key.
 */
package unnamed;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateJsonElement extends CertificateInfo {
    public final String keyName;
    public final X509Certificate certificate;

    public CertificateJsonElement(String key, X509Certificate cert) {
        this.keyName = key;
        this.certificate = cert;
    }

    @Override
    public void writeTo(JSONObject target) throws JSONException {
        target.put(keyName, toJson(certificate));
    }
}
