/*
 * Checks the road's effect on a car already at speed: straights leave X alone, curves at 37000 and
 * 77000 push it opposite ways, the edge sparks, heats and costs health, and a wreck leads to a
 * respawn at X 0 with full health, blinking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: curves push the car, the edge sparks, heats and damages, no health wrecks it. */
public class RoadTest
{
    @Test
    public void curvesPushTheCarOutwardAndStraightsDoNot() throws Exception
    {
        DriveTest.atSpeed();
        int x = Game.player.posX;
        Play.ticks(5);
        assertEquals(x, Game.player.posX);
        // A curve to the left (the centre line's X growing) pushes to the right.
        Play.placePlayer(37000);
        Play.ticks(6);
        assertTrue(Game.player.posX < x);
        x = Game.player.posX;
        Play.placePlayer(77000);
        Play.ticks(6);
        assertTrue(Game.player.posX > x);
    }

    @Test
    public void theEdgeSparksHeatsAndDamages() throws Exception
    {
        DriveTest.atSpeed();
        Game.player.posX = Track.edgeLimit;
        int health = Car.health;
        assertTrue(Play.until(() -> Play.effect(28, 2), 8));
        assertTrue(Game.player.heat > 0);
        assertTrue(Car.health < health);
        // The edge holds the car at or beyond the limit rather than pushing it back in.
        assertTrue(Game.player.posX >= Track.edgeLimit);
    }

    @Test
    public void noHealthWrecksThenRespawnsBlinkingAtTheCentre() throws Exception
    {
        DriveTest.atSpeed();
        Game.player.posX = -Track.edgeLimit;
        assertTrue(Play.until(() -> (Game.player.stateFlags & 0x4000000) != 0, 60));
        assertEquals(new String(Game.texts[260]), Game.message);
        assertEquals(30, Game.player.animIndex);
        assertTrue(Play.until(() -> Car.respawnDelay > 0, 60));
        assertEquals(0, Game.player.posX);
        assertTrue(Car.health >= Car.maxHealth);
        // Four paints with no tick between them sample pixel (88, 183); on, off, on, off or the
        // reverse shows the car blinks from paint to paint.
        boolean[] drawn = new boolean[4];
        for (int i = 0; i < 4; i++)
        {
            Play.clear();
            Play.game.paint(Play.graphics);
            drawn[i] = Play.pixels(88, 183, 1, 1, Game.sprites[0].palettes[0][1]) == 1;
        }
        assertTrue(drawn[0] != drawn[1] && drawn[0] == drawn[2] && drawn[1] == drawn[3]);
    }
}
