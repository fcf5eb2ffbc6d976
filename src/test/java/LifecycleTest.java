/*
 * Runs the game on its own loop thread instead of Play's hand-run ticks and drives pauseApp,
 * startApp and destroyApp through MicroEmulator's MIDletBridge, checking that motion and sprite
 * 0's images stop and come back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: pauseApp stops the loop and frees the images, startApp carries on, destroyApp ends. */
public class LifecycleTest
{
    /** Waits up to two seconds for the condition; returns whether it came. */
    public static boolean waitFor(Play.Condition condition) throws Exception
    {
        // Polls every 50 ms for at most 40 rounds, then tests once more so a condition met during
        // the last sleep still counts.
        for (int i = 0; i < 40 && !condition.holds(); i++)
        {
            Thread.sleep(50);
        }
        return condition.holds();
    }

    @Test
    public void pausesResumesAndEnds() throws Exception
    {
        Play.start();
        Play.press(Play.FIRE);
        assertTrue(waitFor(() -> !Game.title));
        Play.release(Play.FIRE);
        assertTrue(waitFor(() -> Game.player.posZ > 1 << 16 && Game.sprites[0].currentImages[0] != null));

        MIDletBridge.getMIDletAccess().pauseApp();
        // 150 ms lets a running tick finish before posZ is sampled; no change over 300 ms more
        // shows the loop is stopped.
        Thread.sleep(150);
        int z = Game.player.posZ;
        Thread.sleep(300);
        assertEquals(z, Game.player.posZ);
        assertNull(Game.sprites[0].currentImages);
        assertNull(Game.sprites[0].imageCache);
        assertEquals(new String(Game.texts[Game.textPaused]), Game.overlay);

        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(waitFor(() -> Game.player.posZ > z + (1 << 16) && Game.sprites[0].currentImages[0] != null));
        assertNull(Game.overlay);

        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(150);
        int end = Game.player.posZ;
        Thread.sleep(300);
        assertEquals(end, Game.player.posZ);
    }
}
