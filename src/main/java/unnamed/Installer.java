package unnamed;

import android.content.Context;

public interface Installer {
    void install(String name, String callback, Context context) throws Exception;

    String getVersion();
}
