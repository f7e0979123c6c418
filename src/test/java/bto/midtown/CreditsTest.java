/*
 * Opens the credits from the last menu item and checks that they list at least 72 lines. It lets
 * them end on their own, then opens them again and leaves with the right soft key.
 */
package bto.midtown;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {

    @Test
    public void creditsEndByThemselvesOrWithTheRightSoftKey() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        // Five steps down from the first item reach the credits.
        phone.repeat(Phone.DOWN, 5);
        phone.press(Phone.FIRE);
        phone.waitPhase(10);
        Object canvas = Phone.field(Phone.field(phone.midlet, "game"), "canvas");
        // creditCount is read only once it is set, because the lines load after the phase changes.
        phone.waitFor(() -> (Integer) Phone.field(canvas, "creditCount") > 0, 5000);
        int lines = (Integer) Phone.field(canvas, "creditCount");
        assertTrue(lines >= 72);
        // as if the credits had scrolled for a second a line
        canvas.getClass().getField("startTime").setLong(canvas, System.currentTimeMillis() - lines * 1000L);
        // Phase 4 is the main menu, reached here without a key press.
        phone.waitPhase(4);
        phone.repeat(Phone.DOWN, 5);
        phone.press(Phone.FIRE);
        phone.waitPhase(10);
        // On the second visit the credits are still running, so this key is what closes them.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitPhase(4);
    }
}
