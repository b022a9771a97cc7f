/*
 * Thin helpers that apply reflection-style RemoteViews setters to two fixed widget views,
 * card_fill and check. The overloads that take two icons or two color lists pass a pair of values,
 * so the launcher can pick one according to system night mode.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import me.love765.goodmorning.R;

public abstract class RemoteViewUtils {
    /**
     * dayIcon is the value for normal mode and nightIcon the value for night mode, as
     * RemoteViews.setIcon takes them.
     */
    public static void setCardFillIcon(RemoteViews remoteViews, Icon dayIcon, Icon nightIcon) {
        remoteViews.setIcon(R.id.card_fill, "setImageIcon", dayIcon, nightIcon);
    }

    public static void setCheckTint(RemoteViews remoteViews, ColorStateList colorStateList) {
        remoteViews.setColorStateList(R.id.check, "setButtonTintList", colorStateList);
    }

    /**
     * Passes a pair of tint lists, so the check button's tint follows system night mode without
     * updating the widget again.
     */
    public static void setCheckTintStates(RemoteViews remoteViews, ColorStateList dayTint, ColorStateList nightTint) {
        remoteViews.setColorStateList(R.id.check, "setButtonTintList", dayTint, nightTint);
    }

    /**
     * Lets the widget checkbox report its toggles directly through the given RemoteResponse.
     */
    public static void setCheckedResponse(RemoteViews remoteViews, RemoteViews.RemoteResponse remoteResponse) {
        remoteViews.setOnCheckedChangeResponse(R.id.check, remoteResponse);
    }

    public static void setCheckedState(RemoteViews remoteViews, boolean checked) {
        remoteViews.setCompoundButtonChecked(R.id.check, checked);
    }
}
