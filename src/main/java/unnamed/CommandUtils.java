package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands and reads system properties for the root checks.
 */
public final class CommandUtils {

    private CommandUtils() {
    }

    /** Starts a command; throws when it cannot be started. */
    public static Process startProcess(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    /** The trimmed standard output of a command, or null when it printed nothing or failed. */
    public static String runCommandOutput(String command) {
        Process process = null;
        try {
            process = startProcess(command);
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output.length() > 0) {
                        output.append('\n');
                    }
                    output.append(line);
                }
            }
            String result = output.toString().trim();
            return result.isEmpty() ? null : result;
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** The integer system property of that name (android.os.SystemProperties.getInt), 0 when unset or unreadable. */
    public static int getIntSystemProperty(String name) {
        try {
            return (Integer) Class.forName("android.os.SystemProperties")
                    .getMethod("getInt", String.class, int.class)
                    .invoke(null, name, 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
