/*
 * Defines the scoring contract the color evaluators share: each one maps a ColorInfo to an int,
 * where a higher value means a better match.
 */
package com.sonyericsson.dlna.view.colorextraction;

public interface Evaluator {

    /**
     * Evaluates a color using pre configured parameters.
     * Might use other colors as base.
     * @param toTest The color to test.
     * @return The score of the color under this evaluator's scheme. The higher the score the best
     * the color is to a criterion.
     */
    public int evaluate(ColorInfo toTest);

}
