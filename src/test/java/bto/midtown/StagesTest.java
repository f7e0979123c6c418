/*
 * Drives each of the sixteen mode and stage pairs with a simple autopilot. Each step aims at the
 * midpoint of the target line, turns toward a waypoint from Phone, and updates the race by 66 ms
 * while its state is 1. The test checks the start tile, the opponent count, the route length, and
 * that every checkpoint is taken within 20000 steps.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagesTest {

    @Test
    public void everyStageLoadsAndIsDrivenToItsEndInTime() throws Exception {
        for (int mode = 0; mode < 4; mode++) {
            for (int stage = 0; stage < 4; stage++) {
                String name = "stage " + mode + "_" + stage;
                RaceController race = City.race(mode, stage);
                CarPhysics car = race.playerCar;
                // Car positions shifted by 20 give the tile coordinates for getTileFlags; shifted
                // by 16 they give the units Phone.waypoint and Phone.turn take.
                assertTrue(name, City.level.getTileFlags(car.x >> 20, car.y >> 20) == 0);
                assertEquals(name, mode >= 2 ? 2 : 0, SaveData.opponentCount);
                // In mode 1 each unit of progress covers two route nodes, so the length must be
                // even.
                assertTrue(name, mode != 1 || RouteMap.routeLength % 2 == 0);
                for (int step = 0; race.state == 1; step++) {
                    assertTrue(name + " not finished", step < 20000);
                    int[] target = { (RouteMap.nodeX[RouteMap.target] + RouteMap.nodeX2[RouteMap.target]) / 2,
                        (RouteMap.nodeY[RouteMap.target] + RouteMap.nodeY2[RouteMap.target]) / 2 };
                    for (int cell = 0; cell < SaveData.segmentStart.length; cell++) {
                        if (RouteMap.target >= SaveData.segmentStart[cell]
                                && RouteMap.target < SaveData.segmentStart[cell] + SaveData.segmentCount[cell]) {
                            SaveData.visibleCells[0] = cell;   // MenuCanvas's cells around the camera
                        }
                    }
                    int[] way = Phone.waypoint(car.x >> 16, car.y >> 16, target[0], target[1]);
                    int turn = Phone.turn(car.x >> 16, car.y >> 16, car.angle, way);
                    // The sign of turn picks the steering side. Below 3 the car accelerates, from
                    // 5 up it brakes, and at 3 or 4 it coasts.
                    if (turn > 0) {
                        car.steerLeft();
                    } else if (turn < 0) {
                        car.steerRight();
                    }
                    if (Math.abs(turn) < 3) {
                        car.accelerate();
                    } else if (Math.abs(turn) >= 5) {
                        car.brake();
                    }
                    race.update(66);
                    // No frames are painted here, so the counter is cleared by hand each step.
                    TileMapRenderer.dirtyCount = 0;            // as painting the frame does
                }
                // For example, a mode 1 route of 8 nodes ends with progress 4.
                assertEquals(name, RouteMap.routeLength, car.progress * (mode == 1 ? 2 : 1));
                // Modes 0 and 1 must end in state 2; in modes 2 and 3 the race only has to end.
                assertTrue(name + " lost", mode >= 2 || race.state == 2);
            }
        }
    }
}
