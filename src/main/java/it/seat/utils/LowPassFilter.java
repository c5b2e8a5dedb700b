package it.seat.utils;

/**
 * Smooths sensor vectors: each call moves the previous output a step towards the new input.
 */
public class LowPassFilter {

    /**
     * Weight of the new input; lower is smoother and slower.
     */
    static final float ALPHA = 0.15f;

    private LowPassFilter() {
    }

    /**
     * Filters in into out and returns out; with no previous output, a copy of in.
     */
    public static float[] filter(float[] input, float[] output) {
        if (output == null) {
            return input.clone();
        }
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }
}
