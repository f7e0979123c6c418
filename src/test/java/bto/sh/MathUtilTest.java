/*
 * Checks that MathUtil.sqrt gives the floor root r, with r*r <= v < (r+1)*(r+1), and 0 for
 * negatives. It also checks that random never goes below zero.
 */
package bto.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void sqrtIsTheIntegerRootAndRandomIsNeverNegative() {
        int[] values = { 0, 1, 2, 3, 4, 15, 16, 17, 99, 100, 65535, 65536, 1 << 30, Integer.MAX_VALUE };
        for (int v : values) {
            long r = MathUtil.sqrt(v);
            // The check uses long because, for Integer.MAX_VALUE, r is 46340 and (r+1)*(r+1) is
            // 2147488281, beyond int.
            assertTrue(v + " -> " + r, r * r <= v && (r + 1) * (r + 1) > v);
        }
        assertEquals(0, MathUtil.sqrt(-5));
        for (int i = 0; i < 1000; i++) {
            assertTrue(MathUtil.random() >= 0);
        }
    }
}
