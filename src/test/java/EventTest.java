/*
 * Checks the chaser (kind 5) and the hovering car (kind 10) by freeing only the first track slot
 * of that kind and placing the player 9000 track units before it. The tests then step ticks and
 * read the car's state, the score, counters, message text and flags; the chaser is ended by nitro,
 * by being pushed off the road and by the player braking.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Jobs 10 and 11: the chaser (kind 5) and the hovering car (kind 10), the track's events. */
public class EventTest
{
    /** The first event of this kind, met after ticks of driving. */
    public static Car event(int kind, int ticks) throws Exception
    {
        Play.race(0, 0);
        Play.placePlayer(Play.onlySlot(kind) - 9000);
        Play.ticks(ticks);
        assertTrue(Play.until(() -> Game.phase == kind, 60));
        // The pending car must be the first live car of that kind.
        assertSame(Game.pendingCar, Play.find(kind));
        return Game.pendingCar;
    }

    @Test
    public void theChaserBlocksAheadAndNitroSlowsItToItsFloor() throws Exception
    {
        Car chaser = event(5, 60);
        assertTrue(Play.until(() -> chaser.state == 2, 30));
        assertTrue(Car.lockedState);
        assertTrue(chaser.posZ > Game.player.posZ);
        // It follows the player across the road.
        int x = chaser.posX;
        // Set 100 to the right, the player draws the chaser's X after it within ten ticks.
        Game.player.posX = x + 100;
        Play.ticks(10);
        assertTrue(chaser.posX > x);
        Play.key(Play.UP);
        // A single nitro press ends this event as a win: score 5000 and text 267.
        assertTrue(Play.until(() -> Game.counters[0] == 1, 40));
        assertEquals(5000, Game.score);
        assertEquals(new String(Game.texts[267]), Game.message);
        assertTrue(Play.until(() -> Game.phase == 0, 5));
        assertNull(Game.pendingCar);
        assertTrue(chaser.disabled);
        assertFalse(Car.lockedState);
    }

    @Test
    public void theChaserPushedOffTheRoadIsBeaten() throws Exception
    {
        Car chaser = event(5, 60);
        assertTrue(Play.until(() -> chaser.state == 2, 30));
        // Fifty past the edge limit, one tick puts the chaser in state 98 and counts a win.
        chaser.posX = Track.edgeLimit + 50;
        Play.ticks(1);
        assertEquals(98, chaser.state);
        assertEquals(1, Game.counters[0]);
    }

    @Test
    public void theChaserLeavesWhenItSlowsThePlayerDown() throws Exception
    {
        Car chaser = event(5, 0);
        assertTrue(Play.until(() -> chaser.state == 2, 30));
        Play.press(Play.DOWN);
        assertTrue(Play.until(() -> chaser.state == 98, 60));
        Play.release(Play.DOWN);
        // The chaser left because of braking: speed is at most 20 * 512 = 10240 and counters[0]
        // stays 0.
        assertTrue(Game.player.speed <= 20 * 512);
        assertEquals(new String(Game.texts[19]), Game.message);
        assertEquals(0, Game.counters[0]);
        assertTrue(Play.until(() -> Game.phase == 0, 40));
    }

    @Test
    public void theHoveringCarsBeamDisablesThePlayerAndEndsTheRace() throws Exception
    {
        Car hover = event(10, 60);
        assertEquals(Track.hoverPalette, hover.palette);
        Vector colours = new Vector();
        // Notes each trail colour once, in the order first seen, until bit 0x2000000 of the
        // player's flags is set.
        assertTrue(Play.until(() -> {
            Integer colour = new Integer(hover.trailColor);
            if (hover.trailLength > 0 && !colours.contains(colour))
            {
                colours.addElement(colour);
            }
            return (Game.player.stateFlags & 0x2000000) != 0;
        }, 200));
        assertEquals("[65280, 16776960, 16744192, 16711680, 16777215]", colours.toString());
        int speed = Game.player.speed;
        Play.ticks(1);
        // Integer halving in the tick after the hit; effect 30 shows animation (frameSeed - 1) %
        // 5, so frameSeed 12 gives 1.
        assertEquals(speed / 2, Game.player.speed);
        assertTrue(Play.effect(30, (Game.frameSeed - 1) % 5));
        assertTrue(Play.until(() -> Game.throttle == 0, 40));
        assertEquals(new String(Game.texts[18]), Game.message);
        assertNotNull(Game.overlay);
    }

    @Test
    public void overZonesTheHoveringCarClimbsOrDivesAndLeavesAfter300Ticks() throws Exception
    {
        Car hover = event(10, 0);
        assertTrue(Play.until(() -> hover.state == 2, 60));
        // Past checkpoint 0 the hover goes to state 50 and its height falls; past checkpoint 6 it
        // goes to state 51 and climbs.
        Play.placePlayer(Track.checkpointData[0] + 100);
        Play.ticks(2);
        assertEquals(50, hover.state);
        int height = hover.heightOffset;
        Play.ticks(2);
        assertTrue(hover.heightOffset < height);
        Play.placePlayer(Track.checkpointData[6] + 100);
        Play.ticks(3);
        assertEquals(51, hover.state);
        height = hover.heightOffset;
        Play.ticks(2);
        assertTrue(hover.heightOffset > height);
        hover.stateTicks = 300;
        assertTrue(Play.until(() -> Game.phase == 0, 100));
        assertTrue(hover.disabled);
    }
}
