/*
 * Callback that receives a single boolean saying whether services are allowed.
 */
package unnamed;

public interface UpdateCallback {

    void update(boolean servicesAllowed);
}
