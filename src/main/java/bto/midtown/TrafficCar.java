/*
 * Moves an ambient car tile by tile over a shared TileMap near the player car. computeSpawnArea
 * must run first to set the shared spawn rectangle from the player's heading. spawn picks a
 * tile-40 cell there and a starting direction, and interact runs each tick to drop far cars, decay
 * a spin-out, or advance phase and turn the heading one step. moveTile runs each time phase
 * reaches 256 and picks the next step (dx, dy) from the tiles ahead and beside. Tile coordinates
 * are x >> 20 of the fixed-point position.
 */
package bto.midtown;

import bto.sh.MathUtil;

public final class TrafficCar extends Car {

    /**
     * Value 3 selects interact's spin-out branch; spawn sets 1.
     */
    public int mode;
    public boolean placed = false;
    public static TileMap map;

    public short tileX;
    public short tileY;
    public byte dx;
    public byte dy;
    /**
     * phase is progress from the current tile centre toward the next, out of 256; timer is added
     * each tick, so timer 19 covers a tile in 14 ticks.
     */
    public int phase;
    public int timer;
    /**
     * Target in 16 heading steps; interact moves angle toward it one step per tick.
     */
    public byte targetHeading;
    public int angle2;
    public int angularVel;

    /**
     * Inclusive tile bounds of the spawn rectangle, shared by every instance.
     */
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static boolean areaValid;

    public TrafficCar() {
        imageIndex = 11;
        index = -1;
    }

    public final void interact(CarPhysics car, int width, int height) {
        int carTileX = car.x >> 20;
        int carTileY = car.y >> 20;

        // Drop the traffic car once it is outside both the spawn area and the car's surroundings
        if ((tileX < minX || tileX > maxX
                || tileY < minY || tileY > maxY)
                && (tileX < carTileX - (width + 1) / 2
                    || tileX > carTileX + (width + 1) / 2
                    || tileY < carTileY - (height + 1) / 2
                    || tileY > carTileY + (height + 1) / 2)) {
            placed = false;
            return;
        }

        // Spin-out: velocity and spin keep 4/5 each tick, so about 11% remains after ten ticks.
        if (mode == 3) {
            // Spin out
            velocityX = velocityX * 4 / 5;
            velocityY = velocityY * 4 / 5;
            angularVel = angularVel * 4 / 5;
            angle2 += angularVel;
            // The top bits of angle2 give the drawn heading in 16 steps.
            angle = (angle2 >> 16) & 0xf;
            tileX = (byte) (x >> 20);
            tileY = (byte) (y >> 20);
            return;
        }

        // Move one tile at a time
        phase += timer;
        // On reaching 256 the car steps to the next tile and keeps the overshoot.
        if (phase >= 256) {
            moveTile();
            phase -= 256;
        }

        // Adjust heading
        if (angle != targetHeading) {
            // Takes the short way round: when the two differ by more than 8, 16 is added to the
            // smaller. For example angle 1 and target 15 make angle 17, which then steps to 0.
            if (Math.abs(angle - targetHeading) > 8) {
                if (angle < 8)
                    angle += 16;
                else
                    targetHeading += 16;
            }
            if (angle > targetHeading)
                angle = (angle - 1) & 0xf;
            else
                angle = (angle + 1) & 0xf;
            targetHeading &= 0xf;
        }

        // Tile centre is (2t + 1) << 19, half a tile past t << 20, plus phase/256 of a tile along
        // (dx, dy), because 256 << 12 equals 1 << 20.
        x = (dx * phase << 12) + ((tileX * 2 + 1) << 19);
        y = (dy * phase << 12) + ((tileY * 2 + 1) << 19);
    }

