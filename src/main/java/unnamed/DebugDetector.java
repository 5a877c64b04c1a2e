package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class DebugDetector extends SecurityCheck2 {

    public DebugDetector(EventTracker _tracker, BitBuffer init_buffer, ThreatCallback _callback){
        super(_tracker, init_buffer, _callback);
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
    public void initialize(Context _context) {
        runChecks(_context);
    }

    public void runChecks(Context _context){
        super.handle(execute(() -> {
            boolean isDebuggerAttached = isDebuggerAttached();
            boolean isDebuggable = isDebuggable(_context) | isDebuggerAttached;
            boolean hasTracerAttached = hasTracerAttached();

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

    public final boolean isDebuggable(Context _context){
        if ((_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            byte[] messageBytes = {};
            offsetXorDecode(messageBytes, new byte[]{});
            storeValue(new String(messageBytes, StandardCharsets.UTF_8).intern());
            return true;
        }

        return false;
    }

    public final boolean hasTracerAttached(){
        byte[] keyBytes = {};
        offsetXorDecode(keyBytes, new byte[]{});
        final var sKey = new String(keyBytes, StandardCharsets.UTF_8).intern();

        try {
            byte[] pathBytes = {};
            offsetXorDecode(pathBytes, new byte[]{});
            try (var rd = new BufferedReader(new InputStreamReader(new FileInputStream(new String(pathBytes, StandardCharsets.UTF_8).intern())), 1000)){
                String sLine;
                while ((sLine = rd.readLine()) != null){
                    if (sLine.length() > sKey.length() && sLine.substring(0, sKey.length()).equalsIgnoreCase(sKey)){
                        int trcPid = Integer.decode(sLine.substring(sKey.length() + 1).trim());
                        if (trcPid > 0){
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
        int wordEnd = data.length - data.length % 4;
        for (int i = 0; i < wordEnd; i += 4) {
            int keyWord = (key[i + 3] << 24) | ((key[i + 2] & 0xff) << 16) | ((key[i + 1] & 0xff) << 8) | (key[i] & 0xff);
            int dataWord = (data[i + 3] << 24) | ((data[i + 2] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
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
