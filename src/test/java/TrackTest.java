/*
 * Drives races tick by tick to check track slot spawning, the ramp jump, the lap wrap and the race
 * end. The lap tests jump with placePlayer near the last entry of segmentZ, and the final test
 * runs from the results overlay through the title into a new race.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Jobs 8, 9 and 12: the track's slots, its ramps, and its laps to the end of the race. */
public class TrackTest
{
    /** Drives to z, noting each spawned car; returns whether a type-2 decoration came. */
    public static boolean drive(int z, boolean[] kinds)
    {
        Vector seen = new Vector();
        boolean typeTwo = false;
        // posZ is in 1/256 track units, as placePlayer's shift by 8 shows, so the shift compares
        // it with z.
        while (Game.player.posZ >> 8 < z)
        {
            Game.player.posX = 0;
            Play.ticks(1);
            for (int i = 0; i < Game.carCount; i++)
            {
                Car car = Game.cars[i];
                if (!seen.contains(car))
                {
                    seen.addElement(car);
                    // A newly seen car of any kind but 4 or 1 must be ahead of the camera.
                    assertTrue(car.kind == 4 || car.kind == 1 || car.posZ > Game.camera.posZ);
                    kinds[car.kind] = true;
                    typeTwo |= car.kind == 12 && car.params[0] == 2;
                }
                if (car.kind == 2 || car.kind == 3 || car.kind >= 6 && car.kind != 10)
                {
                    // && binds tighter than ||, so this covers kinds 2, 3 and 6 upward except 10:
                    // each must be gone once more than 256 plus one tick's speed behind the
                    // camera.
                    assertTrue(car.posZ >= Game.camera.posZ - 256 - Game.player.speed);
                }
            }
        }
        return typeTwo;
    }

    @Test
    public void slotsSpawnAheadAndAreDroppedOncePassed() throws Exception
    {
        Play.race(0, 0);
        boolean[] kinds = new boolean[13];
        assertTrue(drive(60000, kinds));
        int[] expected = {0, 2, 3, 5, 6, 8, 11, 12};
        for (int i = 0; i < expected.length; i++)
        {
            assertTrue("kind " + expected[i], kinds[expected[i]]);
        }
    }

    @Test
    public void typeTwoDecorationsStayAwayInModeOne() throws Exception
    {
        Play.race(1, 0);
        assertFalse(drive(60000, new boolean[13]));
    }

    @Test
    public void aRampThrowsTheCarOverItsShadowAndItLandsWithDust() throws Exception
    {
        DriveTest.atSpeed();
        Play.placePlayer(Play.onlySlot(0) - 9000);
        assertTrue(Play.until(() -> (Game.player.stateFlags & 0x20000) != 0, 30));
        // In the air, anchorPos is -10, four ticks of LEFT leave X unchanged and posY is more than
        // 1000 past it.
        assertEquals(-10, Car.anchorPos);
        int x = Game.player.posX;
        Play.press(Play.LEFT);
        Play.ticks(4);
        Play.release(Play.LEFT);
        assertTrue(Game.player.posY > Car.anchorPos + 1000);
        assertEquals(x, Game.player.posX);
        // The shadow stays on the road where the car would stand.
        assertEquals(194 + (Track.horizonY + 10 >> 8) - Track.cameraOffset - 19, Car.shadow.posY);
        // Landing clears bit 0x20000 within 60 ticks, sets posY back to anchorPos and shows effect
        // 28/15.
        assertTrue(Play.until(() -> (Game.player.stateFlags & 0x20000) == 0, 60));
        assertEquals(Car.anchorPos, Game.player.posY);
        assertTrue(Play.effect(28, 15));
    }

    @Test
    public void aLapShiftsEveryCarBackAndFreesTheSlots() throws Exception
    {
        DriveTest.atSpeed();
        // Starting 9000 short of the last segmentZ entry gives the kind-9 marker time to spawn
        // before the wrap.
        int end = Track.segmentZ[Track.segmentZ.length - 1];
        Play.placePlayer(end - 9000);
        assertTrue(Play.until(() -> Play.find(9) != null, 30));
        Car marker = Play.find(9);
        Car racer = RacerTest.racer(0);
        assertTrue(Play.until(() -> Game.player.posZ >> 8 > end - 600, 30));
        // The gap to racer 0, taken before the wrap, must hold within 20000 after it, so the racer
        // is shifted back with the player.
        int gap = racer.posZ - Game.player.posZ;
        assertTrue(Play.until(() -> Game.lap == 1, 5));
        assertTrue(Game.player.posZ < 1 << 20);
        assertTrue(Game.abs(racer.posZ - Game.player.posZ - gap) < 20000);
        assertTrue(marker.disabled);
        // Out of sight again, only the once-a-race slots stay used.
        for (int i = 0; i < Track.slotUsed.length; i++)
        {
            // Beyond 20000 units, slots whose first entry is 2 stay used and all others are free.
            if (Track.slotData[i * 5 + 1] > 20000)
            {
                assertEquals(Track.slotData[i * 5] == 2, Track.slotUsed[i]);
            }
        }
        assertEquals(-1, Game.throttle);
    }

    @Test
    public void theLastLapEndsTheRaceWithResultsThenFireStartsAnew() throws Exception
    {
        DriveTest.atSpeed();
        // With counters[4] at 3, the results overlay must show counter text 2 followed by " 3".
        Game.lap = Track.laps - 1;
        Game.counters[4] = 3;
        Play.placePlayer(Track.segmentZ[Track.segmentZ.length - 1] - 1000);
        // Finished at the barrier with little health: the car wrecks after the line.
        Game.player.posX = -Track.edgeLimit;
        Car.health = 20;
        assertTrue(Play.until(() -> Game.throttle == 0, 10));
        assertTrue(Game.overlay.indexOf(new String(Game.texts[Game.textCounters + 2]) + " 3") > 0);
        assertTrue(Play.until(() -> Game.player.speed == 0, 60));
        assertTrue((Game.player.stateFlags & 0x4000000) != 0 || Car.respawnDelay > 0);
        assertTrue(Game.overlay.startsWith(new String(Game.texts[Game.textResults])));
        // The first FIRE returns to the title; the second starts a race with lap, counters[4],
        // throttle and overlay reset.
        Play.key(Play.FIRE);
        assertTrue(Game.title);
        Play.key(Play.FIRE);
        assertFalse(Game.title);
        assertEquals(0, Game.lap);
        assertEquals(0, Game.counters[4]);
        assertEquals(-1, Game.throttle);
        assertNull(Game.overlay);
        assertTrue(Game.player.posZ < 1 << 16);
    }
}
