/*
 * Drives the player's car with Play's hand-run ticks and checks gears, steering, nitro, the charge
 * bits and the combo by reading Game and Car statics between ticks. Each test starts a fresh race,
 * and all but the gear test first call atSpeed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: gears, steering, braking, nitro, the drift charge and the combo, each with its effect. */
public class DriveTest
{
    /**
     * Also used by HudTest, RoadTest and TrackTest: a mode 0 race with car type 0, no track slot
     * left to spawn, then 60 ticks of driving.
     */
    public static void atSpeed() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        Play.ticks(60);
    }

    @Test
    public void speedClimbsThroughTheGearsAndBrakingComesBack() throws Exception
    {
        Play.race(0, 0);
        Play.emptyTrack();
        int top = Game.carTable[4];
        for (int i = 0; i < 300 && Game.gear < top; i++)
        {
            int gear = Game.gear;
            // The shift is predicted before the tick: speed above the current gear's topSpeed
            // means exactly one gear up, otherwise none; gear 2 with speed past topSpeed(2)
            // expects gear 3.
            boolean up = Game.player.speed > Game.topSpeed(gear);
            Play.ticks(1);
            assertEquals(up ? gear + 1 : gear, Game.gear);
        }
        assertEquals(top, Game.gear);
        Play.press(Play.DOWN);
        assertTrue(Play.until(() -> Game.gear == 0, 200));
        assertTrue(Game.player.speed < Game.topSpeed(0));
        assertTrue((Game.player.stateFlags & 0x10000) != 0);
        assertTrue(Game.player.animIndex >= 15);
        Play.release(Play.DOWN);
    }

    @Test
    public void steeringMovesAcrossTheRoadBothWays() throws Exception
    {
        atSpeed();
        Play.press(Play.LEFT);
        Play.ticks(4);
        Play.release(Play.LEFT);
        assertTrue(Game.player.posX > 0);
        assertEquals(3, Game.player.animIndex % 5);
        int x = Game.player.posX;
        // Key '6' steers the other way: twelve ticks take X below where LEFT left it.
        Play.press('6');
        Play.ticks(12);
        Play.release('6');
        assertTrue(Game.player.posX < x);
    }

    @Test
    public void nitroHasFiveUsesWithAFlame() throws Exception
    {
        atSpeed();
        // params[3] counts the uses left, 4 down to 0; UP and FIRE alternate so that both keys are
        // checked.
        for (int use = 4; use >= 0; use--)
        {
            Play.key(use % 2 == 0 ? Play.UP : Play.FIRE);
            assertEquals(use, Game.player.params[3]);
            assertTrue(Play.until(() -> Play.effect(28, 9), 2));
            int speed = Game.player.speed;
            Play.ticks(10);
            // Speed may stay flat only when params[1] is already past maxSpeed; params[2] must
            // reach 0 before the next use.
            assertTrue(Game.player.speed > speed || Game.player.params[1] > Car.maxSpeed);
            assertTrue(Play.until(() -> Game.player.params[2] == 0, 40));
        }
        Play.key('5');
        assertEquals(0, Game.player.params[2]);
        assertEquals(0, Game.player.params[3]);
    }

    @Test
    public void chargeBuildsWhileSteeringThenReleases() throws Exception
    {
        atSpeed();
        Play.key('1');
        assertEquals(0x80000, Game.player.stateFlags & 0x180000);
        assertTrue(Play.effect(28, 0));
        Play.press(Play.LEFT);
        assertTrue(Play.until(() -> (Game.player.stateFlags & 0x100000) != 0, 8));
        assertEquals(Game.carTable[47], Car.chargeLevel);
        // Held past the combo window, the side lets the charge go; it drains to nothing.
        assertTrue(Play.until(() -> (Game.player.stateFlags & 0x180000) == 0x100000, 4));
        assertTrue(Play.until(() -> Car.chargeLevel == 0, 40));
        assertEquals(0, Game.player.stateFlags & 0x180000);
        Play.release(Play.LEFT);
    }

    @Test
    public void comboIsDownThenASideWithinFiveTicks() throws Exception
    {
        atSpeed();
        // A gap of three ticks between '8' and '4' fires the combo; six ticks between DOWN and
        // RIGHT does not.
        Play.key('8');
        Play.ticks(3);
        Play.key('4');
        assertTrue(Car.comboFired);
        assertEquals(0x880000, Game.player.stateFlags & 0x880000);
        Play.ticks(30);
        Play.key(Play.DOWN);
        Play.ticks(6);
        Play.key(Play.RIGHT);
        assertFalse(Car.comboFired);
    }
}
