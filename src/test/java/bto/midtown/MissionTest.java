/*
 * Plays two paramedic missions in a row. The first is driven to success, and its save flag becomes
 * 2. The second is lost by forcing the clock down, which sets that stage's flag to 1.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionTest {

    @Test
    public void paramedicMissionIsCompletedAndTheNextOneLostOnTime() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.press(Phone.FIRE);            // missions: paramedic, stage 1
        phone.startMission();
        phone.drive(() -> phone.raceState() >= 2, 90000);
        assertEquals(2, phone.raceState());
        phone.waitPanel();
        phone.press(Phone.LEFT_SOFT);
        phone.waitPhase(17);                // the success text
        byte[][] flags = (byte[][]) phone.get("bto.midtown.SaveData", "flags");
        // Flag value 2 marks stage 1 as completed.
        assertEquals(2, flags[1][0]);
        phone.press(Phone.FIRE);
        phone.waitPhase(7);
        phone.nextFrame();
        // After a success, the stage screen's cursor moves on to the next open stage.
        assertEquals(1, phone.get("bto.midtown.SaveData", "cursor"));   // the first open stage
        phone.startMission();
        phone.waitFor(() -> phone.phase() == 5 && phone.raceState() == 1, 10000);
        // 300 is below one frame budget of the clock, so the next updates end the race as lost.
        phone.race().getClass().getField("timeLeft").setInt(phone.race(), 300);   // the clock runs out
        phone.waitPanel();
        assertEquals(3, phone.raceState());
        phone.press(Phone.LEFT_SOFT);
        phone.waitPhase(17);                // the failure text
        // Flag value 1 marks the second stage as attempted but not passed.
        assertEquals(1, flags[1][1]);
    }
}