    /**
     * Steps onto the next tile, then sets the new step, target heading and, on diagonal changes,
     * timer.
     */
    public final void moveTile() {
        // Advance position
        tileX += dx;
        tileY += dy;

        // Perpendicular direction
        byte negDy = (byte) (-dy);
        // (negDy, savedDx) is the step rotated a quarter toward lower headings, e.g. (1, 0) at
        // heading 0 becomes (0, 1) at heading 12.
        byte savedDx = dx;

        if (targetHeading % 4 == 0) {
            // Cardinal heading: side road, corner or straight on
            byte sideTile = map.getTile(tileX + negDy, tileY + savedDx);
            byte forwardTile = map.getTile(tileX + dx, tileY + dy);
            if (sideTile == 40) {
                // Side road: turn a quarter to that side
                dx = negDy;
                dy = savedDx;
                targetHeading -= 4;
            } else if (sideTile >= 36 && sideTile < 40) {
                // Corner: curve left
                dx += negDy;
                dy += savedDx;
                timer = 23;
                targetHeading -= 2;
            } else if (forwardTile >= 36 && forwardTile < 40) {
                // Corner: curve right
                dx -= negDy;
                dy -= savedDx;
                timer = 23;
                targetHeading += 2;
            } else if (forwardTile == 40) {
                // Continue forward
            } else {
                // Blocked ahead: turn a quarter the other way
                dx = (byte) -negDy;
                dy = (byte) -savedDx;
                targetHeading += 4;
            }
        } else {
            // Diagonal: turn toward cardinal
            byte halfDx = (byte) (negDy + dx >> 1);
            byte halfDy = (byte) (savedDx + dy >> 1);
            byte tile;
            // From heading 14, step (1, 1) gives (halfDx, halfDy) = (0, 1); a tile 40 there yields
            // step (0, 1) at heading 12, a tile outside 36..39 yields (1, 0) at heading 0, and a
            // 36..39 tile keeps the diagonal.
            if ((tile = map.getTile(tileX + halfDx, tileY + halfDy)) == 40) {
                dx = (byte) ((dx + halfDx) / 2);
                dy = (byte) ((dy + halfDy) / 2);
                timer = 19;
                targetHeading -= 2;
            } else if (tile < 36 || tile >= 40) {
                dx -= halfDx;
                dy -= halfDy;
                timer = 19;
                targetHeading += 2;
            }
        }
        // Brings the ±2 or ±4 result back into 0..15.
        targetHeading &= 0xf;
    }

    /**
     * Tries up to three random cells in the spawn rectangle and places the car on the first
     * tile-40 hit; three misses leave placed unchanged.
     */
    public final void spawn() {
        if (!areaValid)
            return;

        for (int attempt = 0; attempt < 3; attempt++) {
            short sx = (short) (MathUtil.random()
                     % (maxX - minX) + minX);
            short sy = (short) (MathUtil.random()
                     % (maxY - minY) + minY);

            if (map.getTile(sx, sy) != 40)
                continue;

            tileX = sx;
            tileY = sy;
            mode = 1;

            byte tileUp    = map.getTile(sx, sy - 1);
            byte tileDown  = map.getTile(sx, sy + 1);
            byte tileLeft  = map.getTile(sx - 1, sy);
            byte tileRight = map.getTile(sx + 1, sy);

            // Score neighbours: corner pieces weigh 5, other non-road tiles 1
            int exits = 0;
            // Four non-corner neighbours add at most 4, so a total above 4 means a 36..39
            // neighbour. A total of 0 means all four are tile 40, and spawn returns without
            // further attempts or setting placed, though tileX, tileY and mode are already set.
            if (tileUp >= 36 && tileUp < 40)       exits += 5;
            else if (tileUp != 40)                  exits += 1;
            if (tileDown >= 36 && tileDown < 40)    exits += 5;
            else if (tileDown != 40)                exits += 1;
            if (tileLeft >= 36 && tileLeft < 40)    exits += 5;
            else if (tileLeft != 40)                exits += 1;
            if (tileRight >= 36 && tileRight < 40)  exits += 5;
            else if (tileRight != 40)               exits += 1;

            if (exits == 0)
                return;

            // Set initial direction based on surroundings
            if (exits > 4) {
                // Corner: face toward corner tile
                if (tileUp == 36) {
                    setDirection(6);
                } else if (tileUp == 38) {
                    if (tileLeft == 38)       setDirection(10);
                    else if (tileLeft == 40)  setDirection(8);
                    else                      setDirection(12);
                } else if (tileLeft == 38) {
                    setDirection(10);
                } else if (tileLeft == 37) {
                    if (tileDown == 37)       setDirection(14);
                    else if (tileDown == 40)  setDirection(12);
                    else                      setDirection(0);
                } else if (tileDown == 37) {
                    setDirection(14);
                } else if (tileDown == 39) {
                    if (tileRight == 39)      setDirection(2);
                    else if (tileRight == 40) setDirection(0);
                    else                      setDirection(4);
                } else if (tileRight == 39) {
                    setDirection(2);
                } else if (tileRight == 36) {
                    if (tileUp == 36)         setDirection(6);
                    else if (tileUp == 40)    setDirection(4);
                    else                      setDirection(8);
                }
            } else if (map.getTile(sx + 1, sy) != 40) {
                // With no corner neighbour, the first non-40 side checked (right, up, left, down)
                // sets the heading, e.g. right and up both non-40 give 8, right alone gives 4.
                if (map.getTile(sx, sy - 1) != 40)
                    setDirection(8);
                else
                    setDirection(4);
            } else if (map.getTile(sx, sy - 1) != 40) {
                if (map.getTile(sx - 1, sy) != 40)
                    setDirection(12);
                else
                    setDirection(8);
            } else if (map.getTile(sx - 1, sy) != 40) {
                if (map.getTile(sx, sy + 1) != 40)
                    setDirection(0);
                else
                    setDirection(12);
            } else if (map.getTile(sx, sy + 1) != 40) {
                if (map.getTile(sx + 1, sy) != 40)
                    setDirection(4);
                else
                    setDirection(0);
            }

            // Position at tile center
            x = (dx * phase << 12) + ((tileX * 2 + 1) << 19);
            y = (dy * phase << 12) + ((tileY * 2 + 1) << 19);
            timer = 19;
            placed = true;
            return;
        }
    }

