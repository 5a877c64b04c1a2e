/*
 * Runs the app's signing, package-name and installation checks and folds them into a ThreatState
 * with two verdicts: one for the signing identity and one for the installation. The entry path is
 * initialize, then runChecks, which hands performChecks to the base class through a
 * ResultSupplier. Certificate comparisons hash encoded bytes with computeDigest, Base64-encode the
 * digest without line wrapping, and compare the result against
 * signatureConfig.getAllowedSignatures(). Calls into Natives each draw two fresh random key bytes
 * and pass the same pair to the encoder, the native call and the decoder of its reply. Findings
 * are recorded through storeValue, storeCertificate, recordSignatures, recordHashes or logMessage.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;

import com.zallador.talsec_security.security.Natives;
import com.zallador.talsec_security.security.api.MemoryRewrite;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.random.Random;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Integrity check code for validating the app signing certificate.
 * Signing certificates are verified against the configured allowed certificate hashes.
 * The package name, a global setting and the installer are checked as well.
 * Part of the checks is done by native methods of the Natives class.
 */
public final class SignatureIntegrityChecker extends EncodedRequestHandler {

    /**
     * Only getName() is read, in checkInstallerSource, where any non-null name counts as a failed
     * installer check.
     */
    public final SettingsProvider installerSource;

    /**
     * Supplies both lists the checks compare against: allowed signature hashes in Base64 digest
     * form, and allowed package names.
     */
    public final ApiDescriptor signatureConfig;


    public SignatureIntegrityChecker(EventTracker eventTracker, BitBuffer settings, ThreatCallback callback,
                                     ApiDescriptor apiDescriptor, SettingsProvider installerSource) {
        // The settings passed here are the ones performChecks later updates with applyFlag.
        super(eventTracker, settings, callback);
        this.signatureConfig = apiDescriptor;
        this.installerSource = installerSource;
    }

    @Override
    public void initialize(Context context) {
        // No setup of its own; initialization consists only of running the checks.
        runChecks(context);

    }

    public void runChecks(final Context context) {
        // performChecks is wrapped in a ResultSupplier so the base class's execute controls how it
        // runs, and whatever execute returns is handed to prepare.
        prepare(execute(new ResultSupplier() {
            @Override
            public ThreatState get() {
               return performChecks(context);
            }

        }));
    }

