/*
 * Drives a car along a path of up to 40 waypoints. setPath loads the points and segment lengths.
 * move, called once per tick, steers toward the next point, picks a speed, sets velocity and
 * advances index2 when the car nears a segment's end. Positions x and y are 16.16 fixed point, so
 * x >> 16 is the whole-unit coordinate the path is stored in. recordStep rewinds or extends the
 * path to the car's spot and starts a boostTicks window in which velocity is halved. stuckTicks
 * counts ticks with little movement so isStuck can report a stall.
 */
package bto.midtown;

import bto.sh.DirectionTable;
import bto.sh.MathUtil;

public final class Chaser extends Car {

    /**
     * Base speed per level; setLevel's level must be 0..3 to index this and delayTable.
     */
    private static final int[] speedTable =
            { 18000, 21000, 23000, 26000 };
    private static final int[] delayTable =
            { 400, 400, 500, 550 };
    /**
     * Speed fraction out of 256, indexed by the absolute turn in heading steps (0..8): a 2-step
     * turn keeps 180/256 of speed, and a turn of 7 or 8 steps gives zero.
     */
    private static final int[] fadeTable =
            { 256, 220, 180, 120, 60, 20, 10, 0, 0 };

    private int speed;
    private int accel;
    private int lastX;
    private int lastY;
    private int savedHeading;
    private int stuckTicks;
    private int boostTicks;

    /**
     * Path points in whole units, 40 slots; segLengths[k] is the distance from point k to point k
     * + 1.
     */
    private short[] xs = new short[40];
    private short[] ys = new short[40];
    private short[] segLengths = new short[40];

    /**
     * count is the number of segments (points minus one); index2 is the segment being driven.
     */
    private int count = 0;
    private int index2;
    private int lastStep = 0;

    public int spin;
    private int prevHeading;
    private int olderHeading;

    /**
     * Scales the level's values by the selected car's stats relative to car 2's, so car 2 gets the
     * table values unchanged; multiplying before dividing keeps integer precision.
     */
    public final void setLevel(int level) {
        int car = SaveData.selectedCar;
        speed = speedTable[level];
        speed *= SaveData.carStats[car][0];
        speed /= SaveData.carStats[2][0];
        accel = delayTable[level];
        accel *= SaveData.carStats[car][1];
        accel /= SaveData.carStats[2][1];
    }

    public final void place(int px, int py, int dir) {
        super.place(px, py, dir);
        // angleFixed counts heading steps opposite to angle, in 16.16: dir 0 maps to 0 and dir 4
        // to 12 << 16.
        angleFixed = (dir == 0 ? 0 : 16 - dir) << 16;
        // Seeds the heading history so move's flicker check starts from the placed angle.
        prevHeading = angle;
        olderHeading = angle;
        lastStep = 0;
    }

    public final void setPath(short[] xsIn, short[] ysIn, boolean prepend) {
        // When the car already sits on the first waypoint, prepending it would add a zero-length
        // segment, so prepend is dropped.
        if (prepend && xsIn[0] == (short) (x >> 16)
                && ysIn[0] == (short) (y >> 16)) {
            prepend = false;
        }
        int offset = prepend ? 1 : 0;
        if (prepend) {
            xs[0] = (short) (x >> 16);
            ys[0] = (short) (y >> 16);
        }
        // xsIn.length + offset must not exceed 40.
        for (int k = 0; k < xsIn.length; k++) {
            xs[offset + k] = xsIn[k];
            ys[offset + k] = ysIn[k];
        }
        for (int k = 0; k < xsIn.length + offset - 1; k++) {
            int dx = xs[k + 1] - xs[k];
            int dy = ys[k + 1] - ys[k];
            segLengths[k] = (short) MathUtil.sqrt(dx * dx + dy * dy);
        }
        // For example 5 input points plus a prepended position make 6 points and count 5.
        count = xsIn.length - 1 + offset;
        index2 = 0;
        boostTicks = 0;
        stuckTicks = 0;
    }

    public final void setVelocity(int dx, int dy) {
        // lastStep keeps the unhalved magnitude so move's acceleration cap continues from the real
        // speed.
        lastStep = MathUtil.sqrt(dx * dx + dy * dy);
        if (boostTicks > 0) {
            dx >>= 1;
            dy >>= 1;
        }
        velocityX = dx;
        velocityY = dy;
    }

    public final boolean isStuck() {
        if (stuckTicks > 20)
            return true;
        return false;
    }