    /**
     * Builds a spanX by spanY block centred on the player's tile, shifts it one full span along
     * the heading and limits it near the map edges; for spanX 5 at tile 20 and heading 0, 18..22
     * becomes 23..27.
     */
    public static final void computeSpawnArea(CarPhysics car, int spanX, int spanY) {
        // Compute spawn rectangle next to the car in its heading: +x near
        // heading 0, -y near 4, -x near 8, +y near 12; headings of exactly
        // 2, 6, 10 or 14 give no area
        int carTileX = car.x >> 20;
        int carTileY = car.y >> 20;

        minX = carTileX - (spanX - 1) / 2;
        minY = carTileY - (spanY - 1) / 2;
        maxX = carTileX + (spanX - 1) / 2;
        maxY = carTileY + (spanY - 1) / 2;

        if (car.angle < 2 || car.angle > 14) {
            minX += spanX;
            maxX += spanX;
        } else if (car.angle > 2 && car.angle < 6) {
            minY -= spanY;
            maxY -= spanY;
        } else if (car.angle > 6 && car.angle < 10) {
            minX -= spanX;
            maxX -= spanX;
        } else if (car.angle > 10 && car.angle < 14) {
            minY += spanY;
            maxY += spanY;
        } else {
            areaValid = false;
            return;
        }

        // Clamp to 3..(size-3) on each axis
        if (minX < 3)            minX = 3;
        else if (maxX > map.width - 3)  maxX = map.width - 3;
        if (minY < 3)            minY = 3;
        else if (maxY > map.height - 3) maxY = map.height - 3;

        // An area without width or height is invalid, which also keeps spawn's modulus from being
        // zero.
        areaValid = maxX - minX > 0 && maxY - minY > 0;
    }

    /**
     * Maps a 16-step heading to a tile step: 0..2 and 14..15 step +x, 6..10 step -x, 2..6 step -y,
     * 10..14 step +y, so 2, 6, 10 and 14 are diagonals, e.g. 2 gives (1, -1).
     */
    private final void setDirection(int dir) {
        angle = dir;
        targetHeading = (byte) dir;

        if (angle > 2 && angle < 14)
            dx = (angle >= 6 && angle <= 10) ? (byte) -1 : (byte) 0;
        else
            dx = 1;

        if (angle >= 2 && angle <= 6)
            dy = -1;
        else if (angle >= 10 && angle <= 14)
            dy = 1;
        else
            dy = 0;
    }

}
