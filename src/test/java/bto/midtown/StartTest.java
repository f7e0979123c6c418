/*
 * Starts the game with no home directory and waits through phases 1 to 3. One press of down then
 * reaches the main menu at phase 4, whose third text line must read "Missions".
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashIntrosAndTitleLeadToTheMainMenu() throws Exception {
        Phone phone = Phone.start(null);
        phone.waitFor(() -> phone.phase() == 1, 15000);
        phone.waitPhase(2);
        phone.waitFor(() -> phone.phase() == 3, 15000);
        phone.press(Phone.DOWN);
        phone.waitPhase(4);
        assertEquals("Missions", ((String[]) phone.get("bto.midtown.TextLoader", "lines"))[2]);
    }
}
