/*
 * Maps a fixed kind number to one palette color for widget elements, set once per instance. As a
 * ColorPicker, it returns that color from whatever ThemePalette it is given. It reads more
 * fields than LayoutFieldSelector, including textColor, divider, surfaceAlt and containerHigh.
 */
package unnamed;

/** Picks one color of a palette for widgets, chosen by {@code kind}. */
public final class WidgetFieldSelector implements ColorPicker {
    public final byte kind;

    public WidgetFieldSelector(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int pick(ThemePalette themePalette) {
        // Kinds 0 to 28 map to named colors. Unlike LayoutFieldSelector, no kind here depends on
        // artRes.
        switch (this.kind) {
            case 0:
                return themePalette.accent;
            case 1:
                return themePalette.accent;
            case 2:
                return themePalette.foreground;
            case 3:
                return themePalette.muted;
            case 4:
                return themePalette.accentDim;
            case 5:
                return themePalette.background;
            case 6:
                return themePalette.background;
            case 7:
                return themePalette.accentDim;
            case 8:
                return themePalette.background;
            case 9:
                return themePalette.accentDim;
            case 10:
                return themePalette.background;
            case 11:
                return themePalette.accentDim;
            case 12:
                return themePalette.foreground;
            case 13:
                // Kind 13 is the only kind here that returns border.
                return themePalette.border;
            case 14:
                return themePalette.background;
            case 15:
                return themePalette.foreground;
            case 16:
                return themePalette.background;
            case 17:
                return themePalette.accentDim;
            case 18:
                return themePalette.background;
            case 19:
                return themePalette.background;
            case 20:
                return themePalette.muted;
            case 21:
                return themePalette.foreground;
            case 22:
                return themePalette.muted;
            case 23:
                // Kind 23 is the only one that returns textColor rather than foreground.
                return themePalette.textColor;
            // Kinds 24 to 26 are the only ones reading divider, surfaceAlt and containerHigh.
            case 24:
                return themePalette.divider;
            case 25:
                return themePalette.surfaceAlt;
            case 26:
                return themePalette.containerHigh;
            case 27:
                return themePalette.muted;
            case 28:
                return themePalette.foreground;
            // Every kind outside 0 to 28, including negative bytes, returns accent.
            default:
                return themePalette.accent;
        }
    }
}
