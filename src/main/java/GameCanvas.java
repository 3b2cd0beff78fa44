/*
 * Runs a road-racing game on a fixed 128 x 128 full-screen canvas, together with its title, track
 * select, options, high-score and help screens. The constructor starts a thread that loops about
 * every 70 ms: it plays a queued sound, advances bends, updates the current state from keyBits,
 * then repaints, and paint picks a drawing method by state. Key callbacks only set or clear bits
 * in keyBits, and the loop clears them after menu moves. resetState handles most state changes and
 * loads or frees the images each state needs, so race drawing works only after its
 * STATE_RACE_START case has run loadLevel. During a race, scrollPos and speed move the car along a
 * 750-segment track whose terrain and objects come from trackData and trackObjects, and drawRoad
 * both draws the projected road and applies object hits.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * All layout arithmetic in this class assumes this fixed 128 x 128 screen; getWidth and
     * getHeight are not consulted.
     */
    private static final int SCREEN_W = 128, SCREEN_H = 128;
    private static final int HALF_W = SCREEN_W / 2, HALF_H = SCREEN_H / 2;
    /**
     * Width of the horizon strip. roadShift stays within ±HORIZON_W.
     */
    private static final int HORIZON_W = 150;

    /**
     * One car frame is CAR_WIDTH x CAR_HEIGHT = 54 x 32 pixels.
     */
    private static final int CAR_WIDTH = 54, CAR_HEIGHT = 32;
    private static final int STEER_MAX = 10;
    /**
     * Where drawRoad draws the car: x 37, y 88.
     */
    private static final int CAR_X = HALF_W - 27, CAR_Y = HALF_H + 24;
    /**
     * SIDE_LEFT 47 and SIDE_RIGHT 77 bound the horizontal span that collides treats as the car; an
     * object hits when its box overlaps that span.
     */
    private static final int SIDE_LEFT = HALF_W - 17, SIDE_RIGHT = HALF_W + 13;
    private static final int MID_LEFT = HALF_W - 27, MID_RIGHT = HALF_W + 4;

    /**
     * Race length in ms. The countdown end sets the deadline from it, and each lap mark after the
     * first pushes the deadline by this amount minus lapMarkLeft.
     */
    private static final int GAME_TIME_MS = 60000;

    /**
     * smallFont serves soft-key labels, track names, options and the score table; largeFont serves
     * the title menu, popups and overlay messages.
     */
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Track position in 1/128-segment units: scrollPos >> 7 is the current segment, and the run
     * loop wraps it at 750 * 128 = 96000. It only grows, by speed each frame or by 4 while stopped
     * during a crash.
     */
    private int scrollPos;
    /**
     * Lateral road offset, positive when steering left. The run loop clamps it to ±142 on flat
     * ground and ±48 in tunnels, and the event recovery in drawRoad sets it to 0 or ±92.
     */
    private int steerX;
    /**
     * speed is added to scrollPos every race frame and stays within 0..68. roadShift is the
     * horizontal draw offset of the horizon strip, moved by updateBend.
     */
    private short speed, roadShift;
    /**
     * steerDir picks the car frame: 0 straight, 1 steering right, 2 steering left drawn flipped.
     * wheelFrame cycles 0..3, and wheelFrame / 2 picks one of two animation frames.
     */
    private short steerDir, wheelFrame;
    /**
     * selected is the track index 0..3; it indexes every per-track colour table, the score tables
     * and the "/l" and "/s" resource names. crashTimer counts 24 frames down after an obstacle
     * hit; lapCount counts lap marks passed.
     */
    private short selected, crashTimer, lapCount;
    /**
     * A permutation of the collectible types 0..4: hitting medalOrder[medalIndex] scores 50 and
     * advances medalIndex, and once all five are taken in order newMedalOrder shuffles again.
     */
    private byte[] medalOrder = new byte[5];
    private int medalIndex;
    /**
     * While racing, deadline is the absolute time in ms when time runs out; while paused it holds
     * the remaining ms instead. lapMarkLeft is the remaining time recorded at the previous lap
     * mark.
     */
    private long deadline, lapMarkLeft;
    /**
     * Raw pixel arrays for DirectGraphics.drawPixels. screenImage holds whichever picture the
     * current screen uses (splash, horizon strip or track picture), so each state change that
     * needs one reloads it.
     */
    private short[] carSprites, screenImage, digitSprites, hudSprites, speedSprites;
    /**
     * Bend state driven by updateBend: bendStep counts progress or is -1 when idle, bendWidth and
     * bendHold set the ramp and hold lengths, bendDir is ±1, and bendTimer counts frames until the
     * next step.
     */
    private short bendStep, bendWidth, bendDir, bendHold, bendTimer;
    /**
     * Bend offsets, written by updateBend. drawRoad reads entries 0..13.
     */
    private short[] bendOffsets = new short[16];

    /** Colors indexed by track: [darkA, lightA, darkB, lightB] */
    private static final int[][] roadColors = {
        {-5870030, -3369902, -11257831, -9876438},
        {-11516346, -8359824, -14081503, -12437447},
        {-2060256, -1003456, -9221872, -8693471},
        {-9404272, -8348752, -12892588, -12231576},
        {8417376, 9470064}
    };
    private static final int[] curbColors = { -1, -65536, -6710887, -6750208 };
    private static final int[][] laneColors = {
        {9455652, 12607536},
        {7348224, 10497280},
        {15773760, 13402896},
        {3178624, 2581860},
        {32848, 41058}
    };
    private static final int[] grassColors = { 6532305, 4478361, 6532305, 3244742, 6532305 };
    private static final int[] skyColors = { 15658734, 1114180, 13426175, 8926088, 15658751 };
    private static final int[] raceSkyColors = { 15724543, 2365013, 14610431, 10241436 };

    private static final short[] scaleTable = { 3221, 2167 };

    private static final short[][] levelTable = {
        {2370, 3171}
    };

    // Sine table for 128 steps, scaled by 256
    private static final short[] sinTable = {
        256, 255, 254, 253, 251, 248, 244, 241, 236, 231,
        225, 219, 212, 205, 197, 189, 181, 171, 162, 152,
        142, 131, 120, 109, 97, 86, 74, 62, 49, 37,
        25, 12, 0, -12, -25, -37, -49, -62, -74, -86,
        -97, -109, -120, -131, -142, -152, -162, -171, -181, -189,
        -197, -205, -212, -219, -225, -231, -236, -241, -244, -248,
        -251, -253, -254, -255, -256, -255, -254, -253, -251, -248,
        -244, -241, -236, -231, -225, -219, -212, -205, -197, -189,
        -181, -171, -162, -152, -142, -131, -120, -109, -97, -86,
        -74, -62, -49, -37, -25, -12, 0, 12, 25, 37,
        49, 62, 74, 86, 97, 109, 120, 131, 142, 152,
        162, 171, 181, 189, 197, 205, 212, 219, 225, 231,
        236, 241, 244, 248, 251, 253, 254, 255
    };

    /**
     * Size factor for drawSky by particle angle index: rises 128..252 over 0..31, falls 256..132
     * over 32..63, falls 128..66 over 64..95 and rises 64..126 over 96..127. With size = 24 *
     * factor >> 8 a particle is 12..24 pixels for angles 0..63 and 6..11 for 64..127.
     */
    private short[] sinScale = new short[128];
    /**
     * Each particle is {angle index 0..127, colour index 0..4, swing radius 0..63, screen y, angle
     * step 1..3}.
     */
    private short[][] particles = new short[8][5];
    private static final int[] particleColors = { 0xFF0000, 0xFF00FF, 0x0000FF, 0xFFFF00, 0x00FF00 };
    /**
     * Indices into particles, re-sorted by drawSky every frame so larger angle indices draw first.
     */
    private short[] particleOrder = new short[particles.length];

    /**
     * lastHitSlot is the trackObjects index of the last object hit, so an object still in
     * collision range on later frames scores only once; -1 clears it at race start. rankIndex is
     * the table row from Storage.insertScore that commandAction fills in.
     */
    private int score, lastHitSlot, menuIndex, rankIndex;
    private Random random = new Random();

    /**
     * trackData packs one 2-bit terrain type per segment. trackObjects holds 5 lane bytes per
     * segment, 3750 in all; 0 means empty and n means object type n - 1.
     */
    private byte[] trackData, trackObjects;
    // Per-depth projection: {scale, screenY, roadW}
    private int[][] segmentTable = new int[1792][3];
    /**
     * Per-frame projection of the visible slices as {centre x, screen y, road width}; drawRoad
     * fills rows 0..13, far to near.
     */
    private int[][] segmentRows = new int[32][3];

    // Input and state
    private int keyBits, state, frameCounter, event, eventFrame;

    // Input bit flags
    private static final int KEY_LEFT = 1, KEY_RIGHT = 2, KEY_ACCEL = 4;
    /**
     * Bits combine, so a mask of several bits passed to isKeyHeld is true when any one of them is
     * set.
     */
    private static final int KEY_BRAKE = 8, KEY_FIRE = 16, KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64;

    // Track terrain types
    private static final int TRACK_FLAT = 0, TRACK_TUNNEL = 1, TRACK_DROP = 2, TRACK_SPLIT = 3;

    // Object sprite types 0..4 are collectibles and 5..7 obstacles.
    private static final int FIRST_OBSTACLE = 5;

    /**
     * spriteSizes[type][level] is {width, height} of scale level 0..8 of an object sprite, level 0
     * the largest, filled by loadSprites.
     */
    private short[][][] spriteSizes = new short[8][9][2];
    /**
     * objectSprites[type][level] is the short[] 4444 ARGB pixel data of that level; types 5..7
     * come from the level file and 0..4 from "/q".
     */
    private Object[][] objectSprites;
    /**
     * UI text loaded from "/z"; screens index it at fixed positions, and the title menu entries
     * are strings[0..4].
     */
    private String[] strings;

    // States
    private static final int STATE_RACE = 1;
    /**
     * STATE_LOADING and STATE_MESSAGE are set only inside resetState while it blocks the run
     * thread, so paint is the only code that sees them.
     */
    private static final int STATE_TITLE = 3, STATE_TRACK_SELECT = 4, STATE_TIME_UP = 5;
    private static final int STATE_OPTIONS = 6, STATE_PAUSED = 7, STATE_RACE_START = 8;
    private static final int STATE_FINISH = 9, STATE_LOADING = 10, STATE_NAME_ENTRY = 11;
    private static final int STATE_HIGH_SCORES = 12, STATE_MESSAGE = 13, STATE_HELP = 14;

    /**
     * soundEvent is -1 when no sound is queued; game code stores a sound number and the run loop
     * plays it once at the top of the next frame. popupFrame times the blinking popup text.
     */
    private int soundEvent, popupMin, popupMax, popupFrame;
    private String popupText;
    private int popupX;
    /**
     * True until run finishes the startup wait; while true, drawTitle shows the splash and
     * resetState loads the splash image with the title assets.
     */
    private boolean firstRun = true;

    /**
     * Builds the lookup tables and particles, loads strings, settings and scores, enters the title
     * state and starts the game thread. Since state is still 0, resetState(STATE_TITLE) counts as
     * a fresh entry and starts sound 5. The thread starts last, so its first frame finds the title
     * assets loaded.
     */
    public GameCanvas()
    {
        // Depth z runs from 0 (nearest) to 1791 (farthest). Example: z = 127 gives scale 230400 /
        // 512 = 450, screen y (450 * 64 >> 8) + 48 = 160 and road width 300 * 450 >> 8 = 527,
        // below the screen; z = 1791 gives scale 32, y 56 and width 37. Screen y is never under
        // 48.
        for (int z = 0; z < 1792; z++)
        {
            int scale = 230400 / ((z + 1) * 4);
            segmentTable[z][0] = scale;
            segmentTable[z][1] = Math.max(48, (scale * 64 >> 8) + 48);
            segmentTable[z][2] = 300 * scale >> 8;
        }

        for (int i = 0; i < 32; i++)
        {
            sinScale[i] = (short)(128 + i * 4);
            sinScale[i + 32] = (short)(256 - i * 4);
            sinScale[i + 64] = (short)(128 - i * 2);
            sinScale[i + 96] = (short)(64 + i * 2);
        }

        // Starting particles get y 0..191, so some begin below the screen; respawned ones in
        // drawSky start at 128..191.
        for (int i = 0; i < particles.length; i++)
        {
            particles[i][0] = (short)(Math.abs(random.nextInt()) % 128);
            particles[i][1] = (short)(Math.abs(random.nextInt()) % 5);
            particles[i][2] = (short)(Math.abs(random.nextInt()) % 64);
            particles[i][3] = (short)(Math.abs(random.nextInt()) % 192);
            particles[i][4] = (short)(Math.abs(random.nextInt()) % 3 + 1);
            particleOrder[i] = (short)i;
        }

        // On failure strings stays null, and the first screen that reads it throws.
        try { strings = loadStrings("/z"); }
        catch (Exception ex) {}

        // Settings load first because SoundPlayer.sound is then pointed at the same array object;
        // the options screen toggles its entries in place, so each change is seen through both
        // names.
        Storage.loadSettings();
        SoundPlayer.sound = GameData.settings;
        Storage.loadScores();
        resetState(STATE_TITLE);
        new Thread(this).start();
    }

    /**
     * Resource format: an int count followed by that many strings in DataOutputStream.writeUTF
     * form. A missing resource gives a null stream, so readInt throws, and any read error
     * propagates to the caller.
     */
    String[] loadStrings(String path) throws Exception
    {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        int count = stream.readInt();
        String[] result = new String[count];

        for (int i = 0; i < count; i++)
            result[i] = stream.readUTF();

        stream.close();
        stream = null;
        System.gc();
        return result;
    }

    /**
     * Reads a length-prefixed image and builds 9 nearest-neighbour scale levels, storing each size
     * in spriteSizes[objType][level]. A 40 x 40 image gives sides 40, 30, 22, 16, 14, 12, 10, 9,
     * 8: the first three steps shrink to 75 %, the rest to 90 %.
     */
    Object[] loadSprites(int objType, DataInputStream stream) throws Exception
    {
        // Each sprite set starts with a short byte count followed by that many bytes of encoded
        // image data, which DirectUtils.createImage decodes.
        int dataLen = stream.readShort();
        byte[] imgData = new byte[dataLen];
        stream.readFully(imgData);
        Image sheet = DirectUtils.createImage(imgData, 0, imgData.length);
        imgData = null;

        int sheetW = sheet.getWidth();
        int sheetH = sheet.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(sheet.getGraphics());
        short[] pixels = new short[sheetW * sheetH];
        // Copies the whole image into 16-bit 4444 ARGB so scaling and drawing work on raw pixel
        // arrays with transparency.
        dg.getPixels(pixels, 0, sheetW, 0, 0, sheetW, sheetH, DirectGraphics.TYPE_USHORT_4444_ARGB);
        sheet = null;
        System.gc();

        int outW = sheetW, outH = sheetH;
        Object[] spriteList = new Object[9];

        for (int i = 0; i < spriteList.length; i++)
        {
            // Sides never drop below 2, so repeated shrinking of a small image stops at 2 x 2.
            if (outW < 2) outW = 2;
            if (outH < 2) outH = 2;

            // Fixed-point 8.8 downsampling stepper
            int srcYFixed = 0;
            // Source step per output row in 8.8 fixed point. Example: 40 rows to 30 gives (40 <<
            // 8) / 30 = 341, so output rows 0..4 read source rows 0, 1, 2, 3 and 5.
            int stepY = (sheetH << 8) / outH;

            spriteSizes[objType][i][0] = (short)outW;
            spriteSizes[objType][i][1] = (short)outH;

            short[] buf = new short[outW * outH];
            int wIdx = 0;

            for (int py = 0; py < outH; py++)
            {
                int srcXFixed = 0;
                int stepX = (sheetW << 8) / outW;

                for (int px = 0; px < outW; px++)
                {
                    // Nearest-neighbour pick: the integer parts of the fixed-point source
                    // coordinates select the pixel.
                    buf[wIdx++] = pixels[(srcYFixed >> 8) * sheetW + (srcXFixed >> 8)];
                    srcXFixed += stepX;
                }
                srcYFixed += stepY;
            }

            spriteList[i] = buf;

            // The fixed-point arithmetic below equals side * 75 / 100 or side * 90 / 100 rounded
            // down, e.g. 40 becomes 30.
            if (i < 3)
            {
                outW = (outW * 75 << 8) / 100 >> 8;
                outH = (outH * 75 << 8) / 100 >> 8;
            }
            else
            {
                outW = (outW * 90 << 8) / 100 >> 8;
                outH = (outH * 90 << 8) / 100 >> 8;
            }
        }

        pixels = null;
        System.gc();
        return spriteList;
    }

    /**
     * Expands run-length object data into a fresh 3750-byte array, 5 bytes per segment. A byte
     * with the high bit set adds its low 7 bits to a pending count; any other byte is written
     * count times, or once when no count is pending. Example: 0x83, 0x02 writes three 2s, and
     * 0x81, 0x82, 0x00 writes three 0s. Bytes past the decoded data stay 0, meaning no object.
     */
    private byte[] decodeRle(DataInputStream stream) throws Exception
    {
        int dataLen = stream.readShort();
        byte[] compressed = new byte[dataLen];
        stream.readFully(compressed);
        byte[] decoded = new byte[750 * 5];
        int srcIdx = 0, dstIdx = 0;
        int repeatCount = 0;

        while (srcIdx < compressed.length)
        {
            byte val = compressed[srcIdx++];

            if ((val & 0x80) != 0)
                repeatCount += val & 0x7F;
            else
            {
                if (repeatCount <= 0)
                    repeatCount = 1;

                while (repeatCount > 0)
                {
                    decoded[dstIdx++] = val;
                    repeatCount--;
                }
                // The count is cleared after every literal, so each run needs its own count bytes.
                repeatCount = 0;
            }
        }

        compressed = null;
        return decoded;
    }

    /**
     * Loads track "/l" + selected and the shared race images. Reads follow the resource layout
     * exactly: horizon picture, a short length plus packed terrain, RLE objects, then three
     * obstacle sprite sets; "/q" then holds car, digit, HUD and speed images and five collectible
     * sets. Must run before drawRoad, which uses every array set here.
     */
    private void loadLevel(String levelFile) throws Exception
    {
        // Old references are dropped, and the collector and a short sleep run, before any new
        // allocation, so old and new images are not held together.
        trackData = null;
        trackObjects = null;
        objectSprites = null;
        screenImage = null;
        speedSprites = null;
        hudSprites = null;
        carSprites = null;
        digitSprites = null;
        System.gc();

        try { Thread.sleep(250L); } catch (Exception ex) {}
        System.gc();

        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(levelFile));
        screenImage = Storage.readPixels(Storage.readImage(stream, true));
        int dataLen = stream.readShort();
        trackData = new byte[dataLen];
        stream.readFully(trackData);
        trackObjects = decodeRle(stream);
        // Eight slots for types 0..7; the empty placeholders are replaced below, obstacles from
        // this stream and collectibles from "/q".
        objectSprites = new Object[8][0];

        for (int i = 0; i < 3; i++)
        {
            objectSprites[FIRST_OBSTACLE + i] = loadSprites(FIRST_OBSTACLE + i, stream);
        }

        stream.close();
        stream = null;
        System.gc();
        try { Thread.sleep(5L); } catch (Exception ex) {}

        // Load shared assets
        DataInputStream assetStream = new DataInputStream(getClass().getResourceAsStream("/q"));
        // This replaces the title's hudSprites, so the title state must load its own copy again,
        // which resetState does.
        carSprites = Storage.readPixels(Storage.readImage(assetStream, true));
        digitSprites = Storage.readPixels(Storage.readImage(assetStream, true));
        hudSprites = Storage.readPixels(Storage.readImage(assetStream, true));
        speedSprites = Storage.readPixels(Storage.readImage(assetStream, true));

        for (int i = 0; i < 5; i++)
        {
            objectSprites[i] = loadSprites(i, assetStream);
        }

        assetStream.close();
        assetStream = null;
        System.gc();
        try { Thread.sleep(5L); } catch (Exception ex) {}
    }

    /**
     * Fills medalOrder with a random order of 0..4 and restarts at its first entry. Each pick
     * draws a random index, then steps forward with wrap past used entries, which are marked -1.
     * Example: remaining {0, -1, 2, -1, 4} and a draw of 1 takes 2.
     */
    private void newMedalOrder()
    {
        byte[] remaining = new byte[5];
        for (int i = 0; i < 5; i++) remaining[i] = (byte)i;

        for (int m = 0; m < 5;)
        {
            int idx = Math.abs(random.nextInt()) % 5;
            while (remaining[idx] == -1)
                idx = (idx + 1) % 5;
            medalOrder[m++] = remaining[idx];
            remaining[idx] = -1;
        }

        medalIndex = 0;
    }

    /**
     * Switches to newState and prepares it: clears queued sound, held keys, frame count and popup,
     * then runs that state's setup, which may load or free images, show a Form, or block while a
     * race loads. Called from the run thread, from hideNotify and from the constructor.
     */
    private void resetState(int newState)
    {
        // This must be computed before state is overwritten. Coming back to the title from
        // options, high scores or help skips the playSound(5, true) call at the end; every other
        // way into the title makes it.
        boolean startMusic = (newState == STATE_TITLE && state != STATE_OPTIONS
                             && state != STATE_HIGH_SCORES && state != STATE_HELP);

        soundEvent = -1;
        // Clearing keyBits stops a key still held during the change, such as the fire press that
        // chose a menu entry, from acting again in the new state; frameCounter restarts each
        // screen's animation.
        keyBits = 0;
        state = newState;
        frameCounter = 0;
        popupFrame = 0;
        popupText = null;
        popupX = -1;

        switch (state)
        {
        case STATE_TITLE:
            // Race images are released before the title loads its own from "/m".
            screenImage = null;
            trackData = null;
            trackObjects = null;
            objectSprites = null;
            speedSprites = null;
            hudSprites = null;
            carSprites = null;
            digitSprites = null;
            System.gc();
            try
            {
                // "/m" holds the HUD sheet that drawSky takes the sun image from, then the splash
                // image, which is read only on first run.
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m"));
                hudSprites = Storage.readPixels(Storage.readImage(stream, true));
                if (firstRun) screenImage = Storage.readPixels(Storage.readImage(stream, true));
                stream.close();
                stream = null;
            }
            catch (Exception ex) {}
            menuIndex = 0;
            break;

        case STATE_TRACK_SELECT:
        case STATE_HIGH_SCORES:
            // Both screens start at track 0 with its 128 x 37 picture from "/s0", drawn at the
            // bottom of the screen.
            selected = 0;
            try { screenImage = Storage.readPixels(Storage.readImage(new DataInputStream(getClass().getResourceAsStream("/s0")), false)); }
            catch (Exception ex) {}
            break;

        case STATE_OPTIONS:
            menuIndex = 0;
            break;

        case STATE_PAUSED:
            // Keep the remaining time while paused
            deadline -= System.currentTimeMillis();
            break;

        case STATE_RACE_START:
            // Stops sound 5 and zeros all race variables before loading.
            SoundPlayer.stopSound(5);
            scrollPos = 0;
            steerX = 0;
            speed = 0;
            score = 0;
            event = 0;
            lastHitSlot = -1;
            crashTimer = 0;
            popupMin = -200;
            popupMax = 200;
            for (int t = 0; t < bendOffsets.length; t++) bendOffsets[t] = 0;

            lapCount = 0;
            steerDir = 0;
            bendTimer = 0;
            bendHold = 0;
            bendDir = 0;
            bendWidth = 0;
            bendStep = 0;
            lapMarkLeft = 0;
            newMedalOrder();

            // Load level assets behind loading screen, then start race
            state = STATE_LOADING;
            // serviceRepaints paints the loading text now, before loadLevel blocks this thread;
            // the state returns to STATE_RACE_START before loading so later paints draw the road.
            repaint();
            serviceRepaints();

            state = STATE_RACE_START;

            // A load exception is printed and the start goes on.
            try { loadLevel("/l" + selected); }
            catch (Exception ex) { System.out.println(ex.toString()); }

            // Show the message screen for three seconds
            if (selected < 3 && Storage.isLocked(selected + 1))
            {
                // Shown only when the next track is still locked, the same test that blocks a
                // start in track select. It stays for 3 s on this thread.
                state = STATE_MESSAGE;
                repaint();
                serviceRepaints();
                try { Thread.sleep(3000L); } catch (Exception ex) {}
                System.gc();
                state = STATE_RACE_START;
            }

            // This deadline only covers the countdown: drawRoad sets it again when the countdown
            // ends, and the timer shows 60 until then.
            deadline = System.currentTimeMillis() + GAME_TIME_MS;
            break;

        case STATE_NAME_ENTRY:
            screenImage = null;
            trackData = null;
            trackObjects = null;
            objectSprites = null;
            speedSprites = null;
            hudSprites = null;
            carSprites = null;
            digitSprites = null;
            System.gc();

            // The Form's first item must be a TextField, because commandAction reads the name from
            // get(0).
            Form scoreForm = Storage.createForm("", strings[12], strings[8]);
            scoreForm.setCommandListener(this);
            Display.getDisplay(Midlet.midlet).setCurrent(scoreForm);
            break;

        case STATE_HELP:
            Form msgForm = new Form(strings[3]);
            msgForm.addCommand(new Command(strings[17], Command.OK, 1));
            msgForm.setCommandListener(this);
            // The help text is the first string of "/zz"; if it fails to load the Form is shown
            // without it.
            try { msgForm.append(loadStrings("/zz")[0]); }
            catch (Exception ex) {}
            Display.getDisplay(Midlet.midlet).setCurrent(msgForm);
            break;
        }

        // Sound 5 starts after the switch, once the title assets are set up.
        if (startMusic) SoundPlayer.playSound(5, true);
    }

    /**
     * Returns the track terrain type at position z.
     * Bit-packed: 2 bits per position, 4 positions per byte.
     */
    private int trackAt(int z)
    {
        if (z >= 750) z -= 750;
        else if (z < 0) z += 750;
        // Two bits per segment, lowest bits first. Example: z = 6 reads byte 1, shifts it right by
        // 4 and masks with 3. The single wrap handles z in -750..1499, which covers every caller's
        // look-ahead here.
        return (trackData[z / 4] >> (z % 4) * 2) & 3;
    }

    private void setKeyBit(int bit, boolean pressed)
    {
        if (pressed) keyBits |= bit;
        else keyBits &= ~bit;
    }

    /**
     * Turns a key code into keyBits changes. Number keys and soft keys are matched first and
     * return, so they never also go through getGameAction; other codes map by game action, and
     * getGameAction failing on an unknown code counts as no action.
     */
    private void onKeyEvent(int keyCode, boolean pressed)
    {
        // Keys 1, 3, 7 and 9 set steering together with accelerate or brake.
        switch (keyCode)
        {
        // The run loop shifts the road, not the car: KEY_LEFT raises steerX, which moves the road
        // right on screen.
        case KEY_NUM4:  setKeyBit(KEY_LEFT, pressed); return;
        case KEY_NUM6:  setKeyBit(KEY_RIGHT, pressed); return;
        case KEY_NUM2:  setKeyBit(KEY_ACCEL, pressed); return;
        case KEY_NUM8:  setKeyBit(KEY_BRAKE, pressed); return;
        case KEY_NUM5:  setKeyBit(KEY_FIRE, pressed); return;
        case KEY_SOFTKEY1:  setKeyBit(KEY_SOFT_LEFT, pressed); return;
        case KEY_SOFTKEY2:  setKeyBit(KEY_SOFT_RIGHT, pressed); return;
        // Diagonal keys set or clear both bits at once; releasing key 1 clears KEY_LEFT and
        // KEY_ACCEL even while key 4 or key 2 is still held.
        case KEY_NUM1:  setKeyBit(KEY_LEFT | KEY_ACCEL, pressed); return;
        case KEY_NUM3:  setKeyBit(KEY_RIGHT | KEY_ACCEL, pressed); return;
        case KEY_NUM7:  setKeyBit(KEY_LEFT | KEY_BRAKE, pressed); return;
        case KEY_NUM9:  setKeyBit(KEY_RIGHT | KEY_BRAKE, pressed); return;
        }

        int gameAction;
        try { gameAction = getGameAction(keyCode); }
        catch (Exception ex) { gameAction = -1; }

        switch (gameAction)
        {
        case Canvas.UP:    setKeyBit(KEY_ACCEL, pressed); break;
        case Canvas.DOWN:  setKeyBit(KEY_BRAKE, pressed); break;
        case Canvas.LEFT:  setKeyBit(KEY_LEFT, pressed); break;
        case Canvas.RIGHT: setKeyBit(KEY_RIGHT, pressed); break;
        case Canvas.FIRE:  setKeyBit(KEY_FIRE, pressed); break;
        }
    }

    public void keyPressed(int keyCode)
    {
        onKeyEvent(keyCode, true);
    }

    /**
     * Auto-repeat sets the bits again; since menus clear keyBits after each step, a held key keeps
     * stepping at the repeat rate.
     */
    public void keyRepeated(int keyCode)
    {
        onKeyEvent(keyCode, true);
    }

    public void keyReleased(int keyCode)
    {
        onKeyEvent(keyCode, false);
    }

    /**
     * With a mask of several bits, true when any of them is set.
     */
    private boolean isKeyHeld(int bit)
    {
        return (keyBits & bit) != 0;
    }

    /**
     * Runs once per frame from the run loop in every state, and only while speed is above 0. When
     * idle it may start a random bend; then every bendTimer frames it advances bendStep, ramping
     * in for bendWidth steps, holding for bendHold and ramping out for bendWidth. Ramp-in and
     * ramp-out add equal and opposite totals to each bendOffsets entry, so a finished bend leaves
     * the offsets as they were, while roadShift drifts with the curve.
     */
    void updateBend()
    {
        // After a race reset bendStep is 0 with zero width and hold, so the first tick uses curve
        // 0 and ends with bendStep -1, changing nothing.
        if (speed <= 0) return;

        // bendStep -1 means no bend is running. A new one starts with chance 50/2000 per
        // frame, with width 9..13 steps, direction ±1 and a hold of 0..49 steps.
        if (bendStep == -1 && Math.abs(random.nextInt()) % 2000 < 50)
        {
            bendWidth = (short)(Math.abs(random.nextInt()) % 5 + 9);
            // nextInt spans the whole int range, so about half of draws exceed 1000 and give
            // direction -1.
            if (random.nextInt() > 1000) bendDir = -1;
            else bendDir = 1;
            bendHold = (short)(Math.abs(random.nextInt()) % 50);
            bendStep = 0;
            // Frames between steps shrink with speed: 16 at speed 4, and 0 at top speed 68, so a
            // step runs every frame.
            bendTimer = (short)((68 - speed) / 4);
        }

        if (bendStep == -1) return;

        bendTimer--;
        if (bendTimer > 0) return;

        // Ramp-in adds step * dir * 3 to entries 15, 14 and so on. The 13 - i guard stops at
        // index 2.
        if (bendStep < bendWidth)
            for (int i = 0; i < bendStep; i++)
                if (13 - i >= 0) bendOffsets[15 - i] += bendStep * bendDir * 3;

        // Ramp-out takes (bendStep - bendWidth - bendHold) * 3 from the entries the ramp-in
        // raised, starting at 1 and growing by 1 each step, which mirrors the ramp-in amounts.
        if (bendStep > bendWidth + bendHold)
            for (int i = 0; i < bendStep - bendWidth - bendHold; i++)
                if (13 - i >= 0) bendOffsets[15 - i] += -(bendStep - bendWidth - bendHold) * bendDir * 3;

        bendTimer = (short)((68 - speed) / 4);
        int curve;
        if (bendStep < bendWidth) curve = bendStep;
        else if (bendStep < bendWidth + bendHold) curve = bendWidth;
        else curve = bendWidth - (bendStep - bendWidth - bendHold);
        // Integer division truncates toward zero: curve 12 with bendDir 1 gives 6 / 4 = 1,
        // lowering roadShift by 1, while curve 7 gives 3 / 4 = 0, so the horizon moves only when
        // curve is at least 8.
        roadShift -= curve / 2 * bendDir / 4;
        // Keeps roadShift within ±HORIZON_W.
        if (roadShift < -HORIZON_W) roadShift += HORIZON_W;
        if (roadShift > HORIZON_W) roadShift -= HORIZON_W;

        // A bend lasts 2 * bendWidth + bendHold steps, after which bendStep is -1 and a new bend
        // may start.
        bendStep++;
        if (bendStep >= bendWidth * 2 + bendHold)
            bendStep = -1;
    }

    /**
     * Draws value as five digits with leading zeros, 7 pixels apart. Each 7 x 7 glyph is 49 shorts
     * in digitSprites, so digit d starts at offset d * 49. Example: 1234 draws 0, 1, 2, 3, 4.
     */
    private void drawScore(DirectGraphics dg, int value, int x, int y)
    {
        int digitW = 7, digitH = 7, adv = 7;

        dg.drawPixels(digitSprites, true, (value / 10000) * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        x += adv;
        value %= 10000;

        dg.drawPixels(digitSprites, true, (value / 1000) * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        x += adv;
        value %= 1000;

        dg.drawPixels(digitSprites, true, (value / 100) * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        x += adv;
        value %= 100;

        dg.drawPixels(digitSprites, true, (value / 10) * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        x += adv;
        value %= 10;

        dg.drawPixels(digitSprites, true, value * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Three digits in the same layout as drawScore: 60 draws 0, 6, 0.
     */
    private void drawTimer(DirectGraphics dg, int value, int x, int y)
    {
        int digitW = 7, digitH = 7, adv = 7;

        dg.drawPixels(digitSprites, true, (value / 100) * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        x += adv;
        value %= 100;

        dg.drawPixels(digitSprites, true, (value / 10) * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        x += adv;
        value %= 10;

        dg.drawPixels(digitSprites, true, value * digitW * digitH, digitW, x, y, digitW, digitH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Draws glyph, and secondGlyph unless it is -1, from the 5 x 5 bitmaps below as filled cells
     * of cellSize pixels, each over a black copy offset by a quarter cell. The caller passes
     * frameCounter % 7, so cells grow from 0 to 6 pixels across seven frames.
     */
    private void drawCountdown(Graphics g, int glyph, int secondGlyph, int cellSize)
    {
        int glyphW = 5, glyphH = 5;
        int secondGlyphCol = 6;
        // Cells are cellSize pixels. A glyph pair takes 11 cells, 5 + a 1-cell gap + 5, centred on
        // the screen.
        int totalW = cellSize * (secondGlyph != -1 ? 11 : glyphW);
        int totalH = cellSize * glyphH;
        // Example: cellSize 6 with two glyphs is 66 wide, so startX = (128 - 66) / 2 = 31.
        int startX = (SCREEN_W - totalW) / 2;
        int startY = (SCREEN_H - totalH) / 2;

        // Countdown glyphs 3, 2, 1, G, O packed as 5-bit rows
        byte[][] glyphs = {
            {14, 3, 6, 3, 14},
            {14, 3, 6, 12, 15},
            {6, 6, 6, 6, 6},
            {7, 12, 13, 13, 14},
            {6, 13, 13, 13, 6}
        };

        for (int row = 0; row < glyphH; row++)
        {
            for (int col = 0; col < glyphW; col++)
            {
                // Bit 16 >> col tests column col, with column 0 at bit 4.
                if ((glyphs[glyph][row] & (16 >> col)) != 0)
                {
                    // The black shadow goes down first so the yellow cell drawn next covers its
                    // overlap.
                    g.setColor(0x000000);
                    g.fillRect(startX + col * cellSize + cellSize / 4,
                               startY + row * cellSize + cellSize / 4, cellSize, cellSize);
                    g.setColor(0xFFFF00);
                    g.fillRect(startX + col * cellSize,
                               startY + row * cellSize, cellSize, cellSize);
                }

                if (secondGlyph != -1 && (glyphs[secondGlyph][row] & (16 >> col)) != 0)
                {
                    g.setColor(0x000000);
                    g.fillRect(startX + col * cellSize + cellSize / 4 + secondGlyphCol * cellSize,
                               startY + row * cellSize + cellSize / 4, cellSize, cellSize);
                    g.setColor(0xFFFF00);
                    g.fillRect(startX + col * cellSize + secondGlyphCol * cellSize,
                               startY + row * cellSize, cellSize, cellSize);
                }
            }
        }
    }

    /**
     * Paints one road band from this slice's row down to the nearer row given by the prev values:
     * side ground, road, curbs, the split strip and, on segments 0, 250 and 500, a start banner.
     * The centre x passed in becomes the road's left edge per terrain. zMod is the stripe parity
     * from drawRoad.
     */
    private void drawRoadSlice(Graphics g, DirectGraphics dg, int cx, int screenY,
                               int roadW, int prevCx, int prevScreenY, int prevRoadW,
                               int zVal, int zMod, int laneParity)
    {
        // Nearer rows lie lower on screen; a nearer row above this one means the band has no
        // height to show.
        if (prevScreenY < screenY) return;

        int terrain = trackAt(zVal);
        int sideColor = 0, roadColor = 0, curbColor = 0;
        int fullRoadW = roadW;
        // Start/finish line uses the second colour pair
        if (zVal % 250 == 0) zMod += 2;

        // zMod alternates between 0 and 1 across slices for stripes. On segments 0, 250 and 500 it
        // is 2 or 3, picking the second colour pair. TRACK_TUNNEL and TRACK_DROP narrow the road to
        // a third, and TRACK_TUNNEL leaves the side colour at 0, black.
        switch (terrain)
        {
        case TRACK_FLAT:
            cx -= roadW / 2;
            prevCx -= prevRoadW / 2;
            sideColor = laneColors[selected][zMod % 2];
            roadColor = roadColors[selected][zMod];
            curbColor = curbColors[zMod];
            break;

        case TRACK_TUNNEL:
            roadW /= 3;
            prevRoadW /= 3;
            cx -= roadW / 2;
            prevCx -= prevRoadW / 2;
            roadColor = roadColors[selected][zMod + 2];
            curbColor = curbColors[zMod + 2];
            break;

        case TRACK_DROP:
            roadW /= 3;
            prevRoadW /= 3;
            cx -= roadW / 2;
            prevCx -= prevRoadW / 2;
            roadColor = roadColors[selected][zMod];
            curbColor = curbColors[zMod];
            sideColor = grassColors[selected];
            break;

        case TRACK_SPLIT:
            cx -= roadW / 2;
            prevCx -= prevRoadW / 2;
            roadColor = roadColors[selected][zMod];
            sideColor = grassColors[selected];
            curbColor = curbColors[zMod];
            break;
        }

        // Don't draw this slice at all if it's completely off screen
        if (screenY >= SCREEN_H) return;

        // Height between this slice and the next one
        int sliceH = prevScreenY - screenY + 1;
        if (sliceH < 0) sliceH = 1;

        // Side colour fills from x 0 to the road's left edge and from its right edge onward; the
        // SCREEN_W width overshoots and is clipped at the screen edge.
        g.setColor(sideColor);
        g.fillRect(0, screenY, cx, sliceH);
        g.fillRect(cx + roadW, screenY, SCREEN_W, sliceH);
        g.setColor(roadColor);
        g.fillRect(cx, screenY, roadW, sliceH);

        // Side curbs
        g.setColor(curbColor);
        // Curb size comes from fullRoadW, the width before narrowing, so curbs keep full-road size
        // on narrow ground.
        g.fillRect(cx - (roadW / 20), screenY, (fullRoadW >> 4), (fullRoadW >> 3));
        // Example: roadW and fullRoadW 160 give curbs 10 wide and 20 tall, placed 8 pixels out
        // from each edge so they straddle it. Curbs taller than the band reach into nearer rows,
        // which drawRoad paints afterwards.
        g.fillRect(cx + roadW - (fullRoadW >> 4) + (roadW / 20), screenY, (fullRoadW >> 4), (fullRoadW >> 3));

        // TRACK_SPLIT paints side colour over the middle third, leaving two lanes with their own
        // curbs. The run loop's TRACK_SPLIT check keeps the car on these lanes.
        if (terrain == TRACK_SPLIT)
        {
            // Middle third: the left edge moves by roadW / 3 and the width becomes roadW / 3, so
            // roadW 90 covers 30..60 from the left edge.
            cx += roadW / 3;
            prevCx += prevRoadW / 3;
            roadW /= 3;
            g.setColor(sideColor);
            g.fillRect(cx, screenY, roadW, sliceH);
            g.setColor(curbColors[zMod]);
            g.fillRect(cx - (roadW / 20), screenY, (fullRoadW >> 4), (fullRoadW >> 3));
            g.fillRect(cx + roadW - (fullRoadW >> 4) + (roadW / 20), screenY, (fullRoadW >> 4), (fullRoadW >> 3));
        }

        // Checkered banner over the start/finish line
        if (zVal % 250 == 0)
        {
            // Two posts roadW / 16 wide and roadW / 2 tall stand just outside the road edges,
            // above the row.
            g.setColor(0x862F1E);
            g.fillRect(cx - roadW / 16, screenY - roadW / 2, roadW / 16, roadW / 2);
            g.fillRect(cx + roadW, screenY - roadW / 2, roadW / 16, roadW / 2);

            // Two rows of four squares alternate black and white; the fourth square takes what is
            // left so each row ends at the road's right edge. Example: roadW 100 gives squares 26
            // wide, a last one 22 wide, and rows 10 tall.
            int splitW = roadW / 4 + 1;
            int splitH = roadW / 10;
            int splitY = screenY - roadW / 2;

            for (int i = 0; i < 4; i++)
            {
                g.setColor((i % 2) * 0xFFFFFF);
                if (i < 3)
                    g.fillRect(cx + splitW * i, splitY, splitW, splitH);
                else
                    g.fillRect(cx + splitW * i, splitY, roadW - splitW * i, splitH);

                g.setColor(((i + 1) % 2) * 0xFFFFFF);
                if (i < 3)
                    g.fillRect(cx + splitW * i, splitY + splitH, splitW, splitH);
                else
                    g.fillRect(cx + splitW * i, splitY + splitH, roadW - splitW * i, splitH);
            }
        }
    }

    /**
     * Returns true if the sprite at spriteX overlaps the player car horizontally.
     */
    boolean collides(int objType, int spriteX, int spriteY, boolean forceFront)
    {
        // forceFront also requires the sprite's base row, spriteY, to be at y 92 or lower on
        // screen.
        if (forceFront && spriteY < 92) return false;

        // Widths come from scale level 0 whatever level is drawn; other types span the full
        // level-0 width from spriteX. Example: spriteX 40 and width 10 give [40, 50], whose right
        // end lies in [47, 77), a hit.
        int entityLeft = spriteX, entityRight = spriteX + spriteSizes[objType][0][0];

        switch (objType)
        {
        // The first obstacle type gets a 6-pixel box around its centre.
        case FIRST_OBSTACLE:
            // Narrow hitbox around the sprite centre
            entityLeft  = (spriteX + spriteSizes[objType][0][0] / 2) - 3;
            entityRight = (spriteX + spriteSizes[objType][0][0] / 2) + 3;
            break;
        }

        // The four tests cover either end of the object inside the car span, or the car span
        // inside the object.
        return (entityLeft >= SIDE_LEFT && entityLeft < SIDE_RIGHT)
               || (entityRight >= SIDE_LEFT && entityRight < SIDE_RIGHT)
               || (SIDE_LEFT >= entityLeft && SIDE_LEFT <= entityRight)
               || (SIDE_RIGHT >= entityLeft && SIDE_RIGHT <= entityRight);
    }

    /**
     * Draws one race frame and applies object hits. It projects 14 slices from 14 segments ahead
     * back to the car, fills sky and horizon, then paints slices far to near so nearer ones cover
     * farther ones, with tunnel walls and object sprites in between. Afterwards it draws the car
     * or the recovery animation, HUD, timer and countdown, and advances frameCounter, including
     * the switch from countdown to STATE_RACE, so drawing and game state are tied together here.
     */
    private void drawRoad(Graphics g)
    {
        // startPos is the segment 14 ahead in 1/128 units. Example: scrollPos 1000 is segment 7
        // plus 104, so startPos = 21 * 128 = 2688, 1688 ahead; the gap is always 1665..1792.
        int startPos = (scrollPos >> 7) + 14 << 7;
        int zMax = (scrollPos >> 7) + 14;

        // Wrap the farthest segment into the track
        if (zMax >= 750) zMax -= 750;
        else if (zMax < 0) zMax += 750;

        // slot indexes segmentTable: 1664..1791 for slice 0, dropping 128 per slice to 0..127 at
        // slice 13, always inside the table. parity alternates per slice to stripe the road.
        int slot = startPos - scrollPos - 1, parity = zMax % 2;
        int tunnelStart = -1, tunnelEnd = -1, tunnelTop = 0;
        int zIter = zMax;

        // Project the visible slices: {centerX, screenY, roadW}
        for (int slice = 0; slice < 14; slice++, slot -= 128)
        {
            // Slice 0 is the farthest and slice 13 the nearest. The road centre moves by steerX
            // scaled with depth, plus a bend offset: bendOffsets[13] is divided by 4 on the far
            // slice and bendOffsets[0] by 17 on the near one, so bends show mostly in the
            // distance.
            segmentRows[slice][0] = (steerX * segmentTable[slot][0] >> 8)
                                    + HALF_W + bendOffsets[13 - slice] / (slice + 4);

            segmentRows[slice][1] = segmentTable[slot][1];
            segmentRows[slice][2] = segmentTable[slot][2];
            // tunnelStart and tunnelEnd record the farthest and nearest TRACK_TUNNEL slices.
            switch (trackAt(zIter))
            {
            case TRACK_TUNNEL:
                if (tunnelStart == -1) tunnelStart = slice;
                else tunnelEnd = slice;
                break;
            }

            // zIter walks back from the farthest segment with wrap, as zMax does in the drawing
            // loop.
            if (--zIter < 0) zIter += 750;
        }

        // Sky
        g.setColor(raceSkyColors[selected]);
        // Rows 0..25 are sky; the horizon strip fills rows 26..55.
        g.fillRect(0, 0, SCREEN_W, 26);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Horizon strip, wrapped around
        dg.drawPixels(screenImage, false, 0, HORIZON_W, roadShift, 26, HORIZON_W, 30, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        // A second copy at roadShift ± HORIZON_W fills the gap left by the shift.
        if (roadShift < 0) dg.drawPixels(screenImage, false, 0, HORIZON_W, roadShift + HORIZON_W, 26, HORIZON_W, 30, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        else if (roadShift > 0) dg.drawPixels(screenImage, false, 0, HORIZON_W, roadShift - HORIZON_W, 26, HORIZON_W, 30, 0, DirectGraphics.TYPE_USHORT_444_RGB);

        // A single tunnel slice counts as both ends. The near end is then pushed one slice nearer,
        // at most to 13. This places the front wall just past the last tunnel segment and makes
        // the two ends differ unless tunnelStart is 13.
        if (tunnelStart != -1 && tunnelEnd == -1) tunnelEnd = tunnelStart;
        if (tunnelEnd != -1 && tunnelEnd < 13) tunnelEnd++;

        // depthPos is the distance, in 1/128 units, from the car to the current slice, used by the
        // near-hit test.
        int depthPos = startPos - scrollPos;

        // Slice 13 only serves as the nearer edge of slice 12 and is not painted itself.
        for (int slice = 0; slice < 13; slice++)
        {
            if (slice == tunnelStart)
            {
                g.setColor(0x000000);
                // Black fills from the far tunnel row down to the near one, hiding the sky and
                // horizon behind the tunnel before the slices paint over it.
                g.fillRect(0, segmentRows[slice][1], SCREEN_W, segmentRows[tunnelEnd][1] - segmentRows[tunnelStart][1] + 1);

                // The far wall sits at the next nearer row. Its two blocks leave an opening of
                // roadW / 3 around the centre, the same width drawRoadSlice gives the tunnel road,
                // and a band roadW / 10 tall closes it at the top. tunnelTop keeps the wall's top
                // edge.
                int row = tunnelStart + 1;
                if (row > 13) row = 13;
                g.fillRect(0, segmentRows[row][1] - segmentRows[row][2] * 4 / 9,
                           segmentRows[row][0] - segmentRows[row][2] / 6, segmentRows[row][2] * 4 / 9);
                g.fillRect(segmentRows[row][0] + segmentRows[row][2] / 6, segmentRows[row][1] - segmentRows[row][2] * 4 / 9,
                           SCREEN_W, segmentRows[row][2] * 4 / 9);
                g.fillRect(0, segmentRows[row][1] - segmentRows[row][2] * 4 / 9, SCREEN_W, segmentRows[row][2] / 10);
                tunnelTop = segmentRows[row][1] - segmentRows[row][2] * 4 / 9;

                // If the tunnel reaches the nearest slice, everything above the wall is
                // black too.
                if (tunnelEnd == 13)
                    g.fillRect(0, 0, SCREEN_W, tunnelTop + 1);
            }
            else if (slice == tunnelEnd)
            {
                // The near wall has the same shape at the near row in the wall colour; black first
                // fills the rows from its top edge to tunnelTop.
                int row = tunnelEnd;
                int top = segmentRows[row][1] - segmentRows[row][2] * 4 / 9;
                g.setColor(0x000000);
                g.fillRect(0, top, SCREEN_W, tunnelTop - top + 1);

                g.setColor(0xCD8C01);
                g.fillRect(0, segmentRows[row][1] - segmentRows[row][2] * 4 / 9,
                           segmentRows[row][0] - segmentRows[row][2] / 6, segmentRows[row][2] * 4 / 9);
                g.fillRect(segmentRows[row][0] + segmentRows[row][2] / 6, segmentRows[row][1] - segmentRows[row][2] * 4 / 9,
                           SCREEN_W, segmentRows[row][2] * 4 / 9);
                g.fillRect(0, segmentRows[row][1] - segmentRows[row][2] * 4 / 9, SCREEN_W, segmentRows[row][2] / 10);
            }

            //render road slice by slice
            drawRoadSlice(g, dg, segmentRows[slice][0], segmentRows[slice][1], segmentRows[slice][2],
                          segmentRows[slice + 1][0], segmentRows[slice + 1][1], segmentRows[slice + 1][2], zMax, parity, slice);

            // Objects are drawn only for slices 0..11. Scale level is 11 - slice capped at 8, so
            // slices 0..3 use level 8 and slice 11 uses level 0.
            if (slice < 12)
            {
                // zMax * 5 is the first of this segment's five lane bytes.
                int objSlot = zMax * 5;
                int level = 11 - slice;
                if (level < 0) level = 0;
                if (level > 8) level = 8;

                for (int j = 0; j < 5; j++, objSlot++)
                {
                    int objType = trackObjects[objSlot] - 1;
                    if (objType < 0) continue;

                    // Lane j sits at the left edge plus j * roadW / 4, so lanes 0 and 4 are on the
                    // road edges and lane 2 in the middle; the sprite is centred on that x and
                    // stands on the row.
                    int drawX = segmentRows[slice][0] - segmentRows[slice][2] / 2 + (segmentRows[slice][2] / 4) * j - spriteSizes[objType][level][0] / 2;
                    int drawY = segmentRows[slice][1];
                    dg.drawPixels((short[])objectSprites[objType][level], true, 0, spriteSizes[objType][level][0], drawX, drawY - spriteSizes[objType][level][1], spriteSizes[objType][level][0], spriteSizes[objType][level][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                    // Hits count only in STATE_RACE, not during the countdown or the coast-down
                    // after the race.
                    if (lastHitSlot != objSlot && state == STATE_RACE)
                    {
                        boolean hit = false;
                        if (level == 0 && collides(objType, drawX, drawY, true)) hit = true;
                        // At slice 11 depthPos is 257..384 and speed is at most 68, so only slice
                        // 11 can pass this test, when this frame's move brings it under 256.
                        // Example: depthPos 300 at speed 50 gives 250.
                        if (depthPos - speed < 256 && collides(objType, drawX, drawY, false)) hit = true;
                        if (hit)
                        {
                            if (objType < FIRST_OBSTACLE)
                            {
                                // Example: order {3, 0, 4, 1, 2} with medalIndex 1 scores 50 for
                                // type 0 and 25 for any other collectible.
                                if (objType == medalOrder[medalIndex])
                                {
                                    score += 50;
                                    medalIndex++;
                                    soundEvent = 1;

                                    // The fifth in-order pickup adds 1000 on top of its 50 and
                                    // shows a popup.
                                    if (medalIndex == 5)
                                    {
                                        popupText = "+1000";
                                        popupX = (SCREEN_W - largeFont.stringWidth(popupText)) / 2;
                                        popupFrame = 0;
                                        score += 1000;
                                        medalIndex = 0;
                                        newMedalOrder();
                                    }
                                }
                                else
                                {
                                    score += 25;
                                    soundEvent = 0;
                                }
                            }
                            // An obstacle hit while crashTimer is running does not restart it.
                            if (objType >= FIRST_OBSTACLE && crashTimer == 0)
                            {
                                crashTimer = 24;
                                soundEvent = 2;
                            }
                            // lastHitSlot records every hit object, stopping repeat scoring while
                            // it stays in range.
                            lastHitSlot = objSlot;
                        }
                    }
                }
            }

            // parity and zMax step one segment nearer for the next slice.
            parity = (parity + 1) & 1;
            if (--zMax < 0) zMax += 750;

            depthPos -= 128;
        }

        if (event == 0)
        {
            if (crashTimer == 0)
            {
                // Each car frame is 54 * 32 = 1728 shorts: frames 0..1 straight, 2..3 steering at
                // offset 3456 = two frames, and 4..5 crash. Steering left reuses the
                // right-steering frames flipped.
                int carSrc = wheelFrame / 2 * CAR_WIDTH * CAR_HEIGHT;
                switch (steerDir)
                {
                case 0:
                    dg.drawPixels(carSprites, true, carSrc, CAR_WIDTH, CAR_X, CAR_Y, CAR_WIDTH, CAR_HEIGHT, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    break;
                case 1:
                    dg.drawPixels(carSprites, true, carSrc + 3456, CAR_WIDTH, CAR_X, CAR_Y, CAR_WIDTH, CAR_HEIGHT, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    break;
                case 2:
                    dg.drawPixels(carSprites, true, carSrc + 3456, CAR_WIDTH, CAR_X, CAR_Y, CAR_WIDTH, CAR_HEIGHT, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    break;
                }
            }
            else
            {
                // The crash frame alternates between 4 and 5 every frame and flips every two
                // frames.
                dg.drawPixels(carSprites, true, 1728 * (4 + crashTimer % 2), CAR_WIDTH, CAR_X, CAR_Y, CAR_WIDTH, CAR_HEIGHT, (crashTimer % 4 < 2 ? 0 : DirectGraphics.FLIP_HORIZONTAL), DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            // Wheels stop turning during the countdown.
            if (state != STATE_RACE_START)
                wheelFrame = (short)((wheelFrame + 1) & 3);

            // HUD icons follow medalOrder, each 8 x 8 = 64 shorts in hudSprites; the icon of the
            // next type to collect blinks 4 frames on, 4 off.
            for (int i = 0; i < 5; i++)
                if (i != medalIndex || frameCounter % 8 < 4)
                    dg.drawPixels(hudSprites, true, 64 * medalOrder[i], 8, 2 + i * 9, 2, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

            if (state == STATE_RACE && popupText != null)
            {
                // The popup shows 2 frames of every 4 and clears after 17 frames.
                if (popupFrame % 4 < 2)
                {
                    int py = 40;
                    g.setFont(largeFont);
                    g.setColor(0x000000);
                    g.drawString(popupText, popupX + 1, py + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawString(popupText, popupX, py, Graphics.TOP | Graphics.LEFT);
                }
                if (++popupFrame > 16) popupText = null;
            }

            if (state == STATE_TIME_UP || state == STATE_FINISH)
            {
                String overlay = strings[state == STATE_TIME_UP ? 7 : 11];
                int tx = (SCREEN_W - largeFont.stringWidth(overlay)) / 2, ty = 56;
                g.setFont(largeFont);
                g.setColor(0x000000);
                g.drawString(overlay, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString(overlay, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            // Spin-out or off-road recovery flash
            if (event == 1)
                dg.drawPixels(carSprites, true, 1728 * (4 + eventFrame % 2), CAR_WIDTH,
                              CAR_X, CAR_Y, CAR_WIDTH, CAR_HEIGHT,
                              eventFrame % 4 < 2 ? 0 : DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            else if (event == 2 || event == 3)
            {
                // The car is drawn from its top rows, moved down by eventFrame and cut shorter by
                // the same amount, so it sinks out of its box over 32 frames; four white circles
                // at random places above its top edge change every frame.
                dg.drawPixels(carSprites, true, 0, CAR_WIDTH, CAR_X, CAR_Y + eventFrame, CAR_WIDTH, CAR_HEIGHT - eventFrame, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 4; i++)
                    g.drawArc(CAR_X + Math.abs(random.nextInt()) % CAR_WIDTH,
                              CAR_Y + eventFrame - 16 + Math.abs(random.nextInt()) % 16, 3, 3, 0, 360);
            }
            eventFrame++;

            // After 33 frames the car is restored: centred for events 1 and 2, and for event 3 set
            // to ±92 on its side, inside the 40..150 range the split check accepts.
            if (eventFrame > CAR_HEIGHT)
            {
                if (event != 3) steerX = 0;
                else if (steerX < 0) steerX = -92;
                else steerX = 92;
                speed = 0;
                crashTimer = 0;
                event = 0;
            }
        }

        // Speed bars
        for (int i = 0; i < Math.min(speed / 5, 12); i++)
            dg.drawPixels(speedSprites, true, 160 + i / 4 * 80, 10, 77 + i * 4, 12, 10, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        // Lap indicator dots
        for (int i = 0; i < Math.min(lapCount, 3); i++)
            dg.drawPixels(speedSprites, true, 80, 10, 84 + i * 12, 2, 10, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        drawScore(dg, score, 7, 12);

        // HUD icon
        dg.drawPixels(speedSprites, true, 0, 10, 58, 2, 10, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        // Countdown timer
        int secsLeft = (state == STATE_RACE_START) ? 60
                       : (int)((deadline - System.currentTimeMillis()) / 1000);
        // secsLeft stays at 0 once the race has ended.
        if (state == STATE_FINISH || state == STATE_TIME_UP) secsLeft = 0;
        if (secsLeft < 0) secsLeft = 0;
        drawTimer(dg, secsLeft, 50, 12);

        // Countdown 3, 2, 1, GO, then the race starts
        if (state == STATE_RACE_START)
        {
            if (frameCounter == 0) soundEvent = 3;

            // Seven frames per glyph: the first three glyphs on frames 0..20, the pair on 21..27,
            // and the race starts at frame 28, about 2 s at 70 ms per frame. The early returns
            // skip the frameCounter++ at the end.
            switch (frameCounter / 7)
            {
            case 0:
            case 1:
            case 2:
                drawCountdown(g, frameCounter / 7, -1, frameCounter % 7);
                frameCounter++;
                return;
            case 3:
                drawCountdown(g, 3, 4, frameCounter % 7);
                frameCounter++;
                return;
            default:
                state = STATE_RACE;
                // The extra 999 ms keeps the display at 60 for the first full second, since
                // secsLeft rounds down.
                deadline = System.currentTimeMillis() + GAME_TIME_MS + 999;
                break;
            }
        }

        frameCounter++;
    }

    /**
     * Scrolling checkerboard background with floating coloured particles.
     */
    void drawSky(Graphics g, boolean hasSun)
    {
        // The grid is drawn 32 - frameCounter % 32 pixels up and left, 1 to 32, so it scrolls
        // diagonally; 5 x 5 cells of 32 cover the screen at any offset. (y * 7 + x) % 2 has the
        // parity of x + y, giving a checkerboard.
        int[] skyPalette = { 0xA8A8A8, 0xDEDEDE };
        int gridSize = 32, cellsX = 5, cellsY = 5;
        int offset = gridSize - frameCounter % gridSize;

        // Checker grid
        for (int x = 0; x < cellsX; x++)
            for (int y = 0; y < cellsY; y++)
            {
                g.setColor(skyPalette[(y * 7 + x) % 2]);
                g.fillRect(x * gridSize - offset, y * gridSize - offset, gridSize, gridSize);
            }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Sort the draw order until no more swaps happen
        boolean swapped;
        // Orders particleOrder by angle index, largest first; one pass of the double loop already
        // sorts it, and the next pass finds no swap and ends the loop.
        do
        {
            swapped = false;
            for (int j = 0; j < particleOrder.length - 1; j++)
                for (int k = j + 1; k < particleOrder.length; k++)
                    if (particles[particleOrder[j]][0] < particles[particleOrder[k]][0])
                    {
                        short tmp = particleOrder[j];
                        particleOrder[j] = particleOrder[k];
                        particleOrder[k] = tmp;
                        swapped = true;
                    }
        }
        while (swapped);

        boolean sunDrawn = false;
        for (int i = 0; i < particles.length; i++)
        {
            int arrIdx = particleOrder[i];
            // renX swings around x 64 by radius times sinTable / 256: angle 0 at radius 40 gives x
            // 104, angle 32 gives 64.
            int renX = ((sinTable[particles[arrIdx][0]] * particles[arrIdx][2]) >> 8) + HALF_W;
            int renY = particles[arrIdx][3];

            // The sun goes in just before the first particle with angle below 64, so angles
            // 64..127, which sinScale draws smaller, pass behind it and 0..63 in front.
            if (hasSun && !sunDrawn && particles[arrIdx][0] < HALF_W)
            {
                dg.drawPixels(hudSprites, true, 0, 116, 6, 8, 116, 72, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                sunDrawn = true;
            }

            int size = 24 * sinScale[particles[arrIdx][0]] >> 8;
            // A vertical line below each circle, from size / 4 to size pixels under its centre, in
            // the colour left set, which is white after the first particle.
            g.drawLine(renX, renY + size, renX, renY + size / 4);
            // The angle advances before the circle is drawn, but renX and size were already taken
            // from the old angle.
            particles[arrIdx][0] = (short)((particles[arrIdx][0] + particles[arrIdx][4]) % 128);

            g.setColor(particleColors[particles[arrIdx][1]]);
            g.fillArc(renX - size / 2, renY - size / 2, size, size, 0, 360);
            g.setColor(0xFFFFFF);
            g.fillArc(renX - size / 2 + size / 4, renY - size / 2 + size / 4, size / 5, size / 5, 0, 360);

            particles[arrIdx][3] -= 3;
            // Once above y -32 a particle respawns with new values at y 128..191, below the
            // screen.
            if (particles[arrIdx][3] < -32)
            {
                particles[arrIdx][0] = (short)(Math.abs(random.nextInt()) % 128);
                particles[arrIdx][1] = (short)(Math.abs(random.nextInt()) % 5);
                particles[arrIdx][2] = (short)(Math.abs(random.nextInt()) % 64);
                particles[arrIdx][3] = (short)(128 + Math.abs(random.nextInt()) % 64);
                particles[arrIdx][4] = (short)(Math.abs(random.nextInt()) % 3 + 1);
            }
        }

        // If no particle has an angle below 64, the sun still draws, on top of all.
        if (hasSun && !sunDrawn)
            dg.drawPixels(hudSprites, true, 0, 116, 6, 8, 116, 72, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    void drawTitle(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Splash screen during startup
        if (firstRun)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
            // The splash is 90 x 18 pixels, centred horizontally at x 19 = (128 - 90) / 2.
            dg.drawPixels(screenImage, true, 0, 90, 19, 55, 90, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            return;
        }

        drawSky(g, true);

        g.setColor(0x000000);
        g.fillRect(0, 98, SCREEN_W, 20);

        g.setFont(largeFont);
        String menuItem = " ";
        // Pads the entry with 1..4 spaces on each side, changing every 2 frames, so the arrows
        // pulse in and out.
        for (int i = 0; i < frameCounter / 2 % 4; i++)
            menuItem = menuItem + " ";
        // menuIndex 0..4 picks strings 0..4; the run loop's title case gives each entry's action.
        menuItem = "<" + menuItem + strings[menuIndex] + menuItem + ">";
        int tx = (SCREEN_W - largeFont.stringWidth(menuItem)) / 2, ty = 100;
        g.setColor(0xFFFF00);
        g.drawString(menuItem, tx, ty, Graphics.TOP | Graphics.LEFT);
        frameCounter++;
    }

    void drawTrackSelect(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The 128 x 37 track picture fills rows 91..127; the sky colour then covers rows 0..91.
        dg.drawPixels(screenImage, false, 0, SCREEN_W, 0, 91, SCREEN_W, 37, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        g.setColor(skyColors[selected]);
        g.fillRect(0, 0, SCREEN_W, 92);

        String trackName = "<  " + strings[13 + selected] + "  >";
        int tx = (SCREEN_W - smallFont.stringWidth(trackName)) / 2, ty = 15;
        g.setFont(smallFont);
        g.setColor(0x000000);
        g.drawString(trackName, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFC209);
        g.drawString(trackName, tx, ty, Graphics.TOP | Graphics.LEFT);

        // Shrinking white squares as a transition
        if (frameCounter < 4)
        {
            g.setColor(0xFFFFFF);
            // Each of the 8 x 8 cells is 16 pixels; the white square inside it is 16, 12, 8, then
            // 4 wide over frames 0..3, after which the screen shows plainly.
            int fillSize = SCREEN_W / 8 - frameCounter * 4;
            for (int fx = 0; fx < 8; fx++)
                for (int fy = 0; fy < 8; fy++)
                    g.fillRect(fx * (SCREEN_W / 8) + (SCREEN_W / 8) / 2 - fillSize / 2, fy * (SCREEN_W / 8) + (SCREEN_W / 8) / 2 - fillSize / 2, fillSize, fillSize);
            frameCounter++;
            return;
        }

        // The lock text appears whenever Storage.isLocked(selected) holds, the same test that
        // blocks a race start.
        if (Storage.isLocked(selected))
        {
            String lockStr = strings[18];
            g.setFont(largeFont);
            tx = (SCREEN_W - largeFont.stringWidth(lockStr)) / 2;
            ty = 56;
            g.setColor(0x000000);
            g.fillRect(0, ty - 1, SCREEN_W, 19);
            g.setColor(0xFFFFFF);
            g.drawString(lockStr, tx, ty, Graphics.TOP | Graphics.LEFT);
        }

        frameCounter++;
    }

    void drawHighScores(Graphics g)
    {
        // Paints only when frameCounter is 0 and merely counts on other frames; the run loop
        // zeroes frameCounter after a track change so the table is painted again.
        if (frameCounter != 0)
        {
            frameCounter++;
            return;
        }

        // High score table over the darkened track picture
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(screenImage, false, 0, SCREEN_W, 0, 91, SCREEN_W, 37, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        g.setColor(skyColors[selected]);
        g.fillRect(0, 0, SCREEN_W, 91);
        // A translucent black layer, alpha 0xA0, dims everything drawn so far.
        dg.setARGBColor(0xA0000000);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);

        g.setFont(smallFont);
        for (int i = 0; i < 5; i++)
        {
            // Rank rows fade from yellow by 0x22 per rank.
            g.setColor(0xFF - i * 0x22, 0xFF - i * 0x22, 0x00);
            g.drawString(String.valueOf(i + 1), 14, 32 + i * 15, Graphics.TOP | Graphics.LEFT);
            g.drawString(Storage.names[selected][i], 30, 32 + i * 15, Graphics.TOP | Graphics.LEFT);
            String scoreStr = String.valueOf(Storage.scores[selected][i]);
            // Scores are zero-padded to five digits and right-aligned at x 114.
            while (scoreStr.length() < 5)
                scoreStr = "0" + scoreStr;
            g.drawString(scoreStr, 114 - smallFont.stringWidth(scoreStr), 32 + i * 15, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xFFFFFF);
        g.setFont(largeFont);
        String trackName = "<    " + strings[13 + selected] + "    >";
        g.drawString(trackName, (SCREEN_W - largeFont.stringWidth(trackName)) / 2, 4, Graphics.TOP | Graphics.LEFT);
        drawSoftKeys(g, strings[9], strings[17]);

        frameCounter++;
    }

    /**
     * Draws left and right labels in black boxes on the bottom rows, y 117..127; a null label is
     * skipped.
     */
    void drawSoftKeys(Graphics g, String left, String right)
    {
        g.setFont(smallFont);

        if (left != null)
        {
            int lw = smallFont.stringWidth(left);
            g.setColor(0x000000);
            g.fillRect(0, 117, lw + 1, 11);
            g.setColor(0xFFFFFF);
            g.drawString(left, 1, 118, Graphics.TOP | Graphics.LEFT);
        }

        if (right != null)
        {
            g.setColor(0x000000);
            int rw = smallFont.stringWidth(right);
            g.fillRect(SCREEN_W - rw - 1, 117, rw + 1, 11);
            g.setColor(0xFFFFFF);
            g.drawString(right, SCREEN_W - rw, 118, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawOptions(Graphics g)
    {
        // Like drawHighScores, paints only once per frameCounter reset; the run loop zeroes it
        // after each move or toggle.
        if (frameCounter != 0)
        {
            frameCounter++;
            return;
        }

        // Options menu with checkbox toggles
        drawSky(g, false);

        int cbW = smallFont.stringWidth("[x] ");
        int textW = Math.max(smallFont.stringWidth(strings[5]), smallFont.stringWidth(strings[6]));
        // Rows are centred on the wider of the two labels plus the checkbox width.
        int bx = (SCREEN_W - textW - cbW) / 2;
        int sy = 45;

        g.setFont(smallFont);

        // The current row is white on a black bar; the other is plain black text.
        if (menuIndex == 0)
        {
            g.setColor(0x000000);
            g.fillRect(bx - 4, sy - 2, textW + cbW + 8, 13);
            g.setColor(0xFFFFFF);
        }
        else g.setColor(0x000000);

        // "[x]" when sound[0] is non-zero, "[ ]" when it is 0.
        String checkbox = "[" + (SoundPlayer.sound[0] == 0 ? " " : "x") + "]";
        g.drawString(checkbox, bx, sy, Graphics.TOP | Graphics.LEFT);
        g.drawString(strings[5], bx + cbW, sy, Graphics.TOP | Graphics.LEFT);
        sy += 18;

        if (menuIndex == 1)
        {
            g.setColor(0x000000);
            g.fillRect(bx - 4, sy - 2, textW + cbW + 8, 13);
            g.setColor(0xFFFFFF);
        }
        else g.setColor(0x000000);

        checkbox = "[" + (SoundPlayer.sound[1] == 0 ? " " : "x") + "]";
        g.drawString(checkbox, bx, sy, Graphics.TOP | Graphics.LEFT);
        g.drawString(strings[6], bx + cbW, sy, Graphics.TOP | Graphics.LEFT);

        // In options only a right label shows; while paused both show.
        drawSoftKeys(g, state == STATE_OPTIONS ? null : strings[9], state == STATE_OPTIONS ? strings[8] : strings[4]);

        frameCounter++;
    }

    /**
     * Builds the message and wraps it into lines no wider than 120 pixels on each paint, then
     * centres them in a black box.
     */
    void drawMessage(Graphics g)
    {
        // Word-wrapped message box; '%' in the template is replaced by the track's threshold
        final int pad = 4;
        String template = strings[19];
        // The template must contain '%': without it indexOf returns -1 and substring throws.
        int placeholder = template.indexOf('%');
        String prefix = template.substring(0, placeholder), suffix = template.substring(placeholder + 1, template.length());
        String message = prefix + Storage.thresholds[selected] + suffix;

        // Holds at most five wrapped lines.
        String[] lines = new String[5];
        int lineCount = 0, lineStart = 0, wordStart = 0, lastBreak = 0;
        int maxW = SCREEN_W - pad * 2;

        while (lineStart < message.length() && wordStart < message.length())
        {
            // Moves wordStart to the next space or newline, the end of the current word.
            while (wordStart < message.length() && message.charAt(wordStart) != ' ' && message.charAt(wordStart) != '\n')
                wordStart++;

            // If the line up to this word is too wide, it ends at lastBreak, trimmed, and the next
            // line starts just after that break.
            if (smallFont.stringWidth(message.substring(lineStart, wordStart)) > maxW)
            {
                lines[lineCount++] = message.substring(lineStart, lastBreak).trim();
                lineStart = lastBreak + 1;
                wordStart = lineStart;
            }
            else
            {
                // The word fits: its ending space or newline becomes lastBreak and scanning moves
                // past it.
                lastBreak = wordStart;
                wordStart++;
            }

            if (lastBreak >= message.length()) continue;
            // A newline at lastBreak ends the line there even if more would fit.
            if (message.charAt(lastBreak) == '\n')
            {
                lines[lineCount++] = message.substring(lineStart, lastBreak).trim();
                lineStart = lastBreak + 1;
                wordStart = lineStart;
            }
        }

        // Whatever remains after the last break becomes the final line.
        if (wordStart > lineStart && lineStart < message.length())
            lines[lineCount++] = message.substring(lineStart, message.length()).trim();

        message = null;
        System.gc();

        // 9 pixels per line plus 4 of padding; the box is centred vertically.
        int msgH = lineCount * 9 + 4;
        int msgY = (SCREEN_H - msgH) / 2;

        // Modal dialog box
        g.setColor(0x000000);
        g.fillRect(pad, msgY, SCREEN_W - pad * 2, msgH);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);

        for (int i = 0; i < lineCount; i++)
            g.drawString(lines[i], (SCREEN_W - smallFont.stringWidth(lines[i])) / 2, msgY + pad / 2 + i * 9, Graphics.TOP | Graphics.LEFT);

        lines = null;
        System.gc();
    }

    /**
     * Dispatches drawing by state; states without a case, such as those showing a Form, paint
     * nothing.
     */
    protected void paint(Graphics g)
    {
        switch (state)
        {
        case STATE_RACE:
        case STATE_TIME_UP:
        case STATE_RACE_START:
        case STATE_FINISH:
            drawRoad(g);
            break;

        case STATE_TITLE:
            drawTitle(g);
            break;

        case STATE_TRACK_SELECT:
            // An exception while drawing the track select only ends this paint.
            try { drawTrackSelect(g); }
            catch (Exception ex) {}
            break;

        // Painted synchronously from resetState while the level loads.
        case STATE_LOADING:
            String loadMsg = strings[10];
            g.setFont(largeFont);
            int tx = (SCREEN_W - largeFont.stringWidth(loadMsg)) / 2, ty = 56;
            g.setColor(0x000000);
            g.fillRect(0, ty - 1, SCREEN_W, 19);
            g.setColor(0xFFFFFF);
            g.drawString(loadMsg, tx, ty, Graphics.TOP | Graphics.LEFT);
            break;

        case STATE_MESSAGE:
            drawMessage(g);
            break;

        case STATE_OPTIONS:
        case STATE_PAUSED:
            drawOptions(g);
            break;

        case STATE_HIGH_SCORES:
            drawHighScores(g);
            break;
        }
    }

    /**
     * The game thread: a startup wait, then the frame loop, which runs until the title's quit
     * entry returns.
     */
    public void run()
    {
        repaint();
        serviceRepaints();

        // First run keeps the splash for 8 s, repainted every 10 ms; later runs show it once and
        // wait 3 s.
        if (Storage.isFirstRun())
        {
            long bootStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - bootStart < 8000)
            {
                repaint();
                serviceRepaints();
                try { Thread.sleep(10L); }
                catch (Exception ex) { continue; }
            }
            Storage.markFirstRunDone();
        }
        else try { Thread.sleep(3000L); }
            catch (Exception ex) {}

        firstRun = false;
        // With firstRun false drawTitle shows the menu, and the splash image is dropped.
        screenImage = null;

        while (true)
        {
            Thread.yield();
            // A sound queued during the last frame plays here, once, on this thread.
            if (soundEvent != -1)
            {
                SoundPlayer.playSound(soundEvent, false);
                soundEvent = -1;
            }

            long frameStart = System.currentTimeMillis();
            // updateBend runs in every state but does nothing at speed 0.
            updateBend();

            switch (state)
            {
            case STATE_TITLE:
                // Right or accelerate moves down the five entries with wrap; keyBits is cleared so
                // one press moves once.
                if (isKeyHeld(KEY_RIGHT | KEY_ACCEL))
                {
                    keyBits = 0;
                    menuIndex = (menuIndex + 1) % 5;
                    break;
                }
                if (isKeyHeld(KEY_LEFT | KEY_BRAKE))
                {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 4;
                    keyBits = 0;
                    break;
                }
                // Fire or either soft key runs the entry; quitting returns from run and ends the
                // thread.
                if (isKeyHeld(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT))
                {
                    switch (menuIndex)
                    {
                    case 0:
                        resetState(STATE_TRACK_SELECT);
                        break;
                    case 1:
                        resetState(STATE_OPTIONS);
                        break;
                    case 2:
                        resetState(STATE_HIGH_SCORES);
                        break;
                    case 3:
                        resetState(STATE_HELP);
                        break;
                    case 4:
                        Midlet.quit();
                        return;
                    }
                }
                break;

            case STATE_TRACK_SELECT:
                // prevTrack detects a change so the picture reloads only when the track actually
                // changed.
                int prevTrack = selected;
                if (isKeyHeld(KEY_RIGHT | KEY_ACCEL))
                {
                    selected = (short)((selected + 1) % 4);
                    keyBits = 0;
                }
                if (isKeyHeld(KEY_LEFT | KEY_BRAKE))
                {
                    selected--;
                    keyBits = 0;
                    if (selected < 0) selected = 3;
                }
                if (isKeyHeld(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT))
                {
                    // A locked track does not start, and drawTrackSelect shows the lock text on the
                    // same test.
                    if (!Storage.isLocked(selected))
                        resetState(STATE_RACE_START);
                    else keyBits = 0;
                }
                // Loading "/s" + selected and zeroing frameCounter replays the white-square
                // transition for the new track.
                if (prevTrack != selected)
                {
                    try { screenImage = Storage.readPixels(Storage.readImage(new DataInputStream(getClass().getResourceAsStream("/s" + selected)), false)); }
                    catch (Exception ex) {}
                    frameCounter = 0;
                }
                break;

            case STATE_HIGH_SCORES:
                int prevSel = selected;
                // Here the left soft key also moves to the next track, and the right soft key
                // leaves for the title.
                if (isKeyHeld(KEY_SOFT_LEFT | KEY_ACCEL | KEY_RIGHT))
                {
                    selected = (short)((selected + 1) % 4);
                    keyBits = 0;
                }
                if (isKeyHeld(KEY_LEFT | KEY_BRAKE))
                {
                    selected--;
                    keyBits = 0;
                    if (selected < 0) selected = 3;
                }
                if (isKeyHeld(KEY_SOFT_RIGHT)) resetState(STATE_TITLE);
                if (prevSel != selected)
                {
                    try { screenImage = Storage.readPixels(Storage.readImage(new DataInputStream(getClass().getResourceAsStream("/s" + selected)), false)); }
                    catch (Exception ex) {}
                    frameCounter = 0;
                }
                break;

            case STATE_RACE:
                // During an event the car is frozen and the terrain, lap, time and pause checks
                // are skipped.
                if (event != 0) break;
                if (crashTimer == 0)
                {
                    // Each frame of accelerate or brake changes speed by 4, so 0 to 68 takes 17
                    // frames. Holding left and right together cancels in steerX and leaves
                    // steerDir 1.
                    if (isKeyHeld(KEY_ACCEL)) speed += 4;
                    else if (isKeyHeld(KEY_BRAKE)) speed -= 4;
                    steerDir = 0;
                    if (isKeyHeld(KEY_LEFT))
                    {
                        steerX += 24;
                        steerDir = 2;
                    }
                    if (isKeyHeld(KEY_RIGHT))
                    {
                        steerX -= 24;
                        steerDir = 1;
                    }
                    if (speed > 68) speed = 68;
                    if (speed < 0) speed = 0;
                }
                else
                {
                    // While crashing, input is ignored and speed drops 4 per frame; once stopped
                    // the car still creeps 4 units a frame.
                    speed -= 4;
                    crashTimer--;
                    if (speed < 0) speed = 0;
                    if (crashTimer < 0) crashTimer = 0;
                    if (speed == 0) scrollPos += 4;
                }

                // Terrain is tested three segments ahead of the current one.
                switch (trackAt((scrollPos >> 7) + 3))
                {
                case TRACK_FLAT:
                    if (steerX < -142) steerX = -142;
                    else if (steerX > 142) steerX = 142;
                    break;

                case TRACK_TUNNEL:
                    // Entering the tunnel from flat ground while outside ±48 starts the spin
                    // (event 1) instead of clamping.
                    if (speed > 0 && (steerX < -48 || steerX > 48) && trackAt((scrollPos >> 7) + 2) == TRACK_FLAT)
                    {
                        if (event != 0) break;
                        event = 1;
                        speed = 0;
                        eventFrame = 0;
                        soundEvent = 2;
                        break;
                    }
                    // The tunnel is a third of the road wide, so steering is held within ±48.
                    if (steerX < -48) steerX = -48;
                    else if (steerX > 48) steerX = 48;
                    break;

                case TRACK_DROP:
                    // The event needs steerX beyond ±48, off the narrowed road, and the segment at
                    // (scrollPos + 330) >> 7 also a drop. That segment equals the tested one only
                    // when scrollPos % 128 is 54 or more: scrollPos 1000 gives 10 and 10, while
                    // 1152 gives 12 and 11.
                    if ((steerX >= -48 && steerX <= 48) || trackAt(scrollPos + 330 >> 7) != TRACK_DROP || event != 0) break;
                    // steerX is pushed to at least 80 from the centre, e.g. 60 becomes 80, before
                    // the sinking animation.
                    if (steerX < 0 && steerX > -80)
                        steerX = -80;
                    else if (steerX > 0 && steerX < 80)
                        steerX = 80;
                    event = 2;
                    speed = 0;
                    eventFrame = 0;
                    soundEvent = 2;
                    break;

                case TRACK_SPLIT:
                    // On TRACK_SPLIT ground the car must stay 40..150 from the centre on either
                    // side. The centre strip or anything beyond ±150 starts event 3.
                    if (((steerX <= -40 || steerX >= 40) && steerX >= -150 && steerX <= 150)
                            || trackAt(scrollPos + 330 >> 7) != TRACK_SPLIT || event != 0)
                        break;
                    event = 3;
                    speed = 0;
                    eventFrame = 0;
                    soundEvent = 2;
                    break;
                }

                scrollPos += speed;

                // Time bonus on lap completion
                if ((scrollPos >> 7) / 250 + 1 != lapCount)
                {
                    // The check value is 1 on segments 0..249, 2 on 250..499, 3 on 500..749 and 4
                    // at 96000 before the wrap. The first race frame only sets lapCount to 1; the
                    // marks at 250, 500 and the track end run the bonus code, and the last makes
                    // lapCount 4 and finishes.
                    if (lapCount != 0)
                    {
                        lapCount++;
                        // lapMarkLeft holds the time that was left at the previous lap mark.
                        // Example: 30 s left at the second mark gives 3000 points, adds 60 s and
                        // sets lapMarkLeft to 30000. Then 50 s left at the third mark gives (50 -
                        // 30) * 100 = 2000 points and adds 60 - 30 = 30 s.
                        int bonus = (int)((deadline - System.currentTimeMillis() - lapMarkLeft) / 1000);
                        long timeLeft = deadline - System.currentTimeMillis();
                        deadline += GAME_TIME_MS - lapMarkLeft;
                        lapMarkLeft = timeLeft;
                        if (bonus > 0)
                        {
                            score += bonus * 100;
                            popupText = "+" + bonus * 100;
                            popupX = (SCREEN_W - largeFont.stringWidth(popupText)) / 2;
                            popupFrame = 0;
                        }
                        soundEvent = 4;
                    }
                    else lapCount++;

                    // After a mark, break skips this frame's time-up and pause checks.
                    if (lapCount > 3) resetState(STATE_FINISH);
                    break;
                }

                // hideNotify may pause the race during this step, and then deadline holds the time left.
                if (state == STATE_RACE && System.currentTimeMillis() > deadline)
                {
                    resetState(STATE_TIME_UP);
                    break;
                }
                // Either soft key pauses the race.
                if (isKeyHeld(KEY_SOFT_RIGHT | KEY_SOFT_LEFT)) resetState(STATE_PAUSED);
                break;

            case STATE_TIME_UP:
                // Slow to a stop, then back to the menu
                scrollPos += speed;
                // Coasting: speed drops 4 per frame while the view keeps scrolling; frameCounter
                // advances in drawRoad, so this lasts about 31 frames.
                speed -= 4;
                if (speed < 0) speed = 0;
                if (frameCounter <= 30) break;
                resetState(STATE_TITLE);
                break;

            case STATE_FINISH:
                // Slow to a stop, then check if the score makes the table
                scrollPos += speed;
                speed -= 4;
                if (speed < 0) speed = 0;
                if (frameCounter <= 30) break;
                // insertScore returns the table row for this score or -1.
                rankIndex = Storage.insertScore(score, selected);
                if (rankIndex != -1) resetState(STATE_NAME_ENTRY);
                else resetState(STATE_TITLE);
                break;

            case STATE_OPTIONS:
            case STATE_PAUSED:
                // Brake moves down and accelerate up through the two rows, with wrap.
                if (isKeyHeld(KEY_BRAKE))
                {
                    keyBits = 0;
                    menuIndex = (menuIndex + 1) % 2;
                    frameCounter = 0;
                }
                else if (isKeyHeld(KEY_ACCEL))
                {
                    keyBits = 0;
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 1;
                    frameCounter = 0;
                }
                // Toggle the selected setting
                else if (isKeyHeld(KEY_FIRE))
                {
                    // Flips the selected setting between 0 and 1.
                    SoundPlayer.sound[menuIndex] = (byte)((SoundPlayer.sound[menuIndex] + 1) % 2);
                    // Toggling music from the options menu starts or stops it immediately
                    if (state == STATE_OPTIONS && menuIndex == 0)
                    {
                        if (SoundPlayer.sound[0] == 1)
                            SoundPlayer.playSound(5, true);
                        else SoundPlayer.stopSound(5);
                    }
                    keyBits = 0;
                    frameCounter = 0;
                }

                if (state == STATE_OPTIONS)
                {
                    if (isKeyHeld(KEY_SOFT_RIGHT))
                    {
                        Storage.saveSettings();
                        resetState(STATE_TITLE);
                        // Set after resetState, which zeroes menuIndex, so the title shows its
                        // second entry again.
                        menuIndex = 1;
                    }
                    break;
                }

                // Paused, the right soft key leaves the race for the title, where sound 5 starts
                // because the previous state is STATE_PAUSED.
                if (isKeyHeld(KEY_SOFT_RIGHT))
                {
                    resetState(STATE_TITLE);
                    Storage.saveSettings();
                    break;
                }
                if (isKeyHeld(KEY_SOFT_LEFT))
                {
                    // Resuming sets the state directly, keeping frameCounter and race values, and
                    // turns the stored remaining time back into an absolute deadline: 20000 ms
                    // left resumes as now + 20000.
                    state = STATE_RACE;
                    keyBits = 0;
                    deadline += System.currentTimeMillis();
                }
                break;
            }

            // Wrap scroll position at track boundary (750 segments * 128)
            if (scrollPos >= 750 * 128) scrollPos -= 750 * 128;

            repaint();
            serviceRepaints();

            // Sleeps to fill 70 ms per frame: 25 ms of work sleeps 45; a frame over 70 ms starts
            // the next one at once.
            long sleepTime = 70 - (System.currentTimeMillis() - frameStart);
            if (sleepTime <= 0) continue;

            try { Thread.sleep(sleepTime); }
            catch (Exception ex) {}
        }
    }

    /**
     * Handles Form commands for the name entry and help screens; other states ignore them.
     */
    public void commandAction(Command cmd, Displayable displ)
    {
        switch (state)
        {
        case STATE_NAME_ENTRY:
            String input = ((TextField)((Form)displ).get(0)).getString();
            // An empty name shows an error Alert, returns to the form, and nothing is saved.
            if (input.length() == 0)
            {
                Display.getDisplay(Midlet.midlet).setCurrent(new Alert("", strings[20], null, AlertType.ERROR), displ);
                break;
            }
            // The name and score fill row rankIndex of this track's table before saving.
            Storage.scores[selected][rankIndex] = (short)score;
            Storage.names[selected][rankIndex] = input;
            Storage.saveScores();
            try { screenImage = Storage.readPixels(Storage.readImage(new DataInputStream(getClass().getResourceAsStream("/s" + selected)), false)); }
            catch (Exception ex) {}
            // The state is set directly instead of through resetState, so selected keeps the raced
            // track and its table shows instead of track 0's; frameCounter 0 makes drawHighScores
            // paint.
            state = STATE_HIGH_SCORES;
            keyBits = 0;
            SoundPlayer.playSound(5, true);
            Display.getDisplay(Midlet.midlet).setCurrent(this);
            frameCounter = 0;
            break;

        case STATE_HELP:
            // Returns to the title without resetState, so title assets and menuIndex stay and
            // playSound is not called.
            state = STATE_TITLE;
            Display.getDisplay(Midlet.midlet).setCurrent(this);
            break;
        }
    }

    /**
     * Pauses only during STATE_RACE; the countdown and other states continue. resetState then
     * turns deadline into the time left.
     */
    public void hideNotify()
    {
        if (state == STATE_RACE) resetState(STATE_PAUSED);
    }

    /**
     * Showing the canvas again does not resume the race; the player leaves the pause screen with a
     * soft key.
     */
    public void showNotify() {}
}
