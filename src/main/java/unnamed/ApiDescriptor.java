package unnamed;

public class ApiDescriptor {

    public final String name;

    public final String[] parameters;

    public final String signature;

    public final String[] exceptions;

    public final String[] annotations;

    public final String returnType;

    public final String firstException;

    public ApiDescriptor(String name, SettingsProvider.StringLists params,
                         String signature, String returnType) {
        this.name = name;
        this.parameters = params.getAllowedHosts();
        this.signature = signature;
        this.exceptions = params.getRequiredScopes();
        this.annotations = params.getExcludedPaths() != null ? params.getExcludedPaths() : new String[0];
        this.returnType = returnType;
        this.firstException = exceptions.length > 0
                ? exceptions[0] : null;
    }

    public String[] getParameters() {
        return parameters;
    }

    public String[] getExceptions() {
        return exceptions;
    }

    public String getName() {
        return name;
    }

    public String[] getAnnotations() {
        return annotations;
    }

    public String getFirstException() {
        return firstException;
    }

    public String getSignature() {
        return signature;
    }

    public String getReturnType() {
        return returnType;
    }
}
