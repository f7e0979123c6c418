package bto.midtown;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode, presses its keys and
// reads its state through the MIDlet class loader, which holds the game's classes.
final class Phone {
    /**
     * Negative codes for soft keys, arrows and fire. Digit keys are sent as their character codes,
     * for example 52 for '4'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    // Starts Midtown; with a folder, its record stores are files there.
    static Phone start(String home) throws Exception {
        // A 128x128 device. "--rms file" keeps record stores as files under user.home, so the home
        // folder is set first.
        final String[] args = home == null
                ? new String[] { "--resizableDevice", "128", "128", "bto.midtown.Midtown" }
                : new String[] { "--resizableDevice", "128", "128", "--rms", "file", "bto.midtown.Midtown" };
        if (home != null) {
            System.setProperty("user.home", home);
        }
        // Headless.main does not return while the MIDlet runs; a daemon thread lets the test JVM
        // exit.
        Thread thread = new Thread(() -> Headless.main(args));
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s until Midtown itself is the current MIDlet and has a display to send
        // keys to.
        while (MIDletBridge.getCurrentMIDlet() == null || !"bto.midtown.Midtown".equals(
                MIDletBridge.getCurrentMIDlet().getClass().getName())
                || MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Midtown did not start");
            }
            Thread.sleep(50);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    void repeat(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    void press(int... codes) throws Exception {
        for (int code : codes) {
            // Two frames after release let the game see the release before the next key.
            hold(code, 150);          // longer than a frame, so that one update sees it
            nextFrame();
            nextFrame();
        }
    }

    void hold(int code, long millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
    }

    // Waits for the game's next update (SaveData.frameCounter counts them).
    void nextFrame() throws Exception {
        int frame = (Integer) get("bto.midtown.SaveData", "frameCounter");
        long end = System.currentTimeMillis() + 2000;
        while ((Integer) get("bto.midtown.SaveData", "frameCounter") == frame && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // Game classes must come from the MIDlet's loader, so the statics read are the running
        // game's.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String field) throws Exception {
        return type(className).getField(field).get(null);
    }

    /**
     * Walks up the superclasses, so fields declared in Car or other bases are found. Throws when
     * none declares it.
     */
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

    int phase() throws Exception {
        return (Integer) get("bto.midtown.SaveData", "phase");
    }

