/*
 * Tests roadside props on the real city map. A hit changes the clock in the player's favour,
 * whichever way it counts. Knocked props fall through tile steps and all stand again at the next
 * race.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropsTest {

    /**
     * Places the car 8 px right and 12 px down into the tile, heading east, and refreshes its
     * direction before the knock test.
     */
    private static boolean hit(RaceController race, int tileX, int tileY) {
        race.playerCar.place(((tileX << 4) + 8) << 16, ((tileY << 4) + 12) << 16, 0);
        race.playerCar.updateDirection();
        return Props.knockOver(race.level, race.playerCar, race);
    }

    @Test
    public void knockingAPropMovesTheClockInThePlayersFavour() throws Exception {
        RaceController race = City.race(1, 0);           // counting down: time is added
        Props.standAll(race.level);
        race.timeLeft = 10000;
        assertTrue(hit(race, 8, 3));                      // prop 47
        // 10000 + 1500 = 11500: counting down, a prop adds time.
        assertEquals(11500, race.timeLeft);
        assertEquals("+1.5s", TileMapRenderer.messageText);
        // A fallen prop no longer counts as a hit.
        assertFalse(hit(race, 8, 3));                     // it is down now
        race.mode = 3;                                    // counting up: time is taken off
        assertTrue(hit(race, 16, 5));                     // prop 48
        // 11500 - 2000 = 9500: counting up, a prop takes time off.
        assertEquals(9500, race.timeLeft);
        assertEquals("-2.0s", TileMapRenderer.messageText);
    }

    @Test
    public void knockedPropsFallAndStandAgainForTheNextRace() throws Exception {
        RaceController race = City.race(1, 0);
        Props.standAll(race.level);
        hit(race, 8, 3);
        // A hit turns the standing tile 47 into 45.
        assertEquals(45, race.level.getTile(8, 3));
        for (int i = 0; i < 4; i++) {
            Props.updateFalling(race.level, 66);
        }
        // Four 66 ms updates take the tile on to 43.
        assertEquals(43, race.level.getTile(8, 3));
        Props.standAll(race.level);
        // standAll puts every prop back to its standing tile.
        assertEquals(47, race.level.getTile(8, 3));
    }
}
