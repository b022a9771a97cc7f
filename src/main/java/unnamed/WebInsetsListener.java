/*
 * Hands every inset dispatch to WebActivity.applyWindowInsets and returns its result unchanged, so
 * the activity decides what the view receives.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import me.love765.goodmorning.WebActivity;

/** Passes window insets to the web activity. */
public final class WebInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

        return WebActivity.applyWindowInsets(view, insets);
    }
}
