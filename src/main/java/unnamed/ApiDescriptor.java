package unnamed;

public class ApiDescriptor {

    public final String packageName;

    public final String[] parameters;

    public final String installerPackageName;

    public final String[] exceptions;

    public final String[] allowedInstallers;

    public final String versionName;

    public final String firstException;

    public ApiDescriptor(String packageName, SettingsProvider.StringLists params,
                         String installerPackageName, String versionName) {
        this.packageName = packageName;
        this.parameters = params.getAllowedHosts();
        this.installerPackageName = installerPackageName;
        this.exceptions = params.getRequiredScopes();
        this.allowedInstallers = params.getExcludedPaths() != null ? params.getExcludedPaths() : new String[0];
        this.versionName = versionName;
        this.firstException = exceptions.length > 0
                ? exceptions[0] : null;
    }

    public String[] getParameters() {
        return parameters;
    }

    public String[] getExceptions() {
        return exceptions;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getAllowedInstallers() {
        return allowedInstallers;
    }

    public String getFirstException() {
        return firstException;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public String getVersionName() {
        return versionName;
    }
}
