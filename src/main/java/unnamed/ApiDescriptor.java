/*
 * Immutable holder for an app's package name, installer package name and version name, plus three
 * string arrays copied from a SettingsProvider.StringLists when it is built; the getters return
 * the fields unchanged.
 */
package unnamed;

public class ApiDescriptor {

    public final String packageName;

    public final String[] allowedSignatures;

    public final String installerPackageName;

    public final String[] allowedPackageNames;

    public final String[] allowedInstallers;

    public final String versionName;

    public final String firstAllowedPackageName;

    public ApiDescriptor(String packageName, SettingsProvider.StringLists params,
                         String installerPackageName, String versionName) {
        this.packageName = packageName;
        this.allowedSignatures = params.getAllowedHosts();
        this.installerPackageName = installerPackageName;
        this.allowedPackageNames = params.getRequiredScopes();
        // A null list from getExcludedPaths becomes an empty array, so getAllowedInstallers never
        // returns null.
        this.allowedInstallers = params.getExcludedPaths() != null ? params.getExcludedPaths() : new String[0];
        this.versionName = versionName;
        // getRequiredScopes must not return null, or this line throws NullPointerException;
        // ["a","b"] caches "a", and an empty array caches null.
        this.firstAllowedPackageName = allowedPackageNames.length > 0
                ? allowedPackageNames[0] : null;
    }

    public String[] getAllowedSignatures() {
        return allowedSignatures;
    }

    public String[] getAllowedPackageNames() {
        return allowedPackageNames;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getAllowedInstallers() {
        return allowedInstallers;
    }

    public String getFirstAllowedPackageName() {
        return firstAllowedPackageName;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public String getVersionName() {
        return versionName;
    }
}
