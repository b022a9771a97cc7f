/*
 * Two values and a flag that chooses between them. Themes use it as (light palette, dark palette,
 * night flag: TRUE, FALSE, or null to follow the system); AskActivity.pendingState uses it as
 * (draft id, attachments, the activity showing the send).
 */
package unnamed;

public final class FlaggedPair<A, B> {
    public final A offValue;
    public final B onValue;
    public Object flag;

    public FlaggedPair(A offValue, B onValue, Object flag) {
        this.offValue = offValue;
        this.onValue = onValue;
        this.flag = flag;
    }

    /** onValue when the flag is TRUE, else offValue. */
    public Object select() {
        return Boolean.TRUE.equals(flag) ? onValue : offValue;
    }
}
