package bto.midtown;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void recordsPageLeftAndRight() throws Exception {
        Phone phone = Phone.start(null);
        phone.toMenu();
        phone.repeat(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.waitStage(11);
        phone.press(Phone.RIGHT);
        phone.waitStage(12);
        phone.press(Phone.RIGHT);
        phone.waitStage(13);
        phone.press(Phone.LEFT);
        phone.waitStage(12);
        phone.press(Phone.FIRE);
        phone.waitStage(4);
    }
}
