/*
 * toIndex maps 1 to 0 and 4 to 3; zero throws NullPointerException and negative values pass
 * through.
 */
package unnamed;

/** Converts one-based values to zero-based indexes. */
public abstract class IndexHelper {

	public static final int[] CODES = {1, 2, 3, 4};

	/** Returns the zero-based index of a one-based value; zero is rejected. */
	public static int toIndex(int mode) {
		if (mode == 0) throw null;
		return mode - 1;
	}
}
