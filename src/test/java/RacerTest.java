/*
 * Checks the computer racers of kind 4 that each race puts in Game.cars from Game.freeSlot on, one
 * per seven-entry row of Track.laneLimits, with racer 0 as Game.rival: their start, pace, lane
 * changes, far markers and the takedown at the road edge.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the racers start ahead in their lanes, keep pace, change lanes, show far as markers. */
public class RacerTest
{
    public static Car racer(int index)
    {
        return Game.cars[Game.freeSlot + index];
    }

    @Test
    public void racersStartAheadInTheirLanesAndKeepPace() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        assertSame(racer(0), Game.rival);
        for (int i = 0; i < Track.laneLimits.length / 7; i++)
        {
            Car car = racer(i);
            assertEquals(4, car.kind);
            assertEquals(i, car.carIndex);
            // Racer i starts between spacing << (9 - i) and (spacing + 64) << (9 - i); with
            // spacing 100, racer 1 lies in [25600, 41984). Row entry 2 picks its lane in
            // laneOffsets, entry 3 its sprite.
            assertTrue(car.posZ >= Track.spacing << (9 - i) && car.posZ < (Track.spacing + 64) << (9 - i));
            assertEquals(Track.laneOffsets[Track.laneLimits[i * 7 + 2]][0] << 2, car.posX);
            assertSame(Game.sprites[Track.laneLimits[i * 7 + 3]], car.sprite);
        }
        Play.ticks(200);
        for (int i = 0; i < Track.laneLimits.length / 7; i++)
        {
            // Pace: after 200 ticks, each racer is within a tenth of the player's speed.
            assertTrue(Game.abs(racer(i).speed - Game.player.speed) < Game.player.speed / 10);
        }
    }

    @Test
    public void aRacerSteersRoundACarOnItsLane() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        Play.ticks(20);
        Car car = racer(2);
        car.params[3] = Integer.MAX_VALUE;
        int lane = car.params[2];
        // A car on the racer's lane 150000 ahead must turn it, in one tick, to another lane within
        // entries 4 and 5 of its row.
        Car object = new Car(Game.sprites[7], 8, new int[] {0, 24, 0}, true);
        object.posZ = car.posZ + 150000;
        object.posX = Track.laneOffsets[lane][0] << 2;
        Play.ticks(1);
        assertTrue(car.params[2] != lane);
        assertTrue(car.params[2] >= Track.laneLimits[2 * 7 + 4] && car.params[2] <= Track.laneLimits[2 * 7 + 5]);
    }

    @Test
    public void farRacersAreMarkersTheRivalItsOwn() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        Play.ticks(1);
        for (int i = 0; i < Track.laneLimits.length / 7; i++)
        {
            // All racers go just behind the camera, so only the racer placed next is drawn.
            racer(i).posZ = Game.camera.posZ - 1000;
        }
        Car car = racer(1);
        car.posZ = Game.camera.posZ + (Track.spacing << 11) + 50000;
        car.posX = 0;
        Play.clear();
        Play.game.paint(Play.graphics);
        // Far ahead, flag 0x100 is set and the marker fills 36 pixels in sprite 40's colour 1; the
        // rival's marker uses colour 2.
        assertEquals(0x100, car.stateFlags & 0x100);
        assertEquals(36, Play.pixels(0, 100, 176, 40, Game.sprites[40].palettes[0][1]));
        Game.rival.posZ = car.posZ;
        Game.rival.posX = 0;
        Play.clear();
        Play.game.paint(Play.graphics);
        assertEquals(36, Play.pixels(0, 100, 176, 40, Game.sprites[40].palettes[0][2]));
        car.posZ = Game.camera.posZ + (Track.spacing << 10);
        Play.game.paint(Play.graphics);
        assertEquals(0, car.stateFlags & 0x100);
        // Less than a track unit ahead, the racer is still drawn.
        car.posZ = Game.camera.posZ + 64;
        Play.game.paint(Play.graphics);
    }

    @Test
    public void aRacerAtTheEdgeCrashesForATakedown() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        Play.ticks(30);
        Car car = racer(3);
        // 64 past the edge limit is enough for a crash in one tick.
        car.posX = Track.edgeLimit + 64;
        Play.ticks(1);
        assertEquals(1, Game.counters[1]);
        assertEquals(2500, Game.score);
        assertEquals(50, Game.bonus);
        assertEquals(new String(Game.texts[261]), Game.message);
        assertEquals(29, car.deathTimer);
        // Not again while its timer runs.
        car.posX = Track.edgeLimit + 64;
        Play.ticks(1);
        assertEquals(1, Game.counters[1]);
    }
}
