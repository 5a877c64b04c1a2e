package unnamed;

public interface ResultListener {
    public void onReport(UpdateCallback listener);

    public void onToggle(boolean servicesAllowed);

    public void onError(UpdateCallback listener);
}
