import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Starts the MIDlet in MicroEmulator's Swing window, as a user does, with the system class loader
 * so that the tests see the game's own classes, and hands its keys to the canvas.
 */
class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int TITLE = 3, TRACK_SELECT = 4, TIME_UP = 5, OPTIONS = 6, PAUSED = 7;
    static final int FINISH = 9, NAME_ENTRY = 11, HIGH_SCORES = 12, MESSAGE = 13, RACE = 1;

    static GameCanvas canvas;

    static void start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Main.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "Midlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameCanvas previous = canvas;
        for (int i = 0; i < 100 && (!(current() instanceof GameCanvas) || current() == previous); i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) current();
    }

    /** Puts the game back on its title screen, as the title's own ways back do. */
    static void toTitle() throws Exception {
        if (state() != TITLE) {
            call("resetState", new Class[] {int.class}, new Object[] {new Integer(TITLE)});
        }
        Display.getDisplay(Midlet.midlet).setCurrent(canvas);
        Thread.sleep(200);
    }

    static Displayable current() {
        return Midlet.midlet == null ? null : Display.getDisplay(Midlet.midlet).getCurrent();
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    static int state() throws Exception {
        return getInt("state");
    }

    /**
     * Hands the key to the canvas as the emulator does, holds it until the game loop has taken it
     * (the menus clear the key bits) or for 300 ms, then lets it go.
     */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        for (int i = 0; i < 30 && getInt("keyBits") != 0; i++) {
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void waitUntil(String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!same(value, get(field)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (!same(value, get(field))) {
            throw new AssertionError(field + " stayed " + get(field) + ", expected " + value);
        }
    }

    private static boolean same(Object expected, Object actual) {
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).longValue() == ((Number) actual).longValue();
        }
        return expected.equals(actual);
    }

    static void waitState(int state, long ms) throws Exception {
        waitUntil("state", new Integer(state), ms);
    }

    /** Goes from the title to entry index of its menu and selects it. */
    static void select(int index) throws Exception {
        for (int i = 0; i < 5 && getInt("menuIndex") != index; i++) {
            press(UP);
        }
        if (getInt("menuIndex") != index) {
            throw new AssertionError("the title menu stayed on " + getInt("menuIndex") + " in state " + state());
        }
        press(FIRE);
    }
}
