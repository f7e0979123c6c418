/*
 * Opens the records and pages right through phases 11 to 13, then back left, before FIRE returns
 * to the menu.
 */
package bto.midtown;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void recordsPageLeftAndRight() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.repeat(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.waitPhase(11);
        phone.press(Phone.RIGHT);
        phone.waitPhase(12);
        phone.press(Phone.RIGHT);
        phone.waitPhase(13);
        phone.press(Phone.LEFT);
        phone.waitPhase(12);
        phone.press(Phone.FIRE);
        phone.waitPhase(4);
    }
}
