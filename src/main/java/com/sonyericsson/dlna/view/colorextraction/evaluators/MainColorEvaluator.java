/*
 * Scores colors by how prominent they are. Dark colors are rejected outright, and the rest are
 * ranked by pixel count, value and saturation.
 */
package com.sonyericsson.dlna.view.colorextraction.evaluators;

import com.sonyericsson.dlna.view.colorextraction.ColorInfo;
import com.sonyericsson.dlna.view.colorextraction.Evaluator;

/**
 * A black box evaluator that picks the color
 * that is the most likely to belong to the object that a color set is taken from.
 * The main color of the object, if you will. The color which will
 * stand out and be the most visible.
 */
public class MainColorEvaluator implements Evaluator {

    /**
     * Evaluates a color; colors with a luminance below 0.2 score 0.
     *
     * @see Evaluator#evaluate(ColorInfo)
     * @param toTest The color to test.
     * @return The score of the color under this evaluator's scheme.
     * The higher the score the best the color is to a criterion.
     */
    @Override
    public int evaluate(ColorInfo toTest) {
        // The 0.01 and 0.1 offsets stop a gray color from scoring exactly zero. For example,
        // n=1000, v=1, s=0 gives 1000 * 7.953 * 1 * 0.1, which rounds to 795.
        return toTest.l < 0.2f ? 0 : (int) Math.round(1000.0 * (Math.pow(toTest.n, 0.3) + 0.01f)
                * toTest.v * (toTest.s + 0.1f));
    }

}
