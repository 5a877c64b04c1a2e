/*
 * Holds three check outcomes fixed at construction, plus an optional value that stays null until
 * setValue.
 */
package unnamed;

public class ThreatState {
    public final boolean firstCheckPassed;
    public final boolean secondCheckPassed;
    public final boolean thirdCheckPassed;
    public Long value = null;

    public ThreatState(boolean firstCheckPassed, boolean secondCheckPassed, boolean thirdCheckPassed) {
        this.firstCheckPassed = firstCheckPassed;
        this.secondCheckPassed = secondCheckPassed;
        this.thirdCheckPassed = thirdCheckPassed;
    }

    public Long getValue() {
        return value;
    }

    /**
     * True if the first or second check failed. The third check is not considered here.
     */
    public boolean isPartial() {
        return !firstCheckPassed || !secondCheckPassed;
    }

    /**
     * With (true, true, false) this returns true while isPartial returns false.
     */
    public boolean isIncomplete() {
        return !firstCheckPassed || !secondCheckPassed || !thirdCheckPassed;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
