/*
 * Maps between 16 evenly spaced directions and 2D vectors. The two tables give each direction
 * index as a vector scaled so that 256 means 1, with index 0 at +x, 4 at +y, 8 at -x and 12 at -y.
 * directionIndex turns a delta vector back into one of the 16 indices by its slope.
 */
package bto.sh;

public final class DirectionTable {

    /**
     * Entry i is 256 times the cosine of i times 22.5 degrees, rounded, and sinTable holds the
     * matching sines.
     */
    public static final int[] cosTable = {
        256,
        237,
        181,
        98,
        0,
        -98,
        -181,
        -237,
        -256,
        -237,
        -181,
        -98,
        0,
        98,
        181,
        237
    };
    public static final int[] sinTable = {
        0,
        98,
        181,
        237,
        256,
        237,
        181,
        98,
        0,
        -98,
        -181,
        -237,
        -256,
        -237,
        -181,
        -98
    };

    /**
     * Picks a half-plane by the signs, then compares |yDelta| with |xDelta| times k/1024 for four
     * rising k; the first product above |yDelta| fixes the sector. Example: (10, 3) gives 2040>>10
     * = 1, not above 3, then 6840>>10 = 6, so the result is 1.
     */
    public static final byte directionIndex(int xDelta, int yDelta) {
        if (xDelta == 0 && yDelta == 0) {
            return -1;
        }
        if (xDelta >= 0) {
            if (yDelta >= 0) {
                if (((xDelta * 204) >> 10) > yDelta) {
                    return 0;
                } else if (((xDelta * 684) >> 10) > yDelta) {
                    return 1;
                } else if (((xDelta * 1532) >> 10) > yDelta) {
                    return 2;
                } else if (((xDelta * 5147) >> 10) > yDelta) {
                    return 3;
                }
                return 4;
            } else if (((xDelta * 204) >> 10) > (-yDelta)) {
                return 0;
            } else if (((xDelta * 684) >> 10) > (-yDelta)) {
                return 15;
            } else if (((xDelta * 1532) >> 10) > (-yDelta)) {
                return 14;
            } else if (((xDelta * 5147) >> 10) > (-yDelta)) {
                return 13;
            }
            return 12;
        } else {
            if (yDelta > 0) {
                // Multiplying a negative xDelta by a negative constant yields |xDelta|·k; a yDelta
                // of exactly 0 goes to the lower branch.
                if (((xDelta * -204) >> 10) > yDelta) {
                    return 8;
                } else if (((xDelta * -684) >> 10) > yDelta) {
                    return 7;
                } else if (((xDelta * -1532) >> 10) > yDelta) {
                    return 6;
                } else if (((xDelta * -5147) >> 10) > yDelta) {
                    return 5;
                }
                return 4;
            } else if (((xDelta * -204) >> 10) > (-yDelta)) {
                return 8;
            } else if (((xDelta * -684) >> 10) > (-yDelta)) {
                return 9;
            } else if (((xDelta * -1532) >> 10) > (-yDelta)) {
                return 10;
            } else if (((xDelta * -5147) >> 10) > (-yDelta)) {
                return 11;
            }
            return 12;
        }
    }
}
