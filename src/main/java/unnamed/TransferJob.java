/*
 * Tracks one keyed transfer through item counters and lists of pending and finished entries.
 */
package unnamed;

import java.util.ArrayList;

public final class TransferJob {
    public int total;
    public int done;
    public final ArrayList pending = new ArrayList<>();
    public final ArrayList finished = new ArrayList<>();
    public final String key;

    public TransferJob(String key) {
        this.key = key;
    }

    /**
     * A job whose total is 0 never counts as complete, even with nothing pending.
     */
    public final boolean isComplete() {
        int total = this.total;
        return total > 0 && done == total && pending.isEmpty();
    }
}
