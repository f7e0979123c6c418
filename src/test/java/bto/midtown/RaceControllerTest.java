/*
 * Drives RaceController's update directly, with no screen. It crosses checkpoint lines by moving
 * cars onto them, and checks wins, losses, standings, clock limits and walls.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceControllerTest {

    /**
     * Puts the car one checkpoint from the finish and clears the flags of every earlier route
     * node, so only the last one is left to take.
     */
    private static void takeAllButLast(Car car) {
        car.progress = RouteMap.routeLength - 1;
        car.nextCheckpoint = RouteMap.routeLength - 1;
        for (int i = 0; i < RouteMap.routeLength - 1; i++) {
            RouteMap.nodeFlags[RouteMap.route[i]] = 0;
        }
    }

    // Crosses the k-th checkpoint's line, as the update of a race sees it.
    private static void cross(RaceController race, Car car, int k) {
        // Two small updates, one 6 px on each side of the midpoint, are what make the line count
        // as crossed.
        int node = RouteMap.route[k];
        City.onCheckpoint(car, node, 0, 6);
        race.update(10);
        City.onCheckpoint(car, node, 0, -6);
        race.update(10);
    }

    @Test
    public void lastCheckpointWinsTheRaceAndRecordsABestTime() throws Exception {
        RaceController race = City.race(3, 0);
        // A worse earlier best, so the new time must replace it.
        SaveData.scoreTable[0][0] = 18000;
        race.timeLeft = 45000;
        takeAllButLast(race.playerCar);
        cross(race, race.playerCar, RouteMap.routeLength - 1);
        assertEquals(2, race.state);
        assertEquals(race.raceTime, SaveData.scoreTable[0][0]);
        // With timeLeft at 45000, the recorded time falls between 4500 and 4510.
        assertTrue(race.raceTime >= 4500 && race.raceTime < 4510);
    }

    @Test
    public void anOpponentFinishingFirstLosesTheRace() throws Exception {
        RaceController race = City.race(3, 0);
        Chaser rival = SaveData.opponents[0];
        takeAllButLast(rival);
        cross(race, rival, RouteMap.routeLength - 1);
        // The opponent finishing alone does not end the race.
        assertEquals(1, race.state);
        takeAllButLast(race.playerCar);
        cross(race, race.playerCar, RouteMap.routeLength - 1);
        // The player finishing after it loses: state 3.
        assertEquals(3, race.state);
    }

    @Test
    public void standingsAreSortedByCheckpointsTaken() throws Exception {
        RaceController race = City.race(3, 0);
        SaveData.opponents[0].progress = 2;
        SaveData.opponents[1].progress = 3;
        cross(race, race.playerCar, 0);                           // the player takes one: fewest first in the array
        // cars is ordered by progress, most first: the opponents' 3 and 2, then the player's
        // single checkpoint.
        assertSame(SaveData.opponents[1], race.cars[0]);
        assertSame(SaveData.opponents[0], race.cars[1]);
        assertSame(race.playerCar, race.cars[2]);
    }

    @Test
    public void timeRunningOutLosesCountingDownAndTenMinutesCountingUp() throws Exception {
        RaceController race = City.race(1, 0);
        race.timeLeft = 50;
        race.update(66);
        // Counting down in mode 1, 50 - 66 drops below zero and the race is lost.
        assertEquals(3, race.state);
        race = City.race(0, 0);
        race.timeLeft = 599950;
        race.update(66);
        // Counting up in mode 0, 599950 + 66 = 600016 passes ten minutes in milliseconds and
        // loses.
        assertEquals(3, race.state);
    }

    @Test
    public void wallsStopTheCarAndTurnItAlong() throws Exception {
        RaceController race = City.race(1, 0);
        CarPhysics car = race.playerCar;
        // Angle 3 points just east of north, into the wall above row 3.
        car.place((8 * 16 + 8) << 16, (3 * 16 + 8) << 16, 3);   // the upper lane, heading into the wall north of it
        for (int i = 0; i < 40; i++) {
            car.accelerate();
            race.update(66);
            // Every frame, the car stays at or below row 3's top pixel.
            assertTrue((car.y >> 16) >= 3 * 16);
        }
        // The wall turns the heading toward east instead of holding it at 3.
        assertTrue(car.angle < 3);                                // turned along the wall, east
    }
}
