/*
 * Two fixed ColorPicker choices selected by variant: 0 returns the palette's muted color, and any
 * other value returns containerMid.
 */
package unnamed;

public final class ModeColorPicker implements ColorPicker {
    public final byte variant;

    public ModeColorPicker(byte b) {
        this.variant = b;
    }

    @Override
    public final int pick(ThemePalette themePalette) {
        switch (this.variant) {
            case 0:
                return themePalette.muted;
            default:
                return themePalette.containerMid;
        }
    }
}
