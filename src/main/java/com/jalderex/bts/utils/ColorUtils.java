package com.jalderex.bts.utils;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Brightness is HSV value in the range 0 to 1; above 2/3 counts as bright.
     */
    private static final float TEXT_BRIGHTNESS_THRESHOLD = (float) 2 / 3;

    public static int visibleTextColor(int backgroundColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(backgroundColor, hsv);

        // black text on bright (or fully transparent) backgrounds, white
        // text otherwise

        float brightness = hsv[2];

        // A color of 0 is fully transparent black, so dark text is used for it even though its
        // value is 0.
        return (backgroundColor == 0 || brightness > TEXT_BRIGHTNESS_THRESHOLD) ? Color.BLACK : Color.WHITE;
    }
}
