/*
 * Defines the named light and dark widget color themes and the helpers that choose and apply them
 * to RemoteViews. Each palette is built from eleven hex colors, and the constructor derives the
 * remaining colors from them, such as error, container shades, highlight and text. currentTheme
 * reads the appearance settings to pick one light and one dark palette and a mode flag. The apply
 * methods then use a ColorPicker to take one color role from both palettes. setColorByMode either
 * fixes one color or hands both to RemoteViews to follow system night mode.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import java.time.LocalTime;
import java.util.HashMap;

import me.love765.goodmorning.R;

import org.json.JSONObject;

public final class ThemePalette {
    public static final HashMap darkThemes;
    public static final HashMap lightThemes;
    public final int accent;
    public final int accentDim;
    public final int background;
    public final int border;
    public final int containerHigh;
    public final int containerMid;
    public final int containerTint;
    public final int divider;
    public final boolean dark;
    public final int error;
    public float artAlpha;
    public int artColorRes;
    public final int foreground;
    public final int highlight;
    public final int muted;
    public final int surfaceAlt;
    public final int surfaceHigh;
    public final int surfaceLow;
    public final int textColor;

    static {
        lightThemes = new HashMap();
        darkThemes = new HashMap();
        // Arguments in order: background, foreground, muted, accent, accentDim, border,
        // surfaceAlt, surfaceHigh, surfaceLow, divider, and the tint used only for the
        // container blends.
        lightThemes.put("classic", new ThemePalette("#fffefa", "#233c36", "#607169", "#35765b", "#d8dfd4", "#e8eee3", "#f4f2ec", "#fffefa", "#d8dfd4", "#c4cfc4", "#d8b471"));
        lightThemes.put("warm", new ThemePalette("#fffbf5", "#554032", "#7d6858", "#987052", "#e0cbb8", "#f1e4d4", "#fbf4e9", "#fffdf9", "#ead8c5", "#ceb29a", "#d8b471"));
        ThemePalette themePalette = new ThemePalette("#fffdf7", "#293e50", "#304758", "#27465e", "#cfdae0", "#e5eef3", "#f3f8f9", "#fffdf7", "#cfdae0", "#9eb8c8", "#d3af64");
        // Artwork and its alpha are set after construction because those two fields are not final.
        // A palette without artwork keeps artColorRes at 0.
        themePalette.artColorRes = R.drawable.art_day_morning_sky;
        themePalette.artAlpha = 0.45F;
        lightThemes.put("morning-sky", themePalette);
        ThemePalette themePalette2 = new ThemePalette("#fffaf5", "#48443c", "#594f43", "#784a30", "#e3d8c7", "#f4ebdc", "#f3ede2", "#fffaf5", "#e3d8c7", "#c6b798", "#c69c55");
        themePalette2.artColorRes = R.drawable.art_day_first_light;
        themePalette2.artAlpha = 0.6F;
        lightThemes.put("first-light", themePalette2);
        ThemePalette themePalette3 = new ThemePalette("#fbf6e9", "#2d2620", "#5e5246", "#3f7f26", "#c9b997", "#f1e8d0", "#fbf6e9", "#fffdf6", "#ddd0ad", "#b9a77f", "#e0a93a");
        themePalette3.artColorRes = R.drawable.art_day_grass_block;
        themePalette3.artAlpha = 0.4F;
        lightThemes.put("grass-block", themePalette3);
        ThemePalette themePalette4 = new ThemePalette("#fff7e8", "#4a2f22", "#73533f", "#b8445f", "#ecd0ae", "#fdeedb", "#fff7e8", "#fffbf2", "#ecd0ae", "#d4ad86", "#f0b443");
        themePalette4.artColorRes = R.drawable.art_day_picnic;
        themePalette4.artAlpha = 0.0F;
        lightThemes.put("picnic", themePalette4);
        darkThemes.put("classic", new ThemePalette("#192638", "#edece7", "#b1bac8", "#d8bd8b", "#334156", "#223248", "#111c2a", "#192638", "#334156", "#4a5a72", "#d8bd8b"));
        ThemePalette themePalette5 = new ThemePalette("#111c32", "#eef2fb", "#b0bed6", "#b8c9f4", "#2d3d59", "#1b2a44", "#0d172b", "#16233d", "#2d3d59", "#526789", "#d8c493");
        themePalette5.artColorRes = R.drawable.art_night_starry;
        themePalette5.artAlpha = 0.0F;
        darkThemes.put("starry", themePalette5);
        ThemePalette themePalette6 = new ThemePalette("#151b31", "#f2efe8", "#bdb9cb", "#f2c27b", "#2e3452", "#1d2442", "#0f1428", "#1a2139", "#2e3452", "#5a5f82", "#f2c27b");
        themePalette6.artColorRes = R.drawable.art_night_city_lights;
        themePalette6.artAlpha = 1.0F;
        darkThemes.put("city-lights", themePalette6);
        darkThemes.put("midnight-violet", new ThemePalette("#2a2b37", "#f8f8f2", "#b6bbd6", "#ff79c6", "#3d4052", "#33354a", "#24252f", "#2f303d", "#3d4052", "#6d6a9c", "#ffb86c"));
        ThemePalette themePalette7 = new ThemePalette("#262b45", "#eef0f8", "#b9bfd9", "#ffd166", "#444b70", "#30365a", "#262b45", "#2c3150", "#3d4468", "#4a5280", "#ffd166");
        themePalette7.artColorRes = R.drawable.art_night_grass_block;
        themePalette7.artAlpha = 0.4F;
        darkThemes.put("grass-block", themePalette7);
        ThemePalette themePalette8 = new ThemePalette("#362a4c", "#f8eeff", "#d2c3e4", "#ffb3c7", "#54446e", "#403257", "#362a4c", "#3d3055", "#54446e", "#5f4b7d", "#ffd38a");
        themePalette8.artColorRes = R.drawable.art_night_picnic;
        themePalette8.artAlpha = 0.0F;
        darkThemes.put("picnic", themePalette8);
    }

    public ThemePalette(String background, String foreground, String muted, String accent, String accentDim, String border, String surfaceAlt, String surfaceHigh, String surfaceLow, String divider, String tint) {
        this.background = Color.parseColor(background);
        this.foreground = Color.parseColor(foreground);
        this.muted = Color.parseColor(muted);
        this.accent = Color.parseColor(accent);
        this.accentDim = Color.parseColor(accentDim);
        this.border = Color.parseColor(border);
        this.surfaceAlt = Color.parseColor(surfaceAlt);
        this.surfaceHigh = Color.parseColor(surfaceHigh);
        this.surfaceLow = Color.parseColor(surfaceLow);
        this.divider = Color.parseColor(divider);
        int tintColor = Color.parseColor(tint);
        // Dark is decided from the background's luminance, not from which map the palette is
        // stored in.
        this.dark = Color.luminance(this.background) < 0.3d;
        this.error = Color.parseColor(dark ? "#F2B8B5" : "#B3261E");
        // Dark palettes blend their containers from a fixed near-black base rather than from their
        // own background.
        int base = dark ? Color.rgb(24, 22, 20) : this.background;
        // Light palettes blend further toward the tint. For example, at 0.34 on a red channel
        // going from 255 to 216, the result is round(255 - 39 × 0.34) = 242.
        this.containerTint = blendColors(base, tintColor, dark ? 0.26f : 0.34f);
        this.containerMid = blendColors(base, tintColor, dark ? 0.33f : 0.46f);
        this.containerHigh = blendColors(base, tintColor, dark ? 0.4f : 0.58f);
        this.highlight = blendColors(this.background, this.accent, dark ? 0.45f : 0.3f);
        // Accent is used for text only if it contrasts enough with the background
        float luminance = Color.luminance(this.accent) + 0.05f;
        float luminance2 = Color.luminance(this.background) + 0.05f;
        // This is the WCAG contrast ratio. When accent and background fall below 4.5:1, the
        // foreground is used for text instead.
        this.textColor = Math.max(luminance, luminance2) / Math.min(luminance, luminance2) >= 4.5f ? this.accent : this.foreground;
    }

    /**
     * The color for the off palette goes first and the one for the on palette second, matching the
     * order setColorByMode expects.
     */
    public static void applyColor(RemoteViews remoteViews, FlaggedPair flaggedPair, int viewId, String method, ColorPicker colorPicker) {
        setColorByMode(remoteViews, flaggedPair, viewId, method, colorPicker.pick((ThemePalette) flaggedPair.offValue), colorPicker.pick((ThemePalette) flaggedPair.onValue));
    }

    public static void applyFilterColor(RemoteViews remoteViews, FlaggedPair flaggedPair, int viewId, ColorPicker colorPicker) {
        applyColor(remoteViews, flaggedPair, viewId, "setColorFilter", colorPicker);
    }

    public static void applyTextColor(RemoteViews remoteViews, FlaggedPair flaggedPair, int viewId, ColorPicker colorPicker) {
        applyColor(remoteViews, flaggedPair, viewId, "setTextColor", colorPicker);
    }

    public static int blendColors(int i, int i2, float f) {
        // Interpolates each channel linearly from i toward i2 and rounds. f of 0 returns i, and 1
        // returns i2. Alpha is always forced to opaque.
        return Color.rgb(Math.round(((Color.red(i2) - Color.red(i)) * f) + Color.red(i)), Math.round(((Color.green(i2) - Color.green(i)) * f) + Color.green(i)), Math.round(((Color.blue(i2) - Color.blue(i)) * f) + Color.blue(i)));
    }

    /**
     * A widgets setting of day or night fixes the flag to FALSE or TRUE. phone follows system
     * night mode. Any other value, including a missing one, uses the clock.
     */
    public static FlaggedPair currentTheme(Context context) {
        JSONObject appearance = SyncHelper.readState(context).optJSONObject("appearance");
        String day = appearance == null ? "" : appearance.optString("day");
        String night = appearance == null ? "" : appearance.optString("night");
        String widgets = appearance == null ? "" : appearance.optString("widgets");
        Boolean bool = Boolean.TRUE;
        if (!"day".equals(widgets) && !"night".equals(widgets)) {
            if (!"phone".equals(widgets)) {
                int hour = LocalTime.now().getHour();
                // Night runs from 18:00 until 05:59. For example, 17:59 gives FALSE and 18:00
                // gives TRUE.
                bool = (hour < 6 || hour >= 18) ? Boolean.TRUE : Boolean.FALSE;
            } else if (Build.VERSION.SDK_INT < 31) {
                // Before API 31, the current night-mode bits of the configuration are read once.
                if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    bool = Boolean.FALSE;
                }
            } else {
                // null lets the widget follow the system night mode
                bool = null;
            }
        } else {
            bool = "night".equals(widgets) ? bool : Boolean.FALSE;
        }
        // Unknown or missing theme names fall back to morning-sky for light and starry for dark.
        return new FlaggedPair(lightThemes.getOrDefault(day, lightThemes.get("morning-sky")), darkThemes.getOrDefault(night, darkThemes.get("starry")), bool);
    }

    /**
     * The palette shown now: the one the flag fixes, or, with a null flag, the phone's night
     * palette (onValue) or day palette (offValue).
     */
    public static ThemePalette shownPalette(Context context, FlaggedPair flaggedPair) {
        if (flaggedPair.flag != null) return (ThemePalette) flaggedPair.select();
        boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return (ThemePalette) (night ? flaggedPair.onValue : flaggedPair.offValue);
    }

    public static boolean isPixelStyle(Context context) {
        JSONObject appearance = SyncHelper.readState(context).optJSONObject("appearance");
        return appearance != null && "pixel".equals(appearance.optString("style"));
    }

    public static void setColorByMode(RemoteViews remoteViews, FlaggedPair flaggedPair, int viewId, String method, int offColor, int onColor) {
        Boolean bool = (Boolean) flaggedPair.flag;
        // A null flag passes both colors, so RemoteViews switches between them with the system
        // theme. Otherwise exactly one is fixed, and TRUE selects the on palette's color.
        if (bool == null) {
            remoteViews.setColorInt(viewId, method, offColor, onColor);
        } else {
            remoteViews.setInt(viewId, method, bool ? onColor : offColor);
        }
    }
}
