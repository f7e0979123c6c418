/*
 * Walks through the options screen. It types a name with multi-tap keys, erases a letter and
 * toggles sound and vibration. It then goes through help and about and back to the menu.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void nameIsTypedByMultiTapSoundAndVibrationToggleAndHelpLeadsToAbout() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.repeat(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.waitPhase(9);
        // Two presses of key 2 cycle "ABC2" to index 1, so B is pending.
        phone.press('2', '2');
        Object name = phone.get("bto.midtown.SaveData", "playerProfile");
        assertEquals('B', name.getClass().getMethod("getPendingChar").invoke(name));
        // The first key cleared the starting text, and B is not yet committed.
        assertEquals("", name.getClass().getMethod("getText").invoke(name));
        // Another key commits B and starts D pending.
        phone.press('3');
        // NameInput commits after 15 frames of about 66 ms, roughly one second, so 1.5 s is
        // enough.
        Thread.sleep(1500);                       // the pending letter is taken after a moment
        assertEquals("BD", name.getClass().getMethod("getText").invoke(name));
        // With text to erase, UP also moves the cursor up one row, from 4 to 3.
        phone.press(Phone.UP);                    // erases a letter, and the highlight moves up
        assertEquals("B", name.getClass().getMethod("getText").invoke(name));
        assertEquals(3, phone.get("bto.midtown.SaveData", "cursor"));
        // RIGHT toggles the item two rows above, sound.
        phone.press(Phone.UP, Phone.UP, Phone.RIGHT);
        assertEquals(false, phone.get("bto.sh.mobiles.nokia_7250.SoundCanvas", "soundEnabled"));
        phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(false, phone.get("bto.sh.mobiles.nokia_7250.SoundCanvas", "vibrationEnabled"));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitPhase(15);
        phone.press(Phone.LEFT_SOFT);
        phone.waitPhase(16);
        phone.press(Phone.FIRE);
        phone.waitPhase(9);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitPhase(4);
    }
}