    public final void recordStep() {
        // When the car has passed points, the point behind the current segment moves to the car's
        // position and index2 steps back onto it; its length is stored as at least 1.
        if (index2 > 0) {
            xs[index2 - 1] = (short) (x >> 16);
            ys[index2 - 1] = (short) (y >> 16);

            int dx = xs[index2 - 1] - xs[index2];
            int dy = ys[index2 - 1] - ys[index2];
            short segLen = (short) MathUtil.sqrt(dx * dx + dy * dy);
            segLengths[index2 - 1] = segLen == 0 ? (short) 1 : segLen;
            index2--;
        } else if ((xs[0] != (short) (x >> 16)
                || ys[0] != (short) (y >> 16))
                && count < 39) {
            // Otherwise, if the car is off the path start, every entry shifts up one slot and the
            // car becomes the new first point; count < 39 keeps slot count + 1 inside the 40-slot
            // arrays.
            for (int shift = count + 1; shift >= 1; shift--) {
                xs[shift] = xs[shift - 1];
                ys[shift] = ys[shift - 1];
                segLengths[shift] = segLengths[shift - 1];
            }
            xs[0] = (short) (x >> 16);
            ys[0] = (short) (y >> 16);

            int dx = xs[1] - xs[0];
            int dy = ys[1] - ys[0];
            segLengths[0] = (short) MathUtil.sqrt(dx * dx + dy * dy);
            count++;
        }
        // boostTicks is decremented before it is checked in move, so the next nine move calls
        // halve velocity; stuck counting restarts.
        boostTicks = 10;
        stuckTicks = 0;
    }

    public final void move() {
        // Path finished: velocity is left as it was.
        if (index2 >= count)
            return;

        short px = xs[index2];
        short py = ys[index2];
        short nx = index2 < count ? xs[index2 + 1] : px;
        short ny = index2 < count ? ys[index2 + 1] : py;

        // Compute desired heading and steer
        byte dir = DirectionTable.directionIndex(
                nx - (x >> 16), ny - (y >> 16));
        // Wraps the turn into -8..8 steps, e.g. heading 1 toward direction 15 gives raw 14, which
        // becomes -2.
        int turn = dir - (angleFixed >> 16);
        if (turn < -8) {
            turn += 16;
        } else if (turn > 8) {
            turn -= 16;
        }
        if (turn < 0) {
            // Steering rate is a fixed 32000/65536, about half a heading step per tick, whatever
            // the turn size.
            angleFixed -= 32000;
        } else if (turn > 0) {
            angleFixed += 32000;
        }
        // Keeps angleFixed within 0 to just below 16 << 16.
        if ((angleFixed >> 16) < 0)
            angleFixed += 16 << 16;
        else if ((angleFixed >> 16) >= 16)
            angleFixed -= 16 << 16;

        angle = 16 - (angleFixed >> 16);
        if (angle == 16)
            angle = 0;
        // If angle would return to its value of two ticks ago, last tick's value is kept, which
        // suppresses one-tick back-and-forth flicker.
        if (angle == olderHeading && angle != prevHeading)
            angle = prevHeading;
        olderHeading = prevHeading;
        prevHeading = angle;

        // Compute target speed based on heading change
        int targetSpeed = fadeTable[Math.abs(turn)] * speed >> 8;

        // Advance to next segment if at the end
        int segX = nx - px;
        int segY = ny - py;
        short segLen = segLengths[index2];
        // Projects the car onto the segment; dot / segLen is the distance along it, and within 12
        // units of the end the next segment starts. A zero-length segment gives progress 0, which
        // always passes the test.
        int dot = segX * ((x >> 16) - px) + segY * ((y >> 16) - py);
        int progress = (segLen == 0) ? 0 : dot / segLen;
        if (progress >= segLen - 12) {
            index2++;
            return;
        }

        // Acceleration
        int speed2 = Math.min(targetSpeed, lastStep + accel);
        // Speed rises by at most accel per tick toward targetSpeed but falls to targetSpeed at
        // once.
        velocityX = DirectionTable.cosTable[angleFixed >> 16] * speed2;
        velocityY = DirectionTable.sinTable[angleFixed >> 16] * speed2;

        if (boostTicks > 0) {
            boostTicks--;
        }
        if (boostTicks > 0) {
            velocityX >>= 1;
            velocityY >>= 1;
        }

        lastStep = speed2;

        // Staying within 5 units of the saved reference with the same angle counts as a stuck
        // tick; any other result moves the reference to the current position.
        if (Math.abs((x >> 16) - (lastX >> 16)) < 5
                && Math.abs((y >> 16) - (lastY >> 16)) < 5
                && angle == savedHeading) {
            stuckTicks++;
        } else {
            lastX = x;
            lastY = y;
            savedHeading = angle;
            stuckTicks = 0;
        }
    }

}
