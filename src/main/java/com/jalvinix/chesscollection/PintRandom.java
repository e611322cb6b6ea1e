/*
 * Yields pseudo-random ints from a linear congruential step, seed times MULTIPLIER plus one,
 * modulo SPLIT squared, with the static seed as its state.
 */
package com.jalvinix.chesscollection;

class PintRandom {
    private static final int SPLIT = 10000;

    public static int mult(int p, int q) {
        int p1 = p / SPLIT;
        int p0 = p % SPLIT;
        int q1 = q / SPLIT;
        int q0 = q % SPLIT;
        // Four-digit halves keep every product within int range, and the p1*q1 term drops out
        // because it is a multiple of MODULUS.
        return ((p0 * q1 + p1 * q0) % SPLIT * SPLIT + p0 * q0) % MODULUS;
    }

    private static final int MULTIPLIER = 3141581, MODULUS = SPLIT * SPLIT;

    public static int seed = 2016;

    public static int next() {
        seed = (mult(seed, MULTIPLIER) + 1) % MODULUS;
        return seed;
    }
}
