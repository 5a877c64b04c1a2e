package unnamed;

public interface ResultListener {
    public void onReport(UpdateCallback report);

    public void onToggle(boolean w);

    public void onError(UpdateCallback error);
}
