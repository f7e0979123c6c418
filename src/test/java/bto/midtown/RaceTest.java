/*
 * Wins a checkpoint race against held opponents in the emulator and checks that its time becomes
 * the best in score row 0. It then goes back through the stage screen and opens the records.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void checkpointRaceIsWonAndItsBestTimeRecorded() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        Object race = phone.startRace(1);
        // The first menu race runs in mode 3.
        assertEquals(3, (byte) (Byte) Phone.field(race, "mode"));
        phone.holdOpponents();
        phone.drive(() -> phone.raceState() >= 2, 90000);
        assertEquals(2, phone.raceState());
        phone.waitPanel();                  // the record is written in the same frame, after the state
        int best = ((int[][]) phone.get("bto.midtown.SaveData", "scoreTable"))[0][0];
        assertEquals(Phone.field(race, "raceTime"), best);
        assertTrue(best < 18000);
        // After the result panel, the left soft key leads to the stage screen and the right soft
        // key returns to the menu.
        phone.press(Phone.LEFT_SOFT);
        phone.waitPhase(7);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitPhase(4);
        phone.repeat(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.waitPhase(11);
    }
}
