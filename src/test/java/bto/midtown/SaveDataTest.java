/*
 * Checks SaveData.advanceEvent, which takes a finished mode and stage and opens later stages,
 * modes and cars in the static flags and carLocked arrays. It returns 60 when a car unlocks, 61
 * when a mode opens, and -1 otherwise. Here 1 marks an open stage and 2 a finished one.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class SaveDataTest {

    @Before
    public void newGame() {
        // The state is static, so each test resets it. Modes 1 and 3 open their first two stages,
        // and only car 0 is unlocked.
        byte[][] flags = { { 0, 0, 0, 0 }, { 1, 1, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 0, 0 } };
        for (int i = 0; i < 4; i++) {
            System.arraycopy(flags[i], 0, SaveData.flags[i], 0, 4);
            SaveData.carLocked[i] = i != 0;
        }
    }

    private static int finish(int mode, int stage) {
        SaveData.flags[mode][stage] = 2;                  // as GameController marks it
        return SaveData.advanceEvent(mode, stage);
    }

    @Test
    public void missionsUnlockACarTheirNextStagesAndDelivery() {
        assertEquals(-1, finish(1, 0));
        // Finishing 1_1 completes both open missions, which opens stage 2 and unlocks car 1.
        assertEquals(60, finish(1, 1));                   // both first missions: a car
        assertFalse(SaveData.carLocked[1]);
        assertEquals(1, SaveData.flags[1][2]);
        assertEquals(-1, finish(1, 2));
        assertEquals(1, SaveData.flags[1][3]);
        assertEquals(61, finish(1, 3));                   // all of them: the delivery mode
        assertEquals(1, SaveData.flags[0][0]);
        assertEquals(-1, finish(0, 0));
        assertEquals(1, SaveData.flags[0][1]);
    }

    @Test
    public void racesUnlockTheirStagesThenBlitzAndTheLastCar() {
        assertEquals(-1, finish(3, 0));
        assertEquals(-1, finish(3, 1));
        assertEquals(1, SaveData.flags[3][2]);
        assertEquals(-1, finish(3, 2));
        assertEquals(1, SaveData.flags[3][3]);
        assertEquals(61, finish(3, 3));                   // the blitz mode
        assertEquals(1, SaveData.flags[2][0]);
        // Marks the last stages of modes 0 and 1 finished, and 3_3 is already finished, so
        // finishing 2_3 completes every mode's last stage.
        SaveData.flags[0][3] = 2;
        SaveData.flags[1][3] = 2;
        SaveData.carLocked[1] = false;
        SaveData.carLocked[2] = false;
        SaveData.flags[0][0] = 1;
        assertEquals(60, finish(2, 3));                   // the last stage of every mode: the last car
        assertFalse(SaveData.carLocked[3]);
    }
}
