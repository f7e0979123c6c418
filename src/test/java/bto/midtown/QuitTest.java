/*
 * Checks that the main menu cursor wraps at both ends. The quit prompt can be cancelled, and
 * confirming it finishes the game and removes the MIDlet.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {

    @Test
    public void menuWrapsAndTheQuitPromptEndsTheMidlet() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        // UP from the first item wraps to the last, 5.
        phone.press(Phone.UP);
        assertEquals(5, phone.get("bto.midtown.SaveData", "cursor"));
        // 5 wraps down to 0, then 1: the menu has six items.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, phone.get("bto.midtown.SaveData", "cursor"));
        // The right soft key opens the quit prompt (phase 19), and pressing it again cancels back
        // to the menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitPhase(19);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitPhase(4);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitPhase(19);
        Object game = Phone.field(phone.midlet, "game");
        // The left soft key confirms. The game first sets finished, then the emulator drops the
        // MIDlet's context.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> (Boolean) Phone.field(game, "finished"), 5000);
        phone.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
    }
}
