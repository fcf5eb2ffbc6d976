import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the player knocks cars and objects aside and is knocked back; a kind-6 object bursts. */
public class CollisionTest
{
    public static Car ahead(int kind, int sprite, int dz, int dx)
    {
        Car car = new Car(Game.sprites[sprite], kind, new int[] {0, 40, 0}, true);
        car.posZ = Game.player.posZ + dz;
        car.posX = Game.player.posX + dx;
        return car;
    }

    @Test
    public void knocksTrafficAsideAndIsKnockedBackTheOtherWay() throws Exception
    {
        DriveTest.atSpeed();
        Car car = ahead(2, 4, 60000, 20);
        Play.ticks(1);
        assertEquals(0x40000, car.stateFlags & 0x40000);
        assertEquals(40, car.params[0]);
        assertTrue(car.params[1] > 0);
        assertEquals(-16, Game.player.params[0]);
        assertTrue(Play.effect(28, 5));
        Play.ticks(10);
        assertTrue(car.posX > Game.player.posX + 60);
        // Oncoming on the right, passed in the tick: pushed right, hit on the right from behind.
        car = ahead(3, 4, 60000, -20);
        Play.ticks(1);
        assertEquals(-40, car.params[0]);
        assertTrue(Play.effect(28, 8));
    }

    @Test
    public void rammingARacerToTheEdgeTakesItDown() throws Exception
    {
        DriveTest.atSpeed();
        Car racer = RacerTest.racer(3);
        racer.posX = 100;
        racer.params[3] = Integer.MAX_VALUE;
        Game.player.posX = 40;
        // Steering into it, alongside.
        Play.press(Play.LEFT);
        assertTrue(Play.until(() -> {
            racer.posZ = Game.player.posZ + 10000;
            return Game.counters[1] == 1;
        }, 30));
        Play.release(Play.LEFT);
        assertTrue(racer.posX >= Track.edgeLimit - 16);
        // Once clear, the knock ends and the racer steers back to its lane.
        assertTrue(Play.until(() -> (racer.stateFlags & 0x40000) == 0, 60));
    }

    @Test
    public void aKind6ObjectBurstsAndIsGone() throws Exception
    {
        DriveTest.atSpeed();
        Car object = ahead(6, 7, 20000, 0);
        // Knocked ahead, it bursts once it is drawn.
        assertTrue(Play.until(() -> object.disabled, 5));
        assertNull(Play.find(6));
        assertTrue(Play.effect(29, 0) || Play.effect(29, 1) || Play.effect(29, 2));
    }
}
