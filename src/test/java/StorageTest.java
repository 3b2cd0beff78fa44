/*
 * Fills Storage's static score and name tables directly, then checks how insertScore shifts a
 * five-entry row and how isLocked depends on the previous track's best score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StorageTest {
    @Test
    public void insertScorePlacesTiesAboveAndDropsTheFifth() {
        short[] row = {900, 700, 500, 300, 100};
        Storage.scores[1] = row;
        Storage.names[1] = new String[] {"A", "B", "C", "D", "E"};
        // 500 ties C and takes index 2; C, D move down, E drops, and the name at 2 keeps C.
        assertEquals(2, Storage.insertScore(500, 1));
        assertArrayEquals(new short[] {900, 700, 500, 500, 300}, row);
        assertArrayEquals(new String[] {"A", "B", "C", "C", "D"}, Storage.names[1]);
        // 299 is below the last score, 300, so nothing is inserted.
        assertEquals(-1, Storage.insertScore(299, 1));
    }

    @Test
    public void isLockedWhileThePreviousBestIsUnderItsThreshold() {
        assertFalse(Storage.isLocked(0));
        int[] thresholds = {8000, 10000, 12000};
        for (int track = 1; track < 4; track++) {
            // Track n reads row n-1; one point under its threshold locks it.
            Storage.scores[track - 1][0] = (short) (thresholds[track - 1] - 1);
            assertTrue(Storage.isLocked(track));
            Storage.scores[track - 1][0] = (short) thresholds[track - 1];
            assertFalse(Storage.isLocked(track));
        }
    }
}
