/*
 * Runs the game twice in an emulated phone on one temporary home directory. The first run edits
 * SaveData's arrays by class and field name. It then enters a name and turns sound off in the
 * options, leaves them so the game saves, and quits. The second run checks that each value, the
 * name and the sound setting came back.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class SaveTest {

    @Test
    public void progressSavedInOneRunIsThereInTheNext() throws Exception {
        String home = Files.createTempDirectory("midtown").toString();
        Phone phone = Phone.start(home);
        phone.toMenu();
        ((byte[][]) phone.get("bto.midtown.SaveData", "flags"))[3][2] = 1;          // as a race would unlock
        ((boolean[]) phone.get("bto.midtown.SaveData", "carLocked"))[1] = false;
        ((int[][]) phone.get("bto.midtown.SaveData", "scoreTable"))[0][0] = 4321;
        // Four steps down and fire open the options, which the test waits for as phase 9.
        phone.repeat(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.waitPhase(9);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP);  // "NAM" (leaving the line erases), sound off
        phone.press('7');
        // The pause lets the pending letter from key 7 be taken, so "NAM" becomes "NAMP".
        Thread.sleep(1500);
        phone.press(Phone.RIGHT_SOFT);                   // leaving the options saves
        phone.waitPhase(4);
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);  // quit
        // Waits up to 5000 ms for the MIDlet's context to go, so the second start reads what was
        // saved.
        phone.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);

        Phone again = Phone.start(home);
        again.toMenu();
        assertEquals(1, ((byte[][]) again.get("bto.midtown.SaveData", "flags"))[3][2]);
        assertEquals(false, ((boolean[]) again.get("bto.midtown.SaveData", "carLocked"))[1]);
        assertEquals(4321, ((int[][]) again.get("bto.midtown.SaveData", "scoreTable"))[0][0]);
        assertEquals(false, again.get("bto.sh.mobiles.nokia_7250.SoundCanvas", "soundEnabled"));
        Object name = again.get("bto.midtown.SaveData", "playerProfile");
        assertEquals("NAMP", name.getClass().getMethod("getName").invoke(name));
    }
}
