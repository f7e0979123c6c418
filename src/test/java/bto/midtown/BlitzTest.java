/*
 * Plays a blitz race in the emulator from end to end. It writes a save flag to open the third menu
 * race and starts it. It checks that the race runs in mode 2 with a falling clock, then lets the
 * autopilot win and reads the record in score row 1.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlitzTest {

    @Test
    public void blitzCheckpointsAreTakenInAnyOrderAgainstTheClock() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        ((byte[][]) phone.get("bto.midtown.SaveData", "flags"))[2][0] = 1; // as after the fourth checkpoint race
        Object race = phone.startRace(2);
        assertEquals(2, (byte) (Byte) Phone.field(race, "mode"));
        int start = (Integer) Phone.field(race, "timeLeft");
        // Opponents held at the start cannot win first, so the autopilot's time alone decides the
        // result.
        phone.holdOpponents();
        phone.drive(() -> phone.raceState() >= 2, 90000);
        assertEquals(2, phone.raceState());
        assertTrue((Integer) Phone.field(race, "timeLeft") < start);
        phone.waitPanel();                  // the record is written in the same frame, after the state
        assertTrue(((int[][]) phone.get("bto.midtown.SaveData", "scoreTable"))[1][0] < 18000);
    }
}
