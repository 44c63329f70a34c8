/*
 * Checks that the shared CleanScore object turns level, cache size, ratio and penalty into the
 * expected score, and that a negative level is refused with an IllegalArgumentException.
 */
package app.clean;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanScoreTest {
    static final long MB = 1024 * 1024;

    /**
     * Sets all four inputs before each read, because getInstance() returns one shared object whose
     * earlier values would otherwise carry over into the next score.
     */
    static int score(int level, long size, float ratio, int penalty) {
        CleanScore score = CleanScore.getInstance();
        score.setLevel(level);
        score.setTotalSize(size);
        score.setRatio(ratio);
        score.setPenalty(penalty);
        return score.getScore();
    }

    @Test
    public void scoreFollowsLevelCacheSizeRatioAndPenalty() {
        assertEquals(100, score(0, 0, 40, 0));
        assertEquals(65 + 9 + 5 - 3, score(1, 500 * MB, 20, 1));
        assertEquals(60 + 8, score(2, 800 * MB, 0, 0));
        assertEquals(50 + 3 + 5 - 10, score(9, 2048 * MB, 80, 4));
        assertEquals(70 + 0 + 15, score(0, 10240 * MB, 40, 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeLevelIsRefused() {
        score(-1, 0, 0, 0);
    }
}
