package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionTest {

    @Test
    public void paramedicMissionIsDrivenThroughItsCheckpointsAndCompleted() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.press(Phone.FIRE);            // missions: paramedic, stage 1
        phone.waitStage(7);
        phone.press(Phone.FIRE);
        phone.waitStage(17);                // briefing
        phone.press(Phone.LEFT_SOFT);
        phone.waitStage(20);                // loaded: press a key
        phone.press(Phone.FIRE);
        phone.waitStage(5);
        Object race = phone.race();
        phone.drive(() -> (Byte) Phone.field(race, "state") >= 2, 90000);
        assertEquals(2, (byte) (Byte) Phone.field(race, "state"));
    }
}
