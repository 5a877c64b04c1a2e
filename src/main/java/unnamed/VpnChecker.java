/*
 * Reports whether the device's active network runs over a VPN. initialize starts checkVpn, which
 * runs isVpnActive inside the inherited execute and hands the resulting ThreatState to sync. The
 * check reads the active network's capabilities from ConnectivityManager, and its string constants
 * are rebuilt at run time by XOR-ing byte arrays in decode.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class VpnChecker extends SyncHandler {

    public VpnChecker(EventTracker tracker,
                      ThreatCallback threatCallback) {
        super(tracker, threatCallback);
    }

    @Override
    public void initialize(Context context) {
        checkVpn(context);
    }

    public void checkVpn(Context context){
        super.sync(execute(() -> {
            boolean isVpnConnected = isVpnActive(context);
            // The first flag is true when no VPN was found; the other two are always passed as
            // true.
            return new ThreatState(!isVpnConnected, true, true);
        }));
    }

    public final boolean isVpnActive(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        // A missing service, active network or capabilities object, or a thrown exception, makes
        // the method report no VPN instead of failing.
        if (connectivityManager == null) {
            return false;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        try {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return false;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                String key = decode(new byte[]{}, new byte[]{});
                String value = decode(new byte[]{}, new byte[]{});
                // storeValue is inherited. It runs just before returning true, so it happens only
                // when a VPN transport is present.
                storeValue(key, value);
                return true;
            }
        } catch (Exception e) {
            String key = decode(new byte[]{}, new byte[]{});
            String value = decode(new byte[]{}, new byte[]{});
            e.toString();
        }

        return false;
    }

    // XORs each byte of value with the key byte at the same index.
    private static void transform(byte[] value, byte[] key) {
        byte[] output = value;
        byte[] keyBytes = key;
        int length = output.length;
        int offset = 0;

        // The key must be at least as long as the value, or an ArrayIndexOutOfBoundsException is
        // thrown; an empty value skips the loop.
        while (offset < length) {
            byte b1 = output[offset];
            byte b2 = keyBytes[offset];
            output[offset] = (byte) (b1 ^ b2);
            if (++offset >= length) {
                return;
            }
        }
    }

    private static String decode(byte[] source, byte[] salt) {
        // Works on a copy so the source array stays untouched, and interning lets equal decoded
        // strings share one instance.
        byte[] clone = Arrays.copyOf(source, source.length);
        VpnChecker.transform(clone, salt);
        return new String(clone, StandardCharsets.UTF_8).intern();
    }

    @Override
    public boolean isActive() {
        // Always reports inactive; the same is true of isEnabled below.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
