/*
 * Maps a palette to one of its colors, so callers can resolve the same role for each of a pair of
 * palettes.
 */
package unnamed;

public interface ColorPicker {
    int pick(ThemePalette themePalette);
}
