/*
 * A LinkedHashMap bounded to four entries, which evicts after each insertion that grows it past
 * that size.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RecentMap extends LinkedHashMap {
    // Keeps at most four entries, dropping the eldest
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        // Checked after every put, so a fifth insert removes one entry. With access order enabled
        // in the constructor, the removed entry is the least recently used one.
        return size() > 4;
    }

    public RecentMap(int i, float f, boolean z) {
        super(i, f, z);
    }
}
