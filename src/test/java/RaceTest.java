import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races on the first track. A long race is moved along by setting the canvas's own fields, such as
 * the scroll position just before a lap mark or an object row. Object rows of the track files lie
 * every 10 segments; driving down the centre meets collectible type 3 at segment 10, 4 at 20 and
 * 0 at 30, and obstacle type 7 at segment 25.
 */
public class RaceTest {
    static boolean messageShown;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        Emulator.waitUntil("firstRun", Boolean.FALSE, 12000);
    }

    @Before
    public void racing() throws Exception {
        if (Emulator.state() == Emulator.RACE) {
            return;
        }
        Emulator.toTitle();
        Emulator.select(0);
        assertEquals(0, Emulator.getInt("selected"));
        Emulator.canvas.keyPressed(Emulator.FIRE);
        messageShown = false;
        long end = System.currentTimeMillis() + 12000;
        while (Emulator.state() != Emulator.RACE && System.currentTimeMillis() < end) {
            messageShown |= Emulator.state() == Emulator.MESSAGE;
            Thread.sleep(5);
        }
        Emulator.canvas.keyReleased(Emulator.FIRE);
        assertEquals(Emulator.RACE, Emulator.state());
    }

    /**
     * Waits for a running crash or fall to end, then puts the car at the given scroll position,
     * steering and speed, with no bend.
     */
    static void placeCar(int scrollPos, int steerX, int speed) throws Exception {
        Emulator.waitUntil("event", new Integer(0), 5000);
        Emulator.waitUntil("crashTimer", new Integer(0), 5000);
        Emulator.set("speed", new Short((short) 0));
        Emulator.set("steerX", new Integer(steerX));
        Emulator.set("bendOffsets", new short[16]);
        Emulator.set("lastHitSlot", new Integer(-1));
        Emulator.set("scrollPos", new Integer(scrollPos));
        Emulator.set("speed", new Short((short) speed));
        Thread.sleep(300);
    }

    static long timeLeft() throws Exception {
        return ((Long) Emulator.get("deadline")).longValue() - System.currentTimeMillis();
    }

    @Test
    public void startShowsUnlockMessageThenCountdownAndFullClock() throws Exception {
        // Quits the race under way through the pause screen, and starts a new one.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        // The second track stays locked while the first track's best is under 8000.
        Storage.scores[0][0] = 0;
        racing();
        assertTrue("the unlock message", messageShown);
        long left = timeLeft();
        assertTrue(left > 55000 && left <= 60999);
    }

    @Test
    public void drivingAcceleratesBrakesAndSteers() throws Exception {
        placeCar(0, 0, 0);
        Emulator.canvas.keyPressed(Emulator.UP);
        Thread.sleep(600);
        int fast = Emulator.getInt("speed");
        Emulator.canvas.keyReleased(Emulator.UP);
        assertTrue("speed " + fast, fast > 20);
        Emulator.canvas.keyPressed('4');
        Thread.sleep(300);
        Emulator.canvas.keyReleased('4');
        assertTrue(Emulator.getInt("steerX") > 0);
        Emulator.canvas.keyPressed(Emulator.DOWN);
        Thread.sleep(600);
        Emulator.canvas.keyReleased(Emulator.DOWN);
        assertTrue(Emulator.getInt("speed") < fast);
    }

    @Test
    public void terrainRulesSpinDropAndSplitLanes() throws Exception {
        int[][] cases = {
            // {scroll position, steerX, event}: entering the tunnel off-centre, leaving the narrow
            // road over the drops, and the strip between the split lanes.
            {67 * 128, 100, 1}, {128 * 128, 100, 2}, {188 * 128, 0, 3}};
        for (int i = 0; i < cases.length; i++) {
            placeCar(cases[i][0], cases[i][1], 20);
            assertEquals(cases[i][2], Emulator.getInt("event"));
            Emulator.waitUntil("event", new Integer(0), 5000);
            assertEquals("the car restarts from a standstill", 0, Emulator.getInt("speed"));
        }
        placeCar(188 * 128, -100, 20);
        assertEquals("a lane of the split road is safe", 0, Emulator.getInt("event"));
    }

    @Test
    public void pickupsScoreInOrderAndCompleteTheSet() throws Exception {
        byte[] order = (byte[]) Emulator.get("medalOrder");
        byte[] wanted = {3, 0, 1, 2, 4};
        System.arraycopy(wanted, 0, order, 0, 5);
        Emulator.set("medalIndex", new Integer(0));
        Emulator.set("score", new Integer(0));
        placeCar(7 * 128 + 60, 0, 0);
        assertEquals("the next in order", 50, Emulator.getInt("score"));
        assertEquals(1, Emulator.getInt("medalIndex"));
        placeCar(17 * 128 + 60, 0, 0);
        assertEquals("out of order", 75, Emulator.getInt("score"));
        assertEquals(1, Emulator.getInt("medalIndex"));

        order[4] = 0;
        Emulator.set("medalIndex", new Integer(4));
        placeCar(27 * 128 + 60, 0, 0);
        assertEquals("the fifth in order adds the set bonus", 1125, Emulator.getInt("score"));
        assertEquals(0, Emulator.getInt("medalIndex"));
    }

    @Test
    public void obstacleCrashesAndStopsTheCar() throws Exception {
        placeCar(22 * 128 + 40, 0, 40);
        assertTrue(Emulator.getInt("crashTimer") > 0);
        Emulator.waitUntil("crashTimer", new Integer(0), 3000);
        assertEquals(0, Emulator.getInt("speed"));
    }

    @Test
    public void pauseKeepsTheTimeLeftAndResumes() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.PAUSED, Emulator.state());
        long left = ((Long) Emulator.get("deadline")).longValue();
        Thread.sleep(1500);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(Emulator.RACE, Emulator.state());
        assertEquals(left, timeLeft(), 500);

        Display.getDisplay(Midlet.midlet).setCurrent(new Form(""));
        Thread.sleep(300);
        assertEquals("hiding the canvas pauses", Emulator.PAUSED, Emulator.state());
        Display.getDisplay(Midlet.midlet).setCurrent(Emulator.canvas);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("the right soft key quits", Emulator.TITLE, Emulator.state());
        RecordStore store = RecordStore.openRecordStore("s", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        assertArrayEquals("the toggles are saved", SoundPlayer.sound, records.nextRecord());
        store.closeRecordStore();
    }

    @Test
    public void timeUpSlowsTheCarThenTitle() throws Exception {
        placeCar(0, 0, 40);
        Emulator.set("deadline", new Long(System.currentTimeMillis()));
        Emulator.waitState(Emulator.TIME_UP, 1000);
        Emulator.waitState(Emulator.TITLE, 5000);
    }

    @Test
    public void lapMarksAddBonusThenFinishAndNameEntry() throws Exception {
        Emulator.set("score", new Integer(0));
        Emulator.set("deadline", new Long(System.currentTimeMillis() + 30500));
        placeCar(250 * 128 - 10, 0, 20);
        // 30 s left at the first mark: 3000 points, 60 s more, and 30 s kept for the next mark.
        assertEquals(2, Emulator.getInt("lapCount"));
        assertEquals(3000, Emulator.getInt("score"));
        assertEquals(90500, timeLeft(), 1000);
        assertEquals(30000, ((Long) Emulator.get("lapMarkLeft")).longValue(), 1000);

        // 50 s left at the second: (50 - 30) * 100 points and 60 - 30 s more.
        Emulator.set("deadline", new Long(System.currentTimeMillis() + 50500));
        placeCar(500 * 128 - 10, 0, 20);
        assertEquals(3, Emulator.getInt("lapCount"));
        assertEquals(5000, Emulator.getInt("score"));
        assertEquals(80500, timeLeft(), 1000);

        Emulator.set("score", new Integer(9000));
        placeCar(750 * 128 - 10, 0, 20);
        assertEquals(Emulator.FINISH, Emulator.state());
        Emulator.waitState(Emulator.NAME_ENTRY, 5000);
        Thread.sleep(300);
        Form form = (Form) Emulator.current();
        TextField name = (TextField) form.get(0);
        assertEquals(5, name.getMaxSize());
        Emulator.canvas.commandAction(null, form);
        assertEquals("an empty name keeps the form", Emulator.NAME_ENTRY, Emulator.state());
        name.setString("ACE");
        // A held accelerator's repeat reaches the canvas before the form; its release does not.
        Emulator.canvas.keyPressed(Emulator.UP);
        Emulator.canvas.commandAction(null, form);
        assertEquals(Emulator.HIGH_SCORES, Emulator.state());
        Thread.sleep(300);
        assertEquals("the table of the track just raced", 0, Emulator.getInt("selected"));
        assertEquals("ACE", Storage.names[0][0]);
        assertTrue(Storage.scores[0][0] >= 9000);
        assertFalse("the second track is unlocked", Storage.isLocked(1));
    }

    @Test
    public void decodeRleSplitsCountsAndWritesLoneLiteralsOnce() throws Exception {
        // 0xFF 0x81: a count of 127 + 1 for the literal 6; then a lone literal 2.
        byte[] data = {0, 4, (byte) 0xFF, (byte) 0x81, 6, 2};
        byte[] out = (byte[]) Emulator.call("decodeRle", new Class[] {DataInputStream.class},
                new Object[] {new DataInputStream(new ByteArrayInputStream(data))});
        assertEquals(3750, out.length);
        for (int i = 0; i < 128; i++) {
            assertEquals(6, out[i]);
        }
        assertEquals(2, out[128]);
        assertEquals(0, out[129]);
    }

    /** Reads the resource through a stream that hands out at most 16 bytes a read. */
    static DataInputStream inSmallReads(String resource) {
        return new DataInputStream(new FilterInputStream(RaceTest.class.getResourceAsStream(resource)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        });
    }

    @Test
    public void levelAndPicturesLoadWholeFromStreamsThatReadLittleAtATime() throws Exception {
        // The first track's file: horizon, terrain, object bytes, then the sprites of type 5.
        DataInputStream level = inSmallReads("/l0");
        assertArrayEquals((short[]) Emulator.get("screenImage"), Storage.readPixels(Storage.readImage(level, true)));
        level.skipBytes(level.readShort());
        assertArrayEquals((byte[]) Emulator.get("trackObjects"), (byte[]) Emulator.call("decodeRle",
                new Class[] {DataInputStream.class}, new Object[] {level}));
        Object[] sprites = Emulator.canvas.loadSprites(5, level);
        assertArrayEquals((short[]) ((Object[][]) Emulator.get("objectSprites"))[5][0], (short[]) sprites[0]);
        // A track picture has no length prefix.
        short[] picture = Storage.readPixels(Storage.readImage(new DataInputStream(RaceTest.class.getResourceAsStream("/s0")), false));
        assertArrayEquals(picture, Storage.readPixels(Storage.readImage(inSmallReads("/s0"), false)));
    }

    @Test
    public void trackAtWrapsAndReadsLowBitsFirst() throws Exception {
        byte[] saved = (byte[]) Emulator.get("trackData");
        byte[] data = new byte[188];
        data[1] = (byte) 0x30;
        data[187] = (byte) 0x0C;
        Emulator.set("trackData", data);
        try {
            Class[] types = {int.class};
            assertEquals(3, Emulator.call("trackAt", types, new Object[] {new Integer(6)}));
            assertEquals(0, Emulator.call("trackAt", types, new Object[] {new Integer(7)}));
            assertEquals(3, Emulator.call("trackAt", types, new Object[] {new Integer(756)}));
            assertEquals(3, Emulator.call("trackAt", types, new Object[] {new Integer(-1)}));
        } finally {
            Emulator.set("trackData", saved);
        }
    }

    @Test
    public void collidesGivesTypeFiveANarrowBox() throws Exception {
        Class[] types = {int.class, int.class, int.class, boolean.class};
        // Obstacle sprites are 24 wide: at x 31 the sprite reaches x 55, inside the car's box
        // 47..77, but the 6-pixel box of type 5 ends at 46.
        assertEquals(Boolean.TRUE, Emulator.call("collides", types, new Object[] {new Integer(6), new Integer(31), new Integer(100), Boolean.FALSE}));
        assertEquals(Boolean.FALSE, Emulator.call("collides", types, new Object[] {new Integer(5), new Integer(31), new Integer(100), Boolean.FALSE}));
        assertEquals(Boolean.FALSE, Emulator.call("collides", types, new Object[] {new Integer(6), new Integer(31), new Integer(91), Boolean.TRUE}));
    }
}
