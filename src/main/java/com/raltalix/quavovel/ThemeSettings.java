/*
 * Works out colours and rounded backgrounds for buttons, cells, the action bar, chat and plain
 * text from the Evento held in the application data, and uses fixed grey, black or transparent
 * defaults when no event is loaded. Hex strings from the event go through parseColor, which turns
 * null, empty or malformed values into a fallback. Dark and light variants scale the RGB channels.
 * getGradientDrawable wraps a colour in a GradientDrawable whose corner radius is read from
 * resources once and then cached in a static field. Buttons and the chat send area reuse the
 * ActionBar colours.
 */
package com.raltalix.quavovel;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.raltalix.quavovel.domain.models.Evento;

public final class ThemeSettings {

    /**
     * -1 means the radius has not been loaded yet; cornerRadius replaces it on the first call and
     * returns the cached value after that.
     */
    private static float _cornerRadius = -1;

    /**
     * Looks the event up on every call instead of keeping it, so each colour reflects whatever
     * event the application data holds at that moment; callers treat a null result as the cue to
     * use their defaults.
     */
    private static Evento evento(Quavovel app) {
        return app.getApplicationData().evento();
    }

    /**
     * Color.parseColor throws on a string it cannot read; the catch turns that failure into
     * defaultColor, just as a null or empty string does.
     */
    private static int parseColor(String hs, int defaultColor) {
        try {
            return (hs == null || hs.isEmpty()) ? defaultColor : Color.parseColor(hs);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    public static Drawable getGradientDrawable(Quavovel app, int fillColor) {
        // 0 is the int value of Color.TRANSPARENT and is also what several fillColor methods
        // return when the event lacks a colour, so those callers get null (no background) instead
        // of an invisible drawable.
        if (fillColor == 0) return null;

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(ThemeSettings.cornerRadius(app));
        gd.setColor(fillColor);
        return gd;
    }

    /**
     * Scales each RGB channel to 70% and keeps alpha, so a channel of 200 becomes 140 and 255
     * becomes round(178.5) = 179. A colour of 0 is returned unchanged so that "no colour" stays 0.
     */
    private static int darkColorOf(int color) {
        if (color == 0) return color;

        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = Math.round(red * .7f);
        green = Math.round(green * .7f);
        blue = Math.round(blue * .7f);
        return Color.argb(alpha, red, green, blue);
    }

    private static int lightColorOf(int color) {
        if (color == 0) return color;
        // Opaque white cannot get brighter, so it is darkened instead.
        if (color == Color.WHITE) return darkColorOf(color);

        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = Math.round(red * 1.1f);
        green = Math.round(green * 1.1f);
        blue = Math.round(blue * 1.1f);

        // Channels are not clamped; if any channel would pass 255, the 70% darker colour is used
        // instead. For example, a channel of 240 scales to 264, so the whole colour is darkened.
        if (red > 255 || green > 255 || blue > 255)
            return darkColorOf(color);

        return Color.argb(alpha, red, green, blue);
    }

    public static float cornerRadius(Quavovel app) {
        // Only the first call reads app's resources; later calls return the cached value and do
        // not use the argument.
        if (_cornerRadius == -1) _cornerRadius = app.getResources().getDimension(R.dimen.corner_radius);
        return _cornerRadius;
    }

    public static class Buttons {
        public static int fillColorDefault() {
            return fillColorDefault(255);
        }

        public static int fillColorDefault(int alpha) {
            // Below 255 the light-grey RGB gets the requested alpha; 255 or more returns opaque
            // LTGRAY.
            if (alpha < 255) {
                return Color.argb(alpha, Color.red(Color.LTGRAY), Color.green(Color.LTGRAY), Color.blue(Color.LTGRAY));
            }

            return Color.LTGRAY;
        }

        public static int fillColor(Quavovel app) {
            // Button fill and text colours come from the action bar, so buttons share the event's
            // top-bar styling.
            return ActionBar.fillColor(app);
        }

        public static int textColorDefault() {
            return Color.DKGRAY;
        }

        public static int textColor(Quavovel app) {
            return ActionBar.textColor(app);
        }

        public static Drawable getBackgroundDrawableDefault(Quavovel app) {
            return getGradientDrawable(app, fillColorDefault());
        }

        public static Drawable getBackgroundDrawable(Quavovel app) {
            return getGradientDrawable(app, fillColor(app));
        }
    }

    public static class Cell {
        public static int fillColor(Quavovel app) {
            int defaultColor = Color.LTGRAY;
            // When an event exists but its cell colour is missing or unreadable, the result is 0,
            // and getBackgroundDrawable then returns null. Light grey is used only when there is
            // no event at all.
            int color = evento(app) != null ? parseColor(evento(app).getBgCellColor(), 0) : defaultColor;

            if (color == 0) return color;

            // Replaces the parsed alpha with a fixed 180 of 255, so "#FF0000" becomes ARGB(180,
            // 255, 0, 0); the dark and light variants keep this alpha.
            int alpha = 180;
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        public static int fillColorDark(Quavovel app) {
            int color = fillColor(app);
            return darkColorOf(color);
        }

        public static int fillColorLight(Quavovel app) {
            int color = fillColor(app);
            return lightColorOf(color);
        }

        public static int textColor(Quavovel app) {
            int defaultColor = Color.DKGRAY;
            if (evento(app) == null) return defaultColor;
            String colorHexString = evento(app).getCellFontColor();
            // An empty cell font colour falls back to the event's general font colour before
            // parsing.
            if (colorHexString == null || colorHexString.isEmpty()) colorHexString = evento(app).getFontColor();
            return parseColor(colorHexString, defaultColor);
        }

        public static int textColorAlpha(Quavovel app) {
            int defaultColor = Color.DKGRAY;
            if (evento(app) == null) return defaultColor;
            String colorHexString = evento(app).getCellFontColor();
            if (colorHexString == null || colorHexString.isEmpty()) colorHexString = evento(app).getFontColor();
            int color = parseColor(colorHexString, defaultColor);
            // Same colour as textColor, but with alpha forced to 180.
            return Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
        }

        public static String textColorHex(Quavovel app) {
            // Masking removes alpha, and %06X prints the remaining 24 bits as six uppercase hex
            // digits after '#'.
            if (evento(app) == null) return String.format("#%06X", (0xFFFFFF & Color.DKGRAY));
            String colorHexString = evento(app).getCellFontColor();
            if (colorHexString == null || colorHexString.isEmpty()) colorHexString = evento(app).getFontColor();
            // Returns the event's string as stored, without parsing or normalising it, unlike
            // textColor.
            return colorHexString;
        }

        public static Drawable getBackgroundDrawable(Quavovel app) {
            return getGradientDrawable(app, fillColor(app));
        }

        public static Drawable getBackgroundDrawableDark(Quavovel app) {
            return getGradientDrawable(app, fillColorDark(app));
        }
    }

    public static class ActionBar {

        public static int fillColor(Quavovel app) {
            int defaultColor = Color.LTGRAY;
            // Here a missing or unreadable top-bar colour becomes 0 rather than the grey default,
            // which makes getBackgroundDrawable and the Buttons backgrounds return null.
            return evento(app) != null ? parseColor(evento(app).getTopBar(), 0) : defaultColor;
        }

        public static int textColor(Quavovel app) {
            int defaultColor = Color.DKGRAY;
            return evento(app) != null ? parseColor(evento(app).getTopBarIconColor(), defaultColor) : defaultColor;
        }

        public static int fillColorDark(Quavovel app) {
            int color = fillColor(app);
            return darkColorOf(color);
        }

        public static int fillColorLight(Quavovel app) {
            int color = fillColor(app);
            return lightColorOf(color);
        }

        public static Drawable getBackgroundDrawable(Quavovel app) {
            return getGradientDrawable(app, fillColor(app));
        }
    }

    public static class Chat {

        /**
         * Chat colours are constants and ignore the event; only the send-area background follows
         * the action bar.
         */
        public static int background() {
            return Color.parseColor("#f7f7f7");
        }

        public static int sentItemsFillColor() {
            return Color.parseColor("#cefaff");
        }

        public static int receivedItemsFillColor() {
            return Color.parseColor("#efefef");
        }

        public static int textColor() {
            return Color.rgb(102, 116, 134);
        }

        public static Drawable getEditTextBackgroundDrawable(Quavovel app) {
            return getGradientDrawable(app, Color.WHITE);
        }

        public static Drawable getLayoutSendBackgroundDrawable(Quavovel app) {
            return getGradientDrawable(app, ActionBar.fillColor(app));
        }
    }

    public static String textColorHexDefault(Quavovel app) {
        // Uses the event's font colour only when it is non-empty; otherwise it returns black as a
        // hex string.
        if (evento(app) != null && evento(app).getFontColor() != null && !evento(app).getFontColor().isEmpty()) {
            return evento(app).getFontColor();
        }
        return "#000000";
    }

    public static int textColorDefault(Quavovel app) {
        // A malformed event font string parses to black, the same result as having no event.
        return parseColor(textColorHexDefault(app), Color.BLACK);
    }

    public static int textFillColor(Quavovel app) {
        // Transparent is 0, so without a background text colour getTextBackgroundDrawable returns
        // null.
        return evento(app) != null ? parseColor(evento(app).getBgTextColor(), Color.TRANSPARENT) : Color.TRANSPARENT;
    }

    public static Drawable getTextBackgroundDrawable(Quavovel app) {
        return getGradientDrawable(app, textFillColor(app));
    }
}
