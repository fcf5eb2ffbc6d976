/*
 * Runs a mode 0 race on an empty track without steering and checks streak scoring: the first
 * streak in counters[4] pays 100 points, 15 bonus and text 269, counters[5] adds 200 and text 271,
 * and hard mode doubles the first to 200.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: a long run at high speed scores, once each 26 ticks, more above 300 km/h. */
public class StreakTest
{
    @Test
    public void longFastRunsScore() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        assertTrue(Play.until(() -> Game.counters[4] > 0, 200));
        assertEquals(new String(Game.texts[269]), Game.message);
        assertEquals(100, Game.score);
        assertEquals(15, Game.bonus);
        assertTrue(Play.until(() -> Game.counters[5] > 0, 200));
        assertEquals(new String(Game.texts[271]), Game.message);
        assertEquals(100 * Game.counters[4] + 200, Game.score);
    }

    @Test
    public void hardModeScoresDouble() throws Exception
    {
        Play.race(0, 0);
        Game.hardMode = true;
        Play.emptyTrack();
        assertTrue(Play.until(() -> Game.counters[4] > 0, 200));
        assertEquals(200, Game.score);
    }
}
