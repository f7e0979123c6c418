/*
 * Pauses a running race and checks resume, restart and quit from the pause menu.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.startRace(1);
        phone.waitFor(() -> phone.raceState() == 1, 10000);
        // '*' pauses at once: race state 4.
        phone.press('*');
        assertEquals(4, phone.raceState());
        phone.press(Phone.FIRE);                         // resume
        assertEquals(1, phone.raceState());
        // The second pause item restarts, going back through loading (phase 20) before the race.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);   // restart
        phone.waitPhase(20);
        phone.press(Phone.FIRE);
        phone.waitPhase(5);
        phone.waitFor(() -> phone.raceState() == 1, 10000);
        // The third pause item leaves for the main menu.
        phone.press('*', Phone.DOWN, Phone.DOWN, Phone.FIRE);     // quit to the menu
        phone.waitPhase(4);
    }
}
