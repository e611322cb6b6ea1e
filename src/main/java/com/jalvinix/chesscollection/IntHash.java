package com.jalvinix.chesscollection;

class IntHash {
    /**
     * Mixes the bits of x: two rounds of shift, xor and multiply, then a final xor-shift;
     * arithmetic wraps on overflow and the shift keeps the sign.
     */
    public static long hash(long x) {
        long u = x ;
        // two rounds of xor-shift and multiply, then a final xor-shift
        u = ( (u >> 16) ^ u) * 0x045d9f3bL;
        u = ( (u >> 16) ^ u) * 0x045d9f3bL;
        // The shift binds before the xor, so this is u ^ (u >> 16).
        u = u ^ u >> 16;
        return u;
    }
}
