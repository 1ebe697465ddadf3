/*
 * Computes BitmapFactory.Options.inSampleSize for decoding a picture at a reduced size.
 */
package com.sonyericsson.dlna.common;

public class BitmapSampleSizeCalculater {

    /** Sample sizes up to this value are powers of two; above it, multiples of it. */
    private static final int POWER_OF_TWO_LIMIT = 8;

    /**
     * Computes a sample size so that the decoded picture keeps its shorter side at about
     * minSideLength and holds at most maxNumOfPixels pixels. Either bound may be -1 for "none";
     * when both are given and disagree, the pixel bound wins.
     *
     * @param width width of the picture
     * @param height height of the picture
     * @param minSideLength wanted length of the shorter side, or -1
     * @param maxNumOfPixels largest number of pixels, or -1
     * @return sample size: 1, 2, 4, 8 or a multiple of 8
     */
    public static int computeSampleSize(int width, int height, int minSideLength,
            int maxNumOfPixels) {
        int size = computeInitialSampleSize(width, height, minSideLength, maxNumOfPixels);
        if (size <= POWER_OF_TWO_LIMIT) {
            int rounded = 1;
            while (rounded < size) {
                rounded <<= 1;
            }
            return rounded;
        }
        return (size + POWER_OF_TWO_LIMIT - 1) / POWER_OF_TWO_LIMIT * POWER_OF_TWO_LIMIT;
    }

    private static int computeInitialSampleSize(int width, int height, int minSideLength,
            int maxNumOfPixels) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        // Smallest size that keeps the pixel count within the bound.
        int bySize = (maxNumOfPixels <= 0) ? 1
                : (int) Math.ceil(Math.sqrt((double) width * height / maxNumOfPixels));
        if (minSideLength <= 0) {
            return Math.max(bySize, 1);
        }
        // Largest size that keeps the shorter side at least minSideLength.
        int bySide = Math.min(width, height) / minSideLength;
        return Math.max(Math.max(bySide, bySize), 1);
    }

    /**
     * Computes the smallest power-of-two sample size so that the decoded picture fits in
     * maxWidth x maxHeight.
     *
     * @param width width of the picture
     * @param height height of the picture
     * @param maxWidth largest width
     * @param maxHeight largest height
     * @return sample size, a power of two
     */
    public static int computeSampleSize_v2(int width, int height, int maxWidth, int maxHeight) {
        int size = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (width / size > maxWidth || height / size > maxHeight) {
                size <<= 1;
            }
        }
        return size;
    }
}
