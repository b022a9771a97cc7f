/*
 * A raw comparator over StoredNote objects that puts larger created times first; objects of any
 * other type fail the cast.
 */
package unnamed;

import java.util.Comparator;

/** A comparator that provides a newest-first ordering of stored notes. */
public final class CreatedComparator implements Comparator {
	@Override
	public final int compare(Object left, Object right) {
		// newest first
		return Long.compare(((StoredNote) right).created, ((StoredNote) left).created);
	}
}
