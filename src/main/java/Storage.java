/*
 * Persists game settings, a four-by-five high-score table and a first-run marker in MIDP record
 * stores, and offers helpers that decode images from data streams, read their pixels as 16-bit
 * ARGB 4444 values and build a reusable name-entry form. The score table lives in the static
 * scores and names arrays: loadScores fills them from the "h" store, saveScores writes them back,
 * and insertScore and isLocked work on them in memory, so loadScores must run first for those to
 * see stored results. Settings travel as a raw byte array through GameData.settings. Each store
 * method opens, uses and closes its store and silently swallows exceptions.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps three record stores, each holding a single record: "s" for the settings, "h" for the
 * score table and "l" for the first-run marker. The score table has four rows of five entries,
 * highest first.
 */
public class Storage {
    /**
     * Rows are indexed by track 0..3 and columns by rank, index 0 being the best; names holds the
     * entry name for the same cell.
     */
    static short[][] scores = new short[4][5];
    static String[][] names = new String[4][5];
    static Form inputForm;
    /**
     * Best score that rows 0, 1 and 2 must reach for the next track to unlock, read by isLocked.
     */
    static final int[] thresholds = {8000, 10000, 12000};

    public static Image readImage(DataInputStream is, boolean prefixLen) throws Exception {
        // Without a length prefix, a 4096-byte block is read, or the rest of the stream if that is
        // shorter. The prefix is a signed 16-bit value. A stream may return less than asked in one
        // read, so reads go on until the block is full or the stream ends.
        int dataLen = prefixLen ? is.readShort() : 4096;
        byte[] buf = new byte[dataLen];
        int n = 0;
        int got;
        while (n < dataLen && (got = is.read(buf, n, dataLen - n)) > 0) {
            n += got;
        }
        Image img = DirectUtils.createImage(buf, 0, buf.length);
        buf = null;
        return img;
    }

