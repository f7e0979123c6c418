/*
 * Full-screen canvas base whose paint just calls the subclass's drawFrame, plus flag-gated static
 * helpers for Nokia vibration and sound. Sounds are created once by loadSound into a shared
 * eight-slot array and are later played by the index it returned.
 */
package bto.sh.mobiles.nokia_7250;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class SoundCanvas extends FullCanvas {

    public static boolean vibrationEnabled = true;
    private static Sound[] sounds = new Sound[8];
    private static int soundCount = 0;
    public static boolean soundEnabled = true;

    protected abstract void drawFrame(Graphics g);

    public final void paint(Graphics g) {
        drawFrame(g);
    }

    public static final void vibrate(int frequency, int duration) {
        if (!vibrationEnabled) {
            return;
        }
        try {
            DeviceControl.startVibra(frequency, duration);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the slot used, or -1 when the Sound cannot be built or all eight slots are taken,
     * since the array store then throws inside the try and the count is not advanced.
     */
    public static final int loadSound(byte[] data) {

        try {
            Sound sound = new Sound(data, 1);
            sounds[soundCount] = sound;
            return soundCount++;
        } catch (Exception e) {
            return -1;
        }
    }

    public static final void playSound(int index, int intensity) {
        if (!soundEnabled) {
            return;
        }
        // -1 is loadSound's failure value, so it is skipped quietly; an empty slot instead fails
        // inside the try and is rethrown unchecked.
        if (index == -1) {
            return;
        }
        try {
            Sound sound = sounds[index];
            sound.play(intensity);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