    /**
     * Polls every 30 ms and reports the phase when time runs out.
     */
    void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; phase " + phase());
            }
            Thread.sleep(30);
        }
    }

    void waitPhase(int phase) throws Exception {
        waitFor(() -> phase() == phase, 15000);
    }

    // From the start to the main menu, skipping the intro pictures.
    void toMenu() throws Exception {
        // FIRE skips the intro pictures until phase 3; phase 3 then needs the left soft key.
        while (phase() < 3) {
            press(FIRE);
        }
        if (phase() == 3) {
            press(LEFT_SOFT);
        }
        waitPhase(4);
    }

    Object race() throws Exception {
        return field(field(midlet, "game"), "state");
    }

    Object car() throws Exception {
        return field(race(), "playerCar");
    }

    /**
     * Keys currently held, so set sends only changes. Indexed by character code, which covers '2'
     * to '8'.
     */
    private final boolean[] down = new boolean[128];

    private void set(int code, boolean on) {
        if (down[code] != on) {
            down[code] = on;
            if (on) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            } else {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            }
        }
    }

    // Drives the player's car along the streets (centre lines every 8 tiles
    // from tile 4) to the next checkpoint, with the race keys 4, 2 and 8, until done.
    void drive(Check done, long millis) throws Exception {
        // Keys: '2' (50) turns left, '8' (56) right, '4' (52) accelerates when nearly aimed, and
        // '6' (54) brakes when 5 or more steps off.
        driveTo(null, done, millis);
    }

    // The same straight towards a point in pixels, or to the checkpoint when it is null.
    void driveTo(int[] point, Check done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!done.ok()) {
                Object car = car();
                int x = (Integer) field(car, "x") >> 16;
                int y = (Integer) field(car, "y") >> 16;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("not done driving; phase " + phase() + ", car at " + x + "," + y);
                }
                int[] target = point != null ? point : checkpoint();
                int[] way = point != null ? point : waypoint(x, y, target[0], target[1]);
                int turn = turn(x, y, (Integer) field(car, "angle"), way);
                set(50, turn > 0);
                set(56, turn < 0);
                set(52, Math.abs(turn) < 3);
                set(54, Math.abs(turn) >= 5);
                Thread.sleep(30);
            }
        } finally {
            // Releases every race key even when the drive fails, so later steps start with no key
            // held.
            for (int code : new int[] { 50, 52, 54, 56 }) {
                set(code, false);
            }
        }
    }

    private int[] checkpoint() throws Exception {
        int node = (Integer) type("bto.midtown.RouteMap").getField("target").get(null);
        return new int[] {
            (((int[]) get("bto.midtown.RouteMap", "nodeX"))[node] + ((int[]) get("bto.midtown.RouteMap", "nodeX2"))[node]) / 2,
            (((int[]) get("bto.midtown.RouteMap", "nodeY"))[node] + ((int[]) get("bto.midtown.RouteMap", "nodeY2"))[node]) / 2 };
    }

    // Sixteenths of a turn from the heading to the way point: positive to the left.
    static int turn(int x, int y, int angle, int[] way) {
        // Screen y grows downward, so it is flipped. Radians times 8 / pi gives sixteenths; a
        // point straight above gives 4.
        double want = Math.atan2(y - way[1], way[0] - x) * 8 / Math.PI;
        // Brings the difference into -8 to 7. Adding 24 keeps Java's % from going negative. For
        // example, want 15 at angle 0 gives -1.
        return (((int) Math.round(want) - angle) % 16 + 24) % 16 - 8;
    }

    private static int street(int p) {
        // Nearest street centre line: 72 + 128k pixels, the middle of tile 4 + 8k. For example,
        // 150 gives 200.
        return Math.round((p - 72) / 128f) * 128 + 72;
    }

    static int[] waypoint(int x, int y, int tx, int ty) {
        boolean targetAcross = Math.abs(ty - street(ty)) < 8; // on an east-west street
        boolean rowNear = Math.abs(y - street(y)) < 20;
        boolean colNear = Math.abs(x - street(x)) < 20;
        // Already on the target's street: head straight for it.
        if (targetAcross ? rowNear && street(y) == street(ty) : colNear && street(x) == street(tx)) {
            return new int[] { tx, ty };
        }
        if (targetAcross) {
            // Pick a north-south street on the car's side of the target. If not on one, first run
            // along the current row to it, then follow it to the target's row.
            int col = colNear ? street(x) : street(x < tx ? tx - 64 : tx + 64);
            return colNear ? new int[] { col, street(ty) } : new int[] { col, street(y) };
        }
        // Same for a target on a north-south street: reach a row near it, then drive along that
        // row to the target's column.
        int row = rowNear ? street(y) : street(y < ty ? ty - 64 : ty + 64);
        return rowNear ? new int[] { street(tx), row } : new int[] { street(x), row };
    }

    // From the main menu item to a running race: stage screen, car screen, loading, countdown.
    Object startRace(int menuItem) throws Exception {
        repeat(DOWN, menuItem);
        press(FIRE);
        waitPhase(7);
        press(FIRE);
        waitPhase(8);
        press(FIRE);
        waitPhase(20);
        press(FIRE);
        waitPhase(5);
        return race();
    }

    // From the missions' stage screen: the first open stage, its briefing, loading, the key.
    Object startMission() throws Exception {
        waitPhase(7);
        press(FIRE);
        waitPhase(17);
        press(LEFT_SOFT);
        waitPhase(20);
        press(FIRE);
        waitPhase(5);
        return race();
    }

    // After the countdown, keeps the opponents at the start: they finish within seconds of the
    // autopilot, so a slower run (a knock from the random traffic car, say) would lose a race tested as won.
    void holdOpponents() throws Exception {
        waitFor(() -> raceState() == 1, 10000);
        for (Object opponent : (Object[]) get("bto.midtown.SaveData", "opponents")) {
            opponent.getClass().getField("spin").setInt(opponent, Integer.MAX_VALUE);
        }
    }

    // Waits for the race to end and its panel to show.
    void waitPanel() throws Exception {
        // The panel shows once panelDelay has run down after the race ended.
        waitFor(() -> raceState() >= 2 && (Integer) field(race(), "panelDelay") <= 0, 15000);
        // A little extra time for the panel's own frame.
        Thread.sleep(200);
    }

    byte raceState() throws Exception {
        return (Byte) field(race(), "state");
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
