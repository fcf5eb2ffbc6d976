import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: pauseApp stops the loop and frees the images, startApp carries on, destroyApp ends. */
public class LifecycleTest
{
    @Test
    public void pausesResumesAndEnds() throws Exception
    {
        Play.start();
        Play.press(Play.FIRE);
        Thread.sleep(300);
        Play.release(Play.FIRE);
        assertFalse(Game.title);
        Thread.sleep(300);
        assertNotNull(Game.sprites[0].currentImages);

        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(150);
        int z = Game.player.posZ;
        Thread.sleep(300);
        assertEquals(z, Game.player.posZ);
        assertNull(Game.sprites[0].currentImages);
        assertNull(Game.sprites[0].imageCache);

        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertTrue(Game.player.posZ > z);
        assertNull(Game.overlay);
        assertNotNull(Game.sprites[0].imageCache);
        assertNotNull(Game.sprites[0].currentImages[0]);

        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(150);
        z = Game.player.posZ;
        Thread.sleep(300);
        assertEquals(z, Game.player.posZ);
    }
}
