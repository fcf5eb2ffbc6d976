import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the HUD shows score, bonus, nitro, speed, gear, health and the event messages. */
public class HudTest
{
    @Test
    public void showsTheRaceAndTheMessages() throws Exception
    {
        DriveTest.atSpeed();
        Play.key(Play.UP);
        assertEquals("SCORE 0  BONUS 0  NITRO 4", Game.hudText);
        Car.health = Car.maxHealth / 2;
        Game.showEvent(269, 12);
        Play.game.paint(Play.graphics);
        assertEquals(25, Play.pixels(121, 19, 50, 1, 0x20e020));
        assertTrue(Play.pixels(0, 40, 176, 12, 0xffff40) > 0);
        assertTrue(Play.pixels(2, 14, 100, 12, 0xffffff) > 0);
    }
}
