/*
 * One day's checklist: its tasks split into pending and finished, with their counts, keyed by date.
 */
package unnamed;

import java.util.ArrayList;

public final class DayChecklist {
    public int total;
    public int done;
    public final ArrayList pending = new ArrayList<>();
    public final ArrayList finished = new ArrayList<>();
    public final String key;

    public DayChecklist(String key) {
        this.key = key;
    }

    /**
     * A checklist whose total is 0 never counts as complete, even with nothing pending.
     */
    public final boolean isComplete() {
        return total > 0 && done == total && pending.isEmpty();
    }
}
