package unnamed;

public class ThreatState {
    public final boolean rooted;
    public final boolean emulated;
    public final boolean hooked;
    public Long value = null;

    public ThreatState(boolean rooted, boolean emulated, boolean hooked) {
        this.rooted = rooted;
        this.emulated = emulated;
        this.hooked = hooked;
    }

    public Long getValue() {
        return value;
    }

    public boolean isPartial() {
        return !rooted || !emulated;
    }

    public boolean isIncomplete() {
        return !rooted || !emulated || !hooked;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
