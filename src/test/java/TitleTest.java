import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: mode, car type and hard mode are chosen on the title, and FIRE races with them. */
public class TitleTest
{
    @Test
    public void choicesMadeWithTheKeysStartTheRace() throws Exception
    {
        Play.stopped();
        Game.choice = 0;
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        assertFalse(Game.title);
        assertEquals(1, Game.mode);
        assertTrue(Game.hardMode);
        assertSame(Game.sprites[1], Game.player.sprite);
        assertEquals((Game.carTable[65 + 5 + 5 * 5 + 1] & 255) << 10, Car.maxSpeed);
        // Mode 1 starts the racers close: racer i at (offset + spacing) << (4 - i).
        assertTrue(Game.rival.posZ < (64 + Track.spacing) << 4);
    }

    @Test
    public void carTypeWrapsAroundBothWays() throws Exception
    {
        Play.stopped();
        Game.choice = 1;
        Play.key(Play.LEFT);
        assertEquals(Game.carTable.length / 65 - 1, Game.carType);
        Play.key(Play.RIGHT);
        assertEquals(0, Game.carType);
    }
}
