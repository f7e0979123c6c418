package bto.midtown;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode, presses its keys and
// reads its state through the MIDlet class loader, which holds the game's classes.
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    // Starts Midtown; with a folder, its record stores are files there.
    static Phone start(String home) throws Exception {
        final String[] args = home == null
                ? new String[] { "--resizableDevice", "128", "128", "bto.midtown.Midtown" }
                : new String[] { "--resizableDevice", "128", "128", "--rms", "file", "bto.midtown.Midtown" };
        if (home != null) {
            System.setProperty("user.home", home);
        }
        Thread thread = new Thread(() -> Headless.main(args));
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || !"bto.midtown.Midtown".equals(
                MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Midtown did not start");
            }
            Thread.sleep(50);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            hold(code, 80);
            Thread.sleep(120);
        }
    }

    void hold(int code, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String field) throws Exception {
        return type(className).getField(field).get(null);
    }

    static Object field(Object target, String field) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    int stage() throws Exception {
        return (Integer) get("bto.midtown.SaveData", "stage");
    }

    void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; stage " + stage());
            }
            Thread.sleep(30);
        }
    }

    void waitStage(int stage) throws Exception {
        waitFor(() -> stage() == stage, 15000);
    }

    // From the start to the main menu, skipping the intro pictures.
    void toMenu() throws Exception {
        waitFor(() -> stage() == 2 || stage() == 3, 15000);
        while (stage() != 3) {
            press(FIRE);
        }
        press(LEFT_SOFT);
        waitStage(4);
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
