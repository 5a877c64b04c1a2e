/*
 * Declares a component that can be started, stopped and asked whether it is active.
 */
package unnamed;

public interface Startable {
    void start();

    void stop();

    boolean isActive();
}