    public static short[] readPixels(Image img) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(img.getGraphics());
        short[] pixels = new short[img.getWidth() * img.getHeight()];
        // The scan length equals the width, so rows are packed into width*height shorts.
        dg.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
        img = null;
        return pixels;
    }

    public static Form createForm(String title, String fieldLabel, String okLabel) {
        // The form is built once and cached, so later calls return the same instance and ignore
        // their arguments; the first caller's title and labels stay.
        if (inputForm == null) {
            inputForm = new Form(title);
            // The name field holds at most 5 characters of any text.
            inputForm.append(new TextField(fieldLabel, "", 5, TextField.ANY));
            inputForm.addCommand(new Command(okLabel, Command.OK, 1));
        }
        return inputForm;
    }

    public static void loadSettings() {
        try {
            // Opening with create set to true makes the store if it is missing, so on a fresh
            // install GameData.settings keeps its current value instead of failing.
            RecordStore rs = RecordStore.openRecordStore("s", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first record the enumeration yields is read; with no filter or comparator
            // MIDP leaves the order unspecified, which is harmless while each store holds one
            // record.
            if (re.hasNextElement()) {
                GameData.settings = re.nextRecord();
            }
            re.destroy();
            re = null;
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("s", true);
            // getNextRecordID()-1 is the most recently added ID, which is the single live record.
            // Example: after three saves IDs 1 and 2 are gone and 3 is live; the next ID is 4, so
            // 3 is deleted and 4 is added.
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            rs.addRecord(GameData.settings, 0, GameData.settings.length);
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void loadScores() {
        try {
            // The table is cleared first so that a missing record leaves zeros and empty names; a
            // nonzero GameData.flag stops the clearing after the first cell.
            for (int i = 0; i < 4; i++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    scores[i][i2] = 0;
                    names[i][i2] = "";
                    if (GameData.flag != 0) {
                        break;
                    }
                }
                if (GameData.flag != 0) {
                    break;
                }
            }
            RecordStore rs = RecordStore.openRecordStore("h", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // Record layout is the 20 cells in row-major order, each a short score followed by
                // a modified-UTF-8 name, matching what saveScores writes.
                DataInputStream ds = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                for (int i = 0; i < 4; i++) {
                    if (GameData.flag != 0) {
                        break;
                    }
                    for (int i2 = 0; i2 < 5; i2++) {
                        // A truncated record makes readShort or readUTF throw, which the catch
                        // absorbs, keeping the cells read up to that point.
                        scores[i][i2] = ds.readShort();
                        names[i][i2] = ds.readUTF();
                        if (GameData.flag != 0) {
                            break;
                        }
                    }
                }
                ds.close();
                ds = null;
            }
            re.destroy();
            re = null;
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void saveScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("h", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            for (int i = 0; i < 4; i++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    // Each score is paired with a name string, a null name being written as an
                    // empty string, so loadScores can read the same pairs back.
                    ds.writeShort(scores[i][i2]);
                    if (GameData.flag != 0) {
                        break;
                    } else if (names[i][i2] != null) {
                        ds.writeUTF(names[i][i2]);
                        if (GameData.flag != 0) {
                            ds.writeUTF("");
                        }
                    } else {
                        ds.writeUTF("");
                    }
                    if (GameData.flag != 0) {
                        break;
                    }
                }
                if (GameData.flag != 0) {
                    break;
                }
            }
            // The bytes are taken before the streams are closed; closing a ByteArrayOutputStream
            // does not discard its buffer.
            byte[] bd = bo.toByteArray();
            bo.close();
            bo = null;
            ds.close();
            ds = null;
            rs.addRecord(bd, 0, bd.length);
            bd = null;
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Finds the table slot for the score and shifts lower entries down to free it.
     * Returns the slot index, or -1 if the score does not make the table.
     */
    public static int insertScore(int score, int track) {
        int i = 0;
        int value;
        int limit;
        // The scan walks down the row while the score is below the entry at i, so a tie places the
        // new score above the equal entry. Example: row 900,700,500,300,100 with score 500 stops
        // at i=2; score 50 runs to i=5 and returns -1.
        while (true) {
            if (i < 5) {
                value = score;
                limit = scores[track][i];
                if (GameData.flag != 0) {
                    break;
                }
                if (value < limit) {
                    i++;
                    continue;
                }
            }
            // Reaching here sets value to the found index and limit to 5, so the check below
            // rejects only i equal to 5.
            value = i;
            limit = 5;
            break;
        }
        if (value >= limit) {
            return -1;
        }
        // Copying from the bottom up moves each entry before it is overwritten; the last entry
        // falls off and slot i keeps a copy of its old entry for the caller to overwrite.
        for (int i2 = 4; i2 > i; i2--) {
            scores[track][i2] = scores[track][i2 - 1];
            names[track][i2] = names[track][i2 - 1];
            if (GameData.flag != 0) {
                break;
            }
        }
        return i;
    }

    public static boolean isLocked(int track) {
        switch (track) {
            case 0:
                return false;
            default:
                // track must be 0..3. Returns true while row track-1's best is below its threshold;
                // for track 2, it returns false once row 1 reaches 10000.
                return scores[track - 1][0] < thresholds[track - 1];
        }
    }

    public static boolean isFirstRun() {
        // Starts as true, so an exception while opening the store is also reported as a first run.
        boolean firstRun = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("l", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Any record counts as the marker; its contents are never read.
            if (re.hasNextElement()) {
                firstRun = false;
            }
            re.destroy();
            re = null;
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception e) {
        }
        return firstRun;
    }

    public static void markFirstRunDone() {
        try {
            RecordStore rs = RecordStore.openRecordStore("l", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            // Only the presence of this one-byte record matters to isFirstRun, not its value.
            rs.addRecord(new byte[]{1}, 0, 1);
            rs.closeRecordStore();
            rs = null;
            System.gc();
            Thread.sleep(50);
            System.gc();
        } catch (Exception e) {
        }
    }
}
