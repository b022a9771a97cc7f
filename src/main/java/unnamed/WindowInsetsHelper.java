/*
 * Returns the same builder after it sets every inset type in the given mask to zero.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;

/** Sets the given inset types to zero. */
public abstract class WindowInsetsHelper {
	public static WindowInsets.Builder withInsets(WindowInsets.Builder builder, int insetTypes) {
		return builder.setInsets(insetTypes, Insets.NONE);
	}
}
