/*
 * JUnit tests that drive the game's title menu and its screens through Emulator, in one emulator
 * session started once for the class. Each test starts on the title screen and checks the canvas's
 * own fields, the displayed screen and the Storage tables. The tests cover splash timing, menu
 * wrapping, the options flags surviving an exit and restart, the score table and help screens, the
 * track lock, and record-store round trips.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Both are set once at class start, because the splash can only be seen before firstRun turns
     * false.
     */
    static boolean splashShown;
    static long splashMillis;

    @BeforeClass
    public static void startGame() throws Exception {
        long start = System.currentTimeMillis();
        Emulator.start();
        // Read straight after start, while the splash is still running.
        splashShown = Boolean.TRUE.equals(Emulator.get("firstRun"));
        Emulator.waitUntil("firstRun", Boolean.FALSE, 12000);
        splashMillis = System.currentTimeMillis() - start;
    }

    @Before
    public void atTitle() throws Exception {
        Emulator.toTitle();
    }

    @Test
    public void firstStartShowsSplashThenPaintsTitle() throws Exception {
        assertTrue(splashShown);
        // The time includes emulator start-up, so the window is 8 to 12 s.
        assertTrue("splash for " + splashMillis + " ms", splashMillis >= 8000 && splashMillis < 12000);
        // The first run has left a record in store "l", so a later start is no longer a first run.
        assertFalse(Storage.isFirstRun());
        assertEquals(Emulator.TITLE, Emulator.state());
        // A rising frameCounter over 500 ms shows the loop keeps painting the title.
        int frames = Emulator.getInt("frameCounter");
        Thread.sleep(500);
        assertTrue("the title is painted", Emulator.getInt("frameCounter") > frames);
    }

    @Test
    public void titleMenuCyclesBothWays() throws Exception {
        // UP and '2' add one to the index and DOWN and '8' take one away, wrapping over five
        // entries: 0 down gives 4 and 4 up gives 0.
        assertEquals(0, Emulator.getInt("menuIndex"));
        Emulator.press(Emulator.DOWN);
        assertEquals(4, Emulator.getInt("menuIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("menuIndex"));
        Emulator.press('2');
        assertEquals(1, Emulator.getInt("menuIndex"));
        Emulator.press('8');
        assertEquals(0, Emulator.getInt("menuIndex"));
    }

    @Test
    public void optionsToggleAndSurviveExitAndRestart() throws Exception {
        Emulator.select(1);
        assertEquals(Emulator.OPTIONS, Emulator.state());
        // FIRE toggles the music flag, DOWN moves to the effects flag, and FIRE toggles it, so
        // both become 0.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertArrayEquals(new byte[] {0, 0}, SoundPlayer.sound);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.TITLE, Emulator.state());
        // Going back keeps the title menu on the options entry.
        assertEquals(1, Emulator.getInt("menuIndex"));

        Midlet before = Midlet.midlet;
        byte[] settings = GameData.settings;
        Emulator.select(4);
        Thread.sleep(500);
        assertNotSame("exit ends the MIDlet", before, MIDletBridge.getCurrentMIDlet());

        long start = System.currentTimeMillis();
        Emulator.start();
        Emulator.waitUntil("firstRun", Boolean.FALSE, 12000);
        long wait = System.currentTimeMillis() - start;
        // A later start skips the splash, so it waits less than the 8 s minimum of the first
        // start.
        assertTrue("a later start waits " + wait + " ms", wait >= 3000 && wait < 7000);
        // Loading store "s" gives a new array holding the saved zeros, and the sound flags use
        // that same array.
        assertNotSame(settings, GameData.settings);
        assertArrayEquals(new byte[] {0, 0}, GameData.settings);
        assertSame(GameData.settings, SoundPlayer.sound);
    }

    @Test
    public void highScoresStepThroughTracksAndBack() throws Exception {
        Emulator.select(2);
        assertEquals(Emulator.HIGH_SCORES, Emulator.state());
        // SOFT_LEFT and LEFT both step to the next track's table.
        assertEquals(0, Emulator.getInt("selected"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.getInt("selected"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(3, Emulator.getInt("selected"));
        assertTrue("the table is painted", Emulator.getInt("frameCounter") > 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.TITLE, Emulator.state());
    }

    @Test
    public void helpFormAndBack() throws Exception {
        Emulator.select(3);
        Thread.sleep(300);
        Form help = (Form) Emulator.current();
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().indexOf("1000") >= 0);
        // The form's back command, as its soft key hands it on.
        Emulator.canvas.commandAction(null, help);
        Thread.sleep(300);
        assertEquals(Emulator.TITLE, Emulator.state());
        assertSame(Emulator.canvas, Emulator.current());
    }

    @Test
    public void trackSelectLocksLaterTracks() throws Exception {
        Emulator.select(0);
        assertEquals(Emulator.TRACK_SELECT, Emulator.state());
        assertEquals(0, Emulator.getInt("selected"));
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.getInt("selected"));
        Emulator.press(Emulator.FIRE);
        // Track 1 stays locked while track 0's best is under the 8000 threshold.
        assertEquals("a locked track does not start", Emulator.TRACK_SELECT, Emulator.state());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(3, Emulator.getInt("selected"));
    }

    @Test
    public void scoresAndSettingsSurviveSaveAndLoad() throws Exception {
        Storage.scores[2][1] = 1234;
        Storage.names[2][1] = "ABC";
        Storage.saveScores();
        // Clearing the entry means only the stored record can bring it back.
        Storage.scores[2][1] = 0;
        Storage.names[2][1] = "";
        Storage.loadScores();
        assertEquals(1234, Storage.scores[2][1]);
        assertEquals("ABC", Storage.names[2][1]);

        byte[] settings = GameData.settings;
        GameData.settings = new byte[] {1, 0};
        Storage.saveSettings();
        GameData.settings = new byte[] {0, 0};
        Storage.loadSettings();
        assertArrayEquals(new byte[] {1, 0}, GameData.settings);
        // The original flags are saved again, so later tests and restarts see them.
        GameData.settings = settings;
        Storage.saveSettings();
    }
}
