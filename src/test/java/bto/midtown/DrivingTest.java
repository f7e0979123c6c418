/*
 * Drives a mission car through real key holds in the emulator. It checks throttle, reverse and
 * steering, then knocks over a roadside prop and reads its time message. It also runs into the
 * north wall and toggles the minimap.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest {

    @Test
    public void carAcceleratesReversesSteersStopsAtWallsAndKnocksPropsOver() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.press(Phone.FIRE);                         // paramedic stage 1: no opponents
        phone.startMission();
        phone.waitFor(() -> phone.phase() == 5 && phone.raceState() == 1, 10000);
        Object car = phone.car();
        int x = (Integer) Phone.field(car, "x");
        // Key 4 is the throttle: with the car heading east, x has to grow.
        phone.hold('4', 1000);
        assertTrue((Integer) Phone.field(car, "x") > x);
        assertTrue((Integer) Phone.field(car, "forwardSpeed") > 0);
        // Holding 6 long enough first brakes the car and then puts it into reverse.
        phone.hold('6', 2500);
        assertTrue((Integer) Phone.field(car, "forwardSpeed") < 0);
        int angle = (Integer) Phone.field(car, "angle");
        // Key 2 steers, so the heading must change.
        phone.hold('2', 600);
        assertNotEquals(angle, Phone.field(car, "angle"));
        // a roadside prop on the upper lane, tile (8, 3): mode 1 gains 1.5 s
        phone.driveTo(new int[] { 9 * 16, 3 * 16 + 4 },
                () -> (Short) phone.get("bto.midtown.TileMapRenderer", "messageTimer") > 0, 20000);
        // The same message RaceController shows when mode 1 adds 1.5 s for a prop.
        assertEquals("+1.5s", phone.get("bto.midtown.TileMapRenderer", "messageText"));
        // the wall north of the street (tiles up to row 2) stops the car
        phone.driveTo(new int[] { 8 * 16 + 8, 0 }, () -> (Integer) Phone.field(car, "angle") == 4, 10000);
        phone.hold('4', 3000);
        // 3 * 16 = 48 is the top pixel of row 3: the car never gets past it into the wall tiles.
        assertTrue(((Integer) Phone.field(car, "y") >> 16) >= 3 * 16);
        boolean map = (Boolean) phone.get("bto.midtown.TileMapRenderer", "showMinimap");
        // '#' flips the minimap flag each time it is pressed.
        phone.press('#');
        assertEquals(!map, phone.get("bto.midtown.TileMapRenderer", "showMinimap"));
    }
}
