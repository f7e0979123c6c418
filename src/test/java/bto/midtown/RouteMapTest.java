/*
 * Checks how RouteMap decides that the player car has taken a checkpoint. City.race sets up a race
 * for a mode and stage. City.onCheckpoint then puts the car at an offset from a route node.
 * tryCaptureTarget reports whether that position counts, and on success moves car.progress and
 * RouteMap.target on. All of this is static state shared through RouteMap and SaveData.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteMapTest {

    @Test
    public void inOrderOnlyTheNextCheckpointCounts() throws Exception {
        RaceController race = City.race(1, 0);          // paramedic: in order, boxes
        Car car = race.playerCar;
        // In this mode only the current target, route[0], can be taken, so standing at the second
        // node is refused.
        City.onCheckpoint(car, RouteMap.route[1], 0, 0);
        assertFalse(RouteMap.tryCaptureTarget(car));
        City.onCheckpoint(car, RouteMap.route[0], 10, -10);
        assertTrue(RouteMap.tryCaptureTarget(car));
        assertEquals(1, car.progress);
        assertEquals(RouteMap.route[1], RouteMap.target);
        // A node already taken is not counted again.
        City.onCheckpoint(car, RouteMap.route[0], 0, 0);
        assertFalse(RouteMap.tryCaptureTarget(car));
        // Even the next target is refused when the car stands 30 units away in y, beyond its box.
        City.onCheckpoint(car, RouteMap.route[1], 0, 30);  // outside the box
        assertFalse(RouteMap.tryCaptureTarget(car));
    }

    @Test
    public void anyOrderCountsALineCrossedOnceNearTheCamera() throws Exception {
        RaceController race = City.race(2, 0);          // blitz: any order, lines
        Car car = race.playerCar;
        int node = RouteMap.route[2];
        // Finds the cell whose nodes run from segmentStart for segmentCount entries and holds this
        // node, so the node's line is among the visible cells.
        for (int cell = 0; cell < SaveData.segmentStart.length; cell++) {
            if (node >= SaveData.segmentStart[cell] && node < SaveData.segmentStart[cell] + SaveData.segmentCount[cell]) {
                SaveData.visibleCells[0] = cell;        // the cells MenuCanvas finds around the camera
            }
        }
        // When a line's ends share x, the car moves across it 5 units either side in x; otherwise
        // it moves in y.
        boolean across = RouteMap.nodeX[node] == RouteMap.nodeX2[node];
        City.onCheckpoint(car, node, across ? -5 : 0, across ? 0 : -5);
        assertFalse(RouteMap.tryCaptureTarget(car));     // one side of the line
        City.onCheckpoint(car, node, across ? 5 : 0, across ? 0 : 5);
        assertTrue(RouteMap.tryCaptureTarget(car));      // crossed
        assertEquals(1, car.progress);
        City.onCheckpoint(car, node, across ? -5 : 0, across ? 0 : -5);
        assertFalse(RouteMap.tryCaptureTarget(car));     // taken already
        // chooseTarget moves the target away from the node that was just taken.
        RouteMap.chooseTarget(car);
        assertTrue(RouteMap.target != node);
    }
}
