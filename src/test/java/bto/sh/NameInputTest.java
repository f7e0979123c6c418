/*
 * Drives NameInput like a phone keypad. Repeated presses of one digit key cycle through its
 * letters as a pending character. Another key, or enough updateCursor calls, moves that character
 * into the text. The first key replaces the starting text, but backspace keeps it. getName
 * includes the pending letter.
 */
package bto.sh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameInputTest {

    /**
     * Each updateCursor call stands for one frame; 20 of them are enough to take a pending letter.
     */
    private static void frames(NameInput name, int count) {
        for (int i = 0; i < count; i++) {
            name.updateCursor();
        }
    }

    @Test
    public void repeatedPressesCycleAKeysLettersAndAnotherKeyOrAMomentTakesThem() {
        NameInput name = new NameInput(4, "NAME");
        name.appendDigit('2');
        assertEquals("", name.getText());            // the first key replaces the text it started with
        assertEquals('A', name.getPendingChar());
        name.appendDigit('2');
        name.appendDigit('2');
        assertEquals('C', name.getPendingChar());
        assertEquals("C", name.getName());
        name.appendDigit('7');                       // another key takes the pending letter
        assertEquals("C", name.getText());
        assertEquals('P', name.getPendingChar());
        frames(name, 20);                            // as does a moment
        assertEquals("CP", name.getText());
        assertEquals('\0', name.getPendingChar());
        // Five presses of 9 run through W, X, Y, Z and then the digit itself.
        name.appendDigit('9');
        name.appendDigit('9');
        name.appendDigit('9');
        name.appendDigit('9');
        name.appendDigit('9');
        assertEquals('9', name.getPendingChar());   // the cycle ends on the digit
        name.appendDigit('9');
        assertEquals('W', name.getPendingChar());   // and starts over
    }

    @Test
    public void backspaceDropsThePendingLetterThenTypedOnesAndTheLengthIsLimited() {
        NameInput name = new NameInput(4, "NAME");
        name.backspace();
        assertEquals("NAM", name.getText());        // editing keeps the rest of the text
        // Backspace removes only the pending letter and leaves "NAM".
        name.appendDigit('4');
        name.backspace();
        assertEquals('\0', name.getPendingChar());
        assertEquals("NAM", name.getText());
        // Key 5 takes the pending G, making "NAMG". The frames then drop the pending J, because
        // the text already holds four letters.
        name.appendDigit('4');
        name.appendDigit('5');
        frames(name, 20);
        assertEquals("NAMG", name.getText());      // four letters at the most
        assertEquals('\0', name.getPendingChar());
        // At the limit, a new key gives no pending letter at all.
        name.appendDigit('6');
        assertEquals('\0', name.getPendingChar());
        assertEquals("NAMG", name.getName());
    }
}
