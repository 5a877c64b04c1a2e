/*
 * Contract for adding and removing update callbacks and reporting whether services are allowed.
 */
package unnamed;

public interface ResultListener {
    public void addListener(UpdateCallback listener);

    public void onServicesAllowedChanged(boolean servicesAllowed);

    public void removeListener(UpdateCallback listener);
}
