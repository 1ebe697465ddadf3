/*
 * Holds one color for the evaluators to score. The constructor copies the three HSV components and
 * converts them to a packed opaque RGB int. It then derives a 0 to 1 luminance from that int, so
 * every field is set before an Evaluator reads it.
 */
package com.sonyericsson.dlna.view.colorextraction;

import android.graphics.Color;

/**
 * Contains data about a single color. It is created from an HSV value
 * and also holds its RGB presentation and luminance.
 *
 */
public class ColorInfo {
    /**
     * The hue of the color in an HSV space.
     */
    public final float h;

    /**
     * The saturation of the color in an HSV space.
     */
    public final float s;

    /**
     * The value of the color in an HSV space.
     */
    public final float v;

    /**
     * The number of pixels this color exists in.
     */
    public final float n;

    /**
     * The luminance of this color, from 0 to 1.
     *
     */
    public float l;

    /**
     * The RGB presentation of this color.
     */
    public final int rgb;

    /**
     * @param hsv The HSV presentation of this color.
     * @param num The number of pixels this color exists in.
     */
    public ColorInfo(float[] hsv, float num) {
        this.h = hsv[0];
        this.s = hsv[1];
        this.v = hsv[2];
        n = num;
        rgb = Color.HSVToColor(hsv);

        // This takes a weighted sum of the 0 to 255 channels and divides by 255. For example, pure
        // red (255, 0, 0) gives .299, and white gives 1. The main-color evaluator rejects anything
        // below 0.2.
        l = (.299f * Color.red(rgb) + .587f * Color.green(rgb) + .114f * Color.blue(rgb)) / 255;
    }
}
