/*
 * Computes integer square roots by the bit-by-bit method, and draws non-negative random ints from
 * one shared generator.
 */
package bto.sh;

import java.util.Random;

public final class MathUtil {

    private static final Random generator = new Random();

    // Integer square root: the largest r with r * r <= value.
    public static final int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        // The bit starts at the highest power of four that fits in an int and drops by factors of
        // four until it is no larger than value.
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            // For value 10 the bit starts at 4: 10 >= 4 leaves 6 with root 4, then bit 1 and 6 >=
            // 3 leave root 3, and 3 * 3 = 9 <= 10.
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static final int random() {
        // Masking the sign bit keeps results in 0..Integer.MAX_VALUE.
        return generator.nextInt() & 0x7fffffff;
    }
}
