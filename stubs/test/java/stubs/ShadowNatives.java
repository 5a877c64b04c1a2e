/*
 * Stand-in for the native library's checks (com.zallador.talsec_security.security.Natives, whose
 * library can't be had here): a Robolectric shadow of each external function, registered in
 * robolectric.properties. Each answers from its arguments and from the device state that Robolectric
 * holds (files, PackageManager, system properties, the process's memory map), coded as BaseHandler's
 * codec comment says; d sends the event body over HTTP. The indicator lists are the stand-in's own.
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zallador.talsec_security.security.Natives", isInAndroidSdk = false)
public class ShadowNatives {

    /** Files whose presence marks a rooted device (l answers the indices of those present). */
    static final List<String> ROOT_FILES = Arrays.asList(
            "/sbin/.magisk", "/data/adb/magisk", "/data/adb/ksu", "/data/adb/modules",
            "/cache/.disable_magisk", "/dev/.magisk.unblock", "/system/app/Superuser.apk",
            "/system/etc/init.d/99SuperSUDaemon", "/system/xbin/daemonsu");

    /** Where a su binary may lie (a answers whether one is there). */
    static final List<String> SU_PATHS = Arrays.asList(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su");

    /** Root managers by package name (b answers those installed). */
    static final List<String> ROOT_PACKAGES = Arrays.asList(
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "me.weishu.kernelsu", "com.kingroot.kinguser");

    /** System properties and the values a rooted or insecure build has (q answers the indices that match). */
    static final String[][] ROOT_PROPERTIES = {
            {"ro.debuggable", "1"}, {"ro.secure", "0"}, {"service.adb.root", "1"}, {"ro.build.selinux", "0"}};

    /** Names in the memory map that tell of a hooking framework (m). */
    static final List<String> HOOK_MARKS = Arrays.asList("frida", "xposed", "substrate", "riru", "zygisk");

    /** File descriptors handed out by n: kept open, as the caller adopts them. */
    static final List<ParcelFileDescriptor> HANDED_OUT = new ArrayList<>();

    /** Native su: whether a su binary is present. */
    @Implementation
    protected byte[] a(byte first, byte second) {
        boolean found = false;
        for (String path : SU_PATHS) {
            found |= new File(path).exists();
        }
        return NativeCoding.encodeBoolean(found, first, second);
    }

    /** The root managers installed in the PackageManager. */
    @Implementation
    protected byte[] b(byte first, byte second) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> installed = new ArrayList<>();
        for (String name : ROOT_PACKAGES) {
            try {
                pm.getPackageInfo(name, 0);
                installed.add(name);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return NativeCoding.encodeNames(installed, first, second);
    }

    /** Whether any of the given source dirs (of installed root managers) is a file on the device. */
    @Implementation
    protected byte[] c(byte[] dirs, byte first, byte second) {
        String[] paths = NativeCoding.decodeNames(dirs, first, second);
        if (paths == null) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        boolean found = false;
        for (String path : paths) {
            found |= !path.isEmpty() && new File(path).isFile();
        }
        return NativeCoding.encodeBoolean(found, first, second);
    }

    /**
     * Sends an event: POSTs body to host + path (host is an origin such as http://127.0.0.1:8080; one
     * without a scheme gets https://), with the digest and token as X-Digest and X-Token headers.
     * Nothing is sent when an argument's check byte is wrong or host is missing.
     */
    @Implementation
    protected void d(byte[] host, byte[] path, byte[] digest, byte[] body, byte[] token, byte[] data,
                     byte first, byte second) {
        for (byte[] argument : new byte[][]{host, path, digest, body, token, data}) {
            if (NativeCoding.decode(argument, first, second) == null) {
                return;
            }
        }
        String origin = NativeCoding.decodeString(host, first, second);
        if (origin == null || origin.isEmpty()) {
            return;
        }
        String target = (origin.contains("://") ? origin : "https://" + origin)
                + nullToEmpty(NativeCoding.decodeString(path, first, second));
        String content = nullToEmpty(NativeCoding.decodeString(body, first, second));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String digestText = NativeCoding.decodeString(digest, first, second);
            if (digestText != null) {
                connection.setRequestProperty("X-Digest", digestText);
            }
            String tokenText = NativeCoding.decodeString(token, first, second);
            if (tokenText != null) {
                connection.setRequestProperty("X-Token", tokenText);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            // The native side drops an event it could not send.
        }
    }

    /** Package name check: the app's package name when it is not among the allowed names, else "nothing found". */
    @Implementation
    protected byte[] h(Context context, byte[] packageNames, byte first, byte second) {
        String[] allowed = NativeCoding.decodeNames(packageNames, first, second);
        if (allowed == null || context == null) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        String name = context.getPackageName();
        return Arrays.asList(allowed).contains(name)
                ? NativeCoding.encode(NativeCoding.NOTHING, first, second)
                : NativeCoding.encodeName(name, first, second);
    }

    /** Installer check: the app's installer ("" for none) when it is not on the whitelist, else "nothing found". */
    @Implementation
    protected byte[] i(Context context, byte[] installers, byte first, byte second) {
        String[] allowed = NativeCoding.decodeNames(installers, first, second);
        if (allowed == null || context == null) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        PackageManager pm = context.getPackageManager();
        String installer;
        try {
            installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            // Robolectric keeps no install source for the app under test: the older query answers.
            installer = pm.getInstallerPackageName(context.getPackageName());
        } catch (RuntimeException e) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        installer = nullToEmpty(installer);
        return Arrays.asList(allowed).contains(installer)
                ? NativeCoding.encode(NativeCoding.NOTHING, first, second)
                : NativeCoding.encodeName(installer, first, second);
    }

    /**
     * Signing certificate check: when none of the app's signing certificates has an allowed hash
     * (Base64 of its SHA-256), the first one's hash, a 0 byte and its DER bytes; else "nothing found".
     * An app with no signing certificate is an error.
     */
    @Implementation
    protected byte[] j(Context context, byte[] signatures, byte first, byte second) {
        String[] allowed = NativeCoding.decodeNames(signatures, first, second);
        if (allowed == null || context == null) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        Signature[] signers;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            signers = signingInfo != null ? signingInfo.getApkContentsSigners() : info.signatures;
            if (signers == null || signers.length == 0) {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signers = info.signatures;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        if (signers == null || signers.length == 0) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        String firstHash = null;
        for (Signature signer : signers) {
            String hash = sha256Base64(signer.toByteArray());
            if (Arrays.asList(allowed).contains(hash)) {
                return NativeCoding.encode(NativeCoding.NOTHING, first, second);
            }
            if (firstHash == null) {
                firstHash = hash;
            }
        }
        byte[] name = firstHash.getBytes(StandardCharsets.UTF_8);
        byte[] der = signers[0].toByteArray();
        byte[] payload = new byte[name.length + 1 + der.length];
        System.arraycopy(name, 0, payload, 0, name.length);
        System.arraycopy(der, 0, payload, name.length + 1, der.length);
        return NativeCoding.encode(payload, first, second);
    }

    /** Root files: the indices (in ROOT_FILES) of those present. */
    @Implementation
    protected byte[] l(byte first, byte second) {
        List<Integer> hits = new ArrayList<>();
        for (int index = 0; index < ROOT_FILES.size(); index++) {
            if (new File(ROOT_FILES.get(index)).exists()) {
                hits.add(index);
            }
        }
        return NativeCoding.encodeInts(hits.stream().mapToInt(Integer::intValue).toArray(), first, second);
    }

    /** Hooks: whether the process's memory map names a hooking framework, or Xposed's bridge class loads. */
    @Implementation
    protected byte[] m(byte first, byte second) {
        boolean hooked = false;
        try {
            String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")), StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT);
            for (String mark : HOOK_MARKS) {
                hooked |= maps.contains(mark);
            }
        } catch (IOException | RuntimeException e) {
            // no memory map to read (not Linux)
        }
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            hooked = true;
        } catch (ClassNotFoundException e) {
            // not hooked by Xposed
        }
        return NativeCoding.encodeBoolean(hooked, first, second);
    }

    /** Opens the given file (the APK) read-only and answers its file descriptor, which the caller adopts. */
    @Implementation
    protected byte[] n(byte[] path, byte first, byte second) {
        String name = NativeCoding.decodeString(path, first, second);
        if (name == null || !new File(name).isFile()) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(name), ParcelFileDescriptor.MODE_READ_ONLY);
            int fd = descriptor.getFd();
            synchronized (HANDED_OUT) {
                HANDED_OUT.add(descriptor);
            }
            return NativeCoding.encodeInts(new int[]{fd}, first, second);
        } catch (IOException | RuntimeException e) {
            return NativeCoding.encode(NativeCoding.ERROR, first, second);
        }
    }

    /**
     * Virtual container or clone: true when the given package is not the one whose data directory the
     * running app uses (not installed, or another data directory than the app's own).
     */
    @Implementation
    protected byte[] p(String packageName, byte first, byte second) {
        Context app = RuntimeEnvironment.getApplication();
        boolean cloned;
        try {
            String dataDir = app.getPackageManager().getApplicationInfo(packageName, 0).dataDir;
            cloned = dataDir == null || !dataDir.equals(app.getApplicationInfo().dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            cloned = true;
        }
        return NativeCoding.encodeBoolean(cloned, first, second);
    }

    /** Build properties: the indices (in ROOT_PROPERTIES) whose value is the rooted one. */
    @Implementation
    protected byte[] q(byte first, byte second) {
        List<Integer> hits = new ArrayList<>();
        for (int index = 0; index < ROOT_PROPERTIES.length; index++) {
            if (ROOT_PROPERTIES[index][1].equals(SystemProperties.get(ROOT_PROPERTIES[index][0]))) {
                hits.add(index);
            }
        }
        return NativeCoding.encodeInts(hits.stream().mapToInt(Integer::intValue).toArray(), first, second);
    }

    static String sha256Base64(byte[] data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
