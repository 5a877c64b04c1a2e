/*
 * Runs debugger checks against an app context and hands the combined result to the base class
 * through execute and handle. initialize simply calls runChecks, which evaluates the
 * debugger-connected check, the application's debuggable flag and a tracer check that scans a text
 * file line by line. Each check that fires records a decoded message through storeValue before
 * returning true. offsetXorDecode turns byte literals into the message texts, the file path and
 * the line prefix, decoding a fresh array in place each time.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class DebugDetector extends DebugDetectorBase {

    public DebugDetector(EventTracker tracker, BitBuffer buffer, ThreatCallback callback){
        super(tracker, buffer, callback);
    }

    @Override
    public boolean isActive(){
        return true;
    }

    @Override
    public boolean isEnabled(){
        return isCodeValid(callback.getStatus().getCode());
    }

    @Override
    public void initialize(Context context) {
        runChecks(context);
    }

    public void runChecks(Context context){
        super.handle(execute(() -> {
            boolean isDebuggerAttached = isDebuggerAttached();
            // The manifest flag is combined with the debugger result, so an attached debugger also
            // counts as debuggable even when the flag is clear.
            boolean isDebuggable = isDebuggable(context) | isDebuggerAttached;
            boolean hasTracerAttached = hasTracerAttached();

            // Both check results are passed negated, with a constant true as the third argument.
            return new ThreatState(!isDebuggable, !hasTracerAttached, true);
        }));
    }

    public final boolean isDebuggerAttached(){
        if (Debug.isDebuggerConnected()){
            byte[] messageBytes = {};
            offsetXorDecode(messageBytes, new byte[]{});
            storeValue(new String(messageBytes, StandardCharsets.UTF_8).intern());
            return true;
        }

        return false;
    }

    public final boolean isDebuggable(Context context){
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            byte[] messageBytes = {};
            offsetXorDecode(messageBytes, new byte[]{});
            storeValue(new String(messageBytes, StandardCharsets.UTF_8).intern());
            return true;
        }

        return false;
    }

    public final boolean hasTracerAttached(){
        byte[] prefixBytes = {};
        offsetXorDecode(prefixBytes, new byte[]{});
        final var prefix = new String(prefixBytes, StandardCharsets.UTF_8).intern();

        try {
            byte[] pathBytes = {};
            offsetXorDecode(pathBytes, new byte[]{});
            // Failing to open or read the file, or to parse the number, ends in the empty catch
            // below, so the method returns false.
            try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(new String(pathBytes, StandardCharsets.UTF_8).intern())), 1000)){
                String line;
                while ((line = reader.readLine()) != null){
                    // The length test guarantees at least one character after the prefix; if there
                    // is exactly one, the substring below is empty, decode throws and the result
                    // is false.
                    if (line.length() > prefix.length() && line.substring(0, prefix.length()).equalsIgnoreCase(prefix)){
                        // Skips one separator character after the prefix; Integer.decode reads 0x
                        // as hex and a leading 0 as octal, so a remainder of " 012" trims to "012"
                        // and yields 10.
                        int tracerPid = Integer.decode(line.substring(prefix.length() + 1).trim());
                        if (tracerPid > 0){
                            byte[] messageBytes = {};
                            offsetXorDecode(messageBytes, new byte[]{});
                            storeValue(new String(messageBytes, StandardCharsets.UTF_8).intern());
                            return true;
                        }
                        // only the first matching line is considered
                        break;
                    }
                }
            }
        }
        catch (Exception ignored){
        }

        return false;
    }

    public final boolean isTampered(){
        return false;
    }

    /* XORs data in place: whole little-endian 4-byte words with the key word plus a fixed offset, then the trailing bytes with the key */
    public static void offsetXorDecode(byte[] data, byte[] key) {
        // The key must be at least as long as data; for a 6-byte array wordEnd is 4, so bytes 0 to
        // 3 form one word and bytes 4 and 5 go through the tail loop.
        int wordEnd = data.length - data.length % 4;
        for (int i = 0; i < wordEnd; i += 4) {
            // The top byte needs no mask because shifting by 24 discards its sign-extension bits.
            int keyWord = (key[i + 3] << 24) | ((key[i + 2] & 0xff) << 16) | ((key[i + 1] & 0xff) << 8) | (key[i] & 0xff);
            int dataWord = (data[i + 3] << 24) | ((data[i + 2] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
            // The addition wraps on overflow; a key word of 1 becomes 0xe715d018 before the XOR.
            int value = (keyWord + 0xe715d017) ^ dataWord;
            data[i] = (byte) value;
            data[i + 1] = (byte) (value >>> 8);
            data[i + 2] = (byte) (value >>> 16);
            data[i + 3] = (byte) (value >>> 24);
        }
        for (int remaining = data.length % 4; remaining >= 1; remaining--) {
            int index = data.length - remaining;
            data[index] = (byte) (data[index] ^ key[index]);
        }
    }

}
