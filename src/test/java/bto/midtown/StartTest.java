package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashIntrosAndTitleLeadToTheMainMenu() throws Exception {
        Phone phone = Phone.start(null);
        phone.waitFor(() -> phone.stage() == 1, 15000);
        phone.waitStage(2);
        phone.waitFor(() -> phone.stage() == 3, 15000);
        phone.press(Phone.DOWN);
        phone.waitStage(4);
        assertEquals("Missions", ((String[]) phone.get("bto.midtown.TextLoader", "lines"))[2]);
    }
}
