/*
 * Orders indices into keys by descending key value, breaking ties by ascending index; for example,
 * keys {3, 7, 7} sort indices 0, 1, 2 as 1, 2, 0.
 */
package unnamed;

import java.util.Comparator;

/** Sorts indices by their value in {@code keys}, largest first; equal values
 *  keep ascending index order. */
public final class DescendingIndexComparator implements Comparator<Integer> {
    public final int[] keys;

    public DescendingIndexComparator(int[] keys) { this.keys = keys; }

    @Override
    public int compare(Integer left, Integer right) {
        if (keys[right] != keys[left])
            return keys[right] - keys[left];
        return left - right;
    }
}
