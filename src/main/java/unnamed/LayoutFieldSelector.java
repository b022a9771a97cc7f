/*
 * Maps a fixed kind number to one palette color, so one class serves many layout elements. Kind is
 * set once at construction. As a ColorPicker, callers keep the picker and pass it whichever
 * ThemePalette is current, getting that element's color back.
 */
package unnamed;

/** Picks one color of a palette, chosen by {@code kind}. */
public final class LayoutFieldSelector implements ColorPicker {
    public final byte kind;

    public LayoutFieldSelector(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int pick(ThemePalette themePalette) {
        // Kinds 0 to 28 each name a color. Any other value, including negative bytes, falls to
        // muted.
        switch (this.kind) {
            case 0:
                return themePalette.accent;
            case 1:
                return themePalette.accent;
            case 2:
                return themePalette.accent;
            case 3:
                return themePalette.foreground;
            case 4:
                return themePalette.muted;
            case 5:
                return themePalette.accent;
            case 6:
                return themePalette.muted;
            case 7:
                return themePalette.foreground;
            case 8:
                return themePalette.muted;
            case 9:
                // With artRes 0 this returns border, otherwise background, so kind 9 follows the
                // palette's artRes rather than one fixed color.
                return themePalette.artColorRes == 0 ? themePalette.border : themePalette.background;
            case 10:
                return themePalette.accent;
            case 11:
                return themePalette.accentDim;
            case 12:
                return themePalette.foreground;
            case 13:
                return themePalette.foreground;
            case 14:
                return themePalette.background;
            case 15:
                return themePalette.background;
            case 16:
                return themePalette.foreground;
            case 17:
                return themePalette.foreground;
            case 18:
                return themePalette.muted;
            case 19:
                return themePalette.muted;
            case 20:
                return themePalette.accentDim;
            case 21:
                return themePalette.accent;
            case 22:
                // Same rule as kind 9: border when artRes is 0, else background.
                return themePalette.artColorRes == 0 ? themePalette.border : themePalette.background;
            case 23:
                return themePalette.foreground;
            case 24:
                return themePalette.muted;
            case 25:
                return themePalette.background;
            case 26:
                return themePalette.muted;
            case 27:
                return themePalette.foreground;
            case 28:
                return themePalette.foreground;
            default:
                // Unknown kinds give muted here, while WidgetFieldSelector falls back to accent.
                return themePalette.muted;
        }
    }
}
