/*
 * Scores candidates by how far their hue lies from a fixed reference color. The score is weighted
 * by pixel count, value and saturation, so a vivid, common color across the hue circle wins.
 */
package com.sonyericsson.dlna.view.colorextraction.evaluators;

import com.sonyericsson.dlna.view.colorextraction.ColorInfo;
import com.sonyericsson.dlna.view.colorextraction.Evaluator;

/**
 * An evaluator that picks a complementary color to the one given in the constructor.
 * Picks the color that is the most different from another given color.
 */
public class ComplementaryColorEvaluator implements Evaluator {
    /**
     * The color to base the complement on.
     */
    private ColorInfo mBaseColor;

    /**
     * Constucts an evaluation based on the input color.
     *
     * @param color The color of which the compliment will be searched for.
     */
    public ComplementaryColorEvaluator(ColorInfo color) {
        mBaseColor = color;
    }

    /**
     * Evaluates a color using the color given in the constructor as base.
     *
     * @param toTest The color to test.
     * @return The score of the color under this evaluator's scheme.
     * The higher the score the best the color is to a criterion.
     * @see Evaluator#evaluate(ColorInfo)
     */
    @Override
    public int evaluate(ColorInfo toTest) {
        float h = 180;
        // A gray (saturation 0) has no meaningful hue, so if either color is gray the distance
        // stays at the maximum, 180.
        if (toTest.s != 0 && mBaseColor.s != 0) {
            h = Math.abs(toTest.h - mBaseColor.h); // Depending on which is
            // bigger, subtract it from
            // the other.
            if (h > 180) {
                // Folds the distance around the hue circle: hues 350 and 10 differ by 340, which
                // becomes 20.
                h = 360 - h;
            }
        }
        // For example, n=1000, v=1, s=1 and h=90 gives 1000 * 7.94 * 1 * 1 * 90, which rounds to
        // about 714870.
        return (int) Math.round(1000.0 * Math.pow(toTest.n, 0.3) * toTest.v * Math.min(1,
                toTest.v + toTest.s) * h);
    }


}