    public final boolean isGlobalSettingEnabledPreO(Context context) {
        // Below API 26 (O) the global setting is read; on 26 and above this returns false without
        // touching Settings. For example, on SDK 25 with the setting stored as 1 the result is
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return isGlobalSettingEnabled(context);
        } else {
            return false;
        }
    }

    public final ThreatState performChecks(Context context) {
        // The flags are written to settings before the verdict is built, so they are recorded even
        // though they do not affect the returned ThreatState.
        settings.applyFlag(PrefKeys.Flag.GLOBAL_SETTING_ENABLED,isGlobalSettingEnabledPreO(context));
        // validateSignatures returns true on failure, and a failed package lookup yields an empty
        // array, which also counts as a failure.
        boolean invalidSignatures = validateSignatures(getSignaturesSafely(context));
        settings.applyFlag(PrefKeys.Flag.SIGNATURE_INVALID,invalidSignatures);
        // The non-short-circuit | makes checkPackageName run even when the signature already
        // failed, so its storeValue side effect still happens. For example, a valid signature with
        // an unlisted package name makes this true and the first ThreatState argument false.
        boolean signatureCheckFailed = invalidSignatures | checkPackageName(context,context.getPackageName());
        boolean isInstallerMismatched = checkInstallerPackages(context);
        // native certificate verification
        boolean invalidNativeCertificate = verifyNativeCertificate(context);
        // Again | rather than ||, so checkInstallerSource runs and records the installer name
        // regardless of the earlier results.
        boolean isInvalidInstaller = invalidNativeCertificate | isInstallerMismatched |
                checkInstallerSource();


        // The inputs are failure flags and are negated, so the first two arguments are true when
        // the respective group of checks passed.
        return new ThreatState(!signatureCheckFailed,!isInvalidInstaller, true);
    }

    public final Signature[] getSignaturesSafely(Context context) {
        Signature[] signatures;
        try {
            // A NameNotFoundException is turned into an empty array instead of propagating;
            // fetchSignatures itself never returns null.
            signatures = fetchSignatures(context);
        } catch (PackageManager.NameNotFoundException e) {
            signatures = new Signature[0];
        }
        return signatures;
    }

    public final boolean isPackageNameInvalid(Context context) {

        // True means the app's own package name is not in the allowed list. It delegates to
        // checkPackageName, which also stores the name.
        return checkPackageName(context, context.getPackageName());
    }

    public final boolean checkSignatures(Context context) {
        // Unlike validateSignatures, this returns true when the signatures are acceptable. Any
        // failure to find the package leaves it false.
        boolean valid = false;
        try {
            // Below API 28 (P) only the legacy signatures field is available. From 28 on,
            // SigningInfo is used, which separates multiple signers from a single signer's
            // rotation history.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                valid = checkLegacySignatures(context);
            } else {
                valid = checkSigningInfo(context);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            // Substitutes a fixed text when the exception carries no message, so logMessage always
            // receives a string.
            String message = ex.getMessage();
            if (message == null) {
                byte[] fallbackBytes = {};
                transformBytes(fallbackBytes, new byte[]{});
                message = new String(fallbackBytes, UTF_8).intern();
            }
            logMessage(new String(decodedBytes, UTF_8).intern(), message);
        }
        return valid;
    }

    public final boolean checkSigningInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo requestedPackage = getPackageInfo(context, PackageManager.GET_SIGNING_CERTIFICATES);
        // A missing PackageInfo or SigningInfo is treated as a pass. This differs from an empty
        // signer array, which fails.
        if (requestedPackage == null) return true;
        SigningInfo signingInfo = requestedPackage.signingInfo;
        if (signingInfo == null) return true;
        if (signingInfo.hasMultipleSigners()) {
            // multiple signers verification
            Signature[] signatures = signingInfo.getApkContentsSigners();
            if (signatures != null && signatures.length != 0) {
                try {
                    // A RequestException from hashing any one signer aborts the whole list and
                    // makes the check fail.
                    List<String> hashes = getSignatureHashes(signatures);
                    if (!allSignaturesAllowed(hashes)) {
                        byte[] prefixBytes = {};
                        transformBytes(prefixBytes, new byte[]{});
                        logSignatureMismatch(new String(prefixBytes, UTF_8).intern(), signatures, hashes);
                        return false;
                    }
                    return true;
                } catch (RequestException ex) {
                    byte[] decodedBytes = {};
                    transformBytes(decodedBytes, new byte[]{});
                    String message = ex.getMessage();
                    if (message == null) {
                        byte[] fallbackBytes = {};
                        transformBytes(fallbackBytes, new byte[]{});
                        message = new String(fallbackBytes, UTF_8).intern();
                    }
                    logMessage(new String(decodedBytes, UTF_8).intern(), message);
                    return false;
                }
            } else {
                byte[] decodedBytes = {};
                transformBytes(decodedBytes, new byte[]{});
                byte[] messageBytes = {};
                transformBytes(messageBytes, new byte[]{});
                logMessage(new String(decodedBytes, UTF_8).intern(), new String(messageBytes, UTF_8).intern());
                return false;
            }
        } else {
            // signing certificate history verification
            Signature[] signatures = signingInfo.getSigningCertificateHistory();
            if (signatures != null && signatures.length != 0) {
                try {
                    List<String> signatureHashes = getSignatureHashes(signatures);
                    // On mismatch the hashes and parsed certificates are recorded under keys
                    // ending in the decoded prefix, keeping them apart from the legacy path's
                    // records.
                    if (!anySignatureAllowed(signatureHashes)) {
                        byte[] prefixBytes = {};
                        transformBytes(prefixBytes, new byte[]{});
                        logSignatureMismatch(new String(prefixBytes, UTF_8).intern(), signatures, signatureHashes);
                        return false;
                    }
                    return true;
                } catch (RequestException ex) {
                    byte[] decodedBytes = {};
                    transformBytes(decodedBytes, new byte[]{});
                    String message = ex.getMessage();
                    if (message == null) {
                        byte[] fallbackBytes = {};
                        transformBytes(fallbackBytes, new byte[]{});
                        message = new String(fallbackBytes, UTF_8).intern();
                    }
                    logMessage(new String(decodedBytes, UTF_8).intern(), message);
                    return false;
                }
            } else {
                // A null or empty signer array is logged and fails rather than passing.
                byte[] decodedBytes = {};
                transformBytes(decodedBytes, new byte[]{});
                byte[] messageBytes = {};
                transformBytes(messageBytes, new byte[]{});
                logMessage(new String(decodedBytes, UTF_8).intern(), new String(messageBytes, UTF_8).intern());
                return false;
            }
        }
    }


    public final boolean checkLegacySignatures(Context context) throws PackageManager.NameNotFoundException {
        final PackageInfo requestedPackage = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        // As in checkSigningInfo, a null PackageInfo counts as a pass. An empty or null signatures
        // array fails further down.
        if (requestedPackage == null) return true;
        Signature[] signatures = requestedPackage.signatures;
        if (signatures != null && signatures.length != 0) {
            try {
                // All legacy signatures must be allowlisted, the same rule as the multiple-signer
                // branch.
                List<String> hashes = getSignatureHashes(signatures);
                if (!allSignaturesAllowed(hashes)) {
                    logSignatureMismatch("", signatures, hashes);
                    return false;
                }
                return true;
            } catch (RequestException ex) {
                byte[] decodedBytes = {};
                transformBytes(decodedBytes, new byte[]{});
                String message = ex.getMessage();
                if (message == null) {
                    byte[] fallbackBytes = {};
                    transformBytes(fallbackBytes, new byte[]{});
                    message = new String(fallbackBytes, UTF_8).intern();
                }
                logMessage(new String(decodedBytes, UTF_8).intern(), message);
                return false;
            }
        } else {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            byte[] messageBytes = {};
            transformBytes(messageBytes, new byte[]{});
            logMessage(new String(decodedBytes, UTF_8).intern(), new String(messageBytes, UTF_8).intern());
            return false;
        }
    }

    /**
     * Compares the certificates stored in the installed package file, opened by native code,
     * with the whitelisted signature hashes.
     *
     * @param context calling context
     * @return true if a whitelisted certificate was found
     */
    public final boolean verifyApkCertificate(Context context) {
        // Each key is one random byte, masked to 0..255 and cast back to byte. The package path is
        // encoded with this pair, and the same pair must reach parseDescriptor for the reply to be
        // decoded.
        byte[] firstKeyBytes = Random.Default.nextBytes(1);
        byte[] secondKeyBytes = Random.Default.nextBytes(1);
        int firstKey = firstKeyBytes[0] & 0xff;
        int secondKey = secondKeyBytes[0] & 0xff;
        byte[] descriptorData = Natives.INSTANCE.n(EventTracker.EventQueue.xorEncode(context.getPackageResourcePath(), (byte) firstKey, (byte) secondKey),
                (byte) firstKey, (byte) secondKey);
        byte[] decodeBytes = {};
        transformBytes(decodeBytes, new byte[]{});
        // parseDescriptor turns the bytes returned from Natives.INSTANCE.n into a file descriptor
        // number. A null result ends the check as failed without logging.
        final Integer fileDescriptor = parseDescriptor(descriptorData, (byte) firstKey, (byte) secondKey,
                new String(decodeBytes, UTF_8).intern());
        if (fileDescriptor == null) {
            return false;
        }
        // adoptFd takes ownership of the descriptor, and try-with-resources closes the zip stream
        // first and then the ParcelFileDescriptor, so the descriptor is closed on every exit path,
        // including the early return on a match.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.adoptFd(fileDescriptor);
             ZipInputStream zipStream = new ZipInputStream(new FileInputStream(descriptor.getFileDescriptor()))) {
            byte[] unusedBytes = {};
            transformBytes(unusedBytes, new byte[]{});
            new String(unusedBytes, UTF_8).intern();
            ZipEntry entry;
            // Reads the package file as a zip archive. Each entry whose name matches the decoded
            // pattern is parsed as a certificate straight from the stream, which is positioned at
            // that entry's data.
            while ((entry = zipStream.getNextEntry()) != null) {
                byte[] patternBytes = {};
                transformBytes(patternBytes, new byte[]{});
                if (entry.getName().matches(new String(patternBytes, UTF_8).intern())) {
                    byte[] factoryBytes = {};
                    transformBytes(factoryBytes, new byte[]{});
                    X509Certificate certificate = (X509Certificate) CertificateFactory
                            .getInstance(new String(factoryBytes, UTF_8).intern()).generateCertificate(zipStream);
                    // Produces the same Base64, no-wrap digest form as getSignatureHash, so it
                    // compares directly against the allowlist. The first matching certificate ends
                    // the scan with true.
                    byte[] encodedHash = Base64.encode(computeDigest(certificate.getEncoded()), Base64.NO_WRAP);
                    String hash = new String(encodedHash, UTF_8);
                    for (String allowedSignature : signatureConfig.getAllowedSignatures()) {
                        if (allowedSignature.equals(hash)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            String message = ex.getMessage();
            if (message == null) {
                byte[] fallbackBytes = {};
                transformBytes(fallbackBytes, new byte[]{});
                message = new String(fallbackBytes, UTF_8).intern();
            }
            logMessage(new String(decodedBytes, UTF_8).intern(), message);
            return false;
        }
        // Reached only when no matching entry produced an allowlisted hash.
        byte[] decodedBytes = {};
        transformBytes(decodedBytes, new byte[]{});
        byte[] messageBytes = {};
        transformBytes(messageBytes, new byte[]{});
        logMessage(new String(decodedBytes, UTF_8).intern(), new String(messageBytes, UTF_8).intern());
        return false;
    }

    public final boolean hasInvalidSignatures(Context context) {
       // Same signature test as performChecks but without updating settings flags; true means
       // failed.
       return validateSignatures(getSignaturesSafely( context));
    }


    public final Signature[] fetchSignatures(Context context) throws PackageManager.NameNotFoundException {
        // Never returns null: a missing PackageInfo or signatures array becomes an empty array,
        // which validateSignatures then reports as a failure.
        PackageInfo requestedPackage = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (requestedPackage == null) return new Signature[0];
        Signature[] signatures = requestedPackage.signatures;
        if (signatures == null) return new Signature[0];
        return signatures;
    }

    /**
     * Will check if the global setting is set to 1
     *
     * @param context calling context
     */
    public final boolean isGlobalSettingEnabled(Context context) {
        // getGlobalSetting defaults to 0 when the setting is absent, so an absent setting yields
        // false.
        int setting = getGlobalSetting(context);

        return setting == 1;
    }

    /**
     * Checks if installer package is allowed
     *
     * @param context calling context
     * @return is check failed
     */
    public final boolean checkInstallerPackages(Context context) {
        // Fresh random keys per call. The allowed package names are encoded with them, sent with
        // the context to Natives.INSTANCE.h, and the reply is decoded by extractResult with the
        // same pair.
        byte[] firstKeyBytes = Random.Default.nextBytes(1);
        byte[] secondKeyBytes = Random.Default.nextBytes(1);
        int firstKey = firstKeyBytes[0] & 0xff;
        int secondKey = secondKeyBytes[0] & 0xff;
        byte[] encodedPackageNames = encodeNames(signatureConfig.getAllowedPackageNames(), (byte)firstKey, (byte)secondKey);

        byte[] answer = Natives.INSTANCE.h(context, encodedPackageNames, (byte)firstKey, (byte)secondKey);

        byte[] decodeBytes = {};
        transformBytes(decodeBytes,new byte[]{ });
        final String packageName = extractResult(answer, (byte)firstKey, (byte)secondKey, new String(decodeBytes, UTF_8).intern().intern());
        // A non-null decoded name is stored and counts as a failure. A null result means the check
        // passed.
        if (packageName != null) {
            byte[] decodeBytes3 = {};
            transformBytes(decodeBytes3,new byte[]{ });
            storeValue(new String(decodeBytes3, UTF_8).intern().intern(), packageName);
            return true;
        }
        return false;
    }

    public final int getGlobalSetting(Context context) {
        byte[] decodedBytes = {};
        transformBytes(decodedBytes,new byte[]{ });
        // The default of 0 means a missing setting is read as 0 instead of throwing
        // SettingNotFoundException.
        return Settings.Global.getInt(context.getContentResolver(),
                new String(decodedBytes, UTF_8).intern().intern(),
                0);
    }

    public final boolean checkPackageName(Context context, String packageToCompare) {

        // Exact, case-sensitive match against the allowlist. If the allowlist is empty the check
        // always fails.
        for (String allowedName : signatureConfig.getAllowedPackageNames()) {

            if (allowedName.equals(packageToCompare)) {
                return false;
            }
        }

        byte[] decodedBytes = {};
        transformBytes(decodedBytes,new byte[]{ });
        // Stores the context's own package name, not the packageToCompare argument; true signals
        // failure.
        storeValue(new String(decodedBytes, UTF_8).intern().intern(), context.getPackageName());
        return true;
    }

    /**
     * Check installation source.
     *
     * @return boolean representing if check failed
     */
    public final boolean checkInstallerSource() {
        final String installerValue = installerSource.getName();
        // Any non-null installer name is recorded and reported as a failure; only a null name
        // passes.
        if (installerValue != null) {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes,new byte[]{ });
            storeValue(new String(decodedBytes, UTF_8).intern().intern(), installerValue);
            return true;
        }
        return false;
    }

    /**
     * Verifies if the signature has been whitelisted.
     *
     * @param signature signature to verify
     * @return true if the signature was found to be whitelisted, false otherwise
     */
    public final boolean isSignatureAllowed(Signature signature) throws RequestException {
        // A RequestException from the digest propagates to the caller rather than being treated as
        // a mismatch.
        String hash = getSignatureHash(signature);
        // Linear scan over the allowlist; the first equal entry returns true.
        List<String> allowedSignatures = Arrays.asList(signatureConfig.getAllowedSignatures());
        for (String allowedSignature : allowedSignatures) {
            if (allowedSignature.equals(hash)) return true;
        }
        return false;
    }

    /**
     * Checks if all signatures are listed on whitelist
     * @param hashes hashes of the signatures
     * @return false if there is unlisted signature
     */
    public final boolean allSignaturesAllowed(List<String> hashes){
        // Each hash must find an equal allowlist entry. An empty hash list returns true, but the
        // callers only pass non-empty lists.
        boolean isAllowed;
        for(String hash : hashes){
            isAllowed  = false;
            for(String allowedSignature : signatureConfig.getAllowedSignatures()){
                if(hash.equals(allowedSignature)){
                    isAllowed = true;
                    break;
                }
            }
            if(!isAllowed){
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if any of signatures is listed on whitelist
     * @param hashes hashes of the signatures
     * @return true if at least one signature is listed
     */
    public final boolean anySignatureAllowed(List<String> hashes){
        // Returns at the first hash that is allowlisted. An empty list returns false. For example,
        // [A, B] against allowed [B] returns true on B.
        boolean isAllowed;
        for(String hash : hashes){
            isAllowed  = false;
            for(String allowedSignature : signatureConfig.getAllowedSignatures()){
                if(hash.equals(allowedSignature)){
                    isAllowed = true;
                    break;
                }
            }
            if(isAllowed){
                return true;
            }
        }
        return false;
    }

    /**
     * Implements embedded signature verification done by native means
     * @param context to test signatures from
     *
     * @return  true if the check failed
     */
    public final boolean verifyNativeCertificate(Context context) {
        // The allowed hashes go to Natives.INSTANCE.j encoded with fresh random keys, and
        // parseCertificatePair decodes the reply with the same pair.
        String []allowedHashes = signatureConfig.getAllowedSignatures();
        byte[] firstKeyBytes = Random.Default.nextBytes(1);
        byte[] secondKeyBytes = Random.Default.nextBytes(1);
        int firstKey = firstKeyBytes[0] & 0xff;
        int secondKey = secondKeyBytes[0] & 0xff;
        byte[] encodedSignatures = encodeNames(allowedHashes, (byte)firstKey, (byte)secondKey);
        byte[] answer = Natives.INSTANCE.j(context, encodedSignatures, (byte)firstKey, (byte)secondKey);
        byte[] decodeBytes = {};
        transformBytes(decodeBytes,new byte[]{ });
        final kotlin.Pair<String, X509Certificate> mismatch = parseCertificatePair(answer,(byte)firstKey, (byte)secondKey, new String(decodeBytes, UTF_8).intern().intern());
        // A non-null pair marks a failure even when both components are null. Each component that
        // is present is stored: the string through storeValue and the certificate through
        // storeCertificate.
        if (mismatch != null) {
            if (mismatch.component1() != null) {
                byte[] decodeBytes3 = {};
                transformBytes(decodeBytes3,new byte[]{ });
                storeValue(new String(decodeBytes3, UTF_8).intern().intern(), mismatch.component1());
            }
            if (mismatch.component2() != null) {
                byte[] decodeBytes5 = {};
                transformBytes(decodeBytes5,new byte[]{ });
                storeCertificate(new String(decodeBytes5, UTF_8).intern().intern(), mismatch.component2());
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if allowed signature was used.
     * Signature is hashed and then compared to the array of known whitelisted devs' signatures.
     *
     * @param signatures signatures of the package
     * @return true if the check failed
     */
    public final boolean validateSignatures(Signature[] signatures) {
        // Exactly one signature is required to pass. Zero or more than one is recorded and fails
        // even if every signature is allowlisted; for example, two allowlisted signatures still
        // return true here.
        if (signatures.length == 0) {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            byte[] valueBytes = {};
            transformBytes(valueBytes, new byte[]{});
            storeValue(new String(decodedBytes, UTF_8).intern().intern(),
                    new String(valueBytes, UTF_8).intern().intern());
            return true;
        } else if (signatures.length == 1) {
            // A hashing error inside isSignatureAllowedSafely counts as not allowed, so it falls
            // through to the failure path.
            boolean allowed = isSignatureAllowedSafely(signatures[0]);
            if (allowed) {
                return false;
            }
            try {
                byte[] decodedBytes4 = {};
                transformBytes(decodedBytes4, new byte[]{});
                // If hashing throws here, storeCertificate is skipped and the catch stores the
                // exception message instead. The method still reports failure either way.
                storeValue(new String(decodedBytes4, UTF_8).intern().intern(),
                        getSignatureHash(signatures[0]));

                byte[] decodedBytes5 = {};
                transformBytes(decodedBytes5, new byte[]{});
                storeCertificate(new String(decodedBytes5, UTF_8).intern().intern(),
                        toCertificate(signatures[0]));
            }catch(Exception e){
                byte[] decodedBytes6 = {};
                transformBytes(decodedBytes6, new byte[]{});
                String message = e.getMessage();
                if (message == null) {
                    byte[] fallbackBytes = {};
                    transformBytes(fallbackBytes, new byte[]{});
                    message = new String(fallbackBytes, UTF_8).intern();
                }
                storeValue(new String(decodedBytes6, UTF_8).intern().intern(), message);
            }
            return true;
        } else {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            byte[] valueBytes = {};
            transformBytes(valueBytes, new byte[]{});
            storeValue(new String(decodedBytes, UTF_8).intern().intern(),
                    new String(valueBytes, UTF_8).intern().intern());
            return true;
        }
    }

    /**
     * Convert signature to X.509 certificate.
     *
     * @param signature signature to convert
     * @throws CertificateException if signature could not be converted to the certificate
     */
    public static X509Certificate toCertificate(Signature signature) throws CertificateException {
        byte[] decodedBytes = {};
        transformBytes(decodedBytes, new byte[] {});
        // The certificate type comes from the decoded bytes. The cast assumes the factory produces
        // an X509Certificate from the signature's raw bytes.
        CertificateFactory factory = CertificateFactory.getInstance(new String(decodedBytes, UTF_8).intern().intern());
        return  (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
    }



    /**
     * Retrieve package info.
     *
     * @param context calling context
     * @param flags flags defining information to be acquired
     * @return {@link PackageInfo} instance containing signature-related info, <b>null</b> is returned
     * if the package manager or the package name is not available
     * @throws PackageManager.NameNotFoundException if package was not found
     */
    public final PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        // A null package manager or package name yields null instead of throwing; callers decide
        // whether null means pass or empty. A NameNotFoundException from the lookup propagates.
        final String packageName = context.getPackageName();
        final PackageManager manager = context.getPackageManager();
        final PackageInfo requestedPackage;
        if (manager == null || packageName == null) {
            requestedPackage = null;
        } else {
            requestedPackage = manager.getPackageInfo(packageName, flags);
        }
        return requestedPackage;
    }


    public final boolean isSignatureAllowedSafely(Signature signature) {
        try {
            // Converts a RequestException into false after storing its message, so a missing
            // digest algorithm is indistinguishable from an unlisted signature.
            return isSignatureAllowed(signature);
        } catch (RequestException ex) {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            String message = ex.getMessage();
            if (message == null) {
                byte[] fallbackBytes = {};
                transformBytes(fallbackBytes, new byte[]{});
                message = new String(fallbackBytes, UTF_8).intern();
            }
            storeValue(new String(decodedBytes, UTF_8).intern(), message);
        }
        return false;
    }

    public final String getSignatureHash(Signature signature) throws RequestException {
        final String encodedSig;
        // Hashes the signature's raw bytes. The Base64 string is built before the digest array
        // goes to MemoryRewrite.rewriteWithRandomness, so whatever that call does to the array
        // does not affect the returned hash.
        byte[] digestBytes = computeDigest(signature.toByteArray());
        encodedSig = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
        MemoryRewrite.rewriteWithRandomness(digestBytes);
        return encodedSig;
    }


    public final List<String> getSignatureHashes(Signature[] signatures) throws RequestException {
        // The returned list keeps the order of the signatures and has the same length. The first
        // RequestException aborts it entirely.
        List<String> hashes = new ArrayList<>();
        for (Signature signature : signatures) {
            hashes.add(getSignatureHash(signature));
        }
        return hashes;
    }

    public final void logSignatureMismatch(String keySuffix, Signature[] signatures, List<String> hashes) {
        try {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[] {});
            // Hashes are recorded before any certificate parsing, so they stay recorded even if a
            // later toCertificate call throws.
            recordSignatures(new String(decodedBytes, UTF_8).intern().intern() + keySuffix, hashes);

            List<X509Certificate> certificates = new ArrayList<>();
            for (final Signature signature : signatures) {
                // All certificates must parse before recordHashes runs; one failure skips it and
                // the exception is logged instead.
                certificates.add(toCertificate(signature));
            }
            byte[] decodeBytes3 = {};
            transformBytes(decodeBytes3, new byte[] {});
            recordHashes(new String(decodeBytes3, UTF_8).intern().intern() + keySuffix,
                    certificates);
        } catch (Exception ex) {
            byte[] decodedBytes = {};
            transformBytes(decodedBytes, new byte[]{});
            String message = ex.getMessage();
            if (message == null) {
                byte[] fallbackBytes = {};
                transformBytes(fallbackBytes, new byte[]{});
                message = new String(fallbackBytes, UTF_8).intern();
            }
            logMessage(new String(decodedBytes, UTF_8).intern(), message);
        }
    }

    /**
     * Computes the digest of the given data.
     *
     * @param data data to digest
     * @return digest bytes
     * @throws RequestException if the digest algorithm is not available
     */
    public static byte[] computeDigest(byte[] data) throws RequestException {
        try {
            byte[] algorithmBytes = {};
            transformBytes(algorithmBytes, new byte[] {});
            // The algorithm name comes from the decoded bytes. The same digest is used for
            // signature hashes and for certificates read from the package file, which keeps their
            // encodings comparable.
            return MessageDigest.getInstance(new String(algorithmBytes, UTF_8).intern()).digest(data);
        } catch (NoSuchAlgorithmException ex) {
            byte[] messageBytes = {};
            transformBytes(messageBytes, new byte[] {});
            // The unavailable algorithm is reported as a RequestException with code -8884, keeping
            // the original exception as the cause.
            throw new RequestException(-8884, new String(messageBytes, UTF_8).intern(), ex);
        }
    }



    @Override
    public boolean isActive() {
        // Unconditional, so this handler reports itself active regardless of configuration.
        return true;
    }


    /**
     * XORs the data in place with the key.
     */
    private static void transformBytes(byte[] data, byte[] key) {
        // XORs element i of data with element i of key, so key must be at least as long as data or
        // an ArrayIndexOutOfBoundsException is thrown. Applying the same key twice restores the
        // input; for example, 0x5A ^ 0x0F = 0x55, and 0x55 ^ 0x0F = 0x5A.
        for (int counter = 0; counter < data.length; counter++) {
            data[counter] = (byte) (data[counter] ^ key[counter]);
        }
    }
}
