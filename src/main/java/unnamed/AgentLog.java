/*
 * Static helpers that forward a label and message to the New Relic agent's LogInstrumentation at
 * debug, error, warning, info or verbose level, so callers log through the agent's instrumented
 * wrapper.
 */
package unnamed;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public class AgentLog {
    static public void debug(final String label, final String message) {
        LogInstrumentation.d(label, message);
    }
    static public void error(final String label, final String message) {
        LogInstrumentation.e(label, message);
    }

    static public void warn(final String label, final String message) {LogInstrumentation.w(label, message);}

    static public void info(final String label, final String message) {LogInstrumentation.i(label, message);}

    static public void verbose(final String label, final String message) {
        LogInstrumentation.v(label, message);
    }
    static public void logException(Exception e) {

    }
}
